/*
 * Public push API that turns app calls into push-server requests and, on success, into follow-up
 * actions. Most operations build parameters with deviceParams or serviceInfo and hand them to
 * send. send queues the request on PushHandler's single thread, broadcasts the result when a
 * bundle name is given, and runs a success callback only when RESULT_CODE equals
 * PushConstants.RESULT_OK. With a GCM push type, the registration calls skip the server; they set
 * PushHandler.sGcmRegType, and registerServiceAndUser also stores CUID and CNAME. CUID, CNAME,
 * PUSH_TYPE and BADGENO are kept in PushUtils storage.
 */
package m.client.push.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushServiceInfo;
import m.client.push.library.service.UPNSJobService;
import m.client.push.library.utils.PushUtils;

/**
 * 앱이 부르는 푸시 기능.
 * 서버 요청은 비동기이고, 결과는 &lt;package&gt;.ACTION_COMPLETED 방송
 * (API_TYPE, BUNDLE, RESULT = {RESULT_CODE, RESULT_MSG[, ISREGISTER]}) 으로 알린다.
 * UPNS 는 등록이 되면 수신 서비스(UPNSJobService)를 START_PUSHSERVICE 방송으로 시작한다.
 * GCM 은 토큰을 Google 에서 받아야 하므로 등록은 GCMBroadCastReceiver 가 토큰을 받을 때 한다.
 */
public class PushManager {

	private static PushManager instance;

	/**
	 * Synchronized so that concurrent first calls still share one instance.
	 */
	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	private PushManager() {
	}

	/**
	 * 단말(서비스) 등록. 결과 BUNDLE ".REG_PUSHSERVICE"
	 */
	public void initPushServer(Context context) {
		PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
		// Without push config, nothing is sent and no result broadcast is made.
		if (info == null) {
			Logger.e("push 설정이 없습니다.");
			return;
		}
		if (isGcm(info)) {
			// For GCM this only records a service-only registration type.
			PushHandler.sGcmRegType = PushHandler.REG_SERVICE_ONLY;
			Logger.i("GCM : 토큰 수신 시 등록");
			return;
		}
		// Uses the stored CUID and CNAME, or "GUEST" when none is stored; on success the UPNS
		// service is started.
		request(context, "regService", serviceInfo(context, PushUtils.getStringFromStorage("CUID", context, "GUEST"),
				PushUtils.getStringFromStorage("CNAME", context, "GUEST")).toParams(), ".REG_PUSHSERVICE", true);
	}

	/**
	 * 단말과 사용자 등록 {CUID, CNAME}. 결과 BUNDLE ".REG_SERVICE_AND_USER"
	 */
	public void registerServiceAndUser(final Context context, JSONObject params) {
		// optString returns "" for missing keys, so an absent CUID registers as an empty string.
		final String cuid = params.optString("CUID");
		final String cname = params.optString("CNAME");

		PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
		if (info == null) {
			Logger.e("push 설정이 없습니다.");
			return;
		}
		if (isGcm(info)) {
			// 토큰을 받으면 GCMBroadCastReceiver 가 저장된 CUID/CNAME 으로 등록한다
			PushUtils.setStringToStorage("CUID", cuid, context);
			PushUtils.setStringToStorage("CNAME", cname, context);
			PushHandler.sGcmRegType = PushHandler.REG_SERVICE_AND_USER;
			Logger.i("GCM : 토큰 수신 시 등록");
			return;
		}
		// CUID and CNAME are stored only after server success, so a failed registration leaves the
		// previous identity for deviceParams.
		send(context, "regServiceAndUser", serviceInfo(context, cuid, cname).toParams(), ".REG_SERVICE_AND_USER", new Runnable() {
			@Override
			public void run() {
				PushUtils.setStringToStorage("CUID", cuid, context);
				PushUtils.setStringToStorage("CNAME", cname, context);
				controlService(context, PushConstants.START_PUSHSERVICE);
			}
		});
	}

	/**
	 * 등록 해제. 결과 BUNDLE ".UNREG_PUSHSERVICE"
	 */
	public void unregisterPushService(Context context) {
		// No success action is run, so the receiving service is not stopped from here.
		request(context, "unregService", deviceParams(context), ".UNREG_PUSHSERVICE", false);
	}

	/**
	 * 푸시 타입 변경 {EDIT_PUSH_TYPE: "UPNS"|"GCM"}. 결과 BUNDLE ".CHANGE_PUSHSERVICE".
	 * 서버가 받아들이면 새 타입을 저장하고 UPNS 수신을 시작(UPNS) 또는 중지(GCM)한다.
	 */
	public void changePushService(final Context context, JSONObject params) {
		final String pushType = params.optString("EDIT_PUSH_TYPE");
		Map<String, String> p = deviceParams(context);
		p.put("EDIT_PUSH_TYPE", pushType);
		// Every type except GCM, including an empty one, also sends PSID.
		if (!"GCM".equalsIgnoreCase(pushType)) {
			p.put("PSID", PushUtils.getDeviceId(context));
		}
		send(context, "changePushService", p, ".CHANGE_PUSHSERVICE", new Runnable() {
			@Override
			public void run() {
				// The stored type then overrides the manifest type in getPushConfigInfo.
				PushUtils.setStringToStorage("PUSH_TYPE", pushType, context);
				controlService(context, "GCM".equalsIgnoreCase(pushType) ? PushConstants.STOP_PUSHSERVICE : PushConstants.START_PUSHSERVICE);
			}
		});
	}

	/**
	 * 서버의 배지 번호 초기화. 결과 BUNDLE ".INITBADGENO"
	 */
	public void initBadgeNo(Context context, String badgeNo) {
		Map<String, String> p = deviceParams(context);
		// The badge number is passed to the server as given, without validation.
		p.put("BADGENO", badgeNo);
		request(context, "initBadgeNo", p, ".INITBADGENO", false);
	}

	/**
	 * 단말(런처 아이콘) 배지 표시. 저장하고 런처에 BADGE_COUNT_UPDATE 로 알린다.
	 */
	public void setDeviceBadgeCount(Context context, String count) {
		int badge;
		try {
			// Surrounding spaces are trimmed, e.g. " 3 " gives 3; null or "abc" is logged and
			// returns without storing or broadcasting.
			badge = Integer.parseInt(count.trim());
		} catch (Exception e) {
			Logger.e("badge count : " + count);
			return;
		}
		PushUtils.setStringToStorage("BADGENO", String.valueOf(badge), context);

		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", badge);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ComponentName component = launcher == null ? null : launcher.getComponent();
		// An empty class name is sent when the package has no launch intent.
		intent.putExtra("badge_count_class_name", component == null ? "" : component.getClassName());
		context.sendBroadcast(intent);
	}

	/**
	 * UPNS 메시지 수신 확인 (메시지 id)
	 */
	public void upnsMessageReceiveConfirm(Context context, String messageId) {
		Map<String, String> p = deviceParams(context);
		p.put("MESSAGEID", messageId);
		// A null bundle means the result is not broadcast.
		request(context, "receiveConfirm", p, null, false);
	}

	/**
	 * UPNS 구독 유지: 연결되어 있으면 topic 을 다시 구독하고, 끊겨 있으면 다시 연결한다.
	 */
	public void upnsSubscribe(Context context) {
		UPNSJobService.getInstance().actionSubscribe(context);
	}

	/**
	 * 메시지 읽음 확인. json 은 받은 메시지 (MESSAGEID, SEQNO; GCM 은 mps.seqno)
	 *
	 * @param readType 읽음 구분 (0 : 기본)
	 */
	public void pushMessageReadConfirm(Context context, String json, String readType) {
		Map<String, String> p = deviceParams(context);
		try {
			JSONObject message = new JSONObject(json);
			String seqNo = message.optString("SEQNO");
			// For GCM payloads, mps holds a JSON string that is parsed again for seqno.
			if (TextUtils.isEmpty(seqNo) && message.has("mps")) {
				seqNo = new JSONObject(message.getString("mps")).optString("seqno");
			}
			p.put("MESSAGEID", message.optString("MESSAGEID"));
			p.put("SEQNO", seqNo);
		} catch (Exception e) {
			Logger.e("read confirm : " + e.getMessage());
		}
		p.put("READTYPE", readType);
		request(context, "readConfirm", p, null, false);
	}

	/**
	 * 받은 푸시 메시지를 저장한다 (저장소 PUSH_JSON_DATA).
	 */
	public void setPushJsonData(Context context, String json) {
		PushUtils.setStringToStorage("PUSH_JSON_DATA", json, context);
	}

	// ----------------------------------------------------------------------

	private static boolean isGcm(PushConfigInfo info) {
		return "GCM".equalsIgnoreCase(info.getPushType());
	}

	private static String pushType(Context context) {
		PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
		// Defaults to "UPNS" and upper-cases the type, e.g. "gcm" gives "GCM".
		return info == null || TextUtils.isEmpty(info.getPushType()) ? "UPNS" : info.getPushType().toUpperCase();
	}

	private static PushServiceInfo serviceInfo(Context context, String cuid, String cname) {
		PushServiceInfo info = new PushServiceInfo();
		info.setCuid(cuid);
		info.setCname(cname);
		info.setAppId(PushUtils.getAppId(context));
		info.setDeviceId(PushUtils.getDeviceId(context));
		info.setPnsid("UPNS");
		// PSID uses the same device id as DEVICEID, and PNSID is fixed to "UPNS".
		info.setPsid(PushUtils.getDeviceId(context));
		return info;
	}

	private static Map<String, String> deviceParams(Context context) {
		// Insertion order is kept, so the request body lists APPID, DEVICEID and CUID first, then
		// any added keys.
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("APPID", PushUtils.getAppId(context));
		p.put("DEVICEID", PushUtils.getDeviceId(context));
		p.put("CUID", PushUtils.getStringFromStorage("CUID", context, "GUEST"));
		return p;
	}

	/** 서버 요청; startService 이면 성공 시 UPNS 수신을 시작한다 */
	private void request(final Context context, String api, Map<String, String> params, String bundle, boolean startService) {
		// With startService false, no success callback is passed.
		send(context, api, params, bundle, !startService ? null : new Runnable() {
			@Override
			public void run() {
				controlService(context, PushConstants.START_PUSHSERVICE);
			}
		});
	}

	private void send(Context context, final String api, final Map<String, String> params, final String bundle, final Runnable onSuccess) {
		// The application context is used because the task runs later on another thread, after the
		// calling activity may be gone.
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		PushHandler.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				JSONObject result = PushHandler.getInstance().requestServer(appContext, api, params);
				boolean ok = PushConstants.RESULT_OK.equals(result.optString("RESULT_CODE"));
				if (bundle != null) {
					Intent intent = new Intent(appContext.getPackageName() + PushConstants.ACTION_COMPLETED);
					// API_TYPE is read before onSuccess runs, so a changePushService result still
					// reports the previous type.
					intent.putExtra("API_TYPE", pushType(appContext));
					intent.putExtra("BUNDLE", bundle);
					intent.putExtra("RESULT", result.toString());
					PushUtils.sendBroadcast(appContext, intent);
				}
				// The success action runs only after the broadcast has been sent, and only for
				// RESULT_OK.
				if (ok && onSuccess != null) {
					onSuccess.run();
				}
			}
		});
	}

	/** ServiceHandleReceiver 에 START/STOP_PUSHSERVICE 방송 */
	private static void controlService(Context context, String action) {
		// The action name is the package name followed by the constant, so only this app's
		// receiver matches it.
		PushUtils.sendBroadcast(context, new Intent(context.getPackageName() + action));
	}
}
