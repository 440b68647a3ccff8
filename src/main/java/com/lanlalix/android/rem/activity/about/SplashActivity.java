package com.lanlalix.android.rem.activity.about;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.request.UserLoginRequest;
import com.lanlalix.android.rem.util.ModelUtils;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.social.SocialLoginListener;

/**
 * Entry screen. After the connectivity checks it waits SPLASH_DISPLAY_LENGTH ms, then logs in
 * again with the stored API key or seeds REM data and opens login.
 */
public class SplashActivity extends CustomAppCompatActivity {

    private final int SPLASH_DISPLAY_LENGTH = 1000;

    private final Handler mHandler = new Handler();
    private final Runnable mCheckUser = new Runnable() {
        @Override
        public void run() {
            checkUser();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Without Play Services or a connection the warning is shown, and nothing launches until
        // the refresh button is pressed.
        if (Utils.checkPlayServices(SplashActivity.this) && Utils.checkInternetConnection(SplashActivity.this)) {
            /* Check the user after a short delay */
            launchApp();
        } else {
            final TextView tvWarning = (TextView) findViewById(R.id.tv_warning);
            tvWarning.setText(getString(R.string.error_no_internet_connection, Utils.getAppName(this)));
            tvWarning.setVisibility(View.VISIBLE);
        }

        final View btReconnect = findViewById(R.id.bt_refresh);
        btReconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press moves the pending check on, so repeated presses run one check.
                launchApp();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A screen left before the delay ends checks nothing
        mHandler.removeCallbacks(mCheckUser);
        super.onDestroy();
    }

    private void launchApp() {
        // The Handler binds to the looper of the calling thread, here the main thread, so
        // checkUser runs on the UI thread 1000 ms later.
        mHandler.removeCallbacks(mCheckUser);
        mHandler.postDelayed(mCheckUser, SPLASH_DISPLAY_LENGTH);
    }

    private void checkUser() {
        // check if user's device has Play Services and internet connection
        if (Utils.checkPlayServices(this) && Utils.checkInternetConnection(this)) {
            // check if the user is logged in
            if (PersistenceUtils.getInstance().isUserLoggedIn(this)) {
                // log in again with the stored api key
                new UserLoginRequest(this).loginWithApiKey(new SocialLoginListener(this));
            } else {

                // save the initial REM data if none is stored yet
                final REM rem = PersistenceUtils.getInstance().getREM(this);

                // Seeds data only when none is stored, so existing data is never overwritten.
                if(rem == null) {
                    PersistenceUtils.getInstance().saveREM(this, ModelUtils.createInitialData());
                }

                // user is not logged in show login screen
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } else {
            // The checks are repeated because the connection may have changed during the delay; on
            // failure only the refresh button is shown.
            findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
        }
    }
}
