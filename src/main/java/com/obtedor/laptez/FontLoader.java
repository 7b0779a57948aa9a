/*
 * Joins static helpers used across screens with a per-screen app bar controller. An instance wraps
 * an AppCompatActivity and hides its action bar's built-in title. It then fills the custom appbar
 * views (title, back, logo) that it finds by id in that activity. The static side keeps user data
 * and the last cart key in one private preferences file. It also turns backend JSON into Product,
 * Shop and KifPulItem lists and builds Intents from push links.
 */
package com.obtedor.laptez;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtedor.laptez.Util.Product;
import com.obtedor.laptez.Util.Shop;
import com.obtedor.laptez.adapter.KifPulItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helpers (typefaces, prices, colours, the stored user, the backend's JSON and
 * links) and, as an instance, the app bar held in a screen's Toolbar "appbar".
 */
public class FontLoader {
    private final AppCompatActivity activity;

    public FontLoader(AppCompatActivity activity) {
        this.activity = activity;
        // getSupportActionBar is null until a support action bar is set, so the built-in title is
        // hidden only when one exists.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    public void setTitle(String title) {
        ((TextView) activity.findViewById(R.id.appbar_title)).setText(title);
    }

    /**
     * Finishing the wrapped activity returns to the screen below it on the back stack.
     */
    public void setupBack() {
        View back = activity.findViewById(R.id.appbar_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    public void setupLogo() {
        activity.findViewById(R.id.imglogo).setVisibility(View.VISIBLE);
    }

    public void applyStyle() {
        ((TextView) activity.findViewById(R.id.appbar_title)).setTypeface(getBoldTypeface(activity));
    }

    /** The app ships no font file of its own: the system's faces serve. */
    public static Typeface getTypeface(Context context) {
        return Typeface.DEFAULT;
    }

    public static Typeface getBoldTypeface(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    /** Groups digits by thousands: "1250000" gives "1,250,000"; text that is no number stays. */
    public static String formatPrice(String price) {
        try {
            // The text is trimmed first so surrounding spaces still parse. Locale.US fixes the
            // grouping character as a comma on any device; for example " 42000 " gives "42,000".
            return String.format(Locale.US, "%,d", Long.parseLong(price.trim()));
        } catch (RuntimeException e) {
            // This catches NumberFormatException for non-digits or values beyond the long range.
            // It also catches NullPointerException for a null price, so the input comes back
            // unchanged and null stays null.
            return price;
        }
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setTintColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
    }

    /**
     * Every persisted value here (uid, p, mobile, cartKey) lives in the one private file named
     * settings.
     */
    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The id of the user stored by Register; empty when nobody has signed up. */
    public static String getUid(Context context) {
        return settings(context).getString("uid", "");
    }

    public static void refreshSession(Activity activity) {
        SharedPreferences pref = settings(activity);
        // Each field falls back to an empty string when its key was never saved, so all three are
        // non-null after this call.
        UserSession.userId = pref.getString("uid", "");
        UserSession.userPass = pref.getString("p", "");
        UserSession.userMobile = pref.getString("mobile", "");
    }

    /** The key of the cart last sent to payment; "0" (the whole cart) when none. */
    public static String getCartKey(Context context) {
        return settings(context).getString("cartKey", "0");
    }

    static void setCartKey(Context context, String key) {
        // commit writes synchronously, so the key is stored before the caller starts payment or
        // sign-up.
        settings(context).edit().putString("cartKey", key).commit();
    }

    /**
     * A missing field becomes an empty string through optString. A body that is not an array, or
     * an entry that is not an object, makes the whole result null.
     */
    public static List<Product> parseProducts(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<Product> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Product p = new Product();
                p.id = o.optString("id");
                p.name = o.optString("name");
                p.price = o.optString("price");
                p.sellerId = o.optString("sellerId");
                p.seller = o.optString("seller");
                list.add(p);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    public static List<Shop> parseShops(String json) {
        try {
            JSONArray array = new JSONArray(json);
            List<Shop> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Shop s = new Shop();
                s.id = o.optString("id");
                s.name = o.optString("name");
                // optInt gives 0 for a missing or non-numeric value, so such a shop counts as not
                // featured and shows no likes or products.
                s.featured = o.optInt("featured");
                s.likes = o.optInt("likes");
                s.products = o.optInt("products");
                list.add(s);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The "items" of a wallet history page. */
    public static List<KifPulItem> parseKifPulHistory(String json) {
        try {
            // Unlike the other parsers, this one expects an object that wraps the array under
            // items. A bare array or a missing items key gives null.
            JSONArray array = new JSONObject(json).getJSONArray("items");
            List<KifPulItem> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                KifPulItem item = new KifPulItem();
                item.title = o.optString("title");
                item.amount = o.optString("amount");
                item.date = o.optString("date");
                list.add(item);
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Keeps the pages an invoice links to inside its own WebView. */
    public static WebViewClient getWebViewClient(Context context) {
        return new WebViewClient();
    }

    /** The backend's top-up page for the stored user; it returns to the app with the result. */
    public static void openAddBalance(Activity activity) {
        // The user id is URL-encoded. With no stored user the uid parameter is empty.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.url) + "addKifPul.php?uid=" + Uri.encode(getUid(activity)))));
    }

    /** A push message's link: a web page, a search or a category. */
    public static void openLink(Context context, String link, String linkType) {
        Intent intent;
        // linkType must not be null, since equals is called on it.
        if (linkType.equals("web")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else if (linkType.equals("search")) {
            intent = new Intent(context, Search.class).putExtra("search", link);
        } else if (linkType.equals("category")) {
            intent = new Intent(context, Shops.class).putExtra("catId", link);
        } else {
            // An unknown link type starts nothing.
            return;
        }
        context.startActivity(intent);
    }
}
