package com.lanlalix.android.rem.util.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one BillingClient for a fixed list of in-app SKUs and reports results through
 * BillingDatasourceListener. As a LifecycleObserver it refreshes purchases on resume.
 */
@SuppressWarnings("unused")
public class BillingDataSource implements LifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, ProductDetailsResponseListener {

    private static final String TAG = "REM:" + BillingDataSource.class.getSimpleName();

    private static volatile BillingDataSource sInstance;

    private final List<String> inappSKUs;

    private BillingDatasourceListener billingDataSourceListener;

    /**
     * Reconnect delays start at 1 s and double up to the 15 min cap: 1, 2, 4 ... 512 s, then 900
     * s, since 1024 s exceeds the cap.
     */
    private final static long RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L;
    private final static long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L;

    // Minimum time before product details are queried again.
    private final static long SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L;

    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

    /**
     * Starting at minus the requery time makes the first freshness check pass. For example, at
     * elapsedRealtime 1000 ms: 1000 - (-14,400,000) = 14,401,000 ms, which is more than 4 h.
     */
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;

    private final BillingClient billingClient;

    /**
     * Reconnect attempts are posted to the main looper, so they run on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private boolean billingSetupComplete = false;

    private final Map<String, MutableLiveData<SkuState>> skuStateMap = new HashMap<>();

    private final Map<String, MutableLiveData<ProductDetails>> productDetailsLiveDataMap =
            new HashMap<>();

    private List<ProductDetails> productDetailsList = new ArrayList<>();

    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();


    /**
     * Receives the product IDs of a purchase once its acknowledgement succeeds.
     */
    private final SingleMediatorLiveEvent<List<String>> newPurchase =
            new SingleMediatorLiveEvent<>();
    private final SingleMediatorLiveEvent<List<String>> purchaseConsumed =
            new SingleMediatorLiveEvent<>();

    /**
     * Set to true once a billing flow has launched and to false after any purchase update except
     * OK with purchases. resume() skips its refresh while it is true.
     */
    private final MutableLiveData<Boolean> billingFlowInProcess = new MutableLiveData<>();


    public static BillingDataSource getInstance(@NonNull Application application,
                                                @Nullable String[] allInappSKUs,
                                                @NonNull BillingDatasourceListener listener){
        // Every call builds a new instance with its own BillingClient connection and replaces the
        // stored one. The previous instance is not stopped here.
        synchronized (BillingDataSource.class) {
            sInstance = new BillingDataSource(application, allInappSKUs, listener);
            return sInstance;
        }

    }


    /**
     * After this, every listener callback is silently dropped, because each helper checks for
     * null.
     */
    public void removeBillingDatasourceListener(){
        this.billingDataSourceListener = null;
    }

    private BillingDataSource(Application application, @Nullable String[] skuList,
                              BillingDatasourceListener billingDatasourceListener) {

        // A list that holds all our registered SKUs as needed
        if (skuList == null) {
            this.inappSKUs = new ArrayList<>();
        } else {
            // Arrays.asList returns a fixed-size view backed by the caller's array. Later writes
            // to that array show up here, and add or remove would throw.
            this.inappSKUs = Arrays.asList(skuList);
        }

        this.billingDataSourceListener = billingDatasourceListener;

        // The BillingClient is tied to the Application context.
        // Register a listener for purchase updates - which arrive at launch time for
        // already-purchased items
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The outcome arrives in onBillingSetupFinished or onBillingServiceDisconnected.
        billingClient.startConnection(this);

        // This runs in the constructor and calls LiveData.setValue, which must be called on the
        // main thread, so getInstance must be called there too.
        initializeLiveData();
    }

    @Override
    public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);
        // The backoff is reset and setup is marked complete before any query, so resume() can
        // refresh from now on.
        if (response == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready. You can query purchases here.
            // This doesn't mean that your app is set up correctly in the console -- it just
            // means that you have a connection to the Billing service.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
            // Two product queries start. This one feeds onProductDetailsResponse, which updates
            // the per-SKU LiveData and the freshness time. launchQueryDetails fills the list that
            // launchBillingFlow uses and notifies the listener.
            querySkuDetailsAsync();
            refreshPurchasesAsync();

            launchQueryDetails();

        } else {
            // Any non-OK setup result schedules another attempt using the current backoff delay.
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }


    /**
     * Only the first registered SKU is queried, and the result replaces productDetailsList, which
     * is what launchBillingFlow buys from.
     */
    private void launchQueryDetails(){
        // Nothing to query without a registered SKU.
        if (inappSKUs.isEmpty()) {
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(inappSKUs.get(0))
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    if(responseCode == BillingClient.BillingResponseCode.OK){
                        // An empty result is reported as an error and leaves the previous
                        // productDetailsList in place.
                        if (productDetailsList.isEmpty()) {
                            String errorString = "Found null or empty SkuDetails. " +                                        "Check to see if the SKUs you requested are " +                                        "correctly published in the Google Play Console.";
                            Log.e(TAG, "onSkuDetailsResponse: " + errorString);

                            billingDataSourceListenerSendError(errorString);


                        } else {

                            this.productDetailsList = productDetailsList;

                            billingDataSourceListenerOnSkuDetailsResponseSuccess(productDetailsList);

                            }
                    }else{

                        billingDataSourceListenerSendError(responseCode + " "
                                + billingResult.getDebugMessage());
                    }
                });
    }

    @Override
    public void onBillingServiceDisconnected() {
        billingSetupComplete = false;
        // Since no callback will notify the app that the Play Store was disconnected, the next time
        // fetching data or making a purchase is attempted, startConnection will be called again
        // before the request is made. The following is just to ensure an eager reconnect to try to
        // avoid as much latency as possible.
        retryBillingServiceConnectionWithExponentialBackoff();

    }


    /**
     * Retries the billing service connection with exponential backoff, maxing out at the time
     * specified by RECONNECT_TIMER_MAX_TIME_MILLISECONDS.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // The current delay is used for this attempt and the doubled value for the next one. For
        // example, after a 4 s wait the next wait is 8 s, until it stays at 900 s.
        handler.postDelayed(() -> billingClient.startConnection(this), reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Creates a {@link MutableLiveData} for Sku's given a list.
     *
     * @param skuList List of SKUs to fetch
     */
    private void addSkuLiveData(List<String> skuList) {
        for (String sku : skuList) {
            MutableLiveData<SkuState> skuState = new MutableLiveData<SkuState>();
            MutableLiveData<ProductDetails> skuDetailsMutableLiveData =
                    new MutableLiveData<ProductDetails>() {
                        /**
                         * When this LiveData becomes active, requery the product details
                         * if they are no longer fresh.
                         */
                        @Override
                        protected void onActive() {
                            // The timestamp is set before the query is sent, so other LiveData
                            // becoming active within the same window do not send a second query.
                            if ((SystemClock.elapsedRealtime() - skuDetailsResponseTime) > SKU_DETAILS_REQUERY_TIME) {
                                skuDetailsResponseTime = SystemClock.elapsedRealtime();
                                Log.v(TAG, "Skus not fresh, requerying");
                                querySkuDetailsAsync();
                            }
                        }
                    };
            skuStateMap.put(sku, skuState);
            productDetailsLiveDataMap.put(sku, skuDetailsMutableLiveData);
            productDetailsList.add(skuDetailsMutableLiveData.getValue());
        }
    }

    /**
     * Sets up the LiveData objects for the SKUs.
     */
    private void initializeLiveData() {
        addSkuLiveData(inappSKUs);
        billingFlowInProcess.setValue(false);
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                         @NonNull List<ProductDetails> list) {

        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                if (list == null || list.isEmpty()) {
                    Log.e(TAG, "onSkuDetailsResponse: " +
                                    "Found null or empty SkuDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console.");
                } else {
                    for (ProductDetails productDetails : list) {
                        String sku = productDetails.getProductId();
                        MutableLiveData<ProductDetails> productDetailsMutableLiveData =
                                productDetailsLiveDataMap.get(sku);
                        if (productDetailsMutableLiveData != null) {
                            // postValue can be called from any thread; observers get the value on
                            // the main thread.
                            productDetailsMutableLiveData.postValue(productDetails);
                        } else {
                            // Product IDs that were not registered at construction have no
                            // LiveData and are only logged.
                            Log.e(TAG, "Unknown sku: " + sku);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
        }
        // A success starts a new 4 h freshness window. Any failure resets the time so the next
        // onActive queries again right away.
        if (response == BillingClient.BillingResponseCode.OK) {
            skuDetailsResponseTime = SystemClock.elapsedRealtime();
        } else {
            skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        }
    }

    /**
     * Queries the product details of the first registered SKU; the result arrives in
     * onProductDetailsResponse().
     */
    private void querySkuDetailsAsync() {
        // As in launchQueryDetails, only the first registered SKU is requested.
        if (inappSKUs != null && !inappSKUs.isEmpty()) {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(inappSKUs.get(0))
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
        }
    }

    /**
     * Query Google Play Billing for existing purchases.
     *
     * New purchases will be provided to onPurchasesUpdated(). This does not need to be called
     * on every app open, but the purchases returned from this will be the ground-source of truth
     * for the current state of the user's purchases.
     */
    public void refreshPurchasesAsync() {
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            } else {
                // Passing the registered SKUs lets processPurchaseList mark every SKU missing from
                // the results as unpurchased.
                processPurchaseList(list, inappSKUs);
            }
        });
        Log.d(TAG, "Refreshing purchases started.");
    }

    /**
     * Send a purchase event to the BillingManager's internal LiveDatas. This handles both whether
     * the purchase was a new purchase or already part of the BillingClient's internal
     * purchases cache.
     *
     * @param purchase an up-to-date object to set the state for the Sku
     */
    private void setSkuStateFromPurchase(Purchase purchase) {
        // One purchase can cover several products, and each registered one gets the same state.
        for (String purchaseSku : purchase.getProducts()) {
            MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(purchaseSku);
            if (null == skuStateLiveData) {
                Log.e(TAG, "Unknown SKU " + purchaseSku + ". Check to make"
                        + " sure SKU matches SKUS in the Play developer console.");
            } else {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
                        break;
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        skuStateLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        if (purchase.isAcknowledged()) {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                        } else {
                            skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                        }
                        break;
                    default:
                        Log.e(TAG, "Purchase in unknown state: "
                                + purchase.getPurchaseState());
                }
            }
        }
    }

    /**
     * Posts the given state to the LiveData of the given SKU, if that SKU is known.
     *
     * @param sku      the SKU whose state changes
     * @param skuState the new state
     */
    private void setSkuState(String sku, @NonNull SkuState skuState) {
        MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
        if (null == skuStateLiveData) {
            Log.e(TAG, "Unknown SKU " + sku + ". Check to make"
                    + " sure SKU matches SKUS in the Play developer console.");
        } else {
            skuStateLiveData.postValue(skuState);
        }
    }

    /**
     * Take a list of Purchases and:
     * - Verify signatures with a security procedure
     * - Set the state where necessary (SKUs changed state, new SKUs now purchased)
     * - Acknowledge purchases where necessary
     * - Mark the given SKUs that have no purchase as unpurchased
     *
     * @param purchases HALT! The purchases encoded in the object must be up to date.
     */
    private void processPurchaseList(List<Purchase> purchases,
                                     List<String> inappSKUs) {
        // This collects every registered SKU that appears in any purchase, whatever its state, so
        // pending or unverified purchases are not later reset to unpurchased.
        HashSet<String> purchasedSkus = new HashSet<>();
        if (null != purchases) {
            for (final Purchase purchase : purchases) {
                for (final String sku : purchase.getProducts()) {
                    MutableLiveData<SkuState> skuStateLiveData = skuStateMap.get(sku);
                    if (null == skuStateLiveData) {
                        Log.e(TAG, "Unknown SKU " + sku + ". Check to make"
                                + " sure SKU matches SKUS in the Play developer console.");
                        continue;
                    }
                    purchasedSkus.add(sku);
                }
                // Global check to make sure all purchases are signed correctly.
                // This check is best performed on your server.
                int purchaseState = purchase.getPurchaseState();
                // Only completed purchases are signature-checked. A failed check skips the state
                // update, acknowledgement and success callback for that purchase.
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    if (!isSignatureValid(purchase)) {
                        Log.e(TAG, "Invalid signature on purchase. Check to make " +
                                "sure your public key is correct.");
                        billingDataSourceListenerSendError("Invalid signature on purchase. Check to make " +
                                "sure your public key is correct.");

                        continue;
                    }
                    // Only set the purchased state after we've validated the signature.
                    setSkuStateFromPurchase(purchase);
                    // Google Play refunds purchases that are never acknowledged. A successful
                    // acknowledgement posts the acknowledged state and publishes the products on
                    // newPurchase.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                (billingResult) -> {
                                    int responseCode = billingResult.getResponseCode();
                                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                                        // Mark the purchase as acknowledged and publish it
                                        // as a new purchase.
                                        for (String newSku : purchase.getProducts()) {
                                            setSkuState(newSku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                        }
                                        newPurchase.postValue(purchase.getProducts());
                                    }else{

                                        billingDataSourceListenerSendError("Not ok billing result");
                                    }
                                });
                    }

                    // This fires immediately, before acknowledgement finishes, and again on every
                    // refresh for purchases that are already acknowledged.
                    billingDataSourceListenerOnPurchaseSuccess(purchase);

                } else {
                    // Pending, unspecified or unknown state: update the Sku state and report it.
                    setSkuStateFromPurchase(purchase);
                    // Pending and other incomplete purchases update their SKU state and reach the
                    // listener as an error.
                    billingDataSourceListenerSendError("Purchase state not purchase");

                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
            // A null list is reported as an error; every registered SKU is still marked
            // unpurchased below when inappSKUs is given.
            billingDataSourceListenerSendError("Empty purchase list.");
        }
        // Either our purchase list is empty or there is no purchase corresponding to the
        // SKUs from the unconsumedList. This means the user has not purchase one or more of the SKUs
        // Update our LiveDatas with this information.
        // Because all purchases have been processed above,
        // all SKUs can be set as Unpurchased.
        if (inappSKUs != null) {
            // This is skipped when inappSKUs is null, as it is for onPurchasesUpdated. Only a full
            // refresh marks SKUs unpurchased.
            for (String sku : inappSKUs) {
                if (!purchasedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    /**
     * Launch the billing flow for the first known product details. This will launch an external
     * Activity for a result, so it requires an Activity reference.
     *
     * @param activity               an active activity
     * @param sku                    the SKU to purchase, used in the error message
     */
    public void launchBillingFlow(Activity activity, String sku) {

        // Always the first stored details, whatever sku is passed. An empty list goes to the error
        // branch.
        ProductDetails productDetails = productDetailsList.isEmpty() ? null : productDetailsList.get(0);

        if (productDetails != null) {

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

            builder.setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()));

            BillingResult billingResult = billingClient.launchBillingFlow(
                    activity,
                    builder.build());

            int responseCode = billingResult.getResponseCode();
             // OK only means the purchase screen was shown; the purchase result arrives later in
             // onPurchasesUpdated.
             if (responseCode == BillingClient.BillingResponseCode.OK) {

                    // The flow has been launched.
                    billingFlowInProcess.postValue(true);

                    billingDataSourceListenerOnLaunchBillingFlowSuccess(billingResult);

             } else {
                Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());

                billingDataSourceListenerSendError("Billing failed: + " + billingResult.getDebugMessage());

            }
        } else {
            Log.e(TAG, "SkuDetails not found for: " + sku);

            billingDataSourceListenerSendError("SkuDetails not found for: " + sku);

        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult,
                                   @Nullable final List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {

                    // Without a SKU list, only the SKUs in these purchases change state.
                    processPurchaseList(purchases, null);
                    // The billing flow stays marked as in process here.
                    return;
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");

                    billingDataSourceListenerSendError("Null Purchase List Returned from OK response!");

                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");

                billingDataSourceListenerOnUserCanceled();

                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");

                billingDataSourceListenerSendError("The user already owns this item");

                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );

                billingDataSourceListenerSendError("");

                break;
            default:
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: "
                        + billingResult.getDebugMessage());

                billingDataSourceListenerSendError(responseCode + "]: "
                        + billingResult.getDebugMessage());

        }
        // Every path that reaches this point ends the billing flow, so resume() refreshes
        // purchases again.
        billingFlowInProcess.postValue(false);
    }

    /**
     * Ideally your implementation will comprise a secure server, rendering this check
     * unnecessary. @see{@link Security#verifyPurchase(String, String)}
     */
    private boolean isSignatureValid(Purchase purchase) {
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * In order to make purchases more responsive for the user, we query purchases in onResume,
     * unless a billing flow is in process.
     * This way if a user buys or cancels on another device, the changes will be reflected
     * in the app faster.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        Log.d(TAG, "ON_RESUME");
        // A null value counts as no flow in process.
        Boolean inProcess = billingFlowInProcess.getValue();
        if (billingSetupComplete && (inProcess == null || !inProcess)) {
            refreshPurchasesAsync();
        }

    }

    /**
     * Each helper forwards to the listener only while one is set; otherwise the event is lost.
     */
    private void billingDataSourceListenerSendError(String message){
        if(billingDataSourceListener != null){
            billingDataSourceListener.onError(message);
        }
    }

    private void billingDataSourceListenerOnPurchaseSuccess(Purchase purchase){
        if(billingDataSourceListener != null){
            billingDataSourceListener.onPurchaseSuccess(purchase);
        }
    }

    private void billingDataSourceListenerOnUserCanceled(){
        if(billingDataSourceListener != null){
            billingDataSourceListener.onUserCanceled();
        }
    }

    private void billingDataSourceListenerOnLaunchBillingFlowSuccess(BillingResult billingResult){
        if(billingDataSourceListener != null){
            billingDataSourceListener.onLaunchBillingFlowSuccess(billingResult);
        }
    }

    private void billingDataSourceListenerOnSkuDetailsResponseSuccess(List<ProductDetails> productDetailsList){
        if(billingDataSourceListener != null){
            billingDataSourceListener.onSkuDetailsResponseSuccess(productDetailsList);
        }
    }

    /**
     * Per-SKU purchase state posted to the LiveData in skuStateMap.
     */
    private enum SkuState {
        // This Sku is not purchased (this is the initial state)
        SKU_STATE_UNPURCHASED,
        // This Sku is in the process of being purchased
        SKU_STATE_PENDING,
        // This Sku is purchased but not acknowledged.
        SKU_STATE_PURCHASED,
        // This Sku is purchased and acknowledged
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED}
}
