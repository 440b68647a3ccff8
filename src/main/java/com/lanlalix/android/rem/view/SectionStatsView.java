/*
 * Displays stats for one section type: the title and icon come from XML attributes once, at
 * construction, and setData later fills in dedicated time and the session count. The hours, hour
 * unit and minutes views are handed to a shared helper that lays out the time, and the session
 * label switches between singular and plural forms.
 */
package com.lanlalix.android.rem.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.util.Utils;

/**
 * Custom view for Section stats
 */

public class SectionStatsView extends LinearLayout {

    private TextView mTvHoursUnit;
    private TextView mTvHours;
    private TextView mTvMinutes;
    private TextView mTvSessionsLabel;
    private TextView mTvSessions;

    public SectionStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SectionStatsView, 0, 0);
        String title = attributes.getString(R.styleable.SectionStatsView_title);
        Drawable icon = attributes.getDrawable(R.styleable.SectionStatsView_icon);
        // Recycling frees the TypedArray, so every attribute must be read before this call.
        attributes.recycle();

        // inflate attaches the layout to this view and returns this view, so the lookups search
        // its children.
        View view = inflate(getContext(), R.layout.dedication_time_view, this);
        ImageView ivTitleIcon = view.findViewById(R.id.iv_dedication_time_title_icon);
        TextView tvTitle = view.findViewById(R.id.tv_dedication_time_title);
        mTvHoursUnit = view.findViewById(R.id.tv_dedication_time_hour);
        mTvHours = view.findViewById(R.id.tv_dedication_time_hour_value);
        mTvMinutes = view.findViewById(R.id.tv_dedication_time_minute_value);
        mTvSessionsLabel = view.findViewById(R.id.iv_dedication_sessions_text);
        mTvSessions = view.findViewById(R.id.tv_dedication_sessions_number);

        ivTitleIcon.setImageDrawable(icon);
        tvTitle.setText(title);
    }

    public void setData(long dedicationTime, int sessions) {
        Utils.setHoursAndMinutesLayout(mTvHours, mTvHoursUnit, mTvMinutes, dedicationTime);

        mTvSessions.setText(String.valueOf(sessions));
        // Exactly 1 gets the singular label; 0 and every other count, negatives included, get the
        // plural.
        if (sessions == 1) {
            mTvSessionsLabel.setText(R.string.session_stats_session);
        } else {
            mTvSessionsLabel.setText(R.string.session_stats_sessions);
        }
    }
}
