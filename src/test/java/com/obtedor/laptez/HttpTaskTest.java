/*
 * Checks that HttpTask hands the fetched page body to its callback, and hands on "errordade" once
 * the backend has stopped answering. It also checks that RegisterFetchTask sends its form as a
 * POST body. Each task runs through the run helper, and its callback writes into the shared answer
 * slot that the assertions then read.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obtedor.laptez.Util.HttpTask;
import com.obtedor.laptez.Util.RegisterFetchTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final String url = activity.getString(R.string.url);
    /**
     * This is a one-element array so that the callbacks, which are lambdas, can store a result in
     * a variable the test can still read afterwards.
     */
    final String[] answer = new String[1];

    private void run(HttpTask task, String page) throws Exception {
        // The get call blocks for up to ten seconds until the background work ends. Idling the
        // main looper then runs whatever the task posted there, so answer is filled before any
        // assertion reads it.
        task.execute(url + page).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsOnThePageBodyAndErrordadeWhenNothingAnswers() throws Exception {
        Backend backend = new Backend().on("getCats.php", "[{\"id\":\"1\",\"name\":\"موبایل\"}]");
        run(new HttpTask(r -> answer[0] = r, true, activity, "صبر کنید"), "/getCats.php");
        assertEquals("[{\"id\":\"1\",\"name\":\"موبایل\"}]", answer[0]);
        // Once stopped, the backend no longer answers, so the second fetch of the same page fails
        // and the task passes "errordade" instead of a body.
        backend.stop();

        run(new HttpTask(r -> answer[0] = r, false, activity, ""), "/getCats.php");
        assertEquals("errordade", answer[0]);
    }

    @Test
    public void registerFetchTaskPostsItsForm() throws Exception {
        Backend backend = new Backend().on("getRegsiterNew.php", "ok");
        run(new RegisterFetchTask(r -> answer[0] = r, false, activity, "", "mobile=09121234567&step1=true"), "/getRegsiterNew.php?n=5");
        backend.stop();
        assertEquals("ok", answer[0]);
        assertEquals("POST", backend.server.takeRequest().getMethod());
        // Each recorded request is its path and its body joined by a space. The doubled slash
        // comes from a url resource ending in "/" followed by a page that starts with "/".
        assertEquals("//getRegsiterNew.php?n=5 mobile=09121234567&step1=true", backend.requests.get(0));
    }
}
