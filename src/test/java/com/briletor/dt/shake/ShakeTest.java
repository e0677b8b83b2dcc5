/*
 * Robolectric tests of the two shake screens, driven by a shadow accelerometer and by HTTP calls
 * to the servers. Each test first registers the accelerometer, then signs in and stores a
 * position. It then sends a still reading and a hard shake through sense(). The static clock keeps
 * sensor timestamps rising across tests. The tests check the advertise result page and the
 * position it records, a greeting matched with a second user who shook first, and the retry dialog
 * when nobody shook. They also check the failure state once the session token is logged out on the
 * server.
 */
package com.briletor.dt.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.briletor.dt.AppRun;
import com.briletor.dt.DreamTownTop;
import com.briletor.dt.MainActivity;
import com.briletor.dt.R;
import com.briletor.dt.gps.GPSController;
import com.briletor.dt.service.data.GPSInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class ShakeTest extends AppRun {
	/**
	 * Set in device() before each test; sense() feeds events through this manager.
	 */
	private SensorManager _sensors;
	private Sensor _accelerometer;

	/**
	 * Adds a shadow accelerometer to the sensor service before each test, so the shake screens
	 * have a sensor whose listeners can receive events.
	 */
	@Before
	public void device() {
		_sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		_accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(_sensors).addSensor(_accelerometer);
	}

	/** The app signed in with a stored position, on its main screen. */
	private MainActivity signedInAt(double lat, double lon) throws Exception {
		// The position is stored in the app's data under GPSController.KEY_GPS after launch; the
		// advertise test expects these exact coordinates in the result URL.
		signedIn("yui@example.com", "Yui");
		MainActivity main = launchApp();
		GPSInfo here = new GPSInfo();
		here.setLat(lat);
		here.setLng(lon);
		app.putData(GPSController.KEY_GPS, here);
		return main;
	}

	/** Sensor time, in nanoseconds; it only moves forward, as on the device. */
	private static long clock = System.nanoTime();

	/** The phone lies still, then is shaken hard two seconds later. */
	private void shakePhone() {
		// The 10-second jump puts each shake well after any earlier event. At rest the reading is
		// about 9.8 (gravity on z); two seconds later it is sqrt(20²+20²+20²) ≈ 34.6.
		clock += 10_000_000_000L;
		sense(clock, 0, 0, 9.8f);
		sense(clock + 2_000_000_000L, 20, 20, 20);
	}

	/** Another user signs in on another phone and shakes it. */
	private void otherPhoneShakes(String email, String nickname) throws Exception {
		// The second user signs in, sends ready_shake with a position and then shakes, all before
		// this phone shakes. That makes theirs the earlier shake this phone can match.
		register(email, "secret1", nickname);
		String token = login(email, "secret1");
		call("http://api.app-server.example/gateway/game/ready_shake/" + token,
				"params=" + URLEncoder.encode("{\"lat\":\"35.6\",\"lon\":\"139.7\"}", "UTF-8"));
		call("http://api.app-server.example/gateway/game/shake/" + token,
				"params=" + URLEncoder.encode("{\"country_code\":\"JP\"}", "UTF-8"));
	}

	private static String page(String url) throws Exception {
		// Reads the whole response body and decodes it as UTF-8.
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	/** Main menu -> Shake & Greetings, ready to shake. */
	private ShakeAndGreeting readyToShake(MainActivity main) {
		click(main, R.id.btnShakeAndGreetings);
		ShakeAndGreeting greeting = follow(ShakeAndGreeting.class);
		// The default message arrives asynchronously; only after it is shown are the status text
		// and listening state checked.
		waitFor(() -> text(greeting, R.id.editTextMessage).equals("Hello from Yui!"));
		assertEquals("Shake your phone to find a friend", text(greeting, R.id.status));
		assertTrue(ShakeManager.isListening());
		return greeting;
	}

	private void sense(long timestamp, float x, float y, float z) {
		// Each event carries the given timestamp and x, y, z values from the registered
		// accelerometer.
		shadowOf(_sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(_accelerometer)
				.setTimestamp(timestamp).setValues(new float[] { x, y, z }).build());
	}

	@Test
	public void shakeOpensTheAdvertiseResultForTheStoredPosition() throws Exception {
		MainActivity main = signedInAt(35.6812, 139.7671);
		click(main, R.id.btnShakeAndAdvertise);
		ShakeAndAdvertise shake = follow(ShakeAndAdvertise.class);
		assertTrue(ShakeManager.isListening());
		// the user looks at another app first; back on the screen, a shake still counts
		leaveAndReturn();
		assertTrue(ShakeManager.isListening());
		shakePhone();
		// A shake is expected to vibrate for 500 ms and close the advertise screen.
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertTrue(shake.isFinishing());

		DreamTownTop result = follow(DreamTownTop.class);
		// The expected page is the advertise URL with the stored coordinates, wrapped as the
		// encoded redirect parameter of the gateway.
		String page = "http://portal.example/gateway?redirect="
				+ URLEncoder.encode("http://portal.example/ja/advshake?lat=35.6812&lon=139.7671");
		assertEquals(page, result.getIntent().getStringExtra(DreamTownTop.BUNLE_EXTRAS_KEY));
		assertEquals("Advertise Result", text(result, R.id.titlePage));
		WebView web = result.findViewById(R.id.web_engine);
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		// the browser fetches the page with the cookies the screen set
		HttpURLConnection browser = (HttpURLConnection) new URL(page).openConnection();
		browser.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(page));
		assertEquals(200, browser.getResponseCode());
		double[] recorded = stub.account("yui@example.com").advertisePositions.get(0);
		assertEquals(35.6812, recorded[0], 1e-9);
		assertEquals(139.7671, recorded[1], 1e-9);
	}

	@Test
	public void shakeGreetingMatchesAFriendAndSendsTheMessage() throws Exception {
		ShakeAndGreeting greeting = readyToShake(signedInAt(35.6812, 139.7671));
		// the user looks at another app first; back on the screen, it gets ready to shake again
		leaveAndReturn();
		// Waits, because listening may resume only after the screen returns to the foreground.
		waitFor(ShakeManager::isListening);
		// The second user must shake before this phone does, or this phone's shake finds no
		// earlier partner.
		otherPhoneShakes("ken@example.com", "Ken");
		shakePhone();
		waitFor(() -> text(greeting, R.id.txtNickName).equals("Ken"));
		assertEquals(View.VISIBLE, greeting.findViewById(R.id.layoutUser).getVisibility());
		assertEquals("Friend found!", text(greeting, R.id.status));
		waitFor(() -> ((ImageView) greeting.findViewById(R.id.imgAvatar)).getDrawable() != null);

		type(greeting, R.id.editTextMessage, "Nice to meet you");
		click(greeting, R.id.btnSendGreeting);
		waitFor(greeting::isFinishing);
		DreamTownTop result = follow(DreamTownTop.class);
		assertEquals("Greeting Result", text(result, R.id.titlePage));
		// Sending the greeting counts exactly one received greeting for the second user.
		assertEquals(1, stub.account("ken@example.com").greetingsReceived);
		// The result URL is fetched directly and its body must hold the sender, receiver and
		// message.
		assertTrue(page(result.getIntent().getStringExtra(DreamTownTop.BUNLE_EXTRAS_KEY))
				.contains("Yui to Ken: Nice to meet you"));
	}

	@Test
	public void nobodyInTheWindowOffersARetryAndAFailedCheckShowsFailure() throws Exception {
		MainActivity main = signedInAt(35.6812, 139.7671);
		ShakeAndGreeting greeting = readyToShake(main);
		// No other user shook, so this shake finds nobody.
		shakePhone();
		waitFor(() -> text(greeting, R.id.status).equals("Nobody was found."));
		AlertDialog retry = (AlertDialog) latestDialog();
		assertEquals("Nobody shook with you. Shake again?", alertMessage());
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(ShakeManager::isListening);
		shakePhone();
		// The second shake also finds nobody and opens a new dialog; its negative button closes
		// the greeting screen.
		waitFor(() -> latestDialog() != retry);
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(greeting::isFinishing);
		settleTo(MainActivity.class);

		// Logs out the app's token on the server while the app still holds it. Reopening the
		// greeting screen then shows Failure and the screen does not listen for shakes.
		call(ACCOUNTS + "/auth/logout/" + app.getBriletorUser()._token, null);
		click(main, R.id.btnShakeAndGreetings);
		ShakeAndGreeting refused = follow(ShakeAndGreeting.class);
		waitFor(() -> text(refused, R.id.status).equals("Failure"));
		assertFalse(ShakeManager.isListening());
	}
}
