/*
 * Refreshes both result lists on the Search screen: it notifies the RecyclerView's adapter and
 * rebinds each ln_results row against a freshly opened cart.
 */
package com.obtedor.laptez.Util;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.ProductAdapter;
import com.obtedor.laptez.R;
import com.obtedor.laptez.Search;

/** Redraws Search's shown results so that their cart counts are current. */
public class SearchInitializer {
    private final Search search;

    public SearchInitializer(Search search) {
        this.search = search;
    }

    public void refresh() {
        RecyclerView products = search.findViewById(R.id.products);
        // A grid with no adapter is skipped.
        if (products.getAdapter() != null) {
            products.getAdapter().notifyDataSetChanged();
        }
        ViewGroup rows = search.findViewById(R.id.ln_results);
        CartStore cart = new CartStore(search);
        cart.open();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's tag must hold its Product, because the row is rebound from that tag.
            ProductAdapter.bindRow(search, rows.getChildAt(i), (Product) rows.getChildAt(i).getTag(), cart);
        }
    }
}
