package com.lanlalix.android.rem.activity.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start, second half: the launcher with a stored user logs in again with its api_key. */
public class SplashLoginAgainTest extends AppTest {

    /** A first start seeds the programme; then the user is stored as after a log-in. */
    private User seededAndSignedIn(String email) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        return signedInUser(email, "secreto12");
    }

    @Test
    public void storedUserLogsInAgainAndOpensMain() throws Exception {
        User user = seededAndSignedIn("otravez@example.com");
        // changed on the server since: the device gets the server's user back
        post("users/update", "api_key", user.getAccessToken(), "name", "Lucía");

        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = follow(MainActivity.class);

        TextView name = ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0)
                .findViewById(R.id.drawer_username);
        assertEquals("LUCÍA PÉREZ", name.getText().toString());
        assertEquals("Lucía", PersistenceUtils.getInstance().getUser(app).getName());
    }

    @Test
    public void apiKeyUnknownToServerOpensLogin() throws Exception {
        User user = seededAndSignedIn("borrada@example.com");
        post("users/delete", "api_key", user.getAccessToken());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        follow(LoginActivity.class);
        assertEquals(true, splash.isFinishing());
    }
}
