/*
 * Drives the settings screen and checks that each change is persisted immediately. Each check
 * reads the values through a fresh AppPrefs, not the activity's own state. One test flips each of
 * the four checkboxes through both the box and its label. The other fills in the e-mail dialog,
 * confirms it once and cancels it once.
 */
package com.talronor.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings: each setting is stored at once, and a new AppPrefs reads it. */
public class SettingsActivityTest extends AppTestBase {

    /**
     * Shared by the helper, so each test must build the activity before calling toggleAndCheck.
     */
    private SettingsActivity a;

    /**
     * The array order fixes the indexes used by toggleAndCheck: 0 auto reader, 1 external reader,
     * 2 cumulative mode, 3 continuous read.
     */
    private boolean[] stored() {
        AppPrefs p = new AppPrefs(app);
        return new boolean[]{p.settings_auto_turn_reader_on, p.settings_external_reader,
                p.settings_cumulative_mode, p.settings_continuous_read};
    }

    /**
     * Each call ends where it began. For example, a setting stored as false becomes true after the
     * box click, then false again in both the box and storage after the label click. Because of
     * this, the calls do not affect one another.
     */
    private void toggleAndCheck(int box, String label, int index) {
        CheckBox cb = a.findViewById(box);
        boolean before = stored()[index];
        assertEquals(before, cb.isChecked());
        cb.performClick();
        assertEquals(!before, stored()[index]);
        click(a, label);
        assertEquals(before, cb.isChecked());
        assertEquals(before, stored()[index]);
    }

    @Test
    public void checkBoxesAndLabelsToggleAndStoreAtOnce() {
        // The settings screen is opened from the same intent the files list sends from its menu,
        // so that menu route is covered too.
        FilesListActivity files = Robolectric.buildActivity(FilesListActivity.class, new Intent(app, FilesListActivity.class)).setup().get();
        shadowOf(files).clickMenuItem(R.id.action_settings);
        Intent open = shadowOf(files).getNextStartedActivityForResult().intent;
        a = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        toggleAndCheck(R.id.ux_settings_auto_turn_reader_on_checkbox, "Włączaj czytnik automatycznie", 0);
        toggleAndCheck(R.id.ux_settings_external_reader_checkbox, "Czytnik zewnętrzny (wpisywanie kodu)", 1);
        toggleAndCheck(R.id.ux_settings_cumulative_mode_checkbox, "Tryb sumowania ilości", 2);
        toggleAndCheck(R.id.ux_settings_continuous_read_checkbox, "Ciągły odczyt kodów", 3);
        // The labels alone flip a setting too.
        click(a, "Ciągły odczyt kodów");
        // The four toggleAndCheck calls left the setting at its original value. One label click
        // must then leave it true, so the test expects it to start as false.
        assertTrue(stored()[3]);
    }

    @Test
    public void theEmailDialogStoresTheAddress() {
        a = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        click(a, "Adres e-mail");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("jan@firma.pl");
        // Confirming with the positive button stores the typed address.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("jan@firma.pl", new AppPrefs(app).settings_email);

        // Tapping the e-mail field itself must open the same dialog as its label.
        a.findViewById(R.id.ux_settings_email_edittext).performClick();
        ((EditText) ShadowAlertDialog.getLatestDialog().findViewById(R.id.edittext)).setText("x@y.pl");
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("jan@firma.pl", new AppPrefs(app).settings_email);
    }
}
