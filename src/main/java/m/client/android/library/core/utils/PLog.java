/*
 * Routes tagged log messages to logcat and, when useFileLog is set, to PFileLog. setUseLogging
 * picks a threshold: a message reaches logcat only when setLevel is at or below its level and
 * Logger.ISDEBUG() is true, so a lower setLevel shows more. The file write does not depend on the
 * threshold.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.util.Log;

public class PLog
{
    public static int ALL = 0;
    public static int VERBOSE = 1;
    public static int DEBUG = 2;
    public static int INFO = 3;
    public static int WARN = 4;
    public static int ERROR = 5;
    public static int NONE = 999;

    /**
     * Defaults to VERBOSE (1); ALL (0) additionally lets printTrace print full stack traces.
     */
    public static int setLevel = 1;
    public static boolean useFileLog = false;

    public static void setUseLogging(String type)
    {
        // Any recognised value enables Logger.USE_LOG. For example, 'warn' sets WARN (4), so i
        // with INFO (3) is suppressed while e with ERROR (5) prints. Unrecognised values set NONE
        // (999) and disable Logger.USE_LOG.
        Logger.USE_LOG = true;
        if (type.equalsIgnoreCase("Y"))
        {
            setLevel = ALL;
        }
        else if (type.equalsIgnoreCase("ERROR"))
        {
            setLevel = ERROR;
        }
        else if (type.equalsIgnoreCase("WARN"))
        {
            setLevel = WARN;
        }
        else if (type.equalsIgnoreCase("INFO"))
        {
            setLevel = INFO;
        }
        else if (type.equalsIgnoreCase("DEBUG"))
        {
            setLevel = DEBUG;
        }
        else if (type.equalsIgnoreCase("VERBOSE"))
        {
            setLevel = VERBOSE;
        }
        else
        {
            setLevel = NONE;
            Logger.USE_LOG = false;
        }
    }

    public static void setUseFileLogging(boolean bUse, Context context)
    {
        // Passing false does nothing here; it does not stop file logging that is already running.
        if (bUse)
        {
            FileLogger.startFileLogging(context);
        }
    }

	public static void printTrace(Exception e)
	{
		try
		{
            if (e != null)
            {
                e(e.toString(), e.getMessage());

                // The full stack trace prints only when setLevel is ALL and debug is on; otherwise
                // the summary is logged a second time through e.
                if (setLevel <= ALL && Logger.ISDEBUG())
                {
                    e.printStackTrace();
                }
                else
                {
                    e(e.toString(), e.getMessage());
                }
            }
		}
		catch (Exception e1)
		{
		    e(e1.toString(), "printTrace Exception");
		    e(e1.toString(), e1.getMessage());
		}
	}

	public static void e(String title, String msg)
	{
        if (setLevel <= ERROR)
        {
            if (Logger.ISDEBUG())
            {
                Log.e(title, msg);
            }
        }
        // File logging runs regardless of setLevel and ISDEBUG, writing 'title \t msg' as one
        // line.
        if (useFileLog)
        {
            PFileLog.write("%s \t %s", title, msg);
        }
	}

	public static void e(String title, String msg, Throwable e)
	{
        if (setLevel <= ERROR)
        {
            if (Logger.ISDEBUG())
            {
                Log.e(title, msg, e);
            }
        }
        if (useFileLog)
        {
            // The Throwable goes only to logcat; the file line holds just the title and message.
            PFileLog.write("%s \t %s", title, msg);
        }
	}

	public static void v(String title, String msg)
	{
        if (setLevel <= VERBOSE)
        {
            if (Logger.ISDEBUG())
            {

            }
        }
        if (useFileLog)
        {
            PFileLog.write("%s \t %s", title, msg);
        }
	}

	public static void d(String title, String msg)
	{
        if (setLevel <= DEBUG)
        {
            if (Logger.ISDEBUG())
            {

            }
        }
        if (useFileLog)
        {
            PFileLog.write("%s \t %s", title, msg);
        }
	}

	public static void w(String title, String msg)
	{
        if (setLevel <= WARN)
        {
            if (Logger.ISDEBUG())
            {

            }
        }
        if (useFileLog)
        {
            PFileLog.write("%s \t %s", title, msg);
        }
	}

	public static void i(String title, String msg)
	{
        if (setLevel <= INFO && Logger.ISDEBUG())
        {
            Log.i(title, msg);
        }
        if (useFileLog)
        {
            PFileLog.write("%s \t %s", title, msg);
        }
	}

}
