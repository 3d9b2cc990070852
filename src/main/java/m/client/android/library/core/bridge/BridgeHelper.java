package m.client.android.library.core.bridge;

/**
 * Abstract, so it can only be subclassed, never instantiated.
 * 화면이 네이티브 결과를 페이지로 돌려줄 때 쓰는 도우미.
 */
public abstract class BridgeHelper {

	/** 네이티브 결과(code, json)를 페이지에 전달한다 */
	public abstract void sendCallback(int code, String json);

	/** 푸시 등록 결과(0 성공, 1 실패)를 페이지에 전달한다 */
	public abstract void onRegisterResult(int status, String message);
}
