package m.client.library.addon.media;

/**
 * 사진, 동영상, 음성 중 하나를 고르는 선택 화면 (Controller 화면 id 61466).
 * 단말의 선택 화면에서 고른 파일의 경로를 RESULT_OK + GetMedia_PATH 로 돌려준다.
 */
public class AllMediaPickerActivity extends MediaPickActivity {

	@Override
	String[] getMimeTypes() {
		return new String[] { "image/*", "video/*", "audio/*" };
	}

	@Override
	String getKeyPrefix() {
		return "GetMedia";
	}
}
