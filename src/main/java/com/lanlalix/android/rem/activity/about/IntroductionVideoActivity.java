/*
 * Introduction screen that shows the stored REM description and a snapshot card which opens
 * VideoPlayerActivity when tapped. The toolbar offers a close icon and a share action, and each
 * tap plays the SoundManager tap sound first. Leaving, by close or back, starts MainActivity in a
 * cleared task instead of returning to the screen below. The screen name is reported to analytics
 * on each resume.
 */
package com.lanlalix.android.rem.activity.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.activity.multimedia.VideoPlayerActivity;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class IntroductionVideoActivity extends CustomAppCompatActivity {

    /**
     * Name under which this screen is logged by FirebaseAnalyticsUtils.
     */
    private static final String ANALYTICS_NAME = "Intro";
    private View mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction_video);

        // Toolbar

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the ActionBar here to configure the way it behaves.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationIcon(R.drawable.ic_clear_dark_gray);

        toolbar.setTitleTextAppearance(this, R.style.ToolbarText);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundManager.getInstance(IntroductionVideoActivity.this).playTap();
                onBackPressed();
            }
        });

        // The description shown comes from the REM saved in persistence, not from the intent.
        final REM rem = PersistenceUtils.getInstance().getREM(this);
        ((TextView) findViewById(R.id.tv_warning)).setText(rem.getDescription());

        mImage = findViewById(R.id.card_multimedia_content_snapshot);

        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.getInstance(IntroductionVideoActivity.this).playTap();
                // The player is started with no extras, so VideoPlayerActivity itself decides
                // which video plays.
                Intent playIntent = new Intent(IntroductionVideoActivity.this, VideoPlayerActivity.class);
                startActivity(playIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_text_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tap sound plays for every menu item, including ones this method does not handle.
        SoundManager.getInstance(IntroductionVideoActivity.this).playTap();
        if (item.getItemId() == R.id.action_share) {
            Utils.shareIntent(this, Utils.textForShareApp(), R.drawable.day0);
            // event tracker
            FirebaseAnalyticsUtils.sendEvent(this, "ShareIntro");
            return true;
        }
        // Returning false leaves any other item to the default handling.
        return false;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(IntroductionVideoActivity.this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the current task, so MainActivity
        // becomes the only one and back from it leaves the app.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
