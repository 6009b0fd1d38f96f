/*
 * Holds one post or page from the API answers. fromJson is the only parser: it requires id and
 * name and throws without them, while every other field is optional with an empty or false
 * default. Feed entries and single-post answers share it, so content is empty for feed rows.
 */
package com.app.promomaroclite.models;

import org.json.JSONException;
import org.json.JSONObject;

/** A post (or page) of the API's feeds. */
public class Post {

    /**
     * This is the number the bookmark table keys on. Prefixed with P, it is also what
     * PostViewActivity receives.
     */
    private int id;
    private String name;
    private String category;
    private String imageBig;
    private String timestamp;
    private String author;
    private String url;
    private boolean isProtected;
    private String password;
    private String content;

    /** Reads the feed fields of a post, and its content where the answer has one. */
    public static Post fromJson(JSONObject o) throws JSONException {
        Post post = new Post();
        // getInt and getString throw JSONException when id or name is missing, and the callers
        // catch it.
        post.setId(o.getInt("id"));
        post.setName(o.getString("name"));
        post.setCategory(o.optString("category"));
        // isNull is true for a missing key or a JSON null, so both give a null image rather than
        // an empty string.
        post.setImageBig(o.isNull("image_big") ? null : o.optString("image_big", null));
        post.setTimestamp(o.optString("timeStamp"));
        post.setAuthor(o.optString("author"));
        post.setUrl(o.isNull("url") ? null : o.optString("url", null));
        // A missing flag reads as false, so only posts the API marks are treated as protected.
        post.setProtected(o.optBoolean("is_protected"));
        // optString gives "" for a missing key; the same default applies to category, timestamp,
        // author and content.
        post.setPassword(o.optString("post_password"));
        post.content = o.optString("content");
        return post;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImageBig() {
        return imageBig;
    }

    public void setImageBig(String imageBig) {
        this.imageBig = imageBig;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getContent() {
        return content;
    }
}
