package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obtedor.laptez.Util.CartStore;
import com.obtedor.laptez.Util.Product;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend()
                .on("getProductsTezol.php", "[{\"id\":\"1\",\"name\":\"هدفون\",\"price\":\"1250000\",\"sellerId\":\"5\",\"seller\":\"جانبی شاپ\"}]")
                .on("getCats.php", "[{\"id\":\"2\",\"name\":\"لپ تاپ\"}]")
                .on("getKifPulHistory.php", "{\"mojudi\":\"0\",\"items\":[]}");
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    static Product product(String id, String price, String sellerId) {
        Product p = new Product();
        p.id = id;
        p.name = "کالا " + id;
        p.price = price;
        p.sellerId = sellerId;
        p.seller = "فروشنده " + sellerId;
        return p;
    }

    @Test
    public void startsOnTheHomeTabWithTheBarAndTheCartHeader() {
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.add(product("1", "1250000", "5"));
        cart.add(product("1", "1250000", "5"));
        cart.add(product("2", "300000", "4"));

        Home home = Robolectric.buildActivity(Home.class).setup().get();

        LinearLayout bar = home.findViewById(R.id.bottom_bar);
        assertEquals(3, bar.getChildCount());
        assertEquals("خانه", ((TextView) ((LinearLayout) bar.getChildAt(2)).getChildAt(1)).getText().toString());
        assertTrue(home.currentFragment instanceof HomeFragment);
        assertFalse(home.currentFragment.isHidden());
        assertEquals("3", ((TextView) home.findViewById(R.id.tv_num_sabad)).getText().toString());
        assertEquals("2,800,000", ((TextView) home.findViewById(R.id.tv_home_pricesabad)).getText().toString());
        assertTrue(FirebaseMessaging.getInstance().topics.contains(home.getString(R.string.notificationId)));

        RecyclerView products = home.findViewById(R.id.home_products);
        Backend.waitFor(() -> products.getAdapter() != null && products.getChildCount() == 1);
    }
}
