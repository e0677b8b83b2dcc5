/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer, not rebuilt here): it keeps
 * overlays, items, markers and the controller's centre and span, and projects points to pixels
 * linearly; it draws the overlays and no map.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
