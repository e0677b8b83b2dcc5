/*
 * Stand-in for the Google Maps v1 add-on library (a map renderer, not rebuilt here): it keeps
 * overlays, items, markers and the controller's centre and span, and projects points to pixels
 * linearly; it draws the overlays and no map.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Puts the middle of the marker's bottom edge on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++)
			mItems.add(createItem(i));
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point point = new Point();
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), point);
			Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : mDefaultMarker;
			canvas.save();
			canvas.translate(point.x, point.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}
}
