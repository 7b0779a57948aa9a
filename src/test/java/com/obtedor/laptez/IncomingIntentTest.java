/*
 * Drives Home through the intents it can be started with: a laptez result link after a payment, a
 * push message, and a search link. Every test starts with two products in the cart and a backend
 * stubbed with the pages Home and Order load. Each test then checks the dialog Home shows, the
 * cart afterwards, and the activity or tab that a dialog button leads to. Dialog text is read
 * through the shown helper.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtedor.laptez.Util.CartStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IncomingIntentTest {
    Backend backend;
    final Context app = RuntimeEnvironment.getApplication();
    final CartStore cart = new CartStore(app);

    @Before
    public void setUp() throws Exception {
        // These are the pages Home and Order fetch while starting. getOrders returns a single
        // order, whose code 555 the failed-payment test later reads back.
        backend = new Backend().on("getProductsTezol.php", "[]").on("getCats.php", "[]")
                .on("getKifPulHistory.php", "{\"mojudi\":\"0\",\"items\":[]}")
                .on("getOrders.php", "[{\"code\":\"555\",\"total\":\"2500000\",\"date\":\"2026-12-15\"}]");
        // The cart is opened before anything is added. Both products stay in it unless a result
        // code clears them, so a count of 2 means the cart was left alone.
        cart.open();
        cart.add(HomeTest.product("1", "1250000", "5"));
        cart.add(HomeTest.product("2", "300000", "4"));
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private Home result(String code) {
        // The result code travels as the id query parameter. Both "false" and "-6" are routed
        // through this same link shape.
        return HomeTest.start(new Intent(Intent.ACTION_VIEW, Uri.parse("laptez://result?id=" + code)));
    }

    private static String shown(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dlg_message)).getText().toString();
    }

    @Test
    public void anOrderCodeClearsThatCartAndShowsTheCodeAndTheInvoice() {
        Intent fromBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("laptez://result?id=123456")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(Home.class.getName(), app.getPackageManager().resolveActivity(fromBrowser, 0).activityInfo.name);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("cartKey", "5").commit();

        Home home = result("123456");
        assertEquals(1, cart.getCount());
        // cartKey is "5". Only product "1", which was added with "5", leaves the cart, while
        // product "2", added with "4", stays. The count therefore drops from 2 to 1.
        assertEquals(0, cart.countOf("1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shown(dialog).contains("کد رهگیری سفارش شما 123456 میباشد"));

        dialog.findViewById(R.id.dlg_negative).performClick();
        WebView invoice = ShadowDialog.getLatestDialog().findViewById(R.id.webView1);
        // The invoice page is loaded with the same code as both id and codRah, plus fromApp=true.
        assertEquals(home.getString(R.string.url) + "admin/printData.php?id=123456&codRah=123456&fromApp=true",
                shadowOf(invoice).getLastLoadedUrl());
    }

    @Test
    public void aFailedPaymentLeadsToTheOrders() {
        Home home = result("false");
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_positive).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Order.class.getName(), next.getComponent().getClassName());
        // A failed payment opens Order but leaves both products in the cart.
        assertEquals(2, cart.getCount());

        Order order = Robolectric.buildActivity(Order.class, next).setup().get();
        Backend.waitFor(() -> order.orderList.getAdapter() != null);
        // The order list rows are maps. The code from the backend comes back with the "کد رهگیری:
        // " prefix added in front of it.
        assertEquals("کد رهگیری: 555", ((java.util.Map<?, ?>) order.orderList.getAdapter().getItem(0)).get("code"));
    }

    @Test
    public void aFailedTopUpLeavesTheCartAndOffersTheWallet() {
        Home home = result("-6");
        assertEquals(2, cart.getCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("علمیات شارژ کیف پول انجام نشد", shown(dialog));
        dialog.findViewById(R.id.dlg_negative).performClick();
        HomeTest.idle();
        // Whatever HomeTest.tab returns for "fragment_search" must become the current fragment and
        // be visible after the negative button is clicked.
        assertSame(HomeTest.tab(home, "fragment_search"), home.currentFragment);
        assertFalse(home.currentFragment.isHidden());
    }

    @Test
    public void aPushMessageShowsItsDialogUntilClosed() {
        HomeTest.start(new Intent(app, Home.class).putExtra("onvan", "لپتز").putExtra("message", "تخفیف ویژه امروز"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("تخفیف ویژه امروز", shown(dialog));
        assertEquals("لپتز", ((TextView) dialog.findViewById(R.id.dlg_title)).getText().toString());
        dialog.findViewById(R.id.dlg_positive).performClick();
        // The positive button is the only thing needed to dismiss a push message dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aSearchLinkOpensSearchWithItsText() {
        Home home = HomeTest.start(new Intent(app, Home.class).putExtra("link", "هدفون").putExtra("linktype", "search"));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        // The link text is handed to Search as its "search" extra.
        assertEquals("هدفون", next.getStringExtra("search"));
    }
}
