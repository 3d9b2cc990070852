package m.client.android.library.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.webkit.MimeTypeMap;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 공통 유틸 (경로, 리소스, 이미지, JS/JSON 문자열, 시간, MimeType)
 */
public class Utils
{
	private static final String CLASS_TAG = "Utils";

	/**
	 * 페이지 경로를 정리한다. "." 과 ".." 구간을 풀고 나머지(스킴, 슬래시 수, 쿼리)는 그대로 둔다.
	 * 예: "file:///android_asset/res/www/html/sub/../main.html" → "file:///android_asset/res/www/html/main.html"
	 *
	 * @param strPath
	 * @return 정리된 경로
	 */
	public static String makePath(String strPath)
	{
		if (strPath == null)
		{
			return null;
		}

		// 쿼리, 앵커는 따로 떼어 둔다
		String suffix = "";
		int idx = indexOfAny(strPath, '?', '#');
		if (idx >= 0)
		{
			suffix = strPath.substring(idx);
			strPath = strPath.substring(0, idx);
		}

		if (!strPath.contains("./"))
		{
			return strPath + suffix;
		}

		// 스킴("file:///" 등)은 그대로 둔다
		String prefix = "";
		int schemeEnd = strPath.indexOf("://");
		if (schemeEnd > 0)
		{
			int end = schemeEnd + 3;
			while (end < strPath.length() && strPath.charAt(end) == '/')
			{
				end++;
			}
			prefix = strPath.substring(0, end);
			strPath = strPath.substring(end);
		}
		else
		{
			int end = 0;
			while (end < strPath.length() && strPath.charAt(end) == '/')
			{
				end++;
			}
			prefix = strPath.substring(0, end);
			strPath = strPath.substring(end);
		}

		String[] segments = strPath.split("/", -1);
		List<String> result = new ArrayList<String>();
		for (String segment : segments)
		{
			if (".".equals(segment))
			{
				continue;
			}
			if ("..".equals(segment))
			{
				if (result.size() > 0 && !"..".equals(result.get(result.size() - 1)))
				{
					result.remove(result.size() - 1);
				}
				else if (prefix.length() == 0)
				{
					// 상대 경로의 앞쪽 ".." 는 남긴다
					result.add(segment);
				}
				continue;
			}
			result.add(segment);
		}

		return prefix + TextUtils.join("/", result) + suffix;
	}

	private static int indexOfAny(String str, char a, char b)
	{
		int ia = str.indexOf(a);
		int ib = str.indexOf(b);
		if (ia < 0)
		{
			return ib;
		}
		if (ib < 0)
		{
			return ia;
		}
		return Math.min(ia, ib);
	}

	/**
	 * 앱의 BuildConfig 필드 값 (&lt;package&gt;.BuildConfig). 없으면 null.
	 */
	public static Object getBuildConfigValue(Context context, String fieldName)
	{
		try
		{
			Class<?> clazz = Class.forName(context.getPackageName() + ".BuildConfig");
			Field field = clazz.getField(fieldName);
			return field.get(null);
		}
		catch (Exception e)
		{
			// Logger 가 이 값을 읽으므로 여기서는 로그를 남기지 않는다
		}
		return null;
	}

	/**
	 * 다이얼로그 테마가 적용된 Context
	 */
	public static Context getTheme(Context context)
	{
		return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}

	/**
	 * 이름으로 리소스 ID 를 얻는다 (없으면 0).
	 *
	 * @param context
	 * @param type   "string", "layout", "id", ...
	 * @param name
	 */
	public static int getDynamicID(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * 이미지 EXIF 방향을 각도로 (0, 90, 180, 270)
	 */
	public static int getImageExifOrientation(String path)
	{
		int degree = 0;
		try
		{
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				default:
					degree = 0;
					break;
			}
		}
		catch (Exception e)
		{
			PLog.printTrace(e);
		}
		return degree;
	}

	/**
	 * JS 문자열 리터럴 안에 넣을 수 있도록 escape 한다.
	 */
	public static String toJS(String str)
	{
		if (str == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length() + 16);
		for (int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			switch (ch)
			{
				case '\\':
					sb.append("\\\\");
					break;
				case '\'':
					sb.append("\\'");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\u2028':
					sb.append("\\u2028");
					break;
				case '\u2029':
					sb.append("\\u2029");
					break;
				default:
					sb.append(ch);
					break;
			}
		}
		return sb.toString();
	}

	/**
	 * 문자열로 한 번 더 감싸진 JSON ("\"{\\\"a\\\":1}\"") 을 일반 JSON 문자열로 바꾼다.
	 * 이미 일반 JSON 이면 그대로 돌려준다.
	 */
	public static String convertStandardJSONString(String strJson)
	{
		if (strJson == null)
		{
			return null;
		}
		String str = strJson.trim();
		try
		{
			// 문자열 리터럴이면 풀어낸다 (여러 번 감싼 경우까지)
			while (str.length() >= 2 && str.startsWith("\"") && str.endsWith("\""))
			{
				Object value = new JSONTokener(str).nextValue();
				if (!(value instanceof String))
				{
					break;
				}
				str = ((String) value).trim();
			}
		}
		catch (Exception e)
		{
			PLog.printTrace(e);
		}
		return str;
	}

	/**
	 * 파일명에 쓰는 현재 시각 (yyyyMMddHHmmssSSS)
	 */
	public static String getCurrentTime()
	{
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
	}

	/**
	 * JSON 값을 문자열로. 키가 없거나 null 이면 def.
	 */
	public static String getJsonObjectToString(JSONObject json, String key, String def)
	{
		if (json == null || key == null || !json.has(key) || json.isNull(key))
		{
			return def;
		}
		return json.optString(key, def);
	}

	/**
	 * Uri 의 MimeType. content:// 는 ContentResolver, 그 외는 확장자로 찾는다. 모르면 null.
	 */
	public static String getMimeType(Context context, Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		String mimeType = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
		{
			mimeType = context.getContentResolver().getType(uri);
		}
		if (TextUtils.isEmpty(mimeType))
		{
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (TextUtils.isEmpty(extension))
			{
				String path = uri.getPath();
				if (path != null && path.lastIndexOf(".") > path.lastIndexOf("/"))
				{
					extension = path.substring(path.lastIndexOf(".") + 1);
				}
			}
			if (!TextUtils.isEmpty(extension))
			{
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
			}
		}
		return mimeType;
	}
}
