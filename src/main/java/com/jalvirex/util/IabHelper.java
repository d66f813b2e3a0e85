/*
 * Talks to the store's billing service through a bound service connection. startSetup binds, and
 * when the service answers it records whether setup succeeded; inventory queries, purchases and
 * consumes then all use the same service field. queryInventoryAsync and consumeAsync make the
 * remote call on a new thread and post the listener back through a Handler made on the calling
 * thread, so that thread needs a looper. launchPurchaseFlow stores the request code and listener,
 * and the activity must pass its results to handleActivityResult, which clears them and checks the
 * signed data with verifyPurchase before reporting. dispose unbinds and drops all of this state.
 */
package com.jalvirex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * In-app billing (API version 3) through the store's billing service. Each purchase is verified
 * against the app's base64 RSA public key. The listeners of the async calls run on the looper of the
 * thread that made the call.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own failure codes are negative so they never clash with the store's codes;
	 * IabResult.isSuccess only compares with 0.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String base64PublicKey;
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Set only by the connection callbacks; checkSetupDone makes queryInventoryAsync,
	 * launchPurchaseFlow and consumeAsync throw while it is false.
	 */
	private boolean setupDone;

	// The purchase flow waiting for its activity result.
	private int purchaseRequestCode;
	/**
	 * Non-null only between a started purchase flow and its handled result or dispose;
	 * handleActivityResult uses it to tell whether a result belongs to this helper.
	 */
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.base64PublicKey = base64PublicKey;
	}

	/**
	 * Binds to the store's billing service; setup succeeds only when the service answers that in-app
	 * billing is supported.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// asInterface may give null, for example with no binder; the response then stays
				// BILLING_UNAVAILABLE and setup fails.
				service = IInAppBillingService.Stub.asInterface(binder);
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (service != null) {
						response = service.isBillingSupported(API_VERSION, context.getPackageName(),
								ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any code other than 0, including the remote-exception code, leaves setup undone,
				// but the listener still gets the result.
				setupDone = response == BILLING_RESPONSE_RESULT_OK;
				IabResult result = new IabResult(response,
						setupDone ? "Setup successful." : "In-app billing is not available.");
				Log.d(TAG, "Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			// After a disconnect, later operations throw from checkSetupDone until a new
			// connection arrives.
			public void onServiceDisconnected(ComponentName name) {
				service = null;
				setupDone = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false, onServiceConnected never runs, so the failure is
		// reported to the listener here, right away.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	private void checkSetupDone(String operation) {
		if (!setupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Reads the owned in-app purchases; those whose signature fails verification are left out.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		// Created on the calling thread, so the listener runs on that thread's looper. The
		// constructor fails on a thread that has no looper.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				// Passed to the listener even when the query fails; it is then empty, or holds the
				// purchases added before a bad item.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data in inventory.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		// Called with a null continuation token; only the one bundle returned here is read.
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error querying owned items.");
		}
		ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are paired by index, so signature i must sign data i. Example: with two
		// items where only the second verifies, the inventory ends with only the second.
		for (int i = 0; i < purchaseData.size(); i++) {
			if (verifyPurchase(purchaseData.get(i), signatures.get(i))) {
				// Unparseable data throws JSONException here, and the whole query then reports
				// BAD_RESPONSE.
				inventory.addPurchase(new Purchase(purchaseData.get(i)));
			} else {
				Log.w(TAG, "Signature verification failed, not added: " + purchaseData.get(i));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Gets the store's buy intent for the SKU and starts it for requestCode; handleActivityResult
	 * finishes the purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Saved before the intent starts so that handleActivityResult can match the
				// result. A second launch before the first result replaces both values.
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item " + sku);
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while buying.");
		} catch (IntentSender.SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		}
		// On any failure the listener hears at once, with a null purchase, and no activity result
		// is waited for.
		purchaseListener = null;
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Turns the store's answer to the purchase flow into a verified Purchase or a failure for its
	 * listener. Returns false when the result is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A different code, or no pending flow (never started, already handled or disposed), gives
		// false so the activity can handle the result itself.
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before reporting, so a repeated result for the same code returns false.
		purchaseListener = null;
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
		Purchase purchase = null;
		// A missing data intent counts as a bad response, and a missing RESPONSE_CODE extra
		// defaults to 0, which means OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			// Example: resultCode RESULT_OK with RESPONSE_CODE 7 reports 7; RESULT_CANCELED
			// reports USER_CANCELLED whatever the extra says.
			result = new IabResult(resultCode == Activity.RESULT_OK ? response : IABHELPER_USER_CANCELLED,
					"Purchase canceled or failed.");
		} else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
				data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
			// The signature is checked before the JSON is parsed, so unverified data never becomes
			// a Purchase.
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		} else {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (JSONException e) {
				// The purchase stays null, so the listener gets a failure and no purchase.
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Consumes the purchase at the store so that it can be bought again.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		// As in queryInventoryAsync, the listener runs on the calling thread's looper.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
							: "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	public void dispose() {
		setupDone = false;
		if (connection != null) {
			// Unbinds only when startSetup created a connection. Because the fields are then
			// reset, operations after this throw from checkSetupDone.
			context.unbindService(connection);
		}
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/**
	 * Checks the store's SHA1withRSA signature of the purchase data against the public key. Anything
	 * that can't be checked fails.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		try {
			// Any exception here counts as a failed check: a key that won't decode, a null or
			// non-base64 signature, or null data.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			// Uses the platform default charset to turn the data into bytes.
			sig.update(purchaseData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
