package app.imaging;

import android.util.Log;

public abstract class Logger2 {
   public static boolean bin;
   public static String logTag = "";
   public static String logPrefix = "";

   // Prefixes the message with the calling file and method name.
   public static String doName(String message) {
      StackTraceElement[] ste_us = Thread.currentThread().getStackTrace();
      // The fixed depth assumes doName is called directly from debug or error; any other call path
      // reports the wrong frame.
      StackTraceElement ste_u = ste_us[4];
      return "[" + ste_u.getFileName().replace(".java", "") + "::" + ste_u.getMethodName() + "]" + message;
   }

   public static final void debug(String tag, String message) {
      // Nothing is formatted or logged while bin is false.
      if (bin) {
         String tmpMsg = doName(message);
      }

   }

   public static final void error(String tag, String message) {
      if (bin) {
         Log.e(tag, doName(message));
      }

   }
}
