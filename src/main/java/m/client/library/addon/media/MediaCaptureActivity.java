package m.client.library.addon.media;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.PLog;

/**
 * 사진/동영상 촬영 화면 (Controller 화면 id 61448 / 61449) 의 공통 부분.
 * 단말의 카메라 앱(MediaStore.ACTION_IMAGE_CAPTURE / ACTION_VIDEO_CAPTURE)을 EXTRA_OUTPUT 으로 불러
 * 호출 화면의 파라미터(TakePhoto_URI / TakeMovie_URI)가 가리키는 파일에 저장하게 한다.
 * 결과 : RESULT_OK + extra "<접두어>_PATH"(저장 경로), 취소/실패는 RESULT_CANCELED.
 * 결과는 호출 화면(MainActivity.onActivityResult, requestCode = 화면 id)이 페이지 콜백으로 전달한다.
 */
abstract class MediaCaptureActivity extends Activity {
	private static final String TAG = "MediaCaptureActivity";

	private static final int REQUEST_CAPTURE = 1;
	private static final int REQUEST_PERMISSION = 2;
	private static final String STATE_PATH = "path";

	/** 카메라 앱이 저장할 파일 전체 경로 */
	private String mPath = null;
	/** 카메라 방향 (FRONT, BACK) */
	private String mDirection = null;

	/** 카메라 앱 호출 action */
	abstract String getCaptureAction();

	/** 호출 화면 파라미터의 키 접두어 (TakePhoto, TakeMovie) */
	abstract String getKeyPrefix();

	/** 이름만 넘어온 경우(앨범 저장)의 기본 확장자 */
	abstract String getDefaultExtension();

	/** 촬영이 끝난 파일 처리 (기본은 없음) */
	void onCaptured(String path) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// 카메라 앱이 떠 있는 동안 다시 만들어진 경우 : 결과만 기다린다
			mPath = savedInstanceState.getString(STATE_PATH);
			return;
		}

		// 촬영 요청 정보는 호출 화면(WNInterfaceMedia 의 callerObject)의 파라미터에 있다
		Parameters params = MediaListActivity.callerParameters();
		MediaListActivity.clearSettings(params);
		String uri = (String) params.getParam(getKeyPrefix() + "_URI");
		if (uri == null) {
			PLog.e(TAG, "no " + getKeyPrefix() + "_URI");
			finishWithResult(RESULT_CANCELED);
			return;
		}
		mPath = toFilePath(uri);
		mDirection = (String) params.getParam(getKeyPrefix() + "_Direction");
		PLog.i(TAG, "capture [" + getCaptureAction() + "] to [" + mPath + "]");

		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// 카메라 권한을 선언한 앱은 권한 없이 카메라 앱을 부를 수 없다 (SecurityException)
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_PERMISSION);
		} else {
			startCapture();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PATH, mPath);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_PERMISSION) {
			return;
		}
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startCapture();
		} else {
			PLog.e(TAG, "camera permission denied");
			finishWithResult(RESULT_CANCELED);
		}
	}

	private void startCapture() {
		Intent intent = new Intent(getCaptureAction());
		Uri output = FileUtil.getUri(this, mPath);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		if ("FRONT".equalsIgnoreCase(mDirection)) {
			// 전면 카메라 요청 (표준 extra 가 없어 카메라 앱들이 읽는 이름들을 함께 넣는다)
			intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
			intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
			intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
		}
		try {
			startActivityForResult(intent, REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			PLog.e(TAG, "no camera app : " + e.toString());
			finishWithResult(RESULT_CANCELED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAPTURE) {
			return;
		}
		PLog.i(TAG, "capture result [" + resultCode + "] [" + mPath + "]");
		if (resultCode == RESULT_OK) {
			onCaptured(mPath);
			Intent result = new Intent();
			result.putExtra(getKeyPrefix() + "_PATH", mPath);
			setResult(RESULT_OK, result);
			finish();
		} else {
			finishWithResult(RESULT_CANCELED);
		}
	}

	private void finishWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	/**
	 * 전체 경로는 그대로, 이름만 있으면(앨범 저장) 앨범 폴더의 경로로 바꾼다.
	 */
	private String toFilePath(String uri) {
		if (uri.startsWith("file://")) {
			return uri.substring("file://".length());
		}
		if (uri.contains("/")) {
			return uri;
		}
		String name = uri;
		String ext = getDefaultExtension();
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			ext = name.substring(dot);
			name = name.substring(0, dot);
		}
		return CommonLibUtil.getMeidaPath(name, ext, "N");
	}
}
