/*
 * Builds the settings screen. It reads the default SharedPreferences to set the sound, daily
 * reminder and demo test-mode switches, and writes each change back. It also wires the account
 * actions (profile, password, social links, logout, account deletion) and two demo actions. The
 * reminder switch and the nested time picker share the static switch and subtitle fields. Turning
 * the switch on stores the flag and opens the picker. A picked time schedules a daily repeating
 * broadcast to ReminderReceiver and stores the hour and minute. Cancelling or dismissing the
 * picker unchecks the switch, and the switch's listener then stores false.
 */
package com.lanlalix.android.rem.activity.main.fragment;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.login.LoginActivity;
import com.lanlalix.android.rem.activity.password.ChangePasswordActivity;
import com.lanlalix.android.rem.activity.user.SocialLinksActivity;
import com.lanlalix.android.rem.activity.user.UpdateUserProfileActivity;
import com.lanlalix.android.rem.api.APIError;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.APIRequestCallback;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.request.BackHomeRequest;
import com.lanlalix.android.rem.api.request.UserRequest;
import com.lanlalix.android.rem.dialog.ConfirmDialog;
import com.lanlalix.android.rem.receiver.ReminderReceiver;
import com.lanlalix.android.rem.util.Utils;
import com.lanlalix.android.rem.util.analytics.FirebaseAnalyticsUtils;
import com.lanlalix.android.rem.util.dowload.DownloadUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;
import com.lanlalix.android.rem.util.sound.SoundManager;

import java.util.Calendar;

/**
 * The settings fragment.
 *
 * Settings are stored as {@link SharedPreferences}; the daily reminder is scheduled with the
 * {@link android.app.AlarmManager}.
 */
public class SettingsFragment extends Fragment {

    /**
     * Log tag used by the failure handlers of the two demo back-home requests.
     */
    private static final String TAG = SettingsFragment.class.getName();
    /**
     * Screen name reported to analytics on each onResume.
     */
    private static final String ANALYTICS_NAME = "Settings";

    /**
     * All keys below live in the default SharedPreferences. When a key is absent, onCreateView
     * reads sound as true and the reminder and test-mode flags as false.
     */
    public static final String PREF_SOUND = "sound";
    public static final String PREF_REMINDER = "reminder";
    /**
     * Reminder hour and minute are written only by onTimeSet and removed on logout or after
     * account deletion. When they are absent, readers fall back to the current clock time.
     */
    private static final String PREF_REMINDER_HOUR = "reminder_hour";
    private static final String PREF_REMINDER_MINUTE = "reminder_minute";
    public static final String PREF_DEMO_REMINDER_TEST_MODE = "demo_reminder_test_mode";

    /**
     * These are static so the static nested TimePickerFragment, which holds no reference to this
     * fragment, can update the switch and subtitle. They point at the views of the most recently
     * created settings view until onDestroyView clears them.
     */
    private static SwitchCompat mScReminders;
    private static TextView mTvRemindersSubtitle;
    private static SwitchCompat mScDemoAmlpReminderTestMode;



    /**
     * Factory with no arguments; it sets no arguments bundle on the fragment.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // reminder
        mTvRemindersSubtitle = (TextView) v.findViewById(R.id.tv_settings_reminder_subtitle);
        mScReminders = (SwitchCompat) v.findViewById(R.id.sc_settings_reminder);
        SwitchCompat scSound = (SwitchCompat) v.findViewById(R.id.sc_settings_sound);

        // categories
        TextView tvGeneralSettingsTitle = (TextView) v.findViewById(R.id.tv_settings_genera_category);
        TextView tvUserProfileUpdate = (TextView) v.findViewById(R.id.tv_settings_profile_update);
        TextView tvUserChangePassword = (TextView) v.findViewById(R.id.tv_settings_account_change_password);
        TextView tvUserSocial = (TextView) v.findViewById(R.id.tv_settings_account_social);
        TextView tvUserLogout = (TextView) v.findViewById(R.id.tv_settings_account_logout);
        TextView tvUserDeregister = (TextView) v.findViewById(R.id.tv_settings_account_delete);

        tvGeneralSettingsTitle.setText(getString(R.string.settings_general));
        // A long press on the general category title shows a toast with the value of
        // Utils.getVersion. Returning false leaves the long click unconsumed.
        tvGeneralSettingsTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(getContext(), " (version code: "
                        + Utils.getVersion(getContext()) + ")", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        // get sound and reminder time from shared preferences
        Calendar calendar = Calendar.getInstance();
        // With nothing stored, the time defaults to now. For example, at 14:05 hour is 14 and
        // minutes is 5, but the subtitle shows a time only when the reminder flag is true.
        SharedPreferences sharedPre = PreferenceManager.getDefaultSharedPreferences(getContext());
        int hour = sharedPre.getInt(PREF_REMINDER_HOUR, calendar.get(Calendar.HOUR_OF_DAY));
        int minutes = sharedPre.getInt(PREF_REMINDER_MINUTE, calendar.get(Calendar.MINUTE));
        boolean isReminderActive = sharedPre.getBoolean(PREF_REMINDER, false);
        boolean isSoundActive = sharedPre.getBoolean(PREF_SOUND, true);

        // check or not reminder switch and reminder time text view
        if (isReminderActive) {
            // The checked state is restored before the listener below is attached, so restoring it
            // plays no tap, writes no preference and opens no picker.
            mScReminders.setChecked(true);
            mTvRemindersSubtitle.setVisibility(View.VISIBLE);
            mTvRemindersSubtitle.setText(Utils.formatHours(hour, minutes));

        } else {
            mScReminders.setChecked(false);
            mTvRemindersSubtitle.setVisibility(View.GONE);
        }

        // reminder
        mScReminders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundManager.getInstance(getContext()).playTap();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                // The flag is stored as on before a time is picked. If the picker is cancelled or
                // dismissed, the switch is unchecked, which runs this listener again and stores
                // false.
                editor.putBoolean(PREF_REMINDER, isChecked);
                editor.apply();
                if (isChecked) {
                    // when on, show time picker dialog
                    DialogFragment newFragment = new TimePickerFragment();
                    // The subtitle is made visible at once, but it keeps its previous text until
                    // onTimeSet writes the newly picked time.
                    newFragment.show(getFragmentManager(), "datePicker");
                    mTvRemindersSubtitle.setVisibility(View.VISIBLE);
                } else {
                    // when off, hide the reminder time
                    mTvRemindersSubtitle.setVisibility(View.GONE);
                }
            }
        });

        // sound
        scSound.setChecked(isSoundActive);
        // As with the reminder switch, the stored value is applied before the listener exists, so
        // restoring it does not write the preference again.
        scSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_SOUND, isChecked);
                editor.apply();
            }
        });

        // user account
        tvUserProfileUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();
                Intent intent = new Intent(getActivity(), UpdateUserProfileActivity.class);
                startActivity(intent);
            }
        });
        tvUserChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
        tvUserSocial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();
                Intent intent = new Intent(getActivity(), SocialLinksActivity.class);
                startActivity(intent);
            }
        });
        // After confirmation, logout clears the stored user and writes first_time as false. It
        // turns the reminder flag off, removes the stored time and deletes downloaded contents. It
        // then opens the login screen.
        tvUserLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();

                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), R.string.dialog_logout_title,
                        R.string.dialog_logout_content, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseAnalyticsUtils.sendEvent(getActivity(), "Logout");
                        PersistenceUtils dba = PersistenceUtils.getInstance();
                        dba.logout(getActivity());

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("first_time", false);
                        editor.putBoolean(PREF_REMINDER, false);
                        editor.remove(PREF_REMINDER_HOUR);
                        editor.remove(PREF_REMINDER_MINUTE);
                        editor.apply();

                        DownloadUtils.deleteAllContents(getContext());
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops the whole existing task,
                        // including this screen, so back does not return to settings after logout.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                });
                confirmDialog.show();
            }
        });
        // Account deletion also asks for confirmation first. Only the server result decides
        // whether any local state is touched.
        tvUserDeregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();

                ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), R.string.dialog_delete_account_title,
                        R.string.dialog_delete_account_content, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Local data and preferences are cleared only in onSuccess. On failure
                        // nothing is changed and the user stays on this screen with the error.
                        UserRequest userRequest = new UserRequest(getActivity());
                        userRequest.delete(new APIRequestCallback.OnFinishRequestListener() {
                            @Override
                            public void onSuccess(Object object) {
                                PersistenceUtils dba = PersistenceUtils.getInstance();
                                // The cleanup mirrors logout, except that first_time is left as it
                                // is and downloaded contents are not deleted.
                                dba.logout(getActivity());

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean(PREF_REMINDER, false);
                                editor.remove(PREF_REMINDER_HOUR);
                                editor.remove(PREF_REMINDER_MINUTE);
                                editor.apply();

                                FirebaseAnalyticsUtils.sendEvent(getActivity(), "Deactivate");
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void onFailure(APIError error) {
                                // The error text and the toast both use the context of the clicked
                                // settings row, captured from the outer onClick.
                                Utils.showToast(v.getContext(), APIHelper.getError(v.getContext(), error));
                            }
                        });
                    }
                });
                confirmDialog.show();
            }
        });

        // back home
        // removes both the purchase and the promo code activation
        TextView tvCancelPurchase = (TextView) v.findViewById(R.id.tv_settings_demo_cancel_purchase);
        // Demo action: it sends two independent requests back to back, deletePurchase and
        // deleteWithPromoCode. Each success separately clears purchasedPack on the stored user and
        // shows its own toast, so two successes show two toasts. Failures are only logged.
        tvCancelPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();

                BackHomeRequest backHomeRequest = new BackHomeRequest(getActivity());
                backHomeRequest.deletePurchase(new APIRequestCallback.OnFinishRequestListener<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        // reflect the change locally
                        PersistenceUtils dba = PersistenceUtils.getInstance();
                        // Read-modify-write of the stored user: it loads the user, clears the
                        // purchase flag and saves the user back. The second request's success
                        // handler repeats the same steps.
                        User user = dba.getUser(getActivity());
                        user.setPurchasedPack(false);
                        dba.saveUser(getActivity(), user);
                        Toast.makeText(getActivity(), "OK!", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(APIError error) {
                        Log.i(TAG, "onFailure: " + error.getCode() + " " + error.getMessage());
                    }
                });

                new BackHomeRequest(getActivity()).deleteWithPromoCode(new APIRequestCallback.OnFinishRequestListener<Void>() {
                    @Override
                    public void onSuccess(Void object) {
                        // reflect the change locally
                        PersistenceUtils dba = PersistenceUtils.getInstance();
                        User user = dba.getUser(getActivity());
                        user.setPurchasedPack(false);
                        dba.saveUser(getActivity(), user);
                        Toast.makeText(getActivity(), "OK!", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(APIError error) {
                        Log.i(TAG, "onFailure: " + error.getCode() + " " + error.getMessage());
                    }
                });
            }
        });

        // reset intro
        TextView tvResetIntro = (TextView) v.findViewById(R.id.tv_settings_demo_reset_intro);
        // Reset intro only plays the tap sound and shows the not-available message. It changes no
        // state.
        tvResetIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance(getContext()).playTap();
                Toast.makeText(getContext(), R.string.not_available_in_this_version,
                        Toast.LENGTH_SHORT).show();

            }
        });

        // amlp reminders
        mScDemoAmlpReminderTestMode = (SwitchCompat) v.findViewById(R.id.sc_settings_demo_amlp_reminder_switch);
        // Reads from the same preferences instance as above. The flag is set before the listener
        // is attached, so restoring it writes nothing.
        boolean isTestModeActive = sharedPre.getBoolean(PREF_DEMO_REMINDER_TEST_MODE, false);
        mScDemoAmlpReminderTestMode.setChecked(isTestModeActive);
        mScDemoAmlpReminderTestMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SoundManager.getInstance(getContext()).playTap();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_DEMO_REMINDER_TEST_MODE, isChecked);
                editor.apply();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // Reported on every resume, so coming back from an activity started here reports the
        // screen again.
        super.onResume();

        // track the fragment analytics
        FirebaseAnalyticsUtils.setCurrentScreen(this, ANALYTICS_NAME);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static views must not keep this view alive; a newer view's stay.
        if (mScReminders == getView().findViewById(R.id.sc_settings_reminder)) {
            mScReminders = null;
            mTvRemindersSubtitle = null;
            mScDemoAmlpReminderTestMode = null;
        }
    }

    /* ---------------------------------------- FRAGMENT ---------------------------------------- */

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * The picker opens on the stored time, or on the current time when none is stored. The
         * final true argument selects the 24-hour layout.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // use the stored time, or the current time, as the default values for the picker
            Calendar calendar = Calendar.getInstance();
            SharedPreferences sharedPre = PreferenceManager.getDefaultSharedPreferences(getContext());
            int hour = sharedPre.getInt(PREF_REMINDER_HOUR, calendar.get(Calendar.HOUR_OF_DAY));
            int minutes = sharedPre.getInt(PREF_REMINDER_MINUTE, calendar.get(Calendar.MINUTE));
            // create a new instance of TimePickerDialog and return it
            TimePickerDialog timePickerDialog =  new TimePickerDialog(getActivity(), R.style.MyDatePickerDialogTheme,
                    this, hour, minutes, true);

            // cancel button turns the reminder switch off
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                // A button click dismisses the dialog without calling onCancel, so the switch must
                // be unchecked here as well. Unchecking runs the outer listener, which stores
                // false and hides the subtitle.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mScReminders.setChecked(false);
                }
            });
            // return it
            return timePickerDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Covers back and outside taps. With the negative button, every way of closing the
            // dialog without a time ends with the switch off.
            super.onCancel(dialog);
            // Dismissed with back or by a tap outside: no time, so the reminder is off too
            mScReminders.setChecked(false);
        }

        /**
         * Example: at 20:30:42, picking 08:00 gives today 08:00:00, which is before now, so the
         * alarm moves to tomorrow at 08:00. Picking 21:15 stays today. Picking 20:30 also moves to
         * tomorrow, because 20:30:00 is already past.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // create the calendar to set the time of the alarm
            Calendar calendar = Calendar.getInstance();

            // The calendar keeps today's date. Only the hour, minute and second are replaced, and
            // the milliseconds keep the current value. A time already past today starts tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            if (calendar.before(Calendar.getInstance())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // schedule the notification
            Intent alarmIntent = new Intent(getContext(), ReminderReceiver.class);

            // Fixed request code. Together with the same ReminderReceiver intent, it makes
            // getBroadcast return the one existing PendingIntent, updated in place.
            final int ALARM_REMINDER_ID = 1111;

            /*
            * the same request code and intent are used every time, so a new schedule replaces
            * the previous alarm instead of adding another one.
            */
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getContext(), ALARM_REMINDER_ID, alarmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // repeat the reminder every day
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            // The first trigger is the next time the clock shows the picked time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

            // The time is stored after scheduling. apply writes asynchronously, and the in-memory
            // preferences are updated immediately for later reads such as onCreateDialog.
            Toast.makeText(getContext(), R.string.reminder_saved_ok, Toast.LENGTH_SHORT).show();
            // store in shared preference the hour and minute of the user has selected
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_REMINDER_HOUR, hourOfDay);
            editor.putInt(PREF_REMINDER_MINUTE, minute);
            editor.apply();
            // Updates the subtitle of whichever settings view the static field currently holds,
            // showing the time through Utils.formatHours.
            mTvRemindersSubtitle.setVisibility(View.VISIBLE);
            mTvRemindersSubtitle.setText(Utils.formatHours(hourOfDay, minute));
        }
    }

}
