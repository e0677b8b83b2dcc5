/*
 * Opens the app's web screens from the main menu and checks the URL each one loads. It also checks
 * that the signed-in user's token reaches the page as an auth_token cookie, and which bars each
 * screen's extras show. signedIn runs before launchApp so the main screen takes that user over
 * when it resumes. finish followed by settle pops a screen back to the main one before the next
 * tile is tried.
 */
package com.briletor.dt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.briletor.dt.buy.BuyCoin;

import java.net.URLEncoder;

import jp.bralador.briletor_music.accounts.data.UserData;

import org.junit.Test;

public class WebScreensTest extends AppRun {

	@Test
	public void dreamTownTopLoadsItsPageWithTheUsersCookiesAndItsToolbarWorks() throws Exception {
		UserData user = signedIn("yui@example.com", "Yui");
		MainActivity main = launchApp();
		click(main, R.id.layoutPlay);
		DreamTownTop top = follow(DreamTownTop.class);
		WebView web = top.findViewById(R.id.web_engine);
		assertEquals("http://dt.release.example/top", shadowOf(web).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie("http://dt.release.example/top")
				.contains("auth_token=" + user._token));
		assertEquals(View.GONE, top.findViewById(R.id.titleBar).getVisibility());
		assertEquals(View.GONE, top.findViewById(R.id.idNotify).getVisibility());
		assertEquals(View.INVISIBLE, top.findViewById(R.id.toolbar_profile).getVisibility());

		// Refresh reloads the page. Back walks the web history while there is one, and finishes
		// the screen once canGoBack is false.
		click(top, R.id.toolbar_refresh);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		shadowOf(web).setCanGoBack(true);
		click(top, R.id.toolbar_back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		click(top, R.id.toolbar_back);
		assertTrue(top.isFinishing());
	}

	@Test
	public void extrasSwitchUrlTitleAndBarsAndPlayersGetTheProfileButton() throws Exception {
		UserData user = signedIn("yui@example.com", "Yui");
		// A shake is recorded at the stub for this token, and the wait on _playedGame holds the
		// test until the app has set that flag over HTTP, before the profile button is checked.
		call("http://api.app-server.example/gateway/game/shake/" + user._token, "params={}");
		MainActivity main = launchApp();
		waitFor(() -> app._playedGame);

		click(main, R.id.layoutMyTown);
		MyDreamTown myTown = follow(MyDreamTown.class);
		// The My Dream Town address is the gateway with the site root as an encoded redirect,
		// followed by the language code outside the encoding.
		assertEquals("http://app.live.example/gateway?redirect=" + URLEncoder.encode("http://app.live.example/") + "en",
				shadowOf((WebView) myTown.findViewById(R.id.web_engine)).getLastLoadedUrl());
		assertTrue(CookieManager.getInstance().getCookie("http://app.live.example/en").contains("auth_token=" + user._token));
		assertEquals(View.VISIBLE, myTown.findViewById(R.id.toolbar_profile).getVisibility());
		click(myTown, R.id.toolbar_profile);
		assertEquals(BuyCoin.class.getName(), started().getComponent().getClassName());
		// finish only marks the screen. settle pops it and resumes main, so the next tile click
		// lands on a live screen.
		myTown.finish();
		settle();

		// Opened from the greetings-history tile, the same screen shows its page title, the
		// toolbar and notifications, but hides the title bar.
		click(main, R.id.idLayoutGreetHistory);
		DreamTownTop history = follow(DreamTownTop.class);
		assertEquals("Greetings History", text(history, R.id.titlePage));
		assertTrue(history.findViewById(R.id.titlePage).isShown());
		assertEquals(View.GONE, history.findViewById(R.id.titleBar).getVisibility());
		assertEquals(View.VISIBLE, history.findViewById(R.id.toolbar).getVisibility());
		assertEquals(View.VISIBLE, history.findViewById(R.id.idNotify).getVisibility());
		history.finish();
		settle();

		click(main, R.id.idLayoutSetting);
		// Help is found by its label in the settings layout. The page it opens shows the title bar
		// instead of the toolbar.
		press(follow(com.briletor.dt.settings.SettingActivity.class), "Help");
		DreamTownTop help = follow(DreamTownTop.class);
		assertEquals("Help", text(help, R.id.titlePage));
		assertTrue(help.findViewById(R.id.titlePage).isShown());
		assertEquals(View.VISIBLE, help.findViewById(R.id.titleBar).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.toolbar).getVisibility());
		assertEquals("http://gps.staging.example/en/help",
				shadowOf((WebView) help.findViewById(R.id.web_engine)).getLastLoadedUrl());
	}
}
