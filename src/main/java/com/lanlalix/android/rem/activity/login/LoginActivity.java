/*
 * Signs the user in by two paths that meet in SocialLoginListener. The e-mail path checks the form
 * with Validator, shows a progress dialog and sends the typed e-mail and password with
 * UserLoginRequest. Each of the three callbacks overridden there closes the dialog. The Facebook
 * path starts with LoginManager and gets its result through mFbCallbackManager in
 * onActivityResult. FacebookUtils then turns the access token into an Authorization, which
 * LoginWithProviderRequest sends. Facebook errors and refused e-mail logins show the warning text;
 * a cancelled Facebook login is only logged.
 */
package com.lanlalix.android.rem.activity.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.password.ResetPasswordInstructionsActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.LoginWithProviderRequest;
import com.lanlalix.android.rem.api.request.UserLoginRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.formvalidator.Validator;
import com.lanlalix.android.rem.util.social.Callback;
import com.lanlalix.android.rem.util.social.SocialLoginListener;
import com.lanlalix.android.rem.util.social.facebook.FacebookUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

/**
 * Login with e-mail and password or with Facebook. Both continue through SocialLoginListener: the
 * user is stored and MainActivity (or the introduction) opens. A refused e-mail login stays here
 * with the API error; an unknown Facebook identity opens LoginRegisterActivity prefilled.
 */
public class LoginActivity extends CustomAppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String ANALYTICS_NAME = "Login";

    /**
     * The password rule of the register form.
     */
    private static final int PASSWORD_MIN_LENGTH = 8;

    /**
     * Set to this in onCreate, so the anonymous listeners and callbacks can hand the activity to
     * requests and intents; inside them, this is the anonymous object.
     */
    private Activity mActivity;

    private TextInputLayout mTilEmail, mTilPassword;
    private EditText mEtEmail, mEtPassword;
    private TextView mTvWarning;

    /**
     * Built in setValidations over the two input layouts; launchLoginRequest sends nothing while
     * it reports an error.
     */
    private Validator mValidator;

    /**
     * Routes the Facebook login result delivered to onActivityResult to mFacebookCallback.
     */
    private CallbackManager mFbCallbackManager;

    /**
     * Receives the Facebook profile turned into an authorization, and logs in with it.
     */
    public final Callback<Authorization> mAuthorizationCallback = new Callback<Authorization>() {
        @Override
        public void success(Authorization authorization) {
            // This path shows no progress dialog and sends no login event, unlike the e-mail path.
            new LoginWithProviderRequest(mActivity, authorization).execute(new SocialLoginListener(mActivity));
        }

        @Override
        public void failure(String error) {
            Log.i(TAG, error);
            // The detailed error only goes to the log; the user sees the generic Facebook
            // connection message.
            setWarning(getString(R.string.error_fb_connect));
        }
    };

    /**
     * Registered on LoginManager for the Facebook button's login.
     */
    public final FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Continues asynchronously: the Authorization built from the token arrives at
            // mAuthorizationCallback, or its failure does.
            FacebookUtils.createAuthorization(loginResult.getAccessToken(), mAuthorizationCallback);
        }

        @Override
        public void onCancel() {
            // Cancelling is not treated as an error, so the warning is left as it was.
            Log.i(TAG, "FB login CANCEL");
        }

        @Override
        public void onError(FacebookException e) {
            Log.i(TAG, "FB login ERROR");
            e.printStackTrace();
            // Same message as a failed authorization, so both Facebook failures look alike to the
            // user.
            setWarning(getString(R.string.error_fb_connect));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Assigned before the callbacks are registered and the click listeners are set, since all
        // of them read it.
        mActivity = this;

        mFbCallbackManager = CallbackManager.Factory.create();
        // Must happen before the Facebook button can start a login, so the forwarded result finds
        // mFacebookCallback.
        LoginManager.getInstance().registerCallback(mFbCallbackManager, mFacebookCallback);

        // initViews must run first: setValidations reads mTilEmail and mTilPassword, which are
        // still null before it.
        initViews();
        setValidations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login callback never runs.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void initViews() {
        mTvWarning = findViewById(R.id.tv_login_warning);
        mTilEmail = findViewById(R.id.til_login_email);
        mTilPassword = findViewById(R.id.til_login_password);
        mEtEmail = mTilEmail.getEditText();
        mEtPassword = mTilPassword.getEditText();

        // To show errors
        mTilEmail.setErrorEnabled(true);
        mTilPassword.setErrorEnabled(true);

        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(LoginActivity.this).playTap();
                launchLoginRequest();
            }
        });

        findViewById(R.id.bt_login_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(LoginActivity.this).playTap();
                // The result comes back to onActivityResult, which forwards it to
                // mFbCallbackManager.
                LoginManager.getInstance().logInWithReadPermissions(mActivity, FacebookUtils.READ_PERMISSIONS);
            }
        });

        findViewById(R.id.tv_login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(LoginActivity.this).playTap();
                // Opens the register form empty; only the Facebook path prefills it.
                startActivity(new Intent(mActivity, LoginRegisterActivity.class));
            }
        });

        findViewById(R.id.tv_login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(LoginActivity.this).playTap();
                startActivity(new Intent(mActivity, ResetPasswordInstructionsActivity.class));
            }
        });
    }

    private void setValidations() {
        mValidator = new Validator(this);
        // Not-empty first, so its cleared error does not hide the e-mail and length errors.
        mValidator.addNotEmpty(mTilEmail, mTilPassword);
        mValidator.addEmail(mTilEmail);
        // Passwords shorter than PASSWORD_MIN_LENGTH, 8 characters, are stopped here before any
        // request.
        mValidator.addMinLength(PASSWORD_MIN_LENGTH, mTilPassword);
    }

    private void setWarning(String message) {
        // Stays visible until the next e-mail attempt passes validation and hides it again.
        mTvWarning.setText(message);
        mTvWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Called when the user taps on the login button.
     */
    private void launchLoginRequest() {
        // A failed check leaves the earlier warning and the keyboard as they are.
        if (!mValidator.validate()) return;

        // Clears the warning of an earlier attempt before the new one starts.
        mTvWarning.setVisibility(View.GONE);
        Utils.hideSoftKeyboard(mActivity, mEtPassword);

        // Not cancelable, so the back key cannot dismiss it; each listener callback below closes
        // it.
        final ProgressDialog pd = Utils.createProgressDialog(this, R.string.pd_authenticating);
        pd.show();

        new UserLoginRequest(this).login(mEtEmail.getText().toString(), mEtPassword.getText().toString(),
                new SocialLoginListener(this) {
                    @Override
                    public void onSuccess(User user) {
                        // Sent only after the server accepts the e-mail login, before the dialog
                        // closes.
                        FirebaseAnalyticsUtils.sendEvent(mActivity, FirebaseAnalyticsUtils.EVENT_LOGIN);
                        Utils.closeProgressDialog(pd);
                        // Stores the user and opens MainActivity or the introduction
                        super.onSuccess(user);
                    }

                    @Override
                    public void onFailure(APIError error) {
                        // APIHelper turns the error into the text shown to the user.
                        setWarning(APIHelper.getError(mActivity, error));
                        Utils.closeProgressDialog(pd);
                    }

                    @Override
                    public void onUserNotFound(Authorization auth) {
                        // UserLoginRequest reports a refused password (401) or an unknown e-mail
                        // here, without the error itself; both are the unauthorized message.
                        setWarning(APIHelper.getError(mActivity, new APIError(APIHelper.ERRORS.UNAUTHORIZED, null)));
                        Utils.closeProgressDialog(pd);
                    }
                });
    }
}
