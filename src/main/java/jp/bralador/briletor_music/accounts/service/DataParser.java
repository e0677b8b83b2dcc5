/*
 * Turns server responses into account data objects. A parse call first stores either an XML DOM in
 * _doc or a JSON object in _root, and the getters then read only the stored _root. Every getter
 * returns null if no JSON has been parsed. On success a getter reads the status field and copies
 * named fields into a fresh data object; on failure most getters delegate to getStatus, which
 * turns the server's msg code into a readable message. In most getters a JSONException part way
 * through is swallowed, leaving a partly filled object rather than null.
 */
package jp.bralador.briletor_music.accounts.service;

import android.util.Log;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.bralador.briletor_music.accounts.BriletorLogin;
import jp.bralador.briletor_music.accounts.data.Country;
import jp.bralador.briletor_music.accounts.data.DataType;
import jp.bralador.briletor_music.accounts.data.FPinfo;
import jp.bralador.briletor_music.accounts.data.FacebookProfile;
import jp.bralador.briletor_music.accounts.data.Profile;
import jp.bralador.briletor_music.accounts.data.RealProfile;
import jp.bralador.briletor_music.accounts.data.Token;
import jp.bralador.briletor_music.accounts.data.VirtualProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Holds one parsed response at a time, so a getter reflects whichever JSON parse succeeded most
 * recently on this instance.
 */
public class DataParser {

	/**
	 * Codes are compared as strings against the msg field in getStatus, and each one selects the
	 * MSG_ constant of the same name.
	 */
	private static final String ERRORCODE_DATABASE_ERROR = "0001";
	private static final String ERRORCODE_EMAIL_DOES_NOT_EXIST = "0101";
	private static final String ERRORCODE_ACCOUNT_NOT_ACTIVATED = "0104";
	private static final String ERRORCODE_WRONG_PASSWORD = "0102";
	private static final String ERRORCODE_MISSING_FIELD = "0004";
	private static final String ERRORCODE_INVALID_EMAIL = "0202";
	private static final String ERRORCODE_EMAIL_EXISTED = "0203";
	private static final String ERRORCODE_NICKNAME_EXISTED = "0203";
	private static final String ERRORCODE_TOKEN_NOT_FOUND = "0103";
	private static final String ERRORCODE_PROFILE_NOT_FOUND = "0205";
	private static final String ERRORCODE_DO_NOT_HAVE_PERMISSION = "0206";
	private static final String ERRORCODE_FACEBOOK_ID_NOT_FOUND = "0213";
	/**
	 * getStatus returns these messages in place of a code, so callers can compare a status against
	 * them.
	 */
	public final static String MSG_FACEBOOK_ID_NOT_FOUND = "Facebook id not found";
	public final static String MSG_DO_NOT_HAVE_PERMISSION= "Do not hava permission";
	public final static String MSG_PROFILE_NOT_FOUND = "Profile not found";
	public final static String MSG_TOKEN_NOT_FOUND = "Token not found";
	public final static String MSG_DATABASE_ERROR = "Database error";
	public final static String MSG_EMAIL_DOES_NOT_EXIST = "Email does not exist";
	public final static String MSG_ACCOUNT_NOT_ACTIVATED = "Account not activated";
	public final static String MSG_WRONG_PASSWORD = "Wrong password";
	public final static String MSG_MISSING_FIELD = "Missing Field";
	public final static String MSG_INVALID_EMAIL = "Invalid Email";
	public final static String MSG_EMAIL_EXISTED = "Email Existed";
	public final static String MSG_NICKNAME_EXISTED = "NickName Existed";
	// resolves every external entity to empty content so parsing never loads outside resources
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}
	};
	/**
	 * An XML parse sets only _doc and a JSON parse sets only _root, so a later XML parse leaves
	 * the earlier JSON visible to the getters.
	 */
	private Document _doc = null;
	private JSONObject _root;
	public static String _badge;

	/**
	 * XML goes into _doc, and any other DataType is read as a JSON object into _root. A failed
	 * parse returns false and keeps the previously stored document, because the assignment never
	 * runs.
	 */
	public boolean parse(String data, DataType dataType) {
		boolean result = false;
		if (dataType == DataType.XML) {
			try {
				_doc = parseDocument(data);
				result = true;
			} catch (Exception e) {
				result = false;
			}
		} else {
			try {
				_root = new JSONObject(data);
				result = true;
			} catch (JSONException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Only XML files are handled; any other DataType returns false without touching the stored
	 * state.
	 */
	public boolean parse(File data, DataType dataType) {
		boolean result = false;
		if (dataType == DataType.XML) {
			try {
				_doc = parseFile(data);
				result = true;
			} catch (Exception e) {

			}
		}
		return result;
	}

	/**
	 * Returns null when no JSON has been parsed. On success it also stores the new-notification
	 * count in BriletorLogin._badge.
	 */
	public Token getToken() {
		Token result = null;

		if (_root == null)
			return result;

		result = new Token();

		try {
			String status = _root.getString("status");
			if (status.equals("success")) {
				result.setStatus(status);
				result.setToken(_root.getString("token"));
				// getInt throws if the count is absent, and the catch then returns a Token whose
				// status and token are already set.
				BriletorLogin._badge = _root.getInt("count_new_notification");

			} else if (status.equals("failure")) {
				// getStatus reads status and msg from _root again, so with msg 0102 the Token's
				// status becomes Wrong password.
				result.setStatus(getStatus());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Profile fields come from the public object, while nickname and token come from the root. A
	 * status other than success or failure yields an empty Profile with no status set.
	 */
	public Profile getProfileByLoginFacebook(){
		Profile result = null;
		if (_root == null)
			return result;

		result = new Profile();
		try {
			String status = _root.getString("status");
			if (status.equals("success")) {
				result.setStatus(status);
				JSONObject tmp = _root.getJSONObject("public");

				if (tmp != null) {
					result.setPictureBig(tmp.getString("picture_big"));
					result.setPhoneNumber(tmp.getString("phone_number"));
					result.setLastName(tmp.getString("lastname"));
					result.setBirthday(tmp.getString("birthdate"));
					result.setGender(tmp.getString("gender"));
					result.setAboutMe(tmp.getString("aboutme"));
					result.setJob(tmp.getString("work"));
					result.setFirstName(tmp.getString("firstname"));
					result.setHobbies(tmp.getString("hobbies"));
					result.setCountry(tmp.getString("country"));
					result.setPicture(tmp.getString("picture"));
				}
				String tmpNickName = _root.getString("nickname");
				if (tmpNickName != null){
					result.setNickName(tmpNickName);
				}

				String token = _root.getString("token");
				if (token != null){
					result.setToken(token);
				}
				
			} else if (status.equals("failure")) {
				result.setStatus(getStatus());
			}
		} catch (JSONException e) {

			Log.w("Exception", e.getMessage());
		}
		return result;
	}
	/**
	 * The language id is read from account_setting.language.id and the remaining fields from the
	 * profile object, in the order listed. A missing key stops the filling at that field, and the
	 * exception is swallowed.
	 */
	public Profile getProfile() {
		Profile result = null;
		if (_root == null)
			return result;

		result = new Profile();
		try {
			String status = _root.getString("status");
			if (status.equals("success")) {
				result.setStatus(status);
				
				JSONObject accountSetting = _root.getJSONObject("account_setting");
				if (accountSetting != null){
					result.setIdLanguage(accountSetting.getJSONObject("language").getString("id"));
				}

				JSONObject tmp = _root.getJSONObject("profile");

				if (tmp != null) {
					result.setEmail(tmp.getString("email"));
					result.setPictureBig(tmp.getString("picture_big"));
					result.setPhoneNumber(tmp.getString("phone_number"));
					result.setLocation(tmp.getString("location"));
					result.setLastName(tmp.getString("lastname"));
					result.setDeviceId(tmp.getString("deviceid"));
					result.setToken(tmp.getString("token"));
					result.setBirthday(tmp.getString("birthdate"));
					result.setGender(tmp.getString("gender"));
					result.setVirtualId(tmp.getString("virtualid"));
					result.setLat(tmp.getString("lat"));
					result.setActivation(tmp.getString("activation"));
					result.setAboutMe(tmp.getString("aboutme"));
					result.setLon(tmp.getString("lon"));
					result.setNickName(tmp.getString("nickname"));
					result.setJob(tmp.getString("job"));
					result.setFirstName(tmp.getString("firstname"));
					result.setRealId(tmp.getString("realid"));
					result.setHobbies(tmp.getString("hobbies"));
					result.setCountry(tmp.getString("country"));
					result.setPicture(tmp.getString("picture"));
				}
			} else if (status.equals("failure")) {
				result.setStatus(getStatus());
			}
		} catch (JSONException e) {

		}

		return result;
	}
	
	/**
	 * A response that contains an error object gets its message as the status. Otherwise the
	 * status is success, and each field that is absent or JSON null becomes an empty string,
	 * except name, which is set only when present.
	 */
	public FacebookProfile getFacebookProfile() {
		FacebookProfile result = null;
		if (_root == null){
			return result;
		}

		result = new FacebookProfile();
		try {
			JSONObject tmp = _root.optJSONObject("error");

			if (tmp != null) {
				String msg = tmp.getString("message");
				result.setStatus(msg);
			}else{
				result.setStatus("success");
				result.setId(_root.isNull("id") ? "" : _root.getString("id"));
				String firstName = _root.optString("name", null);
				if (firstName != null){
					result.setName(firstName);
				}
				result.setFirstName(_root.isNull("first_name") ? "" : _root.getString("first_name"));
				result.setLastName(_root.isNull("last_name") ? "" : _root.getString("last_name"));
				result.setGender(_root.isNull("gender") ? "" : _root.getString("gender"));
				result.setLocale(_root.isNull("locale") ? "" : _root.getString("locale"));
				result.setEmail(_root.isNull("email") ? "" : _root.getString("email"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Nickname, picture and virtualid are read from the root, with no nested object involved.
	 */
	public VirtualProfile getVirtualProfile() {
		VirtualProfile result = null;
		if (_root == null)
			return result;

		result = new VirtualProfile();
		try {
			String status = _root.getString("status");
			if (status.equals("success")) {
				result.setStatus(status);
				result.setNickName(_root.getString("nickname"));
				result.setPicture(_root.getString("picture"));
				result.setVirtualId(_root.getString("virtualid"));
			} else if (status.equals("failure")) {
				result.setStatus(getStatus());
			}
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * picture_big fills both the picture path and the public avatar. The friend, work, family and
	 * love objects each supply one avatar picture, read in that order, so a missing section leaves
	 * the later avatars unset.
	 */
	public RealProfile getRealProfile() {
		RealProfile result = null;
		if (_root == null)
			return result;

		result = new RealProfile();
		try {
			String status = _root.getString("status");
			if (status.equals("success")) {
				result.setStatus(status);
				result.setRealId(_root.getString("realid"));

				JSONObject tmp = _root.getJSONObject("public");
				if (tmp != null) {
					result.setPicturePath(tmp.getString("picture_big"));
					result.setAvatarEveryone(tmp.getString("picture_big"));
					result.setFirstName(tmp.getString("firstname"));
					result.setMiddleName(tmp.getString("middlename"));
					result.setLastName(tmp.getString("lastname"));
					result.setNickName(tmp.getString("nickname"));
				}

				tmp = _root.getJSONObject("friend");
				if (tmp != null) {
					result.setAvatarFriend(tmp.getString("picture"));
				}

				tmp = _root.getJSONObject("work");
				if (tmp != null) {
					result.setAvatarWork(tmp.getString("picture"));
				}

				tmp = _root.getJSONObject("family");
				if (tmp != null) {
					result.setAvatarFamily(tmp.getString("picture"));
				}

				tmp = _root.getJSONObject("love");
				if (tmp != null) {
					result.setAvatarLove(tmp.getString("picture"));
				}

			} else if (status.equals("failure")) {
				result.setStatus(getStatus());
			}
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * Returns an empty list on failure or an unknown status. Otherwise it holds one Country per
	 * entry in countries, built from that entry's id and name. An exception keeps the countries
	 * added so far.
	 */
	public List<Country> getListCountry() {
		List<Country> result = new ArrayList<Country>();
		if (_root == null){
			return result = null;
		}

		try {
			String status = _root.getString("status");
			if (status.equals("success")) {
				JSONArray temp = _root.getJSONArray("countries");
				JSONObject tmp = null;
				if (temp != null){
					for (int i = 0; i < temp.length(); i++){
						tmp = temp.getJSONObject(i);
						if (tmp != null){
							Country ct=new Country(tmp.getString("id"),tmp.getString("name"));
							result.add(ct);
						}
					}
				}
			} else if (status.equals("failure")) {
			}
		} catch (JSONException e) {

		}
		return result;
	}

	/**
	 * Returns the raw status unless it is failure, in which case msg is mapped to a message and
	 * unknown codes give Have some error. For example, failure with msg 0205 returns Profile not
	 * found. A missing status returns the empty string, and a missing msg leaves the result as
	 * failure.
	 */
	public String getStatus() {
		String result = null;
		if (_root == null)
			return result;

		result = "";
		try {
			result = _root.getString("status");
			if (result.equals("failure")) {
				String msg = _root.getString("msg");
				if (msg.equals(ERRORCODE_DATABASE_ERROR)) {
					result = MSG_DATABASE_ERROR;
				} else if (msg.equals(ERRORCODE_EMAIL_DOES_NOT_EXIST)) {
					result = MSG_EMAIL_DOES_NOT_EXIST;
				} else if (msg.equals(ERRORCODE_ACCOUNT_NOT_ACTIVATED)) {
					result = MSG_ACCOUNT_NOT_ACTIVATED;
				} else if (msg.equals(ERRORCODE_WRONG_PASSWORD)) {
					result = MSG_WRONG_PASSWORD;
				} else if (msg.equals(ERRORCODE_MISSING_FIELD)) {
					result = MSG_MISSING_FIELD;
				} else if (msg.equals(ERRORCODE_INVALID_EMAIL)) {
					result = MSG_INVALID_EMAIL;
				} else if (msg.equals(ERRORCODE_EMAIL_EXISTED)) {
					result = MSG_EMAIL_EXISTED;
				} else if (msg.equals(ERRORCODE_EMAIL_EXISTED)) {
					result = MSG_NICKNAME_EXISTED;
				} else if (msg.equals(ERRORCODE_TOKEN_NOT_FOUND)) {
					result = MSG_TOKEN_NOT_FOUND;
				} else if (msg.equals(ERRORCODE_PROFILE_NOT_FOUND)) {
					result = MSG_PROFILE_NOT_FOUND;
				} else if (msg.equals(ERRORCODE_DO_NOT_HAVE_PERMISSION)) {
					result = MSG_DO_NOT_HAVE_PERMISSION;
				} else if (msg.equals(ERRORCODE_FACEBOOK_ID_NOT_FOUND)) {
					result = MSG_FACEBOOK_ID_NOT_FOUND;
				}else {
					result = "Have some error";
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each call creates a new factory and builder, and the builder gets the empty-entity resolver
	 * before parsing.
	 */
	private Document parseDocument(String strXml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(NO_EXTERNAL_ENTITIES);

		StringReader reader = new StringReader(strXml);
		InputSource inputSource = new InputSource(reader);
		return db.parse(inputSource);
	}

	/**
	 * Parses the file directly, with the same resolver setup as parseDocument.
	 */
	private Document parseFile(File xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(NO_EXTERNAL_ENTITIES);

		return db.parse(xml);
	}

	/**
	 * error and message are read first, and login_status and memid only when error is 0.
	 * login_status arrives as a string and is parsed to an int, so a non-numeric value, a missing
	 * key or a null _root each make the method return null.
	 */
	public FPinfo getFPinfo() {
		FPinfo result = new FPinfo();
		try {
			String error = _root.getString("error");
			
			result.set_error(error);
			result.set_message(_root.getString("message"));
			
			if(error.equals("0")){
				int status = Integer.parseInt(_root.getString("login_status"));
				result.set_login_status(status);
				result.set_memid(_root.getString("memid"));
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Reads only error and message, and returns null if either is missing or nothing has been
	 * parsed.
	 */
	public FPinfo getFPRegisterInfo() {
		FPinfo result = new FPinfo();
		try {
			result.set_error(_root.getString("error"));
			result.set_message(_root.getString("message"));
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Returns 0200 when the status is not failure, and the server's msg code when it is failure.
	 * Any exception gives null, including when nothing has been parsed.
	 */
	public String getCheckEmailExisted() {
		String result = "0200";
		try {
			String status = _root.getString("status");
			if(status.equals("failure")){
				result = _root.getString("msg");
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Reads a geocoding reply. When Status.code is 200 and Placemark is non-empty, it returns the
	 * first placemark's AddressDetails.Country.CountryNameCode. Any other code, an empty array or
	 * a parse error gives null.
	 */
	public String getCountryCode(){
		String result = null;
		if (_root == null){
			return result;
		}
		try {
			int statusCode = _root.getJSONObject("Status").getInt("code");
			if (statusCode == 200){
				JSONArray arrayAddress = _root.getJSONArray("Placemark");
				if (arrayAddress.length() > 0){
					JSONObject tmp = arrayAddress.getJSONObject(0);
					Log.d("Data parser", "JSon Placemark from google map " + tmp.toString());
					result = tmp.getJSONObject("AddressDetails").getJSONObject("Country").getString("CountryNameCode");
				}
			}
		} catch (JSONException e) {
			Log.d("Data parser", "Error when parse Json: " + e.getMessage());
		}
		return result;
	}
}
