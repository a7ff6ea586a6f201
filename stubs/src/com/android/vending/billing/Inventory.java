/*
 * Stand-in for the store's billing helper classes (com.android.vending.billing, in-app billing v3),
 * which no registry here serves. Only the members the app calls.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the store reports as owned (not yet consumed).
 */
public class Inventory {
	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	Inventory() {
	}

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	/**
	 * @return every owned purchase
	 */
	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchases);
	}
}
