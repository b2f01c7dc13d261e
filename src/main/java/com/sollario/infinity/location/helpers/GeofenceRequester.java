/*
 * Registers each geofence as a LocationManager proximity alert under its own broadcast intent and
 * records its id in addedIds, which GeofenceRemover reads and updates.
 */
package com.sollario.infinity.location.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.sollario.infinity.push.PushSuiteConfig;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds geofences as the platform's proximity alerts.
 */
public class GeofenceRequester {
	public static final String ACTION_GEOFENCE = "com.sollario.infinity.GEOFENCE";
	/** The ids of the alerts added, each under its own intent. */
	static final Set<String> addedIds = new LinkedHashSet<String>();
	protected Activity mActivity;
	protected boolean mInProgress;

	public GeofenceRequester(Activity activity) {
		mActivity = activity;
	}

	public void setInProgressFlag(boolean inProgress) {
		mInProgress = inProgress;
	}

	public void addGeofences(List<PushSuiteConfig.Geofence> geofences) {
		try {
			// mInProgress rejects overlapping calls and is reset in finally, even when an alert
			// fails; ids added before the failure stay registered.
			if (mInProgress || geofences == null) return;
			mInProgress = true;
			LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
			for (PushSuiteConfig.Geofence geofence : geofences) {
				// An expiration of -1 keeps the alert until it is removed.
				locationManager.addProximityAlert(geofence.latitude, geofence.longitude, geofence.radius, -1, getPendingIntent(mActivity, geofence.id));
				addedIds.add(geofence.id);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			mInProgress = false;
		}
	}

	/**
	 * Stands for every alert added: removing it removes each under its own intent.
	 */
	public PendingIntent getRequestPendingIntent() {
		return getPendingIntent(mActivity, null);
	}

	static PendingIntent getPendingIntent(Context context, String geofenceId) {
		// Each intent targets this package with the geofence action. An id adds the data URI
		// geofence:<id>, so intents for different ids stay distinct and FLAG_UPDATE_CURRENT does
		// not merge them; a null id gives the shared request intent.
		Intent intent = new Intent(ACTION_GEOFENCE).setPackage(context.getPackageName());
		if (geofenceId != null) {
			intent.setData(Uri.parse("geofence:" + geofenceId));
		}
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}
}
