package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONObject;

/**
 * One view of a template: its layout in each orientation and its image, if it has one.
 */
public class ViewConfiguration {
	public LayoutConfiguration portraitConfiguration;
	public LayoutConfiguration landscapeConfiguration;
	public String imageUrl;

	public ViewConfiguration(JSONObject json) {
		portraitConfiguration = new LayoutConfiguration(json.optJSONObject("portrait"));
		landscapeConfiguration = new LayoutConfiguration(json.optJSONObject("landscape"));
		imageUrl = json.optString("image", null);
	}
}
