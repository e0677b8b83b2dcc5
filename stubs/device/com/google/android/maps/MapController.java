/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer, not rebuilt here): it keeps
 * overlays, items, markers and the controller's centre and span, and projects points to pixels
 * linearly; it draws the overlays and no map.
 */
package com.google.android.maps;

public class MapController {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mLatitudeSpan = 1;
	int mLongitudeSpan = 1;

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mLatitudeSpan = Math.max(latSpanE6, 1);
		mLongitudeSpan = Math.max(lonSpanE6, 1);
	}

	public void animateTo(GeoPoint point) {
		mCenter = point;
	}
}
