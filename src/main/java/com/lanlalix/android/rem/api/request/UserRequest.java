/*
 * Sends profile and password calls for the signed-in user: fetch a profile by id, update the
 * password or profile, request and apply a password reset, and delete the account. Calls that
 * change the user parse a User and wrap the listener in SaveUserListener, which stores the user
 * through PersistenceUtils before passing it on. The rest use a callback with no parser.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;

import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.APIRequestCallback.OnFinishRequestListener;
import com.lanlalix.android.rem.api.APIRequestCallback.OnSaveUserFinishRequestListener;
import com.lanlalix.android.rem.api.Params;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.okhttp.AbstractAPIRequest;
import com.lanlalix.android.rem.api.parser.UserParser;
import com.lanlalix.android.rem.util.image.ImageUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MultipartBuilder;

import java.io.File;

/**
 * Profile and password calls. Each call gets its own callback, parsing a User or with no parser,
 * so overlapping calls on one instance answer their own listeners.
 */
public class UserRequest extends AbstractAPIRequest {

    public UserRequest(Activity activity) {
        super(activity);
    }

    public void getProfile(int id, final OnFinishRequestListener<User> listener) {
        Params params = new Params();
        // The id is sent as text through Params, so 7 becomes "7".
        params.add("id", String.valueOf(id));
        get("users/show", params, new APIRequestCallback<UserParser>(mActivity).setParser(new UserParser())
                .setListener(listener));
    }

    public void updatePassword(String oldPassword, String newPassword,
                               final OnSaveUserFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("old_password", oldPassword);
        builder.add("new_password", newPassword);
        // Goes to the same users/update path as updateProfile, but as a plain form with only the
        // two password fields.
        post("users/update", builder, new APIRequestCallback<UserParser>(mActivity).setParser(new UserParser())
                .setListener(new SaveUserListener(listener)));
    }

    /**
     * No parser is set, so the listener gets no parsed User.
     */
    public void resetPasswordInstructions(String email, final OnFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("email", email);
        post("users/request_password_reset_instructions", builder, new APIRequestCallback<>(mActivity)
                .setListener(listener));
    }

    public void resetPassword(String email, String code, String newPassword,
                              final OnFinishRequestListener listener) {
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("email", email);
        builder.add("code", code);
        // The new password is sent under the name password, unlike the new_password field in
        // updatePassword.
        builder.add("password", newPassword);
        post("users/reset_password", builder, new APIRequestCallback<>(mActivity)
                .setListener(listener));
    }

    public void delete(final OnFinishRequestListener listener) {
        // Uses the post overload that takes no form builder, unlike UserDeleteRequest, which sends
        // an empty form; no parser is set.
        post("users/delete", new APIRequestCallback<>(mActivity)
                .setListener(listener));
    }

    public void updateProfile(String name, String surname, String dateOfBirth, String gender, String imagePath,
                              final OnSaveUserFinishRequestListener listener) {
        // A multipart body lets the optional image file travel together with the text fields.
        MultipartBuilder builder = new MultipartBuilder();
        addMultipartParam(builder, "name", name);
        addMultipartParam(builder, "surname", surname);
        addMultipartParam(builder, "date_of_birth", dateOfBirth);
        addMultipartParam(builder, "gender", gender);
        // Without a path no image part is added, and the text fields are still sent.
        if (imagePath != null) {
            addFileMultipartParam(builder, "image",
                    ImageUtils.decodeFile(new File(imagePath), 500));
        }
        post("users/update", builder, new APIRequestCallback<UserParser>(mActivity).setParser(new UserParser())
                .setListener(new SaveUserListener(listener)));
    }

    /* Listeners */

    protected class SaveUserListener implements OnSaveUserFinishRequestListener {

        private OnSaveUserFinishRequestListener mListener;

        public SaveUserListener(OnSaveUserFinishRequestListener listener) {
            mListener = listener;
        }

        @Override
        public void onSuccess(User user) {
            // The user is persisted before the caller's onSuccess runs, so the stored copy is
            // already updated when the caller reacts. The wrapped listener's saveUser is not
            // called on this path.
            PersistenceUtils.getInstance().saveUser(mActivity, user);
            mListener.onSuccess(user);
        }

        @Override
        public void onFailure(APIError e) {
            // Failures skip persistence and go straight to the caller.
            mListener.onFailure(e);
        }

        @Override
        public void saveUser(User user) {
            // Forwards only when something calls saveUser on this wrapper; onSuccess does not call
            // it.
            mListener.saveUser(user);
        }

    }

}
