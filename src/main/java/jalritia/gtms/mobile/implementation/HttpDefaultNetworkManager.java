/*
 * Sends JSON requests on a background thread and routes each reply or error back to the screen
 * that asked for it. requestData can show a progress dialog, registers the request with
 * HttpPacketManager to get a packet id, then on a new thread connects, builds the HTTP header, the
 * "head" block and the body, and sends them. getResponseData parses the reply, finds the caller by
 * packet id (taken from the reply's screen_id when present), and passes the body to the caller's
 * responseData or goes to handlingError. The handlingError overloads turn a message id into text,
 * clear the packet's dialog and record, and report on the UI thread of the top activity.
 */
package jalritia.gtms.mobile.implementation;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Toast;

import app.imaging.Logger2;

import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.http.HttpPacketManager;
import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.Indicator;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDefaultNetworkManager extends AsyncHttpNetwork {
	private final String logTag = this.getClass().getSimpleName();
	private final String onProcessingLabel = "NETWORK_PROCESSING";

	/**
	 * Holds the part of the last caller's screenName after "html/". Each request thread writes it,
	 * and it is sent as screenName in the request head, so concurrent requests share it.
	 */
	private String currentScreen = "NONE";
	CommonLibHandler libHandler = null;

	ProgressDialog progressDialog = null;
	Indicator indicator = null;

	public HttpDefaultNetworkManager() {
		super();
		libHandler = CommonLibHandler.getInstance();
		oneTimeConnectClient = true;
	}

	@Override
	public void disconnect() {
		// Clears the packet records kept by HttpPacketManager before the superclass closes the
		// network.
		HttpPacketManager.getInstance().clearAllPacketInfo();
		super.netDisconnect();
	}

	/**
	 * 콜백 함수 호출
	 */
	@Override
	public synchronized void getResponseData(Header[] headers, String response, int mapperKey) {
		String responseValue = null;
		// A missing or empty reply is treated as a session error (401). If the message resource
		// cannot be read, the lookup falls back to a fixed text about returning to login.
		if (response == null || response.equals("") == true) {
			handlingError(401, Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_addon_net_error_session_msg"), mapperKey);
		} else {
			String user_com_code = "";
			String result_code = "";
			String result_msg = "";
			String callback_function = "";

			try {
				// The HTTP headers become a JSONObject keyed by header name. user_com_code is
				// taken from there first, and otherwise from the code stored for this packet.
				JSONObject resHead = getResponseHttpHeader(headers, mapperKey);
				JSONObject resData = new JSONObject(response);
				// The reply must be JSON with a "head" object. Non-JSON text or a missing head
				// throws into the catch below, which sets mapperKey to -1 and leaves result_code
				// empty.
				JSONObject resHeadData = (JSONObject) resData.get("head");

				// Objects and arrays pass through as JSON text. Other values become a literal,
				// e.g. body "ok" gives "\"ok\"" and body 5 gives "5".
				Object bodyObject = resData.get("body");
				if (bodyObject instanceof JSONObject) {
					responseValue = resData.get("body").toString();
				} else if (bodyObject instanceof JSONArray) {
					responseValue = resData.get("body").toString();
				} else {
					// null, a string, a number or a boolean, as the JavaScript literal the callback takes
					responseValue = bodyObject instanceof String ? JSONObject.quote((String) bodyObject) : String.valueOf(bodyObject);
				}
				if (resHead.isNull("user_com_code") == false) {
					user_com_code = resHead.getString("user_com_code");
				}
				if (user_com_code == null || user_com_code.equals("") == true) {
					user_com_code = (String) HttpPacketManager.getInstance().getTrCode(mapperKey);
				}
				if (resHeadData.isNull("result_code") == false) {
					result_code = resHeadData.getString("result_code");
				}
				if (resHeadData.isNull("result_msg") == false) {
					result_msg = resHeadData.getString("result_msg");
				}
				if (resHeadData.isNull("callback_function") == false) {
					callback_function = resHeadData.getString("callback_function");
				}
				// 응답의 screen_id가 이후 처리할 패킷 키가 된다
				if (resHeadData.isNull("screen_id") == false) {
					// From here the packet id echoed back as screen_id (set by setRequestHeader)
					// selects the caller, dialog and options, e.g. screen_id "12" looks up packet
					// 12.
					mapperKey = Integer.valueOf(resHeadData.getString("screen_id"));
				}
			} catch (Exception e) {
				Logger2.debug(logTag, "###Exception : " + e.getMessage());
				mapperKey = -1;
			}

			// The caller stored at request time is cast to AbstractActivity. With a caller, the
			// reply goes to it; without one, the error is shown on the top activity with no
			// options.
			AbstractActivity callerActivity = (AbstractActivity) HttpPacketManager.getInstance().getCallerObject(mapperKey);
			if (callerActivity != null) {
				String callBackFunction = HttpPacketManager.getInstance().getCallBackFunctionName(mapperKey);
				NetReqOptions options = HttpPacketManager.getInstance().getNetworkOptions(mapperKey);
				// On success only this packet's dialog is closed; an error closes all dialogs.
				HttpPacketManager.getInstance().removeProgressDialog(mapperKey);
				// Only the exact string "200" counts as success, and then the body text goes to
				// the caller's responseData with the stored callback name and options.
				if (result_code.compareTo("200") == 0) {
					callerActivity.responseData(0, user_com_code, callBackFunction, responseValue.toString(), options);
				} else {
					HttpPacketManager.getInstance().removeAllProgressDialog();
					// The server's result_code is parsed to an int and sent with result_msg, e.g.
					// "500" and its message reach the activity's handlingError through the default
					// branch.
					handlingError(callerActivity, user_com_code, Integer.valueOf(result_code), result_msg, options);
				}
			} else {
				HttpPacketManager.getInstance().removeAllProgressDialog();
				handlingError((AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity(), user_com_code, Integer.valueOf(result_code), result_msg, null);
			}

			// The packet record is removed after either outcome, under the key the reply resolved
			// to.
			HttpPacketManager.getInstance().removePacketInfo(mapperKey);
		}
	}

	/**
	 * 네트워크 RESPONSE HEADER 정보 TYPE 저장
	 **/
	public JSONObject getResponseHttpHeader(Header[] headers, int mapperKey) {
		JSONObject header = null;

		try {
			header = new JSONObject();

			// Each header is copied by name. For a repeated name the last value wins, because put
			// replaces the earlier entry.
			for (int i = 0; i < headers.length; i++) {
				header.put(headers[i].getName(), headers[i].getValue());
			}

			String dataType = null;
			final String dataTypeName = "user_data_type";
			final String userComCodeName = "user_com_code";
			final String userDataEncode = "user_data_enc";
			final String contentType = "Content-Type";

			if (header.isNull(dataTypeName) == false) {
				dataType = header.getString(dataTypeName);
			}
			if (header.isNull(userComCodeName) == false) {
				dataType = header.getString(userComCodeName);
			}
			if (header.isNull(userDataEncode) == false) {
				dataType = header.getString(userDataEncode);
			}
			if (header.isNull(contentType) == false) {
				dataType = header.getString(contentType);
			}

		} catch (JSONException e) {
			// On a JSON failure this packet's error is reported and null is returned.
			// getResponseData then throws on the null header inside its try.
			handlingError(9997, Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network3"), mapperKey);
			Logger2.debug(logTag, "###JSONException : " + e.getMessage());
			return null;
		}

		return header;
	}

	/**
	 * 네트워크 에러 처리
	 **/
	public synchronized void handlingError(AbstractActivity activity, final String user_com_code, final int errorCode, final String errorMsg, final NetReqOptions options) {
		// With a null activity nothing is shown or forwarded. Otherwise every branch runs on the
		// UI thread and ends in the activity's own handlingError with the library's _agent.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					String eCode = String.valueOf(errorCode);
					String eMsg = errorMsg;

					switch (errorCode) {
						// 404 always replaces the server message with the connection-error
						// resource and shows it as a toast.
						case 404: // network HTTP Response Error
							eMsg = activity.getString(Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_network_connection_error"));
							Toast.makeText(activity, eMsg, Toast.LENGTH_SHORT).show();
							activity.handlingError(_agent, user_com_code, eCode, eMsg, options);
							break;

						// For internal errors 9996 and 9997 the given message is kept, unless it
						// is null or empty, and then toasted.
						case 9996:
						case 9997:
							if (eMsg == null || eMsg.equals("") == true) {
								eMsg = activity.getString(Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_network_connection_error"));
							}
							Toast.makeText(activity, eMsg, Toast.LENGTH_SHORT).show();
							activity.handlingError(_agent, user_com_code, eCode, eMsg, options);
							break;
						// Other codes, including server result codes, are forwarded without a
						// toast.
						default:
							activity.handlingError(_agent, user_com_code, eCode, eMsg, options);
							break;
					}
				}
			});
		}
	}

	/**
	 * 통신용 데이터 설정  *
	 * @param : TR코드 *
	 * @param : 사용자정의에 따른 데이터구조 *
	 * @param : 콜백함수명(=콜백을 필요로 하는 경우) *
	 * @param : 객체(Activity,Class...) *
	 * @param : 추가정보 *
	 */
	@Override
	public synchronized void requestData(final String user_com_code, final DataHandler handler, final String callerFunc, final Object callerObj, final NetReqOptions reqOptions) {
		// A null options argument is replaced by a default NetReqOptions, and that object is what
		// gets stored with the packet.
		NetReqOptions options = reqOptions;
		if (options == null)
			options = new NetReqOptions();

		final NetReqOptions requestOptions = options;

		ProgressDialog progressDialog = null;

		// The dialog is created on the calling thread from callerObj, so callerObj must then be an
		// AbstractActivity.
		if (requestOptions.indicator == true) {
			String indicatorMsg = requestOptions.indicatorMsg;

			progressDialog = ProgressDialog.show((AbstractActivity) callerObj, "", indicatorMsg, true, requestOptions.cancelable);

			// A blank message swaps in the library's network progress layout instead of an empty
			// text dialog.
			if (indicatorMsg.trim().equals("")) {
				progressDialog.setContentView(Utils.getDynamicID(libHandler.getApplicationContext(), "layout", "addon_net_progressnetworkdialoglayout"));
			}

			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			progressDialog.show();
		}

		// Registration happens before the thread starts, so the options, dialog and caller are
		// already stored under this packet id when a reply or error looks them up.
		final int packetId = HttpPacketManager.getInstance().putPacketInfo(user_com_code, requestOptions, callerFunc, progressDialog, callerObj);
		Thread httpThread = new Thread() {
			@Override
			public void run() {
				try {
					if (callerObj instanceof AbstractActivity) {
						// A screenName ending in "www/html/main.html" gives "main.html". Without
						// "html/", indexOf returns -1 and the substring starts at index 4.
						String screenName = ((AbstractActivity) callerObj).screenName;
						int position = screenName.indexOf("html/");
						currentScreen = screenName.substring(position + 5);
					}

					// A failed connect has already reported its error through handlingError.
					if (!connect(packetId)) {
						return;
					}

					// setRequestData wraps the head built just before it. If setRequestHeader
					// returned null, setRequestData reports 9997 itself and returns null, which
					// skips sending.
					JSONObject reqHeader = setRequestHttpHeader(user_com_code, requestOptions, packetId);
					JSONObject reqHead = setRequestHeader(callerFunc, packetId, requestOptions);
					String      reqData       = setRequestData(reqHead, handler, requestOptions, packetId);

					if (reqData != null) {
						// The body goes out as the reqData string to the URL in retargetUrl, and
						// RequestParams is built empty with the library's _encoding.
						RequestParams params = new RequestParams(_encoding);
						requestAndReceiveData(requestOptions.retargetUrl, reqHeader, params, reqData, requestOptions, packetId);
					}


				} catch (Exception e) {
					// Any exception on the thread, such as a null screenName, is reported as
					// internal error 9997 for this packet.
					handlingError(9997, Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network1"), packetId);
				}
			}
		};
		httpThread.start();
	}

	/**
	 * 네트워크 데이터 설정  DataHandler 형 또는 String 형에 대해서 Network array형 전문을 담는다.
	 */
	@Override
	public String setRequestData(JSONObject reqHead, DataHandler handler, NetReqOptions reqOptions, int packetId) {
		JSONObject result = null;
		boolean encrypt = reqOptions.encrypt;
		try {
			result = new JSONObject();
			// The output has the form {"head": ..., "body": ...}, taking the inner "head" object
			// out of reqHead.
			result.put("head", reqHead.get("head"));

			// A null handler gives a request with a head only.
			if (handler != null) {
				try { // body의 JSON이 Object Type인 처리 - Object Type
					// The handler's text is tried first as a JSON object and then as an array.
					// Text that is neither leaves the body out, but the request is still sent.
					JSONObject bodyObject = new JSONObject(handler.toString());
					result.put("body", bodyObject);
				} catch (Exception objectType) { // body의 JSON이 Array Type인 처리 - Array Type
					try {
						JSONArray array = new JSONArray(handler.toString());
						result.put("body", array);
						PLog.i(onProcessingLabel, "// Request Data [" + handler.toString() + "]");
					} catch (Exception arrayType) {
						Logger2.debug(logTag, "###Exception : " + arrayType.getMessage());
					}
				}
			}

		} catch (Exception e) {
			handlingError(9997, Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network2"), packetId);
			Logger2.debug(logTag, "###Exception : " + e.getMessage());
			return null;
		}

		return result.toString();
	}

	/**
	 * 네트워크 HEADER 정보
	 */
	@Override
	public JSONObject setRequestHeader(String user_com_code, int packetId, NetReqOptions options) {
		JSONObject header;

		header = new JSONObject();

		JSONObject head = new JSONObject();
		try {
			head.put("app_version", libHandler.g_strAppVersion);
			head.put("app_name", libHandler.g_strAppName);
			head.put("appid", libHandler.g_strAppID);
			// screen_id carries the packet id as a string, so the reply's head can route back to
			// this request in getResponseData.
			head.put("screen_id", String.valueOf(packetId));
			head.put("screenName", currentScreen);

			head.put("system_version", libHandler.g_strDeviceOsVersion);
			head.put("system_name", libHandler.g_strAppSystemName);
			head.put("device_id", libHandler.g_strDeviceID);
			head.put("device_md", libHandler.g_strDeviceModelName);

			head.put("callback_request_data_flag", "n");
			header.put("head", head);

		} catch (JSONException e) {
			Logger2.debug(logTag, "###JSONException : " + e.getMessage());
			return null;

		} catch (Exception e) {
			handlingError(9997, Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network2"), packetId);
			Logger2.debug(logTag, "###Exception : " + e.getMessage());
			return null;
		}

		// action, service_id는 없어도 헤더를 그대로 반환한다
		try {
			// options.userData must be JSON text holding both action and service_id. If userData
			// is not JSON or lacks action, the head goes out without either; if only service_id is
			// missing, only action is added.
			JSONObject userData = new JSONObject(options.userData);
			head.put("action", userData.getString("action"));
			head.put("service_id", userData.getString("service_id"));
		} catch (Exception e) {
			Logger2.debug(logTag, "###Exception : " + e.getMessage());
		}
		return header;
	}

	/**
	 * 네트워크 HTTP HEADER 정보
	 */
	@Override
	public JSONObject setRequestHttpHeader(String user_com_code, NetReqOptions options, int packetId) {
		JSONObject header = null;
		boolean encrypt = options.encrypt;
		boolean dummy = options.dummy;
		// Settings for the chosen target server decide the header form. Without RESOURCEUPDATEURI
		// the user_* headers are used; with it, plain JSON content headers are used.
		HashMap<String, Object> netInfoMap = libHandler.getSelectedNetInfo(options.targetServerName);

		String resourceUpdated = null;
		String encoding = null;
		try {
			// A null netInfoMap throws here and is only logged. resourceUpdated then stays null,
			// so the user_* branch is taken.
			resourceUpdated = (String) netInfoMap.get("RESOURCEUPDATEURI");
			encoding = (String) netInfoMap.get("ENCODING");
		} catch (Exception e) {
			PLog.i(onProcessingLabel, e.toString());
		}

		header = new JSONObject();
		try {
			/* 리소스 업데이트 서버인 경우에 대한 헤더 전문 처리 */
			if (resourceUpdated == null) {
				header.put("user_data_type", libHandler.g_strNetworkDataType);
				header.put("user_com_code", user_com_code);
				// e.g. encrypt true and dummy false give user_data_enc "y" and service_code "".
				header.put("user_data_enc", (encrypt ? "y" : "n"));
				if (dummy) {
					header.put("service_code", "dummy");
				} else {
					header.put("service_code", "");
				}
			} else {
				// The charset comes from the server's ENCODING entry, e.g. UTF-8 gives
				// "application/json; charset=UTF-8".
				header.put("Content-Type", "application/json; charset=" + encoding);
				header.put("Accept", "application/json");
				options.trCode = user_com_code;
			}
		} catch (JSONException e) {
			Logger2.debug(logTag, "###JSONException : " + e.getMessage());
		} catch (Exception e) {
			handlingError(9997, Utils.getDynamicID(libHandler.getApplicationContext(), "string", "mp_addon_net_error_msg_internal_network1"), packetId);
			Logger2.debug(logTag, "###Exception : " + e.getMessage());
			return null;

		}
		return header;
	}

	/**
	 * 네트워크 에러 처리
	 **/
	@Override
	public synchronized void handlingError(int errorCode, String errorMsg, int packetId) {
		// The options and code are read before the packet record is removed, because both come
		// from that record.
		NetReqOptions options = HttpPacketManager.getInstance().getNetworkOptions(packetId);
		String user_com_code = (String) HttpPacketManager.getInstance().getTrCode(packetId);

		HttpPacketManager.getInstance().removeProgressDialog(packetId);
		HttpPacketManager.getInstance().removePacketInfo(packetId);
		handlingError((AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity(), user_com_code, errorCode, errorMsg, options);
	}

	/**
	 * 네트워크 에러 처리
	 **/
	public synchronized void handlingError(int errorCode, int errorMsgID, int packetId) {
		Logger2.logTag = "";
		Logger2.logPrefix = "";
		// The message id is resolved against the top activity. With no top activity the message
		// stays empty, and the call below has no activity to report on.
		Context topActivity = (AbstractActivity) ActivityHistoryManager.getInstance().getTopActivity();
		String errorMsg = "";
		if (topActivity != null) {
			try {
				errorMsg = topActivity.getString(errorMsgID);
			} catch (Exception e) {
				// If the id cannot be resolved, 401 falls back to a fixed session-error text
				// saying the app will go to the login screen, and other codes fall back to a
				// generic error text.
				switch (errorCode) {
					case 401:
						errorMsg = "서버 세션 오류 입니다.\n로그인 화면으로 이동합니다.";
						break;
					default:
						errorMsg = "오류입니다.";
						break;

				}
			}
		}
		handlingError(errorCode, errorMsg, packetId);
	}
}
