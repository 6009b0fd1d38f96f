/*
 * Starts the app by showing a spinner while it requests the site settings. It then hands them to
 * openMain, which stores them in AppController, saves their categories in the repository and opens
 * the main or tab screen. A settings answer that parses is also cached. When the request fails or
 * the answer can't be read, the cached copy is used instead, and without one a dialog offers to
 * retry.
 */
package com.app.promomaroclite.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.promomaroclite.R;
import com.app.promomaroclite.app.AppController;
import com.app.promomaroclite.models.Settings;
import com.app.promomaroclite.utils.ActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: loads the site settings, stores the categories and opens the main screen, as
 * tabs when the setting says so. Without an answer it uses the settings of the last good start.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Key under which ActivityHelper's cache holds the settings JSON; it is always written and
     * read with the same "cache" argument.
     */
    private static final String CACHE_KEY = "cache_settings";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(new ProgressBar(this));
        // ActivityHelper is prepared with this activity before loadSettings issues its first
        // request.
        ActivityHelper.prepare(this);
        loadSettings();
    }

    private void loadSettings() {
        ActivityHelper.getJson("settings/", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // openMain comes first: if the answer doesn't parse, it throws and the cache
                    // line is skipped. Only settings that worked are ever cached.
                    openMain(response);
                    ActivityHelper.writeCache(SplashActivity.this, CACHE_KEY, response.toString(), "cache");
                } catch (JSONException e) {
                    // An unreadable answer falls back the same way as a failed request.
                    openCached();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                openCached();
            }
        });
    }

    private void openCached() {
        try {
            // Cached content that doesn't parse as a JSON object throws here and leads to the
            // dialog below.
            openMain(new JSONObject(ActivityHelper.readCache(this, CACHE_KEY, "cache")));
        } catch (JSONException e) {
            // No settings cached by an earlier start: say so and offer to try again
            new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_failed)
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retrying restarts the whole cycle of request and fallback.
                            loadSettings();
                        }
                    })
                    .show();
        }
    }

    /** Opens the main screen with these settings; throws when they can't be read. */
    private void openMain(JSONObject json) throws JSONException {
        // Parsing happens first, so a missing menu_type throws before anything is stored or
        // opened.
        Settings settings = new Settings(json);
        AppController.getInstance().setSettings(settings);
        AppController.getInstance().getRepository().saveCategories(settings.getCategories());
        // tab_mode defaults to false, so the list-style MainActivity opens until the setting is
        // turned on.
        boolean tabs = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tab_mode", false);
        startActivity(new Intent(this, tabs ? MainTabModeActivity.class : MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from the main screen leaves
        // the app.
        finish();
    }
}
