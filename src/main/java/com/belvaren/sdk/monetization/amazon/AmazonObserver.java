/*
 * Receives callbacks from the Amazon in-app purchasing SDK and turns them into purchase events for
 * a PurchaseListener and into notifications to the SDK server. onSdkAvailable records the sandbox
 * flag and asks for the user id. UserIdTask stores a successful id and then requests purchase
 * updates starting from the offset saved in a SharedPreferences file named after that user. Each
 * of the four response callbacks hands its response to its own AsyncTask, which does the work in
 * the background. A successful purchase is saved through BillingManagerHelper, marked as charged,
 * and reported on a ServerNotifyThread. The server calls of those threads run one at a time
 * because they share a static lock.
 */
package com.belvaren.sdk.monetization.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.belvaren.sdk.monetization.BillingManagerHelper;
import com.belvaren.sdk.monetization.PaymentMethod;
import com.belvaren.sdk.monetization.PaymentState;
import com.belvaren.sdk.monetization.PurchaseListener;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Purchasing observer for the Amazon in-app purchasing SDK.
 */
public class AmazonObserver extends BasePurchasingObserver {

	/**
	 * Log tag used by every message this class writes.
	 */
	private final static String TAG = "MONETIZATION";

	/**
	 * Static, so it orders server notifications across all observer instances: each
	 * ServerNotifyThread holds it while its getter retries the HTTP call, so one purchase's
	 * notification finishes or times out before the next one starts.
	 */
	private final static Object serverLock = new Object();

	/**
	 * The context is kept for preference files, BillingManagerHelper and the server thread; the
	 * listener receives the purchase events built in onPurchaseResponse.
	 */
	public AmazonObserver(Context context, PurchaseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	private Context context;

	/**
	 * Each user id gets its own private preferences file, and the purchase updates offset is
	 * stored there under the key "offset".
	 */
	private SharedPreferences getPreferences(String prefkey) {
		return context.getSharedPreferences(prefkey, Context.MODE_PRIVATE);
	}

	//Receives the purchase events
	
	public PurchaseListener listener;
	/**
	 * Static lock under which getListener reads the listener field.
	 */
	private final static Object listenerLock = new Object();

	private PurchaseListener getListener() {
		PurchaseListener myListener = null;
		synchronized (listenerLock) {
			myListener = listener;
		}
		return myListener;
	}

	/**
	 * Set by UserIdTask after a successful user id response, and by PurchaseTask when a purchase
	 * arrives for a different user. Its value names the preferences file that holds that user's
	 * offset.
	 */
	String userId;
	final String getUserId() {
		return userId;
	}

	final void setUserId(final String userId) {
		this.userId = userId;
		Log.i(TAG, "user id: "+userId);
	}

	/**
	 * Processes a purchase response in the background.
	 */
	private class PurchaseTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseResponse... responses) {
			// Becomes true for SUCCESSFUL and ALREADY_ENTITLED and stays false for INVALID_SKU and
			// FAILED.
			boolean fr = false;

			PurchaseResponse response = responses[0];
			final String newUserId =  AmazonObserver.this.getUserId();
			// When the purchase belongs to a user other than the stored one, the stored id
			// switches to that user. Purchase updates are then requested from that user's saved
			// offset, or from Offset.BEGINNING when none is saved.
			if(!response.getUserId().equals(newUserId)) {
				AmazonObserver.this.setUserId(response.getUserId());
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(getPreferences(getUserId()).getString("offset", Offset.BEGINNING.toString())));
			}

			// Opened after the possible id switch, so it edits the preferences file of the user
			// named in the response.
			SharedPreferences.Editor prefks = getPreferences(userId).edit();
			switch (response.getPurchaseRequestStatus()) {

			case SUCCESSFUL:
				final Receipt receipt = response.getReceipt();
				Log.i(TAG, "receipt.getItemType(): "+String.valueOf(receipt.getItemType()));
				Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
						receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
				fr = true;
				break;
			case ALREADY_ENTITLED:
				prefks.commit();
				fr = true;
				break;
			case INVALID_SKU:
				break;
			case FAILED:
				break;
			}

			return fr;
		}

		@Override
		protected void onPostExecute(Boolean s) {
			super.onPostExecute(s);
			s.booleanValue();
		}

	}

	/*
	 * onGetUserIdResponse
	 * 
	 * Invoked after PurchasingManager.initiateGetUserIdRequest.
	 */
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse response) {

		// Set before the status is checked, so it becomes true even when the user id request
		// fails.
		AmazonObserver.amazonIsAllowed = true;
		
		Log.i(TAG, "onGetUserIdResponse recieved: Response -" + response);
		Log.v(TAG, "RequestId:" + response.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + response.getUserIdRequestStatus());
		
		final UserIdTask task = new UserIdTask();
		task.execute(response);
	}

	private class UserIdTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(GetUserIdResponse... responses) {
			final GetUserIdResponse response = responses[0];
			// Only a successful response stores the id; any other status leaves the previous id in
			// place and returns false.
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				final String newUserId = response.getUserId();
				AmazonObserver.this.setUserId(newUserId);
				return true;
			} else {
				// Bad userId
				Log.i(TAG, "onGetUserIdResponse: Unable to get user ID.");
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean s) {
			super.onPostExecute(s);
			// Purchase updates are requested only after an id is stored, because the offset is
			// read from the preferences file named by that id.
			if(s) {
				PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(context.getSharedPreferences(getUserId(), Context.MODE_PRIVATE).getString("offset", Offset.BEGINNING.toString())));
			}
		}

	}



	/*
	 * onItemDataResponse
	 * 
	 * Invoked when the app calls PurchasingManager.initiateItemDataRequest.
	 */
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		Log.v(TAG, "onItemDataResponse recieved");
		Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		new ItemDataTask().execute(itemDataResponse);
	}

	private class ItemDataTask extends AsyncTask<ItemDataResponse, Void, Void> {

		@Override
		protected Void doInBackground(ItemDataResponse... responses) {
			final ItemDataResponse response = responses[0];
			// Only the two successful statuses are logged; any other status returns without
			// output.
			switch (response.getItemDataRequestStatus()) {
			case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
				final Set<String> unavails = response.getUnavailableSkus();
				for(final String unavail : unavails) {
					Log.v(TAG, "Unavailable SKU:" + unavail);
				}
				// falls through to log the available items
			case SUCCESSFUL:
				final Map<String, Item> items = response.getItemData();
				for (final String key : items.keySet()) {
					final Item i = items.get(key);
					Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
				} 
				break;
			}
			return null;
		}

	}

	/*
	 * onPurchaseResponse
	 * 
	 * Invoked when the app calls PurchasingManager.initiatePurchaseRequest.
	 * 
	 * PurchaseRequestStatus indicates the result of the method call and the
	 * status of the purchase.
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		Log.i(TAG, "onPurchaseResponse recieved");
		Log.i(TAG, "PurchaseRequestStatus for "+response.getRequestId()+": "+response.getPurchaseRequestStatus());
		new PurchaseTask().execute(response);
		// PurchaseTask runs in the background, while the listener is notified here on the
		// callback's thread, so neither waits for the other.
		final PurchaseListener listener = getListener();
		// Meta info is looked up by request id. The same string goes to the listener, the database
		// record and the server notification.
		String info = AmazonManager.getMetaInfoForAmazon(this.context, response.getRequestId());
		// SUCCESSFUL maps to MONEY_CHARGED, FAILED to CANCELLED, and ALREADY_ENTITLED to FAILED;
		// INVALID_SKU sends no event to the listener.
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			if(listener != null) {
				listener.onPurchaseEventReceive(PaymentMethod.AMAZON, PaymentState.MONEY_CHARGED, response.getRequestId(), info);
			} else {
				Log.w(TAG, "Amazon, onPurchaseResponse: listener is null");
			}
			Log.i(TAG, "MONEY_CHARGED (amazon) event received by application");
			
			// productName is not set on this path, so it stays null. The database record is saved
			// without a name, and prepare later leaves product_name out of the URL.
			SDKServerAmazonResponseInfo chRespInfo = new SDKServerAmazonResponseInfo();
			chRespInfo.amazonUserId = response.getUserId(); 
			chRespInfo.requestId = response.getRequestId();
			chRespInfo.productId = response.getReceipt().getSku();
			
			BillingManagerHelper billingManagerHelper = new BillingManagerHelper(this.context, PaymentMethod.AMAZON);
			// The returned record id later becomes the task id for the HTTP calls in notifyServer.
			chRespInfo.transactionStorageRecordId = billingManagerHelper.saveTransactionToDatabase(chRespInfo.requestId, info, chRespInfo.productName, chRespInfo.productId);
			chRespInfo.metaInfo = info;
			billingManagerHelper.setMoneyCharged(chRespInfo.requestId);
			// The notification runs on its own thread, so this callback returns without waiting
			// for the server.
			final ServerNotifyThread serverNotifyThread = new ServerNotifyThread(this.context, chRespInfo);
			serverNotifyThread.start();
			
			break;
		case FAILED:
			if(listener != null) {
				listener.onPurchaseEventReceive(PaymentMethod.AMAZON, PaymentState.CANCELLED, response.getRequestId(), info);
			} else {
				Log.w(TAG, "Amazon, onPurchaseResponse: listener is null");
			}
			Log.i(TAG, "CANCELLED (amazon) event received by application");
			break;
		case ALREADY_ENTITLED:
			Log.e(TAG, "AMAZON: item ALREADY_ENTITLED, developer error. transaction id: "+response.getRequestId());
			if(listener != null) {
				listener.onPurchaseEventReceive(PaymentMethod.AMAZON, PaymentState.FAILED, response.getRequestId(), info);
			} else {
				Log.w(TAG, "Amazon, onPurchaseResponse: listener is null");
			}
			Log.i(TAG, "FAILED (amazon) event received by application");
			break;
		}
	}

	/*
	 * onPurchaseUpdatesResponse
	 * 
	 * Invoked when the app calls PurchasingManager.initiatePurchaseUpdatesRequest
	 * with an offset.
	 * 
	 * The list of receipts returned is limited, so multiple calls to
	 * initiatePurchaseUpdatesRequest may be necessary to recover all of the receipts.
	 */
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		Log.v(TAG, "onPurchaseUpdatesResponse, purchaseUpdatesResponse: " + response);
		Log.v(TAG, "PurchaseUpdatesRequestStatus:" + response.getPurchaseUpdatesRequestStatus());
		Log.v(TAG, "RequestID:" + response.getRequestId());
		new PurchaseUpdatesTask().execute(response);
	}

	private class PurchaseUpdatesTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

		@Override
		protected Boolean doInBackground(PurchaseUpdatesResponse... responses) {
			final PurchaseUpdatesResponse response = responses[0];
			// The editor is opened for the stored user before the response's user is compared with
			// it.
			SharedPreferences.Editor prefs = getPreferences(AmazonObserver.this.userId).edit();

			final String newUserId = AmazonObserver.this.getUserId();
			// Responses for a user other than the stored one are dropped: they return false and
			// save no offset.
			if (response.getUserId().equals(newUserId)) {
				for (final String s : response.getRevokedSkus()) {
					Log.v(TAG, "Revoked Sku:" + s);
					prefs.commit();                            
				}

				switch (response.getPurchaseUpdatesRequestStatus()) {
				case SUCCESSFUL:
					// Every path through SUCCESSFUL returns true.
					boolean resultStatus =  true;
					// Collect the subscription periods with the latest start date
					final List<SubscriptionPeriod> endedPeriods = new LinkedList<SubscriptionPeriod>();
					SubscriptionPeriod soonestEndingPeriod = null;

					for (final Receipt r : response.getReceipts()) {
						switch (r.getItemType()) {
						case ENTITLED:
							resultStatus = true;
							prefs.commit();
							break;
						case SUBSCRIPTION:
							final SubscriptionPeriod sp = r.getSubscriptionPeriod();
							final Date startDate = sp.getStartDate();
							// Keeps only the periods with the latest start date. A later start
							// replaces the list and an equal start is appended. For example, with
							// start dates t1 < t2 = t3, the list ends holding the periods starting
							// at t2 and t3.
							if (soonestEndingPeriod == null || startDate.after(soonestEndingPeriod.getStartDate())){
								endedPeriods.clear();
								endedPeriods.add(sp);
								soonestEndingPeriod = sp;
							} else if (startDate.equals(soonestEndingPeriod.getStartDate()))
								endedPeriods.add(r.getSubscriptionPeriod());
							break;
						}
						Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
								r.getItemType(), r.getSku(), r.getSubscriptionPeriod()));
					}
						
					// Check whether any of the latest periods is still open
					if (soonestEndingPeriod != null) {
						boolean hasEntitlements = false;
						for (final SubscriptionPeriod p : endedPeriods) {
							// Get their end date
							final Date endDate = p.getEndDate();
							// If an end-date hasn't been established, then the user should be entitled.
							if (endDate == null) {
								hasEntitlements = true;
								break;
							}
						}

						if (hasEntitlements) {
							resultStatus = true;
							prefs.commit();
						} else {
							prefs.commit();
						}
					}

					// The offset is saved before the next page is requested, so a later request
					// resumes from this page's offset rather than from the beginning.
					final Offset newOffset = response.getOffset();
					prefs.putString("offset", newOffset.toString());
					prefs.commit();

					// Request the next page while more updates remain
					if (response.isMore()) {
						Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
						// The follow-up request leads to another onPurchaseUpdatesResponse and
						// another task, so pages chain until isMore is false.
						PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
					}
					return resultStatus;
				// FAILED returns false, and any other status falls through to the final false.
				case FAILED:
					return false;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean s) {
			super.onPostExecute(s);
			s.booleanValue();
		}

	}
    
	/**
	 * Set to true by the first user id response; this class never sets it back to false.
	 */
	public static boolean amazonIsAllowed = false;
	/**
	 * Set from onSdkAvailable; when true, TransactionInfoGetterForAmazon appends debug=true to the
	 * server URL.
	 */
	public static boolean debug = false;
	/**
	 * Builds the getter and runs its retry loop inside serverLock, so notifications from different
	 * purchases do not overlap.
	 */
	final class ServerNotifyThread extends Thread {
		SDKServerAmazonResponseInfo info;
		Context context;
		public ServerNotifyThread(final Context context, final SDKServerAmazonResponseInfo info) {
			this.info = info;
			this.context = context;
		}
		public final void run() {
			final TransactionInfoGetterForAmazon getter;
			synchronized(serverLock) {
				getter = new TransactionInfoGetterForAmazon(this.context, this.info);
				getter.callHttpUntilTimeoutOrSuccess();
			}
        }
    } 
	
	/*
	 * onSdkAvailable
	 * 
	 * Stores whether the SDK runs in sandbox mode and requests the user id.
	 */
    public void onSdkAvailable(boolean isSandboxMode)
    {
    	// The sandbox flag is stored before the user id request, so it is already set when a
    	// purchase later reaches the server thread.
    	AmazonObserver.debug = isSandboxMode;
        Log.v(TAG,"onSdkAvailable recieved: isSandboxMode = " + isSandboxMode);
        PurchasingManager.initiateGetUserIdRequest();
    }
    
	/**
	 * Clears the listener only when the caller passes the same instance, compared by reference,
	 * and returns whether it was cleared.
	 */
	public boolean tryRemoveListener(PurchaseListener listener) {
		boolean myResult = false;
		if(listener == this.listener) {
			this.listener = null;
			myResult = true;
		}
		return myResult;
	}
}
