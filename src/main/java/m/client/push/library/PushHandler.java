/*
 * Looks up push settings and makes the HTTP calls to the push server through a lazily created
 * singleton. getPushConfigInfo builds the config from the manifest's manifest.push section, and a
 * stored PUSH_TYPE overrides the manifest type. requestServer uses that config for the server URL,
 * posts form-encoded params and returns a JSON object with RESULT_CODE and RESULT_MSG instead of
 * throwing. execute sends tasks to one daemon thread, so requests run in the order they are
 * submitted. sGcmRegType is mutable static state that PushManager writes.
 */
package m.client.push.library;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.AppManifestManager;
import m.client.android.library.core.utils.XMLUtils;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.utils.PushUtils;

/**
 * 푸시 설정과 푸시 서버 요청.
 * 서버 요청은 한 스레드에서 차례로 처리한다 (해제 → 등록 순서가 바뀌지 않도록).
 */
public class PushHandler {

	public static final int REG_SERVICE_ONLY = 0;
	/**
	 * The two values used for sGcmRegType.
	 */
	public static final int REG_SERVICE_AND_USER = 1;

	/** GCM 토큰을 받았을 때 할 등록 (GCMBroadCastReceiver) */
	public static int sGcmRegType = REG_SERVICE_AND_USER;

	/**
	 * 30 seconds, applied to both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	private static PushHandler instance;

	/**
	 * A single worker thread runs tasks in FIFO order; as a daemon it does not keep the process
	 * alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "push-request");
			t.setDaemon(true);
			return t;
		}
	});

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized PushHandler getInstance() {
		if (instance == null) {
			instance = new PushHandler();
		}
		return instance;
	}

	private PushHandler() {
	}

	/**
	 * 앱 설정의 manifest.push 를 읽는다. 앱 초기화 전(부팅 수신 등)이면 설정 파일을 직접 읽는다.
	 * changePushService 로 바꾼 푸시 타입이 있으면 그것을 쓴다.
	 *
	 * @return push 설정이 없으면 null
	 */
	public PushConfigInfo getPushConfigInfo(Context context) {
		JSONObject manifest = CommonLibHandler.loadAppManifest(context);
		// A missing push section, or one that is not an object, yields null, and callers treat
		// that as no push configured.
		if (!(XMLUtils.get(manifest, "manifest.push") instanceof JSONObject)) {
			return null;
		}
		String pushType = PushUtils.getStringFromStorage("PUSH_TYPE", context, null);
		// A non-empty stored PUSH_TYPE takes precedence over the manifest type.
		if (TextUtils.isEmpty(pushType)) {
			pushType = getString(manifest, "type");
		}
		return new PushConfigInfo(pushType, getString(manifest, "server"), getString(manifest, "broker"),
				getString(manifest, "restart_interval"), getString(manifest, "notification_activity"));
	}

	private static String getString(JSONObject manifest, String key) {
		Object value = XMLUtils.get(manifest, "manifest.push." + key);
		// Missing keys and nested objects give null; other values are stringified and trimmed,
		// e.g. the number 60 gives "60".
		return value == null || value instanceof JSONObject ? null : String.valueOf(value).trim();
	}

	/** 서버 요청 스레드에서 실행 */
	public void execute(Runnable task) {
		executor.execute(task);
	}

	/**
	 * 푸시 서버 API 호출 (POST, form 인코딩). 응답 JSON {RESULT_CODE, RESULT_MSG, ...} 을 돌려준다.
	 * 서버에 닿지 못하면 RESULT_CODE 는 PushConstants.RESULT_NETWORK_ERROR.
	 * 호출한 스레드에서 바로 통신하므로 execute 안에서 부른다.
	 */
	public JSONObject requestServer(Context context, String api, Map<String, String> params) {
		// Config is re-read on every request, so a newly stored PUSH_TYPE applies at once.
		PushConfigInfo info = getPushConfigInfo(context);
		if (info == null || TextUtils.isEmpty(info.getServerUrl())) {
			return result(PushConstants.RESULT_NETWORK_ERROR, "푸시 서버 설정이 없습니다.");
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				// Entries with null values are left out entirely, e.g. {APPID=a, CUID=null, X="1
				// 2"} encodes as "APPID=a&X=1+2".
				if (e.getValue() == null) {
					continue;
				}
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
			Logger.i("[push] " + api + " : " + body);

			// api is appended to the server URL with no separator added.
			conn = (HttpURLConnection) new URL(info.getServerUrl() + api).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int status = conn.getResponseCode();
			// Statuses of 400 and above are read from the error stream, which may be null and then
			// leaves text empty.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = "";
			if (in != null) {
				byte[] bytes = AppManifestManager.getBytesFromInputstream(in);
				if (bytes == null) {
					// A failed read is turned into an exception, so it reports as a network error.
					throw new IOException("read failed");
				}
				text = new String(bytes, "UTF-8");
			}
			Logger.i("[push] " + api + " (" + status + ") : " + text);
			try {
				JSONObject reply = new JSONObject(text);
				// A reply counts as the result only if it is a JSON object with RESULT_CODE;
				// otherwise the HTTP status becomes the code, e.g. a 404 HTML page gives
				// RESULT_CODE "404" with the page as RESULT_MSG.
				if (reply.has("RESULT_CODE")) {
					return reply;
				}
			} catch (JSONException e) {
				// 아래에서 HTTP 상태로 답한다
			}
			return result(String.valueOf(status), text);
		} catch (Exception e) {
			Logger.e("[push] " + api + " : " + e);
			// Any exception, including timeouts and URL errors, maps to RESULT_NETWORK_ERROR with
			// the exception message appended.
			return result(PushConstants.RESULT_NETWORK_ERROR, "푸시 서버에 연결할 수 없습니다. " + e.getMessage());
		} finally {
			if (conn != null) {
				// Disconnect runs on every path, including error returns.
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds the uniform {RESULT_CODE, RESULT_MSG} reply used for failures.
	 */
	private static JSONObject result(String code, String msg) {
		JSONObject result = new JSONObject();
		try {
			result.put("RESULT_CODE", code);
			result.put("RESULT_MSG", msg);
		} catch (JSONException e) {
			// 키가 null 이 아니므로 나지 않는다
		}
		return result;
	}
}
