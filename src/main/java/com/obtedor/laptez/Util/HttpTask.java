/*
 * Runs one HTTP request on AsyncTask's background thread, optionally behind a modal progress
 * dialog that is shown before the request and dismissed at the end or on cancel. Subclasses supply
 * a request body by overriding send. The result reaches the ResponseListener only when the task
 * completes normally.
 */
package com.obtedor.laptez.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL off the main thread and hands the body (UTF-8) to the listener on the main thread;
 * any failure hands on "errordade".
 */
public class HttpTask extends AsyncTask<String, Void, String> {
    private final ResponseListener listener;
    private final boolean showProgress;
    private final Context context;
    private final String progressText;
    private ProgressDialog progressDialog;

    public HttpTask(ResponseListener listener, boolean showProgress, Context context, String progressText) {
        this.listener = listener;
        this.showProgress = showProgress;
        this.context = context;
        this.progressText = progressText;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(progressText);
            // Not cancelable, so the user cannot close the dialog while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /** Writes the request body, if any; a plain GET writes none. */
    protected void send(HttpURLConnection connection) throws IOException {
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Waits at most 15 seconds to connect and 30 seconds between reads, then throws, which
            // ends in the failure marker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                // send must run before getInputStream, because reading the response sends the
                // request and fixes its method and body.
                send(connection);
                // HttpURLConnection throws here for an error status such as 404, so such answers
                // also yield "errordade" instead of their body.
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // An empty urls array or a malformed URL also lands here.
            return "errordade";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        dismissProgress();
        listener.onResponse(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task only closes the dialog; the listener is never called.
        dismissProgress();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
