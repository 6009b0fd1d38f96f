/*
 * Hosts the main screen: a navigation drawer whose menu is built at startup from the app settings,
 * and a single fragment container whose content follows the selected drawer item, search query or
 * toolbar action. populateNavigation gives every drawer item an id equal to the position that
 * openMenuItem understands, and keeps a parallel list so that a position of n maps to entry n - 1.
 * openMenuItem either swaps the fragment onto the back stack or starts a separate activity for
 * static and external pages. onBackPressed reads the depth of that back stack to choose between
 * going back one screen and asking to leave.
 */
package com.app.promomaroclite.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.promomaroclite.R;
import com.app.promomaroclite.app.AppController;
import com.app.promomaroclite.fragments.AuthorsFragment;
import com.app.promomaroclite.fragments.BookmarkFragment;
import com.app.promomaroclite.fragments.CategoryFragment;
import com.app.promomaroclite.fragments.HomeFragment;
import com.app.promomaroclite.models.Category;
import com.app.promomaroclite.utils.ActivityHelper;
import com.app.promomaroclite.utils.Analytics;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = MainActivity.class.getSimpleName();

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private SearchView searchView;
    private Menu menu;
    /**
     * Entries read from the settings, either the custom menu or the category list, depending on
     * the configured menu type.
     */
    private List<Category> menuEntries;
    /**
     * Drawer entries in the order their menu items were added, so that item id n is found at index
     * n - 1. Each populateNavigation call appends to this list without clearing it.
     */
    private ArrayList<Category> menuEntryList = new ArrayList<Category>();
    /**
     * The drawer item currently shown as checked. It is set in populateNavigation before any
     * handler reads it, and onBackPressed and onNavigationItemSelected depend on that.
     */
    private MenuItem selectedMenuItem;
    private String currentSection = "";

    private int menuIdOffset = 0;

    //Default fragment position
    private int defaultPosition = 1;

    /**
     * Turns a drawer position into a screen. A position of -1 opens the recent posts and 0 opens
     * home. Any larger position n uses menuEntryList.get(n - 1), so n must lie between 1 and the
     * list size. For example, position 3 reads the third entry; if that entry has type "post_tag",
     * a POST_TAG CategoryFragment is opened.
     */
    private void openMenuItem(int position, String title) {
        Boolean isStaticPage = false;
        Boolean isCustomPage = false;
        Log.d(TAG, String.valueOf(position));
        Fragment fragment = null;
        Category category = null;
        switch (position) {
            case -1:
                // Recently added posts
                currentSection = "Recent";
                fragment = CategoryFragment.newInstance(CategoryFragment.CategoryType.RECENT, null, getString(R.string.recently_added));
                break;

            case 0:
                currentSection = "Home";
                fragment = new HomeFragment();
                break;

            default:
                currentSection = "Other";
                //find category in list, menu ids start at 1
                int catIndex = position - 1;
                // Throws IndexOutOfBoundsException when the position is past the last drawer
                // entry, for instance a category id passed in the launch extras that is not in the
                // current menu.
                category = menuEntryList.get(catIndex);
                Log.d(TAG, String.valueOf(position));
                Log.d(TAG, category.getType());
                // Stays null for "page" and "custom" entries and for any unrecognised type, so no
                // fragment is built and the else branch below decides what happens.
                CategoryFragment.CategoryType type = null;

                if (category.getType().equals("category")) {
                    type = CategoryFragment.CategoryType.CATEGORY;
                } else if (category.getType().equals("taxonomy")) {
                    type = CategoryFragment.CategoryType.TAXONOMY;
                } else if (category.getType().equals("post_tag")) {
                    type = CategoryFragment.CategoryType.POST_TAG;
                } else if (category.getType().equals("page")) {
                    isStaticPage = true;
                } else if (category.getType().equals("custom")) {
                    isCustomPage = true;
                }

                if (type != null) {
                    fragment = CategoryFragment.newInstance(type, category.getId(), category.getTitle());
                }
                break;
        }

        // Static and external pages open in another activity, so this activity's title is left
        // unchanged for them.
        if ((isStaticPage != Boolean.TRUE) && (isCustomPage != Boolean.TRUE)) {
            setActionBarTitle(title);
        }

        if (fragment != null) {
            // Every screen chosen here goes on the back stack, including the first one opened by
            // onCreate. onBackPressed relies on this when it treats a count of 1 as the starting
            // screen. The breadcrumb title records the position as text.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .addToBackStack(null)
                    .setBreadCrumbTitle(String.valueOf(position))
                    .commit();
        } else {
            Intent intent = new Intent();
            if (isStaticPage == Boolean.TRUE) {
                intent.setClass(this, PagesActivity.class);
                // category cannot be null here, because isStaticPage and isCustomPage are only set
                // in the default branch after category is assigned. The page id is sent with a "P"
                // prefix, so id 42 becomes "P42".
                intent.putExtra("post_id", "P" + category.getId());
                intent.putExtra("post_title", category.getTitle());
            } else if (isCustomPage == Boolean.TRUE) {
                //External page
                intent.setClass(this, ExternalPageActivity.class);
                intent.putExtra("httpURL", category.getUrl());
            } else {
                // error in creating fragment
                Toast.makeText(getApplicationContext(), "Error in creating fragment", Toast.LENGTH_LONG).show();
                // An entry of an unknown type ends here with a toast, and neither a fragment nor
                // an activity is opened.
                return;
            }

            startActivity(intent);
        }
    }

    private void setActionBarTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Navigates to an external social site like facebook
     *
     * @param title    The title of the destination
     * @param httpPath The path
     */
    private void openSocialFragment(CharSequence title, String httpPath) {
        // Load the social page in a fragment
        SocialFragment socialFragment = SocialFragment.newInstance(httpPath);
        if (socialFragment != null) {
            // The drawer is closed before the swap so the new content is visible. This transaction
            // is not added to the back stack, so Back skips over it.
            drawerLayout.closeDrawer(Gravity.START);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, socialFragment)
                    .commit();
            setActionBarTitle(title);
        } else {
            Toast.makeText(getApplicationContext(), "Error in creating social fragment", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the drawer header with the icon, name, version and social buttons, then adds one menu
     * item per settings entry. The recent item gets id -1, and the entries get ids 1, 2, 3 and so
     * on in list order. All items use order 1, so they stay in the order they were added.
     */
    private void populateNavigation() {
        // Get the header view
        View headerLayout = navigationView.getHeaderView(0);

        Button btnFacebook = (Button) headerLayout.findViewById(R.id.facebook_btn);
        Button btnTwitter = (Button) headerLayout.findViewById(R.id.twitter_btn);
        Button btnGooglePlus = (Button) headerLayout.findViewById(R.id.google_btn);
        TextView appName = (TextView) headerLayout.findViewById(R.id.appName);
        TextView tvAppVersion = (TextView) headerLayout.findViewById(R.id.appVersionBuild);
        ImageView ivAppIcon = (ImageView) headerLayout.findViewById(R.id.appIcon);

        // Set drawer icon and app name
        ivAppIcon.setImageResource(R.drawable.drawer_icon);
        appName.setText(R.string.app_name);
        try {
            // Reads the installed version name for the header. If the package lookup fails, the
            // version text keeps whatever the layout set.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            tvAppVersion.setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
        }

        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://www.facebook.com/exampleshop";
                openSocialFragment(getString(R.string.follow_facebook), url);
            }
        });

        btnTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://twitter.com/exampleshop";
                openSocialFragment(getString(R.string.follow_twitter), url);
            }
        });

        btnGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://plus.google.com/communities/000000000000000000000";
                openSocialFragment(getString(R.string.follow_googleplus), url);
            }
        });

        //Proceed to dynamically populate the menu
        menu = navigationView.getMenu();

        if (AppController.getInstance().getSettings().getMenuType()
                .equals("custom_menu")) {
            menuEntries = AppController.getInstance().getSettings().getCustomMenu();
        } else {
            menuEntries = AppController.getInstance().getSettings().getCategories();
        }

        // add recent menu entry as number one
        MenuItem recentMenuItem = menu.add(0, -1, 1, getString(R.string.recently_added));
        // Recent is the starting screen that onCreate opens, so it begins checked, and it becomes
        // the first item that a later selection unchecks.
        selectedMenuItem = recentMenuItem.setChecked(true);

        // The local id of the menu item selected by user (CATEGORY list), id - 1 is its index in menuEntryList
        int catId = 1;

        // Populate the navigation with the other options
        for (Category entry : menuEntries) {
            menuEntryList.add(entry);
            //Proceed to add menu item
            menu.add(0, catId, 1, entry.getTitle());
            catId++;
        }

        // Refresh the menu's list adapter so the added items show
        for (int i = 0, count = navigationView.getChildCount(); i < count; i++) {
            final View child = navigationView.getChildAt(i);
            if (child != null && child instanceof ListView) {
                final ListView menuView = (ListView) child;
                final HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
                final BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
                wrapped.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lets the exit dialog's listener reach the framework's own back handling, which this class
     * overrides.
     */
    public void defaultBackPress() {
        super.onBackPressed();
    }

    /**
     * Back first closes an open drawer. With more than one screen on the back stack, it pops one
     * screen. Otherwise it shows an exit confirmation. For example, after Home and then a
     * category, the count is 2 and Back returns to Home; at a count of 1, the dialog appears.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            // More than one entry on the back stack: go back one
            int count = getSupportFragmentManager().getBackStackEntryCount();
            Log.d(TAG, "Count: " + count);
            if (count > 1) {
                // Only the checked state is cleared here; no other drawer item is checked for the
                // screen that is restored.
                selectedMenuItem.setChecked(false);
                getSupportFragmentManager().popBackStack();
            } else {
                // Ask before leaving the app
                new android.support.v7.app.AlertDialog.Builder(this, R.style.AlertDialogCustom_Destructive)
                        .setTitle(R.string.exit_title)
                        .setMessage(R.string.exit_message)
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Runs the default back handling, then finishes the activity so it
                                // closes even if the back stack still held an entry.
                                defaultBackPress();
                                finish();
                            }
                        }).create().show();
            }


        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Forwards the new configuration to the drawer layout so it can refresh itself.
        drawerLayout.dispatchConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);

        //Set our default starting position of this activity
        defaultPosition = -1;

        //Initialize the Activity Helper
        ActivityHelper.init(this);

        //Initialize our Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        //Set our toolbar as the action bar
        setSupportActionBar(toolbar);


        //Initialize the floating action button
        FloatingActionButton fbutton = (FloatingActionButton)findViewById(R.id.fab);

        fbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, ContactActivity.class);
                    startActivity(intent);
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Must come after setSupportActionBar, because it adds the drawer icon to that toolbar.
        // syncState matches the icon to the drawer's current open or closed state.
        android.support.v7.app.ActionBarDrawerToggle actionBarDrawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.app_name, // nav drawer open - description for accessibility (lang)
                R.string.app_name); // nav drawer close - description for accessibility (lang)
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Setup drawer view
        navigationView.setNavigationItemSelectedListener(this);

        // Populate the dynamic navigation fields
        populateNavigation();

        // Set default
        if (bundle == null) {
            Intent i = getIntent();
            Bundle extras = i.getExtras();

            if (extras == null) {
                openMenuItem(defaultPosition, getString(R.string.home));
            } else {
                // If extras exist but carry no category id, nothing is opened and the container
                // stays empty.
                if (extras.getString("intent_cat_id") == null) return;
                // The id arrives as a string and is used directly as a drawer position. Text that
                // is not a number makes Integer.valueOf throw NumberFormatException.
                int catId = Integer.valueOf(extras.getString("intent_cat_id"));
                String catName = extras.getString("intent_cat_name");

                openMenuItem(catId, catName);

            }

        }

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
                //Set the title
                setActionBarTitle("Search Results for: " + query);

                searchView.onActionViewCollapsed();
                searchView.setQuery("", false);
                searchView.clearFocus();

                // Let's collapse the actionView
                menu.findItem(R.id.action_search).collapseActionView();
                currentSection = "Search";

                //Replace latest fragment
                Fragment fragment = SearchFragment.newInstance(query);

                if (fragment != null) {
                    // Search results go on the back stack like drawer screens, so Back returns to
                    // the previous screen. The breadcrumb title is given as resource id 0.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .setBreadCrumbTitle(0)
                            .commit();
                } else {
                    // error in creating fragment
                    Toast.makeText(getApplicationContext(), "Error in creating search fragment", Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        // Links the SearchView to the search configuration declared for this component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Moves the check mark from the previous item to the tapped one. The tapped item's id is
     * passed on as the position for openMenuItem. Returning true keeps the item shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // close drawer when item is tapped
        drawerLayout.closeDrawer(Gravity.START);

        // Swap UI fragments accordingly
        selectedMenuItem.setChecked(false);
        menuItem.setChecked(true);
        selectedMenuItem = menuItem;

        openMenuItem(menuItem.getItemId(), menuItem.getTitle().toString());

        return true;
    }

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
                drawerLayout.closeDrawer(Gravity.START);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(null)
                        .setBreadCrumbTitle(0)
                        .commit();
                setActionBarTitle(getString(R.string.my_bookmark));
            } else {
                Toast.makeText(getApplicationContext(), "Error in creating bookmark fragment", Toast.LENGTH_LONG).show();
            }

            return true;
        }

        // Authors button pressed
        if (item.getItemId() == R.id.menu_authors) {
            Fragment fragment = new AuthorsFragment();

            if (fragment != null) {
                drawerLayout.closeDrawer(Gravity.START);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(null)
                        .setBreadCrumbTitle(0)
                        .commit();
                setActionBarTitle(getString(R.string.action_authors));
            } else {
                Toast.makeText(getApplicationContext(), "Error in creating author fragment", Toast.LENGTH_LONG).show();
            }


            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Let's track our pageview for analytics
        Analytics.trackPageView(this, TAG);
    }
}
