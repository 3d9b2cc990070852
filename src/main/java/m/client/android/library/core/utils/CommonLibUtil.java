package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.http.EasyX509TrustManager;

/**
 * 라이브러리 공통 유틸 (변수/저장소/설정, 리소스, 화면 전환 타입, 미디어 경로, 네트워크)
 */
public class CommonLibUtil
{
	private static final String CLASS_TAG = "CommonLibUtil";

	/** 화면 이동 방식 : 새 화면 */
	public static final int ACTION_TYPE_NEW_SCR = 0;

	/** 화면 전환 애니메이션 */
	public static final int ANIMATION_TYPE_NONE = 0;
	public static final int ANIMATION_TYPE_DEFAULT = 1;
	public static final int ANIMATION_TYPE_SLIDE_LEFT = 2;
	public static final int ANIMATION_TYPE_SLIDE_RIGHT = 3;

	/** 화면 방향 */
	public static final int ORIENTATION_TYPE_DEFAULT = 0;
	public static final int ORIENTATION_TYPE_PORT = 1;
	public static final int ORIENTATION_TYPE_LAND = 2;

	// 저장소(Storage)와 설정(Config)은 같은 파일을 쓴다 (CF_* 값을 getVariableFromStorage 로 읽을 수 있도록)
	private static final String PREF_STORAGE = "mcore_storage";
	// 사용자 설정
	private static final String PREF_USER_CONFIG = "mcore_user_config";

	// 세션 쿠키 이름을 바꿀 때 쓰는 저장소 키와 기본값
	private static final String KEY_SESSION_KEY = "KEY_SESSION_KEY";
	private static final String DEFAULT_SESSION_KEY = "JSESSIONID";

	// 메모리 변수 (JS 와 공유)
	private static final Map<String, String> g_variables = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * 결과 화면 갱신(리소스 업데이트) 콜백
	 */
	public interface ResourceApdateCallBack
	{
		void cbUpdateResourceFilesOnProgress(int allCount, int updateCount, int fileSize, int fileIndex);

		void cbUpdateResourceFiles(String status, String appInfoJson);
	}

	/*
	 * 리소스
	 */

	/**
	 * 이름으로 문자열 리소스를 가져온다. 없으면 "".
	 */
	public static String getResourceString(Context context, String name)
	{
		return getResourceString(context, name, "");
	}

	/**
	 * 이름으로 문자열 리소스를 가져온다. 없으면 def.
	 */
	public static String getResourceString(Context context, String name, String def)
	{
		if (context == null || TextUtils.isEmpty(name))
		{
			return def;
		}
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		if (id == 0)
		{
			return def;
		}
		return context.getString(id);
	}

	/*
	 * 화면 이동 / 애니메이션 / 방향
	 */

	/**
	 * 화면 이동 방식 문자열을 값으로 바꾼다 ("NEW_SCR", null → 새 화면).
	 */
	public static int getActionType(String actionType)
	{
		return ACTION_TYPE_NEW_SCR;
	}

	/**
	 * 애니메이션 문자열을 값으로 바꾼다 ("SLIDE_LEFT", "SLIDE_RIGHT", "NONE", 그 외/null → DEFAULT).
	 */
	public static int getAnimationType(String animationType)
	{
		if (animationType == null)
		{
			return ANIMATION_TYPE_DEFAULT;
		}
		String type = animationType.trim().toUpperCase(Locale.US);
		if ("SLIDE_LEFT".equals(type))
		{
			return ANIMATION_TYPE_SLIDE_LEFT;
		}
		else if ("SLIDE_RIGHT".equals(type))
		{
			return ANIMATION_TYPE_SLIDE_RIGHT;
		}
		else if ("NONE".equals(type))
		{
			return ANIMATION_TYPE_NONE;
		}
		return ANIMATION_TYPE_DEFAULT;
	}

	/**
	 * 방향 문자열을 값으로 바꾼다 ("PORT", "LAND", 그 외/null → DEFAULT).
	 */
	public static int getOrientation(String orientation)
	{
		if (orientation == null)
		{
			return ORIENTATION_TYPE_DEFAULT;
		}
		String type = orientation.trim().toUpperCase(Locale.US);
		if ("PORT".equals(type))
		{
			return ORIENTATION_TYPE_PORT;
		}
		else if ("LAND".equals(type))
		{
			return ORIENTATION_TYPE_LAND;
		}
		return ORIENTATION_TYPE_DEFAULT;
	}

	/**
	 * 화면 방향을 설정한다. PORT: 세로 고정, LAND: 가로 고정, 그 외: 지정 안 함.
	 */
	public static void setOrientation(Activity activity, String orientation)
	{
		switch (getOrientation(orientation))
		{
			case ORIENTATION_TYPE_PORT:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case ORIENTATION_TYPE_LAND:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			default:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}

	/**
	 * 화면 이동 직후 전환 애니메이션을 적용한다.
	 * animation 이 있으면 그 종류에 맞는 애니메이션을 (DEFAULT 는 시스템 기본 그대로),
	 * 없으면 enterAnim/exitAnim 리소스를 적용한다 (0, 0 = 애니메이션 없음).
	 */
	public static void setDefaultTabAnimation(int enterAnim, int exitAnim, String animation, Activity activity)
	{
		if (activity == null)
		{
			return;
		}
		if (TextUtils.isEmpty(animation))
		{
			activity.overridePendingTransition(enterAnim, exitAnim);
			return;
		}
		switch (getAnimationType(animation))
		{
			case ANIMATION_TYPE_NONE:
				activity.overridePendingTransition(0, 0);
				break;
			case ANIMATION_TYPE_SLIDE_RIGHT:
				activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				break;
			case ANIMATION_TYPE_SLIDE_LEFT:
				// 플랫폼에는 오른쪽에서 들어오는 슬라이드가 없으므로 페이드로 대신한다
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
			default:
				break;
		}
	}

	/*
	 * 메모리 변수
	 */

	/**
	 * 메모리 변수 값. 없으면 "".
	 */
	public static String getVariable(String key)
	{
		String value = g_variables.get(key);
		return value == null ? "" : value;
	}

	/**
	 * 메모리 변수 값. isStorage 가 true 이면 메모리에 없을 때 저장소 값을 읽는다.
	 */
	public static String getVariable(String key, boolean isStorage)
	{
		String value = getVariable(key);
		if (isStorage && TextUtils.isEmpty(value))
		{
			value = getVariableFromStorage(key, null);
		}
		return value;
	}

	public static void setVariable(String key, String value)
	{
		g_variables.put(key, value);
	}

	/**
	 * 메모리 변수 설정. isStorage 가 true 이면 저장소에도 보관한다 (세션 쿠키 등 앱 재시작 후에도 필요한 값).
	 */
	public static void setVariable(String key, String value, boolean isStorage)
	{
		setVariable(key, value);
		if (isStorage)
		{
			setVariableToStorage(key, value, null);
		}
	}

	/*
	 * 저장소 / 사용자 설정 / 설정 (SharedPreferences)
	 */

	/**
	 * 저장소 값. 없으면 "".
	 */
	public static String getVariableFromStorage(String key, Context context)
	{
		return getPreference(PREF_STORAGE, key, context);
	}

	public static void setVariableToStorage(String key, String value, Context context)
	{
		putPreference(PREF_STORAGE, key, value, context);
	}

	/**
	 * 사용자 설정 값. 없으면 "".
	 */
	public static String getUserConfigInfomation(String key, Context context)
	{
		return getPreference(PREF_USER_CONFIG, key, context);
	}

	public static void setUserConfigInfomation(String key, String value, Context context)
	{
		putPreference(PREF_USER_CONFIG, key, value, context);
	}

	/**
	 * 설정 값(CF_*)을 저장한다. 저장소와 같은 파일이므로 getVariableFromStorage 로 읽는다.
	 */
	public static void setConfigInfomation(String key, String value, Context context)
	{
		putPreference(PREF_STORAGE, key, value, context);
	}

	private static SharedPreferences getPreferences(String name, Context context)
	{
		if (context == null)
		{
			context = CommonLibHandler.getInstance().getApplicationContext();
		}
		if (context == null)
		{
			PLog.e(CLASS_TAG, "no context for preferences [" + name + "]");
			return null;
		}
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static String getPreference(String name, String key, Context context)
	{
		SharedPreferences prefs = getPreferences(name, context);
		if (prefs == null || key == null)
		{
			return "";
		}
		return prefs.getString(key, "");
	}

	private static void putPreference(String name, String key, String value, Context context)
	{
		SharedPreferences prefs = getPreferences(name, context);
		if (prefs == null || key == null)
		{
			return;
		}
		if (value == null)
		{
			prefs.edit().remove(key).apply();
		}
		else
		{
			prefs.edit().putString(key, value).apply();
		}
	}

	/**
	 * 세션 쿠키 이름 (저장소 KEY_SESSION_KEY, 기본 JSESSIONID)
	 */
	public static String getSessionKey(Context context)
	{
		String key = getVariableFromStorage(KEY_SESSION_KEY, context);
		return TextUtils.isEmpty(key) ? DEFAULT_SESSION_KEY : key;
	}

	/*
	 * 경로
	 */

	// 앱 파일을 가리키는 별칭 스킴 (IOUtils.getRealPath 가 실제 경로로 바꾼다)
	private static final String[] LOCAL_ALIAS_SCHEMES = { "local://", "doc://", "ext://", "media://" };

	/**
	 * 로컬 경로 여부 : file://, android_asset, 절대 경로, 앱 별칭(local/doc/ext/media://),
	 * 스킴 없는 상대 경로는 true, http(s):// 등 다른 스킴은 false.
	 */
	public static boolean isLocalSchema(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			return false;
		}
		String strPath = path.trim();
		if (strPath.startsWith("file://") || strPath.contains("android_asset") || strPath.startsWith("/"))
		{
			return true;
		}
		for (String scheme : LOCAL_ALIAS_SCHEMES)
		{
			if (strPath.startsWith(scheme))
			{
				return true;
			}
		}
		// "scheme:" 으로 시작하면 로컬이 아니다 (http:, https:, content:, javascript: ...)
		return !strPath.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*");
	}

	/**
	 * 미디어 저장 경로 (미디어 폴더 + dir + name). 파일이 있으면 번호를 붙인다.
	 * 번호는 사진촬영(PHOTO)과 녹취(VOICE)에만 붙인다.
	 *
	 * @param dir  미디어 폴더 아래 디렉토리 (예: "/", "/photo/")
	 * @param type PHOTO | MOVIE | VOICE
	 * @param name 파일명 (확장자가 없으면 종류별 기본 확장자)
	 * @return 전체 경로
	 */
	public static String getNameWithNumber(String dir, String type, String name)
	{
		boolean numbering = "PHOTO".equals(type) || "VOICE".equals(type);
		return makeMediaFilePath(dir, type, name, numbering);
	}

	/**
	 * overwrite 가 Y 이면 그대로, 아니면 파일이 있을 때 번호를 붙인다. 값이 없으면 3 인자와 같다.
	 */
	public static String getNameWithNumber(String dir, String type, String name, String overwrite)
	{
		if (TextUtils.isEmpty(overwrite))
		{
			return getNameWithNumber(dir, type, name);
		}
		return makeMediaFilePath(dir, type, name, !isYes(overwrite));
	}

	/**
	 * 앨범(공용 Pictures/<앱이름>/) 파일 경로. overwrite 가 Y 가 아니면 번호를 붙인다.
	 */
	public static String getMeidaPath(String name, String ext, String overwrite)
	{
		StringBuffer sb = new StringBuffer(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
		sb.append("/");
		String appName = CommonLibHandler.getInstance().g_strAppName;
		if (!TextUtils.isEmpty(appName))
		{
			sb.append(appName).append("/");
		}
		createDir(sb.toString());

		if (TextUtils.isEmpty(name))
		{
			name = newFileName();
		}
		if (ext == null)
		{
			ext = "";
		}
		else if (ext.length() > 0 && !ext.startsWith("."))
		{
			ext = "." + ext;
		}
		sb.append(name).append(ext);

		String fullPath = sb.toString();
		if (!isYes(overwrite) && fullPath.lastIndexOf(".") > fullPath.lastIndexOf("/"))
		{
			fullPath = appendSuffixName(fullPath, 0);
		}
		return fullPath;
	}

	private static String makeMediaFilePath(String dir, String type, String name, boolean numbering)
	{
		CommonLibHandler handler = CommonLibHandler.getInstance();
		String baseDir;
		String defExt;
		if ("MOVIE".equals(type) || "VIDEO".equals(type))
		{
			baseDir = handler.g_strVideoForNative;
			defExt = ".mp4";
		}
		else if ("VOICE".equals(type) || "AUDIO".equals(type))
		{
			baseDir = handler.g_strRecForNative;
			defExt = ".m4a";
		}
		else
		{
			baseDir = handler.g_strPhotoForNative;
			defExt = ".jpg";
		}

		// 별칭 경로(doc://, ext:// ...)는 그 실제 위치를, 그 외는 미디어 폴더 아래를 쓴다
		if (dir != null && dir.contains("://"))
		{
			baseDir = IOUtils.getRealPath(handler.getApplicationContext(), dir);
			dir = null;
		}

		StringBuffer sb = new StringBuffer(baseDir == null ? "" : baseDir);
		if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '/')
		{
			sb.append("/");
		}
		if (!TextUtils.isEmpty(dir))
		{
			String strDir = dir.startsWith("/") ? dir.substring(1) : dir;
			if (strDir.length() > 0)
			{
				sb.append(strDir);
				if (!strDir.endsWith("/"))
				{
					sb.append("/");
				}
			}
		}
		createDir(sb.toString());

		if (TextUtils.isEmpty(name))
		{
			name = newFileName();
		}
		sb.append(name);
		if (name.lastIndexOf(".") <= name.lastIndexOf("/"))
		{
			sb.append(defExt);
		}

		String fullPath = sb.toString();
		if (numbering)
		{
			// 파일명에 번호 붙이기 (WNInterfaceMedia 와 같은 규칙)
			fullPath = appendSuffixName(fullPath, 0);
		}
		PLog.d(CLASS_TAG, "getNameWithNumber [" + fullPath + "]");
		return fullPath;
	}

	private static boolean isYes(String value)
	{
		return value != null && ("Y".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value) || "TRUE".equalsIgnoreCase(value));
	}

	// 이름이 없을 때 쓰는 파일명 (시각)
	private static String newFileName()
	{
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * 디렉토리를 만든다 (상위 포함).
	 */
	public static void createDir(String path)
	{
		if (TextUtils.isEmpty(path))
		{
			return;
		}
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs())
		{
			PLog.e(CLASS_TAG, "createDir failed [" + path + "]");
		}
	}

	/*
	 * 네트워크
	 */

	/**
	 * 네트워크 사용 가능 여부
	 */
	public static boolean isAvailableNetwork()
	{
		Context context = CommonLibHandler.getInstance().getApplicationContext();
		if (context == null)
		{
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
		{
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * scheme 에 맞는 SocketFactory. https 는 isEasyTrust 가 true 이면 EasyX509TrustManager
	 * (자체 인증서 설정을 따름)를, 아니면 기본 SSLSocketFactory 를 쓴다. http 는 plain.
	 */
	public static SocketFactory getSocketFactory(String scheme, boolean isEasyTrust)
	{
		if (!"https".equalsIgnoreCase(scheme))
		{
			return PlainSocketFactory.getSocketFactory();
		}
		if (isEasyTrust)
		{
			try
			{
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
				return newSSLSocketFactory(sslContext);
			}
			catch (Exception e)
			{
				PLog.printTrace(e);
			}
		}
		return SSLSocketFactory.getSocketFactory();
	}

	// 플랫폼 내장 org.apache.http 와 httpclient 4.5 의 생성자가 달라서 있는 쪽을 쓴다
	private static SSLSocketFactory newSSLSocketFactory(SSLContext sslContext) throws Exception
	{
		try
		{
			return SSLSocketFactory.class.getConstructor(SSLContext.class).newInstance(sslContext);
		}
		catch (NoSuchMethodException e)
		{
			return SSLSocketFactory.class.getConstructor(javax.net.ssl.SSLSocketFactory.class).newInstance(sslContext.getSocketFactory());
		}
	}

	/**
	 * 파일명에 번호 붙이기, 사진촬영과 녹취 까지만 파일명에 번호 붙이기
	 * 
	 * @param fullPath
	 * @param number
	 * @return String
	 */
	public static String appendSuffixName(String fullPath, int number) {
		if (new File(fullPath).exists()) {
			String strNumber = "_" + number;
			String baseName = fullPath.substring(0, fullPath.lastIndexOf("."));
			String extension = fullPath.substring(fullPath.lastIndexOf("."));
			int fileSeq = 1;

			if (fullPath.lastIndexOf("_") != -1 && !baseName.endsWith("_")) {
				try {
					fileSeq = Integer.parseInt(fullPath.substring(fullPath.lastIndexOf("_") + 1, fullPath.lastIndexOf(extension)));
					fileSeq = fileSeq + 1;
					strNumber = baseName.substring(0, baseName.lastIndexOf("_")) + "_" + fileSeq + extension;
				} catch (NumberFormatException e) {
					return appendSuffixName(baseName + strNumber + extension, fileSeq + 1);
				}
			} else {
				strNumber = baseName + strNumber + extension;
			}
			return appendSuffixName(strNumber, fileSeq + 1);
		}
		return fullPath;
	}
}
