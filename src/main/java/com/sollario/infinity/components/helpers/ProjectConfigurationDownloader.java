/*
 * Fetches the project config and copies its settings into the application: splash and data-capture
 * values, template ids, publications with their editions, the push-suite config and the root view
 * id. downloadConfig starts the splash activity with request code 782 unless usingFakeSplash is
 * set, then requests the config URL once waitForNetwork allows it. On success the root view id
 * goes to its listener and the application is asked for that view's templates. On failure the
 * templates listener is told of the error.
 */
package com.sollario.infinity.components.helpers;

import android.content.Intent;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinitySplashscreenActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.push.PushSuiteConfig;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Downloads the project config into the application, then the root template. Without the fake
 * splash it starts the real splash first, so that its 782 result continues the flow.
 */
public class ProjectConfigurationDownloader extends ConfigDownloader {
	public boolean usingFakeSplash;
	public Listeners.TemplatesListener templatesListener;
	public Listeners.RootViewListener rootViewIdListener;
	public int screenWidth;
	public int screenHeight;
	public int landscapeWidth;
	public int landscapeHeight;
	protected boolean splashStarted;
	protected String rootViewId;

	public ProjectConfigurationDownloader(InfinityApplication application) {
		super(application);
	}

	public void downloadConfig() {
		try {
			// splashStarted keeps re-entries through the network-wait runnable from starting a
			// second splash.
			if (!usingFakeSplash && !splashStarted) {
				splashStarted = true;
				hostActivity.startActivityForResult(new Intent(hostActivity, InfinitySplashscreenActivity.class), 782);
			}
			if (waitForNetwork(new Runnable() {
				@Override
				public void run() {
					downloadConfig();
				}
			})) {
				get(R.string.urls_projectConfig);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The root view id goes to its listener before success is reported; then the root template
	 * is downloaded.
	 */
	@Override
	protected void succeeded() {
		// rootViewId is only set in read; the list built below holds just that one id, so only the
		// root template is requested.
		if (rootViewIdListener != null) rootViewIdListener.setRootViewId(rootViewId);
		super.succeeded();
		ArrayList<Object> viewIds = new ArrayList<Object>();
		viewIds.add(rootViewId);
		application.downloadTemplates(templatesListener, screenWidth, screenHeight, landscapeWidth, landscapeHeight, viewIds);
	}

	@Override
	protected void failed() {
		super.failed();
		if (templatesListener != null) templatesListener.errored();
	}

	@Override
	protected void read(JSONObject root) throws Exception {
		// Missing string keys become null, a missing splashDelay becomes 0, and missing flags
		// become false.
		application.splashUrl = root.optString("splashUrl", null);
		application.splashDelay = root.optInt("splashDelay");
		application.dataCaptureUrl = root.optString("dataCaptureUrl", null);
		application.alwaysShowDataCapture = root.optBoolean("alwaysShowDataCapture");
		application.isGlobalAccess = root.optBoolean("globalAccess");
		application.popupView = root.optString("popupView", null);

		ArrayList<Object> templateIds = new ArrayList<Object>();
		JSONArray ids = root.optJSONArray("templateIds");
		// A missing templateIds or publications array leaves an empty list rather than null.
		for (int i = 0; ids != null && i < ids.length(); i++) {
			templateIds.add(ids.getString(i));
		}
		application.templateIds = templateIds;

		ArrayList<PS_Publication> publications = new ArrayList<PS_Publication>();
		JSONArray pubs = root.optJSONArray("publications");
		for (int i = 0; pubs != null && i < pubs.length(); i++) {
			PS_Publication publication = new PS_Publication();
			// guid, editionguid and date are required: getString throws when one is missing, and
			// read fails. Example: one publication with two editions yields one PS_Publication
			// holding two PS_Edition objects in array order.
			publication.guid = pubs.getJSONObject(i).getString("guid");
			JSONArray editions = pubs.getJSONObject(i).optJSONArray("editions");
			for (int j = 0; editions != null && j < editions.length(); j++) {
				PS_Edition edition = new PS_Edition();
				edition.editionguid = editions.getJSONObject(j).getString("editionguid");
				edition.date = editions.getJSONObject(j).getString("date");
				publication.editions.add(edition);
			}
			publications.add(publication);
		}
		application.publications = publications;

		JSONObject pushSuite = root.optJSONObject("pushSuite");
		// An absent pushSuite object stores null.
		InfinityApplication.setPushSuiteConfig(pushSuite != null ? new PushSuiteConfig(pushSuite) : null);
		// rootViewId is read last, so when it is missing the throw comes after every application
		// field above has already been replaced.
		rootViewId = root.getString("rootViewId");
	}
}
