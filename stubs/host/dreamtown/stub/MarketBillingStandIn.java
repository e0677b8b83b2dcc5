/*
 * Stand-in for the market's in-app billing service (a billing service is not rebuilt here). It
 * says billing is supported and answers a purchase as cancelled by the user, unpaid, unless a
 * test's own call has set that item paid; then the item comes back PURCHASED.
 */
package dreamtown.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;
import com.bralador.billing.Consts;

import java.util.HashSet;
import java.util.Set;

public class MarketBillingStandIn extends IMarketBillingService.Stub {
	private final Set<String> _paidItems = new HashSet<String>();

	/** Makes the market reachable through its bind action on this device. */
	public static MarketBillingStandIn install(Application application) {
		MarketBillingStandIn market = new MarketBillingStandIn();
		Intent bind = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
		return market;
	}

	/** For a test only: the user pays for this item when it is next requested. */
	public void setPaid(String itemId) {
		_paidItems.add(itemId);
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		String method = request.getString(Consts.BILLING_REQUEST_METHOD);
		Consts.ResponseCode code = Consts.ResponseCode.RESULT_DEVELOPER_ERROR;
		if (Consts.METHOD_CHECK_BILLING_SUPPORTED.equals(method)) {
			code = Consts.ResponseCode.RESULT_OK;
		} else if (Consts.METHOD_REQUEST_PURCHASE.equals(method)) {
			code = Consts.ResponseCode.RESULT_USER_CANCELED;
			if (_paidItems.remove(request.getString(Consts.BILLING_REQUEST_ITEM_ID))) {
				code = Consts.ResponseCode.RESULT_OK;
				response.putInt(Consts.BILLING_RESPONSE_PURCHASE_STATE,
						Consts.PurchaseState.PURCHASED.ordinal());
				response.putLong(Consts.BILLING_RESPONSE_PURCHASE_TIME, System.currentTimeMillis());
			}
		}
		response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, code.ordinal());
		return response;
	}
}
