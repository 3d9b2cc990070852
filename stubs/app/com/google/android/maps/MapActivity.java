/*
 * Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on (the add-on ships only with Google's
 * system images; no registry serves it). The add-on's class is an Activity whose subclasses say through
 * isRouteDisplayed whether they show a route; it kept the map service alive over the activity's life. Here the
 * platform Activity does the lifecycle work and there is no map service to keep, so only the abstract member
 * remains (AbstractMapActivity overrides it and the lifecycle methods).
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/**
	 * 경로(route)를 지도에 표시하고 있는지 여부
	 */
	protected abstract boolean isRouteDisplayed();
}
