/*
 * Receives completion broadcasts from the push library and dispatches on the BUNDLE extra, which
 * names the request that finished. RESULT holds JSON with RESULT_CODE and RESULT_MSG, and code 200
 * means success. Registration results go to the helper of the BaseActivity given at construction.
 * A successful badge reset sets the device badge to zero through that stored context, and all
 * other outcomes are only logged.
 */
package jalritia.gtms.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jalritia.gtms.mobile.BaseActivity;

import app.imaging.Logger2;

import m.client.android.library.core.utils.Logger;
import m.client.push.library.PushManager;
import m.client.push.library.utils.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushServiceReceiver extends BroadcastReceiver {
	private final String logTag = getClass().getSimpleName();
	
	/**
	 * The context captured at construction, not the one passed to onReceive, is used for
	 * registration callbacks and the badge reset.
	 */
	private Context context;
	
	public PushServiceReceiver(Context context){
		this.context = context;
	}
	
	/**
	 * Status 0 means success with no message and 1 means failure with the server message. Nothing
	 * happens unless the stored context is a BaseActivity.
	 */
	private void showRegisterResult(int status, String result) {
		if(getContext() instanceof BaseActivity) {
			((BaseActivity) getContext()).getHelper().onRegisterResult(status, result);
		}
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	@Override
	public void onReceive(Context context, Intent intent) { 
		// 1. 서비스 결과를 수신
		if(PushUtils.checkValidationOfCompleted(intent, context) == false) {
			return;
		}

		// 2. 결과 처리
		String strResult = intent.getExtras().getString("RESULT");
		String strAction = intent.getExtras().getString("BUNDLE");

		JSONObject resultData = null;
		
		// The empty defaults make a missing or unparsable RESULT count as a failure. The code is
		// then not "200", so a registration reports status 1 with an empty message.
		String resultCode = "";
		String resultMsg = "";
		try {
			resultData = new JSONObject(strResult);
			resultCode = resultData.getString("RESULT_CODE");
			resultMsg = resultData.getString("RESULT_MSG");
		} catch (JSONException e) {
			Logger2.debug(logTag, "###JSONException : " + e.getMessage());
		}
		
		// Actions are compared in turn against dot-prefixed names, and an action that matches none
		// of them does nothing.
		if(strAction.equals(".REG_USER")) {
			// 디바이스 등록 결과 수신
			if (resultCode.equals("200")) {
				showRegisterResult(0, null);

				Logger2.debug(logTag, "로그인 성공!");
			}else{
				showRegisterResult(1, resultMsg);
				
				Logger2.debug(logTag, "[LoginActivity] error code: " + resultCode + " msg: " + resultMsg);
			}
			
		}else if(strAction.equals(".REG_SERVICE_AND_USER")) {
			// 디바이스 등록 결과 수신
			if (resultCode.equals("200")) {
				showRegisterResult(0, null);
				
				Logger2.debug(logTag, "로그인 성공!");
			}else{
				showRegisterResult(1, resultMsg);
				
				Logger2.debug(logTag, "[LoginActivity] error code: " + resultCode + " msg: " + resultMsg);
			}
		}else if(strAction.equals(".UNREG_PUSHSERVICE")) {
			// 디바이스 해제 결과 수신
			if (resultCode.equals("200")) {
				Logger2.debug(logTag, "해제 성공!");
			}else{
				Logger2.debug(logTag, "[LoginActivity] error code: " + resultCode + " msg: " + resultMsg);
			}
			
		}else if(strAction.equals(".REG_GROUP")){
			if (resultCode.equals("200")) {
				Logger2.debug(logTag, "그룹 등록 성공!");
			}else{
				Logger2.debug(logTag, "[LoginActivity] error code: " + resultCode + " msg: " + resultMsg);
			}
			
		}else if(strAction.equals(".UNREG_GROUP")){
			if (resultCode.equals("200")) {
				Logger2.debug(logTag, "그룹 해제 성공!");
			}else{
				Logger2.debug(logTag, "[LoginActivity] error code: " + resultCode + " msg: " + resultMsg);
			}
			
		}else if(strAction.equals(".INITBADGENO")){
			// 배지 번호 초기화
			if (resultCode.equals("200")) {
				// Uses the stored context rather than the broadcast one.
				PushManager.getInstance().setDeviceBadgeCount(getContext(), "0");
			}else{
				Logger2.debug(logTag, "[LoginActivity] error code: " + resultCode + " msg: " + resultMsg);
			}
			
		}else if(strAction.equals(".IS_REGISTERED_SERVICE")){
			// 정상 등록 상태를 조회
			
			String isRegisterd = "";
			
			try {
				// If the key is missing or RESULT did not parse, the value stays empty, and an
				// empty value counts as registered below.
				if (resultData != null) {
					isRegisterd = resultData.getString("ISREGISTER");
				}
			} catch (JSONException e) {
				Logger2.debug(logTag, "###JSONException : " + e.getMessage());
			}
			
			// "C" and "N" are both logged as needing re-registration; no re-registration is
			// started here.
			if(isRegisterd.equals("C")){
				Logger2.debug(logTag, "CHECK ON [ 사용자 재등록 필요 !! ]");
			}else if(isRegisterd.equals("N")){
				Logger2.debug(logTag, "CHECK ON [ 사용자 재등록 필요 !! ]");
			}else{
				Logger.i("서비스 정상 등록 상태 ");
			}
			
			
		}
	}
	

}
