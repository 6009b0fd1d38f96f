/*
 * Checks the tabbed main screen through AppHost helpers: tabScreen stores the tab_mode preference
 * before every launch, one test compares tab titles, the Elections tab's rows and the status bar
 * color, and the other runs a search and steps back out of it twice. Expected titles and rows are
 * literal strings, so they change whenever the post data the launched app receives changes.
 */
package com.app.promomaroclite;

import static com.app.promomaroclite.AppHost.dialogTexts;
import static com.app.promomaroclite.AppHost.launch;
import static com.app.promomaroclite.AppHost.rows;
import static com.app.promomaroclite.AppHost.search;
import static com.app.promomaroclite.AppHost.shown;
import static com.app.promomaroclite.AppHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.app.promomaroclite.activities.MainTabModeActivity;
import com.app.promomaroclite.activities.SearchFragment;
import com.app.promomaroclite.adapters.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabTest {

    /**
     * The preference is written with commit, which writes synchronously, so tab_mode is already
     * true when the activity launched on the next line reads it.
     */
    static MainTabModeActivity tabScreen() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("tab_mode", true).commit();
        return launch(MainTabModeActivity.class);
    }

    @Test
    public void tabsFollowTheMenuAndListTheirPosts() {
        MainTabModeActivity activity = tabScreen();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(Arrays.asList("Recent", "Politics", "Sports", "Elections", "North region"), titles);
        // Tab indices start at 0, so index 3 is the fourth title in the list above, "Elections".
        tabs.getTabAt(3).select();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // The fragment is taken from the adapter at the same index 3, so the Elections list is
        // matched by position and would silently compare another tab if the order changed.
        ListFragment elections = (ListFragment) ((ViewPagerAdapter) pager.getAdapter()).getItem(3);
        assertEquals(Arrays.asList("Parliament passes the new budget", "Candidates list published"), rows(elections));
        // The tabbed screen is expected to color the status bar with primary_dark.
        assertEquals(ContextCompat.getColor(activity, R.color.primary_dark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void searchShowsOverTheTabsUntilBack() {
        MainTabModeActivity activity = tabScreen();
        // The query "tram" is expected to match exactly one post.
        search(activity, "tram");
        assertEquals(Arrays.asList("New tram line opens in the north"), rows(shown(activity, SearchFragment.class)));
        View pager = activity.findViewById(R.id.viewpager);
        View overlay = activity.findViewById(R.id.rLayout);
        // While results are shown, the pager is hidden and the rLayout overlay holds the search
        // list.
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // The first back press only closes the search overlay and restores the pager.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, overlay.getVisibility());

        // With no overlay left, a second back press is expected to open the leave confirmation
        // dialog rather than close the activity at once.
        activity.onBackPressed();
        waitFor(() -> dialogTexts().contains("Do you want to leave the app?"));
    }
}
