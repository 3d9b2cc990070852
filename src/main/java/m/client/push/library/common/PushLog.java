package m.client.push.library.common;

import m.client.android.library.core.utils.PLog;

/**
 * 푸시 라이브러리 태그 로그. core PLog 에 넘긴다 (같은 API).
 */
public class PushLog {

	public static void i(String tag, String msg) {
		PLog.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		PLog.d(tag, msg);
	}
}
