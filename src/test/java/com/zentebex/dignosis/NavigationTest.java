/*
 * Tests the settings screen that the main screen opens at first start, and the FAQ, help and about
 * screens of its options menu. Robolectric records activity starts instead of running them, so
 * each test builds DiagnoseActivity, takes the start it requests and builds NavigationActivity
 * from that intent. The settings test goes through the save checks in order and verifies that
 * nothing is stored until all of them pass. The other tests check titles, loaded content and the
 * about screen's license navigation, including back.
 */
package com.zentebex.dignosis;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zentebex.dignosis.layers.presentation.main.DiagnoseActivity;
import com.zentebex.dignosis.layers.presentation.main.NavigationActivity;
import com.zentebex.dignosis.settings.AppPreferences;
import com.zentebex.dignosis.ui.fragments.AboutFragment;
import com.zentebex.dignosis.ui.fragments.LicenseFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The settings screen of the first start and the screens of the options menu. */
public class NavigationTest extends AppTestCase {

    private static String title(Activity activity) {
        // Reads the title from the toolbar, so it checks what the screen shows rather than the
        // activity's own title.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /** Opens the main screen, taps the menu item and opens the screen it asks for. */
    private static NavigationActivity openFromMenu(int itemId) {
        Activity diagnose = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        // The first-start settings request is removed first, so the next start read is the menu's.
        shadowOf(diagnose).getNextStartedActivity(); // the settings screen of the first start
        // Runs posted work for 100 ms of looper time before the menu item is tapped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ((Toolbar) diagnose.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        Intent next = shadowOf(diagnose).getNextStartedActivity();
        return Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
    }

    /** Taps save and returns the text of the snackbar it shows. */
    private static String save(Activity settings, String email, String number) {
        ((EditText) settings.findViewById(R.id.et_email)).setText(email);
        ((EditText) settings.findViewById(R.id.et_contact_no)).setText(number);
        // Save runs the checks; the 500 ms lets the snackbar appear before its text is read.
        settings.findViewById(R.id.btn_save_settings).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView text = settings.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar text view was found.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void firstStartAsksForSettingsUntilBothPassTheChecks() {
        ActivityController<DiagnoseActivity> diagnose = Robolectric.buildActivity(DiagnoseActivity.class).setup();
        Intent next = shadowOf(diagnose.get()).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
        assertEquals(settings.getString(R.string.settings), title(settings));
        // The settings screen requests no start of its own.
        assertNull(shadowOf(settings).getNextStartedActivity()); // it does not open itself again

        // Each save stops at the first failed check, in this order: an empty e-mail, an e-mail
        // without a dot in its domain, an empty number, and then a ten-digit number, one digit
        // short of the eleven-digit number accepted below.
        assertEquals(settings.getString(R.string.enter_email_id), save(settings, "", ""));
        assertEquals(settings.getString(R.string.invalid_email), save(settings, "user@host", ""));
        assertEquals(settings.getString(R.string.enter_phone_no), save(settings, "user@host.pk", ""));
        assertEquals(settings.getString(R.string.invalid_phone), save(settings, "user@host.pk", "0300123456"));
        assertFalse(settings.isFinishing());
        // No e-mail is stored while any check fails.
        assertNull(AppPreferences.getInstance().getString("email", null));

        // Passing every check saves the values and finishes the settings screen.
        save(settings, "user@host.pk", "03001234567");
        assertTrue(settings.isFinishing());
        assertEquals("03001234567", AppPreferences.getInstance().getString("contact_no", null));
        // With an e-mail now stored, restarting the main screen opens no settings screen.
        diagnose.pause().stop().restart().resume();
        assertNull(shadowOf(diagnose.get()).getNextStartedActivity());
    }

    @Test
    public void faqShowsItsPageUnderItsTitle() {
        NavigationActivity faq = openFromMenu(R.id.action_faq);
        WebView webView = faq.findViewById(R.id.web_view);
        // The WebView's last loaded address is compared with the FAQ page's address.
        assertEquals("https://diagnostics.example/faq/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(faq.getString(R.string.faq), title(faq));
    }

    @Test
    public void helpRowsExpandAndCollapse() {
        NavigationActivity help = openFromMenu(R.id.action_help);
        ViewGroup rows = help.findViewById(R.id.help_container);
        // Seven help rows, the last of which is Diagnose All.
        assertEquals(7, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The first click shows the description and sets the marker to a minus; the second
            // click hides the description again.
            row.performClick();
            assertEquals(View.VISIBLE, row.findViewById(R.id.tv_help_description).getVisibility());
            assertEquals("-", ((TextView) row.findViewById(R.id.tv_help_click)).getText().toString());
            row.performClick();
            assertEquals(View.GONE, row.findViewById(R.id.tv_help_description).getVisibility());
        }
        assertEquals(help.getString(R.string.diagnose_all),
                ((TextView) rows.getChildAt(6).findViewById(R.id.tv_help_header)).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndContactsAndOpensTheLicenceUntilBack() {
        NavigationActivity about = openFromMenu(R.id.action_about);
        String shown = "";
        // The four about texts are joined with a separator, so one string can be searched for each
        // AppConfig value and printed whole on failure.
        for (int id : new int[]{R.id.tv_about_version, R.id.tv_about_internal_contact,
                R.id.tv_about_sales_contact, R.id.tv_about_sales_phone}) {
            shown += ((TextView) about.findViewById(id)).getText() + "|";
        }
        for (Object value : new Object[]{AppConfig.VERSION_NAME, AppConfig.VERSION_CODE,
                AppConfig.INTERNAL_CONTACT_EMAIL, AppConfig.SALES_CONTACT_EMAIL, AppConfig.SALES_PHONE}) {
            assertTrue(shown, shown.contains(String.valueOf(value)));
        }
        assertEquals(about.getString(R.string.about_title), title(about));

        about.findViewById(R.id.btn_open_license).performClick();
        shadowOf(getMainLooper()).idle();
        // The license replaces the about fragment in the same content frame and changes the
        // toolbar title.
        assertTrue(about.getFragment(R.id.navigation_content_frame) instanceof LicenseFragment);
        assertEquals(about.getString(R.string.open_source_license), title(about));

        // Back pops the license off the back stack without finishing the activity, which brings
        // back AboutFragment and its title.
        about.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertFalse(about.isFinishing());
        assertTrue(about.getFragment(R.id.navigation_content_frame) instanceof AboutFragment);
        assertEquals(about.getString(R.string.about_title), title(about));
    }
}
