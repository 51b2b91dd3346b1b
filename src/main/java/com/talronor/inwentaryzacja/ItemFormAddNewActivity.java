/*
 * Form for adding a new inventory item. It may arrive prefilled with a code, can take the code
 * from the camera barcode reader, and takes a quantity under a digit-limiting filter plus a
 * description. Camera use first passes a permission check whose answer arrives in
 * onRequestPermissionsResult, and the scanned code arrives in onActivityResult. Saving validates
 * the fields, returns the item as an Item text record marked ADDED with RESULT_OK, and closes the
 * form.
 */
package com.talronor.inwentaryzacja;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ItemFormAddNewActivity extends AppCompatActivity {

    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;
    // Request code of the barcode reader activity result, the one the reader started in Utils
    // uses; onActivityResult matches on it.
    public static final int BARCODE_READER_REQUEST_CODE = Utils.BARCODE_READER_REQUEST_CODE;
    /**
     * After onCreate this points at the quantity field; the quantity filter reads its text and
     * cursor through it.
     */
    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String item_str = intent.getStringExtra(ItemsListActivity.EXTRA_ITEM_STRING);

        Context context = getApplicationContext();
        Item item = new Item(item_str, context);
        // errNo 1 (empty code) is accepted so the form can open blank for a typed or scanned code;
        // item.id is then "" because the constructor stores the code before checking it. Any other
        // error shows its message and closes the form.
        if ((item.errNo != 0) && (item.errNo != 1)) {
            new Utils().ShowToast(item.errMsg, getApplicationContext());
            finish();
            return;
        }

        setContentView(R.layout.activity_item_form_add_new);

        Utils.SetActivityTitle(this,getString(R.string.item_title_add_new));

        Utils.HideActionBarBackButton(this);

        // et holds the code field only briefly and is reassigned to the quantity field below.
        et = findViewById(R.id.ux_item_form_id);
        et.setText(item.id);
        et.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the keyevent is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ux_item_form_save_button_OnClick(null);
                    return true;
                }
                return false;
            }
        });

        et = findViewById(R.id.ux_item_form_quantity);
        et.setText("1.0");
        et.setFilters(new InputFilter[]{filter});
        // With a code already known, focus jumps to the quantity with its text selected, so typing
        // replaces the default 1.0.
        if (! item.id.equals("")) {
            et.requestFocus();
            et.selectAll();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }

        AppPrefs appPrefs = new AppPrefs(ItemsListActivity.contextCopy);
        // With an external reader set in preferences the camera button is hidden; the reader
        // button handler checks the same setting.
        if (appPrefs.settings_external_reader) {

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRequestPermissionsResult
            (int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RunBarcodeReaderWhenHavingPermission();
                }
                else {
                    // When the system offers no rationale after a denial, further prompts are
                    // typically blocked, so a dialog points to the app settings; otherwise a toast
                    // reports the denial.
                    if (! shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.permissions_not_granted_CAMERA))
                                .setMessage(getString(R.string.permissions_not_granted_GoToSettings))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Accept
                                    }})
                                .create()
                                .show();
                    }
                    else {
                        new Utils().ShowToast(getString(R.string.permissions_not_granted_CAMERA), getApplicationContext());
                    }
                }
                return;
            }
        }
    }

    /**
     * Does nothing with an external reader set, so the camera permission is only asked for on the
     * camera path.
     */
    public void ux_item_form_reader_button_OnClick(View view) {
        AppPrefs appPrefs = new AppPrefs(ItemsListActivity.contextCopy);
        if (appPrefs.settings_external_reader) return;

        RunBarcodeReaderWithPermissionCheck();
    }

    /**
     * Both branches request the permission the same way; the answer comes back to
     * onRequestPermissionsResult under MY_PERMISSIONS_REQUEST_CAMERA, which starts the reader only
     * if granted.
     */
    private void RunBarcodeReaderWithPermissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            RunBarcodeReaderWhenHavingPermission();
        }
        else {   // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

                // MY_PERMISSIONS_REQUEST_CAMERA is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }
    }

    private void RunBarcodeReaderWhenHavingPermission() {
        Utils.RunBarcodeReader(this);
    }

    public void ux_item_form_up_button_OnClick(View view) {
        itemUpDown(1);
    }
    public void ux_item_form_down_button_OnClick(View view) {
        itemUpDown(-1);
    }
    /**
     * Steps quantity by ±1, rounded to 4 places, but never below 0, e.g. 0.5 down stays 0.5. Text
     * the filter let through that is not a number makes parseDouble throw.
     */
    private void itemUpDown(int i_amount) {
        TextView qv = findViewById(R.id.ux_item_form_quantity);
        String s = qv.getText().toString();
        Double v = Double.parseDouble(s.equals("") ? "0" : s);
        if ((v + i_amount) >= 0) {
            v = Utils.round(v + i_amount, 4);
            qv.setText(v.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only a cancelled scan is ignored; any other result is parsed into a code, written to the
        // code field, and focus moves to the quantity.
        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    break;
                default:
                    String ean = Utils.BarcodeReaderParseActivityResult(intent);
                    ((EditText) findViewById(R.id.ux_item_form_id)).setText(ean);
                    findViewById(R.id.ux_item_form_quantity).requestFocus();
                    break;
            }
        }
    }

    public void ux_item_form_scan_next_button_OnClick(View view) { save_item(true); }
    public void ux_item_form_save_button_OnClick(View view) { save_item(false); }

    /**
     * Returns false and keeps the form open on any failed check; on success it sets the result and
     * closes the form.
     */
    private boolean save_item(boolean scanNextItem) {
        String item_id = "";
        double item_quantity = 0;
        String item_description = "";

        //Get item identifier.
        EditText ID = findViewById(R.id.ux_item_form_id);
        item_id = ID.getText().toString();


        /* First check identifier for emptiness. */
        if (item_id.trim().equals("")) {
            // A code of only spaces counts as empty; the error shows on the field and is cleared
            // on the next attempt that passes.
            ID.setError(getString(R.string.login_user_id_required));
            return false;
        }
        else {
            ID.setError(null);
        }

        if (! ChkDup(item_id)) {
            return false;
        }

        //Get item quantity. If empty - 0.
        EditText quantity = findViewById(R.id.ux_item_form_quantity);
        if (quantity.getText().toString().equals("")) {
            item_quantity = 0;
        }
        else {
            // Text the filter let through, such as "12.", parses here; the value is then rounded
            // to 4 places, e.g. 1.23456 becomes 1.2346.
            item_quantity = Utils.round(Double.parseDouble(quantity.getText().toString()), 4);
        }

        //Get item description.
        EditText eDesc = findViewById(R.id.ux_item_form_description);
        item_description = eDesc.getText().toString();

        //Validate.
        Item item = new Item(item_id, item_quantity, item_description, 0, getApplicationContext());
        // Catches codes the blank check lets through: ones with a line separator or the field
        // separator.
        if (item.errNo != 0) {
            new Utils().ShowToast(item.errMsg, getApplicationContext());
            return false;
        }

        //Return.
        Intent intent = new Intent();
        // New items always get lp 0; the caller receives the text form that Item(String, Context)
        // parses back.
        String str = new Item(item_id, item_quantity, item_description, 0, getApplicationContext()).toString();
        intent.putExtra("ITEM_ACTION", "ADDED");
        intent.putExtra("ITEM", str);
        if (scanNextItem) {
            // Only the presence of this key matters; its value is empty.
            intent.putExtra("ITEM_ACTION_SCAN_NEXT", "");
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }

    public void ux_item_form_back_OnClick(View view) {
        finish();
    }

    /**
     * save_item stops when this returns false; it always returns true, so every code passes.
     */
    public boolean ChkDup(String i_item_id) {
        // Duplicates are allowed.
        return true;
    }

    /**
     * DigitsKeyListener(false, true) allows digits and a decimal point but no sign; on top of that
     * at most 7 digits before the point and 4 after. Returning "" drops the input, while handing
     * it to super keeps the base digit check.
     */
    InputFilter filter = new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
        int beforeDecimal = 7;
        int afterDecimal = 4;

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String temp = et.getText().toString();

            // While the field is empty only the lone-dot rule and the base listener apply.
            if (temp.isEmpty()) return source.toString().equals(".") ? "0." : super.filter(source, start, end, dest, dstart, dend);

            String temp2 = et.getText() + source.toString();
            // When the edit replaces the whole text, as when typing over a full selection, the
            // candidate is the new input alone rather than old text plus input.
            if (dstart == 0 && dest.toString().length() == dend) temp2 = source.toString();

            if (temp2.equals(".")) {
                return "0.";
            }

            // Appended candidate without a point: "1234567" plus "8" gives 8 digits, over
            // beforeDecimal, so the 8 is dropped.
            if (temp2.toString().indexOf(".") == -1) {
                // no decimal point placed yet
                if (temp2.length() > beforeDecimal) {
                    return "";
                }
            } else {
                // The candidate assumes appending, so the cursor decides which side of the point
                // the input lands on; an edit at or before the point is checked against the
                // current integer part.
                int cursorPosition = et.getSelectionStart();
                int indexOfDecimal = (temp.indexOf(".") == -1) ? temp2.indexOf(".") : temp.indexOf(".");
                if (cursorPosition <= indexOfDecimal){
                    if (temp.substring(0, indexOfDecimal).length() < beforeDecimal)
                        return super.filter(source, start, end, dest, dstart, dend);
                    else {
                        if(source.toString().equalsIgnoreCase(".")){
                            return super.filter(source, start, end, dest, dstart, dend);
                        }else
                            return "";
                    }

                } else{
                    // Fraction check: "12.3456" plus "7" leaves "34567", 5 digits, over
                    // afterDecimal, so the 7 is dropped.
                    temp = temp2.substring(temp2.indexOf(".")+1);
                    if (temp.length() > afterDecimal) {
                        return "";
                    }
                }
            }

            return super.filter(source, start, end, dest, dstart, dend);
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        finish();   // the home arrow does what Back does here: closes the form
        return true;
    }
}
