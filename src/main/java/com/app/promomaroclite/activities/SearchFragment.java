/*
 * Reuses the post list, changing only the request path to the API search with the query taken from
 * its arguments.
 */
package com.app.promomaroclite.activities;

import android.net.Uri;
import android.os.Bundle;

import com.app.promomaroclite.fragments.CategoryFragment;

/** The posts that match a search query. */
public class SearchFragment extends CategoryFragment {

    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getPath() {
        // The query is percent-encoded, so "red car" gives "search/?s=red%20car".
        return "search/?s=" + Uri.encode(getArguments().getString("query"));
    }
}
