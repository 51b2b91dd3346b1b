/*
 * Lets the user type a code by hand and hands it back to the calling activity as the "EAN" extra
 * with RESULT_OK.
 */
package com.talronor.inwentaryzacja;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class ItemEnterCodeActivity extends AppCompatActivity {

    private static final int ITEM_ENTER_CODE_REQUEST_CODE = 5;
    private EditText et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_enter_code);

        Utils.SetActivityTitle(this,getString(R.string.item_title_enter_code));

        Utils.HideActionBarBackButton(this);

        // Enter on the code field acts like the OK button; returning true consumes the key-down,
        // while other keys and the key-up fall through to normal handling.
        findViewById(R.id.ux_item_enter_code_id).setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the keyevent is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    ux_item_enter_code_id_ok_button_OnClick(null);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Returns whatever text the field holds, including an empty string; the view argument is
     * unused, so the key listener passes null.
     */
    public void ux_item_enter_code_id_ok_button_OnClick(View i_view) {
        String enteredEAN = ((EditText) findViewById(R.id.ux_item_enter_code_id)).getText().toString();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("EAN", enteredEAN);
        setResult(Activity.RESULT_OK, resultIntent);

        finish();
    }
}
