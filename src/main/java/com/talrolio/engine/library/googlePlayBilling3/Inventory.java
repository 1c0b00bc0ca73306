/*
 * Both maps are keyed by sku, so adding an item whose sku is already present replaces the earlier
 * entry. IabHelper fills an inventory on its query thread before posting it to the listener.
 */
package com.talrolio.engine.library.googlePlayBilling3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The owned purchases and item details that an inventory query found. */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();
    private final Map<String, Purchase> purchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return skuMap.get(sku); }

    public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }

    public boolean hasDetails(String sku) { return skuMap.containsKey(sku); }

    /**
     * Returns a copy; changing the list leaves the map as it is.
     */
    public List<Purchase> getAllPurchases() { return new ArrayList<>(purchaseMap.values()); }

    List<String> getAllOwnedSkus() { return new ArrayList<>(purchaseMap.keySet()); }

    public void addPurchase(Purchase purchase) { purchaseMap.put(purchase.getSku(), purchase); }

    void addSkuDetails(SkuDetails details) { skuMap.put(details.getSku(), details); }

    public void clear() {
        skuMap.clear();
        purchaseMap.clear();
    }
}
