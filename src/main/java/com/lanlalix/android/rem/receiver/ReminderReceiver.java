/*
 * Posts a reminder notification that opens the main screen when a broadcast arrives, but only if
 * the "reminder" preference is on; the preference counts as off when it has never been set.
 */
package com.lanlalix.android.rem.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.MainActivity;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shouldSend = settings.getBoolean("reminder", false);

        if (shouldSend) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.getString(R.string.reminder_message))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(context.getString(R.string.reminder_message)));

            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(context, MainActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT lets a matching pending intent for the main
            // activity be reused with refreshed extras.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = mBuilder.build();
            // The notification clears itself when tapped.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Plays the app's bundled raw sound, addressed by package name and resource id.
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);
            // Id 2 differs from the message notification's id 1, so each reminder replaces the
            // previous reminder without touching message notifications.
            mNotifyMgr.notify(2, notification);
        }
    }
}
