/*
 * Carrier-selection screen for registration that opens RegistrationCreateAccount for a result,
 * passing the chosen carrier as TYPE_VIEW, and relays some of its results back to its own caller.
 * onCreate launches that screen at once with type 3, the value of VIEW_ORTHER, so the carrier
 * buttons act only once the user comes back here. The content is hidden on pause, and on resume
 * the screen closes when a user is already authenticated.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.BriletorLogin;

public class RegistrationChooseCarier extends Activity {
	public static final String TYPE_VIEW = "TypeView";

	/**
	 * Values sent as TYPE_VIEW to RegistrationCreateAccount.
	 */
	public static final int VIEW_DOCOMO = 0;
	public static final int VIEW_AU = 1;
	public static final int VIEW_SOFTBANK = 2;
	public static final int VIEW_ORTHER = 3;

	private View _mainView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.registration_choose_carier);
		this._mainView = this.findViewById(R.id.registration_choose_mail);
		loadActivityCreateAccount(3);
	}

	private void loadActivityCreateAccount(int type) {
		Intent message = new Intent(this, RegistrationCreateAccount.class);
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE_VIEW, type);
		message.putExtras(bundle);
		// Request code 5 is the one matched in onActivityResult.
		this.startActivityForResult(message, 5);
	}

	public void onDocomoClicked(View v) {
		loadActivityCreateAccount(VIEW_DOCOMO);
	}

	public void onAuClicked(View v) {
		loadActivityCreateAccount(VIEW_AU);
	}

	public void onSoftBankClicked(View v) {
		loadActivityCreateAccount(VIEW_SOFTBANK);
	}

	public void onOtherClicked(View v) {
		loadActivityCreateAccount(VIEW_ORTHER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 5 && resultCode == RESULT_OK) {
			// RESULT FROM REGISTRATION
			if (resultCode == RESULT_OK) {

				String loginResult = data.getExtras().getString("LOGIN_RESULT");

				// Only FACEBOOK_OK and IMPORT_FEATURE_PHONE are passed on; FACEBOOK_OK builds a
				// result on this activity's own intent, while IMPORT_FEATURE_PHONE forwards the
				// child's intent with all its extras.
				if (loginResult.equals("FACEBOOK_OK")) {
					Intent intent = this.getIntent();
					intent.putExtra("LOGIN_RESULT", "FACEBOOK_OK");
					setResult(RESULT_OK, intent);
					this.finish();
				} else if (loginResult.equals("IMPORT_FEATURE_PHONE")) {
					setResult(RESULT_OK, data);
					this.finish();
				}

			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		_mainView.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// An authenticated user on return means there is nothing left to register, so the screen
		// closes instead of showing the carrier list.
		if(BriletorLogin._briletorUser != null && BriletorLogin._briletorUser._authed){
			this.finish();
		}
	}

}
