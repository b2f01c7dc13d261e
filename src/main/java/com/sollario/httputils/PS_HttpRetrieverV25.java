/*
 * Wraps one GET in a Volley StringRequest. The caller builds it with a URL, a cache choice and a
 * listener, then calls execute, and the body or the error arrives later on that listener. Failures
 * while building or queuing the request reach the same failed callback as network errors, wrapped
 * in DownloaderException.
 */
package com.sollario.httputils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

/**
 * GETs a URL through the shared Volley queue and reports the body or the failure.
 */
public class PS_HttpRetrieverV25 {
	/**
	 * These are the callbacks for one execute. This class always passes fromCache as false to
	 * finished and never calls cancelled.
	 */
	public interface HttpRetrieverListenerV25 {
		void failed(DownloaderException ex);

		void finished(String result, boolean fromCache);

		void cancelled();
	}

	protected Context mContext;
	protected String mUrl;
	protected String mCacheFolder;
	protected boolean mIgnoreCache;
	protected HttpRetrieverListenerV25 mListener;

	public PS_HttpRetrieverV25(Context context, String url, String cacheFolder, boolean ignoreCache, HttpRetrieverListenerV25 listener) {
		mContext = context;
		mUrl = url;
		mCacheFolder = cacheFolder;
		mIgnoreCache = ignoreCache;
		mListener = listener;
	}

	public void execute() {
		try {
			StringRequest request = new StringRequest(Request.Method.GET, mUrl, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (mListener != null) mListener.finished(response, false);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (mListener != null) mListener.failed(new DownloaderException(error));
				}
			});
			// When ignoreCache is true, the response is kept out of Volley's cache. When it is
			// false, the queue may store the response and reuse it.
			request.setShouldCache(!mIgnoreCache);
			// The shared queue must already be set up through
			// RequestQueueSingleton.initializeQueue. Otherwise the null queue throws here, and the
			// catch reports failed.
			RequestQueueSingleton.getInstance().getRequestQueue().add(request);
		} catch (Exception ex) {
			ex.printStackTrace();
			if (mListener != null) mListener.failed(new DownloaderException(ex));
		}
	}
}
