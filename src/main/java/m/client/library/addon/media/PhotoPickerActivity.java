package m.client.library.addon.media;

/**
 * 사진 선택 화면 (Controller 화면 id 61444).
 * 단말의 선택 화면에서 고른 파일의 경로를 RESULT_OK + GetPhoto_PATH 로 돌려준다.
 */
public class PhotoPickerActivity extends MediaPickActivity {

	@Override
	String[] getMimeTypes() {
		return new String[] { "image/*" };
	}

	@Override
	String getKeyPrefix() {
		return "GetPhoto";
	}
}
