/*
 * Sends in-app billing requests to the market's billing service over a bound interface and passes
 * each answer to ResponseHandler. Each request is a BillingRequest subclass. Its runRequest either
 * runs at once when mService is set, or starts a bind and queues itself in mPendingRequests.
 * onServiceConnected then stores the interface and drains that queue in arrival order. A
 * RemoteException or a disconnect clears mService, so the next request binds again. setContext
 * must come before any request or unbind, because binding, unbinding and building the request
 * bundle all call methods on mContext.
 */
package com.bralador.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.bralador.billing.Consts.PurchaseState;
import com.bralador.billing.Consts.ResponseCode;

import java.util.LinkedList;

/**
 * Talks to the market's in-app billing service through its bind interface. A request made before
 * the service is connected waits until it is; the answers go to ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";

	/**
	 * Set only by setContext; while it is null, binding, unbinding and makeRequestBundle throw
	 * NullPointerException.
	 */
	private Context mContext;
	/**
	 * The bound interface, or null before the first connection, after a disconnect or after a
	 * remote crash; runRequest reads it to choose between running now and binding first.
	 */
	private IMarketBillingService mService;
	/**
	 * Requests waiting for a connection, in the order they were made; a request whose bind fails
	 * is never added here.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	abstract class BillingRequest {
		/**
		 * Runs now when connected, or binds and runs on connection. False when the market
		 * cannot be reached.
		 */
		boolean runRequest() {
			// A non-null interface means the service is connected, so the request runs without
			// another bind.
			if (mService != null)
				return runIfConnected();
			// A true result from bindService only means the connection is under way, so the
			// request waits here until onServiceConnected runs it.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		/**
		 * Also called from onServiceConnected for each queued request, where its result is
		 * ignored; the null check covers the case where a crash cleared mService while the queue
		 * was being drained.
		 */
		boolean runIfConnected() {
			if (mService == null)
				return false;
			try {
				run();
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				// Forgetting the dead interface makes the next runRequest bind again instead of
				// calling it.
				mService = null;
				return false;
			}
		}

		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			// Every request bundle carries API version 1 and this app's package name.
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		abstract void run() throws RemoteException;
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		void run() throws RemoteException {
			// The call is synchronous over the binder. The response code is an index into
			// ResponseCode: 0 reads as RESULT_OK and reports supported, 3 reads as
			// RESULT_BILLING_UNAVAILABLE and reports unsupported, and any out-of-range number
			// reads as RESULT_ERROR.
			Bundle response = mService.sendBillingRequest(
					makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED));
			int responseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE);
			ResponseHandler.checkBillingSupportedResponse(
					ResponseCode.valueOf(responseCode) == ResponseCode.RESULT_OK);
		}
	}

	/**
	 * Buys one item. The market answers with a response code and, once the item is paid, its
	 * purchase state.
	 */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			// A null payload leaves the key out of the bundle instead of storing a null value.
			if (mDeveloperPayload != null)
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			Bundle response = mService.sendBillingRequest(request);
			// The response code is handed over before any purchase state, so the observer's
			// handler gets the two posts in that order.
			ResponseHandler.responseCodeReceived(this, ResponseCode.valueOf(
					response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)));
			// The purchase state and time are reported only when the state key is present; the
			// quantity is always 1, and getLong gives 0 if the time key is missing.
			if (response.containsKey(Consts.BILLING_RESPONSE_PURCHASE_STATE)) {
				ResponseHandler.purchaseResponse(PurchaseState.valueOf(
						response.getInt(Consts.BILLING_RESPONSE_PURCHASE_STATE)), mProductId, 1,
						response.getLong(Consts.BILLING_RESPONSE_PURCHASE_TIME), mDeveloperPayload);
			}
		}
	}

	/** The request type that PurchaseObserver.onRestoreTransactionsResponse names. */
	public class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	/**
	 * setPackage limits the intent to the market package. A SecurityException from binding is
	 * logged and reported as false, so runRequest returns false and the request is not queued.
	 */
	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE);
			return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "security exception: " + e);
			return false;
		}
	}

	/**
	 * Unbinding while nothing is bound throws IllegalArgumentException, which is swallowed so this
	 * can be called at any time.
	 */
	public void unbind() {
		try {
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The interface is stored before the queue is drained so that each queued runIfConnected
		// sees it.
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// poll removes each request before it runs, so a request that fails here is not tried
		// again.
		while ((request = mPendingRequests.poll()) != null)
			request.runIfConnected();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The queue is left as it is; only the interface is dropped.
		mService = null;
	}
}
