/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer, not rebuilt here): it keeps
 * overlays, items, markers and the controller's centre and span, and projects points to pixels
 * linearly; it draws the overlays and no map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
