/*
 * Removes proximity alerts added by GeofenceRequester, either by their pending intent or by
 * geofence id, keeping GeofenceRequester.addedIds in step.
 */
package com.sollario.infinity.location.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes proximity alerts by their intent or by geofence id; the request intent removes all that
 * were added.
 */
public class GeofenceRemover {
	protected Activity mActivity;
	protected boolean mInProgress;

	public GeofenceRemover(Activity activity) {
		mActivity = activity;
	}

	public void setInProgressFlag(boolean inProgress) {
		mInProgress = inProgress;
	}

	public void removeGeofencesByIntent(PendingIntent pendingIntent) {
		try {
			// The shared request intent has no data URI, so it matches none of the per-id intents;
			// it is expanded into a removal of every id in addedIds.
			if (pendingIntent.equals(GeofenceRequester.getPendingIntent(mActivity, null))) {
				// Copied because removeGeofencesById removes ids from addedIds while it loops.
				removeGeofencesById(new ArrayList<String>(GeofenceRequester.addedIds));
				return;
			}
			((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).removeProximityAlert(pendingIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void removeGeofencesById(List<String> geofenceIds) {
		try {
			for (String geofenceId : geofenceIds) {
				removeGeofencesByIntent(GeofenceRequester.getPendingIntent(mActivity, geofenceId));
				GeofenceRequester.addedIds.remove(geofenceId);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
