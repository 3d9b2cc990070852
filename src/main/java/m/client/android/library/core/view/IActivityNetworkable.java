/*
 * Declares the three network callbacks a screen implements: sending a request by transaction code,
 * receiving its response, and receiving an error for it.
 */
package m.client.android.library.core.view;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;

/**
 * 화면의 네트워크 요청과 응답, 오류 처리
 */
public interface IActivityNetworkable {
	void requestData(String trCode, String callbackName, DataHandler dhandler, NetReqOptions netReqOptions);

	void responseData(int nDataType, String trCode, String callbackName, String data, NetReqOptions netReqOptions);

	void handlingError(String agent, String trCode, String errorCode, String errorMsg, NetReqOptions netReqOptions);
}
