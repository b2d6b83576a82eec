/*
 * Singleton that connects Google Play in-app billing, through IabHelper, to native code. The
 * constructor reads the license key resource and starts setup asynchronously. A product request
 * made before setup succeeds is held and replayed once setup finishes. Queries and purchase
 * launches run on the UI thread. Outcomes return through the listener fields to static native
 * callbacks, and purchase results arrive via handleActivityResult under RC_REQUEST.
 */
package com.belmevik.android.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class InAppPurchase {
	private static final String TAG = "IAP";
	/**
	 * Request code passed to launchPurchaseFlow; handleActivityResult ignores every other code.
	 */
	static final int RC_REQUEST = 9991;
	/**
	 * Becomes true only after setup succeeds, and gates requestProduct.
	 */
	private boolean mBillingSupported = false;
	private static InAppPurchase mSingleton;
	/**
	 * Only one pending request is kept, so a second call before setup replaces the first.
	 */
	private String mQueuedProductRequest = null;
	private IabHelper mHelper;

	/**
	 * Needs the Cocos2dxActivity context already set. If the string resource is missing,
	 * getIdentifier returns 0 and getString throws Resources.NotFoundException.
	 */
	private InAppPurchase() {
		// Call on cocos2dx activity context to make sure that activity has been set.
		Context context = Cocos2dxActivity.getContext();

		final Resources resources = context.getResources();
		final int resourceId = resources.getIdentifier("GOOGLE_PLAY_LICENSE_KEY", "string", context.getPackageName());
		mHelper = new IabHelper(context, context.getString(resourceId));

		setupIabHelper();
	}

	/**
	 * Returning false lets the caller offer the result to other handlers.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_REQUEST) {
			return false;
		}

		return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public static InAppPurchase getInstance() {
		if (mSingleton == null) {
			mSingleton = new InAppPurchase();
		}
		return mSingleton;
	}

	private void setupIabHelper() {
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// After a failed setup billing stays unsupported, so later requests keep being
				// queued.
				if (!result.isSuccess()) {
					InAppPurchase.didFailIabSetup();
					return;
				}

				mBillingSupported = true;

				// Run the request that arrived before setup was done
				if(mQueuedProductRequest != null) {
					// The replay sees mBillingSupported as true, so it goes straight to a query.
					requestProduct(mQueuedProductRequest);
					mQueuedProductRequest = null;
				}
				Log.d(TAG, "Setup successful");
			}
		});
	}

	public void requestProduct(String productIdentifiers) {
		/*
	     * Product identifiers are simple strings without quotes, separated with a comma ","
	     */
		if(productIdentifiers == null || productIdentifiers.length() == 0) {
			Log.d(TAG, "productIdentifiers can't be null");
			return;
		}

		if(!mBillingSupported) {
			mQueuedProductRequest = productIdentifiers;
			return;
		}

		// The list is split on commas with no trimming: "a,b" gives ["a","b"], while "a, b" gives
		// ["a"," b"].
		final List<String> skus = Arrays.asList(productIdentifiers.split(","));
		Log.d(TAG, "Requesting product");
		Activity activity = (Activity)Cocos2dxActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
			}});
	}

	/**
	 * A query failure reuses the native setup-failure callback. On success, each SkuDetails' raw
	 * JSON is sent in list order.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				InAppPurchase.didFailIabSetup();
				return;
			}

			List<SkuDetails> listOfSkuDetails = inventory.getAllSkuDetails();
			String[] productDetailsRawJSONArray = new String[listOfSkuDetails.size()];
			for(int ii=0; ii<productDetailsRawJSONArray.length; ii++) {
				productDetailsRawJSONArray[ii] = listOfSkuDetails.get(ii).getJson();
			}

			InAppPurchase.didReceiveResponse(productDetailsRawJSONArray);
		}
	};

	public void purchaseProduct(final String productIdentifier) {
		// A fresh random long, in decimal, is passed as the last argument of launchPurchaseFlow.
		final String requestId = Long.toString(new SecureRandom().nextLong());

		Activity activity = (Activity)Cocos2dxActivity.getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mHelper.launchPurchaseFlow((Activity)Cocos2dxActivity.getContext(), productIdentifier, RC_REQUEST,
						mPurchaseFinishedListener, requestId);
			}});
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// A failure passes only the response code. A success passes the purchase's original
			// JSON and signature unchanged.
			if (result.isFailure()) {
				InAppPurchase.onPurchaseFailure(result.getResponse());
				return;
			}

			purchase.getItemType().equals("subs");

			InAppPurchase.onPurchaseSuccess(purchase.getOriginalJson(), purchase.getSignature());
			Log.d(TAG, "Purchase successful.");
		}
	};

	/**
	 * Synchronous consume. An IabException is logged and returns false; other exceptions
	 * propagate.
	 */
	public boolean consumeProduct(String productIdentifier) {
		try {
			mHelper.consume(productIdentifier);
		}
		catch(IabException ae) {
			Log.e(TAG, "unable to consume", ae);
			return false;
		}
		return true;
	}

	/**
	 * Asynchronous consume; its listener only logs the outcome.
	 */
	public void consumeProduct(Purchase purchase)
	{
		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, final IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Synchronous query without SKU details. Each owned purchase is reported through
	 * onPurchaseSuccess, the same as a new purchase, and any exception is logged and swallowed.
	 */
	public void loadOwnedPurchases() {
		try {
			Inventory inventory = mHelper.queryInventory(false, null, null);
			if (inventory != null) {
				List<Purchase> listOfPurchases = inventory.getAllPurchases();
				for(Purchase purchase : listOfPurchases) {
					InAppPurchase.onPurchaseSuccess(purchase.getOriginalJson(), purchase.getSignature());
				}
			}
		}catch(Exception e) {
			Log.e(TAG, "error during loadOwnedPurchases", e);
		}
	}

	/**
	 * Native callbacks that carry billing results to native code.
	 */
	private static native void didReceiveResponse(String[] productDetailsRawJSONArray);
	private static native void didFailIabSetup();
	private static native void onPurchaseSuccess(String originalJSON, String signature);
	private static native void onPurchaseFailure(int result);
}
