/*
 * Tests the settings screen of MainActivity. Turning on the reminder switch opens a time picker.
 * Confirming it saves the "reminder" flag, shows the chosen time and schedules a daily RTC_WAKEUP
 * alarm whose PendingIntent targets ReminderReceiver; when that alarm is sent, the receiver posts
 * notification id 2 with the app's raw notification sound. Cancelling the picker, by back or by
 * its negative button, leaves the reminder off. A second test checks that the "sound" preference
 * controls whether the reset-intro item replays the tap sound, and also covers the test-mode
 * switch and the version toast on a long press.
 */
package com.lanlalix.android.rem.activity.main.fragment;

import static com.lanlalix.android.rem.activity.main.fragment.AddTimeFragmentTest.mainWithDrawerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.receiver.ReminderReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Settings and the daily reminder. */
public class SettingsFragmentTest extends AppTest {

    @Test
    public void reminderSchedulesDailyNotification() throws Exception {
        signedInUser("ana@example.com", "password1");
        MainActivity main = mainWithDrawerItem(R.id.drawer_settings);
        SwitchCompat reminder = main.findViewById(R.id.sc_settings_reminder);
        TextView time = main.findViewById(R.id.tv_settings_reminder_subtitle);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Turning the switch on only opens the picker; the toast, label and preference below come
        // from confirming 21:30 with the positive button.
        reminder.performClick();
        TimePickerDialog picker = timePicker();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close lets the confirm handler finish before the toast, the
        // label and the preference are read.
        waitUntil("picked", () -> !picker.isShowing());
        assertEquals("Recordatorio guardado", ShadowToast.getTextOfLatestToast());
        assertEquals("21:30", time.getText().toString());
        assertTrue(time.isShown() && prefs.getBoolean("reminder", false));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // One day in milliseconds is 24 × 60 × 60 × 1000 = 86,400,000, so the alarm repeats daily.
        assertEquals(24 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // Formatting the trigger with HH:mm in the default time zone checks only the hour and
        // minute, so the first ring may be today or tomorrow.
        assertEquals("21:30", new SimpleDateFormat("HH:mm").format(new Date(alarm.getTriggerAtMs())));
        assertEquals(ReminderReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the alarm goes off: the reminder with the app's notification sound
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the captured PendingIntent stands in for the alarm going off; the receiver's
        // notification is looked up under id 2.
        alarm.operation.send();
        waitUntil("notification", () -> shadowOf(notifications).getNotification(2) != null);
        Notification posted = shadowOf(notifications).getNotification(2);
        // The sound URI names the resource by numeric id; the next two asserts resolve that id
        // through the resource table, so they fail if resource ids change.
        assertEquals("android.resource://com.lanlalix.android.rem/2131820546", posted.sound.toString());
        assertEquals("raw", app.getResources().getResourceTypeName(2131820546));
        assertEquals("notification", app.getResources().getResourceEntryName(2131820546));
        // Clearing the notifications here means the empty check at the end only sees what is
        // posted after the reminder is turned off.
        notifications.cancelAll();

        // a time already past today rings first tomorrow
        reminder.performClick();
        // The click before this one turned the reminder off, and this one turns it on again and
        // opens a new picker.
        reminder.performClick();
        Calendar now = Calendar.getInstance();
        TimePickerDialog again = timePicker();
        // Picking the current hour and minute drops the seconds, so the chosen time is not later
        // than now and must roll over to tomorrow. For example, at 14:07:35 the pick is 14:07, the
        // next ring is about 23 h 59 min later, and that falls inside (now, now + one day].
        again.updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long first = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(first > now.getTimeInMillis() && first <= now.getTimeInMillis() + 24 * 60 * 60 * 1000L);

        // off, then on again with the picker dismissed by back, or cancelled: off, and the alarm
        // posts nothing
        reminder.performClick();
        reminder.performClick();
        // cancel() acts like dismissing the picker with back: the switch must fall back to off,
        // the label must hide and the flag must be cleared.
        timePicker().cancel();
        waitUntil("dismissed", () -> !reminder.isChecked());
        assertFalse(time.isShown() || prefs.getBoolean("reminder", true));
        reminder.performClick();
        // The negative button must give the same result as cancelling.
        timePicker().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("cancelled", () -> !reminder.isChecked());
        assertFalse(time.isShown() || prefs.getBoolean("reminder", true));
        // The first alarm's PendingIntent is sent again while the reminder is off, and idling the
        // main looper lets the receiver run before the count is checked.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * The picker is opened by the switch click and may not be up yet, so this waits until the
     * latest dialog is a showing TimePickerDialog before casting it.
     */
    private static TimePickerDialog timePicker() {
        waitUntil("time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (TimePickerDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void soundTestModeVersionAndResetIntro() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created from here on is recorded, so the one playing R.raw.tap can be
        // found by its source resource id.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        signedInUser("eva@example.com", "password1");
        MainActivity main = mainWithDrawerItem(R.id.drawer_settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the drawer's tap sound ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // get() throws if no player was created from R.raw.tap, which is the case if the drawer
        // click played no tap sound.
        MediaPlayer tap = players.stream().filter(p -> shadowOf(p).getSourceResId() == R.raw.tap)
                .findFirst().get();
        assertFalse(tap.isPlaying());

        SwitchCompat sound = main.findViewById(R.id.sc_settings_sound);
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(prefs.getBoolean("sound", true));
        View resetIntro = main.findViewById(R.id.tv_settings_demo_reset_intro);
        // With sound off, the reset-intro item only shows its toast and the tap player stays
        // stopped; after sound is turned back on, the same click starts it again.
        resetIntro.performClick();
        assertEquals("No disponible en esta versión", ShadowToast.getTextOfLatestToast());
        assertFalse(tap.isPlaying());
        sound.performClick();
        assertTrue(prefs.getBoolean("sound", false));
        resetIntro.performClick();
        assertTrue(tap.isPlaying());

        main.findViewById(R.id.sc_settings_demo_amlp_reminder_switch).performClick();
        assertTrue(prefs.getBoolean("demo_reminder_test_mode", false));

        // A long press on the general category header shows the version code in a toast.
        main.findViewById(R.id.tv_settings_genera_category).performLongClick();
        assertEquals(" (version code: 15)", ShadowToast.getTextOfLatestToast());
    }
}
