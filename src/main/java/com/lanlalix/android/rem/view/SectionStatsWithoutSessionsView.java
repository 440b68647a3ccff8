/*
 * Displays only dedicated time for one section: title and icon are read once from XML attributes
 * at construction, and setData passes the time to the shared hours-and-minutes helper, which fills
 * the hours, hour unit and minutes views.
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

public class SectionStatsWithoutSessionsView extends LinearLayout {

    private TextView mTvHoursUnit;
    private TextView mTvHours;
    private TextView mTvMinutes;

    public SectionStatsWithoutSessionsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reuses the SectionStatsView styleable.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SectionStatsView, 0, 0);
        String title = attributes.getString(R.styleable.SectionStatsView_title);
        Drawable icon = attributes.getDrawable(R.styleable.SectionStatsView_icon);
        attributes.recycle();

        // A separate layout whose icon id differs, while the title and time ids match those that
        // SectionStatsView looks up.
        View view = inflate(getContext(), R.layout.dedication_time_without_sessions_view, this);
        ImageView ivTitleIcon = view.findViewById(R.id.iv_dedication_time_without_sessions_title_icon);
        TextView tvTitle = view.findViewById(R.id.tv_dedication_time_title);
        mTvHoursUnit = view.findViewById(R.id.tv_dedication_time_hour);
        mTvHours = view.findViewById(R.id.tv_dedication_time_hour_value);
        mTvMinutes = view.findViewById(R.id.tv_dedication_time_minute_value);

        ivTitleIcon.setImageDrawable(icon);
        tvTitle.setText(title);
    }

    /**
     * Takes no session count, unlike SectionStatsView.setData; the same helper formats the time,
     * so both views show time identically.
     */
    public void setData(long dedicationTime) {
        Utils.setHoursAndMinutesLayout(mTvHours, mTvHoursUnit, mTvMinutes, dedicationTime);
    }
}
