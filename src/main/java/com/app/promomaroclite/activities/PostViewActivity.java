/*
 * Shows one post or page fetched from the API. onCreate titles the screen from the extras and
 * requests post/{number}. showPost fills the title, meta line and content from the answer and
 * keeps the raw JSON in post. For posts it then adds the comment fragment and rebuilds the options
 * menu, whose bookmark item toggles the saved copy in the repository. Subclasses turn these extras
 * off through isPost.
 */
package com.app.promomaroclite.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.promomaroclite.R;
import com.app.promomaroclite.app.AppController;
import com.app.promomaroclite.app.Repository;
import com.app.promomaroclite.fragments.CommentFragment;
import com.app.promomaroclite.models.Post;
import com.app.promomaroclite.utils.ActivityHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One post, from the extras post_id ("P12") and post_title: its title, author, date and
 * content, the comment form, and a menu item that bookmarks it.
 */
public class PostViewActivity extends AppCompatActivity {

    /**
     * Item id of the only menu entry this screen adds, matched in onOptionsItemSelected.
     */
    private static final int MENU_BOOKMARK = 1;
    private String postId;
    /**
     * Holds the raw answer and stays null until it arrives. The menu is built only once it is set,
     * and it is what a bookmark stores.
     */
    private JSONObject post;

    /**
     * Screens showing pages override this to return false, which skips comments and bookmarks.
     */
    protected boolean isPost() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_post);
        postId = getIntent().getStringExtra("post_id");
        setTitle(ActivityHelper.decodeHtml(getIntent().getStringExtra("post_title")));
        // The extra carries a P prefix, as in "P12", which is stripped here so the request path
        // becomes "post/12".
        ActivityHelper.getJson("post/" + postId.replace("P", ""), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    showPost(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PostViewActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(PostViewActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showPost(JSONObject response) throws JSONException {
        Post shown = Post.fromJson(response);
        ((TextView) findViewById(R.id.post_title)).setText(ActivityHelper.decodeHtml(shown.getName()));
        // The timeStamp field is read as milliseconds since the epoch and formatted in the
        // device's short date style.
        String date = DateFormat.getDateFormat(this).format(new Date(Long.parseLong(shown.getTimestamp())));
        ((TextView) findViewById(R.id.post_meta)).setText(getString(R.string.post_by, shown.getAuthor()) + ", " + date);
        ((TextView) findViewById(R.id.post_content)).setText(ActivityHelper.decodeHtml(shown.getContent()));
        post = response;
        if (isPost()) {
            CommentFragment comments = new CommentFragment();
            // The fragment gets the prefixed id as received, and comments_open defaults to false
            // when it is absent.
            comments.postId = postId;
            comments.commentsOpen = response.optBoolean("comments_open");
            // The answer can arrive after the activity has saved its state, and a plain commit
            // would then throw.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.comment_container, comments)
                    .commitAllowingStateLoss();
            // The first menu pass ran while post was null. This makes onCreateOptionsMenu run
            // again and add the bookmark item.
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (post != null && isPost()) {
            // Bookmarks are keyed by the JSON "id" number; optInt gives 0 if it is missing.
            boolean bookmarked = AppController.getInstance().getRepository().isBookmarked(post.optInt("id"));
            menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, bookmarked ? R.string.remove_bookmark : R.string.bookmark);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, such as the home button, go to the default handling.
        if (item.getItemId() != MENU_BOOKMARK) {
            return super.onOptionsItemSelected(item);
        }
        Repository repository = AppController.getInstance().getRepository();
        int id = post.optInt("id");
        // This toggles the bookmark: a saved post is removed, otherwise the whole answer is stored
        // so the bookmark list can show it without a request.
        if (repository.isBookmarked(id)) {
            repository.removeBookmark(id);
        } else {
            repository.addBookmark(id, post);
        }
        // Rebuilds the menu so its label switches between bookmark and remove bookmark.
        invalidateOptionsMenu();
        return true;
    }
}
