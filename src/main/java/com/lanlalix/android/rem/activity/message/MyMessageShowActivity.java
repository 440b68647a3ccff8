/*
 * Shows the user's stored personal message with their avatar and the message's formatted date, or
 * a placeholder text when nothing is stored, and dismisses the notification posted under id 1 on
 * opening. Its one menu action deletes the message after confirmation. It removes the stored
 * message, turns off the pref_show_message_link preference, tells the bus that no message exists
 * so listening screens can update, and closes. All shown data comes from PersistenceUtils, so the
 * screen reflects whatever was last saved there, for example by MyMessageCreateActivity.
 */
package com.lanlalix.android.rem.activity.message;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.api.model.Message;
import com.lanlalix.android.rem.dialog.ConfirmDialog;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class MyMessageShowActivity extends CustomAppCompatActivity {

    public static final String ANALYTICS_NAME = "ShowMyMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message_show);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Unlike the day-coloured create screen, this toolbar is white with a primary-colour
        // title.
        toolbar.setBackgroundColor(ContextCompat.getColor(MyMessageShowActivity.this, android.R.color.white));
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        toolbar.setTitleTextColor(ContextCompat.getColor(MyMessageShowActivity.this, R.color.primary_color));

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp);
        // SRC_ATOP keeps the arrow's shape but paints its pixels in the primary colour, so the
        // white arrow drawable stays visible on the white toolbar.
        upArrow.setColorFilter(ContextCompat.getColor(MyMessageShowActivity.this, R.color.primary_color), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        RoundedImageView ivAvatar = findViewById(R.id.riv_my_message_avatar);
        TextView tvDate = findViewById(R.id.tv_my_message_date);
        TextView tvMessage = findViewById(R.id.tv_my_message);

        // getUser is dereferenced directly, so a stored user must exist whenever this screen
        // opens.
        Utils.setUserAvatar(this, PersistenceUtils.getInstance().getUser(this).getImageURL(), ivAvatar);

        Message message = PersistenceUtils.getInstance().getMessage(MyMessageShowActivity.this);
        // With no saved message, the date view keeps its layout text and only the message view
        // shows the no-message string.
        if (message != null) {
            tvDate.setText(getString(R.string.my_message_date, Utils.getFormattedDate(this, message.getDate())));
            // The message is shown as a quoted line, e.g. stored text hello appears as - "hello".
            tvMessage.setText("- \"" + message.getMessage() + "\"");
        } else {
            tvMessage.setText(R.string.my_message_no_exist);
        }

        // Cancel message notification
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling by id removes that notification if it is still showing. If nothing is posted
        // under the id, the call has no effect.
        notificationManager.cancel(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Send Analytics Event
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.delete_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tap sound plays for every item, including ones such as home/up that fall through to
        // return false.
        SoundManager.getInstance(this).playTap();
        if (item.getItemId() == R.id.action_delete) {
            // The deletion steps live in the listener passed to ConfirmDialog, so nothing is
            // removed until that dialog invokes it. The item is reported as handled as soon as the
            // dialog is shown.
            new ConfirmDialog(this, R.string.dialog_delete_message_title, R.string.dialog_delete_message_content,
                    true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PersistenceUtils.getInstance().removeMessage(MyMessageShowActivity.this);

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MyMessageShowActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The preference is switched off in the same step as the removal. apply()
                    // writes it asynchronously, so the dialog callback does not wait on disk.
                    editor.putBoolean("pref_show_message_link", false);
                    editor.apply();

                    // Update UI
                    BusProvider.emitMyMessageCreation(false);

                    // Closes this screen after the bus event has gone out, returning to the
                    // activity below it in the stack.
                    finish();
                }
            }).show();

            return true;
        }
        return false;
    }
}
