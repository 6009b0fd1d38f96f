/*
 * Wraps the app's SQLite file news.db, version 1, which has two tables. saveCategories replaces
 * the whole category table with the latest menu, and getAllCategories returns it in saved order.
 * The bookmarks table maps a post id to the post's JSON text; the methods below add, remove, check
 * and list those bookmarks.
 */
package com.app.promomaroclite.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.promomaroclite.models.Category;
import com.app.promomaroclite.models.Post;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Local storage: the site's categories, saved at the start for the offline home screen, and
 * the bookmarked posts, each kept as the post's JSON.
 */
public class Repository extends SQLiteOpenHelper {

    public Repository(Context context) {
        super(context, "news.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The categories table has no key, so saveCategories deletes all rows before inserting.
        // The bookmarks id is the primary key, giving one row per post.
        db.execSQL("CREATE TABLE categories (id TEXT, title TEXT, type TEXT, url TEXT)");
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, post TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveCategories(List<Category> categories) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts form one transaction. If an insert throws, endTransaction
        // without setTransactionSuccessful rolls back and the old categories stay.
        db.beginTransaction();
        try {
            db.delete("categories", null, null);
            for (Category category : categories) {
                ContentValues values = new ContentValues();
                values.put("id", category.getId());
                values.put("title", category.getTitle());
                values.put("type", category.getType());
                values.put("url", category.getUrl());
                db.insert("categories", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Category> getAllCategories() {
        List<Category> categories = new ArrayList<Category>();
        // Ordering by rowid returns entries in insertion order, which is the order of the settings
        // list.
        Cursor cursor = getReadableDatabase().query("categories", null, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            // Columns are read by position because a null column list selects them all in create
            // order: id, title, type, url.
            categories.add(new Category(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return categories;
    }

    public void addBookmark(int postId, JSONObject post) {
        ContentValues values = new ContentValues();
        values.put("id", postId);
        values.put("post", post.toString());
        // CONFLICT_REPLACE makes bookmarking the same id twice overwrite the stored JSON rather
        // than fail.
        getWritableDatabase().insertWithOnConflict("bookmarks", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeBookmark(int postId) {
        getWritableDatabase().delete("bookmarks", "id = ?", new String[]{String.valueOf(postId)});
    }

    public boolean isBookmarked(int postId) {
        Cursor cursor = getReadableDatabase().query("bookmarks", new String[]{"id"}, "id = ?",
                new String[]{String.valueOf(postId)}, null, null, null);
        // moveToFirst is true only when a row with that id exists.
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public List<Post> getBookmarks() {
        List<Post> posts = new ArrayList<Post>();
        Cursor cursor = getReadableDatabase().query("bookmarks", new String[]{"post"}, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                // A row that doesn't parse ends the loop, but the posts read before it are still
                // returned.
                posts.add(Post.fromJson(new JSONObject(cursor.getString(0))));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        return posts;
    }
}
