/*
 * Robolectric tests of the two account actions in the drawer's settings: logging out and deleting
 * the account. settingsOfDeviceInUse builds a device with local data of every kind (user,
 * practice, message, downloaded file, reminder preferences), opens the main screen through the
 * launcher and switches to the settings section. tapAndConfirm taps an entry and accepts its
 * confirmation dialog, after which each test expects the login screen. assertLocalDataCleared is
 * the check both tests share; log out also keeps the programme and the server account, while
 * delete removes the account on the server.
 */
package com.lanlalix.android.rem.activity.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Log out and delete the account, from the settings of the main screen's drawer. */
public class AccountSettingsTest extends AppTest {

    /**
     * Created empty by settingsOfDeviceInUse, so the log out test can check that the file is gone.
     */
    private File download;

    /**
     * A device in use: programme seeded at the first start, user signed in, a practice and a
     * message kept, a content downloaded, a daily reminder set; then the launcher and the drawer's
     * settings.
     */
    private MainActivity settingsOfDeviceInUse(String email) throws Exception {
        // The first launcher run has no user yet; it seeds the programme and leads to login, where
        // the user then signs in.
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(LoginActivity.class);
        signedInUser(email, "secreto12");
        PersistenceUtils store = PersistenceUtils.getInstance();
        REM rem = store.getREM(app);
        Day day = rem.getDays().get(1);
        // The kept practice is the first content of the first section of the day at index 1.
        store.savePractice(app, new Practice(day, day.getSections().get(0), day.getSections().get(0).getContents().get(0)));
        store.saveMessage(app, "Respira");
        Content content = rem.getContent(0);
        download = DownloadUtils.contentFile(app, content);
        // The parent folder may not exist yet; createNewFile returns true only when the file is
        // new, so the assertion proves the file was made here.
        download.getParentFile().mkdirs();
        assertTrue(download.createNewFile());
        // The reminder is turned on for 21:30, so clearing can be seen on all three keys.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsFragment.PREF_REMINDER, true)
                .putInt("reminder_hour", 21).putInt("reminder_minute", 30).apply();

        // The second launcher run finds the stored user and goes to the main screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = follow(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_settings, 0);
        waitUntil("settings", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        return main;
    }

    /** Taps the settings entry and confirms the dialog it shows. */
    private static void tapAndConfirm(MainActivity main, int entry, int title) {
        main.findViewById(entry).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes the test fail if the tap shows a different dialog than
        // expected.
        assertEquals(main.getString(title), ((TextView) dialog.findViewById(
                androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void assertLocalDataCleared() {
        PersistenceUtils store = PersistenceUtils.getInstance();
        assertNull(store.getUser(app));
        assertNull(store.getPractice(app));
        assertNull(store.getMessage(app));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The default here is true, so this passes only when the reminder is stored as false;
        // removing the key would fail it.
        assertFalse(prefs.getBoolean(SettingsFragment.PREF_REMINDER, true));
        // Hour and minute must be removed, not just changed.
        assertFalse(prefs.contains("reminder_hour"));
        assertFalse(prefs.contains("reminder_minute"));
    }

    @Test
    public void logOutClearsTheDeviceAndOpensLogin() throws Exception {
        MainActivity main = settingsOfDeviceInUse("salir@example.com");

        tapAndConfirm(main, R.id.tv_settings_account_logout, R.string.dialog_logout_title);
        follow(LoginActivity.class);
        assertLocalDataCleared();
        // Logging out also deletes the downloaded content file.
        assertFalse(download.exists());
        // the programme stays, and the account too
        assertNotNull(PersistenceUtils.getInstance().getREM(app));
        assertNotNull(server.findUserByEmail("salir@example.com"));
    }

    @Test
    public void deleteAccountRemovesItOnServerAndOpensLogin() throws Exception {
        MainActivity main = settingsOfDeviceInUse("baja@example.com");

        tapAndConfirm(main, R.id.tv_settings_account_delete, R.string.dialog_delete_account_title);
        follow(LoginActivity.class);
        // Deleting reaches the server: the account no longer exists there, unlike after log out.
        assertNull(server.findUserByEmail("baja@example.com"));
        assertLocalDataCleared();
    }
}
