/*
 * Logs a user in against a server URL given per call, turns the JSON reply into subscription
 * entries keyed by publication GUID or UNIVERSAL_SUB, and reports to a LoginListener. The URL and
 * third-credential overloads store their values in fields and then call the two-argument login,
 * which posts through Infinity_LoginPoster and hands the reply to loginResult. initialise must run
 * first, because it sets the application reference that every other method reads. MPP logout goes
 * over HTTP. When the login flag read from the reply is on, login state is kept in
 * login_prefs_file instead of the superclass store.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.InfinityHttpRetriever;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Infinity_LoginManager extends PS_LoginManager{
	private static final long serialVersionUID = 5251099801791593363L;
	public String infinityURL;
	public String thirdCredential;
	protected InfinityApplication application;
	
	@Override
	public void initialise(Context context) {
		super.initialise(context);
		application = (InfinityApplication) mContext.getApplicationContext();
	}
	
	/**
	 * The URL stays in the field, so a later two-argument login posts to the same URL.
	 */
	public void login(String _infinityURL, String username, String password, LoginListener listener){
		infinityURL = _infinityURL;
		login(username, password, listener);
	}

	/**
	 * Chains through the four-argument overload to the two-argument one. thirdCredential keeps its
	 * value for later calls that don't set it.
	 */
	public void login(String _infinityURL, String username, String password, String _thirdCredential, LoginListener listener) {
		thirdCredential = _thirdCredential;
		login(_infinityURL, username, password, listener);
	}
	
	@Override
	public void login(final String username, final String password, final LoginListener listener){
		// Reads infinityURL and thirdCredential from the fields, so an overload that sets them
		// must run first. If loginResult throws, the exception is printed and the listener is not
		// called.
		new Infinity_LoginPoster(infinityURL, username, password, thirdCredential, mApplicationPackage, "", new PS_LoginPoster.HttpRetrieverListener() {
			@Override
			public void finished(String result) {
				try{
				loginResult(username, password, result, listener);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			
			@Override
			public void cancelled() {
				if(listener != null)listener.failure("");
			}
		}).execute();
	}
	
	@Override
	protected void loginResult(String username, String password, String result, LoginListener listener){
		if(!isDestroyed){
			clear();
			try {
				JSONObject root = new JSONObject(result);
				if(root != null){
					JSONObject applicationObj = root.optJSONObject("application");
					if(applicationObj != null){
						// These flags and GUIDs are saved before access is checked, so they keep
						// their values even when access is denied.
						application.isBostonGlobeEnabled = applicationObj.optBoolean("BostonGlobeAPI", false);
						application.isMppEnabled = applicationObj.optBoolean("MPPEnabled");
						if(application.isBostonGlobeEnabled){
							application.mBostonGlobeGuid = root.optString("BostonGlobeGUID", null);
							application.mBostonGlobeUserId = root.optString("BostonGlobeUserID", null);
						}else if(application.isMppEnabled){
							application.mppGuid = root.optString("mppGUID", null);
							application.saveMppGuid();
						}
						
						// A missing access field counts as false: the manager logs out and reports
						// a message instead of an empty failure.
						boolean access = applicationObj.optBoolean("access", false);
						if(!access){
							logout();
							if(listener != null)listener.failure("Login was unsuccessful.");
							return;
						}
				
						// optString gives "" for a missing field. A non-empty enddate therefore
						// creates a single UNIVERSAL_SUB entry that covers every publication, and
						// the publications array is skipped.
						String endDate = applicationObj.optString("enddate");
						if(!endDate.isEmpty()){
							//UniversalLogin, applies login to all publications
							PS_SubscriptionPurchase sub = new PS_SubscriptionPurchase(UNIVERSAL_SUB, endDate);
							put(UNIVERSAL_SUB, sub);
							saveLogin(username, password);
							if(listener != null)listener.success();
							return;
						}else{
							JSONArray pubArray = root.optJSONArray("publications");
							if(pubArray != null){
								int length = pubArray.length();
								int validPubs=0;
								// Example: three entries with loggedin true/"a", false/"b" and
								// true/"" give the keys "a" and UNIVERSAL_SUB, and validPubs
								// becomes 2. Each entry's endDate here is "".
								for(int i=0;i<length;i++){
									JSONObject pubObj = pubArray.optJSONObject(i);
									if(pubObj != null){
										if(pubObj.optBoolean("loggedin", false)){
											String guid = pubObj.optString("publicationguid");
											if(guid.isEmpty())guid = UNIVERSAL_SUB;
											PS_SubscriptionPurchase sub = new PS_SubscriptionPurchase(guid, endDate);
											put(guid, sub);
											validPubs++;
										}
									}
								}
								// With no logged-in publication, or no publications array, control
								// falls through to failure("").
								if(validPubs > 0){
									saveLogin(username, password);
									if(listener != null)listener.success();
									return;
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(listener != null)listener.failure("");
	}
	
	/**
	 * With no network or no stored mppGuid this returns without calling logoutListener, and the
	 * cancelled callback also leaves it uncalled; a failed request calls its failure. When MPP is
	 * off, it logs out locally without calling logoutListener.
	 */
	public void mppLogout(final Listeners.PassFailListener logoutListener) {
		try {
			if (application.isMppEnabled) {
				//If not connected to internet, don't try and logout from MPP
				if (!application.isNetworkAvailable()) {
					return;
				}
				if (application.mppGuid == null) {
					application.restoreMppGuid();
				}
				if (application.mppGuid == null) {
					return;
				}

				// The URL is dns_root followed by urls_mppLogout, with {GUID} replaced by the
				// stored mppGuid.
				String rootString = mContext.getString(R.string.dns_root);
				String mppLogout = rootString + mContext.getString(R.string.urls_mppLogout);
				mppLogout = mppLogout.replace("{GUID}", application.mppGuid);

				PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
					@Override
					public void failed(DownloaderException ex) {
						if (logoutListener != null) {
							logoutListener.failure();
						}
					}

					@Override
					public void finished(String result, boolean fromCache) {
						try {
							JSONObject object = new JSONObject(result);
							if (object != null) {
								String error = object.optString("error");
								// A missing error field reads as "" and so counts as a failure.
								// Only "0" clears the stored GUID and reports success.
								if (!error.equals("0")) {
									if (logoutListener != null) {
										logoutListener.failure();
									}
								} else {
									application.mppGuid = null;
									application.saveMppGuid();
									if (logoutListener != null) {
										logoutListener.success();
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					@Override
					public void cancelled() {
					}
				};

				// Runs asynchronously, so mppLogout returns before any listener callback.
				InfinityHttpRetriever logoutDownloader = new InfinityHttpRetriever(mContext, mppLogout, "feeds", true, listener);
				logoutDownloader.execute();
			}else{
				logout();	
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void saveLogin(String username, String password){
		 // In this mode the username and flags are stored but the password is not. getLogin in
		 // this mode returns a null password.
		 if(application.isBostonGlobeEnabled){
			SharedPreferences prefs = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("loggedin", true);
			editor.putString("username", username);
			/*
			 * Anything you want to save/restore between sessions put it here
			 */
			editor.putBoolean("BostonGlobeAPI", application.isBostonGlobeEnabled);
			editor.putString("BostonGlobeGUID", application.mBostonGlobeGuid);
			editor.putString("BostonGlobeUserID", application.mBostonGlobeUserId);
	        editor.commit();
		 }else{
			 super.saveLogin(username, password);
		 }
	}
	
	@Override
	public Boolean isLoggedIn(){
		 // Reads the flag written by saveLogin, and defaults to false when nothing was saved.
		 if(application.isBostonGlobeEnabled){
			SharedPreferences prefs = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
			return prefs.getBoolean("loggedin", false);
		}else{
			return super.isLoggedIn();
		}
		
	}
	
	@Override
	public Login getLogin(){
		if(application.isBostonGlobeEnabled){
			SharedPreferences prefs = mContext.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
			// An empty username means nothing has been saved yet.
			String username = prefs.getString("username", "");
			return new Login(username, null);
		}else{
			return super.getLogin();
		}
	}
}
