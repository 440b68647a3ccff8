package com.lanlalix.android.rem.activity.about;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

/**
 * Lists the licences of the libraries the app ships, one LicenseView each, all set in the layout.
 */
public class LicensesActivity extends CustomAppCompatActivity {

    private static final String ANALYTICS_NAME = "Licenses";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.licenses_title);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        // The up arrow returns to the drawer screen that opened this one.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(LicensesActivity.this).playTap();
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }
}
