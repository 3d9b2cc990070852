/*
 * Builds and sends HTTP requests to one target URL from an ordered list of name/value pairs, as a
 * GET query string, a URL-encoded POST body or a multipart/form-data upload with progress
 * reporting. addParameter and addFile append to a flat list where even slots hold names and odd
 * slots hold a String, File or NullFile value, and every send method reads that list. Connections
 * come from UrlConnectionFactory, which applies timeouts and the constructor's header map and, for
 * non-http URLs, installs a process-wide TLS socket factory. getCookie must run before a
 * connection opens, to copy WebView cookies and a stored session value onto the request; setCookie
 * runs after the response to store Set-Cookie values back. The multipart methods return a JSON
 * object holding the status in HEADER and the parsed response in BODY.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold mutable state: the pair list, the header map, the context and the last response
 * headers. Parameters stay in the list across sends until clearParameters is called.
 */
public final class HttpRequestor {

    /**
     * Used as milliseconds. The factory applies it as connect and read timeout, and sendPost
     * applies it to HttpClient. The multipart methods replace it with their own timeout argument.
     */
    private static final int HTTP_TIMEOUT = 30000;
    /**
     * Response headers from the last send that reached getInputStream. It is null until then and
     * is never set by sendPost. In sendPost2 it is updated only when the response was read
     * successfully.
     */
    public Map<String, List<String>> headerFields;
    /**
     * The multipart writers build their own local CRLF byte arrays and do not read this field.
     */
    public static final String CRLF = "\r\n";
    /**
     * Set to 3 * 1048576 = 3145728 bytes (3 MiB). In sendMultipartPost it is the size threshold
     * for choosing sendMultipartPost3. In sendMultipartPost2 and sendMultipartPost3 it caps the
     * size of each chunk written from a file.
     */
    private final int DEFAULT_SEND_DATA_SIZE;
    /**
     * Set only by setContext and may stay null. getCookie uses it to create the CookieSyncManager,
     * and getCookie and setCookie pass it to CommonLibUtil.getSessionKey.
     */
    private Context mCtx;
    /**
     * Base URL of every request. sendGet appends the encoded query to its external form.
     */
    private URL targetURL;
    /**
     * Names and values are stored alternately. Every adder appends exactly two entries, so the
     * size is always even and index i + 1 exists for every even i.
     */
    private ArrayList<Object> list;
    /**
     * Extra request headers for every connection. The map is stored by reference, so later changes
     * made by the caller show up in later requests. It is null when the first or third constructor
     * was used.
     */
    private HashMap<String, String> headerInfo;

    public HttpRequestor(URL targetURL) {
        // 20 is the initial ArrayList capacity in elements (10 pairs), not a limit.
        this(targetURL, 20);
    }

    public HttpRequestor(URL targetURL, HashMap<String, String> header) {
        this(targetURL, 20);
        // The header map is assigned after the delegated constructor has set the URL and the list.
        this.headerInfo = header;
    }

    public HttpRequestor(URL targetURL, int size) {
        // 3 * 1048576 = 3145728.
        this.DEFAULT_SEND_DATA_SIZE = 3 * 1048576;
        this.targetURL = targetURL;
        // size only pre-sizes the list, which still grows past it.
        this.list = new ArrayList(size);
    }

    /**
     * URL-encodes each name and String value with the given charset and joins them as name=value
     * pairs. Pairs whose value is a File or NullFile are left out. With UTF-8, the list
     * ["a","1","b","x y"] gives "a=1&b=x+y", because URLEncoder turns a space into '+'.
     */
    private static String encodeString(ArrayList<Object> list, String encode) {
        int i = 0;
        StringBuffer param = new StringBuffer(256);
        int totalSize = list.size();
        Object[] buffer = new Object[totalSize];
        list.toArray(buffer);

        while (i < totalSize) {
            try {
                // Reads the value first, so the type check decides whether the pair is written at
                // all.
                Object value = buffer[i + 1];
                // file parameters are not part of the query string
                if (!(value instanceof File) && !(value instanceof HttpRequestor.NullFile)) {
                    param.append(URLEncoder.encode((String) buffer[i], encode));
                    param.append('=');
                    param.append(URLEncoder.encode((String) buffer[i + 1], encode));
                    // An '&' is appended whenever at least one more list entry follows this pair.
                    if (i + 2 < totalSize) {
                        param.append('&');
                    }
                }

                i += 2;
            } catch (Exception e) {
                // Any exception ends the walk, and the text built so far is returned. An
                // unsupported charset name, for example, fails on the first pair and yields an
                // empty string.
                break;
            }
        }

        return param.toString();
    }

    /**
     * The same boundary goes into the Content-Type header and into every part delimiter.
     * getCheckSize counts it with the same call, so the header, the body and the computed length
     * all agree.
     */
    private static String makeDelimeter() {
        return "---------------------------7d115d2a20060c";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown
        // unchanged. The RuntimeException return type only lets callers write throw rethrow(e), so
        // the compiler treats the call site as ending there.
        throw (T) thrown;
    }

    /**
     * Computes the byte count of the multipart framing, which is everything except file contents,
     * in the same order sendMultipartPost and sendMultipartPost3 write it. Adding the callers'
     * totalLength gives the fixed streaming length, so any change to the written framing must be
     * mirrored here. With a boundary of D bytes, the single pair ("a","b") costs 51 + D, and the
     * closing boundary adds 6 + D, giving 57 + 2D.
     */
    private long getCheckSize() {
        String delimeter = makeDelimeter();
        byte[] CRLF = "\r\n".getBytes();
        byte[] DELIMETER = delimeter.getBytes();
        byte[] CONTENT_DISPOSITION = "Content-Disposition: form-data; name=".getBytes();
        byte[] QUOTE = "\"".getBytes();
        byte[] CONTENT_TYPE = "Content-Type: application/octet-stream".getBytes();
        byte[] FILE_NAME = "; filename=".getBytes();
        byte[] BOUNDARY_POSTFIX = "--".getBytes();
        long total = 0L;

        try {
            int totalSize = this.list.size();
            Object[] buffer = new Object[totalSize];
            this.list.toArray(buffer);

            // The index steps two at a time and only the end of the loop advances it, so each pass
            // handles one name/value pair.
            for (int i1 = 0; i1 < totalSize; ) {
                total += BOUNDARY_POSTFIX.length;
                total += DELIMETER.length;
                total += CRLF.length;
                total += CONTENT_DISPOSITION.length;
                total += QUOTE.length;
                // Names and values are counted as UTF-8 bytes, as the writers emit them. A
                // character such as "é" is one char but two bytes.
                total = total + ((String) buffer[i1]).getBytes("utf-8").length;
                total += QUOTE.length;
                int j = i1 + 1;
                // A String part is followed by the blank line after the header, then the value,
                // then a CRLF.
                if (buffer[j] instanceof String) {
                    total += CRLF.length;
                    total += CRLF.length;
                    total = total + ((String) buffer[j]).getBytes("utf-8").length;
                    total = total + CRLF.length;
                } else {
                    // For a File, the filename attribute carries the absolute path, so its UTF-8
                    // length is counted rather than the file name alone.
                    if (buffer[j] instanceof File) {
                        File file = (File) buffer[j];
                        total = total + FILE_NAME.length;
                        total = total + QUOTE.length;
                        total = total + file.getAbsolutePath().getBytes("utf-8").length;
                    } else {
                        // A NullFile writes filename="" with no path. This branch counts the
                        // opening quote, and the shared code below counts the closing one.
                        total = total + FILE_NAME.length;
                        total = total + QUOTE.length;
                    }

                    // Counts the closing quote, the line end, the Content-Type line, the blank
                    // line and the CRLF written after the contents. The contents themselves are
                    // excluded and come from the caller's totalLength.
                    total += QUOTE.length;
                    total += CRLF.length;
                    total += CONTENT_TYPE.length;
                    total += CRLF.length;
                    total += CRLF.length;
                    total += CRLF.length;
                }

                i1 += 2;
                // The closing boundary is counted once, after the last pair. An empty list skips
                // the loop and returns 0, which callers treat as no fixed length.
                if (i1 == totalSize) {
                    Logger.i("마지막 Delimeter 전송");
                    total += BOUNDARY_POSTFIX.length;
                    total += DELIMETER.length;
                    total += BOUNDARY_POSTFIX.length;
                    total += CRLF.length;
                }
            }
        } catch (Exception e) {
            // -1 marks failure, for example a name that is not a String. Callers only enable
            // fixed-length mode when the result is positive.
            total = -1L;
        }

        Logger.w(" pre size [" + total + "]");
        return total;
    }

    /**
     * Reads every File value fully into memory, keyed by the File object. String and NullFile
     * values are skipped, and a null store returns null. Because File equality compares pathnames,
     * the same path added twice keeps a single entry.
     */
    private HashMap<File, byte[]> preProcessFileData(Object[] store, long length, HttpBinaryTransManager.HttpBinaryTransCallBack callback, boolean isFileUpload, Handler progress) {
        if (store == null) {
            Logger.i("FILE OBJ is NULL");
            return null;
        } else {
            HashMap<File, byte[]> fileInfo = new HashMap<>();

            // Odd slots hold the values, so each step inspects store[i + 1].
            for (int i = 0; i < store.length; i += 2) {
                if (store[i + 1] instanceof File) {
                    File file = (File) store[i + 1];
                    // The whole file is held as one byte array, so memory use grows with the
                    // combined size of all files.
                    fileInfo.put(file, IOUtils.getBytesFromFile(file.getAbsolutePath()));
                }
            }

            return fileInfo;
        }
    }

    public void addFile(String parameterName, File uploadFile) {
        // A null file is recorded as a NullFile placeholder so that the pair stays aligned. The
        // multipart writers then send a part with an empty filename and no content, and
        // encodeString skips it.
        if (uploadFile == null) {
            this.list.add(parameterName);
            this.list.add(new HttpRequestor.NullFile());
        } else {
            this.list.add(parameterName);
            this.list.add(uploadFile);
        }
    }

    public void addParameter(String parameterName, String parameterValue) {
        // The null check runs before anything is added, so a rejected value leaves the list
        // unchanged and still paired.
        if (parameterValue == null) {
            throw new IllegalArgumentException("parameterValue can't be null!");
        } else {
            this.list.add(parameterName);
            this.list.add(parameterValue);
        }
    }

    public void clearParameters() {
        // Removes names and values together, keeping the list even. None of the send methods clear
        // the list themselves.
        this.list.clear();
    }

    /**
     * Sets the Cookie request header from the WebView cookie store for this URL and from the
     * stored session value. With store cookies and an empty session value, the store cookies are
     * sent. With a non-empty session value that the store cookies lack, the session value alone
     * replaces them. When the store has none, the session value is set as is.
     */
    public void getCookie(HttpURLConnection conn) {
        if (this.mCtx != null) {
            // The sync manager is created before CookieManager is used, but only when a context is
            // available.
            CookieSyncManager.createInstance(this.mCtx);
        }

        String sessionInfo = CookieManager.getInstance().getCookie(conn.getURL().toString());
        Logger.i(conn.getURL().toString());
        if (sessionInfo != null) {
            // This first assignment may be replaced by the session-value rules below.
            conn.setRequestProperty("Cookie", sessionInfo);
        }

        // The session key comes from the context, which may be null here.
        String variable_sessionInfo = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(this.mCtx), true);
        Logger.i(conn.getURL().toString());
        // With store cookies present, the header changes only when the session value is non-empty.
        // Otherwise the store cookies set above remain.
        if (sessionInfo != null) {
            if (!TextUtils.isEmpty(variable_sessionInfo)) {
                if (!sessionInfo.contains(variable_sessionInfo)) {
                    conn.setRequestProperty("Cookie", variable_sessionInfo);
                } else {
                    conn.setRequestProperty("Cookie", sessionInfo);
                }
            }
        } else {
            // With no store cookie, the session value is set unconditionally, even if it is empty.
            conn.setRequestProperty("Cookie", variable_sessionInfo);
        }

        // Reads back the headers just set. HttpURLConnection allows this only before it connects,
        // so getCookie must be called before getOutputStream or getInputStream.
        Map<String, List<String>> headers = conn.getRequestProperties();
        Iterator<String> iterator = headers.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            List<String> value = headers.get(key);

            for (int i = 0; i < value.size(); ++i) {
                // cookie values carry the session and are not logged
                String logged = "Cookie".equalsIgnoreCase(key) ? "****" : value.get(0);
                Logger.v(key + " [" + logged + "]");
            }
        }
    }

    /**
     * Like getCookie, but when the store has cookies and lacks the session value, the session
     * value is added as a second Cookie value instead of replacing them. When the store has no
     * cookie, no Cookie header is set at all.
     */
    public void getCookie2(HttpURLConnection conn) {
        if (this.mCtx != null) {
            CookieSyncManager.createInstance(this.mCtx);
        }

        String sessionInfo = CookieManager.getInstance().getCookie(conn.getURL().toString());
        Logger.i(conn.getURL().toString());
        if (sessionInfo != null) {
            conn.setRequestProperty("Cookie", sessionInfo);
        }

        String variable_sessionInfo = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(this.mCtx), true);
        // All three conditions must hold for the extra value to be added.
        if (!TextUtils.isEmpty(variable_sessionInfo) && sessionInfo != null && !sessionInfo.contains(variable_sessionInfo)) {
            conn.addRequestProperty("Cookie", variable_sessionInfo);
        }

        Map<String, List<String>> headers = conn.getRequestProperties();
        Iterator<String> iterator = headers.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            List<String> values = headers.get(key);

            for (int i = 0; i < values.size(); ++i) {
                // cookie values carry the session and are not logged
                String logged = "Cookie".equalsIgnoreCase(key) ? "****" : values.get(0);
                Logger.v(key + " [" + logged + "]");
            }
        }

    }

    public Map<String, List<String>> getHeaderFields() {
        // Returns the shared field, which is null until a send reaches the response.
        return this.headerFields;
    }

    /**
     * Appends '?' plus the encoded pairs to the target's external form. For a target ending in /p
     * and the pairs a=1 and b=2, the request goes to /p?a=1&b=2. File values are left out. The
     * caller owns the returned stream.
     */
    public InputStream sendGet(String encode) throws IOException {
        String param = "";
        if (this.list.size() > 0) {
            param = "?" + encodeString(this.list, encode);
        }

        HttpURLConnection conn = HttpRequestor.UrlConnectionFactory.getInstance(new URL(this.targetURL.toExternalForm() + param), this.headerInfo);
        conn.setDoInput(true);
        // The cookies must be set here, because getInputStream below opens the connection.
        this.getCookie(conn);
        // HttpURLConnection throws IOException here for error statuses. In that case headerFields
        // and the cookie store are not updated.
        InputStream in = conn.getInputStream();
        this.headerFields = conn.getHeaderFields();
        this.setCookie(conn);
        return in;
    }


    /**
     * Either hands large uploads to sendMultipartPost3 or streams the multipart body here, reading
     * each file from disk 1 MiB at a time. Stored settings control file progress, fixed-length
     * mode and the connect timeout. Progress goes to the callback, or to the Handler when
     * isFileUpload is true.
     */
    public JSONObject sendMultipartPost(Activity ctx, long totalLength, HttpBinaryTransManager.HttpBinaryTransCallBack callback, final boolean isFileUpload, final Handler progress, int timeout) throws IOException {

        String useFileProgressString = CommonLibUtil.getVariableFromStorage("KEY_USE_FILE_PROGRESS", ctx);
        String postfixlengthString = CommonLibUtil.getVariableFromStorage("KEY_USE_MULTIPART_FIXEDLENGTH", ctx);

        boolean postfixlength = false;

        try {
            // Boolean.valueOf is true only for the text "true" in any case. A missing value or a
            // parse failure leaves the flag false.
            postfixlength = !TextUtils.isEmpty(postfixlengthString) ? Boolean.valueOf(postfixlengthString.toLowerCase()).booleanValue() : false;
        } catch (Exception e) {
        }

        // large uploads without file progress or fixed length mode are sent in chunks
        if (!(!TextUtils.isEmpty(useFileProgressString) && !useFileProgressString.toLowerCase().equals("false") || totalLength < DEFAULT_SEND_DATA_SIZE || postfixlength)) {
            return sendMultipartPost3(ctx, totalLength, callback, isFileUpload, progress, timeout, postfixlength);
        } else {

            HttpURLConnection conn = HttpRequestor.UrlConnectionFactory.getInstance(this.targetURL, this.headerInfo);
            // The argument replaces the factory's 30-second default. A numeric stored value then
            // overrides the connect timeout, and a value that fails to parse is ignored.
            conn.setConnectTimeout(timeout);

            try {
                String connectTimeout = CommonLibUtil.getVariableFromStorage("KEY_MULTIPART_CONNECT_TIMEOUT", ctx);
                if (!TextUtils.isEmpty(connectTimeout)) {
                    conn.setConnectTimeout(Integer.parseInt(connectTimeout));
                }
            } catch (Exception e) {
            }


            // The read timeout always comes from the argument.
            conn.setReadTimeout(timeout);

            String delimeter = makeDelimeter();
            byte[] CRLF = "\r\n".getBytes();
            byte[] DELIMETER = delimeter.getBytes();
            byte[] CONTENT_DISPOSITION = "Content-Disposition: form-data; name=".getBytes();
            byte[] QUOTE = "\"".getBytes();
            byte[] CONTENT_TYPE = "Content-Type: application/octet-stream".getBytes();
            byte[] FILE_NAME = "; filename=".getBytes();
            byte[] BOUNDARY_POSTFIX = "--".getBytes();

            // All request properties are set before getOutputStream opens the connection. The
            // boundary in Content-Type must match the DELIMETER bytes written below.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimeter);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            Logger.e("start");
            long totalsize = 0L;
            // In fixed-length mode the Content-Length is totalLength plus the framing from
            // getCheckSize. totalLength must therefore equal the exact combined byte count of the
            // files, because HttpURLConnection rejects a body longer or shorter than a fixed
            // length. For uploads, a Message with arg1 = 1 is first posted from a separate thread.
            if (postfixlength) {
                try {
                    if (isFileUpload) {
                        final Message msg = new Message();
                        msg.arg1 = 1;
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                progress.sendMessage(msg);

                                try {
                                    // The pause runs after the message is sent and only delays the
                                    // end of that helper thread.
                                    Thread.sleep(500L);
                                } catch (Exception e) {
                                    ;
                                }

                            }
                        });
                        thread.setPriority(Thread.MAX_PRIORITY);
                        thread.start();
                    }

                    long checkSize = this.getCheckSize();
                    long sendSize = totalLength + checkSize;
                    Logger.i("send size : " + sendSize);
                    // A failed size count (-1) leaves the connection in its default streaming
                    // mode.
                    if (checkSize > 0L) {
                        conn.setFixedLengthStreamingMode(sendSize);
                    }
                } catch (Exception e) {
                }
            }

            // Cookies are applied before getOutputStream connects.
            this.getCookie(conn);
            BufferedOutputStream outputStream = null;

            try {
                Logger.d("url: " + conn.getURL().toString());
                outputStream = new BufferedOutputStream(conn.getOutputStream());
                int totalSize = this.list.size();
                Object[] buffer = new Object[totalSize];
                this.list.toArray(buffer);

                // Writes one part per pair in the same order getCheckSize counts: the delimiter
                // line, then the Content-Disposition header with the quoted name.
                for (int index = 0; index < totalSize; ) {
                    outputStream.write(BOUNDARY_POSTFIX);
                    outputStream.write(DELIMETER);
                    outputStream.write(CRLF);
                    outputStream.write(CONTENT_DISPOSITION);
                    outputStream.write(QUOTE);
                    outputStream.write(((String) buffer[index]).getBytes("utf-8"));
                    outputStream.write(QUOTE);
                    if (buffer[index + 1] instanceof String) {
                        outputStream.write(CRLF);
                        outputStream.write(CRLF);
                        outputStream.write(((String) buffer[index + 1]).getBytes("utf-8"));
                        outputStream.write(CRLF);
                    } else {
                        if (buffer[index + 1] instanceof File) {
                            File file = (File) buffer[index + 1];
                            outputStream.write(FILE_NAME);
                            outputStream.write(QUOTE);
                            outputStream.write(file.getAbsolutePath().getBytes("utf-8"));
                            outputStream.write(QUOTE);
                        } else {
                            outputStream.write(FILE_NAME);
                            outputStream.write(QUOTE);
                            outputStream.write(QUOTE);
                        }

                        outputStream.write(CRLF);
                        outputStream.write(CONTENT_TYPE);
                        outputStream.write(CRLF);
                        outputStream.write(CRLF);
                        // File contents are streamed straight from disk through a 1 MiB buffer, so
                        // memory use does not grow with the file size.
                        if (buffer[index + 1] instanceof File) {
                            File uploadFile = (File) buffer[index + 1];
                            BufferedInputStream fileStream = null;

                            try {
                                fileStream = new BufferedInputStream(new FileInputStream(uploadFile));
                                byte[] readBuffer = new byte[1048576];
                                int oldnowp = -1;
                                int read;

                                while ((read = fileStream.read(readBuffer)) != -1) {
                                    outputStream.write(readBuffer, 0, read);
                                    if (totalsize > totalLength) {
                                        totalsize = totalLength;
                                    }

                                    totalsize += read;
                                    // Percent is computed from the running total. With totalLength
                                    // of 4 MiB, the first full 1 MiB read gives 25.0.
                                    float nowp = (float) totalsize / totalLength * 100.0F;
                                    Logger.e("oldnowp : " + oldnowp + ", nowp : " + nowp);
                                    if (!isFileUpload) {
                                        // A report goes out only when the integer percent rises
                                        // while below 100, or once it reaches 100 or more.
                                        if (nowp < 100.0F && oldnowp < (int) nowp || (int) nowp >= 100) {
                                            callback.onProgress((int) totalLength, read, (int) (totalLength - totalsize), (int) nowp);
                                        }
                                    } else if (nowp < 100.0F && oldnowp < (int) nowp || (int) nowp >= 100) {
                                        Message message = new Message();
                                        // arg1 carries the integer percent, and the same
                                        // assignment records it as the last reported value.
                                        oldnowp = message.arg1 = (int) nowp;
                                        progress.sendMessage(message);
                                        Logger.e("send message " + nowp);

                                        try {
                                            // Sleeps the sending thread 20 ms after each progress
                                            // message, adding that delay to the upload for every
                                            // percent step reported.
                                            Thread.sleep(20L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(Logger.getTraceLog(e));
                                // The error is rethrown after logging. The finally block closes
                                // the file stream, and the outer catch logs again and closes the
                                // output.
                                throw e;
                            } finally {
                                if (fileStream != null) {
                                    try {
                                        fileStream.close();
                                    } catch (IOException e) {
                                        Logger.e(e.getMessage());
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }

                        // Ends the file part. A NullFile part gets this CRLF right after its blank
                        // line, with no content.
                        outputStream.write(CRLF);
                    }

                    index += 2;
                    // The closing delimiter is written once, after the last pair. An empty list
                    // writes no body.
                    if (index == totalSize) {
                        Logger.i("마지막 Delimeter 전송");
                        outputStream.write(BOUNDARY_POSTFIX);
                        outputStream.write(DELIMETER);
                        outputStream.write(BOUNDARY_POSTFIX);
                        outputStream.write(CRLF);
                    }
                }

                Logger.i("flush()");
                outputStream.flush();
            } catch (Exception e) {
                Logger.e(Logger.getTraceLog(e));
                PLog.printTrace(e);
                throw e;
            } finally {
                if (outputStream != null) {
                    // The output is closed before the response is requested.
                    outputStream.close();
                }

            }

            Logger.i("close()");
            // getInputStream throws for error statuses, so no JSON is built in that case.
            InputStream inputStream = conn.getInputStream();
            this.headerFields = conn.getHeaderFields();
            this.setCookie(conn);
            Logger.e("" + conn.getResponseCode());
            Logger.e("" + conn.getResponseMessage());

            // Uses the platform default charset. Lines are joined without separators, so line
            // breaks in the response are dropped before JSON parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            if (inputStream != null) {
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line);
                }

                Logger.i("Response String [" + responseBuilder.toString().trim() + "]");
                reader.close();
            }

            // The result has the shape {"HEADER":{"code","message"},"BODY":{...}}. HEADER is put
            // first, so a body that is not a JSON object, such as "OK", leaves a result that holds
            // only HEADER.
            JSONObject result = new JSONObject();
            JSONObject header = new JSONObject();

            try {
                header.put("code", conn.getResponseCode());
                header.put("message", conn.getResponseMessage());
                result.put("HEADER", header);
                result.put("BODY", new JSONObject(responseBuilder.toString().trim()));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }
    }


    /**
     * Loads every file into memory first through preProcessFileData, then writes the multipart
     * body with each file sent in chunks of at most 3 MiB. It always reports 0% before connecting.
     * No fixed length is set and no stored timeout overrides are read.
     */
    public JSONObject sendMultipartPost2(Activity ctx, long totalLength, HttpBinaryTransManager.HttpBinaryTransCallBack callback, boolean isFileUpload, Handler progress, int timeOut) throws IOException {
        int totalSize = this.list.size();
        Object[] buffer = new Object[totalSize];
        this.list.toArray(buffer);
        Logger.i(totalLength / 1048576L + "");
        Logger.setStartTime();
        if (isFileUpload) {
            Message message = new Message();
            message.arg1 = 0;
            progress.sendMessage(message);
        } else {
            // The initial callback reports the total with zero bytes sent and zero remaining.
            callback.onProgress((int) (totalLength), 0, 0, 0);
        }

        // Every file is fully read here, before the connection is even created.
        HashMap<File, byte[]> fileInfo = this.preProcessFileData(buffer, totalLength, callback, isFileUpload, progress);
        Logger.setEndTime();
        HttpURLConnection conn = HttpRequestor.UrlConnectionFactory.getInstance(this.targetURL, this.headerInfo);
        // Both timeouts come only from the argument.
        conn.setConnectTimeout(timeOut);
        conn.setReadTimeout(timeOut);
        String delimeter = makeDelimeter();
        byte[] CRLF = "\r\n".getBytes();
        byte[] DELIMETER = delimeter.getBytes();
        byte[] CONTENT_DISPOSITION = "Content-Disposition: form-data; name=".getBytes();
        byte[] QUOTE = "\"".getBytes();
        byte[] CONTENT_TYPE = "Content-Type: application/octet-stream".getBytes();
        byte[] FILE_NAME = "; filename=".getBytes();
        byte[] BOUNDARY_POSTFIX = "--".getBytes();
        long totalsize = 0L;

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimeter);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        this.getCookie(conn);
        BufferedOutputStream outputStream = null;

        try {
            Logger.i("url: " + conn.getURL().toString());
            outputStream = new BufferedOutputStream(conn.getOutputStream());
            // Starting at 0 means a later 0% step is never reported again after the initial
            // message.
            int oldnowp = 0;
            int index = 0;

            while (index < totalSize) {
                outputStream.write(BOUNDARY_POSTFIX);
                outputStream.write(DELIMETER);
                outputStream.write(CRLF);
                outputStream.write(CONTENT_DISPOSITION);
                outputStream.write(QUOTE);
                outputStream.write(((String) buffer[index]).getBytes("utf-8"));
                outputStream.write(QUOTE);
                if (buffer[index + 1] instanceof String) {
                    outputStream.write(CRLF);
                    outputStream.write(CRLF);
                    outputStream.write(((String) buffer[index + 1]).getBytes("utf-8"));
                    outputStream.write(CRLF);
                } else {
                    if (buffer[index + 1] instanceof File) {
                        File file = (File) buffer[index + 1];
                        outputStream.write(FILE_NAME);
                        outputStream.write(QUOTE);
                        outputStream.write(file.getAbsolutePath().getBytes("utf-8"));
                        outputStream.write(QUOTE);
                    } else {
                        outputStream.write(FILE_NAME);
                        outputStream.write(QUOTE);
                        outputStream.write(QUOTE);
                    }

                    outputStream.write(CRLF);
                    outputStream.write(CONTENT_TYPE);
                    outputStream.write(CRLF);
                    outputStream.write(CRLF);
                    // Only File values found in the preloaded map get contents. A NullFile part
                    // has an empty body.
                    if (buffer[index + 1] instanceof File && fileInfo.containsKey(buffer[index + 1])) {
                        byte[] fileBytes = fileInfo.get(buffer[index + 1]);
                        int fileLength = fileBytes.length;
                        // The chunk size is the smaller of the file length and 3 MiB. A 7 MiB file
                        // is written as 3, 3 and 1 MiB, and the last chunk shrinks to what
                        // remains.
                        int sendSize = fileLength <= DEFAULT_SEND_DATA_SIZE ? fileLength : DEFAULT_SEND_DATA_SIZE;
                        int startPos = 0;

                        while (startPos < fileLength) {
                            int remain = fileLength - startPos;
                            if (sendSize >= remain) {
                                sendSize = remain;
                            }

                            outputStream.write(fileBytes, startPos, sendSize);
                            startPos += sendSize;
                            // The running total spans all files, so a later file continues the
                            // percent from where the earlier file left it.
                            long totalsize_temp = totalsize + sendSize;

                            // For example, with totalLength of 6 MiB, the first 3 MiB chunk gives
                            // 50.0.
                            float nowp = (float) totalsize_temp / totalLength * 100.0F;
                            if ((nowp < 100.0F && oldnowp < (int) nowp) || (int) nowp >= 100) {
                                if (isFileUpload) {
                                    Message message = new Message();
                                    message.arg1 = (int) nowp;
                                    progress.sendMessage(message);
                                } else {
                                    callback.onProgress((int) (totalLength), sendSize, (int) (totalLength - totalsize_temp), (int) nowp);
                                }
                                // Here the last reported percent is updated for both the Handler
                                // and the callback route.
                                oldnowp = (int) nowp;
                            }

                            totalsize = totalsize_temp;
                            if (startPos >= fileLength) {
                                // Flushes once the last chunk of each file has been written.
                                outputStream.flush();
                            }
                        }
                    }

                    outputStream.write(CRLF);
                }

                index += 2;
                if (index == totalSize) {
                    Logger.i("마지막 Delimeter 전송");
                    outputStream.write(BOUNDARY_POSTFIX);
                    outputStream.write(DELIMETER);
                    outputStream.write(BOUNDARY_POSTFIX);
                    outputStream.write(CRLF);
                }
            }

            Logger.i("flush()");
            outputStream.flush();
        } catch (Throwable e) {
            // The output is closed on any throwable before it is rethrown, and the response is
            // then never read.
            if (outputStream != null) {
                outputStream.close();
            }

            throw e;
        }

        // The body must be closed before the response is requested.
        outputStream.close();
        Logger.i("close()");
        InputStream inputStream = conn.getInputStream();
        Logger.i("getInputStream()");
        this.headerFields = conn.getHeaderFields();
        this.setCookie(conn);
        Logger.e("" + conn.getResponseCode());
        Logger.e("" + conn.getResponseMessage());
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseBuilder = new StringBuilder();
        if (inputStream != null) {
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }

            Logger.i("Response String [" + responseBuilder.toString().trim() + "]");
            reader.close();
        }

        JSONObject result = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            header.put("code", conn.getResponseCode());
            header.put("message", conn.getResponseMessage());
            result.put("HEADER", header);
            result.put("BODY", new JSONObject(responseBuilder.toString().trim()));
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Releases the preloaded file bytes once the JSON has been built.
            fileInfo.clear();
            Logger.i("fileInfo clear");
        }

        return result;
    }

    /**
     * Writes the multipart body directly to the connection's output stream. Each file is read
     * fully into memory, then written in chunks of at most 3 MiB with a flush after every chunk.
     * Progress is reported once per file and capped at 95%. 100% is sent only after the response
     * arrives.
     */
    public JSONObject sendMultipartPost3(Activity ctx, long totalLength, HttpBinaryTransManager.HttpBinaryTransCallBack callback, boolean isFileUpload, final Handler progress, int timeout, boolean isPostFileFixedLength) throws IOException {

        HttpURLConnection conn = HttpRequestor.UrlConnectionFactory.getInstance(this.targetURL, this.headerInfo);

        Logger.e("start");
        // The argument sets the connect timeout first, and a numeric stored value may then
        // override it.
        conn.setConnectTimeout(timeout);

        try {
            String connectTimeout = CommonLibUtil.getVariableFromStorage("KEY_MULTIPART_CONNECT_TIMEOUT", ctx);
            if (!TextUtils.isEmpty(connectTimeout)) {
                conn.setConnectTimeout(Integer.parseInt(connectTimeout));
            }
        } catch (Exception e) {
        }

        conn.setReadTimeout(timeout);

        String delimeter = makeDelimeter();
        byte[] CRLF = "\r\n".getBytes();
        byte[] DELIMETER = delimeter.getBytes();
        byte[] CONTENT_DISPOSITION = "Content-Disposition: form-data; name=".getBytes();
        byte[] QUOTE = "\"".getBytes();
        byte[] CONTENT_TYPE = "Content-Type: application/octet-stream".getBytes();
        byte[] FILE_NAME = "; filename=".getBytes();
        byte[] BOUNDARY_POSTFIX = "--".getBytes();

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + delimeter);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        // When isPostFileFixedLength is true, this uses the same fixed-length setup as
        // sendMultipartPost: an optional start message with arg1 = 1 and a Content-Length of
        // totalLength plus the framing.
        if (isPostFileFixedLength) {
            try {
                if (isFileUpload) {
                    final Message msg = new Message();
                    msg.arg1 = 1;
                    Thread uploadThread = new Thread(new Runnable() {
                        public void run() {
                            progress.sendMessage(msg);

                            try {
                                Thread.sleep(500L);
                            } catch (Exception e) {
                                ;
                            }

                        }
                    });
                    uploadThread.setPriority(Thread.MAX_PRIORITY);
                    uploadThread.start();
                }

                long checkSize = this.getCheckSize();
                if (checkSize > 0L) {
                    long uploadsize = totalLength + checkSize;
                    conn.setFixedLengthStreamingMode(uploadsize);
                }
            } catch (Exception e) {
            }
        }

        // Cookies are applied before getOutputStream connects.
        this.getCookie(conn);
        OutputStream outputStream = null;

        try {
            // Starting at -1 allows a first report of 0%.
            int oldnowp = -1;
            long sendsize = 0L;

            Logger.d("URL : " + conn.getURL().toString());
            // The stream is not wrapped in a buffer, so each write goes straight to the
            // connection.
            outputStream = conn.getOutputStream();
            int totalSize = this.list.size();
            Object[] buffer = new Object[totalSize];
            this.list.toArray(buffer);
            int i = 0;

            while (i < totalSize) {
                outputStream.write(BOUNDARY_POSTFIX);
                outputStream.write(DELIMETER);
                outputStream.write(CRLF);
                outputStream.write(CONTENT_DISPOSITION);
                outputStream.write(QUOTE);
                outputStream.write(((String) buffer[i]).getBytes("utf-8"));
                outputStream.write(QUOTE);
                int valueIndex = i + 1;
                if (buffer[valueIndex] instanceof String) {
                    outputStream.write(CRLF);
                    outputStream.write(CRLF);
                    outputStream.write(((String) buffer[valueIndex]).getBytes("utf-8"));
                    outputStream.write(CRLF);
                } else {
                    if (buffer[valueIndex] instanceof File) {
                        File f = (File) buffer[valueIndex];
                        outputStream.write(FILE_NAME);
                        outputStream.write(QUOTE);
                        String filename = f.getAbsolutePath();
                        outputStream.write(filename.getBytes("utf-8"));
                        outputStream.write(QUOTE);
                    } else {
                        outputStream.write(FILE_NAME);
                        outputStream.write(QUOTE);
                        outputStream.write(QUOTE);
                    }

                    outputStream.write(CRLF);
                    outputStream.write(CONTENT_TYPE);
                    outputStream.write(CRLF);
                    outputStream.write(CRLF);
                    if (buffer[valueIndex] instanceof File) {
                        File uploadFile = (File) buffer[valueIndex];

                        try {
                            byte[] fileBytes = IOUtils.getBytesFromFile(uploadFile.getAbsolutePath());
                            int sendSize = fileBytes.length;
                            // Caps the chunk at 3 MiB. The cap only lowers sendSize, never raises
                            // it.
                            if (sendSize > DEFAULT_SEND_DATA_SIZE) {
                                sendSize = DEFAULT_SEND_DATA_SIZE;
                            }

                            int startPos = 0;

                            while (startPos < fileBytes.length) {
                                int len = fileBytes.length - startPos;
                                if (sendSize >= len) {
                                    sendSize = len;
                                }

                                Logger.e("총크기 : " + fileBytes.length + "인덱스 : " + startPos + "보낼길이 : " + sendSize);

                                outputStream.write(fileBytes, startPos, sendSize);
                                // Flushing after every chunk pushes each piece of up to 3 MiB out
                                // before the next one is written.
                                outputStream.flush();
                                startPos += sendSize;

                                sendsize += sendSize;
                                if (startPos >= fileBytes.length) {
                                    outputStream.flush();
                                    // Wakes any threads waiting on this stream's monitor once the
                                    // file's last chunk is out.
                                    synchronized (outputStream) {
                                        outputStream.notify();
                                    }
                                }
                            }

                            // Progress is computed once per file. With two 2 MiB files and
                            // totalLength of 4 MiB, the first file reports 50 and the second
                            // reaches 100, which is not sent here because of the 95 cap.
                            float nowp2 = (float) sendsize / totalLength * 100.0F;
                            Logger.e("oldnowp : " + oldnowp + ", nowp : " + nowp2);
                            if (!isFileUpload) {
                                int nowp = (int) nowp2;
                                // Reports only when the integer percent is at most 95 and higher
                                // than the last reported value.
                                if (nowp <= 95 && oldnowp < nowp) {
                                    callback.onProgress((int) totalLength, fileBytes.length, (int) (totalLength - sendsize), nowp);
                                    oldnowp = nowp;
                                }
                            } else {
                                int nowp = (int) nowp2;
                                if (nowp <= 95 && oldnowp < nowp) {
                                    Message message = new Message();
                                    message.arg1 = nowp;
                                    progress.sendMessage(message);
                                    Logger.e("send message " + nowp2);

                                    try {
                                        // Sleeps the sending thread 20 ms after each progress
                                        // message.
                                        Thread.sleep(20L);
                                    } catch (InterruptedException e) {
                                        Logger.e(Logger.getTraceLog(e));
                                        e.printStackTrace();
                                    }
                                    oldnowp = nowp;
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(Logger.getTraceLog(e));
                            throw e;
                        }
                    }

                    outputStream.write(CRLF);
                }

                i = i + 2;
                if (i == totalSize) {
                    Logger.i("마지막 Delimeter 전송");
                    outputStream.write(BOUNDARY_POSTFIX);
                    outputStream.write(DELIMETER);
                    outputStream.write(BOUNDARY_POSTFIX);
                    outputStream.write(CRLF);
                }
            }

            Logger.i("flush()");
            outputStream.flush();
        } catch (Exception e) {
            PLog.e("hpptUpload", Logger.getTraceLog(e));
            throw e;
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }

        }


        Logger.i("close()");
        InputStream inputStream = conn.getInputStream();
        this.headerFields = conn.getHeaderFields();
        this.setCookie(conn);
        Logger.e("" + conn.getResponseCode());
        Logger.e("" + conn.getResponseMessage());
        // The final 100% goes out only after getInputStream succeeded, and before the body is
        // read.
        if (isFileUpload) {
            Message message = new Message();
            message.arg1 = 100;
            progress.sendMessage(message);
        } else {
            callback.onProgress((int) (totalLength), 0, 0, 100);
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseBuilder = new StringBuilder();
        String line;
        if (inputStream != null) {
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }

            Logger.i("Response String [" + responseBuilder.toString().trim() + "]");
            reader.close();
        }

        JSONObject result = new JSONObject();
        JSONObject header = new JSONObject();

        try {
            header.put("code", conn.getResponseCode());
            header.put("message", conn.getResponseMessage());
            result.put("HEADER", header);
            result.put("BODY", new JSONObject(responseBuilder.toString().trim()));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e(Logger.getTraceLog(e));
        }

        return result;
    }


    /**
     * Posts the pairs as a UTF-8 URL-encoded form through Apache HttpClient. This route applies no
     * cookies and no headerInfo, and it does not update headerFields. Each value is cast to
     * String, so a File or NullFile value throws ClassCastException, which leaves the method
     * unchecked.
     */
    public InputStream sendPost() {
        HttpClient httpClient = null;

        InputStream resultStream;
        try {
            HttpPost post = new HttpPost(this.targetURL.toExternalForm());
            ArrayList pairs = new ArrayList();
            // The condition i + 1 < size keeps each read within the list even if an entry were
            // unpaired.
            for (int i = 0; i + 1 < this.list.size(); i += 2) {
                pairs.add(new BasicNameValuePair((String) this.list.get(i), (String) this.list.get(i + 1)));
            }
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
            post.setEntity(entity);
            httpClient = new DefaultHttpClient();
            HttpParams params = httpClient.getParams();
            params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);

            // The returned stream belongs to the response entity, and the caller must consume or
            // close it.
            resultStream = httpClient.execute(post).getEntity().getContent();
        } catch (Exception e) {
            // Any exception, checked IOException included, escapes unchecked even though the
            // method declares no throws clause.
            throw HttpRequestor.<RuntimeException>rethrow(e);
        }

        return resultStream;
    }

    /**
     * Posts the encoded pairs as application/x-www-form-urlencoded through HttpURLConnection, with
     * cookies and headerInfo applied. File values are left out of the body.
     */
    public InputStream sendPost2(String encode) throws IOException {
        String param = "";
        if (this.list.size() > 0) {
            param = encodeString(this.list, encode);
        }

        HttpURLConnection conn = HttpRequestor.UrlConnectionFactory.getInstance(this.targetURL, this.headerInfo);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // URLEncoder output is ASCII, so the character count equals the byte count sent by
        // writeBytes. For "a=1&b=x+y" the length is 9.
        conn.setRequestProperty("Content-Length", Integer.toString(param.length()));
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Cookies are set before getOutputStream connects.
        this.getCookie(conn);
        DataOutputStream outputStream = null;

        InputStream in;
        try {
            outputStream = new DataOutputStream(conn.getOutputStream());
            outputStream.writeBytes(param);
            outputStream.flush();
        } finally {
            // The output is closed even when the write fails, before the response is requested.
            if (outputStream != null) {
                outputStream.close();
            }

        }

        try {
            in = conn.getInputStream();
            // headerFields is updated only on success.
            this.headerFields = conn.getHeaderFields();
        } catch (Exception e) {
            in = conn.getErrorStream();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                while (reader.readLine() != null) {
                    ;
                }
            }
            throw e;
        }

        // Stores any Set-Cookie values only after a successful response.
        this.setCookie(conn);
        return in;
    }

    public void setContext(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Copies each Set-Cookie value into the WebView cookie store for this URL and joins the values
     * with "; ". If the joined text starts with the session key, it is saved as the session value.
     * For "K=1; Path=/" then "X=2" with session key "K", the result is "K=1; Path=/; X=2", which
     * is saved.
     */
    public void setCookie(HttpURLConnection conn) {
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        if (headerFields.containsKey("Set-Cookie")) {
            List<String> cookies = headerFields.get("Set-Cookie");
            String cookievalue = "";

            for (int i = 0; i < cookies.size(); ++i) {
                // A value already contained in the joined text is skipped entirely, including the
                // store write. A repeated identical header is therefore stored once.
                if (!cookievalue.contains(cookies.get(i))) {
                    cookievalue = cookievalue.isEmpty() ? cookies.get(i) : cookievalue + "; " + cookies.get(i);
                    CookieManager.getInstance().setCookie(conn.getURL().toString(), cookies.get(i));
                }
            }

            // Only the start of the joined text is tested, so the session value is saved only when
            // the first stored cookie begins with the key.
            if (cookievalue.startsWith(CommonLibUtil.getSessionKey(this.mCtx))) {
                CommonLibUtil.setVariable(CommonLibUtil.getSessionKey(this.mCtx), cookievalue, true);
            }

            // cookie values carry the session and are not logged
            Logger.v("Set-Cookie received");
        }

    }

    /**
     * A marker for a missing upload file. It is checked with instanceof in encodeString and in the
     * multipart writers, and it never contributes content.
     */
    private class NullFile {
        NullFile() {
        }

        @Override
        public String toString() {
            return "";
        }
    }

    private static class UrlConnectionFactory {

        /**
         * Opens the connection for the URL, applies the 30-second timeouts, then copies in every
         * headerInfo entry. Callers set properties after this returns, so their values for the
         * same key, such as Content-Type, replace these.
         */
        public static HttpURLConnection getInstance(URL url, HashMap<String, String> headerInfo) throws IOException {
            HttpURLConnection conn;
            // Only the exact scheme "http" gets a plain connection. Any other scheme is cast to
            // HttpsURLConnection.
            if (url.getProtocol().equals("http")) {
                conn = (HttpURLConnection) url.openConnection();
            } else {
                // Installs the default SSL socket factory before openConnection, because a new
                // HttpsURLConnection takes the default factory when it is created. The change
                // affects the whole process.
                HttpRequestor.UrlConnectionFactory.trustPassHosts();
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                // A custom verifier is set only when a host name is configured and this URL's host
                // matches it. For this connection, the verifier replaces default hostname checking
                // and accepts exactly the names that isOpenSSLHostName accepts.
                if (!TextUtils.isEmpty(CommonLibHandler.getInstance().getOpenSSLHostName()) && CommonLibHandler.getInstance().isOpenSSLHostName(url.getHost())) {
                    httpsConn.setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String s, SSLSession sslSession) {
                            if (CommonLibHandler.getInstance().isOpenSSLHostName(s)) {
                                return true;
                            }

                            return false;
                        }
                    });
                }

                conn = httpsConn;
            }
            // Callers may change these timeouts after this returns, as the multipart methods do.
            conn.setConnectTimeout(HTTP_TIMEOUT);
            conn.setReadTimeout(HTTP_TIMEOUT);
            // A null map adds no headers.
            if (headerInfo != null) {
                Iterator<String> iterator = headerInfo.keySet().iterator();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    conn.setRequestProperty(key, headerInfo.get(key));
                }
            }

            return conn;
        }

        /**
         * Builds a TLS context around one custom trust manager and makes its socket factory the
         * default for later HttpsURLConnections. If the context cannot be built, the trace is
         * printed and the previous default stays.
         */
        private static void trustPassHosts() {
            X509TrustManager easyTrustManager = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // When CommonLibHandler's g_bIsSelfCertificated flag is set, the method
                        // returns without checking anything. Otherwise each certificate's validity
                        // period is checked against the current time.
                        if (CommonLibHandler.getInstance().g_bIsSelfCertificated) {
                            return;
                        }

                        for (X509Certificate certificate : chain) {
                            certificate.checkValidity();
                        }
                    } catch (CertificateExpiredException e) {
                        // An expired certificate becomes a CertificateException with a fixed
                        // message, while a not-yet-valid one keeps its own message.
                        throw new CertificateException("Certificate not valid or trusted.");
                    } catch (CertificateNotYetValidException e) {
                        throw new CertificateException(e.getMessage());
                    }
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // The same flag ends the check here. Otherwise the platform trust check
                        // runs first, then each certificate's validity period.
                        if (CommonLibHandler.getInstance().g_bIsSelfCertificated) {
                            return;
                        }

                        checkWithPlatformTrust(chain, authType);
                        for (X509Certificate certificate : chain) {
                            certificate.checkValidity();
                        }
                    } catch (CertificateExpiredException e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    } catch (CertificateNotYetValidException e) {
                        throw new CertificateException(e.getMessage());
                    }
                }

                // Verifies the chain against the platform's trusted certificate authorities
                private void checkWithPlatformTrust(X509Certificate[] chain, String authType) throws CertificateException {
                    // Initializing with a null KeyStore loads the system default trust store. The
                    // chain is checked by the first X509TrustManager found, and if none exists a
                    // CertificateException is thrown.
                    try {
                        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        factory.init((KeyStore) null);
                        for (TrustManager manager : factory.getTrustManagers()) {
                            if (manager instanceof X509TrustManager) {
                                ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                                return;
                            }
                        }
                    } catch (NoSuchAlgorithmException | KeyStoreException e) {
                        throw new CertificateException(e.getMessage());
                    }
                    throw new CertificateException("No default trust manager available.");
                }

                public X509Certificate[] getAcceptedIssuers() {
                    // Returns an empty issuer list.
                    return new X509Certificate[0];
                }
            };
            TrustManager[] trustManagers = new TrustManager[]{easyTrustManager};

            try {
                // The SSLContext is created fresh on every call and seeded with a new
                // SecureRandom.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, trustManagers, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
