/*
 * Map screen that shows a user's location history as pins. onCreate sets up the MapView and
 * overlay and asks ShakeService for the history using the user's token. onCompleted takes the
 * returned GPSInfo list, and reloadMap turns it into GeoPoints: red pins for all but the last
 * point, a green pin for the last, and a blue pin for the current location stored under
 * GPSController.KEY_GPS. It then zooms and centres the map on the history's bounding box.
 */
package com.briletor.dt.map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.briletor.dt.DreamTownApplication;
import com.briletor.dt.R;
import com.briletor.dt.gps.GPSController;
import com.briletor.dt.service.Service;
import com.briletor.dt.service.ServiceAction;
import com.briletor.dt.service.ServiceListener;
import com.briletor.dt.service.ServiceResponse;
import com.briletor.dt.service.data.GPSInfo;
import com.briletor.dt.shake.service.ShakeService;

import java.util.ArrayList;
import java.util.List;

public class AdvertiseMap extends MapActivity implements  ServiceListener{
	private MapView _mapView;
	private List<Overlay> mapOverlays;
	private Drawable overlayDrawable;
	private HistoryItemizedOverlay itemizedOverlay;
	private ArrayList<GPSInfo> _listLocation ;
	private DreamTownApplication _app;
	private ShakeService _serviceGetHistory;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Debug builds use a different layout; both must contain R.id.mapview.
		if(DreamTownApplication.Instance().isDebugBuild())
			setContentView(R.layout.advertise_map);
		else
			setContentView(R.layout.advertise_map_release);
		_mapView = (MapView)findViewById(R.id.mapview);
        _mapView.setBuiltInZoomControls(true);
        overlayDrawable = getResources().getDrawable(R.drawable.pin);
        mapOverlays = _mapView.getOverlays();
        itemizedOverlay = new HistoryItemizedOverlay(overlayDrawable);
        _app = (DreamTownApplication)getApplication();
        _serviceGetHistory = new ShakeService(this);
        _serviceGetHistory.getShakeAvertiseHistory(_app.getBriletorUser()._token);
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override
	public void onCompleted(Service sender, ServiceResponse result) {
		if(result.getAction() == ServiceAction.ActionGetShakeAndAdHistory)
		{
			if(result.isSuccess())
			{
				_listLocation = (ArrayList<GPSInfo>)result.getData();
				reloadMap();	
			}
		}
		
	}
	private void reloadMap() {
		// The bounds stay 0 when the list is null or empty, and then nothing is drawn and the map
		// is not moved.
		int minLng =0, maxLng =0 , minLat = 0,maxLat = 0, lat, lng ;
		if(_listLocation != null && _listLocation.size()>0)
		{
			// Starting each bound at the opposite extreme lets the first point set all four.
			minLat = Integer.MAX_VALUE;
			minLng = Integer.MAX_VALUE;
			maxLng = Integer.MIN_VALUE;
			maxLat = Integer.MIN_VALUE;
			ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
			int latCurrent, longCurrent;
			for (int i = 0; i < _listLocation.size(); i++) {
				// Degrees to microdegrees, truncated, so 35.681236 becomes 35681236.
				latCurrent = (int) (_listLocation.get(i).getLat() * 1E6);
				longCurrent = (int) (_listLocation.get(i).getLng() * 1E6);
				GeoPoint point = new GeoPoint(latCurrent, longCurrent);

				lat = point.getLatitudeE6();
				lng = point.getLongitudeE6();
				
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLng = Math.max(lng, maxLng);
				minLng = Math.min(lng, minLng);
				
				listGeoPoint.add(point);
			}
			Drawable pinDrawable ;
			// With a single point this loop is skipped, and that point gets only the green pin.
			if(listGeoPoint.size()>1){
				for (int i = 0; i < listGeoPoint.size() -1; i++) {
					OverlayItem historyItem = new OverlayItem(
							listGeoPoint.get(i), "", "");
					pinDrawable = getResources().getDrawable(
							R.drawable.pinred);
					itemizedOverlay.addOverlayItem(historyItem,
							pinDrawable);
					mapOverlays.add(itemizedOverlay);
				}
			}
			pinDrawable = getResources().getDrawable(R.drawable.pingreen);
			OverlayItem overlayItem = new OverlayItem(listGeoPoint.get(listGeoPoint.size() - 1), "", "");
			itemizedOverlay.addOverlayItem(overlayItem,pinDrawable);
			mapOverlays.add(itemizedOverlay);
			
			GPSInfo currentLocation = (GPSInfo)DreamTownApplication.Instance().getData(GPSController.KEY_GPS);
			// The current location is added as the last item with _showCurrent set, so the
			// overlay's path leaves it out; it does not widen the bounds used for zoom.
			if(currentLocation != null){
				itemizedOverlay._showCurrent = true;
				latCurrent = (int) (currentLocation.getLat() * 1E6);
				longCurrent = (int) (currentLocation.getLng() * 1E6);
				GeoPoint point = new GeoPoint(latCurrent, longCurrent);
				pinDrawable = getResources().getDrawable(R.drawable.pinblue);
				overlayItem = new OverlayItem(point, "", "");
				itemizedOverlay.addOverlayItem(overlayItem,pinDrawable);
				mapOverlays.add(itemizedOverlay);
			}
			// The span and centre come from the history bounds, e.g. latitudes 35000000 and
			// 35100000 give a span of 100000 and a centre of 35050000.
			_mapView.getController().zoomToSpan(Math.abs(maxLat - minLat),
					Math.abs(maxLng - minLng));
			_mapView.getController().animateTo(
					new GeoPoint((maxLat + minLat) / 2, (maxLng + minLng) / 2));
			
		}
		
	}
}
