/*
 * Keeps the subscriptions of a logged-in user in this map, keyed by publication guid or
 * UNIVERSAL_SUB, and keeps the login itself in the private preferences file PREFS_FILE. Subclasses
 * supply login and loginResult. saveLogin writes the flag and credential pair that isLoggedIn and
 * getLogin read back. logout empties the map and the file together. initialise has to run before
 * anything else, because every other method reads mContext.
 */
package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import java.util.HashMap;

/**
 * The logged-in subscriptions, keyed by publication guid or UNIVERSAL_SUB, and the saved login.
 */
public abstract class PS_LoginManager extends HashMap<String, PS_SubscriptionPurchase> {
	private static final long serialVersionUID = 1L;
	public static final String UNIVERSAL_SUB = "universal_sub";
	protected static final String PREFS_FILE = "subscription_login_prefs";

	protected Context mContext;
	protected String mApplicationPackage;
	public boolean isDestroyed;

	/**
	 * Call this first: logout, saveLogin, isLoggedIn and getLogin all dereference mContext and
	 * throw NullPointerException while it is unset.
	 */
	public void initialise(Context context) {
		mContext = context;
		mApplicationPackage = context.getPackageName();
	}

	public abstract void login(String username, String password, LoginListener listener);

	protected abstract void loginResult(String username, String password, String result, LoginListener listener);

	/**
	 * Also ends a login kept in login_prefs_file (the BostonGlobe branch of a subclass); the MPP
	 * guid stored there stays.
	 */
	public void logout() {
		// Empties the in-memory subscriptions, then the whole PREFS_FILE. After this, isLoggedIn
		// returns false and getLogin returns empty strings.
		clear();
		mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().clear().commit();
		mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).edit().remove("loggedin").remove("username")
				.remove("BostonGlobeAPI").remove("BostonGlobeGUID").remove("BostonGlobeUserID").commit();
	}

	protected void saveLogin(String username, String password) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit();
		// The flag set here is the value isLoggedIn reads; the username and password are what
		// getLogin returns.
		editor.putBoolean("loggedin", true);
		editor.putString("username", username);
		editor.putString("password", password);
		editor.commit();
	}

	/**
	 * Returns false when nothing was saved or after logout. The returned Boolean is never null.
	 */
	public Boolean isLoggedIn() {
		return mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getBoolean("loggedin", false);
	}

	/**
	 * Never returns null. With no saved login, both fields are empty strings rather than null.
	 */
	public Login getLogin() {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		return new Login(prefs.getString("username", ""), prefs.getString("password", ""));
	}

	public static class Login {
		public String username;
		public String password;

		public Login(String username, String password) {
			this.username = username;
			this.password = password;
		}
	}

	public interface LoginListener {
		void success();

		void failure(String message);
	}
}
