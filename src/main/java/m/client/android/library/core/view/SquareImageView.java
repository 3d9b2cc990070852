/*
 * An ImageView that is measured square, with its height forced to its measured width, and that
 * keeps a checked flag for Checkable; toggle flips the flag through setChecked.
 */
package m.client.android.library.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class SquareImageView extends ImageView implements Checkable {
	private boolean mChecked = false;

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public SquareImageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent measures first, and the width it settles on is reused as the height, so a
		// 120-pixel width gives a 120 by 120 view.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width, Width 폭만큼 정사각형
		this.setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

	@Override
	public void setChecked(boolean checked) {
		if (mChecked == checked) {
			return;
		}

		mChecked = checked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
