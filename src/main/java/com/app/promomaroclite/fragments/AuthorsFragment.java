/*
 * Lists the site's authors as plain text rows. Once its view exists it requests authors/. If the
 * view is still there when the answer comes, it turns each feed entry into a line of name and post
 * count. On failure it shows an error as the empty text.
 */
package com.app.promomaroclite.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.promomaroclite.R;
import com.app.promomaroclite.utils.ActivityHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The site's authors with the number of their posts. */
public class AuthorsFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivityHelper.getJson("authors/", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The answer may arrive after the user has left and the view is destroyed.
                // getString and setListAdapter need the fragment attached.
                if (getView() == null) {
                    return;
                }
                List<String> rows = new ArrayList<String>();
                try {
                    JSONArray feed = response.getJSONArray("feed");
                    for (int i = 0; i < feed.length(); i++) {
                        JSONObject author = feed.getJSONObject(i);
                        // The author_posts string is formatted with the name and the post_count
                        // number.
                        rows.add(getString(R.string.author_posts, author.getString("name"), author.getInt("post_count")));
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop, but the rows built so far are still shown.
                    e.printStackTrace();
                }
                setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getView() != null) {
                    setEmptyText(getString(R.string.unknown_error));
                    // An empty adapter replaces the loading indicator so the error text appears.
                    setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1));
                }
            }
        });
    }
}
