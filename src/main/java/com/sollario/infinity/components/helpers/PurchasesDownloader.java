package com.sollario.infinity.components.helpers;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Downloads the purchases config into application.purchaseOptions.
 */
public class PurchasesDownloader extends ConfigDownloader {
	public Listeners.PassFailListener successListener;
	public int screenWidth;
	public int screenHeight;

	public PurchasesDownloader(InfinityApplication application) {
		super(application);
	}

	public void downloadPurchaseConfig() {
		try {
			if (!waitForNetwork(new Runnable() {
				@Override
				public void run() {
					downloadPurchaseConfig();
				}
			})) {
				return;
			}
			get(R.string.urls_purchasesConfig, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
				@Override
				public void finished(String result, boolean fromCache) {
					try {
						JSONArray options = new JSONObject(result).getJSONArray("purchaseOptions");
						HashMap<String, PurchaseOptions> purchaseOptions = new HashMap<String, PurchaseOptions>();
						for (int i = 0; i < options.length(); i++) {
							PurchaseOptions option = new PurchaseOptions();
							option.guid = options.getJSONObject(i).optString("guid");
							option.isFreeAccess = options.getJSONObject(i).optBoolean("freeAccess");
							purchaseOptions.put(option.guid, option);
						}
						application.purchaseOptions = purchaseOptions;
						if (successListener != null) successListener.success();
					} catch (Exception ex) {
						ex.printStackTrace();
						if (successListener != null) successListener.failure();
					}
				}

				@Override
				public void failed(DownloaderException ex) {
					if (successListener != null) successListener.failure();
				}

				@Override
				public void cancelled() {
					if (successListener != null) successListener.failure();
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
