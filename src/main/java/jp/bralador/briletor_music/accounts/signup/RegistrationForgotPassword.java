/*
 * Checks an email address and asks Service for a password reset, with this activity as the
 * listener that receives the answer in onCompleted. The outcome is shown as an alert. Only when
 * the server reports success is _reseted set, so pressing OK on that alert also closes the
 * activity.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.service.Service;
import jp.bralador.briletor_music.accounts.service.ServiceAction;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;
import com.briletor.dt.service.data.Util;

/**
 * Forgot password view
 */
public class RegistrationForgotPassword extends Activity implements ServiceListener, DialogInterface.OnClickListener
{
	private AlertDialog _alert;
	private Service _serviceResetPassword;
	private EditText _edittextEmail;

	/**
	 * Becomes true only after a successful reset and is read in onClick to decide whether to
	 * finish.
	 */
	private boolean _reseted;

	private ProgressDialog _progressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_forgot_password);

		_edittextEmail = (EditText) findViewById(R.id.edittextEmailForReset);

		_reseted = false;
	}

	private void showAlertDialog(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", this);
		_alert = builder.create();
		_alert.show();
	}

	/**
	 * Closes this screen without making a request, returning to whatever activity is below it.
	 */
	public void onLoginClicked(View view)
	{
		finish();
	}

	public void onSendClicked(View view)
	{
		String email = _edittextEmail.getText().toString();
		
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		// Same email rules as sign-up: non-empty, at most 60 characters, and accepted by
		// Util.isEmail.
		if (email.length() == 0)
		{
			_edittextEmail.setFocusable(true);
			_edittextEmail.startAnimation(shake);
			_edittextEmail.requestFocus();
			
			setColorEmailWrong(true);
			
			return;
		}
		else if (email.length() > 60) {
			showAlertDialog(getString(R.string.MBSignUpValidateEmailLength));
			
			setColorEmailWrong(true);
			
			return;
		}
		else if (!Util.isEmail(email)) {
			showAlertDialog(getString(R.string.MBSignUpEmailInvalidate));
			
			setColorEmailWrong(true);
			
			return;
		}
		
		setColorEmailWrong(false);

		_serviceResetPassword = new Service(this);
		_serviceResetPassword.resetPassword(email);

		// Cancelable progress dialog; onCompleted dismisses it once the reset answer arrives.
		_progressDialog = ProgressDialog.show(this, "",
				getString(R.string.MBResetPasswordResting), true, true);
	}

	/**
	 * Red marks a bad email; a valid one resets the label to black.
	 */
	private void setColorEmailWrong(boolean wrong) {
		TextView temp = (TextView) findViewById(R.id.tvEmail);
		if (wrong)
			temp.setTextColor(Color.RED);
		else
			temp.setTextColor(Color.BLACK);
	}
	
	public void onCompleted(Service service, ServiceResponse result)
	{
		if (result.getAction() == ServiceAction.ActionResetPassword)
		{
			// Dismissed before the success check; a failed request says it could not connect.
			_progressDialog.dismiss();
			if (result.isSuccess())
			{
				// A successful reply carries a String. An exact, case-sensitive match of this text
				// counts as an unknown email, and any other text counts as a completed reset.
				String data = (String) result.getData();
				if (data.compareTo("Email does not exist") == 0)
				{
					showAlertDialog(getString(R.string.AlertMsgMBResetPasswordEmailNotExist));
				}
				else
				{
					showAlertDialog(getString(R.string.AlertMsgMBResetPasswordResetSuccess));
					_reseted = true;
				}
			}
			else
			{
				showAlertDialog(getString(R.string.AlertMsgLoginViewErrorUnableConnect));
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Every alert's OK button lands here, whichever alert was shown last.
		_alert.dismiss();
		if (_reseted == true)
		{
			// Return to login
			finish();
		}
	}
}
