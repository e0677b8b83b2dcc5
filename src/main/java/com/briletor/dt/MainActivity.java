/*
 * Main menu screen that opens a screen for each tile. When created it loads the saved user and
 * starts the scheduled GPS fetch, which onDestroy stops. On each resume it may adopt the user from
 * BriletorLogin's static field. Then, if the user is authenticated, it asks the server whether
 * that user has played the game, and onCompleted stores the answer in the application. The options
 * menu switches the listed service classes between test and live servers.
 */
package com.briletor.dt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.briletor.dt.buy.BuyCoin;
import com.briletor.dt.gps.GPSController;
import com.briletor.dt.map.AdvertiseMap;
import com.briletor.dt.service.Service;
import com.briletor.dt.service.ServiceAction;
import com.briletor.dt.service.ServiceListener;
import com.briletor.dt.service.ServiceResponse;
import com.briletor.dt.settings.SettingActivity;
import com.briletor.dt.shake.ShakeAndAdvertise;
import com.briletor.dt.shake.ShakeAndGreeting;
import com.briletor.dt.shake.service.ShakeService;

import java.net.URLEncoder;

import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.UserData;

/**
 * Main menu: one tile per screen. It loads the saved user, keeps the GPS fetch scheduled and takes
 * over the user that BriletorLogin leaves signed in.
 */
public class MainActivity extends Activity implements ServiceListener {
	public static final int BRILETOR_LOGIN = 1;
	/**
	 * Filled from the application in onCreate and empty until then.
	 */
	public static String APP_VERSION = "";
	private DreamTownApplication _app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_app = (DreamTownApplication) getApplication();
		APP_VERSION = _app.appVersion();
		// Loaded here so the user object exists before onResume, which Android calls after
		// onCreate, reads its _authed flag.
		_app.loadUserData();
		GPSController.turnOnScheduleGPS();
	}

	/**
	 * A user that BriletorLogin left signed in and that Settings did not take over is taken from
	 * its static field here, once, so a later logout holds.
	 */
	@Override
	public void onResume() {
		super.onResume();
		UserData loginUser = BriletorLogin._briletorUser;
		// Example: an authenticated login user and an unauthenticated app user means the login
		// user is adopted, saved and the static field cleared. If the app user is already
		// authenticated, the field is left untouched. Clearing the field keeps a later resume
		// after a logout from bringing the same user back.
		if (loginUser != null && loginUser._authed && !_app.getBriletorUser()._authed) {
			_app.setBriletorUser(loginUser);
			_app.saveUserData();
			BriletorLogin._briletorUser = null;
		}
		// This check runs on every resume, not only after a login.
		if (_app.getBriletorUser()._authed)
			new Service(this).checkUserPlayGame(_app.getBriletorUser()._virtualId);
	}

	@Override
	public void onDestroy() {
		GPSController.turnOffScheduleGPS();
		super.onDestroy();
	}

	public void onCompleted(Service service, ServiceResponse result) {
		if (result.getAction() == ServiceAction.ActionCheckUserPlayGame && result.isSuccess())
			_app._playedGame = "success".equals(result.getData());
	}

	public void onTileClicked(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.btnShakeAndAdvertise:
			intent = new Intent(this, ShakeAndAdvertise.class);
			break;
		case R.id.idLayoutAdverHistory:
			intent = new Intent(this, AdvertiseMap.class);
			break;
		case R.id.btnShakeAndGreetings:
			intent = new Intent(this, ShakeAndGreeting.class);
			break;
		case R.id.idLayoutGreetHistory:
			// The history URL is filled with the user's language and then URL-encoded, so it can
			// be appended to the greeting URL as one piece.
			String history = String.format(Configs.SHAKE_GREETING_HISTORY,
					DreamTownTop.DREAM_TOWN_URL, _app.getBriletorUser()._languageID);
			intent = new Intent(this, DreamTownTop.class);
			intent.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY, String.format(Configs.SHAKE_GREETING_URL,
					DreamTownTop.DREAM_TOWN_URL) + URLEncoder.encode(history));
			intent.putExtra(DreamTownTop.TITLE_KEY, getString(R.string.TitleGreetingHistory));
			break;
		case R.id.idLayoutCoin:
			intent = new Intent(this, BuyCoin.class);
			break;
		case R.id.idLayoutSetting:
			intent = new Intent(this, SettingActivity.class);
			break;
		case R.id.layoutPlay:
			intent = new Intent(this, DreamTownTop.class);
			break;
		// Any view id not listed above opens MyDreamTown.
		default:
			intent = new Intent(this, MyDreamTown.class);
			break;
		}
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.switch_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item other than itemServerTest turns test mode off; the flag is set before the
		// updateServerTest calls that follow it.
		Configs.SERVER_TEST = item.getItemId() == R.id.itemServerTest;
		DreamTownTop.updateServerTest();
		MyDreamTown.updateServerTest();
		Service.updateServerTest();
		ShakeService.updateServerTest();
		jp.bralador.briletor_music.accounts.service.Service.updateServerTest();
		return true;
	}
}
