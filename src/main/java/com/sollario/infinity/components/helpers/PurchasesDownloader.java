/*
 * Fetches the purchases config once the network is available and replaces
 * application.purchaseOptions with a map of the options keyed by guid.
 */
package com.sollario.infinity.components.helpers;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.PurchaseOptions;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Downloads the purchases config into application.purchaseOptions.
 */
public class PurchasesDownloader extends ConfigDownloader {
	public int screenWidth;
	public int screenHeight;

	public PurchasesDownloader(InfinityApplication application) {
		super(application);
	}

	public void downloadPurchaseConfig() {
		try {
			if (waitForNetwork(new Runnable() {
				@Override
				public void run() {
					downloadPurchaseConfig();
				}
			})) {
				get(R.string.urls_purchasesConfig);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void read(JSONObject root) throws Exception {
		// purchaseOptions is required; a missing array throws out of read. A missing guid becomes
		// an empty string, and when two entries share a guid the later one wins, e.g.
		// [{guid:a},{guid:a,freeAccess:true}] leaves one free entry.
		JSONArray options = root.getJSONArray("purchaseOptions");
		HashMap<String, PurchaseOptions> purchaseOptions = new HashMap<String, PurchaseOptions>();
		for (int i = 0; i < options.length(); i++) {
			PurchaseOptions option = new PurchaseOptions();
			option.guid = options.getJSONObject(i).optString("guid");
			option.isFreeAccess = options.getJSONObject(i).optBoolean("freeAccess");
			purchaseOptions.put(option.guid, option);
		}
		application.purchaseOptions = purchaseOptions;
	}
}
