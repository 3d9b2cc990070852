/*
 * Registers the device with the push server on the PushHandler executor and hands the reply to the
 * subclass. The two public methods differ only in the API name. Both send
 * PushServiceInfo.toParams, then flatten every top-level field of the reply to a string and pass
 * the map to taskCompleted. That call is made from inside the runnable given to
 * PushHandler.execute, not on the caller's thread.
 */
package m.client.push.library.service;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import m.client.push.library.PushHandler;
import m.client.push.library.common.PushServiceInfo;

/**
 * GCM 토큰(PSID)으로 푸시 서버에 등록한다 (GCMBroadCastReceiver).
 * 비동기로 처리하고, 결과 {RESULT_CODE, RESULT_MSG, ...} 를 taskCompleted 로 넘긴다 (요청 스레드).
 */
public abstract class GCMReceiverService {

	public abstract void taskCompleted(Map<String, String> result);

	/** 단말(서비스) 등록 */
	public void registService(Context context, PushServiceInfo info) {
		request(context, "regService", info);
	}

	/** 단말과 사용자 등록 */
	public void registServiceAndUser(Context context, PushServiceInfo info) {
		request(context, "regServiceAndUser", info);
	}

	private void request(Context context, final String api, final PushServiceInfo info) {
		// The application context is kept, so the queued task holds no Activity or Service.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		PushHandler.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject reply = PushHandler.getInstance().requestServer(appContext, api, info.toParams());
				Map<String, String> result = new LinkedHashMap<String, String>();
				Iterator<String> keys = reply.keys();
				// Nested objects or arrays become their JSON text through optString, and the key
				// order follows reply.keys().
				while (keys.hasNext()) {
					String key = keys.next();
					result.put(key, reply.optString(key));
				}
				taskCompleted(result);
			}
		});
	}
}
