/*
 * Drives in-app billing for the products map it inherits: loading prices, restoring and recording
 * purchases, launching purchases and acknowledging them. Billing calls go through
 * runWhenConnected, which runs the task at once when the connected flag is set and otherwise opens
 * a connection and runs the task after setup succeeds. Loaded SKU details set skuLoaded, and that
 * starts the purchase query once initialized is also true. Each verified purchase marks its new
 * products bought, saves them and notifies the listener, then queues an acknowledgement that is
 * retried after failed responses. createBillingClient must run first, because every path uses
 * billingClient.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.List;

class BillingStore extends BillingManager {

	private BillingClient		billingClient;
	/**
	 * Set only by the connection listener: true after a successful setup, false after a disconnect
	 * or a failed setup.
	 */
	private boolean				connected = false;

	protected BillingStore() {
		super();
	}

	/**
	 * Pending purchases and ones already acknowledged are left alone; only a completed,
	 * unacknowledged purchase is sent.
	 */
	private void queueAcknowledge(Purchase purchase) {
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
			runWhenConnected(new QueueAcknowledgeTask(this, purchase));
		}
	}

	/**
	 * Without a connection, each call starts a new one. The action runs only after setup succeeds;
	 * on a failed setup it is dropped and every product gets a failure report instead.
	 */
	private void runWhenConnected(Runnable action) {
		if (connected) {
			if (action != null) {
				action.run();
			}
		} else {
			connectBilling(action);
		}
	}

	private void verifyAndProcessPurchase(Purchase purchase) {
		if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), "YOUR_BASE64_PUBLIC_KEY")) {
			// This purchase is bad.
			Log.d("Store", "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
			return;
		}
		Log.d("Store", "Got a verified purchase: " + purchase);
		// A purchase with no SKUs is logged and dropped without an acknowledgement; a purchase
		// with several SKUs has each one handled.
		int count = purchase.getSkus().size();
		if (count != 1) {
			Log.d("Store", "Got purchase with " + count + "SKUs. " + purchase);
		}
		if (count < 1) {
			return;
		}

		for (String sku : purchase.getSkus()) {
			// Unknown SKUs and products already marked bought are skipped, so a repeated query
			// sends no second event. Example: SKUs A (already owned) and B (new) mark and report
			// only B, and the acknowledgement is still queued afterwards.
			Product product = findProduct(sku);
			if (product != null) {
				if (!product.isPurchased()) {
					product.markPurchased();
					saveProduct(product);

					purchaseListener.onPurchased(sku, sku);
					AnalyticsTracker.getInstance().sendEvent("InappBought");
				}
			}
		}
		queueAcknowledge(purchase);
	}

	void checkAcknowledgement(Purchase purchase) {
		queueAcknowledge(purchase);
	}

	void onAcknowledgeResponse(Purchase purchase, BillingResult billingResult) {
		int resultCode = billingResult.getResponseCode();
		Log.d("Store", "onAcknowledgePurchaseResponse: result - " + resultCode);

		if (resultCode != BillingClient.BillingResponseCode.OK) {
			// A failed acknowledgement is rechecked 10 s later (RETRY_DELAY) on the main thread.
			// Retries repeat with no limit until the result is OK.
			new Handler(Looper.getMainLooper()).postDelayed(new RetryAcknowledgeTask(this, purchase), RETRY_DELAY);
		}
	}

	/**
	 * QueueAcknowledgeTask calls this through runWhenConnected, so a connection is open. The
	 * listener carries the purchase back to onAcknowledgeResponse.
	 */
	void sendAcknowledgement(Purchase purchase) {
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgeResponseListener(this, purchase));
	}

	@Override
	void launchPurchaseFlow(SkuProduct product) {
		runWhenConnected(new PurchaseFlowTask(this, product));
	}

	/**
	 * Uses the details stored by onSkuDetailsResult, so the product's details must already be
	 * loaded. The current activity hosts the billing screen. The outcome arrives later through the
	 * client's purchases-updated listener, not through this return value.
	 */
	void startPurchaseFlow(SkuProduct product) {
		Log.d("Store", "Launching in-app purchase flow.");
		BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(product.getSkuDetails()).build();
		Activity activity = EarthApplication.getCurrentActivity();
		BillingResult responseCode = billingClient.launchBillingFlow(activity, purchaseParams);
		Log.d("Store", "launchBillingFlow response = " + responseCode.getResponseCode());
	}

	@Override
	void queryWhenReady() {
		// Runs the purchase query only once both flags are set; onSkuDetailsResult calls this
		// right after setting skuLoaded.
		if (initialized && skuLoaded) {
			runWhenConnected(new QueryPurchasesRunnable(this));
		}
	}

	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int resultCode = billingResult.getResponseCode();
		Log.d("Store", "onPurchasesUpdated: " + resultCode + ", " + purchases);

		// Any other code, including a user cancel, or a null list counts as a failure for every
		// product, not just the one being bought. ITEM_ALREADY_OWNED is handled like OK, so the
		// owned purchase still gets recorded.
		if (((resultCode != BillingClient.BillingResponseCode.OK) && (resultCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) || purchases == null) {
			Log.w("Store", "onPurchasesUpdated() got unknown resultCode: " + resultCode);
			for (String productId : products.keySet()) {
				reportFailure(products.get(productId));
			}
		} else {
			for (Purchase purchase : purchases) {
				verifyAndProcessPurchase(purchase);
			}
		}
	}


	private void connectBilling(Runnable action) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingServiceDisconnected() {
				Log.d("Store", "onBillingServiceDisconnected");
				// Only clears the flag; the next runWhenConnected call reconnects.
				connected = false;
			}

			@Override
			public void onBillingSetupFinished(BillingResult setupResult) {
				if (setupResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					connected = true;
					if (action != null) {
						action.run();
					}
				} else {
					connected = false;
					// The answer ("billing unavailable" where there is no store) reaches every product.
					for (Product product : products.values()) {
						reportFailure(product);
					}
				}
			}
		});
	}

	@Override
	protected void createBillingClient() {
		// With pending purchases enabled, purchases can arrive in a pending state, and
		// queueAcknowledge acknowledges only PURCHASED ones. Update results go to
		// PurchasesUpdateListener along with this store.
		billingClient = BillingClient.newBuilder(EarthApplication.getAppContext())
				.setListener(new PurchasesUpdateListener(this))
				.enablePendingPurchases()
				.build();
	}

	void onPurchaseQueryResult(BillingResult billingResult, List<Purchase> purchases) {
		int resultCode = billingResult.getResponseCode();
		// Other codes are ignored without failure reports, unlike in onPurchasesUpdated.
		if ((resultCode == BillingClient.BillingResponseCode.OK) || (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)) {
			for (Purchase purchase : purchases) {
				verifyAndProcessPurchase(purchase);
			}
		}
	}

	void queryInappPurchases() {
		// Asks for owned in-app purchases; InappQueryListener hands the answer to
		// onPurchaseQueryResult.
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new InappQueryListener(this));
	}

	@Override
	void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	void onSkuDetailsResult(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		int responseCode = billingResult.getResponseCode();
		// A null list returns before skuLoaded is set, so the purchase query is not started from
		// here.
		if (skuDetailsList == null) {
			Log.d("Store", "onSkuDetailsResponse: " + responseCode + ", skuDetailsList == null");
			return;
		}
		Log.d("Store", "onSkuDetailsResponse: " + responseCode + ", " + skuDetailsList);
		for (SkuDetails skuDetails : skuDetailsList) {
			// The cast assumes every product found is a SkuProduct; details for SKUs that are not
			// in the product list are dropped.
			SkuProduct product = (SkuProduct)findProduct(skuDetails.getSku());
			if (product != null) {
				product.setSkuDetails(skuDetails);
			}
		}
		// Set even for an empty list, which still lets queryWhenReady go ahead.
		skuLoaded = true;
		// Open add-on pages show the prices that came.
		notifyAllStatesChanged();
		queryWhenReady();
	}

	void fetchSkuDetails() {
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		// Requests details for every id in skuIds as in-app products; the callback forwards them
		// to onSkuDetailsResult.
		params.setSkusList(skuIds)
				.setType(BillingClient.SkuType.INAPP);

		billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> { onSkuDetailsResult(billingResult, skuDetailsList);});
	}

	@Override
	protected void refreshProducts() {
		// The timestamp is taken before connecting, so it marks when the refresh was requested,
		// not when the prices arrived.
		lastUpdate = System.currentTimeMillis();
		runWhenConnected(new ProductLoadTask(this));
	}

	/**
	 * A product carrying the billing library's SKU details, which startPurchaseFlow needs to build
	 * its request.
	 */
	static class SkuProduct extends Product {

		private SkuDetails	skuDetails;

		SkuDetails getSkuDetails() {
			return (skuDetails);
		}

		void setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			// Null details keep the earlier price and title.
			if (skuDetails != null) {
				// Price is the store's formatted price string, and the description is the SKU
				// title.
				setPrice(skuDetails.getPrice());
				setDescription(skuDetails.getTitle());
			}
		}
	}
}
