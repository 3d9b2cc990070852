package app.imaging;

import android.util.Log;

public abstract class Logger2 {
   public static boolean enabled;
   public static String logTag = "";
   public static String logPrefix = "";

   // Prefixes the message with the calling file and method name.
   public static String doName(String message) {
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      // The fixed depth assumes doName is called directly from debug or error; any other call path
      // reports the wrong frame.
      StackTraceElement caller = stackTrace[4];
      return "[" + caller.getFileName().replace(".java", "") + "::" + caller.getMethodName() + "]" + message;
   }

   public static final void debug(String tag, String message) {
      // Nothing is formatted or logged while enabled is false.
      if (enabled) {
         doName(message);
      }

   }

   public static final void error(String tag, String message) {
      if (enabled) {
         Log.e(tag, doName(message));
      }

   }
}
