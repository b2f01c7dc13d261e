/*
 * Static helpers around an OAuth access token kept in the private preferences file "oauth".
 * isLoggedIn loads the stored token into mAccessToken. requestUserInfo sends that token as a
 * Bearer header on a GET and delivers the body as a String. saveUser persists whatever
 * mCurrentUser holds under "user". Because the token is shared static state, requestUserInfo uses
 * whatever the last isLoggedIn call loaded, which may be null.
 */
package com.sollario.thirdparty.oauth;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

/**
 * The OAuth session: the access token that the sign-in stored in the "oauth" preferences under
 * "accessToken", and the user name read from the user info URL.
 */
public class OAuth {
	protected static final String PREFS_FILE = "oauth";
	public static String mCurrentUser;
	protected static String mAccessToken;

	public static boolean isLoggedIn(Context context) {
		// A missing key gives null, so this refreshes mAccessToken even when it returns false.
		mAccessToken = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString("accessToken", null);
		return mAccessToken != null;
	}

	public static void requestUserInfo(String url, final Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		Request<Object> request = new Request<Object>(Request.Method.GET, url, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				// This runs when the queue sends the request, not when requestUserInfo is called,
				// so the token is the one held at send time.
				headers.put("Authorization", "Bearer " + mAccessToken);
				return headers;
			}

			@Override
			protected Response<Object> parseNetworkResponse(NetworkResponse response) {
				// The body is decoded with the platform default charset and passed on as a String,
				// typed as Object.
				return Response.success(new String(response.data), HttpHeaderParser.parseCacheHeaders(response));
			}

			@Override
			protected void deliverResponse(Object response) {
				listener.onResponse(response);
			}
		};
		request.setShouldCache(false);
		RequestQueueSingleton.getInstance().getRequestQueue().add(request);
	}

	public static void saveUser(Context context) {
		// Stores the current static value, including null if it was never set.
		context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString("user", mCurrentUser).commit();
	}
}
