/*
 * Extends the login POST with a thirdcredential parameter.
 */
package com.sollario.infinity.components.manager;

import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;

import java.util.Map;

/**
 * The login POST with the app's third credential.
 */
public class Infinity_LoginPoster extends PS_LoginPoster {
	protected String mThirdCredential;

	public Infinity_LoginPoster(String url, String username, String password, String thirdCredential, String applicationPackage, String deviceId, HttpRetrieverListener listener) {
		super(url, username, password, applicationPackage, deviceId, listener);
		mThirdCredential = thirdCredential;
	}

	@Override
	protected Map<String, String> getParams() {
		Map<String, String> params = super.getParams();
		// Added only when a third credential was given; the map from super.getParams must accept
		// this put.
		if (mThirdCredential != null) {
			params.put("thirdcredential", mThirdCredential);
		}
		return params;
	}
}
