/*
 * Robolectric tests drive BillingClientProxy against the store state held statically in
 * BillingClient, recording every callback as one string in calls so each test can assert the exact
 * order of events. setUp resets that store, lists two products and initialises the proxy, so each
 * test starts with nothing connected, loaded or owned. connectAndLoad must run before any
 * purchase, because the proxy can only sell products it has loaded. After it, calls holds exactly
 * "connected" and "details 0", so the first purchase JSON always sits at index 2.
 */
package com.cyvitix.billinglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientProxyTest {
    private final List<String> calls = new ArrayList<>();
    private final BillingClientProxy proxy = new BillingClientProxy();
    private final PurchaseData coins = new PurchaseData(), vip = new PurchaseData();

    @Before
    public void setUp() {
        // The store fields are static and outlive a test; without this reset the catalog doubles
        // and earlier purchases would show up in QueryPurchases.
        BillingClient.reset();
        BillingClient.addProduct("coins", "inapp", "$0.99", 990000);
        BillingClient.addProduct("vip", "subs", "$4.99", 4990000);
        coins.ProductType = "inapp";
        coins.ProductName = "coins";
        vip.ProductType = "subs";
        vip.ProductName = "vip";
        proxy.Initialize(Robolectric.buildActivity(Activity.class).get(), new IBillingCallback() {
            public void OnClientConnected() { calls.add("connected"); }
            public void OnClientDisconnected(int returnCode) { calls.add("disconnected " + returnCode); }
            public void OnSkuDetailsResponse(int returnCode) { calls.add("details " + returnCode); }
            public void OnPurchaseUpdate(String purchaseJson) { calls.add(purchaseJson); }
            public void OnPurchaseConsume(String purchaseToken) { calls.add("consumed " + purchaseToken); }
        });
    }

    private void connectAndLoad() {
        proxy.StartClientConnection();
        proxy.GetAvailableProducts(new PurchaseData[] {coins, vip});
    }

    /**
     * Works only when the last callback is a purchase JSON; anything else makes JSONObject throw.
     */
    private String buy(String id) throws Exception {
        BillingClient.setPaymentsAccepted(true);
        proxy.PurchaseProduct(id);
        return new JSONObject(calls.get(calls.size() - 1)).getString("purchaseToken");
    }

    @Test
    public void connectsAndEnds() {
        // Order traced: before connecting no event; connected then empty list gives "details 0";
        // after EndClientConnection the store answers -1, SERVICE_DISCONNECTED.
        proxy.GetAvailableProducts(new PurchaseData[0]); // not connected: nothing happens
        proxy.StartClientConnection();
        proxy.GetAvailableProducts(new PurchaseData[0]); // nothing to ask: OK at once
        proxy.EndClientConnection();
        proxy.GetAvailableProducts(new PurchaseData[] {coins});
        assertEquals(List.of("connected", "details 0", "details -1"), calls);
    }

    @Test
    public void loadsProductsAndReadsPrices() {
        connectAndLoad();
        assertEquals(List.of("connected", "details 0"), calls);
        assertEquals("$0.99", proxy.GetProductPrice("coins"));
        // 990000 micros is 0.99 in whole currency units, matching "$0.99".
        assertEquals(990000, proxy.GetGetProductPriceAmountMicros("coins"));
        for (String id : new String[] {"missing", "vip"}) { // not sold; a subscription has no one-time offer
            assertNull(proxy.GetProductPrice(id));
            assertEquals(0, proxy.GetGetProductPriceAmountMicros(id));
        }
    }

    @Test
    public void buysAndRestores() throws Exception {
        connectAndLoad();
        buy("coins");
        buy("vip");
        // Index 2 is the coins purchase and index 3 the vip one.
        assertEquals("vip", new JSONObject(calls.get(3)).getString("productId"));
        proxy.QueryPurchases(); // in-app, then subscriptions
        // The query reports each owned purchase again through OnPurchaseUpdate, in-app before
        // subscriptions, so the tail repeats entries 2 and 3 exactly.
        assertEquals(calls.subList(2, 4), calls.subList(4, calls.size()));
    }

    @Test
    public void consumesOwnedTokensOnly() throws Exception {
        connectAndLoad();
        String token = buy("coins");
        proxy.ConsumePurchase(token);
        // The first consume removes the token and reports it; the second finds nothing owned and
        // the proxy reports nothing, so only one entry follows the purchase at index 2.
        proxy.ConsumePurchase(token);
        assertEquals(List.of("consumed " + token), calls.subList(3, calls.size()));
    }

    @Test
    public void unloadedOrUnpaidPurchaseGivesNoUpdate() {
        connectAndLoad();
        BillingClient.setPaymentsAccepted(true);
        // An unloaded id never reaches the store, and a refused payment comes back as
        // USER_CANCELED with no purchases, so neither adds to the two setup events.
        proxy.PurchaseProduct("missing");
        BillingClient.setPaymentsAccepted(false);
        proxy.PurchaseProduct("coins");
        assertEquals(2, calls.size());
    }
}
