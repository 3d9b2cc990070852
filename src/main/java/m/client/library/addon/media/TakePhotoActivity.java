package m.client.library.addon.media;

import android.provider.MediaStore;

/**
 * 사진 촬영 화면 (Controller 화면 id 61448).
 * TakePhoto_URI 파일로 촬영하고 RESULT_OK + TakePhoto_PATH 를 돌려준다.
 * 미디어 스캔과 페이지 응답(WNResponseTakePhoto)은 호출 화면이 core MediaScanner 로 한다.
 */
public class TakePhotoActivity extends MediaCaptureActivity {

	@Override
	String getCaptureAction() {
		return MediaStore.ACTION_IMAGE_CAPTURE;
	}

	@Override
	String getKeyPrefix() {
		return "TakePhoto";
	}

	@Override
	String getDefaultExtension() {
		return ".jpg";
	}
}
