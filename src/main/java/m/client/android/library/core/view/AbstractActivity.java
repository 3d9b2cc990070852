/*
 * Base activity that, on creation, reads the Parameters passed in the launching intent and copies
 * its PARAMETERS string into a separate editable uiParameter store. It then takes a fresh class id
 * from a counter shared through CommonLibHandler and registers itself with ActivityHistoryManager
 * under that id. Later lifecycle callbacks use the same id and history entry: onDestroy removes
 * socket packet and realtime records and the history entry, and focus gain can trim older history
 * entries. Subclasses implement the restore, termination and capture callbacks, and the
 * set/get/remove helpers work on uiParameter.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.networks.socket.SocketPacketManager;
import m.client.android.library.core.networks.socket.SocketRealtimePacketManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

public abstract class AbstractActivity extends Activity implements
		IClassIDManageable, IActivityNetworkable, IParameterManageable {
	@SuppressWarnings("unused")
	private String CLASS_TAG = "AbstractActivity";

	/**
	 * Issued by getNextClassId in onCreate; it keys this activity in ActivityHistoryManager and in
	 * its socket packet records.
	 */
	public int classId;

	// 'true' : if this activity is a clear top activity
	boolean isClearTop = false;

	/**
	 * LCD Width
	 * */
	public int nLCD_W;

	/**
	 * LCD Height
	 * */
	public int nLCD_H;

	/**
	 * * 해당 액티비티를 호출할 때 넘겨받은 파라미터
	 * */
	protected Parameters mParams = null;

	/**
	 * * 해당 액티비티에서 사용하는 모든 파라미터들은 따로 UI Parameter에 저장한다 * 값을 저장하고, 값을 꺼내기
	 * 위해서 set,get 함수를 사용한다
	 * */
	protected Parameters uiParameter = null;

	/**
	 * Stays -1 until addClassId sets 0 for a screen opened from a TARGET_URL parameter, or 1 for
	 * one named by its own class.
	 */
	protected int activityType = -1;

	/**
	 * Animation Type Get from parameter String
	 * */
	protected int animationType = CommonLibUtil.ANIMATION_TYPE_DEFAULT;

	public String screenName = null;

	/**
	 * Held from checkPermissionsFromInterface; it is called directly only when nothing needs to be
	 * requested.
	 */
	IRequestPermissionsListener mRequestPermissionsListener = null;

	@Override
	public void addClassId() {
		// Reads mParams and classId, so onCreate must fill both before calling this.
		if (mParams != null && mParams.getParam("TARGET_URL") != null) {
			screenName = Utils.makePath((String) mParams.getParam("TARGET_URL"));
			activityType = 0;
		} else {
			screenName = this.getClass().getName();
			activityType = 1;
		}

		PLog.i("addClassId", "screenName[" + screenName + "], activityType["
				+ activityType + "]");

		ActivityHistoryManager.getInstance().addActivity(classId, screenName,
				this);
	}
	
	public void addParamsHashMap(String strParams){
		uiParameter.putParams(strParams);
	}

	/**
	 * Below API 23 permissions are granted at install, so the listener is told at once. Otherwise
	 * only the permissions not yet granted are requested; if none are left, or if the check
	 * throws, the listener is told they are granted. Example: asking for camera and storage with
	 * camera already granted requests only storage.
	 */
	public void checkPermissionsFromInterface(String[] permissionArray,
			int requestCode, IRequestPermissionsListener l) {
		mRequestPermissionsListener = l;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mRequestPermissionsListener.permissionGranted();
		} else {
			try {
				ArrayList<String> deniedPermissions = new ArrayList<String>();

				for (String permission : permissionArray) {
					if (ContextCompat.checkSelfPermission(
							AbstractActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
						Logger.v("deniedPermission + [" + permission
								+ "]");
						deniedPermissions.add(permission);
					}
				}

				if (deniedPermissions.size() > 0) {
					String[] strArray = new String[deniedPermissions.size()];
					strArray = deniedPermissions.toArray(strArray);

					ActivityCompat.requestPermissions(
							AbstractActivity.this, strArray, requestCode);
				} else {
					mRequestPermissionsListener.permissionGranted();
				}
			} catch (Exception e) {
				mRequestPermissionsListener.permissionGranted();
			}
		}
	}

	public int getActivityType() {
		return activityType;
	}

	public int getAnimationType() {
		return animationType;
	}

	// / ---------------------------------------------------------------
	// / *******************************
	// / ** Class ID 를 관리하는 함수들
	// / *******************************
	@Override
	public int getClassId() {
		return classId;
	}

	@Override
	public int getNextClassId() {
		// The counter is static and shared by every activity, so each call issues a new id: if it
		// stands at 5, this returns 6 and leaves it at 6.
		CommonLibHandler.s_indexClassId = CommonLibHandler.s_indexClassId + 1;
		return CommonLibHandler.s_indexClassId;
	}

	// / ---------------------------------------------------------------
	@Override
	public Parameters getParameters() {
		return mParams;
	}

	public String getParamsHashMap(String key) {
		String strRet = (String) uiParameter.getParam(key);

		// A missing key yields an empty string rather than null, so callers can use the result
		// directly.
		if (strRet == null) {
			return "";
		} else {
			PLog.i("WNGetParameter", "WNGetParameter[" + strRet + "]");
			return strRet;
		}
	}

	public String getParamsHashMap() {
		String strRet = uiParameter.getParamString();

		PLog.i("getParamsHashMap", strRet);

		return strRet;
	}

	public String getParamsString() {
		return (String) mParams.getParam("PARAMETERS");
	}

	public View getRootView(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Only a focused view can supply the window token the input method needs; with no focused
	 * view, nothing is hidden.
	 */
	public void hideKeyPad() {
		View view = AbstractActivity.this.getCurrentFocus();

		if (view != null) {
			InputMethodManager mgr = (InputMethodManager) AbstractActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public void initParamsHashMap() {
		// Relies on mParams being set, which onCreate does before calling this; the uiParameter
		// store is created once, and later calls add to it.
		String strParams = (String) mParams.getParam("PARAMETERS");

		if (uiParameter == null) {
			uiParameter = new Parameters();
		}

		uiParameter.putParams(strParams);
	}

	/**
	 * Activity가 종료될때 전달된 값을 받는다.
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The back parameter string from CommonLibHandler goes to the subclass first, and is then
		// also merged into uiParameter when non-empty.
		onRestoreActivity(new Parameters(CommonLibHandler.getInstance()
				.getBackParameter()));
		super.onActivityResult(requestCode, resultCode, data);

		String strParams = CommonLibHandler.getInstance().getBackParameter();
		if (strParams != null && strParams.length() > 0) {
			addParamsHashMap(CommonLibHandler.getInstance().getBackParameter());
		}
	}

	public abstract void onApplicationWillTerminate();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Sizes come from the application's display metrics, which reflect the new configuration,
		// and LibDefinitions is refreshed for this context before the framework handles the
		// change.
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();
		nLCD_W = dm.widthPixels;
		nLCD_H = dm.heightPixels;
		LibDefinitions.setLibDefinitionsMessage(this);
		super.onConfigurationChanged(newConfig);
		Logger.print("called !!");
	}

	@Override
	/**
	 * Activity 가 생성 되었을때 호출된다.
	 * 
	 * @param savedInstanceState
	 *            Bundle
	 */

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Without a PARAMS extra an empty Parameters is used and the default animation type is
			// kept; otherwise ANI_TYPE picks the animation.
			mParams = (Parameters) getIntent().getSerializableExtra("PARAMS");

			if (mParams == null) {
				mParams = new Parameters();
			} else {
				animationType = CommonLibUtil.getAnimationType((String) mParams
						.getParam("ANI_TYPE"));
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		// Hashmap, Parameter 생성
		initParamsHashMap();
		// The id must be issued before addClassId, which registers this activity under classId.
		classId = getNextClassId();
		addClassId();

		// Get Device Wdith, Height
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		nLCD_W = display.getWidth();
		nLCD_H = display.getHeight();

		CommonLibHandler cmnLibHandler = CommonLibHandler.getInstance();

		// When connection info or the package name has not been loaded yet, the library is
		// initialised from this activity; otherwise only the application context is stored.
		if (cmnLibHandler.netConnInfos != null
				&& cmnLibHandler.g_strExtWNIClassPackageName != null) {
			CommonLibHandler.getInstance().setApplicationContext(
					this.getApplicationContext());
		} else {
			Logger.print("AbstractActivity onCreate netConnInfos: "
					+ cmnLibHandler.netConnInfos);
			Logger.print("AbstractActivity onCreate g_strExtWNIClassPackageName: "
					+ cmnLibHandler.g_strExtWNIClassPackageName);
			cmnLibHandler.processAppInit(this, false);
		}

		CommonLibHandler.getInstance().willMoveOtherActivity = false;
		Logger.print("AbstractActivity onCreate called !!");
	}

	/**
	 * Activity가 종료될 때 호출한다.
	 */
	@Override
	protected void onDestroy() {
		Logger.print("called !!");
		// Records tied to this activity's class id and instance are dropped before the framework
		// destroy runs.
		SocketPacketManager.getInstance().removePacketInfoByClassId(
				getClassId());
		SocketRealtimePacketManager.getInstance().removeRealtimeDistributionInfo(this);
		ActivityHistoryManager.getInstance().removeActivity(this, false);
		ActivityHistoryManager.getInstance().printStack();
		super.onDestroy();
	}

	public void onExitProgram() {
	}

	public abstract void onFinishedCaptureView();

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Logger.print("called !!");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.print("called !!");
	}

	/**
	 * Process Restart
	 * 
	 * @return void
	 * */
	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.print("AbstractActivity onRestart called !!");
	}
	
	public abstract void onRestoreActivity(Parameters params);

	/**
	 * Process Resume
	 * 
	 * @return void
	 * */
	@Override

	protected void onResume() {
		super.onResume();
		ActivityHistoryManager.getInstance().removeLoadingDialog();
		Logger.print("AbstractActivity onResume called !!");
	}

	/**
	 * Process Start
	 * 
	 * @return void
	 * */
	@Override
	protected void onStart() {
		super.onStart();
		// The shared receiver listens for screen on and off while the activity is started; onStop
		// unregisters it, so these two calls must stay paired.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		registerReceiver(CommonLibHandler.getInstance().receiver, filter);
		Logger.print("AbstractActivity onStart called !!");
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(CommonLibHandler.getInstance().receiver);
		Logger.print("called !!");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			if (mParams != null) {
				// On a "Y" flag, this activity's history index is passed to
				// removeActivitiesUtilIndex when it is above 0. The flag is then set to an empty
				// string so later focus gains do not repeat the removal. Example: at index 3 the
				// call runs once with 3; at index 0 it is skipped.
				if (mParams.getParam("SHOULD_REMOVE_ACTS") != null
						&& ((String) mParams.getParam("SHOULD_REMOVE_ACTS"))
								.equals("Y")) {
					int current_index = ActivityHistoryManager.getInstance()
							.getCurrentAcitvityIndex(this);

					if (current_index > 0) {
						ActivityHistoryManager.getInstance()
								.removeActivitiesUtilIndex(current_index);
					}

					mParams.putParam("SHOULD_REMOVE_ACTS", "");
				}
			}
		}
	}

	public void removeAllParamsHashMap() {
		uiParameter.removeAll();
	}

	public void removeParamsHashMap(String key) {
		uiParameter.remove(key);
	}

	public void setActivityOrientation() {
		CommonLibUtil.setOrientation(this,
				(String) getParameters().getParam("ORIENT_TYPE"));
	}

	/**
	 * 현재 Activity 가 clear top 인지를 설정한다.
	 * 
	 * @param a_isClearTop
	 *            boolean
	 */
	public void setIsClearTop(boolean a_isClearTop) {
		isClearTop = a_isClearTop;
	}

	public void setParamsHashMap(String key, String value) {
		PLog.i("WNSetParameter", "WNSetParameter[key = " + key + ", value = "
				+ value + "]");
		uiParameter.putParam(key, value);
	}

	public void setParamters(Parameters params) {
		mParams = params;
	}

	public void setViewForMovingScreen(View view) {
	}

	public void startActivityForResultFromPlugin(String pluginName,
			Intent intent, int requestCode) {
		// The target plugin name is stored in PluginManager before launching; the interface
		// variant below stores the plugin object instead.
		PluginManager.getInstance().setTargetPlugin(pluginName);
		AbstractActivity.this.startActivityForResult(intent, requestCode);
	}

	public void startActivityForResultFromPluginInterface(
			PluginInterface plugin, Intent intent, int requestCode) {
		PluginManager.getInstance().setClass(plugin);
		AbstractActivity.this.startActivityForResult(intent, requestCode);
	}
}
