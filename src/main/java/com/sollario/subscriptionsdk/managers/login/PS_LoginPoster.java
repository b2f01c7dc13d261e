/*
 * Sends a username, password, application package and device id to a URL as a form POST on the
 * shared Volley queue, and reports the outcome to an HttpRetrieverListener. The constructor
 * captures every value. execute builds the request, and its form body comes from getParams, so
 * overriding getParams in a subclass changes the fields sent. finished receives the raw response
 * body. cancelled is called on any Volley error, and also when building or queueing the request
 * throws.
 */
package com.sollario.subscriptionsdk.managers.login;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

/**
 * POSTs the login form and hands the answer to its listener.
 */
public class PS_LoginPoster {
	public interface HttpRetrieverListener {
		void finished(String result);

		void cancelled();
	}

	protected String mUrl;
	protected String mUsername;
	protected String mPassword;
	protected String mPackage;
	protected String mDeviceId;
	protected HttpRetrieverListener mListener;

	public PS_LoginPoster(String url, String username, String password, String applicationPackage, String deviceId, HttpRetrieverListener listener) {
		mUrl = url;
		mUsername = username;
		mPassword = password;
		mPackage = applicationPackage;
		mDeviceId = deviceId;
		mListener = listener;
	}

	protected Map<String, String> getParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", mUsername);
		params.put("password", mPassword);
		params.put("package", mPackage);
		params.put("deviceid", mDeviceId);
		return params;
	}

	public void execute() {
		try {
			StringRequest request = new StringRequest(Request.Method.POST, mUrl, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// A null listener is allowed; the response is then dropped.
					if (mListener != null) mListener.finished(response);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (mListener != null) mListener.cancelled();
				}
			}) {
				@Override
				protected Map<String, String> getParams() {
					// Delegates to the outer getParams so that a subclass override also shapes
					// this request's body.
					return PS_LoginPoster.this.getParams();
				}
			};
			// Turns caching off so that a repeated login to the same URL always reaches the server
			// instead of being answered from the cache.
			request.setShouldCache(false);
			RequestQueueSingleton.getInstance().getRequestQueue().add(request);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Failing to create or queue the request is reported the same way as a network error.
			if (mListener != null) mListener.cancelled();
		}
	}
}
