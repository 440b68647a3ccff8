/*
 * Logs a user in by email and password, by API key, or by a provider identity; each posts a form
 * to its own users path and parses with the shared UserParser. Every call wraps the caller's
 * listener in a SavingUserListener. That wrapper passes the parsed user to saveUser before
 * onSuccess, and turns not-found or unauthorized errors into onUserNotFound.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;

import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.APIRequestCallback.OnLoginFinishRequestListener;
import com.lanlalix.android.rem.api.APIRequestCallback.OnSaveUserFinishRequestListener;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.okhttp.AbstractAPIRequest;
import com.lanlalix.android.rem.api.parser.UserParser;
import com.lanlalix.android.rem.util.Utils;
import com.squareup.okhttp.FormEncodingBuilder;

public class UserLoginRequest extends AbstractAPIRequest {

    /**
     * One parser instance is shared by the three login calls made on this object.
     */
    private UserParser mUserParser;

    public UserLoginRequest(Activity activity) {
        super(activity);
        mUserParser = new UserParser();
    }

    public void login(final String email, final String password, final OnLoginFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("email", email);
        builder.add("password", password);
        post("users/login", builder, new APIRequestCallback<UserParser>(mActivity)
                .setParser(mUserParser)
                .setListener(new SavingUserListener(listener)));
    }

    public void loginWithApiKey(final OnLoginFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // The form has no fields of its own.
        post("users/login_with_api_key", builder, new APIRequestCallback<UserParser>(mActivity)
                .setParser(mUserParser)
                .setListener(new SavingUserListener(listener)));
    }

    public void loginWithProvider(final Authorization auth, final OnLoginFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("provider_name", auth.getProvider());
        builder.add("provider_uid", auth.getUID());
        builder.add("provider_token", auth.getAccessToken());
        // The secret token field is added only when it is non-empty, as in the link requests.
        if (Utils.isNotEmpty(auth.getSecretAccessToken())) {
            builder.add("provider_token_secret", auth.getSecretAccessToken());
        }
        post("users/login_with_identity", builder, new APIRequestCallback<UserParser>(mActivity)
                .setParser(mUserParser)
                .setListener(new SavingUserListener(auth, listener)));
    }

    /* Listeners */

    private class SavingUserListener implements OnSaveUserFinishRequestListener {

        /**
         * Null when the one-argument constructor is used, so email and API-key logins report
         * onUserNotFound(null).
         */
        private Authorization mAuth;
        private OnLoginFinishRequestListener mListener;

        public SavingUserListener(OnLoginFinishRequestListener listener) {
            mListener = listener;
        }

        public SavingUserListener(Authorization auth, OnLoginFinishRequestListener listener) {
            mAuth = auth;
            mListener = listener;
        }

        @Override
        public void onSuccess(User user) {
            // Saving runs first, so the caller's saveUser receives the user before onSuccess
            // fires.
            saveUser(user);
            mListener.onSuccess(user);
        }

        @Override
        public void onFailure(APIError e) {
            // Entity-not-found and unauthorized answers are reported as an unknown account, so
            // onFailure does not run for them. Any other error goes to onFailure.
            if (APIHelper.isEntityNotFound(e) || APIHelper.isUnauthorized(e)) {
                mListener.onUserNotFound(mAuth);
            } else {
                mListener.onFailure(e);
            }
        }

        @Override
        public void saveUser(User user) {
            mListener.saveUser(user);
        }

    }

}
