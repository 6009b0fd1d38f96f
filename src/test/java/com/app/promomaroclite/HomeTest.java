/*
 * Robolectric tests of the home screen, which is the MainActivity opened with category id "0".
 * homeScreen first launches the app so the site settings load, then builds the home screen,
 * optionally with no active network. The helpers wait for the three category sections and check
 * them and the featured slider against the server's posts. The tests cover the cache, the offline
 * Recheck path, rotation and the return from the back stack.
 */
package com.app.promomaroclite;

import static com.app.promomaroclite.AppHost.launch;
import static com.app.promomaroclite.AppHost.rows;
import static com.app.promomaroclite.AppHost.shown;
import static com.app.promomaroclite.AppHost.texts;
import static com.app.promomaroclite.AppHost.views;
import static com.app.promomaroclite.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.promomaroclite.activities.MainActivity;
import com.app.promomaroclite.fragments.CategoryFragment;
import com.app.promomaroclite.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The screen opened by intent_cat_id "0", the home screen, after a start that loaded the settings. */
    static ActivityController<MainActivity> homeScreen(boolean online) {
        launch(MainActivity.class);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Going offline only after launch keeps the settings load online, so only the home
        // screen's own requests see no network.
        if (!online) {
            shadowOf(manager).setActiveNetworkInfo(null);
        }
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("intent_cat_id", "0")).setup();
    }

    static HomeFragment home(boolean online) {
        return shown(homeScreen(online).get(), HomeFragment.class);
    }

    /** Comes online and taps Recheck on the offline home screen: the posts are asked for. */
    static void recheckOnline(HomeFragment home) {
        // Waits for the offline message first, so the Recheck button exists before it is searched
        // for.
        waitFor(() -> texts(home.getView()).contains("No internet connection"));
        ConnectivityManager manager = (ConnectivityManager) home.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, so the next check finds the device online.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (Button button : views(home.getView(), Button.class)) {
            // Compares ignoring case and taps every matching button.
            if (button.getText().toString().equalsIgnoreCase("Recheck")) {
                button.performClick();
            }
        }
    }

    static LinearLayout sections(HomeFragment home) {
        LinearLayout sections = home.getView().findViewById(R.id.grid_view_wrapper);
        // One section per category checked below; fewer than three means not all answers have
        // arrived.
        waitFor(() -> sections.getChildCount() == 3);
        return sections;
    }

    static void assertShowsPosts(HomeFragment home) {
        List<String> texts = texts(sections(home));
        assertTrue(texts.containsAll(Arrays.asList("Politics", "Sports", "Economy", "Candidates list published",
                "Cup final set for Saturday", "New tram line opens in the north")));
        ViewPager slider = home.getView().findViewById(R.id.view_pager);
        // Exactly two featured posts. A repeated load would give four and fail here, which the
        // back-navigation test relies on.
        assertEquals(2, slider.getAdapter().getCount());
        assertTrue(texts(slider).containsAll(Arrays.asList("Parliament passes the new budget", "by Amina Idrissi",
                "Derby ends in a draw", "Sports")));
    }

    @Test
    public void sliderAndSectionsShowPosts() {
        HomeFragment home = home(true);
        assertShowsPosts(home);
        LinearLayout dots = home.getView().findViewById(R.id.layout_dots);
        int active = ContextCompat.getColor(home.getActivity(), R.color.viewpager_active);
        // One dot per slide. The active colour follows the page: it is on dot 0 first, and only on
        // dot 1 after moving to the second page.
        assertEquals(2, dots.getChildCount());
        assertEquals(active, ((TextView) dots.getChildAt(0)).getCurrentTextColor());
        ((ViewPager) home.getView().findViewById(R.id.view_pager)).setCurrentItem(1);
        assertEquals(active, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        assertTrue(active != ((TextView) dots.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void offlineShowsTheCachedPosts() {
        // The online visit fills the cache that the offline visit must then show.
        sections(home(true));
        assertShowsPosts(home(false));
    }

    @Test
    public void offlineWithoutCacheOffersRecheck() {
        HomeFragment home = home(false);
        // Offline with nothing cached leaves the sections empty.
        assertEquals(0, ((LinearLayout) home.getView().findViewById(R.id.grid_view_wrapper)).getChildCount());
        recheckOnline(home);
        assertShowsPosts(home);
    }

    @Test
    public void rotationWhilePostsLoadShowsThemAgain() {
        ActivityController<MainActivity> screen = homeScreen(false);
        HomeFragment home = shown(screen.get(), HomeFragment.class);
        // Landscape qualifiers make the coming configuration change a rotation.
        RuntimeEnvironment.setQualifiers("+land");
        // Rotates right after the posts are asked for, before their answers arrive.
        recheckOnline(home);
        // Recreates the activity; the new home fragment must still end up with the posts.
        screen.configurationChange().visible();
        assertShowsPosts(shown(screen.get(), HomeFragment.class));
    }

    @Test
    public void backToHomeShowsEachFeaturedPostOnce() {
        HomeFragment home = home(true);
        assertShowsPosts(home);
        MainActivity activity = (MainActivity) home.getActivity();
        // Opens a second back-stack entry, which back then pops to return home.
        MainScreenTest.tapDrawer(activity, "Recently added");
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2);
        activity.onBackPressed();
        assertShowsPosts(shown(activity, HomeFragment.class));
    }

    @Test
    public void sectionButtonOpensItsCategory() {
        HomeFragment home = home(true);
        // The first section's title and posts are compared with the category screen its button
        // opens.
        View section = sections(home).getChildAt(0);
        String title = texts(section.findViewById(R.id.category_title)).get(0);
        section.findViewById(R.id.btnCategory).performClick();
        CategoryFragment list = shown((MainActivity) home.getActivity(), CategoryFragment.class);
        assertEquals(title, ((MainActivity) list.getActivity()).getSupportActionBar().getTitle());
        assertEquals(texts(section.findViewById(R.id.recycler_view)), rows(list));
    }
}
