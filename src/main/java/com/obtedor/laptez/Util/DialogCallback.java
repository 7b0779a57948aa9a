/*
 * Declares the callback through which MessageDialog reports which button was pressed.
 */
package com.obtedor.laptez.Util;

/** Called by MessageDialog with 1 for its positive button and 2 for its negative one. */
public interface DialogCallback {
    void onButtonClicked(int button);
}
