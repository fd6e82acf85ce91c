package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here. Nothing is bought through
 * it: every purchase answers unpaid, except for a product that a test's own call to markPaid names.
 */
public class BillingService {

	public interface PurchaseListener {
		void onPurchaseFinished(String productId, boolean purchased);
	}

	private static final Set<String> paidProducts = new HashSet<String>();

	/** For tests only. */
	public static void markPaid(String productId) {
		paidProducts.add(productId);
	}

	public void purchase(String productId, PurchaseListener listener) {
		listener.onPurchaseFinished(productId, paidProducts.contains(productId));
	}
}
