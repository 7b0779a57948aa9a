/*
 * Shows the cart rows selected by key(): the uid field when it is set, otherwise "0". onResume
 * rebuilds the rows from a fresh CartStore each time. Each row's button removes one unit and then
 * reruns onResume to redraw. pay saves the key first, then either sends the user to Register or
 * opens the payment page with the rows as id:count pairs.
 */
package com.obtedor.laptez;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtedor.laptez.Util.CartStore;
import com.obtedor.laptez.Util.CartUpdateListener;
import com.obtedor.laptez.Util.Product;

/** The cart of one key (a seller's id, or "0" for every row) and its pay button. */
public class SabadKharid_s2 extends Fragment {
    /**
     * Despite its name, this holds the cart key (a seller id). It is read on every resume and pay,
     * so it must be set before the fragment resumes.
     */
    public String uid;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_cart, container, false);
        rootView.findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        return rootView;
    }

    private String key() {
        return uid == null ? "0" : uid;
    }

    /** Lists the cart's rows, each with a button that takes one away, and its total. */
    @Override
    public void onResume() {
        super.onResume();
        if (rootView == null) return;
        final CartStore cart = new CartStore(getActivity());
        cart.open();
        LinearLayout rows = rootView.findViewById(R.id.ln_cart_rows);
        // Cleared first because every call adds all the rows again.
        rows.removeAllViews();
        for (final Product p : cart.getRows(key())) {
            View row = getLayoutInflater().inflate(R.layout.row_product, rows, false);
            ((TextView) row.findViewById(R.id.row_name)).setText(p.name);
            ((TextView) row.findViewById(R.id.row_price)).setText(FontLoader.formatPrice(p.price) + " تومان");
            ((TextView) row.findViewById(R.id.row_count)).setText("تعداد: " + p.count);
            Button remove = row.findViewById(R.id.row_button);
            remove.setText("حذف یکی");
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cart.remove(p.id);
                    // Rerunning onResume redraws the rows and total from the changed store. The
                    // host activity must implement CartUpdateListener, or the cast on the next
                    // line fails.
                    onResume();
                    ((CartUpdateListener) getActivity()).updateCartSummary();
                }
            });
            rows.addView(row);
        }
        ((TextView) rootView.findViewById(R.id.tv_cart_total)).setText("جمع کل: " + FontLoader.formatPrice(cart.getTotalPrice(key())) + " تومان");
    }

    /** Sign-up comes first when no user is stored; else the backend's payment page for these rows. */
    private void pay() {
        // The key is stored before the sign-up check, so it is already saved if Register is shown
        // first.
        FontLoader.setCartKey(getActivity(), key());
        String user = FontLoader.getUid(getActivity());
        if (user.isEmpty()) {
            startActivity(new Intent(getActivity(), Register.class).putExtra("fromCart", true));
            return;
        }
        CartStore cart = new CartStore(getActivity());
        cart.open();
        StringBuilder items = new StringBuilder();
        for (Product p : cart.getRows(key())) {
            // Commas go only between pairs. For example, rows 12 with count 2 and 7 with count 1
            // give "12:2,7:1", which Uri.encode turns into "12%3A2%2C7%3A1".
            items.append(items.length() > 0 ? "," : "").append(p.id).append(':').append(p.count);
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url) + "pay.php?uid="
                + Uri.encode(user) + "&items=" + Uri.encode(items.toString()))));
    }
}
