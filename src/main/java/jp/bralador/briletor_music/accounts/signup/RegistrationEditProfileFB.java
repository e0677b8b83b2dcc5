/*
 * Collects sign-up details for an account tied to the Facebook id passed in the launching intent,
 * checks them in onSignupClicked, and sends a register request through Service. This activity is
 * the Service listener, so onCompleted receives the answer. registerSuccessfully or registerFail
 * then dismisses the progress dialog and finishes with RESULT_OK or RESULT_CANCELED and a
 * LOGIN_RESULT extra. Validation stops at the first bad field and turns its label red, and each
 * field that passes has its label reset to white. The callbacks dismiss _registerDialog, which
 * onSignupClicked assigns only after calling register, so they rely on the answer arriving after
 * that assignment.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.data.FacebookProfile;
import jp.bralador.briletor_music.accounts.data.Profile;
import jp.bralador.briletor_music.accounts.data.SharedPreferencesManager;
import jp.bralador.briletor_music.accounts.service.Service;
import jp.bralador.briletor_music.accounts.service.ServiceAction;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;
import com.briletor.dt.service.data.Util;

public class RegistrationEditProfileFB extends Activity implements DialogInterface.OnClickListener, ServiceListener
{
    /**
     * Intent extra key under which the caller must put the Facebook id as a String.
     */
    public static final String FACEBOOK_ID = "FacebookID";

    /**
     * Holds only the most recently shown alert; onClick dismisses whatever this references.
     */
    private AlertDialog _alert;

    private Service _service;
    private SharedPreferencesManager _sharedPrefManager;

    private EditText _edittextFirstName;
    private EditText _edittextLastName;
    private EditText _edittextPhone;
    private EditText _edittextEmail;
    private EditText _edittextPassword;
    private EditText _edittextDisplayName;

    private ProgressDialog _registerDialog;
    /**
     * Created empty with the field; onCreate sets its id, which is later passed to register.
     */
    private FacebookProfile _profile = new FacebookProfile();

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_import_profile_fb_2);

        // getExtras() is dereferenced directly, so the launching intent must carry extras; a
        // missing key yields a null id.
        String idFacebook = getIntent().getExtras().getString(FACEBOOK_ID);

        _edittextFirstName = (EditText) findViewById(R.id.edittextFirstName);
        _edittextLastName = (EditText) findViewById(R.id.edittextLastName);
        _edittextPhone = (EditText) findViewById(R.id.edittextPhone);
        _edittextEmail = (EditText) findViewById(R.id.edittextEmail);
        _edittextPassword = (EditText) findViewById(R.id.edittextPassword);
        _edittextDisplayName = (EditText) findViewById(R.id.edittextDisplayName);

        _sharedPrefManager = new SharedPreferencesManager(this);

        // The name and email fields are pre-filled from _profile right after its id is set.
        _profile.setId(idFacebook);
        _edittextFirstName.setText(_profile.getFirstName());
        _edittextLastName.setText(_profile.getLastName());
        _edittextEmail.setText(_profile.getEmail());

        // Asks for the soft keyboard to be shown whenever this window gets input focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    // Alert Dialog
    public void showAlertDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button routes to this activity's onClick, which dismisses _alert.
        builder.setMessage(msg).setPositiveButton("OK", this);
        _alert = builder.create();

        _alert.show();
    }

    /**
     * Each setColor...Wrong helper looks its label up again on every call and paints it red when
     * wrong is true, white otherwise.
     */
    private void setColorFirstNameWrong(boolean wrong) {
        TextView temp = (TextView) findViewById(R.id.tvFirstName);
        if (wrong)
            temp.setTextColor(Color.RED);
        else
            temp.setTextColor(Color.WHITE);
    }

    private void setColorLastNameWrong(boolean wrong) {
        TextView temp = (TextView) findViewById(R.id.tvLastName);
        if (wrong)
            temp.setTextColor(Color.RED);
        else
            temp.setTextColor(Color.WHITE);
    }

    private void setColorEmailWrong(boolean wrong) {
        TextView temp = (TextView) findViewById(R.id.tvEmail);
        if (wrong)
            temp.setTextColor(Color.RED);
        else
            temp.setTextColor(Color.WHITE);
    }

    private void setColorPasswordWrong(boolean wrong) {
        TextView temp = (TextView) findViewById(R.id.tvPassword);
        if (wrong)
            temp.setTextColor(Color.RED);
        else
            temp.setTextColor(Color.WHITE);
    }

    private void setColorDisplayNameWrong(boolean wrong) {
        TextView temp = (TextView) findViewById(R.id.tvDisplayName);
        if (wrong)
            temp.setTextColor(Color.RED);
        else
            temp.setTextColor(Color.WHITE);
    }

    /**
     * Checks fields in the order first name, last name, email, display name, password, and returns
     * at the first failure, so later fields are neither checked nor recolored. An empty field
     * shakes and takes focus with no dialog, while a length or format problem shows an alert. For
     * example, a 21-character first name gets an alert and the last name is never looked at.
     */
    public void onSignupClicked(View view)
    {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

        // first name
        String firstName = _edittextFirstName.getText().toString();
        // First and last names must each be 1 to 20 characters long.
        if (firstName.length() == 0)
        {
            _edittextFirstName.setFocusable(true);
            _edittextFirstName.startAnimation(shake);
            _edittextFirstName.requestFocus();

            setColorFirstNameWrong(true);

            return;
        }
        else if (firstName.length() > 20) {
            _edittextFirstName.setFocusable(true);
            _edittextFirstName.requestFocus();

            setColorFirstNameWrong(true);
            showAlertDialog(getString(R.string.MBSignUpValidateFirstNameLength));

            return;
        }

        setColorFirstNameWrong(false);

        // last name
        String lastName = _edittextLastName.getText().toString();
        if (lastName.length() == 0)
        {
            _edittextLastName.setFocusable(true);
            _edittextLastName.startAnimation(shake);
            _edittextLastName.requestFocus();

            setColorLastNameWrong(true);

            return;
        }
        else if (lastName.length() > 20) {
            _edittextLastName.setFocusable(true);
            _edittextLastName.requestFocus();

            setColorLastNameWrong(true);
            showAlertDialog(getString(R.string.MBSignUpValidateLastNameLength));

            return;
        }

        setColorLastNameWrong(false);

        // The password is read here but is only checked after the display name.
        String email = _edittextEmail.getText().toString();
        String password = _edittextPassword.getText().toString();

        // email
        if (email.length() == 0)
        {
            _edittextEmail.setFocusable(true);
            _edittextEmail.startAnimation(shake);
            _edittextEmail.requestFocus();

            setColorEmailWrong(true);

            return;
        }
        else if (email.length() > 60) {
            // Emails longer than 60 characters are refused before the format check; unlike the
            // empty case, focus is not moved.
            showAlertDialog(getString(R.string.MBSignUpValidateEmailLength));

            setColorEmailWrong(true);

            return;
        }
        else if (!Util.isEmail(email)) {
            // The format check only runs on emails of 1 to 60 characters.
            showAlertDialog(getString(R.string.MBSignUpEmailInvalidate));

            setColorEmailWrong(true);

            return;
        }

        setColorEmailWrong(false);

        // nickName
        String displayName = _edittextDisplayName.getText().toString();
        // The display name only has to be non-empty to pass.
        if (displayName.length() == 0)
        {
            _edittextDisplayName.setFocusable(true);
            _edittextDisplayName.startAnimation(shake);
            _edittextDisplayName.requestFocus();

            setColorDisplayNameWrong(true);

            return;
        }
        else if (displayName.length() == 0) {
            _edittextDisplayName.setFocusable(true);
            _edittextDisplayName.requestFocus();

            showAlertDialog(getString(R.string.MBSignUpValidateNicknameLength));

            setColorDisplayNameWrong(true);

            return;
        }

        setColorDisplayNameWrong(false);

        // password
        if (password.length() == 0)
        {
            _edittextPassword.setFocusable(true);
            _edittextPassword.startAnimation(shake);
            _edittextPassword.requestFocus();

            setColorPasswordWrong(true);

            return;
        }
        else if (password.length() < 6 || password.length() > 15) {
            // Passwords must be 6 to 15 characters inclusive; lengths of 5 or 16, for example,
            // land here.
            showAlertDialog(getString(R.string.MBSignUpValidatePasswordLength));

            setColorPasswordWrong(true);

            return;
        }

        setColorPasswordWrong(false);

        // phone
        String phone = _edittextPhone.getText().toString();

        // The checked values are copied into a Profile and read back through its getters for the
        // register call below.
        Profile userProfile = new Profile();
        userProfile.setFirstName(firstName);
        userProfile.setLastName(lastName);
        userProfile.setEmail(email);
        userProfile.setNickName(displayName);
        userProfile.set_password(password);
        userProfile.setPhoneNumber(phone);
        // getDisplayLanguage names the language in the default locale's own language, so a
        // Japanese locale yields the native name and maps to JP; any other, e.g. English, maps to
        // EN.
        String language = Locale.getDefault().getDisplayLanguage();
        if (language.equals("日本語") == true)
        {
            userProfile.setCountry("JP"); // Japan
        }
        else
        {
            userProfile.setCountry("EN"); // English
        }

        // A new Service is made on every valid submit with this activity as listener, so its
        // answer comes back through onCompleted.
        _service = new Service(this);
        // The Facebook id set in onCreate goes second to last, after the country code.
        _service.register(userProfile.getFirstName(),
                userProfile.getLastName(),
                userProfile.getNickName(),
                userProfile.getEmail(),
                userProfile.get_password(),
                userProfile.getGender(),
                userProfile.getBirthday(),
                userProfile.getCountry(),
                _profile.getId(), "");

        // Indeterminate and cancelable, so the user can dismiss it with back while the request is
        // pending; the callbacks dismiss it as well.
        _registerDialog = ProgressDialog.show(this, "",
                getString(R.string.RESRegistering), true, true);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        _alert.dismiss();
    }

    // Service Callback
    public void onCompleted(Service service, ServiceResponse result)
    {
        // Responses for any other action are ignored, leaving the progress dialog up.
        if (result.getAction() == ServiceAction.ActionRegister)
        {
            if (result.isSuccess())
            {
                registerSuccessfully();
            }
            else
            {
                registerFail();
            }
        }
    }

    private void registerFail()
    {
        Toast.makeText(getApplicationContext(), getString(R.string.RESRegisterFail), Toast.LENGTH_SHORT).show();
        _registerDialog.dismiss();

        // The launching intent is reused as result data, so the caller gets its own extras back
        // along with LOGIN_RESULT.
        Intent intent = getIntent();
        intent.putExtra("LOGIN_RESULT", "FAIL");
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void registerSuccessfully()
    {
        Toast.makeText(getApplicationContext(), getString(R.string.RESRegisterSuccessfully), Toast.LENGTH_SHORT).show();
        _registerDialog.dismiss();

        Intent intent = getIntent();
        intent.putExtra("LOGIN_RESULT", "OK");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
