/*
 * Application singleton shared by all screens. onCreate records the instance, and the getters
 * create the Volley request queue and the SQLite repository on first use. The settings field stays
 * null until SplashActivity sets it after loading the site settings.
 */
package com.app.promomaroclite.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.app.promomaroclite.models.Settings;

import java.io.File;

/**
 * The application: holds the request queue, the site settings loaded at the start and the
 * local repository.
 */
public class AppController extends Application {

    /** Base address of the site's API; the system property api.url points it elsewhere. */
    public static final String API_URL = System.getProperty("api.url",
            "https://www.news-portal.example/wp-json/bp4a-api/v2/");

    /**
     * Set in onCreate, which runs before any activity, so getInstance is non-null for screens.
     */
    private static AppController instance;
    private RequestQueue requestQueue;
    private Settings settings;
    private Repository repository;

    public static synchronized AppController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The queue is built on the first request, with a disk cache under "volley" in the app's cache
     * folder, and started once; later calls only add to it.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        requestQueue.add(request);
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * One Repository is shared, so all screens use the same database helper.
     */
    public Repository getRepository() {
        if (repository == null) {
            repository = new Repository(this);
        }
        return repository;
    }
}
