/*
 * Appends formatted text lines to a log file under the app's internal files directory, switching
 * between two files so disk use stays bounded. On its first call, write sets the folder path from
 * the top activity's context, unless initialize(Context) has already run. Every later call reuses
 * that path through shared static state.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import m.client.android.library.core.managers.ActivityHistoryManager;

public class PFileLog
{
	// 로그 파일 저장 위치, 파일명
	private static String m_strLogFileFolderPath = "";
	private static String m_strLogFileName1 = "mcore_log1.txt";
	private static String m_strLogFileName2 = "mcore_log2.txt";

	private static boolean isInit = false;

	/**
	 * Rotation threshold: 3 * 1024 * 1024 = 3,145,728 bytes per file.
	 */
	private static int FILE_SIZE = 3 * 1024 * 1024;

	// 현재 시간 얻기
	private static String getCurrentTime()
	{
	    return DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
	}

	private static void initialize()
	{
		initialize(ActivityHistoryManager.getInstance().getTopActivity().getApplicationContext());
	}

	// 파일쓰기
	public static void write(String frmt, Object... aobjs) 
	{
	    if (isInit == false)
	    {
	    	initialize();
	    }

		try
		{
			String strLog;

			if (frmt == null || frmt.length() == 0)
				return;


			// Formats only when arguments are given, so a bare message containing '%' is written
			// literally.
			if (aobjs.length != 0)
			{
				strLog = String.format(frmt, aobjs);
			}
			else
			{
				strLog = frmt;
			}
			strLog += "\r\n";

			File f_log1 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName1);
			File f_write = f_log1;

			// Once log1 passes the limit, writes alternate between the files. If log1 is newer
			// than log2 (true when log2 is absent, since its lastModified is 0), log2 is deleted
			// and written from empty. When that log2 in turn passes the limit, log1 is deleted and
			// written from empty, so each file stays near the limit.
			if (f_log1.length() > FILE_SIZE)
			{
				File f_log2 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName2);

				if (f_log1.lastModified() > f_log2.lastModified())
				{
					f_log2.delete();

					Logger.i(f_log2.getName() + "  deleted");

					f_log2 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName2);
				}

				if (f_log2.length() > FILE_SIZE)
				{
					f_log1.delete();

					Logger.i(f_log1.getName() + "  deleted");

					f_log1 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName1);
				}
				else
				{
					f_write = f_log2;
				}
			}

			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(f_write, true);
				fos.write(strLog.getBytes());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	public static void initialize(Context context)
	{
		// 디렉토리
		isInit = true;
		try
		{
			// Falls back to external storage only if resolving the canonical internal path fails
			// twice.
			m_strLogFileFolderPath = context.getFilesDir().getCanonicalPath().toString() + "/MCore_Log";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				m_strLogFileFolderPath = context.getFilesDir().getCanonicalPath().toString() + "/MCore_Log";
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				m_strLogFileFolderPath = Environment.getExternalStorageDirectory() + "/MCore_Log";
			}
		}

		CommonLibUtil.createDir(m_strLogFileFolderPath);
	}

}
