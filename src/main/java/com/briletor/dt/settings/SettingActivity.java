/*
 * Settings screen that shows the app version, the login state and a list of related apps from the
 * server, and opens help, about, policy, feedback mail, system language settings and login.
 * onCreate starts the app-list request, and the reply comes back through onCompleted, which looks
 * up the list layouts before showBriletorApp fills them. updateStatusAccount redraws the account
 * row on each resume and after a logout. Login runs BriletorLogin for a result, and
 * onActivityResult copies the logged-in user into the application. onPause finishes the screen
 * unless a login result is awaited, so leaving it any other way closes it.
 */
package com.briletor.dt.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briletor.dt.Configs;
import com.briletor.dt.DreamTownApplication;
import com.briletor.dt.DreamTownTop;
import com.briletor.dt.MainActivity;
import com.briletor.dt.R;
import com.briletor.dt.service.BriletorAppView;
import com.briletor.dt.service.PushService;
import com.briletor.dt.service.Service;
import com.briletor.dt.service.ServiceAction;
import com.briletor.dt.service.data.BriletorApp;

import java.util.ArrayList;
import java.util.List;

import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.UserData;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;

/**
 * Listens on two services: the accounts library's ServiceListener for the logout call, whose
 * onCompleted is empty, and the app's own ServiceListener for the app-list request.
 */
public class SettingActivity extends Activity implements ServiceListener, com.briletor.dt.service.ServiceListener {
	public static boolean _stateLogined = false;
	/**
	 * Title of the logout confirmation, read from R.string.LogoutMsg in onCreate and empty before
	 * that.
	 */
	private String BRILETOR_ALERT = "";
	/**
	 * Kept as a field so that the Cancel item inside the dialog's own listener can dismiss it.
	 */
	private AlertDialog _alert;
	private Service _serviceGetBriletorApps;
	private DreamTownApplication _app;
	/**
	 * Both layouts are assigned only in onCompleted, so they stay null until the app-list reply
	 * arrives.
	 */
	private LinearLayout _viewBriletorApps;
	private LinearLayout _listBriletorApp;
	/** Set while the login screen is open for a result, which this screen must stay to receive. */
	private boolean _waitingLogin = false;

	@Override
	public void onResume() {
		super.onResume();
		updateStatusAccount();
	}

	/**
	 * Chooses the icon and label from _authed on the application's user: logged in shows the
	 * logout label, logged out shows the login label. It needs the layout and _app, which onCreate
	 * sets before the first onResume.
	 */
	private void updateStatusAccount() {
		View view = findViewById(R.id.mobionicon);
		TextView txtStatus = (TextView) findViewById(R.id.briletor);
		if (_app.getBriletorUser()._authed) {
//			Logged in
			view.setBackgroundResource(R.drawable.e144);
			txtStatus.setText(getString(R.string.SettingViewBriletorLogout));
		} else {
//			Not logged in
			view.setBackgroundResource(R.drawable.e03f);
			txtStatus.setText(getString(R.string.SettingViewBriletorLogin));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Must be set before onResume, which reads the user through _app.
		_app = (DreamTownApplication) getApplication();
		BRILETOR_ALERT = getString(R.string.LogoutMsg);
		showVersion();
		// The service gets this activity as its listener, so the reply arrives in
		// onCompleted(Service, ServiceResponse).
		_serviceGetBriletorApps = new Service(SettingActivity.this);
		_serviceGetBriletorApps.getBriletorApp();
	}

	private void showVersion() {
		TextView textVersion = (TextView) findViewById(R.id.txtVersion);
		// ".vn" is appended when Configs.SERVER_TEST is true and ".com" otherwise.
		textVersion.setText(DreamTownApplication.Instance().appVersion()
				+ (Configs.SERVER_TEST ? ".vn" : ".com"));
	}

	public void onMusicHelpClicked(View v) {
		Intent msg = new Intent(this, DreamTownTop.class);
		// With SINGLE_TOP, a DreamTownTop already at the top of the stack is reused rather than
		// stacked again; the page and title go as extras.
		msg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		msg.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY, getString(R.string.PAGE_HELP));
		msg.putExtra(DreamTownTop.TITLE_HELP_INFO, getString(R.string.TopBtnHelp));

		startActivity(msg);
	}

	public void onMusicSiteClicked(View v) {
		Intent msg = new Intent(this, DreamTownTop.class);
		msg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		msg.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY, getString(R.string.PAGE_ABOUT));
		msg.putExtra(DreamTownTop.TITLE_HELP_INFO, getString(R.string.Detail));
		startActivity(msg);
	}

	public void onFeedbackClicked(View v) {
		sendMailFeedBack();
	}

	public void onPolicyClicked(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://staging.example/en/about"));
		startActivity(browserIntent);
	}

	public void onLikeClicked(View v) {

	}

	public void onFollowClicked(View v) {

	}

	/**
	 * The body starts with a separator line, followed by model, OS, device ID and app version,
	 * each ending in a blank line. User ID and email are added only when the user is logged in. A
	 * chooser lets the user pick the mail app.
	 */
	public void sendMailFeedBack() {
		String message = "\n--------------------------------\n";

		message += "Device Model: " + DreamTownApplication.Instance().deviceType() + "\n\n";
		message += "Device System: " + DreamTownApplication.Instance().osVersion() + "\n\n";
		message += "Device ID: " + DreamTownApplication.Instance().deviceId() + "\n\n";
		message += "App Version: " + DreamTownApplication.Instance().appVersion() + "\n\n";

		if(DreamTownApplication.Instance().getBriletorUser()._authed)
		{
			message += "User ID: " + DreamTownApplication.Instance().getBriletorUser()._virtualId + "\n\n";
			message += "User Name: " + DreamTownApplication.Instance().getBriletorUser()._email + "\n\n";
		}
		String to = "support@helpdesk.example";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				"Dream Town Android feedback");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);	
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}

	public void onLoginLogoutFacebook(View v) {
	}

	/**
	 * When logged in, this shows a two-item list where index 0 is Ok and index 1 is Cancel. When
	 * logged out, it opens BriletorLogin for a result under MainActivity.BRILETOR_LOGIN.
	 */
	public void onLoginLogout(View v) {

		if (_app.getBriletorUser()._authed) {
			CharSequence[] items = new CharSequence[] {
					getString(R.string.Ok),
					getString(R.string.Cancel) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(BRILETOR_ALERT);

			builder.setItems(items, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int item) {
			    	if(item==0)
			    	{
						// The token is read here and passed to logout before resetUserData and the
						// _authed change below run.
						PushService.CUR_USER_TOKEN= _app.getBriletorUser()._token;
			    		// The logout reply goes to the empty accounts onCompleted. Local state is
			    		// cleared at once without waiting for it.
			    		jp.bralador.briletor_music.accounts.service.Service logoutService = new jp.bralador.briletor_music.accounts.service.Service(SettingActivity.this);
			    		logoutService.logout(_app.getBriletorUser()._token);

						DreamTownApplication.Instance().resetUserData();
						// _authed is set false here so that updateStatusAccount draws the
						// logged-out state straight away.
						_app.getBriletorUser()._authed = false;
						updateStatusAccount();
//						delete Shared Preference
						deletePrefs(); 
					}
			    	else
			    	{
			    		_alert.dismiss();
			    	}
			    }

			});
			_alert = builder.create();
			_alert.show();
		} else {
			Intent msg = new Intent(this, BriletorLogin.class);
			msg.putExtra("APP_VERSION", MainActivity.APP_VERSION);
			// Set before starting so that the onPause triggered by opening login does not finish
			// this screen.
			_waitingLogin = true;
			startActivityForResult(msg, MainActivity.BRILETOR_LOGIN);
		}
	}

	/**
	 * Resets the badge to "0" and clears NotificationId in the push preferences, sends the push
	 * broadcast, and then stops the push service. commit writes synchronously.
	 */
	private void deletePrefs() {
		SharedPreferences settings = getSharedPreferences("==BriletorPushService==", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("BRILETOR_BADGE", "0");
		editor.putString("NotificationId", null);
		editor.commit();
		pushBroadCast();
		stopPushService();
	}

	private void stopPushService() {
		SharedPreferences settings = getSharedPreferences("==BriletorPushService==", Context.MODE_PRIVATE);
		// A missing isStarted key counts as started. Writing false before actionStop means later
		// calls skip the stop.
		boolean isStarted = settings.getBoolean("isStarted", true);
		if (isStarted) {
			SharedPreferences prefs = getSharedPreferences("==BriletorPushService==", Context.MODE_PRIVATE);
			prefs.edit().putBoolean("isStarted", false).commit();
			PushService.actionStop(getApplicationContext());
		}
	}
	private void pushBroadCast()
	{
		// Sent after the badge was reset, with no extras.
		Intent broadcast = new Intent("ACTION_PUSH_BROADCAST_DT");
		sendBroadcast(broadcast);
	}

	public void onLoginLogoutTwitter(View v) {
	}

	@Override
	public void onCompleted(jp.bralador.briletor_music.accounts.service.Service service, ServiceResponse result) {

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User data is copied only for BRILETOR_LOGIN with RESULT_OK and a login result of "OK". The
		// fields come from the static BriletorLogin._briletorUser into the application's user, and are
		// then saved.
		if (requestCode == MainActivity.BRILETOR_LOGIN) {
			_waitingLogin = false;

			if (resultCode == Activity.RESULT_OK) {
				// Any other login result value leaves the application's user unchanged.
				if (data.getStringExtra(BriletorLogin.FIELD_LOGIN_RESULT)
						.equals("OK")) {

					UserData briletorUser = DreamTownApplication.Instance().getBriletorUser();
					briletorUser._authed = BriletorLogin._briletorUser._authed;
					briletorUser._token = BriletorLogin._briletorUser._token;
					briletorUser._nickname = BriletorLogin._briletorUser._nickname;
					briletorUser._email = BriletorLogin._briletorUser._email;
					briletorUser._gender = BriletorLogin._briletorUser._gender;
					briletorUser._firstname = BriletorLogin._briletorUser._firstname;
					briletorUser._lastname = BriletorLogin._briletorUser._lastname;
					briletorUser._country = BriletorLogin._briletorUser._country;
					briletorUser._birthdate = BriletorLogin._briletorUser._birthdate;
					briletorUser._realId = BriletorLogin._briletorUser._realId;
					briletorUser._virtualId = BriletorLogin._briletorUser._virtualId;
					briletorUser._avatarPath = BriletorLogin._briletorUser._avatarPath;
					briletorUser._languageID = BriletorLogin._briletorUser._languageID;
					briletorUser._count_new_notification= BriletorLogin._briletorUser._count_new_notification;
					DreamTownApplication.Instance().saveUserData(briletorUser);
					// Taken over once, so the main menu does not take it again after a logout.
					BriletorLogin._briletorUser = null;
				}

			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	public void onLanguageClicked(View view) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Opens the system language settings by naming the component in the com.android.settings
		// package directly.
		intent.setClassName("com.android.settings",
				"com.android.settings.LanguageSettings");
		startActivity(intent);
	}
	@Override
	public void onCompleted(Service service, com.briletor.dt.service.ServiceResponse result) {
		// Only the app-list action is handled. Both layouts are looked up here because
		// showBriletorApp uses them.
		if (result.getAction() == ServiceAction.ActionGetBriletorApp) {
			_viewBriletorApps = (LinearLayout) findViewById(R.id.viewBriletorApps);
			_listBriletorApp = (LinearLayout) findViewById(R.id.list_briletor_app);
			if (result.isSuccess()) {
				// On failure, null is passed instead, which hides the whole section.
				ArrayList<BriletorApp> list = (ArrayList<BriletorApp>) result.getData();
				showBriletorApp(list);
			} else {
				showBriletorApp(null);
			}

		}
	}

	/**
	 * A null or empty list hides the whole section. Otherwise one inflated row per app is appended
	 * to _listBriletorApp. Existing rows are not cleared, so each call adds more.
	 */
	public void showBriletorApp(ArrayList<BriletorApp> list) {
		if (list == null || list.size() == 0) {
			_viewBriletorApps.setVisibility(View.GONE);
		} else {
			_viewBriletorApps.setVisibility(View.VISIBLE);
			// Collects the package name of every installed application, with no extra flags.
			List<ApplicationInfo> listApp = getPackageManager()
					.getInstalledApplications(0);
			ArrayList<String> nameInstalledApp = new ArrayList<String>();
			for (int i = 0; i < listApp.size(); i++) {
				ApplicationInfo appInfo = listApp.get(i);
				String packageName = appInfo.packageName;
				nameInstalledApp.add(packageName);
			}
			for (int i = 0; i < list.size(); i++) {
				// Each row is inflated with no parent, so its layout params come from the addView
				// below.
				LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
				LinearLayout layoutApp = (LinearLayout) layoutInflater.inflate(R.layout.briletor_app, null);
				BriletorApp app = list.get(i);
				// The package name follows the first '=' of the install link
				int range = app._installLink.indexOf("=");
				// For a link "a?id=b.c", the text after the first '=' is "b.c". With no '='
				// present, indexOf gives -1 and the whole link is kept.
				String packageName = app._installLink.substring(range+1, app._installLink.length());
				TextView nameApp = (TextView) layoutApp.findViewById(R.id.name_briletor_app);
				BriletorAppView logoApp = (BriletorAppView) layoutApp.findViewById(R.id.logo_briletor_app);
				nameInstalledApp.contains(packageName);
				nameApp.setText(app._name);
				// The logo view gets the app data first, then starts loading the image from
				// app._logo.
				logoApp.setBriletorApp(app);
				logoApp.downloadByAvatarLink(app._logo);
				_listBriletorApp.addView(layoutApp);
			}
		}

	}
	
	@Override
	public void onPause(){
		super.onPause();
		// The screen also closes when the help page, browser or mail chooser covers it.
		if (!_waitingLogin)
			this.finish();
		
	}
}
