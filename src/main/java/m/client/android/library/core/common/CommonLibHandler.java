/*
 * Holds app-wide settings and runtime state in one lazily created instance. processAppInit drives
 * the flow: it stores the application context, loads the manifest JSON, reads each setting through
 * getString, getBoolean and getStrings, and builds the server table with upper-cased keys. It then
 * fills app and device info and media paths, starts the local web server, and may open the start
 * screen through Controller. The other members read fields that keep their defaults until
 * processAppInit has run. The bridge script and font bytes are also cached here in memory.
 */
package m.client.android.library.core.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import m.client.android.library.core.control.Controller;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.utils.AppManifestManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.XMLUtils;

/**
 * 프레임워크의 공통 설정과 상태를 가지는 싱글톤.
 * processAppInit 이 앱 설정(assets/Manifest.xml)을 읽어 각 값을 채운다.
 */
public class CommonLibHandler {

	/** 앱 설정 파일 (assets) */
	public static final String APP_MANIFEST_PATH = "Manifest.xml";
	/** 브릿지 스크립트 (assets) */
	public static final String WNINTERFACE_JS_PATH = "res/www/wni/wnInterface.js";
	/** 첫 화면(웹 화면)의 화면 id */
	public static final int START_SCREEN_ID = 61442;

	private static CommonLibHandler instance = null;

	public static int s_indexClassId = 0;
	public static android.hardware.Camera camera = null;

	private Context applicationContext = null;
	private String backParameter = "";
	private String wJavascript = null;
	private Activity startedFrom = null;
	/**
	 * Font bytes keyed by URI; no method here removes an entry, so each one stays for the life of
	 * this instance.
	 */
	private final HashMap<String, byte[]> ttfMemory = new HashMap<String, byte[]>();

	/**
	 * Set by processAppInit before any setting is read, because getString, getBoolean and
	 * getStrings all look values up in it.
	 */
	public JSONObject g_morpheus_appmanifest = null;
	/**
	 * Maps a server name to its attributes with upper-cased keys, so a manifest entry with address
	 * and encoding children is read back as ADDRESS and ENCODING; it stays null until
	 * processAppInit runs.
	 */
	public HashMap<String, HashMap<String, Object>> netConnInfos = null;

	public String[] g_strAddonWNIClassPackageName = null;
	public String[] g_strPluginWNIClassPackageName = null;
	public String g_strExtWNIClassPackageName = null;

	public boolean g_bFirstExecuting = false;
	public boolean g_bDevelopMode = false;
	public boolean g_bUsingExtStorage = false;
	public boolean g_bIsMultiPath = false;
	public boolean g_bIsSelfCertificated = false;
	public boolean g_bUsingHttpCookie = true;
	public boolean startPageUpdateFlag = false;
	public boolean willMoveOtherActivity = false;

	public String g_strRootDir = null;
	/**
	 * Prefix joined to g_strStartPage to build the start URL; processAppInit points it at the
	 * asset folder in develop mode and at the internal files folder's res/ otherwise.
	 */
	public String g_strHTMLDirForWeb = "file:///android_asset/res/";
	public String g_strPixAssetsDirForWeb = "file:///android_asset/res/";
	public String g_strErrorPageName = "";
	public String m_strUpdateTarget = "app";
	public String g_strStartPage = "";
	/** 웹 화면(61442)으로 여는 앱의 화면 클래스 (설정 main_screen, 없으면 MainActivity) */
	public String g_strMainScreenClassName = null;

	// 라이선스 정보 (라이선스 파일에서 읽는다)
	public String g_strDummyN = null;
	public String g_arrDummy = null;

	public String g_strAppVersion = "";
	public String g_strAppName = "";
	public String g_strAppID = "";
	public String g_strDeviceOsVersion = "";
	public String g_strAppSystemName = "Android";
	public String g_strDeviceID = "";
	public String g_strDeviceModelName = "";
	public String g_strNetworkDataType = "JSON";

	public String g_strPhotoForNative = null;
	public String g_strPhotoForNativeInternal = null;
	public String g_strVideoForNative = null;
	public String g_strVideoForNativeInternal = null;
	public String g_strRecForNative = null;
	public String g_strRecForNativeInternal = null;

	private String hardwareAccelerated = "hardware";
	private boolean keepKeyboardEditText = false;
	private boolean powerSaveMode = false;
	private String openSSLHostName = "";

	// 화면 켜짐/꺼짐
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PLog.i("CommonLibHandler", "screen : " + intent.getAction());
		}
	};

	/**
	 * The first check skips locking once the instance exists; the second check inside the lock
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static CommonLibHandler getInstance() {
		if (instance == null) {
			synchronized (CommonLibHandler.class) {
				if (instance == null) {
					instance = new CommonLibHandler();
				}
			}
		}
		return instance;
	}

	private CommonLibHandler() {
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context context) {
		if (context != null) {
			// Prefers the application context so no Activity is held; if that is null, the given
			// context is kept, and a null argument leaves the previous value unchanged.
			applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	/**
	 * 앱 초기화 후 첫 화면으로 이동한다.
	 */
	public void processAppInit(Activity activity) {
		// Same as the two-argument form with moveToStartPage set to true.
		processAppInit(activity, true);
	}

	/**
	 * 앱 설정을 읽어 공통 값을 채우고, 로컬 웹서버를 시작한다.
	 *
	 * @param moveToStartPage true 이면 설정의 첫 페이지로 이동한다
	 */
	public void processAppInit(Activity activity, boolean moveToStartPage) {
		// Must come first: every later step uses applicationContext, so an Activity passed in is
		// reduced to its application context.
		setApplicationContext(activity);
		Context context = applicationContext;

		g_morpheus_appmanifest = loadAppManifest(context);

		// 설정
		g_bDevelopMode = getBoolean("manifest.settings.develop_mode", false);
		g_strStartPage = getString("manifest.settings.start_page", "www/html/index.html");
		g_strErrorPageName = getString("manifest.settings.error_page", "");
		// A null default leaves Controller with its own table entry for the web screen.
		g_strMainScreenClassName = getString("manifest.settings.main_screen", null);
		g_strNetworkDataType = getString("manifest.settings.network_data_type", "JSON");
		hardwareAccelerated = getString("manifest.settings.hardware_accelerated", "hardware");
		g_bIsSelfCertificated = getBoolean("manifest.settings.self_certificated", false);
		openSSLHostName = getString("manifest.settings.openssl_host", "");

		// 브릿지 클래스
		g_strAddonWNIClassPackageName = getStrings("manifest.wninterface.addon");
		g_strPluginWNIClassPackageName = getStrings("manifest.wninterface.plugin");
		g_strExtWNIClassPackageName = getString("manifest.wninterface.extend", null);

		// 네트워크 정보
		HashMap<String, HashMap<String, Object>> infos = new HashMap<String, HashMap<String, Object>>();
		// Each child of manifest.network.http is one server name whose own children become that
		// server's attributes.
		Object http = XMLUtils.get(g_morpheus_appmanifest, "manifest.network.http");
		if (http instanceof JSONObject) {
			Iterator<String> servers = ((JSONObject) http).keys();
			while (servers.hasNext()) {
				String server = servers.next();
				JSONObject entry = ((JSONObject) http).optJSONObject(server);
				HashMap<String, Object> info = new HashMap<String, Object>();
				if (entry != null) {
					Iterator<String> keys = entry.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// Keys are upper-cased here, so callers such as AsyncHttpNetwork look up
						// "ADDRESS" and "ENCODING"; a server whose value is not an object is still
						// stored, with an empty map.
						info.put(key.toUpperCase(), entry.opt(key));
					}
				}
				infos.put(server, info);
			}
		}
		// The finished map replaces the old one as a whole rather than being edited in place.
		netConnInfos = infos;

		// 앱, 단말 정보
		g_strAppID = context.getPackageName();
		// If the lookup throws, version and name keep their earlier values, which start as empty
		// strings.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(g_strAppID, 0);
			g_strAppVersion = info.versionName == null ? "" : info.versionName;
			g_strAppName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		g_strDeviceOsVersion = Build.VERSION.RELEASE;
		g_strDeviceModelName = Build.MODEL;
		g_strDeviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// 경로
		if (g_bDevelopMode) {
			g_strHTMLDirForWeb = g_strPixAssetsDirForWeb;
		} else {
			g_strHTMLDirForWeb = "file:///" + getInternalFilesDir() + "/res/";
		}
		// getExternalFilesDir falls back to the internal files path when the platform returns no
		// external folder.
		g_strPhotoForNative = getExternalFilesDir() + "/media/photo/";
		g_strVideoForNative = getExternalFilesDir() + "/media/video/";
		g_strRecForNative = getExternalFilesDir() + "/media/voice/";
		g_strPhotoForNativeInternal = getInternalFilesDir() + "/media/photo/";
		g_strVideoForNativeInternal = getInternalFilesDir() + "/media/video/";
		g_strRecForNativeInternal = getInternalFilesDir() + "/media/voice/";

		// Does nothing if the server is already running, so a repeated init never starts a second
		// one.
		WebServer.startServer(context);

		// 같은 화면이 다시 초기화해도 첫 화면은 한 번만 연다
		if (moveToStartPage && startedFrom != activity) {
			startedFrom = activity;
			Parameters params = new Parameters();
			params.putParam("TARGET_URL", g_strHTMLDirForWeb + g_strStartPage);
			getController().actionMoveActivity(START_SCREEN_ID, CommonLibUtil.getActionType("NEW_SCR"), activity, "DEFAULT", params);
		}
	}

	/**
	 * 앱 설정(assets/Manifest.xml)을 JSON 으로 읽는다. 한 번 읽은 설정은 AppManifestManager 가 가지고 있다.
	 */
	public static JSONObject loadAppManifest(Context context) {
		// The parsed root is kept by AppManifestManager, so the asset is parsed again only while
		// that root is still null.
		AppManifestManager manifest = AppManifestManager.getInstance();
		if (manifest.m_jsonRoot == null) {
			try {
				manifest.parse(context.getAssets().open(APP_MANIFEST_PATH));
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		return manifest.m_jsonRoot;
	}

	private String getString(String path, String def) {
		Object value = XMLUtils.get(g_morpheus_appmanifest, path);
		// A missing value, or one with child elements (object or array), gives def; any other
		// value is turned into a string.
		return value == null || value instanceof JSONObject || value instanceof JSONArray ? def : String.valueOf(value);
	}

	private boolean getBoolean(String path, boolean def) {
		// Goes through the string form, so a default of true is passed as "true"; a value such as
		// "yes" gives false.
		return Boolean.parseBoolean(getString(path, String.valueOf(def)));
	}

	// 한 개면 문자열, 여러 개면 배열로 읽힌다
	private String[] getStrings(String path) {
		Object value = XMLUtils.get(g_morpheus_appmanifest, path);
		if (value == null) {
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				list.add(((JSONArray) value).optString(i));
			}
		} else {
			list.add(String.valueOf(value));
		}
		return list.toArray(new String[0]);
	}

	public HashMap<String, Object> getSelectedNetInfo(String server) {
		// Gives null before processAppInit has run or when the server name is not in the table.
		return netConnInfos == null ? null : netConnInfos.get(server);
	}

	public String getBackParameter() {
		return backParameter;
	}

	public void setBackParameter(String params) {
		// null becomes "", so getBackParameter never returns null.
		backParameter = params == null ? "" : params;
	}

	public Controller getController() {
		return Controller.getInstance();
	}

	public String getExternalFilesDir() {
		return getExternalFilesDir(applicationContext);
	}

	public String getExternalFilesDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir == null ? getInternalFileDir(context) : dir.getAbsolutePath();
	}

	public String getInternalFilesDir() {
		return getInternalFileDir(applicationContext);
	}

	public String getInternalFileDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public String getHardWareAccelerated() {
		return hardwareAccelerated;
	}

	public boolean getIsKeepKeyboardEditText() {
		return keepKeyboardEditText;
	}

	public String getOpenSSLHostName() {
		return openSSLHostName;
	}

	public boolean isOpenSSLHostName(String host) {
		if (host == null || openSSLHostName == null) {
			return false;
		}
		// The setting is a comma-separated list matched after trimming and ignoring case, so a
		// setting of "a.com, B.com" matches host "b.com".
		for (String name : openSSLHostName.split(",")) {
			if (host.equalsIgnoreCase(name.trim())) {
				return true;
			}
		}
		return false;
	}

	public byte[] getTTFMemroy(String uri) {
		// Gives null when no bytes have been stored for the URI.
		return ttfMemory.get(uri);
	}

	public void putTTFMemroy(String uri, byte[] data) {
		ttfMemory.put(uri, data);
	}

	public boolean isPowerSaveMode() {
		return powerSaveMode;
	}

	/**
	 * 임시 파일 폴더를 지운다.
	 */
	public void removeTempData(Context context, String dir) {
		FileIoUtil.removeFile(dir);
	}

	/**
	 * 페이지가 읽는 wni/wnInterface.js (assets 의 스크립트를 한 번 읽어 메모리에 둔다)
	 */
	public String getWJavascriptString() {
		// Loaded on first use and reused after that; a failed read returns "" and leaves the cache
		// empty, so the next call tries again. applicationContext must be set first.
		if (wJavascript == null) {
			try {
				wJavascript = new String(AppManifestManager.getBytesFromInputstream(applicationContext.getAssets().open(WNINTERFACE_JS_PATH)), "UTF-8");
			} catch (Exception e) {
				PLog.printTrace(e);
				return "";
			}
		}
		return wJavascript;
	}
}
