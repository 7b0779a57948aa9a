/*
 * Shows shops in platform two-line rows, keeping the full list and a filtered copy. Binding and
 * counting always use shown, which starts as every shop and is rebuilt by filter.
 */
package com.obtedor.laptez;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.Shop;

import java.util.ArrayList;
import java.util.List;

/** The sellers, each with its likes and number of products; filter narrows them by name. */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.Holder> {
    private final Context context;
    private final List<Shop> shops;
    /**
     * A separate list, so filtering never changes shops. Adapter positions refer to this list.
     */
    private final List<Shop> shown;

    public ShopAdapter(Context context, List<Shop> shops) {
        this.context = context;
        this.shops = shops;
        shown = new ArrayList<>(shops);
    }

    public void filter(String text) {
        shown.clear();
        for (Shop shop : shops) {
            // A case-sensitive substring match. An empty text matches every shop and so restores
            // the full list.
            if (shop.name.contains(text)) {
                shown.add(shop);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Shop shop = shown.get(position);
        // Only a featured value of exactly 1 adds the star. Any other value shows the bare name.
        holder.name.setText(shop.featured == 1 ? "★ " + shop.name : shop.name);
        holder.detail.setText(shop.likes + " پسند - " + shop.products + " کالا");
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    /**
     * Keeps text1 and text2 of the row, so binding does not search the view again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView detail;

        Holder(View view) {
            super(view);
            name = view.findViewById(android.R.id.text1);
            detail = view.findViewById(android.R.id.text2);
        }
    }
}
