/*
 * Checks how the GPS controller's service turns the device's location state into the fix the
 * application stores under KEY_GPS. device() must run before launchApp. It clears timePre, which
 * startHost sets to hold off the scheduled fetch, and it clears the service's listener so a later
 * wait can see a new one. It then configures the shadowed location manager that the service holds.
 */
package com.briletor.dt.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.briletor.dt.AppRun;
import com.briletor.dt.service.data.GPSInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class GPSTest extends AppRun {

	/** The device's location manager, as the app's GPS service holds it; the next launch fetches. */
	private ShadowLocationManager device(boolean gpsEnabled, Location lastKnown) {
		GPSController.timePre = null;
		GPSController.getService().listener = null;
		ShadowLocationManager device = shadowOf(GPSController.getService().mlocManager);
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsEnabled);
		// Network stays off unless a test turns it on, so only the GPS provider decides the
		// outcome.
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
		return device;
	}

	@Test
	public void mainScreenStoresTheFixUnderKeyGps() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6812);
		fix.setLongitude(139.7671);
		fix.setTime(System.currentTimeMillis());
		device(true, fix);
		launchApp();
		// no update arrives: the service falls back to the last known location after 5 s
		waitFor(() -> app.getData(GPSController.KEY_GPS) != null);
		GPSInfo info = (GPSInfo) app.getData(GPSController.KEY_GPS);
		assertEquals(35.6812, info.getLat(), 1e-9);
		assertEquals(139.7671, info.getLng(), 1e-9);
		// getLon reports the stored longitude as text, "139.7671" here.
		assertEquals("139.7671", GPSController.getLon());
	}

	@Test
	public void eachScheduledFetchTakesItsOwnLiveFix() {
		ShadowLocationManager device = device(true, null);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the schedule's period, ten minutes in the app, shortened to a second here
		GPSController.TIMERGPS = 1000;
		try {
			launchApp();
			for (double latitude : new double[] { 35.6812, 34.7025 }) {
				// Each round waits for the schedule to register a GPS request, feeds it one fix,
				// and waits until getLat reports that latitude as text. On the second round that
				// is "34.7025", which shows the second fetch did not reuse the first fix.
				waitFor(() -> !device.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(latitude);
				fix.setLongitude(139.7671);
				device.simulateLocation(fix);
				waitFor(() -> String.valueOf(latitude).equals(GPSController.getLat()));
				// the first fix ends the network updates too
				assertTrue(device.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
			}
		} finally {
			GPSController.TIMERGPS = 600000;
		}
	}

	@Test
	public void noProviderStoresNothingAndAFailedFixClearsTheOldOne() {
		ShadowLocationManager device = device(false, null);
		launchApp();
		// With GPS disabled, the service still sets a listener but requests no GPS updates, and
		// nothing of type GPSInfo is stored.
		waitFor(() -> GPSController.getService().listener != null);
		assertTrue(device.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertFalse(app.getData(GPSController.KEY_GPS) instanceof GPSInfo);

		// A stored fix is planted, then GPS is enabled with no last known location and no update
		// sent. The fetch that follows leaves null under KEY_GPS, replacing the planted fix.
		app.putData(GPSController.KEY_GPS, new GPSInfo());
		device(true, null);
		launchApp();
		waitFor(() -> app.getData(GPSController.KEY_GPS) == null);
		assertNull(app.getData(GPSController.KEY_GPS));
	}
}
