/*
 * Walks from the launcher to one day's detail screen and checks each section's rows and the
 * statistics they show as events arrive. openDays seeds the programme and signs the user in. It
 * posts that user's events to the server as triples of content id, duration in milliseconds and a
 * completion flag. For e-mails starting with "pack" it also redeems a promo code, then runs the
 * launcher again to reach the main screen. openDay opens a day and keeps its activity in details,
 * which row needs in order to find each page's fragment. Later events are emitted through
 * BusProvider rather than the server, and the test waits for the rows to redraw.
 */
package com.lanlalix.android.rem.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.detail.adapter.ContentAdapter.ContentViewHolder;
import com.lanlalix.android.rem.activity.detail.adapter.ContentAdapter.StatsViewHolder;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.activity.multimedia.DownloadActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Event;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.bus.BusProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A day's sections, from its row in the days list. */
public class DayDetailsActivityTest extends AppTest {

    /**
     * openDay sets this and the first test replaces it near its end; row reads from it, so openDay
     * must run before any call to row.
     */
    private DayDetailsActivity details;

    /** Launcher seeds the programme, the user signs in (events given on the server), main screen. */
    private RecyclerView openDays(String email, String... events) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        User user = signedInUser(email, "secreto1");
        // The events are read in threes, so a count that is not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < events.length; i += 3) {
            post("events/create", "api_key", user.getAccessToken(), "content_id", events[i], "duration", events[i + 1],
                    "causes_content_completion", events[i + 2]);
        }
        // Only these users get the REGALO code redeemed for item "REM"; the second test depends on
        // this to open day 3.
        if (email.startsWith("pack")) {
            server.addPromoCode("REGALO");
            post("promo_code_usages/create", "api_key", user.getAccessToken(), "code", "REGALO", "item", "REM");
        }
        // The second launcher run comes after all the server set-up, so everything posted above
        // already exists when the app starts with the stored user.
        Robolectric.buildActivity(SplashActivity.class).setup();
        MainActivity main = follow(MainActivity.class);
        RecyclerView days = main.findViewById(R.id.list);
        waitUntil("days list", () -> days.getVisibility() == View.VISIBLE);
        return days;
    }

    private void openDay(RecyclerView days, int position) {
        days.scrollToPosition(position);
        waitUntil("day row", () -> days.findViewHolderForAdapterPosition(position) != null);
        // The click goes to row_day_layout inside the row, not to the row's item view itself.
        days.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_day_layout).performClick();
        details = follow(DayDetailsActivity.class);
    }

    private RecyclerView.ViewHolder row(int page, int position) {
        // "android:switcher:<pager id>:<page>" is the tag FragmentPagerAdapter gives its pages.
        // Page 0 is the listen section and page 1 the practice section.
        Fragment f = details.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        RecyclerView list = f.getView().findViewById(R.id.list);
        list.scrollToPosition(position);
        // The holder is null until the list has laid out that position, so the test idles the
        // looper until it exists.
        waitUntil("section row", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void showsSectionsContentsAndStatsUpdatedByEvents() throws Exception {
        // day 1: the listen video (0) completed in 8:54, the practice (2) once for a minute
        openDay(openDays("ana@example.com", "0", "534000", "true", "2", "60000", "false"), 1);

        TabLayout tabs = details.findViewById(R.id.tabs);
        // The day has three sections, one tab each, and every tab must carry an icon.
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        assertEquals(0, ((ViewPager) details.findViewById(R.id.pager)).getCurrentItem());

        // listen: the video paired with its audio, on one row
        ContentViewHolder video = (ContentViewHolder) row(0, 0);
        assertEquals("ESCUCHA ATENTA:", text(video.title));
        assertEquals("Saboreando mindfulness", text(video.subtitle));
        // The posted 534000 ms is 534 s, that is 8 min 54 s, shown as "08:54".
        assertEquals("08:54", text(video.card.findViewById(R.id.card_multimedia_content_duration)));
        ImageView snapshot = video.card.findViewById(R.id.card_multimedia_content_snapshot);
        assertEquals(R.drawable.day1section1content1, shadowOf(snapshot.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, video.listen.getVisibility());
        StatsViewHolder listenStats = (StatsViewHolder) row(0, 1);
        // 534 s is under an hour, so the hour field is hidden. The minutes read "8", so the 54
        // seconds are dropped rather than rounded up.
        assertEquals(View.GONE, listenStats.hour.getVisibility());
        assertEquals("8", text(listenStats.min));
        assertEquals("1", text(listenStats.sessions));
        // A count of 1 takes the singular label.
        assertEquals("sesión", text(listenStats.sessionsLabel));
        assertEquals("Sí", text(listenStats.complete));

        video.share.performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.drawable.day1section1content1),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // its audio fetched from the listen button: the row shows the download while it runs (a
        // replay of the video redraws it), the listen button again once it has ended (no file)
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is now collected into background instead of running, so the download
        // stays in progress until the test runs it itself.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        video.listen.performClick();
        follow(DownloadActivity.class);
        // Exactly one background task must have been queued by the download screen.
        waitUntil("download started", () -> background.size() == 1);
        BusProvider.emitEventCreation(new Event(7, 0, 1000, false, 0, 0));
        // row(0, 0) is fetched again on each check, because a redraw may bind a new holder in
        // place of the one read earlier.
        waitUntil("download shown", () -> ((ContentViewHolder) row(0, 0)).listenDownloadingLayout.isShown());
        // Runs the queued download on this thread. The executor is then reset so that later tasks
        // run normally again.
        background.get(0).run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The end of the download is only visible through the generic error toast, so the test
        // waits for its text.
        waitUntil("download ended", () -> details.getString(R.string.error_something_wrong).equals(ShadowToast.getTextOfLatestToast()));
        BusProvider.emitEventCreation(new Event(8, 0, 1000, false, 0, 0));
        waitUntil("listen shown", () -> ((ContentViewHolder) row(0, 0)).listen.isShown());
        assertEquals(View.GONE, ((ContentViewHolder) row(0, 0)).listenDownloadingLayout.getVisibility());

        // practice: one audio, no listen button; not completed yet
        ContentViewHolder audio = (ContentViewHolder) row(1, 0);
        assertEquals(View.GONE, audio.listen.getVisibility());
        StatsViewHolder practiceStats = (StatsViewHolder) row(1, 1);
        // The one practice event of 60000 ms counts as 1 minute.
        assertEquals("1", text(practiceStats.min));
        assertEquals("No", text(practiceStats.complete));

        // a practice of 2 minutes that completes it is created (as the players do)
        BusProvider.emitEventCreation(new Event(9, 2, 120000, true, 3, 1));
        waitUntil("practice stats", () -> "Sí".equals(text(((StatsViewHolder) row(1, 1)).complete)));
        practiceStats = (StatsViewHolder) row(1, 1);
        // 1 minute before plus the 120000 ms event gives 3 minutes. With 2 sessions now, the label
        // turns plural.
        assertEquals("3", text(practiceStats.min));
        assertEquals("2", text(practiceStats.sessions));
        assertEquals("sesiones", text(practiceStats.sessionsLabel));
        // The listen section's statistics are unchanged by a practice event.
        assertEquals("8", text(((StatsViewHolder) row(0, 1)).min));
        // a short replay that does not complete it keeps it completed
        BusProvider.emitEventCreation(new Event(10, 2, 6000, false, 0, 0));
        // The 6000 ms replay adds a third session, which is what the wait looks for.
        waitUntil("replay stats", () -> "3".equals(text(((StatsViewHolder) row(1, 1)).sessions)));
        assertEquals("Sí", text(((StatsViewHolder) row(1, 1)).complete));

        // back from a practice, the players open the day on its section
        Day day = details.getIntent().getParcelableExtra(DayDetailsActivity.EXTRA_DAY);
        // The activity is started directly with the same day and its second section. The casts to
        // Parcelable pick the Parcelable overload of putExtra.
        details = start(DayDetailsActivity.class, new Intent(app, DayDetailsActivity.class)
                .putExtra(DayDetailsActivity.EXTRA_DAY, (Parcelable) day)
                .putExtra(DayDetailsActivity.EXTRA_SECTION, (Parcelable) day.getSections().get(1)));
        // Given a section, the pager opens on that section's page, here 1.
        assertEquals(1, ((ViewPager) details.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void practiceOfTwoAudiosShowsEachCompletion() throws Exception {
        // day 3 (with the pack): the first practice audio (8) completed, the second (9) not
        openDay(openDays("pack@example.com", "8", "266000", "true", "9", "30000", "false"), 3);
        ((TabLayout) details.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting a tab moves the pager through the looper, so the test waits for the current
        // item to change.
        waitUntil("practice tab", () -> ((ViewPager) details.findViewById(R.id.pager)).getCurrentItem() == 1);

        // The two practice audios each take a row before the statistics row, which sits at
        // position 2.
        assertTrue(row(1, 0) instanceof ContentViewHolder);
        assertTrue(row(1, 1) instanceof ContentViewHolder);
        StatsViewHolder stats = (StatsViewHolder) row(1, 2);
        // 266000 + 30000 = 296000 ms, that is 4 min 56 s, shown as "4" over 2 sessions.
        assertEquals("4", text(stats.min));
        assertEquals("2", text(stats.sessions));
        assertEquals("1.er audio y vídeo completados:", text(stats.completeLabel));
        assertEquals("Sí", text(stats.complete));
        // With two audios, a second completion line is shown, and it reads "No" for the audio that
        // was not completed.
        assertEquals(View.VISIBLE, stats.sectionTwoContent.getVisibility());
        assertEquals("No", text(stats.sectionTwoComplete));
    }
}
