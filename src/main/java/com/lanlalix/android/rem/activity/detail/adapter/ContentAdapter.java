package com.lanlalix.android.rem.activity.detail.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.multimedia.AudioPlayerActivity;
import com.lanlalix.android.rem.activity.multimedia.DownloadActivity;
import com.lanlalix.android.rem.activity.multimedia.VideoPlayerActivity;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.ModelUtils;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;
import com.lanlalix.android.rem.util.stats.StatsCalculator;
import com.lanlalix.android.rem.view.MultimediaCard;

import java.util.List;

/**
 * Adapter for the contents list.
 */
public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_STATS = 1;
    private Day mDay;
    private Section mSection;
    private Context mContext;
    private boolean mAnimate;
    public static final String TAG = ContentAdapter.class.getName();

    /**
     * The section contents.
     */
    private List<ContentHolder> mContents;

    /**
     * The list is stored as given, not copied. Changes the caller makes to it show up here on the
     * next notify.
     */
    public ContentAdapter(Context context, Day day, Section section, List<ContentHolder> contents) {
        mContext = context;
        mDay = day;
        mSection = section;
        mContents = contents;
    }

    public void setSection(Section section) {
        mSection = section;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        switch (viewType) {
            case TYPE_SECTION:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_section_content, parent, false);
                return new ContentViewHolder(v);
            case TYPE_STATS:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_section_stats, parent, false);
                return new StatsViewHolder(v);
            default:
                return null;
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ContentViewHolder) {

            // This is reached only for positions below mContents.size(), because the last position
            // is bound as a StatsViewHolder.
            final ContentHolder contentHolder = mContents.get(position);
            final Content content = contentHolder.getContent();

            ContentViewHolder cvh = (ContentViewHolder) holder;
            cvh.card.setData(mDay, mSection, content);

            //Set the title and subtitle.
            String title = content.getTitle().toUpperCase();
            // The colon is appended only when a subtitle follows. For example, "intro" with
            // subtitle "part 1" shows "INTRO:" above "part 1".
            title = Utils.isNotEmpty(content.getSubtitle()) ? (title + ":") : title;
            cvh.title.setText(title);

            // Visibility is set in both branches because holders are recycled, and a reused view
            // would otherwise keep the previous row's state.
            if(Utils.isEmpty(content.getSubtitle())) {
                cvh.subtitle.setVisibility(View.GONE);
            } else {
                String subtitle = Utils.isNotEmpty(content.getSubtitle()) ? content.getSubtitle() : "";
                cvh.subtitle.setText(subtitle);
                cvh.subtitle.setVisibility(View.VISIBLE);
            }

            //Set the section icon.
            cvh.icon.setImageDrawable(ContextCompat.getDrawable(mContext, Utils.getSectionIcon(mSection.getType())));

            // The listener is replaced on every bind, so a recycled view shares the content of the
            // row it now shows.
            cvh.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.getInstance(mContext).playTap();
                    Utils.shareIntent(mContext,
                            Utils.textForShareSection(mContext, mSection),
                            ModelUtils.getScreenshot(content.getId()));

                    FirebaseAnalyticsUtils.sendEvent(mContext, "ShareContent",
                            String.valueOf(content.getId()));
                }
            });

            //If content has audio and video.
            if (contentHolder.isBothTypes()) {
                // Listen, or its download progress, is shown only for a paired video and audio
                // row. The else branches hide them again for recycled views.
                cvh.listen.setVisibility(View.VISIBLE);
                //If the audio is downloading.
                if (DownloadUtils.getInstance().isDownloading(contentHolder.getContentAudio())) {
                    showDownloadingLayout(cvh);
                } else {
                    hideDownloadingLayout(cvh);
                }

                cvh.listen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.getInstance(mContext).playTap();
                        // An audio that is not yet downloaded opens the downloader with the same
                        // three extras that playMultimedia sends. Otherwise the audio plays
                        // directly.
                        if (!DownloadUtils.isContentDownloaded(mContext, contentHolder.getContentAudio())) {
                            Intent downloaderIntent = new Intent(mContext, DownloadActivity.class);
                            // The casts select the Parcelable overload of putExtra.
                            downloaderIntent.putExtra("day", (Parcelable) mDay);
                            downloaderIntent.putExtra("section", (Parcelable) mSection);
                            downloaderIntent.putExtra("content", (Parcelable) contentHolder.getContentAudio());
                            mContext.startActivity(downloaderIntent);
                        } else {
                            playMultimedia(contentHolder.getContentAudio());
                        }
                    }
                });

            } else {
                cvh.listen.setVisibility(View.GONE);
                cvh.listenDownloadingLayout.setVisibility(View.GONE);
            }

        } else if (holder instanceof StatsViewHolder) {
            StatsViewHolder statsViewHolder = (StatsViewHolder) holder;
            statsViewHolder.showData(mContext, mDay, mSection, mAnimate);
        }

    }

    @Override
    public int getItemCount() {
        // The extra item is the stats row, always placed last. For example, 2 holders give 3
        // items, and position 2 is the stats row.
        return mContents.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the final position maps to stats. Every lower position indexes mContents, which is
        // what onBindViewHolder relies on.
        if (position == mContents.size()) {
            return TYPE_STATS;
        } else {
            return TYPE_SECTION;
        }
    }

    /**
     * Stats will be displayed with animations.
     */
    public void animateStats() {
        // No code here resets this flag. Once set, every later bind of the stats row animates.
        mAnimate = true;
    }

    /**
     * Show the downloading layout.
     * @param vh the content view holder.
     */
    private void showDownloadingLayout(ContentViewHolder vh) {
        vh.listen.setVisibility(View.GONE);
        vh.listenDownloadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the downloading layout.
     * @param vh the content view holder.
     */
    private void hideDownloadingLayout(ContentViewHolder vh) {
        vh.listen.setVisibility(View.VISIBLE);
        vh.listenDownloadingLayout.setVisibility(View.GONE);
    }

    /**
     * Open the audio or video player for the given content.
     * @param multimedia the content to play.
     */
    private void playMultimedia(Content multimedia) {
        // Only AUDIO opens the audio player. Every other type opens the video player.
        Intent playerIntent = new Intent(mContext,
                (Content.TYPE.AUDIO.equals(multimedia.getType())) ? AudioPlayerActivity.class : VideoPlayerActivity.class);
        playerIntent.putExtra("day", (Parcelable) mDay);
        playerIntent.putExtra("section", (Parcelable) mSection);
        playerIntent.putExtra("content", (Parcelable) multimedia);
        mContext.startActivity(playerIntent);
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        public MultimediaCard card;
        public TextView title;
        public TextView subtitle;
        public TextView description;
        public TextView listen;
        public TextView share;
        public ImageView icon;
        public View listenDownloadingLayout;
        public TextView downloadProgress;

        public ContentViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.card);
            title = v.findViewById(R.id.tv_content_title);
            subtitle = v.findViewById(R.id.tv_content_subtitle);
            description = v.findViewById(R.id.tv_content_description);
            share = v.findViewById(R.id.tv_content_share);
            icon = v.findViewById(R.id.iv_content_icon);
            listen = v.findViewById(R.id.tv_content_listen);
            //LINK TO THE LAYOUT CONTAINING THE DOWNLOAD PROGRESS OF EACH AUDIO CORRESPONDING TO THIS CONTENT.
            listenDownloadingLayout = v.findViewById(R.id.tv_content_listen_pb_layout);
            //LINK TO THE TEXT VIEWS MAINTAINING THE CURRENT DOWNLOAD PERCENTAGE OF EACH AUDIO CORRESPONDING TO THIS CONTENT.
            downloadProgress = v.findViewById(R.id.tv_listen_download_progress);
        }
    }

    /**
     * A ViewHolder describes an item view and metadata about its place within the RecyclerView.
     */
    public static class StatsViewHolder extends RecyclerView.ViewHolder {
        public TextView hour;
        public TextView hourUnit;
        public TextView min;
        public TextView sessionsLabel; //The label for the number of sessions of this section.
        public TextView sessions; //The number of sessions.
        public TextView completeLabel;
        public TextView complete; //Complete status of the section, or of its first audio and video.

        public View sectionTwoContent;
        public TextView sectionTwoCompleteLabel;
        public TextView sectionTwoComplete;

        public StatsViewHolder(View v) {
            super(v);
            hour = v.findViewById(R.id.tv_section_stats_hour_value);
            hourUnit = v.findViewById(R.id.tv_section_stats_hour);
            min = v.findViewById(R.id.tv_section_stats_min_value);
            sessionsLabel = v.findViewById(R.id.tv_section_stats_sessions);
            sessions = v.findViewById(R.id.tv_section_stats_sessions_value);
            completeLabel = v.findViewById(R.id.tv_section_stats_label);
            complete = v.findViewById(R.id.tv_section_stats_complete);
            sectionTwoContent = v.findViewById(R.id.completed_section_2_content);
            sectionTwoCompleteLabel = v.findViewById(R.id.tv_section_stats_label_two);
            sectionTwoComplete = v.findViewById(R.id.tv_section_stats_complete_section_2);

        }

        /**
         * Colors, time, session count and completion state are all rewritten on each bind, so
         * recycled holders carry nothing over.
         */
        public void showData(Context context, Day day, Section section, boolean animate) {

            /**
             * Set the color for the current section based on the current day.
             */
            int sectionColor = ContextCompat.getColor(context, Utils.getDayColor(day.getId()));
            hour.setTextColor(sectionColor);
            min.setTextColor(sectionColor);
            sessions.setTextColor(sectionColor);
            // This color is overwritten below with the completion color whenever the second layout
            // is shown.
            sectionTwoComplete.setTextColor(sectionColor);

            /**
             * Set the time dedicated for the current section. HH(h) MM(min).
             */
            Utils.setHoursAndMinutesLayout(hour, hourUnit, min,
                    StatsCalculator.dedicatedTimeForSection(section));


            /**
             * Set the sessions count dedicated for the current section.
             */
            sessions.setText(String.valueOf(StatsCalculator.sessionsCountForSection(section)));
            // The singular label is used only for exactly one session. Zero uses the plural.
            if (StatsCalculator.sessionsCountForSection(section) == 1) {
                sessionsLabel.setText(R.string.session_stats_session);
            } else {
                sessionsLabel.setText(R.string.session_stats_sessions);
            }

            boolean isComplete = false;

            /**
             * If the current section contains a single content or starts with a video.
             */
            if (section.getContents().size() == 1 || section.getContents().get(0).getType() == Content.TYPE.VIDEO) {
                //Set the label to: Complete.
                completeLabel.setText(R.string.session_stats_session_complete);
                //Hide the layout containing the second session.
                sectionTwoContent.setVisibility(View.GONE);
                //Check if the section is complete.
                isComplete = StatsCalculator.isSectionCompleted(section);
                complete.setText(isComplete ? R.string.action_yes : R.string.action_no);
                // An incomplete status is shown in white instead of the day color.
                complete.setTextColor(isComplete ? sectionColor : Color.WHITE);
                /**
                 * If the section starts with an audio: #1 and #2 are shown separately.
                 */
            } else if (section.getContents().get(0).getType() == Content.TYPE.AUDIO) {
                //Set the labels to: First audio and video, and Second audio and video.
                completeLabel.setText(R.string.session_stats_session_1_complete);
                //Check if the first content (audio and video) are completed.
                boolean firstComplete = StatsCalculator.isSectionOneAndTwoCompleted(section)[0];
                complete.setText(firstComplete ? R.string.action_yes : R.string.action_no);
                complete.setTextColor(firstComplete ? sectionColor : Color.WHITE);
                //Check if the second content (audio and video) are completed.
                boolean secondComplete = StatsCalculator.isSectionOneAndTwoCompleted(section)[1];
                sectionTwoComplete.setText(secondComplete ? R.string.action_yes : R.string.action_no);
                sectionTwoComplete.setTextColor(secondComplete ? sectionColor : Color.WHITE);
                //Show the layout containing the second section.
                sectionTwoContent.setVisibility(View.VISIBLE);
            } else {
                //Set the labels to: Complete.
                completeLabel.setText(R.string.session_stats_session_complete);
                //Hide the layout containing the second session.
                sectionTwoContent.setVisibility(View.GONE);
                //Check if the section is complete.
                isComplete = StatsCalculator.isSectionCompleted(section);
                complete.setText(isComplete ? R.string.action_yes : R.string.action_no);
                complete.setTextColor(isComplete ? sectionColor : Color.WHITE);
            }

            if (animate) {
                // One Animation instance drives all the blinking views, so they blink in step.
                Animation blinkAnim = AnimationUtils.loadAnimation(context, R.anim.blink_animation);
                hour.startAnimation(blinkAnim);
                min.startAnimation(blinkAnim);
                sessions.startAnimation(blinkAnim);

                // isComplete is never set in the audio-first branch, so the complete field does
                // not blink there.
                if (isComplete) {
                    complete.startAnimation(blinkAnim);
                }
            }
        }
    }
}
