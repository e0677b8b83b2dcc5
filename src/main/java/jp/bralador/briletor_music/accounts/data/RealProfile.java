package jp.bralador.briletor_music.accounts.data;

/**
 * Holder for a real profile: id, picture path, per-audience avatars, names and status. All fields
 * are Strings, null until set, stored unchecked.
 */
public class RealProfile {

  private String _realId;
  private String _picturePath;
  private String _avatarEveryone;
  private String _avatarFamily;
  private String _avatarLove;
  private String _avatarFriend;
  private String _avatarWork;
  private String _firstName;
  private String _middleName;
  private String _lastName;
  private String _nickName;
  private String _status;

  /**
   * Five avatar fields, one per audience: everyone, family, love, friend and work. Each has its
   * own setter and getter.
   */
  public void setAvatarLove(final String avatarLove) {
    this._avatarLove = avatarLove;
  }

  public String getAvatarLove() {
    return this._avatarLove;
  }

  public void setAvatarFamily(final String avatarFamily) {
    this._avatarFamily = avatarFamily;
  }

  public String getAvatarFamily() {
    return this._avatarFamily;
  }

  public void setAvatarEveryone(final String avatarEveryone) {
    this._avatarEveryone = avatarEveryone;
  }

  public String getAvatarEveryone() {
    return this._avatarEveryone;
  }

  public void setAvatarWork(final String avatarWork) {
    this._avatarWork = avatarWork;
  }

  public String getAvatarWork() {
    return this._avatarWork;
  }

  public void setAvatarFriend(final String avatarFriend) {
    this._avatarFriend = avatarFriend;
  }

  public String getAvatarFriend() {
    return this._avatarFriend;
  }

  /**
   * @param path
   *          the path to set
   */
  public void setPicturePath(String path) {
    this._picturePath = path;
  }

  /**
   * @return the path
   */
  public String getPicturePath() {
    return _picturePath;
  }

  /**
   * @param stt
   *          the status to set
   */
  public void setStatus(String stt) {
    this._status = stt;
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return _status;
  }

  /**
   * @param realId
   *          the real ID to set
   */
  public void setRealId(String realId) {
    this._realId = realId;
  }

  /**
   * @return the real ID
   */
  public String getRealId() {
    return _realId;
  }

  /**
   * @param firstName
   *          the first name to set
   */
  public void setFirstName(String firstName) {
    this._firstName = firstName;
  }

  /**
   * @return the first name
   */
  public String getFirstName() {
    return _firstName;
  }

  /**
   * @param middleName
   *          the middle name to set
   */
  public void setMiddleName(String middleName) {
    this._middleName = middleName;
  }

  /**
   * @return the middle name
   */
  public String getMiddleName() {
    return _middleName;
  }

  /**
   * @param lastName
   *          the last name to set
   */
  public void setLastName(String lastName) {
    this._lastName = lastName;
  }

  /**
   * @return the last name
   */
  public String getLastName() {
    return _lastName;
  }

  /**
   * @param nickName
   *          the nickName to set
   */
  public void setNickName(String nickName) {
    this._nickName = nickName;
  }

  /**
   * @return the nickName
   */
  public String getNickName() {
    return _nickName;
  }
}
