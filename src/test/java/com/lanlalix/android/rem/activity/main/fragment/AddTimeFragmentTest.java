/*
 * Robolectric tests of the drawer section where the user adds time spent outside the app.
 * mainWithDrawerItem seeds the programme, opens MainActivity, waits for the days list and then
 * chooses a drawer item. snackbarShows checks for a snackbar by walking the view tree. One test
 * sends 1 h 30 min and checks the sum on the device, the new event on the server and the total the
 * server reports. The other tries wrong inputs and checks that each one shows its message and
 * sends nothing.
 */
package com.lanlalix.android.rem.activity.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.util.ModelUtils;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import apiserver.ApiServer;

/** Time spent outside the app, from the drawer. */
public class AddTimeFragmentTest extends AppTest {

    /**
     * A signed-in device with the programme seeded at its first start: MainActivity, then the
     * drawer item chosen as the user does.
     */
    public static MainActivity mainWithDrawerItem(int item) {
        // The programme is saved directly with the initial data, using a plain Activity as the
        // context, so the launcher is not needed.
        PersistenceUtils.getInstance().saveREM(Robolectric.buildActivity(Activity.class).get(),
                ModelUtils.createInitialData());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the days list opens first and brings the progress
        waitUntil("days list", () -> main.findViewById(R.id.list).getVisibility() == View.VISIBLE);
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // The item is chosen only after the list has loaded, so the section switch does not race
        // the days list's progress.
        drawer.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** True when a snackbar with the text is in the activity's views. */
    public static boolean snackbarShows(Activity activity, int text) {
        return shows(activity.getWindow().getDecorView(), activity.getString(text));
    }

    private static boolean shows(View view, String text) {
        // The snackbar's text view is found by its id; the search goes depth first through every
        // ViewGroup and stops at the first match.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void addsTimeOutsideApp() throws Exception {
        User user = signedInUser("ana@example.com", "password1");
        // 600000 ms is 10 minutes already outside the app before the screen opens.
        post("events/create", "api_key", user.getAccessToken(), "duration", "600000");
        MainActivity main = mainWithDrawerItem(R.id.drawer_add_time);
        EditText hours = main.findViewById(R.id.et_add_time_hours);
        EditText minutes = main.findViewById(R.id.et_add_time_minutes);

        hours.setText("1");
        minutes.setText("30");
        shadowOf(main).clickMenuItem(R.id.action_send);
        waitUntil("success snackbar", () -> snackbarShows(main, R.string.add_time_success));

        // 10 min already there, and 1 h 30 min more
        assertEquals(6000000, PersistenceUtils.getInstance().getREM(app).getDedicatedTimeOutsideApp());
        // The pre-posted event is at index 0, so the one the screen sent is at index 1.
        ApiServer.Event event = server.findUserByEmail("ana@example.com").events().get(1);
        assertNull(event.contentId());
        // One and a half hours is 5400000 ms, and the event carries no content id.
        assertEquals(5400000, event.duration());
        JSONArray contents = post("contents/search", "api_key", user.getAccessToken())
                .getJSONArray("contents");
        // The last entry of contents/search has a null id and holds the total time outside the
        // app.
        JSONObject outside = contents.getJSONObject(contents.length() - 1);
        assertTrue(outside.isNull("id"));
        assertEquals(6000000, outside.getLong("dedicated_time"));
    }

    @Test
    public void wrongTimesShowTheirMessageAndSendNothing() throws Exception {
        signedInUser("eva@example.com", "password1");
        MainActivity main = mainWithDrawerItem(R.id.drawer_add_time);
        EditText hours = main.findViewById(R.id.et_add_time_hours);
        EditText minutes = main.findViewById(R.id.et_add_time_minutes);

        hours.setText("2");
        // Hours alone, with the minutes left empty, still count as an empty time.
        shadowOf(main).clickMenuItem(R.id.action_send);
        waitUntil("empty message", () -> snackbarShows(main, R.string.validation_add_time_empty));
        // Seventy-five minutes is refused with its own minutes message.
        minutes.setText("75");
        shadowOf(main).clickMenuItem(R.id.action_send);
        waitUntil("minutes message", () -> snackbarShows(main, R.string.validation_minutes));
        hours.setText("0");
        // Zero hours and zero minutes are also treated as empty.
        minutes.setText("0");
        shadowOf(main).clickMenuItem(R.id.action_send);
        waitUntil("empty message", () -> snackbarShows(main, R.string.validation_add_time_empty));

        // None of the three refused sends reached the server or changed the stored time.
        assertTrue(server.findUserByEmail("eva@example.com").events().isEmpty());
        assertEquals(0, PersistenceUtils.getInstance().getREM(app).getDedicatedTimeOutsideApp());
    }
}
