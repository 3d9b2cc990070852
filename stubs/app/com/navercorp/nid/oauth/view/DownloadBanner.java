/*
 * Stand-in for com.navercorp.nid.oauth.view.DownloadBanner of the Naver login SDK (com.navercorp.nid:oauth; Maven
 * Central serves no artifact of that group). In the SDK it is the banner view above the login web page; here it is
 * a plain LinearLayout that layouts can name, with the constructors that inflation uses. Nothing calls a member of it.
 */
package com.navercorp.nid.oauth.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DownloadBanner extends LinearLayout {

	public DownloadBanner(Context context) {
		super(context);
	}

	public DownloadBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
