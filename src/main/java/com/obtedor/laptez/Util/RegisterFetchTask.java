/*
 * Turns HttpTask's request into a POST whose body is the given form string, encoded as UTF-8.
 */
package com.obtedor.laptez.Util;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/** An HttpTask that POSTs its url-encoded form. */
public class RegisterFetchTask extends HttpTask {
    private final String params;

    public RegisterFetchTask(ResponseListener listener, boolean showProgress, Context context, String progressText, String params) {
        super(listener, showProgress, context, progressText);
        this.params = params;
    }

    @Override
    protected void send(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream. Closing the stream finishes the body
        // before HttpTask reads the response.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes("UTF-8"));
        }
    }
}
