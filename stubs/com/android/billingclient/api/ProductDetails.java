// Stand-in for Google Play Billing.
package com.android.billingclient.api;

/**
 * Exposes only id and one-time price; the library also gives type, title, subscription offers.
 */
public class ProductDetails {
    final String productId, productType, formattedPrice;
    final long priceAmountMicros;

    ProductDetails(String productId, String productType, String formattedPrice, long priceAmountMicros) {
        this.productId = productId;
        this.productType = productType;
        this.formattedPrice = formattedPrice;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getProductId() { return productId; }

    // only in-app products have a one-time offer
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return productType.equals(BillingClient.ProductType.INAPP) ? new OneTimePurchaseOfferDetails() : null;
    }

    public class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() { return formattedPrice; }

        public long getPriceAmountMicros() { return priceAmountMicros; }
    }
}
