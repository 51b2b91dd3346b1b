/*
 * Form for adding to the quantity of an item already listed: it shows the code and the stored
 * quantity, takes an amount to add, and returns the item with the summed quantity, its description
 * and its original lp, marked EDITED. The edit mode extra shapes the buttons: in "ADQ" mode OK
 * saves and the finish button cancels; otherwise both save, and only OK in "ADQN" mode asks the
 * caller to scan the next item.
 */
package com.talronor.inwentaryzacja;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ItemFormAddQuantityActivity extends AppCompatActivity {

    /**
     * Static, so both start values are shared by every instance and hold what the most recently
     * created form read; save_item adds to itemStartQuantity and keeps itemStartLp.
     */
    private static int itemStartLp = -1;
    private static double itemStartQuantity = 0;
    private String action = "";
    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String item_str = intent.getStringExtra(ItemsListActivity.EXTRA_ITEM_STRING);

        Context context = getApplicationContext();
        Item item = new Item(item_str, context);
        // Unlike the add-new form, even an empty code closes this form, since an existing item is
        // needed.
        if (item.errNo != 0) {
            new Utils().ShowToast(item.errMsg, getApplicationContext());
            finish();
            return;
        }

        itemStartQuantity = item.quantity;
        itemStartLp = item.lp;
        action = intent.getStringExtra(ItemsListActivity.EXTRA_ITEM_EDIT_MODE);

        setContentView(R.layout.activity_item_form_add_quantity);

        Utils.SetActivityTitle(this,getString(R.string.item_title_add_quantity));

        Utils.HideActionBarBackButton(this);

        ((TextView) findViewById(R.id.ux_item_form_id)).setText(item.id);
        ((TextView) findViewById(R.id.ux_item_form_quantity_prev)).setText(Double.toString(item.quantity));

        // et must refer to the quantity field before any input, because the filter reads its text
        // and cursor.
        et = findViewById(R.id.ux_item_form_quantity);
        et.setFilters(new InputFilter[]{filter});
        // The default amount is selected so typing replaces it.
        et.setText("1.0");
        et.requestFocus();
        et.selectAll();


        ((EditText) findViewById(R.id.ux_item_form_description)).setText(item.description);

        if (action.equals("ADQ")) {
            ((Button) findViewById(R.id.ux_item_form_ok_button)).setText(getString(R.string.item_save));
            ((Button) findViewById(R.id.ux_item_form_finish_button)).setText(getString(R.string.cancel));
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
    }

    public void ux_item_form_up_button_OnClick(View view) {
        itemUpDown(1);
    }
    public void ux_item_form_down_button_OnClick(View view) {
        itemUpDown(-1);
    }
    /**
     * Empty text counts as 0; e.g. "1.0" up gives 2.0, while "0.5" down would give -0.5, so the
     * field is left unchanged.
     */
    private void itemUpDown(int i_amount) {
        TextView qv = findViewById(R.id.ux_item_form_quantity);
        String s = qv.getText().toString();
        Double v = Double.parseDouble(s.equals("") ? "0" : s);
        if ((v + i_amount) >= 0) {
            v += i_amount;
            Double rnd = Utils.round(v, 4);
            qv.setText(rnd.toString());
        }
    }

    public void ux_item_form_ok_button_OnClick(View view) { save_item(true); }

    public void ux_item_form_finish_button_OnClick(View view) { save_item(false);  }

    private boolean save_item(boolean scanNextItem) {
        // In ADQ mode the finish button reads Cancel, so it closes without setting any result.
        if (action.equals("ADQ") && (! scanNextItem)) {
            finish();
            return false;
        }

        String item_id = "";
        Double item_quantity = 0.0;

        //Get item identifier. If empty - validate.
        TextView ID = findViewById(R.id.ux_item_form_id);
        item_id = ID.getText().toString();

        //Get item quantity. If empty - 0.
        EditText quantity = findViewById(R.id.ux_item_form_quantity);
        if (quantity.getText().toString().equals("")) {
            item_quantity = 0.0;
        } else {
            item_quantity = Utils.round(Double.parseDouble(quantity.getText().toString()), 4);
        }

        // The entered amount is added to the quantity the item had on opening, e.g. stored 2.5
        // plus entered 1.0 gives 3.5, then rounded again to 4 places.
        Double item_quantity_total = item_quantity + Utils.round(itemStartQuantity, 4);
        item_quantity_total = Utils.round(item_quantity_total, 4);

        // The total is capped, e.g. stored 9999999.0 plus entered 5 is saved as 9.9999999999E06.
        if (item_quantity_total > 9.9999999999E06) {
            item_quantity_total = 9.9999999999E06;
        }



        //Get item description.
        TextView eDesc = findViewById(R.id.ux_item_form_description);
        String item_description = eDesc.getText().toString();

        //Validate.
        Item item = new Item(item_id, item_quantity_total, item_description, itemStartLp, getApplicationContext());
        if (item.errNo != 0) {
            new Utils().ShowToast(item.errMsg, getApplicationContext());
            return false;
        }

        //Return.
        Intent intent = new Intent();

        String str = new Item(item_id, item_quantity_total, item_description, itemStartLp, getApplicationContext()).toString();
        intent.putExtra("ITEM_ACTION", "EDITED");
        intent.putExtra("ITEM", str);
        // Scan-next is asked for only by the OK button and only in ADQN mode.
        if (scanNextItem && action.equals("ADQN")) {
            intent.putExtra("ITEM_ACTION_SCAN_NEXT", "");
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }
    /**
     * Same limits as the add-new form: no sign, at most 7 digits before the point and 4 after.
     */
    InputFilter filter = new DigitsKeyListener(Boolean.FALSE, Boolean.TRUE) {
        int beforeDecimal = 7;
        int afterDecimal = 4;

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String temp = et.getText().toString();

            // Empty field: a lone point becomes "0.", other input goes to the base digit check.
            if (temp.isEmpty()) return source.toString().equals(".") ? "0." : super.filter(source, start, end, dest, dstart, dend);

            String temp2 = et.getText() + source.toString();
            if (dstart == 0 && dest.toString().length() == dend) temp2 = source.toString();

            if (temp2.equals(".")) {
                return "0.";
            }

            if (temp2.toString().indexOf(".") == -1) {
                // no decimal point placed yet
                if (temp2.length() > beforeDecimal) {
                    return "";
                }
            } else {
                int cursorPosition = et.getSelectionStart();
                int indexOfDecimal = (temp.indexOf(".") == -1) ? temp2.indexOf(".") : temp.indexOf(".");
                // With "1234567.5" and the cursor before the point, a further digit is dropped,
                // but a point is still handed to the base listener.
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
                    // Fraction check on the appended text: "0.1234" plus "5" leaves 5 fraction
                    // digits, so the 5 is dropped.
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
