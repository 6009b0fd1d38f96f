/*
 * Holds one menu entry of the site settings as four strings. listFrom builds the list from a
 * settings array. It requires id, title and type on each entry and leaves url null when absent.
 * Repository stores and rebuilds entries through the constructor and getters.
 */
package com.app.promomaroclite.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A menu entry of the site settings: a category, taxonomy, tag, page or custom link. */
public class Category {

    private final String id;
    private final String title;
    private final String type;
    private final String url;

    public Category(String id, String title, String type, String url) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.url = url;
    }

    static List<Category> listFrom(JSONArray array) throws JSONException {
        List<Category> list = new ArrayList<Category>();
        // A null array, as when the settings lack the key, gives an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(new Category(o.getString("id"), o.getString("title"), o.getString("type"),
                    o.optString("url", null)));
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
