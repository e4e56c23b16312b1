// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> productList;

    public static QueryProductDetailsParams newBuilder() { return new QueryProductDetailsParams(); }

    public QueryProductDetailsParams setProductList(List<Product> list) { productList = list; return this; }

    public QueryProductDetailsParams build() { return this; }

    public static class Product {
        String productId, productType;

        public static Builder newBuilder() { return new Builder(); }

        /**
         * Builder subclasses Product so build() returns itself; the library keeps them separate.
         */
        public static class Builder extends Product {
            public Builder setProductId(String id) { productId = id; return this; }

            public Builder setProductType(String type) { productType = type; return this; }

            public Product build() { return this; }
        }
    }
}
