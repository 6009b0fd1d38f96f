package com.app.promomaroclite;

import static com.app.promomaroclite.AppHost.dialogTexts;
import static com.app.promomaroclite.AppHost.launch;
import static com.app.promomaroclite.AppHost.rows;
import static com.app.promomaroclite.AppHost.shown;
import static com.app.promomaroclite.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;

import com.app.promomaroclite.activities.MainActivity;
import com.app.promomaroclite.fragments.CategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    @Test
    public void startShowsDrawerAndRecentPosts() {
        MainActivity activity = launch(MainActivity.class);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer(activity).size(); i++) {
            items.add(drawer(activity).getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("Recently added", "Politics", "Sports", "Elections", "North region",
                "About us", "Partner site", "Archive"), items);
        List<String> recent = rows(shown(activity, CategoryFragment.class));
        assertEquals(8, recent.size());
        assertEquals("Parliament passes the new budget", recent.get(0));
        assertEquals("Cup final set for Saturday", recent.get(7));
    }

    @Test
    public void categoryEntryListsOnlyItsPosts() {
        MainActivity activity = launch(MainActivity.class);
        rows(shown(activity, CategoryFragment.class));
        tapDrawer(activity, "Sports");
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
            drawerLayout.computeScroll();
            return drawerLayout.isDrawerOpen(Gravity.START);
        });

        activity.onBackPressed();
        waitFor(() -> {
            drawerLayout.computeScroll();
            return !drawerLayout.isDrawerOpen(Gravity.START);
        });
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertTrue(dialogTexts().isEmpty());

        activity.onBackPressed();
        waitFor(() -> dialogTexts().contains("Do you want to leave the app?"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void intentCategoryIdOpensThatMenuEntry() {
        launch(MainActivity.class);
        Intent intent = new Intent().putExtra("intent_cat_id", "2").putExtra("intent_cat_name", "Sports");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(3, rows(shown(activity, CategoryFragment.class)).size());
        assertEquals("Sports", activity.getSupportActionBar().getTitle());
    }
}
