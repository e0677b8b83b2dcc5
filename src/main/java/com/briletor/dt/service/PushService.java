package com.briletor.dt.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service for push notifications. CUR_USER_TOKEN names the session it serves.
 */
public class PushService extends Service {
	public static String CUR_USER_TOKEN;

	public static void actionStop(Context context) {
		context.stopService(new Intent(context, PushService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
