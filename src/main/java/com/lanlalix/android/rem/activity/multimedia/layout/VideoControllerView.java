package com.lanlalix.android.rem.activity.multimedia.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.util.Utils;

/**
 * On-screen controls of the players: the pause/play button of the screen, a seek bar and the
 * position and duration. It acts on the player only through MediaPlayerControl, once set with
 * setMediaPlayer. show() adds it to the anchor view and hide() removes it.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * What the controller needs from the player screen.
     */
    public interface MediaPlayerControl {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        void toggleFullScreen();
    }

    /**
     * Milliseconds the controls stay on screen after show().
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * The seek bar works in thousandths of the duration.
     */
    private static final int PROGRESS_MAX = 1000;

    private MediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private ImageView mPauseButton;
    private SeekBar mProgress;
    private TextView mCurrentTime, mEndTime;
    private boolean mShowing, mDragging;
    /**
     * When false the controls stay on screen once shown.
     */
    private boolean mHide = true;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Refreshes the seek bar and the times once a second while playing and shown.
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            int pos = setProgress();
            if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                mHandler.postDelayed(this, 1000 - (pos % 1000));
            }
        }
    };

    /**
     * @param pauseButton the pause/play button of the player screen, driven by this controller
     */
    public VideoControllerView(Context context, ImageView pauseButton) {
        super(context);
        mPauseButton = pauseButton;

        LayoutInflater.from(context).inflate(R.layout.view_video_controller, this, true);
        mProgress = findViewById(R.id.sb_video_controller_progress);
        mCurrentTime = findViewById(R.id.tv_video_controller_time_current);
        mEndTime = findViewById(R.id.tv_video_controller_time_end);

        mProgress.setMax(PROGRESS_MAX);
        mProgress.setOnSeekBarChangeListener(mSeekListener);

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    doPauseResume();
                    show(DEFAULT_TIMEOUT);
                }
            });
        }
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * Sets the view the controls are added to when shown, at its bottom.
     */
    public void setAnchorView(ViewGroup view) {
        if (mShowing && mAnchor != null) {
            mAnchor.removeView(this);
            mShowing = false;
        }
        mAnchor = view;
    }

    /**
     * @param hide false keeps the controls on screen; true hides them after the timeout
     */
    public void setHide(boolean hide) {
        mHide = hide;
        if (!hide) {
            mHandler.removeCallbacks(mFadeOut);
        } else if (mShowing) {
            mHandler.postDelayed(mFadeOut, DEFAULT_TIMEOUT);
        }
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls on the anchor view and hides them after timeout milliseconds (0 keeps
     * them until hide() is called).
     */
    public void show(int timeout) {
        if (!mShowing && mAnchor != null) {
            setProgress();
            mAnchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mShowing = true;
        }
        updatePausePlay();

        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);

        mHandler.removeCallbacks(mFadeOut);
        if (mHide && timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        if (mAnchor == null) {
            return;
        }
        if (mShowing) {
            mAnchor.removeView(this);
            mHandler.removeCallbacks(mShowProgress);
            mShowing = false;
        }
    }

    /**
     * Shows the pause icon while playing and the play icon otherwise.
     */
    public void updatePausePlay() {
        if (mPauseButton == null || mPlayer == null) {
            return;
        }
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    private void doPauseResume() {
        // Nothing to act on until the screen has handed over its prepared player.
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            if (mPlayer.canPause()) {
                mPlayer.pause();
            }
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    /**
     * Puts the player's position and duration on the seek bar and the texts.
     * @return the current position in milliseconds
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            mProgress.setProgress((int) (PROGRESS_MAX * (long) position / duration));
        }
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);

        mEndTime.setText(Utils.getMinutesAndSeconds(duration));
        mCurrentTime.setText(Utils.getMinutesAndSeconds(position));
        return position;
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Kept on screen and not refreshed while the thumb is dragged.
            show(0);
            mDragging = true;
            mHandler.removeCallbacks(mShowProgress);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Changes made by setProgress are not seeks.
            if (mPlayer == null || !fromUser) {
                return;
            }
            int newPosition = (int) ((long) mPlayer.getDuration() * progress / PROGRESS_MAX);
            mPlayer.seekTo(newPosition);
            mCurrentTime.setText(Utils.getMinutesAndSeconds(newPosition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            show(DEFAULT_TIMEOUT);
        }
    };
}
