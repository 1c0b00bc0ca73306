/*
 * Reads the purchase JSON once, in the constructor, into three final strings that the getters
 * return unchanged.
 */
package com.talrolio.engine.library.googlePlayBilling3;

import org.json.JSONException;
import org.json.JSONObject;

/** An in-app purchase, read from the purchase data JSON that Google Play signs. */
public class Purchase {
    private final String sku;
    private final String token;
    private final String developerPayload;

    /**
     * Input that is not a JSON object throws JSONException; a missing key reads as an empty string
     * through optString, never null.
     */
    public Purchase(String purchaseData) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        developerPayload = o.optString("developerPayload");
    }

    public String getSku() { return sku; }

    public String getToken() { return token; }

    public String getDeveloperPayload() { return developerPayload; }
}
