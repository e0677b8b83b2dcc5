/*
 * Map overlay that keeps its own list of OverlayItems and draws them as pins joined, in list
 * order, by a translucent red line. Each add calls populate so ItemizedOverlay re-reads size and
 * createItem. When _showCurrent is true, draw stops the line before the last item, which the map
 * screen uses for the current location.
 */
package com.briletor.dt.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class HistoryItemizedOverlay extends ItemizedOverlay {

	  private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	  public boolean _showCurrent = false;
	  public HistoryItemizedOverlay(Drawable defaultMarker)
	  {
	    // boundCenterBottom anchors the marker's bottom centre on each point.
	    super(boundCenterBottom(defaultMarker));
	  }
	  
	  @Override
	  protected OverlayItem createItem (int i)
	  {
	    return mOverlays.get(i);
	  }

	  @Override
	  public int size()
	  {
	    return mOverlays.size();
	  }
	  
	  public void addOverlayItem(OverlayItem overlay)
	  {
	    mOverlays.add(overlay);
	    populate();
	  }
	  public void addOverlayItem(OverlayItem overlay, Drawable marker)
	  {
	    // A per-item marker replaces the default and gets the same bottom-centre anchoring.
	    overlay.setMarker(boundCenterBottom(marker));
	    mOverlays.add(overlay);
	    populate();
	  }
	  @Override
	  public void draw( Canvas canvas, MapView mapView, boolean shadow )
	  {
	    Projection projection = mapView.getProjection();
	    OverlayItem item;
	    Path path = new Path();
	    item = mOverlays.get(0);
		GeoPoint point = item.getPoint();
		Point to = new Point();
		projection.toPixels(point, to);
		path.moveTo(to.x, to.y);
		int pathEnd;
		// With 4 items and _showCurrent set, pathEnd is 3, so the line runs through items 0, 1 and
		// 2 only.
		if(_showCurrent)
			 pathEnd = mOverlays.size() -1;
		else
			pathEnd = mOverlays.size();
		for(int i = 1; i < pathEnd ; i++){
	    	item = mOverlays.get(i);
			point = item.getPoint();
			to = new Point();
			projection.toPixels(point, to);
			path.lineTo(to.x, to.y);
		}
		Paint pathPaint = new Paint();
		pathPaint.setStrokeWidth(5);
		// ARGB colour: alpha 0x55 is 85 of 255, about one third opaque, over pure red.
		pathPaint.setColor(0x55FF0000);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setAntiAlias(true);
		// The line is drawn before super.draw, so the pins are painted on top of it.
		canvas.drawPath(path, pathPaint);
	    //draw all the items
	    super.draw(canvas, mapView, false);
	    
	  }
	}
