/*
 * Turns a Picasso-loaded image grey by drawing the source bitmap through a colour matrix with
 * saturation 0 onto a new bitmap of the same width, height and config. The grey copy is returned
 * and the source is recycled; if an exception is caught, the source comes back unchanged.
 */
package com.brirora.mobile.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.Log;

import com.squareup.picasso.Transformation;

public class Desaturate implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        try {
            Bitmap desaturatedBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
            Canvas canvas = new Canvas(desaturatedBitmap);
            Paint paint = new Paint();
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0f);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
            // The grey image is drawn onto a blank bitmap of the same size and config, so a
            // translucent pixel keeps none of its colour.
            canvas.drawBitmap(source, 0, 0, paint);
            // Picasso expects a transformation that returns a new bitmap to recycle its input, so
            // the source is recycled only after it has been drawn.
            source.recycle();
            return desaturatedBitmap;
        }catch (IllegalArgumentException e){
            Log.d("Desaturate","Failed to desaturate bitmap.");
        }catch (IllegalStateException e){
            Log.d("Desaturate","Failed to desaturate immutable bitmap");
        }
        // Reached only after one of the two exceptions is caught, so the caller gets the original
        // bitmap.
        return source;
    }

    @Override
    public String key() {
        // The key is a constant because the transformation has no parameters, so every use shares
        // one cache entry per image.
        return "desaturate";
    }
}
