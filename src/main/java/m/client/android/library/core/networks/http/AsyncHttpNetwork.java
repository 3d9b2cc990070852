package m.client.android.library.core.networks.http;

import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.library.addon.net.NetDefine;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 비동기 HTTP 요청을 처리하는 Abstract class. (AsyncSocketNetwork 의 HTTP 판)<br/>
 * 요청은 HttpPacketManager 의 패킷 번호로 구분되고, 서버 주소는 앱 설정의 targetServerName 정보(ADDRESS) 뒤에
 * 거래코드를 붙인 곳 (NetReqOptions.retargetUrl 이 있으면 그 주소) 이다.
 * 응답 200 은 getResponseData 로, 그 외 HTTP 상태와 전송 오류는 handlingError 로 전달한다.
 */
public abstract class AsyncHttpNetwork {
	private static final String CLASS_TAG = "AsyncHttpNetwork";

	// 접속 / 송수신 타임아웃 (NetDefine.useTimeout 이 true 일 때만 적용)
	protected int CONNECTION_TIMEOUT = 30 * 1000;
	protected int READ_TIMEOUT = 30 * 1000;

	/**
	 * true 이면 요청마다 새 클라이언트로 접속하고 응답 후 닫는다. false 이면 접속을 유지하여 재사용한다.
	 */
	protected boolean oneTimeConnectClient = false;
	/**
	 * 요청 본문 문자열 인코딩 (대상 서버의 ENCODING)
	 */
	protected String _encoding = "UTF-8";
	/**
	 * 오류를 알릴 때 쓰는 요청 주체 이름 (대상 서버 이름)
	 */
	protected String _agent = "";

	// 접속 유지용 클라이언트 (oneTimeConnectClient == false)
	private DefaultHttpClient httpClient = null;

	public AsyncHttpNetwork() {
	}

	/**
	 * 네트워크 디스커넥트
	 */
	public abstract void disconnect();

	/**
	 * 수신된 데이터를 처리한다.
	 *
	 * @param headers  응답 HTTP 헤더
	 * @param response 응답 본문
	 * @param packetId 패킷 번호
	 */
	public abstract void getResponseData(Header[] headers, String response, int packetId);

	/**
	 * 원하는 trCode, 데이터로 서버요청한다.
	 */
	public abstract void requestData(String trCode, DataHandler data, String callbackName, Object caller, NetReqOptions options);

	/**
	 * 서버로 송신할 본문을 만들어서 return 한다. (null 이면 송신하지 않는다)
	 */
	public abstract String setRequestData(JSONObject reqHead, DataHandler data, NetReqOptions options, int packetId);

	/**
	 * 본문의 head 부분을 만들어서 return 한다.
	 */
	public abstract JSONObject setRequestHeader(String trCode, int packetId, NetReqOptions options);

	/**
	 * HTTP 요청 헤더 (이름 → 값) 를 만들어서 return 한다.
	 */
	public abstract JSONObject setRequestHttpHeader(String trCode, NetReqOptions options, int packetId);

	/**
	 * 에러처리 및 관련 기능 정의
	 */
	public abstract void handlingError(int errorCode, String errorMsg, int packetId);

	/**
	 * 요청의 대상 서버 정보를 적용하고 접속을 준비한다. 실패하면 handlingError 로 알리고 false 를 돌려준다.
	 *
	 * @param packetId 패킷 번호
	 * @return 성공여부
	 */
	public synchronized boolean connect(int packetId) {
		// 0. 네트워크 사용가능여부 체크하여 불가능하면 에러처리 한다(Offline 처리).
		if (!CommonLibUtil.isAvailableNetwork()) {
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK, packetId);
			return false;
		}

		// 1. 대상 서버 정보 (retargetUrl 이 없으면 서버 주소가 있어야 한다)
		NetReqOptions options = HttpPacketManager.getInstance().getNetworkOptions(packetId);
		String serverName = (options == null) ? null : options.targetServerName;
		HashMap<String, Object> netInfo = CommonLibHandler.getInstance().getSelectedNetInfo(serverName);
		boolean hasRetarget = options != null && !TextUtils.isEmpty(options.retargetUrl);
		if (!hasRetarget && (netInfo == null || netInfo.get("ADDRESS") == null)) {
			PLog.e(CLASS_TAG, "connect : unknown server [" + serverName + "]");
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK, packetId);
			return false;
		}

		_agent = (serverName == null) ? "" : serverName;
		if (netInfo != null && netInfo.get("ENCODING") != null) {
			_encoding = String.valueOf(netInfo.get("ENCODING"));
		}
		return true;
	}

	/**
	 * 네트워크 연결을 해제한다.
	 */
	public synchronized void netDisconnect() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
			PLog.i(CLASS_TAG, "// HTTP Network connection disconnect!!");
		}
	}

	/**
	 * 서버에 POST 로 요청하고 응답을 getResponseData 로 넘긴다.
	 *
	 * @param url         요청 주소 (비어 있으면 대상 서버 ADDRESS + 거래코드)
	 * @param httpHeaders HTTP 요청 헤더
	 * @param params      추가 헤더와 본문 문자셋 (null 이면 _encoding)
	 * @param body        요청 본문
	 * @param options     요청 옵션
	 * @param packetId    패킷 번호
	 */
	public void requestAndReceiveData(String url, JSONObject httpHeaders, RequestParams params, String body, NetReqOptions options, int packetId) {
		String targetUrl = url;
		if (TextUtils.isEmpty(targetUrl)) {
			HashMap<String, Object> netInfo = CommonLibHandler.getInstance().getSelectedNetInfo(options.targetServerName);
			Object trCode = HttpPacketManager.getInstance().getTrCode(packetId);
			targetUrl = String.valueOf(netInfo.get("ADDRESS")) + (trCode == null ? "" : trCode);
		}
		String charset = (params != null && params.charset != null) ? params.charset : _encoding;

		DefaultHttpClient client = getHttpClient(targetUrl);
		try {
			HttpPost post = new HttpPost(targetUrl);

			if (httpHeaders != null) {
				Iterator<String> keys = httpHeaders.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					post.setHeader(key, httpHeaders.optString(key));
				}
			}
			if (params != null) {
				Enumeration<String> keys = params.getKeys();
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					post.setHeader(key, String.valueOf(params.get(key)));
				}
			}

			if (body != null) {
				StringEntity entity = new StringEntity(body, charset);
				// 헤더에 Content-Type 이 없으면 JSON 본문으로 보낸다
				entity.setContentType("application/json; charset=" + charset);
				post.setEntity(entity);
			}

			PLog.i(CLASS_TAG, "// HTTP REQUEST [" + targetUrl + "] packet[" + packetId + "] DATA[" + body + "]");
			HttpResponse response = client.execute(post);

			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity resEntity = response.getEntity();
			String resData = (resEntity == null) ? "" : EntityUtils.toString(resEntity, charset);
			PLog.i(CLASS_TAG, "// HTTP RESPONSE status[" + statusCode + "] packet[" + packetId + "] DATA[" + resData + "]");

			if (statusCode == HttpStatus.SC_OK) {
				getResponseData(response.getAllHeaders(), resData, packetId);
			} else {
				handlingError(statusCode, response.getStatusLine().getReasonPhrase(), packetId);
			}
		} catch (SocketTimeoutException e) {
			PLog.printTrace(e);
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_WAITING_TIMEOUT, packetId);
		} catch (IOException e) {
			PLog.printTrace(e);
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_TRANSFERING_NETWORK, packetId);
		} finally {
			if (oneTimeConnectClient) {
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * 요청에 쓸 클라이언트. 접속 유지 모드이면 하나를 만들어 재사용한다.
	 */
	private synchronized DefaultHttpClient getHttpClient(String url) {
		if (!oneTimeConnectClient && httpClient != null) {
			return httpClient;
		}

		HttpParams httpParameters = new BasicHttpParams();
		if (NetDefine.useTimeout) {
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, READ_TIMEOUT);
		}
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(httpParameters, false);

		// 접속 유지 모드는 여러 요청 쓰레드가 함께 쓰므로 Pooling 관리자를 쓴다
		ClientConnectionManager connManager = null;
		if ("https".equalsIgnoreCase(URI.create(url).getScheme())) {
			// https 는 라이브러리의 SocketFactory (자체 인증서 설정) 를 쓴다
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", CommonLibUtil.getSocketFactory("https", true), 443));
			connManager = oneTimeConnectClient ? new SingleClientConnManager(httpParameters, schemeRegistry) : new PoolingClientConnectionManager(schemeRegistry);
		} else if (!oneTimeConnectClient) {
			connManager = new PoolingClientConnectionManager();
		}
		DefaultHttpClient client = (connManager == null) ? new DefaultHttpClient(httpParameters) : new DefaultHttpClient(connManager, httpParameters);

		if (!oneTimeConnectClient) {
			httpClient = client;
		}
		return client;
	}
}
