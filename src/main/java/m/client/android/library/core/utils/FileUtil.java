package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import m.client.android.library.core.common.Parameters;

/**
 * 파일 존재 확인, content Uri, Asset 설정 파일 읽기
 */
public class FileUtil {
	private static final String TAG = "FileUtil";

	/** FileProvider authority 접미어 : <패키지명>.fileprovider */
	private static final String PROVIDER_AUTHORITY_SUFFIX = ".fileprovider";

	/**
	 * 다른 앱/MediaStore 에 넘길 content Uri (FileProvider)
	 *
	 * @param path 파일 전체 경로 (file:// 허용)
	 */
	public static Uri getUri(Context context, String path) {
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		return FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_AUTHORITY_SUFFIX, new File(path));
	}

	/**
	 * 파일 존재 여부
	 */
	public static boolean isExistFile(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Asset 파일 존재 여부 (열리면 있음)
	 */
	public static boolean isExistAssetsFile(Context context, String path) {
		InputStream is = IOUtils.getStreamFromAsset(context, path);
		if (is == null) {
			return false;
		}
		try {
			is.close();
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Asset 파일의 key=value 줄들을 Parameters 로 읽는다.
	 */
	public static Parameters readFileByLineFromAsset(Context context, String path) {
		Parameters params = new Parameters();
		InputStream is = IOUtils.getStreamFromAsset(context, path);
		if (is == null) {
			PLog.e(TAG, "readFileByLineFromAsset : not found " + path);
			return params;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int idx = line.indexOf('=');
				if (idx <= 0) {
					continue;
				}
				params.putParam(line.substring(0, idx), line.substring(idx + 1).trim());
			}
		} catch (IOException e) {
			PLog.e(TAG, "readFileByLineFromAsset : " + e.toString());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				} else {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return params;
	}
}
