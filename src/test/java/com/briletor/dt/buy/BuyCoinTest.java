package com.briletor.dt.buy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralador.billing.Consts;
import com.briletor.dt.AppRun;
import com.briletor.dt.DreamTownTop;
import com.briletor.dt.MainActivity;
import com.briletor.dt.R;

import dreamtown.stub.MarketBillingStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BuyCoinTest extends AppRun {
	private MarketBillingStandIn market;

	/** Main menu -> Buy Coins, signed in, with the market on the device; the list loaded. */
	private BuyCoin openShop() throws Exception {
		market = MarketBillingStandIn.install(app);
		signedIn("yui@example.com", "Yui");
		MainActivity main = launchApp();
		click(main, R.id.idLayoutCoin);
		BuyCoin shop = follow(BuyCoin.class);
		ListView list = shop.findViewById(R.id.lstProduct);
		waitFor(() -> list.getChildCount() >= 3);
		return shop;
	}

	/**
	 * Clicks a row through the ListView's shadow, which fires its item-click listener as a tap
	 * would.
	 */
	private static void buy(BuyCoin shop, int row) {
		shadowOf((ListView) shop.findViewById(R.id.lstProduct)).performItemClick(row);
	}

	@Test
	public void listsThePackagesAndThanksForAPaidPurchase() throws Exception {
		BuyCoin shop = openShop();
		ListView list = shop.findViewById(R.id.lstProduct);
		assertEquals("100DC", ((TextView) list.getChildAt(0).findViewById(R.id.txtDC)).getText().toString());
		assertEquals("$4.99", ((TextView) list.getChildAt(1).findViewById(R.id.btnBuyProduct)).getText().toString());
		assertEquals(View.GONE, shop.findViewById(R.id.progressBarLoadList).getVisibility());

		market.setPaid("dt_coin_500");
		buy(shop, 1);
		waitFor(() -> alertMessage().equals("Thank you for your purchase."));
	}

	@Test
	public void overTheLimitUnpaidAndNoMarketAnswerTheirOwnWay() throws Exception {
		BuyCoin shop = openShop();
		buy(shop, 2);
		waitFor(() -> alertMessage().equals("You have reached this month's coin limit."));

		// The dialog shown by the click is saved, so the wait can tell when a newer one replaces
		// it. If that newest dialog is a closed progress dialog, no alert came after the unpaid
		// purchase.
		buy(shop, 0);
		Dialog checking = latestDialog();
		waitFor(() -> latestDialog() != checking && !latestDialog().isShowing());
		// the purchase's wait closed unpaid, and no thanks followed it
		assertTrue(latestDialog() instanceof ProgressDialog);

		// With the billing action declared unbindable, a fresh shop opened directly cannot reach
		// the market and reports this in an alert titled Cannot connect.
		shadowOf(app).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
		launch(BuyCoin.class, new Intent(app, BuyCoin.class));
		assertEquals("Cannot connect", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void footerButtonsOpenTheCoinHelpPages() throws Exception {
		BuyCoin shop = openShop();
		String[][] pages = { { "Currency Information", "http://dt.release.example/app/currency_information_android.html" },
				{ "Terms of Coins", "http://dt.release.example/app/application_currency_terms_android.html" },
				{ "Warnings", "http://dt.release.example/app/warnings_android.html" } };
		for (String[] page : pages) {
			// started() consumes each intent, so every page is checked against the intent its own
			// button started. The button label also serves as the help-title extra.
			press(shop, page[0]);
			Intent help = started();
			assertEquals(DreamTownTop.class.getName(), help.getComponent().getClassName());
			assertEquals(page[1], help.getStringExtra(DreamTownTop.BUNLE_EXTRAS_KEY));
			assertEquals(page[0], help.getStringExtra(DreamTownTop.TITLE_HELP_INFO));
		}
	}
}
