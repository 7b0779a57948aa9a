/*
 * Builds a MessageDialog with empty text, then lets callers set an icon, a message and
 * listener-backed buttons through views in the dialog's layout.
 */
package com.obtedor.laptez.Util;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtedor.laptez.R;

/** A dialog with an icon, a message and buttons that run their own listeners. */
public class AlertDialogBuilder extends MessageDialog {

    public AlertDialogBuilder(Context context, int style) {
        // Passes two empty strings to MessageDialog, and the text is set afterwards through
        // setMessage.
        super(context, style, "", "");
    }

    public void setIcon(int icon) {
        ImageView iconView = findViewById(R.id.dlg_icon);
        iconView.setImageResource(icon);
        iconView.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        ((TextView) findViewById(R.id.dlg_message)).setText(message);
    }

    public void setPositiveButton(String label, View.OnClickListener listener) {
        // The inherited one-argument overload sets the label. The listener then goes on the
        // positive view that overload prepares, replacing any earlier click handler.
        setPositiveButton(label);
        positive.setOnClickListener(listener);
    }

    public void setNegativeButton(String label, View.OnClickListener listener) {
        setNegativeButton(label);
        negative.setOnClickListener(listener);
    }
}
