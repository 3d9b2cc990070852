package m.client.android.library.core.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.view.AbstractActivity;

/**
 * 웹 페이지에 노출되는 브릿지 객체의 기반 클래스 (앱의 확장 인터페이스가 상속)
 * - WebViewClient / 키 / 액티비티 결과 훅을 확장 클래스로 전달한다.
 * - 페이지가 wnCommonInterface(method, params) 로 부르는 코어 API (변수, 설정, 저장소, 화면 이동, 데이터 요청)를 가진다.
 */
public abstract class InterfaceJavascript extends AbstractInterface {

	private static final String TAG = "InterfaceJavascript";

	public InterfaceJavascript(AbstractActivity activity, WebView webView) {
		super(activity, webView);
	}

	public AbstractActivity getCallerObject() {
		return callerObject;
	}

	// / ---------------------------------------------------------------
	// / 확장 훅 (MainActivity 가 호출)
	// / ---------------------------------------------------------------

	/**
	 * @return AbstractInterface.URL_LOADING_RETURN_STATUS_NONE / FALSE / TRUE
	 */
	public abstract int extendShouldOverrideUrlLoading(WebView view, String url);

	public abstract boolean extendShouldOverrideKeyEvent(WebView view, KeyEvent event);

	public abstract void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data);

	public abstract void onExtendPageStarted(WebView view, String url, Bitmap favicon);

	public abstract void onExtendPageFinished(WebView view, String url);

	public abstract void wnCBSecurityKeyboard(Intent data);

	// / ---------------------------------------------------------------
	// / 코어 JS API (wnCommonInterface 로 메소드 이름 호출)
	// / ---------------------------------------------------------------

	/**
	 * 메모리 변수 저장 (앱 실행 중에만 유지)
	 */
	public String wnSetVariable(String key, String value) {
		CommonLibUtil.setVariable(key, value);
		return "";
	}

	public String wnGetVariable(String key) {
		return nonNull(CommonLibUtil.getVariable(key));
	}

	/**
	 * 사용자 설정값 저장 (영구)
	 */
	public String wnSetUserConfigInfomation(String key, String value) {
		CommonLibUtil.setUserConfigInfomation(key, value, callerObject.getApplicationContext());
		return "";
	}

	public String wnGetUserConfigInfomation(String key) {
		return nonNull(CommonLibUtil.getUserConfigInfomation(key, callerObject.getApplicationContext()));
	}

	/**
	 * 저장소 변수 저장 (영구)
	 */
	public String wnSetVariableToStorage(String key, String value) {
		CommonLibUtil.setVariableToStorage(key, value, callerObject.getApplicationContext());
		return "";
	}

	public String wnGetVariableFromStorage(String key) {
		return nonNull(CommonLibUtil.getVariableFromStorage(key, callerObject.getApplicationContext()));
	}

	/**
	 * HTML 페이지를 새 웹 화면으로 연다.
	 *
	 * @param url    g_strHTMLDirForWeb 기준 상대 경로 (예: "www/html/main.html") 또는 http(s) 주소
	 * @param params 다음 화면에 넘길 "k=v&..." 파라미터
	 */
	public String wnMoveToHtmlPage(String url, String params) {
		final Parameters parameters = new Parameters();
		parameters.putParam("TARGET_URL", PathUtils.getFullPath(CommonLibHandler.getInstance().g_strHTMLDirForWeb, url));
		parameters.putParam("PARAMETERS", params);

		PLog.i(TAG, "wnMoveToHtmlPage [" + parameters.getParam("TARGET_URL") + "]");

		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().actionMoveActivity(61442, CommonLibUtil.getActionType("NEW_SCR"),
						callerObject, "DEFAULT", parameters);
			}
		});
		return "";
	}

	/**
	 * 이전 화면으로 돌아간다. params 는 이전 화면의 파라미터에 합쳐진다.
	 */
	public String wnMoveToHistoryBack(final String params) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance().actionHistoryBack(new Parameters(params), "DEFAULT");
			}
		});
		return "";
	}

	/**
	 * 서버 데이터 요청. 응답은 callbackName(data) 로 페이지에 전달된다.
	 *
	 * @param jsonBody         요청 본문 (JSON 텍스트)
	 * @param targetServerName 앱 설정의 서버 이름 (예: "GW_SVR")
	 */
	public String wnRequestData(String trCode, String jsonBody, String callbackName, String targetServerName) {
		NetReqOptions netReqOptions = new NetReqOptions();
		netReqOptions.targetServerName = targetServerName;

		// 빈 본문은 버퍼가 없으므로 본문 없이 요청한다
		DataHandler dataHandler = TextUtils.isEmpty(jsonBody) ? null : new DataHandler(jsonBody, "UTF-8");

		callerObject.requestData(trCode, callbackName, dataHandler, netReqOptions);
		return "";
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
