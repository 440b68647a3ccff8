/*
 * Reacts to a broadcast by checking whether a stored message exists and, if so, posting a
 * notification that opens the message screen. After posting, it sets a default shared-preference
 * flag so the message link is shown, and emits a bus event announcing the new message. Nothing
 * happens when no message is stored.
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
import com.lanlalix.android.rem.activity.message.MyMessageShowActivity;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

public class MyMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean hasMsg = PersistenceUtils.getInstance().existMessage(context);

        if (hasMsg) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(
                            context.getString(R.string.my_message_notification_title))
                    .setContentText(
                            context.getString(R.string.my_message_notification_content))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(
                                    context.getString(R.string.my_message_notification_content)));
            
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(context, MyMessageShowActivity.class);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent for this
            // activity and updates its extras instead of creating another.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = mBuilder.build();
            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The sound URI points at the bundled raw resource by package name and resource id.
            notification.sound = Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + R.raw.notification);
            // Id 1 is separate from the reminder notification's id 2, so a newer message
            // notification replaces the older one and leaves the reminder alone.
            mNotifyMgr.notify(1, notification);

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = settings.edit();
            // apply() writes the flag asynchronously, and the bus event below is emitted without
            // waiting for that write.
            editor.putBoolean("pref_show_message_link", true);
            editor.apply();
            BusProvider.emitMyMessageCreation(true);
        }
    }
}
