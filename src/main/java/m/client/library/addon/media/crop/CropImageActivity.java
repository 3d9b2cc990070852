package m.client.library.addon.media.crop;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이미지 자르기 화면 (WNInterfaceMedia.wn2MediaCrop, requestCode 61468).
 * 요청 JSON 문자열은 extra "req-json-object" 로 온다 :
 * path (필수, 원본 이미지 : 스킴 경로 가능), callback (필수), destination (선택, 결과 경로 : 없으면 원본 옆 "<이름>_crop.<확장자>").
 * 결과는 확장자가 png 이면 PNG, 그 외는 JPEG 로 저장한다.
 * 결과 : extra "callback" 과 "result"(콜백에 넘길 JSON : {status SUCCESS, path, alias, source, fullpath} 또는 {status FAIL, error}),
 * 호출 화면(MainActivity.onActivityResult)이 callback(result) 로 전달한다.
 */
public class CropImageActivity extends Activity {
	private static final String TAG = "CropImageActivity";

	private String mCallback = null;
	private String mDestination = null;
	private Bitmap mBitmap = null;
	private CropView mCropView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String request = getIntent().getStringExtra("req-json-object");
		PLog.i(TAG, "req-json-object [" + request + "]");

		String source;
		try {
			JSONObject json = new JSONObject(request);
			mCallback = json.getString("callback");
			source = IOUtils.getRealPath(this, json.optString("path"));
			String destination = json.optString("destination");
			mDestination = TextUtils.isEmpty(destination) ? null : IOUtils.getRealPath(this, destination);
		} catch (Exception e) {
			// 콜백을 알 수 없으면 응답하지 않는다
			PLog.e(TAG, "bad request : " + e.toString());
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		mBitmap = loadImage(source);
		if (mBitmap == null) {
			finishWithFail("파일을 찾을 수 없습니다.");
			return;
		}
		if (mDestination == null) {
			int dot = source.lastIndexOf('.');
			mDestination = (dot > source.lastIndexOf('/')) ? source.substring(0, dot) + "_crop" + source.substring(dot) : source + "_crop.jpg";
		}

		Resources rs = getResources();
		setContentView(rs.getIdentifier("addon_media_crop", "layout", getPackageName()));
		mCropView = (CropView) findViewById(rs.getIdentifier("crop", "id", getPackageName()));
		mCropView.setBitmap(mBitmap);
		findViewById(rs.getIdentifier("ok", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(rs.getIdentifier("cancel", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithFail("cancel.");
			}
		});
	}

	@Override
	public void onBackPressed() {
		finishWithFail("cancel.");
	}

	/** 원본을 EXIF 방향대로 세워서 읽는다. 읽을 수 없으면 null */
	private static Bitmap loadImage(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		int degree = (bitmap == null) ? 0 : Utils.getImageExifOrientation(path);
		if (degree != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	private void save() {
		Rect rect = mCropView.getCropRect();
		Bitmap cropped = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(), rect.height());
		boolean png = mDestination.toLowerCase().endsWith(".png");
		try {
			File dest = new File(mDestination);
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			FileOutputStream out = new FileOutputStream(dest);
			try {
				cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
			PLog.i(TAG, "cropped " + rect + " to [" + mDestination + "]");

			JSONObject result = new JSONObject();
			result.put("status", "SUCCESS");
			result.put("path", IOUtils.getRelativePathFromFullpath(mDestination));
			result.put("alias", IOUtils.getSchemeFromFullpath(mDestination));
			result.put("source", mDestination);
			result.put("fullpath", mDestination);
			finishWith(RESULT_OK, result);
		} catch (Exception e) {
			PLog.e(TAG, "save [" + mDestination + "] : " + e.toString());
			finishWithFail("이미지를 저장중 오류가 발생하였습니다.");
		}
	}

	private void finishWithFail(String error) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", "FAIL");
			result.put("error", error);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		finishWith(RESULT_CANCELED, result);
	}

	private void finishWith(int resultCode, JSONObject result) {
		Intent data = new Intent();
		data.putExtra("callback", mCallback);
		data.putExtra("result", result.toString());
		setResult(resultCode, data);
		finish();
	}
}
