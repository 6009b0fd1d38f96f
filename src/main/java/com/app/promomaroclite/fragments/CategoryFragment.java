/*
 * Shows a list of posts from the API. newInstance stores the list type and id in the arguments,
 * and getPath turns them into the request path. load fetches that path once the view exists, and
 * showPosts binds the parsed posts to rows with a title, image and lock icon. Subclasses change
 * only getPath or load. Tapping a row opens PostViewActivity, going through the password prompt
 * for protected posts.
 */
package com.app.promomaroclite.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.promomaroclite.R;
import com.app.promomaroclite.activities.PostViewActivity;
import com.app.promomaroclite.models.Post;
import com.app.promomaroclite.utils.ActivityHelper;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A list of posts from the API: the recent ones, or those of a category, taxonomy or tag. */
public class CategoryFragment extends ListFragment {

    /**
     * Names become path segments in lower case, as in "posts/post_tag/7".
     */
    public enum CategoryType {RECENT, CATEGORY, TAXONOMY, POST_TAG}

    /** The title is shown by the screen that hosts the list. */
    public static CategoryFragment newInstance(CategoryType type, String id, String title) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        // Locale.US keeps the lowering fixed. In a Turkish locale, "TAXONOMY" would otherwise get
        // a dotless i.
        args.putString("type", type.name().toLowerCase(Locale.US));
        // A null id, as for the recent list, becomes empty, giving "posts/recent/".
        args.putString("id", id == null ? "" : id);
        fragment.setArguments(args);
        return fragment;
    }

    /** The API path of the list: posts/{type}/{id}. */
    protected String getPath() {
        return "posts/" + getArguments().getString("type") + "/" + getArguments().getString("id");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before loading so an empty answer shows the no-posts text; a failed request replaces
        // it.
        setEmptyText(getString(R.string.no_posts));
        load();
    }

    protected void load() {
        ActivityHelper.getJson(getPath(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                List<Post> posts = new ArrayList<Post>();
                try {
                    // A missing feed or a bad entry stops parsing, but the posts read so far are
                    // still shown.
                    JSONArray feed = response.getJSONArray("feed");
                    for (int i = 0; i < feed.length(); i++) {
                        posts.add(Post.fromJson(feed.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showPosts(posts);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getView() != null) {
                    setEmptyText(getString(R.string.unknown_error));
                    showPosts(new ArrayList<Post>());
                }
            }
        });
    }

    protected void showPosts(List<Post> posts) {
        // The answer can come after the view is gone, and setting an adapter then would fail.
        if (getView() == null) {
            return;
        }
        // The layout id is 0 because getView inflates its own row layout, so the default one is
        // never used.
        setListAdapter(new ArrayAdapter<Post>(getActivity(), 0, posts) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Rows scrolled off screen are passed back in and reused; only a null row is
                // inflated.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.listview_item_grid, parent, false);
                }
                Post post = getItem(position);
                ((TextView) row.findViewById(R.id.post_name)).setText(ActivityHelper.decodeHtml(post.getName()));
                Picasso.get().load(post.getImageBig()).into((ImageView) row.findViewById(R.id.feedImage1));
                // The lock icon is hidden, not just left blank, for posts that aren't protected.
                row.findViewById(R.id.icon_lock).setVisibility(post.isProtected() ? View.VISIBLE : View.GONE);
                return row;
            }
        });
    }

    /** Opens the post as the home screen does: a protected one asks for its password first. */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Post post = (Post) list.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), PostViewActivity.class);
        // The P prefix is the id format PostViewActivity expects and strips before its request.
        intent.putExtra("post_id", "P" + post.getId());
        intent.putExtra("post_title", post.getName());
        if (post.isProtected()) {
            ActivityHelper.openPostWithPassword(getActivity(), post.getPassword(), intent);
        } else {
            startActivity(intent);
        }
    }
}
