package com.pelsaza.gp;

/**
 * The outcome of a billing operation: the billing response code (0 is success, negative codes are
 * the helper's own) and a message.
 */
public class GPIabResult {
	int mResponse;
	String mMessage;

	public GPIabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == GPIabHelper.BILLING_RESPONSE_RESULT_OK; }

	@Override
	public String toString() {
		return "GPIabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
