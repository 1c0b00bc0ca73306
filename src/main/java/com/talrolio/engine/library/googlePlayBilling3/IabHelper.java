/*
 * startSetup() binds the service; its connection callback asks isBillingSupported and stores the
 * service only on OK. Every other call reads that field and answers IABHELPER_NOT_SET_UP while it
 * is null. A purchase is two steps: launchPurchaseFlow() records the request code and listener and
 * starts the buy intent, then handleActivityResult() matches the code, clears both, and verifies
 * and parses the returned purchase. Inventory queries and consumes each run on a new thread with
 * the service read at call time, then post their answer to uiHandler, which drops it once
 * dispose() has run.
 */
package com.talrolio.engine.library.googlePlayBilling3;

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
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Client of Google Play's in-app billing service (API version 3, item type "inapp"): binds the
 * service, launches the purchase flow, queries owned items and item details, consumes. Every
 * purchase is checked against the app's public key (Security) before it is handed on.
 * Listeners are answered on the UI thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_NOT_SET_UP = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;
    /**
     * Keys of the Bundles the service returns, and of the one sent to getSkuDetails.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    static final int SKU_DETAILS_BATCH = 20; // the most items the service takes per getSkuDetails

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }

    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    private final Context context;
    private final String publicKey;
    /**
     * Worker threads post their answers here, so those listeners run on the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because worker threads and connection callbacks touch it. It is null before setup
     * succeeds, after a disconnect and after dispose().
     */
    private volatile IInAppBillingService service;
    /**
     * Read by posted answers and by a late connection callback, both of which do nothing once it
     * is set.
     */
    private volatile boolean disposed;
    private ServiceConnection serviceConn;
    private boolean debug;
    /**
     * Holds -1 while no purchase is waiting for its activity result.
     */
    private int requestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) { debug = enable; }

    /** Binds Google Play's billing service and checks that in-app billing v3 is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // dispose() came before the connection, so the listener is never answered.
                if (disposed) return;
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                // asInterface gives null for a null binder.
                if (s == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = s.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                        // A failed check leaves service null, so the helper stays unusable.
                        if (response == BILLING_RESPONSE_RESULT_OK) service = s;
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "Error checking for billing v3 support.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug("Setup finished: " + result);
                // Runs on the main thread, where connection callbacks arrive. After a disconnect
                // the system may reconnect and run this callback, and so the listener, again.
                if (listener != null) listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until a reconnection, calls report IABHELPER_NOT_SET_UP.
                service = null;
            }
        };
        // Recent Android releases reject implicit intents for bindService, so the package is set.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound;
        try {
            // A SecurityException, thrown when binding is not allowed, counts as unavailable.
            bound = context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Cleared so dispose() does not unbind a connection that never bound. In this case the
            // listener is answered on the caller's thread.
            serviceConn = null;
            if (listener != null) listener.onIabSetupFinished(new IabResult(
                    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; no listener is answered after this. */
    public void dispose() {
        // Set first, so answers already posted to uiHandler see it and are dropped.
        disposed = true;
        service = null;
        // A later matching activity result is then taken without any answer.
        purchaseListener = null;
        if (serviceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection it does not know;
                // that is logged and ignored.
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Billing service was not bound: " + e);
            }
            serviceConn = null;
        }
    }

    /** Asks the service for a buy intent and starts it; the answer comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Read once into a local, since the volatile field may turn null midway.
        IInAppBillingService s = service;
        IabResult failure;
        if (s == null) {
            failure = new IabResult(IABHELPER_NOT_SET_UP, "Billing not set up; cannot buy " + sku);
        } else try {
            Bundle buy = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = responseCode(buy);
            // responseCode() gives IABHELPER_BAD_RESPONSE for a null bundle, and the pending
            // intent is read only from a bundle that exists.
            PendingIntent pending = buy == null ? null : buy.getParcelable(RESPONSE_BUY_INTENT);
            if (response != BILLING_RESPONSE_RESULT_OK || pending == null) {
                // Uses the service's own code when it refused, and IABHELPER_BAD_RESPONSE when it
                // said OK but sent no intent.
                failure = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Unable to buy item " + sku);
            } else {
                // Recorded before the intent starts so its result can be matched. One purchase is
                // tracked at a time; a second launch replaces the first's code and listener.
                this.requestCode = requestCode;
                purchaseListener = listener;
                // Passes an empty fill-in intent with no flags; the purchase data comes back in
                // the activity result's extras.
                act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent for " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        logDebug("Purchase flow failed: " + failure);
        // Failures are answered right away on the caller's thread, not through uiHandler.
        if (listener != null) listener.onIabPurchaseFinished(failure, null);
    }

    /** Handles the result of the buy intent: false for other request codes. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller route the result elsewhere.
        if (requestCode != this.requestCode) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        // Both are cleared before the listener runs, so the listener may start another purchase
        // from its callback without that being undone.
        this.requestCode = -1;
        // After dispose() the result is still consumed, but nobody is answered.
        if (listener == null) return true;
        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // Null extras give IABHELPER_BAD_RESPONSE; a missing RESPONSE_CODE counts as OK.
            int response = responseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                // The signature is checked on the raw JSON text before it is parsed; purchase
                // stays null on any failure.
                result = checkedPurchase(purchaseData, signature);
                if (result == null) {
                    try {
                        purchase = new Purchase(purchaseData);
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The flow finished but the service reported an error, so its code is passed on.
                result = new IabResult(response, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** Off the UI thread: the owned items and, when asked, the details of moreSkus and the owned ones. */
    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Copied so later changes to the caller's list cannot reach the worker thread; null means
        // no extra items.
        final List<String> skus = moreSkus == null ? new ArrayList<String>() : new ArrayList<>(moreSkus);
        // Read on the calling thread, so a dispose() after this call still lets the query run,
        // though its answer is dropped.
        final IInAppBillingService s = service;
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result;
            try {
                result = s == null ? new IabResult(IABHELPER_NOT_SET_UP, "Billing not set up.") : queryPurchases(s, inv);
                // Item details are asked for only after the owned items loaded, and they cover
                // those items and moreSkus.
                if (result.isSuccess() && querySkuDetails) result = querySkuDetails(s, inv, skus);
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
            final IabResult answer = result;
            // The inventory goes to the listener even on failure, holding whatever was added
            // before the error.
            uiHandler.post(() -> {
                if (!disposed && listener != null) listener.onQueryInventoryFinished(answer, inv);
            });
        }, "IabHelper-inventory").start();
    }

    /** Off the UI thread: consumes the purchase by its token. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService s = service;
        new Thread(() -> {
            IabResult result;
            String token = purchase.getToken();
            if (s == null) {
                result = new IabResult(IABHELPER_NOT_SET_UP, "Billing not set up.");
            } else if (TextUtils.isEmpty(token)) {
                result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token for sku " + purchase.getSku());
            } else try {
                int response = s.consumePurchase(API_VERSION, context.getPackageName(), token);
                result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
            }
            final IabResult answer = result;
            uiHandler.post(() -> {
                if (!disposed && listener != null) listener.onConsumeFinished(purchase, answer);
            });
        }, "IabHelper-consume").start();
    }

    private IabResult queryPurchases(IInAppBillingService s, Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            // The first page is asked for with a null token, and each page's continuation token
            // asks for the next until none comes back.
            Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = responseCode(owned);
            // An error page ends the query; purchases from earlier pages stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
            ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are paired by index, so the two lists must be the same length.
            if (!owned.containsKey(RESPONSE_INAPP_ITEM_LIST) || dataList == null || signatures == null
                    || signatures.size() != dataList.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                // An item that fails verification is skipped and logged, and the query goes on. A
                // parse error instead throws and fails the whole query.
                IabResult bad = checkedPurchase(dataList.get(i), signatures.get(i));
                // Keyed by sku, so a repeated sku keeps the last purchase.
                if (bad == null) inv.addPurchase(new Purchase(dataList.get(i)));
                else Log.w(TAG, "Owned item left out: " + bad);
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(IInAppBillingService s, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // The set drops duplicates but keeps order: owned a, b plus more b, c gives a, b, c.
        Set<String> all = new LinkedHashSet<>(inv.getAllOwnedSkus());
        all.addAll(moreSkus);
        List<String> skus = new ArrayList<>(all);
        // Example: 45 items go in three calls, items 0-19, 20-39 and 40-44. With no items, no call
        // is made and the result is success.
        for (int i = 0; i < skus.size(); i += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // subList is a view; putStringArrayList takes an ArrayList, so a fresh one is built.
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus.subList(i, Math.min(skus.size(), i + SKU_DETAILS_BATCH))));
            Bundle details = s.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = responseCode(details);
            ArrayList<String> list = details == null ? null : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // One failed batch ends the query; details from earlier batches stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK || list == null) {
                return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error querying item details.");
            }
            for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Item details refresh successful.");
    }

    /** Null when the purchase data and its signature are present and verify against the public key. */
    private IabResult checkedPurchase(String purchaseData, String signature) {
        if (purchaseData == null || signature == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Null purchase data or data signature.");
        }
        if (!Security.verifyPurchase(publicKey, purchaseData, signature)) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchaseData);
        }
        return null;
    }

    /** The RESPONSE_CODE of a bundle; a missing one counts as OK (as the service leaves it out). */
    private static int responseCode(Bundle bundle) {
        if (bundle == null) return IABHELPER_BAD_RESPONSE;
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Integer) return (Integer) code;
        // A Long code is narrowed to int; any other type counts as IABHELPER_BAD_RESPONSE.
        if (code instanceof Long) return (int) ((Long) code).longValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String msg) {
        // Logs only after enableDebugLogging(true).
        if (debug) Log.d(TAG, msg);
    }
}
