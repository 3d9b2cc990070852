package m.client.android.library.core.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.PLog;

public abstract class AbstractMapActivity extends MapActivity implements
		IClassIDManageable, IActivityNetworkable, IParameterManageable {
	@SuppressWarnings("unused")
	private String CLASS_TAG = "AbstractMapActivity";

	/**
	 * The id is taken at construction, before onCreate, from the same shared counter
	 * AbstractActivity uses. Each instance created uses up one id.
	 */
	public int classId = getNextClassId();

	/**
	 * LCD Width
	 * */
	public int nLCD_W;

	/**
	 * LCD Height
	 * */
	public int nLCD_H;

	/**
	 * 해당 액티비티를 호출할 때 넘겨받은 파라미터
	 * */
	protected Parameters mParams = null;

	/**
	 * 해당 액티비티에서 사용하는 모든 파라미터들은 따로 UI Parameter에 저장한다 값을 저장하고, 값을 꺼내기 위해서
	 * set,get 함수를 사용한다
	 * */
	protected Parameters uiParameter = null;

	@Override
	public void addClassId() {
		String strURL = null;

		// The raw TARGET_URL is registered as given, without path conversion, and no activity type
		// is recorded.
		if (mParams != null && mParams.getParam("TARGET_URL") != null) {
			strURL = (String) mParams.getParam("TARGET_URL");
		} else {
			strURL = this.getClass().getName();
		}

		ActivityHistoryManager.getInstance().addActivity(getClassId(), strURL,
				this);
	}
	
	public void addParamsHashMap(String strParams){
		uiParameter.putParams(strParams);
	}

	/**
	 * ClassId 를 리턴하는 함수. 현재 Activity ClassId 값을 리턴한다
	 */
	@Override
	public int getClassId() {
		return classId;
	}

	/**
	 * 다음 Class ID 를 발급하여 리턴한다
	 */
	@Override
	public int getNextClassId() {
		CommonLibHandler.s_indexClassId = CommonLibHandler.s_indexClassId + 1;
		return CommonLibHandler.s_indexClassId;
	}

	/**
	 * Parameter를 리턴하는 함수
	 */
	@Override
	public Parameters getParameters() {
		return mParams;
	}

	public String getParamsHashMap(String key) {
		String strRet = (String) uiParameter.getParam(key);

		if (strRet == null) {
			return "";
		} else {
			PLog.i("WNGetParameter", "WNGetParameter[" + strRet + "]");
			return strRet;
		}
	}

	public String getParamsString() {
		return (String) mParams.getParam("PARAMETERS");
	}

	/**
	 * * mParams를 파싱하여 UI 파라미터를 생성
	 */
	public void initParamsHashMap() {
		String strParams = (String) mParams.getParam("PARAMETERS");

		if (uiParameter == null) {
			uiParameter = new Parameters();
		}

		uiParameter.putParams(strParams);
	}

	// ---------------------------------------------------------------
	/**
	 * 디바이스의 방향이 전환될 때 재 시작하지 않고, 변경된 레이아웃을 설정하기 위한 메소드
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Activity가 최초로 생성될 때 호출된다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get Device Wdith, Height
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		nLCD_W = display.getWidth();
		nLCD_H = display.getHeight();

		// The application context is set unconditionally, before the parameters are read.
		CommonLibHandler.getInstance().setApplicationContext(
				this.getApplicationContext());

		// Get Parameter String
		try {
			// A missing PARAMS extra, or one of another type, is replaced by an empty Parameters
			// below; no animation type is read.
			mParams = (Parameters) getIntent().getSerializableExtra("PARAMS");
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		if (mParams == null) {
			mParams = new Parameters();
		}

		// Hashmap, Parameter 생성
		initParamsHashMap();

		// Class ID를 Activity History Manager 에 추가함
		addClassId();
	}

	/**
	 * Activity가 종료될 때 호출된다.
	 */
	@Override
	protected void onDestroy() {
		// The history entry is removed after super.onDestroy, the reverse of AbstractActivity's
		// order.
		super.onDestroy();

		// Class ID를 Activity History Manager 로부터 삭제한다
		ActivityHistoryManager.getInstance().removeActivity(this, false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Process Pause
	 * 
	 * @return void
	 * */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Process Restart
	 * 
	 * @return void
	 * */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Process Resume
	 * 
	 * @return void
	 * */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Process Start
	 * 
	 * @return void
	 * */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Process Stop
	 * 
	 * @return void
	 * */
	@Override
	protected void onStop() {
		super.onStop();
	}

	public void removeAllParamsHashMap() {
		uiParameter.removeAll();
	}

	public void removeParamsHashMap(String key) {
		uiParameter.remove(key);
	}

	public void setParamsHashMap(String key, String value) {
		PLog.i("WNSetParameter", "WNSetParameter[key = " + key + ", value = "
				+ value + "]");
		uiParameter.putParam(key, value);
	}

	public String getParamsHashMap() {
		String strRet = uiParameter.getParamString();

		PLog.i("getParamsHashMap", strRet);

		return strRet;
	}

	/**
	 * MapActivity requires subclasses to say whether a route is shown.
	 */
	@Override
	protected abstract boolean isRouteDisplayed();

	@Override
	public abstract void onBackPressed();
}
