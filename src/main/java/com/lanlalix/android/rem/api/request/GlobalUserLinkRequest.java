/*
 * Abstract request that links or unlinks a third-party provider identity on the current account.
 * link posts the provider name, uid, token and an optional token secret, while unlink posts only
 * the provider name. Both wrap the caller's listener so the outcome is logged before it is passed
 * on. A successful unlink also calls FacebookUtils.logout before reporting null.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;
import android.util.Log;

import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.APIRequestCallback.OnFinishRequestListener;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.okhttp.AbstractAPIRequest;
import com.lanlalix.android.rem.api.parser.UserParser;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.social.facebook.FacebookUtils;
import com.squareup.okhttp.FormEncodingBuilder;

public abstract class GlobalUserLinkRequest extends AbstractAPIRequest {

    private static final String TAG = GlobalUserLinkRequest.class.getSimpleName();
    private UserParser mUserParser;

    public GlobalUserLinkRequest(Activity activity) {
        super(activity);
        mUserParser = new UserParser();
    }

    public void link(final Authorization auth, final OnFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("provider_name", auth.getProvider());
        builder.add("provider_uid", auth.getUID());
        builder.add("provider_token", auth.getAccessToken());
        // The secret field is added only when the Authorization's secret token is non-empty;
        // otherwise the form carries three fields.
        if (Utils.isNotEmpty(auth.getSecretAccessToken())) {
            builder.add("provider_token_secret", auth.getSecretAccessToken());
        }
        // No parser is set here, and the wrapper passes whatever response it receives straight to
        // the caller's onSuccess.
        post("identities/create", builder, new APIRequestCallback(mActivity)
                .setListener(new APIRequestCallback.OnFinishRequestListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.i(TAG, "Link with provider \"" + auth.getProvider() + "\" successfully");
                        listener.onSuccess(response);
                    }

                    @Override
                    public void onFailure(APIError e) {
                        // Failures are logged at info level and the APIError is forwarded
                        // unchanged.
                        Log.i(TAG, "Link with provider \"" + auth.getProvider() + "\" failed");
                        listener.onFailure(e);
                    }
        }));
    }

    /**
     * Only the provider name identifies which identity to remove.
     */
    public void unlink(final Authorization auth, final OnFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("provider_name", auth.getProvider());
        post("identities/delete", builder, new APIRequestCallback(mActivity)
                .setListener(new OnFinishRequestListener() {
                    @Override
                    public void onSuccess(Object response) {
                        Log.i(TAG, "Unlink with \"" + auth.getProvider() + "\" successfully");
                        // FacebookUtils.logout runs on every successful unlink, whatever the
                        // provider, and the caller then gets null instead of the response.
                        FacebookUtils.logout();
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onFailure(APIError e) {
                        Log.i(TAG, "Unlink with \"" + auth.getProvider() + "\" failed");
                        listener.onFailure(e);
                    }
        }));
    }

}
