/*
 * Feeds a RecyclerView with product rows. When enabled, it adds one trailing ProgressBar row shown
 * while a further page loads. All rows share the one CartStore opened when the adapter is built.
 * bindRow is static so other screens can fill a row_product view the same way. Its button adds the
 * product, refreshes the context's cart summary and, on Home, opens the cart panel.
 */
package com.obtedor.laptez;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.CartStore;
import com.obtedor.laptez.Util.CartUpdateListener;
import com.obtedor.laptez.Util.Product;

import java.util.List;

/** Product rows with their count in the cart and an add button; a loading row may close the list. */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any view type other than 0 is the loading row, and product rows use 0.
     */
    private static final int TYPE_LOADING = 1;
    private final Context context;
    private final List<Product> items;
    private final CartStore cart;
    /**
     * When true, getItemCount reports one position past the last product, for the ProgressBar.
     */
    private boolean loadingVisible;

    public ProductAdapter(Context context, List<Product> items) {
        this.context = context;
        this.items = items;
        cart = new CartStore(context);
        cart.open();
    }

    /** Shows the product in a row_product view, with an add button that puts one more in the cart. */
    public static void bindRow(final Context context, View row, final Product product, final CartStore cart) {
        row.setTag(product);
        ((TextView) row.findViewById(R.id.row_name)).setText(product.name);
        ((TextView) row.findViewById(R.id.row_seller)).setText("فروشنده: " + product.seller);
        ((TextView) row.findViewById(R.id.row_price)).setText(FontLoader.formatPrice(product.price) + " تومان");
        ((TextView) row.findViewById(R.id.row_count)).setText("در سبد: " + cart.countOf(product.id));
        row.findViewById(R.id.row_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cart.add(product);
                // Both checks test the context's type, so a context that is neither only gets the
                // cart change.
                if (context instanceof CartUpdateListener) {
                    ((CartUpdateListener) context).updateCartSummary();
                }
                if (context instanceof Home) {
                    ((Home) context).cartHelper.open();
                }
            }
        });
    }

    public void setLoadingVisible(boolean visible) {
        loadingVisible = visible;
        notifyDataSetChanged();
    }

    /** Appends the next page. */
    public void updateItems(List<Product> page) {
        // items is the list given to the constructor, changed in place, so the caller's list gains
        // the page too.
        items.addAll(page);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size-1 are products, and position size exists only while loadingVisible
        // is true. For example, 10 products with loading shown give 11 items, and position 10 is
        // the spinner.
        return position < items.size() ? 0 : TYPE_LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewType == TYPE_LOADING ? new ProgressBar(context)
                : LayoutInflater.from(context).inflate(R.layout.row_product, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row has nothing to bind.
        if (position < items.size()) {
            bindRow(context, holder.itemView, items.get(position), cart);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + (loadingVisible ? 1 : 0);
    }
}
