/*
 * Declares the billing callbacks that the app implements and the package-private post methods
 * through which ResponseHandler delivers answers. Each post method wraps its arguments in a
 * Runnable and posts it to the Handler given at construction. The callbacks therefore run later on
 * that handler's thread, in the order they were posted, and never inside the post call itself. The
 * Activity argument is not kept. onRestoreTransactionsResponse has no matching post method here.
 */
package com.bralador.billing;

import android.app.Activity;
import android.os.Handler;

import com.bralador.billing.BillingService.RequestPurchase;
import com.bralador.billing.BillingService.RestoreTransactions;
import com.bralador.billing.Consts.PurchaseState;
import com.bralador.billing.Consts.ResponseCode;

/**
 * Receives billing answers. ResponseHandler hands them over, and each callback runs on the
 * handler given here, so the UI may be changed from it.
 */
public abstract class PurchaseObserver {
	/**
	 * Decides the thread on which every callback runs.
	 */
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request,
			ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode);

	/**
	 * The parameters are final so the Runnable can capture them; onBillingSupported runs when the
	 * handler reaches the message.
	 */
	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime,
						developerPayload);
			}
		});
	}

	/**
	 * The RequestPurchase object itself is passed on, so the callback can read its mProductId and
	 * mDeveloperPayload.
	 */
	void postRequestPurchaseResponse(final RequestPurchase request,
			final ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
