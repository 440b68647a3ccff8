/*
 * Runs the in-app purchase of the single product SKU_NAME as soon as the screen opens, with no
 * button to press. onCreate builds a listener and hands it to BillingDataSource. When product
 * details arrive, the listener launches the purchase flow, and a reported purchase has its token
 * posted to the backend through BackHomeRequest. On server success the stored User is marked as
 * owning the pack and MainActivity replaces the task. Errors, cancellation and server failure each
 * end in a dialog whose OK button finishes this activity, and two flags shared between callbacks
 * stop repeated server posts and stacked dialogs.
 */
package com.lanlalix.android.rem.activity.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.BackHomeRequest;
import com.lanlalix.android.rem.dialog.ConfirmDialog;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.billing.BillingDataSource;
import com.lanlalix.android.rem.util.billing.BillingDatasourceListener;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import java.util.List;

public class BillingActivity extends CustomAppCompatActivity {

    private static final String SKU_NAME = "rem_program";
    private static final String TAG = BillingActivity.class.getName();

    // In-app SKUs for billing library:
    static final String[] INAPP_SKUS = new String[]{SKU_NAME};

    private BillingDataSource billingDataSource;
    private BillingDatasourceListener billingDataSourceListener;

    /**
     * Set while a purchase token is being posted; onPurchaseSuccess ignores further purchases
     * until the request returns, so a repeated callback does not post the same purchase twice.
     */
    private boolean isSendingPurchaseToServer = false;
    /**
     * Set while one of this screen's dialogs is open; showToast returns early while it is true, so
     * a second error does not stack another dialog.
     */
    private boolean isShowingDialog = false;

    /**
     * Holds this activity so the anonymous listeners and lambdas can pass it where a Context or
     * Activity is needed.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        // The spinner stays up until a dialog replaces it or an error hides it, since the whole
        // flow runs without user input.
        showLoading();
        mActivity = this;

        // The listener must exist first: setupBillingDatasource passes this field to getInstance,
        // and swapping these two lines would hand it null.
        billingDataSourceListener = setupBillingDatasourceListener();
        billingDataSource = setupBillingDatasource();
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener before the activity is torn down, so later billing callbacks are
        // not delivered to a destroyed screen.
        billingDataSource.removeBillingDatasourceListener();
        super.onDestroy();
    }

    private BillingDataSource setupBillingDatasource() {
        return BillingDataSource
                .getInstance(getApplication(), INAPP_SKUS, billingDataSourceListener);
    }

    private BillingDatasourceListener setupBillingDatasourceListener() {
        return new BillingDatasourceListener() {
            @Override
            public void onSkuDetailsResponseSuccess(List<ProductDetails> skuDetailsList) {
                // Arriving details are only the trigger for the purchase sheet; the list itself is
                // not read, and launchBillingFlow is given just SKU_NAME.
                startFlowBilling();
            }

            @Override
            public void onLaunchBillingFlowSuccess(BillingResult billingResult) {
                // A null result goes to onError, while a non-OK result is only logged; the pack is
                // granted only through onPurchaseSuccess.
                if(billingResult != null) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.e(TAG, "Billing success: + " + billingResult.getDebugMessage());
                    } else
                        Log.e(TAG, "Billing failed: + " + billingResult.getDebugMessage());
                }else{
                    onError("Billing failed");
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e(TAG, "BillingActivity: BillingDatasourceListener: + " + errorMessage);
                // Shows the generic error dialog, whose OK closes this screen; the raw message
                // goes only to the log.
                showToast(getString(R.string.error_something_wrong));
                hideLoading();
            }

            @Override
            public void onPurchaseSuccess(Purchase purchase) {
                Log.e(TAG, "BillingActivity: onPurchaseSuccess");
                // Guards against a second delivery while the first token is still in flight.
                if(!isSendingPurchaseToServer)
                    sendPurchaseToServer(purchase);
            }

            @Override
            public void onUserCanceled() {
                Log.e(TAG, "BillingActivity: onUserCanceled");
                showToast(getString(R.string.error_user_cancel_billing));
                hideLoading();
            }
        };
    }

    private void startFlowBilling(){
        // Uses mActivity because the call comes from inside the listener, where this refers to the
        // anonymous object.
        billingDataSource.launchBillingFlow(mActivity, SKU_NAME);
    }

    private void showToast(String message){
        // Despite its name this shows a modal dialog rather than a toast; only one can be open,
        // and a call made while one is showing is dropped along with its message.
        if(isShowingDialog)
            return;
        isShowingDialog = true;
        hideLoading();
        // The dialog cannot be cancelled, so the only way out is OK, which clears the flag and
        // finishes the activity, returning to the previous screen.
        ConfirmDialog confirmDialog = new ConfirmDialog(mActivity, getString(R.string.app_name),
                message, android.R.string.ok,
                false, (dialog, which) -> {
            isShowingDialog = false;
            BillingActivity.this.finish();
        });
        confirmDialog.show();
    }

    private void showLoading(){
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    //------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------//
    //------------------------------SEND TO SERVER---------------------------------//
    //------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------//
    //------------------------------------------------------------------------------//

    private void sendPurchaseToServer(Purchase purchase) {
        // Raised before the request so any purchase callback arriving meanwhile is ignored; both
        // outcomes below reset it.
        isSendingPurchaseToServer = true;
        new BackHomeRequest(mActivity).purchase(purchase.getPurchaseToken(),
                new APIRequestCallback.OnFinishRequestListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        isSendingPurchaseToServer = false;
                        Log.d(TAG, "Purchase sent to server SUCCESSFULLY!");
                        FirebaseAnalyticsUtils.sendEvent(mActivity, "BuyREMPack");
                        // Ownership is recorded locally as well as on the server, by saving the
                        // stored User again with the pack flag set.
                        User user = PersistenceUtils.getInstance().getUser(mActivity);
                        user.setPurchasedPack(true);
                        PersistenceUtils.getInstance().saveUser(mActivity, user);
                        // No dialog is shown if the activity is already closing; the local save
                        // above and the bus event below still happen either way.
                        if(!mActivity.isFinishing()) {
                            // Set so that a late showToast call does not open a second dialog over
                            // this one.
                            isShowingDialog = true;
                            hideLoading();
                            ConfirmDialog confirmDialog = new ConfirmDialog(mActivity,
                            R.string.app_name, R.string.purchase_product_successfully,
                            false, (dialog, which) -> {
                                        isShowingDialog = false;
                                        Intent mainIntent = new Intent(mActivity, MainActivity.class);
                                        // NEW_TASK together with CLEAR_TASK empties the task, so
                                        // back from MainActivity cannot return to this screen or
                                        // the screens beneath it.
                                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        BillingActivity.this.startActivity(mainIntent);
                                        BillingActivity.this.finish();
                                    });
                            confirmDialog.show();
                        }
                        // Emitted whether or not the dialog was shown.
                        BusProvider.emitPurchase(false);
                    }

                    @Override
                    public void onFailure(APIError error) {
                        isSendingPurchaseToServer = false;
                        Log.d(TAG, "Purchase NOT sent to server: " + error.getMessage());
                        // Same finishing check as on success; on failure nothing is saved locally,
                        // and the OK button simply closes this screen.
                        if(!mActivity.isFinishing()) {
                            hideLoading();
                            isShowingDialog = true;
                            ConfirmDialog confirmDialog = new ConfirmDialog(mActivity,
                            R.string.purchase_error_dialog_title,
                            R.string.purchase_error_dialog_content,
                            false, (dialog, which) -> {
                                        isShowingDialog = false;
                                        BillingActivity.this.finish();
                                    });
                            confirmDialog.show();
                        }
                    }
                });
    }

}
