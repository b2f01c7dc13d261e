/*
 * Holds the login manager and the list of owned subscriptions; initialize refreshes that list from
 * the billing lookup and then tells its listener.
 */
package com.sollario.subscriptionsdk;

import android.content.Context;

import com.sollario.stubs.billing.BillingStandIn;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.util.ArrayList;

/**
 * Checks the subscriptions that the store says this user owns, and holds the login manager.
 */
public class PS_SubscriptionManager {
	protected Context mContext;
	protected PS_LoginManager mLoginManager;
	public ArrayList<String> mOwnedSubscriptions = new ArrayList<String>();

	public PS_SubscriptionManager(Context context, PS_LoginManager loginManager) {
		mContext = context;
		mLoginManager = loginManager;
	}

	public void initialize(PS_Misc.SubscriptionsVerifiedListener listener) {
		try {
			// If the lookup throws, the previous list is kept; the listener below is called either
			// way.
			mOwnedSubscriptions = new ArrayList<String>(BillingStandIn.getOwnedSubscriptions(mContext));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (listener != null) listener.onSubscriptionsVerified();
	}

	public PS_LoginManager getLoginManager() {
		return mLoginManager;
	}
}
