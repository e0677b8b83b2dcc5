/*
 * Coin shop screen. On create it asks the server for the product list and starts the in-app
 * billing service, and onCompleted fills the list when the products arrive. Tapping a row stores
 * the product and asks the server whether the monthly buy limit allows it. On a "success" reply a
 * billing purchase request starts behind a wait dialog. Billing results come back through the
 * inner observer, which closes that dialog and reports thanks or failure. _dialogPleaseWait is
 * shared by the limit check and the purchase, and _infoProduct carries the tapped product from the
 * click to the purchase request.
 */
package com.briletor.dt.buy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bralador.billing.BillingService;
import com.bralador.billing.Consts;
import com.bralador.billing.PurchaseObserver;
import com.bralador.billing.ResponseHandler;
import com.bralador.billing.Security;
import com.briletor.dt.DreamTownApplication;
import com.briletor.dt.DreamTownTop;
import com.briletor.dt.R;
import com.briletor.dt.service.Service;
import com.briletor.dt.service.ServiceAction;
import com.briletor.dt.service.ServiceListener;
import com.briletor.dt.service.ServiceResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class BuyCoin extends Activity implements ServiceListener, AdapterView.OnItemClickListener {

	/**
	 * Created by showProgressDialog, which replaces the reference on each call; the service and
	 * billing callbacks dismiss whichever instance is current.
	 */
	ProgressDialog _dialogPleaseWait;
	private static final String TAG = "Dream Town Buy Coin ";	
	private static final String LOG_TEXT_KEY = "DUNGEONS_LOG_TEXT";
	/**
	 * Ids passed to showDialog and mapped to dialogs in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_BILLING_SUPPORTED_ID = 3;
	private Service _serviceGetProduct;
	private Service _serviceCheckBuyCoinLimit;
	private ListView _lstProductView;
	/**
	 * Set in onItemClick and read when the limit check succeeds, to choose the item to purchase.
	 */
	private ProductInfo _infoProduct;
	private ArrayList<ProductInfo> _listProductId;
	private BuyCoinAdapter _listProductAdapter;
	private ProgressBar _progressBarLoadList;
						
	private BuyCoinPurchaseObserver mBuyCoinPurchaseObserver;
    private Handler mHandler;
    private BillingService mBillingService;
    /**
     * Collects the ids of items the observer reports as purchased.
     */
    private Set<String> mOwnedItems = new HashSet<String>();

    /**
     * Known ids become warning dialogs built by createDialog; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(R.string.cannot_connect_title,
                    R.string.cannot_connect_message);
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(R.string.billing_not_supported_title,
                    R.string.billing_not_supported_message);
            break;        
        default:
            dialog = null;
            break;
        }

        return dialog;
    }

    /**
     * Example: with a ja_JP default locale, "help/%lang%_%region%" becomes "help/ja_jp"; strings
     * without either placeholder come back unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        if (str.contains("%lang%") || str.contains("%region%")) {
            // Substitute language and or region if present in string
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    /**
     * OK only closes the dialog; Learn more opens the localised help URL with ACTION_VIEW. The
     * dialog cannot be dismissed with back.
     */
    private Dialog createDialog(int titleId, int messageId) {
        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }
    

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The user's token is copied into the billing code before any billing call is made.
		Security._token = DreamTownApplication.Instance().getBriletorUser()._token;
		
	        setContentView(R.layout.buy_coin);
		
		_lstProductView = (ListView)findViewById(R.id.lstProduct);		
		// onCompleted hides _progressBarLoadList, which is assigned a few lines later, so the
		// product reply must not arrive before then.
		_serviceGetProduct = new Service(this);
		// Get list product buy
		_serviceGetProduct.getListProduct();
		_progressBarLoadList = (ProgressBar)findViewById(R.id.progressBarLoadList);
		
	 // Create a new Handler to use for scheduling UI change runnables.
        mHandler = new Handler();

        // Initialize the BuyCoinPurchaseObserver.
        mBuyCoinPurchaseObserver = new BuyCoinPurchaseObserver(mHandler);

        // Initialize the BillingService
        mBillingService = new BillingService();
        // The context must be set before checkBillingSupported and any purchase request.
        mBillingService.setContext(this);

        // Register our BuyCoinPurchaseObserver with the response handler.
        ResponseHandler.register(mBuyCoinPurchaseObserver);

        // Perform a test to see if in-app billing is supported.
        if (!mBillingService.checkBillingSupported()) {
            // A false result shows the cannot-connect warning, but the screen stays open.
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        } 
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the observer's registration follows the started
        // state; onCreate registers it as well.
        ResponseHandler.register(mBuyCoinPurchaseObserver);
       
    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mBuyCoinPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing service connection when the activity is destroyed.
        mBillingService.unbind();
    }

	/**
	 * Handles both server replies, told apart by their action.
	 */
	public void onCompleted(Service service, ServiceResponse result) {
		if(result.getAction() == ServiceAction.ActionGetListProductID)
		{			
			if (result.isSuccess() ) {
				// A null or empty list leaves the progress bar showing and no click listener set.
				_listProductId = (ArrayList<ProductInfo>)result.getData();
				if(_listProductId != null && _listProductId.size() > 0)
				{
					
					LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					View footerView = inflater.inflate(R.layout.product_item_footer, null);
					// The footer is added before setAdapter; older ListView versions reject
					// addFooterView after an adapter is set. The footer takes position size, which
					// onItemClick excludes.
					_lstProductView.addFooterView(footerView);
					
					_listProductAdapter = new BuyCoinAdapter(this, R.layout.product_item_layout, _listProductId);
					_lstProductView.setAdapter(_listProductAdapter);	
					_listProductAdapter.notifyDataSetChanged();
					_lstProductView.setOnItemClickListener(this);
					_progressBarLoadList.setVisibility(View.GONE);			
				}	
			}			
		}
	
		else if(result.getAction() == ServiceAction.ActionCheckBuyCoinInMonth)
		{
			// The wait dialog shown in onItemClick is closed first, so a failed check closes it
			// without any message.
			_dialogPleaseWait.dismiss();
			if (result.isSuccess() ) {
				String coinCanBuy = (String)(result.getData());
				// Only the exact reply "success" allows buying; any other string is taken as the
				// limit being reached, and null data would throw here.
				if(coinCanBuy.equals("success"))
				{					
					String developerPayload = null;
					// No developer payload is sent. If the request cannot be queued, the
					// not-supported dialog is shown; otherwise a new wait dialog stays up until
					// the observer reports a result.
					if (!mBillingService.requestPurchase(_infoProduct.get_id(), developerPayload)) {
						showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
					} else {
						showProgressDialog();
					}					
				}
				else
				{
					showMsg(getString(R.string.MSG_LIMIT_BUY_COIN));
				}
			}
		}
	}
	
	/**
	 * Not cancelable, so the user cannot leave the wait while a request is pending.
	 */
	private void showProgressDialog()
	{
		_dialogPleaseWait = new ProgressDialog(this);
		_dialogPleaseWait.setCancelable(false);
		_dialogPleaseWait.setTitle(getString(R.string.BuyCoinServiceTitle));
		_dialogPleaseWait.setMessage(getString(R.string.please_wait));
		_dialogPleaseWait.show();
	}
	
	private void showMsg(String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.BuyCoinServiceTitle)).setMessage(msg).setCancelable(false).setPositiveButton(
				android.R.string.ok, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The position check skips the footer row, whose position equals the list size.
	 */
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {		
		if(position <_listProductId.size())
		{			
			_infoProduct =  _listProductId.get(position);	
			_serviceCheckBuyCoinLimit = new Service(this);
			// The product's description, the same text each row shows, is sent together with the
			// user's token for the monthly limit check.
			_serviceCheckBuyCoinLimit.checkCoinCanBuyInMonth(DreamTownApplication.Instance().getBriletorUser()._token, _infoProduct.get_description());
			showProgressDialog();
		}
	}
	
	/**
	 * Each help handler opens DreamTownTop with a page URL and a help title. The help title makes
	 * that screen show its title bar, and FLAG_ACTIVITY_SINGLE_TOP reuses the instance if it is
	 * already on top.
	 */
	public void onCurrencyInfo(View view) {
		Intent msg = new Intent(this, DreamTownTop.class);
		msg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		msg.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY,
				this.getString(R.string.HELP_PAGE_CURRENCY));
		msg.putExtra(DreamTownTop.TITLE_HELP_INFO,
				this.getString(R.string.HelpTitleCurrencyInfo));
		this.startActivity(msg);
	}

	public void onTermInfo(View view) {
		Intent msg = new Intent(this, DreamTownTop.class);
		msg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		msg.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY,
				this.getString(R.string.HELP_PAGE_TERM));
		msg.putExtra(DreamTownTop.TITLE_HELP_INFO, this.getString(R.string.HelpTitleAppTerm));

		this.startActivity(msg);
	}

	public void onWarningsInfo(View view) {
		Intent msg = new Intent(this, DreamTownTop.class);
		msg.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		msg.putExtra(DreamTownTop.BUNLE_EXTRAS_KEY,
				this.getString(R.string.HELP_PAGE_WARNINGS));
		msg.putExtra(DreamTownTop.TITLE_HELP_INFO, this.getString(R.string.HelpTitleWarnings));

		this.startActivity(msg);
	}

	 /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class BuyCoinPurchaseObserver extends PurchaseObserver {
        /**
         * The observer is tied to this activity and the handler created in onCreate.
         */
        public BuyCoinPurchaseObserver(Handler handler) {
            super(BuyCoin.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                showDialog(DIALOG_BILLING_SUPPORTED_ID);
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // Only the PURCHASED state is acted on: the item id is recorded, the wait dialog
            // closed and thanks shown; other states are ignored.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
                _dialogPleaseWait.dismiss();
                showMsg(getString(R.string.BuyCoinServiceMessageThanks));
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // RESULT_OK leaves the wait dialog open until onPurchaseStateChange reports PURCHASED.
            // A user cancel closes it silently, and any other code closes it and shows the failure
            // message.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                _dialogPleaseWait.dismiss();
            } else {
                _dialogPleaseWait.dismiss();
                showMsg(getString(R.string.BuyCoinServiceMessageFail));
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Restore responses lead to no action for any response code.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
            }
        }
    }	  
}
