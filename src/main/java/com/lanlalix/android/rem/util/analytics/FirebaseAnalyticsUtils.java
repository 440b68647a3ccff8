/*
 * Reports screen views and app events to Firebase Analytics through static helpers, and writes
 * each one to the Android log as well. The setCurrentScreen overloads set the current screen on
 * the Firebase instance of an Activity, or of a Fragment's host Activity. They then log a
 * "custom_screen_view" event that carries the screen name. The sendEvent overloads build a Bundle
 * whose "category" holds the event name, adding action, label and value as more arguments are
 * given, and all of them log it under the single event name "rem_event". No state is kept beyond
 * the log tag.
 */
package com.lanlalix.android.rem.util.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FirebaseAnalyticsUtils {

    private static String TAG = FirebaseAnalyticsUtils.class.getSimpleName();

    // Event
    public static final String EVENT_LOGIN = "Login";
    public static final String EVENT_SIGN_UP = "SignUp";
    public static final String EVENT_LOGOUT = "Logout";
    public static final String EVENT_LINK_IDENTITY = "LinkIdentity";
    public static final String EVENT_UNLINK_IDENTITY = "UnlinkIdentity";
    public static final String EVENT_LOGIN_WITH_IDENTITY = "LoginWithIdentity";
    public static final String EVENT_UPDATE_PROFILE = "UpdateProfile";
    public static final String EVENT_CHANGE_PASSWORD = "ChangePassword";
    public static final String EVENT_DEACTIVATE = "Deactivate";
    public static final String EVENT_ADD_TIME_OUTSIDE_APP = "AddTimeOutsideApp";
    public static final String EVENT_UNLOCK_REM_PACK_WITH_PROMO_CODE = "UnlockREMPackWithPromoCode";
    public static final String EVENT_BUY_REM_PACK = "BuyREMPack";
    public static final String EVENT_DOWNLOAD_CONTENT = "DownloadContent";
    public static final String EVENT_VIEW_CONTENT = "ViewContent";
    public static final String EVENT_SHARE_CONTENT = "ShareContent";
    public static final String EVENT_SHARE_INTRO = "ShareIntro";
    public static final String EVENT_TAP_ABOUT_REM = "TapAboutREM";
    public static final String EVENT_TAP_ABOUT_EFSyP = "TapAboutEFSyP";
    public static final String EVENT_TAP_ABOUT_SMART_GAL_APPS = "TapAboutLanlaLix";
    public static final String EVENT_TAP_FOLLOW_TWITTER = "TapFollowTwitter";
    public static final String EVENT_TAP_FOLLOW_FACEBOOK = "TapFollowFacebook";
    public static final String EVENT_TAP_PRIVACY_POLICY = "TapPrivacyPolicy";
    public static final String EVENT_TAP_TERMS_AND_CONDITIONS = "TapTermsAndConditions";
    public static final String EVENT_TAP_SUGGESTIONS = "TapSuggestions";
    public static final String EVENT_TAP_RATE_APP = "RateApp";
    public static final String EVENT_TAP_SHARE_APP = "ShareApp";


    /**
     * Source-only annotation that lets lint check that the action passed to sendEvent is one of
     * the EVENT_ constants above; it has no effect at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({EVENT_LOGIN, EVENT_LOGOUT, EVENT_SIGN_UP, EVENT_UPDATE_PROFILE,
            EVENT_LINK_IDENTITY, EVENT_UNLINK_IDENTITY, EVENT_LOGIN_WITH_IDENTITY,
            EVENT_CHANGE_PASSWORD, EVENT_DEACTIVATE, EVENT_ADD_TIME_OUTSIDE_APP,
            EVENT_UNLOCK_REM_PACK_WITH_PROMO_CODE, EVENT_BUY_REM_PACK,
            EVENT_DOWNLOAD_CONTENT, EVENT_VIEW_CONTENT, EVENT_SHARE_CONTENT, EVENT_SHARE_INTRO,
            EVENT_TAP_ABOUT_REM, EVENT_TAP_ABOUT_EFSyP, EVENT_TAP_ABOUT_SMART_GAL_APPS,
            EVENT_TAP_FOLLOW_TWITTER, EVENT_TAP_FOLLOW_FACEBOOK, EVENT_TAP_PRIVACY_POLICY,
            EVENT_TAP_TERMS_AND_CONDITIONS, EVENT_TAP_SUGGESTIONS,
            EVENT_TAP_RATE_APP, EVENT_TAP_SHARE_APP})
    private @interface FirebaseEvent {}

    // Param
    private static class Param {
        private static final String ACTION = "action";
        private static final String CATEGORY = "category";
        /**
         * Not a key: this is the fixed value stored under ACTION by the sendEvent overloads that
         * take a label.
         */
        private static final String CATEGORY_ACTION = "ui_action";
        private static final String LABEL = "label";
        private static final String VALUE = "value";
        /**
         * Used as an event name, not a bundle key; it is the event logged by setCustomScreenName.
         */
        private static final String CUSTOM_SCREEN_VIEW = "custom_screen_view";
        /**
         * Used as an event name: every sendEvent call is logged under it, so events differ only by
         * their category parameter.
         */
        private static final String REM_EVENT = "rem_event";
        private static final String SCREEN_NAME = "screen_name";
    }

    /**
     * The activity's simple class name is reported as the screen class, then the same name is
     * logged again as a custom event. Does nothing without an activity.
     */
    public static void setCurrentScreen(@Nullable Activity activity, @NonNull String screenName) {
        if (activity == null) {
            return;
        }
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(
                activity,
                screenName,
                activity.getClass().getSimpleName());

        // Also log the screen name as a custom screen view event.
        setCustomScreenName(activity, screenName);
    }

    /**
     * Sets the screen name shown in the event reports for the given fragment, using its
     * parent Activity, and logs it as a custom screen view event.
     * Does nothing when there is no fragment or it is not attached to an Activity.
     */
    public static void setCurrentScreen(@Nullable Fragment fragment, @NonNull String screenName) {

        if (fragment != null && fragment.getActivity() != null) {
            // Unlike the Activity overload, the screen class reported here is the fragment's
            // simple name, so fragments hosted by the same Activity show up separately.
            FirebaseAnalytics.getInstance(fragment.getActivity()).setCurrentScreen(
                    fragment.getActivity(),
                    screenName,
                    fragment.getClass().getSimpleName());
            setCustomScreenName(fragment.getActivity(), screenName);
        }
    }

    /**
     * The bundle holds only the category, with no action or label, e.g. sendEvent(ctx,
     * EVENT_LOGOUT) sends rem_event with category=Logout.
     */
    public static void sendEvent(Context context, @FirebaseEvent String action) {
        Bundle bundle = new Bundle();

        bundle.putString(Param.CATEGORY, action);

        setCustomAction(context, bundle);

    }

    /**
     * Example: sendEvent(ctx, EVENT_SHARE_CONTENT, "x") sends rem_event with
     * category=ShareContent, action=ui_action, label=x.
     */
    public static void sendEvent(Context context, @FirebaseEvent String action, String label) {
        Bundle bundle = new Bundle();

        bundle.putString(Param.CATEGORY, action);
        bundle.putString(Param.ACTION, Param.CATEGORY_ACTION);
        bundle.putString(Param.LABEL, label);

        setCustomAction(context, bundle);
    }

    public static void sendEvent(Context context, @FirebaseEvent String action, String label,
                                 long value) {
        Bundle bundle = new Bundle();

        bundle.putString(Param.CATEGORY, action);
        bundle.putString(Param.ACTION, Param.CATEGORY_ACTION);
        bundle.putString(Param.LABEL, label);
        // The value is stored as a string, not a long, so 42 reaches Firebase as "42".
        bundle.putString(Param.VALUE, String.valueOf(value));

        setCustomAction(context, bundle);

    }

    private static void setCustomScreenName(Context context, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString(Param.SCREEN_NAME, screenName);

        // A fresh FirebaseAnalytics instance is looked up on each call from the given context, and
        // the local log line is written after the event is handed over.
        FirebaseAnalytics.getInstance(context).logEvent(Param.CUSTOM_SCREEN_VIEW, bundle);

        log(Param.CUSTOM_SCREEN_VIEW, bundle);

    }

    private static void setCustomAction(Context context, Bundle bundle) {
        FirebaseAnalytics.getInstance(context).logEvent(Param.REM_EVENT, bundle);
        log(Param.REM_EVENT, bundle);

    }

    private static void log(String event, Bundle bundle) {
        // Example output: "Sending event: rem_event -> [category]=[Login]".
        Log.i(TAG, "Sending event: " + event + printBundle(bundle));
    }

    private static String printBundle(Bundle bundle) {
        // An empty bundle yields no " -> " suffix, so only the event name is logged.
        if (bundle.isEmpty()) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(" -> ");
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // A null value, such as a null label, is appended as the text "null".
                builder.append("[").append(key).append("]=[").append(value).append("]");
            }
            return builder.toString();
        }
    }

    /**
     * Screen names kept apart from the event names. They are not listed in FirebaseEvent, so lint
     * flags them as sendEvent actions, but they fit the plain String screenName of
     * setCurrentScreen.
     */
    public static class ScreenTest {
        public static final String DISTRESS_PRE = "TestDistressPre";
        public static final String DISTRESS_POST = "TestDistressPost";
        public static final String DISTRESS_PRE_MESSAGE = "TestDistressPreMessage";
        public static final String DISTRESS_POST_MESSAGE = "TestDistressPostMessage";
    }

}
