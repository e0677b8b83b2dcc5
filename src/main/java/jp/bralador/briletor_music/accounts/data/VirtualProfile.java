package jp.bralador.briletor_music.accounts.data;

/**
 * Holder for a virtual profile: picture path, nickname, status and id. Null until set.
 */
public class VirtualProfile {
  private String _picturePath;
  private String _nickName;
  private String _status;
  private String _virtualId;

  /**
   * @param path
   *          the path to set
   */
  public void setPicture(String path) {
    this._picturePath = path;
  }

  /**
   * @return the picturePath
   */
  public String getPicture() {
    return _picturePath;
  }

  /**
   * @param name
   *          the nickName to set
   */
  public void setNickName(String name) {
    this._nickName = name;
  }

  /**
   * @return the nickName
   */
  public String getNickName() {
    return _nickName;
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
   * @param id
   */
  public void setVirtualId(String id) {
    this._virtualId = id;
  }

  /**
   * @return the virtual ID
   */
  public String getVirtualId() {
    return _virtualId;
  }

}
