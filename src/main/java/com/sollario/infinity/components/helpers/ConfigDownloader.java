package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.InfinityHttpRetriever;

/**
 * GETs one of the app's configs. Offline, it waits on hostActivity for the network and tries
 * again when the network returns.
 */
public abstract class ConfigDownloader {
	public InfinityApplication application;
	public Activity hostActivity;
	public BroadcastReceiver conRec;
	public boolean receiverRegistered;

	protected ConfigDownloader(InfinityApplication application) {
		this.application = application;
	}

	/**
	 * Returns false and registers conRec when offline; run is called again once online.
	 */
	protected boolean waitForNetwork(final Runnable run) {
		if (application.isNetworkAvailable()) {
			return true;
		}
		if (!receiverRegistered) {
			conRec = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						if (receiverRegistered && application.isNetworkAvailable()) {
							hostActivity.unregisterReceiver(this);
							receiverRegistered = false;
							run.run();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			hostActivity.registerReceiver(conRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			receiverRegistered = true;
		}
		return false;
	}

	protected void get(int urlResource, PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener) {
		String url = application.getString(R.string.dns_root) + application.getString(urlResource)
				.replace("{APPID}", application.getString(R.string.config_appId))
				.replace("{PLATFORMID}", application.getApplicationPlatform());
		new InfinityHttpRetriever(application, url, "feeds", true, listener).execute();
	}
}
