/*
 * Checks the two outcomes of the launcher on a fresh device. With a connection and no stored user,
 * it stores the programme and opens the log-in screen. With no network, it shows a warning and
 * keeps its refresh button, and it starts nothing and stores nothing.
 */
package com.lanlalix.android.rem.activity.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The start, from the launcher. */
public class SplashActivityTest extends AppTest {

    @Test
    public void withoutUserSeedsProgrammeAndOpensLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow(LoginActivity.class);

        REM rem = PersistenceUtils.getInstance().getREM(app);
        // The stored programme has 8 days.
        assertEquals(8, rem.getDays().size());
        int contents = 0;
        for (Day day : rem.getDays()) {
            for (Section section : day.getSections()) {
                contents += section.getContents().size();
            }
        }
        // 30 is the total number of contents, summed over every section of every day.
        assertEquals(30, contents);
    }

    @Test
    public void withoutConnectionShowsWarningAndRefresh() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        TextView warning = splash.findViewById(R.id.tv_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertTrue(warning.getText().toString().contains("REM"));
        splash.findViewById(R.id.bt_refresh).performClick();
        // Moves the looper clock on 2 seconds, so any retry that refresh posts with a delay has
        // time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bt_refresh).getVisibility());
        // Still offline after the refresh: no activity is started and no programme is stored.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(PersistenceUtils.getInstance().getREM(app));
    }
}
