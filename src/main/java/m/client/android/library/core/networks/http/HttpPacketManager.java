package m.client.android.library.core.networks.http;

import android.app.ProgressDialog;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;

/**
 * HTTP 요청 패킷 정보를 관리한다. (SocketPacketManager 와 같은 구조)
 * 패킷 번호(screen_id)로 거래코드, 네트워크 옵션, 콜백함수, 진행표시바, 호출객체를 찾는다.
 * 호출객체는 Activity 외에 Service, 브릿지 객체일 수 있으므로 형변환하지 않는다.
 */
public class HttpPacketManager {
	private final String CLASS_TAG = "HTTP_PACKET_MANAGER";

	// 패킷정보
	private static final int PACKET_INFO_TRCODE				= 0; // 거래코드
	private static final int PACKET_INFO_NETOPTIONS			= 1; // 네트워크 통신 정보
	private static final int PACKET_INFO_CBFUNCNAME			= 2; // 콜백함수이름
	private static final int PACKET_INFO_PROGRESS			= 3; // 진행표시바
	private static final int PACKET_INFO_CALLER_OBJECT		= 4; // 호출객체

	// serial number 용 상수 (응답이 screen_id 로 되돌려 주므로 clear 후에도 번호를 다시 쓰지 않는다)
	private static int packetSeqNum = 0;
	// singleton 변수
	private static HttpPacketManager instance = null;

	// 패킷 관리를 위한 리스트 구조 (요청 순서 유지)
	private final Map<Integer, LinkedList<Object>> packetInfo = new LinkedHashMap<Integer, LinkedList<Object>>();

	/**
	 * 생성자
	 */
	private HttpPacketManager() {
	}

	/**
	 * Singleton 구조를 위한 Method
	 */
	public static HttpPacketManager getInstance() {
		if (instance == null) {
			synchronized (HttpPacketManager.class) {
				if (instance == null) {
					instance = new HttpPacketManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 전체 패킷 정보를 삭제한다.
	 */
	public synchronized void clearAllPacketInfo() {
		removeAllProgressDialog();
		packetInfo.clear();
	}

	/**
	 * 요청시 패킷 정보를 저장한다.
	 *
	 * @return 패킷 번호
	 */
	public synchronized int putPacketInfo(String trCode, NetReqOptions netOption, String cbFuncName, Object progressDialog, Object caller) {
		LinkedList<Object> info = new LinkedList<Object>();
		// PACKET_INFO_* 순서
		info.add(trCode);
		info.add(netOption);
		info.add(cbFuncName);
		info.add(progressDialog);
		info.add(caller);

		int seqPacketNumber = packetSeqNum++;
		packetInfo.put(seqPacketNumber, info);
		PLog.i(CLASS_TAG, "CREATE HTTP PACKET SEQ NUM[" + seqPacketNumber + "], trCode[" + trCode + "]");
		return seqPacketNumber;
	}

	private synchronized Object getInfo(Integer packetSeqNum, int index) {
		LinkedList<Object> info = packetInfo.get(packetSeqNum);
		return info == null ? null : info.get(index);
	}

	/**
	 * 거래코드를 가져온다.
	 */
	public Object getTrCode(Integer packetSeqNum) {
		return getInfo(packetSeqNum, PACKET_INFO_TRCODE);
	}

	/**
	 * 네트워크 사용정보 객체를 가져온다.
	 */
	public NetReqOptions getNetworkOptions(Integer packetSeqNum) {
		return (NetReqOptions) getInfo(packetSeqNum, PACKET_INFO_NETOPTIONS);
	}

	/**
	 * 콜백함수 이름을 가져온다.
	 */
	public String getCallBackFunctionName(Integer packetSeqNum) {
		return (String) getInfo(packetSeqNum, PACKET_INFO_CBFUNCNAME);
	}

	/**
	 * 네트워크 호출 Object(Activity, Service 등)를 가져온다.
	 */
	public Object getCallerObject(Integer packetSeqNum) {
		return getInfo(packetSeqNum, PACKET_INFO_CALLER_OBJECT);
	}

	/**
	 * 진행 대화상자를 닫는다. 패킷 정보는 removePacketInfo 까지 남는다.
	 */
	public void removeProgressDialog(Integer packetSeqNum) {
		dismiss(getInfo(packetSeqNum, PACKET_INFO_PROGRESS));
	}

	/**
	 * 모든 진행 대화상자를 닫는다.
	 */
	public synchronized void removeAllProgressDialog() {
		for (LinkedList<Object> info : packetInfo.values()) {
			dismiss(info.get(PACKET_INFO_PROGRESS));
		}
	}

	/**
	 * 패킷 시리얼넘버로 패킷정보를 제거한다.
	 */
	public synchronized boolean removePacketInfo(Integer packetSeqNum) {
		return packetInfo.remove(packetSeqNum) != null;
	}

	private void dismiss(Object progressDialog) {
		if (progressDialog instanceof ProgressDialog) {
			try {
				((ProgressDialog) progressDialog).dismiss();
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}
}
