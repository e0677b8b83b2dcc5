package com.briletor.dt.secret;

import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import jp.bralador.briletor_music.accounts.data.UserData;

/**
 * Keeps the user data in an app-private file, encrypted with the ciphers of SecurityUtils, which
 * must have been created first.
 */
public class FileUtils {
	private static final String USER_DATA_FILE = "briletor_user.dat";

	/**
	 * A missing or unreadable file gives a fresh UserData.
	 */
	public static UserData loadUserData(Context context) {
		if (!context.getFileStreamPath(USER_DATA_FILE).exists())
			return new UserData();
		try {
			ObjectInputStream in = new ObjectInputStream(new CipherInputStream(
					context.openFileInput(USER_DATA_FILE), SecurityUtils.getDecryptCipher()));
			try {
				return (UserData) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("FileUtils", "load: " + e);
			return new UserData();
		}
	}

	public static void saveUserData(Context context, UserData userData) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new CipherOutputStream(
					context.openFileOutput(USER_DATA_FILE, Context.MODE_PRIVATE),
					SecurityUtils.getEncryptCipher()));
			try {
				out.writeObject(userData);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e("FileUtils", "save: " + e);
		}
	}

	public static void deleteUserData(Context context) {
		context.deleteFile(USER_DATA_FILE);
	}
}
