/*
 * Tests the wallet screen that Home shows from the first bottom-bar button: the balance, the paged
 * transaction list, and the top-up link. A page function on the backend serves getKifPulHistory.
 * It builds firstPage entries for page 00 and two entries for any later page. It can also fail
 * page 01 a set number of times through failures, so one scenario can exercise paging and retry.
 * Each test adjusts those two fields before openWallet starts Home.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KifPulHistoryTest {
    Backend backend;
    /**
     * This is the number of entries page 00 returns. A value of 50 is what the paging tests treat
     * as a full page, and 0 gives an empty history.
     */
    int firstPage = 3;
    /**
     * This is how many requests for page 01 get "errordade" before one succeeds.
     */
    int failures = 0;

    @Before
    public void setUp() throws Exception {
        // The uid saved here is expected to appear both in the history request and in the top-up
        // link.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("uid", "77").commit();
        backend = new Backend().on("getProductsTezol.php", "[]").on("getCats.php", "[]");
        backend.pages.put("getKifPulHistory.php", r -> {
            // failures is only decremented when the request asks for page 01. With failures set to
            // 1, the first page-01 request sees 1, leaves 0, and fails, and the next page-01
            // request succeeds.
            if (r.contains("page=01") && failures-- > 0) return "errordade";
            int n = r.contains("page=00") ? firstPage : 2;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < n; i++) {
                // The dates cycle through 1403/01/01 to 1403/01/09, so any row date stays a single
                // digit.
                items.append(i > 0 ? "," : "").append("{\"title\":\"خرید\",\"amount\":\"-25000\",\"date\":\"1403/01/0").append(i % 9 + 1).append("\"}");
            }
            return "{\"mojudi\":\"125000\",\"items\":[" + items + "]}";
        });
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private Home openWallet() {
        Home home = HomeTest.start(null);
        ((LinearLayout) home.findViewById(R.id.bottom_bar)).getChildAt(0).performClick();
        TextView balance = home.findViewById(R.id.tv_kifmojudi);
        // The wallet counts as loaded once the balance text is filled in.
        Backend.waitFor(() -> balance.length() > 0);
        return home;
    }

    @Test
    public void showsTheBalanceAndTheEntriesAndOpensTheTopUpPage() {
        Home home = openWallet();
        // A balance of 125000 from the backend is shown with thousands separators and the currency
        // name.
        assertEquals("اعتبار کیف پول : 125,000 تومان ", ((TextView) home.findViewById(R.id.tv_kifmojudi)).getText().toString());
        RecyclerView entries = home.findViewById(R.id.rc_kifpul);
        Backend.waitFor(() -> entries.getChildCount() > 0);
        assertEquals(3, entries.getAdapter().getItemCount());
        // An amount of -25000 is formatted as "-25,000 تومان" and joined to its date with " - ".
        assertEquals("-25,000 تومان - 1403/01/01", ((TextView) entries.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        assertTrue(backend.requestsTo("getKifPulHistory.php").get(0).startsWith("//getKifPulHistory.php?uid=77&n="));

        home.findViewById(R.id.cv_addmojudi).performClick();
        Intent topUp = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, topUp.getAction());
        assertEquals(home.getString(R.string.url) + "addKifPul.php?uid=77", topUp.getDataString());
    }

    @Test
    public void anEmptyHistorySaysSo() {
        firstPage = 0;
        Home home = openWallet();
        TextView empty = home.findViewById(R.id.tv_kifpul_stat);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("تراکنشی انجام نشده است", empty.getText().toString());
    }

    @Test
    public void aFullPageLeadsToTheNextWhoseEntriesAreAppended() throws Exception {
        firstPage = 50;
        Home home = openWallet();
        RecyclerView entries = home.findViewById(R.id.rc_kifpul);
        Backend.waitFor(() -> entries.getChildCount() > 0);
        entries.scrollBy(0, 100000);
        // The first page had 50 entries, so reaching its end asks for page 01, whose 2 entries are
        // appended: 50 + 2 = 52.
        Backend.waitFor(() -> entries.getAdapter().getItemCount() == 52);
        assertEquals(1, backend.requestsTo("getKifPulHistory.php").stream().filter(r -> r.contains("page=01")).count());
        entries.scrollBy(0, 100000);
        Thread.sleep(300);
        // Page 01 returned only 2 entries, fewer than a full page, so the second scroll must not
        // ask again. The sleep gives any stray request time to reach the backend before the count
        // is checked.
        assertEquals(2, backend.requestsTo("getKifPulHistory.php").size());
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        firstPage = 50;
        failures = 1;
        Home home = openWallet();
        RecyclerView entries = home.findViewById(R.id.rc_kifpul);
        Backend.waitFor(() -> entries.getChildCount() > 0);
        entries.scrollBy(0, 100000);
        // This second request is the page-01 request that fails.
        Backend.waitFor(() -> backend.requestsTo("getKifPulHistory.php").size() == 2);
        Thread.sleep(300);
        // The condition already holds here, so this call does not wait on any state.
        Backend.waitFor(() -> true);
        // A small scroll after the failure must ask for page 01 again. This time the request
        // succeeds, bringing the list to 52 entries.
        entries.scrollBy(0, -100);
        Backend.waitFor(() -> entries.getAdapter().getItemCount() == 52);
        assertEquals(2, backend.requestsTo("getKifPulHistory.php").stream().filter(r -> r.contains("page=01")).count());
    }
}
