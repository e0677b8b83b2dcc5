/*
 * Robolectric tests that drive the account screens from the main menu through Settings,
 * BriletorLogin, the login and sign-up forms and password reset, against the stub server held in
 * stub. The helpers openLogin and openSignUp walk the same navigation a user would, with click,
 * press and follow. backOnSettingsSignedIn confirms that a login ends on Settings showing Logout.
 * The tests check the user held by the application and saved to file, the account data the stub
 * server keeps, alert messages and red field labels. They also check that logout clears the push
 * preferences, stops PushService and ends the server session. Server replies arrive
 * asynchronously, so assertions on them wait through waitFor first.
 */
package com.briletor.dt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briletor.dt.service.PushService;
import com.briletor.dt.settings.SettingActivity;

import dreamtown.stub.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.Profile;
import jp.bralador.briletor_music.accounts.data.UserData;
import jp.bralador.briletor_music.accounts.signin.MainLogin;
import jp.bralador.briletor_music.accounts.signup.RegistrationChooseCarier;
import jp.bralador.briletor_music.accounts.signup.RegistrationCountryList;
import jp.bralador.briletor_music.accounts.signup.RegistrationCreateAccount;
import jp.bralador.briletor_music.accounts.signup.RegistrationEditProfile;
import jp.bralador.briletor_music.accounts.signup.RegistrationForgotPassword;
import jp.bralador.briletor_music.accounts.signup.RegistrationTerms;
import jp.bralador.briletor_music.accounts.signup.RegistrationWelcome;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AccountsTest extends AppRun {

	/** Main menu -> Settings -> the login row -> BriletorLogin -> MainLogin. */
	private MainLogin openLogin() {
		MainActivity main = launchApp();
		click(main, R.id.idLayoutSetting);
		SettingActivity settings = follow(SettingActivity.class);
		click(settings, R.id.briletor);
		BriletorLogin briletorLogin = follow(BriletorLogin.class);
		press(briletorLogin, "Login");
		return follow(MainLogin.class);
	}

	/** A login ends back on Settings, whose row now offers logout. */
	private SettingActivity backOnSettingsSignedIn() {
		// The text of the login row is the test's cue for the signed-in state: "Logout" when
		// signed in, "Login" when not.
		SettingActivity settings = settleTo(SettingActivity.class);
		assertEquals("Logout", text(settings, R.id.briletor));
		return settings;
	}

	/** Back from that Settings screen leads to the main menu. */
	private void backToMenuSignedIn() {
		backOnSettingsSignedIn().onBackPressed();
		settleTo(MainActivity.class);
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		// The account is created on the stub server first, so the login uses a known email and
		// password.
		register("mika@example.com", "secret1", "Mika");
		MainLogin login = openLogin();
		type(login, R.id.edittextEmail, "mika@example.com");
		type(login, R.id.edittextPassword, "secret1");
		press(login, "Login");
		// MainLogin finishing is the sign that the login went through; Settings is then expected
		// on top.
		waitFor(login::isFinishing);
		SettingActivity settings = backOnSettingsSignedIn();

		assertTrue(app.getBriletorUser()._authed);
		assertEquals("Mika", app.getBriletorUser()._nickname);
		assertEquals("ja", app.getBriletorUser()._languageID);
		// Dropping the in-memory user and loading it again proves the user was written to the
		// saved file and not only held in memory.
		app.setBriletorUser(null);
		app.loadUserData();
		assertEquals("mika@example.com", app.getBriletorUser()._email);

		// logged out on the same Settings screen, the user stays out on the main menu
		click(settings, R.id.briletor);
		// Item 0 of the Settings dialog is the logout choice; the row turns back to "Login" after
		// it in logOutEndsTheSessionAndForgetsTheUser.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		// Going back runs MainActivity.onResume, which must not adopt the user left in
		// BriletorLogin's static field, so the user stays logged out.
		settings.onBackPressed();
		settleTo(MainActivity.class);
		assertFalse(app.getBriletorUser()._authed);
	}

	@Test
	public void loginChecksAnswerWithTheirOwnMessages() throws Exception {
		register("mika@example.com", "secret1", "Mika");
		MainLogin login = openLogin();
		press(login, "Login");
		// An empty form is refused on the screen itself, and the email label turns red.
		assertEquals(Color.RED, ((TextView) login.findViewById(R.id.tvEmail)).getCurrentTextColor());

		// Each row holds an email, a password and the alert it must produce. The first email is 67
		// characters, over the 60-character limit; the second has no at sign; the third has a
		// wrong password for a known account; and the fourth is unknown to the server.
		String[][] cases = { { "a234567890123456789012345678901234567890123456789012345@example.com", "secret1",
				"The email must be 60 characters or fewer." },
				{ "mika.example.com", "secret1", "The email is not valid." },
				{ "mika@example.com", "wrong12", "Wrong password" },
				{ "nobody@example.com", "secret1", "Email does not exist" } };
		for (String[] c : cases) {
			type(login, R.id.edittextEmail, c[0]);
			type(login, R.id.edittextPassword, c[1]);
			press(login, "Login");
			waitFor(() -> alertMessage().equals(c[2]));
		}
		// With the stub stopped, the next login cannot connect; the screen must show that message
		// and stay open.
		stub.stop();
		press(login, "Login");
		waitFor(() -> alertMessage().equals("Unable to connect to the server."));
		assertFalse(login.isFinishing());
	}

	@Test
	public void featurePhoneMemberSetsANewPasswordAndLogsIn() {
		MainLogin login = openLogin();
		// This address is a feature-phone member on the stub server, so the login first asks for a
		// new password.
		type(login, R.id.edittextEmail, "taro@docomo.ne.jp");
		type(login, R.id.edittextPassword, "1234");
		press(login, "Login");
		waitFor(() -> latestDialog() instanceof AlertDialog && alertMessage().startsWith("Enter a new password"));
		AlertDialog newPassword = (AlertDialog) latestDialog();
		EditText field = (EditText) shadowOf(newPassword).getView();
		// "abc" is 3 characters, below the 6 to 15 range, so the new password is refused with that
		// message.
		field.setText("abc");
		newPassword.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> alertMessage().equals("6 to 15 characters"));

		press(login, "Login");
		// Checking that the dialog differs from the first one makes sure the test waits for the
		// new prompt and does not read the old one.
		waitFor(() -> latestDialog() != newPassword && alertMessage().startsWith("Enter a new password"));
		AlertDialog again = (AlertDialog) latestDialog();
		((EditText) shadowOf(again).getView()).setText("newpass1");
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(login::isFinishing);
		// The new password goes back to the caller as the PASSWORD extra of the result intent.
		assertEquals("newpass1", shadowOf(login).getResultIntent().getStringExtra("PASSWORD"));
		backToMenuSignedIn();
		assertTrue(app.getBriletorUser()._authed);
		assertEquals("taro@docomo.ne.jp", app.getBriletorUser()._email);
		assertEquals("Taro", app.getBriletorUser()._nickname);
	}

	/** Main menu -> Settings -> login row -> BriletorLogin -> sign up -> the account form. */
	private RegistrationCreateAccount openSignUp() {
		MainActivity main = launchApp();
		click(main, R.id.idLayoutSetting);
		click(follow(SettingActivity.class), R.id.briletor);
		press(follow(BriletorLogin.class), "Sign up");
		follow(RegistrationChooseCarier.class);
		return follow(RegistrationCreateAccount.class);
	}

	@Test
	public void signUpMakesTheAccountWithItsPhotoAndSignsIn() throws Exception {
		RegistrationCreateAccount create = openSignUp();
		click(create, R.id.tvAgreeTerm);
		RegistrationTerms terms = follow(RegistrationTerms.class);
		// The terms page loads from the staging host in English.
		assertEquals("http://staging.example/en/about",
				shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
		press(terms, "Back");
		settleTo(RegistrationCreateAccount.class);

		type(create, R.id.edittextEmail, "nana@example.com");
		type(create, R.id.edittextPassword, "secret1");
		press(create, "Join");
		// Join has succeeded once the form starts the profile screen for a result.
		waitFor(() -> shadowOf(create).peekNextStartedActivityForResult() != null);
		RegistrationEditProfile profile = follow(RegistrationEditProfile.class);
		type(profile, R.id.edittextFirstName, "Nana");
		type(profile, R.id.edittextLastName, "Mori");
		click(profile, R.id.btnGender);
		// Item 1 of the gender list is stored as "Female", as the account check below shows.
		shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
		click(profile, R.id.btnBirthday);
		DatePickerDialog birthday = (DatePickerDialog) latestDialog();
		// DatePicker months count from 0, so month 2 is March: the button shows 03/05/1990 and the
		// server stores 1990/03/05.
		birthday.updateDate(1990, 2, 5);
		birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(profile, R.id.btnBirthday).equals("03/05/1990"));
		click(profile, R.id.btnCountry);
		RegistrationCountryList countries = follow(RegistrationCountryList.class);
		type(countries, R.id.edittextSearch, "jap");
		ListView list = countries.findViewById(R.id.lstCountry);
		// Typing "jap" narrows the country list to one row, Japan, which is saved as the code JP.
		waitFor(() -> list.getChildCount() == 1);
		shadowOf(list).performItemClick(0);
		settleTo(RegistrationEditProfile.class);
		assertEquals("Japan", text(profile, R.id.btnCountry));
		type(profile, R.id.edittextPhone, "0901234567");
		press(profile, "Next");

		RegistrationWelcome welcome = follow(RegistrationWelcome.class);
		type(welcome, R.id.edittextDisplayName, "NanaM");
		press(welcome, "Photo library");
		ShadowActivity.IntentForResult pick = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The picked image is served as the bytes of a 320x240 PNG made by png, so the screen has
		// a real image to decode and show.
		shadowOf(welcome.getContentResolver()).registerInputStreamSupplier(photo,
				() -> new ByteArrayInputStream(png(320, 240)));
		shadowOf(welcome).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(photo));
		assertNotNull(((ImageView) welcome.findViewById(R.id.imgPhoto)).getDrawable());
		press(welcome, "Have fun!");

		backToMenuSignedIn();
		assertTrue(app.getBriletorUser()._authed);
		assertEquals("NanaM", app.getBriletorUser()._nickname);
		StubServer.Account account = stub.account("nana@example.com");
		assertEquals("Female", account.gender);
		assertEquals("1990/03/05", account.birthdate);
		assertEquals("JP", account.country);
		assertEquals("0901234567", account.phone);
		// A non-empty avatar on the stub account shows that the photo was uploaded with the
		// sign-up.
		assertTrue(account.avatar.length > 0);
	}

	@Test
	public void signUpAnswersTakenAndFeaturePhoneEmails() throws Exception {
		register("taken@example.com", "secret1", "Taken");
		RegistrationCreateAccount create = openSignUp();
		press(create, "Join");
		assertEquals(Color.RED, ((TextView) create.findViewById(R.id.tvEmail)).getCurrentTextColor());

		type(create, R.id.edittextEmail, "taken@example.com");
		type(create, R.id.edittextPassword, "secret1");
		press(create, "Join");
		// An email that already has an account is refused by the server with its own message.
		waitFor(() -> alertMessage().equals("An account with this email already exists."));

		type(create, R.id.edittextEmail, "taro@docomo.ne.jp");
		press(create, "Join");
		// On sign-up, a feature-phone email offers to switch to login. Accepting finishes the form
		// and leads through BriletorLogin to MainLogin with the email already filled in.
		waitFor(() -> alertMessage().startsWith("This email belongs to a feature phone member"));
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(create::isFinishing);
		settleTo(BriletorLogin.class);
		MainLogin login = follow(MainLogin.class);
		assertEquals("taro@docomo.ne.jp", text(login, R.id.edittextEmail));
	}

	@Test
	public void signUpStepsRefuseEmptyFields() {
		// RegistrationEditProfile is launched directly here, so the static profile that the
		// account form would have filled is set by hand first.
		RegistrationCreateAccount._userProfile = new Profile();
		RegistrationEditProfile profile = launch(RegistrationEditProfile.class,
				new Intent(app, RegistrationEditProfile.class));
		// Each Next press stops at the first empty field, in the order first name, last name,
		// gender, birthday and country. No next screen is started at any step.
		press(profile, "Next");
		assertEquals(Color.RED, ((TextView) profile.findViewById(R.id.tvFirstName)).getCurrentTextColor());
		type(profile, R.id.edittextFirstName, "Nana");
		press(profile, "Next");
		assertEquals(Color.RED, ((TextView) profile.findViewById(R.id.tvLastName)).getCurrentTextColor());
		type(profile, R.id.edittextLastName, "Mori");
		press(profile, "Next");
		assertEquals("Choose your gender.", alertMessage());
		click(profile, R.id.btnGender);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		press(profile, "Next");
		assertEquals(Color.RED, ((TextView) profile.findViewById(R.id.txtBirthday)).getCurrentTextColor());
		click(profile, R.id.btnBirthday);
		((DatePickerDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> text(profile, R.id.btnBirthday).length() > 0);
		press(profile, "Next");
		assertEquals(Color.RED, ((TextView) profile.findViewById(R.id.txtCountry)).getCurrentTextColor());
		assertNull(shadowOf(profile).getNextStartedActivity());

		RegistrationWelcome welcome = launch(RegistrationWelcome.class, new Intent(app, RegistrationWelcome.class));
		// An empty display name turns its label red.
		press(welcome, "Have fun!");
		assertEquals(Color.RED, ((TextView) welcome.findViewById(R.id.tvDisplayName)).getCurrentTextColor());
		// a photo taken with the camera comes back as a bitmap
		press(welcome, "Take a picture");
		ShadowActivity.IntentForResult capture = shadowOf(welcome).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		shadowOf(welcome).callOnActivityResult(capture.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		Bitmap shown = ((BitmapDrawable) ((ImageView) welcome.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
		// A 400x300 camera bitmap is shown at 200x150, half its size on each side.
		assertEquals(200, shown.getWidth());
		assertEquals(150, shown.getHeight());
	}

	@Test
	public void forgotPasswordLinkMailsANewPasswordToAKnownEmail() throws Exception {
		register("mika@example.com", "secret1", "Mika");
		MainLogin login = openLogin();
		click(login, R.id.tvForgotPassword);
		RegistrationForgotPassword reset = follow(RegistrationForgotPassword.class);
		type(reset, R.id.edittextEmailForReset, "nobody@example.com");
		press(reset, "Send");
		// An unknown email gets an alert, and after it is dismissed the reset screen stays open.
		waitFor(() -> alertMessage().equals("This email does not exist."));
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertFalse(reset.isFinishing());

		type(reset, R.id.edittextEmailForReset, "mika@example.com");
		press(reset, "Send");
		waitFor(() -> alertMessage().equals("A new password has been sent to your email."));
		((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settleTo(MainLogin.class);
		// The stub records each mail as an address and a new password. The old password then
		// fails, and the mailed one signs in.
		String[] mail = stub.mails().get(0);
		assertEquals("mika@example.com", mail[0]);
		type(login, R.id.edittextEmail, "mika@example.com");
		type(login, R.id.edittextPassword, "secret1");
		press(login, "Login");
		waitFor(() -> alertMessage().equals("Wrong password"));
		type(login, R.id.edittextPassword, mail[1]);
		press(login, "Login");
		waitFor(login::isFinishing);
		backToMenuSignedIn();
		assertTrue(app.getBriletorUser()._authed);
	}

	@Test
	public void logOutEndsTheSessionAndForgetsTheUser() throws Exception {
		UserData user = signedIn("yui@example.com", "Yui");
		MainActivity main = launchApp();
		// A badge and a notification id are stored first, so the logout can be seen resetting the
		// badge to "0" and removing the id.
		app.getSharedPreferences("==BriletorPushService==", 0).edit().putString("BRILETOR_BADGE", "3")
				.putString("NotificationId", "n1").commit();
		click(main, R.id.idLayoutSetting);
		SettingActivity settings = follow(SettingActivity.class);
		assertEquals("Logout", text(settings, R.id.briletor));

		click(settings, R.id.briletor);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		assertEquals("Login", text(settings, R.id.briletor));
		assertFalse(app.getBriletorUser()._authed);
		SharedPreferences push = app.getSharedPreferences("==BriletorPushService==", 0);
		assertEquals("0", push.getString("BRILETOR_BADGE", null));
		assertNull(push.getString("NotificationId", null));
		assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The server-side logout may finish after the dialog closes, so the test polls until a
		// profile call with the old token reports failure.
		waitFor(() -> {
			try {
				return call(ACCOUNTS + "/account/profile/" + user._token, null).getString("status").equals("failure");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Loading from file again shows that the logged-out state was also saved.
		app.loadUserData();
		assertFalse(app.getBriletorUser()._authed);
	}

	@Test
	public void logOutHoldsAfterTheMainMenuIsMadeAnew() throws Exception {
		signedIn("yui@example.com", "Yui");
		// Finishing and launching again in the same process makes the new menu load the user from
		// the saved file, while BriletorLogin's static field stays as it was.
		launchApp().finish();
		settle();
		// launched again in the same process: the menu loads the user from the saved file
		MainActivity main = launchApp();
		click(main, R.id.idLayoutSetting);
		SettingActivity settings = follow(SettingActivity.class);
		click(settings, R.id.briletor);
		shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
		// Settings is finished instead of backed out of; the menu then resumes and must not adopt
		// the user again.
		settings.finish();
		settleTo(MainActivity.class);
		assertFalse(app.getBriletorUser()._authed);
		click(main, R.id.idLayoutSetting);
		assertEquals("Login", text(follow(SettingActivity.class), R.id.briletor));
	}

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the bytes.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
