/*
 * Extends the framework's web screen with a broadcast receiver for push results and a
 * BridgeHelper. The helper's two callbacks turn a code or status and its text into a JavaScript
 * call on the loaded page. The receiver is registered in onCreate for the package-scoped
 * ACTION_COMPLETED action and unregistered in onDestroy, so it lives as long as the activity.
 */
package jalritia.gtms.mobile;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

import app.imaging.Logger2;
import jalritia.gtms.mobile.receiver.PushServiceReceiver;
import m.client.android.library.core.bridge.BridgeHelper;
import m.client.android.library.core.view.MainActivity;

/**
 * The app's main web screen: the framework's web screen plus the push results, which it receives
 * (PushServiceReceiver) and hands to the page through its helper.
 */
public class BaseActivity extends MainActivity {

    private final String logTag = "BaseActivity";

    private PushServiceReceiver pushServiceReceiver;

    private final BridgeHelper helper = new BridgeHelper() {
        @Override
        public void sendCallback(int code, String json) {
            // json is spliced in as raw script, so it must already be a valid JavaScript
            // expression, e.g. code 1 with {"a":1} gives onNativeCallback(1, {"a":1}).
            callPage("onNativeCallback(" + code + ", " + json + ")");
        }

        @Override
        public void onRegisterResult(int status, String message) {
            // JSONObject.quote turns the message into a quoted, escaped JavaScript string literal;
            // a null message is sent as "".
            callPage("onPushRegisterResult(" + status + ", " + JSONObject.quote(message == null ? "" : message) + ")");
        }
    };

    public BridgeHelper getHelper() {
        return helper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pushServiceReceiver = new PushServiceReceiver(this);
        // Prefixing the action with the package name makes it distinct from other apps' actions.
        IntentFilter filter = new IntentFilter(getPackageName() + ".ACTION_COMPLETED");
        // The exported flag can be passed from API 33; NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pushServiceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(pushServiceReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(pushServiceReceiver);
        super.onDestroy();
    }

    private void callPage(final String script) {
        Logger2.debug(logTag, script);
        // callPage may be reached from any thread, while WebView calls must be made on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView().loadUrl("javascript:" + script);
            }
        });
    }
}
