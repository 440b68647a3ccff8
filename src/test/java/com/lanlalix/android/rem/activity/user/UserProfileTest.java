/*
 * Exercises the user screens against the test server. It covers the profile and its stats built
 * from recorded events, two overlapping requests on one UserRequest, the update form with its
 * birth-date check, an avatar pick and a rotation, and linking then unlinking a Facebook account.
 * Results are checked in the views, in the server's user record and in the user stored by
 * PersistenceUtils. answerMe and graphRequest answer SDK Graph requests that the test only queues.
 * MediaStoreProvider gives the avatar chooser a media store to talk to.
 */
package com.lanlalix.android.rem.activity.user;

import static com.lanlalix.android.rem.activity.main.fragment.AddTimeFragmentTest.mainWithDrawerItem;
import static com.lanlalix.android.rem.activity.main.fragment.AddTimeFragmentTest.snackbarShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.material.textfield.TextInputLayout;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.parser.ParserUtils;
import com.lanlalix.android.rem.api.request.UserRequest;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import apiserver.ApiServer;

/** Profile and stats, update profile, link and unlink Facebook. */
public class UserProfileTest extends AppTest {

    /** The texts of the views, joined by "|". */
    private static String text(View parent, int... ids) {
        // Texts are joined in id order, with "|" added only before the second and later ones, so
        // ids a and b give "a|b". Every id must be a TextView under parent, or the cast fails.
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) parent.findViewById(id)).getText());
        }
        return texts.toString();
    }

    static EditText edit(Activity activity, int layout) {
        return activity.<TextInputLayout>findViewById(layout).getEditText();
    }

    @Test
    public void profileShowsUserAndProgrammeStats() throws Exception {
        User user = signedInUser("ana@example.com", "password1");
        String key = user.getAccessToken();
        // Durations are in milliseconds: content 1 for 10 minutes, content 2 for 20 and then 5
        // minutes, and one event with no content for 60 minutes.
        post("events/create", "api_key", key, "content_id", "1", "duration", "600000");
        post("events/create", "api_key", key, "content_id", "2", "duration", "1200000");
        post("events/create", "api_key", key, "content_id", "2", "duration", "300000");
        post("events/create", "api_key", key, "duration", "3600000");
        // the days list brings the progress from the server, then the user opens the profile
        MainActivity main = mainWithDrawerItem(R.id.drawer_profile);
        waitUntil("profile", () -> main.findViewById(R.id.user_profile_content) != null
                && main.findViewById(R.id.user_profile_content).getVisibility() == View.VISIBLE);

        View v = main.findViewById(R.id.user_profile_content);
        // The expected age counts whole years from 4 May 1990 to today, so the check holds on any
        // run date.
        int age = Period.between(LocalDate.of(1990, 5, 4), LocalDate.now()).getYears();
        String today = android.text.format.DateFormat.getDateFormat(app).format(new Date());
        assertEquals("ANA PÉREZ|Mujer|" + age + " años|" + ("Usuario desde el " + today).toUpperCase(), text(v,
                R.id.tv_user_profile_name, R.id.tv_user_profile_gender, R.id.tv_user_profile_dob, R.id.tv_user_profile_created_at));
        // 10 + 25 min of contents and one hour outside the app, in 3 sessions
        assertEquals("1|35|3", text(v, R.id.tv_section_stats_hour_value, R.id.tv_section_stats_min_value,
                R.id.tv_section_stats_sessions_value));
        // The dedication blocks reuse the same ids, so text reads them under each block's view.
        // Listening is 10 minutes in 1 session, practice is 20 + 5 = 25 minutes in 2 sessions, and
        // the free hour shows as 1 h 0 min.
        int[] stats = {R.id.tv_dedication_time_minute_value, R.id.tv_dedication_sessions_number};
        assertEquals("10|1", text(v.findViewById(R.id.user_profile_stats_listen), stats));
        assertEquals("25|2", text(v.findViewById(R.id.user_profile_stats_practice), stats));
        assertEquals("1|0", text(v.findViewById(R.id.user_profile_stats_free),
                R.id.tv_dedication_time_hour_value, R.id.tv_dedication_time_minute_value));

        // a created_at that is null, empty or no date is no date, not today
        for (String value : new String[]{"null", "\"\"", "\"ayer\""}) {
            // A JSON null, an empty string and a word that is not a date must each parse to null
            // rather than fall back to a date.
            assertNull(ParserUtils.getDate(new JSONObject("{\"created_at\":" + value + "}"), "created_at"));
        }
    }

    /**
     * A profile fetch and a password update are started on one UserRequest without waiting in
     * between. Each listener must then receive its own answer, and the changed password on the
     * server shows the second call really ran.
     */
    @Test
    public void overlappingCallsOfOneRequestAnswerTheirOwnListeners() throws Exception {
        User user = signedInUser("ines@example.com", "password1");
        UserRequest request = new UserRequest(Robolectric.buildActivity(Activity.class).setup().get());
        // Slot 0 is written only by the profile listener and slot 1 only by the password listener.
        // The array gives the anonymous classes a holder they can write into, since captured
        // locals must be effectively final.
        User[] answers = new User[2];
        request.getProfile(user.getId(), new APIRequestCallback.OnFinishRequestListener<User>() {
            @Override public void onSuccess(User result) { answers[0] = result; }
            @Override public void onFailure(APIError error) { }
        });
        request.updatePassword("password1", "password2", new APIRequestCallback.OnSaveUserFinishRequestListener() {
            @Override public void onSuccess(User result) { answers[1] = result; }
            @Override public void onFailure(APIError error) { }
            @Override public void saveUser(User result) { }
        });
        waitUntil("both answers", () -> answers[0] != null && answers[1] != null);
        assertEquals("password2", server.findUserByEmail("ines@example.com").password());
    }

    @Test
    public void updatesProfileWithAvatar() throws Exception {
        signedInUser("eva@example.com", "password1");
        MainActivity main = mainWithDrawerItem(R.id.drawer_settings);
        main.findViewById(R.id.tv_settings_profile_update).performClick();
        // The update screen is built from the intent that the settings item started, so it gets
        // the same extras the app passes.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateUserProfileActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<UpdateUserProfileActivity> screen = Robolectric.buildActivity(UpdateUserProfileActivity.class, opened).setup();
        UpdateUserProfileActivity update = screen.get();
        assertEquals("Ana", edit(update, R.id.til_update_profile_username).getText().toString());
        assertTrue(update.<RadioButton>findViewById(R.id.rb_update_profile_female).isChecked());

        // a birth date under 18 is refused and nothing is sent
        pickBirthDate(update, LocalDate.now().minusYears(17));
        shadowOf(update).clickMenuItem(R.id.action_save);
        waitUntil("age message", () -> snackbarShows(screen.get(), R.string.user_over_18_validation));
        assertEquals("Ana", server.findUserByEmail("eva@example.com").name());

        pickBirthDate(update, LocalDate.of(1985, 2, 10));
        // the screen turns: the date picked stays
        update = screen.recreate().get();
        edit(update, R.id.til_update_profile_username).setText("Lucía");
        edit(update, R.id.til_update_profile_surname).setText("Gómez");
        update.findViewById(R.id.rb_update_profile_male).performClick();
        // the avatar: a picture picked in the gallery the app asks for (the camera choice of the
        // chooser goes through the device's media store)
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        update.findViewById(R.id.iv_update_profile_avatar).performClick();
        Intent chooser = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // The gallery document URI is mapped in the shadow content resolver to an 800 by 600 JPEG
        // made here, so the app can read the picture it is handed.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(update).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // the chooser opened again and left: the picture picked stays
        update.findViewById(R.id.iv_update_profile_avatar).performClick();
        // A cancelled second pick must not clear the first picture.
        shadowOf(update).receiveResult(shadowOf(update).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        shadowOf(update).clickMenuItem(R.id.action_save);
        waitUntil("saved", update::isFinishing);
        assertEquals("Guardado", ShadowToast.getTextOfLatestToast());

        ApiServer.UserInfo info = server.findUserByEmail("eva@example.com");
        // The server keeps gender in lower case and the stored user in upper case, so the same
        // choice is compared as male and MALE.
        assertEquals("Lucía Gómez 1985-02-10 male",
                info.name() + " " + info.surname() + " " + info.dateOfBirth() + " " + info.gender());
        User stored = PersistenceUtils.getInstance().getUser(app);
        assertEquals("Lucía Gómez 1985-02-10 MALE", stored.getFullName() + " " + stored.getDob() + " " + stored.getGender());
        waitUntil("drawer header", () -> "Lucía Gómez".equals(text(main.findViewById(R.id.navigation_view), R.id.drawer_username)));
        // the server serves the new avatar, scaled to 500 px
        try (InputStream in = new URL("http://127.0.0.1:" + PORT + "/" + info.imageUrl()).openStream()) {
            BufferedImage avatar = ImageIO.read(in);
            assertEquals(500, avatar.getWidth());
            assertEquals(375, avatar.getHeight());
        }
    }

    @Test
    public void linksAndUnlinksFacebook() throws Exception {
        signedInUser("sara@example.com", "password1");
        MainActivity main = mainWithDrawerItem(R.id.drawer_settings);
        main.findViewById(R.id.tv_settings_account_social).performClick();
        SocialLinksActivity social = follow(SocialLinksActivity.class);
        SwitchCompat linked = social.findViewById(R.id.sc_social_links_linked_to_fb);
        View screen = social.getWindow().getDecorView();
        assertFalse(linked.isChecked());
        assertEquals("No conectado con Facebook", text(screen, R.id.tv_linked_to_facebook));

        // the SDK's login screen answers with a token; its Graph requests are answered here
        List<Runnable> graph = new ArrayList<>();
        // The SDK's executor is swapped for one that only adds tasks to graph, so the SDK's Graph
        // requests wait here until answerMe answers them. The finally block restores the original
        // executor for other tests.
        Executor sdkExecutor = FacebookSdk.getExecutor();
        FacebookSdk.setExecutor(graph::add);
        try {
            linked.performClick();
            // The request is read back from the login intent so the token grants exactly the
            // permissions the app asked for.
            ShadowActivity.IntentForResult login = shadowOf(social).getNextStartedActivityForResult();
            assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
            LoginClient.Request request = login.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
                    .getParcelable(LoginFragment.EXTRA_REQUEST);
            AccessToken token = new AccessToken("fb-token-1001", FacebookSdk.getApplicationId(), "1001",
                    request.getPermissions(), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
            // The token result is returned under the LoginFragment keys, the way the SDK's own
            // activity reports a successful login.
            shadowOf(social).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
            // The request for id, name and email is answered first and the link is awaited. Only
            // then does the request for id and name get its answer.
            answerMe(graph, "id,name,email", "{\"id\":\"1001\",\"name\":\"Marta Ruiz\",\"email\":\"marta@example.com\"}");
            waitUntil("linked", () -> PersistenceUtils.getInstance().getUser(app).containsAuthorization("facebook"));
            answerMe(graph, "id,name", "{\"id\":\"1001\",\"name\":\"Marta Ruiz\"}");
        } finally {
            FacebookSdk.setExecutor(sdkExecutor);
        }
        assertTrue(linked.isChecked());
        assertEquals("Conectado con Facebook|Marta Ruiz",
                text(screen, R.id.tv_linked_to_facebook, R.id.tv_social_links_fb_name));
        assertEquals(new ApiServer.Identity("facebook", "1001", "fb-token-1001", ""),
                server.findUserByEmail("sara@example.com").identities().get(0));

        // A second tap unlinks. The wait needs both the server and the stored user to have dropped
        // the identity, and afterwards the SDK's current token must be cleared.
        linked.performClick();
        waitUntil("unlinked", () -> server.findUserByEmail("sara@example.com").identities().isEmpty()
                && !PersistenceUtils.getInstance().getUser(app).containsAuthorization("facebook"));
        assertFalse(linked.isChecked());
        assertEquals("No conectado con Facebook", text(screen, R.id.tv_linked_to_facebook));
        assertEquals(View.GONE, social.findViewById(R.id.social_links_fb_layout).getVisibility());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /** Answers the app's Graph "me" request asking for the fields, as Facebook would. */
    private static void answerMe(List<Runnable> sdkTasks, String fields, String json) throws Exception {
        // Polls graphRequest until a queued task holds a request for exactly these fields. It then
        // calls that request's callback directly with a response built from json, so the app gets
        // its answer without a network call. The one-element array carries the found request out
        // of the lambda.
        GraphRequest[] asked = new GraphRequest[1];
        waitUntil("Graph request for " + fields, () -> (asked[0] = graphRequest(sdkTasks, fields)) != null);
        GraphRequest request = asked[0];
        request.getCallback().onCompleted(new GraphResponse(request, null, json, new JSONObject(json)));
    }

    /** The Graph request with the fields among the SDK's queued async tasks, or null. */
    private static GraphRequest graphRequest(List<Runnable> sdkTasks, String fields) {
        // Iterates a copy because a matching task is removed from the list inside the loop. That
        // removal also means the same request is never answered twice. Matching on the fields
        // parameter is exact, so "id,name" never matches "id,name,email".
        for (Runnable task : new ArrayList<>(sdkTasks)) {
            // the executor gets the AsyncTask's future, which holds its GraphRequestAsyncTask
            for (Field f : task.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object owner = ReflectionHelpers.getField(task, f.getName());
                if (!(owner instanceof GraphRequestAsyncTask)) continue;
                for (GraphRequest r : ((GraphRequestAsyncTask) owner).getRequests()) {
                    if (fields.equals(r.getParameters().getString("fields")) && sdkTasks.remove(task)) return r;
                }
            }
        }
        return null;
    }

    /** The device's media store, as far as a camera target file needs it. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        /**
         * The other members give fixed answers: a null cursor for every query, image/jpeg as every
         * type, the incoming URI back from insert, and zero rows for delete and update.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Months are zero-based in updateDate, so 10 February 1985 is passed as year 1985, month 1,
     * day 10.
     */
    private static void pickBirthDate(UpdateUserProfileActivity update, LocalDate date) {
        update.findViewById(R.id.tv_update_profile_dob).performClick();
        waitUntil("date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close makes sure the picked date was delivered before the
        // caller goes on.
        waitUntil("date picked", () -> !picker.isShowing());
    }
}
