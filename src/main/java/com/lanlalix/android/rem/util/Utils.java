package com.lanlalix.android.rem.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanlalix.android.rem.BuildConfig;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.fragment.SettingsFragment;
import com.lanlalix.android.rem.api.APIHelper;
import com.lanlalix.android.rem.api.model.Section;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Helpers shared by the screens: connectivity, dates, durations, day colours and icons, dialogs,
 * intents and the user's avatar.
 */
public class Utils {

    private static final String TAG = Utils.class.getName();

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    /**
     * Date format of the API, e.g. "1980-03-25".
     */
    private static final String API_DATE_FORMAT = "yyyy-MM-dd";

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id="
            + BuildConfig.APPLICATION_ID;

    private static final int CONNECT_TIMEOUT = 5000;

    // Day ids start at 0, so id 0 takes day_1.
    private static final int[] DAY_COLORS = {R.color.day_1, R.color.day_2, R.color.day_3,
            R.color.day_4, R.color.day_5, R.color.day_6, R.color.day_7, R.color.day_8};
    private static final int[] DAY_COLORS_LIGHT = {R.color.day_1_light, R.color.day_2_light,
            R.color.day_3_light, R.color.day_4_light, R.color.day_5_light, R.color.day_6_light,
            R.color.day_7_light, R.color.day_8_light};

    //region Connectivity

    /**
     * @return true if the device has a connected network.
     */
    public static boolean checkInternetConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return true if the connected network is a Wi-Fi one.
     */
    public static boolean checkWifiConnection(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * @return true if Google Play Services is installed on the device.
     */
    public static boolean checkPlayServices(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Google Play Services is not installed");
            return false;
        }
    }

    /**
     * Opens a connection to the host of the given URL. Blocks: call it off the main thread.
     *
     * @return true if the server answers the connection.
     */
    public static boolean isOnline(String url) {
        if (isEmpty(url)) {
            return false;
        }
        try {
            URL u = new URL(url);
            int port = u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(u.getHost(), port), CONNECT_TIMEOUT);
                return true;
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            Log.i(TAG, "Server not reachable: " + url + " (" + e.getMessage() + ")");
            return false;
        }
    }

    //endregion

    //region Text and dates

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * @return the date in the API's format, e.g. "1980-03-25".
     */
    public static String convertToAPIFormat(Date date) {
        return new SimpleDateFormat(API_DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * Parses a date in the API's format. A missing or unreadable date gives the current time.
     */
    public static Calendar getTimeFromString(String apiDate) {
        Calendar calendar = Calendar.getInstance();
        if (isNotEmpty(apiDate)) {
            try {
                calendar.setTime(new SimpleDateFormat(API_DATE_FORMAT, Locale.US).parse(apiDate));
            } catch (ParseException e) {
                Log.w(TAG, "Wrong date: " + apiDate);
            }
        }
        return calendar;
    }

    /**
     * @return the date as the device shows dates to the user.
     */
    public static String getFormattedDate(Context context, Calendar calendar) {
        return android.text.format.DateFormat.getDateFormat(context).format(calendar.getTime());
    }

    /**
     * @return the years since the given date of birth, in the API's format.
     */
    public static int getAge(String apiDate) {
        Calendar dob = getTimeFromString(apiDate);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // The birthday of this year is still to come
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * @return true if the date of birth, in the API's format, is 18 or more years ago.
     */
    public static boolean isOver18(String apiDate) {
        return isNotEmpty(apiDate) && getAge(apiDate) >= 18;
    }

    //endregion

    //region Durations (milliseconds)

    public static int durationForMinutesAndSeconds(int minutes, int seconds) {
        return (minutes * 60 + seconds) * 1000;
    }

    /**
     * @return the duration as minutes and seconds, e.g. 534000 gives "08:54".
     */
    public static String getMinutesAndSeconds(int duration) {
        int seconds = duration / 1000;
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * @return the time of day, e.g. 9 and 5 give "09:05".
     */
    public static String formatHours(int hour, int minutes) {
        return String.format(Locale.getDefault(), "%02d:%02d", hour, minutes);
    }

    /**
     * Shows a duration as hours and minutes. The hours and their unit are hidden under one hour.
     */
    public static void setHoursAndMinutesLayout(TextView hour, TextView hourUnit, TextView min, long duration) {
        long totalMinutes = duration / 60000;
        long hours = totalMinutes / 60;
        int visibility = hours > 0 ? View.VISIBLE : View.GONE;
        hour.setText(String.valueOf(hours));
        hour.setVisibility(visibility);
        hourUnit.setVisibility(visibility);
        min.setText(String.valueOf(totalMinutes % 60));
    }

    //endregion

    //region Days and sections

    /**
     * @return the colour resource of the day with the given id (0 for the first day).
     */
    public static int getDayColor(int dayId) {
        return DAY_COLORS[dayIndex(dayId)];
    }

    public static int getDayColorLight(int dayId) {
        return DAY_COLORS_LIGHT[dayIndex(dayId)];
    }

    private static int dayIndex(int dayId) {
        return Math.max(0, Math.min(dayId, DAY_COLORS.length - 1));
    }

    /**
     * @return a circle in the colour of the day.
     */
    public static Drawable getDayBackground(Context context, int dayId) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, getDayColor(dayId)));
        return circle;
    }

    public static int getSectionIcon(Section.TYPE type) {
        switch (type) {
            case PRACTICE:
                return R.drawable.ic_section_practice_dark_gray;
            case INTEGRATE:
                return R.drawable.ic_section_integrate_dark_gray;
            case AMLP:
                return R.drawable.ic_section_amlp_dark_gray;
            default:
                return R.drawable.ic_section_listen_dark_gray;
        }
    }

    /**
     * @return the icon of a section's tab, light to stand on the day's colour.
     */
    public static int getTabIcon(Section.TYPE type) {
        switch (type) {
            case PRACTICE:
                return R.drawable.ic_section_practice_light_gray;
            case INTEGRATE:
                return R.drawable.ic_section_integrate_light_gray;
            case AMLP:
                return R.drawable.ic_section_amlp_light_gray;
            default:
                return R.drawable.ic_section_listen_light_gray;
        }
    }

    //endregion

    //region Dialogs, toasts and keyboard

    /**
     * @return a progress dialog with the given message, not shown yet.
     */
    public static ProgressDialog createProgressDialog(Context context, int message) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(context.getString(message));
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        return pd;
    }

    public static void closeProgressDialog(ProgressDialog pd) {
        if (pd != null && pd.isShowing()) {
            try {
                pd.dismiss();
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone
                Log.w(TAG, "Progress dialog not attached: " + e.getMessage());
            }
        }
    }

    public static void showToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    //endregion

    //region Intents

    /**
     * Opens the URL with the app that handles it. ActivityNotFoundException is let through, so
     * the caller can try another URL.
     */
    public static void launchURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static void sendEmail(Context context, String subject, String body, String email) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.email_chooser_title)));
    }

    /**
     * Shares the text and, if image is a drawable (not -1), that picture.
     */
    public static void shareIntent(Context context, String text, int image) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (image > 0) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://"
                    + context.getPackageName() + "/" + image));
        } else {
            intent.setType("text/plain");
        }
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_chooser_title));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static String textForShareApp() {
        return "Descubre REM Volver a casa, un viaje de 8 días para practicar mindfulness: " + STORE_URL;
    }

    public static String textForShareSection(Context context, Section section) {
        int text;
        switch (section.getType()) {
            case PRACTICE:
                text = R.string.share_section_practice;
                break;
            case INTEGRATE:
                text = R.string.share_section_integrate;
                break;
            case AMLP:
                text = R.string.share_section_amlp;
                break;
            default:
                text = R.string.share_section_listen;
        }
        return context.getString(text, STORE_URL);
    }

    //endregion

    //region User avatar

    /**
     * Shows the placeholder, then loads the image of the URL in a background thread and shows it
     * on the main thread. A failed load keeps the placeholder.
     */
    public static void setUserAvatar(Context context, final String url, final ImageView view) {
        view.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_avatar_placeholder));
        // The tag is the last URL asked for, so a slower earlier load does not overwrite it.
        view.setTag(url);
        if (isEmpty(url)) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = FileUtils.downloadFile(url);
                final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    //endregion

    //region App

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return the version code of the installed app.
     */
    public static String getVersion(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return String.valueOf(BuildConfig.VERSION_CODE);
        }
    }

    /**
     * @return when the personal message comes back: a random day between 7 and 14 days from now,
     * between 10:00 and 20:59; one minute from now in the demo test mode of the settings.
     */
    public static Calendar getRandomTimeForMessage(Context context) {
        Calendar calendar = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(SettingsFragment.PREF_DEMO_REMINDER_TEST_MODE, false)) {
            calendar.add(Calendar.MINUTE, 1);
            return calendar;
        }
        Random random = new Random();
        calendar.add(Calendar.DAY_OF_YEAR, 7 + random.nextInt(8));
        calendar.set(Calendar.HOUR_OF_DAY, 10 + random.nextInt(11));
        calendar.set(Calendar.MINUTE, random.nextInt(60));
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    //endregion
}
