/*
 * Rebuilds the ln_results container from a JSON answer. Old rows are cleared, the products are
 * parsed, and one row_product view is inflated and bound against a freshly opened cart for each
 * product.
 */
package com.obtedor.laptez.Util;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.obtedor.laptez.FontLoader;
import com.obtedor.laptez.ProductAdapter;
import com.obtedor.laptez.R;

import java.util.List;

/** Draws marketplace search results into Search's result container, one product row each. */
public class MultiSellerAdapter {
    private final Activity activity;
    public boolean sellerMode;
    public LinearLayout container;

    public MultiSellerAdapter(Activity activity) {
        this.activity = activity;
        container = activity.findViewById(R.id.ln_results);
    }

    public void loadResults(String json) {
        container.removeAllViews();
        CartStore cart = new CartStore(activity);
        cart.open();
        List<Product> products = FontLoader.parseProducts(json);
        // When parseProducts gives null, the container stays empty.
        if (products == null) return;
        for (Product product : products) {
            View row = activity.getLayoutInflater().inflate(R.layout.row_product, container, false);
            ProductAdapter.bindRow(activity, row, product, cart);
            // sellerMode is read on every load, so set it before calling loadResults.
            row.findViewById(R.id.row_seller).setVisibility(sellerMode ? View.VISIBLE : View.GONE);
            container.addView(row);
        }
    }
}
