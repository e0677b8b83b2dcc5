/*
 * Holds build-wide constants: a mutable SERVER_TEST switch that code elsewhere reads to choose
 * between staging and release hosts, base addresses for the site, the API and the town pages, help
 * pages in a plain and a _JP variant, and format templates filled with String.format.
 */
package com.briletor.dt;

public class Configs {

	//Set SERVER_TEST=false when build
	public static boolean SERVER_TEST = false;
	public static final String URL_SERVER_TEST = "http://www2.staging.example";
	public static final String URL_SERVER_RELEASE = "http://release.example";
	public static final String API_URL_TEST = "http://api.staging.example:8080/briletor";
	public static final String API_URL = "http://api.release.example/briletor";
	public static final String DREAM_TOWN_URL = "http://gps.staging.example";
	public static final String DREAM_TOWN_URL_RELEASE = "http://dt.release.example";
	/**
	 * Sent by DreamTownTop as the value of the X-GNT-APPID cookie.
	 */
	public static final String APP_ID = "adr.dreamtown.global";
	public static final String SITE_JP = "http://gps.staging.example/en/about";
	public static final String HELP_JP = "http://gps.staging.example/en/help";
	public static final String HELP_PAGE_TERM = "http://dt.release.example/app/application_currency_terms_android.html";
	public static final String HELP_PAGE_CURRENCY = "http://dt.release.example/app/currency_information_android.html";
	public static final String HELP_PAGE_WARNINGS = "http://dt.release.example/app/warnings_android.html";

	/**
	 * Same pages as the three above; only the page name gains a "_jp" suffix.
	 */
	public static final String HELP_PAGE_TERM_JP = "http://dt.release.example/app/application_currency_terms_android_jp.html";
	public static final String HELP_PAGE_CURRENCY_JP = "http://dt.release.example/app/currency_information_android_jp.html";
	public static final String HELP_PAGE_WARNINGS_JP = "http://dt.release.example/app/warnings_android_jp.html";

	/**
	 * One %s for the base host; the string ends in "redirect=", so the caller appends the redirect
	 * target after formatting.
	 */
	public static final String SHAKE_GREETING_URL = "%s/gateway?redirect=";
	public static final String SHAKE_GREETING_HISTORY = "%s/%s/greetingshakehistory";
	public static final String SHAKE_ADVERTISE_URL = "%s/gateway?redirect=";
	/**
	 * Takes four values in order: host, path segment, latitude and longitude, e.g. base, seg, 1.5
	 * and 2.5 give "base/seg/advshake?lat=1.5&lon=2.5".
	 */
	public static final String SHAKE_ADVERTISE_RESULT = "%s/%s/advshake?lat=%s&lon=%s";
}
