/*
 * Starts a password reset. The user types an email, and the send menu item validates it and calls
 * UserRequest.resetPasswordInstructions. On success, navigateResetPassword opens
 * ResetPasswordActivity with that email as an extra. On failure, a Snackbar shows the API error. A
 * separate button opens ResetPasswordActivity right away, without validation, a request or an
 * email. This activity is never finished, so going back from the next screen returns here.
 */
package com.lanlalix.android.rem.activity.password;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.request.UserRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.formvalidator.Validator;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class ResetPasswordInstructionsActivity extends CustomAppCompatActivity {

    private Validator mValidator;
    private EditText mEtEmail;
    private TextInputLayout mTilEmail;
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Lets the anonymous callbacks pass this activity as a Context and launch the next screen from
     * it.
     */
    private Activity mActivity;

    private static final String ANALYTICS_NAME = "Forgot Password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set layout
        setContentView(R.layout.activity_reset_password_instructions);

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
        mCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);
        mTilEmail = (TextInputLayout)findViewById(R.id.til_reset_pass_email);
        mEtEmail = mTilEmail.getEditText();
        // The button skips both validation and the request, passing null so no email extra is
        // attached.
        Button btLogin = (Button)findViewById(R.id.bt_login_reset_pass);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //play tap sound
                SoundManager.getInstance(ResetPasswordInstructionsActivity.this).playTap();

                //navigate to reset password activity
                navigateResetPassword(null);
            }
        });

        //init the validator
        setValidations();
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
        // Inflates next_text_menu; its send item has the id action_send, which
        // onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.next_text_menu,menu);
        return true;
    }

    //listen menu option selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if a menu option was selected, play the tap sound
        SoundManager.getInstance(this).playTap();

        int id = item.getItemId();

        //Send item selected.
        if (id == R.id.action_send)
            launchResetPasswordInstructionsRequest();
        else return false;

        return true;
    }

    private void setValidations(){
        mValidator = new Validator(this);
        // Both rules apply to the same field, so an empty field and a badly formatted address are
        // each rejected before any request.
        mValidator.addNotEmpty(mTilEmail);
        mValidator.addEmail(mTilEmail);
    }

    private void launchResetPasswordInstructionsRequest(){
        //before to request, verify that form is valid
        if(!mValidator.validate())return;

        //create and show progress dialog
        final ProgressDialog pd = Utils.createProgressDialog(this, R.string.pd_loading);
        // Both callback branches close this dialog through Utils.closeProgressDialog; nothing else
        // does.
        pd.show();

        //Launch the request
        UserRequest userRequest = new UserRequest(this);
        userRequest.resetPasswordInstructions(mEtEmail.getText().toString(), new APIRequestCallback.OnFinishRequestListener() {
            @Override
            public void onSuccess(Object obj) {
                //navigate to reset password activity with the email
                navigateResetPassword(mEtEmail.getText().toString());

                //dismiss progress dialog
                Utils.closeProgressDialog(pd);
            }

            @Override
            public void onFailure(APIError error) {
                //Show error
                Snackbar.make(mCoordinatorLayout, APIHelper.getError(mActivity, error),
                        Snackbar.LENGTH_SHORT).show();

                //dismiss progress dialog
                Utils.closeProgressDialog(pd);
            }
        });
    }

    /**
     * Attaches the email only when Utils.isNotEmpty accepts it. Otherwise ResetPasswordActivity
     * finds no EXTRA_EMAIL key and leaves its email field blank.
     */
    private void navigateResetPassword(String email){
        Intent intent = new Intent(mActivity, ResetPasswordActivity.class);
        if(Utils.isNotEmpty(email))
            intent.putExtra(ResetPasswordActivity.EXTRA_EMAIL, email);
        startActivity(intent);
    }
}
