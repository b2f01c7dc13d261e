package com.sollario.subscriptionsdk.models;

import java.io.Serializable;

/**
 * One subscription the user holds: the publication guid (or the universal key) and its end date.
 */
public class PS_SubscriptionPurchase implements Serializable {
	private static final long serialVersionUID = 1L;
	public String guid;
	public String endDate;

	public PS_SubscriptionPurchase(String guid, String endDate) {
		this.guid = guid;
		this.endDate = endDate;
	}
}
