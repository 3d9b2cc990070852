package m.client.library.addon.media.crop;

import android.app.Activity;
import android.os.Bundle;

import m.client.android.library.core.utils.PLog;

/**
 * 이미지 자르기 화면 (WNInterfaceMedia.wn2MediaCrop, requestCode 61468).
 * 요청 JSON 문자열은 extra "req-json-object" 로 온다.
 * 자르기 화면은 아직 구성되지 않았다 : 요청을 기록하고 취소(RESULT_CANCELED)로 돌아간다.
 */
public class CropImageActivity extends Activity {
	private static final String TAG = "CropImageActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PLog.i(TAG, "req-json-object [" + getIntent().getStringExtra("req-json-object") + "]");
		setResult(RESULT_CANCELED);
		finish();
	}
}
