/*
 * Runs a MockWebServer as the test backend. The dispatcher decodes and records each request, looks
 * up a responder by page name, and answers 404 for an unknown page. Tests register pages with on,
 * inspect traffic with requestsTo, and must call stop so the fixed port is freed. waitFor drains
 * the main looper while background requests finish.
 */
package com.obtedor.laptez;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The shop's backend inside a test, on the port of R.string.url. Each page answers through the
 * function set for its name; every request is kept, decoded, as "path?query body".
 */
class Backend {
    final MockWebServer server = new MockWebServer();
    final Map<String, Function<String, String>> pages = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();

    Backend() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Decoding the joined path and body lets assertions compare plain text; "%3A" in a
                // query, for example, is recorded as ":".
                String request = URLDecoder.decode(r.getPath() + " " + r.getBody().readUtf8(), StandardCharsets.UTF_8);
                requests.add(request);
                // Strips leading slashes and any query, so "/getCats.php?catId=2" is looked up as
                // "getCats.php".
                Function<String, String> page = pages.get(r.getPath().replaceAll("^/+|\\?.*$", ""));
                return page == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(page.apply(request));
            }
        });
        // The port is fixed at 8080, so only one Backend can run at a time.
        server.start(8080);
    }

    Backend on(String page, String body) {
        pages.put(page, r -> body);
        return this;
    }

    List<String> requestsTo(String page) {
        List<String> found = new CopyOnWriteArrayList<>();
        // The dot is escaped and \b ends the name, so "getCats.php" matches "/getCats.php?x" and
        // "/getCats.php " but not "/getCats.phpx".
        for (String r : requests) if (r.matches("^/+" + page.replace(".", "\\.") + "\\b.*")) found.add(r);
        return found;
    }

    void stop() throws IOException {
        server.shutdown();
    }

    /** Lets the main looper run until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so posted work runs even when the condition already
        // holds.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
