package m.client.android.library.core.view;

/**
 * 브릿지 호출이 요청한 런타임 권한의 결과를 받는 리스너
 */
public interface IRequestPermissionsListener {
	void permissionGranted();

	void permissionDenied();
}
