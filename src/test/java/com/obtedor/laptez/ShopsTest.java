/*
 * Tests the Shops list for a category: its ordering, the title, name filtering, and the sort
 * dialog that reloads from the backend. setUp opens Shops for catId 3 and waits until the four
 * stubbed sellers are shown. chooseSort opens the sort dialog and picks a row. The nearest sort
 * also drives location permission, GPS state, and a confirmation dialog.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopsTest {
    Backend backend;
    Shops shops;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Two of the four sellers are featured, which is what the ordering test needs. The stub is
        // replaced in the sort test so the reload gets a different answer.
        backend = new Backend().on("sellers/getShops.php", "[{\"id\":\"1\",\"name\":\"فروشگاه آوا\",\"featured\":0},"
                + "{\"id\":\"2\",\"name\":\"موبایل پارس\",\"featured\":1},{\"id\":\"3\",\"name\":\"رایانه برتر\",\"featured\":0},"
                + "{\"id\":\"4\",\"name\":\"لپ تاپ سنتر\",\"featured\":1}]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Shops.class).putExtra("catId", "3").putExtra("onvan", "لوازم جانبی");
        shops = Robolectric.buildActivity(Shops.class, intent).setup().get();
        list = shops.findViewById(R.id.rc_shops);
        // Four rows mean the first page request has been answered and the list is drawn.
        Backend.waitFor(() -> list.getChildCount() == 4);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    private String row(int i) {
        // The rows show the seller name in text1.
        return ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void listsFeaturedSellersFirstUnderTheCategoryTitle() {
        assertEquals("★ موبایل پارس", row(0));
        assertEquals("★ لپ تاپ سنتر", row(1));
        assertEquals("فروشگاه آوا", row(2));
        // Featured sellers come first and gain a "★ " prefix. Within each group the backend's
        // order is kept: 2 before 4, then 1 before 3.
        assertEquals("رایانه برتر", row(3));
        assertEquals("لوازم جانبی", ((TextView) shops.findViewById(R.id.appbar_title)).getText().toString());
        assertEquals(View.VISIBLE, shops.findViewById(R.id.sort).getVisibility());
        assertEquals(View.GONE, shops.findViewById(R.id.search_et).getVisibility());
        // A city id of 0 is sent by default, together with the category from the intent.
        assertTrue(backend.requests.get(0).contains("&catId=3&cityId=0&page=0"));
        shops.findViewById(R.id.appbar_back).performClick();
        assertTrue(shops.isFinishing());
    }

    @Test
    public void typingFiltersTheSellersByName() {
        EditText field = shops.findViewById(R.id.search_shop);
        field.setText("م");
        // The field ends up holding "پارس", and only the seller whose name contains it stays
        // listed.
        field.setText("پارس");
        Backend.waitFor(() -> list.getChildCount() == 1);
        assertEquals("★ موبایل پارس", row(0));
    }

    private void chooseSort(int position) {
        shops.findViewById(R.id.sort).performClick();
        // The sort choices are listed in the poslist view of the latest dialog.
        ListView sorts = ShadowDialog.getLatestDialog().findViewById(R.id.poslist);
        sorts.performItemClick(null, position, position);
    }

    @Test
    public void aSortChoiceReloadsWithItsOrderAndSaysWhenNoSellerIsLeft() {
        // The stub is replaced before sorting, so the reload finds no sellers.
        backend.on("sellers/getShops.php", "[]");
        chooseSort(1);
        TextView loading = shops.findViewById(R.id.loading);
        Backend.waitFor(() -> loading.getVisibility() == View.VISIBLE);
        // Row 1 of the sort dialog is the likes sort, and that reload is the second request.
        assertTrue(backend.requests.get(1).contains("&sort=likes&cityId=0"));
        assertEquals(0, list.getChildCount());
        // An empty answer clears the list and reuses the loading text to say that nothing was
        // found.
        assertEquals("موردی یافت نشد....", loading.getText().toString());
    }

    @Test
    public void aLocationFixLeadsToTheNearestSellers() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) shops.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Row 0 is the nearest sort. It needs both location permissions and an enabled GPS
        // provider to go on to a location fix.
        chooseSort(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        shadowOf(manager).simulateLocation(fix);
        // After the fix arrives, a dialog must be confirmed before the sellers are reloaded.
        Backend.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> backend.requests.size() == 2);
        // The simulated fix's latitude and longitude are sent along with sort=nearest.
        assertTrue(backend.requests.get(1).contains("&sort=nearest&lat=35.7&lon=51.4&"));
    }

    @Test
    public void withTheGpsOffItOffersTheLocationSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the GPS provider off, the nearest sort offers the location settings instead of
        // waiting for a fix.
        shadowOf((LocationManager) shops.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        chooseSort(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> shadowOf(shops).peekNextStartedActivity() != null);
        // Confirming the dialog opens the system location settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(shops).getNextStartedActivity().getAction());
    }
}
