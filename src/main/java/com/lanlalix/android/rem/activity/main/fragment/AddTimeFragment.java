/*
 * Lets the user report extra hours and minutes spent outside the app. Tapping the send menu action
 * plays a tap sound, and validate turns the two text fields into milliseconds or -1. Only a value
 * other than -1 is sent through BackHomeRequest.addExtraTime. On success the same duration is
 * added to the locally persisted REM object and saved. Both outcomes show a snackbar and hide the
 * keyboard, using the views captured in onCreateView.
 */
package com.lanlalix.android.rem.activity.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.REM;
import com.lanlalix.android.rem.api.request.BackHomeRequest;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

public class AddTimeFragment extends Fragment {

    private static final String ANALYTICS_NAME = "AddTimeOutsideApp";

    private CoordinatorLayout mCoordinatorLayout;
    private EditText mEtHours;
    private EditText mEtMinutes;

    public static AddTimeFragment newInstance() {
        return new AddTimeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_time, container, false);

        // Without this, onCreateOptionsMenu is not called and the send action handled in
        // onOptionsItemSelected never appears.
        setHasOptionsMenu(true);

        mCoordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinator_layout);
        mEtHours = (EditText) view.findViewById(R.id.et_add_time_hours);
        mEtMinutes = (EditText) view.findViewById(R.id.et_add_time_minutes);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The tap sound plays for every menu item, including items passed on to the superclass.
        SoundManager.getInstance(getContext()).playTap();

        switch (item.getItemId()) {
            case R.id.action_send:
                launchRequest();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void launchRequest() {
        // -1 is the failure sentinel, and validate has already shown the reason, so nothing else
        // happens here.
        int duration = validate();
        if (duration != -1) {
            BackHomeRequest request = new BackHomeRequest(getActivity());
            request.addExtraTime(duration, new APIRequestCallback.OnFinishRequestListener<Void>() {
                @Override
                public void onSuccess(Void response) {
                    SoundManager.getInstance(getContext()).playDone();

                    FirebaseAnalyticsUtils.sendEvent(getContext(), ANALYTICS_NAME, null, duration);

                    // The server accepted the time, so the local copy is read, increased by the
                    // same number of milliseconds and written back, which keeps it in step with
                    // the server.
                    REM rem = PersistenceUtils.getInstance().getREM(getContext());
                    rem.addDedicatedTimeOutsideApp(duration);
                    PersistenceUtils.getInstance().saveREM(getActivity(), rem);

                    Snackbar.make(mCoordinatorLayout, R.string.add_time_success, Snackbar.LENGTH_SHORT).show();
                    Utils.hideSoftKeyboard(getActivity(), mCoordinatorLayout);
                }

                @Override
                public void onFailure(APIError error) {
                    Snackbar.make(mCoordinatorLayout, R.string.error_something_wrong, Snackbar.LENGTH_SHORT).show();
                    Utils.hideSoftKeyboard(getActivity(), mCoordinatorLayout);
                }
            });
        }
    }

    /**
     * Returns the entered time in milliseconds, or -1 after showing a snackbar. Both fields must
     * be non-empty and not both zero, hours must lie in 0..99 and minutes in 0..59. Text that does
     * not parse as an int falls through to the generic error message.
     */
    private int validate() {
        try {
            String sHours = mEtHours.getText().toString();
            String sMinutes = mEtMinutes.getText().toString();

            if (!Utils.isEmpty(sHours) && !Utils.isEmpty(sMinutes)) {
                int hours = Integer.valueOf(sHours);
                int minutes = Integer.valueOf(sMinutes);

                // Both fields at zero count as empty input, so 0 h 0 min gets the same message as
                // blank fields.
                if (hours != 0 || minutes != 0) {
                    if (hours < 0 || hours > 99) {
                        Snackbar.make(mCoordinatorLayout, R.string.validation_hours, Snackbar.LENGTH_SHORT).show();
                        return -1;
                    }

                    if (minutes < 0 || minutes > 59) {
                        Snackbar.make(mCoordinatorLayout, R.string.validation_minutes, Snackbar.LENGTH_SHORT).show();
                        return -1;
                    }

                    // Example: 1 h 30 min gives 3,600,000 + 1,800,000 = 5,400,000 ms. The largest
                    // accepted input, 99 h 59 min, is 359,940,000 ms, well inside int range. Every
                    // accepted value is positive, so it never collides with the -1 sentinel.
                    return (hours * 60 * 60) * 1000 + (minutes * 60) * 1000;
                }
                Snackbar.make(mCoordinatorLayout, R.string.validation_add_time_empty, Snackbar.LENGTH_SHORT).show();
                return -1;
            }
            Snackbar.make(mCoordinatorLayout, R.string.validation_add_time_empty, Snackbar.LENGTH_SHORT).show();
            return -1;
        } catch (NumberFormatException e) {
            Snackbar.make(mCoordinatorLayout, R.string.error_something_wrong, Snackbar.LENGTH_SHORT).show();
            return -1;
        }
    }
}
