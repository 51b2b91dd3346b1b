/*
 * Tests the items screen of one inventory file under Robolectric. Each test writes the file and
 * taps it in a FilesListActivity to get the real starting intent, then starts ItemsListActivity
 * with that intent. Every form, code entry or reader that the screen starts for a result is built
 * from its intent by next and answered by back or scan. The pending field carries the intent from
 * next to back, so each screen needs next before back. Checks compare the file on disk line by
 * line and a compact id|description|quantity string of the rows.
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
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import android.support.v7.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * A file's items: listing, adding, scanning, typed codes, editing, topping up, searching,
 * deleting, sharing and permissions.
 */
public class ItemsListActivityTest extends AppTestBase {

    private File file;
    private ItemsListActivity list;
    /**
     * Set by next and read by back, so each back answers the intent that next took last.
     */
    private ShadowActivity.IntentForResult pending;

    @Before
    public void readerOff() {
        // With this off, opening a list does not start the reader at once; tests that need it turn
        // it on before opening.
        setPref("settings_auto_turn_reader_on", false);
    }

    /** Opens the file from the files list, as a user's tap does. */
    private ItemsListActivity open(String... lines) throws Exception {
        return start(tapFile(lines));
    }

    private Intent tapFile(String... lines) throws Exception {
        // Always the same name, so opening twice in one test rewrites one file.
        file = writeFile(new File(dataDir(), "INW_M1_U2_20240101_093005.txt"), lines);
        FilesListActivity files = Robolectric.buildActivity(FilesListActivity.class, new Intent(app, FilesListActivity.class)).setup().get();
        ((ListView) files.findViewById(R.id.ux_files_list_listView)).performItemClick(null, 0, 0);
        // Tapping the only row of the files list gives the intent that the items screen receives.
        return shadowOf(files).getNextStartedActivity();
    }

    private ItemsListActivity start(Intent intent) {
        return list = Robolectric.buildActivity(ItemsListActivity.class, intent).setup().get();
    }

    private ListView listView() {
        return list.findViewById(R.id.ux_items_list_listView);
    }

    /** Id, description and quantity of each row on the screen. */
    private String rows() {
        StringBuilder s = new StringBuilder();
        ListView lv = listView();
        for (int i = 0; i < lv.getAdapter().getCount() - 1; i++) {   // the last row is the footer
            View row = lv.getAdapter().getView(i, null, lv);
            s.append(text(row, R.id.ux_items_list_rowGrid_id)).append('|')
                    .append(text(row, R.id.ux_items_list_rowGrid_description)).append('|')
                    .append(text(row, R.id.ux_items_list_rowGrid_quantity)).append(' ');
        }
        // Rows joined by spaces, as in A1|Krzesło|2.0 B2|Stół|0.5; trim drops the last space.
        return s.toString().trim();
    }

    private void assertFile(String... lines) throws Exception {
        assertEquals(Arrays.asList(lines), readLines(file));
    }

    /** Starts the screen that this one asked for, as Android would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes one start off the shadow's queue, so each call consumes one started screen.
        pending = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing started", pending);
        assertEquals(type.getName(), pending.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, pending.intent).setup().get();
    }

    /** Hands what the finished screen set back to the list. */
    private void back(Activity screen) {
        // The screen must have finished itself before its result is passed on.
        assertTrue(screen.isFinishing());
        // Passes the code and data the screen set, as Android hands them to onActivityResult.
        shadowOf(list).receiveResult(pending.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The camera scanner, an outside app here, reads this code. */
    private void scan(Activity screen, String code) {
        ShadowActivity.IntentForResult r = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the reader was not opened", r);
        assertEquals(CaptureActivityAnyOrientation.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(Utils.BARCODE_READER_REQUEST_CODE, r.requestCode);
        // The code travels in the SCAN_RESULT extra.
        shadowOf(screen).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /** The row's more button, then an entry of its menu. */
    private void rowMenu(int position, int itemId) {
        // Idling lets the list lay out its children, which getChildAt needs.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = listView();
        // The child index is the position minus the first visible position.
        lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.ux_files_list_rowList_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen entry.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Typing, one key at a time, where the cursor stands. */
    private static void type(EditText field, String keys) {
        // Each key replaces the selection, so the field's input filters judge every key in turn.
        for (char c : keys.toCharArray())
            field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), String.valueOf(c));
    }

    /** The action bar's up arrow. */
    private static void tapUp(Activity screen) {
        // The up button is matched by its content description.
        View up = find(screen.getWindow().getDecorView(), v -> v instanceof ImageButton
                && "Navigate up".contentEquals(v.getContentDescription()));
        assertNotNull("no up arrow", up);
        up.performClick();
        assertTrue(screen.isFinishing());
    }

    private static void setText(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void opensAFileAndShowsItsItems() throws Exception {
        open("A1;2.0;Krzesło;0", "B2;0.5;Stół;1", "C3;7");
        // A line with only id and quantity shows an empty description; 7 prints as 7.0.
        assertEquals("A1|Krzesło|2.0 B2|Stół|0.5 C3||7.0", rows());
        assertFalse(list.isFinishing());
    }

    @Test
    public void aBadLineShowsTheErrorAndClosesTheScreen() throws Exception {
        open("A1;2.0;Krzesło;0", "B2;dwa;Stół;1");
        // A bad quantity on any line stops the load: a toast names the file path and the screen
        // finishes.
        assertEquals(app.getString(R.string.files_download_file_error_content).replace("{1}", file.getPath()),
                ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void aRepeatedIdInCumulativeModeClosesTheScreen() throws Exception {
        // A repeated id is accepted while cumulative mode is off.
        open("A1;2.0;;0", "A1;1.0;;1");
        assertFalse(list.isFinishing());
        setPref("settings_cumulative_mode", true);
        open("A1;2.0;;0", "A1;1.0;;1");
        assertEquals(app.getString(R.string.files_download_file_error_dup), ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }

    @Test
    public void theFormAddsAnItemAndSavesTheFile() throws Exception {
        open("A1;2.0;Krzesło;0");
        shadowOf(list).clickMenuItem(R.id.action_add);
        ItemFormAddNewActivity form = next(list, ItemFormAddNewActivity.class);
        // Saving with an empty id marks the field and keeps the form open.
        click(form, "Zapisz");
        assertNotNull(((EditText) form.findViewById(R.id.ux_item_form_id)).getError());
        assertFalse(form.isFinishing());

        setText(form, R.id.ux_item_form_id, "B2");
        setText(form, R.id.ux_item_form_quantity, "1.2");
        // Starting from 1.2, +1 then -1 twice gives 0.2.
        click(form, "+1");
        click(form, "-1");
        click(form, "-1");
        assertEquals("0.2", ((EditText) form.findViewById(R.id.ux_item_form_quantity)).getText().toString());
        setText(form, R.id.ux_item_form_description, "Stół");
        click(form, "Zapisz");
        back(form);
        // The new item is appended with the next lp, 1.
        assertFile("A1;2.0;Krzesło;0", "B2;0.2;Stół;1");
        assertEquals("A1|Krzesło|2.0 B2|Stół|0.2", rows());
    }

    @Test
    public void theUpArrowClosesTheListAndEachFormAsBackDoes() throws Exception {
        open("A1;2.0;Krzesło;0");
        shadowOf(list).clickMenuItem(R.id.action_add);
        // Each screen finishes on up, and no result is handed back, so the file is unchanged.
        tapUp(next(list, ItemFormAddNewActivity.class));
        listView().performItemClick(null, 0, 0);
        tapUp(next(list, ItemFormEditActivity.class));
        rowMenu(0, R.id.ux_menu_items_list_popup_add_quantity);
        tapUp(next(list, ItemFormAddQuantityActivity.class));
        tapUp(list);
        assertFile("A1;2.0;Krzesło;0");
    }

    @Test
    public void editingChangesThatItemAndCancelChangesNothing() throws Exception {
        open("A1;2.0;Krzesło;0", "B2;1.0;Stół;1");
        // A tap on row 1 opens the edit form for B2.
        listView().performItemClick(null, 1, 1);
        ItemFormEditActivity form = next(list, ItemFormEditActivity.class);
        assertEquals("B2", text(form.getWindow().getDecorView(), R.id.ux_item_form_id));
        assertEquals("1.0", text(form.getWindow().getDecorView(), R.id.ux_item_form_quantity));
        setText(form, R.id.ux_item_form_quantity, "4.25");
        // Starting from 4.25, +1 gives 5.25.
        click(form, "+1");
        setText(form, R.id.ux_item_form_description, "Stół duży");
        click(form, "Zapisz");
        back(form);
        assertFile("A1;2.0;Krzesło;0", "B2;5.25;Stół duży;1");

        rowMenu(0, R.id.ux_menu_items_list_popup_edit_item);
        form = next(list, ItemFormEditActivity.class);
        setText(form, R.id.ux_item_form_quantity, "9");
        // Cancel finishes the form and the file keeps the earlier edit.
        click(form, "Anuluj");
        back(form);
        assertFile("A1;2.0;Krzesło;0", "B2;5.25;Stół duży;1");
    }

    @Test
    public void inCumulativeModeTheFormAddsToTheSameIdAndScanNextStartsTheNextAdd() throws Exception {
        setPref("settings_cumulative_mode", true);
        open("A1;2.0;Krzesło;0");
        list.findViewById(R.id.ux_items_add_item_button).performClick();   // the auto reader is off
        ItemFormAddNewActivity form = next(list, ItemFormAddNewActivity.class);
        setText(form, R.id.ux_item_form_id, "A1");
        setText(form, R.id.ux_item_form_quantity, "3.5");
        // In cumulative mode, adding A1 again raises 2.0 by 3.5 to 5.5 instead of writing a new
        // line.
        click(form, "Zapisz i skanuj następną");
        back(form);
        assertFile("A1;5.5;Krzesło;0");
        // The scan-next button makes the list start another add form at once.
        next(list, ItemFormAddNewActivity.class);
    }

    @Test
    public void theReaderOpensWithTheListAndANewCodeOpensTheAddFormFilledIn() throws Exception {
        setPref("settings_auto_turn_reader_on", true);
        open("A1;2.0;Krzesło;0");
        // With the auto reader on, opening the list starts the reader; an unknown code opens the
        // add form with that id.
        scan(list, "5901234123457");
        ItemFormAddNewActivity form = next(list, ItemFormAddNewActivity.class);
        assertEquals("5901234123457", ((EditText) form.findViewById(R.id.ux_item_form_id)).getText().toString());
        click(form, "Zapisz");
        back(form);
        // Saved with quantity 1.0, an empty description and lp 1.
        assertFile("A1;2.0;Krzesło;0", "5901234123457;1.0;;1");

        // The add button goes to the reader too, and the form's own reader button fills the id.
        list.findViewById(R.id.ux_items_add_item_button).performClick();
        scan(list, "777");
        form = next(list, ItemFormAddNewActivity.class);
        // fab is the form's own reader button.
        form.findViewById(R.id.fab).performClick();
        scan(form, "888");
        assertEquals("888", ((EditText) form.findViewById(R.id.ux_item_form_id)).getText().toString());
    }

    @Test
    public void aKnownCodeInCumulativeModeOpensTheAddQuantityForm() throws Exception {
        setPref("settings_auto_turn_reader_on", true);
        setPref("settings_cumulative_mode", true);
        open("A1;2.0;Krzesło;0");
        // A1 exists and cumulative mode is on, so the add-quantity form opens in ADQN mode.
        scan(list, "A1");
        ItemFormAddQuantityActivity form = next(list, ItemFormAddQuantityActivity.class);
        assertEquals("ADQN", pending.intent.getStringExtra(ItemsListActivity.EXTRA_ITEM_EDIT_MODE));
        setText(form, R.id.ux_item_form_quantity, "3");
        click(form, "Zapisz i skanuj następną");
        back(form);
        // 2.0 plus 3 gives 5.0.
        assertFile("A1;5.0;Krzesło;0");
        scan(list, "B2");   // scan next opened the reader again
        next(list, ItemFormAddNewActivity.class);
    }

    @Test
    public void continuousReadSavesEachCodeWithoutAFormAndReopensTheReader() throws Exception {
        setPref("settings_auto_turn_reader_on", true);
        setPref("settings_continuous_read", true);
        open("A1;2.0;Krzesło;0");
        // With cumulative mode off, continuous read appends each code as a new line with quantity
        // 1.0 and no form, even a known id.
        scan(list, "A1");
        scan(list, "B2");
        assertFile("A1;2.0;Krzesło;0", "A1;1.0;;1", "B2;1.0;;2");

        setPref("settings_cumulative_mode", true);
        // With cumulative mode on, B2 again raises its own quantity to 2.0 in place.
        scan(list, "B2");
        assertFile("A1;2.0;Krzesło;0", "A1;1.0;;1", "B2;2.0;;2");
        // The reader has been started again after the save.
        assertNotNull(shadowOf(list).getNextStartedActivityForResult());
    }

    @Test
    public void theExternalReaderTakesATypedCode() throws Exception {
        setPref("settings_external_reader", true);
        setPref("settings_auto_turn_reader_on", true);
        open("A1;2.0;Krzesło;0");
        // With the external reader setting on, a code entry screen opens instead of the camera.
        ItemEnterCodeActivity enter = next(list, ItemEnterCodeActivity.class);
        EditText code = enter.findViewById(R.id.ux_item_enter_code_id);
        code.setText("B2");
        // Enter confirms the typed code, which is returned under EAN.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("B2", shadowOf(enter).getResultIntent().getStringExtra("EAN"));
        back(enter);
        ItemFormAddNewActivity form = next(list, ItemFormAddNewActivity.class);
        assertEquals("B2", ((EditText) form.findViewById(R.id.ux_item_form_id)).getText().toString());
        // The form hides its camera button for an external reader.
        assertEquals(View.GONE, form.findViewById(R.id.fab).getVisibility());

        setPref("settings_continuous_read", true);
        setPref("settings_cumulative_mode", true);
        list.findViewById(R.id.ux_items_add_item_button).performClick();
        enter = next(list, ItemEnterCodeActivity.class);
        ((EditText) enter.findViewById(R.id.ux_item_enter_code_id)).setText("A1");
        // The OK button confirms as Enter does; with continuous and cumulative modes on, A1 goes
        // from 2.0 to 3.0 without a form.
        click(enter, app.getString(android.R.string.ok));
        back(enter);
        assertFile("A1;3.0;Krzesło;0");
        // Then the entry screen opens again.
        next(list, ItemEnterCodeActivity.class);
    }

    @Test
    public void addQuantityShowsThePreviousAndSavesTheRoundedTotal() throws Exception {
        open("A1;2.00005;Krzesło;0", "B2;1.0;Stół;1");
        rowMenu(1, R.id.ux_menu_items_list_popup_add_quantity);
        ItemFormAddQuantityActivity form = next(list, ItemFormAddQuantityActivity.class);
        // The previous quantity is shown beside the amount to add.
        assertEquals("1.0", text(form.getWindow().getDecorView(), R.id.ux_item_form_quantity_prev));
        setText(form, R.id.ux_item_form_quantity, "2.5");
        click(form, "Zapisz");
        back(form);
        // 1.0 plus 2.5 gives 3.5.
        assertFile("A1;2.00005;Krzesło;0", "B2;3.5;Stół;1");

        // In ADQ the second button cancels.
        rowMenu(0, R.id.ux_menu_items_list_popup_add_quantity);
        form = next(list, ItemFormAddQuantityActivity.class);
        click(form, "Anuluj");
        back(form);
        assertFile("A1;2.00005;Krzesło;0", "B2;3.5;Stół;1");

        rowMenu(0, R.id.ux_menu_items_list_popup_add_quantity);
        form = next(list, ItemFormAddQuantityActivity.class);
        // 2.00005 plus 0.00004 is 2.00009, which is saved rounded to four decimals as 2.0001.
        setText(form, R.id.ux_item_form_quantity, "0.00004");
        click(form, "Zapisz");
        back(form);
        assertFile("A1;2.0001;Krzesło;0", "B2;3.5;Stół;1");
    }

    @Test
    public void addQuantityCapsTheTotalBelowEightDigits() throws Exception {
        open("A1;9999999.0;Krzesło;0");
        rowMenu(0, R.id.ux_menu_items_list_popup_add_quantity);
        ItemFormAddQuantityActivity form = next(list, ItemFormAddQuantityActivity.class);
        // The field shows 1.0 before the tap, so +1 makes it 2.0.
        click(form, "+1");
        assertEquals("2.0", ((EditText) form.findViewById(R.id.ux_item_form_quantity)).getText().toString());
        click(form, "Zapisz");
        back(form);
        // 9999999 plus 2 would need eight integer digits, so the total is capped at 9999999.9999.
        assertFile("A1;9999999.9999;Krzesło;0");
    }

    @Test
    public void theRowMenuDeletesAnItemAfterConfirmation() throws Exception {
        open("A1;2.0;Krzesło;0", "B2;1.0;Stół;1");
        rowMenu(0, R.id.ux_menu_items_list_popup_delete_item);
        // The question names the id; after the delete, B2's lp is renumbered to 0.
        assertEquals(app.getString(R.string.item_delete_question_body).replace("{id}", "A1"),
                message(answer(AlertDialog.BUTTON_POSITIVE)));
        assertFile("B2;1.0;Stół;0");
        assertEquals("B2|Stół|1.0", rows());
    }

    @Test
    public void deletesTheCheckedItems() throws Exception {
        open("A1;1.0;;0", "B2;2.0;;1", "C3;3.0;;2", "D4;4.0;;3");
        ListView lv = listView();
        // A long press on row 0 starts multi-select, and a tap on row 2 then checks that row too.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertNotNull(actionMode(list));
        lv.performItemClick(null, 2, 2);
        clickContextual(list, R.id.action_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        // A1 and C3 are gone, and the rest are renumbered 0 and 1.
        assertFile("B2;2.0;;0", "D4;4.0;;1");
        assertNull(actionMode(list));
    }

    @Test
    public void theDeleteButtonWithNothingSelectedOpensAPickingInstanceThatReloadsTheList() throws Exception {
        open("A1;1.0;;0", "B2;2.0;;1");
        // With nothing selected, the button starts a picking instance in YES-DEL mode.
        click(list, "Usuń");
        ItemsListActivity picker = next(list, ItemsListActivity.class);
        assertEquals("YES-DEL", pending.intent.getStringExtra(ItemsListActivity.EXTRA_MULTISELECT_MODE));
        assertNotNull(actionMode(picker));
        click(picker, "Usuń");
        assertEquals(app.getString(R.string.items_delete_items_error_no_items_selected), ShadowToast.getTextOfLatestToast());
        ((ListView) picker.findViewById(R.id.ux_items_list_listView)).performItemClick(null, 1, 1);
        // Once row 1, B2, is checked, the button deletes after confirmation.
        click(picker, "Usuń");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFile("A1;1.0;;0");

        // Back finishes the picker, and its result makes the list read the file again.
        picker.onBackPressed();
        back(picker);
        assertEquals("A1||1.0", rows());
    }

    @Test
    public void selectAllChecksEveryItemRow() throws Exception {
        open("A1;1.0;;0", "B2;2.0;;1", "C3;3.0;;2");
        // Select-all checks all three rows and opens the contextual bar.
        shadowOf(list).clickMenuItem(R.id.action_check_all);
        assertEquals(3, listView().getCheckedItemCount());
        assertNotNull(actionMode(list));
    }

    @Test
    public void searchFiltersByIdAndTheSearchButtonPutsTheScannedCodeIn() throws Exception {
        open("AB-100;1.0;;0", "ab-200;1.0;;1", "CD-300;1.0;;2");
        // The SearchView is found by type in the view tree.
        SearchView search = (SearchView) find(list.getWindow().getDecorView(), SearchView.class::isInstance);
        search.setIconified(false);
        // Expanding the search shows the barcode button.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ux_items_search_barcode).getVisibility());
        // Matching ignores case: Ab- is found in AB-100 and in ab-200.
        search.setQuery("Ab-", false);
        waitForRows("AB-100||1.0 ab-200||1.0");

        list.findViewById(R.id.ux_items_search_barcode).performClick();
        // The scanned code fills the query, and 300 is found inside CD-300.
        scan(list, "300");
        assertEquals("300", search.getQuery().toString());
        waitForRows("CD-300||1.0");
    }

    private void waitForRows(String expected) throws InterruptedException {
        // Filtering finishes asynchronously, so the loop polls up to 500 times, 10 ms apart, about
        // five seconds, idling the looper each time.
        for (int i = 0; i < 500 && !expected.equals(rows()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, rows());
    }

    @Test
    public void sharesTheItemsFileWithTheSettingsEmail() throws Exception {
        new AppPrefs(app).settings.edit().putString("settings_email", "biuro@firma.pl").commit();
        open("A1;1.0;;0");
        int sdk = Build.VERSION.SDK_INT;
        // The finally block restores SDK_INT so the next test runs at its own level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);   // file:// may not leave the app from API 24
        try {
            click(list, "Wyślij");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Intent send = sharedIntent(shadowOf(list).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"biuro@firma.pl"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The stream is the file's content URI from IO.GetFileUri.
        assertEquals(new IO(app).GetFileUri(file), uri);

        // The export menu item also opens a chooser.
        shadowOf(list).clickMenuItem(R.id.action_export);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(list).getNextStartedActivity().getAction());
    }

    @Test
    public void theCameraPermissionIsAskedForAndTheReaderOpensOnGrant() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        setPref("settings_auto_turn_reader_on", true);
        open("A1;1.0;;0");
        // With the reader on, opening the list asks for CAMERA first.
        assertPermissionAsked(list, ItemsListActivity.MY_PERMISSIONS_REQUEST_CAMERA);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant resumes the reader.
        list.onRequestPermissionsResult(ItemsListActivity.MY_PERMISSIONS_REQUEST_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        scan(list, "B2");
        next(list, ItemFormAddNewActivity.class);

        // A denial for the search reader's request shows a dialog titled with the camera message.
        list.onRequestPermissionsResult(ItemsListActivity.MY_PERMISSIONS_REQUEST_CAMERA_SEARCH,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permissions_not_granted_CAMERA), shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void aMissingReadPermissionDefersTheLoadUntilGranted() throws Exception {
        Intent intent = tapFile("A1;1.0;;0");
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start(intent);
        // Without read permission nothing is loaded and the adapter stays null.
        assertNull(listView().getAdapter());
        assertPermissionAsked(list, ItemsListActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        list.onRequestPermissionsResult(ItemsListActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant loads the file.
        assertEquals("A1||1.0", rows());
    }

    @Test
    public void withoutTheWritePermissionAFormResultIsNotSaved() throws Exception {
        open("A1;1.0;;0");
        shadowOf(list).clickMenuItem(R.id.action_add);
        ItemFormAddNewActivity form = next(list, ItemFormAddNewActivity.class);
        setText(form, R.id.ux_item_form_id, "B2");
        click(form, "Zapisz");
        // Revoked after the form saved but before its result reaches the list, so the list shows a
        // toast and writes nothing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        back(form);
        assertEquals(app.getString(R.string.items_list_save_file_impossible_permissions_not_granted),
                ShadowToast.getTextOfLatestToast());
        assertFile("A1;1.0;;0");
    }

    @Test
    public void everyQuantityFieldTakesSevenDigitsAndFourDecimalsAndALoneDotAsZero() throws Exception {
        open("A1;2.0;Krzesło;0");
        shadowOf(list).clickMenuItem(R.id.action_add);
        Activity[] forms = {next(list, ItemFormAddNewActivity.class), null, null};
        rowMenu(0, R.id.ux_menu_items_list_popup_add_quantity);
        forms[1] = next(list, ItemFormAddQuantityActivity.class);
        listView().performItemClick(null, 0, 0);
        forms[2] = next(list, ItemFormEditActivity.class);
        for (Activity form : forms) {
            EditText quantity = form.findViewById(R.id.ux_item_form_quantity);
            quantity.setText("");
            // Typed one key at a time: the eighth integer digit, the fifth and sixth decimals and
            // the minus are each rejected, leaving 1234567.1234.
            type(quantity, "12345678.123456-");
            assertEquals(form.getClass().getSimpleName(), "1234567.1234", quantity.getText().toString());
            quantity.setText("");
            type(quantity, ".");   // a lone dot in an empty field
            // A leading dot is completed to 0.
            assertEquals(form.getClass().getSimpleName(), "0.", quantity.getText().toString());
        }
        // The edit form still holds 0., which is saved as 0.0.
        click(forms[2], "Zapisz");
        back(forms[2]);
        assertFile("A1;0.0;Krzesło;0");
    }

    @Test
    public void aFormClosesOnAnItemItCannotRead() throws Exception {
        open("A1;2.0;Krzesło;0");
        // The quantity here cannot be read.
        Intent bad = new Intent(app, ItemFormEditActivity.class).putExtra(ItemsListActivity.EXTRA_ITEM_STRING, "A1;dwa;;0");
        // The same intent is retargeted with setClass for each form, and each one finishes on
        // start.
        for (Class<? extends Activity> form : Arrays.asList(ItemFormAddNewActivity.class, ItemFormEditActivity.class, ItemFormAddQuantityActivity.class))
            assertTrue(Robolectric.buildActivity(form, bad.setClass(app, form)).setup().get().isFinishing());
        // An empty id closes the item forms, but the add form opens blank.
        bad.putExtra(ItemsListActivity.EXTRA_ITEM_STRING, "");
        assertTrue(Robolectric.buildActivity(ItemFormEditActivity.class, bad.setClass(app, ItemFormEditActivity.class)).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(ItemFormAddNewActivity.class, bad.setClass(app, ItemFormAddNewActivity.class)).setup().get().isFinishing());
    }
}
