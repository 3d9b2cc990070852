/*
 * Shows a web page full-screen in a WebView with JavaScript enabled. onCreate reads url,
 * orientation and animation from the intent, applies the orientation and transition animation,
 * then loads the URL if one was given. Back walks the WebView history before closing, finish
 * replays the animation, and onDestroy releases the WebView.
 */
package m.client.library.plugin.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

/**
 * 웹 문서 보기 (Google Docs viewer). WNInterfaceViewer 의 gview 호출이 띄운다.
 * extra : url (불러올 주소), orientation (PORT|LAND), animation
 */
public class DocViewerActivity extends Activity {
	private static final String TAG = "DocViewerActivity";

	private WebView webView;
	private String animation;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String url = getIntent().getStringExtra("url");
		String orientation = getIntent().getStringExtra("orientation");
		animation = getIntent().getStringExtra("animation");
		PLog.i(TAG, "url[" + url + "], orientation[" + orientation + "], animation[" + animation + "]");

		CommonLibUtil.setOrientation(this, orientation);
		if (!TextUtils.isEmpty(animation)) {
			CommonLibUtil.setDefaultTabAnimation(0, 0, animation, this);
		}

		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// 문서 안의 이동도 이 화면에서 보여준다
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		// A missing or empty url leaves a blank WebView.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through pages visited inside the viewer first; the activity closes only when
		// no history is left.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		// The animation is applied after super.finish so it affects the closing transition.
		if (!TextUtils.isEmpty(animation)) {
			CommonLibUtil.setDefaultTabAnimation(0, 0, animation, this);
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before the activity's own teardown.
		webView.destroy();
		super.onDestroy();
	}
}
