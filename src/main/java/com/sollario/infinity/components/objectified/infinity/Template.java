package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A screen's template: its root view and the layout of every view, by id.
 */
public class Template {
	public String rootIdentifier;
	public HashMap<String, ViewConfiguration> viewConfigurations = new HashMap<String, ViewConfiguration>();

	public Template(JSONObject json) {
		rootIdentifier = json.optString("rootIdentifier");
		JSONObject views = json.optJSONObject("views");
		if (views != null) {
			Iterator<String> keys = views.keys();
			while (keys.hasNext()) {
				String id = keys.next();
				viewConfigurations.put(id, new ViewConfiguration(views.optJSONObject(id)));
			}
		}
	}
}
