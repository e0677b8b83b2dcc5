/*
 * Collects a display name and an optional avatar for a new account, then drives a chain of
 * asynchronous service calls: register, log in with the new credentials, fetch the profile, and
 * upload the avatar if one was picked. Each step starts the next from onCompleted, which branches
 * on the response's action, and a failed step dismisses the progress dialog through registerFail.
 * Sign-up details are read from the static profile held by RegistrationCreateAccount, and results
 * are written into the static user held by BriletorLogin. Picked or captured images are resized
 * with a 200 by 200 bound before being shown and kept for upload.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.Profile;
import jp.bralador.briletor_music.accounts.data.Token;
import jp.bralador.briletor_music.accounts.data.UserData;
import jp.bralador.briletor_music.accounts.service.Service;
import jp.bralador.briletor_music.accounts.service.ServiceAction;
import jp.bralador.briletor_music.accounts.service.ServiceListener;
import jp.bralador.briletor_music.accounts.service.ServiceResponse;
import jp.bralador.briletor_music.accounts.service.UploadAvatarService;
import jp.bralador.briletor_music.accounts.signin.MainLogin;
import com.briletor.dt.service.data.Util;

/*
 * Registration welcome: input display name
 */
public class RegistrationWelcome extends Activity implements ServiceListener, DialogInterface.OnClickListener,View.OnClickListener, UploadAvatarService.UploadAvatarListener {

	private EditText _edittextDisplayName;
	private ImageView _photo;        //Default Virtual Big Avatar
	private Dialog _uploadDialog;    //REAL PROFILE PICTURE UPDATE DIALOG
	private Bitmap _bitmap;          //Upload File, Virtual Big Avatar
	/**
	 * Set only after an image is picked or captured; onCompleted reads null here as no avatar to
	 * upload once the profile arrives.
	 */
	private Bitmap _resizeBitmap;    //Resized Upload BitMap
	private AlertDialog _alert;

	/**
	 * Created when registration starts and dismissed by registerFail or registerSuccessfully, so
	 * those two must run only after onHaveFunClicked has shown it.
	 */
	private ProgressDialog _registerDialog;
	/**
	 * Each step in the chain gets its own Service instance, created just before its request, and
	 * every one reports back to this activity's onCompleted.
	 */
	private Service _serviceRegister;
	private Service _login;
	private Service _getProfile;
	private UploadAvatarService _uploadAvatar;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final  int CAPTURE_IMAGE           = 0;
	private static final  int CHOOSE_IMAGE_FROM_LIBRARY   = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_welcome_2);
		_edittextDisplayName =(EditText)findViewById(R.id.edittextDisplayName);
		

		//Real Profile Picture Update Dialog
		_photo = (ImageView)findViewById(R.id.imgPhoto);
		// Built once here and reused, so dismissing it leaves it ready to show again.
		_uploadDialog = new Dialog(this);
		_uploadDialog.setContentView(R.layout.upload_change_real_img_dialog);
		_uploadDialog.setTitle(getString(R.string.TittleUploadRealAvatar));
		
		// Both start null, which the avatar branch in onCompleted treats as no photo chosen.
		_bitmap        = null;
		_resizeBitmap  = null;
	}
	
	/**
	 * Uses this activity as the OK listener, so pressing OK lands in onClick(DialogInterface,
	 * int), which dismisses the alert last stored in _alert.
	 */
	public void showAlertDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton("OK", this);
		_alert = builder.create();
		_alert.show();
	}
	/**
	 * Red marks an invalid name; white restores the normal label.
	 */
	private void setColorDisplayNameWrong(boolean isWrong){
		TextView temp = (TextView) findViewById(R.id.tvDisplayName);
		if (isWrong){
			temp.setTextColor(Color.RED);
		}else{
			temp.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * An empty name shakes the field and turns its label red without contacting the server; any
	 * other name starts registration and shows a progress dialog.
	 */
	public void onHaveFunClicked(View view) {
		String displayname;
	
		
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		
		//check valid data
		displayname = _edittextDisplayName.getText().toString();
		if (displayname.length() == 0){
			_edittextDisplayName.setFocusable(true);
			_edittextDisplayName.startAnimation(shake);
			_edittextDisplayName.requestFocus();
			setColorDisplayNameWrong(true);
		} else {
			if (displayname.length() == 0){
				_edittextDisplayName.setFocusable(true);
				_edittextDisplayName.requestFocus();
				showAlertDialog(getString(R.string.MBSignUpValidateNicknameLength));
				setColorDisplayNameWrong(true);
			} else {
				setColorDisplayNameWrong(false);

				_serviceRegister = new Service(this);
				
				// The nickname is stored on the shared profile first, because register and
				// updateBriletorUser read it from there.
				RegistrationCreateAccount._userProfile.setNickName(displayname);
				
				_serviceRegister.register(RegistrationCreateAccount._userProfile.getFirstName(),
											RegistrationCreateAccount._userProfile.getLastName(),
											RegistrationCreateAccount._userProfile.getNickName(),
											RegistrationCreateAccount._userProfile.getEmail(),
											RegistrationCreateAccount._userProfile.get_password(),
											RegistrationCreateAccount._userProfile.getGender(),
											RegistrationCreateAccount._userProfile.getBirthday(),
											RegistrationCreateAccount._userProfile.getCountry(),
											"",
											RegistrationCreateAccount._userProfile.getPhoneNumber()
											);
				
				// The two flags make the dialog indeterminate and cancelable.
				_registerDialog = ProgressDialog.show(this, "", getString(R.string.RESRegistering), true, true);
			}
		}
	}

	/**
	 * Ends a failed step with a short toast and closes the progress dialog, leaving the activity
	 * open.
	 */
	private void registerFail(){
		Toast.makeText(getApplicationContext(), getString(R.string.RESRegisterFail), Toast.LENGTH_SHORT).show();
		_registerDialog.dismiss();
	}
	/**
	 * Closes the activity after the toast.
	 */
	private void registerSuccessfully(){
		Toast.makeText(getApplicationContext(), getString(R.string.RESRegisterSuccessfully), Toast.LENGTH_SHORT).show(); 
		_registerDialog.dismiss();
		finish();
	}
	
	/**
	 * Dispatches on the response action rather than on which Service called, so one handler runs
	 * the chain: register success logs in, login success stores the token and fetches the profile,
	 * and profile success copies it into the user and either uploads the avatar or finishes.
	 */
	@Override
	public void onCompleted(Service service, ServiceResponse result) {
		
		if (result.getAction() == ServiceAction.ActionRegister){
			if (result.isSuccess()){
				// A new UserData replaces any earlier user before updateBriletorUser copies the
				// sign-up fields in; its email and password then serve as the login credentials.
				BriletorLogin._briletorUser = new UserData();
				updateBriletorUser();
				
				// Stays false until a login token with status success arrives.
				BriletorLogin._briletorUser._authed = false;
				// A fresh random device id is made for this login and kept in MainLogin's static
				// field.
				MainLogin._deviceId = UUID.randomUUID().toString();
				
				_login = new Service(this);
				_login.login(BriletorLogin._briletorUser._email,
								BriletorLogin._briletorUser._password,
								MainLogin._deviceId, 
								BriletorLogin.APP_VERSION);
			} else {
				showAlertDialog(getString(R.string.AlertMsgLoginViewErrorUnableConnect));
				Log.d("fail", result.getCode().toString());
				registerFail();
			}
		}else if (result.getAction() == ServiceAction.ActionLogin){
			//check success or fail
			if (result.isSuccess()){
				// A successful response can still carry a token whose status is not success, which
				// is handled as a failed registration.
				Token _token = (Token)result.getData();
				if (_token.getStatus().equals("success")){
					Log.d("token", "token received");
					BriletorLogin._briletorUser._token = _token.getToken();
					BriletorLogin._briletorUser._authed = true;
					
					_getProfile = new Service(this);
					_getProfile.getProfile(_token);
				}else {
					Log.d("token", _token.getStatus());
					registerFail();
				}
			} else {
				Log.d("fail", result.getCode().toString());
				registerFail();
			}
		}else if (result.getAction() == ServiceAction.ActionGetProfile){
			if (result.isSuccess()){
				// Server values overwrite the locally copied sign-up fields and add the ids,
				// avatar path, language and notification count.
				Profile _userProfile = (Profile)result.getData();
				if (_userProfile.getStatus().equals("success")){
					Log.d("ActionGetProfile", "profile received");
					BriletorLogin._briletorUser._nickname      = _userProfile.getNickName();
					BriletorLogin._briletorUser._email         = _userProfile.getEmail();
					BriletorLogin._briletorUser._gender        = _userProfile.getGender();
					BriletorLogin._briletorUser._firstname     = _userProfile.getFirstName();
					BriletorLogin._briletorUser._lastname      = _userProfile.getLastName();
					BriletorLogin._briletorUser._country       = _userProfile.getCountry();
					BriletorLogin._briletorUser._birthdate     = _userProfile.getBirthday();
					BriletorLogin._briletorUser._realId        = _userProfile.getRealId();
					BriletorLogin._briletorUser._virtualId     = _userProfile.getVirtualId();
					BriletorLogin._briletorUser._avatarPath    = _userProfile.getPicture();
					BriletorLogin._briletorUser._languageID    = _userProfile.getIdLanguage();
					BriletorLogin._briletorUser._count_new_notification = _userProfile.get_count_new_notification();

					_uploadAvatar = new UploadAvatarService(this);
					// With no picked image there is nothing to upload, so registration ends here;
					// otherwise it ends in the upload listener's onCompleted.
					if(_resizeBitmap != null){
						_uploadAvatar.uploadAndSetVirtualAvatar(BriletorLogin._briletorUser._token, _resizeBitmap);
					}else{
						registerSuccessfully();
					}
				} else {
					registerFail();
				}  //success
			} else {      //fail
				registerFail();
			}
		}
	}

	/**
	 * Copies the sign-up fields, password included, from the shared profile into the current user;
	 * called right after that user is created so the login request can read email and password
	 * from it.
	 */
	public void updateBriletorUser(){
		BriletorLogin._briletorUser._firstname = RegistrationCreateAccount._userProfile.getFirstName();
		BriletorLogin._briletorUser._lastname  = RegistrationCreateAccount._userProfile.getLastName();
		BriletorLogin._briletorUser._nickname  = RegistrationCreateAccount._userProfile.getNickName();
		BriletorLogin._briletorUser._email     = RegistrationCreateAccount._userProfile.getEmail();
		BriletorLogin._briletorUser._password  = RegistrationCreateAccount._userProfile.get_password();
		BriletorLogin._briletorUser._gender    = RegistrationCreateAccount._userProfile.getGender();
		BriletorLogin._briletorUser._birthdate = RegistrationCreateAccount._userProfile.getBirthday();
		BriletorLogin._briletorUser._country   = RegistrationCreateAccount._userProfile.getCountry();
	}
	
	/**
	 * Closes the alert that showAlertDialog last stored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		_alert.dismiss();
	}

	/**
	 * Opens the gallery picker; the chosen image comes back to onActivityResult under
	 * CHOOSE_IMAGE_FROM_LIBRARY.
	 */
	public void onAddPhotoClicked(View view) {
		Intent message=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(message, CHOOSE_IMAGE_FROM_LIBRARY);
	}
	
	/**
	 * Starts the camera with no output file, so the picture comes back to onActivityResult as a
	 * small bitmap in the data extra.
	 */
	public void onAddCameraClicked(View view) {
		Intent message=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(message, CAPTURE_IMAGE);
	}

	/**
	 * Each button closes the upload dialog first; the camera and gallery buttons then send the
	 * same requests as onAddCameraClicked and onAddPhotoClicked.
	 */
	@Override
	public void onClick(View v) {
		Intent message;
		int id = v.getId();
		if (id == R.id.btnCancelRealDialog) {
			_uploadDialog.dismiss();
		} else if (id == R.id.btnTakePhoto) {
			_uploadDialog.dismiss();
            message=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(message, CAPTURE_IMAGE);
		} else if (id == R.id.btnChooseFromLibrary) {
			_uploadDialog.dismiss();
			
			message=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(message, CHOOSE_IMAGE_FROM_LIBRARY);
	    }
	}
	
	/**
	 * Results with null data or a code other than RESULT_OK are ignored, so any earlier avatar is
	 * kept.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
		if(requestCode==CAPTURE_IMAGE && data!=null){
			if(resultCode== RESULT_OK) {
				// The camera bitmap is passed to Util.resize_to_fit_in with a 200 by 200 bound,
				// the result is displayed and kept for upload, and the source bitmap is recycled
				// so only the resized one is held.
				_bitmap       = (Bitmap) data.getExtras().get("data");
				_resizeBitmap = Util.resize_to_fit_in(_bitmap, 200, 200);
				_photo.setImageBitmap(_resizeBitmap);
				_bitmap.recycle();
				_bitmap       = null;
			}
		}else if (requestCode==CHOOSE_IMAGE_FROM_LIBRARY && data!=null) {
	        if(resultCode== RESULT_OK){
				Uri selectedImage = data.getData();

				// Cleared first so a failed decode or a thrown exception leaves it null and skips
				// the update below.
				_bitmap = null;
				try {
					_bitmap = getThumbnail(selectedImage);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(_bitmap!=null){
					_resizeBitmap = Util.resize_to_fit_in(_bitmap, 200, 200);
					_photo.setImageBitmap(_resizeBitmap);
					_bitmap.recycle();
					_bitmap = null;
				}
	        }
		}
	}   	
	
	/**
	 * Reads the image twice: the first pass decodes only the bounds to learn its size, and the
	 * second decodes a sampled-down bitmap from a newly opened stream because the first stream was
	 * consumed and closed.
	 */
	public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException{
	    InputStream input = this.getContentResolver().openInputStream(uri);
	    
	    BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
	    onlyBoundsOptions.inJustDecodeBounds = true;
	    onlyBoundsOptions.inDither = true;//optional
	    onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
	    BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
	    input.close();
	    // A size of -1 means the bounds could not be read, so the caller gets null and shows
	    // nothing.
	    if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
	        return null;
	
	    int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
	
	    // The larger side is divided by 100 in integer arithmetic, e.g. 1000 or 1050 both give
	    // 10.0, while sides of 100 or less give 1.0.
	    double ratio = (originalSize > 100) ? (originalSize / 100) : 1.0;
	
	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    // Continuing the example, a ratio of 10.0 yields a sample size of 8, so a 1000-pixel side
	    // decodes to about 125 pixels.
	    bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
	    bitmapOptions.inDither = true;//optional
	    bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    input = this.getContentResolver().openInputStream(uri);
	    Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
	    input.close();
	    return bitmap;
	}

	/**
	 * Floors the ratio and keeps only its highest set bit, e.g. 10.0 gives 10 and then 8; a
	 * floored value of 0 returns 1 so the sample size is at least 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio){
	    int k = Integer.highestOneBit((int)Math.floor(ratio));
	    if(k==0) return 1;
	    else return k;
	}
	@Override
	public void onCompleted(UploadAvatarService service, ServiceResponse result) {
		// Registration counts as successful whether the avatar upload succeeds or fails. The
		// resized bitmap is taken off the photo view and recycled afterwards, because nothing uses
		// it once the upload has completed.
		if (result.getAction() == ServiceAction.ActionUploadAndSetVirtualAvatar){
			if (result.isSuccess()){
				String dataText = result.getData().toString();
				Log.d("UploadAvatarService", dataText);
				
				registerSuccessfully();
			} else {
				Log.d("UploadAvatarService", "Virtual Photo Upload fail");
				registerSuccessfully();
			}
			// The view is cleared before recycling so it no longer draws the recycled bitmap.
			_photo.setImageBitmap(null);
			_resizeBitmap.recycle();
			_resizeBitmap = null;
		}
	}
}
