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
	
	protected static String DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://app.staging.example"
			: "http://app.live.example";
	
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
		String lang = null;
		if(Locale.getDefault().getDisplayLanguage().contains("日本語")){
			lang = "ja_JP";
		}else{
			lang = "en";
		}
		_baseUrl = new StringBuilder().append(DREAM_TOWN_URL).append("/gateway?redirect=").append(URLEncoder.encode(DREAM_TOWN_URL + "/")).append(lang).toString();
		
		String temp = null;
		String tempTitle = null;
		String tempTitleInfo = null;
		if (getIntent().getExtras() != null) {
			temp = getIntent().getExtras().getString("BUNLE_EXTRAS_KEY");
			tempTitle = getIntent().getExtras().getString("TITLE_KEY");
			tempTitleInfo = getIntent().getExtras().getString("TITLE_HELP_INFO");			
		}
		if (tempTitle != null) {
			TextView tempView = (TextView) this.findViewById(R.id.titlePage);
			tempView.setText(tempTitle);
			findViewById(R.id.titleBar).setVisibility(View.GONE);			
		}
		if (tempTitleInfo != null) {
			TextView tempView = (TextView) this.findViewById(R.id.titlePage);
			tempView.setText(tempTitleInfo);			
			findViewById(R.id.toolbar).setVisibility(View.GONE);
			findViewById(R.id.titleBar).setVisibility(View.VISIBLE);			
		}
		if (temp != null) {
			_baseUrl = temp;
		}
		
		loadWeb();		
		if (DreamTownApplication.Instance()._playedGame == true) {
			findViewById(R.id.toolbar_profile).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.toolbar_profile).setVisibility(View.INVISIBLE);
		}
	}
	
	public static void setCookieForTop(Context context, String temp) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		String sessionCookieToken = "auth_token="+DreamTownApplication.Instance().getBriletorUser()._token+";";
		String sessionCookieDevID = kHTTPHeader_DeviceID + "=" +DreamTownApplication.Instance().deviceId()+";";
		String sessionCookieDevType = kHTTPHeader_DeviceType + "=" + "Android;";
		String sessionCookieModel = kHTTPHeader_DeviceModel + "=" + DreamTownApplication.Instance().model()+";";
		String sessionCookieOsVersion = kHTTPHeader_OSVersion + "=" + DreamTownApplication.Instance().osVersion()+";";
		String sessionCookieHardware = kHTTPHeader_Hardware + "=" + DreamTownApplication.Instance().hardware()+";";
		String sessionCookieAppVersion = kHTTPHeader_AppVersion + "=" + DreamTownApplication.Instance().appVersion()+";";
		String sessionCookieUID = kHTTPHeader_UID + "=" + DreamTownApplication.Instance().getBriletorUser()._virtualId+";";
		String sessionCookieAppID = kHTTPHeader_AppID+ "="+"adr.dreamtown.global";
		
		cookieManager.setCookie(temp, sessionCookieToken);
		cookieManager.setCookie(temp, sessionCookieDevID);
		cookieManager.setCookie(temp, sessionCookieDevType);
		cookieManager.setCookie(temp, sessionCookieModel);
		cookieManager.setCookie(temp, sessionCookieOsVersion);
		cookieManager.setCookie(temp, sessionCookieHardware);
		cookieManager.setCookie(temp, sessionCookieAppVersion);
		cookieManager.setCookie(temp, sessionCookieUID);
		cookieManager.setCookie(temp, sessionCookieAppID);
		
		long dtMili = System.currentTimeMillis();
		Date date = new Date(dtMili);
		date.setDate(date.getDate()+3);
		// Create expiration date cookie
		CharSequence expiresText = DateFormat.format("EEEE, MMMM d, yyyy ", date.getTime());
		cookieManager.setCookie(temp, "expires" + "=" + expiresText);

		CookieSyncManager.getInstance().sync();
	}
	
	private void loadWeb() {
		setCookieForTop(this, _baseUrl);		
		_webView.loadUrl(_baseUrl);
	}
		
	public void onBuyCoin(View v) {
		Intent msg = new Intent(this, BuyCoin.class);			
		this.startActivity(msg);
	}
	
	@Override
	public void onProfileClicked(View view){
		onBuyCoin(view);
	}
}
