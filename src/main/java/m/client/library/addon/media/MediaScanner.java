package m.client.library.addon.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import m.client.android.library.core.utils.PLog;

/**
 * 파일 하나를 미디어 스캔해 MediaStore(갤러리)에 등록한다.
 * core 의 utils.MediaScanner 는 스캔 후 WNResponseTakePhoto 로 응답까지 하므로 여기서는 등록만 한다.
 */
public class MediaScanner {
	private static final String TAG = "MediaScanner";

	private final Context mContext;

	private MediaScanner(Context context) {
		mContext = context.getApplicationContext();
	}

	public static MediaScanner newInstance(Context context) {
		return new MediaScanner(context);
	}

	/**
	 * @param path 파일 전체 경로 (MIME 타입은 확장자로 정해진다)
	 */
	public void mediaScanning(String path) {
		MediaScannerConnection.scanFile(mContext, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
			@Override
			public void onScanCompleted(String scannedPath, Uri uri) {
				PLog.d(TAG, "scanned [" + scannedPath + "] -> [" + uri + "]");
			}
		});
	}
}
