package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.text.SimpleDateFormat;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *<pre>
 * image파일의 경우 사용되어진다. 
 * media items 를 scan 하는 인터페이스
 * 특정 파일을 Media Scan 하여 Content Provider에 그 파일 정보를 등록한다.
 * Android에서는 MediaStore를 통해, 새 콘텐츠를 시스템에 등록하여  Content Provider에 콘텐츠에 대한 정보가 등록되면서 갤러리 등에서 사진을 볼 수 있게 된다.
 * 플래그에 따라 성공 시 성공 에러 시 실패가 콜백된다.
 * AbstractActivity외부에서 사용하므로 Context, WebView를 외부에서 set해주어야한다.
 *</pre>
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	private Context mContext;
	private String mPath;
	private String mType;
	private WebView mWebView;
	private MediaScannerConnection mMediaScannerConnection;
	private Dialog mDialog = null;

	/**
	 * The connection starts in the constructor. onMediaScannerConnected then scans mPath.
	 */
	private MediaScanner (Context aContext, WebView aWebView, String aPath, String aType) {
        mContext = aContext;
        mWebView = aWebView;
		// the path is set before connecting: from Android 10 connect() calls onMediaScannerConnected at once
		mPath = aPath;
		mType = aType;
        mMediaScannerConnection = new MediaScannerConnection(mContext, this);
        mMediaScannerConnection.connect();
	}
	public MediaScanner (Context aContext, String aPath, String aType, WebView aWebView) {
		this(aContext, aWebView, aPath, aType);
	}
	public MediaScanner (Context aContext, String aPath, String aType, Dialog aDialog, WebView aWebView) {
		this(aContext, aPath, aType, aWebView);
		mDialog = aDialog;
	}
	
    private Cursor getMediaInfo(String aPath) {
    	String[] projection = { 
    			MediaStore.Images.Media.DATA,
    	        MediaStore.Images.Media.DISPLAY_NAME,
    	        MediaStore.Images.Media.DATE_MODIFIED,
    	        MediaStore.Images.Media.SIZE,
    	        MediaStore.Images.Media.ORIENTATION
    	    };
    	String[] selectionArgs = new String[] { aPath };
    	// The path is used as a LIKE pattern, so '%' or '_' in it act as wildcards.
    	return ((Activity)mContext).getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + " like ?", selectionArgs, null);
	}

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer it from the file extension.
        mMediaScannerConnection.scanFile(mPath, null);
    }
 
    /**
     * When nothing matches, the callback still runs, with "FAIL" and an empty JSON object.
     */
    @Override
    public void onScanCompleted(String path, Uri uri) {
    	// 호출하고 난 다음에 이 객체는 여기서 소멸시켜야한다.
    	mMediaScannerConnection.disconnect();

    	String approval = "FAIL";

    	JSONObject json = new JSONObject();
    	Cursor cursor = getMediaInfo(path);
    	if (cursor.getCount() > 0) {
    		try {
    			cursor.moveToFirst();
    			json.put("path", cursor.getString(0));
    			
    			json.put("name", cursor.getString(1));
    			SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS");    		
    			long dateMedified = cursor.getLong(2);
    			// 초 단위 값이면 밀리초로 변환한다.
    			if(dateMedified < 1000000000000L){
    				dateMedified*=1000;
    			}
    			String saveDate = formater.format(dateMedified);
    			json.put("saveDate", saveDate);
    			json.put("size", cursor.getLong(3));
    			if(!"PHOTO".equals(mType))
    				json.put("size", cursor.getLong(3));
    			json.put("orientation", cursor.getInt(4));
    			
    			approval = "SUCCESS";
    		} catch (JSONException e) {
    			PLog.printTrace(e);
    		}
    		finally {
    			cursor.close();
    		}
    	}
       	
    	final StringBuffer script = new StringBuffer();
    	// The callback parameter is inserted unquoted, so it must be a valid JavaScript
    	// expression. The JSON is quoted and arrives as a string.
    	script.append("javascript:WNResponseTakePhoto(")
    	.append((String)((AbstractActivity)mContext).getParameters().getParam("TakePhoto_Callback"))
    	.append(", '")
    	.append(approval)
    	.append("', ")
    	.append(JSONObject.quote(json.toString()))
    	.append(")");

    	((Activity)mContext).runOnUiThread(new Runnable()
		{
			@Override
			public void run ()
			{
				if (mDialog != null) mDialog.dismiss();
				mWebView.loadUrl(script.toString());
			}
		});
    }
}
