/*
 * Fills the view with a repeating pattern of an image, loaded from a URL or a resource by Picasso
 * at the view's height and, if asked, desaturated and tinted. A load needs a known height. If
 * loadImage runs before the view is measured, it stores the request and sets deferLoading, and
 * onMeasure then starts the load with the measured height. The view is its own Picasso Target:
 * onBitmapLoaded stores the bitmap and calls invalidate, and onDraw then tiles the bitmap across
 * the view.
 */
package com.brirora.mobile.util.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.brirora.mobile.picasso.ColorLayer;
import com.brirora.mobile.picasso.Desaturate;

/* Tries do be efficient and only loads the max. viewable area of an image (height = viewport height without image filtering and tiling)*/
public class TiledImageView extends View implements Target {

    /**
     * Zero means no resource was requested, and onMeasure loads a resource only when this is
     * nonzero.
     */
    private int resId = 0;
    /**
     * Set when a load is requested before the view has a height. onMeasure starts that load and
     * then clears the flag.
     */
    boolean deferLoading = false;
    BitmapDrawable mDrawable;
    Bitmap bitmap;
    /**
     * Passed with tintAlpha to ColorLayer only when the image filter is on.
     */
    private int tintColor = 0x568FC7;
    private int tintAlpha = 150;
    private boolean useImageFilter;

    private String imgUri;

    public TiledImageView(Context context) {
        super(context);

    }

    public TiledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TiledImageView(Context context, AttributeSet attrs,
                          int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }


    public TiledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Keeps the bitmap in a drawable and calls invalidate, so the next onDraw paints the new
        // image.
        this.bitmap = bitmap;
        useImageFilter = false;
        mDrawable = new BitmapDrawable (getContext().getResources(),bitmap);
        mDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        invalidate();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    public void loadImage(String imgUrl, boolean useImageFilter) {
        // A null URL returns at once and leaves both the current image and any pending load as
        // they were.
        if (imgUrl == null) return;

        imgUri = imgUrl;
        this.useImageFilter = useImageFilter;

        // if onMeasure is not called yet, we can't load the image. -> defer it
        if (this.getMeasuredHeight() == 0) {
            deferLoading = true;
        } else {
            this.internalLoadImage(imgUri, this.getHeight(), useImageFilter);
        }
    }

    public void loadImage(int resId, boolean useImageFilter) {
        this.resId = resId;
        this.useImageFilter = useImageFilter;

        // if onMeasure is not called yet, we can't load the image. -> defer it
        if (this.getMeasuredHeight() == 0) {
            deferLoading = true;
        } else {
            // use picasso
            if(useImageFilter) {
                // resize(0, h) scales the image to the view's height and keeps its aspect ratio.
                // For example, a 400x200 image in a 100 px tall view arrives as 200x100.
                Picasso.with(getContext()).load(resId).resize(0,this.getHeight())
                        .transform(new Desaturate())
                        .transform(new ColorLayer(tintColor, tintAlpha))
                        .into(this);
            } else {
                Picasso.with(getContext()).load(resId).resize(0,this.getHeight()).into(this);
            }

            deferLoading = false;

        }
    }

    private void internalLoadImage(String imgUrl, int height, boolean useImgFilter) {
        if(useImgFilter) {
            Picasso.with(getContext()).load(imgUrl).resize(0,height)
                    .transform(new Desaturate())
                    .transform(new ColorLayer(tintColor, tintAlpha))
                    .into(this);
        } else {
            Picasso.with(getContext()).load(imgUrl).resize(0,height).into(this);
        }

        // Cleared here so that later onMeasure passes don't start the same load again.
        deferLoading = false;
    }

    @Override  protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mDrawable != null){
            // The shader's tiles are anchored at the canvas origin. Moving the canvas 300 px left
            // shifts the tile grid by that much, and the rectangle is made 300 px wider so it
            // still reaches the right edge. For a width of 1080 it covers view x from -300 to
            // 1080.
            float offsetMagicHack = 300f;

            Paint p = new Paint();
            // A new Paint and shader are built from the stored bitmap on every draw.
            p.setShader(new BitmapShader(mDrawable.getBitmap(),Shader.TileMode.REPEAT,Shader.TileMode.REPEAT));
            canvas.translate(-offsetMagicHack,0f);
            canvas.drawRect(0, 0, this.getWidth() + offsetMagicHack, this.getHeight(), p);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // heights is now available, maybe the imageuri too
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (deferLoading && imgUri != null) {
            this.internalLoadImage(imgUri, measuredHeight, useImageFilter);
        }

        // A URL wins over a resource: the resource path runs only when no imgUri is set.
        if (deferLoading && imgUri == null && resId != 0) {
            // use picasso
            if(useImageFilter) {
                Picasso.with(getContext()).load(resId).resize(0, measuredHeight)
                                                            .transform(new Desaturate())
                                                            .transform(new ColorLayer(tintColor, tintAlpha))
                                                            .into(this);
            } else {
                Picasso.with(getContext()).load(resId).resize(0, measuredHeight).into(this);
            }
            deferLoading = false;
        }
    }
}
