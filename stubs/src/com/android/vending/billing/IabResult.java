/*
 * Stand-in for the store's billing helper classes (com.android.vending.billing, in-app billing v3),
 * which no registry here serves. Only the members the app calls.
 */
package com.android.vending.billing;

/**
 * The result of a billing operation: a response code and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return true unless the response is BILLING_RESPONSE_RESULT_OK
	 */
	public boolean isFailure() {
		return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
	}
}
