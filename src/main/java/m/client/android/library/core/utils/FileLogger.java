package m.client.android.library.core.utils;

import android.content.Context;

/**
 * 파일 로그 시작 (PFileLog 초기화 후 PLog 의 파일 로그를 켠다)
 */
public class FileLogger
{
	public static void startFileLogging(Context context)
	{
		PFileLog.initialize(context);
		PLog.useFileLog = true;
		PLog.i("FileLogger", "file logging started");
	}
}
