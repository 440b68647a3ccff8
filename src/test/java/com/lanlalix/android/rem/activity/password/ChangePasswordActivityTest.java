/*
 * Drives the change-password screen end to end, starting from the settings item of the main screen
 * for a signed-in user. Each call to save fills the three password fields and taps the save menu
 * action. The first two attempts are stopped by the screen's own checks and the third by the
 * server. Only the last attempt changes the stored password, and a login with the new password
 * then succeeds.
 */
package com.lanlalix.android.rem.activity.password;

import static com.lanlalix.android.rem.activity.main.fragment.AddTimeFragmentTest.mainWithDrawerItem;
import static com.lanlalix.android.rem.activity.main.fragment.AddTimeFragmentTest.snackbarShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Change the password, from the settings. */
public class ChangePasswordActivityTest extends AppTest {

    /**
     * The screen under test. field and save both read it, so the test must assign it before
     * calling either.
     */
    private ChangePasswordActivity screen;

    private TextInputLayout field(int id) {
        return screen.findViewById(id);
    }

    /**
     * All three fields are set on every call, so each attempt uses exactly the values given and
     * not leftovers from the previous attempt.
     */
    private void save(String old, String password, String repeated) {
        field(R.id.til_edit_profile_old_password).getEditText().setText(old);
        field(R.id.til_edit_profile_new_password).getEditText().setText(password);
        field(R.id.til_edit_profile_repeat_password).getEditText().setText(repeated);
        shadowOf(screen).clickMenuItem(R.id.action_save);
    }

    @Test
    public void changesPasswordAfterValidation() throws Exception {
        signedInUser("ana@example.com", "password1");
        MainActivity main = mainWithDrawerItem(R.id.drawer_settings);
        main.findViewById(R.id.tv_settings_account_change_password).performClick();
        screen = follow(ChangePasswordActivity.class);

        // A five-character password fails the eight-character rule, so the error goes on the new
        // password field and nothing is sent.
        save("password1", "short", "short");
        assertEquals("Debe tener al menos 8 caracteres",
                String.valueOf(field(R.id.til_edit_profile_new_password).getError()));
        save("password1", "newpassword1", "newpassword2");
        assertEquals("Las contraseñas no coinciden",
                String.valueOf(field(R.id.til_edit_profile_repeat_password).getError()));
        // a wrong old password is refused by the server
        save("wrongpass1", "newpassword1", "newpassword1");
        waitUntil("server error", () -> snackbarShows(screen, R.string.error_unauthorized));
        // The stored password is still the old one, so the refused attempt changed nothing on the
        // server.
        assertEquals("password1", server.findUserByEmail("ana@example.com").password());

        save("password1", "newpassword1", "newpassword1");
        waitUntil("saved", screen::isFinishing);
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());
        assertEquals("newpassword1", server.findUserByEmail("ana@example.com").password());
        assertTrue(post("users/login", "email", "ana@example.com", "password", "newpassword1").has("user"));
    }
}
