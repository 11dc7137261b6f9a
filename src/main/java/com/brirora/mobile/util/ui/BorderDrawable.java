/*
 * Keeps the border's width and colour in one Paint and redraws itself whenever they change; draw
 * fills only the bottom strip.
 */
package com.brirora.mobile.util.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Transparent background that draws only a border along its bottom edge.
 */
public class BorderDrawable extends Drawable {

    private final Paint paint = new Paint();
    /**
     * In pixels; it stays zero until setBottomBorder is called, and at zero nothing is drawn.
     */
    private int bottomBorderWidth;

    public void setBottomBorder(int width, int color) {
        bottomBorderWidth = width;
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // For example, bounds 0,0 to 200,48 with width 2 fill the rows from 46 to 48.
        canvas.drawRect(b.left, b.bottom - bottomBorderWidth, b.right, b.bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the border strip is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
