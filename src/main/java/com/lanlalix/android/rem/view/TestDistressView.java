/*
 * Draws one selectable row of a distress scale. The integer value attribute, 0 by default, decides
 * through setData which face drawable the row shows, and its resource id is remembered. A tap
 * anywhere on the row hands both value and drawable id to the registered listener, so
 * setOnTestDistressOptionClickListener must be called before the row can be tapped.
 */
package com.lanlalix.android.rem.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;

/**
 * Distress Test view
 */

public class TestDistressView extends RelativeLayout {

    public interface OnTestDistressOptionClickListener {
        /**
         * Receives the chosen scale value and the drawable resource id shown for it.
         */
        void onTestDistressOptionClickListener(int value, int drawable);
    }

    private ImageView mIvIcon;
    /**
     * Scale value from XML, fixed after construction.
     */
    private int mValue;
    /**
     * Resource id of the face drawable chosen in setData, reported unchanged on click.
     */
    private int mDrawable;
    private boolean mIsPost;
    private OnTestDistressOptionClickListener mListener;

    public TestDistressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TestDistressView, 0, 0);
        mValue = attributes.getInt(R.styleable.TestDistressView_value, 0);
        attributes.recycle();

        // Inflate view
        View v = inflate(getContext(), R.layout.view_test_distress_row, this);
        mIvIcon = v.findViewById(R.id.iv_test_distress);

        // setData runs after inflation because it writes into mIvIcon, which is looked up just
        // above.
        setData(mValue);

        // The click handler sits on the whole row, not only on the icon.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Notify change to Activity
                mListener.onTestDistressOptionClickListener(mValue, mDrawable);
            }
        });
    }

    public void setOnTestDistressOptionClickListener(OnTestDistressOptionClickListener listener) {
        mListener = listener;
    }

    public void isPost(boolean isPost) {
        mIsPost = isPost;
    }

    private void setData(int value) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.background_circle);

        int color = Color.WHITE;
        // Only values 0 through 7 assign mDrawable; for example a value of 3 selects
        // test_distress_3, which is both shown and later reported on click.
        switch(value) {
            case 0:
                color = Color.RED;

                mDrawable = R.drawable.test_distress_0;
                break;
            case 1:
                color = Color.GRAY;

                mDrawable = R.drawable.test_distress_1;
                break;
            case 2:
                color = Color.YELLOW;

                mDrawable = R.drawable.test_distress_2;
                break;
            case 3:
                color = Color.GREEN;

                mDrawable = R.drawable.test_distress_3;
                break;
            case 4:
                color = Color.BLUE;

                mDrawable = R.drawable.test_distress_4;
                break;
            case 5:
                color = Color.CYAN;

                mDrawable = R.drawable.test_distress_5;
                break;
            case 6:
                color = Color.MAGENTA;

                mDrawable = R.drawable.test_distress_6;
                break;
            case 7:
                color = Color.WHITE;

                mDrawable = R.drawable.test_distress_7;
        }

        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mIvIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), mDrawable));
    }
}
