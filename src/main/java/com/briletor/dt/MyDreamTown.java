/*
 * An activity that shows the game's web pages in the web view it inherits from
 * WebBriletorActivity. On create it builds a gateway URL from the current server base and the
 * device language. Intent extras may replace that URL and change the title bar. It then writes
 * device and user values as cookies for the URL before loading it. The static cookie helper reads
 * the user's token and virtual id from the application singleton, so a user object must already be
 * present. The profile button is shown only once a game has been played, and both it and the
 * buy-coin handler open the coin shop.
 */
package com.briletor.dt;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.briletor.dt.buy.BuyCoin;
import com.briletor.dt.web.WebBriletorActivity;

import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import jp.bralador.briletor_music.accounts.data.UserData;

public class MyDreamTown extends WebBriletorActivity {
	/**
	 * Intent extra keys read in onCreate: the first carries a URL that replaces the gateway URL,
	 * the second sets the title text and hides the title bar, and the third sets the title text,
	 * hides the toolbar and shows the title bar.
	 */
	public static final String BUNLE_EXTRAS_KEY = "BUNLE_EXTRAS_KEY";
	public static final String TITLE_KEY = "TITLE_KEY";
	public static final String TITLE_HELP_INFO = "TITLE_HELP_INFO";
	
	// Request header keys
	private static final String kHTTPHeader_DeviceID = "X-GNT-DEVICE-ID";
	private static final String kHTTPHeader_DeviceType = "X-GNT-DEVICE-TYPE";
	private static final String kHTTPHeader_DeviceModel = "X-GNT-DEVICE-MODEL";
	private static final String kHTTPHeader_OSVersion = "X-GNT-OSVER";
	private static final String kHTTPHeader_Hardware = "X-GNT-MODEL";
	private static final String kHTTPHeader_AppVersion = "X-GNT-APPVER";
	private static final String kHTTPHeader_Token = "X-GNT-TOKEN";
	private static final String kHTTPHeader_AppID = "X-GNT-APPID"; // Dream Town: adr.dreamtown.global
	private static final String kHTTPHeader_UID = "X-GNT-UID";
	
	/**
	 * Evaluated once when the class loads; it stays mutable so updateServerTest can pick up a
	 * later change to Configs.SERVER_TEST.
	 */
	protected static String DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://app.staging.example"
			: "http://app.live.example";
	
	/**
	 * Call after changing Configs.SERVER_TEST and before the next onCreate, since _baseUrl is
	 * built from DREAM_TOWN_URL there; activities already created keep their old URL.
	 */
	public static void updateServerTest() {
		DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://app.staging.example"
				: "http://app.live.example";
	}
	
	private String 			_baseUrl;
	private	UserData 		_briletorUser;
	private DreamTownApplication _app;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		
		_app = (DreamTownApplication)getApplication();
		_briletorUser = _app.getBriletorUser();							
		String lang;
		// getDisplayLanguage names the language in the default locale's own language, so a
		// Japanese locale yields "日本語" and gets ja_JP; every other locale falls back to en.
		if(Locale.getDefault().getDisplayLanguage().contains("日本語")){
			lang = "ja_JP";
		}else{
			lang = "en";
		}
		_baseUrl = new StringBuilder().append(DREAM_TOWN_URL).append("/gateway?redirect=").append(URLEncoder.encode(DREAM_TOWN_URL + "/")).append(lang).toString();
		
		String url = null;
		String title = null;
		String titleHelpInfo = null;
		// Without extras all three values stay null and the gateway URL and default bars are kept.
		if (getIntent().getExtras() != null) {
			url = getIntent().getExtras().getString(BUNLE_EXTRAS_KEY);
			title = getIntent().getExtras().getString(TITLE_KEY);
			titleHelpInfo = getIntent().getExtras().getString(TITLE_HELP_INFO);			
		}
		if (title != null) {
			TextView titleView = (TextView) this.findViewById(R.id.titlePage);
			titleView.setText(title);
			findViewById(R.id.titleBar).setVisibility(View.GONE);			
		}
		// Runs after the title check, so when both extras are given the help title text wins and
		// the title bar ends up visible.
		if (titleHelpInfo != null) {
			TextView titleView = (TextView) this.findViewById(R.id.titlePage);
			titleView.setText(titleHelpInfo);			
			findViewById(R.id.toolbar).setVisibility(View.GONE);
			findViewById(R.id.titleBar).setVisibility(View.VISIBLE);			
		}
		if (url != null) {
			// A supplied URL replaces the gateway URL entirely but still receives the cookies in
			// loadWeb.
			_baseUrl = url;
		}
		
		// Called only after _baseUrl is final, so the cookies are set for the same URL that is
		// loaded.
		loadWeb();		
		if (DreamTownApplication.Instance()._playedGame) {
			findViewById(R.id.toolbar_profile).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.toolbar_profile).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Stores each value as a separate name=value cookie for cookieDomain, which callers here pass
	 * as a full URL; the device-related names double as cookie names. The last call stores the
	 * formatted date under the name expires.
	 */
	public static void setCookieForTop(Context context, String cookieDomain) {
		// createInstance must run before CookieSyncManager.getInstance at the end, which throws
		// IllegalStateException otherwise.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		// getBriletorUser() is dereferenced here and for the UID cookie, so a null user makes this
		// method throw.
		String sessionCookieToken = "auth_token="+DreamTownApplication.Instance().getBriletorUser()._token+";";
		String sessionCookieDevID = kHTTPHeader_DeviceID + "=" +DreamTownApplication.Instance().deviceId()+";";
		String sessionCookieDevType = kHTTPHeader_DeviceType + "=" + "Android;";
		String sessionCookieModel = kHTTPHeader_DeviceModel + "=" + DreamTownApplication.Instance().model()+";";
		String sessionCookieOsVersion = kHTTPHeader_OSVersion + "=" + DreamTownApplication.Instance().osVersion()+";";
		String sessionCookieHardware = kHTTPHeader_Hardware + "=" + DreamTownApplication.Instance().hardware()+";";
		String sessionCookieAppVersion = kHTTPHeader_AppVersion + "=" + DreamTownApplication.Instance().appVersion()+";";
		String sessionCookieUID = kHTTPHeader_UID + "=" + DreamTownApplication.Instance().getBriletorUser()._virtualId+";";
		String sessionCookieAppID = kHTTPHeader_AppID+ "="+Configs.APP_ID;
		
		cookieManager.setCookie(cookieDomain, sessionCookieToken);
		cookieManager.setCookie(cookieDomain, sessionCookieDevID);
		cookieManager.setCookie(cookieDomain, sessionCookieDevType);
		cookieManager.setCookie(cookieDomain, sessionCookieModel);
		cookieManager.setCookie(cookieDomain, sessionCookieOsVersion);
		cookieManager.setCookie(cookieDomain, sessionCookieHardware);
		cookieManager.setCookie(cookieDomain, sessionCookieAppVersion);
		cookieManager.setCookie(cookieDomain, sessionCookieUID);
		cookieManager.setCookie(cookieDomain, sessionCookieAppID);
		
		Date date = new Date();
		// Date normalises overflowing days, so adding 3 to day 30 of a 30-day month gives day 3 of
		// the next month.
		date.setDate(date.getDate()+3);
		// Create expiration date cookie
		CharSequence expiresText = DateFormat.format("EEEE, MMMM d, yyyy ", date.getTime());
		// The pattern yields weekday, month name, day and year followed by a space, with no time
		// of day.
		cookieManager.setCookie(cookieDomain, "expires" + "=" + expiresText);

		CookieSyncManager.getInstance().sync();
	}
	
	private void loadWeb() {
		// Cookies must be written before loadUrl so the first request already carries them.
		setCookieForTop(this, _baseUrl);		
		_webView.loadUrl(_baseUrl);
	}
		
	/**
	 * The single View parameter matches the signature used by layout onClick handlers.
	 */
	public void onBuyCoin(View v) {
		Intent msg = new Intent(this, BuyCoin.class);			
		this.startActivity(msg);
	}
	
	@Override
	public void onProfileClicked(View view){
		onBuyCoin(view);
	}
}
