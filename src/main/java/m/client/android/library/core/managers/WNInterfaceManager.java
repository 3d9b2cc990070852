package m.client.android.library.core.managers;

import android.webkit.WebView;

import java.lang.reflect.Constructor;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

/**
 * MPWebView 하나의 브릿지 객체를 관리한다.
 * 앱 설정의 확장 인터페이스 클래스를 생성하여 ClassManager 에 등록하고 (wnCommonInterface 의 리플렉션 호출이 같은 객체를 사용),
 * 웹뷰에 "WNInterface" 이름으로 노출한다.
 */
public class WNInterfaceManager {

	private static final String TAG = "WNInterfaceManager";

	/** wnInterface.js 가 사용하는 이름 (window.WNInterface.wnCommonInterface(method, params)) */
	private static final String JS_INTERFACE_NAME = "WNInterface";

	private InterfaceJavascript mInterfaceJavascript = null;

	public WNInterfaceManager(AbstractActivity activity, MPWebView webView) {
		String className = CommonLibHandler.getInstance().g_strExtWNIClassPackageName;

		try {
			Class<?> cls = Class.forName(className);
			Constructor<?> constructor = cls.getConstructor(AbstractActivity.class, WebView.class);
			mInterfaceJavascript = (InterfaceJavascript) constructor.newInstance(activity, webView);

			// 디스패처가 새 객체를 만들지 않고 이 객체를 사용하도록 등록
			ClassManager.getInstance().putInstance(activity, className, mInterfaceJavascript);

			webView.addJavascriptInterface(mInterfaceJavascript, JS_INTERFACE_NAME);
			PLog.i(TAG, "bridge [" + className + "] registered as " + JS_INTERFACE_NAME);
		} catch (Exception e) {
			PLog.e(TAG, "cannot create bridge class [" + className + "]", e);
		}
	}

	public InterfaceJavascript getInterfaceJavascript() {
		return mInterfaceJavascript;
	}
}
