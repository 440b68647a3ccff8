/*
 * Registers a new account by posting profile fields, optionally with a provider identity, to
 * users/create, and hands the parsed user to the caller. On success, if a provider name was given,
 * the user's authorization for that provider is looked up and its username and avatar are set. The
 * listener's saveUser is then called before onSuccess.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;

import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.APIRequestCallback.OnSaveUserFinishRequestListener;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.parser.UserParser;
import com.squareup.okhttp.FormEncodingBuilder;

public class UserRegisterRequest extends APIRequest {

    public UserRegisterRequest(Activity activity) {
        super(activity);
    }

    public void register(String email, String password,
                         String name, String surname, String gender, String dateOfBirth, boolean wantsReceiveNews,
                         String providerName, String providerUid, String providerToken,
                         final OnSaveUserFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("email", email);
        builder.add("password", password);
        builder.add("name", name);
        builder.add("surname", surname);
        builder.add("gender", gender);
        builder.add("date_of_birth", dateOfBirth);
        // The boolean is sent as the text "true" or "false".
        builder.add("wants_receive_news", String.valueOf(wantsReceiveNews));
        // The three provider fields go in only as a set: if any one is null, none is sent.
        // providerName is still passed to doRegister even when the fields were skipped.
        if (providerName != null && providerUid != null && providerToken != null) {
            builder.add("provider_name", providerName);
            builder.add("provider_uid", providerUid);
            builder.add("provider_token", providerToken);
        }
        doRegister(builder, providerName, listener);
    }

    private void doRegister(FormEncodingBuilder builder, final String provider,
                            final OnSaveUserFinishRequestListener listener) {
        post("users/create", builder, new APIRequestCallback<UserParser>(mActivity)
                .setParser(new UserParser())
                .setListener(new OnSaveUserFinishRequestListener() {
                    @Override
                    public void onSuccess(User user) {
                        // Runs only when a provider name was passed; if the user has no
                        // authorization for that provider, nothing is set.
                        if (provider != null) {
                            Authorization auth = user.getAuthorization(provider);
                            if (auth != null) {
                                auth.setUsername(auth.getUsername());
                                auth.setAvatar(auth.getAvatarURL());
                            }
                        }
                        // saveUser forwards to the caller's saveUser and always runs before
                        // onSuccess.
                        saveUser(user);
                        listener.onSuccess(user);
                    }

                    @Override
                    public void onFailure(APIError e) {
                        // Errors are forwarded unchanged, and saveUser is not called on failure.
                        listener.onFailure(e);
                    }

                    @Override
                    public void saveUser(User user) {
                        listener.saveUser(user);
                    }
                }));
    }

}
