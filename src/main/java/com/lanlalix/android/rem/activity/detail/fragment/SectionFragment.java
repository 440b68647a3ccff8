/*
 * Shows one section's contents followed by its stats row in a RecyclerView. onCreateView reads the
 * day and section from the arguments that newInstance stores, turns the section's first contents
 * into ContentHolder rows and attaches a ContentAdapter with a LinearLayoutManager. Between
 * onResume and onPause the fragment listens on the event-creation bus channel; an event whose
 * content id matches a content of the section adds its duration and one session to that content's
 * user data, redraws the list with animated stats and clears the channel's persisted events.
 */
package com.lanlalix.android.rem.activity.detail.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.detail.adapter.ContentAdapter;
import com.lanlalix.android.rem.activity.detail.adapter.ContentHolder;
import com.lanlalix.android.rem.api.model.Content;
import com.lanlalix.android.rem.api.model.Day;
import com.lanlalix.android.rem.api.model.Event;
import com.lanlalix.android.rem.api.model.Section;
import com.lanlalix.android.rem.util.bus.BusListener;
import com.lanlalix.android.rem.util.bus.BusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment showing the contents and stats of a section.
 */
public class SectionFragment extends Fragment {

    /**
     * These keys must match between newInstance, which writes the arguments, and onCreateView,
     * which reads them back.
     */
    private static final String ARG_DAY = "day";
    private static final String ARG_SECTION = "section";

    /**
     * The day.
     */
    private Day mDay;

    /**
     * The section.
     */
    private Section mSection;

    /**
     * The section contents.
     */
    private List<ContentHolder> mContents;

    /**
     * The section contents adapter.
     */
    private ContentAdapter mAdapter;

    /**
     * The host activity.
     */
    private DayDetailsActivity mActivity;

    /**
     * The linear layout manager.
     */
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Listener notified when a new event is created.
     */
    private BusListener<Event> eventListener = new BusListener<Event>(Event.class) {

        /**
         * Event generated.
         */
        @Override
        public void notifyEvent(Event event) {

            //Update the stats with the given animation.
            mAdapter.animateStats();

            // Only the first content with the event's id is updated. If none matches, nothing is
            // changed or cancelled, but the list is still stacked from the end and the toolbar
            // collapsed.
            for (Content content : mSection.getContents()) {

                //If this content corresponds to the one linked with the event
                if (content.getId() == event.getContentId()) {
                    //Update its values.
                    content.getUserContent().setDuration(content.getUserContent().getDuration() + event.getDuration());
                    //Update sessions.
                    content.getUserContent().setSessions(content.getUserContent().getSessions() + 1);
                    // Completion only ever turns on: a content already complete stays complete
                    // even if this event does not cause completion.
                    content.getUserContent().setComplete(content.getUserContent().isComplete() || event.isCausesContentCompletion());

                    mAdapter.setSection(mSection);

                    //Notify the adapter.
                    mAdapter.notifyDataSetChanged();

                    // Persisted events are cleared only after a match has been applied to the
                    // section.
                    cancelEvents();
                    break;
                }
            }
            // The stats row is the adapter's last position, so filling from the bottom keeps it in
            // view after the update.
            mLinearLayoutManager.setStackFromEnd(true);
            mActivity.collapseToolbar();
        }
    };

    public static SectionFragment newInstance(Day day, Section section) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DAY, day);
        args.putParcelable(ARG_SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.recycler_view, group, false);
        // The host must be a DayDetailsActivity, or this cast throws.
        mActivity = (DayDetailsActivity) getActivity();
        mDay = getArguments().getParcelable(ARG_DAY);
        mSection = getArguments().getParcelable(ARG_SECTION);

        // Set the adapter
        RecyclerView recyclerView = rootView.findViewById(R.id.list);
        mContents = getContents(mSection);
        // The adapter keeps this same list, so rows are built once here from the section passed in
        // the arguments.
        recyclerView.setAdapter(mAdapter = new ContentAdapter(getContext(), mDay, mSection, mContents));
        recyclerView.setLayoutManager(mLinearLayoutManager = new LinearLayoutManager(getActivity()));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here, after onCreateView has created mAdapter, ensures the listener never
        // sees a null adapter or layout manager.
        BusProvider.getInstance().subscribe("EVENT_CREATION_BUS_CHANNEL", eventListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unSubscribe("EVENT_CREATION_BUS_CHANNEL", eventListener);
    }

    /**
     * Cancel all the persist events for this particular channel.
     */
    private void cancelEvents() {
        BusProvider.getInstance().removePersistEvent("EVENT_CREATION_BUS_CHANNEL");
    }

    /**
     * Only the first two contents are read. For example, [] gives no rows, [audio] gives one row,
     * [video, audio] gives one paired row and [audio, video] gives two single rows; any further
     * contents are ignored, and the adapter appends the stats row.
     */
    private List<ContentHolder> getContents(Section section) {
        List<ContentHolder> contents = new ArrayList<>();

        if (section.getContents().isEmpty()) {
            return contents;
        }

        if (section.getContents().size() == 1) {
            contents.add(new ContentHolder(section.getContents().get(0)));
            return contents;
        }

        Content contentOne = section.getContents().get(0);
        Content contentTwo = section.getContents().get(1);

        // A leading video is paired with the second content, which the row's listen action
        // downloads or plays.
        if (Content.TYPE.VIDEO.equals(contentOne.getType())) {
            contents.add(new ContentHolder(contentOne, contentTwo)); //Both multimedia.
        } else {
            contents.add(new ContentHolder(contentOne));
            contents.add(new ContentHolder(contentTwo));
        }

        return contents;
    }

}
