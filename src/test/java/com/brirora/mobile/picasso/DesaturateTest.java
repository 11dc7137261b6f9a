/*
 * Checks that Desaturate turns a half-transparent red 4 by 4 bitmap into equal red, green and blue
 * while keeping alpha 128, with native graphics so pixels are really drawn.
 */
package com.brirora.mobile.picasso;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesaturateTest {

    @Test
    public void translucentPixelsComeOutGreyWithTheirAlpha() {
        Bitmap source = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.argb(128, 255, 0, 0));
        int pixel = new Desaturate().transform(source).getPixel(1, 1);
        assertEquals(128, Color.alpha(pixel));
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertEquals(Color.green(pixel), Color.blue(pixel));
    }
}
