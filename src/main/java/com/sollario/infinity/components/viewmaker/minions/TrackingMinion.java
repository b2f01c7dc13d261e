package com.sollario.infinity.components.viewmaker.minions;

import android.content.Context;

import com.sollario.infinity.components.tracking.OmnitureHandler;

import java.util.ArrayList;

/**
 * Tracks plain events. Events tracked before the tracking config has loaded are held and sent
 * once it has.
 */
public class TrackingMinion {
	private static Context mContext;
	private static OmnitureHandler mHandler;
	private static final ArrayList<String> pendingEvents = new ArrayList<String>();

	public static synchronized void trackEvent(String eventName) {
		if (mHandler == null) {
			pendingEvents.add(eventName);
		} else {
			mHandler.triggerEvent(mContext, eventName, null);
		}
	}

	public static synchronized void setHandler(Context context, OmnitureHandler handler) {
		mContext = context;
		mHandler = handler;
		if (handler != null) {
			for (String eventName : pendingEvents) {
				handler.triggerEvent(context, eventName, null);
			}
			pendingEvents.clear();
		}
	}
}
