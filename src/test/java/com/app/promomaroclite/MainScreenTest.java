/*
 * Robolectric tests of the main screen against the local API server. They cover the navigation
 * drawer built from the site settings, the back button, category, page and custom entries, the
 * drawer header, the contact form, search, authors and the tab-mode setting. Each test starts
 * through launch, so the splash screen loads the settings first, and tapDrawer drives the drawer
 * through its menu. One test stops the server and restarts it in finally, because the server is
 * shared by the whole run.
 */
package com.app.promomaroclite;

import static com.app.promomaroclite.AppHost.dialogTexts;
import static com.app.promomaroclite.AppHost.follow;
import static com.app.promomaroclite.AppHost.menu;
import static com.app.promomaroclite.AppHost.search;
import static com.app.promomaroclite.AppHost.serverLog;
import static com.app.promomaroclite.AppHost.texts;
import static com.app.promomaroclite.AppHost.launch;
import static com.app.promomaroclite.AppHost.rows;
import static com.app.promomaroclite.AppHost.shown;
import static com.app.promomaroclite.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.app.promomaroclite.activities.ContactActivity;
import com.app.promomaroclite.activities.ExternalPageActivity;
import com.app.promomaroclite.activities.MainActivity;
import com.app.promomaroclite.activities.MainTabModeActivity;
import com.app.promomaroclite.activities.PagesActivity;
import com.app.promomaroclite.activities.SearchFragment;
import com.app.promomaroclite.activities.SettingsActivity;
import com.app.promomaroclite.activities.SocialFragment;
import com.app.promomaroclite.activities.SplashActivity;
import com.app.promomaroclite.fragments.AuthorsFragment;
import com.app.promomaroclite.fragments.CategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps the drawer item with this title. */
    static void tapDrawer(MainActivity activity, String title) {
        Menu menu = drawer(activity);
        // Uses the first item whose title matches exactly; performIdentifierAction triggers the
        // same handling as a tap.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        // A missing title fails the test at once.
        throw new AssertionError("no drawer item " + title);
    }

    @Test
    public void startShowsDrawerAndRecentPosts() {
        MainActivity activity = launch(MainActivity.class);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer(activity).size(); i++) {
            items.add(drawer(activity).getItem(i).getTitle().toString());
        }
        // Eight entries, in the order the settings give them.
        assertEquals(Arrays.asList("Recently added", "Politics", "Sports", "Elections", "North region",
                "About us", "Partner site", "Archive"), items);
        List<String> recent = rows(shown(activity, CategoryFragment.class));
        // Eight recent posts; the first and last rows pin their order.
        assertEquals(8, recent.size());
        assertEquals("Parliament passes the new budget", recent.get(0));
        assertEquals("Cup final set for Saturday", recent.get(7));
    }

    @Test
    public void startWithoutTheApiUsesTheLastSettingsElseOffersRetry() {
        AppHost.stopServer();
        try {
            SplashActivity splash = AppHost.start(SplashActivity.class, new Intent());
            // With the server down, the splash screen shows its error dialog.
            waitFor(() -> dialogTexts().contains("Could not load the site settings"));
            // Restarting before the tap lets the retry succeed, so the app goes on to the main
            // screen.
            AppHost.startServer();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            follow(splash, MainActivity.class);

            // With the server down again, the start must use the settings saved by the previous
            // load, giving the same eight drawer entries.
            AppHost.stopServer();
            assertEquals(8, drawer(launch(MainActivity.class)).size());
        } finally {
            // Restores the server for the other tests even when an assertion failed.
            AppHost.startServer();
        }
    }

    @Test
    public void categoryEntryListsOnlyItsPosts() {
        MainActivity activity = launch(MainActivity.class);
        // Waits for the recent list first, so the back stack holds one entry before the tap.
        rows(shown(activity, CategoryFragment.class));
        tapDrawer(activity, "Sports");
        // Two entries: the recent list and the Sports list.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        assertEquals(Arrays.asList("Derby ends in a draw", "National team names its squad", "Cup final set for Saturday"),
                rows(shown(activity, CategoryFragment.class)));
        assertEquals("Sports", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void backClosesDrawerThenStepsBackThenAsks() {
        MainActivity activity = launch(MainActivity.class);
        tapDrawer(activity, "Politics");
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(Gravity.START);
        waitFor(() -> {
            // computeScroll steps the drawer's slide animation, which would not advance by itself
            // here.
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(Gravity.START);
        });

        // The first back closes only the drawer; the back stack keeps both entries.
        activity.onBackPressed();
        waitFor(() -> {
            drawerLayout.computeScroll();
            return !drawerLayout.isDrawerOpen(Gravity.START);
        });
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The second back pops the category and shows no dialog.
        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertTrue(dialogTexts().isEmpty());

        // With one entry left, back asks before leaving, and the activity stays open.
        activity.onBackPressed();
        waitFor(() -> dialogTexts().contains("Do you want to leave the app?"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void intentCategoryIdOpensThatMenuEntry() {
        // The first launch loads the settings in which the intent's category id is looked up.
        launch(MainActivity.class);
        // Id "2" is the Sports entry, which has three posts.
        Intent intent = new Intent().putExtra("intent_cat_id", "2").putExtra("intent_cat_name", "Sports");
        MainActivity activity = AppHost.start(MainActivity.class, intent);
        assertEquals(3, rows(shown(activity, CategoryFragment.class)).size());
        assertEquals("Sports", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void pageEntryShowsThePageWithoutComments() {
        MainActivity activity = launch(MainActivity.class);
        tapDrawer(activity, "About us");
        PagesActivity page = follow(activity, PagesActivity.class);
        waitFor(() -> texts(page.findViewById(R.id.post_content)).get(0).contains("We report the news"));
        assertEquals("About us", page.getTitle().toString());
        // Pages get no comment form.
        assertNull(page.getSupportFragmentManager().findFragmentById(R.id.comment_container));
    }

    @Test
    public void customEntryShowsItsAddressAndUnknownTypeSaysSo() {
        MainActivity activity = launch(MainActivity.class);
        tapDrawer(activity, "Archive");
        // An entry of unknown type shows a toast and starts nothing.
        waitFor(() -> "Error in creating fragment".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        tapDrawer(activity, "Partner site");
        ExternalPageActivity page = follow(activity, ExternalPageActivity.class);
        WebView web = (WebView) page.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        // The custom entry loads its configured address in a WebView.
        assertEquals("https://partner.news-portal.example/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void headerShowsVersionAndSocialPages() {
        MainActivity activity = launch(MainActivity.class);
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header shows the version. The social button opens its page inside the main screen,
        // with the network's name as the title.
        assertEquals("Version 1.0", texts(header.findViewById(R.id.appVersionBuild)).get(0));
        header.findViewById(R.id.twitter_btn).performClick();
        WebView web = (WebView) shown(activity, SocialFragment.class).getView();
        assertEquals("http://twitter.com/exampleshop", shadowOf(web).getLastLoadedUrl());
        assertEquals("Twitter", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void contactFormSendsOnlyAValidMessage() throws IOException {
        MainActivity activity = launch(MainActivity.class);
        // The floating button opens the contact screen.
        activity.findViewById(R.id.fab).performClick();
        ContactActivity contact = follow(activity, ContactActivity.class);
        EditText email = contact.findViewById(R.id.your_email);
        EditText message = contact.findViewById(R.id.your_comment);
        ((EditText) contact.findViewById(R.id.your_name)).setText("Nadia");
        // An address with no dot after the @ is refused with a field error and never sent, as the
        // last check shows.
        email.setText("nadia@example");
        message.setText("Please cover the marathon");
        contact.findViewById(R.id.post_comment).performClick();
        assertEquals("Please enter a valid email address", email.getError().toString());

        email.setText("nadia@example.ma");
        contact.findViewById(R.id.post_comment).performClick();
        // The message field is cleared once the send is done.
        waitFor(() -> message.getText().length() == 0);
        assertTrue(dialogTexts().contains("Your message has been sent"));
        assertTrue(serverLog().contains("contact message from Nadia <nadia@example.ma>: Please cover the marathon"));
        assertFalse(serverLog().contains("<nadia@example>"));
    }

    @Test
    public void searchListsMatchesOrSaysNone() {
        MainActivity activity = launch(MainActivity.class);
        // A lowercase query still finds the title that starts with a capital.
        search(activity, "derby");
        assertEquals(Arrays.asList("Derby ends in a draw"), rows(shown(activity, SearchFragment.class)));

        search(activity, "volcano");
        // The second search adds a third entry (the recent list plus two searches); waiting for it
        // makes shown return the new fragment, not the first.
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 3);
        SearchFragment none = shown(activity, SearchFragment.class);
        assertTrue(rows(none).isEmpty());
        assertTrue(texts(none.getView()).contains("No posts found"));
    }

    @Test
    public void authorsAreListedWithTheirPostCounts() {
        MainActivity activity = launch(MainActivity.class);
        // Author rows come from their toString, a name plus a post count.
        menu(activity).performIdentifierAction(R.id.menu_authors, 0);
        assertEquals(Arrays.asList("Amina Idrissi (2 posts)", "Karim Benali (3 posts)", "Sara Haddad (3 posts)"),
                rows(shown(activity, AuthorsFragment.class)));
    }

    @Test
    public void tabSwitchMakesTheNextStartOpenTabs() {
        MainActivity activity = launch(MainActivity.class);
        menu(activity).performIdentifierAction(R.id.menu_settings, 0);
        SettingsActivity settings = follow(activity, SettingsActivity.class);
        // Waits for the settings list's single item, the tab switch.
        waitFor(() -> settings.getListView().getCount() == 1);
        settings.getListView().performItemClick(null, 0, 0);
        // launch fails unless the splash screen now opens the tab-mode activity.
        launch(MainTabModeActivity.class);
    }
}
