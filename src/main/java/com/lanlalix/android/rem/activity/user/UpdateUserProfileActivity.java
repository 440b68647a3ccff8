/*
 * Lets the signed-in user edit name, surname, date of birth, gender and avatar, starting from the
 * user stored on the device and sending the edited fields to the server when the toolbar's save
 * action is chosen. onCreate finds the views, registers the not-empty rules and fills the form.
 * The avatar chooser and the date picker then change the form state, and updateProfileRequest
 * reads it all back. The date of birth lives in static fields because the static nested
 * DatePickerFragment writes to them directly, and onDestroy releases the static view. Image paths
 * and the API-format date are carried across recreation through the instance-state bundle.
 */
package com.lanlalix.android.rem.activity.user;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.UserRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.formvalidator.Validator;
import com.lanlalix.android.rem.util.image.ImageUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class UpdateUserProfileActivity extends CustomAppCompatActivity {
    private static final String ANALYTICS_NAME = "UpdateProfile";

    /**
     * Kept so the anonymous listeners and callbacks below can reach the activity, since inside
     * them this is the listener.
     */
    private Activity mActivity;

    private CoordinatorLayout mCoordinatorLayout;
    private RadioButton mRbMale;
    private RadioButton mRbFemale;
    private RadioButton mRbOther;
    private EditText mEtName;
    private EditText mEtSurname;
    protected Validator mValidator;
    private TextInputLayout mTilName;
    private TextInputLayout mTilSurname;
    /**
     * Static so that DatePickerFragment, a static nested class with no outer instance, can update
     * the label; cleared in onDestroy.
     */
    private static TextView mTvDob;
    /**
     * Date of birth as shown to the user, produced by Utils.getFormattedDate.
     */
    private static String mDob;
    /**
     * Date of birth as sent to the API and checked by Utils.isOver18; it is the stored user's
     * value until the picker changes it.
     */
    private static String mDobInAPIFormat;

    private RoundedImageView mIvAvatar;


    private User mUser;

    /**
     * Path of the avatar file to upload; it stays null until the chooser is first opened or a
     * saved state restores it, and is passed as is to updateProfile.
     */
    private String mImagePath;
    /**
     * The avatar path before the chooser opened, taken back when it brings no picture.
     */
    private String mPreviousImagePath;

    /**
     * Ties the chooser's result to the branch in onActivityResult.
     */
    private static final int READ_REQUEST_CODE = 10;
    private static final String IMAGE_PATH = "IMAGE_PATH";
    private static final String PREVIOUS_IMAGE_PATH = "PREVIOUS_IMAGE_PATH";
    /**
     * Bundle key used to carry the date of birth picked, in API format, across recreation.
     */
    private static final String DOB = "DOB";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);

        mActivity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_dark_gray);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Order matters: setValidations needs the TextInputLayouts found by initViews, and
        // loadUserInfo writes into the views found there.
        initViews();

        setValidations();

        loadUserInfo();



    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_text_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The tap sound plays for any menu item, before the id is checked.
        SoundManager.getInstance(this).playTap();

        int id = item.getItemId();

        if (id == R.id.action_save) {
            updateProfileRequest();
            return true;
        }

        // Other items are left unhandled here.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static view must not keep this screen alive; a newer screen's view stays.
        if (mTvDob == findViewById(R.id.tv_update_profile_dob)) {
            mTvDob = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);


        // A cancelled or failed pick (result code other than RESULT_OK) keeps the avatar the
        // screen had before the chooser opened.
        if (requestCode == READ_REQUEST_CODE && resultCode != Activity.RESULT_OK) {
            mImagePath = mPreviousImagePath;
        }
        // A successful result has two cases: a returned content Uri is copied into a new file,
        // while a result without data keeps the path openChooserDialog prepared and passed to the
        // chooser.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {


            if (resultData != null && resultData.getData() != null) {

                try {

                    Uri uri = resultData.getData();
                    // A second avatar file is created for the copy; the one made in
                    // openChooserDialog is not used on this branch.
                    File file = ImageUtils.createImageFile(this, "avatar", true);
                    ImageUtils.convert(uri, file, this);

                    mImagePath = file.getAbsolutePath();

                } catch (IOException e) {
                    // If copying fails, the avatar from before the chooser is kept and the user
                    // is told; the empty chooser file is neither shown nor sent.
                    e.printStackTrace();
                    mImagePath = mPreviousImagePath;
                    Utils.showToast(this, R.string.error_loading_image_general);
                    return;
                }


            }

            // Both successful branches reach here with mImagePath naming the new picture, which is
            // shown and then registered with the gallery.
            ImageUtils.setImageInView(mIvAvatar, mImagePath);

            ImageUtils.addPhotoToGallery(this, mImagePath);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {


        // The chooser runs in another activity, so this screen may be recreated before
        // onActivityResult; keeping both paths lets the result, or its cancellation, still find
        // them.
        savedInstanceState.putString(IMAGE_PATH, mImagePath);
        savedInstanceState.putString(PREVIOUS_IMAGE_PATH, mPreviousImagePath);
        savedInstanceState.putString(DOB, mDobInAPIFormat);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mImagePath = savedInstanceState.getString(IMAGE_PATH);
        mPreviousImagePath = savedInstanceState.getString(PREVIOUS_IMAGE_PATH);
        // onCreate filled the form from the stored user: the date picked before wins
        mDobInAPIFormat = savedInstanceState.getString(DOB);
        // The API-format string is parsed back to a Calendar and reformatted, so the label matches
        // what the picker produced; mTvDob here is the view the new onCreate found.
        mDob = convertToUIFormat(this, Utils.getTimeFromString(mDobInAPIFormat));
        mTvDob.setText(mDob);


    }

    private void openChooserDialog() {

        // The target file is made before the chooser opens and mImagePath points to it at once;
        // the old path goes to mPreviousImagePath so a cancelled pick can take it back.
        File file = ImageUtils.createImageFile(this, "avatar", true);
        mPreviousImagePath = mImagePath;
        mImagePath = file.getAbsolutePath();

        String title = getString(R.string.action_select);
        ImageUtils.openMenuWithGalleryOrCamera(this, title, READ_REQUEST_CODE, file);
    }

    private void updateProfileRequest() {

        // The dialog is shown before validation, so each early return below must dismiss it.
        final ProgressDialog pd = Utils.createProgressDialog(this, R.string.pd_updating_profile);
        pd.show();


        if (!mValidator.validate()) {
            pd.dismiss();
            return;
        }

        if (!Utils.isOver18(mDobInAPIFormat)) {
            Snackbar.make(mCoordinatorLayout, R.string.user_over_18_validation, Snackbar.LENGTH_SHORT).show();
            pd.dismiss();
            return;
        }

        // Maps the radio buttons to the API's gender strings. With no button checked, as when the
        // stored gender matches none of the User.GENDER constants, "other" is sent.
        String gender;

        if (mRbMale.isChecked()) {
            gender = "male";
        } else if (mRbFemale.isChecked()) {
            gender = "female";
        } else {
            gender = "other";
        }

        UserRequest request = new UserRequest(this);
        request.updateProfile(mEtName.getText().toString(),
                mEtSurname.getText().toString(),
                mDobInAPIFormat,
                gender,
                mImagePath,
                new APIRequestCallback.OnSaveUserFinishRequestListener() {
                    @Override
                    public void onSuccess(User user) {

                        // Persisting first means later loadUserInfo and DatePickerFragment calls
                        // read the updated user; the bus then tells other screens.
                        saveUser(user);

                        mUser = user;

                        BusProvider.emitUserUpdate(mUser);

                        FirebaseAnalyticsUtils.sendEvent(UpdateUserProfileActivity.this, ANALYTICS_NAME);

                        SoundManager.getInstance(UpdateUserProfileActivity.this).playDone();


                        Toast.makeText(mActivity, R.string.saved,
                                Toast.LENGTH_SHORT).show();
                        // finish only schedules the close, so dismissing the dialog after it still
                        // runs.
                        finish();



                        pd.dismiss();

                    }

                    @Override
                    public void onFailure(APIError error) {
                        // Only the dialog is closed; the screen stays open with the user's edits.
                        APIHelper.getError(mActivity, error);
                        pd.dismiss();
                    }

                    @Override
                    public void saveUser(User user) {
                        PersistenceUtils.getInstance().saveUser(mActivity, user);
                    }
                });


    }

    private void setValidations() {
        mValidator = new Validator(this);
        // Only name and surname are checked here; the date of birth is checked separately in
        // updateProfileRequest.
        mValidator.addNotEmpty(mTilName, mTilSurname);
    }

    private void initViews() {

        mCoordinatorLayout = findViewById(R.id.coordinator_layout);
        mRbMale = (RadioButton) findViewById(R.id.rb_update_profile_male);
        mRbFemale = (RadioButton) findViewById(R.id.rb_update_profile_female);
        mRbOther = (RadioButton) findViewById(R.id.rb_update_profile_other);
        mTilName = (TextInputLayout) findViewById(R.id.til_update_profile_username);
        mTilSurname = (TextInputLayout) findViewById(R.id.til_update_profile_surname);
        mTvDob = (TextView) findViewById(R.id.tv_update_profile_dob);
        mEtName = mTilName.getEditText();
        mEtSurname = mTilSurname.getEditText();
        mIvAvatar = (RoundedImageView) findViewById(R.id.iv_update_profile_avatar);

        mTilName.setErrorEnabled(true);
        mTilSurname.setErrorEnabled(true);

        mTvDob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        mIvAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(UpdateUserProfileActivity.this).playTap();
                openChooserDialog();
            }
        });

        mEtSurname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // From the surname field, the keyboard's next action opens the date picker instead
                // of moving focus, and the action is consumed.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    showDatePickerDialog();
                    Utils.hideSoftKeyboard(mActivity, textView);
                    return true;
                }

                return false;
            }
        });


    }

    private void loadUserInfo() {

        // The form starts from the device's stored copy, not from a server fetch.
        mUser = PersistenceUtils.getInstance().getUser(this);

        mEtName.setText(mUser.getName());
        mEtSurname.setText(mUser.getSurname());
        Utils.setUserAvatar(this, mUser.getImageURL(), mIvAvatar);

        Calendar c = Utils.getTimeFromString(mUser.getDob());
        mDob = convertToUIFormat(this,c);
        mTvDob.setText(mDob);
        // The stored string is kept unchanged, so saving without touching the picker sends the
        // same value back.
        mDobInAPIFormat = mUser.getDob();

        // Each button is set from its own comparison, so none ends up checked when the stored
        // gender matches no constant.
        mRbMale.setChecked(User.GENDER.MALE.equals(mUser.getGender()));
        mRbFemale.setChecked(User.GENDER.FEMALE.equals(mUser.getGender()));
        mRbOther.setChecked(User.GENDER.OTHER.equals(mUser.getGender()));


    }

    private void showDatePickerDialog() {
        // A new fragment is made on each call; it reads its default date from the stored user, not
        // from the form.
        DialogFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");

    }

    /**
     * Static so the framework can recreate it without an outer activity; it reaches the form only
     * through the static date fields.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the stored user's date of birth as the default date in the picker
            User user = PersistenceUtils.getInstance().getUser(getContext());
            Calendar c = Utils.getTimeFromString(user.getDob());
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Starts from now and replaces only year, month and day, so the time of day is that of
            // the pick. Month is 0-based in both DatePicker and Calendar, so picking 3 March gives
            // 2, which is passed through unchanged.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);

            mDob = convertToUIFormat(getContext(), c);
            mTvDob.setText(mDob);
            // Label and API value are set together so that what is shown and what is sent agree.
            mDobInAPIFormat = Utils.convertToAPIFormat(c.getTime());


        }
    }

    /**
     * Static because the static DatePickerFragment also calls it.
     */
    private static String convertToUIFormat(Context context, Calendar calendar) {
        return Utils.getFormattedDate(context, calendar);
    }

}
