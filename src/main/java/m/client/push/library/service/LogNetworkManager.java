/*
 * Sends an error log string, together with the app id and device id, to the push server's errorLog
 * API on the PushHandler executor, and ignores the reply. The single instance is created lazily
 * and keeps the application context of the first caller.
 */
package m.client.push.library.service;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import m.client.push.library.PushHandler;
import m.client.push.library.utils.PushUtils;

/**
 * 오류 로그를 푸시 서버(errorLog)로 보낸다. 응답은 쓰지 않는다.
 */
public class LogNetworkManager {

	private static LogNetworkManager instance;

	private final Context context;

	public static synchronized LogNetworkManager getInstance(Context context) {
		if (instance == null) {
			instance = new LogNetworkManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	private LogNetworkManager(Context context) {
		this.context = context;
	}

	public void sendErrorLog(String log) {
		// The map is filled on the calling thread before queuing, so the task only sends it.
		final Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("APPID", PushUtils.getAppId(context));
		params.put("DEVICEID", PushUtils.getDeviceId(context));
		params.put("LOG", log);
		PushHandler.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				PushHandler.getInstance().requestServer(context, "errorLog", params);
			}
		});
	}
}
