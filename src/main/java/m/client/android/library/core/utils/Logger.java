/*
 * Static logging helpers that tag each message with the calling file, line and method, taken from
 * the current thread's stack trace. Output is gated first by PLog.setLevel against PLog's level
 * constants, then by ISDEBUG(). ISDEBUG() reads a stored override flag, or else the app's
 * BuildConfig DEBUG value once, and caches the answer in _DEBUG. The hex helpers are further gated
 * by HEX_LOG: they cut out a byte range and format it as 16-byte rows of hex digits plus printable
 * characters, then pass each row through print(int, ...). Messages reach android.util.Log from e,
 * i and the INFO and ERROR branches of print(int, ...). setContext must be called first, or
 * ISDEBUG() just returns the cached flag.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

 public class Logger {
    /**
     * These level numbers equal the android.util.Log priority constants, from VERBOSE = 2 up to
     * ASSERT = 7.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    public static int setLevel = 999;
    /**
     * Holds the last answer from ISDEBUG(). print(String) reads this field directly, so it sees
     * whatever an earlier ISDEBUG() call left there.
     */
    public static boolean _DEBUG;
    public static boolean USE_LOG;
    public static boolean FORCE_LOG;
    public static boolean HEX_LOG;
    /**
     * Once true, the BuildConfig lookup is never tried again, even if it threw.
     */
    public static boolean isChecked;
    public static Context mContext;
    
    private static long start;
    
    /**
     *  디버그 모드 관련
     * 
     * @return
     */
    public static boolean ISDEBUG() {
        // The stored value wins on every call and is read fresh each time. Boolean.valueOf gives
        // true only for "true" in any case, so "TRUE" enables debug mode and "yes" disables it.
        // Only when nothing is stored does the BuildConfig DEBUG value apply.
        boolean isDebug = false;
        
        if ( mContext != null ) {
            try {
                String debug = CommonLibUtil.getVariableFromStorage("KEY_USE_DEBUG_LOGGER", mContext);
                
                if ( !TextUtils.isEmpty(debug) ) {
                    try {
                        isDebug = Boolean.valueOf(debug);
                        _DEBUG = isDebug;
                        return isDebug;
                    }
                    catch ( Exception e ){ }
                }
                
                if ( !isChecked ) {
                    // If the returned value is null or not a Boolean, the cast or the unboxing
                    // throws. The catch below then marks the check as done and leaves _DEBUG
                    // unchanged.
                    isDebug = (Boolean)Utils.getBuildConfigValue(mContext, "DEBUG");
                    _DEBUG = isDebug;
                    isChecked = true;
                }
            }
            catch( Exception e ) {
                isChecked = true;
            }
        }
        // When no context is set, or the stored value is empty and BuildConfig has already been
        // read, this returns the cached flag. That flag is false until something sets it.
        return _DEBUG;
    }
    
    /**
     * Drops the last five characters of any name longer than five, without checking the suffix, so
     * "MainActivity.java" becomes "MainActivity". A null name becomes "" and a name of five
     * characters or fewer is kept as it is.
     */
    private static String checkFileName ( String fileName ) {
        String className = "";
        if (fileName == null) {
            return className;
        } else if(fileName.length() > ".java".length() ){
            className = fileName.substring(0, fileName.length()-".java".length());
        } else {
            className = fileName;
        }
        return className;
    }
    
    /**
     * 
     * @param msg
     */
    public static void d(String msg) {
        StringBuilder result = new StringBuilder();
        // A higher PLog.setLevel silences the lower levels. For example, a level at WARN skips d,
        // which is DEBUG (3).
        if (PLog.setLevel > PLog.DEBUG) {
            return;
        }
        try {
            // Frame 3 is read as the caller of this method. Calling it through another helper
            // shifts which frame that is. On a JVM the frames sit one lower, so a caller at the
            // bottom of a thread has no frame 3: that, like a null, skips the log line.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());
            if (ISDEBUG()) {
                result.append(fileName) ;
                result.append(",") ;
                result.append("("+stackTrace[3].getLineNumber() +")") ;               
                result.append(",") ;
                result.append("["+ methodName + "]") ;
                result.append(",") ;
                result.append(msg) ;
            }
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {

        }
    }
    
    /**
     * 
     * @param msg
     */
    public static void e(String msg) {
        if (PLog.setLevel > PLog.ERROR) {
            return;
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());
            if (ISDEBUG()) {
                // The tag is the file name without its suffix, and the text reads like
                // "(42)[onCreate] message".
                Log.e(fileName, "(" + stackTrace[3].getLineNumber() + ")[" + methodName + "] " + msg);
            }
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Left-pads src with '0' up to len characters; a src longer than len comes back unchanged.
     * Example: "a0 " with len 5 gives 3 source characters, so 2 zeros are added and the result is
     * "00a0 ". A null src throws NullPointerException.
     */
    public static String fillZerosAhead(String src, int len) {
        if (src.length() > len) {
            return src;
        }
        char[] array = src.toCharArray();
        char[] dest = new char[len];

        int i;
        for (i = 0; i < len - src.length(); i++) {
            dest[i] = '0';
        }
        int j = 0;
        while (j < src.length()) {
            dest[i] = array[j];
            i++;
            j++;
        }

        return new String(dest);
    }

    /**
     * 로그 커스터마이징
     * 
     * @param msg
     * @return
     */
    public static String getLog(String msg) {
        // Builds the caller's location and message with no level or debug check, for example
        // "MainActivity,(42),[onCreate] ,text". If the stack lookup fails, the builder may hold
        // nothing or only part of the line, and that is what gets returned.
        StringBuilder result = new StringBuilder();
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());

            result.append(fileName);
            result.append(",");
            result.append("(" + stackTrace[3].getLineNumber() + ")");
            result.append(",");
            result.append("[" + methodName + "] ");
            result.append(",");
            result.append(msg);

        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }

        return result.toString();
    }

    /**
     * 로그 커스터마이징(exception)
     * 
     * @param e1
     * @return
     */
    public static String getTraceLog(Exception e1) {
        // Lists one line per frame of e1's own stack trace, not its message, between start and end
        // banners. With a null e1, only the start banner follows the caller's location.
        StringBuilder traceInfo = new StringBuilder();
        
        traceInfo.append("===================== error trace start ======================== \n");
        
        StringBuilder result = new StringBuilder();
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());
            
            if (e1 != null) {
                StackTraceElement[] st = e1.getStackTrace();
                
                for (StackTraceElement element : st) {
                	traceInfo.append(element.toString());
                	traceInfo.append("\n");
                }
                
                traceInfo.append("===================== error trace end   ======================== \n");
            }

            result.append(fileName);
            result.append(",");
            result.append("(" + stackTrace[3].getLineNumber() + ")");
            result.append(",");
            result.append("[" + methodName + "] ");
            result.append(",");
            result.append(traceInfo.toString());

        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }

        return result.toString();
    }
    
    /**
     * 
     * @param msg
     */
    public static void i(String msg) {
        if (PLog.setLevel > PLog.INFO) {
            return;
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());
            if (ISDEBUG()) {
                Log.i(fileName, "(" + stackTrace[3].getLineNumber() + ")[" + methodName + "] " + msg);
            }
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }
    
    /**
     * 실제 동작은 PLog.setLevel 이 PLog.NONE 이 아닐 때에만 수행된다.
     *   @param msg
     */
    public static void print(String msg) {
    	// Unlike d, i, e, v and w, this method checks the cached _DEBUG and does not call
    	// ISDEBUG(), so it needs an earlier ISDEBUG() call or a direct assignment to take effect.
    	if (PLog.setLevel == PLog.NONE) {
            return;
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            checkFileName(stackTrace[3].getFileName());
            if (_DEBUG) {
                new StringBuilder().append("(").append(stackTrace[3].getLineNumber()).append(") [").append(methodName)
                        .append("] ").append(msg);
            }
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }   
    
    /**
     * Looks up the caller here, then leaves the level check to the seven-argument overload.
     */
    public static void printHex(String tag, ByteBuffer dataBuffer, int offset, int length) {
        if (HEX_LOG == false) {
            return;
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());
            printHex(Logger.VERBOSE, fileName, methodName, tag, dataBuffer, offset, length);
            return;
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }

    public static void setContext(Context context) {
        mContext = context;
    }
    
    /**
     * Logs the seconds elapsed since setStartTime(). For example, a start of 1000 ms and an end of
     * 3500 ms give 2.5. If setStartTime() was never called, start is 0 and the value is the whole
     * current epoch time in seconds.
     */
    public static void setEndTime() {
        long end = System.currentTimeMillis();
        v("reload end time [" + (double)(end-start)/1000 + "]");
    }
    
    public static void setStartTime() {
        start = System.currentTimeMillis();
    }
  
    /**
     * 
     * @param msg
     */
    public static void v(String msg) {
        if (PLog.setLevel > PLog.VERBOSE) {
            return;
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            checkFileName(stackTrace[3].getFileName());

            if (ISDEBUG()) {
                new StringBuilder().append("(").append(stackTrace[3].getLineNumber()).append(")[").append(methodName)
                        .append("] ").append(msg);
            }
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }
  
    /**
     * 
     * @param appName
     * @param version
     * @param date
     */
    public static void versionInfo(String appName, String version, String date) {
        // Each row pads its label to 15 characters and its bracketed value to 34. A value longer
        // than that is not cut; it just widens its row.
        w(String.format("\n%-45s\n| %-15s%-34s |\n| %-15s%-34s |\n| %-15s%-34s |\n%-45s", "=====================================================", "name", "[ " + appName + " ]", "version", "[ " + version
            + " ]", "release_date", "[ " + date + " ]", "====================================================="));
    }
    
    /**
     * @param msg
     */
    public static void w(String msg) {
        if (PLog.setLevel > PLog.WARN) {
            return;
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            checkFileName(stackTrace[3].getFileName());
            if (ISDEBUG()) {
                new StringBuilder().append("(").append(stackTrace[3].getLineNumber()).append(")[").append(methodName)
                        .append("] ").append(msg);
            }
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }
    
    public static void printHex(int level, String fileName, String methodName, String tag, ByteBuffer dataBuffer, int offset, int length) {
        if (HEX_LOG == false) {
            return;
        }
        if (PLog.setLevel == PLog.NONE) {
            return;
        }

        int position = dataBuffer.position();
        ((Buffer) dataBuffer).rewind();
        // Reads offset + length bytes from index 0, not from the current position, and puts the
        // position back afterwards. If that is more than the limit, this throws BufferUnderflowException.
        byte[] data = new byte[offset + length];
        dataBuffer.get(data);
        ((Buffer) dataBuffer).position(position);

        // The copied array begins at buffer index 0, so offset still counts from there. With
        // offset 4 and length 8, 12 bytes are read and bytes 4 to 11 are printed.
        printHex(level, fileName, methodName, tag, data, offset, length);
    }
    
    
    public static void print(String tag, int forNumber) {
        if (PLog.setLevel == PLog.NONE) {
            return;
        }

        StringBuilder result = new StringBuilder();
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            checkFileName(stackTrace[3].getFileName());
            // A forNumber of zero or less leaves the builder empty.
            for (int i = 0; i < forNumber; i++) {
                result.append("[" + methodName + "] ");
                result.append(tag);
            }
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
        return;
    }
    
    /**
     * @param tag
     * @param msg
     */
    public static void print(String tag, String msg) {
        if (PLog.setLevel == PLog.NONE) {
            return;
        }
        
        StringBuilder result = new StringBuilder();
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            checkFileName(stackTrace[3].getFileName());
            result.append("[" + tag + "] ");
            result.append(msg);
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
        return;
    }
 
    /**
     * @param tag
     * @param methodCur
     * @param msg
     */
    public static void print(String tag, String methodCur,String msg) {
        if (PLog.setLevel == PLog.NONE) {
            return;
        }
        if (ISDEBUG()) {
            // The tag is passed on in the file-name slot and used as the log tag, at VERBOSE
            // level.
            print(Logger.VERBOSE, tag , methodCur, msg);
        }
        return;
    }
    
    /**
     * Any level outside VERBOSE through ERROR, such as ASSERT (7), falls through every branch and
     * produces nothing.
     */
    public static void print(int level, String fileName, String methodName, String msg) {
        if (PLog.setLevel == PLog.NONE) {
            return;
        }
        if (!ISDEBUG()) {
        	return;
        }
        if (level == VERBOSE) {
            new StringBuilder().append("[").append(methodName).append("] ").append(msg);
        } else if (level == DEBUG) {
            new StringBuilder().append("[").append(methodName).append("] ").append(msg);
        } else if (level == INFO) {
            Log.i(fileName, "[" + methodName + "] " + msg);
        } else if (level == WARN) {
            new StringBuilder().append("[").append(methodName).append("] ").append(msg);
        } else if (level == ERROR) {
            Log.e(fileName, "[" + methodName + "] " + msg);
        }
    }

    /**
     * @param p_binary
     */
    public static void printHex(byte[] p_binary) {
        if (HEX_LOG == false) {
            return;
        }
        if (PLog.setLevel == PLog.NONE) {
            return;
        }
        StringBuilder result = new StringBuilder();
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());
            // A null p_binary throws NullPointerException inside the overload when it reads
            // src.length. The catch below ends this call quietly.
            printHex(Logger.VERBOSE, fileName, methodName , p_binary);
            result.append(fileName);
            result.append("(");
            result.append(stackTrace[3].getLineNumber());
            result.append(")");            
            result.append("[" +methodName+"]");
            result.append(",");
            result.append( p_binary.length);
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * @param tag
     * @param p_binary
     */
    public static void printHex(String tag, byte[] p_binary, int offset, int length) {
        if (HEX_LOG == false) {
            return;
        }
        if (PLog.setLevel == PLog.NONE) {
            return;
        }
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            String methodName = stackTrace[3].getMethodName();
            String fileName = checkFileName(stackTrace[3].getFileName());
            printHex(Logger.VERBOSE, fileName, methodName, tag, p_binary, offset, length);
        }
        catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * @param level
     * @param fileName
     * @param methodName
     * @param src
     */
    public static void printHex(int level, String fileName, String methodName, byte[] src) {
        if (HEX_LOG == false) {
            return;
        }
        if (PLog.setLevel == PLog.NONE) {
            return;
        }

            // The loop runs parts + 1 times. For 20 bytes, parts is 1, giving a full row at offset
            // 0 and a 4-byte row at 0x10. For exactly 16 bytes, the second row has rowLength 0 and
            // holds only its offset label and padding. An empty array gives a single empty row.
            int parts = src.length / 16;
            print(level,fileName, methodName, "     00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef");
            print(level,fileName, methodName, "     ===============================================    ================");
            for (int i = 0; i <= parts; i++) {
                StringBuffer b = new StringBuffer();
                // The row offset in hex plus a space, padded to 5 characters: row 1 gives "10 ",
                // which becomes "0010 ".
                b.append(fillZerosAhead(Integer.toHexString(i * 16) + " ", 5));
                int j = 0;
                int rowLength = Math.min(16, src.length - i * 16);
                while (j < rowLength) {
                    // The mask removes the sign extension of negative bytes. For byte 0xAB (-85),
                    // shifting gives -6, and & 0xF gives 10, which becomes 'a' and then 'A'. The
                    // low digit, 11, becomes 'B'.
                    final char high = forDigit((src[16 * i + j] >> 4) & 0xF, 16);
                    final char low = forDigit(src[16 * i + j] & 0xF, 16);
                    b.append(Character.toUpperCase(high));
                    b.append(Character.toUpperCase(low));
                    b.append(':');
                    j++;
                }
                j = 16;
                // Appends 17 - rowLength groups of three spaces: one group for a full row, 17 for an
                // empty one.
                while (j >= rowLength) {
                    b.append("   ");
                    j--;
                }

                j = 0;
                while (j < rowLength) {
                    // A negative byte cast to char becomes a value above 125 and is shown as '.'.
                    if (isInvalidCharacter((char)src[16 * i + j])) {
                        b.append('.');
                    }
                    else {
                        b.append((char)src[16 * i + j]);
                    }
                    j++;
                }
                b.append("\n");
                print(level,fileName, methodName, b.toString());
            }
        
    }
    
    /**
     * @param level
     * @param fileName
     * @param methodName
     * @param debugTag
     * @param src
     * @param offset
     * @param length
     */
    public static void printHex(int level, String fileName, String methodName , String debugTag, byte[] src, int offset, int length) {
        if (HEX_LOG == false) {
            return;
        }
        if (PLog.setLevel == PLog.NONE) {
            return;
        }

        // The header reports the requested length, not the full size of src.
        print(level,fileName, methodName, "[" + debugTag + "] " + length + "bytes");//의미있는 부분만 잘라낸다.
        byte[] buf = new byte[length];
        // Throws IndexOutOfBoundsException when offset + length passes the end of src or either
        // value is negative. This method does not catch it.
        System.arraycopy(src, offset, buf, 0, length);
        printHex(level, fileName , methodName, buf);

       
    }

    /**
     * 주어진 진법의 한 자리 숫자를 문자로 변환한다. 범위를 벗어나면 '\0'을 돌려준다.
     */
    public static char forDigit(int digit, int radix) {
        // 48 is '0' and 87 + 10 is 97, 'a', so digits 10 to 15 map to lowercase letters. For
        // example, digit 11 gives 98, 'b'. A digit or radix out of range yields '\0'.
        if (digit < radix && digit >= 0 && radix >= 2 && radix <= 36) {
            return (char) (digit < 10 ? digit + 48 : digit + 87);
        }
        return '\0';
    }

    public static boolean isInvalidCharacter(char param) {
        // Only codes 32 through 125 count as printable. A space (32) or 'A' (65) is printed as is,
        // while a newline (10) and '~' (126) become '.'.
        if ((param < 32) || (param > 125)) {
            return true;
        }
        else {
            return false;
        }

    }

}
