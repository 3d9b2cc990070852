/*
 * Draws a scan-window overlay: each onDraw derives a centered rectangle from the canvas size and
 * the two scale factors, dims everything outside it and, if enabled, draws a green horizontal
 * guide line. The rectangle is kept in protect and returned by getRect, so it is null until the
 * first draw; setScale and setUseGuideLine only set fields the next onDraw reads.
 */
package m.client.library.plugin.qr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {

	protected float mScaleW = 1.0f;
	protected float mScaleH = 1.0f;
	protected Paint mLine_Paint;
	protected Rect protect;
	protected boolean mGuideLine = false;
	protected int oriW = 0;
	protected int oriH = 0;
	protected float oldmScaleW = 1.0f;
	protected float oldmScaleH = 1.0f;

	public ClipView(Context context) {
		super(context);

		mLine_Paint = new Paint();

		mLine_Paint.setColor(Color.GREEN);
		mLine_Paint.setStrokeWidth(10);
	}
	
	public Rect getRect() {
		return protect;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		// Each inset factor is 2 - 1.2 * scale; at scale 1.0 it is 0.8, so a 1000-wide canvas gets
		// left = (1000/4) * 0.8 = 200 and a window from 200 to 800.
		float oSW = mScaleW * 1.2f;
		float oSH = mScaleH * 1.2f;
		oSW = 2.0f - oSW;
		if(oSW == 0) oSW = 2;
		oSH = 2.0f - oSH;
		if(oSH == 0) oSH = 2;
		
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		
		// w / 4 is integer division before the factor applies.
		int left = (int) ((w / 4) * oSW);
		int top = (int) ((h / 4) * oSH);
		
		if(mGuideLine) {
			// The guide line sits at half the canvas height and spans only the window's width.
			int mh = h / 2;

			canvas.drawLine(left, mh,
					w - left, mh, mLine_Paint);
		}
		if(protect == null) protect = new Rect(left, top, w - left, h - top);

		// Rebuild the clip rect when the canvas size or the scale differs from the stored values.
		if(oriW != w || oriH != h || oldmScaleW != mScaleW || oldmScaleH != mScaleH) {
			protect = new Rect(left, top, w - left, h - top);
		}

		// Dim everything outside the clip rect.
		canvas.clipRect(protect, Region.Op.DIFFERENCE);

		// Alpha 136 of 255 makes the dimming roughly half opaque.
		int color = Color.argb(136, 0, 0, 0);
		canvas.drawColor(color);
	}

	public void setScale(float scaleW, float scaleH) {
		mScaleW = scaleW;
		mScaleH = scaleH;
	}
	
	public void setUseGuideLine(boolean use) {
		mGuideLine = use;
	}

	public ClipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mLine_Paint = new Paint();

		mLine_Paint.setColor(Color.GREEN);
		mLine_Paint.setStrokeWidth(10);
	}

	public ClipView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mLine_Paint = new Paint();

		mLine_Paint.setColor(Color.GREEN);
		mLine_Paint.setStrokeWidth(10);
	}
}
