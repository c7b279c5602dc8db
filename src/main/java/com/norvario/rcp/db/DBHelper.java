/*
 * Keeps the bookshelf in one SQLite table keyed by s9id, and returns query results as a JSON array
 * string of objects with the four COLUMNS fields. The static helper is set by init, so init must
 * run before any other method. The methods that reach the database are synchronized on the class
 * and share one lock.
 */
package com.norvario.rcp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已下载书籍的数据库(书架)
 */
public class DBHelper {

    /**
     * Column order matters: addBook reads the book array by these indexes, and query fills each
     * JSON object by the same indexes.
     */
    private static final String[] COLUMNS = {"name", "s9id", "author", "cover"};

    private static SQLiteOpenHelper helper;

    public static synchronized void init(Context context) {
        helper = new SQLiteOpenHelper(context, "rcp.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE book (name TEXT, s9id TEXT PRIMARY KEY, author TEXT, cover TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void close() {
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * 记录一本下载好的书: name, s9id, author, cover
     */
    public static synchronized void addBook(String[] book) {
        ContentValues values = new ContentValues();
        // book must hold at least four values in COLUMNS order; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], book[i]);
        }
        // replace inserts a new row, or overwrites the row with the same s9id, so downloading a
        // book again leaves one entry.
        helper.getWritableDatabase().replace("book", null, values);
    }

    public static String getAllBooks() throws JSONException {
        return query(null, null);
    }

    /**
     * 书名中包含 key 的书
     */
    public static String searchBooks(String key) throws JSONException {
        // instr matches the text literally, so a key such as % is not a wildcard: a search for %
        // finds nothing unless a name contains that character.
        return query("instr(name, ?) > 0", new String[]{key});
    }

    public static synchronized boolean isBookDownloaded(String s9id) {
        Cursor cursor = helper.getReadableDatabase().query("book", COLUMNS, "s9id = ?", new String[]{s9id}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static synchronized void deleteBookByS9id(String s9id) {
        helper.getWritableDatabase().delete("book", "s9id = ?", new String[]{s9id});
    }

    /**
     * A null selection returns every row.
     */
    private static synchronized String query(String selection, String[] selectionArgs) throws JSONException {
        Cursor cursor = helper.getReadableDatabase().query("book", COLUMNS, selection, selectionArgs, null, null, null);
        try {
            JSONArray books = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject book = new JSONObject();
                for (int i = 0; i < COLUMNS.length; i++) {
                    book.put(COLUMNS[i], cursor.getString(i));
                }
                books.put(book);
            }
            // An empty table gives "[]".
            return books.toString();
        } finally {
            cursor.close();
        }
    }
}
