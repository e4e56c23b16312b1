/*
 * Wraps the Google Play Billing client behind a small call-style API and reports results back
 * through one IBillingCallback. Initialize must run first, since it builds the client and stores
 * the callback and activity; StartClientConnection then connects, and the state listener sets the
 * ready flag that GetAvailableProducts, the price getters, PurchaseProduct and ConsumePurchase
 * check before doing anything. A product query fills a map keyed by product id, which the price
 * and purchase methods read later. Purchases from both the update listener and QueryPurchases are
 * forwarded as their original JSON.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingClientProxy {
    private BillingClient billingClient; // google play billing client

    /**
     * May be null; each use below null-checks it, so calls still work without a receiver but
     * report nothing.
     */
    private IBillingCallback currentBillingCallback;
    /**
     * Host activity for launchBillingFlow; it is the same activity the client was built with.
     */
    private Activity currentActivity;

    /**
     * Filled only by successful product-detail responses, adding or replacing entries by id and
     * never removing any, so prices and purchases work only for ids returned by an earlier query.
     */
    private Map<String, ProductDetails> productDetailsMap = new ArrayMap<>();

    /**
     * Written only by the state listener: false until setup reports OK, and false again after a
     * disconnect.
     */
    private boolean billingClientReady = false;

    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {

        @Override
        public void onBillingServiceDisconnected() {
            // Public calls that check the flag become no-ops until StartClientConnection is called
            // again and setup succeeds; nothing here reconnects.
            billingClientReady = false;
            if( currentBillingCallback != null )
                currentBillingCallback.OnClientDisconnected(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult ) {
            int returnCode = billingResult.getResponseCode();

            // Any non-OK setup code leaves the client not ready and is passed on to
            // OnClientDisconnected rather than OnClientConnected.
            billingClientReady = returnCode == BillingClient.BillingResponseCode.OK ;

            if( currentBillingCallback != null )
            {
                if( billingClientReady )
                    currentBillingCallback.OnClientConnected();
                else
                    currentBillingCallback.OnClientDisconnected(returnCode);
            }
        }
    };

    private final ProductDetailsResponseListener productDetailsResponseListener = (@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList ) -> {
        // The map changes only on OK, but the callback gets the code either way, so the caller can
        // tell a failed query apart.
        int returnCode = billingResult.getResponseCode();

        // convert the list to map with productId as key
        if( returnCode == BillingClient.BillingResponseCode.OK )
            for( ProductDetails details : productDetailsList)
                productDetailsMap.put( details.getProductId(), details);

        if( currentBillingCallback != null )
            currentBillingCallback.OnSkuDetailsResponse(returnCode);

    };

    private final PurchasesUpdatedListener purchasesUpdatedListener = (@NonNull BillingResult billingResult, List<Purchase> purchasesList) -> {
        // A null list or a non-OK code ends the call with no callback, so the receiver hears only
        // of successful updates.
        if( purchasesList == null )
            return;

        if( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK )
        {
            for( Purchase purchase : purchasesList )
            {
                ValidatePurchase(purchase);
            }
        }
    };

    /**
     * Same handling as live updates, so restored purchases reach the receiver through the same
     * OnPurchaseUpdate path.
     */
    private final PurchasesResponseListener purchasesResponseListener = (@NonNull BillingResult billingResult, @NonNull List<Purchase> purchasesList) -> {
        if( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK )
        {
            for( Purchase purchase : purchasesList )
            {
                ValidatePurchase(purchase);
            }
        }
    };

    /**
     * Only a successful consume is reported; a failed one produces no callback.
     */
    private final ConsumeResponseListener consumeResponseListener = (@NonNull BillingResult billingResult, @NonNull String purchaseToken) -> {
        if( billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK )
        {
            if( currentBillingCallback != null )
            {
                currentBillingCallback.OnPurchaseConsume(purchaseToken);
            }
        }
    };

    public void Initialize( Activity activity, IBillingCallback billingCallback )
    {
        currentBillingCallback = billingCallback;
        currentActivity = activity;

        // The billing library requires pending purchases to be enabled before build(); the
        // purchases listener registered here receives the results of every billing flow.
        billingClient = BillingClient.newBuilder(activity)
                             .setListener(purchasesUpdatedListener)
                             .enablePendingPurchases()
                             .build();
    }

    public void StartClientConnection()
    {
        // Connection completes asynchronously on billingClientStateListener, so calls made before
        // OnClientConnected still see the client as not ready.
        billingClient.startConnection(billingClientStateListener);
    }

    public void EndClientConnection()
    {
        billingClient.endConnection();
    }

    public void GetAvailableProducts( PurchaseData[] productDatas )
    {
        if( !billingClientReady ) {
            return;
        }

        // An empty request is answered at once with OK and returns, but only when a callback
        // exists.
        if( productDatas.length == 0 )
        {
            // nothing to do
            if( currentBillingCallback != null )
            {
                currentBillingCallback.OnSkuDetailsResponse(BillingClient.BillingResponseCode.OK);
                return;
            }
        }

        List<QueryProductDetailsParams.Product> queryProductDetailsParams = new ArrayList<>();
        // One query entry per item; ProductName is sent as the product id, and the same string
        // later keys productDetailsMap.
        for( int i=0; i< productDatas.length; i++ )
        {
            PurchaseData data = productDatas[i];

            QueryProductDetailsParams.Product.Builder queryBuilder =
                    QueryProductDetailsParams.Product.newBuilder();
            queryBuilder.setProductType( data.ProductType );
            queryBuilder.setProductId( data.ProductName );
            queryProductDetailsParams.add( queryBuilder.build() );
        }
        QueryProductDetailsParams params = QueryProductDetailsParams
                            .newBuilder()
                            .setProductList( queryProductDetailsParams )
                            .build();

        billingClient.queryProductDetailsAsync( params , productDetailsResponseListener );
    }

    public void QueryPurchases()
    {
        // A params object holds one product type, so in-app and subscription purchases need
        // separate queries, and OnPurchaseUpdate may fire from two batches; this method does not
        // check the ready flag.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesResponseListener );
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), purchasesResponseListener );
    }

    /**
     * Returns the store-formatted one-time price; null when not ready, the id was never loaded, or
     * the product has no one-time offer, as with subscriptions.
     */
    public String GetProductPrice( String productName )
    {
        if( !billingClientReady ) {
            return null;
        }
        ProductDetails product = productDetailsMap.get(productName);
        if( product != null) {
            ProductDetails.OneTimePurchaseOfferDetails productPrice = product.getOneTimePurchaseOfferDetails();
            if (productPrice != null) {
                return productPrice.getFormattedPrice();
            }
            else {
                Log.e("Billing", "One time purchase offer missing for product " + productName);
            }
        }
        else {
            Log.e("Billing", "Missing product with id " + productName);
        }
        return null;
    }

    /**
     * Price in micros, so 1,990,000 means 1.99 in the product currency; every miss returns 0,
     * which looks the same as a zero price.
     */
    public long GetGetProductPriceAmountMicros( String productName )
    {
        if( !billingClientReady ) {
            return 0L;
        }
        ProductDetails product = productDetailsMap.get(productName);
        if( product != null) {
            ProductDetails.OneTimePurchaseOfferDetails productPrice = product.getOneTimePurchaseOfferDetails();
            if (productPrice != null) {
                return productPrice.getPriceAmountMicros();

            }
            else {
                Log.e("Billing", "One time purchase offer missing for product " + productName);
            }
        }
        else {
            Log.e("Billing", "Missing product with id " + productName);
        }
        return 0;
    }

    /**
     * The product must already be in productDetailsMap; the outcome of the flow arrives later
     * through purchasesUpdatedListener, not from this call.
     */
    public void PurchaseProduct( String productName )
    {
        if( !billingClientReady ) {
            return;
        }
        ProductDetails product = productDetailsMap.get(productName);

        if( product != null )
        {
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(product)
                            .build());


            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();


            billingClient.launchBillingFlow(currentActivity, billingFlowParams);

        }
        else
        {
            Log.e("Billing", "Missing product with id " + productName);
        }
    }

    /**
     * Success is reported through OnPurchaseConsume with the same token, letting the caller match
     * it to the purchase.
     */
    public void ConsumePurchase( String purchaseToken )
    {
        if( !billingClientReady ) {
            return;
        }
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    /**
     * Passes the purchase JSON unchanged; no purchase state or signature is examined here, so the
     * receiver must read the state itself.
     */
    private void ValidatePurchase( Purchase purchase )
    {
        if( currentBillingCallback != null)
        {
            currentBillingCallback.OnPurchaseUpdate(purchase.getOriginalJson() );
        }
    }

}
