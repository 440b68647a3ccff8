/*
 * Opens the licences screen directly and checks that it lists one LicenseView per library, in a
 * fixed order. collect walks the whole view tree depth-first from the decor view, so the rows come
 * out in layout order. text then reads a TextView by id within a single row.
 */
package com.lanlalix.android.rem.activity.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lanlalix.android.rem.AppTest;
import com.lanlalix.android.rem.R;
import com.lanlalix.android.rem.view.LicenseView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The licences screen (opened from the drawer's about items). */
public class LicensesActivityTest extends AppTest {

    /**
     * A LicenseView is added without searching its children, so only the outer row counts; any
     * other ViewGroup is searched child by child.
     */
    private static void collect(View view, List<LicenseView> rows) {
        if (view instanceof LicenseView) {
            rows.add((LicenseView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsOneLicencePerShippedLibrary() {
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class).setup().get();
        assertEquals("Licencias", ((Toolbar) licenses.findViewById(R.id.toolbar)).getTitle().toString());

        List<LicenseView> rows = new ArrayList<>();
        collect(licenses.getWindow().getDecorView(), rows);
        String[] libraries = {"AndroidX", "Material Components", "OkHttp", "RoundedImageView", "Facebook SDK",
                "Firebase", "Play Billing"};
        // The count must match exactly, so an extra or missing licence row fails before any text
        // is checked.
        assertEquals(libraries.length, rows.size());
        for (int i = 0; i < libraries.length; i++) {
            assertTrue(text(rows.get(i), R.id.tv_license_title).contains(libraries[i]));
            assertTrue(text(rows.get(i), R.id.tv_license_authors).startsWith("Copyright"));
            // "Licen" matches any wording that contains it, such as "License" or "Licencia".
            assertTrue(text(rows.get(i), R.id.tv_license_text).contains("Licen"));
        }
        // Index 3 is RoundedImageView and index 6 is Play Billing in the libraries array.
        assertTrue(text(rows.get(3), R.id.tv_license_authors).endsWith("Vincent Mi"));
        assertTrue(text(rows.get(6), R.id.tv_license_text).startsWith("Android Software Development Kit"));
    }
}
