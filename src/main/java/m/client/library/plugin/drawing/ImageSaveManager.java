/*
 * Writes a bitmap to a new PNG or JPG file on a worker thread and reports the outcome through
 * ImageSaveCallBack. The constructor checks the input first: on a null bitmap or an empty save
 * path it reports failure at once and clears the callback, which makes run() do nothing. Otherwise
 * start() runs run(), which calls saveFile to compress into a timestamped file and hand it to
 * MediaScanner, then calls onSuccess with the path or onFail.
 */
package m.client.library.plugin.drawing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

public class ImageSaveManager extends Thread {
	
	/**
	 * Owns one scan from start to end: the constructor connects, the connected callback requests a
	 * scan of the target file, and completion disconnects, so the caller neither keeps nor closes
	 * it.
	 */
	public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConnection;
		private File mTargetFile;
		
		public MediaScanner(Context c, File f) {
			mTargetFile = f;
			mConnection = new MediaScannerConnection(c, this);
			mConnection.connect();
		}
 
		@Override
		public void onMediaScannerConnected() {
			mConnection.scanFile(mTargetFile.getAbsolutePath(), null);
		}
 
		@Override
		public void onScanCompleted(String path, Uri uri) {			
			mConnection.disconnect();
		}
	}
	
    /**
     * Calls made from run() arrive on the worker thread, but the constructor's failure reports run
     * on the constructing thread; every failure reported in this class passes a null exception.
     */
    public static abstract class ImageSaveCallBack{
        public abstract void onSuccess(final String imgPath);
        public void onFail(String result, Exception e) {
        	PLog.printTrace(e);
        }
    }	
	
    private Context mContext = null;
	//저장 주소
	private String mSavePath = null;
	//저장 될 Bitmap
	private Bitmap  mBitMap = null;
	//저장 될 포멧
	private String mFormat = null;
	//이벤트
	private ImageSaveCallBack imageSaveCallBackObj = null;
	
	/**
	 * @param format "PNG" or "JPG"
	 */
	public ImageSaveManager(Context context, String savePath, Bitmap bitmap, String format, ImageSaveCallBack callback){
		this.mContext = context;
		this.mSavePath = savePath;
		this.mBitMap = bitmap;
		this.mFormat = format;
		this.imageSaveCallBackObj = callback;
		if(mBitMap == null){
			Logger.e("Source path is empty!!");
			imageSaveCallBackObj.onFail("FAIL", null);
			imageSaveCallBackObj = null;	// 이미 알렸으므로 run() 은 다시 알리지 않는다
			return;			
		}else if((this.mSavePath == null)||(this.mSavePath.equals(""))){
			Logger.e("Target path is empty!!");
			imageSaveCallBackObj.onFail("FAIL", null);
			imageSaveCallBackObj = null;
		}		
	}
	private boolean isValidFormat( String format ) {
		return format.equals("PNG") || format.equals("JPG");
	}
	@SuppressLint("NewApi")
	private String saveFile( String savePath, Bitmap bitmap, String format) throws IOException {
		// An unknown format returns null, which run() reports as a failure.
		if( false == isValidFormat( format ) ) {
			return null;
		}else{
			// The name is appended to savePath with no separator, so the path must end with one;
			// for "/data/out/" and "JPG" the result is "/data/out/mcore_img_<current time>.jpg".
			String savedPath = savePath+"mcore_img_"+Utils.getCurrentTime()+"."+format.toLowerCase(Locale.US);
			File saveFile = new File(savedPath);
			FileOutputStream fos = null;

		    try {		    	
				saveFile.createNewFile();
				fos = new FileOutputStream(saveFile);				
			  if (format.equals("PNG") == true) {					
				  bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
			  } else if (format.equals("JPG") == true) {
				  bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			  } else {
				  bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
			  }
			  new MediaScanner(mContext, saveFile);
		      
		    } catch(Exception e) {
				e.printStackTrace();
				savedPath = null;
		    } finally {
		    	try {
		    		if (fos != null) {
		    			fos.close();
		    		}
				} catch (IOException e) {
					e.printStackTrace();
					// a failed close counts as a failed save
					savedPath = null;
				}
		    }
		    return savedPath;
		}
	}	
	
	
	@Override
	public void run(){
		if(imageSaveCallBackObj != null){
			String savedPath = null;
			try {
				savedPath = saveFile(mSavePath, mBitMap, mFormat);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A null path covers an invalid format, an exception in saveFile and a failed close
			// alike.
			if(savedPath != null){
				Logger.i("start 0x02");
				imageSaveCallBackObj.onSuccess(savedPath);	
			}else{
				try{
					Thread.sleep(100);
				}catch(Exception e){
					
				}
				Logger.i("start 0x03");
				imageSaveCallBackObj.onFail("FAIL", null);
			}
		}
	}
	
}
