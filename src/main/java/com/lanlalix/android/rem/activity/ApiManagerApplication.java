package com.lanlalix.android.rem.activity;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.lanlalix.android.rem.api.APIHelper;

/**
 * Sets the global API configuration and initializes the Facebook SDK.
 */
public class ApiManagerApplication extends Application {

    /**
     * Runs once per process before any activity starts, so the API settings and the Facebook SDK
     * are ready when the first screen opens.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // if the parameters for the API calls are not set
        if (APIHelper.SERVER_HTTPS_URL == null || APIHelper.API_URL == null) {
            // set the parameters for the API calls
            APIHelper.setGlobalConfiguration(this.getApplicationContext());
        }
        // init Facebook SDK
        FacebookSdk.sdkInitialize(this.getApplicationContext());
    }
}
