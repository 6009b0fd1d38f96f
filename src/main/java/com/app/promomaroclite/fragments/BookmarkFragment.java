/*
 * Reuses the post list but fills it from the repository instead of the API.
 */
package com.app.promomaroclite.fragments;

import com.app.promomaroclite.app.AppController;

/** The bookmarked posts, in the rows of the post lists. */
public class BookmarkFragment extends CategoryFragment {

    @Override
    protected void load() {
        // Reads the database on the calling thread; no request is made.
        showPosts(AppController.getInstance().getRepository().getBookmarks());
    }

    /** Lists them again on coming back, as a post may have been bookmarked or removed. */
    @Override
    public void onResume() {
        super.onResume();
        load();
    }
}
