/*
 * Keeps the shopping cart in one SQLite table, one row per product id, with the product's name,
 * price, seller and how many units are in the cart. Call open before anything else, then add or
 * remove single units and read rows, totals and counts. KEY_ROWS is spliced into the row, total
 * and clear queries, and the key is bound into it twice.
 */
package com.obtedor.laptez.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The cart, one row per product with its count. A cart key is a seller's id; "0" stands for every
 * row. Every CartStore of the application shares one database connection.
 */
public class CartStore {
    /**
     * Bound as (key, key): with "0" the first test holds for every row; with "5" only rows whose
     * sellerId is "5" match.
     */
    private static final String KEY_ROWS = "(? = '0' OR sellerId = ?)";
    private static Helper helper;
    private final Context application;
    /**
     * Null until open runs, so every query below fails if open has not been called.
     */
    private SQLiteDatabase db;

    public CartStore(Context context) {
        application = context.getApplicationContext();
    }

    private static class Helper extends SQLiteOpenHelper {
        final Context application;

        Helper(Context application) {
            super(application, "cart.db", null, 1);
            this.application = application;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // price is declared INTEGER, so SQLite's type affinity stores a numeric price string
            // as a number, which lets getTotalPrice multiply it.
            db.execSQL("CREATE TABLE cart (productId TEXT PRIMARY KEY, name TEXT, price INTEGER, sellerId TEXT, seller TEXT, count INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public void open() {
        synchronized (CartStore.class) {
            // A helper built for a different application context is closed and replaced, so the
            // file is reopened for the current context.
            if (helper == null || helper.application != application) {
                if (helper != null) helper.close();
                helper = new Helper(application);
            }
            db = helper.getWritableDatabase();
        }
    }

    /** One more of the product. */
    public void add(Product product) {
        // An existing row only gains one unit. The incoming product's own count is never read, and
        // a new row always starts at 1.
        if (countOf(product.id) > 0) {
            db.execSQL("UPDATE cart SET count = count + 1 WHERE productId = ?", new Object[]{product.id});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("productId", product.id);
        values.put("name", product.name);
        values.put("price", product.price);
        values.put("sellerId", product.sellerId);
        values.put("seller", product.seller);
        values.put("count", 1);
        db.insert("cart", null, values);
    }

    /** One less of the product; the row goes with the last one. */
    public void remove(String productId) {
        // Lowering the count and then deleting every row at or below zero drops the row with its
        // last unit. An unknown id changes nothing.
        db.execSQL("UPDATE cart SET count = count - 1 WHERE productId = ?", new Object[]{productId});
        db.execSQL("DELETE FROM cart WHERE count <= 0");
    }

    public int countOf(String productId) {
        return queryInt("SELECT count FROM cart WHERE productId = ?", productId);
    }

    public List<Product> getRows(String key) {
        List<Product> rows = new ArrayList<>();
        // Ordering by rowid lists products in the order they first entered the cart.
        try (Cursor c = db.rawQuery("SELECT productId, name, price, sellerId, seller, count FROM cart WHERE " + KEY_ROWS + " ORDER BY rowid", new String[]{key, key})) {
            while (c.moveToNext()) {
                Product p = new Product();
                p.id = c.getString(0);
                p.name = c.getString(1);
                p.price = c.getString(2);
                p.sellerId = c.getString(3);
                p.seller = c.getString(4);
                p.count = c.getInt(5);
                rows.add(p);
            }
        }
        return rows;
    }

    /** Sum of price times count over the key's rows. */
    public String getTotalPrice(String key) {
        // COALESCE turns the SUM over no rows into 0. With product 1 at 1250000 times 2 and
        // product 2 at 300000 times 1, key "0" gives 2800000 and key "5" gives 2500000.
        try (Cursor c = db.rawQuery("SELECT COALESCE(SUM(price * count), 0) FROM cart WHERE " + KEY_ROWS, new String[]{key, key})) {
            c.moveToFirst();
            return String.valueOf(c.getLong(0));
        }
    }

    /** Number of items in the whole cart. */
    public int getCount() {
        // Counts units, not rows: the two products above give 3.
        return queryInt("SELECT COALESCE(SUM(count), 0) FROM cart");
    }

    public void clear(String key) {
        db.execSQL("DELETE FROM cart WHERE " + KEY_ROWS, new Object[]{key, key});
    }

    private int queryInt(String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
}
