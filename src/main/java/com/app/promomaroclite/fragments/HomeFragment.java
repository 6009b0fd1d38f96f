/*
 * Builds the home screen: a featured-post carousel with page dots, followed by one horizontal
 * section for each category stored in the app repository. loadContent starts loading only when the
 * device is online or the featured cache exists. loadAllCategories then calls loadFeatured and one
 * loadCategory per category. Each loader reads its cached JSON when offline, and when online it
 * fetches fresh JSON, writes it back to the cache and renders it. showFeatured fills
 * `featuredPosts`, which FeaturedPagerAdapter reads, and addCategorySection appends a section to
 * `gridWrapper`. Tapping any post opens PostViewActivity with a "P"-prefixed id, going through the
 * password prompt when the post is protected.
 */
package com.app.promomaroclite.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyLog;
import com.app.promomaroclite.R;
import com.app.promomaroclite.activities.PostViewActivity;
import com.app.promomaroclite.app.AppController;
import com.app.promomaroclite.models.Category;
import com.app.promomaroclite.models.Post;
import com.app.promomaroclite.utils.ActivityHelper;
import com.app.promomaroclite.utils.Analytics;
import com.app.promomaroclite.utils.NetworkChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Kept so setupViewPager and the offline Snackbar can reach the current layout after
     * onCreateView returns.
     */
    View rootView;
    Typeface typeface;
    LinearLayout gridWrapper;
    /**
     * Shared with FeaturedPagerAdapter, whose page count and page contents come straight from this
     * list.
     */
    ArrayList<Post> featuredPosts = new ArrayList<Post>();
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    /**
     * Taken from the server's "total_items" field, not from the feed length, and it sets how many
     * dots updateDots draws.
     */
    private Integer totalItems;
    private FeaturedPagerAdapter pagerAdapter;
    private CoordinatorLayout coordinatorLayout;
	/**
	 * Created in onCreateView before loadContent runs; every load path asks it whether to use the
	 * network or the cache.
	 */
	private NetworkChecker networkChecker;
    /**
     * Only the featured cache is consulted, so the category sections may still find their own
     * caches empty.
     */
    private static Boolean hasCachedPosts(Context context) {
        String cache = ActivityHelper.readCache(context, "cache_featured_posts", "cache");
        return !cache.isEmpty() && cache != null;
    }

    /**
     * Rebuilds every dot on each call rather than recolouring two of them: all `totalItems`
     * bullets are drawn in the inactive colour, then the one at activePosition is switched to the
     * active colour.
     */
    private void updateDots(int activePosition) {
        Log.d(TAG, String.valueOf(totalItems));
        dots = new TextView[totalItems];
        dotsLayout.removeAllViews();
        for (int i = 0; i < totalItems; i++) {
            dots[i] = new TextView(getActivity());
            dots[i].setText(ActivityHelper.decodeHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(ActivityHelper.getColor(R.color.viewpager_inactive, getActivity()));
            dotsLayout.addView(dots[i]);
        }
        // With zero items no dot exists to highlight, so the highlight step is skipped.
        if (dots.length > 0) {
            dots[activePosition].setTextColor(ActivityHelper.getColor(R.color.viewpager_active, getActivity()));
        }
    }

    /**
     * Filled by loadAllCategories from the repository; each entry's id drives one loadCategory
     * call.
     */
    private List<Category> categories;

    /**
     * Offline, renders the cached JSON stored under "cache_grid_posts_" plus the id; online,
     * requests that category's featured posts and caches the reply under the same key.
     */
    private void loadCategory(final String categoryId) {
        Boolean cacheOnly = true;
        Log.i(TAG, String.valueOf(cacheOnly));
		Log.i(TAG, String.valueOf(networkChecker.isConnected()));
		if (networkChecker.isConnected() == false){
			String cacheContent = ActivityHelper.readCache(getActivity(), "cache_grid_posts_" + categoryId, "cache");
				 // Offline with an empty cache the method does nothing, so that category simply
				 // has no section.
				 if(!cacheContent.isEmpty()){
					if (cacheContent == null) {
						return;
					}
					JSONObject cacheItem;
					try {
						cacheItem = new JSONObject(cacheContent);
						addCategorySection(cacheItem, categoryId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				}
		} else {
        // The current time in milliseconds is appended as "t", so each request URL differs, for
        // example featured_category/7?t= followed by that number.
        final String url = AppController.API_URL
                + "featured_category/_CAT_ID_".replace("_CAT_ID_", categoryId) + "?t=" + System.currentTimeMillis();
        Log.d(TAG, url);
        final JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url,null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                // The cache is written before rendering, so a later offline load shows this same
                // content.
                ActivityHelper.writeCache(getActivity(), "cache_grid_posts_" + categoryId, response.toString(), "cache");
                addCategorySection(response, categoryId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the category section is left out and no retry is made.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", ActivityHelper.getAuthHeader());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonReq);
		}
    }

    /**
     * Expects the server's JSON object with an optional "error", plus "total_items" and a "feed"
     * array; an error key shows a toast and a null feed leaves the carousel untouched.
     */
    private void showFeatured(JSONObject response) {
        JSONArray feedArray;
        if (response == null) {
            return;
        }
        try {
            if (response.has("error")) {
                String errorMessage = response.getString("error");
                Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            // A null "feed" ends the method before totalItems or featuredPosts change, so an
            // earlier carousel stays as it was.
            if (response.isNull("feed")) {
                return;
            }
            totalItems = response.getInt("total_items");
            feedArray = response.getJSONArray("feed");

            // now store the items in the array, in place of those of an earlier load
            featuredPosts.clear();
            for (int i = 0; i < feedArray.length(); i++) {
                JSONObject postObj = (JSONObject) feedArray.get(i);
                Post post = new Post();
                post.setId(postObj.getInt("id"));
                post.setName(postObj.getString("name"));
                post.setCategory(postObj.getString("category"));
                // image_big and url may be JSON null and are kept as Java null; the other fields
                // are required, and a missing one throws and ends in the "Featured:" toast.
                post.setImageBig(postObj.isNull("image_big") ? null : postObj.getString("image_big"));
                post.setTimestamp(postObj.getString("timeStamp"));
                post.setAuthor(postObj.getString("author"));
                post.setUrl(postObj.isNull("url") ? null : postObj.getString("url"));
                post.setProtected(postObj.getBoolean("is_protected"));
                post.setPassword(postObj.getString("post_password"));
                featuredPosts.add(post);
            }

            // Set up the view pager with the loaded posts
            setupViewPager();

        } catch (JSONException e) {
            e.printStackTrace();
            // Posts parsed before the failing entry stay in featuredPosts, but the pager is not
            // rebuilt for them.
            Toast.makeText(getActivity().getApplicationContext(), "Featured: " + getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Inflates one gridview_category section whose title and "more" button use the response's
     * "category" name, adds a grid item for each feed entry and appends the whole section to
     * gridWrapper.
     */
    private void addCategorySection(JSONObject response, final String categoryId) {
        if (response == null) {
            return;
        }
        try {
            if (response.has("error")) {
                String errorMessage = response.getString("error");
                Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                return;
            }

            if (response.isNull("feed")) {
                return;
            }
            JSONArray feedArray;
            // The inner catch takes any exception while the section is built, so a bad entry drops
            // the whole section; the outer catch only covers reading the top-level "error" and
            // "feed" keys.
            try {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View categorySection = inflater.inflate(R.layout.gridview_category, null, false);
                final TextView button = (TextView) categorySection.findViewById(R.id.btnCategory);
                final String categoryName = response.getString("category");

                TextView categoryTitle;
                categoryTitle = (TextView) categorySection.findViewById(R.id.category_title);
                categoryTitle.setText(ActivityHelper.decodeHtml(categoryName));

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Take user to category view
                        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar()
                                .setTitle(categoryName);
                        // Replaces whatever fragment fills frame_container, so the home screen is
                        // swapped out rather than stacked.
                        Fragment browseFragment = CategoryFragment.newInstance(CategoryFragment.CategoryType.CATEGORY, categoryId, categoryName);
                        getFragmentManager()
                                .beginTransaction()
                                .replace(R.id.frame_container, browseFragment).commit();
                    }
                });
                LinearLayout feedLayout = (LinearLayout) categorySection.findViewById(R.id.recycler_view);
                feedArray = response.getJSONArray("feed");
                // now store the items in the array
                for (int i = 0; i < feedArray.length(); i++) {
                    JSONObject postObj = (JSONObject) feedArray.get(i);
                    View gridItem = inflater.inflate(R.layout.listview_item_grid, null, false);
                    // name
                    TextView name = (TextView) gridItem.findViewById(R.id.post_name);
                    name.setText(ActivityHelper.decodeHtml(postObj.getString("name")));
                    // image
                    ImageView imageView = (ImageView) gridItem.findViewById(R.id.feedImage1);

                    // Picasso loads the image in the background and fills the view when it
                    // arrives, so the section is added before the images appear.
                    com.squareup.picasso.Picasso.get()
                            .load(postObj.getString("image_big"))
                            .into(imageView);
                    // Only the fields the click handler and lock icon need are stored here, unlike
                    // the fuller Post built for the carousel.
                    final Post post = new Post();
                    post.setId(postObj.getInt("id"));
                    post.setName(postObj.getString("name"));
                    post.setProtected(postObj.getBoolean("is_protected"));
                    post.setPassword(postObj.getString("post_password"));

                    ImageView lockIcon;
                    lockIcon = (ImageView) gridItem.findViewById(R.id.icon_lock);
                    if (post.isProtected()) {
                        lockIcon.setVisibility(View.VISIBLE);
                    } else {
                        lockIcon.setVisibility(View.GONE);
                    }
                    gridItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent mIntent = new Intent();
                            mIntent.setClass(getActivity(), PostViewActivity.class);
                            // The "P" prefix is the form CommentFragment strips to recover the
                            // numeric id.
                            mIntent.putExtra("post_id", "P" + post.getId());
                            mIntent.putExtra("post_title", post.getName());
                            if (post.isProtected()) {
                                // Protected posts go through ActivityHelper with the stored
                                // password instead of being opened directly.
                                ActivityHelper.openPostWithPassword(getActivity(), post.getPassword(), mIntent);
                            } else {
                                startActivity(mIntent);
                            }
                        }
                    });

                    feedLayout.addView(gridItem);
                }
                // Sections are appended as they finish: offline they follow repository order,
                // while online they can appear in whatever order the responses arrive.
                this.gridWrapper.addView(categorySection);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Proceeds when online or when featured posts are cached; otherwise shows an indefinite
     * Snackbar whose action runs this same check again.
     */
    private void loadContent() {

		if (networkChecker.isConnected() || hasCachedPosts(getActivity())) {
            loadAllCategories();
            return;
        }

        // No internet show snackbar
        Snackbar snackbar = Snackbar.make(rootView, R.string.no_internet, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.recheck, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap re-checks connectivity and the cache, so the user can retry as
                        // often as needed.
                        loadContent();
                    }
                });
        snackbar.show();
    }

    /**
     * The featured request is started first, but every request is asynchronous, so the carousel
     * and the sections can appear in any order.
     */
    private void loadAllCategories() {
        loadFeatured();
        // Categories come from the local repository, not from the server, so only categories
        // already stored get sections.
        categories = AppController.getInstance().getRepository().getAllCategories();
        for (Category category : categories) {
            loadCategory(category.getId());
        }
    }

    /**
     * Mirrors loadCategory for the carousel, using the single cache key "cache_featured_posts" and
     * the "featured/" endpoint.
     */
    private void loadFeatured() {
		
		if (networkChecker.isConnected() == false){
			String cacheContent = ActivityHelper.readCache(getActivity(), "cache_featured_posts", "cache");
				 if(!cacheContent.isEmpty()){
					if (cacheContent == null) {
						return;
					}
					JSONObject cacheItem;
					try {
						cacheItem = new JSONObject(cacheContent);
						showFeatured(cacheItem);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				}
		} else {
        // The "t" timestamp gives a distinct URL for each call, as in loadCategory.
        final String url = AppController.API_URL + "featured/?t=" + System.currentTimeMillis();
        final JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url,null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                if (getActivity() == null) {
                    return;
                }
                // This is the cache that hasCachedPosts later checks to decide whether offline
                // loading is possible.
                ActivityHelper.writeCache(getActivity(), "cache_featured_posts", response.toString(), "cache");
                showFeatured(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", ActivityHelper.getAuthHeader());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonReq);
		}
    }

    /**
     * Prepare featured section of the view
     */
    public void setupViewPager() {
        // The views are looked up again on each call and a new adapter is set, so a second
        // featured load replaces the first pager contents.
        dotsLayout = (LinearLayout) rootView.findViewById(R.id.layout_dots);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Draws the dots for the first page before the adapter is set, matching the pager's
        // starting position.
        updateDots(0);

        ViewPager.OnPageChangeListener viewPagerListener;
        viewPagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Update view pager dots
                updateDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        // Each call creates a fresh adapter over the shared featuredPosts list instead of
        // notifying an existing one.
        pagerAdapter = new FeaturedPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(viewPagerListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.lv);

        ActivityHelper.prepare(getActivity());
        // Gridview wrapper
        gridWrapper = (LinearLayout) rootView.findViewById(R.id.grid_view_wrapper);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/patuaone.ttf");

        // Load content for each new view: a fragment recreated from saved state has none either
        networkChecker = new NetworkChecker(getActivity());
        // Must come after networkChecker is assigned, since every load path queries it.
        loadContent();
        // The title is set only on a fresh creation; after a restore the content is still reloaded
        // above.
        if (savedInstanceState == null) {
            // Update actionbar title
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(R.string.home);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Fragment one call onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "Fragment on call onDestoryView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen, using the class name, each time the fragment becomes visible.
        Analytics.trackScreen(getActivity(), TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds carousel pages on demand from featuredPosts, so the list must be filled before the
     * adapter is set on the pager.
     */
    public class FeaturedPagerAdapter extends android.support.v4.view.PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // correct match.
            return view == object;
        }

        @Override
        public int getCount() {
            // Reflects featuredPosts at the moment the pager asks, which is why showFeatured
            // clears and refills the list before setting up a new adapter.
            return featuredPosts.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                // getActivity is needed here, so a page built while the fragment is detached
                // throws and ends up in the catch below.
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.viewpager_item, container, false);
                final Post post = featuredPosts.get(position);
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(ActivityHelper.decodeHtml(post.getName()));
                TextView category = (TextView) view.findViewById(R.id.category);
                category.setText(ActivityHelper.decodeHtml(post.getCategory()));

                ImageView imageView = (ImageView) view.findViewById(R.id.feedImage1);
                com.squareup.picasso.Picasso.get()
                        .load(post.getImageBig())
                        .into(imageView);
                TextView author = (TextView) view.findViewById(R.id.post_author);
                author.setText(String.format(getString(R.string.post_by), ActivityHelper.decodeHtml(post.getAuthor())));
                // Convert timestamp
                long timestamp = Long.parseLong(post.getTimestamp());
                // The timestamp is read as epoch milliseconds and shown relative to now at second
                // resolution, for example "5 minutes ago".
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                TextView timeStamp = (TextView) view.findViewById(R.id.timestamp);
                timeStamp.setText(String.format(getString(R.string.publish_on), timeAgo));

                ImageView lockIcon;
                lockIcon = (ImageView) view.findViewById(R.id.icon_lock);
                if (post.isProtected()) {
                    lockIcon.setVisibility(View.VISIBLE);
                } else {
                    lockIcon.setVisibility(View.GONE);
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent mIntent = new Intent();
                        mIntent.setClass(getActivity(), PostViewActivity.class);
                        mIntent.putExtra("post_id", "P" + post.getId());
                        mIntent.putExtra("post_title", post.getName());
                        if (post.isProtected()) {
                            ActivityHelper.openPostWithPassword(getActivity(), post.getPassword(), mIntent);
                        } else {
                            startActivity(mIntent);
                        }

                    }
                });

                // The page must be added to the container by the adapter itself, and destroyItem
                // removes it again.
                container.addView(view);
                return view;
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while building a page, such as a non-numeric timestamp, returns null
                // instead of a page view.
                return null;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added for this position.
            container.removeView((View) object);
        }
    }
}
