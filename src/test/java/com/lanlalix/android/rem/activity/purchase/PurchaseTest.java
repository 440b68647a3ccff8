/*
 * Covers three ways the purchased pack changes: a Play billing purchase that must be refused, a
 * promo code that unlocks it once, and the settings option that cancels it. Each test signs a user
 * in and builds the main screen through mainScreen, then moves on with drawer and button clicks.
 * Each checks the server's user record, the user stored on the device, and what tapping the third
 * day opens. Because answers arrive asynchronously, dayRow, waitForSnackbar and hasText wait on or
 * search the view tree instead of reading views at once.
 */
package com.lanlalix.android.rem.activity.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.activity.detail.DayDetailsActivity;
import com.lanlalix.android.rem.activity.main.MainActivity;
import com.lanlalix.android.rem.api.model.User;
import com.lanlalix.android.rem.api.parser.UserParser;
import com.lanlalix.android.rem.util.ModelUtils;
import com.lanlalix.android.rem.util.billing.Security;
import com.lanlalix.android.rem.util.persistence.PersistenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The pack bought with Play billing, unlocked with a promo code, cancelled. */
public class PurchaseTest extends AppTest {

    /**
     * Without a Play store the billing connection never becomes ready. A purchase whose signature
     * cannot be checked is refused on the device, so the pack stays locked everywhere.
     */
    @Test
    public void playBillingAnswersUnpaidAndUnsignedPurchaseIsRefused() throws Exception {
        signedInUser("ana@example.com", "secreto1");
        MainActivity main = mainScreen();
        drawer(main, R.id.drawer_purchase_pack);
        follow(PurchaseActivity.class).findViewById(R.id.bt_purchase_results).performClick();
        BillingActivity billing = follow(BillingActivity.class);

        // no Play store here: the connection answers BILLING_UNAVAILABLE, the screen keeps loading
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five seconds of main looper time the progress bar is still shown and no dialog
        // exists, so the screen is waiting rather than failing.
        assertEquals(View.VISIBLE, billing.findViewById(R.id.progress_bar).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());

        // the store reports a purchase whose signature the app cannot check (it has no key)
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // Response code 0 is billing's OK code. The purchase data and signature extras take the
        // shape the store sends, so the app goes on to check the signature.
        update.putExtra("RESPONSE_CODE", 0);
        update.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"packageName\":\""
                + app.getPackageName() + "\",\"productId\":\"rem_program\",\"purchaseState\":0,"
                + "\"purchaseToken\":\"token-1\",\"acknowledged\":false}");
        update.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // The intent is broadcast app-wide so the billing library's receiver picks it up as a
        // store update.
        app.sendBroadcast(update);
        waitUntil("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        // More idle time lets the dialog finish showing and the progress bar be hidden before
        // either is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_something_wrong),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, billing.findViewById(R.id.progress_bar).getVisibility());
        // The log from the Security class about a missing public key is why the signature check
        // fails.
        assertTrue(ShadowLog.getLogsForTag(Security.class.getName()).stream()
                .anyMatch(log -> log.msg.contains("no public key")));
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the error dialog finishes the billing screen.
        assertTrue(billing.isFinishing());

        // the token never went to the server (its refusal would show the purchase error dialog)
        dayRow(main, 3).findViewById(R.id.row_day_layout).performClick();
        // The latest dialog is still the same one, so no purchase error dialog appeared from a
        // server refusal. Together with the unchanged flags, this shows the token was never sent.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertFalse(server.findUserByEmail("ana@example.com").hasPurchasedRemPack());
        assertFalse(PersistenceUtils.getInstance().getUser(app).isPurchasedPack());
        // A locked third day starts the purchase screen instead of the day's details.
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Tries an empty code and an unknown code before the valid one. It then checks that a second
     * use of the same code is refused while the pack stays unlocked.
     */
    @Test
    public void promoCodeUnlocksPackOnce() throws Exception {
        server.addPromoCode("REM-AMIGA");
        signedInUser("luis@example.com", "secreto1");
        MainActivity main = mainScreen();
        drawer(main, R.id.drawer_purchase_pack);
        PurchaseActivity purchase = follow(PurchaseActivity.class);
        purchase.findViewById(R.id.tv_purchase_results_promo_code).performClick();
        PurchaseWithPromoCodeActivity promo = follow(PurchaseWithPromoCodeActivity.class);

        // empty code: a snackbar, and no request (no progress dialog)
        shadowOf(promo).clickMenuItem(R.id.action_send);
        waitForSnackbar(promo, R.string.validation_promo_code_empty);
        // No alert dialog means no progress dialog was shown, so the empty code was rejected
        // before any request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        send(promo, "NO-EXISTE");
        waitForSnackbar(promo, R.string.promo_code_invalid);
        assertFalse(PersistenceUtils.getInstance().getUser(app).isPurchasedPack());

        send(promo, "REM-AMIGA");
        MainActivity unlocked = follow(MainActivity.class);
        assertTrue(promo.isFinishing());
        assertEquals(app.getString(R.string.purchase_product_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(PersistenceUtils.getInstance().getUser(app).isPurchasedPack());
        assertTrue(server.findUserByEmail("luis@example.com").hasPurchasedRemPack());
        // Both main screens must hide the purchase item: the new one started after unlocking and
        // the old one left under the purchase screens.
        assertFalse(drawerItemVisible(unlocked, R.id.drawer_purchase_pack));
        // the first main screen, still alive under the purchase screens, drops the item too
        assertFalse(drawerItemVisible(main, R.id.drawer_purchase_pack));
        dayRow(unlocked, 3).findViewById(R.id.row_day_layout).performClick();
        // The third day now opens its details rather than the purchase screen.
        follow(DayDetailsActivity.class);

        // back on the purchase screen, the same code again: the server answers 202
        purchase.findViewById(R.id.tv_purchase_results_promo_code).performClick();
        // purchase is the same screen instance from before the unlock, reused here to start a
        // second promo screen.
        PurchaseWithPromoCodeActivity again = follow(PurchaseWithPromoCodeActivity.class);
        send(again, "REM-AMIGA");
        waitForSnackbar(again, R.string.promo_code_invalid);
        assertTrue(PersistenceUtils.getInstance().getUser(app).isPurchasedPack());
    }

    /**
     * The pack is unlocked through the API before the app starts, then cancelled from settings.
     * Both the server and the device must end locked, and the third day must lead to the purchase
     * screen again.
     */
    @Test
    public void cancelPurchaseInSettingsLocksDaysAgain() throws Exception {
        server.addPromoCode("REM-DEMO");
        User user = signedInUser("eva@example.com", "secreto1");
        // the pack was unlocked earlier: the server has the code's use, the device the pack
        User unlocked = (User) new UserParser().parser(
                post("promo_code_usages/create", "api_key", user.getAccessToken(), "code", "REM-DEMO"));
        // Saving needs a Context, so a bare Activity is built only to supply one. The user saved
        // is the server's answer with the pack already unlocked.
        PersistenceUtils.getInstance().saveUser(Robolectric.buildActivity(Activity.class).get(), unlocked);
        MainActivity main = mainScreen();
        assertFalse(drawerItemVisible(main, R.id.drawer_purchase_pack));

        drawer(main, R.id.drawer_settings);
        // The settings views appear asynchronously, so the cancel item is looked up only once it
        // exists.
        waitUntil("settings", () -> main.findViewById(R.id.tv_settings_demo_cancel_purchase) != null);
        main.findViewById(R.id.tv_settings_demo_cancel_purchase).performClick();
        // purchases/delete and promo_code_usages/delete both answer, each with its toast
        waitUntil("both deletions", () -> ShadowToast.shownToastCount() == 2);
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        assertFalse(server.findUserByEmail("eva@example.com").hasPurchasedRemPack());
        assertFalse(PersistenceUtils.getInstance().getUser(app).isPurchasedPack());

        drawer(main, R.id.drawer_days);
        View third = dayRow(main, 3);
        // The lock badge shows again on the third day.
        assertEquals(View.VISIBLE, third.findViewById(R.id.tv_row_day_lock).getVisibility());
        third.findViewById(R.id.row_day_layout).performClick();
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The main screen of the stored user, with the programme seeded as the launcher does. */
    private MainActivity mainScreen() {
        // The programme is saved with a bare Activity as Context before MainActivity is built.
        // setup then runs the main screen through its start-up, so its drawer and lists exist when
        // the caller uses them.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        PersistenceUtils.getInstance().saveREM(any, ModelUtils.createInitialData());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        // Runs the drawer item's action as a tap in the menu would. The main looper is then idled
        // so work the action posts has run before the caller reads views.
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean drawerItemVisible(MainActivity main, int item) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().findItem(item).isVisible();
    }

    /** The row of the day with that number in the days list. */
    private static View dayRow(MainActivity main, int day) {
        // The day number is used directly as the adapter position, so this relies on day n sitting
        // at position n. Scrolling first makes the list bind that row, which is why the view
        // holder is then awaited.
        RecyclerView list = main.findViewById(R.id.list);
        // the user scrolls the list down to that day
        waitUntil("days list", () -> list.getVisibility() == View.VISIBLE);
        list.scrollToPosition(day);
        waitUntil("day " + day + " row", () -> list.findViewHolderForAdapterPosition(day) != null);
        return list.findViewHolderForAdapterPosition(day).itemView;
    }

    private static void send(PurchaseWithPromoCodeActivity promo, String code) {
        // Only fills the field and taps send without waiting, so callers wait for the snackbar or
        // the next screen themselves.
        EditText field = promo.<com.google.android.material.textfield.TextInputLayout>findViewById(
                R.id.til_promo_code).getEditText();
        field.setText(code);
        shadowOf(promo).clickMenuItem(R.id.action_send);
    }

    private static void waitForSnackbar(Activity activity, int text) {
        String expected = activity.getString(text);
        // Searches the whole window's view tree from the decor view down, and keeps retrying until
        // the snackbar with that exact text is attached.
        waitUntil("snackbar " + expected, () -> hasText(activity.getWindow().getDecorView(), expected));
    }

    /**
     * A depth-first recursive search. A view matches only if it is a TextView with the Material
     * snackbar text id and exactly the given text, so other views showing the same string do not
     * count. A non-matching leaf returns false.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.getId() == com.google.android.material.R.id.snackbar_text
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
