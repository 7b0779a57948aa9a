/*
 * Builds the launch intent from the package manager and drives Home through Robolectric's setup
 * (create, start, resume, visible). It then hands Backend.waitFor a condition that turns true
 * after four seconds of wall-clock time. Next it walks the decor view recursively for text and
 * draws it into a bitmap, which has real pixels only because of NATIVE graphics mode.
 */
package com.obtedor.laptez;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of starting the app (not a test; the normal test run leaves it out): starts the
 * launcher activity of the manifest as a launcher would, lets the backend's answers arrive, then
 * prints the texts the screen shows and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
        long end = System.currentTimeMillis() + 4000;
        // end is fixed before the call, so the condition looks only at the clock, never at whether
        // any answer came.
        Backend.waitFor(() -> System.currentTimeMillis() > end);
        View root = home.getWindow().getDecorView();
        print(root);
        // setup() attached and laid out the window, so width and height are non-zero; zero would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/home.png");
    }

    private static void print(View view) {
        // isShown checks the whole parent chain, so a hidden view or ancestor skips its entire
        // subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
