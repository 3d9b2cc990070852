package m.client.library.addon.media.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 이미지와 자르기 틀을 보여주는 뷰 (CropImageActivity).
 * 틀 안을 끌면 옮기고, 모서리를 끌면 크기를 바꾼다. 틀은 처음에 이미지 가운데 80% 이다.
 * 틀은 이미지 픽셀 좌표로 가지고 있다.
 */
public class CropView extends View {
	private static final int NONE = 0;
	private static final int MOVE = 1;
	private static final int LEFT_TOP = 2;
	private static final int RIGHT_TOP = 3;
	private static final int LEFT_BOTTOM = 4;
	private static final int RIGHT_BOTTOM = 5;

	private Bitmap mBitmap = null;
	/** 자르기 틀 (이미지 픽셀 좌표) */
	private final RectF mCrop = new RectF();
	/** 화면에 그린 이미지 위치 (뷰 좌표) */
	private final RectF mImageRect = new RectF();
	private float mScale = 1f;

	private int mMode = NONE;
	private float mLastX = 0f;
	private float mLastY = 0f;

	private final float mHandle;
	private final Paint mDim = new Paint();
	private final Paint mFrame = new Paint();

	public CropView(Context context) {
		this(context, null);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mHandle = 24 * density;
		mDim.setColor(0x99000000);
		mFrame.setColor(Color.WHITE);
		mFrame.setStyle(Paint.Style.STROKE);
		mFrame.setStrokeWidth(2 * density);
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		mCrop.set(w * 0.1f, h * 0.1f, w * 0.9f, h * 0.9f);
		layoutImage();
		invalidate();
	}

	/** 자르기 틀 (이미지 픽셀 좌표) */
	public Rect getCropRect() {
		Rect rect = new Rect();
		mCrop.round(rect);
		rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		return rect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		layoutImage();
	}

	/** 이미지를 뷰 가운데에 비율을 유지해 맞춘다 */
	private void layoutImage() {
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		mScale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		float w = mBitmap.getWidth() * mScale;
		float h = mBitmap.getHeight() * mScale;
		mImageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		canvas.drawBitmap(mBitmap, null, mImageRect, null);

		RectF frame = toView(mCrop);
		// 틀 바깥은 어둡게
		canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, frame.top, mDim);
		canvas.drawRect(mImageRect.left, frame.bottom, mImageRect.right, mImageRect.bottom, mDim);
		canvas.drawRect(mImageRect.left, frame.top, frame.left, frame.bottom, mDim);
		canvas.drawRect(frame.right, frame.top, mImageRect.right, frame.bottom, mDim);
		canvas.drawRect(frame, mFrame);
		float r = mHandle / 4;
		canvas.drawCircle(frame.left, frame.top, r, mFrame);
		canvas.drawCircle(frame.right, frame.top, r, mFrame);
		canvas.drawCircle(frame.left, frame.bottom, r, mFrame);
		canvas.drawCircle(frame.right, frame.bottom, r, mFrame);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mMode = hitTest(x, y);
			mLastX = x;
			mLastY = y;
			return mMode != NONE;
		case MotionEvent.ACTION_MOVE:
			if (mMode != NONE) {
				drag((x - mLastX) / mScale, (y - mLastY) / mScale);
				mLastX = x;
				mLastY = y;
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			return true;
		default:
			return true;
		}
	}

	private int hitTest(float x, float y) {
		RectF frame = toView(mCrop);
		if (near(x, y, frame.left, frame.top)) {
			return LEFT_TOP;
		} else if (near(x, y, frame.right, frame.top)) {
			return RIGHT_TOP;
		} else if (near(x, y, frame.left, frame.bottom)) {
			return LEFT_BOTTOM;
		} else if (near(x, y, frame.right, frame.bottom)) {
			return RIGHT_BOTTOM;
		} else if (frame.contains(x, y)) {
			return MOVE;
		}
		return NONE;
	}

	private boolean near(float x, float y, float px, float py) {
		return Math.abs(x - px) <= mHandle && Math.abs(y - py) <= mHandle;
	}

	/** dx, dy : 이미지 픽셀 단위 */
	private void drag(float dx, float dy) {
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		// 틀의 최소 크기 : 화면에서 손잡이 두 개 크기
		float min = Math.min(2 * mHandle / mScale, Math.min(w, h));
		if (mMode == MOVE) {
			dx = Math.max(-mCrop.left, Math.min(w - mCrop.right, dx));
			dy = Math.max(-mCrop.top, Math.min(h - mCrop.bottom, dy));
			mCrop.offset(dx, dy);
			return;
		}
		if (mMode == LEFT_TOP || mMode == LEFT_BOTTOM) {
			mCrop.left = Math.max(0, Math.min(mCrop.right - min, mCrop.left + dx));
		} else {
			mCrop.right = Math.min(w, Math.max(mCrop.left + min, mCrop.right + dx));
		}
		if (mMode == LEFT_TOP || mMode == RIGHT_TOP) {
			mCrop.top = Math.max(0, Math.min(mCrop.bottom - min, mCrop.top + dy));
		} else {
			mCrop.bottom = Math.min(h, Math.max(mCrop.top + min, mCrop.bottom + dy));
		}
	}

	private RectF toView(RectF r) {
		return new RectF(mImageRect.left + r.left * mScale, mImageRect.top + r.top * mScale,
				mImageRect.left + r.right * mScale, mImageRect.top + r.bottom * mScale);
	}
}
