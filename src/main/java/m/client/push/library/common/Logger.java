/*
 * Passes each verbose, info and error message, and each request for an exception's trace text,
 * unchanged to the core library's Logger under the same method names.
 */
package m.client.push.library.common;

/**
 * 푸시 라이브러리 로그. core Logger 에 넘긴다 (같은 API).
 */
public class Logger {

	public static void v(String msg) {
		m.client.android.library.core.utils.Logger.v(msg);
	}

	public static void i(String msg) {
		m.client.android.library.core.utils.Logger.i(msg);
	}

	public static void e(String msg) {
		m.client.android.library.core.utils.Logger.e(msg);
	}

	public static String getTraceLog(Exception e) {
		return m.client.android.library.core.utils.Logger.getTraceLog(e);
	}
}
