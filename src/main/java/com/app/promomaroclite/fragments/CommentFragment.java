/*
 * Builds the comment form for one post and sends the comment to the server. onCreateView wires a
 * single click listener that checks `commentsOpen`, validates the three inputs with isValidEmail
 * and hasMinLength, then queues a form-encoded Volley POST whose URL is built from `postId`. One
 * listener handles an HTTP success, which may still carry an "error" key, and another handles a
 * failed request. Both listeners report to the user only while the fragment is attached to an
 * activity. `postId` and `commentsOpen` are public and must be set by whoever creates the fragment
 * before the button is pressed.
 */
package com.app.promomaroclite.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.promomaroclite.R;
import com.app.promomaroclite.app.AppController;
import com.app.promomaroclite.utils.ActivityHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentFragment extends Fragment {

    private static final String TAG = CommentFragment.class.getSimpleName();
    /**
     * Expected in the "P"-prefixed form the post screens pass around; the click handler strips
     * every "P" to get the numeric id used in the URL.
     */
    public String postId;
    /**
     * Read on every click, so it must be non-null by then; false skips validation and only shows
     * the comments-closed toast.
     */
    public Boolean commentsOpen;
    /**
     * Created once per view in onCreateView; shown just before the request is queued and hidden by
     * whichever listener runs.
     */
    private ProgressDialog progressDialog;
    public static boolean isValidEmail(String email) {
        boolean isValid = false;

        String expression = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*" + "(\\.[A-Za-z]{2,})$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * The length must be strictly greater than minLength, so with 3 the value "abc" fails and
     * "abcd" passes; null always fails.
     */
    public static boolean hasMinLength(String string, int minLength) {
        if (string != null && string.length() > minLength) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_postcomments, container,
                false);
        progressDialog = new ProgressDialog(getActivity());
        // The inputs are final so the click listener and the request callbacks can read and clear
        // them later.
        final EditText nameInput = (EditText) rootView
                .findViewById(R.id.your_name);
        final EditText emailInput = (EditText) rootView
                .findViewById(R.id.your_email);
        final EditText commentInput = (EditText) rootView
                .findViewById(R.id.your_comment);
        Button button = (Button) rootView.findViewById(R.id.post_comment);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentsOpen) {
                    // All three checks run even after one fails, so every invalid field shows its
                    // own error at once.
                    Boolean hasError = false;
                    // Check for valid email
                    final String email = emailInput.getText().toString();
                    if (isValidEmail(email) == false) {
                        hasError = true;
                        emailInput.setError(getString(R.string.error_invalid_email));
                    }
                    // Check name length
                    final String name = nameInput.getText().toString();
                    // Calling with 3 while the error message is formatted with "3" means a
                    // three-letter name is rejected although the message names 3.
                    if (hasMinLength(name, 3) == false) {
                        hasError = true;
                        nameInput.setError(String.format(getString(R.string.error_length), Integer.toString(3)));
                    }
                    // Check comment length
                    final String comment = commentInput.getText().toString();
                    if (hasMinLength(comment, 3) == false) {
                        hasError = true;
                        commentInput.setError(String.format(getString(R.string.error_length), Integer.toString(3)));
                    }
                    // Nothing is sent while any field shows an error.
                    if (hasError == false) {
                        progressDialog.setTitle(getString(R.string.comment_post_title));
                        progressDialog.setMessage(getString(R.string.comment_post_description));
                        progressDialog.show();
                        // Make request
                        final String storyId = postId.replace("P", "");
                        // The placeholder is substituted inside the literal before concatenation,
                        // giving API_URL + "post_comment/42/".
                        String URL = AppController.API_URL
                                + "post_comment/_STORY_ID_/".replace("_STORY_ID_", storyId);
                        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                                URL, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The dialog is hidden before the attachment check, so it is
                                // dismissed even when the screen has gone away.
                                progressDialog.hide();
                                // getString and the toasts need an attached fragment; the response
                                // can arrive after the user has left the screen.
                                if (getActivity() == null) {
                                    return;
                                }
                                try {
                                    JsonObject jsonObject = (JsonObject) new JsonParser().parse(response);
                                    JSONObject data = new JSONObject(response);
                                    // The server can report a failure inside a successful HTTP
                                    // response, so the "error" key is checked before the form is
                                    // treated as sent.
                                    if (data.has("error")) {
                                        String errorMessage = data.getString("error");
                                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                    } else {
                                        // The inputs are cleared only on success, so a rejected
                                        // comment stays in place to be edited and sent again.
                                        commentInput.setText("");
                                        nameInput.setText("");
                                        emailInput.setText("");
                                        ActivityHelper.showMessage(getActivity(), getString(R.string.post_comment), getString(R.string.comment_posted));
                                    }
                                } catch (Throwable t) {
                                    // Throwable is caught, so a response that is not JSON ends in
                                    // the generic unknown-error toast instead of a crash.
                                    t.printStackTrace();
                                    Log.e("<MAPP>", String.valueOf(t.getMessage()));
                                    Log.e("My App", "Could not parse malformed JSON: " + response);
                                    Toast.makeText(getActivity(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                if (getActivity() == null) {
                                    return;
                                }
                                // networkResponse is absent when no HTTP reply came back at all,
                                // so every access to it is guarded.
                                NetworkResponse networkResponse = volleyError.networkResponse;
                                String contentType = networkResponse != null && networkResponse.headers != null
                                        ? networkResponse.headers.get("Content-Type") : null;
                                // Only a body labelled as JSON is parsed for a structured error;
                                // anything else goes to the status-code message.
                                if (networkResponse != null && networkResponse.data != null && contentType != null && contentType.contains("application/json")) {
                                    String responseStr = new String(networkResponse.data);
                                    Log.d(TAG, responseStr);
                                    try {
                                        JSONObject obj = new JSONObject(responseStr);
                                        // A missing "code" or "message" key throws JSONException
                                        // and falls back to the generic error toast.
                                        String code = obj.getString("code");
                                        String message = obj.getString("message");
                                        Toast toast = Toast.makeText(getContext(), code + ": " + message, Toast.LENGTH_LONG);
                                        toast.show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(getContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // For example a 500 reply shows "Status Code: 500" followed by
                                    // Volley's message on the next line; with no reply the status
                                    // part stays empty.
                                    String statusCode = networkResponse != null ? String.valueOf(networkResponse.statusCode) : "";
                                    String errMessage = "Status Code: " + statusCode + "\n" + volleyError.getMessage();
                                    Toast toast = Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                                // Reached only after the attachment check, so a detached fragment
                                // leaves the dialog as it is.
                                progressDialog.hide();

                            }
                        }) {
                            @Override
                            public Map<String, String> getHeaders() {
                                // The auth header is fetched when Volley asks for headers, which
                                // happens when the request is sent rather than when it is built.
                                Map<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/x-www-form-urlencoded");
                                headers.put("Authorization", ActivityHelper.getAuthHeader());
                                return headers;
                            }


                            @Override
                            protected Map<String, String> getParams() {
                                // Volley form-encodes this map as the POST body; the values are
                                // the strings captured when the button was pressed, not the live
                                // field contents.
                                Map<String, String> params = new HashMap<String, String>();
                                // the POST parameters:
                                params.put("comment_name", name);
                                params.put("comment_email", email);
                                params.put("post_comment", comment);

                                return params;
                            }

                        };
                        // Add the request to the queue
                        AppController.getInstance().addToRequestQueue(jsonReq);

                    }
                } else {
                    // Comments are closed for this post
                    Toast.makeText(getActivity(), getString(R.string.comments_are_closed), Toast.LENGTH_LONG).show();
                }
            }
        });
        return rootView;
    }
}
