/*
 * Runs as a single Robolectric test with native graphics, so the decor view draws real pixels into
 * the bitmap. It launches through AppHarness, slides the drawer shut, optionally searches, prints
 * the tabs, header and rows, and writes the screenshot as a PNG.
 */
package com.galralio.tubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (not part of the test run): launches the app against the Data API stand-in,
 * submits the query given as -Dquery, prints the screen and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        // The drawer slide is stepped by hand, ten steps of 100 ms of looper time with a
        // computeScroll after each, so the screenshot shows it closed.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        // Without -Dquery the default is empty and the search is skipped.
        String query = System.getProperty("query", "");
        if (query.length() > 0) {
            AppHarness.search(query);
        }
        // One more second of looper time lets images and late layout settle before anything is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Tabs:   " + AppHarness.tabs(activity));
        System.out.println("Header: " + AppHarness.header());
        for (String row : AppHarness.rows(AppHarness.searchList())) {
            System.out.println("  row:  " + row);
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory has to exist already, as FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
