/*
 * Sends a contact message to the API's contact/ endpoint. onCreate reuses the comment-posting
 * layout and relabels its hint and button. send then reads the three fields and marks every
 * invalid one with an inline error. Only when none failed does it queue a POST through the
 * application's request queue. The server's JSON answer then decides between a toast showing its
 * "error" text and clearing the form with a confirmation dialog.
 */
package com.app.promomaroclite.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.app.promomaroclite.R;
import com.app.promomaroclite.app.AppController;
import com.app.promomaroclite.fragments.CommentFragment;
import com.app.promomaroclite.utils.ActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** The contact form: name, email and message, checked like the comment form and sent to the API. */
public class ContactActivity extends AppCompatActivity {

    /**
     * These views belong to the reused comment layout. They are bound in onCreate and read again
     * when the answer arrives, so the form can be cleared.
     */
    private EditText nameInput;
    private EditText emailInput;
    private EditText messageInput;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.tab_postcomments);
        setTitle(R.string.contact_us);
        nameInput = (EditText) findViewById(R.id.your_name);
        emailInput = (EditText) findViewById(R.id.your_email);
        messageInput = (EditText) findViewById(R.id.your_comment);
        // The layout's third field is the comment box; only its hint changes, so it reads as a
        // message field.
        messageInput.setHint(R.string.your_message);
        Button button = (Button) findViewById(R.id.post_comment);
        button.setText(R.string.send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        final String name = nameInput.getText().toString();
        final String email = emailInput.getText().toString();
        final String message = messageInput.getText().toString();
        // hasError collects the results so all three checks run. Each bad field then shows its own
        // error at once, rather than the checks stopping at the first.
        boolean hasError = false;
        if (!CommentFragment.isValidEmail(email)) {
            hasError = true;
            emailInput.setError(getString(R.string.error_invalid_email));
        }
        // hasMinLength with 3 comes from CommentFragment, and the same 3 fills the error text's
        // placeholder. A two-letter name therefore shows the length message with "3".
        if (!CommentFragment.hasMinLength(name, 3)) {
            hasError = true;
            nameInput.setError(String.format(getString(R.string.error_length), Integer.toString(3)));
        }
        if (!CommentFragment.hasMinLength(message, 3)) {
            hasError = true;
            messageInput.setError(String.format(getString(R.string.error_length), Integer.toString(3)));
        }
        if (hasError) {
            return;
        }
        // The name, email and message captured above are the values posted, even if the fields are
        // edited while the request is in flight.
        StringRequest request = new StringRequest(Request.Method.POST, AppController.API_URL + "contact/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject data = new JSONObject(response);
                            // A JSON answer with an "error" key is the server's refusal. Its text
                            // is shown as is, and the form keeps its input so the user can correct
                            // it.
                            if (data.has("error")) {
                                Toast.makeText(ContactActivity.this, data.getString("error"), Toast.LENGTH_LONG).show();
                            } else {
                                // Fields are cleared only on success, so a failed send never loses
                                // the typed message.
                                nameInput.setText("");
                                emailInput.setText("");
                                messageInput.setText("");
                                ActivityHelper.showMessage(ContactActivity.this, getString(R.string.contact_us), getString(R.string.message_sent));
                            }
                        } catch (JSONException e) {
                            // An answer that isn't a JSON object lands here and is reported the
                            // same way as a failed request.
                            Toast.makeText(ContactActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ContactActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request carries the same Authorization value, built by ActivityHelper.
                headers.put("Authorization", ActivityHelper.getAuthHeader());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // These are sent as form fields; the keys are the names the contact endpoint
                // reads.
                Map<String, String> params = new HashMap<String, String>();
                params.put("contact_name", name);
                params.put("contact_email", email);
                params.put("contact_message", message);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }
}
