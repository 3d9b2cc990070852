/*
 * Exposes drawing screens to page scripts: the JavaScript-facing methods parse a JSON request,
 * copy its options into an Intent and start either an image-annotation screen or a blank pen
 * screen through the host activity, tagged with a request code. When such a screen returns
 * RESULT_OK, onPluginActivityResult reads the callback name, status, save point and image path
 * from the host's stored parameters and calls the named script function in the WebView on the UI
 * thread.
 */
package m.client.library.plugin.drawing;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class WNInterfaceDrawing extends PluginInterface { 	
	/**
	 * Request codes are the class's identity hash plus a fixed offset, so they stay the same only
	 * within one process and differ from each other by one; onPluginActivityResult matches results
	 * against them.
	 */
	public static final int ACTY_IMAGEMEMO  = WNInterfaceDrawing.class.hashCode()+0xff01+0x01;
	public static final int ACTY_PENSIGNIMAGE = WNInterfaceDrawing.class.hashCode()+0xff01+0x02; 
	public static final int ACTY_SETTINGS   = WNInterfaceDrawing.class.hashCode()+0xff01+0x03; 
	/**
	 * These three values are used only to log plugin information in onPluginCreate.
	 */
	String   version = "2.1.1.12";
	String   date    = "2021.01.06";
	String   name	 = "Plug-In Drawing";
	
	public WNInterfaceDrawing(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}

	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, final String data) {
		// Results with any other result code or request code are dropped, so the page gets no
		// callback when a screen is not closed with RESULT_OK.
		if (resultCode == Activity.RESULT_OK) { 
			if (requestCode == ACTY_PENSIGNIMAGE || requestCode == ACTY_IMAGEMEMO) {
				final String paramsHashMap = callerObject.getParamsHashMap();
				final Parameters params    = new Parameters(paramsHashMap);
				final String cbFunction    = (String) params.getParam("CBFUNC");
				final String cbStatus      = (String) params.getParam("CBSTATUS");
				final String cbSave      = (String) params.getParam("CBSAVE");
				final String cbSavePath      = (String) params.getParam("CBSAVEIMAGEPATH");
				// loadUrl is posted to the UI thread because WebView calls must be made there.
				callerObject.runOnUiThread(new Runnable(){
					@Override
					public void run() { 
						JSONObject savePoint = new JSONObject();
						try{							
							// In org.json a null value removes the key, so a missing save point or
							// path leaves that field out of the object.
							savePoint.put("savePoint", cbSave);
							savePoint.put("path", cbSavePath);
						}catch(Exception e){}
						// For cbFunction "onDone", status "OK", save point "1" and path "a.png"
						// this builds javascript:onDone("OK",{"savePoint":"1","path":"a.png"}); a
						// missing status becomes the quoted text "null".
						String command = "javascript:"+cbFunction+"("+JSONObject.quote(String.valueOf(cbStatus))+","+savePoint+");";
						webView.loadUrl(command);
					}					
				});
			}
		}  
	}
	
	@Override
	public void onPluginCreate(Activity activity) {
		Logger.versionInfo(name,version,date); 
	}
	
	/**
	 * Called from script on the WebView's bridge thread rather than the UI thread.
	 */
	@JavascriptInterface
	public void wn2PluginDrawingCreate(String jsonString){
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			Logger.i(jsonString);

			String path = Utils.getJsonObjectToString(jsonObject, "path", null);
			// callback and savePoint are required: a missing key throws JSONException, which the
			// outer catch turns into the invalid-input toast, and no screen is started.
			String doneCB = jsonObject.getString("callback");		
			String savePoint = jsonObject.getString("savePoint");
			// Optional fields fall back to PNG, NO, PORT and DEFAULT, and whatever the page sends
			// is passed on unchecked.
			String format = "PNG";
			if( jsonObject.has("format") ) {
				format = jsonObject.getString("format");
			}
			String privacy = "NO";
			if( jsonObject.has("privacy") ) {
				privacy = jsonObject.getString("privacy");
			}
			String orientation = "PORT";
			if( jsonObject.has("orientation") ) {
				orientation = jsonObject.getString("orientation");
			}
			String userInterfaceType = "DEFAULT"; 
			if( jsonObject.has("userInterfaceType"))
			{
				userInterfaceType = jsonObject.getString("userInterfaceType");
			}
			// A non-empty path naming an existing file opens the image screen on that file, a path
			// to a missing file only shows a toast, and no path opens the blank pen screen.
			if( path!=null && path.length()>0 ) {
				File file = new File(path);
				if( file.exists() ) {
					// Only the image screen also gets the orientation inside a Parameters object
					// under PARAMS.
					Parameters params = new Parameters();
					params.putParam("ORIENT_TYPE", orientation);

					// The activity class is looked up by name through ClassManager rather than
					// referenced directly.
					Intent intent = new Intent( callerObject, ClassManager.getClass(callerObject.getApplicationContext(), "ImageDrawingActivity" ) );
					intent.putExtra("path", path);
					intent.putExtra("doneCB", doneCB);
					intent.putExtra("savePoint", savePoint);
					intent.putExtra("format", format);
					intent.putExtra("privacy", privacy);
					intent.putExtra("orientation", orientation);
					intent.putExtra("userInterfaceType", userInterfaceType);
					intent.putExtra("PARAMS", params);  
					callerObject.startActivityForResultFromPlugin(getClass().getName(),intent, ACTY_IMAGEMEMO);
				} else {
					Toast.makeText(callerObject, "file path가 잘못 입력되었습니다!!", Toast.LENGTH_SHORT).show();
				}
			} else {
				// The pen screen gets no path or PARAMS extra, and its result comes back under
				// ACTY_PENSIGNIMAGE.
				Intent intent = new Intent( callerObject, ClassManager.getClass(callerObject.getApplicationContext(), "PenDrawingActivity" ) );
				intent.putExtra("doneCB", doneCB);
				intent.putExtra("savePoint", savePoint);
				intent.putExtra("format", format);
				intent.putExtra("privacy", privacy);
				intent.putExtra("orientation", orientation);
				intent.putExtra("userInterfaceType", userInterfaceType);
				callerObject.startActivityForResultFromPlugin(getClass().getName(),intent, ACTY_PENSIGNIMAGE);
			}				
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	@JavascriptInterface
	public void wn2PluginDrawingOpen(String jsonString){
		try{
			JSONObject jsonObject = new JSONObject(jsonString);
			Logger.i(jsonString);

			String path = Utils.getJsonObjectToString(jsonObject, "path", null);
			String doneCB = jsonObject.getString("callback");		
			String savePoint = jsonObject.getString("savePoint");
			String format = "PNG";
			if( jsonObject.has("format") ) {
				format = jsonObject.getString("format");
			}
			String privacy = "NO";
			if( jsonObject.has("privacy") ) {
				privacy = jsonObject.getString("privacy");
			}
			String orientation = "LAND";
			if( jsonObject.has("orientation") ) {
				orientation = jsonObject.getString("orientation");
			}
			String userInterfaceType = "DEFAULT"; 
			if( jsonObject.has("userInterfaceType"))
			{
				userInterfaceType = jsonObject.getString("userInterfaceType");
			}
			if( path!=null && path.length()>0 ) {
				File file = new File(path);
				if( file.exists() ) {
					Parameters params = new Parameters();
					params.putParam("ORIENT_TYPE", orientation);

					Intent intent = new Intent( callerObject, ClassManager.getClass(callerObject.getApplicationContext(), "ImageDrawingActivity" ) );
					intent.putExtra("path", path);
					intent.putExtra("doneCB", doneCB);
					intent.putExtra("savePoint", savePoint);
					intent.putExtra("format", format);
					intent.putExtra("privacy", privacy);
					intent.putExtra("orientation", orientation);
					intent.putExtra("userInterfaceType", userInterfaceType);
					intent.putExtra("PARAMS", params);  
					callerObject.startActivityForResultFromPlugin(getClass().getName(),intent, ACTY_IMAGEMEMO);
				} else {
					Toast.makeText(callerObject, "file path가 잘못 입력되었습니다!!", Toast.LENGTH_SHORT).show();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			Toast.makeText(callerObject, "입력값이 옳바르지 않습니다.", Toast.LENGTH_SHORT).show();
		}
	} 
}
