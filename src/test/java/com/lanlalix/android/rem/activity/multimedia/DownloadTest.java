/*
 * Tests downloading content files into the public Downloads directory. Each test writes a file
 * into the test server's content folder and sets the active network type. It then starts a
 * download from a content card's play icon or from the drawer's download manager; a server file
 * ContentN.mp3 is saved as (N−1).mp3, so Content4 becomes 3.mp3 and Content2 becomes 1.mp3. On
 * Wi‑Fi the download runs at once and the audio player follows. On mobile data a confirmation
 * dialog comes first, and cancelling or pressing back during the download deletes the file. The
 * AsyncTask executor is swapped whenever the test must act between the background step and its
 * completion.
 */
package com.lanlalix.android.rem.activity.multimedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.activity.purchase.PurchaseActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Downloading a content from a section's play icon, and the download manager. */
public class DownloadTest extends AppTest {

    /** The launcher seeds the programme, the user signs in; returns the stored day. */
    private Day seededDay(String email, int day) throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waiting until the splash starts the next activity makes sure seeding has finished before
        // the stored days are read.
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        signedInUser(email, "secreto1");
        return PersistenceUtils.getInstance().getREM(app).getDays().get(day);
    }

    /** A file of the server's content folder. */
    private static byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the bytes the same for a given size; callers compare
        // the returned array byte for byte with the downloaded file.
        new Random(size).nextBytes(data);
        Files.write(new File(contentDir, name).toPath(), data);
        return data;
    }

    private void network(int type) {
        // Replaces the active network with a connected one of the given type, so the app's Wi‑Fi
        // check sees either TYPE_WIFI or TYPE_MOBILE.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static File downloaded(String name) {
        // The path where the app saves a content file, named like 3.mp3.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** The play icon of the first content of the day's tab (0 listen, 1 practice, 2 integrate). */
    private View playIcon(Day day, int tab) {
        Intent intent = new Intent(app, DayDetailsActivity.class)
                .putExtra("day", (Parcelable) day).putExtra("section", (Parcelable) day.getSections().get(tab));
        DayDetailsActivity details = start(DayDetailsActivity.class, intent);
        // The tag follows the FragmentPagerAdapter form "android:switcher:<pager id>:<position>",
        // so it finds the page fragment of the requested tab.
        Fragment page = details.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        RecyclerView list = page.getView().findViewById(R.id.list);
        // The list fills only after layout, so the first view holder can be null until then.
        waitUntil("contents", () -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card_multimedia_content_icon);
    }

    @Test
    public void playIconDownloadsOnWifiThenPlays() throws Exception {
        Day day = seededDay("descarga@example.com", 0);
        byte[] audio = serve("Content4.mp3", 300000);
        network(ConnectivityManager.TYPE_WIFI);

        // Tab 2 is integrate; its first content is served as Content4.mp3 and saved as 3.mp3.
        playIcon(day, 2).performClick();
        DownloadActivity download = follow(DownloadActivity.class);
        // Reaching the audio player shows that, on Wi‑Fi, the download finished and playback began
        // without a prompt.
        follow(AudioPlayerActivity.class);
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.pb_download_progress)).getProgress());
        assertArrayEquals(audio, Files.readAllBytes(downloaded("3.mp3").toPath()));
    }

    @Test
    public void withoutWifiAsksFirstCancelStopsAndMissingFileShowsError() throws Exception {
        Day day = seededDay("sinwifi@example.com", 0);
        serve("Content4.mp3", 300000);
        network(ConnectivityManager.TYPE_MOBILE);
        View icon = playIcon(day, 2);

        icon.performClick();
        DownloadActivity download = follow(DownloadActivity.class);
        // On mobile data the download screen asks before starting, using the no-Wi‑Fi message
        // checked below.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(download.getString(R.string.dialog_download_no_wifi_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // the device's background thread runs the download when the test says
        List<Runnable> background = new ArrayList<>();
        // overrideExecutor collects AsyncTask runnables in the list, so the background step runs
        // only when the test calls run(); passing null restores the default executor.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("download started", () -> background.size() == 1);
        // The background part runs here on the test thread, so the file is written before the app
        // has handled the end of the download.
        background.get(0).run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(downloaded("3.mp3").exists());
        // cancelled before the app has taken the end of the download: screen closed, file deleted
        download.findViewById(R.id.tv_download_cancel).performClick();
        // Cancelling in that window closes the screen and deletes the file already written, and no
        // player is started.
        waitUntil("file deleted", () -> download.isFinishing() && !downloaded("3.mp3").exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // left with the system back while it runs: stopped the same way
        List<Runnable> running = new ArrayList<>();
        // The same icon is reused, because the details screen from playIcon is still alive.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        icon.performClick();
        DownloadActivity left = follow(DownloadActivity.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("download started", () -> running.size() == 1);
        running.get(0).run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Pressing back in the same window must stop and clean up just as the cancel button does.
        left.onBackPressed();
        waitUntil("file deleted", () -> left.isFinishing() && !downloaded("3.mp3").exists());
        assertNull(shadowOf(app).getNextStartedActivity());

        // the file is not on the server
        assertTrue(new File(contentDir, "Content4.mp3").delete());
        // Switching back to Wi‑Fi skips the dialog, so the error comes straight from the failed
        // download of the removed file.
        network(ConnectivityManager.TYPE_WIFI);
        icon.performClick();
        DownloadActivity failed = follow(DownloadActivity.class);
        waitUntil("error", () -> "Algo ha fallado. Vuelve a intentarlo.".equals(ShadowToast.getTextOfLatestToast()));
        // After the error the screen stays open and no file is left behind.
        assertFalse(failed.isFinishing() || downloaded("3.mp3").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadManagerDownloadsDeletesAndSendsLockedDaysToPurchase() throws Exception {
        seededDay("gestor@example.com", 0);
        byte[] audio = serve("Content2.mp3", 20000);
        network(ConnectivityManager.TYPE_WIFI);
        // MainActivity is built directly, and the download manager is opened through the drawer's
        // menu action.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_download_manager, 0);
        // Waits until the fragment's list is a ListView with at least one card.
        waitUntil("download manager", () -> main.findViewById(R.id.list) instanceof ListView
                && ((ListView) main.findViewById(R.id.list)).getChildCount() > 0);
        ListView cards = main.findViewById(R.id.list);

        ViewGroup rows = cards.getChildAt(0).findViewById(R.id.download_content_layout);
        // The first card, for day index 0, has four rows; row 1 is the listen audio, served as
        // Content2.mp3 and saved as 1.mp3.
        assertEquals(4, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("ESCUCHA ATENTA (AUDIO)", ((TextView) row.findViewById(R.id.iv_row_download_content_title)).getText().toString());
        ImageView action = row.findViewById(R.id.iv_row_download_content_action);
        assertEquals(R.drawable.ic_download, shadowOf(action.getDrawable()).getCreatedFromResId());

        // Clicking a row with the download icon starts the download; when it is done the action
        // icon turns into the delete icon.
        row.performClick();
        waitUntil("downloaded", () -> action.getVisibility() == View.VISIBLE
                && shadowOf(action.getDrawable()).getCreatedFromResId() == R.drawable.ic_delete);
        assertArrayEquals(audio, Files.readAllBytes(downloaded("1.mp3").toPath()));
        // Clicking a downloaded row deletes the file right away, with no wait before the check,
        // and puts the download icon back.
        row.performClick();
        assertFalse(downloaded("1.mp3").exists());
        assertEquals(R.drawable.ic_download, shadowOf(action.getDrawable()).getCreatedFromResId());

        // day 3 is locked without the pack
        cards.setSelection(2);
        // setSelection scrolls the list; once position 2, the third day, is first visible,
        // getChildAt(0) is that day's card.
        waitUntil("day 3", () -> cards.getFirstVisiblePosition() == 2);
        ((ViewGroup) cards.getChildAt(0).findViewById(R.id.download_content_layout)).getChildAt(0).performClick();
        // Without the pack, tapping a row of a locked day starts PurchaseActivity instead of a
        // download.
        assertEquals(PurchaseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
