/*
 * Handles a c2dm receive intent handed over by a wakeful receiver. It keeps only ordinary data
 * messages and gathers their string extras into one JSON object. It then shows a notification and
 * broadcasts the JSON inside the app as <package>.GCM_MESSAGE_ARRIVED. Every path, including early
 * returns and caught exceptions, ends in the finally block, which releases the receiver's wake
 * lock.
 */
package m.client.push.library.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConstants;
import m.client.push.library.utils.PushUtils;

/**
 * GCM 수신 처리 (GCMBroadCastReceiver 가 넘긴 c2dm intent).
 * 메시지의 데이터(extras; JSON 문자열 값은 객체로)를 JSON 으로 묶어 &lt;package&gt;.GCM_MESSAGE_ARRIVED 로 방송하고 알림을 낸다.
 */
public class GCMIntentService extends IntentService {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Bundle extras = intent == null ? null : intent.getExtras();
			// Intents that are not receive actions, or that carry no extras, are dropped, and
			// finally still completes the wakeful intent.
			if (extras == null || !ACTION_RECEIVE.equals(intent.getAction())) {
				return;
			}
			String messageType = extras.getString("message_type");
			// A missing message_type counts as a normal message, and any other type is only
			// logged.
			if (messageType != null && !"gcm".equals(messageType)) {
				Logger.i("[GCM] " + messageType);
				return;
			}
			JSONObject json = new JSONObject();
			for (String key : extras.keySet()) {
				// Transport keys and this library's own LOCAL_BROADCAST marker are left out of the
				// JSON.
				if (key.equals("from") || key.equals("collapse_key") || key.equals("message_type") || key.equals("LOCAL_BROADCAST")
						|| key.startsWith("google.") || key.endsWith(".wakelockid")) {
					continue;
				}
				Object value = extras.get(key);
				if (!(value instanceof String)) {
					continue;
				}
				// A value that parses as a JSON object is nested as an object, so aps =
				// '{"alert":"hi"}' becomes {"aps":{"alert":"hi"}}, and any other string stays as
				// it is.
				try {
					json.put(key, new JSONObject((String) value));
				} catch (JSONException e) {
					json.put(key, value);
				}
			}
			Logger.i("[GCM] message : " + json);

			Intent arrived = new Intent(getPackageName() + PushConstants.GCM_MESSAGE_ARRIVED);
			arrived.putExtra("JSON", json.toString());
			arrived.putExtra("PUSH_TYPE", "GCM");
			JSONObject aps = json.optJSONObject("aps");
			JSONObject mps = json.optJSONObject("mps");
			// The text comes from aps.alert and the EXT link from mps.EXT. The id is the hash of
			// the JSON text, so an identical payload replaces the earlier notification.
			PushUtils.showNotification(this, json.toString().hashCode(), null, aps == null ? "" : aps.optString("alert"),
					mps == null ? "" : mps.optString("EXT"), json.toString(), null, "GCM");
			PushUtils.sendBroadcast(this, arrived);
		} catch (Exception e) {
			Logger.e("[GCM] " + e);
		} finally {
			if (intent != null) {
				WakefulBroadcastReceiver.completeWakefulIntent(intent);
			}
		}
	}
}
