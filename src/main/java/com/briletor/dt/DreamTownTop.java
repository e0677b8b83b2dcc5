/*
 * Activity that shows the town web pages in the WebView it inherits from WebBriletorActivity. The
 * page address defaults to "/top" on the host chosen by Configs.SERVER_TEST. A BUNLE_EXTRAS_KEY
 * extra in the starting intent replaces it, and a "URL" extra reloads on every resume. Before each
 * load, setCookieForTop writes the user's token and the device and app details as cookies for that
 * address, so the first request already carries them. Title extras switch between the title bar
 * and the toolbar, and the profile button opens the coin purchase screen.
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

import java.util.Date;

import jp.bralador.briletor_music.accounts.data.UserData;

public class DreamTownTop extends WebBriletorActivity
{
	/**
	 * Evaluated once when the class loads; after Configs.SERVER_TEST changes, updateServerTest
	 * must run before the next onCreate to pick up the other host.
	 */
	protected static String DREAM_TOWN_URL = Configs.SERVER_TEST ? Configs.DREAM_TOWN_URL : Configs.DREAM_TOWN_URL_RELEASE;
	private String _baseUrl;
	private DreamTownApplication _app;
	private UserData _briletorUser;
	/**
	 * Intent extra keys: target address, a page title shown with the title bar hidden, and a help
	 * title shown with the toolbar hidden and the title bar shown.
	 */
	public final static String BUNLE_EXTRAS_KEY = "BUNLE_EXTRAS_KEY";
	public final static String TITLE_KEY = "TITLE_KEY";
	public final static String TITLE_HELP_INFO = "TITLE_HELP_INFO";
	
	/**
	 * These names are used only as cookie names in setCookieForTop, not set as request headers
	 * here.
	 */
	private static final String kHTTPHeader_AppID = "X-GNT-APPID";
    private static final String kHTTPHeader_AppVersion = "X-GNT-APPVER";
    private static final String kHTTPHeader_DeviceID = "X-GNT-DEVICE-ID";
    private static final String kHTTPHeader_DeviceType = "X-GNT-DEVICE-TYPE";
    private static final String kHTTPHeader_DeviceModel = "X-GNT-DEVICE-MODEL";
    private static final String kHTTPHeader_Token = "X-GNT-TOKEN";
    private static final String kHTTPHeader_Hardware = "X-GNT-MODEL";
    private static final String kHTTPHeader_OSVersion = "X-GNT-OSVER";
    private static final String kHTTPHeader_UID = "X-GNT-UID";
	 
	public static void updateServerTest(){
		DREAM_TOWN_URL=Configs.SERVER_TEST ? Configs.DREAM_TOWN_URL : Configs.DREAM_TOWN_URL_RELEASE;
	}
	@Override
	public void onResume(){
		// The intent does not change between resumes, so an activity started with "URL" reloads
		// that page and sets showBadge on every return to the foreground; this runs before
		// super.onResume.
		if(getIntent()!= null && getIntent().hasExtra("URL")){
			_baseUrl = getIntent().getStringExtra("URL");
			loadWeb();
			showBadge=true;
		}
		
		super.onResume();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String url = null;
		String title = null;
		String titleHelpInfo = null;
		// Extras are read before super.onCreate, so showBadge already holds its value when the
		// superclass setup runs.
		if (getIntent().getExtras() != null){
			url = getIntent().getExtras().getString(BUNLE_EXTRAS_KEY);
			 title = getIntent().getExtras().getString(TITLE_KEY);
			 titleHelpInfo = getIntent().getExtras().getString(TITLE_HELP_INFO);
			showBadge= url!= null;
		}
		super.onCreate(savedInstanceState);
		_app = (DreamTownApplication)getApplication();
		_briletorUser = _app.getBriletorUser();
		// Default target, replaced below when the starting intent supplied an address.
		_baseUrl = DREAM_TOWN_URL + "/top";
		if(title!=null){
			TextView titleView = (TextView) findViewById(R.id.titlePage);
			titleView.setText(title);
			View titleBar = findViewById(R.id.titleBar);
			titleBar.setVisibility(View.GONE);
		}
		
		// When both title extras are present, this branch runs last: its text wins, the toolbar is
		// hidden and the title bar is shown again.
		if(titleHelpInfo!=null){
			TextView titleView = (TextView) findViewById(R.id.titlePage);
			titleView.setText(titleHelpInfo);
			View toolbar = findViewById(R.id.toolbar);
			toolbar.setVisibility(View.GONE);
			View titleBar = findViewById(R.id.titleBar);
			titleBar.setVisibility(View.VISIBLE);
		}
		
		if(url!=null)
			_baseUrl = url;
		loadWeb();
		
		// The profile button shows only after a game has been played; INVISIBLE keeps its layout
		// space, so the toolbar does not shift.
		if(DreamTownApplication.Instance()._playedGame){
			findViewById(R.id.toolbar_profile).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.toolbar_profile).setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Writes each value as a separate name=value cookie for the given address. It reads
	 * DreamTownApplication.Instance() and its user, so both must already exist. The expiry is
	 * today plus three days; setDate rolls over months, so day 30 of a 30-day month becomes day 3
	 * of the next. The date is formatted as weekday, month name, day and year with a trailing
	 * space.
	 */
	public static void setCookieForTop(Context context, String cookieDomain){
		// createInstance has to run before CookieSyncManager.getInstance() at the end, which
		// throws if no instance was created.
		CookieSyncManager.createInstance(context);  
		CookieManager cookieManager = CookieManager.getInstance();
		 cookieManager.setAcceptCookie(true);
		 String deviceID = DreamTownApplication.Instance().deviceId();
		 String sessionCookieToken = "auth_token=" + DreamTownApplication.Instance().getBriletorUser()._token + ";";
		 String sessionCookieDevID = kHTTPHeader_DeviceID + "=" + deviceID + ";";
		 String sessionCookieDevType = kHTTPHeader_DeviceType + "=" + "Android"
		                                 + ";";
		 String sessionCookieModel = kHTTPHeader_DeviceModel + "=" + DreamTownApplication.Instance().model() + ";";
		 String sessionCookieOsVersion = kHTTPHeader_OSVersion + "=" + DreamTownApplication.Instance().osVersion() + ";";
		 String sessionCookieHardware = kHTTPHeader_Hardware + "=" + DreamTownApplication.Instance().hardware() + ";";
		 String sessionCookieAppVersion = kHTTPHeader_AppVersion + "=" + DreamTownApplication.Instance().appVersion() + ";";
		 String sessionCookieUID = kHTTPHeader_UID + "=" + DreamTownApplication.Instance().getBriletorUser()._virtualId + ";";
		 String sessionCookieAppID = kHTTPHeader_AppID + "=" + Configs.APP_ID;
		 cookieManager.setCookie(cookieDomain, sessionCookieToken);
		 cookieManager.setCookie(cookieDomain, sessionCookieDevID);
		 cookieManager.setCookie(cookieDomain, sessionCookieDevType);
		 cookieManager.setCookie(cookieDomain, sessionCookieModel);
		 cookieManager.setCookie(cookieDomain, sessionCookieOsVersion);
		 cookieManager.setCookie(cookieDomain, sessionCookieHardware);
		 cookieManager.setCookie(cookieDomain, sessionCookieAppVersion);
		 cookieManager.setCookie(cookieDomain, sessionCookieUID);
		 cookieManager.setCookie(cookieDomain, sessionCookieAppID);
		 Date expiryDate = new Date();
		 expiryDate.setDate(expiryDate.getDate()+3);
		 CharSequence formattedDate = DateFormat.format("EEEE, MMMM d, yyyy ", expiryDate.getTime());
		 
		 cookieManager.setCookie(cookieDomain, "expires=" + formattedDate);
		 // Pushes the cookies just set to persistent storage so the WebView request below can read
		 // them.
		 CookieSyncManager.getInstance().sync();
	}
	
	private void loadWeb()
	{
		// Cookies are set for the exact address before loadUrl, so the first page request includes
		// them.
		setCookieForTop(this, _baseUrl);
		_webView.loadUrl(_baseUrl);
	}
	
	/**
	 * Opens the coin purchase screen with no extras.
	 */
	public void onBuyCoin(View v){
		Intent msg = new Intent(this, BuyCoin.class);
		startActivity(msg);
	}

	@Override
    public void onProfileClicked(View view) {
    	onBuyCoin(view);
    }
	
	@Override
	public void onPause(){
		super.onPause();
	}
}
