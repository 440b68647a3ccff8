/*
 * Robolectric tests of the main screen reached from the launcher with a signed-in user.
 * seedAndSignIn runs the launcher once with no user so the programme is seeded, then signs a user
 * in. launch runs the launcher again and takes the MainActivity it starts. tap drives drawer items
 * and returns the started intent, or null when the item only swaps the section in the content
 * frame. The tests cover the drawer header and sections, the title after recreation, the about
 * items' intents, the days list's progress icons and locks, and how buying the pack changes the
 * list and the drawer.
 */
package com.lanlalix.android.rem.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.LicensesActivity;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.main.adapter.DaysAdapter.DayViewHolder;
import com.lanlalix.android.rem.activity.main.fragment.AddTimeFragment;
import com.lanlalix.android.rem.activity.main.fragment.DaysFragment;
import com.lanlalix.android.rem.activity.main.fragment.DownloadFragment;
import com.lanlalix.android.rem.activity.main.fragment.SettingsFragment;
import com.lanlalix.android.rem.activity.message.MyMessageShowActivity;
import com.lanlalix.android.rem.activity.purchase.PurchaseActivity;
import com.lanlalix.android.rem.activity.user.UserProfileFragment;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.receiver.MyMessageReceiver;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Main screen and drawer, days list: from the launcher with a signed-in user. */
public class MainActivityTest extends AppTest {

    /**
     * Set by seedAndSignIn; its access token is used to post events and promo code usages as this
     * user.
     */
    private User user;
    /**
     * Set by launch, or taken from a controller when the test builds MainActivity directly.
     */
    private MainActivity main;

    /** The launcher seeds the programme (no user yet), then the user signs in. */
    private void seedAndSignIn(String email) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The first launcher run has no user, so it starts another screen; reading that intent
        // here also removes it from the queue that tap reads later.
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        user = signedInUser(email, "secreto1");
    }

    /** The launcher logs in again with the stored user and opens the main screen. */
    private void launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = follow(MainActivity.class);
    }

    private Menu drawer() {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
    }

    /** Taps a drawer item and returns the activity it started, if any. */
    private Intent tap(int item) {
        drawer().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent it returns, so each tap sees only what it
        // started itself, or null.
        return shadowOf(app).getNextStartedActivity();
    }

    private String title() {
        // String.valueOf makes a null title read as "null" instead of throwing.
        return String.valueOf(((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }

    private Fragment section() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = section().getView().findViewById(R.id.list);
        // The list is visible only once the days have loaded; scrolling then binds the row, since
        // findViewHolderForAdapterPosition gives null for rows that are not laid out.
        waitUntil("days list", () -> list.getVisibility() == View.VISIBLE);
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static int drawableId(ImageView view) {
        // Icons are compared by the resource the drawable was created from, as drawable objects
        // cannot be compared directly.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerShowsUserAndOpensEachSection() throws Exception {
        seedAndSignIn("drawer@example.com");
        launch();

        View header = ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0);
        assertEquals("ANA PÉREZ", ((TextView) header.findViewById(R.id.drawer_username)).getText().toString());
        // no picture of the user yet: the placeholder
        assertNotNull(((ImageView) header.findViewById(R.id.drawer_avatar)).getDrawable());
        // With no personal message kept the message item is hidden; without the pack the purchase
        // item is offered.
        assertFalse(drawer().findItem(R.id.drawer_message).isVisible());
        assertTrue(drawer().findItem(R.id.drawer_purchase_pack).isVisible());
        assertTrue(section() instanceof DaysFragment);
        assertEquals(main.getString(R.string.drawer_days), title());

        // the profile last: it is left only once the server has answered its users/show
        int[] items = {R.id.drawer_add_time, R.id.drawer_settings, R.id.drawer_download_manager, R.id.drawer_profile};
        Class<?>[] fragments = {AddTimeFragment.class, SettingsFragment.class, DownloadFragment.class, UserProfileFragment.class};
        int[] titles = {R.string.drawer_add_time_title, R.string.drawer_settings, R.string.drawer_download_manager,
                R.string.title_activity_user_profile};
        // The three arrays are read in step, so they must keep the same length and order.
        for (int i = 0; i < items.length; i++) {
            tap(items[i]);
            assertTrue(fragments[i].isInstance(section()));
            assertEquals(main.getString(titles[i]), title());
        }
        waitUntil("profile shown", () -> section().getView().findViewById(R.id.user_profile_content).isShown());
        tap(R.id.drawer_days);
        // The drawer header is a second way into the profile.
        header.performClick();
        waitUntil("profile from header", () -> section() instanceof UserProfileFragment);
        waitUntil("profile shown", () -> section().getView().findViewById(R.id.user_profile_content).isShown());
        // the profile left before a slow server answers: its answer finds no screen to fill
        synchronized (server) {
            // Both taps run while this test holds the server's monitor, so they finish before any
            // server code that synchronizes on it can run.
            tap(R.id.drawer_profile);
            tap(R.id.drawer_days);
        }
        // After the pending requests end, the days section must still be the one shown.
        endRequests();
        assertTrue(section() instanceof DaysFragment);

        // Unlike the sections, the purchase item starts an activity.
        assertEquals(PurchaseActivity.class.getName(), tap(R.id.drawer_purchase_pack).getComponent().getClassName());

        // the personal message comes back (its alarm fires): the drawer offers it
        PersistenceUtils.getInstance().saveMessage(app, "Respira");
        // The receiver is called directly, as its alarm would call it, after a message has been
        // saved.
        new MyMessageReceiver().onReceive(app, new Intent(app, MyMessageReceiver.class));
        waitUntil("message item", () -> drawer().findItem(R.id.drawer_message).isVisible());
        assertEquals(MyMessageShowActivity.class.getName(), tap(R.id.drawer_message).getComponent().getClassName());
    }

    @Test
    public void recreatedScreenKeepsTheSectionTitle() throws Exception {
        seedAndSignIn("giro@example.com");
        // MainActivity is built directly rather than through the launcher, so the controller can
        // recreate it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        tap(R.id.drawer_settings);

        // Recreation must restore the settings title, and opening and closing the drawer without
        // animation must not reset it.
        main = controller.recreate().get();
        assertEquals(main.getString(R.string.drawer_settings), title());
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        drawerLayout.closeDrawer(GravityCompat.START, false);
        assertEquals(main.getString(R.string.drawer_settings), title());
    }

    @Test
    public void aboutItemsStartTheirIntents() throws Exception {
        seedAndSignIn("about@example.com");
        launch();

        // Each about item starts an intent; tap returns it, so the assertions read its data or
        // extras.
        assertEquals("http://homecoming.example/", tap(R.id.drawer_about_app).getDataString());
        // The suggestion email travels inside the started intent's EXTRA_INTENT, so its action,
        // address and subject are read from there.
        Intent email = tap(R.id.drawer_about_suggestions).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:info@homecoming.example", email.getDataString());
        assertEquals("[REM Volver a casa] Sugerencia", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(APIHelper.URL_PRIVACY_POLICY, tap(R.id.drawer_about_privacy).getDataString());
        assertEquals(APIHelper.URL_TERMS_AND_CONDITIONS, tap(R.id.drawer_about_terms).getDataString());
        assertEquals("http://www.clinic.example/", tap(R.id.drawer_about_fibhulp).getDataString());
        assertEquals("http://developer.example", tap(R.id.drawer_about_sg).getDataString());
        // Rating opens the store page of this app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), tap(R.id.drawer_about_rate).getDataString());
        Intent share = tap(R.id.drawer_about_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("REM Volver a casa"));
        // The shared image is the day0 drawable, referenced by an android.resource URI built from
        // the package name and the resource id.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.drawable.day0),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // no Facebook app installed: its web page
        assertEquals("https://www.facebook.com/SampleApp-1000000000000001", tap(R.id.drawer_about_follow_fb).getDataString());
        // Only the start of the follow URL is fixed by this assertion.
        assertTrue(tap(R.id.drawer_about_follow_tw).getDataString().startsWith("https://twitter.com/intent/follow"));
        assertEquals(LicensesActivity.class.getName(), tap(R.id.drawer_about_licenses).getComponent().getClassName());
    }

    @Test
    public void daysShowProgressAndLockDaysAfterTheSecond() throws Exception {
        seedAndSignIn("days@example.com");
        String key = user.getAccessToken();
        // day 1: the listen video (id 0) completed, the practice (id 2) started; 25 min outside the app
        post("events/create", "api_key", key, "content_id", "0", "duration", "534000", "causes_content_completion", "true");
        // Content 2 is posted with causes_content_completion false, so it counts as started but
        // not completed.
        post("events/create", "api_key", key, "content_id", "2", "duration", "60000", "causes_content_completion", "false");
        // With no content_id the event counts as time outside the app: 1500000 ms is the 25
        // minutes.
        post("events/create", "api_key", key, "duration", "1500000");
        launch();

        DayViewHolder day1 = (DayViewHolder) row(1);
        assertEquals("1", day1.id.getText().toString());
        assertEquals("ESTABLECERSE EN MINDFULNESS", day1.title.getText().toString());
        // Dark gray marks the completed listen section; the started practice keeps the same light
        // gray as the untouched integrate section.
        assertEquals(R.drawable.ic_section_listen_dark_gray, drawableId(day1.listenIcon));
        assertEquals(R.drawable.ic_section_practice_light_gray, drawableId(day1.practiceIcon));
        assertEquals(R.drawable.ic_section_integrate_light_gray, drawableId(day1.integrateIcon));
        assertEquals(View.INVISIBLE, day1.lockIcon.getVisibility());
        // Both posted durations are kept on the device: 1500000 ms outside the app and 534000 ms
        // for content 0.
        assertEquals(1500000L, PersistenceUtils.getInstance().getREM(app).getDedicatedTimeOutsideApp());
        assertEquals(534000, PersistenceUtils.getInstance().getREM(app).getContent(0).getUserContent().getDuration());

        DayViewHolder day2 = (DayViewHolder) row(2);
        assertEquals("2", day2.id.getText().toString());
        day2.layout.performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(DayDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The row at position 2 shows "2" but carries the day with id 1, so the number shown is
        // one more than the id.
        assertEquals(1, ((Day) details.getParcelableExtra(DayDetailsActivity.EXTRA_DAY)).getId());

        DayViewHolder day3 = (DayViewHolder) row(3);
        // Without the pack, day 3 is locked: it shows no number, shows the lock icon and still
        // draws the path above it.
        assertEquals("", day3.id.getText().toString());
        assertEquals(View.VISIBLE, day3.lockIcon.getVisibility());
        assertNotNull(day3.lockIcon.getDrawable());
        assertEquals(View.VISIBLE, day3.feetTop.getVisibility());
        day3.layout.performClick();
        // Tapping a locked day opens the purchase screen instead of the day's details.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the last day has no path to a next one
        assertEquals(View.INVISIBLE, ((DayViewHolder) row(8)).feetTop.getVisibility());
    }

    @Test
    public void withThePackNoDayIsLockedAndPurchaseIsHidden() throws Exception {
        seedAndSignIn("pack@example.com");
        server.addPromoCode("REGALO");
        // Using a promo code for the REM item gives the user the pack, as the assertions below
        // depend on.
        post("promo_code_usages/create", "api_key", user.getAccessToken(), "code", "REGALO", "item", "REM");
        launch();

        // With the pack, the purchase item is hidden and days after the second open their details.
        assertFalse(drawer().findItem(R.id.drawer_purchase_pack).isVisible());
        DayViewHolder day5 = (DayViewHolder) row(5);
        assertEquals("5", day5.id.getText().toString());
        assertEquals(View.INVISIBLE, day5.lockIcon.getVisibility());
        day5.layout.performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(DayDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Row 5 shows "5" and carries the day with id 4, the same offset of one as in the locked
        // case.
        assertEquals(4, ((Day) details.getParcelableExtra(DayDetailsActivity.EXTRA_DAY)).getId());
    }
}
