/*
 * Stand-in for Google Play's in-app billing service (the store app's side of
 * IInAppBillingService, API version 3), as a device with no paid account would answer:
 * in-app billing ("inapp", v3) is supported, nothing is owned, a buy intent is refused, and an
 * item has details only when a caller has put them here (putSkuDetails). A caller may also add
 * an owned purchase with its data and signature (addOwnedPurchase).
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    static final int OK = 0, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5, ITEM_NOT_OWNED = 8;

    private final Map<String, String> details = new LinkedHashMap<>();
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSignatures = new ArrayList<>();

    public synchronized void putSkuDetails(String sku, String detailsJson) {
        details.put(sku, detailsJson);
    }

    public synchronized void addOwnedPurchase(String purchaseData, String signature) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    private static boolean inappV3(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type);
    }

    private static Bundle answer(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at version 3 or later is supported here, and "subs" also gets
        // BILLING_UNAVAILABLE, whereas Play answers OK for subscriptions where they are supported.
        return inappV3(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!inappV3(apiVersion, type) || skus == null) return answer(DEVELOPER_ERROR);
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skus) if (details.containsKey(sku)) list.add(details.get(sku));
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return answer(BILLING_UNAVAILABLE); // no account that can pay
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Every purchase comes back in one bundle and continuationToken is ignored, whereas Play
        // may split a long list and return INAPP_CONTINUATION_TOKEN for the next page.
        if (!inappV3(apiVersion, type)) return answer(BILLING_UNAVAILABLE);
        ArrayList<String> skus = new ArrayList<>();
        for (String data : ownedData) skus.add(field(data, "productId"));
        Bundle bundle = answer(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < ownedData.size(); i++) {
            if (field(ownedData.get(i), "purchaseToken").equals(purchaseToken)) {
                ownedData.remove(i);
                ownedSignatures.remove(i);
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    private static String field(String json, String name) {
        try {
            return new JSONObject(json).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }
}
