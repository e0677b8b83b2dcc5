/*
 * Holds a login status code, member id, message and error text through plain get/set pairs, with
 * no checks or defaults.
 */
package jp.bralador.briletor_music.accounts.data;

public class FPinfo {

  /**
   * An int, so it reads 0 until it is set.
   */
  private int _login_status;

  private String _memid;
  private String _message;
  private String _error;

  public void set_login_status(int _login_status) {
    this._login_status = _login_status;
  }

  public int get_login_status() {
    return _login_status;
  }

  public void set_memid(String _memid) {
    this._memid = _memid;
  }

  public String get_memid() {
    return _memid;
  }

  public void set_message(String _message) {
    this._message = _message;
  }

  public String get_message() {
    return _message;
  }

  public void set_error(String _error) {
    this._error = _error;
  }

  public String get_error() {
    return _error;
  }

  
}
