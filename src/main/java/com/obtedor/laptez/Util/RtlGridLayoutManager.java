/*
 * Forces right-to-left placement of grid spans, whatever the device's layout direction, by always
 * answering true to isLayoutRTL.
 */
package com.obtedor.laptez.Util;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/** A grid laid out from right to left, as the shop's Persian pages read. */
public class RtlGridLayoutManager extends GridLayoutManager {
    public RtlGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    protected boolean isLayoutRTL() {
        return true;
    }
}
