/*
 * Launches the app through the package's launcher intent and checks that the splash screen is
 * shown first. The test waits until the splash has started another screen and is finishing, and
 * requires at least two seconds to have passed. It then builds the files list from that intent and
 * prints its title, each row's four columns and any visible empty-list text. The run is recorded
 * as output rather than asserted.
 */
package com.talronor.inwentaryzacja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: launches the package as Android does, lets the splash hand on after
 * its two seconds, opens the screen it asked for and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenFilesList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Timed before the launch so that the two-second check covers the splash's whole lifetime.
        long start = System.currentTimeMillis();
        // Resolves the launcher activity from the manifest instead of naming the class directly.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertTrue(shadowOf(splash).getContentView().isShown());

        // The splash's own thread starts the next screen, then finishes the splash.
        while (!(shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing())
                && System.currentTimeMillis() < start + 8000)
            Thread.sleep(20);
        // The loop above polls every 20 ms, for at most 8 seconds, because the splash acts from
        // its own thread. This call also removes the intent from the shadow's queue.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened nothing", next);
        // Confirms that the splash waited at least its two seconds before handing on.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(splash.isFinishing());

        // asSubclass throws ClassCastException if the splash opened something other than a
        // FilesListActivity.
        FilesListActivity list = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(FilesListActivity.class), next).setup().get();
        System.out.println("== " + list.getSupportActionBar().getTitle());
        ListView listView = list.findViewById(R.id.ux_files_list_listView);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView, each row is inflated afresh from the adapter.
            View row = adapter.getView(i, null, listView);
            System.out.println(text(row, R.id.ux_files_list_rowList_FileName) + " | "
                    + text(row, R.id.ux_files_list_rowList_MagID) + " | "
                    + text(row, R.id.ux_files_list_rowList_UsrID) + " | "
                    + text(row, R.id.ux_files_list_rowList_TSMod));
        }
        TextView empty = list.findViewById(R.id.ux_files_list_empty_textView);
        // The empty-list text is printed only when the list shows it.
        if (empty.getVisibility() == View.VISIBLE)
            System.out.println(empty.getText());
    }

    /**
     * The cast fails if the id in the row is missing or is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
