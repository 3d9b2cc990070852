/*
 * Abstract base for plugins, built on the common interface with lifecycle hooks: subclasses must
 * implement onPluginCreate and the String-result onPluginActivityResult, while the Intent variant
 * does nothing by default. onResultToWeb calls a named JavaScript function with a response on the
 * UI thread.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashMap;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface extends AbstractInterface {

	protected HashMap<String, String> mCallBackHashMap = new HashMap<String, String>();
	
	protected final String KEY_PROCESSING_STATUS = "status";
	protected final String KEY_PROCESSING_MESSAGE = "message";
	
	protected final String KEY_CALLBACK_STATUS = "result";
	protected final String KEY_CALLBACK_MESSAGE = "message";
	protected final String KEY_CALLBACK_RESULT = "result";
	
	protected final String CALLBACK_SUCCESS = "SUCCESS";
	protected final String CALLBACK_ERROR = "FAIL";
	
	protected final String PROCESSING_PROSSING = "PROCESSING";
	protected final String PROCESSING_FAIL = "FAIL";
	protected final String PROCESSING_SUCCESS = "SUCCESS";

	protected interface ObjectInfo
	{
		public final String KEY_CALLBACK = "callback";
		public final String KEY_COMMAND = "command";
		public final String KEY_PARAMS = "param";
	}
	
	public PluginInterface(AbstractActivity activity, WebView WebPanel) {
		super(activity, WebPanel);
	}

	public abstract void onPluginCreate(Activity activity);
	public void onPluginActivityResult(int requestCode, int resultCode, Intent data) {}
	public abstract void onPluginActivityResult(int requestCode, int resultCode, String result);
	
	/**
	 * The response is inserted as raw text, so it must already be a JavaScript expression. For
	 * callback "cb" and response {"result":"SUCCESS"} this loads
	 * javascript:cb({"result":"SUCCESS"}). The load is posted to the UI thread because WebView
	 * requires it.
	 */
	protected void onResultToWeb(final String callback, final String response) {
		final StringBuffer sb = new StringBuffer();
		
		sb .append("javascript:")
		.append(callback)
		.append("(").append(response).append(")");

		callerObject.runOnUiThread( new Runnable() { 
			public void run(){ 
				webView.loadUrl(sb.toString()); 
			}
		});
	}
}
