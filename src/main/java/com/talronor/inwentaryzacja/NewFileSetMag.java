/*
 * Asks for an operator symbol and a mag symbol and prefills the operator from AppPrefs. On create
 * it requires a non-blank operator and stores both values under "lastUserID" and "lastMagID". It
 * then returns RESULT_OK with no extras, so the caller has to read the values back from the
 * preferences.
 */
package com.talronor.inwentaryzacja;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class NewFileSetMag extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_file_set_mag);
        Utils.HideActionBar(this);

        AppPrefs ap = new AppPrefs(getApplicationContext());
        String user = ap.settings_userID;
        TextView tvUser = findViewById(R.id.ux_new_file_set_operator_symbol_editText);
        tvUser.setText(user);
    }

    public void ux_new_file_set_mag_create_file_button_OnClick(View v) {
        TextView tvUser = findViewById(R.id.ux_new_file_set_operator_symbol_editText);
        String user = tvUser.getText().toString().trim();
        if (user.trim().equals("")) {
            tvUser.setError(getString(R.string.login_user_id_required));
            return;
        }
        tvUser.setError(null);

        TextView tvMag = findViewById(R.id.ux_new_file_set_mag_symbol_editText);
        // The mag symbol is not checked, so an empty string can be stored.
        String mag = tvMag.getText().toString().trim();

        AppPrefs ap = new AppPrefs(getApplicationContext());
        SharedPreferences.Editor editor = ap.settings.edit();
        editor.putString("lastUserID", user);
        editor.putString("lastMagID", mag);
        // A synchronous commit, so the values are already saved when the caller handles the
        // result.
        editor.commit();

        Intent resultData = new Intent();
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }

    /**
     * Closes without a result, so the caller gets RESULT_CANCELED.
     */
    public void ux_new_file_set_mag_cancel_button_OnClick(View v) {
        finish();
    }
}
