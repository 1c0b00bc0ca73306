package com.talrolio.engine.library;

import static com.talrolio.engine.library.RunningEngine.awaitLine;
import static com.talrolio.engine.library.RunningEngine.lines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// Purchases through libActivity's static calls, against the billing service stand-in.
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    // An RSA public key whose private key was thrown away: no signature here can verify.
    static final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDphaem+siPBEIe0pJMKsTmFkDt7MP+hVkvEpf22xeTyaWjNO41ltT6"
            + "HOyVdL/ejKq3qn+tk1RdtK6cIhgHm/QxImf082k16V9ItRLISDsfUqHcEfA50pc9d5GzgCSNorSSWpG1hNL0pAwbfLE5KabMPCD+2bIbFUQz2VCFoPW1XQIDAQAB";

    /**
     * JUnit makes a new test instance for each test method, so purchases and details put here
     * never carry over into another test.
     */
    final BillingServiceStandIn store = new BillingServiceStandIn();

    // The host's part: the store app serving the billing intent, then the engine started and set up.
    void startWithStore(boolean served) {
        if (served) {
            // The action and package must be the ones the engine binds with, or Robolectric hands
            // over nothing. With served false nothing is registered, so the bind finds no service
            // and billing setup fails.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                    new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        }
        RunningEngine.start();
        libActivity.purchaseStart("google", KEY);
        // Idling runs what the bind posted to the main looper, so setup has already succeeded or
        // failed before the test makes its own calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setupSucceedsAgainstTheStore() {
        startWithStore(true);
        // True here shows that setup reached the store; in the unserved test the same call gives
        // false.
        assertTrue(libActivity.purchaseQueryItemListDetails());
        awaitLine("nativeFinishedQueryItemList(true)");
    }

    @Test
    public void setupFailsWhenNothingServesTheIntent() {
        startWithStore(false);
        assertFalse(libActivity.purchaseQueryItemListDetails());
        // The setup failure shows only in the log under the purchaseManagerGoogle tag, so the test
        // scans those messages for its prefix.
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("purchaseManagerGoogle"))
            reported |= item.msg.startsWith("Problem setting up Google IAB");
        assertTrue(reported);
        // A purchase after a failed setup must not reach the engine at all, so no
        // nativeFinishedTransaction line may appear, not even a failed one.
        libActivity.purchaseItem("gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lines().toString().contains("nativeFinishedTransaction"));
    }

    @Test
    public void buyingIsRefusedAndTheTransactionFinishes() {
        startWithStore(true);
        libActivity.purchaseItem("gold");
        awaitLine("nativeHandleItemState(gold, false)");
        awaitLine("nativeFinishedTransaction(true)");
    }

    @Test
    public void restoringFindsNothing() {
        startWithStore(true);
        libActivity.purchaseRestoreMissingPurchases();
        awaitLine("nativeFinishedTransaction(true)");
        // The store owns nothing, so the restore finishes without a single item state.
        assertFalse(lines().toString().contains("nativeHandleItemState"));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotRestored() {
        // The payload matches GOOGLE_PAYLOAD, so only the signature can stop the restore, and no
        // signature verifies against KEY.
        store.addOwnedPurchase("{\"productId\":\"gold\",\"purchaseToken\":\"t1\",\"developerPayload\":\"" + PurchaseManagerGoogle.GOOGLE_PAYLOAD + "\"}",
                "c2lnbmF0dXJlIHRoYXQgd2FzIG5ldmVyIG1hZGUgd2l0aCB0aGUga2V5");
        startWithStore(true);
        libActivity.purchaseRestoreMissingPurchases();
        awaitLine("nativeFinishedTransaction(true)");
        assertFalse(lines().toString().contains("nativeHandleItemState(gold, true)"));
    }

    @Test
    public void queryingTheItemListGivesThePriceFromTheStore() {
        store.putSkuDetails("gold", "{\"productId\":\"gold\",\"type\":\"inapp\",\"price\":\"€1.99\"}");
        startWithStore(true);
        // The list is cleared first so that only gold and silver are queried.
        libActivity.purchaseClearItemList();
        libActivity.purchaseAddItemToList("gold");
        libActivity.purchaseAddItemToList("silver");
        assertTrue(libActivity.purchaseQueryItemListDetails());
        awaitLine("nativeFinishedQueryItemList(true)");
        assertEquals("€1.99", libActivity.purchaseGetItemPrice("gold"));
        // Silver has no details in the store, so its price comes back as an empty string rather
        // than null.
        assertEquals("", libActivity.purchaseGetItemPrice("silver"));
    }
}
