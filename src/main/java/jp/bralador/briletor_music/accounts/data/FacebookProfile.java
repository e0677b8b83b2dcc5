package jp.bralador.briletor_music.accounts.data;

/**
 * Plain holder for Facebook profile fields. Every field is a String that stays null until set. No
 * setter checks or converts its value.
 */
public class FacebookProfile {
  private String _status;
  private String _name;
  private String _firstName;
  private String _lastName;
  private String _gender;
  private String _locale;
  private String _id;
  /**
   * Email, birthday and locale are kept as the raw text given. No date or locale parsing happens
   * here.
   */
  private String _email;
  private String _birthDay;

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(String status) {
    this._status = status;
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return _status;
  }

  /**
   * @param _name
   *          the _name to set
   */
  public void setName(String _name) {
    this._name = _name;
  }

  /**
   * @return the _name
   */
  public String getName() {
    return _name;
  }

  /**
   * @param _firstName
   *          the _firstName to set
   */
  public void setFirstName(String _firstName) {
    this._firstName = _firstName;
  }

  /**
   * @return the _firstName
   */
  public String getFirstName() {
    return _firstName;
  }

  /**
   * @param _lastName
   *          the _lastName to set
   */
  public void setLastName(String _lastName) {
    this._lastName = _lastName;
  }

  /**
   * @return the _lastName
   */
  public String getLastName() {
    return _lastName;
  }

  /**
   * @param _gender
   *          the _gender to set
   */
  public void setGender(String _gender) {
    this._gender = _gender;
  }

  /**
   * @return the _gender
   */
  public String getGender() {
    return _gender;
  }

  /**
   * @param _locale
   *          the _locale to set
   */
  public void setLocale(String _locale) {
    this._locale = _locale;
  }

  /**
   * @return the _locale
   */
  public String getLocale() {
    return _locale;
  }

  /**
   * @param _id
   *          the _id to set
   */
  public void setId(String _id) {
    this._id = _id;
  }

  /**
   * @return the _id
   */
  public String getId() {
    return _id;
  }

  /**
   * @param _email
   *          the _email to set
   */
  public void setEmail(String _email) {
    this._email = _email;
  }

  /**
   * @return the _email
   */
  public String getEmail() {
    return _email;
  }

  /**
   * @param _birthDay
   *          the _birthDay to set
   */
  public void setBirthDay(String _birthDay) {
    this._birthDay = _birthDay;
  }

  /**
   * @return the _birthDay
   */
  public String getBirthDay() {
    return _birthDay;
  }
}
