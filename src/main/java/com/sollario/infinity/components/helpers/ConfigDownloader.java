package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.InfinityHttpRetriever;

import org.json.JSONObject;

/**
 * GETs one of the app's configs. Offline, it waits on hostActivity for the network and tries
 * again when the network returns.
 */
public abstract class ConfigDownloader {
	public InfinityApplication application;
	public Activity hostActivity;
	public BroadcastReceiver conRec;
	public boolean receiverRegistered;
	public Listeners.PassFailListener successListener;

	protected ConfigDownloader(InfinityApplication application) {
		this.application = application;
	}

	/**
	 * True when online. Offline it registers conRec, which calls run once the network returns,
	 * and returns false.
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

	/**
	 * GETs the config, hands its JSON to read, then reports success, or failure when the GET or
	 * read fails.
	 */
	protected void get(int urlResource) {
		String url = application.getString(R.string.dns_root) + application.getString(urlResource)
				.replace("{APPID}", application.getString(R.string.config_appId))
				.replace("{PLATFORMID}", application.getApplicationPlatform());
		new InfinityHttpRetriever(application, url, "feeds", true, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
			@Override
			public void finished(String result, boolean fromCache) {
				try {
					read(new JSONObject(result));
				} catch (Exception ex) {
					ex.printStackTrace();
					ConfigDownloader.this.failed();
					return;
				}
				succeeded();
			}

			@Override
			public void failed(DownloaderException ex) {
				ConfigDownloader.this.failed();
			}

			@Override
			public void cancelled() {
				ConfigDownloader.this.failed();
			}
		}).execute();
	}

	protected abstract void read(JSONObject root) throws Exception;

	protected void succeeded() {
		if (successListener != null) successListener.success();
	}

	protected void failed() {
		if (successListener != null) successListener.failure();
	}
}
