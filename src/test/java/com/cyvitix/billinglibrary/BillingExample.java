/*
 * Runs the whole flow once and prints what the engine would see: a reflection proxy implements
 * every callback by printing the method name and its argument. Payments are never accepted here,
 * so the purchase ends without an update and the printout shows connection, details, prices and
 * consumption-free output only.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

// The start: plays the game engine's part against the billing stand-in.
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    @Test
    public void run() {
        // the store's catalog
        BillingClient.addProduct("coins", "inapp", "$0.99", 990000);
        BillingClient.addProduct("vip", "subs", "$4.99", 4990000);

        IBillingCallback printer = (IBillingCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IBillingCallback.class}, (callbackProxy, method, args) -> {
                    // args is null only for the no-argument OnClientConnected; every other
                    // callback takes exactly one argument.
                    System.out.println(method.getName() + (args == null ? "" : " " + args[0]));
                    // Every callback returns void, so null is the only value needed.
                    return null;
                });
        BillingClientProxy proxy = new BillingClientProxy();
        // setup() moves the activity through its creation lifecycle, which the tests skip.
        proxy.Initialize(Robolectric.buildActivity(Activity.class).setup().get(), printer);
        proxy.StartClientConnection();

        PurchaseData coins = new PurchaseData(), vip = new PurchaseData();
        coins.ProductType = "inapp";
        coins.ProductName = "coins";
        vip.ProductType = "subs";
        vip.ProductName = "vip";
        proxy.GetAvailableProducts(new PurchaseData[] {coins, vip});
        // Prints "$0.99" and 990000 for coins, and null with 0 for vip, which has no one-time
        // offer.
        for (String id : new String[] {"coins", "vip"})
            System.out.println(id + ": " + proxy.GetProductPrice(id) + ", micros: " + proxy.GetGetProductPriceAmountMicros(id));

        proxy.PurchaseProduct("coins"); // unpaid: no OnPurchaseUpdate
        proxy.QueryPurchases();
        proxy.EndClientConnection();
    }
}
