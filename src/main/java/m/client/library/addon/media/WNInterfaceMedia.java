/*
 * Serves a web page's JavaScript calls for media work: capturing photos, videos and voice clips,
 * picking, listing, removing, resizing, describing, playing and copying media files. Capture and
 * picker calls store their arguments as keys such as TakePhoto_Callback on the calling activity's
 * Parameters, then hand off through the shared controller with a numeric action code. Listing,
 * removal and resize work on the spot and answer by loading a "javascript:callback(...)" URL on
 * the UI thread; many wn2 calls also return a JSON string whose status stays PROCESSING unless a
 * failure is caught. Storage roots come from the CommonLibHandler singleton. A privacy value of
 * null, "" or "NO" selects the external media directories; any other value selects the internal
 * ones.
 */
package m.client.library.addon.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.addon.media.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.exifinterface.media.ExifInterface;

/**
 * Each public method is a separate entry point. Methods share no per-call state, apart from the
 * static log flag and the Parameters bag of the calling activity.
 */
public class WNInterfaceMedia extends AbstractInterface {

	/**
	 * Media-division strings are checked against both "VOICE" and this value, so "AUDIO" is an
	 * alias for voice wherever it appears.
	 */
	static String AUDIO = "AUDIO";

	/**
	 * These three strings are written to the log once per process, by the first constructor call.
	 */
	String version = "version  \t\t[ 2.1.5.26 ]";
	String date = 	"release_date \t[ 2023.02.08 ]";
	String name = 	"name\t\t\t[ addon Media]";
	/**
	 * Static, so it is shared by every instance. Once the first instance has logged the three
	 * strings, later instances skip the logging.
	 */
	private static boolean isPrintLog = false;

	private static final int REQUEST_MEDIA_STATE = 0;

	public static final String[] PERMISSIONS = {
			"android.permission.CAMERA",
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"
	};
	
	/**
	 * The activity and WebView go to the superclass, which exposes them here as callerObject and
	 * webView. Every method below uses them to read parameters, start actions and post JavaScript
	 * callbacks.
	 */
	public WNInterfaceMedia(AbstractActivity act, WebView webView) {
		super(act, webView);
		if(!isPrintLog) {
			Logger.w(version);
			Logger.w(date);
			Logger.w(name);
			isPrintLog = true;
		}
	}

	public static boolean isUrlScheme(String path) {
		return path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file://") || path.startsWith("content://");
	}

	/**
	 * 파일명에 번호 붙이기, 사진촬영과 녹취 까지만 파일명에 번호 붙이기
	 * 
	 * @param fullPath
	 * @param number
	 * @return String
	 */
	public static String appendSuffixName(String fullPath, int number) {
		// Passes straight through to the library helper, which decides how the number is added to
		// the file name.
		return CommonLibUtil.appendSuffixName(fullPath, number);
	}
	/**
	 * Deletes depth-first, so each subdirectory is emptied before its own delete. File.delete
	 * cannot remove a non-empty directory. The caller must pass an existing directory, and the
	 * boolean results of the deletes are ignored.
	 */
	private void delDir(File f){

		File[] subList = f.listFiles();
		for (File childF:subList){
			if (childF.isDirectory()){
				delDir(childF);
			}
			childF.delete();
		}
		f.delete() ;
	}

	/**
	 * Canonical paths resolve ".." parts and symbolic links before the prefix test, so
	 * "base/../other" is not treated as inside base. Adding a separator stops "/data/files2" from
	 * matching base "/data/files". If either path cannot be resolved, the file counts as outside.
	 */
	private static boolean isWithinDir(File file, String baseDir) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A file is accepted when it lies under the app's external files directory, the internal files
	 * directory, or the media directory chosen for the current request.
	 */
	private static boolean isWithinMediaDirs(File file, String strPath) {
		return isWithinDir(file, CommonLibHandler.getInstance().getExternalFilesDir())
				|| isWithinDir(file, CommonLibHandler.getInstance().getInternalFilesDir())
				|| isWithinDir(file, strPath);
	}

	  /**
	   * Maps the EXIF orientation tag to the clockwise degrees needed to show the image upright.
	   * Only the three plain rotations give a non-zero result; mirrored orientations, a missing
	   * tag or an unreadable file give 0.
	   */
	  @TargetApi(5)
	    private synchronized int exWNResizeImageUtilGetExifOrientation(String pathname)
	    {
	        int degree = 0;

	        // The "jpg" and "jpeg" checks are case-sensitive, but "raw" and "heic" are checked
	        // after lowercasing. So "IMG.JPG" skips EXIF reading and returns 0, while "IMG.HEIC"
	        // is read.
	        if( pathname.endsWith( "jpg" ) || pathname.endsWith("jpeg") || pathname.toLowerCase().endsWith("raw") || pathname.toLowerCase().endsWith("heic"))
	        {

	            ExifInterface exif = null;

	            try
	            {
	                exif = new ExifInterface( pathname );
				}catch (IOException e){
					PLog.e("exWNResizeImage", "cannot read exif");
				}

	        if( exif != null )
	            {
	                // -1 is the fallback when the tag is absent, and the next check treats it like
	                // ORIENTATION_NORMAL.
	                int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, -1 );

	                if( orientation != -1 && orientation != ExifInterface.ORIENTATION_NORMAL )
	                {
	                    switch( orientation )
	                    {
	                        case ExifInterface.ORIENTATION_ROTATE_180:
						{
							degree = 180;
							break;
						}
						case ExifInterface.ORIENTATION_ROTATE_90:
						{
							degree = 90;
							break;
						}
						case ExifInterface.ORIENTATION_ROTATE_270:
						{
							degree = 270;
							break;
						}
					}
				}
			}

        }

        return degree;
    }


	/**
	 * Rotates about the bitmap centre with a matrix, and createBitmap sizes the result to the
	 * rotated bounds, so a 4000x3000 bitmap turned 90 degrees comes back as 3000x4000. The input
	 * is recycled once a new bitmap exists, so callers must use only the returned reference. If
	 * memory runs out, the original is returned unrotated.
	 */
	private synchronized Bitmap exWNResizeImageUtilGetRotatedBitmap(Bitmap bitmap, int degree)
	{
		if( degree != 0 && bitmap != null )
		{
			Matrix m = new Matrix();
			m.setRotate( degree, (float)bitmap.getWidth() / 2, (float)bitmap.getHeight() / 2 );

			try
			{
				Bitmap b2 = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true );

				if( bitmap != b2 )
				{
					bitmap.recycle();
					bitmap = b2;
				}
			}
			catch( OutOfMemoryError ex )
			{
				PLog.e("exWNResizeImage","OutOfMemoryError");
			}
		}

		return bitmap;
	}


	/**
	 * With inJustDecodeBounds the decoder reads only the header and allocates no pixels, so this
	 * is cheap even for large images. Width and height are stored as strings; if anything throws,
	 * both fall back to "0".
	 */
	private String getBitmapOfWidthHeight(String path) {
		JSONObject json = new JSONObject();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			json.put("width", String.valueOf(options.outWidth));
			json.put("height", String.valueOf(options.outHeight));
		} catch (Exception e) {
			try {
				json.put("width", "0");
				json.put("height", "0");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return json.toString();
	}

	private String getJSONResult(String resultCode, String resultMsg, String path)
	{
		JSONObject json = new JSONObject();

		try
		{
			json.put( "resultCode", resultCode );
			json.put( "resultMsg", resultMsg );
			json.put( "path", path );
		}
		catch( org.json.JSONException ex )
		{
			PLog.d( "exWNResizeImage", ex.getMessage() );
		}

		return json.toString();
	}

	/**
	 * JSON 에 있는 값을 문자열로 추출한다.
	 *
	 * @param obj JSONObject
	 * @param param_name String - JSON 문자열에서 찾고자 하는 키 이름
	 * @param defaultValue String
	 * @return String param_name과 매칭되는 값이 없으면 defaultValue를 돌려준다.
	 */
	private String getJsonString(JSONObject obj, String param_name, String defaultValue) {
		// Android's org.json getString converts non-string values to text, so a numeric "width":
		// 600 comes back as "600". A missing key or a null object yields defaultValue.
		String rtn = defaultValue;
		if (obj != null && obj.has(param_name)) {
			try {
				rtn = obj.getString(param_name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rtn;
	}

	/**
	 * Content URIs ask the ContentResolver for the type. Other URIs are mapped from the file
	 * extension, with "heic" answered directly as image/heic. The extension lookup can return null
	 * for unknown extensions, and wn2MediaGet checks for that. The URI must have a scheme, because
	 * getScheme() is dereferenced.
	 */
	private String getMimeType(Uri uri) {
		String mimeType = "";
		if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {	/* Uri가 content일 경우 */
			ContentResolver cr = callerObject.getApplicationContext().getContentResolver();
			mimeType = cr.getType(uri);
		} else {
			String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (fileExtension.equals("heic")) {
				mimeType = "image/heic";
			} else {
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
			}
		}
		return mimeType;
	}

	/**
	 * 비디오 파일의 정보를 추출해 JSON 문자열로 돌려준다.
	 *
	 * @param file_path String - 비디오파일의 전체 경로
	 * @return String - JSON 문자열 { duration, height, width, rotation }
	 * @throws IOException
	 */
	private String getVideoInfo(String file_path) throws IOException {
		// Each metadata value that the file lacks comes back null. Android's JSONObject.put with a
		// null value removes the key, so callers reading through getJsonString then get their
		// default. The retriever is released in finally, even when a put fails.
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

		mediaMetadataRetriever.setDataSource(file_path);

		JSONObject rtn = new JSONObject();

		try {
			rtn.put("duration", mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			rtn.put("height", mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			rtn.put("width", mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			rtn.put("rotation", mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			mediaMetadataRetriever.release();
		}
		return rtn.toString();
	}

	/**
	 * Accepts only numbers in (0, 1]. "0.5" and "1" are ratios, so "1" means 100 percent rather
	 * than 1 pixel. "0", "600" and "auto" are not ratios.
	 */
	private boolean isRatioValue (String number) {
		boolean rtn = false;
		try {
			double ratio = Double.parseDouble(number);

			if (0 < ratio && ratio <= 1) {
				rtn = true;
			} else {
				rtn = false;
			}
		} catch (NumberFormatException e) {
			rtn = false;
		}

		return rtn;
	}

	/**
	 * Picks the media root and MediaStore table from the division and privacy, with unknown
	 * divisions treated as PHOTO. It then deletes each listed path that resolves inside the
	 * allowed directories, along with its MediaStore rows. The returned JSON keeps status
	 * PROCESSING on success. The optional callback gets its own status object.
	 */
	private String wn2RemoveMediaFiles( JSONObject json, String mediaDivision, String callback, String privacy ) {

		JSONObject jsonResult = new JSONObject();
		String status = "FAIL";
		try {
			jsonResult.put("status", "PROCESSING");
			String strPath = null;
			StringBuffer selection = new StringBuffer();
			Uri contentUri = null;

			if ("PHOTO".equals(mediaDivision.trim())) { //photo
				// Rule shared by every privacy test here: null, empty or "NO" picks the external
				// g_str*ForNative directory; any other value, including "YES", picks the *Internal
				// one.
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					strPath = CommonLibHandler.getInstance().g_strPhotoForNative;
				}else {
					strPath = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				}
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Images.Media.DATA);
			} else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) { //동영상
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					strPath = CommonLibHandler.getInstance().g_strVideoForNative;
				}else {
					strPath = CommonLibHandler.getInstance().g_strVideoForNativeInternal;

				}
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Video.Media.DATA);
			} else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) { //녹취
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					strPath = CommonLibHandler.getInstance().g_strRecForNative;
				}else {
					strPath = CommonLibHandler.getInstance().g_strRecForNativeInternal;
				}
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Video.Media.DATA);
			} else { //나머지는 다 photo로 처리
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					strPath = CommonLibHandler.getInstance().g_strPhotoForNative;
				}else {
					strPath = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				}
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Images.Media.DATA);
			}

			// Drops the last character of the root, which assumes the configured directory ends in
			// one separator. A relative path "/a.jpg" then joins as ".../photo/a.jpg" without a
			// doubled slash.
			strPath = strPath.substring( 0, strPath.length() - 1 );
			selection.append( " like ? " );

			// A missing or non-array "removeFiles" throws JSONException, which is caught below and
			// reported as FAIL.
			JSONArray jsonRemoveFiles = json.getJSONArray("removeFiles"); //파일
			File fileForRemove = null;
			String realPath = "";
			for(int i = 0; i < jsonRemoveFiles.length(); i++) {
				String removePath = jsonRemoveFiles.getString(i);
				// Scheme paths are resolved first. Absolute results under the app's files
				// directories are used as they are; anything else is treated as relative to the
				// media root.
				realPath = IOUtils.getRealPath(callerObject, removePath);
				if (realPath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir()) || realPath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())) {
					fileForRemove = new File(realPath);
				} else {
					fileForRemove = new File(strPath + realPath);
				}

				// Entries that resolve outside the allowed roots, for example through "../", are
				// skipped silently and still count toward SUCCESS.
				if (!isWithinMediaDirs(fileForRemove, strPath)) {
					continue;
				}

				if (fileForRemove.exists()) {
					if(fileForRemove.isDirectory()){
						delDir(fileForRemove);
						// For a directory, the trailing % makes the LIKE pattern match every
						// MediaStore row beneath it. A single file is matched by its exact
						// absolute path.
						callerObject.getContentResolver().delete(contentUri, selection.toString(), new String[]{ fileForRemove.getAbsolutePath()+"%" });
					}else{
						fileForRemove.delete();
						callerObject.getContentResolver().delete(contentUri, selection.toString(), new String[]{ fileForRemove.getAbsolutePath() });
					}

				}
			}
			// SUCCESS means the loop finished without a JSON error. Individual deletes that were
			// skipped, found no file or returned false are not reported.
			status = "SUCCESS";

		}catch (JSONException e) {
			PLog.printTrace(e);
			status = "FAIL";

			try {
				jsonResult.put( "status", status );
				jsonResult.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		if (!TextUtils.isEmpty(callback)) {
			JSONObject jsonResult2 = new JSONObject();
			try {
				jsonResult2.put( "status", status );
				if(status.equals("FAIL")){
					jsonResult2.put("error", "Remove failed.");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The callback JSON goes inside single quotes, so the page receives a string that it
			// must parse itself.
			final StringBuffer function = new StringBuffer( "javascript:" ).append( callback ).append( "('" ).append( jsonResult2 ).append( "')" );
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl( function.toString() );
				}
			} );
		}

		return jsonResult.toString();
	}

	/**
	 * Returns the text after the last "/": "a/b/c.jpg" gives "c.jpg", a path with no slash comes
	 * back unchanged, and "a/b/" gives "".
	 */
	public String getFileNameFromPath(String path) {
		String fileName = path;
		if (path.contains("/")) {
			int strIdx = path.lastIndexOf("/");
			fileName = path.substring(strIdx + 1);
		}
		return fileName;
	}

	
	// *************************************************************************
	// 1. 미디어 취득/선택/저장
	// *************************************************************************
	/**
	 * 사진, 동영상 미디어리스트 팝업, 파일 경로를 선택하여 콜백함수를 호출시켜 반환해주는 함수
	 * 
	 * @param mediaDivision : 선택 구분
	 * 	ex:)  SINGLE_CHOICE / MULTI_CHOICE
	 * @param selectedMedia : 대상 미디어 구분
	 * 	ex:)  PHOTO / MOVIE / VIDEO / VOICE / AUDIO
	 * @param callback : 실행 callback 함수명
	 */
	public void wnGetCommonMediaFiles( String mediaDivision, String selectedMedia, String callback ) {
		// Only SINGLE_CHOICE with PHOTO, MOVIE/VIDEO or VOICE/AUDIO, and MULTI_CHOICE with PHOTO,
		// start an action. Any other combination does nothing and the callback is never called.
		// Both arguments are trimmed, so null throws.
		if("SINGLE_CHOICE".equals(mediaDivision.trim())){ //1개 선택하는 팝업
			if("PHOTO".equals(selectedMedia.trim())){ // 포토
				callerObject.getParameters().putParam( "GetPhoto_Callback", callback );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61444, CommonLibUtil.getActionType( null ), callerObject, null, null );
			} else if ("MOVIE".equals(selectedMedia.trim()) || "VIDEO".equals(selectedMedia.trim())){ //동영상
				callerObject.getParameters().putParam( "GetMovie_Callback", callback );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61445, CommonLibUtil.getActionType( null ), callerObject, null, null );
			} else if ("VOICE".equals(selectedMedia.trim()) || AUDIO.equals(selectedMedia.trim())){ //녹취
				callerObject.getParameters().putParam( "GetVoice_Callback", callback );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61454, CommonLibUtil.getActionType( null ), callerObject, null, null );
			}
		}else if("MULTI_CHOICE".equals(mediaDivision.trim())){ //PHOTO 리스트 만 나오는 팝업
			if("PHOTO".equals(selectedMedia.trim())){
				callerObject.getParameters().putParam( "PhotoList_Callback", callback );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61446, CommonLibUtil.getActionType( null ), callerObject, null, null );
			}
		}
	}
	/**
	 * Passes a maxCount of "0" and an empty request JSON to the full nine-argument version.
	 */
	public void wn2GetCommonMediaFiles( String path, String mediaDivision, String media, String column, String zoom, String detailMode, String callback ) {
		// maxCount 는 0 으로 넘긴다.
		wn2GetCommonMediaFiles(path, mediaDivision, media, column, zoom, detailMode, "0", callback, "");
	}

	// maxCount 미사용 버전(old)
	public void wn2GetCommonMediaFiles_old( String mediaDivision, String selectedMedia, String callback ) {
		// maxCount 를 0 으로 만들어서 maxCount 사용 버전으로 넘어간다.
		wn2GetCommonMediaFiles_old(mediaDivision, selectedMedia, "0", callback);

	}

	/**
	 * 미디어 파일 경로 배열 정보
	 * 
	 * @param path : 대상 경로 정보 
	 * 	ex:)  /photo/
	 * @param mediaDivision : 대상 미디어 구분 
	 * 	ex:)  PHOTO / MOVIE / VOICE
	 * @param callback : 실행 callback 함수명
	 */
	public void wnGetMediaFilesInfo( String path, String mediaDivision, String callback ) {
		// A privacy of "NO" selects the external media directories.
		wnGetMediaFilesInfo( path, mediaDivision, callback, "NO");
	}
	/**
	 * Defaults to external storage through privacy "NO", as the version above does.
	 */
	public void wn2GetMediaFilesInfo( String path, String mediaDivision, String callback ) {
		wn2GetMediaFilesInfo( path, mediaDivision, callback, "NO");
	}
	/**
	 * Collects the media files directly inside a folder, reading MediaStore first and then
	 * scanning the directory for files MediaStore did not return. The result goes to the callback
	 * as ('STATUS', {mediaFileInfo:[...]}). Projection column indexes used below: 0 path, 1
	 * display name, 2 date_modified, 3 size, 4 duration (video and audio only).
	 */
	@TargetApi(10)
	public void wnGetMediaFilesInfo( String path, String mediaDivision, String callback, String privacy ) {
		StringBuffer selection = new StringBuffer();
		StringBuffer searchPath = new StringBuffer();
		String[] projection;
		Uri contentUri;
		boolean isPhoto;

		if ("PHOTO".equals(mediaDivision.trim())) {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection.append(MediaStore.Images.Media.DATA);
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			}else {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			}
			projection = new String[]{ "_data", "_display_name", "date_modified", "_size" };
			isPhoto = true;
		} else {
			if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Video.Media.DATA);
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					searchPath.append(CommonLibHandler.getInstance().g_strVideoForNative);
				}else {
					searchPath.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
				}
				projection = new String[]{ "_data", "_display_name", "date_modified", "_size", "duration" };
			} else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Audio.Media.DATA);
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					searchPath.append(CommonLibHandler.getInstance().g_strRecForNative);
				}else {
					searchPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
				}
				projection = new String[]{ "_data", "_display_name", "date_modified", "_size", "duration" };
			} else {
				// A division other than PHOTO, MOVIE/VIDEO or VOICE/AUDIO leaves both the URI and
				// the projection null, and isPhoto false.
				contentUri = null;
				projection = null;
			}
			isPhoto = false;
		}

		// The first "/" of a sub-path is removed before appending, so the root ".../photo/" plus
		// "/trip" gives ".../photo/trip". A path of exactly "/" searches the root itself.
		if (!"/".equals(path)) {
			searchPath.append(path.replaceFirst("/", ""));
		}

		// The "dir/%" LIKE pattern returns rows for every depth below the folder. The parent check
		// inside the loop narrows them to direct children.
		Cursor cursor = callerObject.getContentResolver().query(contentUri, projection, selection.append(" like ?").toString(), new String[]{ searchPath + "/%" }, null);
		cursor.moveToFirst();

		JSONObject result = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		HashSet<String> listed = new HashSet<String>();
		String status;

		try {
			if (cursor.getCount() > 0) {
				Format format = new SimpleDateFormat("yyyyMMddHHmmss");
				Format durationFormat = new SimpleDateFormat("HHmmssSSS");
				do {
					JSONObject mediaFile = new JSONObject();
					File dataFile = new File(cursor.getString(0));
					// Keeps a row only when the file still exists and its parent string equals
					// searchPath exactly. Stale MediaStore rows and files in subfolders are
					// dropped here.
					if (dataFile.exists() && searchPath.toString().equals(dataFile.getParent())) {
						listed.add(dataFile.getPath());
						mediaFile.put("path", cursor.getString(0));
						mediaFile.put("name", cursor.getString(1));
						mediaFile.put("size", cursor.getLong(3));
						// date_modified 가 초 단위이면 밀리초로 바꾼다.
						long modified = cursor.getLong(2);
						// For example, a stored value of 1,700,000,000 is below the threshold, so
						// it is treated as seconds and becomes 1,700,000,000,000 ms before
						// formatting.
						if (modified < 1000000000000L) {
							modified *= 1000L;
						}
						if (isPhoto) {
							mediaFile.put("saveDate", format.format(modified));
						} else {
							mediaFile.put("duration", durationFormat.format(cursor.getLong(4) - 32400000L));
							mediaFile.put("endDate", format.format(modified));
							// startDate is endDate minus the duration column: a clip modified at
							// 12:00:10 with duration 10,000 ms gets startDate 12:00:00.
							mediaFile.put("startDate", format.format(modified - cursor.getLong(4)));
						}
						jsonArray.put(mediaFile);
					}
				} while (cursor.moveToNext());
			}
			// The status stays SUCCESS even when the cursor had no rows. EMPTY is decided later
			// from the array length.
			status = "SUCCESS";
		} catch (Exception e) {
			PLog.printTrace(e);
			status = "FAIL";
		} finally {
			// The cursor is closed in finally, so a JSON or format error in one row does not leak
			// it.
			cursor.close();
		}

		File searchDir = new File(searchPath.toString());

		FileFilter fileFilter = new FileFilter() {
			public boolean accept( File pathname ) {
				return pathname.isDirectory();
			}
		};

		FileFilter fileFilter2 = new FileFilter() {
			public boolean accept( File pathname ) {
				return !pathname.isDirectory();
			}
		};

		if (searchDir.isDirectory()) {
			File[] dirs = searchDir.listFiles(fileFilter);
			Format format = new SimpleDateFormat("yyyyMMddHHmmss");
			File[] dirFiles = searchDir.listFiles(fileFilter2);
			try {
				// Files already added from the cursor are matched by path through the listed set
				// and skipped, so each file appears at most once.
				for (int i = 0; i < dirFiles.length; i++) {
					// 커서에서 이미 넣은 파일은 다시 넣지 않는다
					if (listed.contains(dirFiles[i].getPath())) {
						continue;
					}
					JSONObject mediaFile = new JSONObject();
					// Unlike cursor rows, which carry the file's full path, rows found by the scan
					// carry the folder path in "path". The file name is only in "name".
					mediaFile.put("path", searchPath.toString());
					mediaFile.put("name", dirFiles[i].getName());
					mediaFile.put("size", dirFiles[i].length());
					long lastModified = dirFiles[i].lastModified();
					if (lastModified < 1000000000000L) {
						lastModified *= 1000L;
					}
					if (isPhoto) {
						mediaFile.put("saveDate", format.format(lastModified));
					} else {
						try {
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							retriever.setDataSource(searchPath + "/" + dirFiles[i].getName());
							String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							// If reading the duration fails, for example because the file has no
							// duration or cannot be opened, the catch below records only saveDate
							// for that audio or video entry.
							mediaFile.put("duration", new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date(Long.parseLong(duration) - TimeZone.getDefault().getRawOffset())));
							mediaFile.put("startDate", format.format(lastModified - Long.parseLong(duration)));
							mediaFile.put("endDate", format.format(lastModified));
							retriever.release();
						} catch (Exception e) {
							e.printStackTrace();
							mediaFile.put("saveDate", format.format(lastModified));
						}
					}
					jsonArray.put(mediaFile);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// Each direct subfolder adds one entry per regular file it holds, carrying only
				// "name" as "folder/file". Deeper levels are not walked.
				for (int i = 0; i < dirs.length; i++) {
					File[] subFiles = dirs[i].listFiles(fileFilter2);
					for (int j = 0; j < subFiles.length; j++) {
						JSONObject subFile = new JSONObject();
						subFile.put("name", dirs[i].getName() + "/" + subFiles[j].getName());
						jsonArray.put(subFile);
					}
				}
				result.put("mediaFileInfo", jsonArray);
			} catch (JSONException e) {
				PLog.printTrace(e);
				status = "FAIL";
			}
		}

		// An empty array reports EMPTY whatever the query status was. If the folder is not a
		// directory, result has no mediaFileInfo key and the callback gets {}.
		String resultStatus = jsonArray.length() <= 0 ? "EMPTY" : status;
		final StringBuffer function = new StringBuffer( "javascript:" ).append( callback ).append( "( '" ).append( resultStatus ).append( "'," ).append( result ).append( ")" );

		callerObject.runOnUiThread( new Runnable() {
			public void run() {
				webView.loadUrl( function.toString() );
			}
		} );
	}
	/**
	 * Same two-stage listing as wnGetMediaFilesInfo, but unknown divisions fall back to PHOTO.
	 * Each entry carries source, fullpath, alias, path, name, size, created, updated and, for
	 * images, orientation. status and error go inside the single result object passed to the
	 * callback.
	 */
	@TargetApi(10)
	public void wn2GetMediaFilesInfo( String path, String mediaDivision, String callback, String privacy ) {
		StringBuffer selection = new StringBuffer();
		StringBuffer searchPath = new StringBuffer();
		String errorMsg = "failed";
		String[] projection;
		Uri contentUri;
		boolean isPhoto;

		if ("PHOTO".equals(mediaDivision.trim())) {
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection.append(MediaStore.Images.Media.DATA);
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			}else {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			}
			projection = new String[]{ "_data", "_display_name", "date_modified", "_size", "orientation" };
			isPhoto = true;
		} else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			selection.append(MediaStore.Video.Media.DATA);
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				searchPath.append(CommonLibHandler.getInstance().g_strVideoForNative);
			}else {
				searchPath.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
			}
			projection = new String[]{ "_data", "_display_name", "date_modified", "_size", "duration" };
			isPhoto = false;
		} else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			selection.append(MediaStore.Audio.Media.DATA);
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				searchPath.append(CommonLibHandler.getInstance().g_strRecForNative);
			}else {
				searchPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
			}
			projection = new String[]{ "_data", "_display_name", "date_modified", "_size", "duration" };
			isPhoto = false;
		} else { //나머지는 다 photo로 처리
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection.append(MediaStore.Images.Media.DATA);
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			}else {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			}
			projection = new String[]{ "_data", "_display_name", "date_modified", "_size", "orientation" };
			isPhoto = true;
		}

		if (!"/".equals(path)) {
			searchPath.append(path.replaceFirst("/", ""));
		}

		Cursor cursor = callerObject.getContentResolver().query(contentUri, projection, selection.append(" like ?").toString(), new String[]{ searchPath + "/%" }, null);
		cursor.moveToFirst();

		JSONObject result = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		HashSet<String> listed = new HashSet<String>();
		String queryErrorMsg;
		String status;

		try {
			if (cursor.getCount() > 0) {
				Format format = new SimpleDateFormat("yyyyMMddHHmmss");
				Format durationFormat = new SimpleDateFormat("HHmmssSSS");
				do {
					JSONObject mediaFile = new JSONObject();
					File dataFile = new File(cursor.getString(0));
					if (dataFile.exists() && searchPath.toString().equals(dataFile.getParent())) {
						listed.add(dataFile.getPath());
						String fullPath = cursor.getString(0);
						// The same absolute path is also split by the IO helpers into a scheme
						// alias and a path relative to it, so the page can refer to the file
						// either way.
						String relativePath = IOUtils.getRelativePathFromFullpath(fullPath);
						String scheme = IOUtils.getSchemeFromFullpath(fullPath);
						mediaFile.put("source", fullPath);
						mediaFile.put("fullpath", fullPath);
						mediaFile.put("alias", scheme);
						mediaFile.put("path", relativePath);
						mediaFile.put("name", cursor.getString(1));
						mediaFile.put("size", cursor.getLong(3));
						// date_modified 가 초 단위이면 밀리초로 바꾼다.
						long modified = cursor.getLong(2);
						if (modified < 1000000000000L) {
							modified *= 1000L;
						}
						if (isPhoto) {
							mediaFile.put("created", format.format(modified));
							mediaFile.put("updated", format.format(modified));
							// For photos, created and updated both come from date_modified,
							// because MediaStore supplies no separate creation time here.
							mediaFile.put("orientation", Utils.getImageExifOrientation(fullPath));
						} else {
							mediaFile.put("duration", durationFormat.format(cursor.getLong(4) - 32400000L));
							mediaFile.put("updated", format.format(modified));
							mediaFile.put("created", format.format(modified - cursor.getLong(4)));
						}
						jsonArray.put(mediaFile);
					}
				} while (cursor.moveToNext());
			}
			// The error text is prepared in advance and used only if a later step sets status to
			// FAIL; "failed." and "failed" mark which stage set it.
			queryErrorMsg = "failed.";
			status = "SUCCESS";
		} catch (Exception e) {
			PLog.printTrace(e);
			queryErrorMsg = "failed";
			status = "FAIL";
		} finally {
			cursor.close();
		}

		File searchDir = new File(searchPath.toString());

		FileFilter fileFilter = new FileFilter() {
			public boolean accept( File pathname ) {
				return pathname.isDirectory();
			}
		};

		FileFilter fileFilter2 = new FileFilter() {
			public boolean accept( File pathname ) {
				return !pathname.isDirectory();
			}
		};

		if (searchDir.isDirectory()) {
			File[] dirs = searchDir.listFiles(fileFilter);
			Format format = new SimpleDateFormat("yyyyMMddHHmmss");
			File[] dirFiles = searchDir.listFiles(fileFilter2);
			try {
				for (int i = 0; i < dirFiles.length; i++) {
					// 커서에서 이미 넣은 파일은 다시 넣지 않는다
					if (listed.contains(dirFiles[i].getPath())) {
						continue;
					}
					JSONObject mediaFile = new JSONObject();
					String absolutePath = dirFiles[i].getAbsolutePath();
					String relativePath = IOUtils.getRelativePathFromFullpath(absolutePath);
					String scheme = IOUtils.getSchemeFromFullpath(absolutePath);
					mediaFile.put("source", absolutePath);
					mediaFile.put("alias", scheme);
					mediaFile.put("path", relativePath);
					mediaFile.put("fullpath", absolutePath);
					mediaFile.put("name", dirFiles[i].getName());
					mediaFile.put("size", dirFiles[i].length());
					// EXIF orientation is read for every scanned file, audio and video included,
					// so the helper must tolerate non-image paths.
					mediaFile.put("orientation", Utils.getImageExifOrientation(absolutePath));
					long lastModified = dirFiles[i].lastModified();
					if (lastModified < 1000000000000L) {
						lastModified *= 1000L;
					}
					if (isPhoto) {
						mediaFile.put("updated", format.format(lastModified));
					} else {
						try {
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							retriever.setDataSource(searchPath + "/" + dirFiles[i].getName());
							String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							mediaFile.put("duration", new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date(Long.parseLong(duration) - TimeZone.getDefault().getRawOffset())));
							mediaFile.put("created", format.format(lastModified - Long.parseLong(duration)));
							mediaFile.put("updated", format.format(lastModified));
							retriever.release();
						} catch (Exception e) {
							e.printStackTrace();
							mediaFile.put("updated", format.format(lastModified));
						}
					}
					jsonArray.put(mediaFile);
				}
			} catch (JSONException e) {
			}

			try {
				for (int i = 0; i < dirs.length; i++) {
					File[] subFiles = dirs[i].listFiles(fileFilter2);
					for (int j = 0; j < subFiles.length; j++) {
						JSONObject subFile = new JSONObject();
						subFile.put("name", dirs[i].getName() + "/" + subFiles[j].getName());
						jsonArray.put(subFile);
					}
				}
				result.put("files", jsonArray);
				// The query-stage message is copied only once the subfolder entries are added. If
				// that step throws, errorMsg keeps its initial "failed".
				errorMsg = queryErrorMsg;
			} catch (JSONException e) {
				PLog.printTrace(e);
				status = "FAIL";
			}
		} else {
			errorMsg = queryErrorMsg;
		}

		// No entries at all turns the call into FAIL with "Empty.", even when the query and the
		// scan both worked.
		if (jsonArray.length() <= 0) {
			errorMsg = "Empty.";
			status = "FAIL";
		}

		try {
			result.put("status", status);
			if (!status.equals("SUCCESS")) {
				result.put("error", errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Unlike the older version, the whole result, status included, is passed as one object
		// argument.
		final StringBuffer function = new StringBuffer( "javascript:" ).append( callback ).append( "(" ).append( result ).append( ")" );

		callerObject.runOnUiThread( new Runnable() {
			public void run() {
				webView.loadUrl( function.toString() );
			}
		} );
	}
	/**
	 * 미디어 폴더 파일 갯수 정보
	 * 
	 * @param path : 대상 경로 정보 
	 * 	ex:)  /photo/
	 * @param mediaDivision : 대상 미디어 구분 
	 * 	ex:)  PHOTO / MOVIE / VOICE
	 * @param callback : 실행 callback 함수명
	 */
	public void wnGetMediaFolderInfo( String path, String mediaDivision, String callback ) {
		// privacy "NO" selects external storage.
		wnGetMediaFolderInfo( path, mediaDivision, callback, "NO");
	}
	/**
	 * Reports each direct subfolder of the chosen media folder with its count of regular files.
	 * The callback runs only when the target is an existing directory; otherwise nothing is sent.
	 */
	public void wnGetMediaFolderInfo( String path, String mediaDivision, String callback, String privacy) {
		File fileTarget = null;
		if ("PHOTO".equals(mediaDivision.trim())) {
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				// substring(1) drops the first character: "/trip" becomes "trip", and "/" becomes
				// "" so the root itself is used. An empty path throws
				// StringIndexOutOfBoundsException.
				fileTarget = new File( CommonLibHandler.getInstance().g_strPhotoForNative +  path.substring(1));
			}else {
				fileTarget = new File( CommonLibHandler.getInstance().g_strPhotoForNativeInternal +  path.substring(1));
			}
		} else if ("MOVIE".equals(mediaDivision.trim())|| "VIDEO".equals(mediaDivision.trim())) {
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				fileTarget = new File( CommonLibHandler.getInstance().g_strVideoForNative +  path.substring(1));
			}else {
				fileTarget = new File( CommonLibHandler.getInstance().g_strVideoForNativeInternal +  path.substring(1));
			}
		}else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				fileTarget = new File( CommonLibHandler.getInstance().g_strRecForNative +  path.substring(1));
			}else {
				fileTarget = new File( CommonLibHandler.getInstance().g_strRecForNativeInternal +  path.substring(1));
			}
		}

		FileFilter fileFilter = new FileFilter() {

			public boolean accept( File pathname ) {
				return pathname.isDirectory();
			}
		};

		FileFilter fileFilter2 = new FileFilter() {

			public boolean accept( File pathname ) {
				return !pathname.isDirectory();
			}
		};

		if( fileTarget.isDirectory() ) {
			File files[] = fileTarget.listFiles( fileFilter );

			JSONObject result = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			try{
				for( int i = 0; i < files.length; i++ ) {
					JSONObject mediaFolder = new JSONObject();
					File subFiles[] = files[i].listFiles( fileFilter2 );
					mediaFolder.put( "name", files[i].getName() );
					// listFiles returns null for an unreadable folder, and that is counted as 0.
					mediaFolder.put( "subFileCnt", subFiles != null ? subFiles.length : 0 );
					jsonArray.put( mediaFolder );
				}
				result.put( "mediaFolderInfo", jsonArray );
			} catch( JSONException e ) {
				PLog.printTrace( e );
			}

			final StringBuffer function = new StringBuffer( "javascript:" ).append( callback ).append( "( " ).append( result ).append( ")" );
		
			callerObject.runOnUiThread( new Runnable() {
				public void run() {
					webView.loadUrl( function.toString() );
				}
			} );
		}
	}
	/**
	 * Same folder counting as wnGetMediaFolderInfo, except that any unknown division falls back to
	 * the PHOTO root. The callback is written without a space before the result.
	 */
	public void wn2GetMediaFolderInfo( String path, String mediaDivision, String callback, String privacy) {
		File fileTarget = null;
		if ("PHOTO".equals(mediaDivision.trim())) {
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				fileTarget = new File( CommonLibHandler.getInstance().g_strPhotoForNative +  path.substring(1));
			}else {
				fileTarget = new File( CommonLibHandler.getInstance().g_strPhotoForNativeInternal +  path.substring(1));
			}
		} else if ("MOVIE".equals(mediaDivision.trim())|| "VIDEO".equals(mediaDivision.trim())) {
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				fileTarget = new File( CommonLibHandler.getInstance().g_strVideoForNative +  path.substring(1));
			}else {
				fileTarget = new File( CommonLibHandler.getInstance().g_strVideoForNativeInternal +  path.substring(1));
			}
		}else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				fileTarget = new File( CommonLibHandler.getInstance().g_strRecForNative +  path.substring(1));
			}else {
				fileTarget = new File( CommonLibHandler.getInstance().g_strRecForNativeInternal +  path.substring(1));
			}
		}else{
			if(privacy == null || privacy.equals("") || privacy.equals("NO")){
				fileTarget = new File( CommonLibHandler.getInstance().g_strPhotoForNative +  path.substring(1));
			}else {
				fileTarget = new File( CommonLibHandler.getInstance().g_strPhotoForNativeInternal +  path.substring(1));
			}
		}

		FileFilter fileFilter = new FileFilter() {

			public boolean accept( File pathname ) {
				if( pathname.isDirectory() ) {
					return true;
				} else {
					return false;
				}
			}
		};

		FileFilter fileFilter2 = new FileFilter() {

			public boolean accept( File pathname ) {
				if( pathname.isDirectory() ) {
					return false;
				} else {
					return true;
				}
			}
		};

		if( fileTarget.isDirectory() ) {
			File files[] = fileTarget.listFiles( fileFilter );

			JSONObject result = new JSONObject();
			JSONArray jsonArray = new JSONArray();

			try{
				for( int i = 0; i < files.length; i++ ) {
					JSONObject mediaFolder = new JSONObject();
					File subFiles[] = files[i].listFiles( fileFilter2 );
					mediaFolder.put( "name", files[i].getName() );
					mediaFolder.put( "subFileCnt", subFiles != null ? subFiles.length : 0 );
					jsonArray.put( mediaFolder );
				}
				result.put( "mediaFolderInfo", jsonArray );
			} catch( JSONException e ) {
				PLog.printTrace( e );
			}

			final StringBuffer function = new StringBuffer( "javascript:" ).append( callback ).append( "(" ).append( result ).append( ")" );
		
			callerObject.runOnUiThread( new Runnable() {
				public void run() {
					webView.loadUrl( function.toString() );
				}
			} );
		}

	}

	/**
	 * 미디어 폴더 정보 조회
	 * @param paramJSON - { media, path, callback, privacy }
	 */
	public void wn2MediaGetFoldersInfo(String paramJSON) {
		// Any exception, including a missing key or an empty path, is only printed, and no
		// callback is made.
		try {
			// Preset to "YES", but it takes effect only when paramJSON is empty. A present JSON
			// must contain "privacy", or getString throws.
			String privacy = "YES";
			String media;
			String path;
			String callback;

			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				media = json.getString("media");
				path = json.getString("path");
				callback = json.getString("callback");
				privacy = json.getString("privacy");
			}
			else {
				// With empty input, path "" fails at substring(1) in wn2GetMediaFolderInfo. The
				// exception is caught here, so nothing happens.
				media = "";
				path = "";
				callback = "";
			}

			wn2GetMediaFolderInfo(path, media, callback, privacy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 미디어 파일 삭제 (디렉토리는 하위 파일까지 삭제)
	 * @param paramJSON - <pre>{@code
	 * 			{
	 * 				String mediaType (필수값) - 미디어 구분 (PHOTO: "PHOTO", 녹취: "VOICE(s)", 동영상: "VIDEO(s)")
	 * 				JSONArray removeFiles (필수값) - 삭제 대상 파일들 (ext, media 스키마 사용 가능)
	 * 				String callback - callback 함수
	 * 				String privacy - 저장 영역 구분
	 * 			}
	 * }</pre>
	 */
	public String wn2MediaRemove(String paramJSON) {
		// Empty input returns status PROCESSING without deleting anything. Parse failures return
		// FAIL with the exception message.
		JSONObject jsonOut = new JSONObject();
		
		try{
			jsonOut.put("status", "PROCESSING");
			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				String mediaType = json.getString("mediaType");		// media 타입
				// getString on an array value returns its JSON text, so this line only proves the
				// key exists; a missing key throws and returns FAIL.
				json.getString("removeFiles"); // 필수값 확인
				String callback = json.has("callback")? json.getString("callback"):"";
				// If privacy is omitted, the internal directories are used, unlike the older
				// wnRemoveMediaFilesInfo, which defaults to external.
				String privacy = json.has("privacy")? json.getString("privacy"):"YES";

				return wn2RemoveMediaFiles( json, mediaType, callback,privacy );
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return jsonOut.toString();
	}

	public void wnRemoveMediaFilesInfo( String paramJSON, String mediaDivision, String callback ) {
		wnRemoveMediaFilesInfo(paramJSON, mediaDivision, callback, "NO");
	}
	/**
	 * Older removal call: it reads the "files" array and does not resolve scheme paths through
	 * IOUtils. Otherwise it applies the same directory containment check and MediaStore row
	 * deletion as wn2RemoveMediaFiles. The callback receives just the quoted status.
	 */
	public void wnRemoveMediaFilesInfo( String paramJSON, String mediaDivision, String callback, String privacy ) {
		String status;
		try {
			JSONObject json = new JSONObject(paramJSON);
			StringBuffer selection = new StringBuffer();
			String strPath;
			Uri contentUri;

			if ("PHOTO".equals(mediaDivision.trim())) {
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					strPath = CommonLibHandler.getInstance().g_strPhotoForNative;
				}else {
					strPath = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				}
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Images.Media.DATA);
			} else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					strPath = CommonLibHandler.getInstance().g_strVideoForNative;
				}else {
					strPath = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
				}
				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Video.Media.DATA);
			} else if ("VOICE".equals(mediaDivision.trim()) || AUDIO.equals(mediaDivision.trim())) {
				if(privacy == null || privacy.equals("") || privacy.equals("NO")){
					strPath = CommonLibHandler.getInstance().g_strRecForNative;
				}else {
					strPath = CommonLibHandler.getInstance().g_strRecForNativeInternal;
				}
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				selection.append(MediaStore.Audio.Media.DATA);
			} else {
				strPath = null;
				contentUri = null;
			}

			// Removes the root's trailing separator so relative entries that start with "/" join
			// without a doubled slash.
			strPath = strPath.substring( 0, strPath.length() - 1 );
			selection.append( " like ? " );

			JSONArray jsonFiles = json.getJSONArray("files");
			for(int i = 0; i < jsonFiles.length(); i++) {
				String removePath = jsonFiles.getString(i);
				File fileForRemove;
				// Only entries that already start with an app files directory are used as absolute
				// paths. Every other string is appended to the media root.
				if (removePath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir()) || removePath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())) {
					fileForRemove = new File(removePath);
				} else {
					fileForRemove = new File(strPath + removePath);
				}

				if (!isWithinMediaDirs(fileForRemove, strPath)) {
					continue;
				}

				if (fileForRemove.exists()) {
					if(fileForRemove.isDirectory()){
						delDir(fileForRemove);
						callerObject.getContentResolver().delete(contentUri, selection.toString(), new String[]{ fileForRemove.getAbsolutePath()+"%" });
					}else{
						fileForRemove.delete();
						callerObject.getContentResolver().delete(contentUri, selection.toString(), new String[]{ fileForRemove.getAbsolutePath() });
					}
				}
			}
			status = "SUCCESS";
		} catch (JSONException e) {
			PLog.printTrace(e);
			status = "FAIL";
		}

		if (!TextUtils.isEmpty(callback)) {
			final StringBuffer function = new StringBuffer( "javascript:" ).append( callback ).append( "( '" ).append( status ).append( "')" );
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					Logger.e(function.toString());
					webView.loadUrl( function.toString() );
				}
			} );
		}
	}

	/**
	 * 카메라를 호출하여 사진, 동영상을 전달하고 콜백함수에 결과를 넘겨주는 함수
	 * @param paramJSON : <pre>{@code
	 * 			{
	 * 				String path (필수값) - 미디어 저장 디렉토리 (ext 스키마 사용 가능)
	 * 				String filename (필수값) - 파일명
	 * 				String mediaType (필수값) - 미디어 타입 (PHOTO, MOVIE)
	 * 				String direction (필수값) - 카메라 축 (FRONT, BACK)
	 * 				String overwrite (필수값) - 중복 파일 덮어쓰기 (Y, N)
	 * 				String allowEdit (필수값) - 편집 지원 여부
	 * 				String saveAlbum (필수값) - 갤러리 저장 (Y, N)
	 * 				String callback (필수값) - callback
	 * 			}
	 * 		}</pre>
	 */
	public String wn2MediaCamera(String paramJSON) {
		// Checks that the target location can be written, then sends photo requests to
		// wn2MediaPhoto and every other mediaType to wn2MediaMovie. The capture result reaches the
		// page later through the callback; the returned JSON only reports PROCESSING or an early
		// FAIL.
		JSONObject jsonOut = new JSONObject();
		String status;

		try {
			jsonOut.put("status", "PROCESSING");
			String path;
			String filename;
			String mediaType;
			String direction;
			String overwrite;
			String allowEdit;
			String saveAlbum;
			String callback;

			// Every key is required when JSON is present; a missing one throws and the catch
			// reports "failed.".
			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				path = json.getString("path");		// 저장 경로
				filename = json.getString("filename");	// 파일 이름
				mediaType = json.getString("mediaType");
				direction = json.getString("direction");	// 카메라 방향
				overwrite = json.getString("overwrite");		// 중복 처리 여부
				allowEdit = json.getString("allowEdit");		// 편집 여부
				saveAlbum = json.getString("saveAlbum"); //앨범 저장 여부
				callback = json.getString("callback");
			}
			else {
				path = "";
				filename = "";
				mediaType = "PHOTO";
				direction = "BACK";
				overwrite = "Y";
				allowEdit = "Y";
				saveAlbum = "Y";
				callback = "";
			}

			//check write
			String checkPath = IOUtils.getRealPath(callerObject, path);
			// Asset resources and any path containing "/res" are refused, because the capture
			// would have to write there.
			if(!IOUtils.isAssetResource(checkPath) && !path.contains("/res")) {
				if (mediaType.equals("PHOTO")) {
					wn2MediaPhoto(path, callback, filename, direction, overwrite, allowEdit, saveAlbum);
				} else {
					wn2MediaMovie(path, callback, filename, direction, overwrite, allowEdit, saveAlbum);
				}
			}else {
				status = "FAIL";
				jsonOut.put("status", status);
				jsonOut.put("error", "Can't create file or directory in the area!!");
				return jsonOut.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = "FAIL";
			try {
				jsonOut.put("status", status);
				jsonOut.put("error", "failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return jsonOut.toString();
	}

	/**
	 * Crop API 구현
	 * @param paramJSON : 요청 JSON 문자열, CropImageActivity 에 그대로 전달한다.
	 */
	public String wn2MediaCrop(final String paramJSON) {
		// The raw request is passed on unparsed, and the crop result returns through the activity
		// result for request code 61468. Only a failure to start the activity produces FAIL here.
		JSONObject jsonOut = new JSONObject();
		try {
			jsonOut.put("status", "PROCESSING");
			Intent intent = new Intent(callerObject, CropImageActivity.class);
			intent.putExtra("req-json-object", paramJSON);
			callerObject.startActivityForResult(intent, 61468);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "포멧 오류");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return jsonOut.toString();
	}
	
	/**
	 * 이미지의 크기와 포멧을 변환해서 저장한다.
	 * 
	 * @param paramJSON : <pre>{@code
	 * 	{
	 * 		String source (필수값)
	 * 			- 변경대상 이미지 경로, ext 스키마 사용가능
	 * 		String destination (필수값)
	 * 			- 결과 이미지 경로, ext 스키마 사용가능
	 * 			- overwrite 가 "true" 일경우 동일 경로에 덮어씌움
	 * 			- 폴더가 없을경우 자동으로 생성
	 * 		Dimmension dimension (필수값) - 타겟 변환 해상도
	 * 			- Dimmension.width
	 * 				- String
	 * 				- "auto" 에 따른 연산처리
	 * 				- ex) "600" == 600px , "0.5" == 50%
	 * 			- Dimmension.height
	 * 				- String
	 * 				- "auto" 에 따른 연산처리
	 * 				- ex) "400" == 400px , "0.5" == 50%
	 * 		String quality (필수값) - 0.0 ~ 1.0 (jpg 에만 적용)
	 * 		String format (선택적)
	 * 			- 결과파일 포멧을 결정한다.
	 * 			- 기본값 : png
	 * 			- png , jpg
	 * 		String overwrite (필수값) - "true" , "false"
	 * 		String callback - 콜백 함수
	 * 	}
	 * }</pre>
	 */
	public String wn2MediaOptimize(String paramJSON) {
		// Decodes the source image with subsampling, applies EXIF rotation, scales it to the
		// requested size, writes PNG or JPEG to the destination and reports the new paths. On
		// success the callback and the returned JSON both carry status SUCCESS. Failures appear
		// only in the returned JSON.
		JSONObject jsonOut = new JSONObject();

		String source = "";
		String destination = "";
		String quality = "1.0";
		String format = "png";
		String overwrite = "false";
		String strCallback = "";
		String outWidth = "0";
		String outHeight = "0";
		String cutWidth = "0";
		String cutHeight = "0";
		String realPath = "";

		try {

			jsonOut.put("status", "PROCESSING");
			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				source = getJsonString(json, "source", ""); // 원본 파일 경로
				strCallback = getJsonString(json, "callback", "");
				destination = getJsonString(json, "destination", "");

				// The value is lowercased so Boolean.parseBoolean accepts "TRUE" or "True"; any
				// value other than "true" means do not overwrite.
				overwrite = getJsonString(json, "overwrite", "false").toLowerCase();

				String dimension = getJsonString(json, "dimension", "");
				// dimension is read as text and parsed again, so it may arrive as a nested object
				// or as a JSON string. If it is missing, "" fails to parse and the outer catch
				// leaves width and height at "0".
				JSONObject objDimension = new JSONObject(dimension);
				outWidth = getJsonString(objDimension, "width", "auto").toLowerCase();
				outHeight = getJsonString(objDimension, "height", "auto").toLowerCase();
				quality = getJsonString(json, "quality", "1.0");
				format = getJsonString(json, "format", "png").toLowerCase();
				Logger.d(json.toString(2));

			}

			Logger.e("quality : "+quality);

			//가로 문자형 용량 처리 (소수점 이하를 뗀 값, 비율 판단은 원래 값으로 한다)
			cutWidth = outWidth;
			// Integer parsing needs a whole number: "600.7" becomes "600" and "0.5" becomes "0".
			// outWidth keeps the original text so the ratio test below still sees 0.5.
			try {
				if(!TextUtils.isEmpty(outWidth) && outWidth.contains(".") ) {
					Logger.e(outWidth);
					cutWidth = outWidth.substring(0, outWidth.indexOf("."));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			//세로 문자형 용량 처리
			cutHeight = outHeight;
			try {
				if(!TextUtils.isEmpty(outHeight) && outHeight.contains(".") ) {
					Logger.e(outHeight);
					cutHeight = outHeight.substring(0, outHeight.indexOf("."));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}

			realPath = IOUtils.getRealPath(callerObject, source);
			Logger.d(realPath);

		} catch (Exception e) {
			e.printStackTrace();
		}


		String dest = "";

		// Resolved outside the try, so a bad destination scheme is not turned into a FAIL JSON
		// here.
		dest = IOUtils.getRealPath(callerObject.getApplicationContext(), destination);


		File destinationFile = new File(dest);
		if( destinationFile.exists()) {
			if(!Boolean.parseBoolean(overwrite)) {
				// 기존에 파일 있고 덮어쓰기 허용안할경우. 임시 파일로 저장 .
				String postFix = dest.substring(dest.lastIndexOf("."));
				// Without overwrite, the result goes to a new temporary file named "TEMP...<ext>"
				// instead, with its directory path changed from /cache to /files. The extension is
				// taken from the last "." in dest.
				try {
					File tempFile = File.createTempFile("TEMP", postFix);

					String TempPath = tempFile.getCanonicalPath();
					TempPath = TempPath.replace("/cache", "/files");
					dest =  TempPath;

				} catch (IOException e) {
					e.printStackTrace(); }
			}else {
				// 기존에 파일 있지만 덮어쓰기 허용하는 경우, 파일 삭제
				FileIoUtil.removeFile( dest );
			}

		}


		// 전체경로에서 파일명을 빼고 폴더 경로로 만든다.
		String folderPath = dest.substring(0, dest.lastIndexOf("/") );

		// 만들고자 하는 폴더경로
		File makeFolder = new File(folderPath);
		// Creates any missing parent folders, because FileOutputStream cannot create directories.
		if(!makeFolder.exists()){
			makeFolder.mkdirs();
		}

		try {
			Bitmap bitmap = null; // 원본 이미지

			String strOriginWidth = null; //화소 기반 가로 길이
			String strOriginHeight =null; //화소 기반 세로 길이

			//소스 원본 이미지의 화소 기반 크기를 가져온다
			JSONObject imageSize = new JSONObject(getBitmapOfWidthHeight(realPath));
			strOriginWidth = getJsonString(imageSize, "width", "0");
			strOriginHeight = getJsonString(imageSize, "height", "0");

			// 지정한 타겟의 사이즈 (문자열 비율/픽셀 사이즈)기반 처리

			BitmapFactory.Options option = null;
			FileInputStream fisForBitmap = null; // 비트맵 생성을 위한 파일 인풋 스트림.

			int inSampleSize = 1;


			// These are the stored pixel dimensions, before any EXIF rotation, since the bounds
			// decode ignores orientation.
			int originWidth = Integer.valueOf(strOriginWidth);
			int originHeight = Integer.valueOf(strOriginHeight);

			int lastWidth = 0;
			int lastHeight = 0;

			// 소수점 이하를 뗀 width, height 문자열
			String sWidth = cutWidth;
			String sHeight = cutHeight;

			if(sWidth.equals("auto") && sHeight.equals("auto") ) {
				// 원본 크기
				sWidth = strOriginWidth;
				// With both dimensions "auto", the output keeps the source pixel size.
				sHeight = strOriginHeight;
			}else if(sWidth.equals("auto")) {
				// 만약에 width 가 auto 라면, height를 기반으로 비율을 맞춘다.
				if (isRatioValue(outHeight)) { // 해상도 비율로 지정한 경우,
					// A height ratio scales both sides: from 4000x3000 with height 0.5 the target
					// is 2000x1500.
					sHeight = String.valueOf((int) (originHeight * Double.parseDouble(outHeight)));
					sWidth = String.valueOf((int) (originWidth * Double.parseDouble(outHeight)));
				} else { // 숫자로 해상도 길이로 지정한 경우,
					// A pixel height keeps the aspect ratio: from 4000x3000 with height "600" the
					// width is 4000*600/3000 = 800, using integer division.
					sWidth = String.valueOf((originWidth * ( Integer.valueOf(sHeight) )) / originHeight);
				}
			}else if ( sHeight.equals("auto")) {
				// height 가 auto 라면, width를 기반으로 비율을 맞춘다.
				if (isRatioValue(outWidth)) { // 해상도 비율로 지정한 경우,
					// The same as above with the roles swapped: width 0.25 on 4000x3000 gives
					// 1000x750, and a pixel width gives height = originHeight*width/originWidth.
					sHeight = String.valueOf((int) (originHeight * Double.parseDouble(outWidth)));
					sWidth = String.valueOf((int) (originWidth * Double.parseDouble(outWidth)));
				} else { // 숫자로 해상도 길이로 지정한 경우,
					sHeight = String.valueOf((originHeight * ( Integer.valueOf(sWidth) )) / originWidth);
				}
			}else { //둘다 지정한경우

				// With both sides given, each is converted on its own, so the aspect ratio can
				// change; pixel values are used as truncated integers.
				if (isRatioValue(outWidth)) { // 해상도 비율로 지정한 경우,
					sWidth =  String.valueOf((int) (originWidth * Double.parseDouble(outWidth)));
				}
				if (isRatioValue(outHeight)) { // 해상도 비율로 지정한 경우,
					sHeight = String.valueOf((int) (originHeight * Double.parseDouble(outHeight)));
				}
			}

			lastWidth = Integer.valueOf(sWidth);
			lastHeight = Integer.valueOf(sHeight);

			// 현재 quality 값을 100기준으로 바꾼다.
			double dQuality = Double.valueOf(quality);
			// Quality 0.0 to 1.0 becomes 0 to 100: "0.8" gives 80. It matters only for JPEG.
			int nQuality = (int)(dQuality * 100);
			Logger.e("dQuality" +dQuality);

			Logger.e("nQuality" +dQuality);


			// 내가 구한 비율/ 원본 비율
			double fromWidthRatio = (double)lastWidth/originWidth;
			// Ratios of target to source size; the larger one sets how much the decoder may
			// shrink.
			double fromHeightRatio = (double)lastHeight/originHeight;

			// 원본과의 스케일 gap 을 숫자단위로 구한다.
			double fThesholdRatio = (fromWidthRatio > fromHeightRatio ? fromWidthRatio : fromHeightRatio) ;
			// A target of 800x600 from 4000x3000 gives ratios 0.2 and 0.2, so inSampleSize is 5.
			// BitmapFactory rounds that down to a power of two, 4, and decodes 1000x750 before the
			// exact scale. Upscaling gives 0, which the decoder treats as 1.
			inSampleSize = (int)(1 / fThesholdRatio);

			fisForBitmap = new FileInputStream( realPath );
			// 비트맵 옵션 설정
			option = new BitmapFactory.Options();
			option.inSampleSize = inSampleSize;
			bitmap = BitmapFactory.decodeStream( fisForBitmap, null, option );

			try {
				// 결과 이미지를 파일로 저장한다.
				FileOutputStream fos = new FileOutputStream( dest );

				// jpg 이미지의 디그리 추출
				int nDegree = exWNResizeImageUtilGetExifOrientation(realPath);
				// Orientation is read from the source, because the decoded bitmap carries no EXIF
				// rotation.
				PLog.d("exWNResizeImage", "GetExifOrientation:"+nDegree);

				if(nDegree != 0) {
					bitmap = exWNResizeImageUtilGetRotatedBitmap(bitmap, nDegree);
				}

				Log.e("nDegree::", String.valueOf(nDegree) );

				// 90도, 270도 회전한 이미지는 가로세로 값을 바꿔서 스케일한다.
				Bitmap b2 = null;

				// After a 90 or 270 degree rotation the bitmap is taller than wide, so the target
				// sides are swapped: an 800x600 request on such a photo writes 600x800, keeping it
				// upright.
				if(nDegree ==90 || nDegree ==270) {
					b2 = Bitmap.createScaledBitmap(bitmap, lastHeight, lastWidth, true);
				}else {
					b2 = Bitmap.createScaledBitmap(bitmap, lastWidth, lastHeight, true);
				}
				// createScaledBitmap can return the same instance when the size already matches,
				// so the source is recycled only if a new bitmap was made.
				if (bitmap != b2) {
					bitmap.recycle();
				}

				// PNG ignores the quality value. Only "png" and "jpg" write pixel data; any other
				// format string leaves the output stream without image data.
				if( format.equalsIgnoreCase( "png" ) ) {
					b2.compress( Bitmap.CompressFormat.PNG, 100, fos );

				} else if( format.equalsIgnoreCase( "jpg" ) ) {

					// Out-of-range JPEG quality falls back to 50: "1.5" gives 150, which becomes
					// 50.
					if(nQuality < 0 || 100 <nQuality) {
						Logger.e("quality must be 0..100, but this quality is : "+nQuality);
						nQuality = 50;
					}
					b2.compress( Bitmap.CompressFormat.JPEG, nQuality, fos );
				}

				fos.flush();
				fos.close();

				PLog.d( "exWNResizeImage", " save image: " + dest );


				b2.recycle();
				System.gc();

				fisForBitmap.close();

				// PNG 포멧이 아닌 경우만 exif Orientation 을 기록한다.
				if(!format.equalsIgnoreCase( "png" )) {
					ExifInterface exif = new ExifInterface(dest);
					// 비트맵을 이미 회전해 저장했으므로 방향은 정상(1)으로 기록한다
					exif.setAttribute( ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL) );
					// The pixels are already upright, so the orientation tag is reset to normal.
					// Otherwise viewers would rotate the image a second time.
					exif.saveAttributes();
				}
				

				// 성공했다는 콜백을 보내준다. 만든 파일의  path , alias, source,fullpath
				jsonOut.put("status", "SUCCESS");
			    // Reports the written file by path and alias relative to its scheme, and twice as
			    // an absolute path, matching the file entries of wn2GetMediaFilesInfo.
			    jsonOut.put("path", IOUtils.getRelativePathFromFullpath(dest));
			    jsonOut.put("alias", IOUtils.getSchemeFromFullpath(dest));
			    jsonOut.put("source", dest);
			    jsonOut.put("fullpath", dest);


				final StringBuffer function = new StringBuffer( "javascript:" ).append( strCallback ).append( "( " ).append( jsonOut ).append( ")" );

				callerObject.runOnUiThread( new Runnable() {

					public void run() {
						webView.loadUrl( function.toString() );
					}
				} );
			} catch (Exception e) {
				e.printStackTrace();
				try {
					jsonOut.put("status", "FAIL");
					jsonOut.put("error", "이미지를 저장중 오류가 발생하였습니다.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

		} catch( IOException fe ) {
			// FileNotFoundException from opening the source lands here as "file not found". Other
			// failures after decoding are caught by the inner handler.
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "파일을 찾을 수 없습니다.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}catch(Exception e) {
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "이미지를 저장중 오류가 발생하였습니다.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

		}

		return jsonOut.toString();

	}
	
	// 2. 사진 기능
	/**
	 * 카메라를 호출하여 사진을 전달하고 콜백함수에 결과를 넘겨주는 함수
	 * 
	 * @param path : 저장 데렉토리명 
	 * 	ex:)  /
	 * @param callback : 실행 callback 함수명
	 * @param name : 파일명
	 */
	public void wnTakePhoto( String path, String callback, String name ) {	
		// privacy "NO" selects external storage.
		wnTakePhoto(path, callback, name, "NO");
	}
	public void wnTakePhoto( String path, String callback, String name, String privacy ) {
		// Both wnTakePhoto forms share the wn2 implementation.
		wn2TakePhoto(path, callback, name, privacy);
	}
	public void wn2TakePhoto( String path, String callback, String name, String privacy ) {	
		// Any camera held in the shared static field is released and cleared before the capture
		// action starts, so the next screen can open the device.
		if(CommonLibHandler.camera!=null) { CommonLibHandler.camera.release(); CommonLibHandler.camera = null;}

		String fileName = "";
		if(TextUtils.isEmpty(path)) {
			path = "/";
		}
		// "COMMON" saves to the album folder, with overwrite "Y". Any other path gets a numbered
		// name under the PHOTO root, and doubled slashes are collapsed.
		if( "COMMON".equals(path) ){
			fileName = CommonLibUtil.getMeidaPath(name, ".jpg", "Y"); //앨범 폴더 지정
		} else {
			fileName = CommonLibUtil.getNameWithNumber(path, "PHOTO", name).replaceAll("//","/"); //전달 받은 경로로 지정
		}
		callerObject.getParameters().putParam( "TakePhoto_Callback", callback );
		callerObject.getParameters().putParam( "TakePhoto_URI", fileName );
		if(privacy == null || privacy.equals("") || privacy.equals("NO")){
			callerObject.getParameters().putParam( "TARGET_STORAGE", "EXTERNAL" );
		}else {
			callerObject.getParameters().putParam( "TARGET_STORAGE", "INTERNAL" );
		}
		CommonLibHandler.getInstance().getController().actionMoveActivity( 61448, CommonLibUtil.getActionType( null ), callerObject, null, null );
	}
	/**
	 * The newer photo capture: the storage target follows save_album instead of privacy. It also
	 * passes the camera direction and edit flag to the capture action.
	 */
	public void wn2MediaPhoto( String path, String callback, String name, String direction, String overwrite, String edit, String save_album) {
		if(CommonLibHandler.camera!=null) { CommonLibHandler.camera.release(); CommonLibHandler.camera = null;}


		String fileName = "";

		// Paths under /media/photo are replaced by "/" and keep the caller's save_album. Media,
		// media-path and ext links force album saving, so those captures always go to external
		// storage.
		if(TextUtils.isEmpty(path) || path.startsWith("/media/photo") ) {
			path = "/";
		}
		else if( IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path) || IOUtils.isExtLink(path) || path.contains("ext://") ) {
			save_album = "Y";
		}

		if (save_album.equals("Y")) {

			String mediPath = CommonLibUtil.getMeidaPath(name, ".jpg", overwrite); //앨범 폴더 지정
			PLog.d("NAVITE_INTERFACE", "getMeidaPath name:: " + mediPath);
			// Album names come from the media-path helper with the caller's overwrite flag, and
			// then pass through appendSuffixName with 0.
			fileName = appendSuffixName(mediPath, 0);
		}else {
			fileName = CommonLibUtil.getNameWithNumber(path, "PHOTO", name, overwrite).replaceAll("//","/");
			PLog.d("NAVITE_INTERFACE", "image file name:: " + fileName);

		}


		callerObject.getParameters().putParam( "path", path );
		callerObject.getParameters().putParam( "TakePhoto_Callback", callback );
		callerObject.getParameters().putParam( "TakePhoto_URI", fileName );
		callerObject.getParameters().putParam( "TakePhoto_Direction", direction );
		callerObject.getParameters().putParam( "TakePhoto_EDIT", edit );
		if(save_album.equals("Y")){
			callerObject.getParameters().putParam( "TARGET_STORAGE", "EXTERNAL" );
		}else {
			callerObject.getParameters().putParam( "TARGET_STORAGE", "INTERNAL" );
		}


		CommonLibHandler.getInstance().getController().actionMoveActivity( 61448, CommonLibUtil.getActionType( null ), callerObject, null, null );
	}
	
	
	// 3. 녹취 기능
	/**
	 * 마이크를 이용하여 음성을 녹음하는 함수
	 * 
	 * @param path : 저장 데렉토리명 
	 * 	ex:)  /
	 * @param name : 파일명
	 * @param result callback : 실행 callback 함수명
	 */
	public void wnTakeVoice( String path, String name, String result ) {
		// This three-argument form goes to wn2TakeVoice, not to the four-argument wnTakeVoice
		// below.
		wn2TakeVoice(path, name, result, "NO");
	}
	public void wnTakeVoice( String path, String name, String result, String privacy ) {
		// An empty or null name records as "sample_1".
		String voiceName = TextUtils.isEmpty(name)?"sample_1":name;

		// Path and file name travel in a fresh Parameters passed with the action. The callback and
		// storage target go on the activity's own Parameters.
		Parameters params = new Parameters();
		params.putParam( "path", path );
		params.putParam( "FileName", voiceName );
		callerObject.getParameters().putParam( "TakeVoice_Callback", result );
		if(privacy == null || privacy.equals("") || privacy.equals("NO")){
			callerObject.getParameters().putParam( "TARGET_STORAGE", "EXTERNAL" );
		}else {
			callerObject.getParameters().putParam( "TARGET_STORAGE", "INTERNAL" );
		}
		CommonLibHandler.getInstance().getController().actionMoveActivity( 61450, CommonLibUtil.getActionType( null ), callerObject, null, params );
	}
	/**
	 * privacy "NO" selects external storage.
	 */
	public void wn2TakeVoice( String path, String name, String result ) {
		wn2TakeVoice(path, name, result, "NO");
	}
	public void wn2TakeVoice( String path, String name, String result, String privacy ) {
		String voiceName = TextUtils.isEmpty(name)?"sample_1":name;

		Parameters params = new Parameters();
		params.putParam( "path", path );
		params.putParam( "FileName", voiceName );
		callerObject.getParameters().putParam( "TakeVoice_Callback", result );
		if(privacy == null || privacy.equals("") || privacy.equals("NO")){
			callerObject.getParameters().putParam( "TARGET_STORAGE", "EXTERNAL" );
		}else {
			callerObject.getParameters().putParam( "TARGET_STORAGE", "INTERNAL" );
		}
		CommonLibHandler.getInstance().getController().actionMoveActivity( 61450, CommonLibUtil.getActionType( null ), callerObject, null, params );
	}
	

	
	
	// 4. 동영상 기능
	/**
	 * 카메라를 호출하여 동영상을 전달하고 콜백함수에 결과를 넘겨주는 함수
	 * 
	 * @param path : 저장 데렉토리명 
	 * 	ex:)  /
	 * @param callback : 실행 callback 함수명
	 * @param name : 파일명
	 */
	public void wnTakeMovie( String path, String callback, String name ) {
		wnTakeMovie(path, callback, name, "NO");
	}
	public void wnTakeMovie( String path, String callback, String name, String privacy ) {
		wn2TakeMovie(path, callback, name, privacy);
	}
	public void wn2TakeMovie( String path, String callback, String name, String privacy ) {
		wn2TakeMovie(path, callback, name, privacy, "N");
	}
	/**
	 * Movie capture with privacy-based storage. The IS_MAM flag is stored for the capture action
	 * to read.
	 */
	public void wn2TakeMovie( String path, String callback, String name, String privacy, String isMam ) {
		if(CommonLibHandler.camera!=null) { CommonLibHandler.camera.release(); CommonLibHandler.camera = null;}

		// Unlike the photo path, only an empty string is replaced with "/"; a null path throws
		// here.
		if(path.length() == 0) {
			path = "/";
		}
		// "COMMON" keeps the caller's name unchanged; any other path gets a numbered name under
		// the MOVIE root.
		String fileName = !"COMMON".equals(path) ? CommonLibUtil.getNameWithNumber(path, "MOVIE", name).replaceAll("//","/") : name;
		callerObject.getParameters().putParam( "TakeMovie_Callback", callback );
		callerObject.getParameters().putParam( "TakeMovie_URI", fileName );
		callerObject.getParameters().putParam( "IS_MAM", isMam );
		if(privacy == null || privacy.equals("") || privacy.equals("NO")){
			callerObject.getParameters().putParam( "TARGET_STORAGE", "EXTERNAL" );
		}else {
			callerObject.getParameters().putParam( "TARGET_STORAGE", "INTERNAL" );
		}
		CommonLibHandler.getInstance().getController().actionMoveActivity( 61449, CommonLibUtil.getActionType( null ), callerObject, null, null );
	}
	public void wn2MediaMovie( String path, String callback, String name, String direction, String overwrite, String edit, String save_album ) {
		wn2MediaMovie(path, callback, name, direction, overwrite, edit, save_album, "N");
	}
	/**
	 * Newer movie capture, with storage chosen by save_album. Album saves use the caller's name
	 * unchanged; other saves get a numbered name that honours overwrite.
	 */
	public void wn2MediaMovie( String path, String callback, String name, String direction, String overwrite, String edit, String save_album, String isMam ) {
		if(CommonLibHandler.camera!=null) { CommonLibHandler.camera.release(); CommonLibHandler.camera = null;}

		// Unlike wn2MediaPhoto, ext links do not force album saving here; only media links and
		// media paths do.
		if(TextUtils.isEmpty(path) || path.startsWith("/media/video") ) {
			path = "/";
		}
		else if( IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path) ) {
			save_album = "Y";
		}

		String fileName = !save_album.equals("Y") ? CommonLibUtil.getNameWithNumber(path, "MOVIE", name, overwrite).replaceAll("//","/") : name;

		callerObject.getParameters().putParam( "TakeMovie_Callback", callback );
		callerObject.getParameters().putParam( "TakeMovie_URI", fileName );
		callerObject.getParameters().putParam( "TakeMovie_Direction", direction );
		callerObject.getParameters().putParam( "IS_MAM", isMam );
		if(save_album.equals("Y")){
			callerObject.getParameters().putParam( "TARGET_STORAGE", "EXTERNAL" );
		}else {
			callerObject.getParameters().putParam( "TARGET_STORAGE", "INTERNAL" );
		}
		CommonLibHandler.getInstance().getController().actionMoveActivity( 61449, CommonLibUtil.getActionType( null ), callerObject, null, null );
	}

	/**
	 * 파일 정보(생성일, 크기, 해상도, 미디어 타입 등)를 돌려주는 함수
	 * 
	 * @param paramJSON : { path } - 파일 경로
	 */
	public String wn2MediaGet( String paramJSON ) {
		// Gathers file metadata into one JSON object and returns it directly with no callback; any
		// exception sets FAIL with the exception text. Empty input resolves the path "".
		JSONObject jsonResult = new JSONObject();
    	String path = "";
		try {

			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);
				path = json.getString("path"); // 원본 파일 경로
			}

			String realPath = IOUtils.getRealPath(callerObject, path);

			jsonResult.put( "error", "" );
			jsonResult.put( "status", "SUCCESS" );
			
			JSONObject json;
			// Asset files are described from the packaged resources, and everything else from the
			// file system.
			if(IOUtils.isAssetResource(realPath)){
				 json = new JSONObject( IOUtils.getAssetFileInfo(callerObject.getApplicationContext(),realPath) );
			}else{
				 json = new JSONObject( IOUtils.getFileInfo(realPath) );
			}

			// 자바스크리트 표준 형태
			jsonResult.put( "created", getJsonString(json, "created","") );
			jsonResult.put( "updated", getJsonString(json, "updated","") );
			jsonResult.put( "path", getJsonString(json, "path","") );
			jsonResult.put( "alias", getJsonString(json, "alias","") );
			jsonResult.put( "source",getJsonString(json, "source","") );
			jsonResult.put( "name", getJsonString(json, "name","") );
			jsonResult.put( "size", getJsonString(json, "size","") );
			// fullpath repeats the source value.
			jsonResult.put( "fullpath", getJsonString(json, "source","")) ;

			// orientation starts as EXIF degrees for images, and for videos it is replaced below
			// by the container's rotation value.
			int nDegree = exWNResizeImageUtilGetExifOrientation(realPath);
			jsonResult.put( "orientation",  nDegree);

			jsonResult.put("duration", "0");
			
			String imageSize = getBitmapOfWidthHeight(realPath);
			Log.e("imageSize::", imageSize );
			JSONObject imageSizeJson = new JSONObject(imageSize);
			jsonResult.put("pixelWidth",getJsonString(imageSizeJson, "width","0") );
			jsonResult.put("pixelHeight" ,getJsonString(imageSizeJson, "height","0") );

			// media Type 확인하여 추가
			String strFileType = "";
			// Uri.fromFile always has the file scheme, so getMimeType takes the extension lookup
			// branch.
			Uri file = Uri.fromFile(new File(realPath));
			String type = getMimeType(file);
			if(type != null) {
				try{
					String[] types = type.split("/");
					// format is the MIME subtype: "image/jpeg" gives "jpeg" and "video/mp4" gives
					// "mp4".
					strFileType = types[types.length -1];
				}catch (Exception e){
					Logger.e("unknown mimetype");
					strFileType = "";
				}

				if (type.contains("image/")) {
					jsonResult.put("type", "PHOTO");
				} else if (type.contains("video/")) {
					jsonResult.put("type", "VIDEO");
					// Video metadata replaces the duration, the EXIF-based size and the
					// orientation. If reading fails, the image-based values stay.
					try {
						String videoInfo = getVideoInfo(realPath);
						JSONObject jsonVideoInfo = new JSONObject(videoInfo);
						jsonResult.put( "duration", getJsonString(jsonVideoInfo, "duration", "0") );
						jsonResult.put( "pixelHeight", getJsonString(jsonVideoInfo, "height", "0")  );
						jsonResult.put( "pixelWidth", getJsonString(jsonVideoInfo, "width", "0")  );
						jsonResult.put( "orientation", getJsonString(jsonVideoInfo, "rotation", "0")  );

					}catch (Exception e) {

					}

				} else {
					jsonResult.put("type", "");
				}

			}else{
				jsonResult.put("type", "");
			}
			jsonResult.put("format",strFileType );



		} catch( Exception e ) {
			e.printStackTrace();
			try {
				jsonResult.put( "status", "FAIL" );
				jsonResult.put( "error", e.toString() );
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return jsonResult.toString();
	}
	/**
	 * Lists a media folder through wn2GetMediaFilesInfo, with results delivered through the
	 * callback. The returned JSON only reports PROCESSING or a parse failure.
	 */
	public String wn2MediaInfo(final String paramJSON) {
		JSONObject jsonOut = new JSONObject();

		try {
			jsonOut.put("status", "PROCESSING");
			String path;
			String mediaType;
			String callback;
			// Without a privacy key the internal directories are listed, although the
			// wn2GetMediaFilesInfo overload with no privacy argument defaults to "NO".
			String privacy = "YES";

			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				path = json.getString("path");		// 파일 경로
				mediaType = json.getString("mediaType");
				callback = json.getString("callback");
				if(json.has("privacy")) {
					privacy = json.getString("privacy"); //데이터비식별화 (YES / NO)
				}
			}
			else {
				path = "";
				mediaType = "";
				callback = "";
			}

			wn2GetMediaFilesInfo(path, mediaType, callback, privacy);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "Error message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return jsonOut.toString();
	}
	/**
	 * 미디어 파일을 재생하는 함수, path 에 audio 가 들어가면 오디오로 재생한다.
	 * 
	 * @param paramJSON : { path, playType }
	 * 	path ex:)  ext:// http:// https:// 이런 형태로 전달
	 */
	public String wn2MediaPlay( String paramJSON ) {
		// Chooses the player by a plain substring test: any path containing "audio", even in a
		// folder name, goes to the audio player, and everything else goes to the video player.
		JSONObject jsonOut = new JSONObject();

		try {
			jsonOut.put("status", "PROCESSING");
			String path;
			String playType;

			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				path = json.getString("path");		// 원본 파일 경로
				playType = json.getString("playType");	// 플레이방식 (NATIVE, WEB)
			}
			else {
				// With empty input, playType "" matches neither NATIVE nor WEB/YOUTUBE, so nothing
				// is played.
				path = "";
				playType = "";
			}

			if (path.contains("audio")) {
				wn2PlayAudio(path, playType);
			} else {
				wn2ShowVideo(path, playType);
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return jsonOut.toString();
	}

	/**
	 * 녹취 파일을 재생하는 함수로 파일 전체 경로로 전달해야 한다.
	 * 
	 * @param path : 파일 전체 경로
	 * 	ex:)  ext:// http:// https:// 이런 형태로 전달
	 */
	public void wnPlayAudio( String path, String playType ) {
		// NATIVE passes the URL to player action 61464, WEB opens it in the internal browser, and
		// any other playType does nothing.
		if("NATIVE".equals(playType)) {
			
			Parameters params = new Parameters();
			path = CommonLibUtil.isLocalSchema(path) ? "file://" + path : path;
			params.putParam( "url", path );
			

			CommonLibHandler.getInstance().getController().actionMoveActivity( 61464, CommonLibUtil.getActionType( null ), callerObject, null, params );
		} else if("WEB".equals(playType)) {
			wnInternalWebBrowserCall(path,"UTF-8");
		}
	}
	public void wn2PlayAudio( String path, String playType ) {
		if("NATIVE".equals(playType)) {
			
			Parameters params = new Parameters();

			path = CommonLibUtil.isLocalSchema(path)?"file://"+IOUtils.getRealPath(callerObject, path):path;
			params.putParam( "url", path );
			

			CommonLibHandler.getInstance().getController().actionMoveActivity( 61464, CommonLibUtil.getActionType( null ), callerObject, null, params );
		} else if("WEB".equals(playType)) {
			wnInternalWebBrowserCall(path,"UTF-8");
		}
	}

	/**
	 * 동영상 파일을 재생하는 함수로 파일 전체 경로로 전달해야 한다.
	 * 
	 * @param path : 파일 전체 경로(file://, media://, ext://)
	 * 	ex:)  ext:// http:// https:// 이런 형태로 전달
	 */
	public void wnShowVideo( String path, String playType ) {
		wn2ShowVideo(path, playType);
	}
	public void wn2ShowVideo( String path, String playType ) {
		wn2ShowVideo(path,"ORIGIN", playType);
	}
	public void wn2ShowVideo( String path, String mode, String playType ) {
		// The mode string goes to the native player unchanged; the two-argument form sends
		// "ORIGIN".
		if("NATIVE".equals(playType)) {

			Parameters params = new Parameters();
			params.putParam( "url", CommonLibUtil.isLocalSchema(path)?"file://"+IOUtils.getRealPath(callerObject, path):path );
			params.putParam( "mode", mode );

			CommonLibHandler.getInstance().getController().actionMoveActivity( 61451, CommonLibUtil.getActionType( null ), callerObject, null, params );
		} else if("WEB".equals(playType) || "YOUTUBE".equals(playType)) {
			wnInternalWebBrowserCall(path,"UTF-8");
		}
	}

	// 6. 사진앨범(mediaAlbum) 기능
	/**
	 * 파일을 앨범 폴더로 복사하고 갤러리에 등록하는 함수
	 *
	 * @param : paramJSON - { path, isMAM, callback }
	 * 	String path (필수값) - 파일 경로
	 * 	String isMAM - MAM 파일전달 여부
	 * 	String callback (필수값) - 콜백 함수
	 */
	public String wn2MediaAlbum(final String paramJSON) {
		// Copies a file into the album folder, asks the media scanner to index it, and then
		// reports the new location through the callback.
		JSONObject jsonResult = new JSONObject();

		try {
			jsonResult.put("status", "PROCESSING");
			String strNamePath = "";
			String callback = "";
			String isMAM = "N";

			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				strNamePath = json.getString("path");
				callback = json.getString("callback");
				if(json.has("isMAM")) {
					isMAM = json.getString("isMAM");
				}

			}
			strNamePath = IOUtils.getRealPath(callerObject, strNamePath);
			String fileNameWithExtension = getFileNameFromPath(strNamePath); //파일명

			PLog.d("fileNameWithExtension", "fileNameWithExtension: "+fileNameWithExtension);

			// The name is split at the first dot: "clip.final.mp4" gives base "clip" and extension
			// ".final.mp4". A name without a dot makes substring throw, and the catch reports
			// FAIL.
			int dotIndex = fileNameWithExtension.indexOf(".");
			fileNameWithExtension = CommonLibUtil.getMeidaPath(fileNameWithExtension.substring(0, dotIndex), fileNameWithExtension.substring(dotIndex), "Y"); //앨범 폴더 지정

			File destinationFile = null;

			try {
				// If the copy fails, destinationFile stays null. The scan step below then throws,
				// and the catch reports FAIL with no callback.
				FileIoUtil.copyFile(strNamePath, fileNameWithExtension, "YES");

				destinationFile = new File(fileNameWithExtension);

			} catch (IOException e) {
				e.printStackTrace();

			}

			// 갤러리 저장 가능하도록 처리함.
			if(!TextUtils.isEmpty(isMAM) && !isMAM.equals("N")) {
				File destFile = new File(destinationFile.getPath());
				Uri contentUri = FileUtil.getUri(callerObject.getApplicationContext(), destFile.getAbsolutePath());
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(contentUri);
				callerObject.sendBroadcast(mediaScanIntent);
			}else{
				MediaScanner ms = MediaScanner.newInstance(callerObject);
				ms.mediaScanning(destinationFile.getPath());
			}

			JSONObject jsonCallback = new JSONObject();
			jsonCallback.put( "status", "SUCCESS" );
		    jsonCallback.put( "path", IOUtils.getRelativePathFromFullpath(fileNameWithExtension) );
		    jsonCallback.put( "alias", IOUtils.getSchemeFromFullpath(fileNameWithExtension) );
		    jsonCallback.put( "source", fileNameWithExtension );

			final StringBuffer function = new StringBuffer( "javascript:" ).append( callback ).append( "(" ).append( jsonCallback ).append( ")" );

				callerObject.runOnUiThread( new Runnable() {
				    public void run() {
				        webView.loadUrl( function.toString() );
				    }
				} );

		} catch(Exception e) {
			e.printStackTrace();
			try {
				jsonResult.put("status", "FAIL");
				jsonResult.put("error", "Error message: "  + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return jsonResult.toString();
	}

	/**
	 * 미디어 선택 화면을 호출한다.
	 *
	 * @param paramJSON - <pre>{@code
	 * 			{
	 * 				String path (필수값) - 대상 경로
	 * 				String mode (필수값) - 선택 구분 (SINGLE, MULTI)
	 * 				String mediaType (필수값) - 미디어 타입
	 * 				String callback (필수값) - 콜백 함수
	 * 				String maxCount - 최대 선택 갯수
	 * 				String zoom, column, detail - 없으면 이전 방식으로 처리
	 * 			}
	 * 		}</pre>
	 */
	public String wn2MediaPicker(String paramJSON) {
		// Opens the media picker. Requests lacking zoom, column or detail take the legacy route;
		// the rest go to wn2GetCommonMediaFiles with the full request JSON.
		JSONObject jsonOut = new JSONObject();
		try {
			jsonOut.put("status", "PROCESSING");

			String path = "";
			String mediaType = "";
			String selectedMedia = "";
			String callback = "";
			String maxCount = "0";
			String column = "3";
			String zoom = "N";
			String detail ="N" ;


			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				path = json.getString("path");		// 파일 경로
				mediaType = json.getString("mode");
				selectedMedia = json.getString("mediaType");
				callback = json.getString("callback");
				maxCount = getJsonString(json,"maxCount","0");
				boolean useLegacy = false;
				// The first missing key among zoom, column and detail throws, and that missing key
				// marks the request as legacy. Values read before the throw are then ignored.
				try {
					zoom = json.getString("zoom");
					column = json.getString("column");
					detail = json.getString("detail");
				}catch (Exception e){
					e.printStackTrace();
					PLog.d("NAVITE_INTERFACE", "Old Version.");
					wn2GetCommonMediaFiles_old(mediaType, selectedMedia, maxCount ,callback);
					useLegacy = true;
				}
				if(useLegacy) return jsonOut.toString();
			}

			wn2GetCommonMediaFiles(path, mediaType, selectedMedia, column, zoom, detail, maxCount, callback, paramJSON);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "Media picker is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return jsonOut.toString();
	}
	// 7. 파일 처리 기능
	/**
	 * 마이크를 이용하여 음성을 녹음하는 함수
	 * 
	 * @param paramJSON : { path, filename, overwrite, callback }
	 * 	path : 녹음파일 저장 디렉토리 (ext, media 링크와 asset, /res 영역은 사용 불가)
	 * 	filename : 녹음 파일명
	 * 	overwrite : 중복 처리 여부
	 * 	callback : 호출 함수명
	 */
	///////////////////  2. voiceRecorder Start //////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String wn2MediaRecord( String paramJSON ) {

		// Starts voice recording after refusing assets, ext links, media links and any path
		// containing "/res". The recording result comes back through TakeVoice_Callback.
		JSONObject jsonOut = new JSONObject();
		String status;
		try {
			jsonOut.put("status", "PROCESSING");

			String path;
			String filename;
			String overwrite;
			String callback;

			if (!TextUtils.isEmpty(paramJSON)) {
				JSONObject json = new JSONObject(paramJSON);

				path = json.getString("path");		// 저장 경로
				filename = json.getString("filename");	// 파일 이름
				overwrite = json.getString("overwrite");		// 중복 처리 여부
				callback = json.getString("callback");
			}
			else {
				path = "";
				filename ="";
				overwrite = "Y";
				callback = "";
			}

			//check write
			String checkPath = IOUtils.getRealPath(callerObject, path);
			// Unlike wn2MediaCamera, this check also refuses ext and media links.
			if(!IOUtils.isAssetResource(checkPath) && !IOUtils.isExtLink(path) && !IOUtils.isMediaLink(path) && !path.contains("/res")){
				wn2MediaVoice( path, filename, callback, overwrite );
			}else{
				status = "FAIL";
				jsonOut.put("status", status);
				jsonOut.put("error", "Can't create file or directory in the area!!");
				return jsonOut.toString();
			}


		} catch( Exception e ) {
			try {
				jsonOut.put("status", "FAIL");
				jsonOut.put("error", "Recoding is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return jsonOut.toString();
	}
	/**
	 * Starts recording with the scheme-free path and the overwrite flag in the action parameters.
	 * The storage target is EXTERNAL only for media, media-path or ext links outside /media/voice.
	 */
	public void wn2MediaVoice( String path, String name, String callback, String overwrite ) {
		String voiceName = TextUtils.isEmpty(name)?"sample_1":name;

		Parameters params = new Parameters();
		params.putParam( "path", IOUtils.removeSCHEME(path) );
		params.putParam( "FileName", voiceName );
		params.putParam( "overwrite", overwrite );
		PLog.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + callback);
		callerObject.getParameters().putParam( "TakeVoice_Callback", callback );

		boolean media_link = false;
		if(!TextUtils.isEmpty(path) && !path.startsWith("/media/voice")){
			if( IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path) || IOUtils.isExtLink(path) || path.contains("ext://")) {
				media_link = true;
			}
		}
		if(media_link){
			callerObject.getParameters().putParam( "TARGET_STORAGE", "EXTERNAL" );
		}else {
			callerObject.getParameters().putParam( "TARGET_STORAGE", "INTERNAL" );
		}


		CommonLibHandler.getInstance().getController().actionMoveActivity( 61450, CommonLibUtil.getActionType( null ), callerObject, null, params );
	}
	/**
	 * Reads path, filename and callback, with privacy defaulting to "NO" (external), and calls
	 * wn2TakeVoice. Parse errors are only printed.
	 */
	public void wn2MediaTakeVoice( String paramJSON ) {
		try {
			String path;
			String name;
			String callback;
			String privacy = "NO";
			if(!TextUtils.isEmpty(paramJSON)){
				JSONObject json = new JSONObject(paramJSON);
				if(json.has("privacy")) {
					privacy = json.getString("privacy");
				}
				path = json.getString("path");		// 파일 경로
				name = json.getString("filename");
				callback = json.getString("callback");
			}else {
				path = "";
				name = "";
				callback = "";
			}

			wn2TakeVoice(path,name,callback, privacy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	///////////////////  element list Start //////////////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 1. definition
	public void wn2GetCommonMediaFiles( String path, String mediaDivision, String media,
										String column, String zoom, String detail,String maxCount, String callback, String paramJSON ) {

		// Stores path, detail, zoom, columns, maxCount and the raw request on the activity's
		// Parameters before choosing an action, so the list action can read them.
		PLog.d("NAVITE_INTERFACE", "choiceDivision: "+mediaDivision+", mediaDivision: "+media+ ", maxCount : " +maxCount);
		callerObject.getParameters().putParam( "path", path );
		callerObject.getParameters().putParam( "detailMode", detail );
		callerObject.getParameters().putParam( "zoomMode", zoom );
		callerObject.getParameters().putParam( "columns", column );
		callerObject.getParameters().putParam( "maxCount", maxCount );
		callerObject.getParameters().putParam( "object", paramJSON);

		boolean useLegacy = false;
		// Single VOICE/AUDIO and single ALL go to their own actions and set useLegacy to skip the
		// list action. Every other case, including unmatched modes, opens list action 61446.
		if("SINGLE_CHOICE".equals(mediaDivision.trim()) || "SINGLE".equals(mediaDivision.trim())){ //1개 선택하는 팝업
			if("PHOTO".equals(media.trim())){ // 포토
				//single-image, multi-image, single-video, multi-video, all, voice
				callerObject.getParameters().putParam( "mediaType", "single_image" );
			} else if ("MOVIE".equals(media.trim()) || "VIDEO".equals(media.trim())) { //동영상
				callerObject.getParameters().putParam( "mediaType", "single_video" );
			} else if ("VOICE".equals(media.trim()) || AUDIO.equals(media.trim())){ //녹취
				callerObject.getParameters().putParam( "GetVoice_Callback", callback );
				useLegacy = true;
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61454, CommonLibUtil.getActionType( null ), callerObject, null, null );
			}else if ("ALL".equals(media.trim())) {//전체수집
				callerObject.getParameters().putParam("GetMedia_Callback", callback);
				useLegacy = true;
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61466, CommonLibUtil.getActionType( null ), callerObject, null, null );
			}

		}else if("MULTI_CHOICE".equals(mediaDivision.trim()) || "MULTI".equals(mediaDivision.trim())){ //여러 개 선택하는 팝업
			if("PHOTO".equals(media.trim()) || "ALL".equals(media.trim())){
				callerObject.getParameters().putParam( "mediaType", "multi_image" );
			}else if ("MOVIE".equals(media.trim()) || "VIDEO".equals(media.trim())){ //동영상
				callerObject.getParameters().putParam( "mediaType", "multi_video" );
			}

		}
		// 녹취, 전체수집 단일 선택 외에는 미디어 리스트 화면을 호출한다.
		if(!useLegacy) {
			callerObject.getParameters().putParam("PhotoList_Callback", callback);
			CommonLibHandler.getInstance().getController().actionMoveActivity(61446, CommonLibUtil.getActionType(null), callerObject, null, null);
		}
	}
	/**
	 * The legacy picker routes each single-choice media type to its own action and callback key.
	 * Multi-choice supports only PHOTO or ALL, and only there is maxCount stored.
	 */
	public void wn2GetCommonMediaFiles_old( String mediaDivision, String selectedMedia, String maxCount ,String callback ) {

		PLog.d("NAVITE_INTERFACE", "choiceDivision: "+mediaDivision+", mediaDivision: "+selectedMedia+", maxCount :" + maxCount);

		if("SINGLE_CHOICE".equals(mediaDivision.trim()) || "SINGLE".equals(mediaDivision.trim())){ //1개 선택하는 팝업
			if("PHOTO".equals(selectedMedia.trim())){ // 포토
				//single-image, multi-image, single-video, multi-video, all, voice
				callerObject.getParameters().putParam( "mediaType", "single_image" );
				callerObject.getParameters().putParam( "GetPhoto_Callback", callback );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61444, CommonLibUtil.getActionType( null ), callerObject, null, null );
			} else if ("MOVIE".equals(selectedMedia.trim()) || "VIDEO".equals(selectedMedia.trim())){ //동영상
				callerObject.getParameters().putParam( "mediaType", "single_video" );
				callerObject.getParameters().putParam( "GetMovie_Callback", callback );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61445, CommonLibUtil.getActionType( null ), callerObject, null, null );
			} else if ("VOICE".equals(selectedMedia.trim()) || AUDIO.equals(selectedMedia.trim())){ //녹취
				callerObject.getParameters().putParam( "GetVoice_Callback", callback );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61454, CommonLibUtil.getActionType( null ), callerObject, null, null );
			}else if ("ALL".equals(selectedMedia.trim())) {//전체수집
				callerObject.getParameters().putParam("GetMedia_Callback", callback);
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61466, CommonLibUtil.getActionType( null ), callerObject, null, null );
			}
		}else if("MULTI_CHOICE".equals(mediaDivision.trim()) || "MULTI".equals(mediaDivision.trim())){ //PHOTO 리스트 만 나오는 팝업
			if("PHOTO".equals(selectedMedia.trim()) || "ALL".equals(selectedMedia.trim())){
				callerObject.getParameters().putParam( "mediaType", "multi_image" );
				callerObject.getParameters().putParam( "PhotoList_Callback", callback );
				callerObject.getParameters().putParam( "maxCount", maxCount );
				CommonLibHandler.getInstance().getController().actionMoveActivity( 61446, CommonLibUtil.getActionType( null ), callerObject, null, null );
			}
		}
	}

	////////////////////////////////////////////////////////////////////
	///////////////////////// custom function ///////////////////////////
	/**
	 * url 의 파라미터 값을 인코딩해서 내부 웹브라우저로 연다.
	 * 
	 * @param url : 열고자 하는 url
	 * @param enc : 파라미터 값 인코딩
	 * 
	 */
	public void wnInternalWebBrowserCall( String url, String enc ) {
		Logger.i("url :  " + url + ", encoding : " + enc);
		StringBuffer encodedUrl = new StringBuffer();
		
		try {
			StringTokenizer st1 = new StringTokenizer( url, "?" );
			encodedUrl.append(st1.nextToken());
			encodedUrl.append( "?" );

			if ( st1.hasMoreTokens()) {
				StringTokenizer st2 = new StringTokenizer( st1.nextToken(), "&" );
			     
				StringBuffer param = new StringBuffer();

				while ( st2.hasMoreTokens() ) {
					String key = st2.nextToken();
			
					String p = key.substring( 0, key.indexOf( '=' ) );
					String v = key.substring( key.indexOf( '=' ) + 1 );
					param.append(p);
					param.append("=");
					param.append(URLEncoder.encode( v, enc ));
					param.append("&");
				}				
				if (param.length() > 0) param.deleteCharAt(param.length()-1);
				encodedUrl.append(param);
			} else {
				encodedUrl.deleteCharAt(encodedUrl.length()-1);
			}
		}catch(Exception e) {
			PLog.printTrace(e);
				   
		}
		url = encodedUrl.toString();

		Parameters params = new Parameters();
		params.putParam( "url", url.startsWith("http") ? url : "http://"+url  );
		CommonLibHandler.getInstance().getController().actionMoveActivity( 61452, 0, callerObject, "SLIDE_LEFT", params );
	}

}
