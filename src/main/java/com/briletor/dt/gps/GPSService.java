/*
 * Obtains one device location and reports it through GPSServiceListener. startService checks which
 * of the GPS and network providers are enabled, requests updates from them, and schedules
 * LastKnownLocationTask as a timed fallback. The first GPS fix cancels that fallback, stops both
 * providers' updates, reverse-geocodes the point into an address string and reports success. If
 * the fallback fires first, it stops updates, takes the newer of the providers' last known
 * locations, geocodes it the same way, and reports success or failure. Fields such as gps_enabled,
 * gpsTimer and gpsInfo are shared between startService and these callbacks.
 */
package com.briletor.dt.gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.briletor.dt.service.data.GPSInfo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GPSService {
	public static final int REQUEST_GPS_CODE = 10;
	public interface GPSServiceListener {
		void onGetGPSSuccess(GPSInfo in);
		void onGetGPSFail();
	}
	/**
	 * The GPS listener cancels this timer once a fix arrives, so the fallback does not report a
	 * second time. A cancelled java.util.Timer rejects any later schedule call, so each fetch
	 * makes a new one.
	 */
	Timer gpsTimer = new Timer();
	Context context;
	LocationManager mlocManager;
	Criteria criteria;
	/**
	 * Written by startService and read by LastKnownLocationTask to decide which providers to stop
	 * and query.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
	public GPSServiceListener listener;
	/**
	 * Replaced with a new object for each reported location, then handed to the listener.
	 */
	GPSInfo gpsInfo;
	
	public GPSService(Context context) {
		this.context = context;
		criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_FINE);
	    criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
	    
		mlocManager =
	        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startService() {
		// Each provider check has its own try, so if one throws, that flag keeps its earlier value
		// and the other check still runs.
		try {
			gps_enabled = mlocManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = mlocManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// If neither provider is enabled, nothing is requested and no timer is set, so the
		// listener is never called for this attempt.
		if (gps_enabled || network_enabled) {
			
			mlocManager.getBestProvider(criteria, true);
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			
			// GPS updates also need the allowed-providers setting to be non-null and non-empty; a
			// minimum time and distance of 0 ask for every update.
			if(locationProviders !=null && !locationProviders.equalsIgnoreCase("") && gps_enabled)
				mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
			
			// Its listener ignores the updates, so network data reaches the listener only through
			// the fallback's last known location.
			if(network_enabled)
				mlocManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
			// Fallback after 5000 ms: if no GPS fix has cancelled the timer by then,
			// LastKnownLocationTask uses the last known locations.
			gpsTimer = new Timer();
			gpsTimer.schedule(new LastKnownLocationTask(), 5000);
		}
	}
	
	/**
	 * Like startService but GPS only, with a 7000 ms fallback; when gpsOnly is false nothing
	 * happens. network_enabled is not re-read here, so the fallback still queries the network
	 * provider if an earlier call set it.
	 */
	public void startService(boolean gpsOnly) {
		if(gpsOnly){
			try {
				gps_enabled = mlocManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
			
			if (gps_enabled) {
			
				mlocManager.getBestProvider(criteria, true);
				String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
				
				if(locationProviders !=null && !locationProviders.equalsIgnoreCase("") && gps_enabled)
					mlocManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
				
				gpsTimer = new Timer();
				gpsTimer.schedule(new LastKnownLocationTask(), 7000);
			}
		}
	}
	/**
	 * Runs on the Timer's own thread and only posts runnable to timerHandler, so the location work
	 * and listener calls happen on the handler's thread.
	 */
	class LastKnownLocationTask extends TimerTask {
		private Runnable runnable = new Runnable() {
			public void run() {
				 Location gps_loc = null, net_loc = null, finalLoc = null;
		         if (gps_enabled){
			         mlocManager.removeUpdates(locationListenerGps);
		        	 gps_loc=mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		         }
		         if (network_enabled){
			         mlocManager.removeUpdates(locationListenerNetwork);
		        	 net_loc=mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		         }
		         // When both fixes exist the newer timestamp wins, e.g. GPS at 1000 and network at
		         // 2000 picks network; equal times also pick network.
		         if (gps_loc != null && net_loc != null) {
		 
		            // prefer the more recent fix
		             if (gps_loc.getTime() > net_loc.getTime())
		                 finalLoc = gps_loc;
		             else
		                 finalLoc = net_loc;
		 
		         } else {
		 
		            if (gps_loc != null) {
		                 finalLoc = gps_loc;
		             } else if (net_loc != null) {
		                 finalLoc = net_loc;
		             }
		         }
		 
		         // With no last known fix from either provider, failure is reported.
		         if (finalLoc != null) {
					gpsInfo = new GPSInfo();
					gpsInfo.setLat(finalLoc.getLatitude());
					gpsInfo.setLng(finalLoc.getLongitude());
					Geocoder gcd = new Geocoder(context, Locale.getDefault());
					List<Address> addresses;
					try {
						addresses = gcd.getFromLocation(gpsInfo.getLat(),
								gpsInfo.getLng(), 1);
						// Address lines are joined with a comma after each, so lines A and B give
						// "A,B,". If geocoding throws IOException, success is still reported
						// without info.
						if (addresses.size() > 0) {
							Address address = addresses.get(0);
							String info = "";
							for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
								info = info + address.getAddressLine(i) + ",";
							gpsInfo.setInfo(info);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					listener.onGetGPSSuccess(gpsInfo);
				} else {
					listener.onGetGPSFail();
				}
			}
		};
		
		public void run() { 
			timerHandler.post(runnable); 
		} 
	}
	/**
	 * Created while the GPSService is constructed, so it posts to that thread's Looper.
	 */
	Handler timerHandler = new Handler();
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Cancel the fallback first so success is not reported twice. Then remove both providers'
			// updates so only this first fix is used.
			gpsTimer.cancel();
			mlocManager.removeUpdates(this);
			mlocManager.removeUpdates(locationListenerNetwork);
			// A null location reports failure even though updates have already been removed and
			// the fallback cancelled.
			if (location != null) {
				gpsInfo = new GPSInfo();
				gpsInfo.setLat(location.getLatitude());
				gpsInfo.setLng(location.getLongitude());
				Geocoder gcd = new Geocoder(context, Locale.getDefault());
				List<Address> addresses;
				try {
					addresses = gcd.getFromLocation(gpsInfo.getLat(),
							gpsInfo.getLng(), 1);
					if (addresses.size() > 0) {
						Address address = addresses.get(0);
						String info = "";
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
							info = info + address.getAddressLine(i) + ",";
						gpsInfo.setInfo(info);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				listener.onGetGPSSuccess(gpsInfo);
			} else {
				listener.onGetGPSFail();
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Does nothing with updates; it exists so network updates can be requested and later removed.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Shows a dialog only when context is an Activity; with any other context the call has no
	 * effect. OK opens the system location settings, and Cancel just closes the dialog.
	 */
	public void showError()
	{
		if (context instanceof Activity) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);

			alertDialogBuilder
					.setMessage(
							"\ufffd?\ufffd\ufffd?\ufffd\u30b5\u30fc\u30d3\u30b9\ufffd?\ufffdGPS\u901a\u4fe1\u3092\u884c\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\u3002\u3088\ufffd?\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\ufffd?\ufffd\uff1f")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent callGPSSettingIntent = new Intent(
											android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									context.startActivity(callGPSSettingIntent);
								}
							});
			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = alertDialogBuilder.create();
			alert.show();
		}
	}
	
	/**
	 * Returns false if the service lookup or the provider check throws.
	 */
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationManager = null;
		boolean gps_enabled = false;
		try {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {}
		return gps_enabled;
	}
}
