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

/**
 * Shows history positions as pins joined by a path, plus a blue pin for the stored current fix.
 */
public class AdvertiseMap extends MapActivity implements  ServiceListener{
	private MapView _mapView;
	private List<Overlay> mapOverlays;
	private Drawable overlayDrawable;
	private HistoryItemizedOverlay itemizedOverlay;
	private ArrayList<GPSInfo> _listLocation ;
	private DreamTownApplication _app;
	private ShakeService _serivceGetHistory;
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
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
        _serivceGetHistory = new ShakeService(this);
        // The result comes back later through onCompleted.
        _serivceGetHistory.getShakeAvertiseHistory(_app.getBriletorUser()._token);
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override
	public void onCompleted(Service sender, ServiceResponse result) {
		// Other actions and failed responses are ignored, and the map stays without pins.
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
		int y1Temp =0, y2Temp =0 , x1Temp = 0,x2Temp = 0, x_temp, y_temp ;
		if(_listLocation != null && _listLocation.size()>0)
		{
			// Bounds start at the extremes so the first point sets both the minimum and the
			// maximum.
			x1Temp = Integer.MAX_VALUE;
			y1Temp = Integer.MAX_VALUE;
			y2Temp = Integer.MIN_VALUE;
			x2Temp = Integer.MIN_VALUE;
			ArrayList<GeoPoint> listGeoPoint = new ArrayList<GeoPoint>();
			int latCurrent, longCurrent;
			for (int i = 0; i < _listLocation.size(); i++) {
				// Degrees to microdegrees, truncated, so 35.681236 becomes 35681236. x holds
				// latitude and y holds longitude.
				latCurrent = (int) (_listLocation.get(i).getLat() * 1E6);
				longCurrent = (int) (_listLocation.get(i).getLng() * 1E6);
				GeoPoint point = new GeoPoint(latCurrent, longCurrent);

				x_temp = point.getLatitudeE6();
				y_temp = point.getLongitudeE6();
				
				x2Temp = Math.max(x_temp, x2Temp);
				x1Temp = Math.min(x_temp, x1Temp);
				y2Temp = Math.max(y_temp, y2Temp);
				y1Temp = Math.min(y_temp, y1Temp);
				
				listGeoPoint.add(point);
			}
			Drawable tempOverlayDrawable ;
			// Every point except the last gets a red pin. The last point in the list gets the
			// green pin.
			if(listGeoPoint.size()>1){
				for (int i = 0; i < listGeoPoint.size() -1; i++) {
					OverlayItem tempOverlayItem = new OverlayItem(
							listGeoPoint.get(i), "", "");
					tempOverlayDrawable = getResources().getDrawable(
							R.drawable.pinred);
					itemizedOverlay.addOverlayItem(tempOverlayItem,
							tempOverlayDrawable);
					mapOverlays.add(itemizedOverlay);
				}
			}
			tempOverlayDrawable = getResources().getDrawable(R.drawable.pingreen);
			OverlayItem overlayItem = new OverlayItem(listGeoPoint.get(listGeoPoint.size() - 1), "", "");
			itemizedOverlay.addOverlayItem(overlayItem,tempOverlayDrawable);
			mapOverlays.add(itemizedOverlay);
			
			String key = GPSController.KEY_GPS;
			GPSInfo currentLocation = (GPSInfo)DreamTownApplication.Instance().getData(key);
			// The current position is added last. _showCurrent tells the overlay to leave it out
			// of the path line.
			if(currentLocation != null){
				itemizedOverlay._showCurrent = true;
				latCurrent = (int) (currentLocation.getLat() * 1E6);
				longCurrent = (int) (currentLocation.getLng() * 1E6);
				GeoPoint point = new GeoPoint(latCurrent, longCurrent);
				tempOverlayDrawable = getResources().getDrawable(R.drawable.pinblue);
				overlayItem = new OverlayItem(point, "", "");
				itemizedOverlay.addOverlayItem(overlayItem,tempOverlayDrawable);
				mapOverlays.add(itemizedOverlay);
			}
			// The span covers history points only, not the current fix. For example, latitudes
			// 35000000 and 35010000 give a span of 10000.
			_mapView.getController().zoomToSpan(Math.abs(x2Temp - x1Temp),
					Math.abs(y2Temp - y1Temp));
			// Centers on the midpoint of the bounds, with latitude first as GeoPoint expects.
			_mapView.getController().animateTo(
					new GeoPoint((x2Temp + x1Temp) / 2, (y2Temp + y1Temp) / 2));
			
		}
		
	}
}
