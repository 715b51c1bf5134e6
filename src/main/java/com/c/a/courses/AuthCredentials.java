/*
 * Holds one shared user name and password read from secure preferences, and reloads them on every
 * getInstance call. refreshCredentials compares the stored password with the cached one under a
 * lock, and only on a difference does it reread the name. When no name is stored and the
 * fingerprint preference is on, the fingerprint name and password replace both values. Callers
 * read the result through getName and getPassword after calling getInstance.
 */
package com.c.a.courses;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.common.util.SecurePrefs;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;

public class AuthCredentials {
	private static AuthCredentials instance;
	private static final Object lock = new Object();
	private String name;
	private String password;

	private AuthCredentials() {
	}

	public static AuthCredentials getInstance() {
		if (instance == null) {
			instance = new AuthCredentials();
		}
		// This runs on every call, not only on creation, so a password saved since the last call
		// is picked up before the instance is returned.
		instance.refreshCredentials();
		return instance;
	}

	private void refreshCredentials() {
		synchronized(lock) {
			// Reload stored credentials when the saved password differs from the cached one
			String savedPwd = SecurePrefs.readSecureString("com.dub.app.auth_password");

			// A reload happens when nothing is cached yet or the stored password has changed. An
			// equal password leaves both cached fields as they are.
			if (password == null || !password.equals(savedPwd)) {
				String savedName = SecurePrefs.readSecureString("com.dub.app.auth_name");
				// Try to get fingerprint credentials if main preference failed
				if (CommonUtils.isBlank(savedName)) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Main.getAppContext());
					if (sp.getBoolean("key_fingerprint_enabled", false)) {
						savedName = SecurePrefs.readSecureString("com.dub.app.auth_name_finger");
						savedPwd = SecurePrefs.readSecureString("com.dub.app.auth_password_finger");
					}
				}
				// Both fields take whatever the reads produced, blank values included, so a
				// cleared store also clears the cache.
				setName(savedName);
				setPassword(savedPwd);
			}
		}
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPassword() {
		return password;
	}

}
