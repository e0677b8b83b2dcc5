/*
 * Drives the main screen through AppRun's stack, launching it each time from the launcher intent.
 * The tests check what its tiles start, how it keeps a signed-in user across launches, and how its
 * options menu repoints the server of each service. Started intents are mostly read without
 * opening them; follow is used only where the opened screen itself is checked. Server statics are
 * read back by name through reflection.
 */
package com.briletor.dt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.briletor.dt.buy.BuyCoin;
import com.briletor.dt.map.AdvertiseMap;
import com.briletor.dt.settings.SettingActivity;
import com.briletor.dt.shake.ShakeAndAdvertise;
import com.briletor.dt.shake.ShakeAndGreeting;

import java.lang.reflect.Field;
import java.net.URLEncoder;

import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.UserData;

import org.junit.Test;

public class MainActivityTest extends AppRun {

	@Test
	public void launchShowsTheMenuAndEachTileOpensItsScreen() {
		MainActivity main = launchApp();
		assertEquals("Shake & Advertise", text(main, R.id.btnShakeAndAdvertise));
		assertEquals("My Dream Town", text(main, R.id.layoutMyTown));
		int[] tiles = { R.id.btnShakeAndAdvertise, R.id.idLayoutAdverHistory, R.id.btnShakeAndGreetings,
				R.id.idLayoutCoin, R.id.idLayoutSetting, R.id.layoutPlay, R.id.layoutMyTown };
		Class<?>[] screens = { ShakeAndAdvertise.class, AdvertiseMap.class, ShakeAndGreeting.class,
				BuyCoin.class, SettingActivity.class, DreamTownTop.class, MyDreamTown.class };
		// tiles and screens pair by index. started() takes each intent off the queue as it reads
		// it, so every pass sees only the intent its own click started.
		for (int i = 0; i < tiles.length; i++) {
			click(main, tiles[i]);
			assertEquals(screens[i].getName(), started().getComponent().getClassName());
		}

		// The history link carries the user's language, so it is fixed to en before the click. The
		// expected redirect target is URL-encoded inside the gateway address.
		app.getBriletorUser()._languageID = "en";
		click(main, R.id.idLayoutGreetHistory);
		Intent history = started();
		assertEquals(DreamTownTop.class.getName(), history.getComponent().getClassName());
		assertEquals("http://dt.release.example/gateway?redirect="
				+ URLEncoder.encode("http://dt.release.example/en/greetingshakehistory"),
				history.getStringExtra(DreamTownTop.BUNLE_EXTRAS_KEY));
		assertEquals("Greetings History", history.getStringExtra(DreamTownTop.TITLE_KEY));

		// startHost clears BriletorLogin's user, so no one is signed in and the settings screen
		// offers Login.
		click(main, R.id.idLayoutSetting);
		SettingActivity settings = follow(SettingActivity.class);
		assertEquals("Login", text(settings, R.id.briletor));
	}

	@Test
	public void userLeftSignedInByBriletorLoginIsKeptAcrossLaunches() {
		MainActivity main = launchApp();
		assertFalse(app.getBriletorUser()._authed);

		// A user left in BriletorLogin's static is taken over when the main screen resumes.
		// leaveAndReturn drives that pause, stop, restart and resume without a new launch.
		UserData signedIn = new UserData();
		signedIn._authed = true;
		signedIn._token = "t1";
		signedIn._email = "kept@example.com";
		BriletorLogin._briletorUser = signedIn;
		leaveAndReturn();
		assertTrue(app.getBriletorUser()._authed);

		// a later launch, in a new process: nothing in memory but the saved file
		BriletorLogin._briletorUser = null;
		// Clearing both the static and the application's copy leaves only what was saved. The
		// assertions that follow therefore show that the token and email were stored and read back
		// on launch.
		app.setBriletorUser(new UserData());
		launchApp();
		assertTrue(app.getBriletorUser()._authed);
		assertEquals("kept@example.com", app.getBriletorUser()._email);
		assertEquals("t1", app.getBriletorUser()._token);
	}

	@Test
	public void menuSwitchesTheServersOfEveryService() throws Exception {
		MainActivity main = launchApp();
		// The test-server item sets Configs.SERVER_TEST and the URL of each service. The release
		// item below sets them back.
		shadowOf(main).clickMenuItem(R.id.itemServerTest);
		assertTrue(Configs.SERVER_TEST);
		assertEquals(Configs.DREAM_TOWN_URL, DreamTownTop.DREAM_TOWN_URL);
		assertEquals("http://app.staging.example", MyDreamTown.DREAM_TOWN_URL);
		assertEquals("http://gps.test-server.example", staticField(com.briletor.dt.service.Service.class, "DREAM_TOWN_URL"));
		assertEquals("http://gps.test-server.example", staticField(com.briletor.dt.shake.service.ShakeService.class, "DREAM_TOWN_URL"));
		assertEquals("http://test-api.example:8080/app",
				staticField(jp.bralador.briletor_music.accounts.service.Service.class, "API_URL"));

		shadowOf(main).clickMenuItem(R.id.itemServerRelease);
		assertFalse(Configs.SERVER_TEST);
		assertEquals(Configs.DREAM_TOWN_URL_RELEASE, DreamTownTop.DREAM_TOWN_URL);
		assertEquals("http://api.example/app",
				staticField(jp.bralador.briletor_music.accounts.service.Service.class, "API_URL"));
	}

	/**
	 * Reads a static field by name with access checks turned off, so fields that are not public
	 * can be read too. null is passed as the instance because the field is static.
	 */
	private static Object staticField(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}
}
