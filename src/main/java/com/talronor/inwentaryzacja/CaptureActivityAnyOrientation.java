/*
 * Inherits all of the barcode library's CaptureActivity behavior unchanged, as a separate activity
 * class.
 */
package com.talronor.inwentaryzacja;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityAnyOrientation extends CaptureActivity {
}
