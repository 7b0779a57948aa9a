/*
 * Exercises Search as text is typed into its field. It covers marketplace results with seller
 * names, adding a product to the cart, the start view for empty or one-character input, and paging
 * in the grid shown under the SingleSeller shadow. setUp only stubs the backend, and the activity
 * is built on the first type call. getSearchMarketPlace answers two products unless the text
 * contains "zz". getProductsTezol answers 100 products for page 0 and 37 for any later page.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.CartStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    Backend backend;
    Search search;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        backend.pages.put("getSearchMarketPlace.php", r -> r.contains("search=zz") ? "[]" : products(2));
        // A later page such as page=1 does not contain "page=0", so it gets 37 products.
        backend.pages.put("getProductsTezol.php", r -> products(r.contains("page=0") ? 100 : 37));
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    /**
     * This builds a JSON array of n products with ids 1 to n, all with the same price and seller.
     * For example, products(2) gives ids "1" and "2".
     */
    static String products(int n) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= n; i++) {
            json.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"name\":\"گوشی ").append(i)
                    .append("\",\"price\":\"1000\",\"sellerId\":\"5\",\"seller\":\"جانبی شاپ\"}");
        }
        return json.append("]").toString();
    }

    private void type(String text) {
        // The first call builds the activity, and later calls reuse it, so new text replaces the
        // old text in the same field.
        if (search == null) search = Robolectric.buildActivity(Search.class).setup().get();
        ((EditText) search.findViewById(R.id.search_et2)).setText(text);
    }

    private LinearLayout marketplaceResults(String text) {
        type(text);
        LinearLayout results = search.findViewById(R.id.ln_results);
        // There are two rows because the marketplace stub answers with products(2).
        Backend.waitFor(() -> results.getChildCount() == 2);
        return results;
    }

    @Test
    public void aMarketplaceSearchShowsEachProductWithItsSeller() {
        LinearLayout results = marketplaceResults("گوشی");
        TextView seller = results.getChildAt(1).findViewById(R.id.row_seller);
        assertEquals(View.VISIBLE, seller.getVisibility());
        assertEquals("فروشنده: جانبی شاپ", seller.getText().toString());
        // The search text goes in the request body, after the query with page=0 and an empty uid.
        assertEquals("//getSearchMarketPlace.php?n=23323&for=search&uid=&page=0 search=گوشی", backend.requests.get(0));

        type("zzz");
        TextView empty = search.findViewById(R.id.tv1);
        // "zzz" contains "zz", so the empty answer clears the rows and shows the not-found text.
        Backend.waitFor(() -> results.getChildCount() == 0 && empty.getText().toString().equals("موردی یافت نشد!"));
        assertEquals(View.VISIBLE, search.findViewById(R.id.beforesearch).getVisibility());
    }

    @Test
    public void anAddedProductIsInTheCartAndItsRowShowsTheCount() {
        LinearLayout results = marketplaceResults("گوشی");
        results.getChildAt(0).findViewById(R.id.row_button).performClick();
        CartStore cart = new CartStore(search);
        cart.open();
        assertEquals(1, cart.countOf("1"));
        // Each row shows its own product's count in the cart. Only the first row was added, so it
        // shows 1 and the second shows 0.
        assertEquals("در سبد: 1", ((TextView) results.getChildAt(0).findViewById(R.id.row_count)).getText().toString());
        assertEquals("در سبد: 0", ((TextView) results.getChildAt(1).findViewById(R.id.row_count)).getText().toString());
    }

    @Test
    public void oneCharacterSendsNothingAndAnEmptyFieldRestoresTheStart() throws Exception {
        type("گ");
        // A single character already hides the start view, even though no request is made for it.
        assertEquals(View.GONE, search.findViewById(R.id.beforesearch).getVisibility());
        type("");
        assertEquals(View.VISIBLE, search.findViewById(R.id.beforesearch).getVisibility());
        // The sleep gives any request time to arrive, so the empty list proves that neither input
        // was sent.
        Thread.sleep(200);
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    @Config(shadows = SingleSeller.class)
    public void aOneSellerSearchFillsTheGridAndAsksForMoreOnlyAfterAFullPage() throws Exception {
        type("گوشی");
        RecyclerView grid = search.findViewById(R.id.products);
        NestedScrollView scroll = search.findViewById(R.id.nested);
        Backend.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // The first page of 100 products yields 101 adapter items, one beyond the products
        // themselves.
        assertEquals(101, grid.getAdapter().getItemCount());
        assertTrue(backend.requests.get(0).startsWith("//getProductsTezol.php?n=23323&for=search&uid=&page=0 "));

        scroll.scrollTo(0, 1000000);
        // Scrolling to the end loads page 1, and its 37 products raise the count to 101 + 37 =
        // 138.
        Backend.waitFor(() -> grid.getAdapter().getItemCount() == 138);
        assertTrue(backend.requests.get(1).contains("&page=1 "));
        scroll.scrollTo(0, 2000000);
        Thread.sleep(300);
        // Page 1 returned fewer than 100 products, so scrolling further must not ask again,
        // leaving two requests.
        assertEquals(2, backend.requests.size());
    }
}
