package m.client.push.library.common;

/**
 * 푸시 라이브러리 상수
 */
public class PushConstants {

	/** UPNS keep-alive 작업 주기 기본값 (초). 앱 설정 push.restart_interval 이 없을 때 */
	public static final int KEEP_ALIVE_INTERVAL = 600;

	// 방송 action (패키지명 뒤에 붙는다)
	public static final String ACTION_COMPLETED = ".ACTION_COMPLETED";
	public static final String UPNS_MESSAGE_ARRIVED = ".UPNS_MESSAGE_ARRIVED";
	public static final String GCM_MESSAGE_ARRIVED = ".GCM_MESSAGE_ARRIVED";
	public static final String START_PUSHSERVICE = ".START_PUSHSERVICE";
	public static final String STOP_PUSHSERVICE = ".STOP_PUSHSERVICE";

	// 서버 결과 코드
	public static final String RESULT_OK = "200";
	/** 서버에 닿지 못함 (연결 실패, 설정 없음) */
	public static final String RESULT_NETWORK_ERROR = "-1";
}
