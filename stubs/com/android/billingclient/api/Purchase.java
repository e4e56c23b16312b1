// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.Map;

public class Purchase {
    final ProductDetails product;
    final String purchaseToken;

    Purchase(ProductDetails product, String purchaseToken) {
        this.product = product;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Holds just productId and purchaseToken, fewer than the library's JSON.
     */
    public String getOriginalJson() {
        return new JSONObject(Map.of("productId", product.productId, "purchaseToken", purchaseToken)).toString();
    }
}
