/*
 * Lets the user write a personal message on a screen tinted with the colour of the day passed in
 * the intent. On save, it stores the text, sets a one-off alarm that broadcasts to
 * MyMessageReceiver at a time chosen by Utils, and reopens MainActivity as a fresh task. The
 * toolbar's navigation icon and the system back action lead to that same MainActivity restart
 * instead of popping this screen, so leaving never returns to the screen that opened this one.
 */
package com.lanlalix.android.rem.activity.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.receiver.MyMessageReceiver;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import java.util.Calendar;

public class MyMessageCreateActivity extends CustomAppCompatActivity {

    public static final String ANALYTICS_NAME = "EditMyMessage";

    /**
     * Intent key for the Day parcel. onCreate dereferences it at once, so every launching intent
     * must carry it.
     */
    public static final String EXTRA_DAY = "day";

    /**
     * Message input. Whatever text it holds when Save is tapped is persisted, even an empty
     * string.
     */
    private EditText mEtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message_create);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        View layout = findViewById(R.id.content);

        mEtMessage = findViewById(R.id.et_test_message);

        Day day = getIntent().getParcelableExtra(EXTRA_DAY);
        // The day's id selects one colour resource, applied to the action bar, the content
        // background and, on Lollipop and later where the status bar colour can be set, the status
        // bar.
        final int color = Utils.getDayColor(day.getId());

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(MyMessageCreateActivity.this, color)));
        layout.setBackgroundColor(ContextCompat.getColor(MyMessageCreateActivity.this, color));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(MyMessageCreateActivity.this, color));
        }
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
        getMenuInflater().inflate(R.menu.save_text_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The tap sound plays for any menu item, including ones this method does not handle and
        // returns false for.
        SoundManager.getInstance(this).playTap();

        if (item.getItemId() == R.id.action_save) {
            // Save message
            PersistenceUtils.getInstance().saveMessage(this, mEtMessage.getText().toString());

            // Schedule the message popup at a random time
            Calendar calendar = Utils.getRandomTimeForMessage(this);

            Intent intent = new Intent(this, MyMessageReceiver.class);
            // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
            // save, so AlarmManager replaces any earlier pending alarm instead of adding a second
            // one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1253, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP takes a wall-clock time in milliseconds and wakes the device when it
            // arrives. set() is inexact on newer platform levels, so delivery may come somewhat
            // later than the chosen time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            // MainActivity is started before the toast and the done sound, which still run from
            // this activity's context.
            launchMainActivity();

            Toast.makeText(this, R.string.my_message_saved_ok, Toast.LENGTH_SHORT).show();
            SoundManager.getInstance(MyMessageCreateActivity.this).playDone();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back does not just close this screen. It rebuilds the task with MainActivity, and any
        // unsaved text is discarded.
        launchMainActivity();
    }

    /**
     * Starting MainActivity with NEW_TASK and CLEAR_TASK makes it the root of a new task and drops
     * every screen in the old back stack, this one included, without a finish() call.
     */
    private void launchMainActivity() {
        Intent intent = new Intent(MyMessageCreateActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
