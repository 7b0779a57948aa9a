/*
 * Robolectric tests of the cart as the Home screen shows it: adding from the product list, the
 * per-seller cart, a one-seller shop, and checkout. Each test starts a Backend with two products,
 * no categories and an empty wallet. It also opens a CartStore on the test application so rows can
 * be put in before Home starts.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtedor.laptez.Util.CartStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
    Backend backend;
    /**
     * Built on the application context, so it shares CartStore's single helper with any store made
     * from that application.
     */
    CartStore cart = new CartStore(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        backend = new Backend().on("getProductsTezol.php", SearchTest.products(2)).on("getCats.php", "[]")
                .on("getKifPulHistory.php", "{\"mojudi\":\"0\",\"items\":[]}");
        // open must come before fillCart, because the store's database is set only there.
        cart.open();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping frees port 8080 for the next test's Backend.
        backend.stop();
    }

    private static String text(Home home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private void fillCart() {
        // Leaves product 1 of seller 5 with count 2 and product 2 of seller 4 with count 1.
        cart.add(HomeTest.product("1", "1250000", "5"));
        cart.add(HomeTest.product("1", "1250000", "5"));
        cart.add(HomeTest.product("2", "300000", "4"));
    }

    @Test
    public void addingTwoProductsUpdatesTheHeaderAndTheQuickCartThatBackCloses() {
        Home home = HomeTest.start(null);
        RecyclerView products = home.findViewById(R.id.home_products);
        // The rows appear only after the background request answers, so the test waits for them.
        Backend.waitFor(() -> products.getChildCount() == 2);
        products.getChildAt(0).findViewById(R.id.row_button).performClick();
        products.getChildAt(1).findViewById(R.id.row_button).performClick();
        assertEquals("2", text(home, R.id.tv_num_sabad));
        assertEquals("2,000", text(home, R.id.tv_home_pricesabad));
        // Runs pending main-looper work before the row's count text and the quick cart are
        // checked.
        HomeTest.idle();
        assertEquals("در سبد: 1", ((TextView) products.getChildAt(0).findViewById(R.id.row_count)).getText().toString());
        assertTrue(home.cartHelper.isOpen());
        assertEquals("سبد خرید: 2 کالا - 2,000 تومان", text(home, R.id.panel_info));

        // Back first closes the open quick cart instead of leaving the screen.
        home.onBackPressed();
        assertFalse(home.cartHelper.isOpen());
        assertFalse(home.isFinishing());
    }

    private LinearLayout openSellerCart(Home home) {
        home.findViewById(R.id.frm_showsabad).performClick();
        HomeTest.idle();
        Sabad_s2 sellers = (Sabad_s2) HomeTest.tab(home, "fragment_sabads2");
        assertFalse(sellers.isHidden());
        // The two entries are sellers 5 and 4, as filled by fillCart.
        assertEquals(2, sellers.getListAdapter().getCount());
        sellers.getListView().performItemClick(null, 0, 0);
        HomeTest.idle();
        assertFalse(HomeTest.tab(home, "fragment_sabadKharid").isHidden());
        return home.findViewById(R.id.ln_cart_rows);
    }

    @Test
    public void theSellersListOpensOneSellersCartWhereOneCanBeRemoved() {
        fillCart();
        Home home = HomeTest.start(null);
        LinearLayout rows = openSellerCart(home);
        assertEquals(1, rows.getChildCount());
        assertEquals("کالا 1", ((TextView) rows.getChildAt(0).findViewById(R.id.row_name)).getText().toString());
        // Seller 5's only row is product 1 at 1,250,000 times 2, giving 2,500,000.
        assertEquals("جمع کل: 2,500,000 تومان", text(home, R.id.tv_cart_total));

        rows.getChildAt(0).findViewById(R.id.row_button).performClick();
        // The row button here removes one unit: count 2 becomes 1, and the header falls from 3
        // units to 2.
        assertEquals("تعداد: 1", ((TextView) rows.getChildAt(0).findViewById(R.id.row_count)).getText().toString());
        assertEquals("2", text(home, R.id.tv_num_sabad));
    }

    @Test
    @Config(shadows = SingleSeller.class)
    public void inAOneSellerShopTheHeaderOpensTheWholeCart() {
        fillCart();
        Home home = HomeTest.start(null);
        home.findViewById(R.id.frm_showsabad).performClick();
        HomeTest.idle();
        assertFalse(HomeTest.tab(home, "fragment_sabadKharid").isHidden());
        // With one seller, the header skips the sellers list and shows both rows.
        assertEquals(2, ((LinearLayout) home.findViewById(R.id.ln_cart_rows)).getChildCount());
    }

    @Test
    public void payingAsksForSignUpFirstThenOpensThePaymentPageForTheRows() {
        fillCart();
        Home home = HomeTest.start(null);
        openSellerCart(home);
        home.findViewById(R.id.btn_pay).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Register.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getExtras() != null);
        // Opening seller 5's cart set the cart key to that seller's id.
        assertEquals("5", FontLoader.getCartKey(home));

        // With a uid stored in the settings preferences, the second tap goes to payment instead of
        // sign-up.
        home.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("uid", "77").commit();
        home.findViewById(R.id.btn_pay).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        // items=1%3A2 is the URL-encoded 1:2, that is product 1 with count 2, the only row under
        // key 5.
        assertEquals(home.getString(R.string.url) + "pay.php?uid=77&items=1%3A2", next.getDataString());
    }
}
