/*
 * Walks the forgotten-password flow from the splash and login screens: ask for a mailed code,
 * enter it with a new password, then log in with that password. Along the way it checks three
 * failure cases. An answer from a non-API page counts as a failed send. Mismatched passwords are
 * caught before sending. A wrong code leaves the old password in place and opens no screen.
 */
package com.lanlalix.android.rem.activity.password;

import static com.lanlalix.android.rem.activity.main.fragment.AddTimeFragmentTest.snackbarShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.IntroductionVideoActivity;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Reset a forgotten password, from the login screen's link. */
public class ResetPasswordTest extends AppTest {

    /**
     * The ids passed in are those of TextInputLayouts, so both helpers go through getEditText to
     * reach the actual text field.
     */
    private static void type(Activity activity, int til, String text) {
        ((TextInputLayout) activity.findViewById(til)).getEditText().setText(text);
    }

    private static String text(Activity activity, int til) {
        return ((TextInputLayout) activity.findViewById(til)).getEditText().getText().toString();
    }

    @Test
    public void resetsWithTheMailedCodeAndLogsIn() throws Exception {
        post("users/create", "email", "olvido@example.com", "password", "antigua12");
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(LoginActivity.class).findViewById(R.id.tv_login_forgot_password).performClick();
        ResetPasswordInstructionsActivity instructions = follow(ResetPasswordInstructionsActivity.class);

        type(instructions, R.id.til_reset_pass_email, "olvido@example.com");
        // an error page that is not the API's answer is no sent mail
        String api = APIHelper.API_URL;
        // Points the app at the test server's pages path, so the send gets an answer that is not
        // the API's JSON. The finally block restores the real URL so the later sends and other
        // tests are unaffected.
        APIHelper.API_URL = "http://127.0.0.1:" + PORT + "/pages/";
        try {
            shadowOf(instructions).clickMenuItem(R.id.action_send);
            waitUntil("error", () -> snackbarShows(instructions, R.string.error_something_wrong));
        } finally {
            APIHelper.API_URL = api;
        }
        // No started activity means the failed send did not move on to the reset screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(instructions).clickMenuItem(R.id.action_send);
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class);
        // The reset screen arrives with the email carried over from the instructions screen.
        assertEquals("olvido@example.com", text(reset, R.id.til_reset_pass_email));
        String code = server.getPasswordResetCode("olvido@example.com");

        // two different passwords: nothing is sent
        type(reset, R.id.til_reset_pass_code, code);
        type(reset, R.id.til_reset_pass_password, "nueva1234");
        type(reset, R.id.til_reset_pass_repeat_password, "nueva1243");
        shadowOf(reset).clickMenuItem(R.id.action_save);
        assertEquals(reset.getString(R.string.validator_equals),
                String.valueOf(((TextInputLayout) reset.findViewById(R.id.til_reset_pass_repeat_password)).getError()));

        // Makes a code that surely differs from the real one by changing only its first character.
        // A code starting with 9 gets 0 and any other gets 9, so "4821" becomes "9821" and "9821"
        // becomes "0821".
        String wrong = (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
        type(reset, R.id.til_reset_pass_code, wrong);
        type(reset, R.id.til_reset_pass_repeat_password, "nueva1234");
        shadowOf(reset).clickMenuItem(R.id.action_save);
        waitUntil("code error", () -> reset.getString(R.string.error_code_not_valid)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The refused code left the stored password unchanged and started no screen.
        assertEquals("antigua12", server.findUserByEmail("olvido@example.com").password());
        assertNull(shadowOf(app).getNextStartedActivity());

        type(reset, R.id.til_reset_pass_code, code);
        shadowOf(reset).clickMenuItem(R.id.action_save);
        // The correct code leads back to the login screen with the success toast.
        LoginActivity login = follow(LoginActivity.class);
        assertEquals(reset.getString(R.string.reset_password_succesful), ShadowToast.getTextOfLatestToast());

        type(login, R.id.til_login_email, "olvido@example.com");
        type(login, R.id.til_login_password, "nueva1234");
        login.findViewById(R.id.bt_login).performClick();
        // Logging in with the new password reaches the introduction video and stores that user on
        // the device.
        follow(IntroductionVideoActivity.class);
        assertEquals("olvido@example.com", PersistenceUtils.getInstance().getUser(app).getEmail());
    }
}
