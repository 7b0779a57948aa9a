/*
 * Covers the barcode button on Home: asking for the camera, opening the scanner view when
 * permission is granted, and handling scan results. setUp always clicks the button and checks the
 * permission request. Each test then answers it through onRequestPermissionsResult with request
 * code 2.
 */
package com.obtedor.laptez;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
    /**
     * The same array serves both to grant the permission in the shadow application and as the
     * permissions argument passed back to Home.
     */
    static final String[] CAMERA = {Manifest.permission.CAMERA};
    Backend backend;
    Home home;

    @Before
    public void setUp() throws Exception {
        backend = new Backend().on("getProductsTezol.php", "[]").on("getCats.php", "[]")
                .on("getKifPulHistory.php", "{\"mojudi\":\"0\",\"items\":[]}");
        home = HomeTest.start(null);
        home.findViewById(R.id.home_barcode).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 is what the tests pass back to onRequestPermissionsResult.
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
    }

    @Test
    public void aGrantedCameraStartsTheScannerWhoseResultShowsItsCode() {
        shadowOf(home.getApplication()).grantPermissions(CAMERA);
        home.onRequestPermissionsResult(2, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
        ViewGroup content = home.findViewById(android.R.id.content);
        // Once permission is granted, the scanner view replaces the content as its first child.
        assertTrue(content.getChildAt(0) instanceof ZXingScannerView);

        home.handleResult(new Result("6260100000000", null, null, BarcodeFormat.EAN_13));
        // With a network available, a scan toasts the scanned code.
        assertEquals("کد محصول : 6260100000000", ShadowToast.getTextOfLatestToast());

        // Removing the active network makes the next scan report that there is no internet
        // connection instead of showing the code.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.handleResult(new Result("6260100000001", null, null, BarcodeFormat.EAN_13));
        assertEquals("اتصال اینترنت جهت انجام عملیات وجود ندارد", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        // While the scanner is open, back does not finish Home.
        assertFalse(home.isFinishing());
    }

    @Test
    public void aDeniedCameraLeavesHome() {
        home.onRequestPermissionsResult(2, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied permission keeps the fragment frame in place and never marks the scanner as
        // open.
        assertNotNull(home.findViewById(R.id.frame_fragments));
        assertFalse(home.scannerOpen);
    }
}
