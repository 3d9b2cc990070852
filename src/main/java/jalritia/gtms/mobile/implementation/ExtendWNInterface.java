/*
 * Serves a WebView page with native Android features: location reporting and lookup, a background
 * location service, text-to-speech, stored push messages, a loading indicator, file copies under
 * the public Pictures directory and an exact alarm. A report runs from sendGpsInfo through
 * gpsListener and sendLocationInfo to sendHttpRequest, which builds the body with
 * setRequestHttpHeader, setRequestHeader and setRequestData and POSTs it on a new thread. That
 * path shares the locationManager and lotCode fields, and a received response code clears lotCode
 * and unregisters gpsListener. startGetLocation and stopGetLocation bracket networkListener, which
 * pushes each fix into the page as a JavaScript call. Several setters copy a user-config value
 * into the MultiprocessPreferences store under a fixed key, and the two service starters fill that
 * store before starting GPSService.
 */
package jalritia.gtms.mobile.implementation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.imaging.Logger2;
import app.imaging.TtsSpeaker;

import jalritia.gtms.mobile.DummyActivity;
import jalritia.gtms.mobile.provider.MultiprocessPreferences;
import jalritia.gtms.mobile.receiver.RestartServiceReceiver;
import jalritia.gtms.mobile.service.GPSService;

import push.PushInfo;
import push.PushMessages;
import database.PushDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.HttpPacketManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtendWNInterface extends InterfaceJavascript {

    /**
     * Logging tag taken from the runtime class, so it reads "ExtendWNInterface" unless a subclass
     * is instantiated.
     */
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Created lazily by sendGpsInfo or startGetLocation; sendHttpRequest and stopGetLocation read
     * it but never create it, and stopGetLocation does nothing while it is null.
     */
    private LocationManager locationManager;
    /**
     * Lot code of the current report: set by sendGpsInfo, sent as "lot" by sendLocationInfo, and
     * reset to "" once a request gets a response code.
     */
    private String lotCode = "";
    private boolean isGpsActive = false;


    public ExtendWNInterface(AbstractActivity callerObj, WebView webView) {
        super(callerObj, webView);
    }

    /**
     * Builds the final body {"head": <the "head" of requestHeader>, "body": <requestData>}. A null
     * requestHeader, or one with no "head" key, makes the outer catch return null.
     */
    public String setRequestData(JSONObject requestHeader, DataHandler requestData, NetReqOptions netOpts, int screenId) {

        boolean encrypt = netOpts.encrypt;

        String strRequestData = null;

        try {
            JSONObject http_packet = new JSONObject();
            http_packet.put("head", requestHeader.get("head"));

            // A null requestData, or data that parses neither as a JSON object nor as an array,
            // leaves "body" out and still returns the head-only packet.
            if (requestData != null) {
                try {
                    // The object parse is tried first and the array parse only after it fails, so
                    // "[1,2]" ends up as an array body and "{...}" as an object body.
                    JSONObject jsonObj = new JSONObject(requestData.toString());
                    http_packet.put("body", jsonObj);

                    Logger2.debug(logTag, "// Request Data [" + requestData.toString() + "]");
                } catch (Exception e) {
                    try {
                        JSONArray jsonArray = new JSONArray(requestData.toString());
                        http_packet.put("body", jsonArray);

                        Logger2.error(logTag, "// Request Data [" + requestData.toString() + "]");
                    } catch (Exception ex) {
                        Logger2.debug(logTag, "###Exception : " + ex.getMessage());
                    }
                }
            }

            strRequestData = http_packet.toString();

        } catch (Exception e) {
            Logger2.error(logTag, "// setRequestData Exception [" + e.toString() + "]");
            strRequestData = null;
        }

        return strRequestData;
    }

    /**
     * Returns {"head": {...}} with app and device values from commHandle, the screen id as a
     * string and callback_request_data_flag "n", or null if building it throws.
     */
    public JSONObject setRequestHeader(String strServiceCode, int screenId, NetReqOptions netOpts) {
        /* Header Data */
        JSONObject http_header = new JSONObject();

        try {
            JSONObject http_header_info = new JSONObject();
            http_header_info.put("app_version", commHandle.g_strAppVersion);
            http_header_info.put("app_name", commHandle.g_strAppName);
            http_header_info.put("appid", commHandle.g_strAppID);
            http_header_info.put("screen_id", String.valueOf(screenId));
            http_header_info.put("system_version", commHandle.g_strDeviceOsVersion);
            http_header_info.put("system_name", commHandle.g_strAppSystemName);
            http_header_info.put("device_id", commHandle.g_strDeviceID);
            http_header_info.put("device_md", commHandle.g_strDeviceModelName);
            http_header_info.put("callback_request_data_flag", "n");

            // The head object goes in before action and service_id are added; org.json keeps the
            // reference, so the keys added afterwards still appear in the result.
            http_header.put("head", http_header_info);
            // netOpts.userData must be JSON text holding "action" and "service_id". A null value,
            // bad JSON or a missing key is only logged, anything added before the failure stays,
            // and the header is still returned.
            try {
                JSONObject userData = new JSONObject(netOpts.userData);
                http_header_info.put("action", userData.getString("action"));
                http_header_info.put("service_id", userData.getString("service_id"));
            } catch (Exception e) {
                Logger2.debug(logTag, "###Exception : " + e.getMessage());
            }
            Logger2.debug(logTag, "// Request Header [" + http_header.toString() + "]");
        } catch (JSONException e) {
            Logger2.debug(logTag, "###JSONException : " + e.getMessage());
            return null;
        } catch (Exception e) {
            Logger2.error(logTag, "// setRequestHeader Exception [" + e.toString() + "]");
            return null;
        }
        /* Header Data */
        return http_header;
    }

    /**
     * Chooses one of two header shapes, depending on whether the selected server entry has a
     * RESOURCEUPDATEURI. Without one: user_data_type, user_com_code set to strServiceCode,
     * user_data_enc "y" or "n" from netOpts.encrypt, and service_code "dummy" or "". With one: a
     * JSON content type using the entry's ENCODING charset and a JSON Accept, and strServiceCode
     * is also written into netOpts.trCode.
     */
    public JSONObject setRequestHttpHeader(String strServiceCode, NetReqOptions netOpts, int screenId) {

        boolean encrypt = netOpts.encrypt;
        boolean dummy = netOpts.dummy;
        String resoureceUpdateUri = null;
        String encType = null;

        HashMap<String, Object> netInfo = commHandle.getSelectedNetInfo(netOpts.targetServerName);

        // If netInfo is null or a value is not a String, the exception is only logged and both
        // values stay null, so the first header shape is built.
        try {
            resoureceUpdateUri = (String) netInfo.get("RESOURCEUPDATEURI");
            encType = (String) netInfo.get("ENCODING");
        } catch (Exception e) {
            Logger2.error(logTag, e.toString());
        }

        JSONObject http_header = new JSONObject();
        try {
            if (resoureceUpdateUri == null) {
                http_header.put("user_data_type", commHandle.g_strNetworkDataType);
                http_header.put("user_com_code", strServiceCode);
                http_header.put("user_data_enc", encrypt == true ? "y" : "n");
                if (dummy == true) {
                    http_header.put("service_code", "dummy");
                } else {
                    http_header.put("service_code", "");
                }
            } else {
                http_header.put("content_type", "application/json; charset=" + encType);
                http_header.put("Accept", "application/json");
                netOpts.trCode = strServiceCode;
            }

            Logger2.debug(logTag, "// Request Http Header [" + http_header.toString() + "]");

        } catch (JSONException e) {
            Logger2.debug(logTag, "###JSONException : " + e.getMessage());
        } catch (Exception e) {
            Logger2.error(logTag, "// setRequestHttpHeader Exception [" + e.toString() + "]");
            return null;
        }
        return http_header;
    }

    /**
     * These overrides take no part in loading or input: a fixed NONE status, false for key events
     * and empty callbacks.
     */
    @Override
    public int extendShouldOverrideUrlLoading(WebView wv, String url) {
        return URL_LOADING_RETURN_STATUS_NONE;
    }

    @Override
    public boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return false;
    }

    @Override
    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent callIntent) {

    }

    @Override
    public void onExtendPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onExtendPageFinished(WebView view, String url) {

    }

    @Override
    public void wnCBSecurityKeyboard(Intent data) {

    }

    /**
     * POSTs requestData as JSON to the GW_SVR address from the app manifest with strServiceCode
     * appended directly, so that address must already end where the service path begins. A missing
     * manifest path is logged and nothing is sent. Only the response code is read; the response
     * body is ignored.
     */
    private void sendHttpRequest(final String strServiceCode, final String callerFunc, final DataHandler requestData, final NetReqOptions netOpts) {
        final JSONObject jsonAppManifest = this.commHandle.g_morpheus_appmanifest;
        try {
            final JSONObject jsonNetworkInfo = jsonAppManifest.getJSONObject("manifest").getJSONObject("network").getJSONObject("http").getJSONObject("GW_SVR");

            // putPacketInfo runs on the calling thread and supplies the screen id placed in the
            // head. The rest runs on a new thread because Android forbids network I/O on the main
            // thread.
            final int screenId = HttpPacketManager.getInstance().putPacketInfo(strServiceCode, netOpts, callerFunc, null, this);

            new Thread() {
                @Override
                public void run() {
                    try {
                        // The returned header is not kept; the call matters here only because it
                        // sets netOpts.trCode when the server entry has a resource update URI.
                        setRequestHttpHeader(strServiceCode, netOpts, screenId);

                        final JSONObject requestHeader = setRequestHeader(callerFunc, screenId, netOpts);

                        // If this returns null, the write below throws and the error is only
                        // logged.
                        String strRequestData = setRequestData(requestHeader, requestData, netOpts, screenId);

                        String strUrl = jsonNetworkInfo.getString("address") + strServiceCode;

                        Logger2.debug(logTag, "###requestData strUrl : " + strUrl);

                        URL url = new URL(strUrl);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);

                        // Both connect and read give up after 30 seconds, which surfaces as an
                        // exception caught below.
                        urlConnection.setConnectTimeout(30000);
                        urlConnection.setReadTimeout(30000);
                        urlConnection.setRequestProperty("content_type", "application/json; charset=UTF-8");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(strRequestData.getBytes("UTF-8"));
                        os.flush();

                        // Reading the status completes the exchange. Any code, 200 or 500 alike,
                        // counts as done and ends the report below.
                        int responseCode = urlConnection.getResponseCode();

                        Logger2.debug(logTag, "##responseCode : " + String.valueOf(responseCode));

                        // Ends the report started by sendGpsInfo: no more GPS fixes arrive and the
                        // lot code is cleared. When any step above throws, this is skipped, so
                        // gpsListener stays registered and the next fix sends again.
                        locationManager.removeUpdates(gpsListener);
                        lotCode = "";

                    } catch (Exception e) {
                        final String strResultData = e.toString();

                        Logger2.error(logTag, "http request error : " + strResultData);
                    }
                }
            }.start();
        } catch (JSONException e) {
            Logger2.debug(logTag, "###requestData : " + e.getMessage());
        }
    }

    /**
     * Sends one report to api/common/VehicleGpsInfoReg with the current lotCode, the driver_oid
     * and mobilephone variables, the fix's longitude and latitude, and the IS_TRANSPORT config
     * value. A JSONException stops filling the body, but the request is still sent with the keys
     * set so far.
     */
    private void sendLocationInfo(Location location) {
        String isTransport = CommonLibUtil.getUserConfigInfomation("IS_TRANSPORT", getCallerObject().getApplicationContext());

        JSONObject request = new JSONObject();
        try {
            request.put("lot", this.lotCode);
            request.put("driver_oid", CommonLibUtil.getVariable("driver_oid"));
            request.put("driver_id", CommonLibUtil.getVariable("mobilephone"));
            request.put("pos_lon", location.getLongitude());
            request.put("pos_lat", location.getLatitude());
            request.put("is_transport", isTransport);
        } catch (JSONException e) {
            Logger2.debug(this.logTag, "###JSONException : " + e.getMessage());
        }

        // targetServerName picks the server entry that setRequestHttpHeader looks up. userData
        // stays unset, so the head carries no action or service_id.
        NetReqOptions options = new NetReqOptions();
        options.targetServerName = "GW_SVR";

        sendHttpRequest("api/common/VehicleGpsInfoReg", "", new DataHandler(request), options);
    }

    /**
     * Registered by sendGpsInfo on the GPS provider and removed in sendHttpRequest after a
     * response; each fix before that becomes a report.
     */
    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sendLocationInfo(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Whichever provider went off, only GPS is checked. When GPS is disabled the user gets
            // a long toast and the system location settings screen, started with
            // FLAG_ACTIVITY_NEW_TASK.
            LocationManager locationManager = (LocationManager) getCallerObject().getSystemService(Context.LOCATION_SERVICE);
            if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                Toast.makeText(getCallerObject().getApplicationContext(), "[설정] > [위치] > GPS 사용을 체크해주세요 .", Toast.LENGTH_LONG).show();
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getCallerObject().startActivity(i);
            }
        }
    };

    /**
     * Reverse-geocodes each fix to one address line and hands it to the page's
     * onLocationChanged(lat, lon, address).
     */
    private final LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Asks for at most one address. An IOException leaves list null, so the fallback text
            // is used.
            Geocoder geocoder = new Geocoder(getCallerObject());
            List<Address> list = null;
            try {
                list = geocoder.getFromLocation(
                        location.getLatitude(), // 위도
                        location.getLongitude(), // 경도
                        1); // 얻어올 값의 개수

            } catch (IOException e) {
                Logger2.debug(logTag, "getFromLocation error : " + e.getMessage());
            }
            final String address;
            // Only the first address line of the first result is passed on.
            if (list != null && list.size() > 0) {
                address = list.get(0).getAddressLine(0);
            } else {
                address = "현재 위치 주소를 확인할 수 없습니다.";
            }

            Logger2.debug(logTag, "onLocationChanged : " + location.getLatitude() + " , " + location.getLongitude() + " , " + address);

            // The top activity must be a MainActivity, because its WebView runs the callback.
            final Activity topActivity = ActivityHistoryManager.getInstance().getTopActivity();

            // Escape the address so it stays inside the single-quoted JavaScript string
            final String escapedAddress = address != null
                    ? address.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                    : null;

            // loadUrl runs on the UI thread because WebView calls must be made there. Example:
            // latitude 37.5, longitude 127.0 and address it's → javascript:onLocationChanged(37.5,
            // 127.0, 'it\'s').
            topActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) topActivity).getWebView().loadUrl("javascript:onLocationChanged(" + location.getLatitude() + ", " + location.getLongitude() + ", '" + escapedAddress + "')");
                }
            });

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {
            // Same GPS check and settings prompt as in gpsListener.
            LocationManager locationManager = (LocationManager) getCallerObject().getSystemService(Context.LOCATION_SERVICE);
            if (!(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                Toast.makeText(getCallerObject().getApplicationContext(), "[설정] > [위치] > GPS 사용을 체크해주세요 .", Toast.LENGTH_LONG).show();
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getCallerObject().startActivity(i);
            }
        }
    };

    /**
     * Copies the IsGpsUse user setting into the MultiprocessPreferences store under the same key.
     * setDeviceBoot, setAutoLoginUse, setTtsUse and setTtsVol follow the same pattern with their
     * own keys.
     */
    public void setGpsUse() {
        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext()).edit();
        prefs.put("IsGpsUse", CommonLibUtil.getUserConfigInfomation("IsGpsUse", getCallerObject().getApplicationContext()));
        prefs.apply();
    }

    public boolean checkGpsPermission() {
        // Both fine and coarse permissions are required. When either is missing, DummyActivity is
        // launched and false is returned at once.
        if (ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED || ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent(getCallerObject(), DummyActivity.class);
            getCallerObject().startActivity(intent);
            return false;
        }
        return true;
    }

    /**
     * Returns true when the GPS provider is on. Otherwise it shows the toast, opens location
     * settings and returns false at once, without waiting for the user.
     */
    public boolean checkGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) getCallerObject().getSystemService(Context.LOCATION_SERVICE);
        if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            return true;
        }

        Toast.makeText(getCallerObject().getApplicationContext(), "[" + "설정] > [위치] > GPS 사용을 체크해주세요 .", Toast.LENGTH_LONG).show();
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getCallerObject().startActivity(i);
        return false;
    }

    /**
     * Starts one location report tagged with lot. Without fine location permission it only
     * requests it (request code 0) and returns, so the caller must call again after the grant. The
     * 0 ms and 0 m thresholds deliver every fix. A second call while registered overwrites
     * lotCode, and the same listener's request is replaced rather than added.
     */
    public void sendGpsInfo(String lot) {
        this.lotCode = lot;
        Logger2.debug(logTag, "###sendGpsInfo lot : " + this.lotCode);
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) getCallerObject().getSystemService(Context.LOCATION_SERVICE);
        }

        if (ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getCallerObject(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return;
        }
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this.gpsListener);
    }

    /**
     * Saves the GW_SVR address, driver variables and device and user config values into the store,
     * then starts GPSService. isGpsServiceStart takes the IS_TRANSPORT value, and apply() is
     * called before the service starts.
     */
    public void gpsService() {
        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext()).edit();

        final JSONObject jsonAppManifest = this.commHandle.g_morpheus_appmanifest;
        try {
            // A missing GW_SVR entry leaves address unwritten; the other keys are still saved.
            final JSONObject jsonNetworkInfo = jsonAppManifest.getJSONObject("manifest").getJSONObject("network").getJSONObject("http").getJSONObject("GW_SVR");

            prefs.put("address", jsonNetworkInfo.getString("address"));
        } catch (JSONException e) {
            Logger2.debug(logTag, "###JSONException : " + e.getMessage());
        }

        Logger2.debug(logTag, "gps service 호출");

        prefs.put("driver_nm", CommonLibUtil.getVariable("driver_nm"));
        prefs.put("driver_oid", CommonLibUtil.getVariable("driver_oid"));
        prefs.put("carrier_oid", CommonLibUtil.getVariable("carrier_oid"));
        prefs.put("work_type", CommonLibUtil.getVariable("work_type"));
        prefs.put("mobilephone", CommonLibUtil.getVariable("mobilephone"));
        prefs.put("vehicleno", CommonLibUtil.getVariable("vehicleno"));
        prefs.put("vehicle_oid", CommonLibUtil.getVariable("vehicle_oid"));
        prefs.put("work_yn", CommonLibUtil.getVariable("work_yn"));
        prefs.put("password", CommonLibUtil.getVariable("password"));
        prefs.put("device_no", CommonLibUtil.getUserConfigInfomation("STORAGE_KEY_USER_ID", getCallerObject().getApplicationContext()));
        prefs.put("user_tp", CommonLibUtil.getUserConfigInfomation("STORAGE_KEY_USER_TP", getCallerObject().getApplicationContext()));
        prefs.put("isGpsServiceStart", CommonLibUtil.getUserConfigInfomation("IS_TRANSPORT", getCallerObject().getApplicationContext()));

        prefs.apply();

        // Both location permissions must be granted. Otherwise DummyActivity is launched and the
        // service is not started.
        if (ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            // From API 26 the service is started with startForegroundService, and Android then
            // expects it to call startForeground shortly after starting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getCallerObject().startForegroundService(new Intent(getCallerObject(), GPSService.class));
                Logger2.debug(logTag, "타겟 26부터 startforeground 호출");
            } else {
                getCallerObject().startService(new Intent(getCallerObject(), GPSService.class));
            }
        } else {
            Intent intent = new Intent(getCallerObject(), DummyActivity.class);
            getCallerObject().startActivity(intent);
        }
    }

    /**
     * Like gpsService, but stores the GW_TRADE address and trading user fields. doc_sn comes from
     * ctd_sn for working group COP and from dog_sn for ALM, and this call writes no doc_sn for any
     * other group.
     */
    public void gpsTradingService() {
        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext()).edit();

        final JSONObject jsonAppManifest = this.commHandle.g_morpheus_appmanifest;
        try {
            final JSONObject jsonNetworkInfo = jsonAppManifest.getJSONObject("manifest").getJSONObject("network").getJSONObject("http").getJSONObject("GW_TRADE");

            prefs.put("address", jsonNetworkInfo.getString("address"));
        } catch (JSONException e) {
            Logger2.debug(logTag, "###gpsTradingService : " + e.getMessage());
        }

        prefs.put("user_id", CommonLibUtil.getUserConfigInfomation("storage_user_id", getCallerObject().getApplicationContext()));
        prefs.put("user_type", CommonLibUtil.getUserConfigInfomation("storage_user_type", getCallerObject().getApplicationContext()));

        String workingGroup = CommonLibUtil.getUserConfigInfomation("storage_working_group", getCallerObject().getApplicationContext());
        prefs.put("working_group", workingGroup);

        if (workingGroup.equals("COP")) {
            prefs.put("doc_sn", CommonLibUtil.getVariable("ctd_sn"));
        } else if (workingGroup.equals("ALM")) {
            prefs.put("doc_sn", CommonLibUtil.getVariable("dog_sn"));
        }

        prefs.put("isGpsServiceStart", CommonLibUtil.getUserConfigInfomation("IS_TRANSPORT", getCallerObject().getApplicationContext()));

        prefs.apply();

        if (ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED && ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getCallerObject().startForegroundService(new Intent(getCallerObject(), GPSService.class));
            } else {
                getCallerObject().startService(new Intent(getCallerObject(), GPSService.class));
            }
        } else {
            Intent intent = new Intent(getCallerObject(), DummyActivity.class);
            getCallerObject().startActivity(intent);
        }
    }

    /**
     * Copies the user-config value kept under the ACTION_BOOT_COMPLETED action string into the
     * store under that same key; isDeviceBoot reads it back.
     */
    public void setDeviceBoot() {
        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext()).edit();
        prefs.put(Intent.ACTION_BOOT_COMPLETED, CommonLibUtil.getUserConfigInfomation(Intent.ACTION_BOOT_COMPLETED, getCallerObject().getApplicationContext()));
        prefs.apply();
    }

    /**
     * Only the exact string "true" gives true. An absent key reads as "false", and values such as
     * "TRUE" or "1" also give false.
     */
    public boolean isDeviceBoot() {
        MultiprocessPreferences.PreferenceReader prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext());
        String isBoot = prefs.getString(Intent.ACTION_BOOT_COMPLETED, "false");

        boolean res = false;
        if (isBoot.equals("true")) {
            res = true;
        }

        return res;
    }

    public void setAutoLoginUse() {
        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext()).edit();
        prefs.put("STORAGE_KEY_IS_AUTO_LOGIN", CommonLibUtil.getUserConfigInfomation("STORAGE_KEY_IS_AUTO_LOGIN", getCallerObject().getApplicationContext()));
        prefs.apply();
    }

    public void setTtsUse() {

        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext()).edit();
        prefs.put("IsTtsUse", CommonLibUtil.getUserConfigInfomation("IsTtsUse", getCallerObject().getApplicationContext()));
        prefs.apply();
    }

    public void setTtsVol() {
        MultiprocessPreferences.PreferenceWriter prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext()).edit();
        prefs.put("TtsVol", CommonLibUtil.getUserConfigInfomation("TtsVol", getCallerObject().getApplicationContext()));
        prefs.apply();
    }

    /**
     * Speaks text when IsTtsUse is "true" and text is non-empty. Absent settings default to on and
     * volume 10. TtsVol must hold an integer: parseInt throws NumberFormatException before the
     * text check. Example: TtsVol "7" gives a speaker at volume 7.
     */
    public void setTtsSpeak(String text) {
        MultiprocessPreferences.PreferenceReader prefs = MultiprocessPreferences.getInstance(getCallerObject().getApplicationContext());
        String ttsUse = prefs.getString("IsTtsUse", "true");
        int ttsVol = Integer.parseInt(prefs.getString("TtsVol", "10"));

        if (ttsUse.equals("true") && text != null && !text.equals("")) {
            // A new TtsSpeaker is created on each call, and a failure in playAlert is only logged.
            TtsSpeaker ttsSpeaker = new TtsSpeaker(this.getCallerObject().getApplicationContext(), ttsVol);
            try {
                ttsSpeaker.playAlert(text);
            } catch (Exception e) {
                Logger2.debug(logTag, "###setTtsSpeak : " + e.getMessage());
            }
        }
    }

    /**
     * Passes {"EDIT_PUSH_TYPE": action} to PushManager.changePushService; a failed put leaves the
     * payload empty but still sends it.
     */
    public void changePushService(String action) {
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("EDIT_PUSH_TYPE", action);
        } catch (JSONException e) {
            Logger2.debug(logTag, "###changePushService : " + e.getMessage());
        }
        PushManager.getInstance().changePushService(getCallerObject(), jsonPayload);
    }

    public void pushServiceLogin(String id, String name) {
        JSONObject jsonPayload = new JSONObject();
        try {
            jsonPayload.put("CUID", id); //업무의 유저의 아이디
            jsonPayload.put("CNAME", name); // 업무의 유저의 네임(이름)
        } catch (JSONException e) {
            Logger2.debug(logTag, "###pushServiceLogin : " + e.getMessage());
        }
        // The service and the user are registered in one call with this payload, even if a put
        // above failed.
        PushManager.getInstance().registerServiceAndUser(getCallerObject(), jsonPayload);
    }

    /**
     * message must be JSON text with a SEQNO; EXT is optional and defaults to "". The stored body
     * is the re-serialized JSON, so its spacing and key order can differ from message. Bad JSON or
     * a missing SEQNO is logged and nothing is inserted.
     */
    public void insertPushMSG(String message, String receiveTime) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            String seqNo = jsonObject.getString("SEQNO");
            String extKey = "";
            if (jsonObject.has("EXT")) {
                extKey = jsonObject.getString("EXT");
            }
            PushDatabase.getInstance(getCallerObject()).insert(seqNo, jsonObject.toString(), extKey, "", receiveTime);
        } catch (JSONException e) {
            Logger2.debug(logTag, "###insertPushMSG : " + e.getMessage());
        }
    }

    /**
     * True unless PushDatabase.delete returns -1.
     */
    public boolean deletePushMSG(String seqNo) {
        return PushDatabase.getInstance(getCallerObject()).delete(seqNo) != -1;
    }

    /**
     * Returns all stored messages as a JSON array string, "[]" when there are none. Items whose
     * conversion returns null or throws are skipped, so the array can be shorter than the list.
     */
    public String getPushMSGList() {
        JSONArray jsonArray = new JSONArray();

        ArrayList<PushInfo> pushList = PushMessages.getAllPushList(getCallerObject());
        for (PushInfo item : pushList) {
            try {
                JSONObject jsonSendData = PushMessages.pushInfoToJson(item);
                if (jsonSendData != null) {
                    jsonArray.put(jsonSendData);
                }
            } catch (JSONException e) {
                Logger2.debug(logTag, "###getPushMSGList : " + e.getMessage());
            }
        }

        return jsonArray.toString();
    }

    /**
     * Shows at most one indicator: while progressDialog is set, later calls do nothing, even with
     * new text. A null text counts as empty.
     */
    public void exShowIndicator(String loadingText) {
        if (loadingText == null) {
            loadingText = "";
        }
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(getCallerObject(), "", loadingText, true, false);

            // Blank or whitespace-only text swaps in the layout resource named
            // addon_net_progressnetworkdialoglayout, looked up by name at run time, in place of
            // the default message view.
            if (loadingText.trim().equals(""))
                progressDialog.setContentView(Utils.getDynamicID(commHandle.getApplicationContext(), "layout", "addon_net_progressnetworkdialoglayout"));

            // A transparent window background and no dimming leave the page visible around the
            // dialog's content.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        }
    }

    /**
     * Returns the hardware address of the interface named wlan0 (any case) as uppercase hex pairs
     * joined by colons. It returns "" when that interface is absent, has no address, or
     * enumeration throws. Example: bytes 0x0A, 0x1B, 0xFC → "0A:1B:FC:" → trailing colon dropped →
     * "0A:1B:FC".
     */
    public String getWifiMacAddress() {
        try {
            String interfaceName = "wlan0";
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                // A null address returns "" at once, without looking at other interfaces.
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // %02X formats a negative byte as its unsigned value, so 0xFC prints as "FC",
                    // not "-4".
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                Logger2.debug(logTag, "getWifiMacAddress : " + buf.toString());
                return buf.toString();
            }
        } catch (Exception ex) {
            Logger2.debug(logTag, "###getWifiMacAddress : " + ex.getMessage());
        }
        return "";
    }

    /**
     * filePath is appended to the files directory with no separator, so it must begin with one.
     * For example, "/img/a.png" resolves to <filesDir>/img/a.png. getImageHeight follows the same
     * rule. A missing or undecodable file gives 0.
     */
    public int getImageWidth(String filePath) {
        File file = getCallerObject().getApplicationContext().getFilesDir();
        Logger2.debug(logTag, "file : " + file.getAbsolutePath());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath() + filePath);
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getImageHeight(String filePath) {
        File file = getCallerObject().getApplicationContext().getFilesDir();
        Logger2.debug(logTag, "file : " + file.getAbsolutePath());
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath() + filePath);
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /**
     * Gives the indicator state as the strings "true" and "false" rather than a boolean.
     */
    public String exIsLiveIndicator() {
        if (progressDialog != null) {
            return "true";
        }
        return "false";
    }

    public void exHideIndicator() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field after dismiss is what lets exShowIndicator create a new dialog
            // next time.
            progressDialog = null;
        }
    }

    /**
     * Copies tempFile, a full source path, to <Pictures>/path/fileName after emptying that folder.
     * Example: path "app/tmp" and fileName "a.jpg" give the folder Pictures/app/tmp and the
     * destination Pictures/app/tmp/a.jpg, while path "../x" resolves outside Pictures and is
     * refused.
     */
    public void saveTempFile(String tempFile, String fileName, String path) {

        // 파일 저장 경로 설정
        String sFile = tempFile;
        String nFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + path;

        File folder = new File(nFile);

        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File destFile = new File(folder, fileName == null ? "" : fileName);
        // Both checks compare canonical paths: the folder must be Pictures or below it, and the
        // destination must lie inside the folder, which refuses a fileName such as "../b.jpg".
        if (!isInsideDirectory(baseDir, folder) || !isInsideDirectory(folder, destFile)) {
            Logger2.debug(logTag, "###saveTempFile : invalid path");
            return;
        }

        //해당 디렉토리 있는지 검사
        if (!folder.isDirectory()) {
            folder.mkdirs(); //폴더 생성
        } else {
            if (folder.exists()) {
                if (folder.isDirectory()) {
                    File[] childFileList = folder.listFiles();
                    for (int i = 0; i < childFileList.length; i++) {
                        if (childFileList[i].delete()) {
                            Logger2.debug(logTag, childFileList[i].getName() + " 삭제성공");
                        } else {
                            Logger2.debug(logTag, childFileList[i].getName() + " 삭제실패");
                        }
                    }
                }
                folder.delete();
            } else {
                Logger2.debug(logTag, "###파일이 존재하지 않음");
            }
            folder.mkdirs(); //폴더 생성
        }

        //파일 복제 시작
        final String strSrc = sFile;
        // Built by concatenating the same parts as destFile, so it names the path checked above.
        final String strDest = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + File.separator + path + File.separator + fileName;

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel fcin = null;
        FileChannel fcout = null;

        try {
            // Create channel on the source
            fis = new FileInputStream(strSrc);
            fcin = fis.getChannel();

            // Create channel on the destination
            fos = new FileOutputStream(strDest);

            fcout = fos.getChannel();

            // Copy file contents from source to destination
            long size = fcin.size();
            // Copies from position 0 over the whole source size; errors while opening or copying
            // are only logged.
            fcin.transferTo(0, size, fcout);

        } catch (Exception e) {
            Logger2.debug(logTag, "###saveTempFile : " + e.getMessage());
        } finally {
            // Close the file
            try {
                if (fcout != null) fcout.close();
            } catch (IOException e) {
            }
            try {
                if (fcin != null) fcin.close();
            } catch (IOException ex) {
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e1) {
            }
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }

        }
    }

    /**
     * tempFile is appended to the Pictures path with no separator, so it must begin with one:
     * "/app/tmp/a.jpg" → <Pictures>/app/tmp/a.jpg. Paths that resolve outside Pictures are
     * refused.
     */
    public void deleteTempFile(String tempFile) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + tempFile);
        if (!isInsideDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file)) {
            Logger2.debug(logTag, "###deleteTempFile : invalid path");
            return;
        }
        if (file.exists()) {
            // 파일이 존재한다면 참조 변수의 delete()메서드를 이용해서 삭제한다.
            file.delete();
            Logger2.debug(logTag, "###파일 삭제");
        } else {
            Logger2.debug(logTag, "###파일이 존재하지 않음");
        }
    }

    /**
     * True when target's canonical path equals baseDir's or lies below it. The separator is
     * appended before the prefix test so that a base of /a/b does not accept /a/bc. Canonical form
     * resolves ".." and symbolic links, so /a/b/../c is judged as /a/c. Any IOException gives
     * false.
     */
    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public String exWNTestReturnString(String text) {
        return "I received [" + text + "]";
    }

    /**
     * When READ_PHONE_NUMBERS is not granted, it requests the permission and returns null at once,
     * so the caller must call again after the grant. Otherwise it returns getLine1Number, which
     * the platform may report as null or empty when no number is stored on the SIM.
     */
    public String getPhoneNumber() {
        String phoneNum = null;

        TelephonyManager mgr = (TelephonyManager) getCallerObject().getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(getCallerObject(), new String[]{Manifest.permission.READ_PHONE_NUMBERS}, 0);
            return phoneNum;
        }
        phoneNum = mgr.getLine1Number();
        Logger2.debug(logTag, "getPhoneNumber : " + phoneNum);
        return phoneNum;
    }

    /**
     * Sets an exact RTC_WAKEUP alarm that broadcasts ACTION.RESTART.PersistentService to
     * RestartServiceReceiver. Each argument is a decimal string. A null or empty one keeps that
     * field of the current time, and milliseconds always keep their current value. Month is
     * 1-based: "3" becomes Calendar.MONTH 2, March. Example: only hour "6" and minute "30" give
     * today at 06:30 with the current seconds. Non-numeric input throws NumberFormatException.
     */
    @SuppressLint("NewApi")
    public void triggerService(String year, String month, String day, String hour, String minute, String second) {
        Intent intent = new Intent(getCallerObject().getApplicationContext(), RestartServiceReceiver.class);
        intent.setAction("ACTION.RESTART.PersistentService");
        // Request code 0 and an equal intent give an equal PendingIntent on every call, so
        // AlarmManager replaces an earlier alarm set here instead of adding one.
        PendingIntent sender = PendingIntent.getBroadcast(getCallerObject().getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmMgr = (AlarmManager) getCallerObject().getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();

        if (year != null && !year.equals("")) calendar.set(Calendar.YEAR, Integer.parseInt(year));
        if (month != null && !month.equals(""))
            calendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
        if (day != null && !day.equals(""))
            calendar.set(Calendar.DATE, Integer.parseInt(day));
        if (hour != null && !hour.equals(""))
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
        if (minute != null && !minute.equals(""))
            calendar.set(Calendar.MINUTE, Integer.parseInt(minute));
        if (second != null && !second.equals(""))
            calendar.set(Calendar.SECOND, Integer.parseInt(second));

        // From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze; older versions
        // use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    sender);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
        }
    }

    /**
     * Returns {"lat":…,"lon":…} from the most accurate cached fix among enabled providers.
     * getAccuracy is a radius in meters, so the smaller one wins: gps at 12 m beats network at 40
     * m. No new fix is requested, so the result can be old.
     */
    public String getLastKnownLocation() {
        JSONObject data = new JSONObject();
        LocationManager locationManager = (LocationManager) getCallerObject().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;

        for (String provider : providers) {
            // Without fine location permission, the first provider triggers a request and "" is
            // returned. When no provider is enabled, the loop never runs and no request is made.
            if (ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(getCallerObject(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                return "";
            }
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) continue;
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                Logger2.debug(logTag, "BestLast KnownLocation : " + l);
                bestLocation = l;
            }
        }
        // No cached fix on any enabled provider gives "", as a failed put does.
        if (bestLocation == null) {
            return "";
        }
        try {
            data.put("lat", bestLocation.getLatitude());
            data.put("lon", bestLocation.getLongitude());
        } catch (JSONException e) {
            Logger2.debug(logTag, "###getLastKnownLocation : " + e.getMessage());
            return "";
        }
        return data.toString();
    }

    public void startGetLocation() {

        LocationManager lms = (LocationManager) getCallerObject().getSystemService(Context.LOCATION_SERVICE);

        // The gate checks the GPS provider; updates come from the network provider, or from GPS
        // while the network provider is off.
        if (lms.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // gps 정보
            if (this.locationManager == null) {
                this.locationManager = (LocationManager) getCallerObject().getSystemService(Context.LOCATION_SERVICE);
            }
            // bestProvider is only logged and does not pick the provider used. Each fix then goes
            // to networkListener until stopGetLocation.
            Criteria criteria = new Criteria();
            String bestProvider = this.locationManager.getBestProvider(criteria, true);

            Logger2.debug(logTag, "bestProvider : " + bestProvider);
            if (ContextCompat.checkSelfPermission(getCallerObject(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(getCallerObject(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                return;
            }
            String provider = lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            this.locationManager.requestLocationUpdates(provider, 0L, 0.0F, this.networkListener);
        } else {
            Toast.makeText(getCallerObject().getApplicationContext(), "[" + "설정] > [위치] > GPS 사용을 체크해주세요 .", Toast.LENGTH_LONG).show();
            Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCallerObject().startActivity(i);
        }
    }

    /**
     * Removes only networkListener; gpsListener is removed by sendHttpRequest.
     */
    public void stopGetLocation() {
        LocationManager lms = this.locationManager;
        if (lms != null) {
            lms.removeUpdates(this.networkListener);
        }
    }
}
