/*
 * Runs a provider login behind a progress dialog and checks that the returned account is bound to
 * the same provider uid that was sent. It delegates to UserLoginRequest.loginWithProvider. On a
 * uid mismatch, a failure or a missing user, it clears the local session through PersistenceUtils
 * before telling the caller. On each of the three end paths the dialog is closed after the
 * caller's listener runs, and saveUser is forwarded unchanged.
 */
package com.lanlalix.android.rem.api.request;

import android.app.Activity;
import android.app.ProgressDialog;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback.OnLoginFinishRequestListener;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

public class LoginWithProviderRequest {

    private Activity mActivity;
    private Authorization mAuth;

    public LoginWithProviderRequest(Activity activity, Authorization auth) {
        mActivity = activity;
        mAuth = auth;
    }

    public void execute(final OnLoginFinishRequestListener listener) {
        // The dialog is shown before the request starts and is closed on each end callback, never
        // on saveUser.
        final ProgressDialog pd = Utils.createProgressDialog(mActivity, R.string.pd_authenticating);
        pd.show();
        new UserLoginRequest(mActivity).loginWithProvider(mAuth, new OnLoginFinishRequestListener() {
            @Override
            public void onSuccess(User user) {
                // The user must carry an authorization of the provider whose UID equals the one
                // sent. Otherwise the local session is cleared and error ENTITY_NOT_FOUND is reported.
                if (checkUID(user)) {
                    listener.onSuccess(user);
                } else {
                    PersistenceUtils.getInstance().logout(mActivity);
                    listener.onFailure(new APIError(APIHelper.ERRORS.ENTITY_NOT_FOUND, mAuth.getProvider() + " accounts do not match!"));
                }
                Utils.closeProgressDialog(pd);
            }

            @Override
            public void onFailure(APIError e) {
                // A failed login clears the session, so no partial login state is left behind.
                PersistenceUtils.getInstance().logout(mActivity);
                listener.onFailure(e);
                Utils.closeProgressDialog(pd);
            }

            @Override
            public void onUserNotFound(Authorization auth) {
                PersistenceUtils.getInstance().logout(mActivity);
                listener.onUserNotFound(auth);
                Utils.closeProgressDialog(pd);
            }

            @Override
            public void saveUser(User user) {
                listener.saveUser(user);
            }
        });
    }

    /**
     * Looks up the user's authorization for the sent provider. If there is none, the method
     * returns false without comparing uids. For example, a sent uid "42" against a stored "42"
     * passes, but against "43" it fails.
     */
    private boolean checkUID(User user) {
        Authorization auth = user.getAuthorization(mAuth.getProvider());
        return auth != null && auth.getUID().equals(mAuth.getUID());
    }

}
