/*
 * Shows a looping frame animation and waits for a shake. On the first shake it vibrates, builds an
 * advertisement URL from the stored GPS position and the user's language, opens it in DreamTownTop
 * and closes. ShakeManager listening starts in onResume and stops in onPause and on the shake
 * itself, so shake callbacks come only while this screen is in front.
 */
package com.briletor.dt.shake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Button;

import com.briletor.dt.Configs;
import com.briletor.dt.DreamTownApplication;
import com.briletor.dt.DreamTownTop;
import com.briletor.dt.R;
import com.briletor.dt.gps.GPSController;
import com.briletor.dt.service.data.GPSInfo;

import java.net.URLEncoder;

import jp.bralador.briletor_music.accounts.data.UserData;

public class ShakeAndAdvertise extends Activity implements ShakeManager.ShakeListener {

	/**
	 * Base address chosen by Configs.SERVER_TEST. It fills both the gateway format and the target
	 * format.
	 */
	protected static String DREAM_TOWN_URL = Configs.SERVER_TEST ? "http://staging.example" : "http://portal.example";
	private AnimationDrawable _shakeAndAdvertiseAnimation;
	private Button _imgShakeAdvertise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shake_and_advertise);

		// The context must be set before startListening, which onResume calls.
		ShakeManager.setContext(getApplicationContext());

		_imgShakeAdvertise = (Button) findViewById(R.id.imgShakeAdvertise);
		this.startAnimationShakeAdvertise();
	}

	private void startAnimationShakeAdvertise()
	{
		// The button background must be an AnimationDrawable. Starting it in a posted runnable
		// defers the call until the button's message queue runs it after layout.
		_shakeAndAdvertiseAnimation =(AnimationDrawable) _imgShakeAdvertise.getBackground();   
		_imgShakeAdvertise.post(new Runnable() {
			@Override
			public void run() {

				if (!_shakeAndAdvertiseAnimation.isRunning())
					_shakeAndAdvertiseAnimation.start();  
			}
		});
	}
	private void stopAnimationShakeButton()
	{
		if(_shakeAndAdvertiseAnimation.isRunning())
		{
			_shakeAndAdvertiseAnimation.stop();
		}
	}

	@Override
	public void onAccelerationChanged(float x, float y, float z) {
	}

	@Override
	public void onShake(float force) {
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Listening stops before the vibration so that shakes during the wait below cannot call
		// onShake again.
		ShakeManager.stopListening();
		v.vibrate(500);
		try {
			// Blocks the calling thread for 500 ms, the same as the vibration, before the next
			// screen opens.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		GPSInfo info = (GPSInfo) DreamTownApplication.Instance().getData(GPSController.KEY_GPS);

		// The result is shakeUrl followed by the encoded target, e.g. "<base>/gateway?redirect="
		// plus the encoded form of "<base>/<lang>/advshake?lat=35.6&lon=139.7". The position is
		// read from app data under GPSController.KEY_GPS.
		String shakeUrl = String.format(Configs.SHAKE_ADVERTISE_URL, DREAM_TOWN_URL);
		UserData userData = DreamTownApplication.Instance().getBriletorUser();
		String shakeResult = String.format(Configs.SHAKE_ADVERTISE_RESULT,
				DREAM_TOWN_URL, userData._languageID, info.getLat(), info.getLng());

		//		Encode the target url so it can be passed as the redirect parameter
		shakeResult = URLEncoder.encode(shakeResult);
		Intent msg = new Intent(this,DreamTownTop.class);
		msg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		msg.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY, shakeUrl + shakeResult);
		msg.putExtra(DreamTownTop.TITLE_KEY, getString(R.string.TitleAdvertiseResult));
		startActivity(msg);
		// Finishing means Back from the result page does not return to this screen.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShakeManager.startListening(this);
	}

	@Override
	protected void onPause() {
		ShakeManager.stopListening();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		stopAnimationShakeButton();
		super.onDestroy();
	}
}
