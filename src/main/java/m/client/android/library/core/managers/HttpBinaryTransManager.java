/*
 * Uploads local files and form parameters to a URL as a multipart POST on a background AsyncTask,
 * and the constructor itself starts that task, so creating the object begins the transfer. The
 * constructor stores its arguments in fields that the task reads. Headers are parsed from JSON, or
 * from a Parameters string if that fails, and each value is URL-decoded; parameters come from a
 * JSON object, and files come from a JSON array of name/localpath/mimetype entries. An
 * HttpRequestor built for the transfer sends the request and reports progress through
 * progressHandler to an optional horizontal ProgressDialog. Results reach the caller through
 * HttpBinaryTransCallBack, and cancelTrans clears the dialog and requestor after each outcome.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  multipart/form-data 타입의 Request 생성 후 파일 transfer
 */
public class HttpBinaryTransManager {
    /**
     * Error string passed to onFail when any exception escapes URL building, JSON parsing or the
     * send; a response that is not a success reports onFail with an empty string instead.
     */
    private final String RETURN_HTTP_FILE_UPLOAD_ERR = "FILE_UPLOAD_ERROR";
    
    /**
     * Caller's result sink; it is also handed to HttpRequestor.sendMultipartPost, which can report
     * progress through it.
     */
    private HttpBinaryTransCallBack httpBanaryTransCallBackObj = null;

    /**
     * bWillWaitResult selects foreground mode (optional dialog, cleared by cancelTrans) or
     * background mode (log line at start, Toast at the end); bWillUseWebProgress decides whether
     * the dialog is shown only when bWillWaitResult is true.
     */
    private final boolean bWillWaitResult, bWillUseWebProgress;
    private String stJsonFilesInfo, stTargetUrl, stParameters;

    /**
     * Milliseconds. The constructor overrides it with the parsed aNetworkTimeout, so "60000" gives
     * one minute; a non-numeric string makes Integer.parseInt throw from the constructor before
     * the task starts.
     */
    private int networkTimeout = 30 * 1000; //서버에 이어지는 Timeout 설정 (30초) 기본값.
    final Activity callerActivity;

    /**
     * Handler() binds to the constructing thread's Looper, so the Toast Runnable posted from
     * doInBackground runs there rather than on the worker thread.
     */
    Handler mHandler = new Handler();

    public HttpBinaryTransManager(String strTargetUrl, final String headers, String strParameters, String strJsonFilesInfo,
                                  final boolean isWaitResult, final boolean isShowProgress, HttpBinaryTransCallBack callBackObj, Activity callerActivity
            ,final String encoding, String aNetworkTimeout)
    {
        this.stTargetUrl = strTargetUrl;
        this.stParameters = strParameters;
        this.stJsonFilesInfo = strJsonFilesInfo;
        this.httpBanaryTransCallBackObj = callBackObj;
        this.bWillWaitResult = isWaitResult;
        this.bWillUseWebProgress = isShowProgress;
        this.callerActivity = callerActivity;

        // A null or empty timeout string keeps the 30-second default.
        if(aNetworkTimeout != null && !TextUtils.isEmpty(aNetworkTimeout)) {
            this.networkTimeout = Integer.parseInt(aNetworkTimeout);
        }

        // onPreExecute and onPostExecute run on the UI thread, so the dialog is built there, while
        // doInBackground does all file and network work off it.
        AsyncTask<Void, Void, Void> fileUploaad = new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
                if( bWillWaitResult )
                {
                    if( bWillUseWebProgress )
                    {
                        progressDialog = new ProgressDialog(callerActivity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                        progressDialog.setTitle(CommonLibUtil.getResourceString(callerActivity, "mp_file_send"));
                        progressDialog.setMessage(CommonLibUtil.getResourceString(callerActivity, "mp_file_sending"));
                        progressDialog.show();
                        // The dialog starts cancelable and is then made non-cancelable unless the
                        // stored FILE_UPLOAD_PROGRESS_CANCELABLE value is "true" (any case);
                        // Boolean.valueOf treats null or any other text as false, and an exception
                        // while reading leaves it cancelable.
                        progressDialog.setCancelable(true);

                        try {
                            boolean custom_cancel = Boolean.valueOf(CommonLibUtil.getVariableFromStorage("FILE_UPLOAD_PROGRESS_CANCELABLE", callerActivity.getApplicationContext()));
                            if (custom_cancel == true) {
                            } else {
                                progressDialog.setCancelable(false);
                            }
                        } catch (Exception e) {
                        }
                        // Cancelling the dialog runs cancelTrans, which dismisses the dialog and
                        // clears the httpconnector field.
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                cancelTrans();
                            }
                        });
                    }
                } else {
                    PLog.i("HttpBinaryTransManager", CommonLibUtil.getResourceString(callerActivity, "mp_start_file_upload"));
                }
                super.onPreExecute();
            };

            @Override
            protected Void doInBackground(Void... params) {

                // Stays null when no headers string is given, which selects the HttpRequestor
                // constructor without headers.
                HashMap<String, String> header = null;

                if( headers != null && !headers.equals("") ) {
                    header = new HashMap<String, String>();

                    try {
                        // The JSON form is tried first: {"Auth":"a%20b"} decoded with the caller's
                        // encoding gives Auth = "a b".
                        JSONObject headerJson = new JSONObject(headers);
                        Iterator<?> headerIter = headerJson.keys();

                        while( headerIter.hasNext() ) {
                            String key = (String)headerIter.next();
                            String value = headerJson.getString(key);
                            value = URLDecoder.decode(value, encoding);
                            header.put(key, value);
                        }

                    } catch( JSONException e ) {
                        // Fallback for a headers string that is not a JSON object. The map created
                        // above is reused, and a value that fails to decode is skipped while the
                        // others are kept.
                        Parameters headerJson = new Parameters(headers);
                        Set<String> headerKeys = headerJson.getParamKeys();

                        for( String key : headerKeys ) {
                            String value = (String) headerJson.getParam(key);

                            try {
                                value = URLDecoder.decode(value, encoding);
                                PLog.i("HttpHeaders", "HEADERS:[" + key + "]=[" + value + "]");
                                header.put(key, value);
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // An unsupported encoding in the JSON branch stops header parsing; pairs
                        // already added stay in the map.
                        e.printStackTrace();
                    }
                }

                String sHeader = "";
                String sBody = "";
                // Set true only for HTTP 200 or 201 with a non-empty body; sHeader and sBody stay
                // empty otherwise.
                boolean bCompleted = false;
                try {
                    URL aURLTargetURL = new URL(stTargetUrl);
                    if( header != null )
                    {
                        httpconnector = new HttpRequestor(aURLTargetURL, header);
                    } else {
                        httpconnector = new HttpRequestor(aURLTargetURL);
                    }

                    httpconnector.setContext(callerActivity.getApplicationContext());
                    // stParameters must be a JSON object. Values are read with getString, so
                    // {"id":5} adds id = "5".
                    JSONObject jsonAllParams = new JSONObject(stParameters);

                    Iterator<?> j = jsonAllParams.keys();
                    while(j.hasNext())
                    {
                        String aKeyStr = (String) j.next();
                        String aValueStr = jsonAllParams.getString(aKeyStr);
                        httpconnector.addParameter(aKeyStr, aValueStr);
                    }
                    JSONArray filesInfo = new JSONArray(stJsonFilesInfo);
                    // Sum of all file sizes, passed to sendMultipartPost as the progress total;
                    // File.length is 0 for a missing file, so that file adds nothing.
                    long iTotalLength = 0;

                    for (int i = 0; i < filesInfo.length(); i++)
                    {
                        JSONObject jobj = filesInfo.getJSONObject(i);
                        String name = jobj.getString("name");
                        String filepath = jobj.getString("localpath");
                        String mimeType = jobj.getString("mimetype");

                        if (filepath.startsWith("local://"))
                            filepath = filepath.replace("local://", "");
                        else
                            filepath = IOUtils.getRealPath(callerActivity, filepath);

                        filepath = filepath.replace("file://", "");

                        File f = new File(filepath);
                        Logger.i(filepath + " is exists ? : "+f.exists());
                        iTotalLength += f.length();
                        Logger.i(filepath + " is exists ? : "+f.exists());

                        // A "DEFAULT" or empty mimetype is first resolved through the file's URI,
                        // then from the lower-cased text after the last dot. For example,
                        // report.XLSX gives "application/vnd.ms-excel", while an unknown extension
                        // or a name with no dot gives "application/octet-stream".
                        if ("DEFAULT".equals(mimeType) || TextUtils.isEmpty(mimeType) ) {

                            String type = f.getName()
                                    .substring(f.getName().lastIndexOf(".") + 1, f.getName().length())
                                    .toLowerCase();

                            Uri uri = FileUtil.getUri(callerActivity, f.getAbsolutePath());

                            mimeType = Utils.getMimeType(callerActivity.getApplicationContext(), uri);

                            if (TextUtils.isEmpty(mimeType)) {
                                if ("hwp".equals(type)) {
                                    mimeType = "application/hwp";
                                } else if ("doc".equals(type) || "docx".equals(type)) {
                                    mimeType = "application/msword";
                                } else if ("xls".equals(type) || "xlsx".equals(type) || "xlsm".equals(type)) {
                                    mimeType = "application/vnd.ms-excel";
                                } else if ("ppt".equals(type) || "pptx".equals(type)) {
                                    mimeType = "application/vnd.ms-powerpoint";
                                } else {
                                    mimeType = "application/octet-stream";
                                }
                            }
                        }
                        PLog.i("sFile", "mimeType:" + mimeType);
                        httpconnector.addFile(name, f);
                    }

                    // Blocks this worker thread until the upload ends, sending progress messages
                    // to progressHandler. The result is read as a JSON object holding a HEADER
                    // object with an integer code and a BODY object.
                    JSONObject result = httpconnector.sendMultipartPost(callerActivity, iTotalLength, httpBanaryTransCallBackObj, bWillUseWebProgress, progressHandler, networkTimeout);

                    if( result != null )
                        Logger.w(result.toString());
                    else
                        Logger.e(" result : none");

                    // A null result or a missing HEADER, BODY or code throws here and ends in the
                    // generic catch as FILE_UPLOAD_ERROR.
                    JSONObject obj = result.getJSONObject("HEADER");
                    JSONObject bodyObj = result.getJSONObject("BODY");

                    int code = obj.getInt("code");

                    if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
                    } else {
                        bCompleted = true;
                        sHeader = obj.toString();
                        sBody = bodyObj.toString();
                        if (TextUtils.isEmpty(sBody)) bCompleted = false;

                    }

                } catch (MalformedURLException e) {
                    // Each exception path reports onFail and clears state itself, then returns
                    // early so the callbacks below are not also called.
                    Logger.e(e.getMessage());
                    e.printStackTrace();
                    httpBanaryTransCallBackObj.onFail(RETURN_HTTP_FILE_UPLOAD_ERR);
                    cancelTrans();
                    return null;
                } catch (Exception e) {
                    PLog.printTrace(e);
                    Logger.e(e.getMessage());
                    e.printStackTrace();
                    httpBanaryTransCallBackObj.onFail(RETURN_HTTP_FILE_UPLOAD_ERR);
                    cancelTrans();
                    return null;
                }

                // Reached only when no exception occurred; the dialog is cleared before the
                // callback runs.
                cancelTrans();

                if( httpBanaryTransCallBackObj != null )
                {
                    if( bCompleted )
                    {
                        httpBanaryTransCallBackObj.onSuccess(sHeader, sBody);
                    }
                    else
                    {
                        // A status other than 200/201, or an empty body, ends here; the empty
                        // message separates it from the exception paths' FILE_UPLOAD_ERROR.
                        httpBanaryTransCallBackObj.onFail("");
                    }

                    // Background mode has no dialog, so the outcome is shown as a Toast posted
                    // through mHandler, because this worker thread has no Looper.
                    if (!bWillWaitResult) {
                        // Copied into a final local because bCompleted is reassigned and so cannot
                        // be captured by the Runnable.
                        final boolean isSucc = bCompleted;

                        mHandler.post(new Runnable() {
                            public void run() {
                                if (isSucc) {
                                    Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity, "mp_success_file_upload"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity, "mp_fail_file_upload"), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                Logger.e("전송 완료");
            }
        };
        // THREAD_POOL_EXECUTOR lets several transfers run in parallel instead of queuing on
        // AsyncTask's default serial executor.
        fileUploaad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    /**
     * Field initializers run before the constructor body, so this field and progressHandler exist
     * before the task is started.
     */
    ProgressDialog progressDialog = null;
    /**
     * arg1 carries the progress value from HttpRequestor. The null check covers background mode,
     * where no dialog is made, and a dialog already cleared by cancelTrans.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Log.e("test", "progressDialog: " + msg.arg1);
            if (progressDialog != null) {
                progressDialog.setProgress(msg.arg1);
            }
        }
    };

    /**
     * Dismisses the dialog and forgets it, so a second call does nothing; an exception from
     * dismiss is only logged.
     */
    public void progressClear() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            PLog.printTrace(e);
        }
    }

    final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Assigned in doInBackground on the worker thread and nulled by cancelTrans, which runs from
     * both that thread and the dialog's cancel listener.
     */
    HttpRequestor httpconnector;
    /**
     * Runs after every transfer outcome and on dialog cancel. The dialog can only exist in
     * foreground mode, so only that mode clears it.
     */
    private void cancelTrans()
    {
        if( bWillWaitResult )
        {
            progressClear();
        }

        if( httpconnector != null )
        {
            httpconnector = null;
        }
    }

    public interface TransferProgressListener {
        void transferred(long size);
    }

    /**
     * onSuccess gets the HEADER then BODY JSON strings, and onFail gets FILE_UPLOAD_ERROR or an
     * empty string. Both are called on the worker thread, so UI work inside them must be posted;
     * onProgress has an empty default.
     */
    public static abstract class HttpBinaryTransCallBack
    {
        public void onProgress(int state, int count, int current, int total) {}
        public abstract void onSuccess(String aResult, String result);
        public abstract void onFail(String aError_msg);
    }

    /**
     * 파일 형식에서 파일의 확장자 얻기
     *
     * @param strPath String
     * @param context Context
     * @return String
     */
    public static String getMimeType(String strPath, Context context) {
        Uri uri = Uri.parse("file://" + strPath);
        ContentResolver cr = context.getContentResolver();
        // ContentResolver 를 통해 MimeType 을 가져 옵니다.
        String strMimeType = cr.getType(uri);

        // 확장자를 얻어옵니다.
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(strMimeType);
    }
}
