/*
 * Keeps app-wide location state in static fields: one GPSService built on the application context,
 * the last latitude and longitude as strings, and a repeating timer. startFetchingLocation starts
 * one fetch and installs a listener that stores the result in application data under KEY_GPS.
 * turnOnScheduleGPS runs GPSTimer every TIMERGPS ms, and turnOffScheduleGPS cancels it.
 */
package com.briletor.dt.gps;

import android.util.Log;

import com.briletor.dt.DreamTownApplication;
import com.briletor.dt.service.data.GPSInfo;

import java.util.Calendar;
import java.util.Timer;

public class GPSController {
	private static final String LOG_TAG = "GPS Controller";
	private static GPSService _gpsService = new GPSService(DreamTownApplication.Instance());

	public static final String KEY_GPS = "key_gps";
	
	private static String _lat;
	private static String _lon;

	public static void setLat(String lat) {
		_lat = lat;
	}

	public static String getLat() {
		return _lat;
	}

	public static void setLon(String lon) {
		_lon = lon;
	}

	public static String getLon() {
		return _lon;
	}

	public static void startFetchingLocation() {
		_gpsService.startService();

		_gpsService.listener = new GPSService.GPSServiceListener() {
			public void onGetGPSSuccess(GPSInfo in) {
				DreamTownApplication app = DreamTownApplication.Instance();
				app.putData(KEY_GPS, in);
				
				Log.d(LOG_TAG, "success");
				
				// Concatenating with an empty string turns the numeric coordinate into its decimal
				// text.
				_lat = in.getLat() + "";
				_lon = in.getLng() + "";
			}

			public void onGetGPSFail() {
				DreamTownApplication app = DreamTownApplication.Instance();
				// Storing null marks that no location is known, so readers of KEY_GPS must handle
				// null.
				app.putData(KEY_GPS, null);
				
				Log.d(LOG_TAG, "fail");
			}
		};
	}
	
	public static GPSService getService()
	{
		return _gpsService;
	}
	public static  Calendar timePre = null;
	public static Timer timerGPS;
	/**
	 * 600000 ms is ten minutes; GPSTimer compares elapsed time against this same value.
	 */
	public static long TIMERGPS = 600000;
	public static void turnOnScheduleGPS()
	{
		timerGPS = new Timer() ;
		// A delay of 0 runs the first check at once.
		timerGPS.schedule(new GPSTimer(), 0, TIMERGPS) ;
	}
	public static void turnOffScheduleGPS(){
    	if(timerGPS!=null)
    	{
    		timerGPS.cancel();
    	}
    	timerGPS = null;
    	
    }
}
