/*
 * Stand-in for the store's billing helper classes (com.android.vending.billing, in-app billing v3),
 * which no registry here serves. Only the members the app calls.
 *
 * It answers unpaid: setup succeeds, the store owns no purchase, and launchPurchaseFlow only
 * records the pending request. The flow ends without payment unless handleActivityResult receives
 * the store's answer for a paid purchase (RESULT_OK with "RESPONSE_CODE" 0,
 * "INAPP_PURCHASE_DATA" and "INAPP_DATA_SIGNATURE"), which only a test's own call can hand it.
 * A paid purchase stays owned until it is consumed; addOwnedPurchase puts one there directly.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In-app billing helper: setup, purchase flow, inventory query and consumption. Listeners are
 * called later on the main thread, as the store's answers arrive there.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String ITEM_TYPE_INAPP = "inapp";

	/** What the store holds as owned and not yet consumed; it outlives any one helper. */
	private static final List<Purchase> sOwnedPurchases = new ArrayList<Purchase>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	/** The pending purchase flow (request code -1: none). */
	private int mRequestCode = -1;
	private String mPurchasingSku;
	private String mPurchasingPayload;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** Called when setup finishes. */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/** Called when a purchase flow ends. */
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/** Called when an inventory query ends. */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/** Called when a consumption of several purchases ends, with one result per purchase. */
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * Connects to the store; the listener gets a success.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		mSetupDone = true;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	/**
	 * Disconnects; no listener is called afterwards.
	 */
	public void dispose() {
		mSetupDone = false;
		mDisposed = true;
		mRequestCode = -1;
		mPurchaseListener = null;
	}

	/**
	 * Starts the purchase flow of a product. Nothing is paid here: the request waits for the
	 * store's answer in handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		Log.d(TAG, "Purchase flow for " + sku + " (request code " + requestCode + ") waits for the store.");
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingPayload = extraData;
		mPurchaseListener = listener;
	}

	/**
	 * @return the product of the pending purchase flow, or null
	 */
	public String getPendingSku() {
		return mPurchasingSku;
	}

	/**
	 * @return the developer payload of the pending purchase flow, or null
	 */
	public String getPendingPayload() {
		return mPurchasingPayload;
	}

	/**
	 * Ends the pending purchase flow with the store's answer.
	 * @return false when the request code is not the pending flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}

		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mRequestCode = -1;
		mPurchasingSku = null;
		mPurchasingPayload = null;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
				} else {
					try {
						purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
						addOwnedPurchase(purchase);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}

		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/**
	 * Asks the store for the owned purchases.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inventory = new Inventory();
		synchronized (sOwnedPurchases) {
			for (Purchase purchase : sOwnedPurchases) {
				inventory.addPurchase(purchase);
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * Consumes the purchases; a purchase the store does not own (or without a token) fails.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener multiListener) {
		checkSetupDone("consume");
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		post(new Runnable() {
			@Override
			public void run() {
				multiListener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/**
	 * Puts a purchase into what the store owns (a test's own call, or a paid purchase flow).
	 */
	public static void addOwnedPurchase(Purchase purchase) {
		synchronized (sOwnedPurchases) {
			sOwnedPurchases.add(purchase);
		}
	}

	/**
	 * Forgets every owned purchase (for tests).
	 */
	public static void clearOwnedPurchases() {
		synchronized (sOwnedPurchases) {
			sOwnedPurchases.clear();
		}
	}

	private static IabResult consume(Purchase purchase) {
		String token = purchase.getToken();
		if (token == null || token.length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		synchronized (sOwnedPurchases) {
			for (Iterator<Purchase> it = sOwnedPurchases.iterator(); it.hasNext(); ) {
				if (token.equals(it.next().getToken())) {
					it.remove();
					return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				}
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
	}

	private void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					answer.run();
				}
			}
		});
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}
}
