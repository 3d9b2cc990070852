/*
 * Lets web-page script open a document in a viewer, either from a local path or an http(s) URL, or
 * through the Google Docs online viewer. Calls from script are JSON strings; the older
 * exWnDocViewer path reports errors back by running the page function CBExWNViewer, while the
 * wn2Plugin methods return a JSON string holding status and message. Remote files are downloaded
 * on a worker thread into the app's external files area under a fixed name per type, then passed
 * to ExDocumentViewer, which picks a MIME type from the path and fires an ACTION_VIEW intent. The
 * shared progressDialog field is set before a download starts and cleared by progressDialogClear
 * on every exit of the worker thread.
 */
package m.client.library.plugin.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin bound to the calling activity and its WebView; the WebView is used both to start
 * activities and to run the result callbacks.
 */
public class WNInterfaceViewer extends PluginInterface {
    /**
     * Taken from the identity hash of the Class object, so it is fixed for one process run; it
     * tags the PDF viewer started for a result.
     */
    public static final int REQUEST_CODE = WNInterfaceViewer.class.hashCode();
    /**
     * Size of the byte buffer used to copy a downloaded file to disk, 8192 bytes per read.
     */
    static final int BUFF_SIZE = 8192;
    /**
     * Default class name for the PDF viewer in wn2PluginViewerDocOpen, used unless the call passes
     * a non-empty "page" value.
     */
    final String PDF_ACTIVITY;

    public WNInterfaceViewer(AbstractActivity _callerObject, WebView _webView) {
        super(_callerObject, _webView);
        PDF_ACTIVITY = "MuPDFActivity";
    }

    String version = "2.1.1.8";
    String date = "2022.06.27";
    String name = "Plug-In DocViewer";

    @Override
    public void onPluginCreate(Activity _callerObject) {
        // Logs the plugin name, version and date fields once, when the plugin is created.
        Logger.versionInfo(name, version, date);
    }

    /**
     * Results of activities started here, including the PDF viewer launched with REQUEST_CODE, are
     * received here without any handling.
     */
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String strCodeVal) {

    }

    /**
     * "url"   : Web URL
     * "local" : Local 전용 Viewer 구동 할때 TRUE 적용 필요
     */
    public void exWnDocViewer(String _callBackID, String strJson) {
        // Despite its name this holds the "local" flag text, while url_name holds the document
        // location.
        String strUrl = "";
        String url_name = "";


        try {
            JSONObject jObject = new JSONObject(strJson);
            // getString throws when a key is missing, so both "url" and "local" are required; a
            // missing one shows the toast and stops.
            url_name = jObject.getString("url");
            strUrl = jObject.getString("local");
        } catch (Exception e) {
            Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean boolLocal = false;
        // The flag is upper-cased first, so "true", "True" and "TRUE" all select the local path
        // and any other text selects the online viewer.
        if(strUrl.toUpperCase().equals("TRUE")) boolLocal = true;

        if(boolLocal) docLocalViewer(url_name, strJson);
        else docActViewer(url_name, strJson);
    }

    /**
     * Opens a document through the Google Docs online viewer inside DocViewerActivity; the JSON is
     * parsed only to reject malformed input, and no field of it is read.
     */
    public void docActViewer(String url, String strJson) {
        try {
            JSONObject jObject = new JSONObject(strJson);
        } catch (Exception e) {
            Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        String url_name = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
        Log.e("TEST", url_name);

        // Started from the WebView's context rather than the activity, so no result is returned.
        Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
        intent.putExtra("url", url_name);
        webView.getContext().startActivity(intent);


    }

    /**
     * Opens a document on the device, downloading it first when it is not given as a local path;
     * the JSON is parsed only to reject malformed input.
     */
    public void docLocalViewer(final String url_name, String strJson) {
        try {
            JSONObject jObject = new JSONObject(strJson);
        } catch (Exception e) {
            Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        PLog.i("docLocalViewer", "url_name => " + url_name);
        // Local paths are turned into a real file path and opened at once on the calling thread,
        // with no dialog.
        if(CommonLibUtil.isLocalSchema(url_name)) {
            ExDocumentViewer(IOUtils.getRealPath(callerObject, url_name));
        }else {
            // Indeterminate and cancelable dialog; it lives in the shared field so the worker
            // thread can dismiss it through progressDialogClear.
            progressDialog = ProgressDialog.show(callerObject, null, "Viewer 준비중...", true, true);
            // Network access runs off the UI thread; every error path inside posts its callback
            // through loadUrlOnUiThread and clears the dialog before returning.
            Thread downWebConvertFileThread = new Thread()
            {

                @Override
                public void run()
                {

                    URL conn_url;
                    try
                    {
                        // Only the URL syntax is checked here; a bad form or unknown protocol ends
                        // the thread with a callback before any connection is made.
                        conn_url = new URL(url_name);
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:CBExWNViewer('다운로드 URL이 옳바르지 않습니다.');");
                        loadUrlOnUiThread(sb.toString());
                        progressDialogClear();
                        return;
                    }
                    String fileFullPath = null;
                    try
                    {

                        String str_ext = url_name.toLowerCase();
                        String fileName = null;
                        if (str_ext.contains(".pdf"))
                        {
                            fileName = "viewFile.pdf";
                        }
                        else if (str_ext.contains(".hwp"))
                        {
                            fileName = "viewFile.hwp";
                        }
                        else if (str_ext.contains(".txt"))
                        {
                            fileName = "viewFile.txt";
                        }
                        else if (str_ext.contains(".doc"))
                        {
                            fileName = "viewFile.doc";
                        }
                        else if (str_ext.contains(".docx"))
                        {
                            fileName = "viewFile.docx";
                        }
                        else if (str_ext.contains(".xls"))
                        {
                            fileName = "viewFile.xls";
                        }
                        else if (str_ext.contains(".xlsx"))
                        {
                            fileName = "viewFile.xlsx";
                        }
                        else if (str_ext.contains(".ppt"))
                        {
                            fileName = "viewFile.ppt";
                        }
                        else if (str_ext.contains(".pptx"))
                        {
                            fileName = "viewFile.pptx";
                        }
                        else if (str_ext.contains(".jpg"))
                        {
                            fileName = "viewFile.jpg";
                        }
                        else if (str_ext.contains(".jpeg"))
                        {
                            fileName = "viewFile.jpeg";
                        }
                        else if (str_ext.contains(".gif"))
                        {
                            fileName = "viewFile.gif";
                        }
                        else if (str_ext.contains(".png"))
                        {
                            fileName = "viewFile.png";
                        }
                        else if (str_ext.contains(".tif"))
                        {
                            fileName = "viewFile.tif";
                        }
                        else if (str_ext.contains(".tiff"))
                        {
                            fileName = "viewFile.tiff";
                        }
                        else if (str_ext.contains(".htm"))
                        {
                            fileName = "viewFile.htm";
                        }
                        else if (str_ext.contains(".html"))
                        {
                            fileName = "viewFile.html";
                        }
                        else
                        {
                            // A URL with none of the listed extensions is rejected before any
                            // download, so nothing is written to disk.
                            StringBuffer sb = new StringBuffer();
                            sb.append("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');");
                            loadUrlOnUiThread(sb.toString());
                            progressDialogClear();
                            return;
                        }

                        // The connection is opened only after a file name is chosen; any
                        // IOException from here on, including a non-success response when reading
                        // the stream, lands in the catch below.
                        HttpURLConnection conn = (HttpURLConnection) conn_url.openConnection();
                        conn.setDoInput(true);
                        // Sixty-second limit on establishing the connection.
                        conn.setConnectTimeout(60000);

                        conn.connect();
                        final InputStream is = conn.getInputStream();

                        Environment.getExternalStorageDirectory().getCanonicalPath();

                        String sPath = Environment.getExternalStorageDirectory().getCanonicalPath();
                        // The file goes to the app's own external files directory plus
                        // "viewFile/", overriding the storage root read just above.
                        String Files = callerObject.getExternalFilesDir(null).getCanonicalPath()+"/";
                        sPath = Files+"viewFile";
                        // Builds each missing level of the directory path before the file is
                        // created inside it.
                        createDir(sPath);
                        fileFullPath = sPath+File.separator+fileName;

                        // Files are named by type only, so a new download of the same type
                        // replaces the earlier file.
                        File tmpDown = new File(fileFullPath);
                        if(tmpDown.exists()){
                            tmpDown.delete();
                            Logger.i(tmpDown.getParentFile().getName()+"  deleted");
                        }

                        // The copy runs only when a fresh empty file was created; it reads up to
                        // BUFF_SIZE bytes at a time until read returns -1 at end of stream.
                        if (tmpDown.createNewFile())
                        {
                            byte[] tmpByte = new byte[WNInterfaceViewer.BUFF_SIZE];

                            FileOutputStream fo = new FileOutputStream(fileFullPath);
                            BufferedOutputStream outs = new BufferedOutputStream(fo);
                            BufferedInputStream ins = new BufferedInputStream(is);

                            int readByte = 0;
                            while ((readByte = ins.read(tmpByte)) != -1)
                            {
                                outs.write(tmpByte, 0, readByte);
                            }
                            // Closing the buffered stream flushes its last bytes to the file.
                            outs.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // Covers connect, read, directory and file errors alike, all reported with
                        // the same retry message.
                        PLog.e("ExtendWNInterface.java", e.toString());
                        StringBuffer sb = new StringBuffer();
                        sb.append("javascript:CBExWNViewer('파일 다운로드중 Error가  발생 하였습니다.\\n다시 시도하여 주십시요.');");
                        loadUrlOnUiThread(sb.toString());
                        progressDialogClear();
                        return;
                    }

                    // The dialog is dismissed before the viewer is launched; ExDocumentViewer
                    // posts its own callbacks to the UI thread, so it can run on this worker
                    // thread.
                    progressDialogClear();
                    ExDocumentViewer(fileFullPath);
                }
            };
            downWebConvertFileThread.start();
        }
    }

    /**
     * Opens an existing file in an external app by MIME type chosen from the path, or reports
     * through CBExWNViewer when the file is absent, the type is unknown or no app can handle it.
     */
    public void ExDocumentViewer(String filePath) {
        PLog.i("ExDocumentViewer", "filePath => "+filePath);
        File file = new File(filePath);
        // Missing files are reported before a URI is built, so FileUtil.getUri only sees existing
        // paths.
        if (!file.exists()) {
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    StringBuffer sb = new StringBuffer();
                    sb.append("javascript:CBExWNViewer('File 없음');");
                    webView.loadUrl(sb.toString());
                }
            });
            return;
        }

        Uri uri = FileUtil.getUri(callerObject, filePath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Lets the receiving app read the URI returned by FileUtil.getUri without holding storage
        // permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final String fLocalFileName = filePath;

        // Matching here is case-sensitive and checks the first fitting substring; a path ending in
        // ".PDF" falls through to the unsupported branch, and all listed image types are sent as
        // image/jpeg.
        if (fLocalFileName.contains(".pdf") == true) // pdf파일 경우
        {
            intent.setDataAndType(uri, "application/pdf");
        }
        else if (fLocalFileName.contains(".hwp") == true) // hwp 파일 경우
        {
            intent.setDataAndType(uri, "application/hwp");
        }
        else if ((fLocalFileName.contains(".png") == true) || (fLocalFileName.contains(".jpeg") == true) ||
                (fLocalFileName.contains(".jpg") == true) || (fLocalFileName.contains(".gif") == true) || (fLocalFileName.contains(".tiff") == true))
        {
            intent.setDataAndType(uri, "image/jpeg"); // 이미지 파일 출력
        }
        else if ((fLocalFileName.contains(".doc") == true) || (fLocalFileName.contains(".docx") == true))// word 파일 경우
        {
            intent.setDataAndType(uri, "application/msword"); // word 파일 출력
        }
        else if ((fLocalFileName.contains(".xls") == true) || (fLocalFileName.contains(".xlsx") == true))// excel 파일
        // 경우
        {
            intent.setDataAndType(uri, "application/vnd.ms-excel"); // excel 파일 출력
        }
        else if ((fLocalFileName.contains(".ppt") == true) || (fLocalFileName.contains(".pptx") == true))// PPT 파일
        // 경우
        {
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint"); // PPT 파일 출력
        }
        else if ((fLocalFileName.contains(".htm") == true) || (fLocalFileName.contains(".html") == true))// HTML 파일 경우
        {
            intent.setDataAndType(uri, "text/html"); // HTM 파일 출력
        }
        else if (fLocalFileName.contains(".txt") == true) // 텍스트 파일 경우
        {
            intent.setDataAndType(uri, "text/plain");
        }
        else
        {
            StringBuffer sb = new StringBuffer();
            sb.append("javascript:CBExWNViewer('지원하지 않는 파일형식입니다.');");
            loadUrlOnUiThread(sb.toString());
            return;
        }

        // Starting the intent can fail when no installed app takes the MIME type; that case
        // becomes a callback instead of a crash.
        try
        {
            callerObject.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    StringBuffer sb = new StringBuffer();
                    sb.append("javascript:CBExWNViewer('해당파일을 실행할 수 있는 어플리케이션이 없습니다.\\n파일을 열 수 없습니다.');");
                    webView.loadUrl(sb.toString());
                }
            });
        }
    }

    /**
     * Safe to call more than once or when no dialog is shown, because the field is checked for
     * null and then set back to null.
     */
    public void progressDialogClear() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    // 다운로드 쓰레드에서도 호출되므로 UI 쓰레드에서 전달한다
    private void loadUrlOnUiThread(final String url) {
        // Posting to the UI thread lets background code drive the WebView, which must be used from
        // the UI thread.
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    /**
     * Returns the path with its first leading "/" removed, or an empty string when the path is
     * null or has no leading slash; the inner call's result is not kept, so "//x" gives "/x".
     */
    private String removeStartsFileSeparator(String filePath) {
        String file = "";
        if (filePath != null && filePath.startsWith("/")) {
            file = filePath.substring(1);
            removeStartsFileSeparator(file);
        }
        return file;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, so "base/../etc" is not
     * counted as inside base.
     */
    private boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Adding the separator stops false matches on shared prefixes: with base "/sdcard",
        // "/sdcard2/f" does not start with "/sdcard/" and is rejected.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Creates every level of an absolute path one directory at a time; levels that already exist
     * are skipped.
     */
    public void createDir(String mPath) {
        String[] dirs = mPath.split("/");
        String tempPath = "";

        for(int i=0; i<dirs.length; i++) {
            // Each part is prefixed with a separator, so "/a/b" yields "/", "//a" and "//a/b",
            // which File normalizes to "/", "/a" and "/a/b".
            tempPath += File.separator+dirs[i];

            File dir = new File(tempPath);

            if(!dir.exists()) dir.mkdir();
        }
    }

    /**
     * Same online viewer as docActViewer, but takes the raw URL and returns a JSON status instead
     * of using callbacks.
     */
    public String wn2PluginViewerDocGview(String url) {

        JSONObject jsonObject = new JSONObject();
        try {
            String url_name = url;
            // Built only to check URL syntax; a MalformedURLException skips the launch and yields
            // status FAIL.
            new URL(url_name);
            url_name = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);

            Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
            intent.putExtra("url", url_name);
            webView.getContext().startActivity(intent);

            jsonObject.put("status", "SUCCESS");
            jsonObject.put("message", "");

        } catch (MalformedURLException e) {
            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("message", "지원하지 않는 URL 형식입니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a JSONException occurs, the returned object may lack status and message.
        return jsonObject.toString();
    }


    /**
     * Opens a file named by "path": PDFs go to an in-app viewer class, other known types go to an
     * external app, and the outcome is returned as JSON with status and message.
     */
    public String wn2PluginViewerDocOpen(String data) {

        boolean isPDF = false;
        JSONObject jsonObj = new JSONObject();
        String strOrientations = null;
        String strParamsAnim = null;

        String strParamsFilePath = null;
        try {
            // "path", "orientation" and "animation" are all required by getString; a failure
            // records FAIL with a parameter message.
            JSONObject params = new JSONObject(data);
            strParamsFilePath = params.getString("path");
            strOrientations = params.getString("orientation");
            strParamsAnim = params.getString("animation");
        } catch (JSONException e) {
            try {
                jsonObj.put("status", "FAIL");
                jsonObj.put("message", "파라메터가 올바르지 않습니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // path 값이 없으면 파일을 열 수 없음
        if (strParamsFilePath == null) {
            // Only reached with a null path when parsing failed before "path" was read, so the
            // FAIL status set above is returned.
            return jsonObj.toString();
        }

        try {
            String stringFilePath = "";

            //로컬용 Storage Path설정
            if (strParamsFilePath.startsWith("file://")) {

                strParamsFilePath = strParamsFilePath.replace("file://", "");
                stringFilePath = Environment.getExternalStorageDirectory() + "/" + strParamsFilePath;
                if (!isInsideDirectory(Environment.getExternalStorageDirectory(), new File(stringFilePath))) {
                    jsonObj.put("status", "FAIL");
                    jsonObj.put("message", "File 없음");
                    return jsonObj.toString();
                }
            } else {
                // Other paths are resolved by IOUtils.getRealPath, which can also yield an
                // android_asset location checked below.
                stringFilePath = IOUtils.getRealPath(callerObject, strParamsFilePath);
            }


            // 파일선언
            File file = new File(stringFilePath);

            // 로컬에 존재 하는지 확인 (내폰 -> assets폴더 순으로 확인후 있다면 가능이 true)

            String fileHasPrefix = (stringFilePath.startsWith("file:///android_asset")) ? stringFilePath.substring(21) : "";           // 접두어 분리
            String filePathDecrypt = removeStartsFileSeparator(fileHasPrefix);                                                                                // 슬러시 분리
            // The file counts as present if it exists on disk or in assets, either plain or with
            // an ".enc" suffix.
            boolean canRead = FileUtil.isExistFile(stringFilePath) || FileUtil.isExistFile(stringFilePath + ".enc") || FileUtil.isExistAssetsFile(callerObject.getApplicationContext(), filePathDecrypt) || FileUtil.isExistAssetsFile(callerObject.getApplicationContext(), filePathDecrypt + ".enc");

            if (canRead) {

                // Uri생성
                Uri uri = FileUtil.getUri(callerObject, stringFilePath);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // The path is lower-cased first, so unlike ExDocumentViewer an upper-case ".PDF"
                // is matched; the first fitting substring decides the type.
                final String fLocalFileName = stringFilePath.toLowerCase();

                // PDFs set no data on the view intent, because they are opened by the in-app
                // viewer below.
                if (fLocalFileName.contains(".pdf") == true) // pdf파일 경우
                {
                    isPDF = true;
                }
                else if (fLocalFileName.contains(".hwp") == true) // hwp 파일 경우
                {
                    intent.setDataAndType(uri, "application/hwp");
                }
                else if ((fLocalFileName.contains(".png") == true) || (fLocalFileName.contains(".jpeg") == true) ||
                        (fLocalFileName.contains(".jpg") == true) || (fLocalFileName.contains(".gif") == true) || (fLocalFileName.contains(".tiff") == true))
                {
                    intent.setDataAndType(uri, "image/jpeg"); // 이미지 파일 출력
                }
                else if ((fLocalFileName.contains(".doc") == true) || (fLocalFileName.contains(".docx") == true))// word 파일 경우
                {
                    intent.setDataAndType(uri, "application/msword"); // word 파일 출력
                }
                else if ((fLocalFileName.contains(".xls") == true) || (fLocalFileName.contains(".xlsx") == true))// excel 파일
                // 경우
                {
                    intent.setDataAndType(uri, "application/vnd.ms-excel"); // excel 파일 출력
                }
                else if ((fLocalFileName.contains(".ppt") == true) || (fLocalFileName.contains(".pptx") == true))// PPT 파일
                // 경우
                {
                    intent.setDataAndType(uri, "application/vnd.ms-powerpoint"); // PPT 파일 출력
                }
                else if ((fLocalFileName.contains(".htm") == true) || (fLocalFileName.contains(".html") == true) || (fLocalFileName.contains(".txt") == true))// HTML 파일 경우
                {
                    // Here .htm, .html and .txt are all sent as text/html.
                    intent.setDataAndType(uri, "text/html"); // HTM 파일 출력
                }
                else
                {
                    jsonObj.put("status", "FAIL");
                    jsonObj.put("message", "지원하지 않는 파일형식입니다.");
                    return jsonObj.toString();
                }
                if (!isPDF) {
                    try {
                        callerObject.startActivity(intent);
                        jsonObj.put("status", "SUCCESS");
                        jsonObj.put("message", "SUCCESS");
                        return jsonObj.toString();
                    }
                    catch (ActivityNotFoundException e)
                    {
                        jsonObj.put("status", "FAIL");
                        jsonObj.put("message", "해당파일을 실행할 수 있는 어플리케이션이 없습니다.\n파일을 열 수 없습니다.");
                        return jsonObj.toString();
                    }
                } else {
                    String strPage = "";

                    // The "page" value is optional; an empty or unreadable one keeps the default
                    // viewer class name.
                    try {
                        strPage = PDF_ACTIVITY;
                        String strTemp = new JSONObject(data).optString("page");
                        strPage = TextUtils.isEmpty(strTemp) ? strPage : strTemp;
                    } catch (Exception e) {
                        // page 값을 읽지 못하면 기본 PDF Viewer 사용
                    }

                    // ClassManager resolves the class name to a class at run time, so "page" can
                    // select another viewer activity.
                    Intent pgIntent = new Intent(callerObject, ClassManager.getClass(callerObject.getApplicationContext(), strPage));
                    pgIntent.putExtra(MuPDFActivity.EXTRA_PDFFILENAME, stringFilePath);
                    pgIntent.putExtra("orientation", strOrientations);
                    pgIntent.putExtra("animation", strParamsAnim);

                    // Started for a result under REQUEST_CODE; the path, orientation and animation
                    // travel as extras.
                    callerObject.startActivityForResult(pgIntent, REQUEST_CODE);
                    jsonObj.put("status", "SUCCESS");
                    jsonObj.put("message", "");
                    return jsonObj.toString();
                }
            } else {
                jsonObj.put("status", "FAIL");
                jsonObj.put("message", "File 없음");
                return jsonObj.toString();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            // Any other failure, such as an IOException while resolving canonical paths, ends here
            // and the object is returned as filled so far, possibly without a status.
            ex.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Opens a remote document in DocViewerActivity through the online viewer, passing orientation
     * and animation on to the activity.
     */
    public String wn2PluginViewerDocOpenWithGoogleDocsViewer(String data) {

        JSONObject jsonObject = new JSONObject();
        try {
            // All three keys are required; a missing key raises JSONException and yields FAIL with
            // a parameter message.
            JSONObject params = new JSONObject(data);
            String url = params.getString("url");
            String orientation = params.getString("orientation");
            String animation = params.getString("animation");


            // Only the URL syntax is validated; an unreachable host is not detected here.
            new URL(url);
            String url_name = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);

            Intent intent = new Intent(webView.getContext(), DocViewerActivity.class);
            intent.putExtra("url", url_name);
            intent.putExtra("orientation", orientation);
            intent.putExtra("animation", animation);
            webView.getContext().startActivity(intent);

            jsonObject.put("status", "SUCCESS");
            jsonObject.put("message", "SUCCESS");

        } catch (JSONException e) {
            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("message", "파라메터가 올바르지 않습니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        } catch (MalformedURLException e) {
            try {
                jsonObject.put("status", "FAIL");
                jsonObject.put("message", "지원하지 않는 URL 형식입니다.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Status is SUCCESS once the activity start call returns, not when the document has
        // loaded.
        return jsonObject.toString();
    }
}
