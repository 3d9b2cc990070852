/*
 * Stand-in for androidx.viewbinding.ViewBindings.findChildViewById (the view binding runtime; it is served from
 * Google's Android repository only, not from Maven Central). Like it, it looks for the id among the root's
 * descendants (not the root itself) and gives null when no child has it.
 */
package binding;

import android.view.View;
import android.view.ViewGroup;

public final class ViewFinder {

	private ViewFinder() {
	}

	public static View findChildView(View rootView, int id) {
		if (!(rootView instanceof ViewGroup)) {
			return null;
		}
		ViewGroup rootViewGroup = (ViewGroup) rootView;
		for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
			View view = rootViewGroup.getChildAt(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}
}
