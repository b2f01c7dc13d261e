package com.sollario.infinity.components.objectified.infinity;

/**
 * The purchase options of one publication.
 */
public class PurchaseOptions {
	public String guid;
	public boolean isFreeAccess;
}
