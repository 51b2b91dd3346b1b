/*
 * Gives the app's Robolectric tests a shared setup and helpers. Before each test it takes the
 * application, grants storage and camera permissions and empties FileProvider's static root cache.
 * File helpers write and read CP1250 lines ending in CRLF in the app's data directory. View
 * helpers search the window's view tree, read a screen's private multi-select fields and answer
 * the latest dialog. Subclasses' @Before methods run after this one, so app is set before they use
 * it.
 */
package com.talronor.inwentaryzacja;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

/** What the tests share: a user who has granted the permissions, and the app's files. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Tests that need a refusal deny this same array, or one entry of it, after setup.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    Application app;

    @Before
    public void grantPermissions() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // FileProvider caches its roots statically; each test has directories of its own.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The field is private, so it is opened by reflection; get(null) reads the static map
        // before it is cleared.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    File dataDir() {
        File dir = new File(new IO(app).GetAppDataDirSpec());
        dir.mkdirs();
        return dir;
    }

    File writeFile(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        // Every line, the last included, ends in CRLF: lines A and B give A\r\nB\r\n, and no lines
        // give an empty file.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), "CP1250")) {
            for (String line : lines)
                w.write(line + "\r\n");
        }
        return file;
    }

    static List<String> readLines(File file) throws IOException {
        // readAllLines splits on CRLF, so writeFile's lines come back bare and the trailing line
        // ending adds no empty entry.
        return Files.readAllLines(file.toPath(), Charset.forName("CP1250"));
    }

    void setPref(String key, boolean value) {
        new AppPrefs(app).settings.edit().putBoolean(key, value).commit();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the view that shows this text, as a user would. */
    static void click(Activity activity, String text) {
        // Starting at the decor view also covers the action bar; the first match in depth-first
        // order wins.
        View view = find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    /**
     * Pre-order: a group is tested before its children, so a matching parent hides any matching
     * child; null when nothing matches.
     */
    static View find(View view, java.util.function.Predicate<View> match) {
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The contextual bar the screen keeps in its mActionMode, or null when none is shown. */
    static ActionMode actionMode(Activity activity) throws Exception {
        java.lang.reflect.Field field = activity.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity);
        java.lang.reflect.Field flag = activity.getClass().getDeclaredField("multiSelectMode");
        flag.setAccessible(true);
        // A mode still held in mActionMode counts only while multiSelectMode is true.
        return (Boolean) flag.get(activity) ? mode : null;
    }

    static void clickContextual(Activity activity, int itemId) throws Exception {
        ActionMode mode = actionMode(activity);
        assertNotNull("no contextual bar", mode);
        mode.getMenu().performIdentifierAction(itemId, 0);
    }

    /** Answers the latest dialog with this button; the dialog hands the click on through the looper. */
    static android.app.AlertDialog answer(int button) {
        // Only the last dialog shown can be answered, so a test answers before opening another.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return dialog;
    }

    static String message(android.app.Dialog dialog) {
        return shadowOf((android.app.AlertDialog) dialog).getMessage().toString();
    }

    /** The system's permission screen that a request opens; nothing else may have been started. */
    static void assertPermissionAsked(Activity activity, int requestCode) {
        org.junit.Assert.assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        org.junit.Assert.assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        // A second queued start would mean the action went ahead without waiting for the
        // permission answer.
        org.junit.Assert.assertNull(shadowOf(activity).getNextStartedActivity());
    }

    static Intent sharedIntent(Intent chooser) {
        // The chooser wraps the real share intent; tests read EXTRA_EMAIL and EXTRA_STREAM from
        // this unwrapped one.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
