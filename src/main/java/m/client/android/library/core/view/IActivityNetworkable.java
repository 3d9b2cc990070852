package m.client.android.library.core.view;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;

/**
 * 화면의 네트워크 요청과 응답, 오류 처리
 */
public interface IActivityNetworkable {
	void requestData(String trCode, String otherInfos, DataHandler dhandler, NetReqOptions netReqOptions);

	void responseData(int nDataType, String trCode, String otherInfos, String dhandler, NetReqOptions netReqOptions);

	void handlingError(String errorCode, String errMessage, String trCode, String otherInfos, NetReqOptions netReqOptions);
}
