/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer, not rebuilt here): it keeps
 * overlays, items, markers and the controller's centre and span, and projects points to pixels
 * linearly; it draws the overlays and no map.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint mPoint;
	private Drawable mMarker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}
}
