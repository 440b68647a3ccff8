/*
 * Feeds a RecyclerView whose row 0 is an introduction-video tile and whose later rows are the days
 * of a REM. getItemViewType picks the row kind from the position, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it. Day rows show one gray icon per section, dark
 * when StatsCalculator reports the section complete, and a lock unless the persisted user has
 * purchased the pack or the row is one of the first two days. Tapping a day opens its details or
 * the purchase screen, and setDays swaps the backing REM and redraws every row.
 */
package com.lanlalix.android.rem.activity.main.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.about.IntroductionVideoActivity;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.purchase.PurchaseActivity;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;
import com.lanlalix.android.rem.util.stats.StatsCalculator;

import java.util.List;

/**
 * Adapter for the REM days list in the main screen
 */
public class DaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType only for position 0; every other position is TYPE_DAY.
     */
    private static final int TYPE_INTRODUCTION = 1;
    private static final int TYPE_DAY = 0;

    private Context mContext;
    private REM mREM;
    /**
     * The REM's day list, offset by one from adapter positions because position 0 is the
     * introduction row.
     */
    private List<Day> mDays;

    public DaysAdapter(Context context, REM rem) {
        mContext = context;
        mREM = rem;
        mDays = mREM.getDays();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so only the two declared constants arrive here.
        switch (viewType) {
            case TYPE_DAY: {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_day, parent, false);
                return new DayViewHolder(itemView);
            }
            case TYPE_INTRODUCTION: {
                final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_introduction_video, parent, false);
                return new IntroductionVideoViewHolder(itemView);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof IntroductionVideoViewHolder) {
            IntroductionVideoViewHolder introductionVideoViewHolder = (IntroductionVideoViewHolder) holder;
            // Title is the REM's own title, upper-cased.
            introductionVideoViewHolder.title.setText(mREM.getTitle().toUpperCase());
            introductionVideoViewHolder.snapshot.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.day0));
            introductionVideoViewHolder.play.setImageResource(R.drawable.ic_play_section);
            introductionVideoViewHolder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.getInstance(mContext).playTap();
                    Intent intent = new Intent(mContext, IntroductionVideoActivity.class);
                    mContext.startActivity(intent);
                }
            });
        } else if (holder instanceof DayViewHolder) {
            // Subtract one to skip the introduction row, e.g. adapter position 1 reads mDays index
            // 0.
            final Day day = mDays.get(position - 1);
            final DayViewHolder dayViewHolder = (DayViewHolder) holder;

            // The user is read from persistence on every bind, and the click listener below
            // captures this same instance.
            final User user = PersistenceUtils.getInstance().getUser(mContext);
            Drawable dayBackground = Utils.getDayBackground(mContext, day.getId());

            // Positions 1 and 2 (the first two days) are always open; from position 3 on, rows are
            // open only after purchase. Both branches set the background and lock visibility
            // because recycled holders keep whatever the previous bind left.
            if (user.isPurchasedPack() || position < 3) {
                // The shown number is the adapter position, so mDays index 0 displays "1"; locked
                // rows show no number.
                dayViewHolder.id.setText(String.valueOf(position));
                dayViewHolder.rlCircle.setBackground(dayBackground);
                dayViewHolder.lockIcon.setVisibility(View.INVISIBLE);
            } else {
                dayViewHolder.id.setText("");
                dayViewHolder.rlCircle.setBackground(dayBackground);
                dayViewHolder.lockIcon.setVisibility(View.VISIBLE);
            }

            // Only the row at adapter position 8 hides the top feet image; the else branch
            // restores it on recycled holders.
            if (position == 8) {
                dayViewHolder.feetTop.setVisibility(View.INVISIBLE);
            } else {
                dayViewHolder.feetTop.setVisibility(View.VISIBLE);
            }

            dayViewHolder.title.setText(day.getTitle().toUpperCase());
            // Cleared first so a day with no AMLP section does not keep the icon of a recycled
            // holder.
            dayViewHolder.amlpIcon.setImageDrawable(null);

            // Each section type sets only its own icon, choosing dark gray when StatsCalculator
            // says the section is complete and light gray otherwise.
            for (Section section : day.getSections()) {
                Drawable sectionIcon;
                switch (section.getType()) {
                    case LISTEN:
                        sectionIcon = StatsCalculator.isSectionCompleted(section) ? ContextCompat.getDrawable(mContext, R.drawable.ic_section_listen_dark_gray) : ContextCompat.getDrawable(mContext, R.drawable.ic_section_listen_light_gray);
                        dayViewHolder.listenIcon.setImageDrawable(sectionIcon);
                        break;
                    case PRACTICE:
                        sectionIcon = StatsCalculator.isSectionCompleted(section) ? ContextCompat.getDrawable(mContext, R.drawable.ic_section_practice_dark_gray) : ContextCompat.getDrawable(mContext, R.drawable.ic_section_practice_light_gray);
                        dayViewHolder.practiceIcon.setImageDrawable(sectionIcon);
                        break;
                    case INTEGRATE:
                        sectionIcon = StatsCalculator.isSectionCompleted(section) ? ContextCompat.getDrawable(mContext, R.drawable.ic_section_integrate_dark_gray) : ContextCompat.getDrawable(mContext, R.drawable.ic_section_integrate_light_gray);
                        dayViewHolder.integrateIcon.setImageDrawable(sectionIcon);
                        break;
                    case AMLP:
                        sectionIcon = StatsCalculator.isSectionCompleted(section) ? ContextCompat.getDrawable(mContext, R.drawable.ic_section_amlp_dark_gray) : ContextCompat.getDrawable(mContext, R.drawable.ic_section_amlp_light_gray);
                        dayViewHolder.amlpIcon.setImageDrawable(sectionIcon);
                        break;
                }
            }

            // Rebuilt on every bind so the listener captures this bind's day, holder and user.
            dayViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundManager.getInstance(mContext).playTap();
                    Intent intent;
                    // Uses the position at click time; "> 2" is the same lock rule as "position <
                    // 3" above, so locked rows lead to the purchase screen.
                    if (dayViewHolder.getAdapterPosition() > 2 && !user.isPurchasedPack()) {
                        intent = new Intent(mContext, PurchaseActivity.class);
                    } else {
                        intent = new Intent(mContext, DayDetailsActivity.class);
                        // The day travels under the extra key "day"; the cast requires Day to be
                        // Parcelable.
                        intent.putExtra("day", (Parcelable) day);
                    }
                    mContext.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the introduction, so an empty day list still shows the video tile.
        return mDays.size() + 1;
    }

    /**
     * Replaces both the REM (used for the introduction title) and its day list, then rebinds every
     * row because positions may all change.
     */
    public void setDays(REM rem) {
        this.mREM = rem;
        mDays = rem.getDays();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the introduction; the day offset in onBindViewHolder depends on
        // this.
        if (position == 0) return TYPE_INTRODUCTION;
        return TYPE_DAY;
    }

    /**
     * A simple {@link RecyclerView.ViewHolder} for a day row
     */
    public static class DayViewHolder extends RecyclerView.ViewHolder {

        /**
         * Child views looked up once in the constructor so binding does not search the view tree
         * each time.
         */
        public View layout;
        public TextView id;
        public TextView title;
        public ImageView listenIcon;
        public ImageView practiceIcon;
        public ImageView integrateIcon;
        public ImageView amlpIcon;
        public ImageView lockIcon;
        public ImageView feetTop;
        public RelativeLayout rlCircle;

        public DayViewHolder(View v) {
            super(v);
            // Click target for the whole row; onBindViewHolder attaches the day's open-or-purchase
            // listener here.
            layout = v.findViewById(R.id.row_day_layout);
            id = v.findViewById(R.id.tv_row_day_id);
            title = v.findViewById(R.id.tv_row_day_title);
            listenIcon = v.findViewById(R.id.iv_row_day_icon_listen);
            practiceIcon = v.findViewById(R.id.iv_row_day_icon_practice);
            integrateIcon = v.findViewById(R.id.iv_row_day_icon_integrate);
            amlpIcon = v.findViewById(R.id.iv_row_day_icon_amlp);
            lockIcon = v.findViewById(R.id.tv_row_day_lock);
            feetTop = v.findViewById(R.id.iv_feet_top);
            rlCircle = v.findViewById(R.id.rl_circle);
        }
    }

    /**
     * View holder for the introduction video snapshot row
     */
    public static class IntroductionVideoViewHolder extends RecyclerView.ViewHolder {

        public View content;
        public TextView title;
        public ImageView snapshot;
        public ImageView play;

        public IntroductionVideoViewHolder(View v) {
            super(v);
            // Reuses the day row's layout and title ids, so the introduction layout must define
            // them too.
            content = v.findViewById(R.id.row_day_layout);
            title = v.findViewById(R.id.tv_row_day_title);
            snapshot = v.findViewById(R.id.iv_row_video_snapshot);
            play = v.findViewById(R.id.iv_row_video_play);
        }
    }
}
