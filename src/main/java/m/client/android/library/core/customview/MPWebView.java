/*
 * A WebView subclass that carries per-screen data: a name, the directory part of a file path,
 * animation and orientation codes, a key/value parameter store and an interface manager. Every
 * loadUrl call goes through an override that may skip a javascript: URL, then sets the background
 * to transparent and picks a layer type from this view's flag or the shared CommonLibHandler
 * setting. Most parameter methods call the store directly, so initParameters must run before them.
 * getParameter() is the exception and returns null instead.
 */
package m.client.android.library.core.customview;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

public class MPWebView extends WebView {
	private String name = "";
	private String filePath = "";
	private int animationType = CommonLibUtil.ANIMATION_TYPE_DEFAULT;
	private int orientationType = CommonLibUtil.ORIENTATION_TYPE_DEFAULT;
	
	protected Parameters parameters = null;
	private WNInterfaceManager wnInterfaceManager = null;
	
	private boolean onHwAccelerate = false;

	/**
	 * Only the one- and two-argument constructors set this, so the three-argument constructor
	 * leaves it null.
	 */
	private Context mContext;

	public MPWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MPWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public MPWebView(Context context) {
		super(context);
		mContext = context;
	}
	
	/**
	 * Asks ActivityManager for the single most recent running task and returns its top activity's
	 * package. get(0) throws if the returned list is empty.
	 */
	private String getForegroundActivityPackageName(Context context) {
		ActivityManager.RunningTaskInfo info = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1)
				.get(0);
		return info.topActivity.getPackageName();
	}

	public int getAnimationType() {
		return animationType;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getName() {
		return name;
	}

	public int getOrientationType() {
		return orientationType;
	}

	/**
	 * Gives "" when the key is absent or maps to null. The cast throws ClassCastException if a
	 * non-String value is stored under the key.
	 */
	public String getParameter(String key) {
		String parameter = (String)parameters.getParam(key);
		return parameter != null ? parameter : "";
	}

	public WNInterfaceManager getWNInterfaceManager() {
		return wnInterfaceManager;
	}

	/**
	 * The first call builds the store from data, and later calls merge data into the same store.
	 */
	public void initParameters(String data) {
		if(parameters == null) 
			parameters = new Parameters(data);
		else
			parameters.putParams(data);
	}

	public String listAllParameters() {
		String parameters = this.parameters.listAllParameters();
		return parameters != null ? parameters : "";
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void loadUrl(String url) {
		HitTestResult hit = null;
		// If this throws, hit stays null, so the skip condition below is false and the URL is
		// loaded normally.
		try {
			// getHitTestResult 호출 시 NPE가 발생할 수 있음
			hit = getHitTestResult();
		} catch (NullPointerException e) {
		}

		// Any exception from loading is printed and swallowed, so the background and layer setup
		// below still run for this call.
		try {
			// 키보드 유지 설정 시 입력창에서 호출된 javascript 는 loadUrl 생략
			if (CommonLibHandler.getInstance().getIsKeepKeyboardEditText()
					&& url.startsWith("javascript:")
					&& hit != null
					&& hit.getType() == HitTestResult.EDIT_TEXT_TYPE) {

			} else {
				super.loadUrl(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
			
		// 배경을 투명하게 설정함
		setBackgroundColor(Color.TRANSPARENT);

		// The flag from setHwAccelerateFlag takes priority. Otherwise the shared setting is
		// compared against "hardware" and "software", and any other value leaves the current layer
		// type unchanged.
		if (onHwAccelerate) {
			/*
			 * View Layer Hardware Acceleration 활성화 Layer Type 설정은 API10 이하에서는
			 * 동작하지 않음
			 */
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			if (isHardwareAccelerated()) {
				PLog.d("MPWebView", "on Hardware Accelerate");
			}
		} else {
			
			// 설정값에 따라 Layer Type 지정
			if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("hardware")) {
				this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} else if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("software")) {
				this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

	}

	public void putParameter(String key, String value) {
		parameters.putParam(key, value);
	}

	public void putParameters(String data) {
		parameters.putParams(data);
	}

	public void removeAllParameter() {
		parameters.removeAll();
	}

	public void removeParameter(String key) {
		parameters.remove(key);
	}

	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	public void setFilePath(String filePath) {
		// Keeps the directory including its trailing slash, so "www/html/main.html" becomes
		// "www/html/". A path with no '/' gives "", because lastIndexOf returns -1 and
		// substring(0, 0) is empty.
		this.filePath = filePath.substring(0, filePath.lastIndexOf('/') + 1);
	}
	
	public void setHwAccelerateFlag(boolean onHwAccelerate) {
		this.onHwAccelerate = onHwAccelerate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOrientationType(int orientationType) {
		this.orientationType = orientationType;
	}

	/**
	 * Same effect as putParameter.
	 */
	public void setParameter(String key, String value) {
		parameters.putParam(key, value);
	}

	public void setWNInterfaceManager(WNInterfaceManager wnInterfaceManager) {
		this.wnInterfaceManager = wnInterfaceManager;
	}

	
	
	/*
	 * Property 
	 */
	
	public Parameters getParameter() {
		return this.parameters;
	}

	/**
	 * The String overloads turn a name into a code through CommonLibUtil before storing it.
	 */
	public void setAnimationType(String animationType) {
		this.animationType = CommonLibUtil.getAnimationType(animationType);
	}

	public void setOrientationType(String orientationType_) {
		setOrientationType(CommonLibUtil.getOrientation(orientationType_));
	}
	
	


}
