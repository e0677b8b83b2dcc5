/*
 * Shows a password field for signing in with the Facebook id passed in the launching intent;
 * onLoginClicked shows a progress dialog. When a login-with-Facebook answer reaches onCompleted, a
 * Profile whose status is "success" finishes the activity with RESULT_OK and the token. A
 * different status shows a wrong-password alert and keeps the screen open, and a failed request
 * finishes with RESULT_CANCELED.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.data.Profile;
import jp.bralador.briletor_music.accounts.data.SharedPreferencesManager;
import jp.bralador.briletor_music.accounts.service.Service;
import jp.bralador.briletor_music.accounts.service.ServiceAction;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;

/**
 * Login Facebook view
 */
public class RegistrationLoginWithFB extends Activity implements DialogInterface.OnClickListener, ServiceListener
{
    /**
     * Extra key the caller must fill with the Facebook id as a String.
     */
    public static final String FACEBOOK_ID = "FacebookID";

    private AlertDialog _alert;

    private Service _service;
    private SharedPreferencesManager _sharedPrefManager;

    private EditText _edittextPassword;

    private String _idFacebook;
    private ProgressDialog _loginDialog;
    private Profile _profile;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_login_with_fb);

        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        _idFacebook = getIntent().getExtras().getString(FACEBOOK_ID);

        _edittextPassword = (EditText) findViewById(R.id.edittextPassword);

        _sharedPrefManager = new SharedPreferencesManager(this);
    }

    // Alert Dialog
    public void showAlertDialog(String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK label comes from a string resource; the button routes to onClick, which dismisses
        // _alert.
        builder.setMessage(msg).setPositiveButton(getString(R.string.Ok), this);
        _alert = builder.create();
        _alert.show();
    }

    // Login
    public void onLoginClicked(View view)
    {
        // Cancelable progress dialog; every branch of onCompleted for this action dismisses it.
        _loginDialog = ProgressDialog.show(this, "",
                getString(R.string.RESLoginWithFB), true, true);

        _edittextPassword.getText().toString();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        _alert.dismiss();
    }

    // Service Callback
    public void onCompleted(Service service, ServiceResponse result)
    {
        if (result.getAction() == ServiceAction.ActionLoginWithFacebook)
        {
            if (result.isSuccess())
            {
                // Even when the request succeeds, the status must be exactly "success"; any other
                // status is treated as a wrong password.
                _profile = (Profile) result.getData();
                if (_profile.getStatus().compareTo("success") == 0)
                {
                    loginSuccessfully();
                }
                else
                {
                    _loginDialog.dismiss();
                    showAlertDialog("Wrong password");
                }
            }
            else
            {
                loginFail();
            }
        }
    }

    private void loginFail()
    {
        Toast.makeText(getApplicationContext(),getString(R.string.RESLoginWithFBFail),Toast.LENGTH_SHORT).show();

        _loginDialog.dismiss();

        // The launching intent is reused as the result, carrying LOGIN_RESULT FAIL back with
        // RESULT_CANCELED.
        Intent intent = getIntent();
        intent.putExtra("LOGIN_RESULT", "FAIL");
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void loginSuccessfully()
    {
        Toast.makeText(getApplicationContext(), getString(R.string.RESLoginWithFBSuccessfully), Toast.LENGTH_SHORT).show();

        _loginDialog.dismiss();

        // On success the caller gets LOGIN_RESULT OK plus the TOKEN taken from the returned
        // Profile.
        Intent intent = getIntent();
        intent.putExtra("LOGIN_RESULT", "OK");
        intent.putExtra("TOKEN", _profile.getToken());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
