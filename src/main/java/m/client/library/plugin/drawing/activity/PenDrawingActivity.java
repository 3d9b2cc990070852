/*
 * Runs a full-screen signature pad. onCreate reads the callback name, save location, image format,
 * orientation and interface type from the launching intent. setScreenLayout then mounts a MyView,
 * either alone or inside a button layout. MyView turns single-finger touches into a Path, previews
 * it while the finger moves and, on lift, paints it onto the static mBitmap that outlives each
 * view. Pen colour and width live in activity fields mirrored into mPaint, and the settings screen
 * returns new values through CommonLibHandler's back parameter. Saving goes through the back-press
 * confirmation dialog, which hands mBitmap to ImageSaveManager and reports the outcome with
 * Controller.actionHistoryBack.
 */
package m.client.library.plugin.drawing.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.drawing.ImageSaveManager;
import m.client.library.plugin.drawing.WNInterfaceDrawing;

/**
 * openAPI 중 penDrawing을 실행하는 Activity 클래스
 */
@SuppressLint("HandlerLeak") public class PenDrawingActivity extends AbstractActivity {
	/**
	 * Values compared against screenMode. Action-menu mode puts cancel, edit and save in the
	 * options menu, while button mode loads a layout with on-screen buttons instead.
	 */
	public static int ACTION_MENU_MODE = 0;
	public static int BUTTON_MENU_MODE = 1;

	String CLASS_TAG = "PenSignImage";

	/**
	 * Static, so the drawing survives replacement of MyView. setClear and onDestroy set it to null
	 * so that the next sizing pass starts from a blank white bitmap.
	 */
	private static Bitmap mBitmap;
	private ScaleGestureDetector mScaleDetector;

	/** 확대 비율*/
	private float mScaleFactor = 1.f;
	/** 확대 포커스 X좌표*/
	private float mScaleFocusX = 0.f;
	/** 확대 포커스 Y좌표*/
	private float mScaleFocusY = 0.f;
	private float mFocusX = 0.f;
	private float mFocusY = 0.f;

	private Paint mPaint;
	private float mX, mY;
	private float moveX, moveY;
	
	View view;

	/**
	 * Pen state starts as opaque black (alpha 255) with a stroke width of 10. These values are
	 * passed to the settings screen as strings and rebuilt into mPaint by clear, onCreate and
	 * settingsChanged.
	 */
	int red = 0, green = 0, blue = 0, trans = 255, width = 10;

	String cbFunction = "", savePoint = "", format = "";
	String privacy = "NO", orientation = "PORT";
	String userInterfaceType = "DEFAULT";
	/**
	 * Chosen in onCreate from userInterfaceType: "DEFAULT" gives ACTION_MENU_MODE and any other
	 * value gives BUTTON_MENU_MODE.
	 */
	int screenMode = ACTION_MENU_MODE;
	
	/**
	 * Drawing surface. The stroke in progress is kept in mPath and shown by onDraw, and touch_up
	 * commits it through mCanvas into mBitmap, so the bitmap holds only finished strokes.
	 */
	public class MyView extends ImageView
	{
		private static final float MAXP = 0.75f;
		private static final float MINP = 0.25f;

		private Canvas  			mCanvas;
		private Path               mPath = new Path();
		private Paint               mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		public MyView(Context c)
		{
			super(c);
		}

		/**
		 * Minimum movement, in pixels, before touch_move adds a segment, so that smaller jitters
		 * are dropped.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		/**
		 * Maps the touch point into bitmap space with the canvas matrix, where values[0] and
		 * values[4] are the scales and values[2] and values[5] the translations, so x = tx/sx -
		 * transX/sx. With scale 2 and translation 10, tx = 50 gives 25 - 5 = 20. With the identity
		 * matrix the point is unchanged.
		 */
		private void touch_move(float tx, float ty) {
			
			Matrix mm = mCanvas.getMatrix();
			
			float values[] = new float[9];
			mm.getValues(values);

			float x = tx/values[0];
			float y = ty/values[4];
			x -= (values[2]/values[0]);
			y -= (values[5]/values[4]);
			
			PLog.i(CLASS_TAG, "### touch_move => x : "+tx+" , y : "+ty);
			
			// Compares the raw touch point against the last stored point, and a segment is added
			// only when either axis moves by 4 or more.
			float dx = Math.abs(tx - mX);
			float dy = Math.abs(ty - mY);

			PLog.i(CLASS_TAG, "touch_move => dx : "+dx+" , dy : "+dy);

			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// Curves toward the midpoint between the previous and new points, using the
				// previous point as control, which smooths the stroke. For example, going from
				// (0,0) to (10,0) the segment ends at (5,0) and mX becomes 10.
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
		}
		
		/**
		 * Starts a new stroke at the converted touch point, discarding any uncommitted path, and
		 * stores that point as the anchor for touch_move.
		 */
		private void touch_start(float tx, float ty) {
			
			Matrix mm = mCanvas.getMatrix();
			
			float values[] = new float[9];
			mm.getValues(values);
			
			float x = tx/values[0];
			float y = ty/values[4];
			x -= (values[2]/values[0]);
			y -= (values[5]/values[4]);
			
			PLog.i(CLASS_TAG, "### touch_start => x : "+tx+" , y : "+ty);
			
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}
		
		/**
		 * Closes the stroke to the last stored point and paints it permanently into mBitmap with
		 * the current mPaint. The reset that follows keeps onDraw from drawing the same stroke a
		 * second time over the bitmap.
		 */
		private void touch_up() {
			
			PLog.i(CLASS_TAG, "### touch_up => mX : "+mX+" , mY : "+mY);

			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
		}
		
		/**
		 * Paints a white background, then the committed bitmap, then the live path. All of this
		 * sits inside a save/restore pair so that the scale around (mScaleFocusX, mScaleFocusY)
		 * does not leak into later drawing.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			
			PLog.i(CLASS_TAG, "### onDraw  => mScaleFocusX : "+ mScaleFocusX+" , mScaleFocusY : "+ mScaleFocusY);
			
			canvas.save();

			canvas.scale(mScaleFactor, mScaleFactor, mScaleFocusX, mScaleFocusY);
			canvas.drawColor(0xFFFFFFFF);
			
			canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
			
			if (mPath != null)
			{
				canvas.drawPath(mPath, mPaint);
			}
			
			canvas.restore();
		}
		
		/**
		 * The first sizing creates a white ARGB_8888 bitmap of the view's size. Later sizings
		 * stretch the existing drawing to the new size, so a rotation keeps the signature but
		 * distorts it when the aspect ratio changes.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			PLog.i(CLASS_TAG, "### onSizeChanged => w : "+w+" , h : "+h+" , oldw : "+oldw+h+" , oldh : "+oldh);
			
			if (mBitmap == null)
			{
				mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				mCanvas = new Canvas(mBitmap);
				
				mCanvas.drawColor(0xFFFFFFFF);
				super.onSizeChanged(w, h, oldw, oldh);
			}
			else
			{
				Bitmap scaledBit =  Bitmap.createScaledBitmap(mBitmap, w, h, true);
				
				// createScaledBitmap can return the source itself when the size is unchanged, so
				// the old bitmap is recycled only when a new one was made.
				if (mBitmap != scaledBit)
				{
					mBitmap.recycle();
					mBitmap = null;
					
					mBitmap = scaledBit;
				}
				
				if (mCanvas != null)
				{
					mCanvas = null;
				}
				
				// The canvas must be rebuilt because the old one still targets the replaced
				// bitmap. Without this, touch_up would draw into a recycled bitmap.
				mCanvas = new Canvas(mBitmap);
					
				super.onSizeChanged(w, h, oldw, oldh);
			}
		}
		
		/**
		 * Clamps the pointer count at 2 and draws only for single-pointer events. Events with two
		 * or more fingers are consumed by returning true but change nothing.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// 두 손가락 이상인 경우 무시
			int pointerCount = event.getPointerCount();
			if (pointerCount > 2)
				pointerCount = 2;
			
			if (pointerCount < 2)
			{
				float x = event.getX();
				float y = event.getY();
				
				PLog.i(CLASS_TAG, "### onTouchEvent => " + x + ", " + y + ", " + mScaleFocusX + ", " + mScaleFocusY + ", " + mScaleFactor);
				
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touch_start(x, y);
						invalidate();
						
						break;
						
					case MotionEvent.ACTION_MOVE:
						touch_move(x, y);
						invalidate();
						
						break;
						
					case MotionEvent.ACTION_UP:
						touch_up();
						invalidate();
						
						break;
				}
			}
			
			return true;
		}
		
		/**
		 * Replaces the path and bitmap paint and nulls the shared mBitmap. clear calls this right
		 * after creating a new view, so that view's first onSizeChanged allocates a fresh blank
		 * bitmap instead of rescaling the old drawing.
		 */
		public void setClear()
		{
			if (mPaint != null)
			{
				mPath = null;
			}
			
			if (mBitmapPaint != null)
				mBitmapPaint = null;

			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
			mBitmap = null;
		}
	}
	
	private void setScreenLayout()
	{
		// Layout and view ids are looked up by name at run time. getIdentifier returns 0 for a
		// name that does not exist, so the layout must supply cancel, option, save and
		// main_layout.
		if (screenMode == BUTTON_MENU_MODE )
		{
			Resources res = getResources();
			int resLayout = res.getIdentifier("plugin_drawing_penlayout", "layout", getPackageName());
			int cancelId = res.getIdentifier("cancel", "id", getPackageName());
			int optionId = res.getIdentifier("option", "id", getPackageName());
			int saveId = res.getIdentifier("save", "id", getPackageName());
			int mainId = res.getIdentifier("main_layout", "id", getPackageName());
			
			setContentView(resLayout);
			
			Button cancelBtn = (Button)findViewById(cancelId);
			// Cancel clears the drawing, option opens the settings screen, and save goes through
			// the same confirmation dialog as the back key.
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clear();
				}
			});
			
			Button optionBtn = (Button)findViewById(optionId);
			optionBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveSettingActivity();
				}
			});
			
			Button saveBtn = (Button)findViewById(saveId);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			// A new MyView is created on every call, so clear replaces the whole view rather than
			// erasing the old one.
			view = new MyView(this);
			
			LinearLayout mainLayout = (LinearLayout)findViewById(mainId);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mainLayout.addView(view);
			
			Logger.i("### setLayout => view.getHeight():: "+view.getHeight());
		}
		else
		{
			view = new MyView(this);
			setContentView(view);
		}
	}

	/**
	 * 서명 객체(배경 이미지) 초기화
	 */
	public void clear()
	{
		// Rebuilds the screen with a new MyView, recreates mPaint from the current colour and
		// width, and then clears the shared bitmap. Pen settings chosen earlier are kept.
		PLog.i(CLASS_TAG, "### clear");
		
		setScreenLayout();

		if (mPaint != null)
			mPaint = null;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.argb(trans, red, green, blue));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(width);

		if (view != null)
		{
			((MyView)view).setClear();
		}
	}

	/**
	 * Setting Activity 이동
	 */
	public void moveSettingActivity()
	{
		// Sends the current pen values as string extras. The result comes back to onActivityResult
		// under request code ACTY_SETTINGS.
		Intent intent = new Intent(this, ClassManager.getClass(this.getApplicationContext(), "SettingActivity"));
		
		intent.putExtra("RED", ""+red);
		intent.putExtra("GREEN", ""+green);
		intent.putExtra("BLUE", ""+blue);
		intent.putExtra("TRANS", ""+trans);
		intent.putExtra("LINE_WIDTH", ""+width);

		startActivityForResult(intent, WNInterfaceDrawing.ACTY_SETTINGS);
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, not requestCode, and the new values are read from
		// CommonLibHandler's back parameter rather than from data. If a value is missing or not a
		// number, the catch stops parsing at that point: fields parsed before it keep their new
		// values and settingsChanged is not called.
		switch(resultCode)
		{
		case RESULT_OK:
			try
			{
				String backParam = CommonLibHandler.getInstance().getBackParameter();
				Parameters parameter = new Parameters(backParam);

				red = Integer.parseInt((String)parameter.getParam("RED"));
				green = Integer.parseInt((String)parameter.getParam("GREEN"));
				blue = Integer.parseInt((String)parameter.getParam("BLUE"));
				trans = Integer.parseInt((String)parameter.getParam("TRANS"));
				width = Integer.parseInt((String)parameter.getParam("LINE_WIDTH"));

				settingsChanged();
			}
			catch(Exception e)
			{
				// empty
			}
			break;
		default:
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed()
	{
		// The back key, the save menu item and the save button all end here. Confirming writes
		// mBitmap to disk and returns to the caller, while cancelling returns CBSTATUS "CANCEL"
		// with an empty image path.
		String msgConfirm = CommonLibUtil.getResourceString(this, "plugin_drawing_confirm_save", "저장 하시겠습니까?");
		String msgYes = CommonLibUtil.getResourceString(this, "save_label", "저장");
		String msgNo = CommonLibUtil.getResourceString(this, "cancel_label", "취소");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(CommonLibUtil.getResourceString(this, "mp_notice"))
		.setMessage(msgConfirm)
		.setPositiveButton(msgYes,new DialogInterface.OnClickListener(){
			/** {@inheritDoc} */
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				final ProgressDialog progress = ProgressDialog.show(PenDrawingActivity.this, 
						CommonLibUtil.getResourceString(PenDrawingActivity.this, "plugin_drawing_saving", "저장중.."), 
						CommonLibUtil.getResourceString(PenDrawingActivity.this, "plugin_drawing_saving_image", "이미지를 저장중 입니다."));
				final Parameters param = new Parameters();
				param.putParam("CBFUNC", cbFunction);

				// The default target is a sign folder under the public Pictures directory and the
				// app name, and "APPOUTSIDE" and "APPINSIDE" switch it to the app's external or
				// internal files directory. If savePoint is null, equals throws and the catch
				// leaves the default path in place.
				String sdCardPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() 
						+ File.separator + CommonLibHandler.getInstance().g_strAppName + File.separator + "sign" + File.separator;
				
				try
				{
					if (savePoint.equals("APPOUTSIDE"))
					{
						sdCardPath = CommonLibHandler.getInstance().getExternalFilesDir(getApplicationContext())
								+ File.separator + "sign" + File.separator;
					}
					else if (savePoint.equals("APPINSIDE"))
					{
						sdCardPath = CommonLibHandler.getInstance().getInternalFileDir(getApplicationContext()) 
								+ File.separator + "sign" + File.separator;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				File f = new File(sdCardPath);
				// The mkdirs result is ignored, and an already existing directory leaves the path
				// usable.
				f.mkdirs();

				ImageSaveManager.ImageSaveCallBack callback = new ImageSaveManager.ImageSaveCallBack() {
					public void onFail(String errorcode, Exception e)
					{
						progress.dismiss();
						param.putParam("CBSTATUS", "FAIL");
						param.putParam("CBSAVE", savePoint);
						param.putParam("CBSAVEIMAGEPATH", "");
						Controller.getInstance().actionHistoryBack(param, "DEFAULT");						
					}

					public void onSuccess(String imagePath)
					{
						progress.dismiss();
						// A success with an empty path is reported as "FAIL", so CBSTATUS alone
						// tells the caller the outcome.
						if(imagePath.length() > 0)
						{
							param.putParam("CBSTATUS", "SUCCESS");
							param.putParam("CBSAVE", savePoint);	
							param.putParam("CBSAVEIMAGEPATH", imagePath);						
						}
						else
						{
							param.putParam("CBSTATUS", "FAIL");
							param.putParam("CBSAVE", savePoint);	
							param.putParam("CBSAVEIMAGEPATH", imagePath);						
						}
						Controller.getInstance().actionHistoryBack(param, "DEFAULT");
					}
				};

				// The progress dialog stays up until one of the two callbacks dismisses it.
				new ImageSaveManager(PenDrawingActivity.this, sdCardPath, mBitmap, format, callback).start();
			}
		})
		.setNegativeButton(msgNo, new DialogInterface.OnClickListener(){
			/** {@inheritDoc} */
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				Parameters param = new Parameters();
				param.putParam("CBFUNC", cbFunction);
				param.putParam("CBSTATUS", "CANCEL");
				param.putParam("CBSAVE", savePoint);
				param.putParam("CBSAVEIMAGEPATH", "");
				Controller.getInstance().actionHistoryBack(param, "DEFAULT");
			}
		})
		.show();
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Reads the stored "FLAG_SEURE" value, ignoring case. "true" adds FLAG_SECURE to block
			// screenshots of the window and "false" clears it. Any other value, an empty value or
			// an exception leaves the window flags unchanged.
			String flagSecure = CommonLibUtil.getVariableFromStorage("FLAG_SEURE", this);
			if (!TextUtils.isEmpty(flagSecure))
			{
				if(flagSecure.toLowerCase().equals("true"))
				{
					this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
				}
				else if(flagSecure.toLowerCase().equals("false"))
				{
					this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
				}
			}
		}
		catch(Exception e)
		{
			// empty
		}

		Intent intent = getIntent();
		cbFunction = intent.getStringExtra("doneCB");
		savePoint = intent.getStringExtra("savePoint");
		format = intent.getStringExtra("format");
		privacy = intent.getStringExtra("privacy");
		orientation = intent.getStringExtra("orientation");
		userInterfaceType = intent.getStringExtra("userInterfaceType");
		// "DEFAULT" selects the options-menu controls, and any other value selects the on-screen
		// buttons.
		screenMode = userInterfaceType.equals("DEFAULT") ? ACTION_MENU_MODE : BUTTON_MENU_MODE; 

		PLog.i(CLASS_TAG, "### onCreate");
		
		// The view is built before mPaint exists. This works because drawing happens only after
		// onCreate returns, by which time mPaint is set.
		setScreenLayout();
		
		if (mPaint != null)
			mPaint = null;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.argb(trans, red, green, blue));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(width);
		
		CommonLibUtil.setOrientation(this, orientation);
	}

	/** {@inheritDoc} */
	@TargetApi(11)
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds cancel, edit and save as overflow items with ids 1, 2 and 3, matching the switch in
		// onOptionsItemSelected. In button mode no items are added and the superclass result is
		// returned.
		boolean result = super.onCreateOptionsMenu(menu);

		if ( screenMode == ACTION_MENU_MODE )
		{
			MenuItem add0 = menu.add(0, 1, 0, CommonLibUtil.getResourceString(this, "cancel_label", "취소"));
			MenuItem add1 = menu.add(0, 2, 0, CommonLibUtil.getResourceString(this, "plugin_drawing_edit", "편집"));
			MenuItem add2 = menu.add(0, 3, 0, CommonLibUtil.getResourceString(this, "save_label", "저장"));

			add0.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			add1.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			add2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			result = true;
		}
		
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		// Clearing the static bitmap keeps the next instance of this screen from starting with
		// this drawing.
		mBitmap = null;
		
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Ids 1 to 3 come from onCreateOptionsMenu. Every item, known or not, is reported as
		// handled.
		switch(item.getItemId())
		{
		case 1:
			clear();
			break;
		case 2:
			moveSettingActivity();
			break;
		case 3:
			onBackPressed();
			break;
		default:
			break;
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returns true whatever the superclass decides, so the menu is always allowed to show.
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/** 펜 색상과 굵기 설정을 적용한다.*/
	public void settingsChanged()
	{
		// Updates the shared paint in place. Strokes already committed to mBitmap keep their old
		// colour, while the live path and later strokes use the new colour and width.
		mPaint.setColor(Color.argb(trans, red, green, blue));
		mPaint.setStrokeWidth(width);
	}

	/** {@inheritDoc} */	
	public void handlingError(String agent, String trCode, String errorCode, String errorMsg, NetReqOptions netReqOptions) {
		//empty
	}

	/** {@inheritDoc} */
	public void onApplicationWillTerminate() {
		//empty
	}

	/** {@inheritDoc} */
	public void onFinishedCaptureView() {
		//empty		
	}

	/** {@inheritDoc} */
	public void onRestoreActivity(Parameters params) {
		//empty
	}

	/** {@inheritDoc} */
	public void requestData(String trCode, String callbackName, DataHandler dhandler, NetReqOptions netReqOptions) {
		//empty
	}

	/** {@inheritDoc} */
	public void responseData(int nDataType, String trCode, String callbackName, String data, NetReqOptions netReqOptions) {
		//empty
	}
}
