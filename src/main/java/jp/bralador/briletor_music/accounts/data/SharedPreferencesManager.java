package jp.bralador.briletor_music.accounts.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account library's own preferences file.
 */
public class SharedPreferencesManager {

  private SharedPreferences _preferences;

  public SharedPreferencesManager(Context context) {
    _preferences = context.getSharedPreferences("BriletorAccounts", Context.MODE_PRIVATE);
  }
}
