/*
 * Plain string holder, plus one int count; setters store values as given and getters return them
 * unchanged, with no checks or copying. BriletorLogin reads only some fields. The picture-big,
 * hobbies, activation, about-me, lat, lon, phone, location, job, device id, time, avatar type and
 * password fields go unread there.
 */
package jp.bralador.briletor_music.accounts.data;

/**
 * Holder for an account profile. BriletorLogin reads it from ActionGetProfile and
 * ActionCheckFacebookId replies. It copies the name, email, gender, country, birthday, id, picture
 * and language fields. Unset fields are null.
 */
public class Profile {

  private String _avatarType;
  private String _email;
  private String _picture;
  private String _pictureBig;
  private String _realId;
  private String _hobbies;
  private String _activation;
  private String _aboutMe;
  private String _lat;
  private String _lon;
  private String _firstName;
  private String _lastName;
  private String _nickName;
  private String _status;
  private String _phoneNumber;
  private String _location;
  private String _gender;
  private String _job;
  /**
   * Session token. In a Facebook id reply with status "success", BriletorLogin passes it to the
   * profile request.
   */
  private String _token;
  private String _country;
  private String _birthday;
  private String _deviceId;
  private String _time;
  /**
   * BriletorLogin takes the password from its sign-in result extras, not from this field.
   */
  private String _password;
  private String _idLanguage;
  private String _virtualId;
  /**
   * Defaults to 0 until set; its accessors use the underscore naming, unlike most of this class.
   */
  private int _count_new_notification;

  public int get_count_new_notification() {
    return _count_new_notification;
  }

  public void set_count_new_notification(int _count_new_notification) {
    this._count_new_notification = _count_new_notification;
  }

  /**
   * Copied into UserData._languageID.
   */
  public void setIdLanguage(String _idLanguage) {
    this._idLanguage = _idLanguage;
  }

  public String getIdLanguage() {
    return _idLanguage;
  }

  /**
   * BriletorLogin accepts a reply only when this equals "success". A null status throws there.
   */
  public String getStatus() {
    return _status;
  }

  public void setStatus(String _status) {
    this._status = _status;
  }

  public String getPictureBig() {
    return _pictureBig;
  }

  public void setPictureBig(String _pictureBig) {
    this._pictureBig = _pictureBig;
  }

  public String getPhoneNumber() {
    return _phoneNumber;
  }

  public void setPhoneNumber(String _phoneNumber) {
    this._phoneNumber = _phoneNumber;
  }

  public String getLocation() {
    return _location;
  }

  public void setLocation(String _location) {
    this._location = _location;
  }

  public String getLastName() {
    return _lastName;
  }

  public void setLastName(String _lastName) {
    this._lastName = _lastName;
  }

  public String getDeviceId() {
    return _deviceId;
  }

  public void setDeviceId(String _deviceId) {
    this._deviceId = _deviceId;
  }

  public String getTime() {
    return _time;
  }

  public void setTime(String _time) {
    this._time = _time;
  }

  /**
   * Read only from Facebook id check replies, never from get-profile replies.
   */
  public String getToken() {
    return _token;
  }

  public void setToken(String _token) {
    this._token = _token;
  }

  /**
   * Becomes UserData._birthdate; BriletorLogin wraps it in new String, so a null here throws
   * there.
   */
  public String getBirthday() {
    return _birthday;
  }

  public void setBirthday(String _birthday) {
    this._birthday = _birthday;
  }

  public String getGender() {
    return _gender;
  }

  public void setGender(String _gender) {
    this._gender = _gender;
  }

  /**
   * Becomes UserData._virtualId, copied the same way as the real id.
   */
  public String getVirtualId() {
    return _virtualId;
  }

  public void setVirtualId(String _virtualId) {
    this._virtualId = _virtualId;
  }

  public String getLat() {
    return _lat;
  }

  public void setLat(String _lat) {
    this._lat = _lat;
  }

  public String getActivation() {
    return _activation;
  }

  public void setActivation(String _activation) {
    this._activation = _activation;
  }

  public String getAboutMe() {
    return _aboutMe;
  }

  public void setAboutMe(String _aboutMe) {
    this._aboutMe = _aboutMe;
  }

  public String getLon() {
    return _lon;
  }

  public void setLon(String _lon) {
    this._lon = _lon;
  }

  /**
   * Becomes UserData._nickname; a null value throws when BriletorLogin copies it with new String.
   */
  public String getNickName() {
    return _nickName;
  }

  public void setNickName(String _nickName) {
    this._nickName = _nickName;
  }

  public String getJob() {
    return _job;
  }

  public void setJob(String _job) {
    this._job = _job;
  }

  public String getFirstName() {
    return _firstName;
  }

  public void setFirstName(String _firstName) {
    this._firstName = _firstName;
  }

  /**
   * Becomes UserData._realId.
   */
  public String getRealId() {
    return _realId;
  }

  public void setRealId(String _realId) {
    this._realId = _realId;
  }

  public String getHobbies() {
    return _hobbies;
  }

  public void setHobbies(String _hobbies) {
    this._hobbies = _hobbies;
  }

  public String getCountry() {
    return _country;
  }

  public void setCountry(String _country) {
    this._country = _country;
  }

  /**
   * Becomes UserData._avatarPath rather than a picture field.
   */
  public String getPicture() {
    return _picture;
  }

  public void setPicture(String _picture) {
    this._picture = _picture;
  }

  /**
   * Becomes UserData._email; like every copied field, it must not be null on a "success" reply.
   */
  public String getEmail() {
    return _email;
  }

  public void setEmail(String _email) {
    this._email = _email;
  }

  public String getAvatarType() {
    return _avatarType;
  }

  public void setAvatarType(String _avatarType) {
    this._avatarType = _avatarType;
  }

  /**
   * @param _password
   *          the _password to set
   */
  public void set_password(String _password) {
    // Stored and returned as given.
    this._password = _password;
  }

  /**
   * @return the _password
   */
  public String get_password() {
    return _password;
  }
}
