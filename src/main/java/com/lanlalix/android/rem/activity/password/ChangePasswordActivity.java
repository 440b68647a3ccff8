/*
 * Lets a signed-in user change their password using fields for the old password, the new password
 * and a repeat of the new one. onCreate sets up the toolbar, then initViews finds the input
 * layouts, then setValidations builds rules on them, in that order. The save menu item runs
 * updatePassword. If the Validator accepts the form, it shows a progress dialog and sends the old
 * and new passwords through UserRequest. The listener's saveUser hook stores the returned User
 * locally; success closes the screen, and failure shows a Snackbar and leaves the form open for
 * another try.
 */
package com.lanlalix.android.rem.activity.password;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.UserRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.formvalidator.Validator;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class ChangePasswordActivity extends CustomAppCompatActivity {
    /**
     * Both edit texts come from their TextInputLayouts in initViews. Only these two values are
     * sent; the repeat field is read only by the validator.
     */
    private EditText mEtOldPassword, mEtNewPassword;
    private TextInputLayout mTilOldPassword, mTilPassword, mTilRepeatPassword;

    private Validator mPasswordValidator;
    private CoordinatorLayout mCoordinator;

    /**
     * Holds this activity so the anonymous request callbacks can pass it as a Context without
     * qualifying the outer class.
     */
    private Activity mActivity;

    /**
     * Used both as the screen name on each resume and as the event name sent after a successful
     * change.
     */
    private static final String ANALYTICS_NAME = "ChangePassword";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //set layout
        setContentView(R.layout.activity_change_password);

        //set activity
        mActivity = this;

        //set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextAppearance(this,R.style.ToolbarText);
        toolbar.setNavigationIcon(R.drawable.ic_clear_dark_gray);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // initViews must run before setValidations, because the validator is built on the layouts
        // found here; in the other order it would be given null layouts.
        initViews();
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
        getMenuInflater().inflate(R.menu.save_text_menu,menu);
        return true;
    }

    //listen menu option selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //if a menu option was selected, play the tap sound
        SoundManager.getInstance(this).playTap();

        // The tap sound has already played for any item, including ones this method does not
        // handle.
        int id = item.getItemId();

        //Save item selected.
        if (id == R.id.action_save)
            updatePassword();
        else return false;

        // Returning false for any other id, such as the home item, leaves that item for the
        // superclass or framework to handle.
        return true;
    }

    private void initViews(){
        mCoordinator = (CoordinatorLayout)findViewById(R.id.coordinator_layout);

        mTilOldPassword = (TextInputLayout)findViewById(R.id.til_edit_profile_old_password);
        mTilPassword = (TextInputLayout)findViewById(R.id.til_edit_profile_new_password);
        mTilRepeatPassword = (TextInputLayout)findViewById(R.id.til_edit_profile_repeat_password);

        // The repeat field's EditText is not kept because its text is never read here, only
        // checked by the validator.
        mEtOldPassword = mTilOldPassword.getEditText();
        mEtNewPassword = mTilPassword.getEditText();
    }

    private void setValidations(){
        mPasswordValidator = new Validator(this);
        mPasswordValidator.addMinLength(8, mTilOldPassword);

        //if the repeat password was hidden, password and repeat password should be passed only as view
        if(mTilRepeatPassword != null)
            mPasswordValidator.addPassword(mTilPassword, mTilRepeatPassword, 8);
        else
            mPasswordValidator.addPassword(mTilPassword, 8);
    }

    /**
     * Does nothing when the Validator's validate call returns false. Otherwise the form stays
     * editable behind the dialog until the server answers.
     */
    private void updatePassword(){
        //before to request, check if form is valid
        if(!mPasswordValidator.validate())return;

        //create and show progress dialog
        final ProgressDialog pd = Utils.createProgressDialog(this, R.string.pd_updating_password);
        // Each callback branch must dismiss this dialog, because nothing else closes it.
        pd.show();

        UserRequest userRequest = new UserRequest(this);
        // The texts are read once, at the moment save is tapped, and passed unchanged. The
        // validator ensured the old password has at least 8 characters and the new one meets its
        // password rule.
        userRequest.updatePassword(mEtOldPassword.getText().toString(), mEtNewPassword.getText().toString(), new APIRequestCallback.OnSaveUserFinishRequestListener() {
            @Override
            public void onSuccess(User user) {
                //play the done sound
                SoundManager.getInstance(ChangePasswordActivity.this).playDone();

                //send data to firebase analytics
                FirebaseAnalyticsUtils.sendEvent(ChangePasswordActivity.this, ANALYTICS_NAME);

                //close progress dialog
                pd.dismiss();

                //show completed message
                Toast.makeText(mActivity, R.string.saved,Toast.LENGTH_SHORT).show();

                //finish activity
                ChangePasswordActivity.this.finish();
            }

            @Override
            public void onFailure(APIError error) {
                //show error
                String errorMessage = APIHelper.getError(mActivity, error);

                // The Snackbar is anchored to the coordinator layout, and the activity stays open
                // so the user can correct the fields and save again.
                Snackbar.make(mCoordinator, errorMessage, Snackbar.LENGTH_SHORT)
                        .show();

                //close progress dialog
                pd.dismiss();
            }

            // UserRequest calls this hook with the user to persist locally, apart from onSuccess,
            // which only gives feedback and closes the screen.
            @Override
            public void saveUser(User user) {
                //save locally user data
                PersistenceUtils.getInstance().saveUser(mActivity, user);
            }
        });
    }
}
