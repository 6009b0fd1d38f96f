/*
 * Robolectric tests of the post screen: opening posts from the recent list, a password-protected
 * post, the comment form's checks and the server's answers, leaving while a comment is in flight,
 * and bookmarks. openFromRecent waits for the list, then for the post content. postScreen builds a
 * post screen directly by id once the server runs, and commentForm waits for the form that screen
 * holds. fill types into all three fields and taps send, so every call is one submission.
 */
package com.app.promomaroclite;

import static com.app.promomaroclite.AppHost.dialogTexts;
import static com.app.promomaroclite.AppHost.follow;
import static com.app.promomaroclite.AppHost.idle;
import static com.app.promomaroclite.AppHost.launch;
import static com.app.promomaroclite.AppHost.menu;
import static com.app.promomaroclite.AppHost.rows;
import static com.app.promomaroclite.AppHost.serverLog;
import static com.app.promomaroclite.AppHost.shown;
import static com.app.promomaroclite.AppHost.tap;
import static com.app.promomaroclite.AppHost.texts;
import static com.app.promomaroclite.AppHost.views;
import static com.app.promomaroclite.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.app.promomaroclite.activities.MainActivity;
import com.app.promomaroclite.activities.PostViewActivity;
import com.app.promomaroclite.fragments.BookmarkFragment;
import com.app.promomaroclite.fragments.CategoryFragment;
import com.app.promomaroclite.fragments.CommentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

    /** Taps the row of the recent list and returns the post screen it opens. */
    static PostViewActivity openFromRecent(MainActivity activity, int row) {
        CategoryFragment list = shown(activity, CategoryFragment.class);
        // Waits for the rows so the tap hits a loaded list.
        rows(list);
        tap(list, row);
        PostViewActivity post = follow(activity, PostViewActivity.class);
        // The content arrives from the server after the screen opens.
        waitFor(() -> !texts(post.findViewById(R.id.post_content)).get(0).isEmpty());
        return post;
    }

    /**
     * Builds the screen with an empty title, which the loaded post fills in.
     */
    static ActivityController<PostViewActivity> postScreen(String postId) {
        AppHost.startServer(); // before the screen asks for the post
        return Robolectric.buildActivity(PostViewActivity.class,
                new Intent().putExtra("post_id", postId).putExtra("post_title", "")).setup();
    }

    static CommentFragment commentForm(ActivityController<PostViewActivity> screen) {
        PostViewActivity post = screen.get();
        // The form is added after the post loads, so its container is empty at first.
        waitFor(() -> post.getSupportFragmentManager().findFragmentById(R.id.comment_container) != null);
        return (CommentFragment) post.getSupportFragmentManager().findFragmentById(R.id.comment_container);
    }

    static void fill(CommentFragment form, String name, String email, String comment) {
        ((EditText) form.getView().findViewById(R.id.your_name)).setText(name);
        ((EditText) form.getView().findViewById(R.id.your_email)).setText(email);
        ((EditText) form.getView().findViewById(R.id.your_comment)).setText(comment);
        form.getView().findViewById(R.id.post_comment).performClick();
    }

    @Test
    public void postFromRecentListShowsItsContent() {
        PostViewActivity post = openFromRecent(launch(MainActivity.class), 1);
        assertEquals("Derby ends in a draw", texts(post.findViewById(R.id.post_title)).get(0));
        assertTrue(texts(post.findViewById(R.id.post_meta)).get(0).startsWith("by Karim Benali, "));
        assertEquals("Both sides scored in the second half of a tense derby.",
                texts(post.findViewById(R.id.post_content)).get(0).trim());
        assertTrue(post.getSupportFragmentManager().findFragmentById(R.id.comment_container) instanceof CommentFragment);
    }

    @Test
    public void protectedPostOpensOnlyWithItsPassword() {
        MainActivity activity = launch(MainActivity.class);
        CategoryFragment list = shown(activity, CategoryFragment.class);
        // Row 3 is the protected post.
        assertEquals("Candidates list published", rows(list).get(3));
        // The wrong password comes first, then the right one; each round taps the row again for a
        // fresh dialog.
        for (String password : Arrays.asList("guess", "secret")) {
            tap(list, 3);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog's only EditText is the password field.
            views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (password.equals("guess")) {
                waitFor(() -> dialogTexts().contains("Wrong password"));
                assertNull(shadowOf(activity).getNextStartedActivity());
            }
        }
        // After the right password, the post screen must start.
        follow(activity, PostViewActivity.class);
    }

    @Test
    public void commentIsPostedAndEachErrorIsShown() throws IOException {
        CommentFragment form = commentForm(postScreen("P13"));
        EditText comment = form.getView().findViewById(R.id.your_comment);
        fill(form, "Yassine", "yassine@example", "Great match");
        // An address with no dot after the @ is refused on the spot.
        assertEquals("Please enter a valid email address",
                ((EditText) form.getView().findViewById(R.id.your_email)).getError().toString());

        fill(form, "Yassine", "yassine@example.ma", "Great match");
        // The comment field is cleared once the server accepts.
        waitFor(() -> comment.getText().length() == 0);
        assertTrue(dialogTexts().contains("Your comment has been posted"));
        // The log names post 13 for the screen's id P13.
        assertTrue(serverLog().contains("comment on 13 from Yassine <yassine@example.ma>: Great match"));
        // The refused address never reached the server.
        assertTrue(!serverLog().contains("<yassine@example>"));

        fill(form, "Yassine", "yassine@example.ma", "Great match");
        // The same comment sent again gets the server's duplicate answer, shown as a toast.
        waitFor(() -> "Duplicate comment detected.".equals(ShadowToast.getTextOfLatestToast()));

        // An id the server does not know; the toast joins its error code and message with ": ".
        form.postId = "P99";
        fill(form, "Yassine", "yassine@example.ma", "Another one");
        waitFor(() -> "rest_post_invalid_id: Invalid post ID.".equals(ShadowToast.getTextOfLatestToast()));

        fill(commentForm(postScreen("P16")), "Yassine", "yassine@example.ma", "Good squad");
        // Checked right after the tap with no wait, so this message comes without a round trip to
        // the server.
        assertEquals("Comments are closed for this post", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingBeforeTheCommentIsAnsweredKeepsTheAppRunning() throws IOException {
        ActivityController<PostViewActivity> screen = postScreen("P13");
        CommentFragment form = commentForm(screen);
        fill(form, "Salma", "salma@example.ma", "See you on Saturday");
        // The second comment goes to an unknown id, so an error answer is on its way too.
        form.postId = "P99";
        fill(form, "Salma", "salma@example.ma", "And after the match");
        // The screen is gone before either answer arrives.
        screen.pause().stop().destroy();
        // Lets both answers arrive after the screen is destroyed; the test fails if handling them
        // throws.
        idle(1000);
        // The first comment still reached the server.
        assertTrue(serverLog().contains("comment on 13 from Salma <salma@example.ma>: See you on Saturday"));
    }

    @Test
    public void bookmarkIsListedUntilRemoved() {
        MainActivity activity = launch(MainActivity.class);
        // Menu item id 1 toggles the bookmark; this first tap adds it.
        shadowOf(openFromRecent(activity, 0)).clickMenuItem(1);
        menu(activity).performIdentifierAction(R.id.menu_bookmarks, 0);
        BookmarkFragment bookmarks = shown(activity, BookmarkFragment.class);
        assertEquals(Arrays.asList("Parliament passes the new budget"), rows(bookmarks));

        tap(bookmarks, 0);
        PostViewActivity post = follow(activity, PostViewActivity.class);
        waitFor(() -> !texts(post.findViewById(R.id.post_content)).get(0).isEmpty());
        // The second tap on the same item removes it.
        shadowOf(post).clickMenuItem(1);
        menu(activity).performIdentifierAction(R.id.menu_bookmarks, 0);
        // Three entries (the recent list and two bookmark lists); waiting makes shown return the
        // newest one.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 3);
        assertTrue(rows(shown(activity, BookmarkFragment.class)).isEmpty());
    }
}
