package com.sollario.stubs.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for Google Play billing, which is not rebuilt here. Billing is always available and
 * the user owns nothing (unpaid). Only a test's own call to grantPurchaseForTest gives a purchase.
 */
public class BillingStandIn {
	private static final List<String> owned = new ArrayList<String>();

	public static boolean isBillingAvailable(Context context) {
		return true;
	}

	public static List<String> getOwnedSubscriptions(Context context) {
		return new ArrayList<String>(owned);
	}

	public static void grantPurchaseForTest(String sku) {
		owned.add(sku);
	}
}
