/*
 * Tests AudioPlayerActivity and VideoPlayerActivity with Robolectric's ShadowMediaPlayer. Content
 * files are written to Downloads as if already downloaded. A button on a DayDetailsActivity card
 * starts a player, and the test fakes surface creation and advances the main looper to play. When
 * a player closes, the test reads the last event the app sent to ApiServer for the signed-in email
 * (content id, duration in ms, completion flag) and the section stats on the details screen it
 * returns to. Finishing the last AMLP audio with no stored message opens message creation. The
 * intro video plays a raw resource and sends no event.
 */
package com.lanlalix.android.rem.activity.multimedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.IntroductionVideoActivity;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.message.MyMessageCreateActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;

/** Audio player and video player. Every content file lasts one minute (AppTest). */
public class PlayerTest extends AppTest {

    /**
     * Set by seededDay and read by lastEvent to find this user's events on the test server, so
     * seededDay must run before lastEvent.
     */
    private String email;

    /** The launcher seeds the programme, the user signs in; returns the stored day. */
    private Day seededDay(String email, int day) throws Exception {
        this.email = email;
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        signedInUser(email, "secreto1");
        return PersistenceUtils.getInstance().getREM(app).getDays().get(day);
    }

    /** The content file is already on the device (downloaded before). */
    private static void onDevice(String name) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs creates Downloads in the test sandbox if it is missing; the file only has to
        // exist there for the player to open it.
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), new byte[1000]);
    }

    /** Taps the button of the first content of the day's tab; the details screen goes to the back. */
    private void tap(Day day, int tab, int button) {
        Intent intent = new Intent(app, DayDetailsActivity.class)
                .putExtra("day", (Parcelable) day).putExtra("section", (Parcelable) day.getSections().get(tab));
        // A controller is used instead of start() so that the details screen can be paused and
        // stopped after the tap, as when the player covers it.
        ActivityController<DayDetailsActivity> details = Robolectric.buildActivity(DayDetailsActivity.class, intent).setup();
        Fragment page = details.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        RecyclerView list = page.getView().findViewById(R.id.list);
        waitUntil("contents", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(button).performClick();
        details.pause().stop();
    }

    /** Starts the player the app opened and creates its surface, as the window would. */
    private <T extends Activity> T play(Class<T> cls) {
        T player = follow(cls);
        // Robolectric's SurfaceView does not create a surface by itself, so each registered
        // callback gets surfaceCreated here, as the window would call it.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) player.findViewById(R.id.video_surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The end-time label appears only once the player has set up its controls, so this waits
        // for it.
        waitUntil("controls", () -> player.findViewById(R.id.tv_video_controller_time_end) != null);
        return player;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void playFor(int seconds) {
        // idleFor advances the main looper clock, and that also moves ShadowMediaPlayer's playback
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ApiServer.Event lastEvent() {
        List<ApiServer.Event> events = server.findUserByEmail(email).events();
        // Takes the newest event; the list must not be empty, or get(-1) throws.
        return events.get(events.size() - 1);
    }

    @Test
    public void audioShowsControlsAndBackSendsPosition() throws Exception {
        Day day = seededDay("audio@example.com", 0);
        // not on the device yet: the screen closes, and gives its player back when it goes
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Shadows of all players created from here on are recorded, and the last one belongs to
        // the activity under test.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        Section listen = day.getSections().get(0);
        // Content index 1 of the listen section has no file yet (1.mp3 is written below), so
        // create() alone makes the activity finish; destroy() then releases its player, which must
        // end in state END.
        ActivityController<AudioPlayerActivity> missing = Robolectric.buildActivity(AudioPlayerActivity.class,
                new Intent(app, AudioPlayerActivity.class).putExtra("day", (Parcelable) day)
                        .putExtra("section", (Parcelable) listen).putExtra("content", (Parcelable) listen.getContents().get(1))).create();
        assertTrue(missing.get().isFinishing());
        missing.destroy();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());

        onDevice("1.mp3");
        // the audio of the listen section's video
        tap(day, 0, R.id.tv_content_listen);
        AudioPlayerActivity player = play(AudioPlayerActivity.class);

        assertEquals("1. ESTABLECERSE EN MINDFULNESS", text(player, R.id.tv_audio_day_title));
        assertEquals("ESCUCHA ATENTA:", text(player, R.id.tv_audio_content_title));
        assertEquals("Saboreando mindfulness", text(player, R.id.tv_audio_content_subtitle));
        ImageView pause = player.findViewById(R.id.media_controller_pause);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // Five seconds of looper time moves the position to 00:05, and the end label shows the
        // one-minute length.
        playFor(5);
        assertEquals("00:05", text(player, R.id.tv_video_controller_time_current));
        assertEquals("01:00", text(player, R.id.tv_video_controller_time_end));
        // paused, the position stays
        pause.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(pause.getDrawable()).getCreatedFromResId());
        playFor(20);
        // The second click resumes playback, and the icon goes back to pause.
        pause.performClick();
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        // dragged back to a tenth of the minute
        SeekBar bar = player.findViewById(R.id.sb_video_controller_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 100 is a tenth of the bar, which places the position at 6,000 ms of a 60,000 ms
        // track, shown as 00:06.
        drag.onProgressChanged(bar, 100, true);
        drag.onStopTrackingTouch(bar);
        waitUntil("seek", () -> "00:06".equals(text(player, R.id.tv_video_controller_time_current)));
        // Two more seconds give 00:08, and that 8,000 ms (±100) is the duration the back press
        // reports.
        playFor(2);
        assertEquals("00:08", text(player, R.id.tv_video_controller_time_current));

        // Back sends an event with the current position and no completion, then returns to the
        // details screen.
        player.onBackPressed();
        DayDetailsActivity details = follow(DayDetailsActivity.class);
        ApiServer.Event event = lastEvent();
        assertEquals(Integer.valueOf(1), event.contentId());
        assertEquals(8000, event.duration(), 100);
        assertEquals(false, event.causesContentCompletion());
        // The stats refresh only after the event, so this waits for one session before reading the
        // completion label, which must say no.
        waitUntil("stats", () -> "1".equals(text(details, R.id.tv_section_stats_sessions_value)));
        assertEquals(details.getString(R.string.session_stats_session), text(details, R.id.tv_section_stats_sessions));
        assertEquals(details.getString(R.string.action_no), text(details, R.id.tv_section_stats_complete));
    }

    @Test
    public void finishedAmlpAudioWithoutMessageOpensMessageCreation() throws Exception {
        // Day index 7, tab 3, holds the last AMLP audio, content 29, saved as 29.mp3.
        Day day = seededDay("amlp@example.com", 7);
        onDevice("29.mp3");
        tap(day, 3, R.id.card_multimedia_content_icon);
        play(AudioPlayerActivity.class);

        // 61 seconds passes the one-minute length, so playback completes.
        playFor(61);
        // No message is stored, so completing this content opens MyMessageCreateActivity, and the
        // event reports the full 60,000 ms with completion.
        follow(MyMessageCreateActivity.class);
        assertEquals(Integer.valueOf(29), lastEvent().contentId());
        assertEquals(60000, lastEvent().duration(), 100);
        assertTrue(lastEvent().causesContentCompletion());
    }

    @Test
    public void videoContentPlaysToTheEndAndCompletesTheSection() throws Exception {
        Day day = seededDay("video@example.com", 0);
        // The first content of the listen tab is video 0, saved as 0.mp4.
        onDevice("0.mp4");
        tap(day, 0, R.id.card_multimedia_content_icon);
        play(VideoPlayerActivity.class);

        // Playing past the end sends a completing event and returns to details, where the section
        // now shows complete yes.
        playFor(61);
        DayDetailsActivity details = follow(DayDetailsActivity.class);
        assertEquals(Integer.valueOf(0), lastEvent().contentId());
        assertTrue(lastEvent().causesContentCompletion());
        waitUntil("stats", () -> "1".equals(text(details, R.id.tv_section_stats_sessions_value)));
        assertEquals(details.getString(R.string.action_yes), text(details, R.id.tv_section_stats_complete));
    }

    @Test
    public void introVideoPlaysTheRawResourceAndClosingJustReturns() throws Exception {
        seededDay("intro@example.com", 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        IntroductionVideoActivity intro = Robolectric.buildActivity(IntroductionVideoActivity.class).setup().get();

        intro.findViewById(R.id.card_multimedia_content_snapshot).performClick();
        VideoPlayerActivity player = play(VideoPlayerActivity.class);
        ShadowMediaPlayer media = players.get(players.size() - 1);
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.intro_video), media.getSourceUri());
        assertTrue(media.isReallyPlaying());

        // Closing returns to the intro without starting another activity, and no event is sent for
        // the user set by seededDay.
        player.findViewById(R.id.video_close).performClick();
        waitUntil("closed", player::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.findUserByEmail(email).events().isEmpty());
    }
}
