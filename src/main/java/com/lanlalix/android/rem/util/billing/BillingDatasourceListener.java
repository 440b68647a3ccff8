/*
 * Callbacks through which BillingDataSource reports errors, product details, purchase successes,
 * launched billing flows and user cancellations to its one registered listener.
 */
package com.lanlalix.android.rem.util.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingDatasourceListener {

    void onError(String message);

    void onSkuDetailsResponseSuccess(List<ProductDetails> productDetailsList);

    void onPurchaseSuccess(Purchase purchase);

    void onLaunchBillingFlowSuccess(BillingResult billingResult);

    void onUserCanceled();
}
