/*
 * Serializable user record with public fields that the login screen fills from profile replies.
 */
package jp.bralador.briletor_music.accounts.data;

import java.io.Serializable;

public class UserData implements Serializable {
  private static final long serialVersionUID = -116450416616138469L;

  public long _cache_size;
  public int _count_new_notification;

  public int _tickets;

  public String _email;
  public String _password;
  public String _nickname;
  public String _gender;
  public String _firstname;
  public String _lastname;
  public String _country;
  public String _countryGps;
  public String _lat;
  public String _lon;
  public String _birthdate;
  public String _realId;
  public String _virtualId;
  public String _avatarPath;
  public String _token;
  /**
   * Boxed Boolean, which reset sets false; assigning null would make an if-test on it throw.
   */
  public Boolean _authed;
  public boolean _loginFacebook;
  public String _languageID;

  public UserData() {
    this.reset();
    _cache_size = 0;
  }

  /**
   * Returns email and password joined by " - ".
   */
  public String printInfo() {

    return _email + " - " + _password;

  }

  /**
   * Sets the text fields to "" and the flags to false. _token ends up null because of the later
   * assignment. Email, tickets, notification count and cache size are left unchanged.
   */
  public void reset() {
    _nickname = "";
    _gender = "";
    _password = "";
    _firstname = "";
    _lastname = "";
    _country = "";
    _lat = "";
    _lon = "";
    _countryGps = "";
    _birthdate = "";
    _realId = "";
    _virtualId = "";
    _avatarPath = "";
    _token = "";
    _authed = false;
    _token = null;
    _loginFacebook = false;
    _languageID = "";
  }

}
