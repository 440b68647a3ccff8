/*
 * Base for the player screens, holding their shared extra keys and onFinishPlayer, which they call
 * when playback stops. A finished practice item goes straight to the distress test after its
 * stored Practice is updated. Otherwise the viewing is sent as an event through BackHomeRequest
 * while a progress dialog shows. Whether that request succeeds or fails, the stored practice is
 * removed and the user moves on. A completed AMLP section with no personal message leads to
 * message creation; anything else goes back to DayDetailsActivity as the root of a new task. Only
 * success notifies the bus and analytics.
 */
package com.lanlalix.android.rem.activity.multimedia;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.message.MyMessageCreateActivity;
import com.lanlalix.android.rem.activity.test.TestDistressActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Event;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.api.request.BackHomeRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

public class GlobalPlayerActivity extends CustomAppCompatActivity {

    public static final String EXTRA_DAY = "day";
    public static final String EXTRA_SECTION = "section";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_IS_PRACTICE = "is_practice";

    protected void onFinishPlayer(final Day day, final Section section, final Content content, final int currentPosition,
                                  final int duration, boolean isPractice) {
        // Content counts as completed when stopped within 50 seconds of its end
        final boolean causeCompletion = Math.abs(currentPosition - duration) < 50000;

        // Example: duration 600000 and position 560000 differ by 40000 ms, so completion is true;
        // stopping at 500000 differs by 100000, so it is false. An unfinished practice skips this
        // shortcut and is sent as an event like any other content.
        if (isPractice && causeCompletion) {
            // Save practice data and go to practice
            Practice practice = PersistenceUtils.getInstance().getPractice(GlobalPlayerActivity.this);
            // The Practice saved by DownloadActivity must still exist, since it is dereferenced
            // here. Its duration becomes the stopped position in milliseconds.
            practice.setDuration(currentPosition);
            practice.setCauseCompletion(causeCompletion);
            PersistenceUtils.getInstance().savePractice(GlobalPlayerActivity.this, practice);
            Intent intent = new Intent(GlobalPlayerActivity.this, TestDistressActivity.class);
            // DownloadActivity opens the same test without this extra. Here post is set to true.
            intent.putExtra("post", true);
            startActivity(intent);
            // Returning here sends no event and keeps the stored Practice for the test screen.
            return;
        }

        // The dialog stays up until one of the callbacks closes it, after the next screen has been
        // launched.
        final ProgressDialog pd = Utils.createProgressDialog(GlobalPlayerActivity.this, R.string.pd_saving_events);

        // Save event with API
        new BackHomeRequest(GlobalPlayerActivity.this).createEvent(content.getId(), currentPosition, causeCompletion,
                new APIRequestCallback.OnFinishRequestListener<Event>() {

            @Override
            public void onSuccess(Event event) {
                // Send Analytics Event
                FirebaseAnalyticsUtils.sendEvent(GlobalPlayerActivity.this, "ViewContent",
                        String.valueOf(content.getId()), currentPosition);

                // Update UI
                BusProvider.emitEventCreation(event); // Notify event creation

                // The practice record is removed on both outcomes, so none is left behind for the
                // next content.
                PersistenceUtils.getInstance().removePractice(GlobalPlayerActivity.this);
                launchActivity();

                Utils.closeProgressDialog(pd);
            }

            @Override
            public void onFailure(APIError error) {
                PersistenceUtils.getInstance().removePractice(GlobalPlayerActivity.this);
                launchActivity();

                Utils.closeProgressDialog(pd);
            }

            // Both callbacks call this, so a failed request still moves the user on. The message
            // branch returns without finish(), leaving this screen under MyMessageCreateActivity,
            // which clears the whole task when it leaves.
            private void launchActivity() {
                if (showMessageCreation()) {
                    // Launch MyMessageCreateActivity
                    Intent intent = new Intent(GlobalPlayerActivity.this, MyMessageCreateActivity.class);
                    intent.putExtra(MyMessageCreateActivity.EXTRA_DAY, (Parcelable) day);
                    startActivity(intent);

                    return;
                }

                // Go back directly to DayDetailsActivity and remove the rest of activities
                Intent intent = new Intent(GlobalPlayerActivity.this, DayDetailsActivity.class);
                // Put extras
                intent.putExtra("day", (Parcelable) day);
                intent.putExtra("section", (Parcelable) section);
                intent.putExtra("event_created", true);
                // NEW_TASK with CLEAR_TASK makes DayDetailsActivity the only activity in the task.
                // It receives the day, the section and event_created set to true.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

            private boolean showMessageCreation() {
                // Show only if the user finished the content,
                // it's an AMLP section and there is no message yet
                PreferenceManager.getDefaultSharedPreferences(GlobalPlayerActivity.this)
                        .getBoolean("demo_reminder_test_mode", false);

                // Example: a completed content in an AMLP section with no saved message gives
                // true. A completed content of any other section type, or any unfinished content,
                // gives false.
                return causeCompletion && Section.TYPE.AMLP.equals(section.getType()) &&
                        !PersistenceUtils.getInstance().existMessage(GlobalPlayerActivity.this);
            }
        });
    }

}
