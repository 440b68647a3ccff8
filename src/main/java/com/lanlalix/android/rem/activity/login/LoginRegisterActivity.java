package com.lanlalix.android.rem.activity.login;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.about.IntroductionVideoActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.UserRegisterRequest;
import com.lanlalix.android.rem.dialog.CustomAlertDialogFragment;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.formvalidator.Validator;
import com.lanlalix.android.rem.util.image.ImageUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

/**
 * Sign-up form, optionally prefilled from a provider login passed in the intent extras. It
 * validates the input, checks gender and age, then registers through UserRegisterRequest.
 */
public class LoginRegisterActivity extends CustomAppCompatActivity {

    /**
     * Screen name sent to analytics on every onResume.
     */
    private static final String ANALYTICS_NAME = "LogIn";

    /**
     * Bundle keys for the typed text saved in onSaveInstanceState.
     */
    private static final String
        ARG_USERNAME = "username",
        ARG_EMAIL = "email",
        ARG_PASSWORD = "password";

    private static final String IMAGE_PATH = "IMAGE_PATH";
    /**
     * A single request code covers both gallery and camera results.
     */
    private static final int READ_REQUEST_CODE = 10; // onActivityResult request code

    private Activity mActivity;

    private String
            mImagePath,
            mProvider,
            mProviderId,
            mProviderAccessToken,
            mProviderSecretToken,
            mProviderAvatarURL;

    private TextInputLayout
            mTilUsername,
            mTilEmail,
            mTilSurname,
            mTilPassword;

    private EditText
            mEtEmail,
            mEtPassword,
            mEtScreenName,
            mEtSurname;

    private TextView mTvWarning, mTvTerms;
    /**
     * Static so the static nested DatePickerFragment can write the picked date into it without a
     * reference to the activity.
     */
    private static TextView mTvDob;

    private RoundedImageView mIvAvatar;

    private RadioButton mRbMale, mRbFemale, mRbOther;

    private SwitchCompat mSwitchTerms, mSwitchNews;

    /**
     * Static for the same reason as mTvDob. A form opened anew clears them; mDobInAPIFormat stays
     * null until a date is picked, and then the age check rejects the submission.
     */
    private static String
            mDobInAPIFormat, // Date of birth converted in API format
            mDob; // Date of birth, displayed to user
    private LinearLayout mLinearLayout;

    private Validator mValidator;

    /**
     * Intent extras read in onCreate to prefill the form
     */
    public static final String
            EXTRA_NAME = "provider_name",
            EXTRA_PROVIDER = "provider",
            EXTRA_ID = "provider_id",
            EXTRA_ACCESS_TOKEN = "provider_access_token",
            EXTRA_SECRET_TOKEN = "provider_secret_token",
            EXTRA_ERRORS = "errors",

            EXTRA_AVATAR_URL = "provider_avatar_url",

            EXTRA_EMAIL = "provider_email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        // Show toolbar with actionBar to have actionbar menu
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_dark_gray);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        // The X icon goes through onBackPressed, so it also triggers the logout there.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mActivity = this;

        initViews();
        setValidations();

        // Shown when the form opens; a recreated form gets the restored one back. It is not
        // cancelable, so only its button closes it.
        if (savedInstanceState == null) {
            new WarningDialog().show(getSupportFragmentManager(), "dialog");
        }

        // Get arguments from the provider login to auto-fill the fields.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The provider branch wins. EXTRA_ERRORS is read only when no EXTRA_PROVIDER is
            // present.
            if (extras.containsKey(EXTRA_PROVIDER)) {
                mProvider = extras.getString(EXTRA_PROVIDER);
                mProviderId = extras.getString(EXTRA_ID);
                mProviderAccessToken = extras.getString(EXTRA_ACCESS_TOKEN);
                mProviderSecretToken = extras.getString(EXTRA_SECRET_TOKEN);
                mProviderAvatarURL = extras.getString(EXTRA_AVATAR_URL);
                String screenName = extras.getString(EXTRA_NAME);
                String email = extras.getString(EXTRA_EMAIL);
                mEtEmail.setText(email);

                // Let the user know he/she has to fill out the fields
                setWarning(getString(R.string.login_fill_information, screenName));
                // Prefill the screen name + put cursor at the end
                mEtScreenName.setText(screenName);
                // A missing EXTRA_NAME leaves the field empty, so the selection goes to 0.
                mEtScreenName.setSelection(mEtScreenName.getText().length());

            } else if (extras.containsKey(EXTRA_ERRORS)) { // Error with social login
                String error = extras.getString(EXTRA_ERRORS);
                setWarning(error);
            }
        }

        // Runs after the extras block, so text restored after recreation overrides the provider
        // prefill. Surname is not put back here; the date of birth kept in the static fields is
        // shown again.
        if (savedInstanceState != null) {
            mEtScreenName.setText(savedInstanceState.getString(ARG_USERNAME));
            mEtEmail.setText(savedInstanceState.getString(ARG_EMAIL));
            mEtPassword.setText(savedInstanceState.getString(ARG_PASSWORD));
            mTvDob.setText(mDob);
        } else {
            mDobInAPIFormat = mDob = null;
        }

        mSwitchTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SoundManager.getInstance(mActivity).playTap();
            }
        });

        mSwitchNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SoundManager.getInstance(mActivity).playTap();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static view must not keep this screen alive; a newer screen's view stays.
        if (mTvDob == findViewById(R.id.tv_login_register_dob)) {
            mTvDob = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Every exit through back or the toolbar X logs out via PersistenceUtils after the
        // activity starts finishing.
        PersistenceUtils.getInstance()
                .logout(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_account_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SoundManager.getInstance(this).playTap();

        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Every branch of action_save returns true, so the event counts as handled even when the
        // form is rejected.
        if (id == R.id.action_save) {

            // Mandatory fields
            Validator validator = new Validator(this);
            // This fresh Validator only decides whether to show the toast. Field errors are set
            // later by mValidator in launchUserRegisterRequest.
            if (!validator.validateWithoutSetErrors()) {
                Toast.makeText(this, R.string.validation_must_fill_fields, Toast.LENGTH_SHORT).show();
                return true;
            }

            // Terms and conditions
            if (mSwitchTerms.isChecked()) {

                // Submit registration
                launchUserRegisterRequest();

            } else { // Terms not checked
                Toast.makeText(this, R.string.login_register_terms_not_accepted, Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return false;
    }

    //=========================================================
    //region PHOTO

    /**
     * Receives the image picked from the gallery or taken with the camera
     * and shows it as the avatar.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Read the content of the selected image if result is OK
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // Get path of the image file/URI file:
            if (data != null && data.getData() != null) {
                try {
                    Uri uri = data.getData();
                    File imageFile = ImageUtils.createImageFile(this, "avatar", true);
                    ImageUtils.convert(uri, imageFile, this);
                    mImagePath = imageFile.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                    mImagePath = null;
                }
            }

            if (mImagePath != null) {

                ImageUtils.setImageInView(mIvAvatar, mImagePath);

                // Save image to gallery
                ImageUtils.addPhotoToGallery(this, mImagePath);
            } else { // mImagePath is null, error loading image
                Utils.showToast(this, R.string.error_loading_image_general);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        outState.putString(IMAGE_PATH, mImagePath);

        // Save user's input
        outState.putString(ARG_USERNAME, mEtScreenName.getText().toString());
        outState.putString(ARG_EMAIL, mEtEmail.getText().toString());
        outState.putString(ARG_PASSWORD, mEtPassword.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        mImagePath = savedInstanceState.getString(IMAGE_PATH);
    }

    /**
     * Opens a dialog that allows the user to select either gallery or camera.
     */
    private void openChooserDialog() {
        File imageFile = ImageUtils.createImageFile(this, "avatar", true);
        // The path is set before the picker opens because a camera capture writes into this file
        // and returns no URI. onActivityResult then relies on mImagePath, which IMAGE_PATH keeps
        // across recreation.
        mImagePath = imageFile.getAbsolutePath(); // Need the path for the camera
        ImageUtils.openMenuWithGalleryOrCamera(this, getString(R.string.action_select), READ_REQUEST_CODE, imageFile);
    }
    //endregion

    private void setValidations() {
        // Add validators to fields or TILs for the Save button
        mValidator = new Validator(this);

        // Email, username and surname must be non-empty. Email must also match the email rule.
        mValidator.addNotEmpty(mTilEmail, mTilUsername, mTilSurname);

        mValidator.addEmail(mTilEmail);
        // The password rule takes 8 as its argument.
        mValidator.addPassword(mTilPassword, 8);
    }

    private void setWarning(String message) {
        mTvWarning.setText(message);
        mTvWarning.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        mLinearLayout = findViewById(R.id.coordinator_layout);

        mRbMale = findViewById(R.id.rb_login_register_male);
        mRbFemale = findViewById(R.id.rb_login_register_female);
        mRbOther = findViewById(R.id.rb_login_register_other);

        mTilUsername = findViewById(R.id.til_login_register_username);
        mTilSurname = findViewById(R.id.til_login_register_surname);
        mTilEmail = findViewById(R.id.til_login_register_email);
        mTilPassword = findViewById(R.id.til_login_register_password);

        mTvDob = findViewById(R.id.tv_login_register_dob);

        mSwitchTerms = findViewById(R.id.tv_login_register_terms_switch);
        mSwitchNews = findViewById(R.id.tv_login_register_receive_news_switch);

        mEtEmail = mTilEmail.getEditText();
        mEtPassword = mTilPassword.getEditText();

        mEtScreenName = mTilUsername.getEditText();
        mEtSurname = mTilSurname.getEditText();

        mIvAvatar = findViewById(R.id.iv_login_register_avatar);

        mTvWarning = findViewById(R.id.tv_login_register_warning);
        mTvTerms = findViewById(R.id.tv_login_register_terms);

        // To show errors
        mTilUsername.setErrorEnabled(true);
        mTilSurname.setErrorEnabled(true);
        mTilEmail.setErrorEnabled(true);
        mTilPassword.setErrorEnabled(true);

        mTvDob.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showDatePickerDialog();
            }
        });

        mEtSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME Next on the last text field opens the date picker instead of moving focus,
                // because the date of birth is a plain TextView.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showDatePickerDialog();
                    Utils.hideSoftKeyboard(mActivity, v);
                    return true;
                }
                return false;
            }
        });

        // Without LinkMovementMethod the ClickableSpans draw but never receive clicks.
        mTvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        mTvTerms.setText(getTermsAndConditionsText(), TextView.BufferType.SPANNABLE);

        mIvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openChooserDialog();
            }
        });
    }

    /**
     * Called when the user taps on the Save button.
     */
    private void launchUserRegisterRequest() {

        // Second pass with the rules from setValidations, which shows errors on the
        // TextInputLayouts.
        if (!mValidator.validate()) return;

        // Check gender
        if (!mRbMale.isChecked() && !mRbFemale.isChecked() && !mRbOther.isChecked()) {
            Toast.makeText(this, R.string.validation_user_gender_mandatory, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check age
        if (!Utils.isEmpty(mDobInAPIFormat) && Utils.isOver18(mDobInAPIFormat)) {
            // Continue
        } else { // show error message
            Toast.makeText(this, R.string.user_over_18_validation, Toast.LENGTH_SHORT).show();
            return;
        }

        // Display progressDialog
        final ProgressDialog pd = Utils.createProgressDialog(this, R.string.pd_registering);
        pd.show();

        // Extract variables
        String email = mEtEmail.getText().toString();
        String password = mEtPassword.getText().toString();
        String name = mEtScreenName.getText().toString();
        String surname = mEtSurname.getText().toString();
        // The gender check above guarantees one button is checked, so "other" means mRbOther.
        String gender = mRbMale.isChecked() ? "male" : mRbFemale.isChecked() ? "female" : "other";

        new UserRegisterRequest(this)
                .register(email, password, name, surname, gender, mDobInAPIFormat, mSwitchNews.isChecked(), mProvider, mProviderId, mProviderAccessToken,
                        new APIRequestCallback.OnSaveUserFinishRequestListener() {
                            @Override
                            public void onSuccess(User user) {

                                // Start IntroductionVideoActivity and close LoginRegisterActivity
                                Intent intent = new Intent(LoginRegisterActivity.this, IntroductionVideoActivity.class);
                                // CLEAR_TASK with NEW_TASK removes this screen and everything
                                // below it, so back from the intro does not return to the form.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                                // Send Analytics event
                                FirebaseAnalyticsUtils.sendEvent(LoginRegisterActivity.this, "SignUp");

                                finish();

                                // finish() does not destroy the activity at once, so the dialog is
                                // still dismissed here.
                                pd.dismiss();
                            }

                            @Override
                            public void onFailure(APIError error) {
                                // On failure the form stays open with the server message in the
                                // warning view, ready to resubmit.
                                setWarning(APIHelper.getError(mActivity, error));
                                pd.dismiss();
                            }

                            @Override
                            public void saveUser(User user) {
                                // Save user in local DB
                                PersistenceUtils.getInstance().saveUser(mActivity, user);
                            }
                        });
    }

    /* Creates the span string with 'Terms&Conditions' and 'Privacy Policy' clickable */
    private SpannableString getTermsAndConditionsText() {

        // Each clickable part is found with indexOf in this text. If a translation of
        // login_register_warning lacks the exact terms_terms or terms_privacy wording, indexOf
        // gives -1 and setSpan throws. Only the first occurrence gets the span.
        final String termsAndConditionsStr = getString(R.string.login_register_warning);
        SpannableString spannableText = new SpannableString(getString(R.string.login_register_warning));

        ClickableSpan termsConditions = new ClickableSpan(){

            @Override
            public void onClick(View textView) {
                Utils.launchURL(mActivity, APIHelper.URL_TERMS_AND_CONDITIONS);
            }

        };

        ClickableSpan privacyPolicy = new ClickableSpan(){

            @Override
            public void onClick(View textView) {
                Utils.launchURL(mActivity, APIHelper.URL_PRIVACY_POLICY);
            }

        };

        // Start indexes of the clickable parts in termsAndConditionsStr
        String termsStr = getString(R.string.terms_terms);
        int startIndexOfTerms = termsAndConditionsStr.indexOf(termsStr);

        String privacyStr = getString(R.string.terms_privacy);
        int startIndexOfPrivacy = termsAndConditionsStr.indexOf(privacyStr);

        // Apply clickableSpan, color and bold for 'Terms&Conditions'
        spannableText.setSpan(termsConditions, startIndexOfTerms, startIndexOfTerms + termsStr.length(), 0);
        spannableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_dark)), startIndexOfTerms, startIndexOfTerms + termsStr.length(), 0);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), startIndexOfTerms, startIndexOfTerms + termsStr.length(), 0);

        // Apply clickableSpan, color and bold for 'Privacy Policy'
        spannableText.setSpan(privacyPolicy, startIndexOfPrivacy, startIndexOfPrivacy + privacyStr.length(), 0);
        spannableText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.gray_dark)), startIndexOfPrivacy, startIndexOfPrivacy + privacyStr.length(), 0);
        spannableText.setSpan(new StyleSpan(Typeface.BOLD), startIndexOfPrivacy, startIndexOfPrivacy + privacyStr.length(), 0);

        return spannableText;
    }

    private void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Build the calendar with the right day format to use in Utils.getFormattedDate()
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // Obtain DoB to display to user in a friendly String format
            mDob = Utils.getFormattedDate(getContext(), calendar); // Saved as static variable
            mTvDob.setText(mDob);

            // Obtain DoB to send to API in specific format
            mDobInAPIFormat = Utils.convertToAPIFormat(calendar.getTime()); // Saved as static variable
        }

    }

    public static class WarningDialog extends CustomAlertDialogFragment {

        @Override
        public AlertDialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_White);
            builder.setTitle(R.string.dialog_warning_title);
            builder.setMessage(R.string.dialog_warning_content);
            // Applied to the fragment: back presses and taps outside do not close the dialog.
            setCancelable(false);

            builder.setPositiveButton(R.string.dialog_warning_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dismiss();
                }
            });

            return builder.create();
        }
    }

}
