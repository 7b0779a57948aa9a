/*
 * Groups every cart row by seller id into one list row per seller, with the seller's name, item
 * count and total. The seller ids are kept in a list parallel to the adapter rows, so a tap passes
 * the right id to Home.showCart.
 */
package com.obtedor.laptez;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.ListFragment;

import com.obtedor.laptez.Util.CartStore;
import com.obtedor.laptez.Util.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A marketplace's cart: one row per seller with items in it; a tap opens that seller's cart. */
public class Sabad_s2 extends ListFragment {
    /**
     * Index-aligned with the adapter's rows; it is rebuilt on every refresh.
     */
    private final List<String> sellerIds = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText("سبد خرید خالی است");
        refresh();
    }

    public void refresh() {
        CartStore cart = new CartStore(getActivity());
        cart.open();
        // LinkedHashMap keeps sellers in the order of their first row, so sellerIds and the list
        // positions match.
        Map<String, Map<String, String>> sellers = new LinkedHashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Product p : cart.getRows("0")) {
            // A seller's name is taken from its first row only.
            Map<String, String> row = sellers.get(p.sellerId);
            if (row == null) {
                row = new HashMap<>();
                row.put("name", p.seller);
                sellers.put(p.sellerId, row);
            }
            // Adds the row's count to the seller's running sum. For example, two rows of seller 5
            // with counts 2 and 3 give 5 items.
            counts.put(p.sellerId, (counts.containsKey(p.sellerId) ? counts.get(p.sellerId) : 0) + p.count);
        }
        sellerIds.clear();
        sellerIds.addAll(sellers.keySet());
        for (String id : sellerIds) {
            // The total is asked of CartStore by seller id, the same kind of key SabadKharid_s2
            // uses for one seller's cart.
            sellers.get(id).put("info", counts.get(id) + " کالا - " + FontLoader.formatPrice(cart.getTotalPrice(id)) + " تومان");
        }
        setListAdapter(new SimpleAdapter(getActivity(), new ArrayList<>(sellers.values()), android.R.layout.simple_list_item_2,
                new String[]{"name", "info"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((Home) getActivity()).showCart(sellerIds.get(position));
    }
}
