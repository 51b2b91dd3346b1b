/*
 * Holds one inventory line (code, quantity, description, lp, found flag) and converts it to and
 * from one text record whose fields are split by the items_fields_separator string resource. Both
 * constructors check the code through CheckID and report problems through errNo and errMsg instead
 * of throwing, so callers must test errNo after construction. The Context is kept to read the
 * separator resource.
 */
package com.talronor.inwentaryzacja;

import android.content.Context;

public class Item {

    public String id;
    public double quantity;
    public String description;
    public int lp;
    public boolean found = false;

    private Context context;

    /**
     * 0 means valid; 1 empty code, 2 code holds a line separator, 3 code holds the field
     * separator, 4 quantity is not a number, 5 lp is not an integer.
     */
    public int errNo;
    public String errMsg;

    public Item(String i_id, double i_quantity, String i_description, int lp, Context context) {
        this.context = context;

        errNo = 0;

        id = i_id;
        // On a bad code the id is still stored, but quantity, description and lp keep their
        // defaults.
        if (!CheckID(i_id)) return;

        quantity = i_quantity;
        description = i_description;

        this.lp = lp;
    }

    public Item(String i_item_str, Context context) {
        this.context = context;
        fromString(i_item_str);
    }

    public void fromString(String i_item_str) {

        errNo = 0;

        String delims = context.getString(R.string.items_fields_separator);
        // split treats the separator as a regex; even an empty record gives one empty token, so it
        // ends as errNo 1.
        String[] token = i_item_str.split(delims);

        if (token.length >= 1) {
            id = token[0];
            if (!CheckID(token[0])) return;
        }

        if (token.length >= 2) {
            try {
                quantity = Utils.str2dbl(token[1]);
            } catch (Exception ex) {
                // Parsing goes on after a bad quantity, so a bad lp later overwrites errNo 4 with
                // 5.
                errNo = 4;
                errMsg = ex.getMessage();
            }
        }

        if (token.length >= 3) {
            description = token[2];
        }

        if (token.length >= 4) {
            try {
                lp = Integer.parseInt(token[3]);
            } catch (Exception ex) {
                errNo = 5;
                errMsg = ex.getMessage();
            }
        }

    }

    private boolean CheckID(String i_id) {

        if (i_id.isEmpty()) {
            errNo = 1;
            errMsg = "Niepoprawna pozycja - pusty kod.";
            return false;
        }

        if (i_id.contains(System.getProperty("line.separator"))) {
            errNo = 2;
            errMsg = "Niepoprawna pozycja - kod zawiera sekwencję nowej linii.";
            return false;
        }

        if (i_id.contains(context.getString(R.string.items_fields_separator))) {
            errNo = 3;
            errMsg = "Niepoprawna pozycja - kod zawiera separator pól.";
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return id +
                context.getString(R.string.items_fields_separator) +
                Double.toString(quantity) +
                context.getString(R.string.items_fields_separator) +
                description + ";" + Integer.toString(lp);
    }

}
