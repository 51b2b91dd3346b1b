/*
 * Shows the settings and saves every change at once into AppPrefs.settings with a synchronous
 * commit. Each of the four checkboxes can be toggled directly or by tapping its label text; both
 * paths end in settings_save_checkbox_state with the same preference key. The email is edited
 * through a dialog, opened by tapping the field or its label. The dialog's Save copies the text
 * into the field, and the field's TextWatcher then stores it.
 */
package com.talronor.inwentaryzacja;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {
    private TextView TextEmail;
    private CheckBox cb_auto_turn_reader_on, cb_external_reader, cb_cumulative_mode, cb_continuous_read;
    private EditText resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        resultText = findViewById(R.id.ux_settings_email_edittext);
        resultText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInputDialog();
            }
        });
        TextEmail = findViewById(R.id.ux_settings_email_label);
        TextEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInputDialog();
            }
        });

        // Restoring states with setChecked does not run the click handlers, so loading the screen
        // writes nothing back.
        AppPrefs ap = new AppPrefs(getApplicationContext());
        cb_auto_turn_reader_on = findViewById(R.id.ux_settings_auto_turn_reader_on_checkbox);
        cb_auto_turn_reader_on.setChecked(ap.settings_auto_turn_reader_on);
        cb_external_reader = findViewById(R.id.ux_settings_external_reader_checkbox);
        cb_external_reader.setChecked(ap.settings_external_reader);
        cb_cumulative_mode = findViewById(R.id.ux_settings_cumulative_mode_checkbox);
        cb_cumulative_mode.setChecked(ap.settings_cumulative_mode);
        cb_continuous_read = findViewById(R.id.ux_settings_continuous_read_checkbox);
        cb_continuous_read.setChecked(ap.settings_continuous_read);

        // The text is set before the watcher is attached, so loading the stored email does not
        // trigger a save.
        resultText.setText(ap.settings_email);
        resultText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each change stores the whole current text, so every character typed causes one
                // commit.
                settings_save_edittext_state(R.id.ux_settings_email_edittext, "settings_email");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        Utils.SetActivityTitle(this, getString(R.string.settings_title));
        Utils.HideActionBarBackButton(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // android.R.id.home is the action bar's up arrow; it and the app's own R.id.home both
            // close the screen.
            case android.R.id.home:
            case R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When a direct click handler runs, the checkbox has already toggled, so it only needs saving.
     */
    public void settings_auto_turn_reader_on_checkbox_OnClick(View v) {
        settings_save_checkbox_state(R.id.ux_settings_auto_turn_reader_on_checkbox, "settings_auto_turn_reader_on");
    }

    public void settings_settings_external_reader_checkbox_OnClick(View v) {
        settings_save_checkbox_state(R.id.ux_settings_external_reader_checkbox, "settings_external_reader");
    }

    public void settings_cumulative_mode_checkbox_OnClick(View v) {
        settings_save_checkbox_state(R.id.ux_settings_cumulative_mode_checkbox, "settings_cumulative_mode");
    }

    public void settings_continuous_read_OnClick(View v) {
        settings_save_checkbox_state(R.id.ux_settings_continuous_read_checkbox, "settings_continuous_read");
    }

    /**
     * Reads the current checked state of the view with id ckbox, commits it under pref, and
     * returns the stored value.
     */
    private boolean settings_save_checkbox_state(Integer ckbox, String pref) {
        CheckBox cb = findViewById(ckbox);

        AppPrefs ap = new AppPrefs(getApplicationContext());
        SharedPreferences.Editor editor = ap.settings.edit();
        editor.putBoolean(pref, cb.isChecked());
        editor.commit();
        return cb.isChecked();
    }

    /**
     * Same pattern for text: commits the field's current text under pref and returns it.
     */
    private String settings_save_edittext_state(Integer edtext, String pref) {
        EditText editText = findViewById(edtext);

        AppPrefs ap = new AppPrefs(getApplicationContext());
        SharedPreferences.Editor editor = ap.settings.edit();
        editor.putString(pref, editText.getText().toString());
        editor.commit();

        return editText.getText().toString();
    }

    /**
     * The dialog starts with the field's current email. Save copies the dialog text into
     * resultText, and its watcher persists it; Back or cancelling leaves the stored value as it
     * was.
     */
    protected void showInputDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(SettingsActivity.this);
        View promptView = layoutInflater.inflate(R.layout.dialog_email, null);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText editText = promptView.findViewById(R.id.edittext);
        editText.setText(resultText.getText());
        // setup a dialog window
        alertDialogBuilder.setCancelable(true)
                .setPositiveButton(getString(R.string.item_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resultText.setText(editText.getText());
                    }
                })
                .setNegativeButton(getString(R.string.item_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create an alert dialog
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * A tap on the label text flips the checkbox in code, since only the checkbox toggles itself,
     * and then saves the new state under the same key as a direct click.
     */
    public void settings_auto_turn_reader_on_textview_OnClick(View v) {
        if (cb_auto_turn_reader_on.isChecked()) {
            cb_auto_turn_reader_on.setChecked(false);
        } else {
            cb_auto_turn_reader_on.setChecked(true);
        }
        settings_save_checkbox_state(R.id.ux_settings_auto_turn_reader_on_checkbox, "settings_auto_turn_reader_on");

    }

    public void settings_external_reader_textview_OnClick(View v) {
        if (cb_external_reader.isChecked()) {
            cb_external_reader.setChecked(false);
        } else {
            cb_external_reader.setChecked(true);
        }
        settings_save_checkbox_state(R.id.ux_settings_external_reader_checkbox, "settings_external_reader");
    }

    public void settings_cumulative_mode_textview_OnClick(View v) {
        if (cb_cumulative_mode.isChecked()) {
            cb_cumulative_mode.setChecked(false);
        } else {
            cb_cumulative_mode.setChecked(true);
        }
        settings_save_checkbox_state(R.id.ux_settings_cumulative_mode_checkbox, "settings_cumulative_mode");
    }

    public void settings_continuous_read_textview_OnClick(View v) {
        if (cb_continuous_read.isChecked()) {
            cb_continuous_read.setChecked(false);
        } else {
            cb_continuous_read.setChecked(true);
        }
        settings_save_checkbox_state(R.id.ux_settings_continuous_read_checkbox, "settings_continuous_read");
    }
}
