/*
 * Tests the files list screen under Robolectric. Each test writes files into the app's data
 * directory, starts FilesListActivity through an ActivityController, and drives it with taps, long
 * presses, menu items and contextual-bar actions. Screens that the list starts for a result are
 * built from the started intent, and their results are handed back with receiveResult, as Android
 * would do. Rows are found by the file name they show, so no test depends on the list's order, and
 * checks read the data directory, toasts, dialogs and started intents.
 */
package com.talronor.inwentaryzacja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

/** The files list: listing, a new file, import, share, delete, select-all and permissions. */
public class FilesListActivityTest extends AppTestBase {

    /**
     * Kept so a test can pause and resume the same screen around the result of a screen it
     * started.
     */
    private ActivityController<FilesListActivity> controller;

    private FilesListActivity start(Intent intent) {
        // setup runs the lifecycle through resume, so the list is filled before it returns.
        controller = Robolectric.buildActivity(FilesListActivity.class, intent).setup();
        return controller.get();
    }

    private FilesListActivity start() {
        return start(new Intent(app, FilesListActivity.class));
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.ux_files_list_listView);
    }

    private static View row(Activity a, int position) {
        // The adapter is asked for a new row view, with no convert view, so any position can be
        // read whether or not it is laid out.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    /**
     * Linear search by the shown name, which lacks .txt; an absent name fails the test with an
     * AssertionError.
     */
    private static int position(Activity a, String fileName) {
        for (int i = 0; i < list(a).getCount(); i++)
            if (text(row(a, i), R.id.ux_files_list_rowList_FileName).equals(fileName))
                return i;
        throw new AssertionError(fileName + " not listed");
    }

    private static void longPress(Activity a, int position) {
        // The list's long-click listener is called directly, with a null view and the position as
        // id.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, position, position);
    }

    private static String read(Activity a, Uri uri) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            // The \A delimiter makes next return the whole stream at once, decoded as CP1250.
            return new Scanner(in, "CP1250").useDelimiter("\\A").next();
        }
    }

    @Test
    public void listsEveryFileWithMagUserAndTime() throws Exception {
        // With no files, the empty-text view shows and the list is gone.
        FilesListActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.ux_files_list_empty_textView).getVisibility());
        assertEquals(View.GONE, list(empty).getVisibility());

        // This name splits on _ into five parts; M1 and U2, the second and third, fill the MagID
        // and UsrID columns.
        File inw = writeFile(new File(dataDir(), "INW_M1_U2_20240101_093005.txt"), "A;1.0;x;0");
        writeFile(new File(dataDir(), "spis_z_magazynu.txt"));
        FilesListActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.ux_files_list_empty_textView).getVisibility());
        assertEquals(2, list(a).getCount());

        View five = row(a, position(a, "INW_M1_U2_20240101_093005"));
        assertEquals("M1", text(five, R.id.ux_files_list_rowList_MagID));
        assertEquals("U2", text(five, R.id.ux_files_list_rowList_UsrID));
        // The time column shows the file's last-modified time as yyyy-MM-dd HH:mm, not the date in
        // its name.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(inw.lastModified()),
                text(five, R.id.ux_files_list_rowList_TSMod));
        // Only a name of five "_" parts carries the ids.
        View other = row(a, position(a, "spis_z_magazynu"));
        assertEquals("", text(other, R.id.ux_files_list_rowList_MagID));
        assertEquals("", text(other, R.id.ux_files_list_rowList_UsrID));
    }

    @Test
    public void newFileIsCreatedOpenedAndListed() throws Exception {
        FilesListActivity a = start();
        // The add button starts NewFileSetMag for a result.
        a.findViewById(R.id.ux_files_add_file_button).performClick();
        Intent setMag = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(NewFileSetMag.class.getName(), setMag.getComponent().getClassName());

        NewFileSetMag form = Robolectric.buildActivity(NewFileSetMag.class, setMag).setup().get();
        EditText user = form.findViewById(R.id.ux_new_file_set_operator_symbol_editText);
        // A blank user id is refused: the field gets an error and the form stays open.
        user.setText(" ");
        click(form, "Utwórz plik");
        assertNotNull(user.getError());
        assertFalse(form.isFinishing());
        user.setText("U2");
        ((EditText) form.findViewById(R.id.ux_new_file_set_mag_symbol_editText)).setText("M1 ");
        // The mag field was given a trailing space; the stored magID shows it trimmed to M1.
        click(form, "Utwórz plik");
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("U2", new AppPrefs(app).settings_userID);
        assertEquals("M1", new AppPrefs(app).settings_magID);

        // Paused here, and read again only after the resume below, which must list the new file.
        controller.pause();
        // With the form's result, the list names a new file and starts ItemsListActivity in CREATE
        // mode.
        shadowOf(a).receiveResult(setMag, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemsListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("CREATE", open.getStringExtra(FilesListActivity.EXTRA_CREATE_OR_READ_FILE));
        File created = new File(open.getStringExtra(FilesListActivity.EXTRA_FILE_SPEC));
        assertEquals(dataDir(), created.getParentFile());
        // Pattern INW_<mag>_<user>_<8 digits>_<6 digits>.txt, as in INW_M1_U2_20240101_093005.txt.
        assertTrue(created.getName().matches("INW_M1_U2_\\d{8}_\\d{6}\\.txt"));

        // The file is created on disk once the items screen has started, and it is empty.
        Robolectric.buildActivity(ItemsListActivity.class, open).setup();
        assertTrue(created.exists());
        assertEquals(0, created.length());

        controller.resume();
        View row = row(a, position(a, created.getName().replace(".txt", "")));
        assertEquals("M1", text(row, R.id.ux_files_list_rowList_MagID));
        assertEquals("U2", text(row, R.id.ux_files_list_rowList_UsrID));
    }

    @Test
    public void importCopiesAPickedTextFileRefusesOthersAndAsksBeforeOverwriting() throws Exception {
        FilesListActivity a = start();
        // Import asks for a text/plain document through ACTION_GET_CONTENT.
        shadowOf(a).clickMenuItem(R.id.action_import);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("text/plain", pick.getType());

        // The document picker hands back a content URI.
        File picked = writeFile(new File(app.getCacheDir(), "picked/spis.txt"), "A;2.0;opis;0");
        // GetFileUri gives a content URI for the file, like the one a document picker returns.
        Uri uri = new IO(app).GetFileUri(picked);
        assertEquals("content", uri.getScheme());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy in the data directory keeps the picked file's name and its lines.
        assertEquals(readLines(picked), readLines(new File(dataDir(), "spis.txt")));
        // position fails unless the imported file is now listed.
        position(a, "spis");

        // A provider that gives no display name: the URI's last segment names the copy.
        Uri nameless = Uri.parse("content://pliki/dokument/spis3.txt");
        // The shadow resolver serves this URI from a byte stream, with no provider behind it to
        // give a display name.
        shadowOf(a.getContentResolver()).registerInputStream(nameless, new java.io.ByteArrayInputStream("E;1.0;;0".getBytes()));
        shadowOf(a).clickMenuItem(R.id.action_import);
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(nameless));
        assertEquals("E;1.0;;0", readLines(new File(dataDir(), "spis3.txt")).get(0));

        File csv = writeFile(new File(app.getCacheDir(), "picked/spis.csv"), "B;1.0;;0");
        // The button with that text starts the same import as the menu item.
        click(a, "Importuj");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // A file URI to a .csv is refused with a toast naming the file, and nothing is copied.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        assertEquals(app.getString(R.string.files_download_file_error_extension).replace("{1}", "spis.csv"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dataDir(), "spis.csv").exists());
        // The extension check ignores case, so SPIS2.TXT is accepted.
        File upper = writeFile(new File(app.getCacheDir(), "picked/SPIS2.TXT"), "D;1.0;;0");
        shadowOf(a).clickMenuItem(R.id.action_import);
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upper)));
        assertTrue(new File(dataDir(), "SPIS2.TXT").exists());

        // The same URI with new content: spis.txt already exists, so a question dialog comes first
        // and the old line stays until the positive answer.
        writeFile(picked, "C;5.0;nowy;0");
        shadowOf(a).clickMenuItem(R.id.action_import);
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(app.getString(R.string.files_overwrite_file_question).replace("{id}", "spis.txt"),
                message(ShadowAlertDialog.getLatestDialog()));
        assertEquals("A;2.0;opis;0", readLines(new File(dataDir(), "spis.txt")).get(0));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("C;5.0;nowy;0", readLines(new File(dataDir(), "spis.txt")).get(0));
    }

    @Test
    public void sharesOneOrSeveralCheckedFilesWithTheSettingsEmail() throws Exception {
        // The share takes its recipient from the settings_email preference.
        new AppPrefs(app).settings.edit().putString("settings_email", "biuro@firma.pl").commit();
        writeFile(new File(dataDir(), "a.txt"), "A;1.0;;0");
        writeFile(new File(dataDir(), "b.txt"), "B;2.0;;0");
        FilesListActivity a = start();

        // A long press checks the row and opens the contextual bar.
        longPress(a, position(a, "a"));
        assertNotNull(actionMode(a));
        clickContextual(a, R.id.action_export);
        // Sharing goes through a chooser that wraps ACTION_SEND with a single stream.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = sharedIntent(chooser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"biuro@firma.pl"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The stream reads back exactly what writeFile wrote, CRLF included.
        assertEquals("A;1.0;;0\r\n", read(a, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));

        // A long press on b adds it, so two rows are checked and ACTION_SEND_MULTIPLE carries both
        // URIs.
        longPress(a, position(a, "b"));
        click(a, "Wyślij");
        send = sharedIntent(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // XOR: exactly one of the two streams holds a, in either order.
        assertTrue(read(a, uris.get(0)).startsWith("A;") ^ read(a, uris.get(1)).startsWith("A;"));

        // This second long press unchecks a, so only b may be shared.
        longPress(a, position(a, "a"));   // cleared rows stay in the list's checked array
        clickContextual(a, R.id.action_export);
        send = sharedIntent(shadowOf(a).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("B;2.0;;0\r\n", read(a, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void exportButtonWithNothingSelectedOpensAPickingInstanceThatReloadsTheList() throws Exception {
        writeFile(new File(dataDir(), "a.txt"), "A;1.0;;0");
        FilesListActivity a = start();
        click(a, "Wyślij");
        // With nothing selected, the button starts another instance of this screen for a result,
        // in YES-EXP mode.
        Intent picking = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("YES-EXP", picking.getStringExtra(FilesListActivity.EXTRA_MULTISELECT_MODE));

        FilesListActivity picker = Robolectric.buildActivity(FilesListActivity.class, picking).setup().get();
        // The picking instance opens with its contextual bar already shown.
        assertNotNull(actionMode(picker));
        clickContextual(picker, R.id.action_export);
        // Exporting with no row checked only shows a toast.
        assertEquals(app.getString(R.string.files_send_files_error_no_files_selected), ShadowToast.getTextOfLatestToast());
        // A tap checks the row, it does not open the file.
        list(picker).performItemClick(null, 0, 0);
        assertTrue(list(picker).isItemChecked(0));
        clickContextual(picker, R.id.action_export);
        assertEquals(Intent.ACTION_SEND, sharedIntent(shadowOf(picker).getNextStartedActivity()).getAction());
        // After sharing, the picking instance has set RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Written after the list first loaded, so a count of 2 proves that the result made the
        // list read the directory again.
        writeFile(new File(dataDir(), "b.txt"));
        shadowOf(a).receiveResult(picking, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(2, list(a).getCount());
    }

    @Test
    public void deletesTheCheckedFilesAfterConfirmation() throws Exception {
        for (String name : new String[]{"a.txt", "b.txt", "c.txt", "d.txt"})
            writeFile(new File(dataDir(), name));
        FilesListActivity a = start();
        // Rows 0 and 2: the second removal must not be shifted onto another file.
        String first = text(row(a, 0), R.id.ux_files_list_rowList_FileName);
        String third = text(row(a, 2), R.id.ux_files_list_rowList_FileName);
        longPress(a, 0);
        longPress(a, 2);
        clickContextual(a, R.id.action_delete);
        // The positive answer confirms; the answered dialog's message is the delete question.
        assertEquals(app.getString(R.string.files_delete_files_title_question), message(answer(AlertDialog.BUTTON_POSITIVE)));

        assertFalse(new File(dataDir(), first + ".txt").exists());
        assertFalse(new File(dataDir(), third + ".txt").exists());
        // The two unchecked files remain, on disk and in the list alike.
        assertEquals(2, dataDir().list().length);
        assertEquals(2, list(a).getCount());
        for (String left : dataDir().list())
            position(a, left.replace(".txt", ""));
        // The contextual bar is closed after deleting.
        assertNull(actionMode(a));
    }

    @Test
    public void deleteButtonWithNothingSelectedOpensAPickingInstance() throws Exception {
        writeFile(new File(dataDir(), "a.txt"));
        FilesListActivity a = start();
        click(a, "Usuń");
        Intent picking = shadowOf(a).getNextStartedActivityForResult().intent;
        // YES-DEL mode asks the new instance to pick files for deletion.
        assertEquals("YES-DEL", picking.getStringExtra(FilesListActivity.EXTRA_MULTISELECT_MODE));

        FilesListActivity picker = Robolectric.buildActivity(FilesListActivity.class, picking).setup().get();
        // In the picking instance the same button deletes, refusing with a toast while nothing is
        // checked.
        click(picker, "Usuń");
        assertEquals(app.getString(R.string.files_delete_files_error_no_files_selected), ShadowToast.getTextOfLatestToast());
        list(picker).performItemClick(null, 0, 0);
        click(picker, "Usuń");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, dataDir().list().length);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The directory is now empty, so after the result the list shows its empty-text view.
        shadowOf(a).receiveResult(picking, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ux_files_list_empty_textView).getVisibility());
    }

    @Test
    public void selectAllChecksEveryRowThenClearsThem() throws Exception {
        writeFile(new File(dataDir(), "a.txt"));
        writeFile(new File(dataDir(), "b.txt"));
        FilesListActivity a = start();
        // From the options menu, select-all checks every row and opens the bar; from the bar it
        // clears them and closes it.
        shadowOf(a).clickMenuItem(R.id.action_check_all);
        assertEquals(2, list(a).getCheckedItemCount());
        assertNotNull(actionMode(a));
        clickContextual(a, R.id.action_check_all);
        assertEquals(0, list(a).getCheckedItemCount());
        assertNull(actionMode(a));

        // With one row already checked, select-all from the bar checks all rather than clearing.
        longPress(a, 1);
        clickContextual(a, R.id.action_check_all);
        assertEquals(2, list(a).getCheckedItemCount());
    }

    @Test
    public void aMissingStoragePermissionIsAskedForAndTheActionResumesOnGrant() throws Exception {
        // All three permissions are denied, so the import must wait for a request.
        shadowOf(app).denyPermissions(PERMISSIONS);
        FilesListActivity a = start();
        shadowOf(a).clickMenuItem(R.id.action_import);
        // The request carries the download code, and the picker has not been started yet.
        assertPermissionAsked(a, FilesListActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DownloadFile);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant with that same code resumes the import by starting the GET_CONTENT picker.
        a.onRequestPermissionsResult(FilesListActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DownloadFile,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void aDeniedPermissionShowsTheSettingsDialogOrAToast() throws Exception {
        shadowOf(app).denyPermissions(PERMISSIONS);
        writeFile(new File(dataDir(), "a.txt"));
        FilesListActivity a = start();
        // Tapping a file needs the read permission first.
        list(a).performItemClick(null, 0, 0);
        assertPermissionAsked(a, FilesListActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_StartItemsList);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        a.onRequestPermissionsResult(FilesListActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_StartItemsList,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, denied);
        // With the rationale flag false, the shadow's default, a denial shows the go-to-settings
        // dialog.
        assertEquals(app.getString(R.string.permissions_not_granted_GoToSettings),
                message(ShadowAlertDialog.getLatestDialog()));

        // With the rationale flag true, a denial only shows a toast and starts nothing.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        a.onRequestPermissionsResult(FilesListActivity.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AddFile,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, denied);
        assertEquals(app.getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
