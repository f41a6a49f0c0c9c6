/*
 * Checks BlurUtil and BitmapSaver with native graphics. The blur input is 100×20, black below x =
 * 50 and white from there on. With radius 5 the window is 11 pixels wide: x = 44 still sees only
 * black, x = 45 first reaches x = 50, x = 54 still includes x = 49, and from x = 55 the window is
 * all white.
 */
package common.graphics.bitmap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

    @Test
    public void blurSpreadsAnEdgeOverTheRadiusAndLeavesInputAndPlainColour() {
        Bitmap source = Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(source).drawRect(50, 0, 100, 20, white);
        Bitmap blurred = BlurUtil.blur(source, 5);
        assertEquals(100, blurred.getWidth());
        assertEquals(20, blurred.getHeight());
        assertEquals(Color.BLACK, blurred.getPixel(44, 10));
        assertNotEquals(Color.BLACK, blurred.getPixel(45, 10));
        assertNotEquals(Color.WHITE, blurred.getPixel(54, 19));
        assertEquals(Color.WHITE, blurred.getPixel(55, 0));
        assertEquals(Color.BLACK, source.getPixel(45, 10));
    }

    @Test
    public void saveFailsWhenTheFileCannotBeWritten() {
        // target/missing does not exist, so FileOutputStream throws FileNotFoundException and save
        // returns false.
        assertFalse(BitmapSaver.save(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), new File("target/missing/wallpaper.jpg")));
    }
}
