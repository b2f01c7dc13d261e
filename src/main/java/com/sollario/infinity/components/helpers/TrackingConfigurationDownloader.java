/*
 * Fetches the tracking config without waiting for the network and builds the tracking handler from
 * its URL and custom types. It then enables tracking and gives the handler to TrackingMinion,
 * which sends the events it held.
 */
package com.sollario.infinity.components.helpers;

import com.sollario.infinity.R;
import com.sollario.infinity.components.tracking.OmnitureHandler;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Downloads the tracking config (online only) and makes the application's tracking handler from
 * it.
 */
public class TrackingConfigurationDownloader extends ConfigDownloader {
	public TrackingConfigurationDownloader() {
		super(null);
	}

	public void downloadTrackingConfig() {
		try {
			get(R.string.urls_trackingConfig);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void read(JSONObject root) throws Exception {
		OmnitureHandler.OmnitureConfig config = new OmnitureHandler.OmnitureConfig();
		// trackingUrl is required; customTypes is optional, and each of its keys is copied with
		// its value as a string.
		config.mTrackingUrl = root.getString("trackingUrl");
		JSONObject customTypes = root.optJSONObject("customTypes");
		if (customTypes != null) {
			Iterator<String> keys = customTypes.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				config.mCustomTypes.put(key, customTypes.getString(key));
			}
		}
		application.mOmnitureHandler = new OmnitureHandler(config);
		application.enableOmnitureTracking = true;
		TrackingMinion.setHandler(application, application.mOmnitureHandler);
	}
}
