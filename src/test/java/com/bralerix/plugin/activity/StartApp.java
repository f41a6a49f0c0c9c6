/*
 * Launches MainActivity under Robolectric with native graphics and passes the "source" system
 * property as the extra, which is null when the property is unset. It then runs the main looper
 * for about three seconds so loads and animations can settle. It prints each visible view with its
 * class, resource name, text and bounds, indented two spaces per level, and draws the decor view
 * into target/screen.png.
 */
package com.bralerix.plugin.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part in starting the app: `mvn -q test -Dtest=StartApp [-Dsource=splash]` launches
 * MainActivity, prints the screen's texts and visible views and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent().putExtra("source", System.getProperty("source"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Thirty rounds of a 100 ms real sleep, each followed by running the paused main looper.
        // The sleeps give background threads time to post their results back.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // Returning here also skips every child of a view that is not VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view without an id returns View.NO_ID, which is -1, and prints no name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
