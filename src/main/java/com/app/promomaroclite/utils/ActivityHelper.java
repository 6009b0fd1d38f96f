/*
 * Static helpers shared by the app's screens. They colour the status bar, keep text caches as
 * UTF-8 files under the app's private files folder, build alert dialogs and send authenticated GET
 * requests through the app's Volley queue. prepare must run before writeCache stores into the
 * "cache" folder, because a write never creates folders. Every request from getJson carries the
 * Basic header that getAuthHeader builds. openPostWithPassword reuses showMessage for its refusal.
 */
package com.app.promomaroclite.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Base64;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.promomaroclite.R;
import com.app.promomaroclite.app.AppController;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Helpers the screens share: cache files, dialogs, colours and the API's requests. */
public class ActivityHelper {

    /** The API's reader account, sent as HTTP Basic with every request. */
    private static final String API_USER = "app";
    private static final String API_PASSWORD = "app";

    /** Gives the activity's status bar the app's dark primary colour. */
    public static void init(Activity activity) {
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getColor(R.color.primary_dark, activity));
        }
    }

    /** Makes the "cache" folder that readCache and writeCache use. */
    public static void prepare(Activity activity) {
        // mkdirs also creates missing parents and just returns false when the folder already
        // exists, so calling this on every start changes nothing after the first time.
        new File(activity.getFilesDir(), "cache").mkdirs();
    }

    /** The text cached under key in folder, or "" when there is none. */
    public static String readCache(Context context, String key, String folder) {
        try {
            File file = new File(new File(context.getFilesDir(), folder), key);
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Replaces the whole file at folder/key with text in UTF-8. The folder must already exist. A
     * failure is only printed, so the caller gets no sign that nothing was stored.
     */
    public static void writeCache(Context context, String key, String text, String folder) {
        try {
            File file = new File(new File(context.getFilesDir(), folder), key);
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns HTML markup into styled text that a TextView can show.
     */
    public static Spanned decodeHtml(String html) {
        return Html.fromHtml(html);
    }

    /**
     * Takes the resource id first and the context second, the reverse of ContextCompat.getColor.
     */
    public static int getColor(int id, Context context) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * Builds "Basic " plus the Base64 of user:password in UTF-8. NO_WRAP keeps the encoding on one
     * line, as a header value needs; user a with password b would give "Basic YTpi".
     */
    public static String getAuthHeader() {
        byte[] credentials = (API_USER + ":" + API_PASSWORD).getBytes(StandardCharsets.UTF_8);
        return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
    }

    /** GETs path below the API's address, with the Authorization header. */
    public static void getJson(String path, Response.Listener<JSONObject> listener,
                               Response.ErrorListener errorListener) {
        // The anonymous subclass overrides getHeaders so the Authorization header goes with each
        // GET. The null body means no JSON is sent.
        AppController.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.GET,
                AppController.API_URL + path, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                // A fresh map on each call, holding only this one header.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", getAuthHeader());
                return headers;
            }
        });
    }

    public static void showMessage(Activity activity, String title, String message) {
        // OK has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Asks for the post's password; the right one starts intent, a wrong one is refused. */
    public static void openPostWithPassword(final Activity activity, final String password, final Intent intent) {
        // The field masks what is typed. The check runs only when OK is tapped, and Cancel just
        // closes the dialog.
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.password);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.protected_post)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exact, case-sensitive comparison. A null password never matches, so it
                        // always leads to the refusal message.
                        if (input.getText().toString().equals(password)) {
                            activity.startActivity(intent);
                        } else {
                            showMessage(activity, activity.getString(R.string.protected_post),
                                    activity.getString(R.string.wrong_password));
                        }
                    }
                })
                .show();
    }
}
