/*
 * Parses the geofences array of the push-suite JSON into Geofence objects.
 */
package com.sollario.infinity.push;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The push-suite part of the project config: the geofences to watch.
 */
public class PushSuiteConfig {
	public ArrayList<Geofence> geofences = new ArrayList<Geofence>();

	public PushSuiteConfig(JSONObject json) throws Exception {
		JSONArray array = json.optJSONArray("geofences");
		// A missing array leaves the list empty; each item must have id, latitude, longitude and
		// radius, or the constructor throws. The radius is narrowed to float for the location API.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			Geofence geofence = new Geofence();
			geofence.id = item.getString("id");
			geofence.latitude = item.getDouble("latitude");
			geofence.longitude = item.getDouble("longitude");
			geofence.radius = (float) item.getDouble("radius");
			geofences.add(geofence);
		}
	}

	public static class Geofence {
		public String id;
		public double latitude;
		public double longitude;
		public float radius;
	}
}
