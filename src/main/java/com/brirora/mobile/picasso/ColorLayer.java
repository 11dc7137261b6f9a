package com.brirora.mobile.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that lays a colour at the given alpha (0 to 255) over the source and
 * recycles the source. The colour's own alpha byte is ignored.
 */
public class ColorLayer implements Transformation {

    private final int color;
    private final int alpha;

    public ColorLayer(int color, int alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A mutable ARGB_8888 copy, since a Canvas cannot draw on an immutable source.
        Bitmap layered = source.copy(Bitmap.Config.ARGB_8888, true);
        // Blends over the pixels: black at alpha 128 turns a channel of 200 into about 100.
        new Canvas(layered).drawColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return layered;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so it names both the colour and the alpha.
        return "colorlayer-" + color + "-" + alpha;
    }
}
