/*
 * Shows the stored user's orders in a two-line list built in code, with no layout file. The
 * request to getOrders.php runs with a progress message. showOrders turns its JSON array into one
 * row per order: the tracking code on top, and the formatted total with the date below.
 */
package com.obtedor.laptez;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.obtedor.laptez.Util.HttpTask;
import com.obtedor.laptez.Util.MessageHelper;
import com.obtedor.laptez.Util.ResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The user's orders from the backend: tracking code, total and date. */
public class Order extends AppCompatActivity {
    ListView orderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderList = new ListView(this);
        setContentView(orderList);
        // getUid returns an empty string when nobody is signed up, and the query then carries an
        // empty uid.
        new HttpTask(new ResponseListener() {
            @Override
            public void onResponse(String result) {
                showOrders(result);
            }
        }, true, this, "در حال دریافت سفارشات").execute(getString(R.string.url) + "getOrders.php?uid=" + FontLoader.getUid(this));
    }

    private void showOrders(String result) {
        try {
            JSONArray array = new JSONArray(result);
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Map<String, String> row = new HashMap<>();
                // optString turns a missing code or date into an empty string, so the row still
                // shows its label.
                row.put("code", "کد رهگیری: " + o.optString("code"));
                row.put("info", FontLoader.formatPrice(o.optString("total")) + " تومان - " + o.optString("date"));
                rows.add(row);
            }
            // An empty array still sets an empty adapter after the notice, so the list is cleared.
            if (rows.isEmpty()) {
                MessageHelper.show(this, "سفارشی ثبت نشده است");
            }
            // The keys code and info map onto text1 and text2 of the platform's two-line item
            // layout.
            orderList.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                    new String[]{"code", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
        } catch (JSONException e) {
            MessageHelper.show(this, getString(R.string.problem));
        }
    }
}
