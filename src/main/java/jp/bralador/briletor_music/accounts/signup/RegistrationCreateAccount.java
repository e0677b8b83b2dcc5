/*
 * Collects the email and password for a new account on one of four layouts, chosen by the
 * "TypeView" extra (0 to 3). For types 0 to 2 the full email is built from the typed text plus a
 * carrier label that gets an "@" prefix, and type 2 also adds a domain picked from a spinner. On
 * Join the email is validated first and then the password; when both pass, the static _userProfile
 * is filled and the Service checks whether the email exists, with a progress dialog shown until
 * onCompleted answers. onCompleted then opens RegistrationEditProfile, marks the email as taken,
 * or offers an import whose OK returns the email to the caller in the result intent.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.Profile;
import jp.bralador.briletor_music.accounts.data.Token;
import jp.bralador.briletor_music.accounts.service.Service;
import jp.bralador.briletor_music.accounts.service.ServiceAction;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;
import com.briletor.dt.service.data.Util;

public class RegistrationCreateAccount extends Activity implements
		DialogInterface.OnClickListener, ServiceListener,
		AdapterView.OnItemSelectedListener {
	/**
	 * account email
	 */
	private EditText _edittextEmail;
	/**
	 * account password
	 */
	private EditText _edittextPassword;

	/**
	 * Bound only for type 2; for the other types it stays null.
	 */
	private Spinner _lstEmailSoftbank;
	/**
	 * service register
	 */
	private Service _serviceLogin;

	private ProgressDialog _dialogCreating;

	/**
	 * Shared with RegistrationEditProfile, which adds more fields to it. It is replaced on each
	 * valid Join, so the next screen always sees the profile from the latest attempt.
	 */
	public static Profile _userProfile;
	private AlertDialog _alert;
	
	/**
	 * Layout type from the launching intent. It selects the layout, the email suffix in
	 * getInputEmail and the normal label colour.
	 */
	private int _type;

	public static boolean _stateFbLogined = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extra = getIntent().getExtras();
		// The launching intent must carry extras; without them getExtras returns null and this
		// call throws.
		_type = extra.getInt("TypeView");
		// Must come before the findViewById calls below, because loadView sets the content view
		// they search.
		loadView(_type);

		_serviceLogin = new Service(this);
		_dialogCreating = new ProgressDialog(this);
		_dialogCreating.setMessage(getString(R.string.please_wait));

		_edittextEmail = (EditText) findViewById(R.id.edittextEmail);
		_edittextPassword = (EditText) findViewById(R.id.edittextPassword);

		/**
		 * set text to label agree term to use web site
		 */
		_tvAgreeTerm = (TextView) findViewById(R.id.tvAgreeTerm);
		SpannableString content = new SpannableString(
				getString(R.string.MBSignUpCreateAccountFooter));
		// Underlines the whole footer text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		_tvAgreeTerm.setText(content);

		/**
		 * set text color
		 */
		switch (_type) {
		// Types 0 to 2 use blue and type 3 uses white; any other value leaves the layout's own
		// colour.
		case 0:
			_tvAgreeTerm.setTextColor(Color.BLUE);
			break;
		case 1:
			_tvAgreeTerm.setTextColor(Color.BLUE);
			break;
		case 2:
			_tvAgreeTerm.setTextColor(Color.BLUE);
			break;
		case 3:
			_tvAgreeTerm.setTextColor(Color.WHITE);
			break;
		}

	}

	/**
	 * load view at
	 */
	private void loadAt() {
		/**
		 * add "@"
		 */
		_tvMailCarier = (TextView) findViewById(R.id.tvMailCarier);
		// Prepends "@" to whatever text the layout gives the label, so a label "x" becomes "@x".
		// loadView calls this once for each of types 0 to 2, so the prefix is added only once.
		_tvMailCarier.setText("@" + _tvMailCarier.getText().toString());
	}

	/**
	 * mail domains offered for softbank
	 */
	private String[] _listSoftBank = { "i.softbank.jp", "softbank.ne.jp",
			"d.vodafone.ne.jp", "h.vodafone.ne.jp", "t.vodafone.ne.jp",
			"c.vodafone.ne.jp", "r.vodafone.ne.jp", "k.vodafone.ne.jp",
			"n.vodafone.ne.jp", "s.vodafone.ne.jp", "q.vodafone.ne.jp" };

	/**
	 * load view
	 * 
	 * @param type
	 *            type of LoginView. 0. Docomo 1. au 2. Softbank 3.Smartphone
	 */
	private void loadView(int type) {
		// A type outside 0 to 3 sets no content view.
		switch (type) {
		/**
		 * for docomo
		 */
		case 0:
			setContentView(R.layout.registration_create_account_docomo);
			loadAt();
			break;
		/**
		 * for AU
		 */
		case 1:
			setContentView(R.layout.registration_create_account_au);
			loadAt();
			break;
		/**
		 * for softbank
		 */
		case 2:
			setContentView(R.layout.registration_create_account_softbank);
			loadAt();
			_lstEmailSoftbank = (Spinner) findViewById(R.id.lstEmailSoftbank);
			ArrayAdapter<String> hAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, _listSoftBank);

			hAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_lstEmailSoftbank.setAdapter(hAdapter);
			// Seeds the domain with the first entry, so getInputEmail has a value even if the
			// spinner never fires onItemSelected.
			_selectedEmail = _listSoftBank[0];
			_lstEmailSoftbank.setOnItemSelectedListener(this);
			break;
		/**
		 * for smart phone
		 */
		case 3:
			setContentView(R.layout.registration_create_account);
			break;
		}
	}

	/**
	 * get input email
	 * 
	 * @return email inputed
	 */
	private String getInputEmail() {
		// add carier to email account
		String result = _edittextEmail.getText().toString();

		// add what after at sign to email inputed
		switch (_type) {
		case 0:
		case 1:
			// The typed text "abc" with the label "@host" gives "abc@host". For type 2 the spinner
			// domain follows the label, and type 3 returns the typed text as it is.
			result += _tvMailCarier.getText().toString();
			break;
		case 2:
			result += _tvMailCarier.getText().toString() + _selectedEmail;
			break;
		}
		return result;
	}

	/**
	 * Set only for type 2, first by loadView and then by onItemSelected.
	 */
	private String _selectedEmail;

	 @Override
	 public void onItemSelected(AdapterView<?> parent, View view,
	 int position, long id) {
	 // The position indexes _listSoftBank directly, because the adapter was built from that same
	 // array.
	 _selectedEmail = _listSoftBank[position];
	 }
	
	 @Override
	 public void onNothingSelected(AdapterView<?> parent) {
		 // Do nothing.
	 }

	/**
	 * on tap agreement term
	 * 
	 * @param view
	 */
	public void onTapAgreeTerm(View view) {
		Intent message = new Intent(this, RegistrationTerms.class);
		startActivity(message);
	}

	/**
	 * jon is tapped
	 * 
	 * @param view
	 */
	public void onJoinClicked(View view) {
		// Checks the email before the password, so each tap flags at most one field. For types 0
		// to 2 the appended label starts with "@", so the empty-email branch can only be reached
		// on type 3.
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		String email = getInputEmail();
		String password = _edittextPassword.getText().toString();

		/**
		 * validate input email
		 */
		if (email.length() == 0) {
			/* dont have email */
			_edittextEmail.setFocusable(true);
			_edittextEmail.startAnimation(shake);
			_edittextEmail.requestFocus();
			setColorEmailWrong(true);
		} else if (email.length() > 60) {
			/* email too long */
			showAlertDialog(getString(R.string.MBSignUpValidateEmailLength));
			// The 60-character limit counts the appended label and domain as well as the typed
			// text.
			setColorEmailWrong(true);
		} else if (!Util.isEmail(email)) {
			/* not an email format xxx@yyy */
			showAlertDialog(getString(R.string.MBSignUpEmailInvalidate));
			setColorEmailWrong(true);
		} else {
			/* valid email */
			setColorEmailWrong(false);

			/**
			 * validate password
			 */
			if (password.length() == 0) {
				/* dont have password */
				_edittextPassword.setFocusable(true);
				_edittextPassword.startAnimation(shake);
				_edittextPassword.requestFocus();
				setColorPasswordWrong(true);
			} else if (password.length() < 6 || password.length() > 15) {
				/* password too short or too long */
				showAlertDialog(getString(R.string.MBSignUpValidatePasswordLength));
				// The allowed range is 6 to 15 characters inclusive, so 5 is rejected and 15 is
				// accepted.
				setColorPasswordWrong(true);
			} else {
				/* valid password */
				setColorPasswordWrong(false);

				_userProfile = new Profile();
				_userProfile.setEmail(email);
				_userProfile.set_password(password);
				_dialogCreating.show();
				// The answer arrives later in onCompleted, which dismisses the progress dialog.
				_serviceLogin.check_email_existed(email);
			}
		}
	}

	/**
	 * show error dialog
	 * 
	 * @param msg
	 */
	public void showAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton("OK", null);
		_alert = builder.create();
		// Each call replaces _alert with the new dialog.
		_alert.show();
	}

	/**
	 * set color email
	 * 
	 * @param setColorErr
	 *            boolean if true that mean color red error. otherwise, the
	 *            normal color to input again.
	 */
	private void setColorEmailWrong(boolean setColorErr) {
		// Looks the label up on every call. The type 3 layout uses white as its normal colour, and
		// the other layouts use black.
		TextView label = (TextView) findViewById(R.id.tvEmail);
		if (setColorErr) {
			label.setTextColor(Color.RED);
		} else {
			if(_type == 3){
				label.setTextColor(Color.WHITE);				
			}
			else{
				label.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * set color password
	 * 
	 * @param setColorErr
	 *            boolean if true that mean color red error. otherwise, the
	 *            normal color to input again.
	 */
	private void setColorPasswordWrong(boolean setColorErr) {
		TextView label = (TextView) findViewById(R.id.tvPassword);
		if (setColorErr) {
			label.setTextColor(Color.RED);
		} else {
			if(_type == 3){
				label.setTextColor(Color.WHITE);
			}
			else{
				label.setTextColor(Color.BLACK);
			}
			
		}
	}

	/**
	 * imported feature phone
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Only the import prompt built in onCompleted passes this activity as a button listener;
		// showAlertDialog passes null. So only that prompt's OK reaches this branch.
		case DialogInterface.BUTTON_POSITIVE:
			Intent intent = getIntent();
			// Reuses the launching intent as the result, carrying the outcome and the rebuilt
			// email back to the caller.
			intent.putExtra("LOGIN_RESULT","IMPORT_FEATURE_PHONE");
			intent.putExtra("EMAIL", getInputEmail());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * on complete
	 */
	@Override
	public void onCompleted(Service service, ServiceResponse result) {
		// A successful response is dispatched by its action; any other action leaves the progress
		// dialog showing.
		if (result.isSuccess()) {
			if (result.getAction() == ServiceAction.ActionLogin) {
				_dialogCreating.dismiss();
				Token token = (Token) result.getData();

				// email existing
				if (token.getStatus().compareTo("Wrong password") == 0) {
					_edittextEmail.setFocusable(true);
					_edittextEmail.requestFocus();
					setColorEmailWrong(true);
					showAlertDialog(getString(R.string.MBSignUpAccountExist));
				} else {
					Intent message = new Intent(this,
							RegistrationEditProfile.class);
					startActivity(message);
				}
			} else if (result.getAction() == ServiceAction.ActionCheckEmailExisted) {
				_dialogCreating.dismiss();
				String code = (String) result.getData();

				// Codes are compared as strings. "0216" opens the import prompt, "0101" or "0200"
				// move on to the profile step, and "0203" flags the email. Any other code only
				// dismisses the progress dialog.
				if(code.equals("0216")){
					// import data
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(
							getString(R.string.FeaturePhoneMessageImport))
							.setPositiveButton("OK", this).setNegativeButton(
									getString(R.string.Cancel), null);
					_alert = builder.create();
					_alert.show();
				}
				else if (code.equals("0101") || code.equals("0200")) {
					Intent message = new Intent(this, RegistrationEditProfile.class);
					startActivity(message);
				} 
				else if(code.equals("0203") || code.equals("0203")){
					setColorEmailWrong(true);
					showAlertDialog(getString(R.string.MBSignUpAccountExist));
				}
			}

		}

		else {
			// On a failed response the code is logged and a connection alert is shown.
			_dialogCreating.dismiss();
			showAlertDialog(getString(R.string.AlertMsgLoginViewErrorUnableConnect));
			Log.d("fail", result.getCode().toString());
		}
	}

	/**
	 * on back press
	 */
	public void onBackPressed() {
		Intent intent = getIntent();
		// Reports the cancellation through the launching intent before the normal back handling
		// finishes the activity.
		intent.putExtra("LOGIN_RESULT","CANCELED");
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	/**
	 * on tap login with facebook
	 * 
	 * @param view
	 */
	public void onLoginWithFacebook(View view) {
	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private TextView _tvMailCarier;

	TextView _tvAgreeTerm;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the FACEBOOK request code with RESULT_OK is acted on: it reports success to the
		// caller and closes this screen.
		if (requestCode == FACEBOOK) {
			if (resultCode == RESULT_OK) {
				Intent intent = getIntent();
				intent.putExtra("LOGIN_RESULT","FACEBOOK_OK");
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	public static final int FACEBOOK = 1;

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Once BriletorLogin reports an authenticated user, coming back to this screen closes it, so
		// the signup screens unwind.
		if (BriletorLogin._briletorUser != null && BriletorLogin._briletorUser._authed) {
			finish();
		}
	}
}
