/*
 * Deletes the current user account with a POST to users/delete carrying an empty form, and parses
 * the response into a User for the caller.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;

import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.APIRequestCallback.OnFinishRequestListener;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.parser.UserParser;
import com.squareup.okhttp.FormEncodingBuilder;

public class UserDeleteRequest extends APIRequest {

    public UserDeleteRequest(Activity activity) {
        super(activity);
    }

    public void delete(final OnFinishRequestListener<User> listener) {
        // No fields are added; the builder only satisfies doDelete's signature.
        FormEncodingBuilder builder = new FormEncodingBuilder();
        doDelete(builder, listener);
    }

    /**
     * Wraps the caller's listener in a new one that forwards onSuccess and onFailure unchanged,
     * and builds a fresh UserParser for each call.
     */
    private void doDelete(FormEncodingBuilder builder, final OnFinishRequestListener<User> listener) {
        post("users/delete", builder, new APIRequestCallback<UserParser>(mActivity)
                .setParser(new UserParser())
                .setListener(new APIRequestCallback.OnFinishRequestListener<User>() {
                    @Override
                    public void onSuccess(User user) {
                        listener.onSuccess(user);
                    }

                    @Override
                    public void onFailure(APIError e) {
                        listener.onFailure(e);
                    }
        }));
    }

}
