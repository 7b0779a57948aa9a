/*
 * Builds the bar's items in code inside the activity's bottom_bar layout, each an icon above a
 * title. The colours and the selected index are fields, and every setter calls paint, which
 * reapplies them all to every item. So the setters work in any order, before or after setItems. A
 * tap calls select with notify true, and code can call it with notify false to move the highlight
 * without firing the listener.
 */
package com.obtedor.laptez.Util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtedor.laptez.R;

import java.util.ArrayList;
import java.util.List;

/** The bottom navigation bar of act_home: one item per title, the selected one in its own colour. */
public class BottomBar {
    private final Activity activity;
    private final LinearLayout container;
    private final List<LinearLayout> items = new ArrayList<>();
    private int selectedColor = Color.RED;
    private int textColor = Color.WHITE;
    private int iconColor = Color.WHITE;
    /**
     * A value of -1 matches no item index, so nothing is highlighted until select runs.
     */
    private int selected = -1;
    private TabSelectListener listener;

    public BottomBar(Activity activity) {
        this.activity = activity;
        container = activity.findViewById(R.id.bottom_bar);
    }

    public void setItems(String[] titles, int[] icons) {
        container.removeAllViews();
        items.clear();
        // icons needs at least as many entries as titles, since both are read at index i.
        for (int i = 0; i < titles.length; i++) {
            // Copied into a final local so each click listener keeps its own item's index.
            final int index = i;
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER);
            // The padding values are raw pixels, not dp.
            item.setPadding(0, 8, 0, 8);
            ImageView icon = new ImageView(activity);
            icon.setImageResource(icons[i]);
            TextView title = new TextView(activity);
            title.setText(titles[i]);
            title.setGravity(Gravity.CENTER);
            item.addView(icon);
            item.addView(title);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index, true);
                }
            });
            // Width 0 with weight 1 splits the bar's width evenly among the items.
            container.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            items.add(item);
        }
        paint();
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        paint();
    }

    public void setTextColor(int color) {
        textColor = color;
        paint();
    }

    /** Multiplied into the icons, so white keeps their own colours. */
    public void setIconColor(int color) {
        iconColor = color;
        paint();
    }

    public void setOnTabSelectListener(TabSelectListener listener) {
        this.listener = listener;
    }

    /** Marks item index (none when it has no item) and tells the listener only when notify is set. */
    public void select(int index, boolean notify) {
        // The index is not range-checked and reaches the listener unchanged.
        selected = index;
        paint();
        if (notify && listener != null) {
            listener.onTabSelected(index);
        }
    }

    private void paint() {
        for (int i = 0; i < items.size(); i++) {
            LinearLayout item = items.get(i);
            item.setSelected(i == selected);
            item.setBackgroundColor(i == selected ? selectedColor : Color.TRANSPARENT);
            ((ImageView) item.getChildAt(0)).setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            ((TextView) item.getChildAt(1)).setTextColor(textColor);
        }
    }
}
