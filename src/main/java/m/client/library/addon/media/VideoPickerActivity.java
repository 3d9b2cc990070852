package m.client.library.addon.media;

/**
 * 동영상 선택 화면 (Controller 화면 id 61445).
 * 단말의 선택 화면에서 고른 파일의 경로를 RESULT_OK + GetMovie_PATH 로 돌려준다.
 */
public class VideoPickerActivity extends MediaPickActivity {

	@Override
	String[] getMimeTypes() {
		return new String[] { "video/*" };
	}

	@Override
	String getKeyPrefix() {
		return "GetMovie";
	}
}
