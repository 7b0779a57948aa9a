/*
 * Overlays a cart summary panel on Home's content root. The panel is inflated on the first open
 * and afterwards only shown or hidden. close and pause only hide it, and it stays attached to the
 * content.
 */
package com.obtedor.laptez;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtedor.laptez.Util.CartStore;

/** A small panel over Home with the cart's count and total; its view is made when it first opens. */
public class CartHelper {
    private final Home home;
    View view;

    public CartHelper(Home home) {
        this.home = home;
    }

    public void open() {
        // The panel is inflated and attached only once, so the close listener is also set once and
        // later opens reuse the same view.
        if (view == null) {
            ViewGroup content = home.findViewById(android.R.id.content);
            view = home.getLayoutInflater().inflate(R.layout.cart_panel, content, false);
            content.addView(view);
            view.findViewById(R.id.panel_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        view.setVisibility(View.VISIBLE);
        // Refreshing on every open means the panel shows the cart's figures as they are at that
        // moment.
        resume();
    }

    public boolean isOpen() {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public void close() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** Shows the cart's current figures. */
    public void resume() {
        // A new store is opened on every call. view must already exist, so resume only works after
        // open has run at least once.
        CartStore cart = new CartStore(home);
        cart.open();
        ((TextView) view.findViewById(R.id.panel_info)).setText("سبد خرید: " + cart.getCount() + " کالا - "
                + FontLoader.formatPrice(cart.getTotalPrice("0")) + " تومان");
    }

    public void pause() {
        close();
    }
}
