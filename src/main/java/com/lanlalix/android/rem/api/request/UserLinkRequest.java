/*
 * Links or unlinks a third-party provider identity on the current account through
 * identities/create and identities/delete. Both methods wrap the caller's listener, logging
 * success or failure with the provider name before forwarding. A successful unlink also logs out
 * of Facebook and reports null rather than the server response.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;
import android.util.Log;

import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.APIRequestCallback.OnFinishRequestListener;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.okhttp.AbstractAPIRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.social.facebook.FacebookUtils;
import com.squareup.okhttp.FormEncodingBuilder;

public class UserLinkRequest extends AbstractAPIRequest {

    private static final String TAG = UserLinkRequest.class.getSimpleName();

    public UserLinkRequest(Activity activity) {
        super(activity);
    }

    /**
     * Sends the provider name, uid and access token. The token secret is added only when it is
     * non-empty, so the form has three or four fields.
     */
    public void link(final Authorization auth, final OnFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("provider_name", auth.getProvider());
        builder.add("provider_uid", auth.getUID());
        builder.add("provider_token", auth.getAccessToken());
        if (Utils.isNotEmpty(auth.getSecretAccessToken())) {
            builder.add("provider_token_secret", auth.getSecretAccessToken());
        }
        // Built with no parser, so the response object goes to the caller as the callback delivers
        // it.
        post("identities/create", builder, new APIRequestCallback(mActivity)
                .setListener(new APIRequestCallback.OnFinishRequestListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.i(TAG, "Link with provider \"" + auth.getProvider() + "\" successfully");
                        listener.onSuccess(response);
                    }

                    @Override
                    public void onFailure(APIError e) {
                        Log.i(TAG, "Link with provider \"" + auth.getProvider() + "\" failed");
                        listener.onFailure(e);
                    }
        }));
    }

    public void unlink(final Authorization auth, final OnFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        // Only the provider name is sent, which is enough to pick the identity to remove.
        builder.add("provider_name", auth.getProvider());
        post("identities/delete", builder, new APIRequestCallback(mActivity)
                .setListener(new OnFinishRequestListener() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.i(TAG, "Unlink with \"" + auth.getProvider() + "\" successfully");
                        // The Facebook logout runs for every provider on success, before the
                        // caller is told.
                        FacebookUtils.logout();
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onFailure(APIError e) {
                        Log.i(TAG, "Unlink with \"" + auth.getProvider() + "\" failed");
                        // The APIError is passed on untouched after logging.
                        listener.onFailure(e);
                    }
        }));
    }

}
