package com.lanlalix.android.rem.activity.multimedia;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.multimedia.layout.VideoControllerView;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import java.io.IOException;

/**
 * Plays a downloaded video content on a SurfaceView with VideoControllerView as the controls, and
 * reports position and duration to onFinishPlayer on exit, as AudioPlayerActivity does for audio.
 * Started without a content (from IntroductionVideoActivity) it plays the introduction video
 * bundled in res/raw, and its exit only closes the screen.
 */
public class VideoPlayerActivity extends GlobalPlayerActivity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl {

    private static final String ANALYTICS_NAME = "VideoPlayer";

    private SurfaceView mSurface;
    private MediaPlayer mPlayer;
    private ImageView mPauseButton;
    private VideoControllerView mController;
    private Day mDay;
    private Section mSection;
    private Content mContent;
    private boolean mIsPractice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        mDay = getIntent().getParcelableExtra(EXTRA_DAY);
        mSection = getIntent().getParcelableExtra(EXTRA_SECTION);
        mContent = getIntent().getParcelableExtra(EXTRA_CONTENT);
        mIsPractice = getIntent().getBooleanExtra(EXTRA_IS_PRACTICE, false);

        mSurface = findViewById(R.id.video_surface);
        // The player is prepared only once the surface exists, in surfaceCreated.
        mSurface.getHolder().addCallback(this);
        mPlayer = new MediaPlayer();
        mPauseButton = findViewById(R.id.media_controller_pause);
        mController = new VideoControllerView(this, mPauseButton);

        View closeButton = findViewById(R.id.video_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(VideoPlayerActivity.this).playTap();
                VideoPlayerActivity.this.onBackPressed();
            }
        });

        // Reaching the end takes the same exit as back.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onBackPressed();
            }
        });

        Uri videoUri;
        if (mContent == null) {
            // Introduction video, a raw resource of the app
            videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_video);
        } else if (DownloadUtils.isContentDownloaded(VideoPlayerActivity.this, mContent)) {
            videoUri = Uri.parse(DownloadUtils.pathToContentFile(VideoPlayerActivity.this, mContent));
        } else {
            // Only content already on disk is played, with no streaming.
            Toast.makeText(VideoPlayerActivity.this, R.string.error_something_wrong, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // If setting the source throws, playback does not start, as in AudioPlayerActivity.
        try {
            mPlayer.setDataSource(this, videoUri);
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
            Toast.makeText(VideoPlayerActivity.this, R.string.error_something_wrong, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public void onBackPressed() {
        mPlayer.stop();
        if (mContent == null) {
            // The introduction video is not a content of the programme: no event is sent.
            finish();
            return;
        }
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
        // Any touch shows the controls again; they hide themselves over the video.
        mController.show();
        return false;
    }

    // Implement SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
        try {
            mPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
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
        // The controller is attached only now, so its buttons never act on an unprepared player.
        mController.setMediaPlayer(this);
        mController.setAnchorView((FrameLayout) findViewById(R.id.video_surface_container));
        mPlayer.start();
        mController.show();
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
        // Only local files are played, so no buffering progress is reported.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public void toggleFullScreen() {
        // The video always fills the screen.
    }

    // End VideoControllerView.MediaPlayerControl

}
