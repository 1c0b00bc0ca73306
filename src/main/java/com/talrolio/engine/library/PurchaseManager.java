/*
 * Routes in-app purchase requests from game code to a Google billing helper and relays the results
 * back to native code. The constructor builds a PurchaseManagerGoogle at once. Every forwarding
 * method checks purchaseServiceType_, which stays NONE until the helper's setup succeeds and calls
 * onGoogleSetupComplete. Until then, purchases, queries and price lookups do nothing or return
 * false or an empty string, so start must run first and setup must finish. Results come back
 * through the handle and queryItemListDone methods, which post the matching native callback onto
 * the render thread through runOnRenderThread.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.content.Intent;

public class PurchaseManager {
    private static final String TAG = "purchaseManager";

    public enum PurchaseServiceType {
        PURCHASE_SERVICE_NONE,
        PURCHASE_SERVICE_GOOGLE,
        PURCHASE_SERVICE_AMAZON
    }

    /**
     * Static, so it holds the activity passed to the most recently constructed instance, shared by
     * all instances.
     */
    private static libActivity activity_;
    private PurchaseManager purchaseManager_;
    private Context context_;
    private boolean started_;
    /**
     * Set by purchase, even when the service is not ready, and read by handlePurchaseAndFinish to
     * name the item the result belongs to.
     */
    private String purchasingProductID_ = null;
	/**
	 * Moves from NONE to GOOGLE only in onGoogleSetupComplete, and gates every call into
	 * purchaseManagerGoogle_.
	 */
	PurchaseServiceType purchaseServiceType_;

    private PurchaseManagerGoogle purchaseManagerGoogle_;

    public PurchaseManager(Context context, libActivity activity) {
        activity_ = activity;
        purchaseManager_ = this;
        context_ = context;
        started_ = false;
        purchaseServiceType_ = PurchaseServiceType.PURCHASE_SERVICE_NONE;
        purchaseManagerGoogle_ = new PurchaseManagerGoogle(context, activity_, purchaseManager_);
    }

    public boolean isPurchaseSupported() {
        return true;
    }

    public void onGoogleSetupComplete() {
        purchaseServiceType_ = PurchaseServiceType.PURCHASE_SERVICE_GOOGLE;
    }

    /**
     * Runs at most once per instance, because started_ is set before setup begins, so a second
     * call is ignored even if the first setup failed. String.matches must match the whole name, so
     * only exactly "google" starts setup; any other name leaves the service type NONE.
     */
    public void start(String serviceName, String publicKey) {
        if (!started_) {
            started_ = true;
            if (serviceName.matches("google")) {
                purchaseManagerGoogle_.setup(publicKey);
            }
        }
    }

    public void close() {
        // Disposes the helper only after setup has completed; a started but unfinished setup is
        // left alone here.
        if (started_ && purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            purchaseManagerGoogle_.close();
        }
    }

    /**
     * Returns whether the billing helper handled this result, and false whenever Google setup has
     * not completed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            return purchaseManagerGoogle_.onActivityResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    public void purchase(String itemID) {
        purchasingProductID_ = itemID;

        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            purchaseManagerGoogle_.purchase(itemID);
        }
    }

    public void restoreMissingPurchases() {
        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            purchaseManagerGoogle_.restoreMissingPurchases();
        }
    }

    public void consumeItem(String productID) {
        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            purchaseManagerGoogle_.consumeItem(productID);
        }
    }

	public void unpaused() {
    }

    /**
     * PurchaseManagerGoogle calls this when a purchase flow ends. If a product ID is known, it
     * first queues the item state carrying success. It then always queues the finish callback,
     * passed true in both cases. Both run on the render thread in that order.
     */
    public void handlePurchaseAndFinish(boolean success) {
        if (purchasingProductID_ != null && purchasingProductID_.length() > 0) {
            activity_.runOnRenderThread(
                new Runnable() {
                    public void run() {
                        PurchaseManager.this.nativeHandleItemState(purchasingProductID_, success);
                    }
                });
        }
        activity_.runOnRenderThread(
            new Runnable() {
                public void run() {
                    PurchaseManager.this.nativeFinishedTransaction(true);
                }
            });
    }

    public void handleRestorePurchase(final String productID) {
        if (productID != null && productID.length() > 0) {
            activity_.runOnRenderThread(
                new Runnable() {
                    public void run() {
                        PurchaseManager.this.nativeHandleItemState(productID, true);
                    }
                });
        }
    }

    public void handleRestoreDone(final boolean success) {
        activity_.runOnRenderThread(
            new Runnable() {
                public void run() {
                    PurchaseManager.this.nativeFinishedTransaction(success);
                }
            });
    }

    public void clearItemList() {
        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            purchaseManagerGoogle_.clearItemList();
        }
    }

    public void addItemToList(String productID) {
        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            purchaseManagerGoogle_.addItemToList(productID);
        }
    }

    /**
     * Returns true as soon as the query is sent, not when it succeeds; the outcome arrives later
     * through queryItemListDone.
     */
    public boolean queryItemListDetails() {
        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            purchaseManagerGoogle_.queryItemListDetails();
            return true;
        } else {
            return false;
        }
    }

    public void queryItemListDone(final boolean success) {
        activity_.runOnRenderThread(
            new Runnable() {
                public void run() {
                    PurchaseManager.this.nativeFinishedQueryItemList(success);
                }
            });
    }

    /**
     * Prices come from the inventory stored by the last successful details query, so this returns
     * an empty string until queryItemListDone has reported success.
     */
    public String getItemPrice(String productID) {
        if (purchaseServiceType_ == PurchaseServiceType.PURCHASE_SERVICE_GOOGLE) {
            return purchaseManagerGoogle_.getItemPrice(productID);
        } else {
            return "";
        }
    }

    private native void nativeFinishedTransaction(boolean success); // call back into game code
    private native void nativeHandleItemState(String productID, boolean purchased);
    private native void nativeFinishedQueryItemList(boolean success);
}
