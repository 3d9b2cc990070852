package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 파일, Asset 입출력과 경로 별칭(alias) 변환
 *
 * 별칭 경로 : doc://상대경로 (앱 내부 files), ext://상대경로 (앱 외부 files), media://상대경로 (외부 미디어 폴더)
 * 웹 리소스 : res/..., /res/... (g_strHTMLDirForWeb 위치 : 릴리즈는 files/res, 개발모드는 assets/res)
 * 그 외 상대경로(슬래시 없이 시작)는 앱 내부 files 기준, 절대경로는 그대로 사용
 */
public class IOUtils {
	private static final String TAG = "IOUtils";

	/** Asset 리소스 접두어 */
	private static final String ASSET_SCHEME = "file:///android_asset";

	private static final String SCHEME_DOC = "doc";
	private static final String SCHEME_EXT = "ext";
	private static final String SCHEME_MEDIA = "media";

	private static final String SCHEME_SEPARATOR = "://";

	private static final String DATE_FORMAT = "yyyyMMddHHmmss";

	/**
	 * 파일 내용을 byte 배열로 읽는다.
	 *
	 * @return 파일이 없거나 읽지 못하면 null
	 */
	public static byte[] getBytesFromFile(String path) {
		InputStream is = getStreamFromFile(path);
		if (is == null) {
			return null;
		}
		return AppManifestManager.getBytesFromInputstream(is);
	}

	/**
	 * Asset 파일 내용을 byte 배열로 읽는다.
	 *
	 * @return Asset 이 없으면 null
	 */
	public static byte[] getBytesFromAsset(Context context, String path) {
		InputStream is = getStreamFromAsset(context, path);
		if (is == null) {
			return null;
		}
		return AppManifestManager.getBytesFromInputstream(is);
	}

	/**
	 * Asset 파일 스트림 (file:///android_asset/ 접두어, 앞 슬래시 허용)
	 *
	 * @return Asset 이 없으면 null
	 */
	public static InputStream getStreamFromAsset(Context context, String path) {
		if (path == null) {
			return null;
		}
		try {
			return context.getAssets().open(toAssetPath(path));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 파일 스트림
	 *
	 * @return 파일이 없으면 null
	 */
	public static InputStream getStreamFromFile(String path) {
		if (path == null) {
			return null;
		}
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			PLog.e(TAG, "getStreamFromFile : " + e.toString());
			return null;
		}
	}

	/**
	 * 별칭/상대 경로를 실제 경로로 바꾼다.
	 * Asset 리소스는 file:///android_asset/... 형태로 돌려준다.
	 */
	public static String getRealPath(Context context, String path) {
		if (TextUtils.isEmpty(path) || isAssetResource(path)) {
			return path;
		}

		int idx = path.indexOf(SCHEME_SEPARATOR);
		if (idx > 0) {
			String scheme = path.substring(0, idx);
			String rest = path.substring(idx + SCHEME_SEPARATOR.length());

			if ("file".equals(scheme) || "local".equals(scheme)) {
				// file:///data/... → /data/... , file:///res/... → 웹 리소스 위치
				path = rest;
				if (isAssetResource(path)) {
					return path;
				}
			} else {
				String root = getSchemeRoot(scheme);
				if (root == null) {
					// http:// 등 로컬 경로가 아니면 그대로
					return path;
				}
				return joinPath(root, rest);
			}
		}

		// 웹 리소스
		if (path.startsWith("/res/") || path.startsWith("res/")) {
			return getResDir() + path.substring(path.indexOf("res/") + 4);
		}

		// 앱 내부 files 기준 상대 경로
		if (!path.startsWith("/")) {
			return joinPath(CommonLibHandler.getInstance().getInternalFileDir(context), path);
		}

		return path;
	}

	/**
	 * 전체 경로에서 별칭 기준 상대 경로("/"로 시작)를 돌려준다. 별칭 영역이 아니면 그대로.
	 */
	public static String getRelativePathFromFullpath(String fullPath) {
		if (TextUtils.isEmpty(fullPath)) {
			return fullPath;
		}
		if (isAssetResource(fullPath)) {
			return fullPath.substring(ASSET_SCHEME.length());
		}
		for (String scheme : new String[] { SCHEME_MEDIA, SCHEME_EXT, SCHEME_DOC }) {
			String root = getMatchedRoot(getSchemeRoot(scheme), fullPath);
			if (root != null) {
				String rel = fullPath.substring(root.length());
				return rel.startsWith("/") ? rel : "/" + rel;
			}
		}
		return fullPath;
	}

	/**
	 * 전체 경로가 속한 별칭 이름(doc, ext, media)을 돌려준다. 별칭 영역이 아니면 "".
	 */
	public static String getSchemeFromFullpath(String fullPath) {
		if (TextUtils.isEmpty(fullPath)) {
			return "";
		}
		for (String scheme : new String[] { SCHEME_MEDIA, SCHEME_EXT, SCHEME_DOC }) {
			if (getMatchedRoot(getSchemeRoot(scheme), fullPath) != null) {
				return scheme;
			}
		}
		return "";
	}

	/**
	 * Asset 리소스 경로인지 확인
	 */
	public static boolean isAssetResource(String path) {
		return path != null && (path.startsWith(ASSET_SCHEME) || path.startsWith("/android_asset/"));
	}

	/**
	 * 디렉토리이면 하위 이름 목록, 파일이면 null
	 */
	public static String[] isDirectory(String path) {
		File file = new File(path);
		if (file.isDirectory()) {
			return file.list();
		}
		return null;
	}

	/**
	 * Asset 디렉토리이면 하위 이름 목록, 파일이면 null
	 */
	public static String[] isDirectoryForAsset(Context context, String path) {
		try {
			String[] list = context.getAssets().list(toAssetPath(path));
			if (list != null && list.length > 0) {
				return list;
			}
		} catch (IOException e) {
			PLog.e(TAG, "isDirectoryForAsset : " + e.toString());
		}
		return null;
	}

	/**
	 * 파일 또는 디렉토리 전체 크기
	 */
	public static long getTotalFileSize(String path) {
		File file = new File(path);
		if (!file.isDirectory()) {
			return file.length();
		}
		long total = 0;
		String[] list = file.list();
		if (list != null) {
			for (String name : list) {
				total += getTotalFileSize(path + File.separator + name);
			}
		}
		return total;
	}

	/**
	 * Asset 파일 또는 디렉토리 전체 크기
	 */
	public static long getTotalFileSizeForAsset(Context context, String path) {
		String[] list = isDirectoryForAsset(context, path);
		if (list == null) {
			return getAssetSize(context.getAssets(), toAssetPath(path));
		}
		long total = 0;
		for (String name : list) {
			total += getTotalFileSizeForAsset(context, path + File.separator + name);
		}
		return total;
	}

	/**
	 * media:// 별칭 경로인지 확인
	 */
	public static boolean isMediaLink(String path) {
		return path != null && path.startsWith(SCHEME_MEDIA + SCHEME_SEPARATOR);
	}

	/**
	 * 미디어 폴더 경로인지 확인 (/media/... 상대 경로 또는 미디어 폴더의 전체 경로)
	 */
	public static boolean isMediaPath(String path) {
		if (path == null) {
			return false;
		}
		return path.startsWith("/media/") || getMatchedRoot(getSchemeRoot(SCHEME_MEDIA), path) != null;
	}

	/**
	 * ext:// 별칭 경로인지 확인
	 */
	public static boolean isExtLink(String path) {
		return path != null && path.startsWith(SCHEME_EXT + SCHEME_SEPARATOR);
	}

	/**
	 * Asset 파일 정보(JSON) : created, updated, path, alias, source, name, size
	 */
	public static String getAssetFileInfo(Context context, String path) {
		JSONObject json = new JSONObject();
		String assetPath = toAssetPath(path);
		try {
			// Asset 은 앱 설치/갱신 시각을 날짜로 사용
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			json.put("created", format.format(new Date(info.firstInstallTime)));
			json.put("updated", format.format(new Date(info.lastUpdateTime)));
		} catch (Exception e) {
			PLog.e(TAG, "getAssetFileInfo : " + e.toString());
		}
		try {
			json.put("path", "/" + assetPath);
			json.put("alias", "");
			json.put("source", path);
			json.put("name", assetPath.substring(assetPath.lastIndexOf("/") + 1));
			json.put("size", getAssetSize(context.getAssets(), assetPath));
		} catch (JSONException e) {
			PLog.e(TAG, "getAssetFileInfo : " + e.toString());
		}
		return json.toString();
	}

	/**
	 * 파일 정보(JSON) : created, updated, path, alias, source, name, size
	 */
	public static String getFileInfo(String path) {
		JSONObject json = new JSONObject();
		File file = new File(path);
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		String modified = format.format(new Date(file.lastModified()));
		try {
			json.put("created", modified);
			json.put("updated", modified);
			json.put("path", getRelativePathFromFullpath(path));
			json.put("alias", getSchemeFromFullpath(path));
			json.put("source", path);
			json.put("name", file.getName());
			json.put("size", file.length());
		} catch (JSONException e) {
			PLog.e(TAG, "getFileInfo : " + e.toString());
		}
		return json.toString();
	}

	/**
	 * "xxx://" 접두어를 제거한다.
	 */
	public static String removeSCHEME(String path) {
		if (path == null) {
			return null;
		}
		int idx = path.indexOf(SCHEME_SEPARATOR);
		if (idx < 0) {
			return path;
		}
		return path.substring(idx + SCHEME_SEPARATOR.length());
	}

	// 별칭 → 실제 폴더 (끝 "/" 없음)
	private static String getSchemeRoot(String scheme) {
		CommonLibHandler handler = CommonLibHandler.getInstance();
		if (SCHEME_DOC.equals(scheme)) {
			return handler.getInternalFilesDir();
		} else if (SCHEME_EXT.equals(scheme)) {
			return handler.getExternalFilesDir();
		} else if (SCHEME_MEDIA.equals(scheme)) {
			return handler.getExternalFilesDir() + "/media";
		}
		return null;
	}

	// 웹 리소스 폴더 (끝 "/" 포함) : g_strHTMLDirForWeb 기준
	private static String getResDir() {
		String htmlDir = CommonLibHandler.getInstance().g_strHTMLDirForWeb;
		if (isAssetResource(htmlDir)) {
			return htmlDir;
		}
		return htmlDir.replace("file:///", "");
	}

	// fullPath 가 root 아래이면 fullPath 쪽 root 문자열(절대 또는 canonical)을 돌려준다.
	private static String getMatchedRoot(String root, String fullPath) {
		if (root == null) {
			return null;
		}
		if (isUnder(root, fullPath)) {
			return root;
		}
		try {
			String canonical = new File(root).getCanonicalPath();
			if (isUnder(canonical, fullPath)) {
				return canonical;
			}
		} catch (IOException e) {
			// canonical 경로를 구하지 못하면 절대경로만 비교
		}
		return null;
	}

	private static boolean isUnder(String root, String fullPath) {
		return fullPath.equals(root) || fullPath.startsWith(root + "/");
	}

	private static String joinPath(String root, String rest) {
		while (rest.startsWith("/")) {
			rest = rest.substring(1);
		}
		return rest.length() == 0 ? root : root + "/" + rest;
	}

	// Asset 매니저용 경로 (접두어, 앞 슬래시 제거)
	private static String toAssetPath(String path) {
		if (path.startsWith(ASSET_SCHEME)) {
			path = path.substring(ASSET_SCHEME.length());
		} else if (path.startsWith("/android_asset/")) {
			path = path.substring("/android_asset".length());
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private static long getAssetSize(AssetManager assets, String assetPath) {
		InputStream is = null;
		long size = 0;
		try {
			is = assets.open(assetPath);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				size += read;
			}
		} catch (IOException e) {
			PLog.e(TAG, "getAssetSize : " + e.toString());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return size;
	}
}
