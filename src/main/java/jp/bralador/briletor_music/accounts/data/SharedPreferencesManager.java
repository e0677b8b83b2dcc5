package jp.bralador.briletor_music.accounts.data;

import android.content.Context;

/**
 * The account library's preferences, made by the Facebook sign-in screens, which read none of
 * them yet.
 */
public class SharedPreferencesManager {

  public SharedPreferencesManager(Context context) {
  }
}
