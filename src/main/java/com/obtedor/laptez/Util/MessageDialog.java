/*
 * Builds a dialog from the dialog_message layout, with the message in the app's typeface and two
 * buttons that both report to one DialogCallback. The constructor wires both buttons and applies
 * TYPE_NORMAL. Type, labels and callback can then be changed before show.
 */
package com.obtedor.laptez.Util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obtedor.laptez.FontLoader;
import com.obtedor.laptez.R;

/**
 * A message with a positive button (always shown, "تایید" unless set) and an optional negative one;
 * the callback gets 1 for the positive button and 2 for the negative.
 */
public class MessageDialog extends Dialog {
    /**
     * Any other value passed to setType behaves like TYPE_NORMAL.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_MESSAGE = 2;

    protected final TextView titleView;
    protected final Button positive;
    protected final Button negative;
    private DialogCallback callback;

    public MessageDialog(Context context, String title, String message) {
        // A style of 0 makes Dialog use the context's default dialog theme.
        this(context, 0, title, message);
    }

    protected MessageDialog(Context context, int style, String title, String message) {
        super(context, style);
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        titleView = findViewById(R.id.dlg_title);
        titleView.setText(title);
        TextView messageView = findViewById(R.id.dlg_message);
        messageView.setText(message);
        messageView.setTypeface(FontLoader.getTypeface(context));
        positive = findViewById(R.id.dlg_positive);
        negative = findViewById(R.id.dlg_negative);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Neither button dismisses the dialog, and with no callback a click does nothing.
                if (callback != null) callback.onButtonClicked(1);
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onButtonClicked(2);
            }
        });
        // Runs after the title text is set, because setType hides an empty title.
        setType(TYPE_NORMAL);
    }

    /** An error shows its title in white on red; a plain message shows no title. */
    public void setType(int type) {
        // For example, TYPE_NORMAL with an empty title gives GONE, and TYPE_ERROR with a title
        // shows it.
        titleView.setVisibility(type == TYPE_MESSAGE || titleView.length() == 0 ? View.GONE : View.VISIBLE);
        titleView.setTextColor(type == TYPE_ERROR ? Color.WHITE : Color.BLACK);
        titleView.setBackgroundColor(type == TYPE_ERROR ? Color.parseColor("#C62828") : Color.TRANSPARENT);
    }

    public void setPositiveButton(String label) {
        positive.setText(label);
    }

    public void setNegativeButton(String label) {
        negative.setText(label);
        // Setting a label is also what makes the negative button visible.
        negative.setVisibility(View.VISIBLE);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }
}
