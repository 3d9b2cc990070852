package m.client.android.library.core.networks.http;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HTTP 요청 파라미터 (이름 → 값) 와 그 문자셋
 */
public class RequestParams {
	// 값을 보낼 때 쓰는 문자셋
	final String charset;
	private final Hashtable<String, Object> params = new Hashtable<String, Object>();

	public RequestParams(String charset) {
		this.charset = charset;
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	public Object get(String key) {
		return params.get(key);
	}

	public Enumeration<String> getKeys() {
		return params.keys();
	}
}
