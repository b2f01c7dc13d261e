package com.sollario.infinity.components.downloads;

import android.content.Context;

import com.sollario.httputils.PS_HttpRetrieverV25;

/**
 * The app's GET of a feed through the shared Volley queue.
 */
public class InfinityHttpRetriever extends PS_HttpRetrieverV25 {
	public InfinityHttpRetriever(Context context, String url, String cacheFolder, boolean ignoreCache, HttpRetrieverListenerV25 listener) {
		super(context, url, cacheFolder, ignoreCache, listener);
	}
}
