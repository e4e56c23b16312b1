/*
 * Events the billing proxy reports back to the engine: connection, product details, purchases and
 * consumption.
 */
package com.cyvitix.billinglibrary;

public interface IBillingCallback {
    void OnClientConnected();
    void OnClientDisconnected(int returnCode);
    void OnSkuDetailsResponse(int returnCode);
    void OnPurchaseUpdate(String purchaseJson);
    void OnPurchaseConsume(String purchaseToken);
}
