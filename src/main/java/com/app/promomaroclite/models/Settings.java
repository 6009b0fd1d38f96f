/*
 * Parses the settings/ answer at construction. menu_type is required and a missing one throws,
 * while custom_menu and categories become empty lists when absent.
 */
package com.app.promomaroclite.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The site settings of the API's settings/ answer: which menu to show and its entries. */
public class Settings {

    private final String menuType;
    private final List<Category> customMenu;
    private final List<Category> categories;

    public Settings(JSONObject json) throws JSONException {
        menuType = json.getString("menu_type");
        // Both lists go through Category.listFrom, so every entry needs id, title and type or the
        // whole parse fails.
        customMenu = Category.listFrom(json.optJSONArray("custom_menu"));
        categories = Category.listFrom(json.optJSONArray("categories"));
    }

    public String getMenuType() {
        return menuType;
    }

    public List<Category> getCustomMenu() {
        return customMenu;
    }

    public List<Category> getCategories() {
        return categories;
    }
}
