/*
 * Tests the personal message from writing it to deleting it. The splash screen runs first and the
 * user signs in; then MyMessageCreateActivity is opened for the stored day at index 7 and the save
 * menu item stores the text. Saving schedules an RTC_WAKEUP alarm days ahead. When the test fires
 * that alarm, the app posts notification id 1 and shows the drawer's message item. The
 * notification's content intent opens MyMessageShowActivity, and deleting the message there, after
 * confirming, removes it from storage and hides the item again. MainActivity, followed after
 * saving, keeps its drawer menu in use for every visibility check.
 */
package com.lanlalix.android.rem.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.SplashActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

/** The personal message, written after the last AMLP content and coming back days later. */
public class MyMessageTest extends AppTest {

    @Test
    public void messageIsSavedComesBackAsNotificationAndIsDeleted() throws Exception {
        // The splash activity seeds the stored programme, and waiting until it starts the next
        // activity makes sure getREM has days when index 7 is read.
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitUntil("login", () -> shadowOf(app).getNextStartedActivity() != null);
        signedInUser("mensaje@example.com", "secreto1");
        Intent intent = new Intent(app, MyMessageCreateActivity.class).putExtra(MyMessageCreateActivity.EXTRA_DAY,
                (Parcelable) PersistenceUtils.getInstance().getREM(app).getDays().get(7));
        MyMessageCreateActivity create = start(MyMessageCreateActivity.class, intent);

        ((EditText) create.findViewById(R.id.et_test_message)).setText("Sigue respirando");
        // now is read just before saving, so the day count and the date shown later are both
        // measured from the save.
        long now = System.currentTimeMillis();
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertEquals("Mensaje guardado", ShadowToast.getTextOfLatestToast());
        assertEquals("Sigue respirando", PersistenceUtils.getInstance().getMessage(app).getMessage());
        // the alarm: 7 to 14 days later, between 10:00 and 20:59
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Integer division rounds down, which is why the check allows 6 days: saved at 19:00 with
        // a trigger seven days on at 10:00 gives 6 days 15 hours, which counts as 6.
        long days = (alarm.getTriggerAtMs() - now) / 86400000L;
        assertTrue(days >= 6 && days <= 14);
        // HOUR_OF_DAY 20 covers 20:00 to 20:59, which matches the upper end of the window.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 10 && at.get(Calendar.HOUR_OF_DAY) <= 20);
        MainActivity main = follow(MainActivity.class);
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // The message exists, but its drawer item stays hidden until the alarm has fired.
        assertFalse(drawer.findItem(R.id.drawer_message).isVisible());

        // the alarm fires: notification with the app's sound, and the drawer offers the message
        alarms.fireAlarm(alarm);
        NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
        waitUntil("notification", () -> shadowOf(notifications).getNotification(1) != null);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Tienes un mensaje de ti mismo", shadowOf(notification).getContentTitle().toString());
        // Only the trailing resource id of the sound URI is checked, and the next assert resolves
        // that id to raw/notification.
        assertTrue(notification.sound.toString().endsWith("/2131820546"));
        assertEquals("raw/notification", app.getResources().getResourceTypeName(2131820546) + "/"
                + app.getResources().getResourceEntryName(2131820546));
        // The same MainActivity, still alive, must show the message item once the alarm has fired.
        waitUntil("message item", () -> drawer.findItem(R.id.drawer_message).isVisible());

        // tapping the notification shows the message with its date
        MyMessageShowActivity show = start(MyMessageShowActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("- \"Sigue respirando\"", ((TextView) show.findViewById(R.id.tv_my_message)).getText().toString());
        assertEquals("Mensaje escrito el " + DateFormat.getDateFormat(app).format(new Date(now)),
                ((TextView) show.findViewById(R.id.tv_my_message_date)).getText().toString());
        // Opening the message cancels notification 1.
        assertNull(shadowOf(notifications).getNotification(1));

        // deleting it, after confirming, hides the drawer item
        shadowOf(show).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog closes the show screen, and storage and the drawer are checked
        // only after that.
        waitUntil("deleted", show::isFinishing);
        assertFalse(PersistenceUtils.getInstance().existMessage(app));
        waitUntil("message item hidden", () -> !drawer.findItem(R.id.drawer_message).isVisible());
    }
}
