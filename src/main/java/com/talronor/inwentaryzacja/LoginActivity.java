/*
 * Login screen. It loads saved preferences into public static fields that other code can read and
 * fills the user field with the last saved id. It requires a non-blank id before saving it under
 * "lastUserID" and opening FilesListActivity. The static settings fields hold real values only
 * after LoadPrefs has run.
 */
package com.talronor.inwentaryzacja;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class LoginActivity extends AppCompatActivity {
    private final String PREFS_NAME = "TalronorInwentaryzacjaPrefsFile";    
    /**
     * These initial values last only until LoadPrefs runs. When a key is absent, its getBoolean
     * defaults apply instead, so on a first run cumulative mode becomes false and
     * auto-turn-reader-on becomes true.
     */
    public static String settings_userID = "";
    public static String settings_magID = "";
    public static String settings_email = "";
    public static boolean settings_auto_turn_reader_on = false;
    public static boolean settings_contextual_menu = false;
    public static boolean settings_continuous_read = false;
    public static boolean settings_cumulative_mode = true;

    public static SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        setContentView(R.layout.activity_login);

        // Must come after setContentView, because LoadPrefs writes into the layout's user field.
        LoadPrefs();

        EditText et = findViewById(R.id.ux_main_login_name_editText);
        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                EditText et = findViewById(R.id.ux_main_login_name_editText);
                // The hint reacts to an empty field only; a whitespace-only id passes here but is
                // rejected by login_button_OnClick after trimming.
                if (s.length() == 0){
                    et.setError(getString(R.string.login_user_id_required));
                } else {
                    et.setError(null);
                }
                
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }            
        });

        Utils.HideActionBar(this);
    }
    
    public void LoadPrefs() {
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String user = settings.getString("lastUserID", "");
        // An empty saved id leaves whatever settings_userID already holds in this process.
        if (!user.equals("")) {
            settings_userID = user;
        }
        TextView tvUser = findViewById(R.id.ux_main_login_name_editText);
        tvUser.setText(settings_userID);

        settings_auto_turn_reader_on = settings.getBoolean("settings_auto_turn_reader_on", true);
        settings_cumulative_mode = settings.getBoolean("settings_cumulative_mode", false);
        settings_continuous_read = settings.getBoolean("settings_continuous_read", false);
        settings_contextual_menu = settings.getBoolean("settings_contextual_menu", false);
        settings_email = settings.getString("settings_email", "");        
    }
    
    public void login_button_OnClick(View v) {
        TextView tvUser = findViewById(R.id.ux_main_login_name_editText);
        String user = tvUser.getText().toString().trim();
        if (user.trim().equals("")) {
            tvUser.setError(getString(R.string.login_user_id_required));
            return;
        }
        tvUser.setError(null);
 
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("lastUserID", user);
        // commit writes synchronously, so the saved id is stored before the next screen starts.
        editor.commit();
        settings_userID = user;

        // The login screen is not finished, so Back from the files list returns here.
        Intent intent = new Intent(this, FilesListActivity.class);
        startActivity(intent);
    }
    public void exit_button_OnClick(View v) {
        finish();
    }
}
