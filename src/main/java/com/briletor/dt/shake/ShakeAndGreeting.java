/*
 * Runs a shake-to-greet screen: it asks the server whether a shake can happen, then listens for a
 * shake and sends it to the server. If the server matches a friend, the screen shows that friend's
 * name and avatar and lets the user send them a greeting message. Each server reply comes back
 * through onCompleted, which picks the next step by the reply's action. While the screen is
 * resumed and no friend has been matched, the readiness request, the sensor and a timeout timer
 * keep renewing each other in a loop. Dialog buttons and the layout's send handler join that same
 * loop.
 */
package com.briletor.dt.shake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.briletor.dt.DreamTownApplication;
import com.briletor.dt.DreamTownTop;
import com.briletor.dt.R;
import com.briletor.dt.anim.FrameAnimManager;
import com.briletor.dt.gps.GPSController;
import com.briletor.dt.service.Service;
import com.briletor.dt.service.ServiceAction;
import com.briletor.dt.service.ServiceListener;
import com.briletor.dt.service.ServiceResponse;
import com.briletor.dt.service.data.GPSInfo;
import com.briletor.dt.service.data.Util;
import com.briletor.dt.shake.data.BumpCheckInfo;
import com.briletor.dt.shake.data.BumpInfo;
import com.briletor.dt.shake.data.BumpProfileInfo;
import com.briletor.dt.shake.service.ShakeService;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.bralador.briletor_music.accounts.data.UserData;

public class ShakeAndGreeting extends Activity implements ShakeManager.ShakeListener, ServiceListener,
		DialogInterface.OnClickListener {
	
	
	/**
	 * Read once in onCreate and passed to every readiness request.
	 */
	private GPSInfo _gpsInfo;
	private String _token;
	/**
	 * Set true only after a shake matches a friend. From then on checkShakeReady sends no request,
	 * so neither onResume nor the timeout can restart the sensor.
	 */
	private boolean _greetAlready;
	private ImageView _imgShakeAnim;
	private ArrayList<FrameAnimManager> _listAnim;
	private View _popupView;
	private ShakeService _serviceBump;
	private ShakeService _serviceGetMsg;
	private ShakeService _serviceCheckBumpReady;
	/**
	 * Holds the readiness reply. It is assigned before the sensor starts, so onShake can always
	 * read its country.
	 */
	BumpCheckInfo _info;
	/**
	 * Cleared on each shake and set only when a shake matches a friend. onSendMessage does nothing
	 * while it is null.
	 */
	BumpProfileInfo _infoFriend;
	TextView _txtStatus;
	private static String TAG = "Shake And Greeting";
	
	private ShakeService _serviceSendMessage;
	/**
	 * Created in onCreate. It only ever holds _checkShakeReady, which onShake and onPause remove.
	 */
	private Handler _handlerCheckShake;
	
	/**
	 * Drops any readiness request still in flight, so only the newest reply restarts the sensor.
	 * The sensor stays off until that reply arrives.
	 */
	private void checkShakeReady(String token, GPSInfo info)
	{
		if (_serviceCheckBumpReady != null && _serviceCheckBumpReady.isConnecting())
		{
			_serviceCheckBumpReady.stop();
		}
		
		if (!_greetAlready)
		{
			if (ShakeManager.isListening())
			{
				ShakeManager.stopListening();
			}
			
			_serviceCheckBumpReady = new ShakeService(this);
			_serviceCheckBumpReady.checkShakeReady(token,info);
		}
	}
	
	/**
	 * Posted with the server's timeout as its delay. Each run renews readiness, and a successful
	 * reply posts it again. The loop repeats once per timeout until a shake, a pause or a match.
	 */
	private Runnable _checkShakeReady = new Runnable ()
	{

		@Override
		public void run() {
			checkShakeReady(_token, _gpsInfo);	
		}
		
	};
	
	/**
	 * Both buttons route to this activity's onClick, which handles the choice.
	 */
	private void askUserRestartShake()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(this.getString(R.string.MsgAskUserShakeAgain));
		builder.setPositiveButton("OK", this);
		builder.setNegativeButton("Cancel", this);
		AlertDialog dialog = builder.create();
		
		dialog.show();
	}

	public void onClick (DialogInterface dialog, int which)
    {
    	// OK asks for readiness again, which starts the loop over. Cancel closes the screen.
    	switch (which)
    	{
    		case AlertDialog.BUTTON_POSITIVE:
    			checkShakeReady(_token, _gpsInfo);
    			break;

    		case AlertDialog.BUTTON_NEGATIVE:
    			finish();
    			break;
    		
    		default:
    			break;
    			
    	}
    }
	
	/**
	 * No request is sent here; onResume, which follows onCreate, sends the first readiness check.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.shake_and_greeting);
		
		DreamTownApplication app = (DreamTownApplication) getApplication();
		
		_gpsInfo = (GPSInfo)app.getData(GPSController.KEY_GPS);
		_token = app.getBriletorUser()._token;
		
		_greetAlready = false;
		_handlerCheckShake = new Handler();
		
		_txtStatus = (TextView)findViewById(R.id.status);
		
		_txtStatus.setText(this.getString(R.string.StatusPleaseWait));
		
		_listAnim = new ArrayList<FrameAnimManager>();
		_imgShakeAnim = (ImageView) findViewById(R.id.imgShakeAnim);

		// Keeping the manager in _listAnim lets onDestroy stop the animation.
		addAnimation(_imgShakeAnim);
		_popupView = findViewById(R.id.layoutPopupGreeting);
		
	}

	private void addAnimation(View v) {
		FrameAnimManager anim = new FrameAnimManager(v);
		anim.startViewAnimation();
		_listAnim.add(anim);
	}

	@Override
	public void onAccelerationChanged(float x, float y, float z) {
	}
	
	public void onShake(float force) {
		ShakeManager.stopListening();
		
		// Cancels the pending renewal, so a timeout cannot restart the sensor while the bump
		// request is out.
		if (_handlerCheckShake != null)
		{
			_handlerCheckShake.removeCallbacks(_checkShakeReady);
		}
		
		_txtStatus.setText(this.getString(R.string.StatusPleaseWait));
		
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(500);
		
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Send the bump to the server
		UserData user = DreamTownApplication.Instance().getBriletorUser();
		
		// _serviceBump and _info are both set in the readiness success branch before the sensor
		// starts. Because of that order, both exist whenever a shake arrives.
		_serviceBump.shake(user._token, _info.getCountry());
		_infoFriend = null;
	}

	
	/**
	 * Runs once per finished request and branches on its action. A failed request only changes the
	 * status text or does nothing.
	 */
	@Override
	public void onCompleted(Service service, ServiceResponse result) {
		
		if (result.getAction() == ServiceAction.ActionShakeCheckReady)
		{
			if (result.isSuccess())
			{
				_info = (BumpCheckInfo)result.getData();
				if (_info.getStatus().compareTo("success") == 0)
				{
					_txtStatus.setText(this.getString(R.string.StatusReadyToShake));
					_txtStatus.setText(this.getString(R.string.TitlePopupGreeting));
					
					_serviceBump = new ShakeService(this);
					
		    		ShakeManager.setContext(this.getApplicationContext());
		    		ShakeManager.startListening(this);
		    		
		    		// The server gives the timeout in seconds. For example, a timeout of 30
		    		// schedules the renewal after 30000 ms.
		    		_handlerCheckShake.postDelayed(_checkShakeReady, _info.getTimeOut() * 1000);
		    		
		    		_serviceGetMsg = new ShakeService(this);
		    		// Fetches the default text that fills the message box before any match.
		    		_serviceGetMsg.getMessageDefault(_token);
		    		
				}
				else
				{
					_txtStatus.setText(this.getString(R.string.StatusFailure));
				}
				
			}
			else
			{
				_txtStatus.setText(this.getString(R.string.StatusFailure));
			}
		}
		else if (result.getAction() == ServiceAction.ActionShake)
		{
			TextView nickName = (TextView)findViewById(R.id.txtNickName);
			if (result.isSuccess())
			{
				BumpInfo info = (BumpInfo)result.getData();
				if (info.getStatus().compareTo("success") == 0)
				{
					
					_infoFriend = info.getInfo();
					
					findViewById(R.id.layoutUser).setVisibility(View.VISIBLE);
					
					nickName.setText(_infoFriend.getNickName());
					
					new DownloadImageTask().execute(_infoFriend.getPictureBig());

					Log.d(TAG, "Friend Name = " + _infoFriend.getNickName());
								
					// Blocks further readiness requests, so the matched friend stays on screen.
					_greetAlready = true;
					
					_popupView.setVisibility(View.INVISIBLE);
					
					View layoutUser = findViewById(R.id.layoutUser);
					layoutUser.setVisibility(View.VISIBLE);
					
					FrameAnimManager anim = new FrameAnimManager(layoutUser);
					anim.startAnimationBottomUp();
					
					_txtStatus.setText(this.getString(R.string.StatusSuccess));
				}
				else
				{
					// Both non-success statuses ask whether to shake again. Only the status text
					// differs.
					if (info.getStatus().contains("248"))
					{
						askUserRestartShake();
						_txtStatus.setText(this.getString(R.string.StatusNotFoundUser));
					}
					else
					{
						askUserRestartShake();
						_txtStatus.setText("Fail - " + info.getStatus());
					}
				}			
			} 
			else
			{
				_txtStatus.setText(this.getString(R.string.StatusCannotConnectToServer));
			}
		}
		else if (result.getAction() == ServiceAction.ActionSendMessageGreeting)
		{
			if (result.isSuccess())
			{
				String url = (String)result.getData();
				// The reply uses the string "failure" in place of a URL. In that case the screen
				// stays open.
				if (!url.equals("failure"))
				{
					Intent msg = new Intent (this, DreamTownTop.class);
					// Single top reuses the result screen if it is already on top of the stack.
					// This screen then finishes, so back does not return here.
					msg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					msg.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY, url);
					msg.putExtra(DreamTownTop.TITLE_KEY, this.getString(R.string.TitleGreetingResult));
					startActivity(msg);
					this.finish();
				}
			}
		}
		else if (result.getAction() == ServiceAction.ActionGetMessageDefault)
		{
			if (result.isSuccess())
			{
				String message = (String)result.getData();
				if (!message.equals("failure"))
				{
					EditText editTextMessage = (EditText)findViewById(R.id.editTextMessage);
					editTextMessage.setText(message);
				}
			}
		}
	}
	
	/**
	 * Asks for readiness each time the screen shows, which starts the sensor and the timeout again.
	 */
	protected void onResume() {
		super.onResume();
		checkShakeReady(_token, _gpsInfo);
	}

	/**
	 * Stops every pending request, the renewal timer and the sensor. No shake or timeout then
	 * reaches the paused screen, and onResume starts the cycle again.
	 */
	protected void onPause() {
		
		super.onPause();
	
		if (_serviceCheckBumpReady != null && _serviceCheckBumpReady.isConnecting())
		{
			_serviceCheckBumpReady.stop();
		}

		if (_serviceBump != null && _serviceBump.isConnecting())
		{
			_serviceBump.stop();
		}
		
		if (_serviceGetMsg != null && _serviceGetMsg.isConnecting())
		{
			_serviceGetMsg.stop();
		}
		
		if (_handlerCheckShake != null)
		{
			_handlerCheckShake.removeCallbacks(_checkShakeReady);
		}

		ShakeManager.stopListening();
	}
	
	protected void onDestroy() {
		// Stops each animation registered through addAnimation.
		for (int c = 0; c < _listAnim.size(); c++) {
			FrameAnimManager mgr = _listAnim.get(c);
			mgr.stopViewAnimation();
		}

		super.onDestroy();
	}
	
	/**
	 * Downloads the friend's picture off the main thread and shows a square crop in the avatar
	 * view.
	 */
	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		private HttpURLConnection _connection;
		@Override
		protected Bitmap doInBackground(String... urls) {
			try {
				URL url = new URL(urls[0]);
				
				_connection = (HttpURLConnection) url.openConnection();
				_connection.setRequestMethod("GET");
				_connection.setDoInput(true);
				
				Log.d("Service", "Params:" + urls[0]);
				_connection.setDoOutput(false);
				
				// Only an HTTP 200 reply is decoded. Any other code, or any exception, ends with
				// null, which leaves the avatar unchanged.
				if (_connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream in = new BufferedInputStream(_connection.getInputStream());
					return BitmapFactory.decodeStream(in);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on every path, success included, so the connection is closed before the
				// bitmap reaches onPostExecute.
				if (_connection != null) {
					try {
						_connection.disconnect();
					} catch (Exception e) {
					}

					_connection = null;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap buff) {
			super.onPostExecute(buff);

			if (buff != null) {
				// Crops to 108 by 108, then recycles the full-size bitmap, since only the crop is
				// shown.
				Bitmap avatar = Util.cropBitmap(buff, 108, 108);
				ImageView imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
				imgAvatar.setImageBitmap(avatar);
				buff.recycle();
			}

			if (_connection != null) {
				try {
					_connection.disconnect();
				} catch (Exception e) {
				}

				_connection = null;
			}
		}
	}
	
	public void onSendMessage(View v)
	{
		// Sending needs a matched friend, because the request is addressed to that friend's
		// virtual id.
		if (_infoFriend != null)
		{
			EditText editTextMessage = (EditText)findViewById(R.id.editTextMessage);
			 
			String message = editTextMessage.getText().toString();
			// Empty input is swapped for a fixed text, so the request always carries a message.
			if ((message == null) || message.equals(""))
			{
				message = "Test sending message from Dev ";
			}
			
			_serviceSendMessage = new ShakeService(this);
			_serviceSendMessage.sendMessageToFriend(DreamTownApplication.Instance().getBriletorUser()._token, 
																	_infoFriend.getVirtualId(), message);
		}
	}
		
}
