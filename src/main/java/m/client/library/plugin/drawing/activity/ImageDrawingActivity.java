/*
 * Lets the user draw freehand strokes over an image file and then save or discard the result for
 * the calling page. onCreate reads the image path and options from the launching Intent, restores
 * the stored pen color and width, decodes a downsampled copy of the image, applies its EXIF
 * rotation and keeps it in the static mBitmap. The inner MyView paints that bitmap and turns
 * single-finger touches into paths that are committed into mBitmap through a Canvas. Menu items or
 * layout buttons reset the image, rotate it, open the pen settings screen or ask to save it. Every
 * exit reports CBFUNC, CBSTATUS, CBSAVE and CBSAVEIMAGEPATH back through
 * Controller.actionHistoryBack.
 */
package m.client.library.plugin.drawing.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.drawing.ImageSaveManager;
import m.client.library.plugin.drawing.WNInterfaceDrawing;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImageDrawingActivity extends AbstractActivity {

	/**
	 * Angle in degrees used by the spin action, which is clear(true).
	 */
	private final static int ROTATE_VALUE = 90;
	
	/**
	 * The working image that strokes are drawn into and that is saved. It is static, so it is
	 * shared by every instance of this activity and must be released in onDestroy.
	 */
	private static Bitmap mBitmap;
	/**
	 * Stroke paint, built from trans, red, green, blue and width. It is rebuilt by clear and
	 * updated in place by settingsChanged.
	 */
	private Paint mPaint;

	/**
	 * Last accepted stroke point, in bitmap coordinates, which touch_move uses to smooth the path.
	 */
	private float mX, mY;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Pinch factor kept by ScaleListener, clamped to the range 0.7 to 3.0.
	 */
	private float mScaleFactor = 1.f;
	private float mScaleFocusX;
	private float mScaleFocusY;
	

	View view;
	Bitmap _bit;
	/**
	 * Default pen is opaque red with width 10. onCreate replaces these with the values stored
	 * under the IMAGEMEMO_* keys when they exist.
	 */
	int red =  255;
	int green =  0;
	int blue =  0;
	int trans =  255;
	int width =  10;
	/**
	 * These are filled from the launching Intent extras path, doneCB, savePoint, format, privacy,
	 * orientation and userInterfaceType.
	 */
	String path = "";
	String cbFunction = "";
	String savePoint = "";
	String format = "";
	String privacy = "NO";
	String orientation = "PORT";
	String userInterfaceType = "DEFAULT";
	/**
	 * ACTION_MENU_MODE puts the actions in the action bar. BUTTON_MENU_MODE uses the buttons of
	 * the plugin_drawing_drawinglayout layout.
	 */
	int screenMode = PenDrawingActivity.ACTION_MENU_MODE;
	/**
	 * Applied before the EXIF rotation. At 0, rotate scales the decoded bitmap to the target size
	 * instead of turning it.
	 */
	private int currentAngle = 0;
	
	/**
	 * When true, MyView's touches pan and zoom instead of drawing. It starts false.
	 */
	private boolean zoomFlag = false;
	/**
	 * Pixel size of the source file, read only when KEY_USE_IMAGE_RATIO is true.
	 */
	double oriImageWidth = 0;
	double oriImageHeight = 0;
	/**
	 * Set in onCreate when the view must keep the image's aspect ratio at the size nLCD_W by
	 * nLCD_H.
	 */
	boolean mIsFixedLayout = false;

	/**
	 * Creates a fresh MyView and installs it as the content, so a call also discards the previous
	 * view. The view's size, and with it the size of mBitmap, is only set later when layout runs
	 * onSizeChanged.
	 */
	private void setScreenLayout() {
		
		// Layout and view ids are looked up by name at run time, so the app's resources must
		// define plugin_drawing_drawinglayout together with cancel, option, save, spin and
		// main_layout.
		if (screenMode == PenDrawingActivity.BUTTON_MENU_MODE) {
			
			Resources resources = getResources();
			int layoutId = resources
					.getIdentifier("plugin_drawing_drawinglayout", "layout",
							getPackageName());
			int canButtonId = resources.getIdentifier("cancel", "id",
					getPackageName());
			int optionButtonId = resources.getIdentifier("option", "id",
					getPackageName());
			int saveButtonId = resources.getIdentifier("save", "id",
					getPackageName());
			int spinButtonId = resources.getIdentifier("spin", "id",
					getPackageName());
			int viewId = resources.getIdentifier("main_layout", "id",
					getPackageName());
			
			setContentView(layoutId);
			((Button) findViewById(canButtonId)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Cancel reloads the image from the file, which throws away every stroke drawn
					// so far.
					clear(false);
				}
			});

			((Button) findViewById(optionButtonId)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					moveSettingActivity();
				}
			});

			((Button) findViewById(saveButtonId)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Save goes through the same confirmation dialog as the back key.
					onBackPressed();
				}
			});
			
			((Button) findViewById(spinButtonId)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Spin turns the current bitmap, strokes included, by ROTATE_VALUE.
					clear(true);
				}
			});

			view = new MyView(this);
			
			if (mIsFixedLayout) {
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			} else {
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			
			LinearLayout layout = (LinearLayout) findViewById(viewId);

			layout.addView(view);

			Logger.i("### setLayout => view.getHeight():: " + view.getHeight() );

		} else {
			view = new MyView(this);
		
			// In fixed-ratio mode the view is given the exact size computed in onCreate and
			// centered in a vertical LinearLayout, so it is not stretched to fill the window.
			if (mIsFixedLayout) {

				LinearLayout rlayout = new LinearLayout(this);
				rlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				rlayout.setOrientation(LinearLayout.VERTICAL);
				rlayout.setGravity(Gravity.CENTER);
				
				LinearLayout.LayoutParams viewlayoutParam = new LinearLayout.LayoutParams(nLCD_W, nLCD_H);
				viewlayoutParam.gravity = Gravity.CENTER;
				
				rlayout.addView(view, viewlayoutParam);

				setContentView(rlayout);
				
			} else {
				setContentView(view);
			}
		}
	}

	/**
	 * Returns the largest power of two that keeps both halved dimensions above the requested size.
	 * For example, 4000x3000 with a request of 1080x810 has halves 2000 and 1500. Both are larger,
	 * so the value becomes 2. Then 1000 is not above 1080, so 2 is returned and the decode yields
	 * 2000x1500. An image that already fits returns 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {

		int height 	= options.outHeight;
		int width 	= options.outWidth;
		
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Shown when the image cannot be loaded. The dialog cannot be dismissed by touching outside
	 * it, and both the button and a cancel leave the page with CBSTATUS FAIL and an empty image
	 * path.
	 */
	public void cancleAlert() {
		// 페이지 콜백이 이번 호출의 FAIL 을 받도록 다른 종료와 같은 값을 돌려준다
		final Parameters backparam = new Parameters();
		backparam.putParam("CBFUNC", cbFunction);
		backparam.putParam("CBSTATUS", "FAIL");
		backparam.putParam("CBSAVE", savePoint);
		backparam.putParam("CBSAVEIMAGEPATH", "");
		new AlertDialog.Builder(Utils.getTheme(this))
				.setTitle(CommonLibUtil.getResourceString(this, "mp_ok"))	// 확인
				.setMessage(CommonLibUtil.getResourceString(this, "plugin_drawing_cannot_loading", "Image를 정상적으로 읽어오지 못했습니다!"))
				.setPositiveButton(CommonLibUtil.getResourceString(this, "mp_yes"), new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						Controller.getInstance().actionHistoryBack(backparam,"DEFALUT");												
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						Controller.getInstance().actionHistoryBack(backparam,"DEFALUT");
						
					}
				})
				.setCancelable(false)
				.show();
	}

	/**
	 * Rebuilds the view and the paint, then either rotates the current bitmap by 90 degrees (true)
	 * or decodes the file again (false). In both cases the new view's onSizeChanged later scales
	 * mBitmap to the view's size.
	 */
	public void clear(boolean isRotated) {
		if (view != null)
			view = null;
		
		Logger.i("### clear");

		this.setScreenLayout();

		if (mPaint != null)
			mPaint = null;
		
		// The paint is rebuilt from the current fields, so settings chosen in SettingActivity
		// survive a reset.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.argb(trans, red, green, blue));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(width);

		if(isRotated){
			Logger.i("### clear ROTATE_VALUE" + ROTATE_VALUE);
			// Rotation keeps the existing strokes because it works on mBitmap rather than on the
			// file.
			mBitmap = rotate(mBitmap, ROTATE_VALUE, nLCD_W, nLCD_H);
		} else{
			Logger.i("### clear else");
			// The file is read again at the same target size that onCreate used.
			_bit = decodeSampledBitmapFromFile(path, nLCD_W, nLCD_H);
			
			try {
				ExifInterface exif = new ExifInterface(path);
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				int exifDegree = exifOrientationToDegrees(exifOrientation);
				
				// rotate recycles its source whenever it returns a new bitmap, so _bit must not be
				// used after this call. That is why it is set to null below.
				mBitmap = rotate(_bit, currentAngle, nLCD_W, nLCD_H);
				mBitmap = rotate(mBitmap, exifDegree, nLCD_W, nLCD_H);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An IOException from ExifInterface is only printed, and in that case mBitmap keeps
			// its previous value.
			_bit = null;
		}
	}

	/**
	 * Decodes in two passes. The first pass reads only the bounds, and the second decodes with the
	 * power-of-two inSampleSize, so the full-size image is never held in memory. The result can
	 * still be larger than the requested size, up to just under twice it in each dimension.
	 */
	public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		/*
		 * Check the dimensions of bitmap without load it in the memory.
		 * Just decode the bounds.
		 */
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate the scale size.
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode the bitmap with inSampleSize set and return.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Passes the current pen values to SettingActivity as strings. The activity class is looked up
	 * by name through ClassManager.
	 */
	public void moveSettingActivity() {
		Intent intent = new Intent(this, ClassManager.getClass(this.getApplicationContext(), "SettingActivity"));

		intent.putExtra("RED", "" + red);
		intent.putExtra("GREEN", "" + green);
		intent.putExtra("BLUE", "" + blue);
		intent.putExtra("TRANS", "" + trans);
		intent.putExtra("LINE_WIDTH", "" + width);

		this.startActivityForResult(intent, WNInterfaceDrawing.ACTY_SETTINGS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {

			try {
				String strParam = CommonLibHandler.getInstance().getBackParameter();

				Parameters param = new Parameters(strParam);

				// A missing or non-numeric value throws, and the empty catch ends the update at
				// that point. Fields that were already parsed keep their new values but are
				// neither saved nor applied to the paint.
				this.red = Integer.parseInt(((String) param.getParam("RED")));
				this.green = Integer.parseInt(((String) param.getParam("GREEN")));
				this.blue = Integer.parseInt(((String) param.getParam("BLUE")));
				this.trans = Integer.parseInt(((String) param.getParam("TRANS")));
				this.width = Integer.parseInt(((String) param.getParam("LINE_WIDTH")));
				
				
				// Saving under the IMAGEMEMO_* keys lets onCreate restore the same pen the next
				// time the activity is opened.
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_RED", ""+red, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_GREEN", ""+green, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_BLUE", ""+blue, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_TRANS", ""+trans, this);
				CommonLibUtil.setUserConfigInfomation("IMAGEMEMO_WIDTH", ""+width, this);	

				settingsChanged();

			} catch (Exception e) {
			
			}
			
		}
	}

	/**
	 * Asks whether to save. Save writes mBitmap in a background ImageSaveManager task and reports
	 * SUCCESS or FAIL, and cancel returns CBSTATUS CANCEL with an empty path.
	 */
	@Override
	public void onBackPressed() {
		
		String msg = CommonLibUtil.getResourceString(this, "plugin_drawing_confirm_save", "저장 하시겠습니까?");
		
		new AlertDialog.Builder(Utils.getTheme(this))
				.setTitle(CommonLibUtil.getResourceString(this, "mp_notice"))		//알림
				.setMessage(msg)
				.setPositiveButton(CommonLibUtil.getResourceString(ImageDrawingActivity.this, "save_label"), new DialogInterface.OnClickListener() {		// 저장
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						String titleMsg = CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_saving", "저장중..");
						String loadMsg = CommonLibUtil.getResourceString(ImageDrawingActivity.this, "plugin_drawing_saving_image", "이미지를 저장중입니다.");
						final ProgressDialog progressDialog = ProgressDialog.show(
								ImageDrawingActivity.this,
								titleMsg,
								loadMsg);
						// backparam is final because the save callback fills it in later, after
						// the task finishes.
						final Parameters backparam = new Parameters();
						backparam.putParam("CBFUNC", cbFunction);

						// The default target is Pictures/<app name>/sign/, or sign_nomedia/ when
						// privacy is YES.
						String signFolder = "sign";
						if (privacy.equals("YES")) {
							signFolder = "sign_nomedia";
						}

						String path = Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES).getPath()
								+ "/"
								+ CommonLibHandler.getInstance().g_strAppName
								+ "/" + signFolder + "/";

						try {
							// APPOUTSIDE and APPINSIDE move the file to the app's external or
							// internal files directory under /sign/. In those cases the
							// sign_nomedia name is not used. Any other savePoint keeps the
							// Pictures folder.
							if (savePoint.equals("APPOUTSIDE")) {
								path = CommonLibHandler.getInstance().getExternalFilesDir(
										getApplicationContext()) + "/sign/";

							} else if (savePoint.equals("APPINSIDE")) {
								path = CommonLibHandler.getInstance().getInternalFileDir(
										getApplicationContext()) + "/sign/";

							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						// mkdirs creates any missing parent folders. Its result is ignored, so a
						// folder that cannot be created only shows up as a save failure.
						File nomediaFolder = new File(path);
						nomediaFolder.mkdirs();
						
						// An empty .nomedia file in the folder tells Android's media scanner to
						// skip it, which keeps the saved images out of gallery apps.
						if (privacy.equals("YES")) {
							File nomediaFile = new File(path + ".nomedia");

							if (!nomediaFile.exists()){
								try {
									nomediaFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						
						ImageSaveManager.ImageSaveCallBack delegate = new ImageSaveManager.ImageSaveCallBack() {
							
							@Override
							public void onSuccess(String path) {
								progressDialog.dismiss();

								// An empty path from the save task is reported as FAIL even though
								// onSuccess was called.
								if(path.length() > 0 ) {
									backparam.putParam("CBSTATUS", "SUCCESS");
									backparam.putParam("CBSAVE",savePoint);
									backparam.putParam("CBSAVEIMAGEPATH", path);
								} else {
									backparam.putParam("CBSTATUS", "FAIL");
									backparam.putParam("CBSAVE",savePoint);
									backparam.putParam("CBSAVEIMAGEPATH", path);
								}

								Controller.getInstance().actionHistoryBack(backparam,"DEFAULT");
							}

							@Override
							public void onFail(String status, Exception e) {
								progressDialog.dismiss();

								backparam.putParam("CBSTATUS", "FAIL");
								backparam.putParam("CBSAVE",savePoint);
								backparam.putParam("CBSAVEIMAGEPATH", "");

								Controller.getInstance().actionHistoryBack(backparam,"DEFAULT");

							}
						};
						
						 // The task receives the bitmap object itself, so mBitmap must stay valid
						 // until the callback runs.
						 ImageSaveManager task = new ImageSaveManager(ImageDrawingActivity.this, path, mBitmap, format, delegate);
						 task.start( );						
					}
				})
				
				.setNegativeButton(CommonLibUtil.getResourceString(this, "cancel_label"), new DialogInterface.OnClickListener() {	// 취소
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Parameters resParam = new Parameters();
						resParam.putParam("CBFUNC", cbFunction);
						resParam.putParam("CBSTATUS", "CANCEL");
						resParam.putParam("CBSAVE",savePoint);
						resParam.putParam("CBSAVEIMAGEPATH", "");
						
						Controller.getInstance().actionHistoryBack(resParam,"DEFAULT");
					}
				}).show();
	}

	/**
	 * Sets up the whole screen in order: screen-capture flag, Intent options, action bar, stored
	 * pen, orientation, optional fixed ratio, layout, then the bitmap. Any Exception or
	 * OutOfMemoryError inside the main try ends in cancleAlert.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A FLAG_SEURE value of true blocks screenshots and false clears the flag. An empty or
		// different value leaves the window as it is, and any error here is ignored.
		try {
			
			//화면 캡쳐 방지
			String flagSecure = CommonLibUtil.getVariableFromStorage("FLAG_SEURE", this); 
			
			if (!TextUtils.isEmpty(flagSecure)) {
				if (flagSecure.toLowerCase().equals("true")) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
				} else if (flagSecure.toLowerCase().equals("false")) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
				}
			}
		} catch (Exception e) {
		
		}
		
		Intent intent = this.getIntent();

		this.path = intent.getStringExtra("path");

		Logger.i("### onCreate path:: " + this.path); 
		
		this.cbFunction = intent.getStringExtra("doneCB");
		this.savePoint = intent.getStringExtra("savePoint");
		this.format = intent.getStringExtra("format");
		this.privacy = intent.getStringExtra("privacy");		
		this.orientation = intent.getStringExtra("orientation");
		this.userInterfaceType = intent.getStringExtra("userInterfaceType");
		
		// Any userInterfaceType other than DEFAULT selects the button layout.
		this.screenMode = this.userInterfaceType.equals("DEFAULT") ? PenDrawingActivity.ACTION_MENU_MODE : PenDrawingActivity.BUTTON_MENU_MODE;
		
		if (screenMode == PenDrawingActivity.ACTION_MENU_MODE) {
			ActionBar actionBar = getActionBar();
			actionBar.show();
		}		
		
		try {
			
			String tempColor = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_RED", this);
			if (tempColor != null && tempColor.length() > 0) {
				red = Integer.parseInt(tempColor);
			} 
			
			tempColor = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_GREEN", this); 
			if (tempColor != null && tempColor.length() > 0) {
				green = Integer.parseInt(tempColor);
			} 
			
			tempColor = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_BLUE", this);
			if (tempColor != null && tempColor.length() > 0) {
				blue = Integer.parseInt(tempColor);
			} 
			
			tempColor = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_TRANS", this);
			if (tempColor != null && tempColor.length() > 0) {
				trans = Integer.parseInt(tempColor);
			} 
			
			String tmpWidth = CommonLibUtil.getUserConfigInfomation("IMAGEMEMO_WIDTH", this);
			if (tmpWidth != null && tmpWidth.length() > 0) {			
				width = Integer.parseInt(tmpWidth);
			} 
			
			// The orientation is set before the layout is built, so the view is created for the
			// requested orientation.
			CommonLibUtil.setOrientation(this, this.orientation);

			// When KEY_USE_IMAGE_RATIO parses as true, only the image bounds are read and nLCD_W
			// and nLCD_H are shrunk or grown to keep the image's proportions.
			String strFixedRatio = CommonLibUtil.getVariableFromStorage("KEY_USE_IMAGE_RATIO", this);
			
			if (!TextUtils.isEmpty(strFixedRatio)) {
				if (Boolean.valueOf(strFixedRatio)) {
					mIsFixedLayout = true;
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);
					oriImageWidth = options.outWidth;
					oriImageHeight = options.outHeight;
					
					// Scales the image to the screen while keeping its aspect ratio. Example:
					// 800x600 on 1080x1920 gives ratios 1.35 and 3.2, so the smaller 1.35 gives
					// 1080x810. When both ratios are below 1, the smaller one is used too. For
					// example, 4000x3000 gives 0.27 and 0.64, which makes 1080x810.
					double nWRatio = (double)nLCD_W / oriImageWidth;
					double nHRatio = (double)nLCD_H / oriImageHeight;
					
					double nVRatio = 0;
					
					if (nWRatio < 1 && nHRatio < 1) {		//전체화면일 때 Image를 보여줌.
						nVRatio = Math.min(nWRatio, nHRatio);
					} else {
						nVRatio = Math.min(nWRatio, nHRatio);
					}

					// The fitted size is truncated to whole pixels and replaces nLCD_W and nLCD_H,
					// which later decoding, rotation and onSizeChanged all use.
					nLCD_H = (int) (oriImageHeight * nVRatio);
					nLCD_W = (int) (oriImageWidth * nVRatio);
				}
			}
			
			// The layout is built before mBitmap exists. This works because MyView only touches
			// mBitmap once layout calls onSizeChanged, which happens after onCreate returns.
			this.setScreenLayout();

			// A null result from decoding reaches rotate, which returns it unchanged. MyView would
			// then fail on a null mBitmap.
			_bit = decodeSampledBitmapFromFile(path, nLCD_W, nLCD_H);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);
			mPaint.setColor(Color.argb(trans, red, green, blue));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(width);

			if (mScaleDetector != null)
				mScaleDetector = null;

			// The gesture detector's listener updates mScaleFactor and the focus point through
			// ScaleListener.
			mScaleDetector = new ScaleGestureDetector(getApplicationContext(),new ScaleListener());

			if (mBitmap != null)
				mBitmap = null;

			mBitmap = Bitmap.createBitmap(nLCD_W, nLCD_H, Bitmap.Config.ARGB_8888);
		
			// EXIF orientation is read from the original file because the decoded bitmap is not
			// turned automatically. For example, ORIENTATION_ROTATE_90 gives 90 degrees.
			ExifInterface exif = new ExifInterface(path);
			int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int exifDegree = exifOrientationToDegrees(exifOrientation);
			
			// The first call, at angle 0, scales the decoded image to nLCD_W by nLCD_H. The second
			// call turns it by the EXIF angle. A 90 or 270 degree turn swaps width and height.
			mBitmap = rotate(_bit, currentAngle, nLCD_W, nLCD_H);
			mBitmap = rotate(mBitmap, exifDegree, nLCD_W, nLCD_H);

		} catch(java.lang.OutOfMemoryError e) {
			e.printStackTrace();
			
			// cancleAlert is called for both caught error kinds, so the page always receives a
			// FAIL result when loading does not complete.
			cancleAlert();
		} catch (Exception e) {
			e.printStackTrace();
			cancleAlert();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// These ids match the ones added in onCreateOptionsMenu: 1 cancel, 2 edit, 3 save, 4 spin.
		switch (item.getItemId()) {

			case 1:
				clear(false);
				break;

			case 2:
				moveSettingActivity();
				break;

			case 3:
				onBackPressed();
				break;

			case 4:
				clear(true);
				break;

		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true; 
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		boolean result = super.onCreateOptionsMenu(menu);
		// The four text items are only added in action-bar mode. Button mode gets the superclass
		// menu.
		if (screenMode == PenDrawingActivity.ACTION_MENU_MODE) {

			MenuItem cancel = menu.add(0, 1, 0, CommonLibUtil.getResourceString(
					ImageDrawingActivity.this, "cancel_label", "취소"));
			MenuItem edit = menu.add(0, 2, 0, CommonLibUtil.getResourceString(
					ImageDrawingActivity.this, "plugin_drawing_edit", "편집"));
			MenuItem save = menu.add(0, 3, 0, CommonLibUtil.getResourceString(
					ImageDrawingActivity.this, "save_label", "저장"));
			MenuItem spin = menu.add(0, 4, 0, CommonLibUtil.getResourceString(
					ImageDrawingActivity.this, "spin_label", "회전"));
			
			cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			save.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			spin.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		// mBitmap is static, so it is recycled and cleared here so that the next instance does not
		// see a recycled bitmap.
		super.onDestroy();

		if (_bit != null) {
			_bit.recycle();
			_bit = null;
		}

		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		System.gc();
	}

	/**
	 * Returns src turned by degrees around its center. With 0 degrees it returns src scaled to
	 * width by height instead. The width and height are ignored for a non-zero angle. A null src
	 * is returned as null.
	 */
	public Bitmap rotate(Bitmap src, int degrees, int width, int height) {
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("degrees => ").append(degrees);
		PLog.i("rotate", stringBuilder.toString());
		
		if (degrees != 0 && src != null) {

			Matrix matrix = new Matrix();
			// Rotating about the center keeps the picture centered. createBitmap enlarges the
			// result to the rotated bounds, so a 90 degree turn of 1080x810 gives 810x1080.
			matrix.setRotate(degrees, (float) src.getWidth() / 2,(float) src.getHeight() / 2);

			try {

				Bitmap converted = Bitmap.createBitmap(src, 0, 0,
						src.getWidth(), src.getHeight(), matrix, true);
				// src is recycled only when a new bitmap came back, so a caller must switch to the
				// returned value. On OutOfMemoryError the original src is returned untouched.
				if (src != converted) {
					src.recycle();
					src = converted;
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		} else if (degrees == 0 && src != null) {
			try {

				// Filtered scaling to the exact target size, which does not keep the aspect ratio
				// when the target's proportions differ.
				Bitmap sizedBitmap = Bitmap.createScaledBitmap(src, width,
						height, true);

				if (src != sizedBitmap) {
					src.recycle();
					src = sizedBitmap;
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}

		return src;
	}

	/**
	 * Applies the color and width to the existing paint. It affects strokes drawn after the change
	 * and the path still being drawn, but not strokes already committed to mBitmap.
	 */
	public void settingsChanged() {
		mPaint.setColor(Color.argb(trans, red, green, blue));
		mPaint.setStrokeWidth(width);
	}
	
	/**
	 * Multiplies the running factor by each gesture step and clamps it. For example, 2.5 times 1.5
	 * gives 3.75, which is clamped to 3.0.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			mScaleFactor *= detector.getScaleFactor();
			
			mScaleFocusX = detector.getFocusX();
			mScaleFocusY = detector.getFocusY();
			
			mScaleFactor = Math.max(0.7f, Math.min(mScaleFactor, 3.0f));
			return true;
		}
	}

	/**
	 * The drawing surface. onSizeChanged fits mBitmap to the view and wraps it in mCanvas, touches
	 * build mPath, and touch_up paints the path into mBitmap through mCanvas.
	 */
	public class MyView extends ImageView {

		/**
		 * Pan and zoom state: NONE, DRAG or ZOOM. It is only used when zoomFlag is true.
		 */
		int mode = 0;
		/**
		 * posX1 and posY1 are the last anchor touch and the pivot onDraw scales around. posX2 and
		 * posY2 are the latest move position.
		 */
		int posX1 = 0, posX2 = 0, posY1 = 0, posY2 = 0;
		float oldDist = 1f;
		float newDist = 1f;
		/**
		 * Display zoom applied in onDraw. Each zoom step changes it by 0.05 within the range 0.7
		 * to 3.0.
		 */
		float bitmapScale = 1f;

		static final int NONE = 0; 		// 초기 상태 
		static final int DRAG = 1; 		// 드래그 
		static final int ZOOM = 2; 		// 줌 
		
		/**
		 * Canvas that writes directly into mBitmap. It is replaced every time onSizeChanged swaps
		 * the bitmap.
		 */
		private Canvas mCanvas;
		private Path mPath;
		private Paint mBitmapPaint;
		/**
		 * Moves shorter than this many pixels on both axes are ignored, which reduces jitter and
		 * the number of path segments.
		 */
		private static final float TOUCH_TOLERANCE = 4;
		private float X, Y; // 이미지의 처음 View 좌표
		private float offsetX, offsetY; // 이미지의 처음 View 와 X, Y 좌표 차이
		private float Width, Height; // 이미지의 처음 상태 Width, Height

		public MyView(Context c) {

			super(c);
			
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		}

		/**
		 * Straight-line distance between the first two pointers. It needs at least two pointers in
		 * the event.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}

		/**
		 * Adds a quadratic curve whose control point is the last point and whose end is the
		 * midpoint to the new point. For example, going from (10,10) to (20,30) curves to (15,20).
		 * This smooths the line while staying half a step behind the finger.
		 */
		private void touch_move(float Xpos, float Ypos) {
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("### touch_move => x : ").append(Xpos).append(" , y : ").append(Ypos);
			 
			Logger.i(stringBuilder.toString());
			
			float dx = Math.abs(Xpos - mX);
			float dy = Math.abs(Ypos - mY);
			
			stringBuilder = new StringBuilder();
			stringBuilder.append("touch_move => dx : ").append(dx).append(" , dy : ").append(dy);
			 
			Logger.i(stringBuilder.toString());
			
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				mPath.quadTo(mX, mY, (Xpos + mX) / 2, (Ypos + mY) / 2);
				mX = Xpos;
				mY = Ypos;
			}
		}

		/**
		 * Starts a new path at the touch point. Any uncommitted path from before is dropped.
		 */
		private void touch_start(float Xpos, float Ypos) {
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("### touch_start => x : ").append(Xpos).append(" , y : ").append(Ypos);
			 
			Logger.i(stringBuilder.toString());
			
			mPath.reset();
			mPath.moveTo(Xpos, Ypos);
			mX = Xpos;
			mY = Ypos;
		}

		/**
		 * Finishes the path at the last accepted point and paints it into mBitmap. The path is
		 * then reset so that onDraw does not draw it a second time over the committed copy.
		 */
		private void touch_up() {
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("### touch_up => mX : ").append(mX).append(" , mY : ").append(mY);
			 
			Logger.i(stringBuilder.toString());
			
			mPath.lineTo(mX, mY);

			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);

			// kill this so we don't double draw
			mPath.reset();
		}

		/**
		 * Draws a white background, the bitmap and then the path in progress, all scaled by
		 * bitmapScale around posX1 and posY1. save and restore keep the scale from carrying over
		 * into later draws.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("### onDraw  => mScaleFocusX : ").append(mScaleFocusX).append(" , mScaleFocusY : ").append(mScaleFocusY);
			 
			Logger.i(stringBuilder.toString());
			canvas.save();
			
			newDist = Math.max(0.7f, Math.min(newDist, 3.0f));
			canvas.scale(bitmapScale, bitmapScale, posX1, posY1);
			canvas.drawColor(Color.WHITE); 						// 배경화면 

			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
			canvas.restore();
		}
		
		/**
		 * Fits mBitmap to the view whenever the view's size changes. In fixed-ratio mode it uses
		 * nLCD_W by nLCD_H instead, so the saved image keeps the fitted proportions. It assumes
		 * mBitmap is not null at this point.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			
			 StringBuilder stringBuilder = new StringBuilder();
			 stringBuilder.append("### onSizeChanged => ");
			 stringBuilder.append("w : ").append(w).append(" , ");
			 stringBuilder.append("h : ").append(h).append(" , ");
			 stringBuilder.append("oldw : ").append(oldw).append(h).append(" , ");
			 stringBuilder.append("oldh : ").append(oldh);
			 Logger.i(stringBuilder.toString());
			  
			if (mIsFixedLayout) {
				w = nLCD_W;
				h = nLCD_H;
			}		
			
			Bitmap bmp = Bitmap.createScaledBitmap(mBitmap, w, h, true);
			
			// The old bitmap is recycled only when scaling produced a new object. When they are
			// the same, recycling would destroy the bitmap still in use.
			if (mBitmap != bmp) {
				mBitmap.recycle();
				mBitmap = null;
				mBitmap = bmp;
			}

			if (mCanvas != null)
				mCanvas = null;

			// The canvas must wrap the new bitmap, or committed strokes would go into the recycled
			// one.
			mCanvas = new Canvas(mBitmap);
			super.onSizeChanged(w, h, oldw, oldh);

			 
		}
		
		/**
		 * Scales source to fit inside maxWidth by maxHeight, fitting by width for landscape and by
		 * height otherwise, and never enlarges it. For example, 2000x1000 with a limit of
		 * 1080x1920 becomes 1080x540. An image that already fits keeps its own size.
		 */
		public Bitmap resizeBitmapImage(Bitmap source, int maxWidth, int maxHeight) {
			int originalWidth = source.getWidth();
			int originalHeight = source.getHeight();
			int resizedWidth = maxWidth;
			int resizedHeight = maxHeight;

			if (originalWidth > originalHeight) {
				if (maxWidth < originalWidth) {
					int scaledHeight = (int) (originalHeight * ((float) maxWidth / originalWidth));

					if (scaledHeight <= maxHeight) {
						resizedHeight = scaledHeight;
					}
				} else {
					resizedWidth = originalWidth;
					resizedHeight = originalHeight;
				}
			} else if (maxHeight < originalHeight) {
				int scaledWidth = (int) (originalWidth * ((float) maxHeight / originalHeight));

				if (scaledWidth <= maxWidth) {
					resizedWidth = scaledWidth;
				}
			} else {
				resizedWidth = originalWidth;
				resizedHeight = originalHeight;
			}

			return Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight, true);
		}
		
		/**
		 * Always consumes the event. With zoomFlag true it pans and zooms. Otherwise a single
		 * pointer draws and two or more pointers do nothing.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			if(zoomFlag)
			{
				float scale;
				// ACTION_MASK removes the pointer index from the action, so POINTER_DOWN and
				// POINTER_UP are matched whichever finger causes them.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {

					case MotionEvent.ACTION_DOWN: // 첫번째 손가락 터치(드래그 용)
						posX1 = (int) event.getX();
						posY1 = (int) event.getY();
						offsetX = posX1 - X;
						offsetY = posY1 - Y;
						PLog.d("zoom", "mode=DRAG");
						mode = DRAG;
					break;
	
					case MotionEvent.ACTION_POINTER_DOWN:// 두번째 손가락 터치(손가락 2개 터치 인식용)
		
						// 두손가락 터치 
						mode = ZOOM;
						
						// Both distances start from the same value, so zoom only begins after the
						// fingers move more than 20 pixels apart or together.
						newDist = spacing(event);
						oldDist = spacing(event);
						
						PLog.d("zoom", "newDist=" + newDist);
						PLog.d("zoom", "oldDist=" + oldDist);
						PLog.d("zoom", "mode=ZOOM");
					break;
	
					case MotionEvent.ACTION_MOVE:
						// The finger must move more than 20 pixels from the anchor before the
						// anchor, which is also onDraw's pivot, is moved.
						if (mode == DRAG) { // 드래그 중
							X = posX2 - offsetX;
							Y = posY2 - offsetY;
							posX2 = (int) event.getX();
							posY2 = (int) event.getY();
		
							if (Math.abs(posX2 - posX1) > 20 
									|| Math.abs(posY2 - posY1) > 20) {// 손가락 터치 인식
								
								
								posX1 = posX2;
								posY1 = posY2;
								PLog.d("drag", "mode=DRAG  X=> " + X + ", Y=> " + Y);
								
								PLog.d("drag", "mode=DRAG");
							}
		
							invalidate();
		
						} else if (mode == ZOOM) { // 줌 중
							newDist = spacing(event);
		
							// Each zoom step needs a change of more than 20 pixels. oldDist is
							// then reset, so a long pinch advances in steps of 0.05.
							if (newDist - oldDist > 20) { // zoom in
								
								scale = (float) Math.sqrt((newDist - oldDist)* (newDist - oldDist)/ (Height * Height + Width * Width));
								Y -= Height* scale / 2f;
								X -= Width * scale / 2f;
		
								Height = (1 + scale) * Height;
								Width = (1 + scale) * Width;
								
								PLog.d("drag", "zoom in  X=> " + X + ", Y=> " + Y);
		
								oldDist = newDist;
								bitmapScale += .05;
								
								 if (bitmapScale > 3.f) {
									 bitmapScale = 3.f;
								 }
							} else if (oldDist - newDist > 20) { // zoom out
								
								scale = (float) Math.sqrt((newDist - oldDist)* (newDist - oldDist)/ (Height * Height + Width * Width));
								Y += Height* scale / 2f;
								X += Width * scale / 2f;
								
								Height = (1 - scale) * Height;
								Width = (1 - scale) * Width;
		
								PLog.d("drag", "zoom out  X=> " + X + ", Y=> " + Y);
		
								oldDist = newDist;
								bitmapScale-= .05;
								
								//critical point
								if(bitmapScale < .7f)
									bitmapScale = .7f;
							}
		
							invalidate();
						}
					break;
	
					case MotionEvent.ACTION_UP: // 드래그로 이미지 이동
						// Lifting any finger ends the gesture. A new ACTION_DOWN or POINTER_DOWN
						// is needed to resume.
						mode = NONE;
					break;
	
					case MotionEvent.ACTION_POINTER_UP: // 두손가락 터치해제
						mode = NONE;
					break;
				}
		
				return true;
				
			} else {
				// Multi-touch is capped at 2 because every count above one is handled the same
				// way, by ignoring it.
				int touchCount = event.getPointerCount();
				if(touchCount > 2)
					touchCount = 2;

				switch (touchCount) 
				{
				case 1:
	
					float Xpos = event.getX();
					float Ypos = event.getY();
					
					// Maps the view point into bitmap coordinates using the inverse of mCanvas's
					// scale and translation. For example, with scale 2 and translation 10, a touch
					// at x=110 becomes 110/2 - 10/2 = 50.
					Matrix matrix = mCanvas.getMatrix();
					float[] values = new float[9];
					matrix.getValues(values);
		
					// offset due to scaling
					Xpos = (Xpos / values[Matrix.MSCALE_X] - values[Matrix.MTRANS_X] / values[Matrix.MSCALE_X]);
					// mCanvas must already exist, which means onSizeChanged has run, before any
					// single-finger touch arrives.
					Ypos = (Ypos / values[Matrix.MSCALE_Y] - values[Matrix.MTRANS_Y] / values[Matrix.MSCALE_Y]);
		
					StringBuilder stringBuilder = new StringBuilder();
					stringBuilder.append("### onTouchEvent => ");
					stringBuilder.append(Xpos).append(", ").append(Ypos);
					stringBuilder.append(", ").append(mScaleFocusX).append(", ").append(mScaleFocusY);
					stringBuilder.append(", ").append(mScaleFactor);
			
					Logger.i(stringBuilder.toString());
				
					int action = event.getAction();
					// The raw action is compared here, which is correct for one pointer. Other
					// actions such as ACTION_CANCEL leave the path as it is.
					switch (action) {
					case MotionEvent.ACTION_DOWN:
							touch_start(Xpos, Ypos);
							invalidate();
						break;
					case MotionEvent.ACTION_MOVE:
						touch_move(Xpos, Ypos);
						invalidate();
					break;
					case MotionEvent.ACTION_UP:
						touch_up();
						invalidate();
					break;
					}
					break;
						
				// Two or more fingers are ignored, so a second finger neither draws nor commits
				// the current path.
				case 2: // 핀치줌
						break;
				}				
				
				return true;
			}			
		}
	}

	/**
	 * Only the three plain rotation tags are mapped. Normal, flipped, transposed, missing or
	 * unknown values give 0, which leaves the image unturned.
	 */
	public int exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * This activity makes no network requests and has no restore, capture or terminate handling,
	 * so these callbacks required by AbstractActivity are left empty.
	 */
	@Override
	public void onRestoreActivity(Parameters loadParameter) {

	}

	@Override
	public void responseData(int urlid, String trcd, String resultdata,
			String connInfo, NetReqOptions task) {

	}

	@Override
	public void requestData(String aUrl, String aTransId,
			DataHandler aDataHandler, NetReqOptions task) {

	}

	@Override
	public void handlingError(String strTranCode, String sErrCd,
			String sErrMsg, String sServiceName, NetReqOptions task) {

	}

	@Override
	public void onFinishedCaptureView() {

	}

	@Override
	public void onApplicationWillTerminate() {

	}

}
