package m.client.push.library.common;

/**
 * 앱 설정(assets/Manifest.xml)의 &lt;push&gt; 값
 */
public class PushConfigInfo {

	private final String pushType;
	private final String serverUrl;
	private final String brokerUrl;
	private final String upnsRestartInterval;
	private final String notificationActivity;

	public PushConfigInfo(String pushType, String serverUrl, String brokerUrl, String upnsRestartInterval, String notificationActivity) {
		this.pushType = pushType;
		this.serverUrl = serverUrl;
		this.brokerUrl = brokerUrl;
		this.upnsRestartInterval = upnsRestartInterval;
		this.notificationActivity = notificationActivity;
	}

	/** "UPNS" 또는 "GCM" */
	public String getPushType() {
		return pushType;
	}

	/** 푸시 서버 주소 (끝에 API 이름을 붙인다) */
	public String getServerUrl() {
		return serverUrl;
	}

	/** UPNS MQTT 브로커 주소 (tcp://host:port) */
	public String getBrokerUrl() {
		return brokerUrl;
	}

	/** keep-alive 작업 주기 (초, 문자열) */
	public String getUpnsRestartInterval() {
		return upnsRestartInterval;
	}

	/** 알림을 눌렀을 때 열 Activity 클래스 이름 (없으면 null) */
	public String getNotificationActivity() {
		return notificationActivity;
	}
}
