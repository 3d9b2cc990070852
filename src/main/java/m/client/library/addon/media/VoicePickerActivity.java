package m.client.library.addon.media;

/**
 * 음성(녹음) 파일 선택 화면 (Controller 화면 id 61454).
 * 단말의 선택 화면에서 고른 파일의 경로를 RESULT_OK + GetVoice_PATH 로 돌려준다.
 */
public class VoicePickerActivity extends MediaPickActivity {

	@Override
	String[] getMimeTypes() {
		return new String[] { "audio/*" };
	}

	@Override
	String getKeyPrefix() {
		return "GetVoice";
	}
}
