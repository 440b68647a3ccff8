/*
 * Lets the user unlock the pack by entering a promo code instead of paying. The toolbar's send
 * action checks that the field is not empty, shows a progress dialog and posts the code through
 * BackHomeRequest. On success the stored User is marked as owning the pack, a toast confirms it,
 * and MainActivity opens while this screen closes. On failure a snackbar explains why, and the
 * send path relies on the views that initViews fetches in onCreate.
 */
package com.lanlalix.android.rem.activity.purchase;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.BackHomeRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class PurchaseWithPromoCodeActivity extends CustomAppCompatActivity {

    private static final String TAG = PurchaseWithPromoCodeActivity.class.getName();

    private Activity mActivity;

    /**
     * Anchor for snackbars, and the view passed to Utils.hideSoftKeyboard.
     */
    private CoordinatorLayout mCoordinatorLayout;
    private TextInputLayout mTilPromoCode;
    private EditText mEtPromoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_with_promo_code);
        mActivity = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow is swapped for a clear icon, and the click handler below sends it to
        // onBackPressed, so it closes this screen like the back key.
        toolbar.setNavigationIcon(R.drawable.ic_clear_dark_gray);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseWithPromoCodeActivity.this.onBackPressed();
            }
        });
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.send_text_menu, menu);
        // Returning true lets the inflated send item appear in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tap sound
        SoundManager.getInstance(PurchaseWithPromoCodeActivity.this).playTap();
        // The tap plays before the switch, so any item routed here makes the sound, even one that
        // falls to default.
        switch (item.getItemId()) {
            case R.id.action_send:
                Utils.hideSoftKeyboard(mActivity, mCoordinatorLayout);
                // An empty code never reaches the server; the snackbar explains why, and false
                // reports the item as unhandled.
                if (Utils.isEmpty(mEtPromoCode.getText().toString())) {
                    Snackbar.make(mCoordinatorLayout, R.string.validation_promo_code_empty,
                            Snackbar.LENGTH_SHORT).show();
                    return false;
                } else {
                    // Send request
                    ProgressDialog progressDialog = Utils.createProgressDialog(mActivity,
                            R.string.promo_code_validating);
                    // The progress dialog is kept in a local variable so both callbacks below can
                    // close it.
                    progressDialog.show();
                    new BackHomeRequest(mActivity).purchaseWithPromoCode(
                            mEtPromoCode.getText().toString(),
                            new APIRequestCallback.OnFinishRequestListener<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    FirebaseAnalyticsUtils.sendEvent(
                                            PurchaseWithPromoCodeActivity.this,
                                            "UnlockREMPackWithPromoCode");
                                    User user = PersistenceUtils.getInstance().getUser(mActivity);
                                    user.setPurchasedPack(true);
                                    PersistenceUtils.getInstance().saveUser(mActivity, user);
                                    Toast.makeText(mActivity, R.string.purchase_product_successfully,
                                            Toast.LENGTH_SHORT).show();
                                    // Unlike the billing path, no task-clearing flags are set:
                                    // MainActivity is pushed and only this activity finishes, so
                                    // earlier screens stay in the stack.
                                    Intent intent = new Intent(mActivity, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                    BusProvider.emitPurchase(false);
                                    Utils.closeProgressDialog(progressDialog);
                                }

                                @Override
                                public void onFailure(APIError error) {
                                    String code = error.getCode();
                                    int msg = R.string.error_something_wrong;
                                    // The literal comes first in each equals, so a null code falls
                                    // to the generic message without throwing. For example, code
                                    // "203" shows promo_code_invalid, while "500" or null keeps
                                    // error_something_wrong.
                                    if("202".equals(code) || "203".equals(code) || "201".equals(code)
                                            || "103".equals(code)) {
                                        msg = R.string.promo_code_invalid;
                                    }
                                    Snackbar.make(mCoordinatorLayout, msg, Snackbar.LENGTH_SHORT)
                                            .show();
                                    Log.i(TAG, error.getMessage());
                                    // The dialog is closed on failure too, leaving the user on
                                    // this screen to edit the code and send again.
                                    Utils.closeProgressDialog(progressDialog);
                                }
                            });
                }
                // True marks the send item as handled before the request finishes; the result
                // arrives later in the callbacks.
                return true;
            default:
                return false;
        }
    }

    private void initViews() {
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);
        mTilPromoCode = findViewById(R.id.til_promo_code);
        // The EditText is taken from its TextInputLayout rather than by its own ID; it is the
        // field read when sending.
        mEtPromoCode = mTilPromoCode.getEditText();
    }

}
