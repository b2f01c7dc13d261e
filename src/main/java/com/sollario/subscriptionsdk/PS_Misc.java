package com.sollario.subscriptionsdk;

/**
 * Callbacks of the subscription SDK.
 */
public class PS_Misc {
	public interface SubscriptionsVerifiedListener {
		void onSubscriptionsVerified();
	}
}
