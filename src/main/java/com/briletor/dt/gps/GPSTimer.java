package com.briletor.dt.gps;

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
			// Gives the timer thread a Looper for location callbacks. loop() then blocks this
			// thread until it is quit.
			Looper.prepare();
			GPSController.startFetchingLocation();
			Looper.loop();
		}
	}

}
