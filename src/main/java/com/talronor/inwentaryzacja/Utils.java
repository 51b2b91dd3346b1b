/*
 * Shared helpers for Android screens: a long toast, a timestamp string, decimal rounding and
 * parsing, support action bar changes, a yes/no dialog that calls a method on an Item, and a ZXing
 * barcode scan. A scan is started with RunBarcodeReader, and its result later arrives in the
 * activity's onActivityResult, whose Intent is passed to BarcodeReaderParseActivityResult. The
 * action bar helpers do nothing when the activity or its support action bar is null.
 */
package com.talronor.inwentaryzacja;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

    /**
     * Reuses ZXing's own request code, so callers can match it in onActivityResult.
     */
    public static final int BARCODE_READER_REQUEST_CODE = IntentIntegrator.REQUEST_CODE;

    public void ShowToast(final String msg, final Context context) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    public String NowStr() {
        // The pattern gives zero-padded, 24-hour digits that sort correctly as text, using the
        // default time zone.
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
    }

    /**
     * Scales by 10^places, rounds half up with Math.round and scales back. For example,
     * round(3.14159, 2) gives 314.159, then 314, then 3.14.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    static public boolean RunBarcodeReader(Activity activity) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.addExtra("SCAN_MODE", "QR_CODE_MODE,PRODUCT_MODE");
        integrator.addExtra("PROMPT_MESSAGE",
                activity.getString(R.string.items_barcodereader_place_code));
        // This capture activity, with the orientation unlock below, lets the scanner follow device
        // rotation.
        integrator.setCaptureActivity(CaptureActivityAnyOrientation.class);
        integrator.setOrientationLocked(false);
        // Returns at once and always reports true. The scanned code arrives later through
        // onActivityResult.
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
        return true;
    }

    static public String BarcodeReaderParseActivityResult(Intent data) {
        // The result code is passed as RESULT_OK, so the caller must check the real request and
        // result codes itself. getContents() is the scanned text.
        IntentResult result = IntentIntegrator.parseActivityResult(BARCODE_READER_REQUEST_CODE, Activity.RESULT_OK, data);
        return result.getContents();
    }

    public static void HideActionBar (AppCompatActivity activity) {
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        }
    }

    public static void HideActionBarBackButton (AppCompatActivity activity) {
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(false);
            }
        }
    }

    public static void SetActivityTitles (AppCompatActivity activity, String title) {
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                // The app name becomes the title and the given text becomes the subtitle.
                ab.setTitle(activity.getString(R.string.app_name));
                ab.setSubtitle(title);
            }
        }
    }

    public static void SetActivityTitle (AppCompatActivity activity, String title) {
        if (activity != null) {
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
            }
        }
    }

    public static class YesNo {

        /**
         * The Yes button invokes callbackMethod with item as its target, so it must be an Item
         * method with no parameters. Any exception from the call is ignored, and No only closes
         * the dialog.
         */
        public void ShowQuestion (final Activity activity, String title, String msg, final Item item, final Method callbackMethod) {

            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            callbackMethod.invoke(item);
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), null)
                .show();
        }
    }

    public static double str2dbl (final String s) {
        // Commas become dots, so "3,5" parses as 3.5. A null or malformed string throws.
        return Double.parseDouble(s.replace(",","."));
    }
}
