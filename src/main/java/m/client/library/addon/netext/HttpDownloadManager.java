/*
 * Downloads one HTTP resource to a file on a background thread that the constructor starts, and
 * reports progress, success or failure through HttpDownloadInterface. The worker builds an Apache
 * HttpClient with the caller's timeout, copies a JSON header string into request headers, sends
 * GET or POST (JSON or form body) with stored cookies, and then writes the body to disk. The file
 * name comes from the caller, from Content-Disposition, or from the URL path, and the target
 * directory must stay under the base download directory. The volatile mStopped flag and the
 * request published under lock let stopDownload, called from another thread, abort the transfer;
 * the worker checks the flag between steps. Response cookies are copied into the WebView cookie
 * store and session storage.
 */
package m.client.library.addon.netext;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadManager {
    /**
     * Bytes read per loop pass; onProgress fires once per pass, so at most every 4096 bytes.
     */
    private final int MAX_BUFFER_SIZE = 4096;
    private final String USER_AGENT = "M Addon NetExt Agent";

    private HttpDownloadInterface mHttpDownloadInterface;
    private Context context;
    private boolean mIsOverwrite = false;
    private int networkTimeout = 5000;
    private String mUrl = null;

    /**
     * Volatile so the worker sees a stop set by stopDownload on another thread; it is checked
     * before the request, after the response, on each chunk and before onSuccess.
     */
    protected volatile boolean mStopped = false;

    /**
     * Guards mGetMethod and mPostMethod, which the worker sets and clears and stopDownload reads
     * to abort.
     */
    private Object lock = new Object();
    private HttpGet mGetMethod = null;
    private HttpPost mPostMethod = null;

    /**
     * The download begins here; there is no separate start call. overwrite and timeout must be
     * non-null, overwrite counts only as exact "Y", and a timeout that is not an integer throws
     * from the constructor before the thread exists. That same millisecond value bounds the pool
     * wait, the connect and each socket read.
     */
    public HttpDownloadManager(Context context, HttpDownloadInterface aDownloadInterface, final String url, String downloadPath, final String method, final String header, final String body, final String charset, String timeout, String overwrite, String filename) {
        this.context = context;
        mHttpDownloadInterface = aDownloadInterface;
        mIsOverwrite = overwrite.equals("Y");
        networkTimeout = Integer.parseInt(timeout);

        mUrl = url;

        Thread load = new Thread() {
            public void run() {
                BufferedInputStream  bin     = null;
                BufferedOutputStream bout    = null;

                // strBaseDirPath keeps the resolved directory before any subfolder from
                // Content-Disposition is appended, and serves as the root for the containment
                // check further down.
                String strDirPath = IOUtils.getRealPath(context, downloadPath);
                final String strBaseDirPath = strDirPath;
                String strFileName = filename;
                long   written    = 0;

                URI uri = null;
                try {
                    uri = new URI(url);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    // A malformed URL fails with code -1 and an empty header object, before any
                    // client is built.
                    mHttpDownloadInterface.onFail(-1, new JSONObject(), e.getLocalizedMessage());
                    return;
                }

                // A stop at any of these checks returns with no callback at all; the finally block
                // still cleans up when the return is inside the try.
                if (mStopped ) { interrupt(); return; }

                String strScheme = uri.getScheme();
                // A URL with no scheme is handled as plain http.
                if (uri.getScheme() == null) {
                    strScheme = "http";
                }

                boolean isHttps = "https".equalsIgnoreCase(strScheme);

                // Only https gets a custom registry, using CommonLibUtil's socket factory on port
                // 443; http uses DefaultHttpClient's default connection setup.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                if (isHttps) {
                    schemeRegistry.register(new Scheme("https", CommonLibUtil.getSocketFactory(strScheme, true), 443));
                }

                HttpParams httpParameters = new BasicHttpParams();
                ConnManagerParams.setTimeout(httpParameters, networkTimeout);
                HttpConnectionParams.setConnectionTimeout(httpParameters, networkTimeout);
                HttpConnectionParams.setSoTimeout(httpParameters, networkTimeout);
                HttpConnectionParams.setTcpNoDelay(httpParameters, true);
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setUseExpectContinue(httpParameters, false);
                // The charset also encodes the POST body and decodes file names below.
                HttpProtocolParams.setContentCharset(httpParameters, charset);

                DefaultHttpClient httpClient = null;
                if (isHttps) {
                    SingleClientConnManager mgr = new SingleClientConnManager(httpParameters, schemeRegistry);
                    httpClient = new DefaultHttpClient(mgr, httpParameters);
                }
                else {
                    httpClient = new DefaultHttpClient(httpParameters);
                }
                try {
                    RequestParams nReqParams = new RequestParams(charset);

                    JSONObject reqHeaders = null;
                    boolean isJson = false;
                    // Every key of the header JSON becomes a request header; a Content-type value
                    // containing "application/json" in any case switches a POST body to raw JSON.
                    // If the string is not valid JSON, the error is only logged and reqHeaders
                    // stays null.
                    if (header != null && header.length() > 0) {
                        try {
                            reqHeaders = new JSONObject(header);
                            Iterator<String> iterator = reqHeaders.keys(); //read key iterator and use it:
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                nReqParams.put(key, reqHeaders.getString(key));
                                if (key.equalsIgnoreCase("Content-type")) {
                                    if (reqHeaders.getString(key).toLowerCase().contains("application/json")) {
                                        isJson = true;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    HttpResponse response = null;

                    if (mStopped ) { interrupt(); return; }

                    // Any method other than POST, in any case, is sent as GET.
                    if (method.equalsIgnoreCase("POST")) {
                        final HttpPost httppost = new HttpPost(url);
                        // Published under lock so stopDownload can abort this request while
                        // execute is blocked.
                        synchronized (lock) {
                            mPostMethod = httppost;
                        }

                        Enumeration<String> keys = nReqParams.getKeys();
                        while(keys.hasMoreElements()) {
                            String key = keys.nextElement();
                            httppost.addHeader(key, (String)nReqParams.get(key));
                        }

                        if (body != null && body.length() > 0) {
                            try{
                                // The body is parsed and re-serialized as JSON. setHeader replaces
                                // the copies added above, forcing Accept to JSON and taking
                                // Content-type and User-Agent from the header JSON, with defaults
                                // when they are absent.
                                if (isJson) {
                                    JSONObject json = new JSONObject(body);

                                    httppost.setEntity(new StringEntity(json.toString(), charset));
                                    httppost.setHeader("Accept", "application/json");
                                    httppost.setHeader("Content-type", reqHeaders.optString("Content-type", "application/json; charset="+charset));
                                    httppost.setHeader("User-Agent", reqHeaders.optString("User-Agent", USER_AGENT));
                                }
                                else {
                                    // Each top-level body key becomes a form pair, so
                                    // {"a":"1","b":"x y"} is sent as a=1&b=x+y encoded in charset.
                                    // If the body cannot be parsed, the error is logged and the
                                    // POST goes out without an entity.
                                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();

                                    JSONObject json  = new JSONObject(body);
                                    Iterator<String> iterator = json.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        String value = json.getString(key);
                                        pairs.add(new BasicNameValuePair(key, value));
                                    }

                                    httppost.setEntity(new UrlEncodedFormEntity(pairs, charset));
                                    if (reqHeaders != null) {
                                        httppost.setHeader("User-Agent", reqHeaders.optString("User-Agent", USER_AGENT));
                                    } else {
                                        httppost.setHeader("User-Agent", USER_AGENT);
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Cookies are added after the other headers; the log masks credential
                        // headers.
                        getCookie(uri, httppost);
                        Header[] hds = httppost.getAllHeaders();
                        for (Header header: hds) {
                            Logger.e(header.getName() + ":" + loggableHeaderValue(header));
                        }

                        response = httpClient.execute(httppost);
                    }
                    else {
                        final HttpGet httpget = new HttpGet(url);
                        synchronized (lock) {
                            mGetMethod = httpget;
                        }

                        Enumeration<String> keys = nReqParams.getKeys();
                        while(keys.hasMoreElements()) {
                            String key = keys.nextElement();
                            httpget.addHeader(key, (String)nReqParams.get(key));
                        }
                        if (reqHeaders != null) {
                            httpget.setHeader("User-Agent", reqHeaders.optString("User-Agent", USER_AGENT));
                        } else {
                            httpget.setHeader("User-Agent", USER_AGENT);
                        }

                        getCookie(uri, httpget);

                        response = httpClient.execute(httpget);
                    }

                    int statusCode = response.getStatusLine().getStatusCode();

                    JSONObject r_ret = new JSONObject(); // 결과 json object

                    if (mStopped ) { interrupt(); return; }

                    // Any status other than 200 counts as failure: the error body is read as text,
                    // joined without newlines, and passed to onFail with the request header JSON,
                    // and no file is created. Response cookies are still saved first.
                    if(statusCode != HttpStatus.SC_OK) {
                        setCookies(httpClient);

                        HttpEntity entity = response.getEntity();

                        // set entity content stream.
                        InputStream iss = entity.getContent();
                        bin = new BufferedInputStream(iss);

                        BufferedReader reader = new BufferedReader(new InputStreamReader(bin));
                        StringBuilder builder = new StringBuilder();
                        for (String line = null; (line = reader.readLine()) != null;) {
                            builder.append(line);
                        }

                        mHttpDownloadInterface.onFail(statusCode, reqHeaders, builder.toString());
                        return ;
                    }

                    // Response headers are merged into reqHeaders, replacing request headers of
                    // the same name, and this object goes to the callbacks. When no header JSON
                    // was given, reqHeaders is null, each put throws and is ignored, and the
                    // callbacks receive null.
                    Header[] hds = response.getAllHeaders();
                    for (Header header: hds) {
                        try {
                            reqHeaders.put(header.getName(), header.getValue());
                            Logger.i("key ["+header.getName() + "] value [" + loggableHeaderValue(header)+"]");
                        } catch(Exception  e) {
                        }
                    }

                    Header contentHeader = response.getFirstHeader("Content-Disposition");

                    if (contentHeader != null) {
                        // parse file name
                        String strContentDisposition = contentHeader.getValue();

                        // A value that fits entirely in ISO-8859-1 is read back as bytes in the
                        // request charset, which turns a UTF-8 name sent as raw bytes into
                        // readable characters.
                        if (isValidISO(strContentDisposition)) {
                            byte[] arrTemp = strContentDisposition.getBytes(StandardCharsets.ISO_8859_1);
                            strContentDisposition = new String(arrTemp, charset);
                        }

                        // The RFC 5987 form becomes a plain filename= so one split handles both.
                        // For example, attachment; filename*=UTF-8''a%20b.txt splits into
                        // "attachment; " and "a%20b.txt", which decodes to "a b.txt".
                        strContentDisposition = strContentDisposition.replace("*=utf-8''", "=").replace("*=UTF-8''", "=");
                        String[] arrTemp = strContentDisposition.split("filename=");

                        if (arrTemp != null && arrTemp.length > 1) {
                            strFileName = replacer(arrTemp[1].replace("filename=", "").replace("\"", "").trim(), charset);
                            strFileName = strFileName.replace(";", "");
                            // A name with slashes becomes a subfolder plus a name:
                            // "docs/sub/r.pdf" appends "/docs/sub" to strDirPath and leaves
                            // "r.pdf".
                            String[] pathArr = strFileName.split("/");
                            if (pathArr != null && pathArr.length > 1) {
                                strDirPath += File.separator + strFileName.replace(File.separator + pathArr[pathArr.length - 1], "");
                                strFileName = pathArr[pathArr.length - 1];
                            }
                        } else {
                            strFileName = null;
                        }
                    } else {
                        strFileName = null;
                    }

                    // A filename from the caller overrides any name taken from the header.
                    if (!TextUtils.isEmpty(filename)) {
                        strFileName = filename;
                    }
                    if (strFileName == null) {
                        strFileName = new URL(url).getPath();
                        String[] arrTemp = strFileName.split(File.separator);
                        if (arrTemp != null) {
                            strFileName = arrTemp[arrTemp.length - 1];
                        }
                        strFileName = replacer(strFileName, charset);
                    }

                    HttpEntity entity = response.getEntity();

                    // set entity content stream.
                    InputStream iss = entity.getContent();
                    bin = new BufferedInputStream(iss);

                    File newFile = null;
                    {
                        File dir = new File(strDirPath);
                        File baseDir = new File(strBaseDirPath);
                        // Canonical containment check: the directory must resolve under the base
                        // directory, and the joined file path is checked too when the name came
                        // from the response or the URL. A failure throws IOException, which ends
                        // in onFail(-1).
                        if (!isInsideDirectory(baseDir, dir)
                                || (TextUtils.isEmpty(filename) && !isInsideDirectory(baseDir, new File(strDirPath + File.separator + strFileName)))) {
                            throw new IOException("invalid download path: " + strFileName);
                        }
                        if(!dir.exists()) dir.mkdirs();

                        // appendSuffixName adds a timestamp only for paths in the shared Download
                        // folder. With overwrite on, an existing file is kept and truncated by
                        // FileOutputStream; otherwise the name returned by FileRenamePolicy is
                        // used.
                        newFile = new File(appendSuffixName(strDirPath+File.separator+strFileName, 0));
                        if(mIsOverwrite) {
                            if(!newFile.exists()) newFile.createNewFile();
                        } else {
                            newFile = new FileRenamePolicy().rename(newFile);
                        }

                        bout = new BufferedOutputStream(new FileOutputStream(newFile));
                    }

                    // getContentLength is -1 when the length is unknown; the loop then runs until
                    // read returns -1, and onProgress reports -1 as the total.
                    long sizeAll = entity.getContentLength();
                    byte [] tmpByte = new byte[MAX_BUFFER_SIZE];

                    // File Write socket->sdcard
                    int len = bin.read(tmpByte);

                    while(len > 0) {
                        // A stop during the copy returns with no callback, and the partial file
                        // stays on disk.
                        if (mStopped ) { interrupt(); return; }

                        written += len;

                        mHttpDownloadInterface.onProgress(sizeAll, written);

                        bout.write(tmpByte, 0, len);

                        // total file length download compare
                        if(sizeAll <= written && sizeAll > 0) {
                            break;
                        }

                        len = bin.read(tmpByte);
                    }
                    // stream clear
                    bout.flush();

                    // The result holds the canonical path plus the relative path and scheme that
                    // IOUtils derives from it.
                    try {
                        // 요청 성공값 결과전송
                        String path = newFile.getCanonicalPath();
                        r_ret.put("source", path);
                        r_ret.put("path", IOUtils.getRelativePathFromFullpath(path));
                        r_ret.put("alias", IOUtils.getSchemeFromFullpath(path));
                        // A 200 response with an empty body fails with "file not found", and the
                        // empty file remains.
                        if(written <= 0) {
                            // File data length error 처리
                            mHttpDownloadInterface.onFail(statusCode, reqHeaders, "file not found");
                            return;
                        }
                    } catch(JSONException je) {
                        je.printStackTrace();
                    }
                    // A stop that arrives after the copy still suppresses onSuccess and the cookie
                    // save.
                    if (mStopped ) { interrupt(); return; }

                    setCookies(httpClient);

                    mHttpDownloadInterface.onSuccess(statusCode, reqHeaders, r_ret);
                } catch(IOException e) { // FileNotFound, SocketTimeout, SocketError Exception
                    JSONObject reqHeaders = null;
                    if (header != null && header.length() > 0) {
                        try {
                            reqHeaders = new JSONObject(header);
                        } catch (JSONException e1) {
                        }
                    }
                    e.printStackTrace();
                    mHttpDownloadInterface.onFail(-1, reqHeaders, e.getLocalizedMessage());

                } finally {
                    // Runs on every exit from the try, stop returns included: it closes the
                    // streams, clears the published requests so a later stopDownload has nothing
                    // to abort, and shuts down the connection manager.
                    try { // stream close
                        if(bout != null) bout.close();
                        if(bin != null) bin.close();
                    } catch(IOException e) {
                    }

                    synchronized (lock) {
                        mPostMethod = null;
                        mGetMethod = null;
                    }

                    Logger.d( "manager shutdown");
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };
        load.start();
    }

    /**
     * Each callback runs on the download thread, not the UI thread; code -1 marks local errors
     * such as a bad URL or an I/O failure.
     */
    public interface HttpDownloadInterface {
        void onSuccess(int code, JSONObject headers, JSONObject result);
        void onFail(int code, JSONObject headers, String result);
        void onProgress(long totalvolume, long currentvolume);
    }

    // Keeps session credentials out of the log
    private static String loggableHeaderValue(Header header) {
        String name = header.getName();
        // Names are compared without regard to case, so "cookie" is masked as well.
        if ("Cookie".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name)) {
            return "****";
        }
        return header.getValue();
    }

    /**
     * Returns the path unchanged unless it is empty or contains "storage/emulated/0/Download". In
     * that case "_" plus the current milliseconds goes before the last dot, so .../Download/a.pdf
     * becomes .../Download/a_<millis>.pdf; with no dot it is appended at the end.
     */
    public static String appendSuffixName(String fullPath, int number){
        String path = fullPath;

        if (!TextUtils.isEmpty(path) && !path.contains("storage/emulated/0/Download")) {
            return path;
        }

        if (path.lastIndexOf(".") < 0) {
            return path + "_" + System.currentTimeMillis();
        }

        String fileName = path.substring(0, path.lastIndexOf("."));
        String fileExtension = path.substring(path.lastIndexOf("."));

        fileName += "_" + System.currentTimeMillis();

        return fileName + fileExtension;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator-terminated
     * prefix stops "/a/bc" from passing as inside "/a/b", and the base directory itself counts as
     * inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (targetPath.equals(basePath)) {
            return true;
        }
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    private static boolean isValidISO(String str){
        // True only when every character can be encoded in ISO-8859-1, that is, none is above
        // U+00FF.
        return Charset.forName(StandardCharsets.ISO_8859_1.name()).newEncoder().canEncode(str);
    }

    /**
     * Percent-decodes a name in enc, for example "50%+a%20b" becomes "50%25%2Ba%20b" and then
     * "50%+a b". Returns null if decoding throws, such as for an unknown encoding.
     */
    public static String replacer(String input, String enc) {
        String output = null;
        try {
            // Escape stray '%' and '+' so URLDecoder keeps them literally
            output = input.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            output = output.replaceAll("\\+", "%2B");
            output = URLDecoder.decode(output, enc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    private void setCookies(DefaultHttpClient httpClient) {
        try{
            // Does nothing unless the library-wide cookie switch is on; any exception is logged
            // and swallowed.
            if (httpClient == null || !CommonLibHandler.getInstance().g_bUsingHttpCookie) {
                return;
            }

            // 쿠키 저장
            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            if (cookies == null || cookies.isEmpty()) {
                return;
            }

            CookieManager cookieManager = CookieManager.getInstance();
            String key = null;

            for(int i=0; i<cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                // Each cookie is rebuilt as a string like "SID=abc; path=/ ; domain=example.com"
                // and stored under its own domain in the WebView store, which is synced after
                // every cookie.
                key = cookie.getName() + "=" + cookie.getValue() + "; path=" + cookie.getPath() + " ; domain=" + cookie.getDomain();
                cookieManager.setCookie(cookie.getDomain(), key);
                CookieSyncManager.getInstance().sync();

                // The same string is also written to session storage, where getCookie later reads
                // it as an extra Cookie header.
                CommonLibUtil.setVariable(CommonLibUtil.getSessionKey(context), key, true);
            }
            // end of 쿠키 저장
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds stored cookies to an outgoing request. When the stored flag variable is empty or
     * "false", the WebView cookies for the URL host replace any Cookie header, and the session
     * string is added as a second Cookie header. For any other flag value, only the session string
     * is added. A URI with no host adds nothing in the first case.
     */
    public void getCookie(URI uri, HttpRequest request) {
        if (uri == null || request == null) {
            return;
        }

        String sessionException = CommonLibUtil.getVariableFromStorage("HYUNDAI_YHR_DOWNLOAD_SESSION_EXCEPTION", context);
        if (TextUtils.isEmpty(sessionException) || sessionException.equalsIgnoreCase("false")) {

            String domainURL = uri.getHost();
            if(TextUtils.isEmpty(domainURL)) {
                return;
            }
            CookieManager cookieManager = CookieManager.getInstance();
            String strCookie = cookieManager.getCookie(domainURL);
            if (!TextUtils.isEmpty(strCookie)) {
                request.setHeader("Cookie", strCookie);
            }
            String key = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(context), true);
            if (!TextUtils.isEmpty(key)) {
                request.addHeader("Cookie", key);
            }
        }
        else {
            String key = CommonLibUtil.getVariable(CommonLibUtil.getSessionKey(context), true);
            if (!TextUtils.isEmpty(key)) {
                request.addHeader("Cookie", key);
            }
        }
    }

    /**
     * Acts only on the first call, and only when url matches the constructor's URL exactly.
     * Setting the flag before aborting means that, if no request is published yet, the worker
     * still stops at its next check.
     */
    public void stopDownload(String url) {
        if (mStopped) return;

        if (!mUrl.equals(url)) return;

        mStopped = true;
        synchronized (lock) {
            if (mGetMethod != null) {
                mGetMethod.abort();
            }

            if (mPostMethod != null) {
                mPostMethod.abort();
            }
        }
    }
}
