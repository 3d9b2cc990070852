package m.client.android.library.core.common;

import android.content.Context;

import m.client.android.library.core.utils.CommonLibUtil;

/**
 * 라이브러리 공통 정의 (라이선스 파일 위치, 공통 메시지)
 */
public class LibDefinitions
{
	/**
	 * 공통 문자열 정의
	 */
	public static class strings
	{
		// 라이선스 파일 위치 (assets 기준, 앞에서부터 먼저 존재하는 파일을 사용한다)
		public static String[] APP_LICENSE_PATH = {
				"license/license.txt",
				"license.txt"
		};
	}

	/**
	 * 공통 메시지 정의 (기본값: 한국어)
	 */
	public static class messages
	{
		// 네트워크를 찾을 수 없을 때
		public static String ERROR_MSG_CANT_FIND_NETWORK = DEF_CANT_FIND_NETWORK;
		// 데이터 전송 중 오류
		public static String ERROR_MSG_TRANSFERING_NETWORK = DEF_TRANSFERING_NETWORK;
		// 응답 대기 시간 초과
		public static String ERROR_MSG_WAITING_TIMEOUT = DEF_WAITING_TIMEOUT;
	}

	// 메시지 기본값
	private static final String DEF_CANT_FIND_NETWORK = "네트워크에 연결할 수 없습니다. 네트워크 상태를 확인해 주세요.";
	private static final String DEF_TRANSFERING_NETWORK = "데이터 전송 중 네트워크 오류가 발생했습니다.";
	private static final String DEF_WAITING_TIMEOUT = "서버 응답 대기 시간이 초과되었습니다.";

	/**
	 * 메시지를 다시 설정한다 (언어 설정 변경 시 호출).
	 * 같은 이름의 문자열 리소스가 있으면 그 값을, 없으면 기본값을 사용한다.
	 *
	 * @param context
	 */
	public static void setLibDefinitionsMessage(Context context)
	{
		messages.ERROR_MSG_CANT_FIND_NETWORK = CommonLibUtil.getResourceString(context, "mp_error_msg_cant_find_network", DEF_CANT_FIND_NETWORK);
		messages.ERROR_MSG_TRANSFERING_NETWORK = CommonLibUtil.getResourceString(context, "mp_error_msg_transfering_network", DEF_TRANSFERING_NETWORK);
		messages.ERROR_MSG_WAITING_TIMEOUT = CommonLibUtil.getResourceString(context, "mp_error_msg_waiting_timeout", DEF_WAITING_TIMEOUT);
	}
}
