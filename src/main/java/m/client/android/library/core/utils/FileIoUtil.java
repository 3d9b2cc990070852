package m.client.android.library.core.utils;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * 파일 읽기/쓰기/복사/삭제
 */
public class FileIoUtil {
	private static final String TAG = "FileIoUtil";

	/** 복호화한 리소스를 두는 내부 임시 폴더 (RemoveTempFileThread 가 비운다) */
	public static final String TEMP_DIR = "mcore_temp_file";

	/**
	 * 웹 리소스 경로를 서비스할 경로로 바꾼다.
	 * 평문 파일이 있으면 그대로 돌려주고, 암호화된 파일(.enc)만 있으면 복호화하여
	 * files/mcore_temp_file/ 아래에 만든 뒤 그 전체 경로를 돌려준다.
	 *
	 * @param path      요청 경로 (예: res/www/html/index.html)
	 * @param overwrite true 이면 이미 복호화한 파일이 있어도 다시 만든다
	 */
	public static String copyToInnerFile(Context context, String path, boolean overwrite) {
		if (path == null || path.length() == 0) {
			return path;
		}

		String realPath = IOUtils.getRealPath(context, path);
		boolean isAsset = IOUtils.isAssetResource(realPath);

		// 평문 리소스(파일 또는 Asset)가 있으면 그대로 사용
		if ((!isAsset && FileUtil.isExistFile(realPath)) || FileUtil.isExistAssetsFile(context, path)) {
			return path;
		}

		// 암호화 리소스 : 파일 → Asset 순
		InputStream encStream = isAsset ? null : IOUtils.getStreamFromFile(realPath + ".enc");
		if (encStream == null) {
			encStream = IOUtils.getStreamFromAsset(context, path + ".enc");
		}
		if (encStream == null) {
			return path;
		}

		String relPath = path;
		while (relPath.startsWith("/")) {
			relPath = relPath.substring(1);
		}
		File target = new File(CommonLibHandler.getInstance().getInternalFileDir(context) + File.separator + TEMP_DIR
				+ File.separator + relPath);

		try {
			if (target.exists() && !overwrite) {
				return target.getAbsolutePath();
			}
			byte[] decrypted = new AESUtil(context).decryptToBytes(encStream);
			writeFile(target.getAbsolutePath(), decrypted);
			PLog.i(TAG, "decrypted [" + path + "] -> [" + target.getAbsolutePath() + "]");
			return target.getAbsolutePath();
		} catch (Throwable e) {
			// 라이선스 키나 복호화 라이브러리가 없으면 원래 경로를 돌려준다
			PLog.e(TAG, "copyToInnerFile decrypt failed : " + path, e);
			return path;
		} finally {
			try {
				encStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * byte 배열을 파일로 쓴다. 상위 폴더가 없으면 만든다.
	 */
	public static void writeFile(String path, byte[] data) {
		OutputStream os = null;
		try {
			File file = new File(path);
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			os = new BufferedOutputStream(new FileOutputStream(file));
			if (data != null) {
				os.write(data);
			}
			os.flush();
		} catch (IOException e) {
			PLog.e(TAG, "writeFile : " + e.toString());
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 파일 전체를 읽는다.
	 */
	public static byte[] readFile(String path) throws IOException {
		InputStream is = IOUtils.getStreamFromFile(path);
		if (is == null) {
			throw new IOException("File not found : " + path);
		}
		return AppManifestManager.getBytesFromInputstream(is);
	}

	/**
	 * 파일 복사 (Asset 원본 허용)
	 *
	 * @param overwrite "YES" 이면 대상 파일이 있어도 덮어쓴다. 아니면 대상이 있을 때 복사하지 않는다.
	 */
	public static void copyFile(String src, String dst, String overwrite) throws IOException {
		File dstFile = new File(dst);
		if (dstFile.exists() && !"YES".equalsIgnoreCase(overwrite)) {
			PLog.i(TAG, "copyFile : " + dst + " is exist");
			return;
		}

		InputStream is;
		if (IOUtils.isAssetResource(src)) {
			is = IOUtils.getStreamFromAsset(CommonLibHandler.getInstance().getApplicationContext(), src);
		} else {
			is = IOUtils.getStreamFromFile(src);
		}
		if (is == null) {
			throw new IOException("File not found : " + src);
		}

		File parent = dstFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}

		OutputStream os = null;
		try {
			os = new BufferedOutputStream(new FileOutputStream(dstFile));
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.flush();
		} finally {
			is.close();
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * 파일 또는 폴더(하위 전체)를 지운다.
	 */
	public static void removeFile(String path) {
		if (path == null) {
			return;
		}
		deleteRecursive(new File(path));
	}

	private static void deleteRecursive(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteRecursive(child);
				}
			}
		}
		if (file.exists() && !file.delete()) {
			PLog.w(TAG, "removeFile : can't delete " + file.getAbsolutePath());
		}
	}
}
