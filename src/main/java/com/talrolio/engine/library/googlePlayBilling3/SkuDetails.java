/*
 * Reads a store item's JSON once into its product id and price, which the getters return.
 */
package com.talrolio.engine.library.googlePlayBilling3;

import org.json.JSONException;
import org.json.JSONObject;

/** The store's details of an item, read from the details JSON. */
public class SkuDetails {
    private final String sku;
    private final String price;

    /**
     * Throws JSONException on input that is not a JSON object; missing keys read as empty strings.
     */
    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        price = o.optString("price");
    }

    public String getSku() { return sku; }

    public String getPrice() { return price; }
}
