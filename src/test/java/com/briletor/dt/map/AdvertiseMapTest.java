/*
 * Records three advertise visits at the stub as a browser carrying the user's cookie would. It
 * then opens the advertise-history map and checks its pin overlay, its span and centre, and the
 * path drawn between pins. The current position is put under KEY_GPS before the map opens, so it
 * becomes the fourth pin.
 */
package com.briletor.dt.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.briletor.dt.AppRun;
import com.briletor.dt.MainActivity;
import com.briletor.dt.R;
import com.briletor.dt.gps.GPSController;
import com.briletor.dt.service.data.GPSInfo;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.bralador.briletor_music.accounts.data.UserData;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

public class AdvertiseMapTest extends AppRun {

	/** The advertise page that a shake opened, fetched by the browser with the user's cookie. */
	private static void advertisedAt(UserData user, String lat, String lon) throws Exception {
		// Only a 200 status is checked. The visit's coordinates travel in the query string, six
		// decimals each.
		HttpURLConnection browser = (HttpURLConnection) new URL(
				"http://portal.example/ja/advshake?lat=" + lat + "&lon=" + lon).openConnection();
		browser.setRequestProperty("Cookie", "auth_token=" + user._token);
		assertEquals(200, browser.getResponseCode());
	}

	/**
	 * Returns the resource id the pin's drawable was created from, so pin colours are compared by
	 * resource.
	 */
	private static int markerOf(HistoryItemizedOverlay overlay, int index) {
		Drawable marker = overlay.getItem(index).getMarker(0);
		return shadowOf(marker).getCreatedFromResId();
	}

	@Test
	public void historyPinsArePlacedAndJoinedWithTheCurrentPosition() throws Exception {
		UserData user = signedIn("yui@example.com", "Yui");
		advertisedAt(user, "35.000000", "139.000000");
		advertisedAt(user, "35.010000", "139.020000");
		advertisedAt(user, "35.030000", "139.010000");
		MainActivity main = launchApp();
		GPSInfo here = new GPSInfo();
		here.setLat(35.5);
		here.setLng(139.5);
		app.putData(GPSController.KEY_GPS, here);

		click(main, R.id.idLayoutAdverHistory);
		AdvertiseMap map = follow(AdvertiseMap.class);
		MapView mapView = map.findViewById(R.id.mapview);
		waitFor(() -> !mapView.getOverlays().isEmpty());

		HistoryItemizedOverlay pins = (HistoryItemizedOverlay) mapView.getOverlays().get(0);
		// Three history pins plus the current position give four items. The first two are red, the
		// third green, and the current position is blue at latitude 35500000 in microdegrees.
		assertEquals(4, pins.size());
		assertEquals(R.drawable.pinred, markerOf(pins, 0));
		assertEquals(R.drawable.pinred, markerOf(pins, 1));
		assertEquals(R.drawable.pingreen, markerOf(pins, 2));
		assertEquals(R.drawable.pinblue, markerOf(pins, 3));
		assertEquals(35500000, pins.getItem(3).getPoint().getLatitudeE6());
		// Span and centre cover only the history pins. Latitudes 35.000 to 35.030 give a span of
		// 30000 and a centre of 35015000; longitudes 139.000 to 139.020 give 20000 and 139010000.
		// Including 35.5, 139.5 would widen both spans.
		assertEquals(30000, mapView.getLatitudeSpan());
		assertEquals(20000, mapView.getLongitudeSpan());
		assertEquals(35015000, mapView.getMapCenter().getLatitudeE6());
		assertEquals(139010000, mapView.getMapCenter().getLongitudeE6());

		// the path joins the history pins in order and leaves out the current position
		mapView.layout(0, 0, 400, 400);
		// Drawing needs the view laid out first. The first path drawn holds three points, and its
		// second point must match the projection of the second visit, 35.01, 139.02.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		mapView.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		assertEquals(0x55FF0000, drawn.getDrawnPathPaint(0).getColor());
		List<ShadowPath.Point> path = ((ShadowLegacyPath) Shadow.extract(drawn.getDrawnPath(0))).getPoints();
		assertEquals(3, path.size());
		Point second = mapView.getProjection().toPixels(new GeoPoint(35010000, 139020000), null);
		assertEquals(second.x, path.get(1).getX(), 0);
		assertEquals(second.y, path.get(1).getY(), 0);
	}
}
