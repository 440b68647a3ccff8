/*
 * Shows the list of days from the locally stored REM object and refreshes each day's progress from
 * the server whenever the fragment resumes. onCreateView loads the REM object and hands it to
 * DaysAdapter. launchUserContentRequest then changes that same object in place from the server's
 * UserContent list and passes it back to the adapter. The progress bar stays visible until the
 * request ends, whether it succeeds or fails.
 */
package com.lanlalix.android.rem.activity.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.adapter.DaysAdapter;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.api.model.UserContent;
import com.lanlalix.android.rem.api.request.BackHomeRequest;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import java.util.List;

public class DaysFragment extends Fragment {

    private static final String ANALYTICS_NAME = "DaysList";

    private RecyclerView mList;
    private ProgressBar mPb;
    private DaysAdapter mAdapter;
    private REM mREM;

    public static DaysFragment newInstance() {
        return new DaysFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view_with_pb, container, false);

        mPb = (ProgressBar) view.findViewById(R.id.pb);
        mList = (RecyclerView) view.findViewById(R.id.list);

        // mREM is read once per view creation, and later refreshes change this instance instead of
        // reloading it.
        mREM = PersistenceUtils.getInstance().getREM(getContext());
        mAdapter = new DaysAdapter(getContext(), mREM);
        mList.setAdapter(mAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        // With reverse layout, item 0 sits at the bottom, so the later scroll to the last index
        // brings the final day into view.
        llm.setReverseLayout(true);
        mList.setLayoutManager(llm);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen fetches the progress again.
        launchUserContentRequest();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    private void launchUserContentRequest() {
        BackHomeRequest request = new BackHomeRequest(getActivity());
        request.getContents(new APIRequestCallback.OnFinishRequestListener<List<UserContent>>() {
            @Override
            public void onSuccess(List<UserContent> response) {
                //Reset the stored progress before applying the retrieved one.
                mREM.setDedicatedTimeOutsideApp(0);
                // Without this reset, any content missing from the server response would keep
                // progress from an earlier refresh or from storage.
                for (Day day : mREM.getDays()) {
                    for (Section section : day.getSections()) {
                        for (Content content : section.getContents()) {
                            content.getUserContent().setDuration(0);
                            content.getUserContent().setSessions(0);
                            content.getUserContent().setComplete(false);
                        }
                    }
                }
                for (UserContent userContent : response) {
                    // An id of -1 names no content. Its duration is the time spent outside the app
                    // and overwrites the zero set above.
                    if (userContent.getId() == -1) {
                        mREM.setDedicatedTimeOutsideApp(userContent.getDuration());
                    } else {
                        // Any other id replaces that content's whole UserContent object, so all of
                        // its fields come from the server.
                        mREM.getContent(userContent.getId()).setUserContent(userContent);
                    }
                }

                mAdapter.setDays(mREM);
                mList.scrollToPosition(mAdapter.getItemCount() - 1);
                mPb.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(APIError error) {
                // On failure the list is still shown, with whatever progress mREM currently holds.
                mPb.setVisibility(View.GONE);
                mList.setVisibility(View.VISIBLE);
            }
        });
    }
}
