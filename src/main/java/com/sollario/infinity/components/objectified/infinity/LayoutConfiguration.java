/*
 * Reads a view's position and size for one orientation from JSON; a null object or missing keys
 * leave zeros.
 */
package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONObject;

/**
 * Where a view stands in one orientation.
 */
public class LayoutConfiguration {
	public Position position = new Position();

	public LayoutConfiguration(JSONObject json) {
		if (json != null) {
			position.x = json.optInt("x");
			position.y = json.optInt("y");
			position.width = json.optInt("width");
			position.height = json.optInt("height");
		}
	}

	public static class Position {
		public int x;
		public int y;
		public int width;
		public int height;
	}
}
