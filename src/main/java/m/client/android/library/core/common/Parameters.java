package m.client.android.library.core.common;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys are trimmed by putParam, getParam and remove, but not by parse. Values are stored raw.
 */
public class Parameters implements Serializable, Cloneable {
	private String TAG = "Parameters";

	private HashMap<String, Object> parameters = new HashMap<String, Object>();

	public Parameters() {
	}

	public Parameters(String params) {
		parse(params);
	}

	/**
	 * 파라미터 배열의 초기화
	 */
	public String clearParameters() {
		JSONObject jobj = new JSONObject();

		this.parameters.clear();
		try {
			jobj.put("status", "SUCCESS");
		} catch (JSONException e) {
			/* ignore */
		}

		return jobj.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Parameters cloned = (Parameters) super.clone();
		// HashMap.clone copies the map but not its values, so puts and removes on the clone leave
		// the original unchanged.
		cloned.parameters = (HashMap<String, Object>) parameters.clone();
		return cloned;
	}

	public boolean containsKey(String key) {
		return this.parameters.containsKey(key);
	}

	/**
	 * 파라미터 배열에서 value를 반환
	 * 
	 * @param strKey
	 * @return
	 */
	public Object getParam(String strKey) {
		return this.parameters.get(strKey.trim());
	}

	/**
	 * 파라미터 배열에서 value를 반환(URL Decoded값)<br>
	 * Encoding 설정방식
	 * 
	 * @param strKey
	 * @return
	 */
	public Object getParam(String strKey, String encoding) {
		String str = "";

		try {
			// A missing key makes URLDecoder throw, so the method then returns "" instead of null.
			str = URLDecoder.decode((String) (this.parameters.get(strKey.trim())), encoding);
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return str;
	}

	/**
	 * 파라미터 Key 배열값 반환
	 * 
	 * @return
	 */
	public Set getParamKeys() {
		return this.parameters.keySet();
	}

	/**
	 * 파라미터 배열을 key=value&... 형식의 문자열로 반환
	 * 
	 * @return
	 */
	public String getParamString() {
		StringBuffer param = new StringBuffer();

		try {
			// Order follows HashMap iteration, not insertion order. A non-String value throws and
			// the partly built string is returned.
			for (String key : this.parameters.keySet()) {
				String str = (String) this.parameters.get(key);

				param.append(key).append("=");
				param.append(str).append("&");
			}

			if (param.length() > 0) {
				// Removes the trailing '&'. An empty map gives "".
				param.deleteCharAt(param.length() - 1);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return param.toString();
	}

	/**
	 * 파라미터 배열을 key=value&... 형식의 문자열로 반환<br>
	 * value는 charset으로 URL Decode
	 * 
	 * @param charset
	 * @return
	 */
	public String getParamString(String charset) {
		StringBuffer param = new StringBuffer();

		try {
			for (String key : this.parameters.keySet()) {
				String str = (String) this.parameters.get(key);

				param.append(key).append("=");
				param.append(URLDecoder.decode(str, charset)).append("&");
			}
			if (param.length() > 0) {
				param.deleteCharAt(param.length() - 1);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return param.toString();
	}

	/**
	 * 파라미터 배열이 비어있는지 확인
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return this.parameters.isEmpty();
	}

	/**
	 * 현재 저장된 파라미터 목록 반환
	 * 
	 * @return
	 */
	public String listAllParameters() {
		Set<Map.Entry<String, Object>> param_set = this.parameters.entrySet();
		JSONObject jobj = new JSONObject();
		JSONObject values = new JSONObject();
		JSONArray keys = new JSONArray();

		try {
			// Overwritten only after the loop finishes. If any value is not a String, the result
			// holds only status FAIL.
			jobj.put("status", "FAIL");

			for (Map.Entry<String, Object> entry : param_set) {
				String key = entry.getKey();
				values.put(key, (String) entry.getValue());
				keys.put(key);
			}
			jobj.put("status", "SUCCESS");
			jobj.put("keys", keys);
			jobj.put("values", values);
		} catch (Exception e) {
			/* ignore */
		}

		return jobj.toString();
	}

	/**
	 * 자신의 파라미터 배열에 파라미터 추가
	 * 
	 * @param strParam
	 */
	protected void parse(String strParam) {
		if (strParam == null || strParam.equals(""))
			return;

		try {
			StringTokenizer st = new StringTokenizer(strParam, "&");
			while (st.hasMoreTokens()) {
				String paramSet = st.nextToken();
				// A token without '=' is a flag: "a=1&b&c=3" stores b with an empty value.
				if (paramSet.indexOf('=') < 0) {
					paramSet += "=";
				}
				// The key ends at the first '=', so "a=b=c" stores key a with value "b=c". A later
				// duplicate key overwrites an earlier one.
				String key = paramSet.substring(0, paramSet.indexOf('='));

				String value = paramSet.substring(paramSet.indexOf('=') + 1);

				this.parameters.put(key, value);
			}
		} catch (Exception e) {
			PLog.printTrace(e);

			PLog.i(TAG, e.toString());
		}
	}

	/**
	 * 파라미터 배열 추가
	 * 
	 * @param strKey
	 * @param strValue
	 */
	public void putParam(String strKey, Object strValue) {
		this.parameters.put(strKey.trim(), strValue);
	}

	/**
	 * 파라미터 배열 추가, value는 encoding으로 URL Encode
	 */
	public void putParam(String strKey, Object strValue, String encoding) {
		try {
			this.parameters.put(strKey.trim(), URLEncoder.encode((String) strValue, encoding));
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * key=value&... 형식의 문자열로 파라미터 추가
	 * 
	 * @param strParam
	 */
	public void putParams(String strParam) {
		parse(strParam);
	}

	/**
	 * 입력받은 KEY 제거
	 * 
	 * @param strKey
	 */
	public void remove(String strKey) {
		this.parameters.remove(strKey.trim());
	}

	/**
	 * 파라미터 배열 전체 삭제(배열 초기화)
	 */
	public void removeAll() {
		this.parameters.clear();
	}

	/**
	 * 저장된 파라미터(key)에 대한 값 모두 삭제
	 */
	public String resetAllParameters() {
		Set<String> set = this.parameters.keySet();
		JSONObject keyResult = new JSONObject();

		boolean isSet = false;

		try {
			for (String key : set) {
				// Replacing the value of a key that already exists is not a structural change, so
				// the key-set iteration can continue.
				putParam(key, "");
			}
			isSet = true;
		} catch (Exception e) {
			/* ignore */
		}

		try {
			if (isSet) {
				keyResult.put("status", "SUCCESS");
			} else {
				keyResult.put("status", "ERROR");
			}
		} catch (JSONException e) {
		}

		return keyResult.toString();
	}

	/**
	 * 파라미터 배열의 크기 반환
	 * 
	 * @return
	 */
	public int size() {
		return this.parameters.size();
	}

	public JSONObject toJSON() {
		Iterator<String> iterator = this.parameters.keySet().iterator();

		JSONObject json = new JSONObject();

		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				// Values go in as stored. A key that JSONObject rejects is logged and skipped.
				json.put(key, this.parameters.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public String toJSONString() {
		return toJSON().toString();
	}

	/**
	 * 파라미터 배열을 key=value&... 형식의 문자열로 반환
	 */
	@Override
	public String toString() {
		return getParamString();
	}

	public String toString(String charset) {
		return getParamString(charset);
	}
}
