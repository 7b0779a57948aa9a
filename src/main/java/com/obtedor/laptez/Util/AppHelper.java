/*
 * Captures the current default handler and the activity's simple class name at construction. The
 * crash log then names that screen and the thread before handing the error on.
 */
package com.obtedor.laptez.Util;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception, then hands it to the handler that was the default before. */
public class AppHelper implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private final String screen;

    public AppHelper(Activity activity) {
        // Read at construction, so an instance must be built before it is installed as the
        // default. Otherwise previous would be this handler itself.
        previous = Thread.getDefaultUncaughtExceptionHandler();
        screen = activity.getClass().getSimpleName();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("AppHelper", "crash in " + screen + " on " + thread.getName(), error);
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
