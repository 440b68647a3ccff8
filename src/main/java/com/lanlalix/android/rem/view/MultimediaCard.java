/*
 * Shows one audio or video content as a card: its screenshot, duration and a play icon that is
 * swapped for a progress layout while a download runs. setData must be called to fill the card and
 * attach the click handler. A tap plays a sound, then either opens the download screen with day,
 * section and content as parcelable extras or, once the file is on the device, starts playback.
 * Practice sections store a Practice record and open the distress test, while other sections open
 * the audio or video player directly.
 */
package com.lanlalix.android.rem.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.multimedia.AudioPlayerActivity;
import com.lanlalix.android.rem.activity.multimedia.DownloadActivity;
import com.lanlalix.android.rem.activity.multimedia.VideoPlayerActivity;
import com.lanlalix.android.rem.activity.test.TestDistressActivity;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.ModelUtils;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

/**
 * Custom view for Audios and Videos
 */
public class MultimediaCard extends CardView {

    public static final String TAG = MultimediaCard.class.getName();
    private ImageView mSnapshot;
    private TextView mTvDuration;
    private ImageView mIcon;
    private TextView mDownloadProgress;
    private View mPbLayout;

    private View mDownloadBackground;

    public MultimediaCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the card layout into this view, so the lookups below find children inside it.
        inflate(getContext(), R.layout.card_multimedia_content, this);


        mSnapshot = (ImageView) findViewById(R.id.card_multimedia_content_snapshot);
        mTvDuration = (TextView) findViewById(R.id.card_multimedia_content_duration);
        // Card icon
        mIcon = (ImageView) findViewById(R.id.card_multimedia_content_icon);
        mPbLayout = findViewById(R.id.card_multimedia_content_pb_layout);
        mDownloadProgress = (TextView) findViewById(R.id.tv_download_progress);
        mDownloadBackground = findViewById(R.id.download_background);
        // The icon is always the play drawable; setData only toggles its visibility.
        mIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_play_section));
        // Zero elevation and a transparent background drop the card's default shadow and fill.
        setCardElevation(0);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setData(final Day day, final Section section, final Content content) {
        mTvDuration.setText(Utils.getMinutesAndSeconds(content.getDuration()));
        mSnapshot.setImageDrawable(ContextCompat.getDrawable(getContext(), ModelUtils.getScreenshot(content.getId())));

        // Download state is read once here; the layout does not change afterwards unless setData
        // runs again.
        if (DownloadUtils.getInstance().isDownloading(content)) {
            showDownloadingLayout();
        } else {
            hideDownloadingLayout();
        }

        // Download the content first if needed, otherwise play it
        mIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();
                // The download check happens at tap time, not at binding, so a download that
                // finished meanwhile plays directly.
                boolean isDownloaded = DownloadUtils.isContentDownloaded(getContext(), content);
                if (!isDownloaded) {
                    // Download content
                    Intent intent = new Intent(getContext(), DownloadActivity.class);
                    // The casts select the Parcelable putExtra overload; they fail at run time if
                    // a model object does not implement Parcelable.
                    intent.putExtra("day", (Parcelable) day);
                    intent.putExtra("section", (Parcelable) section);
                    intent.putExtra("content", (Parcelable) content);
                    getContext().startActivity(intent);
                } else {
                    playMultimedia(day, section, content);
                }
            }
        });
    }

    private void playMultimedia(Day day, Section section, Content content) {
        Intent intent;
        // Practice content carries no extras; the Practice built from day, section and content is
        // stored instead, before the distress test opens.
        if (Section.TYPE.PRACTICE.equals(section.getType())) {
            Practice practice = new Practice(day, section, content);
            PersistenceUtils.getInstance().savePractice(getContext(), practice);
            intent = new Intent(getContext(), TestDistressActivity.class);
        } else {
            // Play content
            intent = new Intent(getContext(), Content.TYPE.AUDIO.equals(content.getType()) ? AudioPlayerActivity.class : VideoPlayerActivity.class);
            intent.putExtra("day", (Parcelable) day);
            intent.putExtra("section", (Parcelable) section);
            intent.putExtra("content", (Parcelable) content);

        }

        getContext().startActivity(intent);
    }

    /**
     * Hiding the icon while downloading also removes its click target, so no tap on this card can
     * start another download.
     */
    private void showDownloadingLayout() {
        mIcon.setVisibility(GONE);
        mPbLayout.setVisibility(VISIBLE);
        mDownloadBackground.setVisibility(VISIBLE);
    }

    private void hideDownloadingLayout() {
        mIcon.setVisibility(VISIBLE);
        mPbLayout.setVisibility(GONE);
        mDownloadBackground.setVisibility(GONE);
    }
}
