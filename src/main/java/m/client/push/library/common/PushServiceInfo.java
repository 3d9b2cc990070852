package m.client.push.library.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 푸시 서버에 등록할 서비스/사용자 정보
 */
public class PushServiceInfo {

	private String cuid;
	private String cname;
	private String appId;
	private String deviceId;
	private String pnsid;
	private String psid;

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/** 푸시 채널: "UPNS" 또는 "GCM" */
	public void setPnsid(String pnsid) {
		this.pnsid = pnsid;
	}

	/** 채널 안의 주소: UPNS 는 단말 id, GCM 은 토큰 */
	public void setPsid(String psid) {
		this.psid = psid;
	}

	/** 서버 요청 파라미터 (CUID, CNAME, APPID, DEVICEID, PNSID, PSID) */
	public Map<String, String> toParams() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("CUID", cuid);
		params.put("CNAME", cname);
		params.put("APPID", appId);
		params.put("DEVICEID", deviceId);
		params.put("PNSID", pnsid);
		params.put("PSID", psid);
		return params;
	}
}
