package m.client.library.addon.media;

import android.provider.MediaStore;

/**
 * 동영상 촬영 화면 (Controller 화면 id 61449).
 * TakeMovie_URI 파일(이름만 있으면 앨범 폴더)로 촬영하고, 갤러리에 등록한 뒤 RESULT_OK + TakeMovie_PATH 를 돌려준다.
 */
public class TakeMovieActivity extends MediaCaptureActivity {

	@Override
	String getCaptureAction() {
		return MediaStore.ACTION_VIDEO_CAPTURE;
	}

	@Override
	String getKeyPrefix() {
		return "TakeMovie";
	}

	@Override
	String getDefaultExtension() {
		return ".mp4";
	}

	@Override
	void onCaptured(String path) {
		MediaScanner.newInstance(this).mediaScanning(path);
	}
}
