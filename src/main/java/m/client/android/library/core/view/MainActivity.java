/*
 * Hosts one MPWebView that loads the TARGET_URL parameter through its local web server path, and
 * forwards URL, page, back-key and activity-result events to the optional bridge object and the
 * plugin manager. Media add-on results become javascript: calls to callback names kept in this
 * screen's parameters. Server requests go from requestData to a per-server AsyncHttpNetwork that
 * is created by reflection and shared through a static map. Replies come back through responseData
 * and handlingError, which call the page function on the UI thread. Error callbacks are found in
 * the map that requestData fills, so a request must be recorded there before its error can reach
 * the page.
 */
package m.client.android.library.core.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.MediaScanner;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 웹 컨테이너 화면 (screen id 61442)
 * TARGET_URL 페이지를 로컬 웹서버 경로로 바꾸어 MPWebView 에 띄우고, 브릿지 객체의 훅으로 이벤트를 전달한다.
 */
public class MainActivity extends AbstractActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Created in onCreate and returned by all three getters; it is null until then, which
	 * callPageFunction checks.
	 */
	private MPWebView mWebView = null;
	/**
	 * Source of the bridge object; while this is unset, getExtInterface returns null and every
	 * hook skips the bridge.
	 */
	private WNInterfaceManager mWNInterfaceManager = null;

	/** 요청 옵션별 페이지 콜백 이름 (오류 응답에는 콜백 이름이 오지 않으므로 요청 시 기억한다) */
	private final Map<NetReqOptions, String> mErrorCallbacks = new WeakHashMap<NetReqOptions, String>();

	/** 서버 이름별 네트워크 매니저 (앱 설정의 NETWORK_MANAGER) */
	private static final Map<String, AsyncHttpNetwork> sNetworkManagers = new HashMap<String, AsyncHttpNetwork>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = new MPWebView(this);

		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// 로컬 서버를 쓰지 않는 경우 file:// 경로로 페이지를 읽는다
		settings.setAllowFileAccess(true);

		// Each override asks the bridge first. In shouldOverrideUrlLoading only the TRUE and FALSE
		// statuses decide; any other status falls through to the default WebViewClient behaviour.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				InterfaceJavascript ext = getExtInterface();
				if (ext != null) {
					int status = ext.extendShouldOverrideUrlLoading(view, url);
					if (status == AbstractInterface.URL_LOADING_RETURN_STATUS_TRUE) {
						return true;
					} else if (status == AbstractInterface.URL_LOADING_RETURN_STATUS_FALSE) {
						return false;
					}
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				InterfaceJavascript ext = getExtInterface();
				if (ext != null) {
					ext.onExtendPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				InterfaceJavascript ext = getExtInterface();
				if (ext != null) {
					ext.onExtendPageFinished(view, url);
				}
			}
		});

		// Built after the WebViewClient is installed; until this line runs, the client hooks read
		// a null bridge through getExtInterface.
		mWNInterfaceManager = new WNInterfaceManager(this, mWebView);
		mWebView.setWNInterfaceManager(mWNInterfaceManager);

		setContentView(mWebView);

		PluginManager.getInstance().pluginCreate(this);

		// 페이지 로드
		String targetUrl = (String) mParams.getParam("TARGET_URL");
		// Without a target the view stays blank, but the plugin and bridge setup above has already
		// run.
		if (targetUrl == null || targetUrl.length() == 0) {
			PLog.w(TAG, "no TARGET_URL, nothing to load");
			return;
		}

		// Page parameters and the file path are set before loadUrl; the URL actually loaded is the
		// local web server form of TARGET_URL.
		mWebView.initParameters((String) mParams.getParam("PARAMETERS"));
		mWebView.setFilePath(targetUrl);

		String url = PathUtils.getLocalWebServerPath(targetUrl);
		PLog.i(TAG, "loadUrl [" + url + "]");
		mWebView.loadUrl(url);
	}

	private InterfaceJavascript getExtInterface() {
		return mWNInterfaceManager == null ? null : mWNInterfaceManager.getInterfaceJavascript();
	}

	/**
	 * getWebView, getCurrentMPWebView and getCurrentWebView all return this same single view.
	 */
	public WebView getWebView() {
		return mWebView;
	}

	public MPWebView getCurrentMPWebView() {
		return mWebView;
	}

	public WebView getCurrentWebView() {
		return mWebView;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 미디어 애드온 화면의 결과 → 페이지 콜백 (콜백 이름과 파일은 WNInterfaceMedia 가 이 화면의 파라미터에 두었다)
		if (requestCode == 61448) {
			// 사진 촬영 : TakePhoto_URI 파일을 스캔해 WNResponseTakePhoto(콜백, 'SUCCESS', "{path,name,saveDate,size,orientation}")
			if (resultCode == RESULT_OK) {
				new MediaScanner(this, (String) mParams.getParam("TakePhoto_URI"), "PHOTO", mWebView);
			} else {
				mWebView.loadUrl("javascript:WNResponseTakePhoto(" + mParams.getParam("TakePhoto_Callback") + ", 'FAIL', " + JSONObject.quote("{}") + ")");
			}
		} else if (requestCode == 61449 || requestCode == 61450 || requestCode == 61444 || requestCode == 61445 || requestCode == 61454 || requestCode == 61466) {
			// 동영상 촬영 / 녹음 / 사진, 동영상, 음성, 전체 중 하나 선택 :
			// 콜백('SUCCESS', {created,updated,path,alias,source,name,size}), 취소는 콜백('FAIL', {})
			String kind = (requestCode == 61449) ? "TakeMovie" : (requestCode == 61450) ? "TakeVoice" : (requestCode == 61444) ? "GetPhoto"
					: (requestCode == 61445) ? "GetMovie" : (requestCode == 61454) ? "GetVoice" : "GetMedia";
			// The extra and parameter keys are built from kind, so request 61449 reads
			// TakeMovie_PATH and TakeMovie_Callback. A missing intent or path counts as FAIL even
			// when resultCode is RESULT_OK.
			String path = (data == null) ? null : data.getStringExtra(kind + "_PATH");
			boolean ok = (resultCode == RESULT_OK && path != null);
			String callback = (String) mParams.getParam(kind + "_Callback");
			if (callback != null && callback.length() > 0) {
				// getFileInfo returns JSON text that is spliced in unquoted as the second
				// argument, while the status string is wrapped in single quotes.
				mWebView.loadUrl("javascript:" + callback + "('" + (ok ? "SUCCESS" : "FAIL") + "', " + (ok ? IOUtils.getFileInfo(path) : "{}") + ")");
			}
		} else if (requestCode == 61446) {
			// 미디어 목록 선택 : 콜백('SUCCESS', {"files":[{파일 정보}, ...]}) (고른 순서), 취소는 콜백('FAIL', {"files":[]})
			String[] paths = (data == null) ? null : data.getStringArrayExtra("PhotoList_PATHS");
			boolean ok = (resultCode == RESULT_OK && paths != null);
			JSONArray files = new JSONArray();
			// Having ok in the loop condition keeps a null paths array from being read. A path
			// whose info fails to parse is logged and skipped, so the list can be shorter than the
			// selection.
			for (int i = 0; ok && i < paths.length; i++) {
				try {
					files.put(new JSONObject(IOUtils.getFileInfo(paths[i])));
				} catch (JSONException e) {
					PLog.printTrace(e);
				}
			}
			String callback = (String) mParams.getParam("PhotoList_Callback");
			if (callback != null && callback.length() > 0) {
				mWebView.loadUrl("javascript:" + callback + "('" + (ok ? "SUCCESS" : "FAIL") + "', {\"files\":" + files + "})");
			}
		} else if (requestCode == 61468) {
			// 이미지 자르기 : 요청 JSON 의 callback({"status":"SUCCESS",path,alias,source,fullpath} 또는 {"status":"FAIL","error":..})
			String callback = (data == null) ? null : data.getStringExtra("callback");
			if (callback != null && callback.length() > 0) {
				// data is non-null here because callback was read from it; the result extra is
				// inserted exactly as written.
				mWebView.loadUrl("javascript:" + callback + "(" + data.getStringExtra("result") + ")");
			}
		}

		// Runs for every request code after the built-in media handling, so plugins and the bridge
		// also see the codes handled above.
		PluginManager.getInstance().pluginActivityResult(requestCode, resultCode, data, this, mWebView);

		InterfaceJavascript ext = getExtInterface();
		if (ext != null) {
			ext.onExtendActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// 브릿지 호출이 권한 응답을 기다리고 있다 (AbstractInterface). 한 번만 전달한다.
		IRequestPermissionsListener listener = mRequestPermissionsListener;
		// The field is cleared before dispatch, so one permission result reaches the listener once
		// and a later result with nothing pending is ignored.
		mRequestPermissionsListener = null;

		if (listener != null) {
			// The listener gets a single granted or denied answer from
			// PermissionUtil.verifyPermissions, not per-permission results.
			if (PermissionUtil.verifyPermissions(grantResults)) {
				listener.permissionGranted();
			} else {
				listener.permissionDenied();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InterfaceJavascript ext = getExtInterface();
			// Back is offered to the bridge first, then to the web view's history; the default
			// handling runs only when neither consumes it.
			if (ext != null && ext.extendShouldOverrideKeyEvent(mWebView, event)) {
				return true;
			}

			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Removes this activity's entries from ClassManager before the superclass teardown runs.
		ClassManager.getInstance().removeInstances(this);
		super.onDestroy();
	}

	@Override
	public void onApplicationWillTerminate() {
		PLog.i(TAG, "onApplicationWillTerminate");
	}

	@Override
	public void onFinishedCaptureView() {
		PLog.i(TAG, "onFinishedCaptureView");
	}

	@Override
	public void onRestoreActivity(Parameters params) {
		// 돌아온 파라미터는 AbstractActivity.onActivityResult 가 uiParameter 에 합친다
		PLog.i(TAG, "onRestoreActivity [" + (params == null ? "" : params.getParamString()) + "]");
	}

	// / ---------------------------------------------------------------
	// / IActivityNetworkable
	// / ---------------------------------------------------------------

	/**
	 * 페이지의 서버 요청
	 *
	 * @param callbackName 응답을 받을 페이지 콜백 이름
	 */
	@Override
	public void requestData(String trCode, String callbackName, DataHandler dhandler, NetReqOptions netReqOptions) {
		// Only requests that have both options and a callback name are remembered. The options
		// object is the key handlingError later uses to find the callback. In a WeakHashMap an
		// entry can vanish once the options object is no longer referenced elsewhere.
		if (netReqOptions != null && callbackName != null && callbackName.length() > 0) {
			mErrorCallbacks.put(netReqOptions, callbackName);
		}
		sendRequestToNetworkManager(trCode, callbackName, dhandler, netReqOptions);
	}

	/**
	 * 앱의 HTTP 네트워크 매니저와 연결되는 지점
	 */
	private void sendRequestToNetworkManager(final String trCode, final String callbackName, final DataHandler dhandler, final NetReqOptions netReqOptions) {
		// A null targetServerName is passed on as is; HashMap accepts null, so it also works as a
		// key for the shared manager.
		final String serverName = (netReqOptions == null) ? null : netReqOptions.targetServerName;
		HashMap<String, Object> netInfo = CommonLibHandler.getInstance().getSelectedNetInfo(serverName);
		Object managerName = (netInfo == null) ? null : netInfo.get("NETWORK_MANAGER");
		if (managerName == null) {
			PLog.w(TAG, "requestData [" + trCode + "] : no network manager is set for [" + serverName + "]");
			// Error code 9996 goes through handlingError, so the callback remembered in
			// requestData receives it at once.
			handlingError(serverName, trCode, "9996", LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK, netReqOptions);
			return;
		}

		// 서버별 네트워크 매니저는 한 번만 만들어 모든 화면이 함께 쓴다
		final AsyncHttpNetwork manager;
		// The lock makes check, create and put one step, so screens asking for the same server
		// share one instance. The class named by NETWORK_MANAGER needs a public no-argument
		// constructor for newInstance.
		synchronized (sNetworkManagers) {
			AsyncHttpNetwork created = sNetworkManagers.get(serverName);
			if (created == null) {
				try {
					created = (AsyncHttpNetwork) Class.forName(String.valueOf(managerName)).newInstance();
				} catch (Exception e) {
					PLog.printTrace(e);
					// If reflection fails, the trace is logged and nothing is sent; the remembered
					// error callback is not called.
					return;
				}
				sNetworkManagers.put(serverName, created);
			}
			manager = created;
		}

		// 진행표시 대화상자를 띄우므로 UI 쓰레드에서 넘긴다
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				manager.requestData(trCode, dhandler, callbackName, MainActivity.this, netReqOptions);
			}
		});
	}

	/**
	 * 서버 응답 → 페이지 콜백 callbackName(data)
	 */
	@Override
	public void responseData(int nDataType, String trCode, String callbackName, String data, NetReqOptions netReqOptions) {
		if (netReqOptions != null) {
			// Drops the remembered error callback so the map does not keep it after a successful
			// reply.
			mErrorCallbacks.remove(netReqOptions);
		}
		callPageFunction(callbackName, data);
	}

	/**
	 * 서버 오류 → 요청한 페이지 콜백에 {"code":..,"message":..} 전달
	 * 네트워크 매니저는 (agent, trCode, code, message, options) 순서로 부른다.
	 */
	@Override
	public void handlingError(String agent, String trCode, String errorCode, String errorMsg, NetReqOptions netReqOptions) {
		PLog.e(TAG, "handlingError [" + trCode + "] code[" + errorCode + "] message[" + errorMsg + "]");

		String callbackName = null;
		if (netReqOptions != null) {
			// remove both fetches and clears the entry. If nothing was remembered (no options,
			// empty callback, or already answered), callbackName stays null and callPageFunction
			// does nothing, though the error is still logged.
			callbackName = mErrorCallbacks.remove(netReqOptions);
		}

		JSONObject error = new JSONObject();
		try {
			error.put("code", errorCode);
			error.put("message", errorMsg);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		// Example: code 9996 with its message yields callback({"code":"9996","message":"..."}).
		callPageFunction(callbackName, error.toString());
	}

	private void callPageFunction(String functionName, final String data) {
		if (functionName == null || functionName.length() == 0) {
			return;
		}

		// data is inserted without quoting, so it must already be a JavaScript expression such as
		// JSON text. loadUrl is posted to the UI thread so callers on any thread can use this.
		final String script = "javascript:" + functionName + "(" + data + ")";
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked inside the Runnable because the field is read when the task runs, not
				// when it is posted.
				if (mWebView != null) {
					mWebView.loadUrl(script);
				}
			}
		});
	}
}
