/*
 * Sends each tracking event as a fire-and-forget GET through the shared request queue. The URL is
 * the configured tracking URL plus an event parameter and one parameter per argument.
 */
package com.sollario.infinity.components.tracking;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends tracking events as GETs of the tracking config's URL, with the event and its arguments in
 * the query.
 */
public class OmnitureHandler {
	public OmnitureConfig mOmnitureConfig;

	public OmnitureHandler(OmnitureConfig config) {
		mOmnitureConfig = config;
	}

	public void triggerEvent(Context context, String eventName, HashMap<String, Object> args) {
		try {
			// Example: a tracking URL base?x=1, event open and args {page: 2} give
			// base?x=1&event=open&page=2; values pass through String.valueOf, so a null value is
			// sent as null.
			Uri.Builder builder = Uri.parse(mOmnitureConfig.mTrackingUrl).buildUpon().appendQueryParameter("event", eventName);
			if (args != null) {
				for (Map.Entry<String, Object> arg : args.entrySet()) {
					builder.appendQueryParameter(arg.getKey(), String.valueOf(arg.getValue()));
				}
			}
			StringRequest request = new StringRequest(Request.Method.GET, builder.build().toString(), null, null);
			// No caching, so a repeated event still reaches the server; both listeners are null,
			// so the response and any error are ignored.
			request.setShouldCache(false);
			RequestQueueSingleton.getInstance().getRequestQueue().add(request);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static class OmnitureConfig {
		public String mTrackingUrl;
		public HashMap<String, String> mCustomTypes = new HashMap<String, String>();
	}
}
