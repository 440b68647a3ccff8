/*
 * Routes the user after a social login attempt reported by the API layer. On success the user is
 * persisted first, then the task stack is cleared and either the introduction video (first login
 * on this device) or the main screen opens. On failure the registration screen opens with the
 * error text from APIHelper. When no account matches, the plain login screen opens if no provider
 * authorization came back; otherwise the registration screen opens, prefilled with the provider's
 * identity, tokens and profile data.
 */
package com.lanlalix.android.rem.util.social;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanlalix.android.rem.activity.about.IntroductionVideoActivity;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.activity.login.LoginRegisterActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

/**
 * Social login listener
 */

public class SocialLoginListener implements APIRequestCallback.OnLoginFinishRequestListener {

    private Activity mActivity;

    public SocialLoginListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onSuccess(User user) {
        saveUser(user);

        Intent intent;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The first login on this device (no "first_time" stored yet) opens the intro video and
        // stores false, so later logins lead to the main screen.
        if(sharedPreferences.getBoolean("first_time", true)){
            intent = new Intent(mActivity, IntroductionVideoActivity.class);
            // The analytics event fires only on this first-login branch, never on later logins.
            FirebaseAnalyticsUtils.sendEvent(mActivity, "LoginWithIdentity");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("first_time", false);
            editor.apply();
        }else{
            intent = new Intent(mActivity, MainActivity.class);
        }
        // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back cannot return to the
        // login screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
    }

    @Override
    public void onFailure(APIError error) {
        // No flags are set here, so the current activity stays on the back stack beneath the
        // registration screen.
        Intent intent = new Intent(mActivity, LoginRegisterActivity.class);
        intent.putExtra("errors", APIHelper.getError(mActivity, error));
        mActivity.startActivity(intent);
    }

    @Override
    public void onUserNotFound(Authorization authorization) {
        // A null authorization leaves nothing to prefill, so the flow restarts at the login screen
        // with a cleared stack.
        if (authorization == null) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mActivity.startActivity(intent);
            mActivity.finish();
        } else {
            Intent intent = new Intent(mActivity, LoginRegisterActivity.class);
            // Each provider field travels as a separate string extra; the secret token can be
            // empty, as the Facebook path below always passes an empty string.
            intent.putExtra("provider", authorization.getProvider());
            intent.putExtra("provider_id", authorization.getUID());
            intent.putExtra("provider_access_token", authorization.getAccessToken());
            intent.putExtra("provider_secret_token", authorization.getSecretAccessToken());
            intent.putExtra("provider_name", authorization.getUsername());
            intent.putExtra("provider_email", authorization.getEmail());
            intent.putExtra("provider_avatar_url", authorization.getAvatarURL());
            mActivity.startActivity(intent);
        }
    }

    @Override
    public void saveUser(User user) {
        PersistenceUtils.getInstance().saveUser(mActivity, user);
    }
}
