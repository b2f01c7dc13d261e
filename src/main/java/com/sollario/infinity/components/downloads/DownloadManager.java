/*
 * Queues image requests on the shared Volley queue so the images land in its cache, and records
 * URLs whose fetch failed in failedImages. tryResumeDownloads requests each of those again. The
 * class also owns the EditionDataSource used to delete editions.
 */
package com.sollario.infinity.components.downloads;

import android.app.Activity;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.InfinityApplication;

import java.util.ArrayList;

/**
 * Downloads the template images into the Volley cache and keeps those that failed for a retry.
 */
public class DownloadManager {
	protected InfinityApplication mApplication;
	protected EditionDataSource mEditionDataSource;
	public ArrayList<String> failedImages = new ArrayList<String>();

	public DownloadManager(InfinityApplication application) {
		mApplication = application;
		mEditionDataSource = new EditionDataSource(application);
	}

	public EditionDataSource getEditionDataSource() {
		return mEditionDataSource;
	}

	public void downloadImage(final String url) {
		try {
			RequestQueueSingleton.getInstance().getRequestQueue().add(new ImageRequest(url, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					// A later success removes the URL from the failed list.
					failedImages.remove(url);
				}
			}, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// The contains check keeps one entry per URL, however many times that URL
					// fails.
					if (!failedImages.contains(url)) {
						failedImages.add(url);
					}
				}
			}));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void tryResumeDownloads(Activity activity) {
		try {
			// Loops over a copy because the callbacks of these requests edit failedImages.
			for (String url : new ArrayList<String>(failedImages)) {
				downloadImage(url);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
