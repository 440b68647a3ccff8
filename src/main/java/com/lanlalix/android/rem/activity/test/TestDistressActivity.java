/*
 * Runs an eight-option distress test before or after a practice session, chosen by the boolean
 * "post" extra, and saves the chosen option into the stored Practice. Each of the eight
 * TestDistressView options reports a position and a drawable to its own listener instance. The
 * listener stores the position in mValue and shows the drawable tinted with the day's color. The
 * next button runs savePractice, which blocks until an option is picked, writes the value as the
 * pre or post result, saves the practice and opens TestMessageActivity with the same post flag. In
 * post mode the close button is hidden and back is ignored, so the test has to be completed.
 */
package com.lanlalix.android.rem.activity.test;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;
import com.lanlalix.android.rem.view.TestDistressView;

/**
 * Activity to make the pre test and post test of REM practice
 */
public class TestDistressActivity extends CustomAppCompatActivity{

    /**
     * Key of a boolean intent extra; when it is missing the screen runs as the pre test.
     * TestMessageActivity reads the same key, "post".
     */
    public static final String EXTRA_POST = "post";

    //true if post test is showing
    private boolean mIsPost;

    private Button mNextButton;

    //content of the view to show snack bar
    private View mContent;

    /**
     * mColor is the day color resolved in onCreate and reused for the background, button text and
     * option tint. mValue holds the chosen option's position, and -1 means nothing is chosen yet,
     * which savePractice checks.
     */
    private int mColor, mValue = -1;

    //the current state of the test
    private ImageView mIvCurrentState;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_distress);

        //test if the call if for pre or post test
        mIsPost = getIntent().getBooleanExtra(EXTRA_POST, false);

        // Pre and post runs are reported to analytics as separate screens.
        String screenName = mIsPost ? "TestDistressPost" : "TestDistressPre";
        FirebaseAnalyticsUtils.setCurrentScreen(this, screenName);


        mContent = findViewById(R.id.content);

        //get the current practice
        Practice practice = PersistenceUtils.getInstance().getPractice(this);

        // The practice must already be stored with a day, because its day id selects the color
        // resource through Utils.getDayColor.
        mColor = ContextCompat.getColor(this, Utils.getDayColor(practice.getDay().getId()));
        mContent.setBackgroundColor(mColor);

        mIvCurrentState = (ImageView) findViewById(R.id.iv_test_distress);

        ImageView ivClose = (ImageView) findViewById(R.id.iv_close);

        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundManager.getInstance(TestDistressActivity.this).playTap();
                onBackPressed();
            }
        });

        // In post mode the close control is hidden and onBackPressed ignores back, so the only way
        // forward is to choose an option and press next.
        if(mIsPost){
            //hide  close button
            ivClose.setVisibility(View.INVISIBLE);
        }

        mNextButton = (Button) findViewById(R.id.bt_test_message_start);
        mNextButton.setTextColor(mColor);
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SoundManager.getInstance(TestDistressActivity.this).playTap();
                savePractice();
            }
        });

        // Each option gets the post flag and its own listener instance, but every listener writes
        // the same mValue and preview, so the last tapped option is the one saved.
        TestDistressView option1 = (TestDistressView) findViewById(R.id.test_distress_1);
        option1.isPost(mIsPost);
        option1.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        TestDistressView option2 = (TestDistressView) findViewById(R.id.test_distress_2);
        option2.isPost(mIsPost);
        option2.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        TestDistressView option3 = (TestDistressView) findViewById(R.id.test_distress_3);
        option3.isPost(mIsPost);
        option3.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        TestDistressView option4 = (TestDistressView) findViewById(R.id.test_distress_4);
        option4.isPost(mIsPost);
        option4.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        TestDistressView option5 = (TestDistressView) findViewById(R.id.test_distress_5);
        option5.isPost(mIsPost);
        option5.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        TestDistressView option6 = (TestDistressView) findViewById(R.id.test_distress_6);
        option6.isPost(mIsPost);
        option6.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        TestDistressView option7 = (TestDistressView) findViewById(R.id.test_distress_7);
        option7.isPost(mIsPost);
        option7.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        TestDistressView option8 = (TestDistressView) findViewById(R.id.test_distress_8);
        option8.isPost(mIsPost);
        option8.setOnTestDistressOptionClickListener(new OnTestDistressOptionListener());

        // setStatusBarColor exists only from API 21, hence the version check; the status bar gets
        // the same day color as the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, Utils.getDayColor(practice.getDay().getId())));
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves only the pre test; during the post test the press is consumed and nothing
        // happens.
        if(!mIsPost)
            super.onBackPressed();
    }

    private void savePractice(){

        // -1 is the starting value, so pressing next before tapping any option shows a short
        // snackbar and saves nothing.
        if(mValue == -1) {
            //Not valid option selected
            Snackbar.make(mContent, R.string.test_distress_empty_value, Snackbar.LENGTH_SHORT).show();
            return;
        }

        // The practice is read again from persistence and written back, and only the pre or post
        // field changes, as chosen by mIsPost.
        Practice practice = PersistenceUtils.getInstance().getPractice(this);

        //save the pre or post test
        if(mIsPost){
            practice.setPostTest(mValue);
        }else {
            practice.setPreTest(mValue);
        }

        PersistenceUtils.getInstance().savePractice(this, practice);

        //redirect to next activity: message
        Intent intent = new Intent(this, TestMessageActivity.class);
        // The post flag is passed on so the message screen picks the matching text; finish is not
        // called, so this screen stays on the back stack.
        intent.putExtra(TestMessageActivity.EXTRA_POST, mIsPost);
        startActivity(intent);
    }


    /**
     * Listener to pre an post test click
     */
    private class OnTestDistressOptionListener implements TestDistressView.OnTestDistressOptionClickListener {

        /**
         * position becomes the saved test value, and drawableResource is the image shown as the
         * current state.
         */
        @Override
        public void onTestDistressOptionClickListener(int position, int drawableResource) {

            SoundManager.getInstance(TestDistressActivity.this).playTap();

            mValue = position;

            // mutate gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            Drawable drawable = ContextCompat.getDrawable(TestDistressActivity.this, drawableResource).mutate();

            // SRC_ATOP paints the day color only over the drawable's opaque pixels, so its shape
            // is kept.
            drawable.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);

            mIvCurrentState.setImageDrawable(drawable);
        }
    }

}
