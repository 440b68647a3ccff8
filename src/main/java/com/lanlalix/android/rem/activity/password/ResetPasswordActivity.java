/*
 * Finishes a password reset from an email, a code and a new password typed twice. A caller can
 * prefill the email through the EXTRA_EMAIL extra. The save menu item runs
 * launchResetPasswordRequest, which validates the form, shows a progress dialog and sends the
 * email, code and new password through UserRequest.resetPassword. On success it opens
 * LoginActivity in a fresh task that replaces this one. On failure it shows a toast, using a
 * dedicated message when the API reports the entity was not found, and keeps the form for another
 * try.
 */
package com.lanlalix.android.rem.activity.password;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.request.UserRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.formvalidator.Validator;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class ResetPasswordActivity extends CustomAppCompatActivity {

    /**
     * Intent extra key a caller uses to pass the email to prefill;
     * ResetPasswordInstructionsActivity sets it after its request succeeds.
     */
    public static final String EXTRA_EMAIL = "email";

    private Validator mValidator;
    private EditText mEtEmail, mEtCode, mEtPassword;
    private TextInputLayout mTilEmail, mTilCode, mTilPassword, mTilPasswordRepeated;

    private Activity mActivity;

    /**
     * Used as the analytics screen name on every resume.
     */
    private static final String ANALYTICS_NAME = "Reset Password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set layout
        setContentView(R.layout.activity_reset_password);

        mActivity = this;

        //set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_dark_gray);
        toolbar.setTitleTextAppearance(this,R.style.ToolbarText);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        //init gui components
        mTilEmail = (TextInputLayout)findViewById(R.id.til_reset_pass_email);
        mTilCode = (TextInputLayout)findViewById(R.id.til_reset_pass_code);
        mTilPassword = (TextInputLayout)findViewById(R.id.til_reset_pass_password);
        mTilPasswordRepeated = (TextInputLayout)findViewById(R.id.til_reset_pass_repeat_password);
        // Only three edit texts are kept, because the repeated password is read only by the
        // validator.
        mEtEmail = mTilEmail.getEditText();
        mEtCode = mTilCode.getEditText();
        mEtPassword = mTilPassword.getEditText();

        //init the validator
        setValidations();

        // getExtras returns null when the intent carries no extras, hence the null check. Without
        // the key, the email field stays empty for the user to type.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey(EXTRA_EMAIL))
            mEtEmail.setText(extras.getString(EXTRA_EMAIL));
    }

    @Override
    protected void onResume() {
        super.onResume();

        //set screen name for analytics
        FirebaseAnalyticsUtils.setCurrentScreen(this,ANALYTICS_NAME);
    }

    //inflate menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_text_menu,menu);
        return true;
    }

    //listen menu option selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if a menu option was selected, play the tap sound
        SoundManager.getInstance(this).playTap();

        // The tap sound plays for every item, but only action_save is handled. Other ids return
        // false so the superclass or framework can handle them.
        int id = item.getItemId();

        //Save item selected.
        if (id == R.id.action_save)
            launchResetPasswordRequest();
        else return false;

        return true;
    }

    private void setValidations(){
        mValidator = new Validator(this);
        // Rules: all four fields non-empty, code at least 4 characters, both passwords at least 8
        // and equal, and the email in valid format. The repeated password is never sent.
        mValidator.addNotEmpty(mTilEmail, mTilCode, mTilPassword, mTilPasswordRepeated);
        mValidator.addMinLength(4, mTilCode);
        mValidator.addPassword(mTilPassword, mTilPasswordRepeated, 8);
        mValidator.addEmail(mTilEmail);
    }

    /**
     * Sends nothing while any rule in setValidations fails.
     */
    private void launchResetPasswordRequest(){
        //before to request, verify that form is valid
        if(!mValidator.validate())return;

        //create and show progress dialog
        final ProgressDialog pd = Utils.createProgressDialog(this, R.string.pd_loading);
        pd.show();

        //Launch the request
        UserRequest userRequest = new UserRequest(this);
        // Arguments go in the order email, code, new password, each read from its field at the
        // time save is tapped.
        userRequest.resetPassword(mEtEmail.getText().toString(), mEtCode.getText().toString(),
                mEtPassword.getText().toString(), new APIRequestCallback.OnFinishRequestListener() {
        @Override
        public void onSuccess(Object obj) {
            //Play the done sound
            SoundManager.getInstance(ResetPasswordActivity.this).playDone();

            //Show password reset message
            Utils.showToast(mActivity, R.string.reset_password_succesful);

            //create intent to login activity
            Intent intent = new Intent(mActivity, LoginActivity.class);
            //prevents that back button can show this activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // Clearing the task also removes this activity, so it is not finished explicitly. The
            // dialog is closed afterwards in the same callback.
            ResetPasswordActivity.this.startActivity(intent);

            //dismiss progress dialog
            Utils.closeProgressDialog(pd);
        }

        @Override
        public void onFailure(APIError error) {
            String errorMessage;
            // For example, an email with no matching account produces an entity-not-found error,
            // and the user sees error_email_not_found instead of the generic text from
            // APIHelper.getError.
            if(APIHelper.isEntityNotFound(error))
                errorMessage = getString(R.string.error_email_not_found);
            else
                errorMessage = APIHelper.getError(mActivity, error);

            //show error toast
            Utils.showToast(mActivity, errorMessage);

            //dismiss progress dialog
            Utils.closeProgressDialog(pd);
        }
        });
    }
}
