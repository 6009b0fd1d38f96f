/*
 * Displays the preference screen from the preferences XML resource. Its values are stored in the
 * default shared preferences, which SplashActivity reads.
 */
package com.app.promomaroclite.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.app.promomaroclite.R;

/** The app's settings: whether the menu shows as tabs (read by the launcher). */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.preferences);
    }
}
