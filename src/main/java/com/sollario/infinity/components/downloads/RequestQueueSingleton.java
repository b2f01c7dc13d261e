/*
 * Holds one Volley RequestQueue for the process. getInstance creates the holder lazily, and
 * initializeQueue builds and starts the queue with a disk cache under the given path.
 * getRequestQueue returns null until initializeQueue has run.
 */
package com.sollario.infinity.components.downloads;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The one Volley queue of the app, with its disk cache; made again only for another cache path.
 */
public class RequestQueueSingleton {
	private static RequestQueueSingleton instance;
	private RequestQueue mRequestQueue;
	private String mCacheFilePath;

	/**
	 * synchronized, so two threads calling at once cannot create two holders.
	 */
	public static synchronized RequestQueueSingleton getInstance() {
		if (instance == null) {
			instance = new RequestQueueSingleton();
		}
		return instance;
	}

	public void initializeQueue(String cacheFilePath) {
		try {
			// The same path keeps the running queue. A different path stops the old queue and
			// builds a new one.
			if (mRequestQueue != null && cacheFilePath.equals(mCacheFilePath)) {
				return;
			}
			if (mRequestQueue != null) {
				mRequestQueue.stop();
			}
			mCacheFilePath = cacheFilePath;
			// The cache lives in a volley subfolder: a path of /x gives /x/volley.
			mRequestQueue = new RequestQueue(new DiskBasedCache(new File(cacheFilePath, "volley")), new BasicNetwork(new HurlStack()));
			mRequestQueue.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
