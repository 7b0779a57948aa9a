/*
 * Shows wallet entries in a RecyclerView using Android's built-in two-line list row, with the
 * title on the first line and the formatted amount and date on the second. The list passed in is
 * stored as is, not copied, so addItems also grows the caller's list.
 */
package com.obtedor.laptez.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.FontLoader;

import java.util.List;

/** The wallet history, one two-line row per entry. */
public class KifPulAdapter extends RecyclerView.Adapter<KifPulAdapter.Holder> {
    private final Activity activity;
    private final List<KifPulItem> items;

    public KifPulAdapter(Activity activity, List<KifPulItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void addItems(List<KifPulItem> list) {
        int start = items.size();
        items.addAll(list);
        // Notifying only the inserted positions leaves existing rows in place. For example, 10
        // items plus 5 new ones notify positions 10 to 14.
        notifyItemRangeInserted(start, list.size());
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        KifPulItem item = items.get(position);
        holder.title.setText(item.title);
        holder.detail.setText(FontLoader.formatPrice(item.amount) + " تومان - " + item.date);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        Holder(View view) {
            super(view);
            // text1 and text2 are the two TextViews of simple_list_item_2.
            title = view.findViewById(android.R.id.text1);
            detail = view.findViewById(android.R.id.text2);
        }
    }
}
