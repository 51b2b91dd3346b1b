/*
 * Edits one inventory item passed in as a string extra: it parses the extra into an Item, fills
 * the id, quantity and description views, and limits what can be typed into the quantity field.
 * The up and down buttons step the quantity by whole units. Save builds a new Item from the fields
 * and returns its string form to the caller together with ITEM_ACTION "EDITED". The static itemID
 * and itemLp carry the item's identity from onCreate to save_item.
 */
package com.talronor.inwentaryzacja;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ItemFormEditActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity; onCreate sets it and save_item
     * reads it back.
     */
    private static String itemID = "";
    private static int itemLp = -1;
    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String item = intent.getStringExtra(ItemsListActivity.EXTRA_ITEM_STRING);
        Item im = new Item(item, getApplicationContext());
        // A non-zero errNo means the extra could not be turned into an Item; the activity closes
        // before any layout is set, and the return skips the rest of onCreate.
        if (im.errNo != 0) {
            new Utils().ShowToast(im.errMsg, getApplicationContext());
            finish();
            return;
        }
        itemID = im.id;
        itemLp = im.lp;

        setContentView(R.layout.activity_item_form_edit);

        Utils.SetActivityTitle(this, getString(R.string.item_title_edit));
        Utils.HideActionBarBackButton(this);

        TextView tv = findViewById(R.id.ux_item_form_id);
        tv.setText(im.id);

        tv = findViewById(R.id.ux_item_form_quantity);
        // The text is set before the filter below is installed, so the loaded value is not checked
        // against the 7/4 digit limits.
        tv.setText(Double.toString(im.quantity));
        et = findViewById(R.id.ux_item_form_quantity);

        // DigitsKeyListener(false, true) accepts unsigned decimals; the overriding filter adds the
        // limits of 7 digits before the point and 4 after.
        et.setFilters(new InputFilter[] { new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
            int beforeDecimal = 7, afterDecimal = 4;

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                // temp approximates the result by appending the typed text to the end, whatever
                // the cursor position; temp_before is the text as it is now.
                String temp = et.getText() + source.toString();
                String temp_before = et.getText().toString();

                // With an empty field only the lone-dot rule and the base listener apply.
                if (temp_before.isEmpty()) {
                    return source.toString().equals(".") ? "0." : super.filter(source, start, end, dest, dstart, dend);
                }

                // The edit replaces the whole current text, as after selectAll, so the result is
                // only the typed source.
                if (dstart == 0 && dest.toString().length() == dend){
                    temp = source.toString();
                }

                // A lone point is completed to "0.", so the field never starts with a bare point.
                if (temp.equals(".")) {
                    return "0.";
                }
                else if (temp.toString().indexOf(".") == -1) {
                    // no decimal point placed yet
                    if (temp.length() > beforeDecimal) {
                        // With no point, an eighth digit is refused; for example "1234567" plus
                        // "8" has length 8 > 7.
                        return "";
                    }
                }
                else {
                    int dotPos;
                    // Uses the point already in the field, or else the point being typed now.
                    if (temp_before.indexOf(".") == -1)
                        dotPos = temp.indexOf(".");
                    else
                        dotPos = temp_before.indexOf(".");

                    // A cursor at or before the point means the integer part is being edited.
                    // There, digits are allowed while it has fewer than 7, and a point is passed
                    // to the base listener.
                    if (et.getSelectionStart() <= dotPos)
                    {
                        int tmp_before_len = temp_before.substring(0, dotPos).length();

                        if (tmp_before_len < beforeDecimal)
                            return super.filter(source, start, end, dest, dstart, dend);
                        else if (source.toString().equalsIgnoreCase("."))
                            return super.filter(source, start, end, dest, dstart, dend);
                        else
                            return "";
                    }
                    else
                    {
                        // Digits after the point in the appended text; "1.2345" plus "6" gives
                        // "23456", length 5 > 4, so the key is refused.
                        int tmp_after_len = temp.substring(temp.indexOf(".") + 1).length();
                        if (tmp_after_len > afterDecimal) {
                            return "";
                        }
                    }
                }
                // Accepted input still goes through the base listener, which keeps only digits and
                // the decimal point.
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }
        });

        // Focusing and selecting the whole value lets the first keystroke replace it, which is the
        // whole-text case handled in the filter.
        et.requestFocus();
        et.selectAll();

        EditText te = findViewById(R.id.ux_item_form_description);
        te.setText(im.description);

        ActionBar actionBar = getSupportActionBar();
        //Enabling the Home button and the back button
        actionBar.setDisplayHomeAsUpEnabled(true);
        // setElevation exists only from API 21 on; zero removes the action bar shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            actionBar.setElevation(0);
        }

    }

    public void ux_item_form_up_button_OnClick(View v) {
        itemUpDown(1);
    }

    public void ux_item_form_down_button_OnClick(View v) {
        itemUpDown(-1);
    }

    /**
     * Treats an empty field as 0 and adds n. The result is kept only if it is not negative and is
     * rounded to 4 places; 0.5 with n = -1 would give -0.5, so the field stays unchanged, while
     * 2.5 with n = 1 becomes 3.5.
     */
    private void itemUpDown(int n){
        TextView tv = findViewById(R.id.ux_item_form_quantity);
        String tmp = tv.getText().toString();
        if (tmp.equals("")) {
            tmp = "0";
        }
        Double do_tmp = Double.parseDouble(tmp);

        if ((do_tmp + n) >= 0) {
            do_tmp = do_tmp + n;
            do_tmp = Utils.round(do_tmp, 4);

            tv.setText(do_tmp.toString());
        }

    }

    public void ux_item_form_save_button_OnClick(View v) {
        save_item();
    }

    /**
     * Returns false and keeps the form open when the built Item reports an error. Otherwise it
     * sets RESULT_OK with the new item's string and closes, returning true. An empty quantity is
     * saved as 0.0.
     */
    private boolean save_item(){
        EditText eq = findViewById(R.id.ux_item_form_quantity);
        Double quantity = 0.0;
        if (!eq.getText().toString().equals("")) {
            quantity = Utils.round(Double.parseDouble(eq.getText().toString()), 4);
        }

        EditText ede = findViewById(R.id.ux_item_form_description);
        String description = ede.getText().toString();

        // This first Item serves only to check errNo; a second one with the same arguments
        // supplies the returned string.
        Item im_error = new Item(itemID, quantity, description, itemLp, this.getApplicationContext());
        if (im_error.errNo !=0){
            new Utils().ShowToast(im_error.errMsg, getApplicationContext());
            return false;
        }

        Intent resultData = new Intent();
        String mv = (new Item(itemID, quantity, description, itemLp, this.getApplicationContext())).toString();
        resultData.putExtra("ITEM_ACTION", "EDITED");
        resultData.putExtra("ITEM", mv);
        setResult(Activity.RESULT_OK, resultData);
        finish();
        return true;
    }

    /**
     * No result is set, so the caller receives RESULT_CANCELED.
     */
    public void ux_item_form_cancel_button_OnClick(View v) {
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();   // the home arrow does what Back does here: closes the form
        return true;
    }
}
