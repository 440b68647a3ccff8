/*
 * Shows a message chosen from the stored practice's pre or post test value, then moves the
 * practice forward. onCreate loads the Practice, colors the screen by its day, and picks the text
 * with getPreMessage or getPostMessage according to the "post" extra. In pre mode the button opens
 * AudioPlayerActivity with the practice's day, section and content. In post mode it sends the
 * practice to the server as an event behind a progress dialog. Only on success does it announce
 * the event on the bus, open DayDetailsActivity in a cleared task and remove the stored practice;
 * on failure the practice stays stored and the user stays here.
 */
package com.lanlalix.android.rem.activity.test;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.CustomAppCompatActivity;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.multimedia.AudioPlayerActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.Event;
import com.lanlalix.android.rem.api.model.Practice;
import com.lanlalix.android.rem.api.request.BackHomeRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.bus.BusProvider;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

/**
 * Activity to show a dynamic message depending of result of the pre and post test
 */
public class TestMessageActivity extends CustomAppCompatActivity {

    /**
     * Same key as TestDistressActivity.EXTRA_POST, which passes its own flag on under it.
     */
    public static final String EXTRA_POST = "post";

    private static final String TAG = TestMessageActivity.class.getName();

    /**
     * Loaded once in onCreate and read by both message methods and both button paths, so the
     * distress screen must already have saved the test value.
     */
    private Practice mPractice;

    //true is the post test is showing
    private boolean mIsPost;

    /**
     * Lets the anonymous listeners pass this activity as the context.
     */
    private Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_message);

        mActivity = this;

        View content = findViewById(R.id.content);

        TextView tvTestMessage = (TextView) findViewById(R.id.tv_test_message);

        Button button = (Button) findViewById(R.id.bt_test_message_start);

        mPractice = PersistenceUtils.getInstance().getPractice(this);

        int dayId = mPractice.getDay().getId();

        final int color = ContextCompat.getColor(this, Utils.getDayColor(dayId));

        content.setBackgroundColor(color);

        //test if the call if for pre or post test
        mIsPost = getIntent().getBooleanExtra(EXTRA_POST, false);

        String screenName = mIsPost ? "TestDistressPostMessage" : "TestDistressPreMessage";
        FirebaseAnalyticsUtils.setCurrentScreen(this, screenName);


        // The chosen method returns a string resource id; for example, a saved pre test value of 4
        // gives the pre "good" message.
        tvTestMessage.setText(getString(mIsPost ? getPostMessage() : getPreMessage()));

        // The post screen ends the practice, so its button reads finish; the pre screen's button
        // reads start.
        button.setText(mIsPost ? R.string.action_finish : R.string.action_start);

        button.setTextColor(color);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SoundManager.getInstance(TestMessageActivity.this).playTap();
                //Go to next screen
                if(!mIsPost) {

                    // Pre mode: day, section and content go to the player as Parcelables under the
                    // keys "day", "section" and "content", and "is_practice" marks the launch as
                    // part of a practice.
                    Intent intent = new Intent(mActivity, AudioPlayerActivity.class);
                    intent.putExtra("day", (Parcelable) mPractice.getDay());
                    intent.putExtra("section", (Parcelable) mPractice.getSection());
                    intent.putExtra("content", (Parcelable) mPractice.getContent());
                    intent.putExtra("is_practice", true);
                    startActivity(intent);

                }else{
                    //Post test done: save the event
                    final ProgressDialog pd = Utils.createProgressDialog(mActivity, R.string.pd_saving_events);

                    // The event is built from the whole stored practice, including the post test
                    // value the distress screen just saved.
                    new BackHomeRequest(mActivity).createEvent(mPractice, new APIRequestCallback.OnFinishRequestListener<Event>() {
                        @Override
                        public void onSuccess(Event event) {
                            SoundManager.getInstance(TestMessageActivity.this).playDone();
                            // Analytics records the content id as a string along with the practice
                            // duration.
                            FirebaseAnalyticsUtils.sendEvent(TestMessageActivity.this, "ViewContent", String.valueOf(mPractice.getContent().getId()), mPractice.getDuration());

                            // The new event is published on the bus before navigation, so other
                            // subscribers learn of it.
                            BusProvider.emitEventCreation(event);
                            //redirect to day details
                            Intent intent = new Intent(mActivity, DayDetailsActivity.class);
                            intent.putExtra("day", (Parcelable) mPractice.getDay());
                            intent.putExtra("section", (Parcelable) mPractice.getSection());
                            // NEW_TASK together with CLEAR_TASK drops this screen, the test
                            // screens and the rest of the task, so back from day details cannot
                            // return into the finished practice.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                            //practice finished: remove the stored practice
                            PersistenceUtils.getInstance().removePractice(mActivity);

                            // The dialog is closed only after the navigation and the removal of
                            // the stored practice.
                            Utils.closeProgressDialog(pd);
                        }

                        @Override
                        public void onFailure(APIError error) {
                            // Failure only logs and closes the dialog; the stored practice is
                            // kept, so pressing finish again resends it.
                            Log.i(TAG, error.getMessage());
                            Utils.closeProgressDialog(pd);
                        }
                    });

                }

            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, Utils.getDayColor(dayId)));
        }
    }

    /**
     * Return the resource option depending of the pre test result
     */
    private int getPreMessage(){

        // Pre test values map as 0 very bad, 1 and 2 bad, 3 normal, 4 and 5 good, 6 mega good, 7
        // unknown; any other value returns -1.
        switch (mPractice.getPreTest()){

            case 0:
                return R.string.test_distress_message_pre_very_bad;
            case 1:
            case 2:
                return R.string.test_distress_message_pre_bad;
            case 3:
                return R.string.test_distress_message_pre_normal;
            case 4:
            case 5:
                return R.string.test_distress_message_pre_good;
            case 6:
                return R.string.test_distress_message_pre_mega_good;
            case 7:
                return R.string.test_distress_message_unknown;
            default:
                return -1;
        }
    }

    /**
     * Return the resource option depending of the post test result
     */
    private int getPostMessage(){

        // Same mapping as getPreMessage but on the post test value with the post texts; 7 shares
        // the unknown message with the pre test.
        switch (mPractice.getPostTest()){

            case 0:
                return R.string.test_distress_message_post_very_bad;
            case 1:
            case 2:
                return R.string.test_distress_message_post_bad;
            case 3:
                return R.string.test_distress_message_post_normal;
            case 4:
            case 5:
                return R.string.test_distress_message_post_good;
            case 6:
                return R.string.test_distress_message_post_mega_good;
            case 7:
                return R.string.test_distress_message_unknown;
            default:
                return -1;
        }
    }


}
