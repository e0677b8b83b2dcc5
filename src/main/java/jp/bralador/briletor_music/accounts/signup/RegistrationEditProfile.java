/*
 * Second signup step. It collects the first and last name, gender, birthday, phone and country,
 * checks them in that order and writes them into RegistrationCreateAccount._userProfile before
 * opening RegistrationWelcome. Country ids and names are read once from the countries.json asset.
 * The names go to RegistrationCountryList, and the name it returns is mapped back to an id. Gender
 * comes from a single-choice dialog tracked in _checkedItem. The birthday comes from a
 * DatePickerDialog that keeps year, month and day in fields; the button shows it as MM/DD/YYYY
 * while the profile stores YYYY/MM/DD. The screen closes itself on resume once BriletorLogin has
 * an authenticated user.
 */
package jp.bralador.briletor_music.accounts.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.bralador.briletor_music.R;
import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.Country;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog click listener so the OK button of showAlertDialog can dismiss _alert.
 */
public class RegistrationEditProfile extends Activity implements
		DialogInterface.OnClickListener {
	/**
	 * Also shows the chosen date. Its text stays empty until onDateSet writes a date, and
	 * onNextClicked relies on that to detect a missing birthday.
	 */
	private Button _birthDay;

	private EditText _edittextFirstName, _edittextLastName, _edittextPhone;

	/**
	 * dialog for gender
	 */
	private AlertDialog _alertGender;
	/**
	 * value of gender
	 */
	private int _checkedItem;
	/**
	 * value date month
	 */
	private int _day, _month, _year;

	private AlertDialog _alert;

	/**
	 * Rebuilt on every tap of the birthday button.
	 */
	private DatePickerDialog _dayPickerDialog;

	private Button _country;

	/**
	 * The id of the chosen country. An empty string means none has been chosen yet, and
	 * onNextClicked checks for that.
	 */
	private String _idCountry;
	/**
	 * Filled in the same order as _lstNameCountry, so the name list passed out can be matched back
	 * to ids.
	 */
	private List<Country> _lstResult;
	/**
	 * name of a country
	 */
	private String nameCountry = "";
	// country list
	public static final String FIELD_NAME_COUNTRY_NAME = "SelectedCountry";
	public static final String FIELD_NAME_COUNTRY_NAME_LIST = "SelectedCountryNameList";
	public static final String FIELD_NAME_COUNTRY_ID = "SelectedCountryID";
	/**
	 * Matched in onActivityResult to recognise the reply from the country list.
	 */
	public static final int REQUEST_CODE_SELECT_COUNTRY = 0;
	private Button _gender;
	/**
	 * Country names in file order, handed to RegistrationCountryList.
	 */
	private ArrayList<String> _lstNameCountry;

	/**
	 * on create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration_edit_profile_2);

		_gender = (Button) findViewById(R.id.btnGender);
		_birthDay = (Button) findViewById(R.id.btnBirthday);
		_country = (Button) findViewById(R.id.btnCountry);
		// An empty id marks that no country has been chosen yet.
		_idCountry = "";

		_edittextFirstName = (EditText) findViewById(R.id.edittextFirstName);
		_edittextLastName = (EditText) findViewById(R.id.edittextLastName);
		_edittextPhone = (EditText) findViewById(R.id.edittextPhone);

		// A value of -1 is a sentinel: _year at -1 means no date has been picked, and _checkedItem
		// at -1 means no gender has been chosen.
		_year = -1;
		_checkedItem = -1;
		getCountryList();
	}

	// get country list from assets

	private void getCountryList() {
		_lstResult = new ArrayList<Country>();
		_lstNameCountry = new ArrayList<String>();
		try {
			// load country list from countries.json
			byte[] buffer = new byte[1000];
			InputStream inputStream = getAssets().open("countries.json");
			ByteArrayOutputStream jsonString = new ByteArrayOutputStream();
			int count;
			while ((count = inputStream.read(buffer)) > 0) {
				jsonString.write(buffer, 0, count);
			}
			inputStream.close();

			// trasfer from data to json array
			JSONObject object = new JSONObject(jsonString.toString("UTF-8"));
			// Expects a top-level object with a "countries" array whose entries each have "id" and
			// "name"; a missing key throws JSONException.
			JSONArray countries = object.getJSONArray("countries");

			if (countries != null) {
				for (int i = 0; i < countries.length(); i++) {
					JSONObject json = countries.getJSONObject(i);
					if (json != null) {
						Country ct = new Country(json.getString("id"),
								json.getString("name"));
						_lstResult.add(ct);

						// set name to list
						_lstNameCountry.add(ct.getName());
					}
				}
			}

		} catch (IOException e) {
			// Errors are only printed. The lists keep whatever entries were parsed before the
			// failure and may be empty.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * show error dialog
	 * 
	 * @param msg
	 */
	public void showAlertDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The OK button routes to onClick, which dismisses _alert.
		builder.setMessage(msg).setPositiveButton("OK", this);
		_alert = builder.create();
		_alert.show();
	}

	/**
	 * set color to a label
	 * 
	 * @param setColorErr
	 */
	private void setColorFirstNameWrong(boolean setColorErr) {
		TextView label = (TextView) findViewById(R.id.tvFirstName);
		if (setColorErr) {
			label.setTextColor(Color.RED);
		} else {
			// The normal label colour on this layout is white; only the birthday button goes back
			// to black.
			label.setTextColor(Color.WHITE);
		}
	}

	/**
	 * set color to a label
	 * 
	 * @param setColorErr
	 */
	private void setColorBirthdayWrong(boolean setColorErr) {
		TextView label = (TextView) findViewById(R.id.txtBirthday);
		if (setColorErr) {
			label.setTextColor(Color.RED);
			_birthDay.setTextColor(Color.RED);
		} else {
			label.setTextColor(Color.WHITE);
			_birthDay.setTextColor(Color.BLACK);
		}
	}

	/**
	 * set color to a label
	 * 
	 * @param setColorErr
	 */
	private void setColorCountryWrong(boolean setColorErr) {
		TextView label = (TextView) findViewById(R.id.txtCountry);
		if (setColorErr) {
			label.setTextColor(Color.RED);
		} else {
			label.setTextColor(Color.WHITE);
		}
	}

	/**
	 * set color to a label
	 * 
	 * @param setColorErr
	 */
	private void setColorLastNameWrong(boolean setColorErr) {
		TextView label = (TextView) findViewById(R.id.tvLastName);
		if (setColorErr) {
			label.setTextColor(Color.RED);
		} else {
			label.setTextColor(Color.WHITE);
		}
	}

	/**
	 * set color to a label
	 * 
	 * @param setColorErr
	 */
	private void setColorGenderWrong(boolean setColorErr) {
		TextView label = (TextView) findViewById(R.id.tvGender);
		if (setColorErr) {
			label.setTextColor(Color.RED);
		} else {
			label.setTextColor(Color.WHITE);
		}
	}

	/**
	 * on tapped back
	 * 
	 * @param view
	 */
	public void onBackClicked(View view) {
		finish();
	}

	/**
	 * on taped gender
	 * 
	 * @param view
	 */
	public void onTapGender(View view) {
		CharSequence[] items = { getText(R.string.MBChooseGenderMale),
				getText(R.string.MBChooseGenderFemale) };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.MBChooseGenderTitle));

		// Preselects the item that matches the button text. If the text matches neither item,
		// _checkedItem keeps its earlier value, which starts at -1 and then means nothing is
		// preselected.
		String temp = _gender.getText().toString();
		if (temp.equals(items[0])) {
			_checkedItem = 0;
		} else {
			if (temp.equals(items[1])) {
				_checkedItem = 1;
			}
		}

		// Picking an item updates the button text and _checkedItem and then dismisses the dialog.
		builder.setSingleChoiceItems(items, _checkedItem,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {
						Toast.makeText(getApplicationContext(), items[item],
								Toast.LENGTH_SHORT).show();

						_gender.setText(items[item]);

						_checkedItem = item;
						_alertGender.dismiss();
					}
				});
		_alertGender = builder.create();
		_alertGender.show();
	}

	/**
	 * on taped birthday
	 * 
	 * @param view
	 */
	public void onTapBirthday(View view) {
		// The first tap opens the picker 20 years before today. _year itself is set to the current
		// year, so if the picker is closed without a choice, the next tap opens on the current
		// year. The button stays empty in that case, so validation still catches the missing date.
		if (_year == -1) {
			Calendar c = Calendar.getInstance();
			_year = c.get(Calendar.YEAR);
			_month = c.get(Calendar.MONTH);
			_day = c.get(Calendar.DAY_OF_MONTH);
			_dayPickerDialog = new DatePickerDialog(this, _dateSetListener,
					_year - 20, _month, _day);
		} else {
			_dayPickerDialog = new DatePickerDialog(this, _dateSetListener,
					_year, _month, _day);
		}

		_dayPickerDialog.show();
	}

	/**
	 * on date set date picker
	 */
	private DatePickerDialog.OnDateSetListener _dateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			_year = year;
			_month = monthOfYear;
			_day = dayOfMonth;

			// Moves focus to the phone field after a date is picked.
			_edittextPhone.requestFocus();
			_birthDay.setText(getStringDate(_month, _day, _year));
		}
	};

	/**
	 * get date string format MM/DD/YYYY
	 * 
	 * @param _month
	 * @param _day
	 * @param _year
	 * @return
	 */
	private String getStringDate(int _month, int _day, int _year) {
		String result = "";
		// Calendar months start at 0, so month index 2 becomes "03". Days are padded the same way,
		// so 5 becomes "05".
		String temp = Integer.toString(_month + 1);
		if (temp.length() <= 1) {
			temp = "0" + temp;
		}
		result += temp;

		result += "/";
		temp = Integer.toString(_day);
		if (temp.length() <= 1) {
			temp = "0" + temp;
		}
		result += temp;

		result += "/";
		temp = Integer.toString(_year);
		result += temp;

		return result;
	};

	/**
	 * get date string format YYYY/MM/DD
	 * 
	 * @param _month
	 * @param _day
	 * @param _year
	 * @return
	 */
	private String getStringDateJapan(int _month, int _day, int _year) {
		String result = "";
		String temp = Integer.toString(_year);
		result += temp;

		result += "/";

		// Uses the same zero-padding with the year first, so month index 11 becomes "12".
		temp = Integer.toString(_month + 1);
		if (temp.length() <= 1) {
			temp = "0" + temp;
		}
		result += temp;

		result += "/";
		temp = Integer.toString(_day);
		if (temp.length() <= 1) {
			temp = "0" + temp;
		}
		result += temp;

		return result;
	};

	/**
	 * on taped country
	 * 
	 * @param view
	 */
	public void onTapCountry(View view) {
		Intent message = new Intent(this, RegistrationCountryList.class);
		// Passes the current name and id so the list screen can show the current choice.
		message.putExtra("CHOSECOUNTRY", nameCountry);
		message.putExtra(FIELD_NAME_COUNTRY_ID, _idCountry);
		message.putStringArrayListExtra(FIELD_NAME_COUNTRY_NAME_LIST,
				_lstNameCountry);
		startActivityForResult(message, REQUEST_CODE_SELECT_COUNTRY);
	}

	/**
	 * next to from register 2
	 * 
	 * @param view
	 */
	public void onNextClicked(View view) {
		// set color to label

		setColorLastNameWrong(false);
		// Resets the label colours before validating, so red left over from an earlier tap clears.
		setColorFirstNameWrong(false);
		setColorGenderWrong(false);

		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		// The name is trimmed first, so spaces alone count as empty, and the 20-character limit
		// applies to the trimmed text.
		String firstName = _edittextFirstName.getText().toString().trim();
		/*
		 * validate fist name
		 */
		if (firstName.length() == 0) {

			// dont have fist name
			_edittextFirstName.setFocusable(true);
			_edittextFirstName.startAnimation(shake);
			_edittextFirstName.requestFocus();
			setColorFirstNameWrong(true);

		} else if (firstName.length() > 20) {
			// first name too long.
			_edittextFirstName.setFocusable(true);
			_edittextFirstName.requestFocus();
			setColorFirstNameWrong(true);
			showAlertDialog(getString(R.string.MBSignUpValidateFirstNameLength));

		} else {

			// valid fist name
			setColorFirstNameWrong(false);

			/*
			 * validat last name
			 */

			String lastName = _edittextLastName.getText().toString().trim();
			if (lastName.length() == 0) {

				// dont have last name
				_edittextLastName.setFocusable(true);
				_edittextLastName.startAnimation(shake);
				_edittextLastName.requestFocus();
				setColorLastNameWrong(true);

			} else {

				if (lastName.length() > 20) {
					// last name too long.
					_edittextLastName.setFocusable(true);
					_edittextLastName.requestFocus();
					setColorLastNameWrong(true);
					showAlertDialog(getString(R.string.MBSignUpValidateLastNameLength));

				} else {

					// valid last name
					setColorLastNameWrong(false);

					// validate gender

					switch (_checkedItem) {

					// dont have choose _gender
					case -1:
						setColorGenderWrong(true);
						showAlertDialog(getString(R.string.MBSignUpValidateGender));
						// Returns at once, so no later field is checked until a gender is chosen.
						return;

					case 0:
						// Writes into the static profile, which RegistrationCreateAccount must
						// already have created; if it is null, this call throws.
						RegistrationCreateAccount._userProfile
								.setGender("Male");
						break;

					case 1:
						RegistrationCreateAccount._userProfile
								.setGender("Female");
						break;

					default:
						break;
					}
					setColorGenderWrong(false);

					// The phone number is not validated and may be empty.
					String phone = _edittextPhone.getText().toString().trim();

					// validate birthday
					if (_birthDay.getText().equals("")) { // dont have birth
															// day
						_birthDay.setFocusable(true);
						// The shake and red colour mark a birthday that has never been set through
						// onDateSet.
						_birthDay.startAnimation(shake);
						_birthDay.requestFocus();
						setColorBirthdayWrong(true);
					} else {
						setColorBirthdayWrong(false);

						// then goto country

						// set birthday to user _userProfile
						String _birthDayStr = getStringDateJapan(_month, _day,
								_year);
						// Names and phone are written before the country check, so they are stored
						// even when that check fails; a later tap overwrites them.
						RegistrationCreateAccount._userProfile
								.setFirstName(firstName);
						RegistrationCreateAccount._userProfile
								.setLastName(lastName);
						RegistrationCreateAccount._userProfile
								.setPhoneNumber(phone);

						// validate contry

						// dont have choose contry
						if (_idCountry.equals("")) {

							// Looks up the same view that _country already holds.
							Button btnCountry = (Button) findViewById(R.id.btnCountry);
							btnCountry.setFocusable(true);
							btnCountry.startAnimation(shake);
							btnCountry.requestFocus();
							setColorCountryWrong(true);

						} else {
							// set country to use _userProfile
							RegistrationCreateAccount._userProfile
									.setCountry(_idCountry);
							setColorCountryWrong(false);

							// The birthday is stored only after a country passes, in YYYY/MM/DD
							// order.
							RegistrationCreateAccount._userProfile
									.setBirthday(_birthDayStr);
							Intent message = new Intent(this,
									RegistrationWelcome.class);
							// This screen is not finished here, so going back returns to it;
							// onResume closes it once the user is authenticated.
							startActivity(message);
						}
					}
				}
			}

		}

	}

	/**
	 * on crating date picker
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// For BIRTHDAY_DIALOG_ID it builds a picker from the stored date fields; any other id
		// returns null.
		Dialog result = null;
		switch (id) {
		case BIRTHDAY_DIALOG_ID:
			result = new DatePickerDialog(this, _dateSetListener, _year, _month,
					_day);
			break;
		}
		return result;
	}

	/**
	 * on activity result for get country
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_SELECT_COUNTRY) {
			if (resultCode == RESULT_OK) {
				// get name of country to serach by name, then get id from name
				nameCountry = data.getExtras().getString(FIELD_NAME_COUNTRY_NAME);
				if (nameCountry != null) {
					_edittextPhone.requestFocus();

					// Scans linearly without stopping, so if names repeat, the last match's id
					// wins. A name with no match keeps the earlier id while the button text still
					// changes.
					for (int i = 0; i < _lstResult.size(); i++) {
						Country country = _lstResult.get(i);
						if (country != null
								&& country.getName().equals(nameCountry)) {
							_idCountry = _lstResult.get(i).getId();
						}
					}
					_country.setText(nameCountry);
				}
			}
		}
	}

	/**
	 * on clicked
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismisses the most recent alert built by showAlertDialog.
		_alert.dismiss();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes this step once BriletorLogin reports an authenticated user.
		if (BriletorLogin._briletorUser != null && BriletorLogin._briletorUser._authed) {
			finish();
		}
	}

	/**
	 * Dialog ids and request codes are separate namespaces, so sharing the value 0 with
	 * REQUEST_CODE_SELECT_COUNTRY does not clash.
	 */
	private static final int BIRTHDAY_DIALOG_ID = 0;
}
