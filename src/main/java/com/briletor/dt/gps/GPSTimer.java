package com.briletor.dt.gps;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;
import java.util.TimerTask;

class GPSTimer extends TimerTask {

	@Override
	public void run() {
		Calendar current = Calendar.getInstance() ;
		// Skips a run that comes less than TIMERGPS after the last fetch started.
		if(GPSController.timePre==null || (current.getTimeInMillis() -  GPSController.timePre.getTimeInMillis()>= GPSController.TIMERGPS))
		{
			GPSController.timePre = current;
			// The fetch runs on the main thread's Looper, which takes the location callbacks, so this
			// timer thread is free for the next run.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					GPSController.startFetchingLocation();
				}
			});
		}
	}

}
