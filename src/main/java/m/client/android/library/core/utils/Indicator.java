/*
 * A full-screen overlay that shows a centered, spinning ProgressBar while it is up. show() adds a
 * new bar built from the shared mProgressLayoutParams and makes the overlay visible. dismiss()
 * removes every child and hides the overlay again. The isShow flag turns a repeated show() or
 * dismiss() into a no-op, so the overlay never holds two bars at once. setSize edits the same
 * LayoutParams object that show() hands to each new bar.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class Indicator extends RelativeLayout {

    /**
     * Set by show() and cleared by dismiss(); it keeps a second show() from adding another bar.
     */
    private boolean isShow = false;
    private Context mContext = null;
    private LayoutParams mProgressLayoutParams = null;
    
    public Indicator(Context context) {
        super(context);
        initLayout(context);
        // Only an Indicator made in code adds itself to the window; an inflated one goes to its parent.
        ((Activity)mContext).getWindow().addContentView(this, getLayoutParams());
    }
    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }
    public Indicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }
    
    private void initLayout(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        mContext = (Activity)context;
        // A default size of 100 by 100 pixels; setSize replaces both values.
        mProgressLayoutParams = new LayoutParams(100, 100);
        mProgressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        
        // The overlay starts hidden and only appears on show().
        setVisibility(GONE);
    }

    public void dismiss() {
        if ( isShow ) {
            // Removes the ProgressBar that show() added, so the next show() has to build a fresh
            // one.
            removeAllViewsInLayout();
            invalidate();
            setVisibility(GONE);
            
            isShow = false;
        }
    }
    
    /**
     * Acts on the current background drawable, so a background must be set first, for example
     * through setBackgroundColor; the alpha runs from 0 (clear) to 255 (opaque).
     */
    public void setAlpha(int alpha) {
        getBackground().setAlpha(alpha);
    }
    
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }
    
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
    }
    
    public void setSize(int width, int height) {
        mProgressLayoutParams.height = height;
        mProgressLayoutParams.width = width;
    }
    
    public void show() {
        if ( !isShow ) {
            // A new bar is created on each show() because dismiss() discards the old one.
            ProgressBar progressBar = new ProgressBar(mContext);
            progressBar.setLayoutParams(mProgressLayoutParams);
            addView(progressBar);
            
            setVisibility(VISIBLE);
            
            isShow = true;
        }
    }
}
