package com.sollario.infinity.location.helpers;

/**
 * The kinds of geofence request.
 */
public class GeofenceUtils {
	public enum REQUEST_TYPE {
		ADD, REMOVE
	}

	public enum REMOVE_TYPE {
		INTENT, LIST
	}
}
