/*
 * Signs a user in with email and password and returns the outcome to the launching activity
 * through setResult, keyed by BriletorLogin.FIELD_LOGIN_RESULT. Any accepted password length other
 * than four goes straight to Service.login. A four-character password instead runs a feature-phone
 * check, then a dialog asking for a new password, then feature-phone registration, and finally a
 * normal login with that new password. Every server reply arrives in onCompleted, which branches
 * on the response action, so these steps chain through callbacks; _password and _featureFoneInfo
 * carry state from one step to the next.
 */
package jp.bralador.briletor_music.accounts.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.FPinfo;
import jp.bralador.briletor_music.accounts.data.SharedPreferencesManager;
import jp.bralador.briletor_music.accounts.data.Token;
import jp.bralador.briletor_music.accounts.service.Service;
import jp.bralador.briletor_music.accounts.service.ServiceAction;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;
import jp.bralador.briletor_music.accounts.signup.RegistrationForgotPassword;
import com.briletor.dt.service.data.Util;

public class MainLogin extends Activity implements ServiceListener,
		DialogInterface.OnClickListener {

	private EditText _edittextEmail;
	private EditText _edittextPassword;
	public static final int FACEBOOK = 1;
	public static boolean _stateFbLogined = false;
	/**
	 * Set from ANDROID_ID in onCreate and sent with both login calls in this class.
	 */
	public static String _deviceId;
	private Service _service;
	private Service _serviceCheckLogin;
	private Service _serviceRegisterFP;
	private ProgressDialog _dialogLogin;
	private SharedPreferencesManager _sharedPrefManager;
	/**
	 * Result of the feature-phone check; its member id is sent when registering in onClick.
	 */
	private FPinfo _featureFoneInfo;
	/**
	 * Created only on the four-character path; it is the input inside the new-password dialog, and
	 * its text is the password used for registration and the follow-up login.
	 */
	private EditText _password;
	private AlertDialog _alert;
	private Token _token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_ui);
		_deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		this._dialogLogin = new ProgressDialog(this);
		this._edittextEmail = (EditText) this.findViewById(R.id.edittextEmail);
		this._edittextPassword = (EditText) this
				.findViewById(R.id.edittextPassword);
		// When the caller passes an EMAIL extra, the address is prefilled and focus moves to the
		// password field.
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().getString("EMAIL") != null) {
			_edittextEmail.setText(getIntent().getExtras().getString("EMAIL"));
			_edittextPassword.requestFocus();
		}

		TextView forgotPassword = (TextView) this.findViewById(R.id.tvForgotPassword);
		// Underlined white text for the forgot password link
		SpannableString content = new SpannableString(
				getString(R.string.MBResetPasswordHeaderTitle));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		forgotPassword.setText(content);
		forgotPassword.setTextColor(Color.WHITE);

	}

	public void onTapForgotPassword(View view) {
		startActivity(new Intent(this, RegistrationForgotPassword.class));
	}

	public void onLoginClicked(View view) {

		Animation shake = AnimationUtils.loadAnimation(MainLogin.this,
				R.anim.shake);

		// GET EMAIL AND PASSWORD FROM UI
		String email = this._edittextEmail.getText().toString();
		String password = this._edittextPassword.getText().toString();

		// VALIDATE EMAIL
		if (email.length() == 0) {

			// An empty field gets only the shake animation and focus, while the other failures
			// below show an alert dialog instead.
			this._edittextEmail.setFocusable(true);
			this._edittextEmail.startAnimation(shake);
			this._edittextEmail.requestFocus();

			setColorEmailWrong(true);
			return;
		} else if (email.length() > 60) {

			showAlertDialog(getString(R.string.MBSignUpValidateEmailLength));
			setColorEmailWrong(true);
			return;
		}

		// VALIDATE FORMAT EMAIL
		if (!Util.isEmail(email)) {
			showAlertDialog(getString(R.string.MBSignUpEmailInvalidate));
			setColorEmailWrong(true);
			return;
		}
		// Reached only after the email passes all three checks, so a label turned red by an
		// earlier attempt is reset here.
		setColorEmailWrong(false);

		// VALIDATE PASSWORD
		if (password.length() == 0) {

			this._edittextPassword.setFocusable(true);
			this._edittextPassword.startAnimation(shake);
			this._edittextPassword.requestFocus();

			setColorPasswordWrong(true);
			return;
		} else if (!((password.length() >= 6 && password.length() <= 15) || password
				.length() == 4)) {
			// Accepted lengths are 6 to 15 or exactly 4; for example 5 or 16 characters fail here,
			// while 4 passes and takes the feature-phone branch below.
			showAlertDialog(getString(R.string.MBSignUpValidatePasswordLength));
			setColorPasswordWrong(true);
			return;
		}

		setColorPasswordWrong(false);
		// Dismissed in onCompleted; after registration it stays up until the follow-up login reply
		// arrives.
		this._dialogLogin.show();

		// A 4-character password is checked as a feature phone login
		if (password.length() != 4) {
			this._service = new Service(this); // GET DATA FROM SERVER
			this._service.login(email, password, _deviceId,
					BriletorLogin.APP_VERSION);
		} else {
			// The field is built now so the dialog opened later from onCompleted and the
			// registration and login steps all read the same view.
			_password = new EditText(this);
			_password.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			_password.setHint(getString(R.string.MBSignUpPassWordHint));
			_serviceCheckLogin = new Service(this);
			_serviceCheckLogin.check_login_fp(email, password);
		}
	}

	/**
	 * Each call replaces _alert with the new dialog; OK only closes it.
	 */
	public void showAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton("OK", null);
		_alert = builder.create();
		_alert.show();

	}

	private void setColorEmailWrong(boolean wrong) {

		TextView label = (TextView) this.findViewById(R.id.tvEmail);
		if (wrong)
			label.setTextColor(Color.RED);
		else
			label.setTextColor(Color.WHITE);

	}

	private void setColorPasswordWrong(boolean wrong) {
		TextView label = (TextView) this.findViewById(R.id.tvPassword);
		if (wrong)
			label.setTextColor(Color.RED);
		else
			label.setTextColor(Color.WHITE);

	}

	@Override
	public void onBackPressed() {
		Intent intent = this.getIntent();
		// Reports a cancel to the caller before the activity closes.
		intent.putExtra(BriletorLogin.FIELD_LOGIN_RESULT, "CANCELED");
		this.setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
		this.finish();
	}

	public void onLoginWithFacebook(View view) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// FACEBOOK is request code 1; only a successful result is forwarded, as FACEBOOK_OK.
		if (requestCode == FACEBOOK && resultCode == RESULT_OK) {

			Intent intent = this.getIntent();
			intent.putExtra(BriletorLogin.FIELD_LOGIN_RESULT, "FACEBOOK_OK");
			this.setResult(RESULT_OK, intent);
			this.finish();
		}
	}

	@Override
	public void onCompleted(Service service, ServiceResponse result) {

		// Each Service created in this class reports here, and the action tells which request
		// finished.
		if (result.getAction() == ServiceAction.ActionLogin) {

			// Dismissed for every login reply, failures included.
			this._dialogLogin.dismiss();
			if (result.isSuccess()) {

				Token token = (Token) result.getData();

				if (token.getStatus().equals("success")) {
					Intent intent = this.getIntent();
					intent.putExtra(BriletorLogin.FIELD_LOGIN_RESULT, "OK");
					intent.putExtra("TOKEN", token.getToken());
					// A four-character entry means the feature-phone path ran and the login used
					// the new password from _password, so that password is returned rather than
					// the four characters typed.
					if (this._edittextPassword.getText().length() == 4) {
						intent.putExtra("PASSWORD", _password.getText()
								.toString());
					} else {
						intent.putExtra("PASSWORD", this._edittextPassword
								.getText().toString());
					}
					this.setResult(RESULT_OK, intent);
					this.finish();
				} else if (token.getStatus().equals("Wrong password")) {
					showAlertDialog("Wrong password");
					Log.d("Login fail", result.getCode().toString());
				} else if (token.getStatus().equals("Email does not exist")) {
					showAlertDialog("Email does not exist");
					Log.d("Login fail", result.getCode().toString());
				} else {
					showAlertDialog(getString(R.string.AlertMsgLoginViewError0001));
					Log.d("Login fail", result.getCode().toString());
				}
			} else {
				// isSuccess false is treated as a connection problem, separate from the status
				// messages above.
				showAlertDialog(getString(R.string.AlertMsgLoginViewErrorUnableConnect));
				Log.d("fail", result.getCode().toString());
			}

		} else if (result.getAction() == ServiceAction.ActionCheckLoginFP) {
			if (result.isSuccess()) {
				this._featureFoneInfo = (FPinfo) result.getData();
				// Error code "0" means the check itself worked and the login status decides the
				// next step; any other code shows the server's message.
				if (_featureFoneInfo.get_error().equals("0")) {
					int status = this._featureFoneInfo.get_login_status();
					// Statuses 1 and 2 both ask the user for a new password; any other fails.
					switch (status) {
					case 0:
					default:
						_dialogLogin.dismiss();
						showAlertDialog("Login fail");
						break;
					case 1:
					case 2:
						_dialogLogin.dismiss();
						showDialogPassword();
						break;
					}
				} else {
					_dialogLogin.dismiss();
					showAlertDialog(_featureFoneInfo.get_message());
				}
			} else {
				_dialogLogin.dismiss();
				showAlertDialog("Connect fail");
			}

		}

		else if (result.getAction() == ServiceAction.ActionRegisterFromFeaturePhone) {
			if (result.isSuccess()) {
				FPinfo registerInfo = (FPinfo) result.getData();
				if (registerInfo.get_error().equals("0")) {
					// Registration succeeded, so log in with the email and the new password; the
					// progress dialog stays up until that login reply dismisses it.
					this._service = new Service(this); // GET DATA FROM SERVER
					this._service.login(this._edittextEmail.getText()
							.toString(), this._password.getText().toString(),
							_deviceId, BriletorLogin.APP_VERSION);
				} else {
					_dialogLogin.dismiss();
					showAlertDialog(registerInfo.get_message());
				}
			} else {
				_dialogLogin.dismiss();
				showAlertDialog("Connect fail");
			}

		}

	}

	/**
	 * Reuses the _password field created in onLoginClicked and sends both buttons to onClick
	 * below.
	 */
	private void showDialogPassword() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(_password);
		builder.setMessage(getString(R.string.FeaturePhoneMessage))
				.setPositiveButton("OK", this)
				.setNegativeButton(getString(R.string.Cancel), this);
		_alert = builder.create();
		_alert.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Handles the new-password dialog's buttons; Cancel does nothing further, leaving the user
		// on the login screen.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// A new password shorter than 6 characters only shows the hint, and no request is
			// sent.
			if (_password.getText().toString().length() < 6) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.MBSignUpPassWordHint))
						.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				_dialogLogin.show();
				// A WebView created here only to supply the device's browser user-agent string for
				// the registration request.
				WebView webview = new WebView(this);
				_serviceRegisterFP = new Service(this);
				// The member id comes from _featureFoneInfo, stored when the feature-phone check
				// succeeded in onCompleted.
				_serviceRegisterFP.registerFromFeaturePhone(
						this._featureFoneInfo.get_memid(),
						this._edittextEmail.getText().toString(), this._password
								.getText().toString(), webview.getSettings()
								.getUserAgentString());
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}

}
