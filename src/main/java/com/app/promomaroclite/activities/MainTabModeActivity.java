/*
 * Shows the content as swipeable tabs: one tab for recent posts, then one for each menu entry that
 * lists posts. Search, bookmarks and authors appear in a separate overlay container. The
 * isOverlayShown flag and setSearchMode keep track of whether the tabs or that container are
 * visible. Back first closes the overlay and only then offers to leave the app.
 */
package com.app.promomaroclite.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.promomaroclite.R;
import com.app.promomaroclite.adapters.ViewPagerAdapter;
import com.app.promomaroclite.app.AppController;
import com.app.promomaroclite.fragments.AuthorsFragment;
import com.app.promomaroclite.fragments.BookmarkFragment;
import com.app.promomaroclite.fragments.CategoryFragment;
import com.app.promomaroclite.models.Category;

import java.util.List;

public class MainTabModeActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private List<Category> menuEntries;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private RelativeLayout contentLayout;
    private SearchView searchView;
    /**
     * Set to true when the tabs come from the category list rather than the custom menu.
     */
    private Boolean usingDefaultMenu = false;
    private String currentSection = "";
    /**
     * True while search results, bookmarks or authors cover the tabs; onBackPressed reads it to
     * decide what Back does.
     */
    private Boolean isOverlayShown = false;

    /**
     * Builds the adapter from the settings. Recent always comes first, followed by one tab per
     * entry of type "category", "taxonomy" or "post_tag", in list order. For example, the entries
     * [category A, page B, post_tag C] produce the tabs Recent, A and C. Entries of other types,
     * including "page" and "custom", get no tab.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Handle our menu, whether we are using a custom or default on from our server
        CategoryFragment.CategoryType type;

        if (AppController.getInstance().getSettings().getMenuType()
                .equals("custom_menu")) {
            menuEntries = AppController.getInstance().getSettings().getCustomMenu();
        } else {
            menuEntries = AppController.getInstance().getSettings().getCategories();
            usingDefaultMenu = true;
        }

        adapter.addFragment(CategoryFragment.newInstance(CategoryFragment.CategoryType.RECENT, null, getString(R.string.recently_added)), "Recent");

        for (Category cat : menuEntries) {
            type = null;

            if (cat.getType().equals("category")) {
                type = CategoryFragment.CategoryType.CATEGORY;
            } else if (cat.getType().equals("taxonomy")) {
                type = CategoryFragment.CategoryType.TAXONOMY;
            } else if (cat.getType().equals("post_tag")) {
                type = CategoryFragment.CategoryType.POST_TAG;
            } else if (cat.getType().equals("page")) {
                // Static pages get no tab
            } else if (cat.getType().equals("custom")) {
                //External pages get no tab
            }

            if (type == null) {
                continue;
            }

            adapter.addFragment(CategoryFragment.newInstance(type, cat.getId(), cat.getTitle()), cat.getTitle());
        }

        // Must run before tabLayout.setupWithViewPager in onCreate, because the tabs are created
        // from this adapter's pages and titles.
        viewPager.setAdapter(adapter);
    }

    /**
     * Switches between two views: true hides the pager and tabs and shows the content layout, and
     * false does the opposite.
     */
    private void setSearchMode(Boolean isOverlayShown) {
        if (Boolean.TRUE.equals(isOverlayShown)) {
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);

        } else {
            viewPager.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    private void applyStatusBarStyle() {
        // Status bar colouring is only available from Lollipop on. Clearing the translucent flag
        // and adding the system-bar-background flag lets the window paint the bar with
        // primary_dark.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.primary_dark));
        }
    }

    public void defaultBackPress() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back only hides the overlay and does not pop the fragment back stack, so the overlay
        // fragment stays in its container until the next overlay replaces it.
        if (Boolean.TRUE.equals(isOverlayShown)) {
            //Check first if we had our overlay layer shown
            isOverlayShown = false;
            setSearchMode(false);
        } else {
            // With no overlay showing, Back asks before leaving. Yes runs the default back
            // handling and then finishes the activity.
            new AlertDialog.Builder(this, R.style.AlertDialogCustom_Destructive)
                    .setTitle(R.string.exit_title)
                    .setMessage(R.string.exit_message)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            defaultBackPress();
                            finish();
                        }
                    }).create().show();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main_tabmode);

        // Initialize the custom toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize our content layout
        contentLayout = (RelativeLayout) findViewById(R.id.rLayout);

        // Initialize our viewpager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        applyStatusBarStyle();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.menu_main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.onActionViewCollapsed();
                searchView.setQuery("", false);
                searchView.clearFocus();

                // Let's collapse the actionView
                menu.findItem(R.id.action_search).collapseActionView();

                //Replace latest fragment
                Fragment fragment = SearchFragment.newInstance(query);

                if (fragment != null) {
                    isOverlayShown = true;
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .setBreadCrumbTitle(0)
                            .commit();
                    setSearchMode(true);
                } else {
                    // error in creating fragment
                    Toast.makeText(getApplicationContext(), "Error in creating search fragment", Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Settings opens another activity. Bookmarks and authors are placed in the overlay container,
     * just like search results. All other items go to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Settings button pressed
        if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent();
            intent.setClass(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        // Bookmarks button pressed
        if (item.getItemId() == R.id.menu_bookmarks) {
            Fragment fragment = new BookmarkFragment();

            if (fragment != null) {
                // Set together with setSearchMode(true), so that the next Back closes this overlay
                // instead of showing the exit dialog.
                isOverlayShown = true;

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(null)
                        .setBreadCrumbTitle(0)
                        .commit();
                setSearchMode(true);
            } else {
                Toast.makeText(getApplicationContext(), "Error in creating bookmark fragment", Toast.LENGTH_LONG).show();
            }

            return true;
        }

        // Authors button pressed
        if (item.getItemId() == R.id.menu_authors) {
            Fragment fragment = new AuthorsFragment();

            if (fragment != null) {
                isOverlayShown = true;

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(null)
                        .setBreadCrumbTitle(0)
                        .commit();
                setSearchMode(true);
            } else {
                Toast.makeText(getApplicationContext(), "Error in creating author fragment", Toast.LENGTH_LONG).show();
            }


            return true;
        }


        return super.onOptionsItemSelected(item);
    }
}
