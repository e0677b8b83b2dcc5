/*
 * Robolectric tests of the settings screen, opened from the main screen. A signed-in user sees the
 * version label and a list of other apps that fills in later, and each menu entry starts an
 * intent. A guest switched to the test server sees a different version suffix and no app list. For
 * both, the feedback mail carries device lines, and only the signed-in user's mail carries user
 * lines.
 */
package com.briletor.dt.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briletor.dt.AppRun;
import com.briletor.dt.DreamTownTop;
import com.briletor.dt.MainActivity;
import com.briletor.dt.R;
import com.briletor.dt.service.BriletorAppView;

import org.junit.Test;

public class SettingActivityTest extends AppRun {

	/**
	 * Clicks the main screen's settings layout and returns the SettingActivity that the click
	 * started.
	 */
	private SettingActivity openSettings(MainActivity main) {
		click(main, R.id.idLayoutSetting);
		return follow(SettingActivity.class);
	}

	/**
	 * Feedback must start a chooser that wraps an ACTION_SEND intent, or the assertions fail. The
	 * mail body is returned for the callers to check.
	 */
	private String feedbackText(SettingActivity settings) {
		press(settings, "Feedback");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void settingsShowVersionPagesAndTheCompanysOtherApps() throws Exception {
		signedIn("yui@example.com", "Yui");
		SettingActivity settings = openSettings(launchApp());
		assertEquals("1.0.com", text(settings, R.id.txtVersion));

		LinearLayout apps = settings.findViewById(R.id.list_briletor_app);
		// Rows arrive after an asynchronous request, so the test waits until exactly two rows
		// exist before reading them.
		waitFor(() -> apps.getChildCount() == 2);
		assertEquals("Briletor Music", ((TextView) apps.getChildAt(0).findViewById(R.id.name_briletor_app)).getText());
		BriletorAppView logo = apps.getChildAt(1).findViewById(R.id.logo_briletor_app);
		// The logo is clicked only once it reports it is ready, and the click then opens the
		// market link of the second row.
		waitFor(logo::_isReadyLoad);
		logo.performClick();
		assertEquals("market://details?id=jp.bralador.karaoke", started().getDataString());

		press(settings, "Help");
		Intent help = started();
		assertEquals(DreamTownTop.class.getName(), help.getComponent().getClassName());
		assertEquals("http://gps.staging.example/en/help", help.getStringExtra(DreamTownTop.BUNLE_EXTRAS_KEY));
		assertEquals("Help", help.getStringExtra(DreamTownTop.TITLE_HELP_INFO));
		press(settings, "About");
		assertEquals("About", started().getStringExtra(DreamTownTop.TITLE_HELP_INFO));
		press(settings, "Privacy Policy");
		assertEquals("http://staging.example/en/about", started().getDataString());
		press(settings, "Language");
		assertEquals("com.android.settings.LanguageSettings", started().getComponent().getClassName());

		String feedback = feedbackText(settings);
		assertTrue(feedback.contains("App Version: 1.0\n"));
		assertTrue(feedback.contains("User Name: yui@example.com\n"));
	}

	@Test
	public void guestOnTheTestServerSeesNoAppsAndSendsNoUserLines() {
		MainActivity main = launchApp();
		shadowOf(main).clickMenuItem(R.id.itemServerTest);
		SettingActivity settings = openSettings(main);
		// On the test server the version label ends in ".vn" rather than ".com".
		assertEquals("1.0.vn", text(settings, R.id.txtVersion));
		View apps = settings.findViewById(R.id.viewBriletorApps);
		// The hidden state is set asynchronously, so the test waits for GONE instead of asserting
		// it at once.
		waitFor(() -> apps.getVisibility() == View.GONE);
		String feedback = feedbackText(settings);
		assertTrue(feedback.contains("Device System: "));
		assertFalse(feedback.contains("User ID"));
	}
}
