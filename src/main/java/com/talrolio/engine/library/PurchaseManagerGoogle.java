/*
 * Wraps an IabHelper for Google Play in-app billing: setup, purchase, restore, consume and price
 * lookup. Each billing request is posted to the UI thread with runOnUiThread. Its asynchronous
 * answer lands in one of the listener fields, which update googleRecentInventory_ and report back
 * through PurchaseManager. googleRecentInventory_ is the shared cache: purchase, restore and
 * details queries clear it before starting, the listeners refill it, and consumeItem and
 * getItemPrice read it. setup must run first, since the other requests use googleIabHelper_, which
 * it creates.
 */
package com.talrolio.engine.library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talrolio.engine.library.googlePlayBilling3.IabHelper;
import com.talrolio.engine.library.googlePlayBilling3.IabResult;
import com.talrolio.engine.library.googlePlayBilling3.Inventory;
import com.talrolio.engine.library.googlePlayBilling3.Purchase;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManagerGoogle {
    private static final String TAG = "purchaseManagerGoogle";

    private static libActivity activity_;
    private PurchaseManager purchaseManager_;
    private Context context_;
    private String purchasingProductID_ = null;

    /**
     * Sent as the developer payload with each purchase and compared by
     * googleVerifyDeveloperPayload. Changing it makes purchases made with the old value fail
     * verification, so restore skips them.
     */
    static final String GOOGLE_PAYLOAD = "QuellPayload";
    /**
     * Passed to launchPurchaseFlow as the request code of the purchase activity.
     */
    static final int GOOGLE_RC_REQUEST = 1001;

    ArrayList googleItemList_ = null;
    IabHelper googleIabHelper_ = null;
    Inventory googleRecentInventory_ = null;

    /**
     * A failed result or a payload mismatch reports failure without touching the cache. A verified
     * purchase is added to googleRecentInventory_ before success is reported, so consumeItem can
     * find it once the game hears of the purchase.
     */
    IabHelper.OnIabPurchaseFinishedListener googlePurchaseFinishedListener_ = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.i(TAG, "Error purchasing: " + result);
                purchaseManager_.handlePurchaseAndFinish(false);
                return;
            }

            if (!googleVerifyDeveloperPayload(purchase)) {
                Log.i(TAG, "Error purchasing. Authenticity verification failed.");
                purchaseManager_.handlePurchaseAndFinish(false);
                return;
            }

            googleRecentInventory_.addPurchase(purchase);

            purchaseManager_.handlePurchaseAndFinish(true);
        }
    };

    /**
     * Neither outcome reaches PurchaseManager; a failed consume is only logged.
     */
    IabHelper.OnConsumeFinishedListener googleConsumeFinishedListener_ = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                // ignoring consumption
            } else {
                Log.i(TAG, "Error while consuming: " + result);
            }
        }
    };

    /**
     * Reports each verified purchase by SKU through handleRestorePurchase, then calls
     * handleRestoreDone(true) once. Purchases whose payload does not match are skipped without
     * notice, and a failed query sends only handleRestoreDone(false).
     */
    IabHelper.QueryInventoryFinishedListener googleRestoreInventoryListener_ = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Log.i(TAG, "Failed to query inventory: " + result);
                purchaseManager_.handleRestoreDone(false);
                return;
            }

            List<Purchase> purchaseList = inventory.getAllPurchases();
            if (purchaseList != null) {
                for (int i = 0; i < purchaseList.size(); i++) {
                    Purchase purchase = purchaseList.get(i);
                    if (googleVerifyDeveloperPayload(purchase)) {
                        googleRecentInventory_.addPurchase(purchase);
                        purchaseManager_.handleRestorePurchase(purchase.getSku());
                    }
                }
            }
            purchaseManager_.handleRestoreDone(true);
        }
    };

    IabHelper.QueryInventoryFinishedListener googleDetailsInventoryListener_ = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                purchaseManager_.queryItemListDone(false);
            } else {
                // Replaces the cache wholesale with the returned inventory, which holds the SKU
                // details that getItemPrice reads.
                googleRecentInventory_ = inventory;
                purchaseManager_.queryItemListDone(true);
            }
        }
    };

    public PurchaseManagerGoogle(Context context, libActivity activity, PurchaseManager purchaseManager) {
        activity_ = activity;
        purchaseManager_ = purchaseManager;
        context_ = context;
        googleRecentInventory_ = new Inventory();
        googleItemList_ = new ArrayList();
    }

    /**
     * Success is signalled only through onGoogleSetupComplete. On failure nothing reaches
     * PurchaseManager, so its service type stays NONE and later calls there are ignored.
     */
    public void setup(String base64PublicKey) {
        googleIabHelper_ = new IabHelper(context_, base64PublicKey);
        googleIabHelper_.enableDebugLogging(false);
        googleIabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.v(TAG, "Problem setting up Google IAB " + result);
                }
                else {
                    purchaseManager_.onGoogleSetupComplete();
                }
            }
        });
    }

    public void close() {
        if (googleIabHelper_ != null) googleIabHelper_.dispose();
        googleIabHelper_ = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (googleIabHelper_ != null) {
            return googleIabHelper_.handleActivityResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    public void purchase(final String itemID){
        purchasingProductID_ = itemID;

        if (googleIabHelper_ != null) {
            // Cleared so that the cache holds only what the purchase listener adds. Earlier
            // purchases and prices are dropped until the next restore or details query.
            googleRecentInventory_.clear();
            Log.i(TAG, "Requesting purchase of item " + itemID);
            activity_.runOnUiThread(new Runnable() {
                public void run() { googleIabHelper_.launchPurchaseFlow(activity_, itemID, GOOGLE_RC_REQUEST, googlePurchaseFinishedListener_, GOOGLE_PAYLOAD); }});
        }
    }

    public void restoreMissingPurchases() {
        googleRecentInventory_.clear();
        activity_.runOnUiThread(new Runnable() {
            public void run() { googleIabHelper_.queryInventoryAsync(googleRestoreInventoryListener_); }});
    }

    public void consumeItem(String productID) {
        final Purchase purchase = googleRecentInventory_.getPurchase(productID);
        if (purchase != null) {
            activity_.runOnUiThread(new Runnable() {
                public void run() { googleIabHelper_.consumeAsync(purchase, googleConsumeFinishedListener_); }});
        }
    }

    boolean googleVerifyDeveloperPayload(Purchase purchase) {
        return purchase.getDeveloperPayload().equals(GOOGLE_PAYLOAD);
    }

    public void clearItemList() {
        googleItemList_.clear();
    }

    public void addItemToList(String productID) {
        googleItemList_.add(productID);
    }

    public void queryItemListDetails() {
        googleRecentInventory_.clear();
        activity_.runOnUiThread(new Runnable() {
            // Passes true together with googleItemList_, the SKUs gathered through clearItemList
            // and addItemToList, so the listener receives details for exactly those IDs.
            public void run() { googleIabHelper_.queryInventoryAsync(true, googleItemList_, googleDetailsInventoryListener_); }});
    }

    /**
     * Returns an empty string when the cache lacks details for the ID, for example after a
     * purchase or restore has cleared it.
     */
    public String getItemPrice(String productID) {
        if (googleRecentInventory_.hasDetails(productID)) {
            return googleRecentInventory_.getSkuDetails(productID).getPrice();
        } else {
            return "";
        }
    }
}
