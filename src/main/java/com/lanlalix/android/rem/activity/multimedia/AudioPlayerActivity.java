/*
 * Plays one downloaded audio item through a MediaPlayer that uses a SurfaceView as its display,
 * with VideoControllerView as the on-screen controls. Setup runs in a fixed order. onCreate sets
 * the data source and the prepared listener. surfaceCreated attaches the surface and starts
 * asynchronous preparation. onPrepared gives the controller this activity, shows it and starts
 * playback. The MediaPlayerControl methods forward the controller's requests to the player. The
 * close button, back and natural completion all stop the player and pass its final position and
 * duration to onFinishPlayer, which decides the next screen.
 */
package com.lanlalix.android.rem.activity.multimedia;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.multimedia.layout.VideoControllerView;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import java.io.IOException;

public class AudioPlayerActivity extends GlobalPlayerActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl {

    private static final String ANALYTICS_NAME = "Player";

    private Activity mActivity;
    private SurfaceView mSurface;
    /**
     * Created once in onCreate and released in onDestroy. Every lifecycle, surface and control
     * method works on this single instance.
     */
    private MediaPlayer mPlayer;
    private ImageView mPauseButton;
    /**
     * Controls built around the pause button. They receive this activity as their player only in
     * onPrepared.
     */
    private VideoControllerView mController;
    private Day mDay;
    private Section mSection;
    private Content mContent;
    /**
     * Read from EXTRA_IS_PRACTICE, defaulting to false, and passed to onFinishPlayer to choose the
     * practice flow.
     */
    private boolean mIsPractice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        mActivity = this;

        mDay = getIntent().getParcelableExtra(EXTRA_DAY);
        mSection = getIntent().getParcelableExtra(EXTRA_SECTION);
        mContent = getIntent().getParcelableExtra(EXTRA_CONTENT);
        mIsPractice = getIntent().getBooleanExtra(EXTRA_IS_PRACTICE, false);

        mSurface = findViewById(R.id.video_surface);
        // Registering here ties preparation to the surface. prepareAsync is only called from
        // surfaceCreated, once the surface exists.
        mSurface.getHolder().addCallback(this);
        mPlayer = new MediaPlayer();
        mPauseButton = findViewById(R.id.media_controller_pause);
        mController = new VideoControllerView(this, mPauseButton);

        View layout = findViewById(R.id.content);

        View closeButton = findViewById(R.id.video_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(AudioPlayerActivity.this).playTap();
                AudioPlayerActivity.this.onBackPressed();
            }
        });

        // A finished track takes the same path as pressing back, so position and duration are
        // reported the same way for both.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onBackPressed();
            }
        });

        // The file must already be on the device. Only then are the colours, titles and data
        // source set up; otherwise the else branch shows a toast and closes the screen.
        if (DownloadUtils.isContentDownloaded(AudioPlayerActivity.this, mContent)) {
            final int color = Utils.getDayColor(mDay.getId());
            layout.setBackgroundColor(ContextCompat.getColor(AudioPlayerActivity.this, color));
            mSurface.setBackgroundColor(ContextCompat.getColor(AudioPlayerActivity.this, color));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(AudioPlayerActivity.this, color));
            }

            // Set title and subtitle
            TextView tvTitle = findViewById(R.id.tv_audio_day_title);
            TextView tvContentTitle = findViewById(R.id.tv_audio_content_title);
            TextView tvContentSubtitle = findViewById(R.id.tv_audio_content_subtitle);

            // Days are shown one-based: a day with id 0 appears as "1. " followed by its
            // upper-cased title.
            tvTitle.setText(String.valueOf(mDay.getId() + 1) + ". " + mDay.getTitle().toUpperCase());

            // With a non-empty subtitle the title ends in a colon, so the two read as TITLE:
            // subtitle. A null or empty subtitle leaves the title bare.
            if (mContent.getSubtitle() != null && !mContent.getSubtitle().equals(""))
                tvContentTitle.setText(mContent.getTitle().toUpperCase() + ":");
            else
                tvContentTitle.setText(mContent.getTitle().toUpperCase());
            tvContentSubtitle.setText(mContent.getSubtitle());

            // Set multimedia
            Uri audioUri = Uri.parse(DownloadUtils.pathToContentFile(AudioPlayerActivity.this, mContent));
            // If setting the source throws, the prepared listener is never set, so playback does
            // not start; a file that can't be read also closes the screen with a message.
            try {
                mPlayer.setDataSource(this, audioUri);
                mPlayer.setOnPreparedListener(this);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // An unreadable file: nothing to play
                e.printStackTrace();
                Toast.makeText(AudioPlayerActivity.this, R.string.error_something_wrong, Toast.LENGTH_SHORT).show();
                finish();
            }
        } else {
            Toast.makeText(AudioPlayerActivity.this, R.string.error_something_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Send Analytics Event
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public void onBackPressed() {
        // Stopping first freezes playback. The position and duration are then read from the
        // stopped player, both in milliseconds.
        mPlayer.stop();
        // super.onBackPressed is not called here. What follows, including whether this screen
        // finishes, is decided by onFinishPlayer.
        onFinishPlayer(mDay, mSection, mContent, mPlayer.getCurrentPosition(), mPlayer.getDuration(), mIsPractice);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controls stop asking the player, which then gives its resources back
        mController.hide();
        mPlayer.release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the screen brings the controls back. Returning false leaves the event
        // unconsumed.
        mController.show();
        return false;
    }

    // Implement SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player needs its display before preparing. prepareAsync returns at once, and
        // onPrepared is called later when the file is ready.
        mPlayer.setDisplay(holder);
        try {
            mPlayer.prepareAsync();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    // End SurfaceHolder.Callback

    // Implement MediaPlayer.OnPreparedListener

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only at this point does the controller get this activity as its MediaPlayerControl, so
        // it does not query the player before preparation has finished.
        mController.setMediaPlayer(this);
        mController.setAnchorView((FrameLayout) findViewById(R.id.video_surface_container));
        mController.show();
        mController.setHide(false);
        mPlayer.start();
        // Refreshes the pause/play button after start so it shows the playing state.
        mController.updatePausePlay();
    }

    // End MediaPlayer.OnPreparedListener


    // Implement VideoControllerView.MediaPlayerControl

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always 0, since playback reads a downloaded file rather than a buffered stream.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Pausing is always allowed, so the controller can always offer its pause button.
        return true;
    }

    @Override
    public void toggleFullScreen() {

    }

    // End VideoControllerView.MediaPlayerControl

}
