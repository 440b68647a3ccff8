/*
 * Drives the log-in screen from a fresh launcher run against the local server. launch seeds the
 * programme and returns the LoginActivity that the launcher starts, and type and error work on
 * text input layouts by id. The e-mail tests go from the form's own checks to a wrong password, a
 * page that is not JSON and a stopped server, each ending in the warning text. The Facebook tests
 * skip the SDK: they call the activity's authorization callback with an Authorization built from
 * an uid, a name and an e-mail. The stored user is then checked through PersistenceUtils and the
 * server's records.
 */
package com.lanlalix.android.rem.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.IntroductionVideoActivity;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.model.Authorization;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.social.facebook.FacebookUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import apiserver.ApiServer;

/** Log in with e-mail and password, log in with Facebook: from the launcher. */
public class LoginActivityTest extends AppTest {

    /** The launcher with no user seeds the programme and opens the login screen. */
    private LoginActivity launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        return follow(LoginActivity.class);
    }

    private static void type(LoginActivity login, int til, String text) {
        ((TextInputLayout) login.findViewById(til)).getEditText().setText(text);
    }

    private static String error(LoginActivity login, int til) {
        // String.valueOf turns a null error into "null", so a missing error fails the equality
        // check instead of throwing.
        return String.valueOf(((TextInputLayout) login.findViewById(til)).getError());
    }

    /** What FacebookUtils.createAuthorization hands on after the SDK's Graph request answered. */
    private static Authorization facebookAnswer(String uid, String name, String email) {
        // The "fb-token-" prefix plus the uid makes the token the server stores recognisable in
        // later checks.
        return new Authorization("facebook", uid, "fb-token-" + uid, "", name, FacebookUtils.getProfileImage(uid), email);
    }

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        // The account exists before the screen opens, so at the second attempt only the password
        // is wrong.
        post("users/create", "email", "luis@example.com", "password", "secreto12", "name", "Luis",
                "surname", "Gil", "date_of_birth", "1980-01-02", "gender", "male");
        LoginActivity login = launch();
        TextView warning = login.findViewById(R.id.tv_login_warning);

        // the form's rules first: nothing is sent
        type(login, R.id.til_login_email, "luis@example");
        // "luis@example" fails the e-mail check, and "corta" has 5 characters against the minimum
        // of 8. Both errors are set by one click.
        type(login, R.id.til_login_password, "corta");
        login.findViewById(R.id.bt_login).performClick();
        assertEquals(login.getString(R.string.validator_email), error(login, R.id.til_login_email));
        assertEquals(login.getString(R.string.validator_min_length, 8), error(login, R.id.til_login_password));

        type(login, R.id.til_login_email, "luis@example.com");
        type(login, R.id.til_login_password, "secreto99");
        login.findViewById(R.id.bt_login).performClick();
        waitUntil("API error", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.error_unauthorized), warning.getText().toString());
        // A refused log-in stores no user on the device.
        assertNull(PersistenceUtils.getInstance().getUser(app));

        type(login, R.id.til_login_password, "secreto12");
        login.findViewById(R.id.bt_login).performClick();
        // the first log-in on this device opens the introduction, later ones the main screen
        follow(IntroductionVideoActivity.class);
        assertEquals("luis@example.com", PersistenceUtils.getInstance().getUser(app).getEmail());
        // The token stored on the device is the api_key the server holds for that account.
        assertEquals(server.findUserByEmail("luis@example.com").apiKey(),
                PersistenceUtils.getInstance().getUser(app).getAccessToken());
        // The same form again: the first log-in on this device has already happened, so this time
        // the main screen opens.
        login.findViewById(R.id.bt_login).performClick();
        follow(MainActivity.class);
    }

    @Test
    public void answerThatIsNoJsonShowsAnError() throws Exception {
        LoginActivity login = launch();
        TextView warning = login.findViewById(R.id.tv_login_warning);
        type(login, R.id.til_login_email, "luis@example.com");
        type(login, R.id.til_login_password, "secreto12");
        // a page with status 200 at the API's address, as a captive portal gives
        String api = APIHelper.API_URL;
        // API_URL is a static field that is shared across tests. The trailing "?" turns whatever
        // path the app appends into a query string, so the request gets the server's root page
        // instead of an API answer.
        APIHelper.API_URL = "http://127.0.0.1:" + PORT + "/?";
        try {
            login.findViewById(R.id.bt_login).performClick();
            waitUntil("error", () -> warning.getVisibility() == View.VISIBLE);
        } finally {
            // Restored in finally, so that a timeout does not leave later tests using the wrong
            // address.
            APIHelper.API_URL = api;
        }
        assertEquals(login.getString(R.string.error_something_wrong), warning.getText().toString());
        assertNull(PersistenceUtils.getInstance().getUser(app));
    }

    @Test
    public void serverDownShowsItsMessage() throws Exception {
        LoginActivity login = launch();
        // The server stops only after launch, so the launcher's own start has already succeeded.
        server.stop();
        try {
            type(login, R.id.til_login_email, "luis@example.com");
            type(login, R.id.til_login_password, "secreto12");
            login.findViewById(R.id.bt_login).performClick();
            TextView warning = login.findViewById(R.id.tv_login_warning);
            waitUntil("server down", () -> warning.getVisibility() == View.VISIBLE);
            assertEquals(login.getString(R.string.error_server_down), warning.getText().toString());
        } finally {
            // Restarted on the same port and content directory, because later tests and the
            // class's final stop use the static server.
            server = ApiServer.start(PORT, contentDir);
        }
    }

    @Test
    public void facebookKnownIdentityLogsIn() throws Exception {
        post("users/create", "email", "marta@example.com", "password", "secreto12", "name", "Marta",
                "surname", "Ruiz", "date_of_birth", "1985-03-04", "gender", "female",
                "provider_name", "facebook", "provider_uid", "1001", "provider_token", "old-token");
        LoginActivity login = launch();
        // the button hands over to the Facebook SDK's login screen, whose answer comes back as
        // the Graph request's authorization
        login.findViewById(R.id.bt_login_facebook).performClick();
        // Only the class of the started activity is checked; nothing from the SDK runs after it.
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The callback is called directly, which the test can do because it sits in the activity's
        // package.
        login.mAuthorizationCallback.success(facebookAnswer("1001", "Marta Ruiz", "marta@example.com"));
        follow(IntroductionVideoActivity.class);
        assertEquals("marta@example.com", PersistenceUtils.getInstance().getUser(app).getEmail());
        // The log-in replaced the stored "old-token" with the token from the new answer.
        assertEquals("fb-token-1001", server.findUserByEmail("marta@example.com").identities().get(0).token());
    }

    @Test
    public void facebookUnknownIdentityRegistersPrefilledAndThenLogsIn() throws Exception {
        LoginActivity login = launch();

        login.mAuthorizationCallback.success(facebookAnswer("2002", "Pablo Sanz", "pablo@example.com"));
        // An uid the server does not know leads to registration, with name and e-mail prefilled
        // from the answer.
        LoginRegisterActivity register = follow(LoginRegisterActivity.class);
        LoginRegisterActivityTest.closeWarning();
        assertEquals("Pablo Sanz", LoginRegisterActivityTest.text(register, R.id.til_login_register_username));
        assertEquals("pablo@example.com", LoginRegisterActivityTest.text(register, R.id.til_login_register_email));
        assertEquals(register.getString(R.string.login_fill_information, "Pablo Sanz"),
                ((TextView) register.findViewById(R.id.tv_login_register_warning)).getText().toString());

        LoginRegisterActivityTest.type(register, R.id.til_login_register_surname, "Sanz");
        LoginRegisterActivityTest.type(register, R.id.til_login_register_password, "secreto12");
        register.findViewById(R.id.rb_login_register_male).performClick();
        LoginRegisterActivityTest.pickBirthDate(register, 1990, 6, 15);
        register.findViewById(R.id.tv_login_register_terms_switch).performClick();
        // Saving goes through the toolbar menu item, which only works after the birth date,
        // gender, password and terms have been filled in above.
        shadowOf(register).clickMenuItem(R.id.action_save);
        follow(IntroductionVideoActivity.class);
        // The registration linked the Facebook uid 2002 to the new account.
        assertEquals("2002", server.findUserByEmail("pablo@example.com").identities().get(0).uid());

        // the next Facebook login finds the identity; it is the first log-in on this device
        PersistenceUtils.getInstance().logout(app);
        login = launch();
        login.mAuthorizationCallback.success(facebookAnswer("2002", "Pablo Sanz", "pablo@example.com"));
        follow(IntroductionVideoActivity.class);
        assertEquals("pablo@example.com", PersistenceUtils.getInstance().getUser(app).getEmail());
    }
}
