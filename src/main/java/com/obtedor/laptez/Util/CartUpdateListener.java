/*
 * Declares the single callback a screen implements to redraw its cart summary.
 */
package com.obtedor.laptez.Util;

/** A screen that shows cart figures and redraws them after the cart changes. */
public interface CartUpdateListener {
    void updateCartSummary();
}
