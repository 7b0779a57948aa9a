/*
 * Robolectric tests of the Home activity: the bottom bar and tabs, the cart header, category
 * navigation, the "for" extra, the back-button exit rule and the crash handler. Each test starts a
 * Backend that answers one product, one category with id 2, and an empty wallet. The static
 * helpers start, tab, idle and product are also used by CartTest.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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

    /**
     * Name and seller text come from the ids. count stays 0, because CartStore.add starts a new
     * row at 1 by itself.
     */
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
        // Three units in all: product 1 twice and product 2 once.
        cart.add(product("1", "1250000", "5"));
        cart.add(product("1", "1250000", "5"));
        cart.add(product("2", "300000", "4"));

        Home home = start(null);

        LinearLayout bar = home.findViewById(R.id.bottom_bar);
        assertEquals(3, bar.getChildCount());
        // The bar has three items, and the third is the home item.
        assertEquals("خانه", ((TextView) ((LinearLayout) bar.getChildAt(2)).getChildAt(1)).getText().toString());
        assertTrue(home.currentFragment instanceof HomeFragment);
        assertFalse(home.currentFragment.isHidden());
        assertEquals("3", ((TextView) home.findViewById(R.id.tv_num_sabad)).getText().toString());
        // The header shows 3 units and 1250000 times 2 plus 300000, which is 2,800,000.
        assertEquals("2,800,000", ((TextView) home.findViewById(R.id.tv_home_pricesabad)).getText().toString());
        // Starting Home subscribes to the topic named by R.string.notificationId.
        assertTrue(FirebaseMessaging.getInstance().topics.contains(home.getString(R.string.notificationId)));

        RecyclerView products = home.findViewById(R.id.home_products);
        // The home list fills with the backend's one product after its request finishes.
        Backend.waitFor(() -> products.getAdapter() != null && products.getChildCount() == 1);
    }

    static Home start(Intent intent) {
        // setup drives the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(Home.class, intent).setup().get();
    }

    static Fragment tab(Home home, String tag) {
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void idle() {
        // Runs everything already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachBarItemShowsItsTabAndHidesTheOthers() {
        Home home = start(null);
        LinearLayout bar = home.findViewById(R.id.bottom_bar);
        // Tags are in bar order: index 0 is search, 1 is categories and 2 is home.
        String[] tags = {"fragment_search", "fragmet_cats", "fragmet_Home"};
        for (int i = 0; i < 3; i++) {
            bar.getChildAt(i).performClick();
            idle();
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                // Only the clicked item's fragment is visible, and only its bar item is selected.
                assertEquals(f == tab(home, tags[i]), !f.isHidden());
            }
            for (int j = 0; j < 3; j++) assertEquals(i == j, bar.getChildAt(j).isSelected());
        }
    }

    private Intent openFirstCategory() {
        Home home = start(null);
        ((LinearLayout) home.findViewById(R.id.bottom_bar)).getChildAt(1).performClick();
        CategoriesFragment categories = (CategoriesFragment) tab(home, "fragmet_cats");
        // Waits until the categories answer has become the list adapter.
        Backend.waitFor(() -> categories.getListAdapter() != null);
        categories.getListView().performItemClick(null, 0, 0);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void aCategoryOpensItsSellers() {
        Intent next = openFirstCategory();
        assertEquals(Shops.class.getName(), next.getComponent().getClassName());
        // Category id 2 and its name come from the getCats.php answer in setUp.
        assertEquals("2", next.getStringExtra("catId"));
        assertEquals("لپ تاپ", next.getStringExtra("onvan"));
    }

    @Test
    @Config(shadows = SingleSeller.class)
    public void aCategoryOfASingleSellerShopOpensItsProducts() {
        Intent next = openFirstCategory();
        // Under the SingleSeller shadow, a category skips the sellers and opens Search.
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("catId"));
    }

    @Test
    public void theForExtraOpensItsTabAfterHalfASecond() {
        // The extra holds a tab index, and 0 is the search tab.
        Home home = start(new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("for", 0));
        assertTrue(home.currentFragment instanceof HomeFragment);
        // Home stays on its home tab until 500 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(tab(home, "fragment_search"), home.currentFragment);
        assertFalse(home.currentFragment.isHidden());
    }

    @Test
    public void backGoesHomeThenTwoBacksWithinThreeSecondsLeave() {
        Home home = start(null);
        ((LinearLayout) home.findViewById(R.id.bottom_bar)).getChildAt(0).performClick();
        // Back from another tab returns to the home tab.
        home.onBackPressed();
        idle();
        assertTrue(home.currentFragment instanceof HomeFragment);
        assertFalse(home.currentFragment.isHidden());

        // The first back on home only shows the exit toast and opens a three-second window.
        home.onBackPressed();
        assertEquals(home.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        // Once three seconds have passed the window has lapsed, so the next back only opens it
        // again and the one after finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void crashesAreLoggedOnceAndHandedOn() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Records whatever Home's handler forwards to the handler that was the default before.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try {
            start(null);
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            start(null);
            // A second start keeps the handler the first start installed, so it is not wrapped
            // twice.
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
            RuntimeException crash = new RuntimeException("crash");
            installed.uncaughtException(Thread.currentThread(), crash);
            // The installed handler passes the same throwable on to the previous handler.
            assertSame(crash, handed[0]);
        } finally {
            // Restores the original default so later tests run with it.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
