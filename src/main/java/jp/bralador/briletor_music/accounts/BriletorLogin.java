/*
 * Runs the account login screen: its buttons start the sign-in or registration screens for a
 * result, and onActivityResult routes each result by request code. Sign-in results end in a token.
 * The token goes to a Service profile request or, for Facebook results, to a Facebook id check.
 * Both report back through onCompleted. A successful profile reply fills the static _briletorUser,
 * and if it is marked authed, posts done, which returns RESULT_OK to the caller. onCreate must run
 * first, since it creates the services and the user object that every callback uses.
 */
package jp.bralador.briletor_music.accounts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.data.Profile;
import jp.bralador.briletor_music.accounts.data.UserData;
import jp.bralador.briletor_music.accounts.service.Service;
import jp.bralador.briletor_music.accounts.service.ServiceAction;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;
import jp.bralador.briletor_music.accounts.signin.MainLogin;
import jp.bralador.briletor_music.accounts.signup.RegistrationChooseCarier;

public class BriletorLogin extends Activity implements ServiceListener {

  /**
   * Result extra key; the values read back are "OK", "FACEBOOK_OK" and "IMPORT_FEATURE_PHONE".
   */
  public static String FIELD_USER_INFO = "USER_INFO";
  public static String FIELD_LOGIN_RESULT = "LOGIN_RESULT";
  /**
   * Request codes 2 to 5 tell apart the child results in onActivityResult.
   */
  private static final int IMPORT_INFO_FACEBOOK = 2; // check import info from
                                                     // Facebook
  private static final int LOGIN_WITH_FACEBOOK = 3; // login with Facebook
  private static final int LOGIN_WITH_BRILETOR = 4; // login with Briletor
  public static final int SIGN_UP = 5;
  /**
   * Set true each time a Facebook id check starts; being static, it outlives this activity
   * instance.
   */
  public static boolean _stateFbLogined = false;
  /**
   * Becomes true only when a Facebook id check reply has a status other than "success".
   */
  private boolean _checkingEmailFacebook;
  private Service _service, _getProfile, _serviceFacebook;
  private ProgressDialog _pdLogin;
  private View _mainView;
  /**
   * Static, but replaced by a fresh UserData in each onCreate, so readers elsewhere see the latest
   * instance's data.
   */
  public static UserData _briletorUser;
  private String _idFacebook;
  private String uid;
  public static int _badge;
  /**
   * Static, and overwritten only when the launching intent carries the extra, so otherwise it
   * keeps an earlier value.
   */
  public static String APP_VERSION = "";
  private Handler _handler;
  private String MSG_CHECKING_FACEBOOK_ACCOUNT;
  private String MSG_PLEASE_WAIT;
  public String CONNECTING;
  /**
   * Static profile from the last get-profile reply; the Facebook branch of onCompleted uses a
   * local of the same name and leaves this one alone.
   */
  static Profile _profile;

  /**
   * Posted through _handler, so it runs after the current callback returns; it reuses the
   * launching intent as the result, adds uid only when known, then finishes.
   */
  private Runnable done = new Runnable() {

    public void run() {
      Intent intent = getIntent();
      intent.putExtra(FIELD_LOGIN_RESULT, "OK");
      if (uid != null) {
        intent.putExtra("uid", uid);
      }

      setResult(Activity.RESULT_OK, intent);
      BriletorLogin.this.finish();
    }

  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (this.getIntent() != null && this.getIntent().hasExtra("APP_VERSION")) {
      APP_VERSION = this.getIntent().getStringExtra("APP_VERSION");
    }
    this._handler = new Handler();

    MSG_CHECKING_FACEBOOK_ACCOUNT = this.getString(R.string.RESCheckingFB);
    MSG_PLEASE_WAIT = this.getString(R.string.please_wait);
    // The Facebook import dialog shows this, which is the same text as the please-wait message.
    CONNECTING = MSG_PLEASE_WAIT;

    uid = null;
    setContentView(R.layout.login_main);

    _mainView = findViewById(R.id.login_main_view);

    // Both services report to this activity's onCompleted; _getProfile makes every profile
    // request.
    _service = new Service(this);
    _getProfile = new Service(this);
    _checkingEmailFacebook = false;

    // A "uid" extra replaces the null set above; without one, done leaves the uid out of the
    // result.
    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null) {
      uid = bundle.getString("uid");
    }
    _briletorUser = new UserData();

  }

  @Override
  protected void onPause() {
    super.onPause();
    // Hidden while paused; onResume shows it again.
    _mainView.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onResume() {
    if (!_mainView.isShown()) {
      _mainView.setVisibility(View.VISIBLE);
    }

    super.onResume();
  }

  @Override
  protected void onDestroy() {
    // Stopping the services keeps replies from reaching a destroyed activity; an open progress
    // dialog is also dismissed so its window does not outlive the activity.
    if (_service != null) {
      _service.stop();
    }

    if (_getProfile != null) {
      _getProfile.stop();
    }
    if (_pdLogin != null && _pdLogin.isShowing()) {
      _pdLogin.dismiss();
    }

    super.onDestroy();
  }

  /********************** EVENT/INTENT CALLBACK FUNCTIONS **********************/

  public void onLogin(View v) {
    // Cleared so that only a later sign-in result, which sets it true, lets a profile reply finish
    // this screen.
    _briletorUser._authed = false;
    Intent loginIntent = new Intent(this, MainLogin.class);
    startActivityForResult(loginIntent, BriletorLogin.LOGIN_WITH_BRILETOR);
  }

  public void onRegister(View view) {
    Intent registration = new Intent(this, RegistrationChooseCarier.class);
    startActivityForResult(registration, BriletorLogin.SIGN_UP);
  }

  /********************* SERVICE call back **************************************/
  public void onCompleted(Service sender, ServiceResponse response) {
    // Profile reply: when the request succeeds and the status is "success", each value is copied
    // with new String, which throws NullPointerException if a field is null. A successful request
    // with any other status changes nothing.
    if (response.getAction() == ServiceAction.ActionGetProfile) {
      if (response.isSuccess()) {

        _profile = (Profile) response.getData();
        if (_profile.getStatus().equals("success")) {
          Log.d("ActionGetProfile", "token received");
          // get info profile success
          _briletorUser._nickname = new String(_profile.getNickName());
          _briletorUser._email = new String(_profile.getEmail());
          _briletorUser._gender = new String(_profile.getGender());
          _briletorUser._firstname = new String(_profile.getFirstName());
          _briletorUser._lastname = new String(_profile.getLastName());
          _briletorUser._country = new String(_profile.getCountry());
          _briletorUser._birthdate = new String(_profile.getBirthday());
          _briletorUser._realId = new String(_profile.getRealId());
          _briletorUser._virtualId = new String(_profile.getVirtualId());
          _briletorUser._avatarPath = new String(_profile.getPicture());
          _briletorUser._languageID = new String(_profile.getIdLanguage());
          Toast.makeText(getApplicationContext(), "Login Successfully", Toast.LENGTH_SHORT).show();
          // Without the authed flag, the data is stored but the screen stays open.
          if (_briletorUser._authed) {
            this._handler.post(done);
          }
        }
      } else {
        // A failed request closes the dialog and shows the screen again so the user can retry.
        if (_pdLogin != null) {
          _pdLogin.dismiss();
        }
        _mainView.setVisibility(View.VISIBLE);
      }
    } else if ( (response.getAction() == ServiceAction.ActionCheckFacebookId)
      && response.isSuccess()) {

      // Facebook id reply with status "success": the returned token starts a profile request, and
      // that reply finishes the screen through the branch above.
      Profile _profile = (Profile) response.getData();
      if (_profile.getStatus().equals("success")) {
        // login Facebook with TOKEN
        _briletorUser._authed = true;
        _briletorUser._loginFacebook = true;
        _briletorUser._token = _profile.getToken();
        Log.d("ActionGetProfile", "token received");
        _getProfile.getProfile(_briletorUser._token);
      } else {
        // Otherwise a new Service is created and the flag is set; no request is sent on it here.
        _serviceFacebook = new Service(this);
        _checkingEmailFacebook = true;
      }
    }
  }

  /********************** UI FUNCTIONS ******************************************/
  @Override
  public void onBackPressed() {
    // Back returns RESULT_CANCELED with the launching intent.
    Intent intent = this.getIntent();
    setResult(Activity.RESULT_CANCELED, intent);
    super.onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 0: a child result of "OK" is passed straight to the caller as RESULT_OK;
    // anything else shows the screen again.
    if ( (resultCode == Activity.RESULT_OK)
         && (requestCode == 0)) {

      if (data.getStringExtra(FIELD_LOGIN_RESULT).equals("OK")) {
        Intent intent = this.getIntent();
        intent.putExtra(FIELD_LOGIN_RESULT, "OK");
        setResult(Activity.RESULT_OK, intent);
        this.finish();
      } else
        _mainView.setVisibility(View.VISIBLE);

    }
    // import info Facebook
    else if (requestCode == BriletorLogin.IMPORT_INFO_FACEBOOK) {
      if (resultCode == Activity.RESULT_OK) {
        // The arguments are context, empty title, message, indeterminate and cancelable.
        _pdLogin = ProgressDialog.show(this,
                                       "",
                                       CONNECTING,
                                       true,
                                       true);
        BriletorLogin._stateFbLogined = true;
        _serviceFacebook = new Service(this);
        // Its reply comes back to the ActionCheckFacebookId branch of onCompleted.
        _serviceFacebook.checkFacebookId(_idFacebook);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        _mainView.setVisibility(View.VISIBLE);
      }
    }
    // login with Facebook
    else if (requestCode == BriletorLogin.LOGIN_WITH_FACEBOOK) {
      if (resultCode == Activity.RESULT_OK) {
        _briletorUser._authed = true;
        // The Facebook sign-in returns its token as the "TOKEN" extra.
        _briletorUser._token = data.getExtras().getString("TOKEN");
        _briletorUser._loginFacebook = true;
        Log.d("ActionGetProfile", "token received");
        _getProfile.getProfile(_briletorUser._token);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        _pdLogin.dismiss();
        _mainView.setVisibility(View.VISIBLE);
      }
    }
    // login Briletor
    else if (requestCode == BriletorLogin.LOGIN_WITH_BRILETOR) {
      if (resultCode == Activity.RESULT_OK) {
        // Example: MainLogin returns RESULT_OK with "OK" and TOKEN t. That sets authed, and
        // getProfile(t) is called. A reply with status "success" then fills _briletorUser and
        // posts done, and the caller gets RESULT_OK. "FACEBOOK_OK" goes to the Facebook id check
        // instead.
        if (data.getExtras().getString(FIELD_LOGIN_RESULT)
               .equals("FACEBOOK_OK")) {

          _pdLogin = ProgressDialog.show(this,
                                         "",
                                         MSG_CHECKING_FACEBOOK_ACCOUNT,
                                         true,
                                         true);
          BriletorLogin._stateFbLogined = true;
          _serviceFacebook = new Service(this);
          _serviceFacebook.checkFacebookId(_idFacebook);
        } else {
          _pdLogin = ProgressDialog.show(this,
                                         "",
                                         MSG_PLEASE_WAIT,
                                         true,
                                         true);
          _briletorUser._authed = true;
          _briletorUser._token = data.getExtras().getString("TOKEN");
          _briletorUser._password = data.getExtras().getString("PASSWORD");
          Log.d("ActionGetProfile", "token received");
          _getProfile.getProfile(_briletorUser._token);
        }
      } else if (resultCode == Activity.RESULT_CANCELED) {
        _mainView.setVisibility(View.VISIBLE);
      }
    }
    // sign up
    else if (requestCode == BriletorLogin.SIGN_UP) {
      // If the user is already authed, the screen finishes at once, whatever the result code.
      if (_briletorUser._authed) {
        this._handler.post(done);
      } else {
        if (resultCode == Activity.RESULT_OK) {
          String loginResult = data.getExtras().getString(FIELD_LOGIN_RESULT);
          if (loginResult.equals("FACEBOOK_OK")) {
            _pdLogin = ProgressDialog.show(this,
                                           "",
                                           MSG_CHECKING_FACEBOOK_ACCOUNT,
                                           true,
                                           true);
            BriletorLogin._stateFbLogined = true;
            _serviceFacebook = new Service(this);
            _serviceFacebook.checkFacebookId(_idFacebook);
          } else if (loginResult.equals("IMPORT_FEATURE_PHONE")) {
            // Sends the user back to MainLogin with the given EMAIL; that result comes back under
            // LOGIN_WITH_BRILETOR.
            _briletorUser._authed = false;
            Intent loginIntent = new Intent(this, MainLogin.class);
            loginIntent.putExtra("EMAIL", data.getExtras()
                                              .getString("EMAIL"));
            startActivityForResult(loginIntent, BriletorLogin.LOGIN_WITH_BRILETOR);
          } else
            _mainView.setVisibility(View.VISIBLE);
        } else if (resultCode == Activity.RESULT_CANCELED) {
          _mainView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Cancel button: it ends the screen with RESULT_CANCELED, like the back key.
   */
  public void onCancelLogin(View v) {

    Intent intent = this.getIntent();
    setResult(Activity.RESULT_CANCELED, intent);
    this.finish();

  }
}
