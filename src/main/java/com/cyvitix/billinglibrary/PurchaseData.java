package com.cyvitix.billinglibrary;

// A product the engine asks for.
public class PurchaseData {
    /**
     * "inapp" or "subs" in the tests, as in BillingClient.ProductType.
     */
    public String ProductType;
    public String ProductName;
}
