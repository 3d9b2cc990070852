/*
 * Shared helpers for the push services: a private preferences file for flags and the generated
 * device id, the app and device ids that form the UPNS topic, in-app broadcasts and message
 * notifications. Broadcasts and notifications move themselves onto the main thread when called
 * from another thread, as the MQTT callback and executor threads do.
 */
package m.client.push.library.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;

/**
 * 푸시 라이브러리 공통 기능: 저장소, 앱/단말 id, 방송, 알림
 */
public class PushUtils {

	/** 오류 로그를 로그 서버로 보낼지 (LogNetworkManager) */
	public static boolean mIsSendLog = false;

	/**
	 * Storage keys such as UPNS_STOP and DEVICEID all live in this one private preferences file.
	 */
	private static final String STORAGE = "m_push_library";
	private static final String CHANNEL_ID = "push";

	private static SharedPreferences storage(Context context) {
		return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
	}

	public static boolean getBoolFromStorage(String key, Context context, boolean defValue) {
		return storage(context).getBoolean(key, defValue);
	}

	public static void setBoolToStorage(String key, boolean value, Context context) {
		// commit writes synchronously, so the value is stored when the call returns, at the cost
		// of blocking the caller briefly.
		storage(context).edit().putBoolean(key, value).commit();
	}

	public static String getStringFromStorage(String key, Context context, String defValue) {
		return storage(context).getString(key, defValue);
	}

	public static void setStringToStorage(String key, String value, Context context) {
		storage(context).edit().putString(key, value).commit();
	}

	public static String getAppId(Context context) {
		return context.getPackageName();
	}

	/**
	 * 단말 id: ANDROID_ID, 없으면 한 번 만들어 저장한 값. UPNS 에서는 이 값이 PSID (MQTT client id) 이다.
	 */
	public static String getDeviceId(Context context) {
		// ANDROID_ID is tried first, and the stored id is used only when that value is empty or
		// the lookup throws.
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
		if (TextUtils.isEmpty(id)) {
			id = getStringFromStorage("DEVICEID", context, null);
			if (TextUtils.isEmpty(id)) {
				// A random UUID without dashes (32 hex characters) is saved once, so later calls,
				// and with them the MQTT client id, stay the same.
				id = UUID.randomUUID().toString().replace("-", "");
				setStringToStorage("DEVICEID", id, context);
			}
		}
		return id;
	}

	/** UPNS 수신 topic: upns/&lt;APPID&gt;/&lt;PSID&gt; (푸시 서버가 같은 이름으로 발행한다) */
	public static String getUpnsTopic(Context context) {
		// For example, app a.b with device id abc123 gives upns/a.b/abc123.
		return "upns/" + getAppId(context) + "/" + getDeviceId(context);
	}

	/**
	 * 앱 안으로만 보내는 방송 (패키지 지정, LOCAL_BROADCAST 표시). 메인 스레드에서 보낸다.
	 */
	public static void sendBroadcast(final Context context, final Intent intent) {
		// Setting the package limits delivery to receivers inside this app. LOCAL_BROADCAST is one
		// of the keys GCMIntentService leaves out of its JSON.
		intent.setPackage(context.getPackageName());
		intent.putExtra("LOCAL_BROADCAST", "true");
		// Off the main thread the send is posted to the main looper, so it happens later and this
		// call returns at once.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			context.sendBroadcast(intent);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					context.sendBroadcast(intent);
				}
			});
		}
	}

	/**
	 * 서버 요청 결과 방송(&lt;package&gt;.ACTION_COMPLETED)인지, RESULT 와 BUNDLE 이 있는지
	 */
	public static boolean checkValidationOfCompleted(Intent intent, Context context) {
		// Valid only when the action is <package>.ACTION_COMPLETED and both the RESULT and BUNDLE
		// extras are strings.
		if (intent == null || intent.getExtras() == null) {
			return false;
		}
		if (!(context.getPackageName() + PushConstants.ACTION_COMPLETED).equals(intent.getAction())) {
			return false;
		}
		return intent.getExtras().getString("RESULT") != null && intent.getExtras().getString("BUNDLE") != null;
	}

	/**
	 * 수신 메시지 알림. 누르면 앱 설정 push.notification_activity 를 연다
	 * (extras TITLE, MESSAGE, EXT, JSON, PSID, PUSH_TYPE). 메인 스레드에서 낸다.
	 */
	public static void showNotification(final Context context, final int id, final String title, final String message, final String ext,
			final String json, final String psid, final String pushType) {
		// Off the main thread the same call is posted to the main looper and this call returns
		// without showing anything yet.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showNotification(context, id, title, message, ext, json, psid, pushType);
				}
			});
			return;
		}
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			String label = title;
			// An empty or null title falls back to the app's label.
			if (TextUtils.isEmpty(label)) {
				label = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
			}
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// From Android 8 a channel is required. It is created once with high importance
				// and then reused by its id.
				if (nm.getNotificationChannel(CHANNEL_ID) == null) {
					nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "푸시 메시지", NotificationManager.IMPORTANCE_HIGH));
				}
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
			int icon = context.getApplicationInfo().icon;
			// An app with no icon falls back to a system chat icon, because a notification needs a
			// small icon.
			builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
					.setContentTitle(label)
					.setContentText(message)
					.setAutoCancel(true);

			PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
			// With no activity configured the notification has no tap action.
			if (info != null && !TextUtils.isEmpty(info.getNotificationActivity())) {
				Intent open = new Intent();
				open.setClassName(context.getPackageName(), info.getNotificationActivity());
				open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				open.putExtra("TITLE", label);
				open.putExtra("MESSAGE", message);
				open.putExtra("EXT", ext);
				open.putExtra("JSON", json);
				open.putExtra("PSID", psid);
				open.putExtra("PUSH_TYPE", pushType);
				// Using the notification id as the request code gives each id its own
				// PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
				builder.setContentIntent(PendingIntent.getActivity(context, id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			}
			nm.notify(id, builder.build());
		} catch (Exception e) {
			// Failures are only logged, so in GCMIntentService's main-thread case a failed
			// notification does not stop the broadcast that follows.
			Logger.e("notification : " + e);
		}
	}
}
