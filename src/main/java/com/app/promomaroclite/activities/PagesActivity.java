/*
 * Reuses the post screen for pages; returning false skips the comment form and the bookmark menu.
 */
package com.app.promomaroclite.activities;

/** A page of the site: its title and content, without comments or bookmarks. */
public class PagesActivity extends PostViewActivity {

    @Override
    protected boolean isPost() {
        return false;
    }
}
