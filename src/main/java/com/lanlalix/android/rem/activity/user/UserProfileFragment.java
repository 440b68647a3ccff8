/*
 * Shows the signed-in user's profile and practice totals. onCreateView finds the views, starts a
 * server request for the profile of the stored user's id, and loads the stored REM from the
 * device; until the answer comes only the progress bar is visible. On success showUserData fills
 * the personal fields and then calls showREMStats, which derives time and session totals from the
 * stored REM through StatsCalculator, overall and per section type. On failure the bar is hidden,
 * the content stays hidden and a snackbar reports the error.
 */
package com.lanlalix.android.rem.activity.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.makeramen.roundedimageview.RoundedImageView;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.UserRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.stats.StatsCalculator;
import com.lanlalix.android.rem.view.SectionStatsView;
import com.lanlalix.android.rem.view.SectionStatsWithoutSessionsView;

public class UserProfileFragment extends Fragment {
    private static final String ANALYTICS_NAME = "Profile";
    private RoundedImageView mRivAvatar;
    private TextView mTvName;
    private TextView mTvGender;
    private TextView mTvDob;
    private TextView mTvHour;
    private TextView mTvHourUnit;
    private TextView mTvMin;
    private SectionStatsView mListenStatsView;
    private SectionStatsView mPracticeStatsView;
    private SectionStatsView mIntegrateStatsView;
    private SectionStatsView mAmlpStatsView;
    private SectionStatsWithoutSessionsView mFreeStatsView;
    /**
     * Stored REM the stats are computed from; it is read from the device, not fetched from the
     * server.
     */
    private REM mREM;

    /**
     * Profile returned by the server, set only in the success callback; showUserData and
     * showREMStats read it.
     */
    private User mUser;
    private TextView mTvSessions;
    private TextView mTvSessionsLabel;
    private TextView mTvCreatedAt;
    private View mContent;
    private ProgressBar mPb;
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Empty public constructor the framework uses to recreate the fragment; newInstance passes no
     * arguments.
     */
    public UserProfileFragment() {
    }

    public static UserProfileFragment newInstance() {
        return new UserProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        initViews(view);

        launchShowUserDataRequest();

        // Loaded after the request is started; showREMStats, reached only from the request's
        // success callback, reads it.
        mREM = PersistenceUtils.getInstance().getREM(getActivity());


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }


    private void launchShowUserDataRequest() {
        // Content is hidden during the request so no empty fields show.
        mPb.setVisibility(View.VISIBLE);
        mContent.setVisibility(View.GONE);

        // Only the id is taken from the stored user; the rest of the profile comes from the
        // server.
        User user = PersistenceUtils.getInstance().getUser(getContext());

        UserRequest userRequest = new UserRequest(getActivity());
        userRequest.getProfile(user.getId(), new APIRequestCallback.OnFinishRequestListener<User>() {
            @Override
            public void onSuccess(User user) {
                // The user may have left the screen before the answer came
                if (!isAdded()) {
                    return;
                }
                mUser = user;
                showUserData();
            }

            @Override
            public void onFailure(APIError error) {
                // Same guard as in onSuccess, so nothing is shown on a fragment no longer
                // attached.
                if (!isAdded()) {
                    return;
                }
                // Only the bar is hidden; mContent stays GONE, leaving the snackbar as the only
                // feedback.
                mPb.setVisibility(View.GONE);
                Snackbar.make(mCoordinatorLayout, R.string.error_something_wrong, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void showUserData() {
        mPb.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
        Utils.setUserAvatar(getContext(), mUser.getImageURL(), mRivAvatar);
        mTvName.setText(mUser.getFullName().toUpperCase());
        mTvGender.setText(mUser.getGender(getContext()));
        // Shows the age derived from the date of birth through Utils.getAge, not the date itself.
        mTvDob.setText(getString(R.string.user_profile_dob, Utils.getAge(mUser.getDob())));

        showREMStats();
    }

    private void showREMStats() {

        // Total dedicated time is split by Utils.setHoursAndMinutesLayout across the hour value,
        // hour unit and minute views.
        Utils.setHoursAndMinutesLayout(mTvHour, mTvHourUnit, mTvMin, StatsCalculator.dedicatedTimeForRem(mREM));
        mTvSessions.setText(String.valueOf(StatsCalculator.sessionsCountForRem(mREM)).toUpperCase());
        // Exactly one session picks the singular label; zero and larger counts take the plural.
        if (StatsCalculator.sessionsCountForRem(mREM) == 1) {
            mTvSessionsLabel.setText(R.string.session_stats_session);
        } else {
            mTvSessionsLabel.setText(R.string.session_stats_sessions);
        }
        // The creation date is formatted, put into the user_created_at string, and the whole
        // result is uppercased.
        mTvCreatedAt.setText(getString(R.string.user_created_at, Utils.getFormattedDate(getContext(), mUser.getCreatedAt())).toUpperCase());

        // Each of the four section types gets its time and session count; the free view gets only
        // time spent outside the app.
        mListenStatsView.setData(StatsCalculator.dedicatedTimeForSectionType(mREM, Section.TYPE.LISTEN),
                StatsCalculator.sessionsCountForSectionType(mREM, Section.TYPE.LISTEN));
        mPracticeStatsView.setData(StatsCalculator.dedicatedTimeForSectionType(mREM, Section.TYPE.PRACTICE),
                StatsCalculator.sessionsCountForSectionType(mREM, Section.TYPE.PRACTICE));
        mIntegrateStatsView.setData(StatsCalculator.dedicatedTimeForSectionType(mREM, Section.TYPE.INTEGRATE),
                StatsCalculator.sessionsCountForSectionType(mREM, Section.TYPE.INTEGRATE));
        mAmlpStatsView.setData(StatsCalculator.dedicatedTimeForSectionType(mREM, Section.TYPE.AMLP),
                StatsCalculator.sessionsCountForSectionType(mREM, Section.TYPE.AMLP));
        mFreeStatsView.setData(StatsCalculator.dedicatedTimeOutsideApp(mREM));

    }

    /**
     * All views are looked up here, before the request starts in onCreateView, so the callbacks
     * find them set.
     */
    private void initViews(View view) {
        mPb = view.findViewById(R.id.pb);
        mCoordinatorLayout = view.findViewById(R.id.coordinator_layout);
        mContent = view.findViewById(R.id.user_profile_content);
        mRivAvatar = view.findViewById(R.id.iv_user_profile_avatar);
        mTvName = view.findViewById(R.id.tv_user_profile_name);
        mTvGender = view.findViewById(R.id.tv_user_profile_gender);
        mTvDob = view.findViewById(R.id.tv_user_profile_dob);
        mTvHour = view.findViewById(R.id.tv_section_stats_hour_value);
        mTvHourUnit = view.findViewById(R.id.tv_section_stats_hour);
        mTvMin = view.findViewById(R.id.tv_section_stats_min_value);
        mTvSessionsLabel = view.findViewById(R.id.tv_section_stats_sessions);
        mTvSessions = view.findViewById(R.id.tv_section_stats_sessions_value);
        mTvCreatedAt = view.findViewById(R.id.tv_user_profile_created_at);
        mListenStatsView = view.findViewById(R.id.user_profile_stats_listen);
        mPracticeStatsView = view.findViewById(R.id.user_profile_stats_practice);
        mIntegrateStatsView = view.findViewById(R.id.user_profile_stats_integrate);
        mAmlpStatsView = view.findViewById(R.id.user_profile_stats_amlp);
        mFreeStatsView = view.findViewById(R.id.user_profile_stats_free);
    }






}
