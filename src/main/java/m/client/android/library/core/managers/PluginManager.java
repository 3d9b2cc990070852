/*
 * Keeps one process-wide PluginManager that passes lifecycle events to plugins reached by
 * reflection through ClassManager, using the package names in CommonLibHandler's
 * g_strPluginWNIClassPackageName. pluginCreate calls onPluginCreate on each listed plugin.
 * pluginActivityResult forwards an activity result to the PluginInterface registered with
 * setClass, and also to the plugin named by setTargetPlugin if that name is listed. The interface
 * is dropped after one result unless it was set with maintain=true, and the target name is cleared
 * after each forwarded result, so each result needs a fresh setTargetPlugin call.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.BaseBundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginManager {

	private static PluginManager instance = null;

	/**
	 * When false, the registered interface is cleared after it handles one activity result.
	 */
	private boolean mMaintatin = false;
	/**
	 * Name of the listed plugin that receives the next activity result; empty means none.
	 */
	private String targetPlugin = "";

	private PluginInterface mInterface = null;

	/**
	 * Turns a JSON array string into a reflective call. Boolean maps to boolean, Integer to int,
	 * and anything else to String via String.valueOf, so ["a",1,true] looks up
	 * method(String,int,boolean) and a Double is passed as text. The activity and view go as
	 * separate context values. Null arguments or bad JSON throw to the caller, but failures inside
	 * invoke are only printed.
	 */
	private void callPluginMethod(String method, String param, String pluginPkgName, AbstractActivity activity, WebView view) throws Exception {
		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}

		if (param == null) {
			throw new Exception("parameter [param] is empty");
		}

		JSONArray array = new JSONArray(param);
		Class[] paramTypes = new Class[array.length()];
		Object[] paramValues = new Object[array.length()];

		for (int i = 0; i < array.length(); i++) {
			Object value = array.get(i);
			if (value instanceof Boolean) {
				paramTypes[i] = boolean.class;
				paramValues[i] = value;
			} else if (value instanceof Integer) {
				paramTypes[i] = int.class;
				paramValues[i] = value;
			} else {
				paramTypes[i] = String.class;
				paramValues[i] = String.valueOf(value);
			}
		}

		Class[] contextTypes = {AbstractActivity.class, WebView.class};
		Object[] contextValues = {activity, view};

		try {
			ClassManager.getInstance().invoke(pluginPkgName, method, paramTypes, paramValues, contextTypes, contextValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created lazily; the second null check inside the lock stops two threads that both saw null
	 * from each creating an instance.
	 */
	public static PluginManager getInstance() {
		if (instance == null) {
			synchronized (PluginManager.class) {
				if (instance == null) {
					instance = new PluginManager();
				}
			}
		}

		return instance;
	}

	/**
	 * Exact, case-sensitive match against the configured package names; a null configuration means
	 * no plugin matches.
	 */
	private boolean isUsedPlugin(String legacyPlguinName) {
		List<String> list = new ArrayList<String>();

		if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
			list.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		}
		String[] strList = list.toArray(new String[0]);
		for (String s : strList) {
			if (s.equals(legacyPlguinName)) {
				return true;
			}
		}

		return false;
	}

	public void pluginActivityResult(int reqCode, int resCode, Intent intent, AbstractActivity activity, WebView view) {
		if (mInterface != null) {
			mInterface.onPluginActivityResult(reqCode, resCode, intent);

			if (!mMaintatin) {
				setClass(null);
			}
		}

		// The plugin receives [reqCode, resCode, extrasJson]. The third element is a JSON string
		// with intentAction, intentData and every extra, and byte[] extras become Strings in the
		// default charset. JSONObject.put with a null value leaves that key out, so RESULT_OK for
		// request 10 with no intent gives [10,-1,"{}"].
		if (targetPlugin != null && targetPlugin.length() > 0 && isUsedPlugin(targetPlugin)) {
			try {
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(reqCode);
				jsonArray.put(resCode);
				JSONObject jsonObject = new JSONObject();

				if (intent != null) {
					jsonObject.put("intentAction", intent.getAction());
				}

				BaseBundle bundle = null;
				if (intent != null) {
					jsonObject.put("intentData", intent.getDataString());
					bundle = intent.getExtras();
				}

				if (bundle != null) {
					Set<String> keys = bundle.keySet();
					for (String key : keys) {
						Object value = bundle.get(key);
						if (value instanceof byte[]) {
							jsonObject.put(key, new String((byte[]) value));
						} else {
							jsonObject.put(key, value);
						}
					}
				}
				jsonArray.put(jsonObject.toString());
				callPluginMethod("onPluginActivityResult", jsonArray.toString(), targetPlugin, activity, view);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when the call failed, so one setTargetPlugin serves one result.
			targetPlugin = "";
		}
	}

	/**
	 * Each listed plugin gets onPluginCreate(activity) with null context values; a plugin that
	 * throws is skipped silently so the rest still run.
	 */
	public void pluginCreate(Activity activity) {
		List<String> list = new ArrayList<String>();

		if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
			list.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		}

		Class[] paramTypes = {Activity.class};
		Object[] paramValues = {activity};

		Class[] contextTypes = {AbstractActivity.class, WebView.class};
		Object[] contextValues = {null, null};

		String[] strList = list.toArray(new String[0]);
		for (String s : strList) {
			try {
				ClassManager.getInstance().invoke(s, "onPluginCreate", paramTypes, paramValues, contextTypes, contextValues);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Registers an interface that is dropped after its first activity result.
	 */
	public void setClass(PluginInterface pg) {
		setClass(pg, false);
	}

	public void setTargetPlugin(String name) {
		this.targetPlugin = name;
	}

	public void setClass(PluginInterface pg, boolean maintain) {
		mInterface = pg;
		mMaintatin = maintain;
	}
}
