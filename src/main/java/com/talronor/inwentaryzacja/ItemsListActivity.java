/*
 * Shows an inventory list of items read from a text file and lets the user add, edit, add quantity
 * to, delete, search and share those items, writing the whole list back to the file after each
 * change. onCreate copies the file path and create flag from the launching intent into static
 * fields, then LoadItemsWithPermissionCheck parses every line into an Item and binds the list to
 * the ListView through a freshly built ItemsListViewAdapter. New items come from a camera barcode
 * reader or a typed-code screen, chosen by preferences, and usually pass through an item form.
 * Every result returns in onActivityResult, which changes items, calls save_items and then reloads
 * the file through RefreshList. The static search_mode tells onActivityResult whether a returned
 * code is a search query or a new item, and multiSelectMode tracks the contextual action bar used
 * for bulk selection and deletion.
 */
package com.talronor.inwentaryzacja;

import android.Manifest;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnQueryTextListener so that text typed into the toolbar SearchView filters the list
 * adapter.
 */
public class ItemsListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    /**
     * callDeleteItemsList sends "YES-DEL" under this key when it opens a second instance of this
     * activity for bulk deletion.
     */
    public static final String EXTRA_MULTISELECT_MODE = "com.talronor.inwentaryzacja.EXTRA_MULTISELECT_MODE";
    /**
     * Carries an item's toString() form to edit, a bare scanned code to prefill the add form, or
     * an empty string for a blank add form.
     */
    public static final String EXTRA_ITEM_STRING = "com.talronor.inwentaryzacja.ITEM_STRING";
    /**
     * Carries the form mode string: "ADD", "ADDForm", "ADQ", "EDT", or "ADQN" for the quantity
     * form opened after a scan.
     */
    public static final String EXTRA_ITEM_EDIT_MODE = "com.talronor.inwentaryzacja.ITEM_EDIT_MODE";
    public static final String EXTRA_ITEMS_IDS = "com.talronor.inwentaryzacja.ITEMS_IDS";

    /**
     * Request codes for startActivityForResult. onActivityResult tests search_mode before it tests
     * any of these codes, so a pending search takes over the result whatever its request code is.
     */
    private static final int ITEM_FORM_REQUEST_CODE = 1;
    private static final int FIND_ITEM_REQUEST_CODE = 2;
    private static final int MULTISELECT_ITEMS_REQUEST_CODE = 4;
    private static final int ITEM_ENTER_CODE_REQUEST_CODE = 5;

    /**
     * onActivityResult recognises results from the reader started by Utils.RunBarcodeReader by
     * this value.
     */
    public static final int BARCODE_READER_REQUEST_CODE = Utils.BARCODE_READER_REQUEST_CODE;
    /**
     * Permission request codes form a separate number space from the activity request codes
     * because their results arrive in onRequestPermissionsResult. The _REFRESH and _SEARCH
     * variants carry the refresh or search flag across the asynchronous permission dialog.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_REFRESH = 2;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;
    public static final int MY_PERMISSIONS_REQUEST_CAMERA_SEARCH = 4;

    private FloatingActionButton buttonAdd;

    private FloatingActionButton buttonSearch;
    private TextView textViewSearch;

    /**
     * Replaced by a new list on every load, so the adapter is rebuilt at the same moment. Each
     * item's lp field is meant to equal its index here, and the form-result handling in
     * onActivityResult indexes this list by lp.
     */
    private ArrayList<Item> items;
    private ItemsListViewAdapter adapter;
    private ListView listView;
    private SearchView searchView;
    /**
     * Contextual action bar started when the first row gets checked; it is valid only while
     * multiSelectMode is true.
     */
    private ActionMode mActionMode;

    /**
     * Query waiting for the SearchView to exist. It is filled from the saved bundle or from a scan
     * result that arrives before onCreateOptionsMenu has run, and onCreateOptionsMenu applies it.
     */
    private String searchViewText;

    /**
     * Static, and assigned in onCreate only when both NEW_FILE and FILE_SPEC extras are present.
     * An instance launched without them, such as the bulk-delete instance from
     * callDeleteItemsList, keeps working on the file chosen by the earlier instance in the same
     * process.
     */
    private static boolean createFile;
    private static String fileSpec;

    /**
     * Application context kept statically. The SearchView close listener uses it to read AppPrefs.
     */
    public static Context contextCopy;

    /**
     * True while the contextual action bar is open. It is kept in step with the checked rows by
     * the click handlers, the select-all toggle, RefreshList and onDestroyActionMode.
     */
    private boolean multiSelectMode = false;

    /**
     * Static so the value survives while the reader or the code-entry screen is in front.
     * onActivityResult resets it to 0 once it has used the returned code as a query.
     */
    private static int search_mode = 0;   // 0 - no search, 1 - search by barcode reader, 2 - search by entered code

    /**
     * Public static text reset to empty on every onCreate.
     */
    public static String findText = "";

    /**
     * Steps run in this order: layout, intent extras into the statics, list configuration,
     * restored multi-select and query, listeners, title and buttons, then loading the file. If
     * loading reports failure the activity finishes. On first creation only, the reader may then
     * be launched straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items_list);

        Intent intent = getIntent();
        // Both extras must be present. createFile becomes true only when NEW_FILE is exactly
        // "CREATE", and its negation is passed later to load_text_file.
        if (intent.hasExtra(FilesListActivity.EXTRA_CREATE_OR_READ_FILE) && intent.hasExtra(FilesListActivity.EXTRA_FILE_SPEC)) {
            createFile = intent.getStringExtra(FilesListActivity.EXTRA_CREATE_OR_READ_FILE).equals("CREATE");
            fileSpec = intent.getStringExtra(FilesListActivity.EXTRA_FILE_SPEC);
        }

        listView = findViewById(R.id.ux_items_list_listView);

        // An empty footer 150 pixels high that cannot be selected leaves blank space below the
        // last row. It counts in listView.getCount(), which is why deleteItemsGo stops one
        // position early.
        TextView footerView = new TextView(this);
        footerView.setHeight(150);
        listView.addFooterView(footerView, null, false);

        // In multiple-choice mode the ListView toggles a row's checked state itself on every tap,
        // before onItemClick runs. The click handler below depends on that.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // When the activity is recreated while rows were selected, the action bar is restarted so
        // the flag and the UI agree; a picking instance (EXTRA_MULTISELECT_MODE) starts with it.
        if (savedInstanceState != null ? savedInstanceState.getBoolean("multiSelectMode", false) : intent.hasExtra(EXTRA_MULTISELECT_MODE)) {
            mActionMode = startActionMode(new ItemsListActivity.ActionBarCallBack());
            multiSelectMode = true;
        }

        searchViewText = "";     // clear SearchView
        // onSaveInstanceState always stores a string under "searchQuery", empty when there was no
        // query, so a restored bundle always has this key.
        if (savedInstanceState != null && savedInstanceState.getString("searchQuery").length() != 0)
            searchViewText = savedInstanceState.getString("searchQuery");

        // A long press toggles the row by hand and opens or closes multi-select. Example:
        // long-pressing row 3 with nothing checked checks it, the count becomes 1 and the action
        // bar starts. Long-pressing it again unchecks it, the count becomes 0 and the action bar
        // is finished.
        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

                        if (listView.isItemChecked(position))
                            listView.setItemChecked(position, false);
                        else
                            listView.setItemChecked(position, true);

                        if (CountSelected() > 0) {
                            if (!multiSelectMode) {

                                mActionMode = startActionMode(new ActionBarCallBack());

                                multiSelectMode = true;
                            }
                        } else {
                            mActionMode.finish();
                            multiSelectMode = false;
                        }

                        return true;
                    }
                }
        );

        listView.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int arg2, long arg3) {


                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                }
        );

        adapter = new ItemsListViewAdapter(this, R.layout.activity_items_list_rowgrid, items, listView);

        // A plain tap opens the editor, while a tap during multi-select toggles selection. The
        // ListView has already flipped the row's check before this runs.
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        // Outside multi-select the automatic check is undone, so an ordinary tap
                        // leaves the count unchanged and normally falls through to editItem.
                        if (listView.isItemChecked(position) && !multiSelectMode)
                            listView.setItemChecked(position, false);
                        if (listView.isItemChecked(position) && multiSelectMode)
                            listView.setItemChecked(position, true);
                        if (!listView.isItemChecked(position) && multiSelectMode)
                            listView.setItemChecked(position, false);

                        // Example: in multi-select with rows 1 and 4 checked, tapping row 4 leaves
                        // one checked row and the bar stays open. Tapping row 1 next leaves zero,
                        // so the bar is finished and no editor opens, because multiSelectMode was
                        // still true.
                        if (CountSelected() > 0) {
                            if (!multiSelectMode) {
                                mActionMode = startActionMode(new ActionBarCallBack());
                                multiSelectMode = true;
                            }
                        } else {
                            if (multiSelectMode)
                                mActionMode.finish();
                            else
                                editItem(position);
                            multiSelectMode = false;
                        }

                        adapter.notifyDataSetChanged();
                    }

                    public void onClick(View v) {
                    }
                }
        );

        Utils.SetActivityTitle(this, getString(R.string.items_list_title));

        Utils.HideActionBarBackButton(this);

        buttonAdd = findViewById(R.id.ux_items_add_item_button);
        buttonAdd.setVisibility(View.VISIBLE);
        // With auto_turn_reader_on, tapping the add button leads to the reader, either directly
        // through continuous read or through runItemFormWithPermission in "ADD" mode. The button
        // therefore shows the barcode icon. The getDrawable overload that takes a theme is used
        // only from Lollipop on.
        if ((new AppPrefs( getApplicationContext())).settings_auto_turn_reader_on)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                buttonAdd.setImageDrawable(getResources().getDrawable(R.drawable.ico_barcode, getApplicationContext().getTheme()));
            } else {
                buttonAdd.setImageDrawable(getResources().getDrawable(R.drawable.ico_barcode));
            }

        // The search-by-scan button and its label stay hidden until the SearchView expands.
        buttonSearch = findViewById(R.id.ux_items_search_barcode);
        buttonSearch.setVisibility(View.GONE);

        textViewSearch = findViewById(R.id.ux_item_search);
        textViewSearch.setVisibility(View.GONE);

        findText = "";

        contextCopy = getApplicationContext();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        PrepareContextMenu();

        // LoadItemsWithPermissionCheck returns false only when a line could not be parsed or, in
        // cumulative mode, an id repeats. While a permission request is pending it returns true
        // and loading continues in onRequestPermissionsResult.
        if (!LoadItemsWithPermissionCheck(false))
            finish();

        // activityLoaded is written only by onSaveInstanceState, so the automatic reader start
        // happens on a fresh launch and not after rotation or process restore.
        boolean activityLoaded = savedInstanceState != null ?  savedInstanceState.getBoolean("activityLoaded", false) : false;
        if (!activityLoaded)
            if ((new AppPrefs( getApplicationContext())).settings_auto_turn_reader_on) {
                // search is false here, so the scanned code is handled as a new item in
                // onActivityResult.
                runItemForm_editMode = "ADD";
                RunBarcodeReaderOrEnterCodeActivity(false);
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restored.

        outState.putBoolean("multiSelectMode", multiSelectMode);
        // The SearchView exists only after onCreateOptionsMenu, so before that an empty query is
        // saved.
        if (searchView == null || (searchView.getQuery().toString() == null || searchView.getQuery().toString().length() == 0))
            outState.putString("searchQuery", "");
        else
            outState.putString("searchQuery", searchView.getQuery().toString());
        outState.putBoolean("activityLoaded", true);

        super.onSaveInstanceState(outState);
    }

    /**
     * Every case follows one pattern. When the permission is granted, the postponed operation
     * resumes with the flag encoded in the request code. When it is denied and no rationale should
     * be shown, which the platform reports after the user chose not to be asked again, a dialog
     * points to settings. Otherwise a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // As in onCreate, a file that fails to parse closes the activity.
                    if (!LoadItemsWhenHavingPermission(false))
                        finish();

                } else {

                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_READ_EXTERNAL_STORAGE))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // do nothing
                                            }
                                        }).create().show();
                    } else
                        (new Utils()).ShowToast(getString(R.string.permissions_not_granted_READ_EXTERNAL_STORAGE), getApplicationContext());
                }
            }
            return;

            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_REFRESH: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The refresh variant keeps the current query and the multi-select state after
                    // loading.
                    if (!LoadItemsWhenHavingPermission(true))
                        finish();

                } else {

                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                    {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_READ_EXTERNAL_STORAGE))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // do nothing
                                            }
                                        }).create().show();
                    } else
                        (new Utils()).ShowToast(getString(R.string.permissions_not_granted_READ_EXTERNAL_STORAGE), getApplicationContext());
                }
            }
            return;

            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Camera granted for an add: the scanned code becomes a new item.
                    RunBarcodeReaderWhenHavingPermission(false);

                } else {

                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_CAMERA))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // do nothing
                                            }
                                        }).create().show();
                    } else
                        (new Utils()).ShowToast(getString(R.string.permissions_not_granted_CAMERA), getApplicationContext());
                }
            }
            return;

            case MY_PERMISSIONS_REQUEST_CAMERA_SEARCH: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Camera granted for a search: search_mode is set to 1 and the code becomes
                    // the query.
                    RunBarcodeReaderWhenHavingPermission(true);

                } else {

                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA))
                    {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_CAMERA))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // do nothing
                                            }
                                        }).create().show();
                    } else
                        (new Utils()).ShowToast(getString(R.string.permissions_not_granted_CAMERA), getApplicationContext());
                }
            }
            return;
        }
    }

    /**
     * Returns the load result when read permission is already held. Otherwise it starts the
     * permission request and returns true, so callers do not finish the activity while the dialog
     * is open. The request always uses MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
     */
    private boolean LoadItemsWithPermissionCheck(boolean refresh) {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            return LoadItemsWhenHavingPermission(refresh);

        } else {

            // Permission is not granted
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) ) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }

        return true;
    }

    /**
     * Reads fileSpec line by line into a new items list and stops at the first bad line. A line
     * with three or more fields gives id, quantity and description, and a line with two fields
     * gives an empty description. When every line parses, it checks for duplicates in cumulative
     * mode, then attaches a new adapter and restores the query or continues the file.
     */
    private boolean LoadItemsWhenHavingPermission(boolean refresh) {
        ArrayList<String> list_of_strings;

        IO io = new IO(getApplicationContext());
        list_of_strings = io.load_text_file(fileSpec, !createFile);
        boolean allItemsAreGood = true;
        items = new ArrayList<Item>();

        // A null result from load_text_file counts as success with an empty items list and returns
        // before any adapter is built.
        if (list_of_strings == null)
        {
            saveItemsBecauseOfSearch();     // create empty file
            return true;
        } else {
            Item item;

            for (int i=0; i<list_of_strings.size(); i++) {
                String a_line = list_of_strings.get(i);

                // String.split takes the separator resource as a regular expression and drops
                // trailing empty fields. Example: "ABC<sep>3<sep>" yields two fields, so it
                // becomes item ABC with quantity 3 and an empty description. A line without a
                // separator, or an empty line, yields one field and fails the whole load.
                String[] result = a_line.split(getString(R.string.items_fields_separator));
                if (result.length >= 3) {
                    try {
                        // items.size() is passed as the position, so lp equals the index the item
                        // will have once added. An item that reports a nonzero errNo shows its own
                        // message and stops the load.
                        item = new Item(result[0], Utils.str2dbl(result[1]), result[2], items.size(), getApplicationContext());
                        if (item.errNo == 0)
                            items.add(item);
                        else {
                            (new Utils()).ShowToast(item.errMsg, getApplicationContext());
                            allItemsAreGood = false;
                            break;
                        }
                    } catch (Exception e) {
                        allItemsAreGood = false;
                        break;
                    }
                } else if (result.length == 2) {
                    try {
                        item = new Item(result[0], Utils.str2dbl(result[1]), "", items.size(), getApplicationContext());
                        if (item.errNo == 0)
                            items.add(item);
                        else {
                            (new Utils()).ShowToast(item.errMsg, getApplicationContext());
                            allItemsAreGood = false;
                            break;
                        }
                    } catch (Exception e) {
                        allItemsAreGood = false;
                        break;
                    }
                }
                else {
                    allItemsAreGood = false;
                    break;
                }
            }
        }

        if (!allItemsAreGood) {

            // Any partial result is discarded, so a bad file shows no items at all rather than the
            // lines read before the error.
            items.clear();      // do not show any items on the list

            saveItemsBecauseOfSearch();     // because of empty list and empty file

            Utils commonUtils = new Utils();
            // The {1} placeholder in the message is replaced by the file path.
            commonUtils.ShowToast(
                    getString(R.string.files_download_file_error_content).replace("{1}", fileSpec),
                    getApplicationContext());

            return false;
        }

        saveItemsBecauseOfSearch();

        // In cumulative mode each id must occur only once because rescans add to the quantity.
        // Example: ids A, B, A make the second A hit contains(), so a toast appears and false is
        // returned before any adapter is built.
        if ((new AppPrefs(getApplicationContext())).settings_cumulative_mode) {
            ArrayList<String> alist = new ArrayList<String>();

            Item itemtmp;
            String iid;
            boolean dup = false;
            for (int i=0; i<items.size(); i++) {
                itemtmp = items.get(i);
                iid = itemtmp.id;
                if (!alist.contains(iid))
                    alist.add(iid);
                else {
                    dup = true;
                    break;
                }
            }

            if (dup) {
                Utils commonUtils = new Utils();
                commonUtils.ShowToast(
                    getString(R.string.files_download_file_error_dup),
                    getApplicationContext());

                return false;
            }
        }

        // Each load builds a new adapter over the new list, so earlier filtering is lost until the
        // query is applied again below.
        adapter = new ItemsListViewAdapter(this, R.layout.activity_items_list_rowgrid, items, listView);
        listView.setAdapter(adapter);

        if (refresh) {
            // Setting the query to empty and then back forces a real text change, so
            // onQueryTextChange runs and filters the new adapter. Setting the same text once would
            // not change anything. clearFocus keeps the keyboard down.
            if (searchView != null && searchView.getQuery().toString().length() != 0) {
                String searchQuery = searchView.getQuery().toString();
                searchView.setQuery("", false);
                searchView.setIconified(true);
                searchView.setQuery(searchQuery, false);
                searchView.setIconified(false);
                searchView.clearFocus();
            }

            // After a reload, a multi-select with no checked rows left is closed so the flag and
            // the action bar stay consistent.
            if (multiSelectMode && CountSelected() == 0) {
                mActionMode.finish();
                multiSelectMode = false;
            }
        }
        else {
            Intent intent = getIntent();
            String currentFileSpec = fileSpec;

            if ( ((intent.hasExtra(FilesListActivity.EXTRA_CONTINUE_FILE) && intent.hasExtra(FilesListActivity.EXTRA_FILE_SPEC)) ? intent.getStringExtra(FilesListActivity.EXTRA_CONTINUE_FILE).equals("CONTINUE") : false) &&
                    !fileSpec.equals(currentFileSpec)
               )
                addItem();
        }

        return true;
    }

    /**
     * The external-reader preference chooses the typed-code screen instead of the camera. The
     * search flag is carried into search_mode by whichever path runs.
     */
    private void RunBarcodeReaderOrEnterCodeActivity(boolean search) {
        AppPrefs prefs = new AppPrefs(getApplicationContext());
        boolean externalReader = prefs.settings_external_reader;

        if (!externalReader)
            RunBarcodeReaderWithPermissionCheck(search);
        else
            RunEnterCodeActivity(search);
    }

    /**
     * The request code records whether this was a search, so onRequestPermissionsResult can resume
     * in the right mode.
     */
    private void RunBarcodeReaderWithPermissionCheck(boolean search) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {

            RunBarcodeReaderWhenHavingPermission(search);

        } else {

            // Permission is not granted
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA) ) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        search ? MY_PERMISSIONS_REQUEST_CAMERA_SEARCH : MY_PERMISSIONS_REQUEST_CAMERA);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        search ? MY_PERMISSIONS_REQUEST_CAMERA_SEARCH : MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }
    }

    /**
     * search_mode must be set before the reader starts, because onActivityResult reads it to tell
     * a search from an add. Mode 0 means the code becomes an item.
     */
    private void RunBarcodeReaderWhenHavingPermission(boolean search) {

        search_mode = search ? 1 : 0;

        Utils.RunBarcodeReader(this);
    }

    /**
     * Mode 2 makes onActivityResult take the "EAN" extra of the next non-cancelled result as the
     * query.
     */
    private void RunEnterCodeActivity(boolean search) {

        search_mode = search ? 2 : 0;

        Intent itemEnterCodeIntent = new Intent(this, ItemEnterCodeActivity.class);

        startActivityForResult(itemEnterCodeIntent, ITEM_ENTER_CODE_REQUEST_CODE);
    }

    /**
     * Handler for the search button shown while the SearchView is open. The scanned or typed code
     * becomes the query.
     */
    public void ux_items_search_barcode_OnClick(View v) {

        RunBarcodeReaderOrEnterCodeActivity(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_items_list, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // searchView is first assigned here, after onCreate. Code that runs earlier, such as
        // onSaveInstanceState and onActivityResult, falls back to searchViewText when it is null.
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        buttonSearch = findViewById(R.id.ux_items_search_barcode);
        buttonAdd = findViewById(R.id.ux_items_add_item_button);

        // These IME flags stop the soft keyboard from taking the full screen with its own extract
        // editor, which would hide the list in landscape.
        searchView.setImeOptions(searchView.getImeOptions()
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // listener for handling event on clicking the expand icon
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonSearch.setVisibility(View.VISIBLE);   // make Search button visible
                textViewSearch.setVisibility(View.VISIBLE);   // make Search text visible
                buttonAdd.setVisibility(View.GONE);         // hide Add button
            }
        });
        // listener for handling event on clicking the close button of the search view
        searchView.setOnCloseListener(new android.support.v7.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                buttonSearch.setVisibility(View.GONE);      // hide Search button
                textViewSearch.setVisibility(View.GONE);      // hide Search text
                buttonAdd.setVisibility(View.VISIBLE);      // make Add button visible
                // The add button icon is set back to the barcode icon, as in onCreate, when
                // auto_turn_reader_on is set.
                if ((new AppPrefs( contextCopy)).settings_auto_turn_reader_on)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        buttonAdd.setImageDrawable(getResources().getDrawable(R.drawable.ico_barcode, getApplicationContext().getTheme()));
                    } else {
                        buttonAdd.setImageDrawable(getResources().getDrawable(R.drawable.ico_barcode));
                    }

                // Returning false lets SearchView run its default close, which clears the text and
                // collapses the view.
                return false;
            }
        });

        // A query restored from the bundle or from a scan made before the menu existed is applied
        // here, and the search controls are shown as if the user had opened the search.
        if (searchViewText != null && searchViewText.length() != 0) {
            searchView.setQuery(searchViewText, false);
            searchView.setIconified(false);
            searchView.clearFocus();


            buttonSearch.setVisibility(View.VISIBLE);   // make Search button visible
            textViewSearch.setVisibility(View.VISIBLE);   // make Search text visible
            buttonAdd.setVisibility(View.GONE);         // hide Add button
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Each keystroke hands the text to the adapter's Filter, which filters asynchronously.
        adapter.getFilter().filter(newText);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to SearchView's default handling.
        return false;
    }

    /**
     * Checks every adapter row and opens multi-select. When the checked count already equals
     * adapter.getCount(), the rows without the footer, it instead clears all checks and ends
     * multi-select.
     */
    private void ux_items_list_select_all_OnClick() {
        if (listView == null || adapter == null)
            return;

        int totalList = adapter.getCount();
        int quantity = CountSelected();
        if (quantity == totalList) {
            ux_items_list_unselect_all_OnClick();
            if (multiSelectMode)
                mActionMode.finish();
            multiSelectMode = false;
        } else {
            for (int i=0; i<adapter.getCount(); i++) {
                listView.setItemChecked(i, true);
            }

            if (!multiSelectMode)
                mActionMode = startActionMode(new ItemsListActivity.ActionBarCallBack());
            multiSelectMode = true;
        }
    }

    private void ux_items_list_unselect_all_OnClick() {
        if (listView == null || adapter == null)
            return;

        for (int i=0; i<adapter.getCount(); i++)
            listView.setItemChecked(i, false);
    }

    /**
     * Counts true entries of the ListView's checked positions over every position, footer
     * included. Returns 0 before the list or the adapter exists, so it can be called during early
     * setup.
     */
    public int CountSelected() {
        int sel = 0;
        if (listView == null || adapter == null)
            return sel;

        int totalList = listView.getCount();

        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

        for (int i = 0; i < totalList; i++) {
            if (checkedItems.get(i))
                sel++;
        }

        return sel;
    }

    /**
     * Rebuilds the whole file from items, one toString() line per item ended with CRLF. Example:
     * two items give "a\r\nb\r\n". The buffer starts at the current file size plus 100 so it
     * rarely grows. If building fails, a toast is shown and nothing is written, so the file keeps
     * its previous content.
     */
    private void save_items() {
        String all_lines_text;
        int capacity;

        try {
            IO io = new IO(getApplicationContext());
            capacity = (int) (io.get_file_size(fileSpec));
            capacity += 100;
            StringBuilder s = new StringBuilder(capacity);

            for (Item item : items) {
                s.append(item.toString() + "\r\n");
            }

            all_lines_text = s.toString();
        } catch (Exception e) {
            Utils commonUtils = new Utils();
            commonUtils.ShowToast(getApplicationContext().getString(R.string.io_err_delete_file).replace("{fSpec}", fileSpec).replace("{errMsg}", e.getMessage()), getApplicationContext());
            return;
        }

        (new IO(getApplicationContext())).save_text_file(all_lines_text, fileSpec, false);
    }

    @Override
    public void onBackPressed() {
        // Finishes without going through an action-mode or search-collapse step first.
        finish();
    }

    public void ux_items_add_item_button_OnClick( View v ) {
        addItem();
    }

    public void ux_items_export_button_OnClick( View v ) {
        exportFile();
    }

    /**
     * In multi-select the checked rows are deleted here. Otherwise a second instance of this
     * activity is opened for bulk deletion, and a RESULT_OK from it reloads this list.
     */
    public void ux_items_delete_items_button_OnClick( View v ) {
        if (multiSelectMode)
            deleteItems();
        else
            callDeleteItemsList();
    }

    /**
     * Adding needs write permission because every result is saved to the file. This only checks
     * and never requests; when permission is missing, a dialog points the user to settings.
     */
    private void addItem() {
        // Should we request write ability?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            addItemWithPermission();

        } else {

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE))
                    .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).create().show();

        }
    }

    /**
     * With continuous read the reader or typed-code screen opens straight away. Otherwise "ADD"
     * mode goes through runItemFormWithPermission, which can still choose the reader when
     * auto_turn_reader_on is set.
     */
    private void addItemWithPermission() {

        // Add Item
        if ((new AppPrefs( getApplicationContext())).settings_continuous_read)
            RunBarcodeReaderOrEnterCodeActivity(false);
        else
            runItemForm(null, "ADD");
    }

    private void editItem(int position) {

        // The position comes from the list click and is resolved through the adapter, not through
        // items, so it refers to the row as displayed.
        Item item = adapter.getItem(position);

        // EDIT Item
        runItemForm(item, "EDT");

    }

    /**
     * These fields hold the mode and item from runItemForm for runItemFormWithPermission. onCreate
     * also sets the mode directly before an automatic scan.
     */
    String runItemForm_editMode;
    Item runItemForm_item;

    /**
     * Stores the arguments and opens the form only when read permission is held. Otherwise it
     * shows the settings dialog and the fields keep their old values.
     */
    private void runItemForm(Item item, String editMode) {
        // Should we request read ability?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {

            runItemForm_editMode = editMode;
            runItemForm_item = item;

            runItemFormWithPermission();

        } else {

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE))
                    .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).create().show();

        }
    }

    /**
     * Resets every item's found flag first. "ADD" opens the reader when auto_turn_reader_on is set
     * and the add form otherwise. "ADDForm" always opens the add form, "ADQ" opens the
     * add-quantity form and "EDT" opens the edit form. The item goes as its toString() form or as
     * an empty string, and the result returns under ITEM_FORM_REQUEST_CODE.
     */
    private void runItemFormWithPermission() {
        ClearFoundItems();

        Intent itemFormIntent = null;

        if (runItemForm_editMode == "ADD") {
            if ((new AppPrefs( getApplicationContext())).settings_auto_turn_reader_on) {
                RunBarcodeReaderOrEnterCodeActivity(false);
                return;
            } else
                itemFormIntent = new Intent(this, ItemFormAddNewActivity.class);
        } else if (runItemForm_editMode == "ADDForm")       // add with form - not with reader
            itemFormIntent = new Intent(this, ItemFormAddNewActivity.class);
        else if (runItemForm_editMode == "ADQ")
            itemFormIntent = new Intent(this, ItemFormAddQuantityActivity.class);
        else if (runItemForm_editMode == "EDT")
            itemFormIntent = new Intent(this, ItemFormEditActivity.class);

        itemFormIntent.putExtra(EXTRA_ITEM_EDIT_MODE, runItemForm_editMode);
        if (runItemForm_item != null)
            itemFormIntent.putExtra(EXTRA_ITEM_STRING, runItemForm_item.toString());
        else
            itemFormIntent.putExtra(EXTRA_ITEM_STRING, "");

        startActivityForResult(itemFormIntent, ITEM_FORM_REQUEST_CODE);
    }

    /**
     * Collects the ids of items in list order.
     */
    private ArrayList<String> GetIdsArrayList() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i=0; i<items.size(); i++)
            list.add(items.get(i).id);

        return list;
    }

    /**
     * Asks for confirmation with the item's id in the message. On yes it removes that object from
     * items, saves and reloads, so the file and the list match again.
     */
    public void delItem(int position) {

        Item item = adapter.getItem(position);

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.item_delete_question_title))
            .setMessage(getString(R.string.item_delete_question_body).replace("{id}", item.id))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            items.remove(item);

                            save_items();

                            RefreshList();
                        }
                    })
            .setNegativeButton(getString(R.string.no),null)
            .show();

    }

    /**
     * Opens another instance of this activity for bulk deletion. It shares fileSpec and createFile
     * through the static fields.
     */
    private void callDeleteItemsList() {
        Intent itemsListIntent = new Intent(this, ItemsListActivity.class);
        itemsListIntent.putExtra(EXTRA_MULTISELECT_MODE, "YES-DEL");
        startActivityForResult(itemsListIntent, MULTISELECT_ITEMS_REQUEST_CODE);
    }

    private void deleteItems() {
        // With nothing checked, a toast is shown and no dialog opens.
        if (CountSelected() == 0) {
            Utils commonUtils = new Utils();
            commonUtils.ShowToast(
                    getString(R.string.items_delete_items_error_no_items_selected),
                    getApplicationContext());
            return;
        }

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.items_delete_items_question_title))
            .setMessage(getString(R.string.items_delete_items_title_question))
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {

                            deleteItemsGo();
                        }
                    })
            .setNegativeButton(getString(R.string.no),null)
            .show();

    }

    /**
     * Deletes the checked rows, saves and reloads. Positions are shifted by iDeleted because each
     * adapter.removeItem moves later rows up. Example: rows 1 and 3 checked; at i=1 adapter row 1
     * is removed and iDeleted becomes 1; at i=3 adapter row 2 holds the former row 3.
     */
    private void deleteItemsGo() {

        int iDeleted = 0;

        int totalList = listView.getCount();

        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();

        // When every position counts as checked, the whole list is emptied at once without walking
        // the adapter.
        if (CountSelected() == totalList)
            items.removeAll(items);
        else {
            for (int i = 0; i < totalList - 1; i++) {  // -1 ensures footer list is not removed.
                if (checkedItems.get(i)) {
                    Item itemAdp = adapter.getItem(i - iDeleted);
                    adapter.removeItem(itemAdp);
                    items.remove(itemAdp);
                    adapter.notifyDataSetChanged();
                    iDeleted++;
                }
            }
        }

        // Only the object list changes in memory. The save writes it out and the reload renumbers
        // lp from the file order.
        save_items();

        RefreshList();

        // When this instance was started by callDeleteItemsList, this result makes the caller
        // reload its list when this instance finishes.
        setResult(RESULT_OK);
    }

    /**
     * Shares the current file through ACTION_SEND. The stream comes from IO.GetFileUri, the
     * recipient is prefilled from the e-mail preference, and the chooser title comes from
     * resources. When the list or the adapter is missing, it shows an explanation dialog and
     * returns.
     */
    private void exportFile() {

        if (listView == null || adapter == null) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.items_list_export_impossible))
                    .setMessage(getString(R.string.items_list_not_loaded))
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).create().show();
            return;
        }

        File file = new File(fileSpec);
        IO io = new IO(getApplicationContext());
        Uri uri = io.GetFileUri(file);

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_EMAIL, new String[]{(new AppPrefs(getApplicationContext())).settings_email});
        share.setType("text/plain");

        // Installs an empty VM policy, which turns off every VM-level StrictMode check for the
        // whole process, including the check on file URIs passed to other apps.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

        // Every activity that can handle the share intent is granted read and write access to the
        // URI before the chooser opens.
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(share, getString(R.string.files_share_file)));
    }

    /**
     * Handles returned results in this priority: a pending search (search_mode 1 or 2), then form
     * results, reader results, bulk-delete results and typed-code results. Any change to items is
     * saved and then reloaded from the file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Item item;
        Utils commonUtils;
        String itemAction = "";
        String itemString = "";

        // Only an OK reader result supplies a query, but search_mode is reset whatever came back,
        // so the next scan counts as an add again.
        if (search_mode == 1) {

            if (requestCode == BARCODE_READER_REQUEST_CODE && resultCode == RESULT_OK) {
                String barcode = Utils.BarcodeReaderParseActivityResult(data);
                if (searchView == null) {
                    searchViewText = barcode;
                } else {
                    searchView.setQuery(barcode, false);
                    searchView.clearFocus();
                }
            }

            search_mode = 0;
        }
        else if (search_mode == 2) {

            // Any result that is not cancelled is taken to carry an "EAN" extra with the typed
            // code.
            if (resultCode != RESULT_CANCELED) {
                String barcode = data.getExtras().getString("EAN");
                if (searchView == null) {
                    searchViewText = barcode;
                } else {
                    searchView.setQuery(barcode, false);
                    searchView.clearFocus();
                }
            }

            search_mode = 0;
        }
        else if (requestCode == ITEM_FORM_REQUEST_CODE) {

            // A saved form result needs write permission. Without it a toast appears and the
            // change is dropped before items is touched.
            if (resultCode == RESULT_OK) {

                // Should we request write ability?
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    commonUtils = new Utils();
                    commonUtils.ShowToast(
                            (getString(R.string.items_list_save_file_impossible_permissions_not_granted)),
                            getApplicationContext());

                    return;
                }

                if (data.hasExtra("ITEM")) {
                    itemString = data.getExtras().getString("ITEM");
                    itemAction = data.getExtras().getString("ITEM_ACTION");

                    // ITEM_ACTION picks the operation: "ADDED", "DELETED", or anything else, which
                    // is treated as an edit of the item at index lp.
                    boolean isAddedOperation = itemAction.equals("ADDED");
                    boolean isDeletedOperation = itemAction.equals("DELETED");

                    item = new Item(itemString, getApplicationContext());

                    if (isAddedOperation) {

                        // In cumulative mode an existing id gets the returned quantity added to
                        // it. Example: A holds 2 and the form returns A with 3, so A becomes 5 and
                        // nothing is appended. Outside cumulative mode the loop still breaks on a
                        // match but itemFound stays false, so a second line with the same id is
                        // appended.
                        boolean itemFound = false;
                        for (int i = 0; i < items.size(); i++) {

                            if (items.get(i).id.equals(item.id)) {

                                if ((new AppPrefs(getApplicationContext())).settings_cumulative_mode) {
                                    items.get(i).quantity += item.quantity;
                                    itemFound = true;
                                }

                                break;
                            }

                        }

                        if (!itemFound) {

                            item.lp = items.size();
                            items.add(item);
                        }
                    } else if (isDeletedOperation) {
                        // Removal is by index lp, and the remaining items are renumbered so lp
                        // matches the index again.
                        if (item.lp >= 0) {
                            items.remove(item.lp);
                            for (int i = 0; i < items.size(); i++)
                                items.get(i).lp = i;
                        }
                    } else {
                        // The edit branch relies on lp being the item's index, which the load
                        // guarantees by creating items in file order.
                        Item editedItem = items.get(item.lp);
                        editedItem.id = item.id;
                        editedItem.quantity = item.quantity;
                        editedItem.description = item.description;
                    }

                    save_items();

                    RefreshList();

                    // The form can ask to continue scanning, which runs addItem again.
                    if (data.hasExtra("ITEM_ACTION_SCAN_NEXT"))
                        addItem();

                }
            }
        }
        else if (requestCode == BARCODE_READER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Should we request write ability?
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    commonUtils = new Utils();
                    commonUtils.ShowToast(
                            (getString(R.string.items_list_save_file_impossible_permissions_not_granted)),
                            getApplicationContext());

                    return;
                }

                // Continuous read adds without any form. A scanned code that already exists gets
                // +1 in cumulative mode. In every other case a new item with quantity 1 is
                // appended. Example: scanning X twice gives X with 2 in cumulative mode and two X
                // lines otherwise.
                if ((new AppPrefs(getApplicationContext())).settings_continuous_read) {
                    String barcode = Utils.BarcodeReaderParseActivityResult(data);

                    item = null;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).id.equals(barcode)) {
                            item = items.get(i);

                            break;
                        }
                    }
                    if (item != null && (new AppPrefs(getApplicationContext())).settings_cumulative_mode)
                        item.quantity += 1.0;
                    else {
                        // The new item gets lp 0 here. RefreshList reloads from the saved file,
                        // and the reload gives each item its real position.
                        Item newItem = new Item(barcode, 1.0, "", 0, getApplicationContext());
                        items.add(newItem);
                    }

                    save_items();

                    RefreshList();
                    // The reader is reopened straight away, so scanning continues until the user
                    // cancels it.
                    addItem();
                } else {
                    // Without continuous read, a known code in cumulative mode opens the
                    // add-quantity form in "ADQN" mode with the existing item. Any other code
                    // opens the add form prefilled with the code. Both return under
                    // ITEM_FORM_REQUEST_CODE.
                    String barcode = Utils.BarcodeReaderParseActivityResult(data);

                    boolean itemFound = false;
                    item = null;
                    if ((new AppPrefs(getApplicationContext())).settings_cumulative_mode)
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).id.equals(barcode)) {
                                item = items.get(i);
                                itemFound = true;

                                break;
                            }
                        }

                    Intent itemAddIntent = null;
                    if (!itemFound) {
                        itemAddIntent = new Intent(this, ItemFormAddNewActivity.class);
                        itemAddIntent.putExtra(EXTRA_ITEM_STRING, barcode);
                    } else {
                        itemAddIntent = new Intent(this, ItemFormAddQuantityActivity.class);
                        itemAddIntent.putExtra(EXTRA_ITEM_EDIT_MODE, "ADQN");
                        itemAddIntent.putExtra(EXTRA_ITEM_STRING, item.toString());
                    }

                    startActivityForResult(itemAddIntent, ITEM_FORM_REQUEST_CODE);
                }
            }
        }
        else if (requestCode == MULTISELECT_ITEMS_REQUEST_CODE) {
            // The bulk-delete instance has rewritten the file, so this list reloads it.
            if (resultCode == RESULT_OK) {
                RefreshList();
            }
        }
        else if (requestCode == ITEM_ENTER_CODE_REQUEST_CODE) {
            if (resultCode != RESULT_CANCELED) {
                String scannedCode = data.getExtras().getString("EAN");

                // Should we request write ability?
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    commonUtils = new Utils();
                    commonUtils.ShowToast(
                            (getString(R.string.items_list_save_file_impossible_permissions_not_granted)),
                            getApplicationContext());

                    return;
                }

                if ((new AppPrefs(getApplicationContext())).settings_continuous_read) {

                    item = null;
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).id.equals(scannedCode)) {
                            item = items.get(i);

                            break;
                        }
                    }
                    if (item != null && (new AppPrefs(getApplicationContext())).settings_cumulative_mode)
                        item.quantity += 1.0;
                    else {
                        Item newItem = new Item(scannedCode, 1.0, "", 0, getApplicationContext());
                        items.add(newItem);
                    }

                    save_items();

                    RefreshList();
                    addItem();
                } else {

                    boolean itemFound = false;
                    item = null;
                    if ((new AppPrefs(getApplicationContext())).settings_cumulative_mode)
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).id.equals(scannedCode)) {
                                item = items.get(i);
                                itemFound = true;

                                break;
                            }
                        }

                    Intent itemAddIntent = null;
                    if (!itemFound) {
                        itemAddIntent = new Intent(this, ItemFormAddNewActivity.class);
                        itemAddIntent.putExtra(EXTRA_ITEM_STRING, scannedCode);
                    } else {
                        itemAddIntent = new Intent(this, ItemFormAddQuantityActivity.class);
                        itemAddIntent.putExtra(EXTRA_ITEM_EDIT_MODE, "ADQN");
                        itemAddIntent.putExtra(EXTRA_ITEM_STRING, item.toString());
                    }

                    startActivityForResult(itemAddIntent, ITEM_FORM_REQUEST_CODE);
                }
            }
        }
    }

    /**
     * Sets every item's found flag to false. It returns early when items is still null.
     */
    private void ClearFoundItems() {
        if (items == null)
            return;

        for (int i=0; i<items.size(); i++)
            items.get(i).found = false;
    }

    /**
     * Reloads everything from the file in refresh mode, so the query and the multi-select state
     * are restored. Changes made in memory are lost unless save_items ran first.
     */
    private void RefreshList() {

        LoadItemsWithPermissionCheck(true);
    }

    private void PrepareContextMenu() {
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu,v,menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_items_list_popup, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is a list position and is resolved through the adapter by the methods
        // called below.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {

            case R.id.ux_menu_items_list_popup_edit_item:

                int context_item_id = info.position;

                // Edit Item
                editItemEditByAction(context_item_id, "EDT");
                return true;

            case R.id.ux_menu_items_list_popup_add_quantity:
                context_item_id = info.position;
                editItemEditByAction(context_item_id, "ADQ");

                return true;

            case R.id.ux_menu_items_list_popup_delete_item:
                context_item_id = info.position;
                delItem(context_item_id);

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The home arrow does what Back does here: closes the list.
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_add:

                // The toolbar add action uses "ADDForm" so it always opens the form, even when the
                // reader preferences would send the add button to the scanner.
                runItemForm(null, "ADDForm");
                return true;

            case R.id.action_check_all:
                ux_items_list_select_all_OnClick();
                return true;

            case R.id.action_export:
                exportFile();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void saveItemsBecauseOfSearch() {
        save_items();
    }

    /**
     * Resolves the adapter row at itemPos and opens the form in the given mode, "EDT" for editing
     * or "ADQ" for adding quantity.
     */
    public void editItemEditByAction(int itemPos, String editAction) {

            Item item;
            item = adapter.getItem(itemPos);

            runItemForm(item, editAction);
    }

    /**
     * Contextual action bar shown during multi-select. It offers delete and select-all over the
     * checked rows.
     */
    class ActionBarCallBack implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Handle item selection
            switch (item.getItemId()) {


            case R.id.action_delete:
                deleteItems();

                return true;

                case R.id.action_check_all:
                    ux_items_list_select_all_OnClick();

                    return true;

                default:
                    return false;

            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Inflates menu_items_list_selected, which holds the delete and check-all actions
            // handled above.
            inflater.inflate(R.menu.menu_items_list_selected, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

            // The bar can be closed by the back button or its close control, not only by code, so
            // checks are cleared here to keep rows and flag consistent.
            int count = listView.getCheckedItemCount();
            if (count > 0) {
                ux_items_list_unselect_all_OnClick();
            }

            multiSelectMode = false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    }
}
