/*
 * Holds one static PurchaseObserver and forwards each BillingService answer to it through that
 * observer's post methods. Every method is synchronized on the class, so registering,
 * unregistering and forwarding never interleave. An answer that arrives while no observer is set
 * is dropped, not stored for later.
 */
package com.bralador.billing;

import com.bralador.billing.BillingService.RequestPurchase;
import com.bralador.billing.Consts.PurchaseState;
import com.bralador.billing.Consts.ResponseCode;

/**
 * Hands the answers of BillingService to the registered PurchaseObserver. Answers that come while
 * no observer is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * A new registration replaces any earlier observer.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * The field is cleared only if the given observer is still the current one, so a late
	 * unregister from an old screen leaves a newer observer in place.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer)
			sPurchaseObserver = null;
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postBillingSupported(supported);
	}

	static synchronized void responseCodeReceived(RequestPurchase request,
			ResponseCode responseCode) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
	}

	static synchronized void purchaseResponse(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.postPurchaseStateChange(purchaseState, itemId, quantity,
					purchaseTime, developerPayload);
	}
}
