/*
 * Runs a started Android service that keeps GPS tracking alive and posts each accepted fix to a
 * server. onCreate registers a doze receiver, goes foreground on Android 8.0+, cancels any pending
 * restart alarm and starts a permission-check timer. onStartCommand copies the on/off flags and
 * driver login fields from multiprocess preferences, then either requests GPS updates every 60 s
 * or stops the service. Each fix is compared with the last kept fix in isBetterLocation; an
 * accepted fix becomes the new baseline and goes to sendGpsPosition, whose postRequest builds the
 * head and body JSON and POSTs it on a new thread to address plus the request path. onDestroy
 * schedules a restart alarm through RestartServiceReceiver only while both flags are still "true".
 */
package jalritia.gtms.mobile.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import jalritia.gtms.mobile.DummyActivity;
import jalritia.gtms.mobile.R;
import jalritia.gtms.mobile.provider.MultiprocessPreferences;
import jalritia.gtms.mobile.receiver.DozeModeReceiver;
import jalritia.gtms.mobile.receiver.RestartServiceReceiver;

import app.imaging.Logger2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.HttpPacketManager;
import m.client.android.library.core.view.MainActivity;

import compat.NotificationChannelFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only started, never bound; preferences must be set by onCreate before onStartCommand or
 * onLocationChanged read it.
 */
public class GPSService extends Service implements LocationListener {

	/**
	 * Resolves to the runtime class's simple name, so every log line from this service uses it as
	 * its tag.
	 */
	private final String logTag = getClass().getSimpleName();

	private LocationManager locationManager = null;
    private boolean isTracking = false;
    /**
     * Last accepted fix and the baseline for isBetterLocation; it starts null, so the first fix is
     * always accepted.
     */
    private Location lastLocation = null;

	/**
	 * Created in initTimer and restarted from its own onFinish, so it keeps looping until
	 * onDestroy cancels it.
	 */
	private CountDownTimer tickTimer;

	//gps 어플리케이션 사용여부
	private String gpsServiceStarted = "";
	//gps 사용여부
	private String gpsUseFlag = "";
	//tts
	private String ttsUseFlag = "";

	/**
	 * Login fields are reloaded from preferences on every onStartCommand, default to "", and are
	 * copied as-is into each GPS post.
	 */
	private String driverName = "";
	private String driverOid = "";
	private String carrierOid = "";
	private String workType = "";
	private String mobilePhone = "";
	private String vehicleNo = "";
	private String vehicleOid = "";
	private String workYn = "";
	private String password = "";
	private String deviceNo = "";
	private String userType = "";
	/**
	 * Base server prefix; postRequest joins it directly to the request path with no separator, so
	 * it must already end with whatever the path needs.
	 */
	private String address = "";


	/**
	 * Created only on Android 6.0+, and onDestroy unregisters it under the same version check, so
	 * it is never touched when null.
	 */
	private DozeModeReceiver dozeReceiver;

	private MultiprocessPreferences.PreferenceReader preferences = null;

	//CommonHandler use
	private CommonLibHandler commonHandler = CommonLibHandler.getInstance();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs through start requests.
		return null;
	}

	/**
	 * Returns true when the GPS provider is on. Otherwise it shows a toast, fires a PendingIntent
	 * that opens the location settings screen and returns false. Tracking is then not requested,
	 * so a later onStartCommand has to call startTracking again.
	 */
	private boolean checkGps(){
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean bGPS = false;

		// GPS provider 사용가능여부
		bGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

		//gps Setting Activity로 포커스 이동 .
		if(bGPS == false) {
			Toast.makeText(getApplicationContext(), "GTMSMobile App을 사용하기 위해 GPS 사용을 체크해주세요 .", Toast.LENGTH_LONG).show();
			Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// Request code 0 with FLAG_IMMUTABLE; send() launches the settings activity from the
			// service context.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, gpsOptionsIntent, PendingIntent.FLAG_IMMUTABLE);
			try {
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				Logger2.debug(logTag, "###checkGPS : " +  e.getMessage());
			}
			return false;
		}else {
			return true;
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();

		Logger2.debug(logTag, "service onCreate");


		// Android Doze 모드 대응 로직 시작 ( 6.0 버전 이상부터 ) >>>>>>>>>>>>
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Logger2.debug(logTag, "doze 감지 리시버 등록");
			// Registered at runtime so the receiver only hears idle-mode changes while this
			// service is alive.
			dozeReceiver = new DozeModeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
			registerReceiver(dozeReceiver, filter);
		}
		// Android Doze 모드 대응 로직 끝  ( 6.0 버전 이상부터 ) <<<<<<<<<<<<<<<<<<<<<

		//8.0 이상인경우 foreground처리 (notification channel이 필요함)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger2.debug(logTag, "26버전부터 foreground");
			// Notification id 1 ties the notification to this service; on 8.0+ a service started
			// for the foreground must call this soon after starting.
			startForeground(1, buildForegroundNotification());
		}

		if(preferences == null) {
			preferences = MultiprocessPreferences.getDefaultSharedPreferences(getApplicationContext());
		}
		// A service that is running again no longer needs the restart alarm left by the previous
		// onDestroy.
		unregisterRestartAlarm();
		// initTimer has to run first, because start() is called on the field it assigns.
		initTimer();
		tickTimer.start();

		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
	}

	public void initTimer() {


		// Total 1,000,000 ms with an interval of 10*600*100 = 600,000 ms, so onTick fires about
		// every 10 minutes and onFinish comes after about 16.7 minutes, then restarts the timer.
		tickTimer = new CountDownTimer(1000000, 10 * 600 * 100) {

			public void onTick(long millisUntilFinished) {

				Logger2.debug(logTag, "onTick");
				// gpsServiceStarted stays "" until the first onStartCommand, so ticks before that
				// do nothing.
				if(gpsServiceStarted.equals("true")) {
					// If either location permission is denied, DummyActivity is launched;
					// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
					// non-activity context.
					if (ContextCompat.checkSelfPermission(GPSService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
							|| ContextCompat.checkSelfPermission(GPSService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
						Logger2.debug(logTag, "DummyActivity 호출");
						getApplicationContext().startActivity(new Intent(getApplicationContext(), DummyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}

			}

			public void onFinish() {
				Logger2.debug(logTag, "onFinish");
				tickTimer.start();
			}
		};
	}

	private void registerRestartAlarm() {
		Logger2.debug( logTag, "registerRestartAlarm" );
		Intent intent = new Intent(GPSService.this, RestartServiceReceiver.class);
		intent.setAction("ACTION.RESTART.PersistentService");
		// Same component, action and request code 0 as in unregisterRestartAlarm, so both build
		// matching PendingIntents and cancel() finds this alarm.
		PendingIntent sender = PendingIntent.getBroadcast(GPSService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		long firstTime = SystemClock.elapsedRealtime(); // 절전모드를 고려하여 ELAPSED_REALTIME 옵션 사용
		firstTime += 1000; // 1초 후에 알람이벤트 발생

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		//API 버전에 따라 분기할 것.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//23부터는 doze 모드 때문에 setExcatAndAllowWhileIdle 메소드 사용해야함.
			am.setExactAndAllowWhileIdle(	AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender);

		} else {
			// Below 6.0 there is no doze mode, so a plain exact wakeup alarm is enough.
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime,	sender);
		}
	}

	private void unregisterRestartAlarm() {
		Logger2.debug( logTag, "unregisterRestartAlarm" );
		Intent intent = new Intent(GPSService.this, RestartServiceReceiver.class);
		intent.setAction("ACTION.RESTART.PersistentService");
		PendingIntent sender = PendingIntent.getBroadcast(GPSService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancelling with no alarm set has no effect, so onCreate can call this on every start.
		am.cancel(sender);
	}


	/**
	 * Builds the notification used by startForeground. On 8.0+ it first registers "gps_channel"
	 * with high importance, lights and vibration, and tapping the notification opens MainActivity.
	 */
	private Notification buildForegroundNotification() {
		Logger2.debug(logTag, "service onStartCommand");
		Intent notificationIntent = new Intent(this, MainActivity.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		NotificationChannel channel;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 26
			String channelId = "gps_channel";
			String channelName = "gps_channel";
			channel = NotificationChannelFactory.create(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

			// Configure the notification channel.
			channel.setDescription("This is " +  channelId + " channel");

			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			channel.setShowBadge(true);
			// Creating a channel whose ID already exists keeps its user-set importance, so
			// repeated calls do not reset the user's settings.
			notificationManager.createNotificationChannel(channel);
		}

		Notification.Builder notificationBuilder = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// This channel ID must match the one registered above, or the notification is not
			// shown on 8.0+.
			notificationBuilder = new Notification.Builder(this, "gps_channel");
		}else {
			notificationBuilder = new Notification.Builder(this);
		}

		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationBuilder.setSmallIcon(R.drawable.icon);
		notificationBuilder.setContentTitle("GTMSMobile GPS ");
		notificationBuilder.setContentText("GTMSMobile GPS서비스 실행중입니다");

		return  notificationBuilder.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Logger2.debug(logTag, "service onStartCommand");

		// 환경설정 값
		gpsServiceStarted = preferences.getString("isGpsServiceStart", "false");
		// isGpsServiceStart defaults to "false" while IsGpsUse defaults to "true", so tracking
		// begins only after isGpsServiceStart is explicitly saved as "true".
		gpsUseFlag = preferences.getString("IsGpsUse", "true");
		ttsUseFlag = preferences.getString("IsTtsUse" , "true");


		// GPS 로그인 정보 변경
		driverName = preferences.getString("driver_nm", "");
		driverOid = preferences.getString("driver_oid", "");
		carrierOid = preferences.getString("carrier_oid", "");
		workType = preferences.getString("work_type", "");
		mobilePhone = preferences.getString("mobilephone", "");
		vehicleNo = preferences.getString("vehicleno", "");
		vehicleOid = preferences.getString("vehicle_oid", "");
		workYn = preferences.getString("work_yn", "");
		password = preferences.getString("password", "");
		deviceNo = preferences.getString("device_no", "");
		userType = preferences.getString("user_tp", "");
		address = preferences.getString("address", "");

		Logger2.debug(logTag, "gps 전송1");
		// Both flags are compared as the exact string "true"; any other value, including "TRUE",
		// counts as off.
		if (gpsServiceStarted.equals("true") && gpsUseFlag.equals("true")) {
			Logger2.debug(logTag, "gps 전송");
			// GPS 트랙킹 시작
			startTracking();
		} else {
			Logger2.debug(logTag, "gps 전송실패");
			// stopSelf leads to onDestroy, which sees at least one flag off and therefore skips
			// the restart alarm.
			stopSelf();
		}

		// START_STICKY makes the system recreate the service after a kill, possibly with a null
		// intent; the intent is never read here, so that case is harmless.
		return(START_STICKY);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger2.debug(logTag, "onDestroy");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Matches the registration in onCreate, which happens under the same SDK check.
			unregisterReceiver(dozeReceiver);

			Intent intent = new Intent(this, DozeModeReceiver.class);
			intent.setAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");

			// Builds a broadcast PendingIntent for DozeModeReceiver with request code 0 so that
			// any alarm set with that intent is cancelled.
			PendingIntent sender = PendingIntent.getBroadcast(GPSService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
		}

		// The timer always exists here because onCreate creates it, so this cannot hit null.
		tickTimer.cancel();

		// A service stopped because GPS use is off is not restarted either.
		if (!gpsServiceStarted.equals("true") || !gpsUseFlag.equals("true")) {
			if (locationManager != null) {
				stopTracking();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// STOP_FOREGROUND_DETACH takes the service out of the foreground state but
					// leaves the notification up, no longer tied to the service.
					stopForeground(STOP_FOREGROUND_DETACH);
				}
				Logger2.debug(logTag, "stopForeground");
			}
		} else {
			// Both flags are still on, so the service is brought back about one second after this
			// destruction.
			registerRestartAlarm();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger2.debug(logTag, "onLocationChanged");
		Logger2.debug(logTag, "Adding new location : " + location.getLongitude() + " , " + location.getLatitude());
		Logger2.debug(logTag, "isBetterLocation(location, mCurLoc) : " + isBetterLocation(location, lastLocation));
		// Read again on every fix, so saving IsGpsUse as anything but "true" stops the posts
		// without restarting the service.
		gpsUseFlag = preferences.getString("IsGpsUse", "true");

		if (gpsUseFlag.equals("true")) {
            if (isBetterLocation(location, lastLocation)) {
				// The baseline is updated before sending, so a failed HTTP post does not cause the
				// same fix to be sent again.
				lastLocation = location;
				sendGpsPosition(location);
            }
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger2.debug(logTag, "##onProviderDisabled : " + provider);
		LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean isGPS = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Logger2.debug(logTag, "##isGPS : " + isGPS);
		if(!isGPS) {
			Toast.makeText(getApplicationContext(), "[설정] > [위치] > GPS 사용을 체크해주세요 .", Toast.LENGTH_LONG).show();
			// Opens location settings whenever GPS is off after any provider is disabled; the
			// new-task flag is needed from a service context.
			getApplicationContext().startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}

	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger2.debug(logTag, "##onProviderEnabled : " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger2.debug(logTag, "##onStatusChanged : " + provider + " /status : " + status);
	}

	/**
	 * locationManager is set in onCreate, so this must not run before it. When GPS is off it only
	 * calls checkGps. When either permission is missing no updates are registered, yet isTracking
	 * is still set to true.
	 */
	public void startTracking()  {

		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			checkGps();
		}else {
			Logger2.debug(logTag, "startTracking");
			// 60초에 한 번 GPS값을 받습니다.
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
				// minTime 60000 ms and minDistance 0 m ask for fixes about once a minute even
				// without movement, with callbacks delivered to this listener.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this);
			}
			isTracking = true;
		}
	}

	public void stopTracking() {
		Logger2.debug(logTag, "stopTracking");
		// GPS 정지
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// removeUpdates runs under the same permission check as the request, so updates are
			// only removed when both permissions are granted.
			locationManager.removeUpdates(this);
		}
		isTracking = false;
	}

	/**
	 * Trace with a newer fix: old accuracy 20 m and new 12.5 m gives (int)(-7.5) = -7, so
	 * isLessAccurate is true and the fix is accepted whatever its time. New 30 m gives delta 10,
	 * so it is accepted only through the third branch when it comes from the same provider. A fix
	 * with timeDelta <= 0 and delta >= 0 returns false. Differences under 1 m truncate to 0, and a
	 * newer fix with delta 0 is accepted through the second branch.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isNewer = timeDelta > 0;

		double alt =  location.getAltitude();
		// Distance and altitude are only logged and do not affect the result.
		float distance =  currentBestLocation.distanceTo(location);

		Logger2.debug(logTag, "##이동한거리 : " + distance);
		Logger2.debug(logTag, "##고도 : " + alt);

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isMoreAccurate = accuracyDelta > 0;
		boolean isLessAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and accuracy
		if (isLessAccurate) {
			return true;
		} else if (isNewer && !isMoreAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
        return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	//gps 전송
	private void sendGpsPosition(Location location) {

		JSONObject json = new JSONObject();

		try {
			json.put("driver_nm", driverName);
			json.put("driver_oid", driverOid);
			json.put("carrier_oid", carrierOid);
			json.put("work_type", workType);
			json.put("mobilephone", mobilePhone);
			json.put("vehicleno", vehicleNo);
			json.put("vehicle_oid", vehicleOid);
			json.put("work_yn", workYn);
			json.put("password", password);
			json.put("device_no", deviceNo);
			json.put("user_tp", userType);

			json.put("pos_lon", location.getLongitude());
			json.put("pos_lat", location.getLatitude());



		} catch (JSONException e) {
			Logger2.debug(logTag, "###Exception : " + e.getMessage());
		}
		NetReqOptions options = new NetReqOptions();
		// This server name picks the network settings that buildHttpHeader looks up.
		options.targetServerName = "GW_SVR";
		// An empty trCode is passed, so the head carries no transaction code from this path.
		postRequest("api/common/GpsPosReg", "", new DataHandler(json), options);
	}

	/**
	 * Runs the network work on a new thread, because Android forbids network I/O on the main
	 * thread that calls this. Every failure inside the thread is caught and only logged.
	 */
	private void postRequest(final String strRequestURL, final String strTrCode, final DataHandler dataHandler,
							 final NetReqOptions requesterOptions) {


		// HTTP 통신정보 및 요청 내용을 패킷매니저에 관리
		final int iPacketIndex = HttpPacketManager.getInstance().putPacketInfo(strRequestURL, requesterOptions, strTrCode, null, GPSService.this);

		// http 통신을 스레드로 진행
		Thread httpThread = new Thread() {
			public void run() {
				try {
					// 엠프레이즈 통신 http header 조립
					buildHttpHeader(strRequestURL, requesterOptions, iPacketIndex);

					// 엠프레이즈 통신 request header 조립 (http header 나중에 할것)
					JSONObject jsonRequestHeader = buildRequestHeader(strTrCode, iPacketIndex, requesterOptions);

					// 엠프레이즈 통신 request body 조립
					String strBody 	= buildRequestBody(jsonRequestHeader, dataHandler, requesterOptions, iPacketIndex);
					// address is read from the field when the thread runs, so it uses the value
					// loaded by the latest onStartCommand.
					String strUrl	= address + strRequestURL;
					URL url 		= new URL(strUrl);


					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput	(true);
					// Connect and read are each limited to 30 seconds before an exception reaches
					// the catch below.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);

					conn.setRequestProperty("content_type"	,"application/json; charset=UTF-8");
					conn.setRequestProperty("Accept"		,"application/json");

					OutputStream os = conn.getOutputStream();
					os.write(strBody.getBytes("UTF-8"));
					os.flush();

					// getResponseCode completes the exchange; the status code is only logged.
					int rc = conn.getResponseCode();
					Logger2.debug(logTag, "##responseCode : " + rc);


				} catch (Exception e) {
					// This also catches a null body from buildRequestBody, since getBytes on null
					// throws NullPointerException.
					Logger2.error(logTag, "http request error : " + e.toString());
				}
			}
		};

		httpThread.start();


	}

	/**
	 * Looks up net info by targetServerName. Without a RESOURCEUPDATEURI it sets the user_* keys
	 * and service_code, which is "dummy" only for test data. With one it sets content headers
	 * using the ENCODING charset. A null map throws inside the first try, leaving both values
	 * null, so the first branch is taken.
	 */
	public JSONObject buildHttpHeader(String trCode, NetReqOptions requesterOptions, int iPacketIndex) {
		boolean bEncrypt 	= requesterOptions.encrypt;
		boolean bTestData 	= requesterOptions.dummy;
		String strCharset	= null;

		HashMap<String, Object> mapNetInfo = commonHandler.getSelectedNetInfo(requesterOptions.targetServerName);
		String strResourceUpdateUri = null;

		try {
			strResourceUpdateUri	= (String) mapNetInfo.get("RESOURCEUPDATEURI");
			strCharset				= (String) mapNetInfo.get("ENCODING");
		}catch(Exception e) {
			Logger2.error(logTag, e.toString());
		}
		JSONObject jsonClientHeader = new JSONObject();

		try {

			if(strResourceUpdateUri == null) {
				jsonClientHeader.put("user_data_type"	, commonHandler.g_strNetworkDataType);
				jsonClientHeader.put("user_com_code"	, trCode);
				jsonClientHeader.put("user_data_enc"	, bEncrypt ? "y" : "n");
				if(bTestData) {
					jsonClientHeader.put("service_code"	, "dummy");
				}else {
					jsonClientHeader.put("service_code"	, "");
				}
			}else {
				jsonClientHeader.put("content_type"		,"application/json; charset="+strCharset);
				jsonClientHeader.put("Accept"			,"application/json");

				requesterOptions.trCode = trCode;
			}
			Logger2.debug(logTag, "// Request Http Header [" + jsonClientHeader.toString() + "]");
		}  catch (JSONException e) {
			Logger2.debug(logTag, "###Exception : " + e.getMessage());
		} catch (Exception e) {
			Logger2.error(logTag, "// setRequestHttpHeader Exception [" + e.toString() + "]");
			return null;
		}

		return jsonClientHeader;
	}

	/**
	 * Returns {"head": {...}} filled with app and device fields from the common handler. When
	 * userData is missing or is not JSON with both keys, a key read before the failure stays, and
	 * the rest of the head is kept.
	 */
	public JSONObject buildRequestHeader(String trCode, int iPacketIndex, NetReqOptions requesterOptions) {
		JSONObject json     = new JSONObject();
		JSONObject header 	= new JSONObject();

		try {
			//공통자원
			header.put("app_version"				, commonHandler.g_strAppVersion);
			header.put("app_name"					, commonHandler.g_strAppName);
			header.put("appid"						, commonHandler.g_strAppID);
			// The packet index is sent as a string, so index 3 becomes "3".
			header.put("screen_id"					, String.valueOf(iPacketIndex));
			header.put("system_version"				, commonHandler.g_strDeviceOsVersion);
			header.put("system_name"				, commonHandler.g_strAppSystemName);
			header.put("device_id"					, commonHandler.g_strDeviceID);
			header.put("device_md"					, commonHandler.g_strDeviceModelName);
			header.put("callback_request_data_flag"	, "n");	//Callback data 여부

			try {
				JSONObject jsonUserData = new JSONObject(requesterOptions.userData);
				header.put("action"						, jsonUserData.getString("action"));
				header.put("service_id"					, jsonUserData.getString("service_id"));
			} catch (Exception e) {
				Logger2.debug(logTag, "###Exception : " + e.getMessage());
			}

			json.put("head", header);

			Logger2.debug(logTag, "// Request Header [" + json.toString() + "]");
		} catch (JSONException e) {
			Logger2.debug(logTag, "###JSONException : " + e.getMessage());
			return null;
		} catch (Exception e) {
			Logger2.error(logTag, "// setRequestHeader Exception [" + e.toString() + "]");
			return null;
		}

		return json;
	}

	/**
	 * Merges the "head" from buildRequestHeader with a "body" parsed from dataHandler's string
	 * form, first as an object and then as an array. When both parses fail, body is left out. A
	 * null header throws NullPointerException here, which the outer catch turns into a null
	 * return.
	 */
	public String buildRequestBody(JSONObject jsonRequestHeader, DataHandler dataHandler, NetReqOptions requesterOptions, int iPacketIndex) {
		JSONObject json 		= null;
		boolean    bEncrypt 	= requesterOptions.encrypt;

		try {
			json = new JSONObject();
			json.put("head", jsonRequestHeader.get("head"));
			if(dataHandler != null)
			{
				// 요청 데이터에 비밀번호가 포함되므로 내용은 로그에 남기지 않음
				try {
					json.put("body", new JSONObject(dataHandler.toString()));
					Logger2.debug(logTag, "// Request Data set");
				}catch(Exception ee) {

					try {
						json.put("body", new JSONArray(dataHandler.toString()));
						Logger2.error(logTag, "// Request Data set");
					}catch(Exception e) {
						Logger2.debug(logTag, "###Exception : " + e.getMessage());

					}
				}
			}
		} catch (Exception e) {
			Logger2.error(logTag, "// setRequestData Exception [" + e.toString() + "]");
			return null;
		}

		return json.toString();
	}



}
