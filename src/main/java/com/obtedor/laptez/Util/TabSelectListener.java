/*
 * Declares the callback that reports the index of the tab the user selected.
 */
package com.obtedor.laptez.Util;

public interface TabSelectListener {
    void onTabSelected(int index);
}
