/*
 * Checks the login screen end to end: a stored last user ID prefills the name field, an empty or
 * blank ID shows an error and starts nothing, and a padded ID is trimmed, saved as the current
 * user and opens the files list. The exit button then finishes the activity.
 */
package com.talronor.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Logging in. */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void prefillsTheLastUserRequiresAnIdAndOpensTheFilesList() {
        // commit() writes synchronously, so the value is already stored when setup() lets the
        // activity read it.
        new AppPrefs(app).settings.edit().putString("lastUserID", "JAN").commit();
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        EditText id = a.findViewById(R.id.ux_main_login_name_editText);
        assertEquals("JAN", id.getText().toString());

        id.setText("");
        // No button was pressed here, so the error has to appear as the text changes.
        assertNotNull(id.getError());
        id.setText("  ");
        click(a, "Zaloguj");
        assertNotNull(id.getError());
        assertNull(shadowOf(a).getNextStartedActivity());

        // The surrounding spaces must be trimmed before the ID is stored.
        id.setText(" ADAM ");
        click(a, "Zaloguj");
        assertNull(id.getError());
        assertEquals("ADAM", new AppPrefs(app).settings_userID);
        assertEquals(FilesListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        assertFalse(a.isFinishing());
        click(a, "Wyjdź");
        assertTrue(a.isFinishing());
    }
}
