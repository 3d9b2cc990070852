package m.client.android.library.core.networks.socket;

import m.client.android.library.core.model.NetReqOptions;

/**
 * 실시간 수신 등록 정보 : 등록한 요청의 옵션 (tagId 로 구분한다)
 */
public class SocketRealtimeItemsInfo {

	private final NetReqOptions netOptions;

	public SocketRealtimeItemsInfo(NetReqOptions netOptions) {
		this.netOptions = netOptions;
	}

	public NetReqOptions getNetOptions() {
		return netOptions;
	}
}
