/*
 * Starts watching the push-suite geofences for an activity. initialise builds the requester and
 * remover, then takes one of three paths. If neither the GPS nor the network provider is on, it
 * opens the location settings with request code 786. If the push-suite config is loaded, it adds
 * that config's geofences. Otherwise it parks this helper in waitingForConfig, and
 * pushSuiteConfigLoaded later adds the geofences from it, so initialise has always run before
 * addGeofences.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.location.helpers.GeofenceRemover;
import com.sollario.infinity.location.helpers.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.push.PushSuiteConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the push-suite geofences. With no location provider on, it opens the location settings
 * (786) and starts over on their result.
 */
public class GeofenceHelper {
	public boolean isAlreadyWorking;
	public GeofenceUtils.REQUEST_TYPE mRequestType;
	public GeofenceUtils.REMOVE_TYPE mRemoveType;
	public List<PushSuiteConfig.Geofence> mCurrentGeofences = new ArrayList<PushSuiteConfig.Geofence>();
	public List<String> mGeofenceIdsToRemove = new ArrayList<String>();
	public GeofenceRequester mGeofenceRequester;
	public GeofenceRemover mGeofenceRemover;
	/** A helper initialised before the push-suite config had loaded. */
	protected static GeofenceHelper waitingForConfig;

	public void initialise(Activity activity) {
		try {
			// The flag is set before the provider check, so any later call on this helper returns
			// here at once, whatever happened the first time.
			if (isAlreadyWorking) return;
			isAlreadyWorking = true;
			mGeofenceRequester = new GeofenceRequester(activity);
			mGeofenceRemover = new GeofenceRemover(activity);
			LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 786);
				return;
			}
			PushSuiteConfig config = InfinityApplication.getPushSuiteConfig();
			if (config != null) {
				addGeofences(config);
			} else {
				// Only one helper can wait in this static slot: a second one parked here replaces
				// the first.
				waitingForConfig = this;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The project config has set the push-suite config: a helper initialised before it adds its
	 * geofences now.
	 */
	public static void pushSuiteConfigLoaded(PushSuiteConfig config) {
		try {
			GeofenceHelper helper = waitingForConfig;
			// Cleared before use, so a parked helper gets a config once; a null config drops the
			// parked helper without adding anything.
			waitingForConfig = null;
			if (helper != null && config != null) {
				helper.addGeofences(config);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void addGeofences(PushSuiteConfig config) {
		// Shares the config's list rather than copying it.
		mCurrentGeofences = config.geofences;
		mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
		mGeofenceRequester.addGeofences(mCurrentGeofences);
	}
}
