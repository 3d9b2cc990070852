/*
 * Keeps one MQTT connection to the configured broker and turns each incoming message into a
 * notification plus an in-app <package>.UPNS_MESSAGE_ARRIVED broadcast. All static state (client,
 * running flag, pending reconnect) is guarded by LOCK. Every connect attempt runs on one daemon
 * scheduled thread, so attempts never overlap. start sets running and queues connect. connect
 * reuses, replaces or builds the client, and after a failure or a lost connection it schedules one
 * retry RECONNECT_DELAY seconds later. stop clears running, so queued or scheduled attempts return
 * without connecting.
 */
package m.client.push.library.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.utils.PushUtils;

/**
 * UPNS 수신 서비스 (MQTT 클라이언트).
 * 앱 설정의 push.broker 에 단말 id(PSID)를 client id 로 붙고, topic upns/&lt;APPID&gt;/&lt;PSID&gt; 를 구독한다.
 * 메시지마다 &lt;package&gt;.UPNS_MESSAGE_ARRIVED 방송 (JSON, UPNSMESSAGEID, ORIGINAL_PAYLOAD_STRING,
 * ORIGINAL_PAYLOAD_BYTES) 과 알림을 낸다.
 * keep-alive 작업(ServiceHandleReceiver 가 예약)으로 실행되면 연결을 확인한다.
 */
public class UPNSJobService extends JobService {

	/**
	 * At QoS 1 the broker delivers each message at least once, so the same message may arrive
	 * twice.
	 */
	private static final int QOS = 1;
	/** MQTT keep-alive (초) */
	private static final int MQTT_KEEP_ALIVE = 60;
	/** 연결이 끊겼을 때 다시 붙기까지 (초) */
	private static final int RECONNECT_DELAY = 10;

	/**
	 * Guards client, running and reconnectTask, which are read from caller threads, the executor
	 * thread and the MQTT callback thread.
	 */
	private static final Object LOCK = new Object();
	private static UPNSJobService instance;
	private static MqttClient client;
	private static boolean running;
	private static ScheduledFuture<?> reconnectTask;

	/**
	 * One thread runs every connect and reconnect in order, and as a daemon it does not keep the
	 * process alive.
	 */
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "upns-client");
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized UPNSJobService getInstance() {
		if (instance == null) {
			instance = new UPNSJobService();
		}
		return instance;
	}

	/** 수신 시작 (부팅 후) */
	public void actionStart(Context context, Intent intent) {
		Logger.i("[UPNS] start : " + (intent == null ? null : intent.getAction()));
		start(context, false);
	}

	/** 연결 확인: 끊겨 있으면 다시 연결한다 */
	public void actionReconnect(Context context) {
		Logger.i("[UPNS] reconnect");
		start(context, false);
	}

	/** 브로커 재할당: 연결을 닫고 설정의 브로커에 새로 연결한다 */
	public void actionReallocate(Context context) {
		Logger.i("[UPNS] reallocate");
		start(context, true);
	}

	/** topic 을 다시 구독한다 (끊겨 있으면 연결) */
	public void actionSubscribe(Context context) {
		final Context appContext = appContext(context);
		// Returns early when stopped, so a subscribe request cannot reopen a connection after
		// stop.
		synchronized (LOCK) {
			if (!running) {
				return;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (LOCK) {
					// On a live connection a fresh subscribe is enough. If the client is missing,
					// is disconnected or the subscribe fails, control falls through to a full
					// connect, which subscribes too.
					if (client != null && client.isConnected()) {
						try {
							client.subscribe(PushUtils.getUpnsTopic(appContext), QOS);
							return;
						} catch (MqttException e) {
							Logger.e("[UPNS] subscribe : " + e);
						}
					}
				}
				connect(appContext, false);
			}
		});
	}

	/** 수신 중지: 연결을 끊고 다시 붙지 않는다 */
	public static void stop() throws MqttException {
		// running is cleared under the same lock that connect holds, so any connect that starts
		// afterwards sees it and returns.
		synchronized (LOCK) {
			running = false;
			if (reconnectTask != null) {
				reconnectTask.cancel(false);
				reconnectTask = null;
			}
			// client is nulled before closing, so a connectionLost callback from this client finds
			// client != owner and schedules no retry.
			MqttClient c = client;
			client = null;
			if (c != null) {
				try {
					if (c.isConnected()) {
						c.disconnect();
					}
				} catch (MqttException e) {
					// 이미 끊기는 중이거나 끊긴 연결: 닫기만 한다
					Logger.e("[UPNS] disconnect : " + e);
				}
				c.close();
			}
		}
		Logger.i("[UPNS] stopped");
	}

	@Override
	public boolean onStartJob(JobParameters job) {
		// A true UPNS_STOP flag in storage skips the reconnect. Returning false tells the
		// dispatcher that no work is still running for this job.
		if (!PushUtils.getBoolFromStorage("UPNS_STOP", this, false)) {
			getInstance().actionReconnect(getApplicationContext());
		}
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters job) {
		return false;
	}

	// ----------------------------------------------------------------------

	private static Context appContext(Context context) {
		return context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	private static void start(Context context, final boolean renew) {
		final Context appContext = appContext(context);
		// running is set before queuing so the queued connect is not skipped; renew true makes
		// connect close the existing client first.
		synchronized (LOCK) {
			running = true;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				connect(appContext, renew);
			}
		});
	}

	// executor 스레드에서 실행
	private static void connect(final Context context, boolean renew) {
		synchronized (LOCK) {
			if (!running) {
				return;
			}
			if (reconnectTask != null) {
				reconnectTask.cancel(false);
				reconnectTask = null;
			}
			// Without a broker URL nothing is scheduled, so the service stays idle until the next
			// start or keep-alive job.
			PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
			if (info == null || TextUtils.isEmpty(info.getBrokerUrl())) {
				Logger.e("[UPNS] 브로커 설정이 없습니다.");
				return;
			}
			try {
				if (client != null && (renew || !client.getServerURI().equals(info.getBrokerUrl()))) {
					try {
						if (client.isConnected()) {
							client.disconnect();
						}
					} catch (MqttException e) {
						Logger.e("[UPNS] disconnect : " + e);
					}
					client.close();
					client = null;
				}
				// Already connected to the configured broker, so repeated reconnect calls end
				// here.
				if (client != null && client.isConnected()) {
					return;
				}
				final String psid = PushUtils.getDeviceId(context);
				if (client == null) {
					// The device id is the MQTT client id, which the broker uses to keep this
					// client's session while cleanSession is false.
					client = new MqttClient(info.getBrokerUrl(), psid, new MemoryPersistence());
					// owner pins this client, so a late connectionLost from a replaced client does
					// not schedule a retry for the new one.
					final MqttClient owner = client;
					client.setCallback(new MqttCallback() {
						@Override
						public void connectionLost(Throwable cause) {
							Logger.e("[UPNS] connection lost : " + cause);
							synchronized (LOCK) {
								if (client == owner) {
									scheduleReconnect(context);
								}
							}
						}

						@Override
						public void messageArrived(String topic, MqttMessage message) {
							deliver(context, psid, message);
						}

						@Override
						public void deliveryComplete(IMqttDeliveryToken token) {
						}
					});
				}
				MqttConnectOptions options = new MqttConnectOptions();
				options.setCleanSession(false); // 끊긴 동안의 메시지는 브로커가 보관한다
				options.setKeepAliveInterval(MQTT_KEEP_ALIVE);
				// connect blocks this executor thread for at most about 10 seconds while the
				// broker is unreachable.
				options.setConnectionTimeout(10);
				client.connect(options);
				// Subscribing after every connect ensures that upns/<APPID>/<PSID> is active even
				// on a new session.
				client.subscribe(PushUtils.getUpnsTopic(context), QOS);
				Logger.i("[UPNS] connected " + info.getBrokerUrl() + " " + PushUtils.getUpnsTopic(context));
			} catch (MqttException e) {
				Logger.e("[UPNS] connect : " + e);
				// A failed connect or subscribe schedules a single retry after RECONNECT_DELAY
				// seconds.
				scheduleReconnect(context);
			}
		}
	}

	// LOCK 안에서 부른다
	private static void scheduleReconnect(final Context context) {
		// Called with LOCK held. After stop no retry is queued, and a pending retry is replaced,
		// so at most one is waiting.
		if (!running) {
			return;
		}
		if (reconnectTask != null) {
			reconnectTask.cancel(false);
		}
		reconnectTask = executor.schedule(new Runnable() {
			@Override
			public void run() {
				connect(context, false);
			}
		}, RECONNECT_DELAY, TimeUnit.SECONDS);
	}

	// MQTT 콜백 스레드
	private static void deliver(Context context, String psid, MqttMessage message) {
		byte[] payload = message.getPayload();
		String raw = new String(payload, StandardCharsets.UTF_8);
		Logger.i("[UPNS] message : " + raw);

		// JSON 이 아닌 내용은 MESSAGE 로 감싼다
		JSONObject json;
		try {
			// A payload that is not a JSON object is wrapped, so 'hello' becomes
			// {"MESSAGE":"hello"}.
			json = new JSONObject(raw);
		} catch (JSONException e) {
			json = new JSONObject();
			try {
				json.put("MESSAGE", raw);
			} catch (JSONException ignore) {
			}
		}
		// The id is the payload's MESSAGEID, or else the MQTT message id as text. Its hash is also
		// the notification id, so a message with the same id replaces the earlier notification.
		String messageId = json.optString("MESSAGEID", String.valueOf(message.getId()));

		Intent intent = new Intent(context.getPackageName() + PushConstants.UPNS_MESSAGE_ARRIVED);
		intent.putExtra("JSON", json.toString());
		intent.putExtra("UPNSMESSAGEID", messageId);
		intent.putExtra("ORIGINAL_PAYLOAD_STRING", raw);
		intent.putExtra("ORIGINAL_PAYLOAD_BYTES", payload);
		intent.putExtra("PSID", psid);
		intent.putExtra("PUSH_TYPE", "UPNS");
		PushUtils.showNotification(context, messageId.hashCode(), json.optString("TITLE"), json.optString("MESSAGE"),
				json.optString("EXT"), json.toString(), psid, "UPNS");
		PushUtils.sendBroadcast(context, intent);
	}
}
