/*
 * Video view whose measured size follows one of three display modes. ORIGINAL leaves sizing to
 * VideoView, KEEP_ASPECT_RATIO fits the view to the video dimensions given through
 * changeVideoSize, and FULL_SCREEN sizes it from the space the parent offers. onMeasure overwrites
 * the stored full-screen size with the latest measure spec sizes. changeVideoSize and
 * setDisplayMode fix the surface buffer size and request a new layout.
 */
package m.client.library.addon.media;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import m.client.android.library.core.utils.PLog;

public class CustomVideoView extends VideoView {
    public enum DisplayMode {ORIGINAL, KEEP_ASPECT_RATIO, FULL_SCREEN};
    /**
     * Mode used until setDisplayMode is called.
     */
    private DisplayMode displayMode = DisplayMode.KEEP_ASPECT_RATIO;
    /**
     * Filled from display metrics only by the three-argument constructor; otherwise 0 until the
     * first onMeasure in a fitting mode.
     */
    private int mFullScreenWidth;
    private int mFullScreenHeight;
    /**
     * 0 until changeVideoSize is called; while either is 0, KEEP_ASPECT_RATIO keeps the default
     * sizes unchanged.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mFullScreenWidth = dm.widthPixels;
        mFullScreenHeight = dm.heightPixels;
    }

    /**
     * Change the video size.
     *
     * @param width  the width.
     * @param height the height.
     */
    public void changeVideoSize(int width, int height) {
        // Fixes the surface buffer size; the view's own size still comes from onMeasure, which keeps
        // this ratio in KEEP_ASPECT_RATIO mode.
        mVideoWidth = width;
        mVideoHeight = height;
        getHolder().setFixedSize(width, height);
        requestLayout();
        invalidate();
    }

    /**
     * Measures the view according to the display mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PLog.d("View", "media player onMeasure");
        if (displayMode == DisplayMode.ORIGINAL) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (displayMode == DisplayMode.KEEP_ASPECT_RATIO) {
            mFullScreenWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            mFullScreenHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // getDefaultSize returns the spec size for AT_MOST and EXACTLY, and the video size
            // only for UNSPECIFIED.
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // for compatibility, we adjust size based on aspect ratio
                if (mVideoWidth * height > width * mVideoHeight) {
                    // The video is wider than the space, so width is kept and height shrinks: a
                    // 1920x1080 video in a 1080x1920 space gets height 1080*1080/1920 = 607.
                    height = width * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * height < width * mVideoHeight) {
                    // The video is taller than the space, so height is kept and width shrinks to
                    // match the video ratio.
                    width = height * mVideoWidth / mVideoHeight;
                } else {
                    // When the ratios are equal, the view takes the full spec width and the full
                    // spec height.
                    width = (int) Math.ceil((float) mFullScreenWidth);
                    height = (int) Math.ceil((float) mFullScreenWidth / 1.77777778f);
                    height = mFullScreenHeight;
                }
            }
            setMeasuredDimension(width, height);
        } else if (displayMode == DisplayMode.FULL_SCREEN) {
            mFullScreenWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            mFullScreenHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // Both sizes come from the spec itself, so the ratios compared below come out equal
            // and the last branch is taken.
            int width = getDefaultSize(mFullScreenWidth, widthMeasureSpec);
            int height = getDefaultSize(mFullScreenHeight, heightMeasureSpec);
            if (mFullScreenWidth > 0 && mFullScreenHeight > 0) {
                // for compatibility, we adjust size based on aspect ratio
                if (mFullScreenWidth * height > width * mFullScreenHeight) {
                    height = width * mFullScreenHeight / mFullScreenWidth;
                } else if (mFullScreenWidth * height < width * mFullScreenHeight) {
                    width = height * mFullScreenWidth / mFullScreenHeight;
                } else {
                    width = (int) Math.ceil((float) mFullScreenWidth);
                    // Height is the width plus 200, capped at the spec height: a 1080x1920 spec
                    // gives 1080x1280, and a 1080x800 spec gives 1080x800.
                    height = (int) Math.ceil((float) mFullScreenWidth + 200.f);
                    if (height > mFullScreenHeight) {
                        height = mFullScreenHeight;
                    }
                }
            }
            setMeasuredDimension(width, height);
        }
    }

    /**
     * Set the display options
     *
     * @param displayMode DisplayMode.ORIGINAL,
     *                    DisplayMode.KEEP_ASPECT_RATIO, DisplayMode.FULL_SCREEN
     */
    public void setDisplayMode(final DisplayMode displayMode) {
        // Setting the current mode again does nothing; a change fixes the surface buffer at the
        // last stored full-screen size.
        if (!this.displayMode.equals(displayMode)) {
            this.displayMode = displayMode;
            getHolder().setFixedSize(mFullScreenWidth, mFullScreenHeight);
            requestLayout();
            invalidate();
        }
    }
}
