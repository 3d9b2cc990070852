package m.client.library.plugin.qr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.Iterator;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WNInterfaceQr extends PluginInterface {
	private final String TAG = "Plugin QRCode";
	private final int ACTY_QR_CODE_SCANNER = this.getClass().hashCode() + 0xFF01;
	String version = "version  \t\t[ 2.1.5.15]";
	String date    = "release_date \t[ 2022.10.13 ]";
	String name    = "name\t\t\t[ Plugin QRCode]";
    final String CAPTURE_ACTIVITY_ZBAR  = "com.google.zxing.client.android.CaptureActivity";
    final String CAPTURE_ACTIVITY_ZXING = "com.google.zxing.client.android.QRScannActivity";

    public WNInterfaceQr(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }

    public static String escape(String s)
    {
        StringBuffer sbuf = new StringBuffer();
        int len = s.length();
        sbuf.ensureCapacity(len * 6);
        for (int i = 0; i < len; i++)
        {
            char ch = s.charAt(i);

            if (Character.isDigit(ch) || Character.isLowerCase(ch) || Character.isUpperCase(ch))
            {
                sbuf.append(ch);
            } else if (ch < 256)
            {
                sbuf.append("%");
                if (ch < 16)
                    sbuf.append("0");
                sbuf.append(Integer.toString(ch, 16));
            } else
            {
                sbuf.append("%u");
                sbuf.append(Integer.toString(ch, 16));
            }
        }
        return sbuf.toString();
    }

    private static String quoteForJsString(String s) {
        return s.replace("%", "\\u0025").replace("'", "\\u0027");
    }

    private String qrScanZbar(String jsonData) {
        JSONObject jsonResult = new JSONObject();
        String callback = "";
        String clsname = CAPTURE_ACTIVITY_ZBAR;
        try {
            jsonResult.put("status", "PROCESSING");
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject jsonParam = new JSONObject(jsonData);
                callback = jsonParam.getString("callback");

                String classname = jsonParam.optString("page");
                if (!TextUtils.isEmpty(classname)) {
                    clsname = classname;
                }
            }

        } catch (Exception e) {
            PLog.i(TAG, "Exception: " + e.getMessage());
            try {
                jsonResult.put("status", "FAIL");
                jsonResult.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                PLog.i(TAG, "Exception: " + e1.getMessage());
            }
            return jsonResult.toString();
        }
        Intent intent = new Intent(this.callerObject, ClassManager.getClass(this.callerObject.getApplicationContext(), clsname));
        intent.putExtra("cb_func", callback);
        intent.putExtra("jsonData", jsonData);
        intent.putExtra("locationPath", ((MainActivity) callerObject).getCurrentMPWebView().getFilePath());
        callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, ACTY_QR_CODE_SCANNER);
        return jsonResult.toString();
    }

    private String qrScanZxing(String jsonData) {
        JSONObject jsonResult = new JSONObject();
        String callback = "";
        String clsname = CAPTURE_ACTIVITY_ZXING;
        try {
            jsonResult.put("status", "PROCESSING");
            if (!TextUtils.isEmpty(jsonData)) {
                JSONObject jsonParam = new JSONObject(jsonData);
                callback = jsonParam.getString("callback");
                String classname = jsonParam.optString("page");
                if (!TextUtils.isEmpty(classname)) {
                    clsname = classname;
                }
            }

        } catch (Exception e) {
            PLog.i(TAG, "Exception: " + e.getMessage());
            try {
                jsonResult.put("status", "FAIL");
                jsonResult.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                PLog.i(TAG, "Exception: " + e.getMessage());
            }
            return jsonResult.toString();
        }
        try {
            Class.forName("com.google.zxing.Result");    //class 존재 여부 확인. library쪽에서 구글 qr 코드 activity 가 들어가있는지 확인하는 과정.
        } catch (ClassNotFoundException ce) {
            PLog.i(TAG, "Exception: " + ce.getMessage());
            try {
                jsonResult.put("status", "FAIL");
                jsonResult.put("error", "Error Message: " + ce.getMessage());
            } catch (JSONException e1) {
                PLog.i(TAG, "Exception: " + ce.getMessage());
            }
            return jsonResult.toString();
        }
        Intent intent = new Intent(this.callerObject,ClassManager.getClass(this.callerObject.getApplicationContext(), clsname));
        intent.putExtra("cb_func", callback);
        intent.putExtra("jsonData", jsonData);
        intent.putExtra("locationPath", ((MainActivity) callerObject).getCurrentMPWebView().getFilePath());
        callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, ACTY_QR_CODE_SCANNER);
        return jsonResult.toString();
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, final String strJson) {
        PLog.i(TAG, "[onPluginActivityResult]");
        try {
            JSONObject jsonValue = new JSONObject(strJson);
            if (requestCode == ACTY_QR_CODE_SCANNER) {
                    if (resultCode == Activity.RESULT_OK) {
                        final String callbackFunc = jsonValue.getString("cb_func");
                        final String callbackData = jsonValue.getString("cb_data");
                        final String callbackFormat = jsonValue.optString("cb_format");

                        callerObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    JSONObject jsonTmp = new JSONObject();
                                    Object json = new JSONTokener(callbackData).nextValue();
                                    if (json instanceof JSONObject) {
                                        JSONObject jsonValue = new JSONObject();
                                        JSONObject jsonObject = new JSONObject(callbackData);

                                        Iterator iter = jsonObject.keys();
                                        while (iter.hasNext()) {
                                            String key = (String) iter.next();
                                            Object value = jsonObject.get(key);
                                            jsonValue.put(key, value);
                                        }
                                        jsonTmp.put("status", "SUCCESS");
                                        jsonTmp.put("text", jsonValue);
                                        jsonTmp.put("format", callbackFormat);
                                    } else {
                                        jsonTmp.put("status", "SUCCESS");
                                        jsonTmp.put("format", callbackFormat);

                                        if(callbackData.contains("'")) {
                                            String str = escape(Utils.toJS(callbackData));

                                            Logger.i(str);
                                            jsonTmp.put("text", str);
                                        } else {
                                            jsonTmp.put("text", callbackData);
                                        }


                                    }

                                    StringBuffer sb = new StringBuffer("javascript:WNCBTakeQRCode(" + callbackFunc);
                                    sb.append(",'");
                                    sb.append(quoteForJsString(jsonTmp.toString()));
                                    sb.append("');");
                                    Logger.i(sb.toString());
                                    webView.loadUrl(sb.toString());

                                } catch (JSONException e) {
                                    PLog.printTrace(e);
                                }
                            }
                        });
                    }
                    else {
                        String callbackFunc = "";
                        try {
                            callbackFunc = jsonValue.getString("cb_func");
                        }catch (Exception je) {
                            PLog.i(TAG, "Exception: " + je.getMessage());
                        }

                        final String event = jsonValue.optString("event");
                        final String finalCbFunc = callbackFunc;
                        callerObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonTmp = new JSONObject();
                                    jsonTmp.put("status", "CANCEL");
                                    jsonTmp.put("text", "");
                                    if (!TextUtils.isEmpty(event)) {
                                        jsonTmp.put("text", "top_before");
                                    }

                                    StringBuffer sb = new StringBuffer("javascript:WNCBTakeQRCode(" + finalCbFunc);
                                    sb.append(",'");
                                    sb.append(jsonTmp.toString());
                                    sb.append("');");
                                    webView.loadUrl(sb.toString());
                                    Logger.i(sb.toString());
                                } catch (JSONException e) {
                                    PLog.printTrace(e);
                                }
                            }
                        });
                    }
            }
        } catch (JSONException e) {
            PLog.i(TAG, "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onPluginCreate(Activity activity) {
        Logger.w("==================================\n" + name + "\n" + version + "\n" + date);
    }

    /***************************
     * QR code scan
     * @return the JSON status of the scan request
     */
    public String wn2PluginQrScan(String strJson) {
        String libtype = "";

        try {
            JSONObject obj = new JSONObject(Utils.convertStandardJSONString(strJson));
            libtype = obj.optString("libType", "");
        } catch (JSONException e) {
            // libType stays empty, so the default scanner is used
        }

        if(TextUtils.isEmpty(libtype)){
            return qrScanZbar(strJson);
        } else {
            switch (libtype.toLowerCase()){
                case "zxing":
                    return qrScanZxing(strJson);
                default:
                    return qrScanZbar(strJson);
            }
        }

    }
}
