package m.client.library.addon.media;

import android.os.Bundle;

import m.client.android.library.core.common.Parameters;
import m.client.library.plugin.viewer.DocViewerActivity;

/**
 * 앱 내부 웹 브라우저 (Controller 화면 id 61452, WNInterfaceMedia.wnInternalWebBrowserCall).
 * 뷰어 플러그인의 DocViewerActivity(WebView 화면)를 그대로 쓰고, Controller 가 넘긴 파라미터(PARAMS)의 url 을
 * DocViewerActivity 가 읽는 extra "url" 로 옮긴다.
 */
public class InternalBrowserActivity extends DocViewerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Parameters params = (Parameters) getIntent().getSerializableExtra("PARAMS");
		if (params != null && getIntent().getStringExtra("url") == null) {
			getIntent().putExtra("url", (String) params.getParam("url"));
		}
		super.onCreate(savedInstanceState);
	}
}
