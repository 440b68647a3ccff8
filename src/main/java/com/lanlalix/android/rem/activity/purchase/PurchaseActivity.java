/*
 * Entry screen for unlocking the pack, offering two routes. A button opens BillingActivity, which
 * starts the store purchase at once, and a promo-code link opens PurchaseWithPromoCodeActivity.
 * Both play the tap sound first, and this screen stays in the back stack beneath whichever one it
 * starts.
 */
package com.lanlalix.android.rem.activity.purchase;

import android.content.Intent;
import android.os.Bundle;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class PurchaseActivity extends CustomAppCompatActivity {

    private static final String ANALYTICS_NAME = "BuyRemPack";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        findViewById(R.id.bt_purchase_results).setOnClickListener(v -> {
            // Tap sound
            SoundManager.getInstance(PurchaseActivity.this).playTap();
            // Goto purchase
            Intent intent = new Intent(PurchaseActivity.this, BillingActivity.class);
            startActivity(intent);
        });
        findViewById(R.id.tv_purchase_results_promo_code).setOnClickListener(v -> {
            // Tap sound
            SoundManager.getInstance(PurchaseActivity.this).playTap();
            Intent i = new Intent(PurchaseActivity.this, PurchaseWithPromoCodeActivity.class);
            startActivity(i);
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Reported on every resume, including returns from either purchase screen, so each visit
        // is recorded.
        FirebaseAnalyticsUtils.setCurrentScreen(PurchaseActivity.this, ANALYTICS_NAME);
    }

}
