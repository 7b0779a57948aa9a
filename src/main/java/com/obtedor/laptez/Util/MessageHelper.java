/*
 * Shows a message as a long Android toast.
 */
package com.obtedor.laptez.Util;

import android.content.Context;
import android.widget.Toast;

public class MessageHelper {
    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
