/*
 * Writes one info log line naming the simple class name of the given context whenever an instance
 * is built.
 */
package com.obtedor.laptez;

import android.content.Context;
import android.util.Log;

/** Notes each started screen in the log. */
public class Analytics {
    public Analytics(Context context) {
        Log.i("Analytics", "screen started: " + context.getClass().getSimpleName());
    }
}
