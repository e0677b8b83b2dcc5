package com.briletor.dt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briletor.dt.gps.GPSController;
import com.briletor.dt.service.Service;
import com.briletor.dt.shake.service.ShakeService;

import dreamtown.stub.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.UserData;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user does: the stub server behind the JVM's proxy, and a stack of screens
 * that moves the way Android moves it, results handed back by hand under Android's rules.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
	protected static final String ACCOUNTS = "http://api.example/app";
	protected StubServer stub;
	protected DreamTownApplication app;
	private final List<ActivityController<? extends Activity>> _stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> _requestCodes = new ArrayList<Integer>();

	@Before
	public void startHost() throws Exception {
		stub = StubServer.start();
		app = (DreamTownApplication) RuntimeEnvironment.getApplication();
		// The app keeps these in statics, which outlive one run here.
		Configs.SERVER_TEST = false;
		DreamTownTop.updateServerTest();
		MyDreamTown.updateServerTest();
		ShakeService.updateServerTest();
		Service.updateServerTest();
		jp.bralador.briletor_music.accounts.service.Service.updateServerTest();
		BriletorLogin._briletorUser = null;
		// the GPS schedule fetches only where a test asks it to
		GPSController.timePre = java.util.Calendar.getInstance();
	}

	@After
	public void stopHost() {
		GPSController.turnOffScheduleGPS();
		stub.stop();
	}

	/** Runs the main looper until the condition holds; the app's HTTP runs on its own threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Launches the app from the manifest's launcher, as the user does. */
	protected MainActivity launchApp() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return launch(MainActivity.class, launch);
	}

	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		_stack.add(controller);
		_requestCodes.add(-1);
		return controller.get();
	}

	/** The top screen goes to the background and comes back, as after another app ran. */
	protected void leaveAndReturn() {
		_stack.get(_stack.size() - 1).pause().stop().restart().resume();
	}

	protected Activity top() {
		return _stack.get(_stack.size() - 1).get();
	}

	/** Opens the screen that the top screen started last, pausing and stopping the top one. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Class<T> screen) {
		ActivityController<? extends Activity> from = _stack.get(_stack.size() - 1);
		ShadowActivity.IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
		assertNotNull("nothing was started", started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		from.pause();
		ActivityController<T> controller = Robolectric.buildActivity(screen, started.intent).setup();
		from.stop();
		_stack.add(controller);
		_requestCodes.add(started.requestCode);
		return controller.get();
	}

	/** The intent the top screen started last, without opening it. */
	protected Intent started() {
		Intent intent = shadowOf(top()).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		return intent;
	}

	/**
	 * Pops finished screens; each hands its result to the one below unless that one is finishing
	 * too, and the one below resumes.
	 */
	protected void settle() {
		waitFor(() -> true);
		while (!_stack.isEmpty() && top().isFinishing()) {
			ActivityController<? extends Activity> child = _stack.remove(_stack.size() - 1);
			int requestCode = _requestCodes.remove(_requestCodes.size() - 1);
			child.pause();
			if (!_stack.isEmpty() && !top().isFinishing()) {
				ActivityController<? extends Activity> parent = _stack.get(_stack.size() - 1);
				if (requestCode >= 0)
					shadowOf(parent.get()).callOnActivityResult(requestCode,
							shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
				parent.restart().resume();
			}
			child.stop().destroy();
			waitFor(() -> true);
		}
	}

	/** Settles the stack until this screen is on top. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T settleTo(Class<T> screen) {
		waitFor(() -> {
			settle();
			return screen.isInstance(top());
		});
		return (T) top();
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
	}

	/** Clicks the control that shows this label. */
	protected static void press(Activity activity, String label) {
		View view = find(activity.getWindow().getDecorView(), label);
		assertNotNull("no control " + label, view);
		view.performClick();
	}

	private static View find(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Calls the stub as another client would: a form POST, or a GET when form is null. */
	protected static JSONObject call(String url, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Makes an account at the stub, as the sign-up of another device would. */
	protected static void register(String email, String password, String nickname) throws Exception {
		JSONObject params = new JSONObject().put("email", email).put("password", password)
				.put("nickname", nickname).put("firstname", nickname).put("lastname", "Tester")
				.put("gender", "Male").put("birthdate", "1990/03/05").put("country", "JP")
				.put("facebookid", "").put("phone_number", "");
		call(ACCOUNTS + "/account/register", "params=" + URLEncoder.encode(params.toString(), "UTF-8"));
	}

	/** Logs in at the stub as another device would; the answer's token. */
	protected static String login(String email, String password) throws Exception {
		JSONObject params = new JSONObject().put("email", email).put("password", password);
		return call(ACCOUNTS + "/auth/login", "params=" + URLEncoder.encode(params.toString(), "UTF-8"))
				.getString("token");
	}

	/**
	 * A registered user that BriletorLogin has left signed in, as its profile step leaves it; the
	 * main screen takes it over when it resumes.
	 */
	protected UserData signedIn(String email, String nickname) throws Exception {
		register(email, "secret1", nickname);
		UserData user = new UserData();
		user._token = login(email, "secret1");
		JSONObject profile = call(ACCOUNTS + "/account/profile/" + user._token, null).getJSONObject("profile");
		user._email = email;
		user._nickname = nickname;
		user._virtualId = profile.getString("virtualid");
		user._country = profile.getString("country");
		user._languageID = "ja";
		user._authed = true;
		BriletorLogin._briletorUser = user;
		return user;
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the alert dialog shown last. */
	protected static String alertMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}
}
