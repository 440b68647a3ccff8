/*
 * Robolectric tests of the registration form that the login screen's link opens, driven as a user
 * would drive it. The static helpers close the warning dialog that the form shows on opening, type
 * into the text inputs, and set the date picker; the private ones reach the form through the
 * launcher and save it through the options menu. The first test takes the form through its checks
 * in the order they refuse a save (terms, surname, gender, age), then lets a complete form
 * through. It then checks the created account, the stored access token and the introduction video.
 * The second test shows the server's message when the email is already taken.
 */
package com.lanlalix.android.rem.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.IntroductionVideoActivity;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import apiserver.ApiServer;

/** Register, from the login screen's link. */
public class LoginRegisterActivityTest extends AppTest {

    /** Reads the warning shown on every opening of the form and closes it with its button. */
    static String closeWarning() {
        // Both conditions are needed: until the warning is up, the latest dialog can be another
        // one or not yet showing, and the cast below would fail.
        waitUntil("warning dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Later steps must not start while the warning is still open.
        waitUntil("warning closed", () -> !dialog.isShowing());
        return message;
    }

    /**
     * The id must be that of a TextInputLayout; the text goes into the EditText it wraps.
     */
    static void type(LoginRegisterActivity register, int til, String text) {
        ((TextInputLayout) register.findViewById(til)).getEditText().setText(text);
    }

    static String text(LoginRegisterActivity register, int til) {
        return ((TextInputLayout) register.findViewById(til)).getEditText().getText().toString();
    }

    /** Taps the date of birth and sets the date in the picker it opens. */
    static void pickBirthDate(LoginRegisterActivity register, int year, int month, int day) {
        register.findViewById(R.id.tv_login_register_dob).performClick();
        // The picker is a DialogFragment found by its "datePicker" tag, so the code waits until it
        // has been added before reading it.
        waitUntil("date picker", () -> register.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) register.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // The month is zero-based as in Calendar, so Calendar.MARCH with day 8 gives 1992-03-08 on
        // the server.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("date picked", () -> !picker.isShowing());
    }

    private LoginRegisterActivity openForm() {
        // The form is reached from the launcher through the login screen's link, as in the app,
        // not built on its own.
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(LoginActivity.class).findViewById(R.id.tv_login_register).performClick();
        return follow(LoginRegisterActivity.class);
    }

    private void save(LoginRegisterActivity register) {
        shadowOf(register).clickMenuItem(R.id.action_save);
        // Idling the main looper lets the save's toasts and field errors appear before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills every field except the date of birth, so a save still fails on age unless a date is
     * picked.
     */
    private void fill(LoginRegisterActivity register, String email) {
        type(register, R.id.til_login_register_email, email);
        type(register, R.id.til_login_register_password, "secreto12");
        type(register, R.id.til_login_register_username, "Clara");
        type(register, R.id.til_login_register_surname, "Vidal");
        register.findViewById(R.id.rb_login_register_female).performClick();
        register.findViewById(R.id.tv_login_register_terms_switch).performClick();
    }

    @Test
    public void registersAndOpensIntroduction() throws Exception {
        LoginRegisterActivity register = openForm();
        assertEquals(register.getString(R.string.dialog_warning_content), closeWarning());

        type(register, R.id.til_login_register_email, "clara@example.com");
        type(register, R.id.til_login_register_password, "secreto12");
        type(register, R.id.til_login_register_username, "Clara");
        // Email, password and name are set but the terms are not, and the terms toast comes first,
        // before the missing surname is reported.
        save(register);
        assertEquals(register.getString(R.string.login_register_terms_not_accepted), ShadowToast.getTextOfLatestToast());

        register.findViewById(R.id.tv_login_register_terms_switch).performClick();
        save(register);
        assertEquals(register.getString(R.string.validator_mandatory),
                String.valueOf(((TextInputLayout) register.findViewById(R.id.til_login_register_surname)).getError()));

        type(register, R.id.til_login_register_surname, "Vidal");
        save(register);
        assertEquals(register.getString(R.string.validation_user_gender_mandatory), ShadowToast.getTextOfLatestToast());

        register.findViewById(R.id.rb_login_register_female).performClick();
        Calendar minor = Calendar.getInstance();
        // Example: born on the 1st of this month 17 years ago, the user is at most 17, so the save
        // is refused and no account exists.
        pickBirthDate(register, minor.get(Calendar.YEAR) - 17, minor.get(Calendar.MONTH), 1);
        save(register);
        assertEquals(register.getString(R.string.user_over_18_validation), ShadowToast.getTextOfLatestToast());
        assertNull(server.findUserByEmail("clara@example.com"));

        pickBirthDate(register, 1992, Calendar.MARCH, 8);
        save(register);
        // Only this valid save leaves the form for the introduction video.
        follow(IntroductionVideoActivity.class);
        ApiServer.UserInfo created = server.findUserByEmail("clara@example.com");
        assertEquals("Vidal", created.surname());
        assertEquals("female", created.gender());
        assertEquals("1992-03-08", created.dateOfBirth());
        // The access token kept on the device is the api key the server gave the new account.
        assertEquals(created.apiKey(), PersistenceUtils.getInstance().getUser(app).getAccessToken());
        assertTrue(register.isFinishing());

        // a second form in the same run starts with no date: refused for age, no account
        LoginRegisterActivity second = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
        // The warning shows on this form too and must be closed before typing.
        closeWarning();
        fill(second, "dario@example.com");
        // The first form already left a toast with this same text, so the toast is reset to make
        // the assertion depend on this save.
        ShadowToast.reset();
        save(second);
        assertEquals(second.getString(R.string.user_over_18_validation), ShadowToast.getTextOfLatestToast());
        assertNull(server.findUserByEmail("dario@example.com"));
    }

    @Test
    public void emailAlreadyTakenShowsServerMessage() throws Exception {
        // The account is created on the server first, so the form's email is already taken.
        post("users/create", "email", "ocupado@example.com", "password", "secreto12");
        LoginRegisterActivity register = openForm();
        closeWarning();

        fill(register, "ocupado@example.com");
        pickBirthDate(register, 1992, Calendar.MARCH, 8);
        save(register);
        TextView warning = register.findViewById(R.id.tv_login_register_warning);
        // The message arrives with the server's answer, which is why the test waits for the view
        // to become visible.
        waitUntil("server message", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals(register.getString(R.string.error_login_already_exists), warning.getText().toString());
        assertFalse(register.isFinishing());
        // The refused registration stores no user on the device.
        assertNull(PersistenceUtils.getInstance().getUser(app));
    }
}
