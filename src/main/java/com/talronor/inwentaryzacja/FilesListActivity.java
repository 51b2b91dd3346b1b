/*
 * Shows the files in the app data directory as a checkable list and drives everything done to
 * them: opening one in ItemsListActivity, creating one after NewFileSetMag returns, importing a
 * .txt file picked through the system, sharing and deleting. Selection lives in the ListView's
 * checked positions, and a contextual action bar (mActionMode) is kept in step with it through the
 * multiSelectMode flag, which also survives recreation via the saved bundle. Each action that
 * needs a storage permission checks it first and, when missing, asks for it;
 * onRequestPermissionsResult then resumes the same action, reading any pending parameters from the
 * startItemsListActivity_* fields. Export or delete with nothing selected starts a second instance
 * of this activity for picking files, and this one reloads the list when that instance returns
 * RESULT_OK.
 */
package com.talronor.inwentaryzacja;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Positions in invFiles, the adapter and the ListView always refer to the same file, so any change
 * to invFiles must be followed by RefreshList before positions are read from the list again.
 */
public class FilesListActivity extends AppCompatActivity {

    /**
     * Built in directory-listing order by load_file_names, which replaces the whole object; single
     * entries are removed by deleteOneFileGo.
     */
    private ArrayList<InvFile> invFiles;
    /**
     * Rebuilt by RefreshList whenever invFiles is replaced, since an adapter keeps the list object
     * it was created with.
     */
    private FilesListViewAdapter adapter;
    private ListView listView;

    /**
     * Used by onResume to skip the first resume after onCreate, when the list was just loaded;
     * both start at 0 in every new instance.
     */
    private int onCreateCnt = 0, onResumeCnt = 0;
    /**
     * Activity request codes; onActivityResult dispatches on them.
     */
    private final static int SELECT_MAG_REQUEST_CODE = 1;
    private final static int SETTINGS_REQUEST_CODE = 2;
    private final static int PICKFILE_REQUEST_CODE = 3;
    private final static int MULTISELECT_FILES_REQUEST_CODE = 4;
    /**
     * Extra keys for the intent sent to ItemsListActivity, filled in
     * startItemsListActivityWithPermission.
     */
    public final static String EXTRA_FILE_SPEC = "com.talronor.inwentaryzacja.FILE_SPEC";
    public static final String EXTRA_CALL_DATETIME = "com.talronor.inwentaryzacja.CALL_DATETIME";
    public static final String EXTRA_CREATE_OR_READ_FILE = "com.talronor.inwentaryzacja.NEW_FILE";
    public static final String EXTRA_CONTINUE_FILE = "com.talronor.inwentaryzacja.CONTINUE_FILE";
    /**
     * Carries "YES-EXP" or "YES-DEL" when this activity starts another instance of itself for
     * picking files.
     */
    public static final String EXTRA_MULTISELECT_MODE = "com.talronor.inwentaryzacja.EXTRA_MULTISELECT_MODE";


    /**
     * Permission request codes; they are matched only in onRequestPermissionsResult, so reusing
     * numbers already taken by the activity request codes causes no clash.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_StartItemsList = 1;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AddFile = 2;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DownloadFile = 3;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DeleteFiles = 4;

    /**
     * The contextual bar shown while files are selected; ending it calls
     * ActionBarCallBack.onDestroyActionMode, which clears checks and the flag.
     */
    private ActionMode mActionMode;
    /**
     * True while the contextual bar is shown; saved in onSaveInstanceState and read in onCreate.
     */
    private boolean multiSelectMode = false;
    /**
     * Arguments for startItemsListActivity, kept in fields because a permission request may come
     * between the call and the actual launch, and the permission callback brings no arguments of
     * its own.
     */
    String startItemsListActivity_fSpec;
    boolean startItemsListActivity_createFile;
    boolean startItemsListActivity_continue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Paired with onResumeCnt so the first onResume after this does not reload the list again.
        onCreateCnt++;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_files_list);

        // Must run before the adapter is built, because the adapter is handed the invFiles list.
        load_file_names(new IO(getApplicationContext()).GetAppDataDirSpec());

        listView = findViewById(R.id.ux_files_list_listView);
        adapter = new FilesListViewAdapter(FilesListActivity.this, R.layout.activity_files_list_row, invFiles, listView);
        listView.setAdapter(adapter);
        // Multiple-choice mode makes the ListView keep the checked state that CountSelected and
        // the delete and export loops read.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // After recreation the contextual bar is started again when selection mode was on; a
        // picking instance (EXTRA_MULTISELECT_MODE) starts with it.
        if (savedInstanceState != null ? savedInstanceState.getBoolean("multiSelectMode", false) : getIntent().hasExtra(EXTRA_MULTISELECT_MODE)) {
            mActionMode = FilesListActivity.this.startActionMode(new FilesListActivity.ActionBarCallBack());
            multiSelectMode = true;
        }

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press toggles the row's checked state.
                if (listView.isItemChecked(position))
                    listView.setItemChecked(position, false);
                else
                    listView.setItemChecked(position, true);
                // The first checked row starts the contextual bar; when the count drops to zero
                // the bar is ended.
                if (CountSelected() > 0) {
                    if (!multiSelectMode) {
                        mActionMode = FilesListActivity.this.startActionMode(new FilesListActivity.ActionBarCallBack());
                        multiSelectMode = true;
                    }
                }
                else {
                    // Ending the bar runs onDestroyActionMode, which also clears any remaining
                    // checks.
                    mActionMode.finish();
                    multiSelectMode = false;
                }
                return true;
            }
        });

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (listView.isItemChecked(position) && !multiSelectMode)
                    listView.setItemChecked(position, false);

                if (listView.isItemChecked(position) && multiSelectMode)
                    listView.setItemChecked(position, true);

                if (!listView.isItemChecked(position) && multiSelectMode)
                    listView.setItemChecked(position, false);

                if (CountSelected() > 0) {
                    if (!multiSelectMode) {
                        mActionMode = FilesListActivity.this.startActionMode(new FilesListActivity.ActionBarCallBack());
                        multiSelectMode = true;
                    }
                }
                else {
                    if (multiSelectMode)
                        mActionMode.finish();
                    else
                        openFile(position, false);
                    multiSelectMode = false;
                }

                // Redraws the rows so they show the current checked state.
                adapter.notifyDataSetChanged();
            }
        });

        // Shows the list or the empty-list text, depending on whether any files were found.
        xHideAbleControls();

        Utils.SetActivityTitle(this, getString(R.string.files_list_title));
        Utils.HideActionBarBackButton(this);

        FloatingActionButton ux_files_add_file_button = findViewById(R.id.ux_files_add_file_button);
        // Tints the add button with the app color resource.
        ux_files_add_file_button.setBackgroundTintList(getResources().getColorStateList(R.color.Pomaranczowy));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        // Only the flag is stored here; onCreate uses it to restart the contextual bar.
        savedInstanceState.putBoolean("multiSelectMode", multiSelectMode);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Counts true entries by position rather than using the array's size, because the array also
     * holds entries for rows that were checked and then unchecked. Example: check rows 0 and 2,
     * then uncheck 2; the array holds {0: true, 2: false}, size 2, and this returns 1.
     */
    public int CountSelected() {
        int currentPos = 0;
        int listSize = listView.getCount();
        int countSelected = 0;
        SparseBooleanArray sArray = listView.getCheckedItemPositions();

        while (currentPos < listSize) {
            if (sArray.get(currentPos))
                countSelected++;
            currentPos++;
        }
        return countSelected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_files_list, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routes the three options-menu items; anything else goes to the default handling.
        switch (item.getItemId()) {
            case R.id.action_settings:
                callSettings();
                return true;

            case R.id.action_import:
                downloadFile();
                return true;

            case R.id.action_check_all:
                ux_files_list_select_all_OnClick();
                return true;

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Works as a toggle. With 3 files and all 3 checked, it clears every check and ends the bar;
     * with 2 of 3 checked, it checks all three and starts the bar if it is not already showing.
     */
    private void ux_files_list_select_all_OnClick() {
        int listSize = listView.getCount();
        int currentPos;
        if (CountSelected() == listSize) {
            ux_files_list_unselect_all_OnClick();
            if (multiSelectMode)
                mActionMode.finish();
            multiSelectMode = false;
        }
        else {
            for (currentPos = 0; currentPos < listView.getAdapter().getCount(); currentPos++)
                listView.setItemChecked(currentPos, true);
            if (!multiSelectMode)
                mActionMode = FilesListActivity.this.startActionMode(new FilesListActivity.ActionBarCallBack());
            multiSelectMode = true;
        }
    }

    /**
     * Clears checks only; the flag and the bar are left to the caller.
     */
    private void ux_files_list_unselect_all_OnClick() {
        for (int currentPos = 0; currentPos < listView.getAdapter().getCount(); currentPos++)
            listView.setItemChecked(currentPos, false);
    }

    /**
     * With zero files the list is hidden and the empty-list text is shown, and the other way round
     * otherwise.
     */
    private void xHideAbleControls() {
        listView.setVisibility((invFiles.size() == 0 ? View.GONE : View.VISIBLE));
        TextView files_list_empty_textView = findViewById(R.id.ux_files_list_empty_textView);
        files_list_empty_textView.setVisibility((invFiles.size() == 0 ? View.VISIBLE : View.GONE));
    }

    /**
     * listFiles returns null when the directory is missing or cannot be read, which leaves an
     * empty list. Every entry, directories included, is wrapped in an InvFile in the order
     * listFiles returns.
     */
    private void load_file_names(String path) {
        invFiles = new ArrayList<>();

        File fileDirSpec = new File(path);
        File[] _files = fileDirSpec.listFiles();

        if (_files != null) {
            for (int i = 0; i < _files.length; i++) {
                File f = _files[i];
                invFiles.add(new InvFile(f));
            }
        }
    }

    @Override
    public void onResume(){

        super.onResume();

        onResumeCnt++;

        // On the first resume after onCreate both counters are 1, so the reload is skipped. On
        // later resumes they differ (for example 2 against 1), so the list is reloaded and the
        // counters are matched again; from then on every resume reloads.
        if (onResumeCnt == onCreateCnt) {
            return;
        }

        RefreshList(true);

        onCreateCnt = onResumeCnt;
    }

    /**
     * The public method taking a View has the signature a layout onClick handler needs.
     */
    public void ux_files_add_file_button_OnClick(android.view.View v) {
        addFile();
    }

    public void ux_files_import_button_OnClick(android.view.View v) {
        downloadFile();
    }

    /**
     * With rows selected, those files are shared directly; otherwise a picking instance of this
     * activity is opened for export.
     */
    public void ux_files_export_button_OnClick(android.view.View v) {

        if (multiSelectMode)
            exportFiles();
        else
            callExportFilesList();
    }

    public void ux_files_delete_files_button_OnClick(android.view.View v) {
        deleteFileOrFiles();
    }

    /**
     * WRITE_EXTERNAL_STORAGE is required first; if it is not held, the request result comes back
     * as MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DeleteFiles and the delete is resumed from
     * there.
     */
    private void deleteFileOrFiles() {

        int check1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check1 == PackageManager.PERMISSION_GRANTED)
            DeleteFileOrFilesWithPermission();
        else {
            // Both branches send the same request; no rationale is shown at this point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DeleteFiles);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DeleteFiles);
        }
    }

    /**
     * Deletes the checked files in selection mode; otherwise opens a picking instance for
     * deletion.
     */
    private void DeleteFileOrFilesWithPermission() {
        if (multiSelectMode)
            deleteFiles();
        else
            callDeleteFilesList();
    }

    /**
     * Same permission pattern as deleteFileOrFiles, resumed under the AddFile request code.
     */
    private void addFile() {
        int check1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check1 == PackageManager.PERMISSION_GRANTED)
            addFileWithPermission();
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AddFile);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AddFile);
        }
    }

    /**
     * A RESULT_OK from NewFileSetMag leads onActivityResult to create a new file and open it.
     */
    private void addFileWithPermission() {
        Intent i = new Intent(this, NewFileSetMag.class);
        startActivityForResult(i, SELECT_MAG_REQUEST_CODE);
    }

    /**
     * Stores the launch arguments for a file that already exists, then goes through the permission
     * check.
     */
    private void openFile(int itemPosition, boolean _continue) {
        startItemsListActivity_fSpec = getFileSpec(itemPosition);
        startItemsListActivity_createFile = false;
        startItemsListActivity_continue = _continue;
        startItemsListActivity();
    }

    /**
     * Needs READ_EXTERNAL_STORAGE; once it is granted, onRequestPermissionsResult calls the
     * WithPermission method, which reads the same fields.
     */
    private void startItemsListActivity() {

        int check1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (check1 == PackageManager.PERMISSION_GRANTED)
            startItemsListActivityWithPermission();
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_StartItemsList);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_StartItemsList);
        }
    }

    private void startItemsListActivityWithPermission() {

        Intent i = new Intent(this, ItemsListActivity.class);

        // Tells ItemsListActivity whether to create or read the file; the continue flag is sent as
        // "CONTINUE" or as an empty string, and the launch time as text from Utils.NowStr.
        i.putExtra(EXTRA_CREATE_OR_READ_FILE, (startItemsListActivity_createFile ? "CREATE" : "READ"));
        i.putExtra(EXTRA_FILE_SPEC, startItemsListActivity_fSpec);
        Utils ut = new Utils();
        i.putExtra(EXTRA_CALL_DATETIME, ut.NowStr());
        i.putExtra(EXTRA_CONTINUE_FILE, (startItemsListActivity_continue ? "CONTINUE" : ""));
        startActivity(i);
    }

    /**
     * Only the first result is checked, since each request asks for one permission; an empty
     * results array counts as a denial. After a denial, a false rationale flag means the system
     * will not ask again, so a dialog points to the settings; otherwise a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Used for the denial toasts in every branch below.
        Utils ut = new Utils();
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE_StartItemsList: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startItemsListActivityWithPermission();
                }
                else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_READ_EXTERNAL_STORAGE))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    // The OK button only closes the dialog.
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                    }
                    else
                        ut.ShowToast(getString(R.string.permissions_not_granted_READ_EXTERNAL_STORAGE),getApplicationContext());
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AddFile: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addFileWithPermission();
                }
                else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                    }
                    else
                        ut.ShowToast(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE),getApplicationContext());
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DownloadFile: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFileWithPermission();
                }
                else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                    }
                    else
                        ut.ShowToast(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE),getApplicationContext());
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DeleteFiles: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DeleteFileOrFilesWithPermission();
                }
                else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create()
                                .show();
                    }
                    else
                        ut.ShowToast(getString(R.string.permissions_not_granted_WRITE_EXTERNAL_STORAGE),getApplicationContext());
                }
            }
        }
    }

    /**
     * Asks for confirmation with the file name put in place of {id}, then deletes that single
     * position.
     */
    private void deleteOneFile(final int itemPosition) {

        InvFile fs = invFiles.get(itemPosition);
        final String fileName = fs.file.getName();

        // A file with no name is left alone without asking.
        if (fileName == null || fileName.isEmpty())
            return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.files_delete_file_question_title))
                .setMessage(getString(R.string.files_delete_file_title_question).replace("{id}", fileName))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteOneFileGo(itemPosition, false);
                    }})
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Shows a toast and stops when nothing is checked; otherwise the delete runs only after the
     * user confirms.
     */
    private void deleteFiles() {
        if (CountSelected() == 0) {
            Utils ut = new Utils();
            ut.ShowToast(getString(R.string.files_delete_files_error_no_files_selected), getApplicationContext());
            return;
        }

        new AlertDialog.Builder(FilesListActivity.this)
                .setTitle(getString(R.string.files_delete_files_question_title))
                .setMessage(getString(R.string.files_delete_files_title_question))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteFilesGo();
                    }})
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * The size and checked positions are read before any removal, and the list view is not updated
     * until RefreshList at the end. Example: with 5 files and rows 1 and 3 checked, row 1 is
     * removed from index 1; original row 3 has moved to index 2, and 3 - 1 = 2 removes it.
     */
    private void deleteFilesGo() {
        int currentPos = 0;
        int listSize = listView.getCount();
        SparseBooleanArray sArray = listView.getCheckedItemPositions();
        int deleted = 0;
        while (currentPos < listSize) {
            if (sArray.get(currentPos)) {
                // earlier removals shift later positions in invFiles
                deleteOneFileGo(currentPos - deleted, true);
                deleted++;
            }
            currentPos++;
        }

        // Passes false so the adapter is rebuilt on the already-shrunk invFiles without reading
        // the directory again.
        RefreshList(false);

        Intent resultIntent = new Intent();
        // When this instance was started by callDeleteFilesList, this result makes the caller
        // reload its list when this instance finishes.
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * The path must be computed before the entry is removed, because getFileSpec reads invFiles at
     * that position. The second argument to delete_file is true for a single delete and false
     * inside a batch.
     */
    private void deleteOneFileGo(int itemPosition, boolean deletingMany) {
        new IO(getApplicationContext()).delete_file(getFileSpec(itemPosition), !deletingMany);
        invFiles.remove(itemPosition);
    }

    /**
     * Copies the picked content into localFile and reloads the list; with _continue it also opens
     * the copy in ItemsListActivity. A failure to open the stream is shown here, and errors
     * during the copy are handled in copyInputStreamToFile.
     */
    private void copyFile(Uri uri, File localFile, boolean _continue) {

        try {
            InputStream is = getContentResolver().openInputStream(uri);
            copyInputStreamToFile(is, localFile);
            RefreshList(true);
            if (_continue) {
                String fName = localFile.getName();

                startItemsListActivity_fSpec = new IO(getApplicationContext()).GetFileSpecByFileName(fName);
                startItemsListActivity_createFile = false;
                startItemsListActivity_continue = false;
                startItemsListActivity();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            new Utils().ShowToast(getString(R.string.io_err_copy_file).replace("{fSpec}", uri.toString()).replace("{errMsg}", String.valueOf(e.getMessage())), getApplicationContext());
        }
    }

    /**
     * Same permission pattern, resumed under the DownloadFile request code.
     */
    private void downloadFile() {
        int check1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check1 == PackageManager.PERMISSION_GRANTED)
            downloadFileWithPermission();
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DownloadFile);
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_DownloadFile);
        }
    }

    /**
     * Lets the user pick a plain-text document; the picked URI arrives in onActivityResult under
     * PICKFILE_REQUEST_CODE.
     */
    private void downloadFileWithPermission() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        startActivityForResult(intent, PICKFILE_REQUEST_CODE);
    }

    /**
     * Shares one file, skipping entries with no name.
     */
    private void sendOneFile(final int itemPosition) {
        InvFile fs = invFiles.get(itemPosition);
        String fileName = fs.file.getName();
        if (fileName == null || fileName.isEmpty())
            return;
        exportOneFileGo(itemPosition);
    }

    /**
     * Shows a toast and stops when nothing is checked.
     */
    private void exportFiles() {
        if (CountSelected() == 0) {
            Utils ut = new Utils();
            ut.ShowToast(getString(R.string.files_send_files_error_no_files_selected), getApplicationContext());
            return;
        }

        exportFilesGo();
    }

    /**
     * Branches on the number of checked rows (CountSelected): with one, the first checked
     * position is shared on its own; with more, a URI is gathered for every checked
     * position and all are shared together. currentPos is still 0 when the second loop starts,
     * because the first loop runs only in the one-row case.
     */
    private void exportFilesGo() {
        int currentPos = 0;
        int listSize = listView.getCount();
        SparseBooleanArray sArray = listView.getCheckedItemPositions();
        int countSelected = CountSelected();

        if (countSelected == 1) {
            while (currentPos < listSize) {
                if (sArray.get(currentPos)) {
                    exportOneFileGo(currentPos);
                    break;
                }
                currentPos++;
            }
        }

        if (countSelected > 1) {
            IO io = new IO(getApplicationContext());
            ArrayList<Uri> uris = new ArrayList<Uri>();

            while (currentPos < listSize) {
                if (sArray.get(currentPos)) {
                    String fsp = getFileSpec(currentPos);
                    Uri fUri = io.GetFileUri(new File(fsp));
                    uris.add(fUri);
                }
                currentPos++;
            }

            exportMultipleFilesGo(uris);
        }

        Intent resultIntent = new Intent();
        // Lets a caller that started this instance for export reload its list once this instance
        // finishes.
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Builds an ACTION_SEND share with the file's URI from IO.GetFileUri and the address from the
     * app settings as the recipient, then shows a chooser.
     */
    private void exportOneFileGo(int itemPosition) {

        String fsp = getFileSpec(itemPosition);
        File file = new File(fsp);
        IO io = new IO(getApplicationContext());
        Uri fUri = io.GetFileUri(file);

        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        AppPrefs prefs = new AppPrefs(getApplicationContext());
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{ prefs.settings_email });
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_STREAM, fUri);

        // Replaces the process VM policy with one built by an empty builder, so it has no VM
        // checks set.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Grants read and write access to the URI to every app that can handle the intent, so
        // whichever app the user picks in the chooser can open the file.
        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            this.grantUriPermission(packageName, fUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(email, getString(R.string.files_share_file)));
    }

    /**
     * Same as exportOneFileGo, but uses ACTION_SEND_MULTIPLE with a list of URIs and grants every
     * URI to every matching app.
     */
    private void exportMultipleFilesGo(ArrayList<Uri> uris) {
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND_MULTIPLE);

        email.setType("text/plain");
        AppPrefs prefs = new AppPrefs(getApplicationContext());
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{prefs.settings_email });
        email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        PackageManager pm = getPackageManager();
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(email, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for (int i = 0; i < uris.size(); i++)
                this.grantUriPermission(packageName, uris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(email, getString(R.string.files_share_file)));
    }

    /**
     * Drives the contextual bar shown during selection; its destroy callback is what keeps
     * multiSelectMode false once the bar is gone, whether it is ended by code or closed by the
     * user.
     */
    class ActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_files_list_selected, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the system the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {

                case R.id.action_export:
                    exportFiles();
                    return true;

                case R.id.action_delete:
                    deleteFileOrFiles();
                    return true;

                case R.id.action_check_all:
                    ux_files_list_select_all_OnClick();
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears any remaining checks so the list and the flag agree once the bar is gone.
            if (listView.getCheckedItemCount() > 0)
                ux_files_list_unselect_all_OnClick();
            multiSelectMode = false;
        }
    }

    /**
     * Starts a second instance of this activity in picking mode; its RESULT_OK is handled under
     * MULTISELECT_FILES_REQUEST_CODE.
     */
    private void callExportFilesList() {

        Intent i = new Intent(this, FilesListActivity.class);
        i.putExtra(EXTRA_MULTISELECT_MODE, "YES-EXP");
        startActivityForResult(i, MULTISELECT_FILES_REQUEST_CODE);
    }

    private void callDeleteFilesList() {

        Intent i = new Intent(this, FilesListActivity.class);
        i.putExtra(EXTRA_MULTISELECT_MODE, "YES-DEL");
        startActivityForResult(i, MULTISELECT_FILES_REQUEST_CODE);
    }

    private void callSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, SETTINGS_REQUEST_CODE);
    }

    /**
     * With load_list true the directory is read again, and when it turns out empty the method
     * stops after hiding the list. Otherwise a new adapter is bound, because load_file_names
     * replaces invFiles with a new object the old adapter does not see. Finally, if selection mode
     * is on and nothing is checked anymore, the bar is ended.
     */
    private void RefreshList(boolean load_list) {

        if (load_list) {
            load_file_names(new IO(getApplicationContext()).GetAppDataDirSpec());
            xHideAbleControls();
            if (invFiles.size() == 0)
                return;
        }

        adapter = new FilesListViewAdapter(FilesListActivity.this, R.layout.activity_files_list_row, invFiles, listView);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        xHideAbleControls();

        if (multiSelectMode) {
            if (CountSelected() == 0) {
                mActionMode.finish();
                multiSelectMode = false;
            }
        }
    }

    /**
     * Turns a list position into a full path by passing the entry's file name to
     * IO.GetFileSpecByFileName.
     */
    private String getFileSpec(int itemPosition) {
        IO io = new IO(getApplicationContext());
        return io.GetFileSpecByFileName(invFiles.get(itemPosition).file.getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SELECT_MAG_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A new file gets a fresh path from IO and is opened with both create and
                    // continue set.
                    startItemsListActivity_fSpec = new IO(getApplicationContext()).ComputeNewFileSpec();
                    startItemsListActivity_createFile = true;
                    startItemsListActivity_continue = true;
                    startItemsListActivity();
                }
                break;

            case SETTINGS_REQUEST_CODE:
                break;

            case PICKFILE_REQUEST_CODE:

                if (resultCode == RESULT_OK) {

                    // A missing result intent ends handling without any message.
                    if (data == null)
                        return;

                    final Uri uri = data.getData();
                    String uriString = uri.toString();
                    File myFile = new File(uriString);
                    String fileName = null;

                    // For content URIs the display name comes from the provider; wrapping it in
                    // File and taking getName keeps only the last path segment.
                    if (uriString.startsWith("content://")) {
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        }
                        finally {
                            if (cursor != null)
                                cursor.close();
                        }
                        if (fileName != null)
                            fileName = new File(fileName).getName();
                    }
                    else if (uriString.startsWith("file://")) {
                        fileName = myFile.getName();
                    }
                    // With no display name, or another scheme, the URI's last segment names it.
                    if (fileName == null)
                        fileName = myFile.getName();

                    IO io = new IO(getApplicationContext());
                    // The extension check ignores case, so "data.TXT" is accepted; any other
                    // extension shows a toast naming the file and stops the import.
                    String fExt = io.get_file_extension(fileName).toLowerCase();
                    if (!fExt.equals("txt")) {
                        Utils ut = new Utils();
                        ut.ShowToast(getString(R.string.files_download_file_error_extension).replace("{1}", fileName), getApplicationContext());
                        return;
                    }

                    // The copy keeps the picked file's name inside the app data directory; if a
                    // file with that name already exists, it is overwritten only after the user
                    // confirms.
                    final File destFile = new File(io.GetFileSpecByFileName(fileName));

                    if (destFile.exists()) {

                        final String fn = fileName;
                        new AlertDialog.Builder(FilesListActivity.this)
                                .setTitle(getString(R.string.files_overwrite_file_title))
                                .setMessage(getString(R.string.files_overwrite_file_question).replace("{id}", fn))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        copyFile(uri, destFile, false);
                                    }})
                                .setNegativeButton(getString(R.string.no), null)
                                .show();
                    }
                    else
                        copyFile(uri, destFile, false);
                }
                break;

            case MULTISELECT_FILES_REQUEST_CODE:
                // A picking instance that deleted or shared files reports RESULT_OK, so the
                // directory is read again.
                if (resultCode == RESULT_OK)
                    RefreshList(true);
                break;
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. Errors are not thrown:
     * a failed copy is shown and its partial file deleted, and the caller reloads the list.
     */
    private void copyInputStreamToFile( InputStream in, File file ) {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            file.delete();
            new Utils().ShowToast(getString(R.string.io_err_copy_file).replace("{fSpec}", file.getName()).replace("{errMsg}", String.valueOf(e.getMessage())), getApplicationContext());
        }
        finally {
            // Ensure that both streams are closed even if there's an exception.
            try {
                if ( out != null ) {
                    out.close();
                }

                in.close();
            }
            catch ( IOException e ) {
                e.printStackTrace();
            }
        }
    }

}
