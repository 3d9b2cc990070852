/*
 * Routes calls from JavaScript in a web view to native handler classes. wnCommonInterface parses a
 * JSON array of arguments and maps each one to a parameter type. It then invokes the named method
 * by reflection on each configured class name in turn: add-on names, then plugin names, then the
 * ext name, stopping at the first non-null result. When PermissionUtil reports that permissions
 * are needed, it asks the activity for them and polls isChecked until the listener has stored a
 * result in _retVal. createResUpdateCallback reports resource-update progress and outcomes to
 * JavaScript functions, or to extNativeCallBack when no web view is set.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PermissionUtil;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractInterface {

	public static final int URL_LOADING_RETURN_STATUS_NONE = -1;
	public static final int URL_LOADING_RETURN_STATUS_FALSE = 0;
	public static final int URL_LOADING_RETURN_STATUS_TRUE = 1;

	protected AbstractActivity callerObject = null;
	protected MPWebView webView = null;
	protected CommonLibHandler commHandle = null;
	protected Handler mHandler = null;
	protected int gUpdatedResCount = 0;
	protected int gUpdatedpartitionCount = 0;
	protected int gUpdatedpartitionTotalCount = 0;

	protected HttpAppUpdatingManager.HttpUpdateCallBack ucallBack = null;
	/**
	 * Receives the update callbacks instead of JavaScript whenever webView is null, so it must be
	 * set when the class runs without a web view.
	 */
	protected CommonLibUtil.ResourceApdateCallBack extNativeCallBack = null;

	/**
	 * Each update outcome embeds returnAppInfo through toString(), and each login variant also
	 * embeds returnLoginInfo, so both must be non-null before the matching callback method runs.
	 */
	protected JSONObject returnAppInfo = null;
	protected JSONObject returnLoginInfo = null;

	protected ProgressDialog progressDialog = null;

	protected final String CLASS_TAG = "NAVITE_INTERFACE";

	/**
	 * Carries the result from a permission listener back to the waiting caller; isChecked is
	 * volatile so the polling loop sees the listener's write.
	 */
	String _retVal = null;
	volatile boolean isChecked = false;

	/**
	 * setActivity and setWebview ignore nulls, leaving the fields null. The no-argument Handler
	 * binds to the constructing thread's Looper.
	 */
	public AbstractInterface(AbstractActivity activity, WebView WebPanel) {
		this.commHandle = CommonLibHandler.getInstance();
		this.mHandler = new Handler();

		setActivity(activity);
		setWebview(WebPanel);
	}
	
	/**
	 * Works like the three-argument wnCommonInterface but returns nothing; the result is left in
	 * _retVal. When no class answers, _retVal becomes the string "null" rather than "".
	 */
	public void asyncCommonInterface(String method, String param, Object obj) throws Exception {
		// 전달된 메소드 확인
		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}

		// 전달된 파라메터 확인
		if (param == null) {
			throw new Exception("parameter [param] is empty");
		}
		
		Logger.v(method + ":" + param);
		
		// 매개변수 정리
		JSONArray jsonArray = new JSONArray(param);

		if (obj != null) {
			jsonArray.put(obj);
		}

		// Argument types follow the runtime class of each element. For [true, 3, "x", 2.5] the
		// signature is (boolean, int, String, String), with 2.5 passed as "2.5". Longs, doubles,
		// nested objects and JSON null all fall through to String.valueOf.
		Class<?>[] fparam_classname = new Class<?>[jsonArray.length()];
		Object[] fparam = new Object[jsonArray.length()];

		for (int i = 0; i < jsonArray.length(); i++) {
			Object objParam = jsonArray.get(i);
			if (objParam instanceof Boolean) {
				fparam_classname[i] = boolean.class;
				fparam[i] = objParam;
			} else if (objParam instanceof Integer) {
				fparam_classname[i] = int.class;
				fparam[i] = objParam;
			} else if (objParam instanceof NetReqOptions) {
				fparam_classname[i] = NetReqOptions.class;
				fparam[i] = objParam;
			} else if (objParam instanceof CommonLibUtil.ResourceApdateCallBack) {
				fparam_classname[i] = CommonLibUtil.ResourceApdateCallBack.class;
				fparam[i] = objParam;
			} else {
				fparam_classname[i] = String.class;
				fparam[i] = String.valueOf(objParam);
			}

			Logger.v("[" + String.format("%02d", i)
					+ "][" + fparam_classname[i].getName() + "]["
					+ fparam[i] + "]");
		}

		// 클래스 패키지 이름으로 클래스 메소드 호출
		ArrayList<String> flstClassName = new ArrayList<String>();
		// Lookup order matters: add-on classes are tried first, then plugin classes, then the ext
		// class, so a same-named method in an earlier class shadows later ones.
		if (CommonLibHandler.getInstance().g_strAddonWNIClassPackageName != null) {
			flstClassName.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strAddonWNIClassPackageName));
		}
		if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
			flstClassName.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		}
		flstClassName.add(CommonLibHandler.getInstance().g_strExtWNIClassPackageName);
		
		// Candidate classes are resolved with a constructor taking (AbstractActivity, WebView),
		// fed with this interface's activity and web view.
		Class[] constructorClassName = new Class[] {AbstractActivity.class, WebView.class};
		Object[] constructorParam = new Object[] {callerObject, webView};
		
		String[] resultPermission = PermissionUtil.getNecessaryPermissions(callerObject, method);
		
		// A null or empty permission list means the method is invoked directly on the calling
		// thread.
		if(resultPermission == null || resultPermission.length <= 0) {
			Object retObj = null;
			for (String className : flstClassName
					.toArray(new String[0])) {
				try {
					// Any exception from a candidate is swallowed and the next class is tried. A
					// method that returns null, for example a void one, also lets the search
					// continue.
					retObj = ClassManager.getInstance().invoke(className, method,
							fparam_classname, fparam,
							constructorClassName, constructorParam);
				} catch (Exception e) {
					// 클래스가 존재 하지 않는경우 보통 이 오류가 발생함[pass]
				}

				if (retObj != null) {
					Logger.v(className + "." + method + " : " + retObj.toString());
					break;
				}
			}

			if (retObj instanceof String) {
				_retVal = (String) retObj;
			} else {
				_retVal = String.valueOf(retObj);
			}
		} else {
			// Reset before the request so the loop below waits for this request's listener rather
			// than a previous one.
			isChecked = false;
			callerObject.checkPermissionsFromInterface(resultPermission, PermissionUtil.REQUEST_PERMISSION_STATE, new IRequestPermissionsListener() {
				@Override
				public void permissionGranted() {
					try {
						Object retObj = null;
						for (String className : flstClassName.toArray(new String[0])) {
							try {
								retObj = ClassManager.getInstance().invoke(className, method, fparam_classname, fparam, constructorClassName, constructorParam);
							} catch (Exception e) {
							}

							if (retObj != null) {
								Logger.v(className + "." + method + " : " + retObj.toString());
								break;
							}
						}

						if (retObj instanceof String) {
							_retVal = (String) retObj;
						} else {
							_retVal = String.valueOf(retObj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						isChecked = true;
					}
				}

				@Override
				public void permissionDenied() {
					try {
						JSONObject result = new JSONObject();
						result.put("status", "FAIL");
						result.put("error", "Permission Denied.");

						_retVal = result.toString();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						isChecked = true;
					}
				}
			});

			// Blocks the calling thread in 200 ms steps until permissionGranted or
			// permissionDenied sets isChecked in its finally block, so the listener has to be
			// delivered on another thread.
			while (!isChecked) {
				Thread.sleep(200);
			}
		}
	}

	/**
	 * isLogin selects the CBLogin* JavaScript functions, which also receive returnLoginInfo as a
	 * second argument.
	 */
	protected HttpAppUpdatingManager.HttpUpdateCallBack createResUpdateCallback(final boolean isLogin) {
		return new HttpAppUpdatingManager.HttpUpdateCallBack() {
			@Override
			public void onProgress(final int AllCount, final int updateCount,
					final int FileSize, final int fileIndex) {
				final StringBuffer sbuff = new StringBuffer();
				if (isLogin) {
					sbuff.append("javascript:CBLoginUpdateResourceFilesOnProgress(");
				} else {
					sbuff.append("javascript:CBUpdateResourceFilesOnProgress(");
				}

				// For (10, 3, 2048, 2) without login this builds
				// "javascript:CBUpdateResourceFilesOnProgress(10, 3, 2048, 2);".
				sbuff.append(AllCount).append(", ").append(updateCount)
						.append(", ").append(FileSize).append(", ")
						.append(fileIndex).append(");");

				// WebView.loadUrl must run on the UI thread, and progress may be reported from
				// another thread.
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String url = sbuff.toString();
						// The URL always starts with a prefix and is never empty, so the branch is
						// decided by whether webView is null.
						if (webView != null && !TextUtils.isEmpty(url)) {
							webView.loadUrl(url);
						} else {
							extNativeCallBack
									.cbUpdateResourceFilesOnProgress(AllCount,
											updateCount, FileSize, fileIndex);
						}
					}
				});
			}

			@Override
			public void onSuccess(String strVersion, String strRoleID) {
				boolean isVersionUpdateOK = false;

				// With a role ID, the stored CF_CURRENT_VERSION_LIST is rebuilt without that
				// role's entry, and the new entry is appended. For [{A,1},{B,2}] and
				// onSuccess("3","A") the result is [{B,2},{A,3}].
				if ((strRoleID != null) && (strRoleID.length() >= 1)) {
					String strCurVerList = CommonLibUtil
							.getVariableFromStorage("CF_CURRENT_VERSION_LIST",
									callerObject.getApplicationContext());

					try {
						JSONArray objCurVerList = new JSONArray(strCurVerList);
						JSONArray objCurVerListNew = new JSONArray();

						for (int i = 0; i < objCurVerList.length(); i++) {
							JSONObject objCurVerInfo = objCurVerList
									.getJSONObject(i);

							// A missing role_id key throws JSONException, which marks the whole
							// version update as failed and skips the bookkeeping below.
							if (!objCurVerInfo.get("role_id").equals(strRoleID)) {
								objCurVerListNew.put(objCurVerInfo);
							}
						}

						JSONObject objCurVerInfoNew = new JSONObject();
						objCurVerInfoNew.put("role_id", strRoleID);
						objCurVerInfoNew.put("version", strVersion);

						objCurVerListNew.put(objCurVerInfoNew);

						CommonLibUtil.setConfigInfomation(
								"CF_CURRENT_VERSION_LIST",
								objCurVerListNew.toString(), callerObject);
						isVersionUpdateOK = true;
					} catch (JSONException e) {
						e.printStackTrace();
						isVersionUpdateOK = false;
					}
				} else {
					// Without a role ID, a single CF_CURRENT_VERSION value is stored instead of
					// the per-role list.
					CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION",
							strVersion, callerObject);
					isVersionUpdateOK = true;
				}

				// Only after a stored version does it record the update time and the installed
				// versionCode, which falls back to 0 if the lookup fails. It then clears the
				// first-execution flag in storage and in commHandle, and resets g_strRootDir to
				// null before setApplicationContext runs.
				if (isVersionUpdateOK) {
					CommonLibUtil.setConfigInfomation("CF_LAST_UPDATE_DATE",
							String.valueOf(System.currentTimeMillis()),
							callerObject);
					int versionCode = 0;
					try {
						versionCode = callerObject.getPackageManager()
								.getPackageInfo(callerObject.getPackageName(), 0).versionCode;
					} catch (Exception e) {
						PLog.e(CLASS_TAG, "versionCode error.");
						versionCode = 0;
					}

					CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSIONCODE",
							String.valueOf(versionCode), callerObject);
					CommonLibUtil.setConfigInfomation("CF_IS_FIRST_EXECUTING",
							"N", callerObject);
					commHandle.g_bFirstExecuting = false;
					commHandle.g_strRootDir = null;
					commHandle.setApplicationContext(callerObject);
				}
			}

			// Reports SUCCESS_AND_REFRESH when commHandle.startPageUpdateFlag is set, and plain
			// SUCCESS otherwise.
			@Override
			public void onSuccess() {

				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (commHandle.startPageUpdateFlag) {
							// 업데이트 된 리소스에 시작페이지가 포함 되있는

							if (webView != null) {
								if (isLogin) {
									webView.loadUrl("javascript:CBLoginUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse("
											+ JSONObject.quote(returnAppInfo.toString())
											+ "), JSON.parse("
											+ JSONObject.quote(returnLoginInfo.toString())
											+ "));");
								} else {
									webView.loadUrl("javascript:CBUpdateResourceFiles('SUCCESS_AND_REFRESH' , JSON.parse("
											+ JSONObject.quote(returnAppInfo.toString()) + "));");
								}
							} else {
								extNativeCallBack
										.cbUpdateResourceFiles(
												"SUCCESS_AND_REFRESH",
												returnAppInfo.toString());
							}

							// Cleared inside the UI runnable, so the next successful update
							// reports plain SUCCESS unless the flag is set again.
							commHandle.startPageUpdateFlag = false;
						} else {
							if (webView != null) {
								if (isLogin) {
									webView.loadUrl("javascript:CBLoginUpdateResourceFiles('SUCCESS' , JSON.parse("
											+ JSONObject.quote(returnAppInfo.toString())
											+ "), JSON.parse("
											+ JSONObject.quote(returnLoginInfo.toString())
											+ "));");
								} else {
									webView.loadUrl("javascript:CBUpdateResourceFiles('SUCCESS' , JSON.parse("
											+ JSONObject.quote(returnAppInfo.toString()) + "));");
								}
							} else {
								extNativeCallBack.cbUpdateResourceFiles(
										"SUCCESS", returnAppInfo.toString());
							}
						}
					}
				});
			}

			@Override
			public void onFail(final String errorCode, final Exception e) {
				final StringBuffer sbuff = new StringBuffer();

				// JSONObject.quote turns the info into a JavaScript string literal that JSON.parse
				// turns back into an object. For errorCode "E01" this gives
				// "javascript:CBUpdateResourceFiles('E01' , JSON.parse(\"{...}\"));".
				sbuff.append("javascript:CBUpdateResourceFiles('")
						.append(errorCode).append("' , ")
						.append("JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) +")")
						.append(");");

				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							// The login variant is built inline because it needs returnLoginInfo
							// as well, so sbuff is only used for the non-login case.
							if (isLogin) {
								webView.loadUrl("javascript:CBLoginUpdateResourceFiles('"
										+ errorCode
										+ "' , JSON.parse("
										+ JSONObject.quote(returnAppInfo.toString())
										+ "), JSON.parse("
										+ JSONObject.quote(returnLoginInfo.toString()) + "));");
							} else {
								webView.loadUrl(sbuff.toString());
							}
						} else {
							extNativeCallBack.cbUpdateResourceFiles(errorCode,
									returnAppInfo.toString());
						}

					}
				});

			}
		};
	}

	/**
	 * Takes the window token from webView, so webView must be non-null.
	 */
	public void hideKeybord() {
		((InputMethodManager) callerObject
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(webView.getWindowToken(), 0);
	}

	/**
	 * Dismisses on the UI thread and can be called from any thread. If dismiss throws, the field
	 * keeps the old dialog because the null assignment is skipped.
	 */
	protected void progressClear() {
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						PLog.printTrace(e);
					}
				}
			}
		});
	}

	/**
	 * Dismisses on the current thread, so it is meant for callers already on the UI thread.
	 */
	protected void progressClearDirect() {
		if (progressDialog != null) {
			try {
				PLog.i("progress", "call progressClearDirect");
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * A null activity keeps the current one. A non-null activity that is not an AbstractActivity
	 * throws ClassCastException.
	 */
	public void setActivity(Activity activity) {
		if (activity != null) {
			this.callerObject = (AbstractActivity) activity;
		}
	}

	/**
	 * Wraps the value as {"status": value}; "OK" gives {"status":"OK"}, and a null value leaves
	 * the key out, giving "{}".
	 */
	public String setResultString(String strResult) {
		JSONObject resultCode = new JSONObject();

		try {
			resultCode.put("status", strResult);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		return resultCode.toString();
	}

	/**
	 * A null WebView keeps the current one. A non-null WebView that is not an MPWebView throws
	 * ClassCastException.
	 */
	public void setWebview(WebView WebPanel) {
		if (WebPanel != null) {
			this.webView = (MPWebView) WebPanel;
		}
	}

	/**
	 * Builds the dialog on the UI thread and stores it in progressDialog, where progressClear and
	 * progressClearDirect find it.
	 */
	public void showProgressDialog(final String title, final String msg,
			final boolean indeterminate, final boolean cancelable) {

		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = ProgressDialog.show(callerObject, title, msg,
						indeterminate, cancelable);
			}
		});
	}

	/**
	 * Exposed to JavaScript. All three overloads are synchronized on this instance, so concurrent
	 * calls run one at a time, and the lock is held during the permission wait. This one passes an
	 * empty argument array "[]".
	 */
	@JavascriptInterface
	public synchronized String wnCommonInterface(String method) throws Exception {
		return wnCommonInterface(method, "[]");
	}
	
	@JavascriptInterface
	public synchronized String wnCommonInterface(String method, String param) throws Exception {
		return wnCommonInterface(method, param, null);
	}
	
	/**
	 * Returns the text of the first non-null result, or "" when no class answers on the direct
	 * path. If the permission is denied it returns {"status":"FAIL","error":"Permission Denied."}.
	 * The granted path returns "null" when nothing answers.
	 */
	@JavascriptInterface
	public synchronized String wnCommonInterface(String method, String param, Object obj) throws Exception {
		// 전달된 메소드 확인
		if (method == null) {
			throw new Exception("parameter [method] is empty");
		}

		// 전달된 파라메터 확인
		if (param == null) {
			throw new Exception("parameter [param] is empty");
		}

		// 매개변수 정리
		JSONArray jsonArray = new JSONArray(param);

		// toString(2) logs the arguments pretty-printed with a two-space indent.
		Logger.v(method + "\n" + jsonArray.toString(2));

		if (obj != null) {
			jsonArray.put(obj);
		}

		Class<?>[] fparam_classname = new Class<?>[jsonArray.length()];
		Object[] fparam = new Object[jsonArray.length()];

		for (int i = 0; i < jsonArray.length(); i++) {
			Object objParam = jsonArray.get(i);
			if (objParam instanceof Boolean) {
				fparam_classname[i] = boolean.class;
				fparam[i] = objParam;
			} else if (objParam instanceof Integer) {
				fparam_classname[i] = int.class;
				fparam[i] = objParam;
			} else if (objParam instanceof NetReqOptions) {
				fparam_classname[i] = NetReqOptions.class;
				fparam[i] = objParam;
			} else if (objParam instanceof CommonLibUtil.ResourceApdateCallBack) {
				fparam_classname[i] = CommonLibUtil.ResourceApdateCallBack.class;
				fparam[i] = objParam;
			} else {
				fparam_classname[i] = String.class;
				fparam[i] = String.valueOf(objParam);
			}

			Logger.v("[" + String.format("%02d", i)
					+ "][" + fparam_classname[i].getName() + "]["
					+ fparam[i] + "]");
		}

		// 클래스 패키지 이름으로 클래스 메소드 호출
		ArrayList<String> flstClassName = new ArrayList<String>();
		if (CommonLibHandler.getInstance().g_strAddonWNIClassPackageName != null) {
			flstClassName.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strAddonWNIClassPackageName));
		}
		if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
			flstClassName.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
		}
		flstClassName.add(CommonLibHandler.getInstance().g_strExtWNIClassPackageName);
		
		Class[] constructorClassName = new Class[] {AbstractActivity.class, WebView.class};
		Object[] constructorParam = new Object[] {callerObject, webView};
		
		String[] resultPermission = PermissionUtil.getNecessaryPermissions(callerObject, method);
		
		if(resultPermission == null || resultPermission.length <= 0) {
			Object retObj = null;
			for (String className : flstClassName
					.toArray(new String[0])) {
				try {
					retObj = ClassManager.getInstance().invoke(className, method,
							fparam_classname, fparam,
							constructorClassName, constructorParam);
				} catch (Exception e) {
					// 클래스가 존재 하지 않는경우 보통 이 오류가 발생함[pass]
				}

				if (retObj != null) {
					Logger.v(className + "." + method + " : " + retObj.toString());
					break;
				}
			}

			// This early return is specific to the direct path; asyncCommonInterface and the
			// permission path produce "null" instead.
			if (retObj == null) {
				return "";
			}

			if (retObj instanceof String) {
				_retVal = (String) retObj;
			} else {
				_retVal = String.valueOf(retObj);
			}
		} else {
			isChecked = false;
			callerObject.checkPermissionsFromInterface(resultPermission, PermissionUtil.REQUEST_PERMISSION_STATE, new IRequestPermissionsListener() {
				@Override
				public void permissionGranted() {
					try {
						Object retObj = null;
						for (String className : flstClassName.toArray(new String[0])) {
							try {
								retObj = ClassManager.getInstance().invoke(className, method, fparam_classname, fparam, constructorClassName, constructorParam);
							} catch (Exception e) {
							}

							Logger.d("" + retObj);

							if (retObj != null) {
								Logger.v(className + "." + method + " : " + retObj.toString());
								break;
							}
						}

						if (retObj instanceof String) {
							_retVal = (String) retObj;
						} else {
							_retVal = String.valueOf(retObj);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						isChecked = true;
					}
				}

				@Override
				public void permissionDenied() {
					try {
						JSONObject result = new JSONObject();
						result.put("status", "FAIL");
						result.put("error", "Permission Denied.");

						_retVal = result.toString();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						isChecked = true;
					}
				}
			});

			while (!isChecked) {
				Thread.sleep(200);
			}
		}

		// On the permission path this is the value written by the listener before it set
		// isChecked.
		return _retVal;
	}
}
