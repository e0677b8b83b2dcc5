/*
 * Application subclass that serves as the process-wide holder. The constructor stores itself in a
 * static, so Instance() reaches it from anywhere, including static helpers. It keeps a generic
 * key/value map for handing objects between screens, the current UserData and a played-game flag.
 * onCreate starts with a fresh unauthenticated user. loadUserData swaps in the user stored through
 * FileUtils, and the save and reset methods write it back. The device and app getters supply the
 * values that DreamTownTop sends as cookies.
 */
package com.briletor.dt;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.briletor.dt.secret.FileUtils;
import com.briletor.dt.secret.SecurityUtils;

import java.util.HashMap;

import jp.bralador.briletor_music.accounts.data.UserData;

public class DreamTownApplication extends Application{

	private static DreamTownApplication _instance;
    /**
     * Untyped shared store: getData returns null for an absent key, and the caller casts the
     * result.
     */
    private final HashMap<Object, Object> _data = new HashMap<Object, Object>();
    private UserData _briletorUser;
    public boolean _playedGame;

    public void putData(Object key, Object value){
    	_data.put(key, value);
    }
    
    public void removeData(Object key){
    	_data.remove(key);
    }
    
    public Object getData(Object key){
    	return _data.get(key);
    }
    
	public DreamTownApplication() {
		// Set when the system constructs the Application, so Instance() returns null before that
		// point and this object afterwards.
		_instance = this;
	}
	
	public void setBriletorUser(UserData _briletorUser) {
		this._briletorUser = _briletorUser;
	}

	public UserData getBriletorUser() {
		return _briletorUser;
	}

	@Override
	public void onCreate() {
		// Runs before super.onCreate, so a non-null unauthenticated user exists from the start
		// until loadUserData replaces it.
		initUser();
		super.onCreate();
	}

	private void initUser()
	{
		_briletorUser = new UserData();
		_briletorUser._authed =false;
		_playedGame = false;
	}
	//Application Version
	public String appVersion() {
		String ver;
		try {
			// Returns the manifest versionName, or the text "Not Found" when the package lookup
			// fails.
			ver = getPackageManager().getPackageInfo(getApplicationInfo().packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			ver ="Not Found";
		}
		return ver;
	}
	//device id
	public String deviceId() {
		return Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	public String osVersion() {
		return Build.VERSION.RELEASE;
	}
	public String deviceType() {
		return "Android";
	}
	//product model
	public String model() {
		return Build.MODEL;
	}
	public String hardware() {
		// Build.TYPE is the build flavour, e.g. "user" or "eng", and this value is what is sent
		// under the hardware name.
		return Build.TYPE;
	}
	public static DreamTownApplication Instance() {
		return _instance;
		
	}
	public void loadUserData()
	{
		// SecurityUtils.createCiphers is called before FileUtils reads the stored user.
		SecurityUtils.createCiphers("09099");
		this._briletorUser =  FileUtils.loadUserData(this);
	}
	public void saveUserData()
	{
		FileUtils.saveUserData(this, _briletorUser);
	}
	public void saveUserData(UserData userData)
	{
		FileUtils.saveUserData(this, userData);
	}
	public void resetUserData()
	{
		// The in-memory user is reset, the file is deleted, and the reset state is saved again, so
		// storage ends up holding a blank user rather than no file.
		_briletorUser.reset();
		FileUtils.deleteUserData(this);
		FileUtils.saveUserData(this, _briletorUser);
	}
	public boolean isDebugBuild()
	{
		boolean isDebug = false;
		try {

			PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
		    // Tests the FLAG_DEBUGGABLE bit of the installed package; a failed lookup leaves the
		    // result false.
		    if((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		    	isDebug = true;
		    else
		    	isDebug = false;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isDebug;
	}
}
