/*
 * Launches the main activity under Robolectric and prints, in order, the action bar title, every
 * drawer menu title and each row of the shown category list, so the output mirrors the main screen
 * from top to bottom.
 */
package com.app.promomaroclite;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.app.promomaroclite.activities.MainActivity;
import com.app.promomaroclite.fragments.CategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in API, launches the app as Android would and
 * prints what its main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MainActivity activity = AppHost.launch(MainActivity.class);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Menu is walked by index with size and getItem, so each drawer entry, groups included,
        // prints once in menu order.
        for (int i = 0; i < drawer.size(); i++) {
            System.out.println("Drawer: " + drawer.getItem(i).getTitle());
        }
        // Rows come from the CategoryFragment that AppHost reports as shown on this activity after
        // launch.
        for (String row : AppHost.rows(AppHost.shown(activity, CategoryFragment.class))) {
            System.out.println("Post: " + row);
        }
    }
}
