/*
 * Runs one whole practice on a signed-in device. The content is downloaded from a day's practice
 * tab, a distress test is answered before, the audio plays to its end, and a second test is
 * answered after. The finished session must reach the server as one event carrying both feelings,
 * show in the day's stats, and be logged to analytics. feel is the step shared by both tests: pick
 * an option and go on to the message screen.
 */
package com.lanlalix.android.rem.activity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.multimedia.AudioPlayerActivity;
import com.lanlalix.android.rem.activity.multimedia.DownloadActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import apiserver.ApiServer;

/** A practice with the feeling tests before and after, from the practice section's play icon. */
public class PracticeTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Picks the feeling of the option view and goes on to the message. */
    private TestMessageActivity feel(TestDistressActivity test, int option) {
        test.findViewById(option).performClick();
        test.findViewById(R.id.bt_test_message_start).performClick();
        return follow(TestMessageActivity.class);
    }

    @Test
    public void practiceWithFeelingTestsSendsTheSession() throws Exception {
        // Waiting until the splash screen starts its next screen lets its start-up finish before
        // any user is signed in.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        signedInUser("practica@example.com", "secreto1");
        // The practised day is the first day of the programme stored on the device for this user.
        Day day = PersistenceUtils.getInstance().getREM(app).getDays().get(0);
        Files.write(new File(contentDir, "Content3.mp3").toPath(), new byte[20000]);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));

        // the practice tab's play icon: not on the device yet, so it is downloaded first
        Intent intent = new Intent(app, DayDetailsActivity.class)
                .putExtra("day", (Parcelable) day).putExtra("section", (Parcelable) day.getSections().get(1));
        ActivityController<DayDetailsActivity> details = Robolectric.buildActivity(DayDetailsActivity.class, intent).setup();
        // The practice tab is page 1 of the pager. Its fragment is found by the tag a fragment
        // pager adapter gives its pages: "android:switcher:", the pager id, ":", and the position.
        Fragment page = details.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        RecyclerView list = page.getView().findViewById(R.id.list);
        waitUntil("contents", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_multimedia_content_icon).performClick();
        // The details screen is paused and stopped, as it would be when the download screen covers
        // it.
        details.pause().stop();
        follow(DownloadActivity.class);

        // pre test: nothing picked shows the message
        TestDistressActivity pre = follow(TestDistressActivity.class);
        pre.findViewById(R.id.bt_test_message_start).performClick();
        String empty = pre.getString(R.string.test_distress_empty_value);
        waitUntil("snackbar", () -> {
            View bar = pre.findViewById(com.google.android.material.R.id.snackbar_text);
            return bar != null && empty.equals(((TextView) bar).getText().toString());
        });
        // In this test option 4 is later recorded on the server as pre feeling 3, and option 6 as
        // post feeling 5.
        TestMessageActivity preMessage = feel(pre, R.id.test_distress_4);
        assertEquals(pre.getString(R.string.test_distress_message_pre_normal), text(preMessage, R.id.tv_test_message));

        // the practice plays to its end
        preMessage.findViewById(R.id.bt_test_message_start).performClick();
        AudioPlayerActivity player = follow(AudioPlayerActivity.class);
        // The player's video surface is never created in tests, so each registered callback is
        // told it was, as the platform would do once a real surface exists.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.video_surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // 61 seconds of main looper time carries playback past the content's end, about one minute
        // going by the event's duration checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        // post test and its message, then the session is sent
        TestDistressActivity post = follow(TestDistressActivity.class);
        assertEquals(View.INVISIBLE, post.findViewById(R.id.iv_close).getVisibility());
        TestMessageActivity postMessage = feel(post, R.id.test_distress_6);
        assertEquals(post.getString(R.string.test_distress_message_post_good), text(postMessage, R.id.tv_test_message));
        // Logs are cleared just before the session is sent, so the analytics check at the end only
        // sees entries from sending it.
        ShadowLog.clear();
        postMessage.findViewById(R.id.bt_test_message_start).performClick();
        DayDetailsActivity after = follow(DayDetailsActivity.class);

        ApiServer.Event event = server.findUserByEmail("practica@example.com").events().get(0);
        assertEquals(Integer.valueOf(2), event.contentId());
        // The 100 ms delta allows for timing around the one-minute playback.
        assertEquals(60000, event.duration(), 100);
        assertTrue(event.causesContentCompletion());
        assertEquals(Integer.valueOf(3), event.preFeeling());
        assertEquals(Integer.valueOf(5), event.postFeeling());
        // The stats fill in asynchronously, so the sessions count is awaited before the complete
        // flag is read.
        waitUntil("stats", () -> "1".equals(text(after, R.id.tv_section_stats_sessions_value)));
        assertEquals(after.getString(R.string.action_yes), text(after, R.id.tv_section_stats_complete));
        // the analytics label is the content's id
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalyticsUtils").stream().anyMatch(
                log -> log.msg.contains("[category]=[ViewContent]") && log.msg.contains("[label]=[2]")));
    }
}
