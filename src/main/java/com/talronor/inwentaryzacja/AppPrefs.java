package com.talronor.inwentaryzacja;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the app's persisted settings; every field is read once when the object is built, so a new
 * instance is needed to see later changes.
 */
public class AppPrefs {

    // Application preferences

    private final String PREFS_NAME = "TalronorInwentaryzacjaPrefsFile";
    public SharedPreferences settings;                        // Global Application settings object
    public boolean   settings_external_reader       = false;
    public boolean   settings_cumulative_mode       = true;   // Add new scanned item quantity to existing on the list
    public boolean   settings_continuous_read       = false;  // Continuous barcode scanning
    public boolean   settings_contextual_menu       = false;
    public boolean    settings_auto_turn_reader_on  = true;  // Automatically turn the reader on
    public String    settings_email                 = "";     // Email
    public String    settings_userID                = "";     // User ID
    public String    settings_magID                 = "";     // Magazine (Stock) ID

    // ------------------------------------------------------------------------------

    // PUBLIC constructor reading application preferences from the internal mobile settings repo
    public AppPrefs(Context context) {

        // Private mode, so only this application can read the file.
        this.settings = context.getSharedPreferences(this.PREFS_NAME, Context.MODE_PRIVATE);

        // Get from the settings previously used User ID
        String tmpUsrID = this.settings.getString("lastUserID", "");
        // An empty stored value leaves the field at its declared default, which is also empty, so
        // the check changes nothing today.
        if (!tmpUsrID.equals(""))
            settings_userID = tmpUsrID;
        // Get from the settings previously used Stock ID (Magazyn ID)
        String tmpMagID = this.settings.getString("lastMagID", "");
        if (!tmpMagID.equals(""))
            settings_magID = tmpMagID;

        settings_auto_turn_reader_on = this.settings.getBoolean("settings_auto_turn_reader_on", true);
        settings_external_reader = this.settings.getBoolean("settings_external_reader", false);
        // The stored default here is false, although the field is declared true; with nothing
        // saved, cumulative mode ends up off.
        settings_cumulative_mode = this.settings.getBoolean("settings_cumulative_mode", false);
        settings_continuous_read = this.settings.getBoolean("settings_continuous_read", false);
        settings_contextual_menu = this.settings.getBoolean("settings_contextual_menu", false);
        settings_email = this.settings.getString("settings_email", "");

    } //construct AppPrefs
}
