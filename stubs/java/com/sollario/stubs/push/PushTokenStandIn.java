package com.sollario.stubs.push;

import android.content.Context;

import java.util.UUID;

/**
 * STAND-IN for Google's push service, which is not rebuilt here: hands out a generated token,
 * kept for this install as the push service would keep it.
 */
public class PushTokenStandIn {
	public static String getToken(Context context) {
		String token = context.getSharedPreferences("pushTokenStandIn", Context.MODE_PRIVATE).getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			context.getSharedPreferences("pushTokenStandIn", Context.MODE_PRIVATE).edit().putString("token", token).commit();
		}
		return token;
	}
}
