// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1, OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;
    }

    public static class ProductType {
        public static final String INAPP = "inapp", SUBS = "subs";
    }

    // the Play Store's side
    private static final List<ProductDetails> catalog = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean paymentsAccepted;

    public static void addProduct(String productId, String productType, String formattedPrice, long priceAmountMicros) {
        catalog.add(new ProductDetails(productId, productType, formattedPrice, priceAmountMicros));
    }

    public static void setPaymentsAccepted(boolean accepted) { paymentsAccepted = accepted; }

    public static void reset() { catalog.clear(); owned.clear(); paymentsAccepted = false; }

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean connected;

    // the client, like each params class, is its own builder
    public static BillingClient newBuilder(Context context) { return new BillingClient(); }

    public BillingClient setListener(PurchasesUpdatedListener listener) { purchasesUpdatedListener = listener; return this; }

    /**
     * Does nothing here; the real builder turns on support for pending purchases.
     */
    public BillingClient enablePendingPurchases() { return this; }

    public BillingClient build() { return this; }

    // SERVICE_DISCONNECTED before startConnection and after endConnection
    private BillingResult result(int code) {
        return new BillingResult(connected ? code : SERVICE_DISCONNECTED);
    }

    /**
     * Reports setup before returning, whereas the real client reports it asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(result(OK));
    }

    public void endConnection() { connected = false; }

    /**
     * Answers before returning, unlike the real asynchronous query.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(result(OK), catalog.stream().filter(details -> connected && params.productList.stream()
                .anyMatch(product -> details.productId.equals(product.productId) && details.productType.equals(product.productType))).toList());
    }

    /**
     * Decides the purchase at once from paymentsAccepted and calls the listener inside this call,
     * where the real client shows a purchase screen and reports later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (connected) {
            List<Purchase> bought = null;
            if (paymentsAccepted) {
                bought = params.productDetailsParamsList.stream().map(item -> new Purchase(item.productDetails, UUID.randomUUID().toString())).toList();
                owned.addAll(bought);
            }
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(bought == null ? USER_CANCELED : OK), bought);
        }
        return result(OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(OK),
                owned.stream().filter(purchase -> connected && purchase.product.productType.equals(params.productType)).toList());
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean removed = connected && owned.removeIf(purchase -> purchase.purchaseToken.equals(params.purchaseToken));
        listener.onConsumeResponse(result(removed ? OK : ITEM_NOT_OWNED), params.purchaseToken);
    }
}
