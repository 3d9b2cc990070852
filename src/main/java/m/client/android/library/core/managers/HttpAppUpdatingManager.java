/*
 * Declares the callback for resource updates: onProgress reports counts, size and index, while two
 * onSuccess overloads and onFail report the outcome.
 */
package m.client.android.library.core.managers;

/**
 * 리소스 업데이트 진행 상황을 받는 콜백
 */
public class HttpAppUpdatingManager {

	public static abstract class HttpUpdateCallBack {
		public abstract void onProgress(int allCount, int updateCount, int fileSize, int fileIndex);

		public abstract void onSuccess(String version, String roleId);

		public abstract void onSuccess();

		public abstract void onFail(String code, Exception e);
	}
}
