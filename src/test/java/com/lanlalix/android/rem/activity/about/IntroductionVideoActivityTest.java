/*
 * Drives the app from the launcher to the introduction screen and checks what it shows and where
 * each of its actions leads. The first launcher run seeds the programme and asks for a log-in.
 * Once a user is stored, a second run opens the main screen, whose top day row opens the
 * introduction. Each click's result is read from the application's queue of started activities, so
 * the checks must follow the same order as the clicks.
 */
package com.lanlalix.android.rem.activity.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.activity.multimedia.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The introduction screen, from the top row of the days list. */
public class IntroductionVideoActivityTest extends AppTest {

    @Test
    public void showsDescriptionPlaysVideoSharesAndGoesBack() throws Exception {
        // the launcher seeds the programme, the user signs in, the launcher opens the main screen
        Robolectric.buildActivity(SplashActivity.class).setup();
        // With no user stored, the activity started here is only waited for; taking it off the
        // queue also lets the next follow see the activity started after it.
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        signedInUser("ana@example.com", "secreto1");
        // The same launcher, now with a stored user, goes to the main screen instead of the
        // log-in.
        Robolectric.buildActivity(SplashActivity.class).setup();
        RecyclerView days = follow(MainActivity.class).findViewById(R.id.list);
        waitUntil("days list", () -> days.getVisibility() == View.VISIBLE);
        days.scrollToPosition(0);
        // Scrolling alone does not bind the row; the holder for position 0 only exists after the
        // looper has run a layout pass.
        waitUntil("top row", () -> days.findViewHolderForAdapterPosition(0) != null);
        View top = days.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("REM VOLVER A CASA [INICIANDO EL VIAJE]",
                ((TextView) top.findViewById(R.id.tv_row_day_title)).getText().toString());
        top.performClick();
        IntroductionVideoActivity intro = follow(IntroductionVideoActivity.class);

        String description = ((TextView) intro.findViewById(R.id.tv_warning)).getText().toString();
        assertTrue(description.startsWith("Gracias por tu confianza al iniciar este viaje"));

        intro.findViewById(R.id.card_multimedia_content_snapshot).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());

        assertTrue(shadowOf(intro).clickMenuItem(R.id.action_share));
        // The share opens a chooser, and the real ACTION_SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("REM Volver a casa"));
        // The shared image is the day's drawable, addressed by an android.resource URI built from
        // the package name and the resource id.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.drawable.day0),
                share.getParcelableExtra(Intent.EXTRA_STREAM));

        // the close icon: a new main screen on a cleared task
        Toolbar toolbar = intro.findViewById(R.id.toolbar);
        // The close icon is the toolbar's only ImageButton child, so clicking every ImageButton
        // reaches it without needing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The flags are compared for equality, so any extra flag on the intent fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
        assertTrue(intro.isFinishing());
    }
}
