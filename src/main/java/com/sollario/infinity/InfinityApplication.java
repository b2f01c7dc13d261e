/*
 * Keeps app-wide state for the screens and runs the shared fetches through the Volley queue.
 * onCreate reads the zone and payment flags, restores the saved login, and builds the permission,
 * download, login and subscription helpers, which later calls depend on. downloadTemplates fills
 * cachedTemplates; downloadImages then walks it to prefetch images, and activities read it by view
 * id. Small settings persist in two SharedPreferences files, zonePrefs and login_prefs_file.
 */
package com.sollario.infinity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.webkit.URLUtil;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.DownloadManager;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.helpers.GeofenceHelper;
import com.sollario.infinity.components.helpers.PermissionsHelper;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.tracking.OmnitureHandler;
import com.sollario.infinity.push.PushSuiteConfig;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.stubs.billing.BillingStandIn;
import com.sollario.stubs.push.PushTokenStandIn;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the state that the screens share: the downloaded configs, the cached templates, the
 * account, zone, login and push settings.
 */
public class InfinityApplication extends Application {
	/**
	 * Static, so code without the Application instance can read it. It is set from a boolean
	 * resource in onCreate.
	 */
	public static boolean isZonesEnabled;
	protected static PushSuiteConfig pushSuiteConfig;

	public Object fileLock = new Object();
	public boolean useGooglePayments;
	public boolean hasGrantedAccountsPermission;
	public String mAccountId;

	public String splashUrl;
	public int splashDelay;
	public String dataCaptureUrl;
	public boolean alwaysShowDataCapture;
	public boolean isGlobalAccess;
	public String popupView;
	public ArrayList<Object> templateIds = new ArrayList<Object>();
	public ArrayList<PS_Publication> publications;
	public HashMap<String, PurchaseOptions> purchaseOptions;
	/**
	 * Filled by downloadTemplates, which stores each template twice: under the requested id and
	 * under its rootIdentifier. A lookup by either key finds the same object.
	 */
	public HashMap<String, Template> cachedTemplates = new HashMap<String, Template>();

	public boolean enableOmnitureTracking;
	public OmnitureHandler mOmnitureHandler;

	/**
	 * Set by the splash activity while it is alive and cleared in its onDestroy. It is null
	 * otherwise, so callers check it before use.
	 */
	public Listeners.UpdateSplashListener updateSplashListener;
	public Listeners.RealSplashListener realSplashListener;

	public boolean isMppEnabled;
	public String mppGuid;
	public boolean isBostonGlobeEnabled;
	public String mBostonGlobeGuid;
	public String mBostonGlobeUserId;

	public PS_SubscriptionManager mSubscriptionManager;
	public PermissionsHelper mPermissionsHelper;
	protected DownloadManager mDownloadManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// One try covers every step, so if an early step throws, the helpers after it stay null.
		// For example, a throw in restoreBostonGlobeLogin leaves mDownloadManager unset.
		try {
			isZonesEnabled = getResources().getBoolean(R.bool.uses_zones);
			useGooglePayments = getResources().getBoolean(R.bool.uses_payments);
			restoreBostonGlobeLogin();
			mPermissionsHelper = new PermissionsHelper(this);
			mDownloadManager = new DownloadManager(this);
			Infinity_LoginManager loginManager = new Infinity_LoginManager();
			// The login manager is initialised before it is handed to the subscription manager.
			loginManager.initialise(this);
			mSubscriptionManager = new PS_SubscriptionManager(this, loginManager);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static PushSuiteConfig getPushSuiteConfig() {
		return pushSuiteConfig;
	}

	public static void setPushSuiteConfig(PushSuiteConfig config) {
		pushSuiteConfig = config;
		// Setting the config through this method, rather than the field, also tells GeofenceHelper
		// about it.
		GeofenceHelper.pushSuiteConfigLoaded(config);
	}

	public String getName() {
		return getString(R.string.app_name);
	}

	public String getApplicationPlatform() {
		return "android";
	}

	public boolean isNetworkAvailable() {
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo gives null when no network is active, which counts as offline.
			// A thrown exception also ends in false.
			return info != null && info.isConnected();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isXLargeTablet() {
		// Masks the size class out of screenLayout and compares it with xlarge. Small, normal and
		// large screens give false.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public String getZonePublicationGuid() {
		// Gives null until saveZoneGuid has stored a value.
		return getSharedPreferences("zonePrefs", Context.MODE_PRIVATE).getString("zoneGuid", null);
	}

	public void saveZoneGuid(String zoneGuid) {
		// commit writes synchronously, so a read straight after sees the new guid.
		getSharedPreferences("zonePrefs", Context.MODE_PRIVATE).edit().putString("zoneGuid", zoneGuid).commit();
	}

	public void saveMppGuid() {
		// Writes whatever the mppGuid field holds at call time, so assign the field first.
		getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).edit().putString("mppGUID", mppGuid).commit();
	}

	public void restoreMppGuid() {
		mppGuid = getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).getString("mppGUID", null);
	}

	/**
	 * Reads back what the BostonGlobe login saved, so that it holds across a restart.
	 */
	public void restoreBostonGlobeLogin() {
		SharedPreferences prefs = getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
		// Missing keys give false and null, which is the state on first run.
		isBostonGlobeEnabled = prefs.getBoolean("BostonGlobeAPI", false);
		mBostonGlobeGuid = prefs.getString("BostonGlobeGUID", null);
		mBostonGlobeUserId = prefs.getString("BostonGlobeUserID", null);
	}

	public void askForPermission(Activity activity, String[] permission, int requestId, int message) {
		// Relies on onCreate having built mPermissionsHelper.
		mPermissionsHelper.askForPermission(activity, permission, requestId, message);
	}

	/**
	 * Keeps the first Google account when the accounts permission is granted, then tells the
	 * listener whether one was found.
	 */
	public void setupAccountId(Activity activity, Listeners.PassFailListener listener) {
		try {
			// Without the GET_ACCOUNTS permission, no lookup is made and mAccountId keeps its
			// previous value.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
				Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
				if (accounts.length > 0) {
					// Only the first account is kept: with two accounts of type com.google, index
					// 0 wins.
					mAccountId = accounts[0].name;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The listener hears success whenever mAccountId is set, even when the value came from an
		// earlier call and this lookup found nothing.
		if (listener != null) {
			if (mAccountId != null) {
				listener.success();
			} else {
				listener.failure();
			}
		}
	}

	public void initializePayments(Activity activity, Listeners.PaymentsListener listener) {
		try {
			// Exactly one of paymentsReady or paymentsFailed is called, unless the check throws,
			// in which case neither is.
			if (BillingStandIn.isBillingAvailable(activity)) {
				listener.paymentsReady();
			} else {
				listener.paymentsFailed();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getPopupView(String viewId) {
		// A given viewId is returned unchanged; null falls back to the popupView field.
		return viewId != null ? viewId : popupView;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	/**
	 * Fetches each template once: a URL as it is, a view id from get_sub_project.aspx at the
	 * given size. Each is kept under the id it was asked by and under its root identifier.
	 */
	public void downloadTemplates(final Listeners.TemplatesListener listener, int screenWidth, int screenHeight, int landscapeWidth, int landscapeHeight, ArrayList<Object> viewIds) {
		try {
			// Single-element arrays let the anonymous callbacks change the count and the flag,
			// because captured locals must be final. Each request calls templateDone once, on
			// success or on error, so the listener fires after the last one.
			final int[] pending = { viewIds.size() };
			// One failure makes the whole batch report errored. The templates that did arrive
			// still stay in cachedTemplates.
			final boolean[] failed = { false };
			for (Object viewIdObj : viewIds) {
				final String viewId = String.valueOf(viewIdObj);
				String url = viewId;
				// A value that is already a URL is fetched as it is. Otherwise it is treated as a
				// view id and placed into the template URL with the given size: id 42 at 720 by
				// 1280 fills {VIEWID}, {WIDTH} and {HEIGHT} with 42, 720 and 1280.
				if (!URLUtil.isValidUrl(viewId)) {
					url = getString(R.string.dns_root) + getString(R.string.urls_template).replace("{VIEWID}", viewId)
							.replace("{WIDTH}", String.valueOf(screenWidth)).replace("{HEIGHT}", String.valueOf(screenHeight));
				}
				StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Parsing and building the Template both happen inside this try, so an
							// unreadable body counts as a failure, the same as a network error.
							Template template = new Template(new JSONObject(response));
							cachedTemplates.put(viewId, template);
							// The second key lets screens find the template by its root identifier
							// as well as by the id used to request it.
							cachedTemplates.put(template.rootIdentifier, template);
						} catch (Exception ex) {
							ex.printStackTrace();
							failed[0] = true;
						}
						templateDone(pending, failed, listener);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						failed[0] = true;
						templateDone(pending, failed, listener);
					}
				}) {
					/**
					 * Cached under the plain URL, where doesFakeSplashExist looks.
					 */
					@Override
					public String getCacheKey() {
						return getUrl();
					}
				};
				RequestQueueSingleton.getInstance().getRequestQueue().add(request);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (listener != null) listener.errored();
		}
	}

	private void templateDone(int[] pending, boolean[] failed, Listeners.TemplatesListener listener) {
		// Decrements first, so with 3 requests the listener fires on the third callback.
		// templatesLoaded receives the whole shared cache, not only this batch.
		if (--pending[0] == 0 && listener != null) {
			if (failed[0]) {
				listener.errored();
			} else {
				listener.templatesLoaded(cachedTemplates);
			}
		}
	}

	/**
	 * Fetches the images of the cached templates into the Volley cache.
	 */
	public void downloadImages() {
		try {
			// Iterates a copy of the values so that templates added to the map meanwhile do not
			// disturb the loop. A template stored under two keys is visited twice.
			for (Template template : new ArrayList<Template>(cachedTemplates.values())) {
				for (ViewConfiguration config : template.viewConfigurations.values()) {
					// View configurations without an imageUrl are skipped.
					if (config.imageUrl != null) {
						mDownloadManager.downloadImage(config.imageUrl);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Registers this device's push token with the server, then tells the listener.
	 */
	public void registerForPush(Activity activity, final Listeners.PassFailListener listener) {
		try {
			// The token is read once here, and getParams uses the captured value.
			final String token = PushTokenStandIn.getToken(this);
			StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.dns_root) + getString(R.string.urls_pushRegister), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (listener != null) listener.success();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (listener != null) listener.failure();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					// For a POST, Volley sends these parameters as a form-encoded body.
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", token);
					params.put("appid", getString(R.string.config_appId));
					params.put("platform", getApplicationPlatform());
					return params;
				}
			};
			RequestQueueSingleton.getInstance().getRequestQueue().add(request);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the view that an opened push names.
	 */
	public void handlePush(Bundle bundle) {
		try {
			String viewId = bundle.getString("viewId");
			// A push without a viewId opens nothing.
			if (viewId != null) {
				Intent intent = new Intent(this, InfinityActivity.class);
				intent.putExtra("viewIdDownload", viewId);
				// NEW_TASK is required because the activity is started from the Application
				// context, not from an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
