/*
 * Pairs a token string with a status string, both plain settable fields with no checks.
 */
package jp.bralador.briletor_music.accounts.data;

public class Token {

  private String _token;
  private String _status;

  public void setToken(String _token) {
    this._token = _token;
  }

  public String getToken() {
    return _token;
  }

  public void setStatus(String _status) {
    this._status = _status;
  }

  public String getStatus() {
    return _status;
  }

}
