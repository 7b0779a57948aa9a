/*
 * Declares the callback HttpTask calls on the main thread with its result.
 */
package com.obtedor.laptez.Util;

/** Receives the body of a backend answer, or "errordade" when the request failed. */
public interface ResponseListener {
    void onResponse(String result);
}
