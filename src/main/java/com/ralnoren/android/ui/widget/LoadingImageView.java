/*
 * Shows a loading placeholder: a default bitmap centred in the upper 90% of the view, with a rings
 * bitmap spinning on top of it, and the normal ImageView content drawn over both.
 * startLoadingAnimation attaches a repeating animation whose only job is to write the shared
 * rotation field and invalidate, so each onDraw rebuilds the rings matrix with the new angle.
 * fadeInImage wraps whatever drawable is currently set in a 500 ms cross-fade from transparent.
 * Both bitmaps are decoded once, when the view is constructed.
 */
package com.ralnoren.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.ralnoren.android.R;

/**
 * This ImageView is a single ImageView custom component that draws an image
 * and a rings animation on top and also provides a fade in of the bitmap.
 */
public class LoadingImageView extends ImageView {
    /**
     * Decoded in initView and reused on every draw; onDraw dereferences both, so they must be set
     * before the first draw.
     */
    private Bitmap loadingImage;
    private Bitmap loadingRings;
    
    /**
     * Angle in degrees, from 0 up to 360, written by LoadAnimation each frame and read by onDraw.
     */
    private float rotation = 0;

    /**
     * Reused across draws; onDraw resets it first so earlier rotations do not pile up.
     */
    private Matrix matrix = new Matrix();
    
    /** Cache for the paint instance to save memory. */
    private Paint paint;

    /**
     * -1 means not computed yet; onDraw fills these and recomputes them whenever they are zero or
     * below.
     */
    private int ringsImageX = -1;
    private int ringsImageY = -1;

    /**
     * Captured from the view size on the first onDraw and kept after that. The height is 90% of
     * the view, e.g. a 200 px view gives 180, so the images sit slightly above the true centre.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;

    public LoadingImageView(Context context) {
        super(context);
        initView();
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    /**
     * Every constructor calls this, so the bitmaps exist whichever constructor the inflater uses.
     */
    private void initView() {
        loadingImage = BitmapFactory.decodeResource(getResources(), R.drawable.program_image_default);
        loadingRings = BitmapFactory.decodeResource(getResources(), R.drawable.program_image_rings);

        this.setDrawingCacheEnabled(true);
    }
    
    /**
     * Layer 0 is transparent and layer 1 is the current image; with cross-fade enabled, layer 0
     * fades out while layer 1 fades in. Call it after the final image has been set.
     */
    public void fadeInImage() {
        final Drawable currentDrawable = this.getDrawable();
        final Drawable[] arrayDrawable = new Drawable[2];
        arrayDrawable[0] = new ColorDrawable(Color.TRANSPARENT);
        arrayDrawable[1] = currentDrawable;
        final TransitionDrawable transition = new TransitionDrawable(arrayDrawable);
        transition.setCrossFadeEnabled(true);
        this.setImageDrawable(transition);
        transition.startTransition(500);
        
    }

    /**
     * startAnimation replaces any animation already running on the view.
     */
    public void startLoadingAnimation() {
        this.startAnimation(new LoadAnimation());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (imageWidth == -1) {
            imageWidth = getWidth();
        }
        if (imageHeight == -1) {
            imageHeight = (int) (getHeight() * 0.9);
        }
        
        // Centres the placeholder, e.g. width 300 and bitmap width 100 give x = 100.
        final int imageX = imageWidth /2 - (loadingImage.getWidth() /2);
        final int imageY = imageHeight /2 - (loadingImage.getHeight() /2);

        canvas.drawBitmap(loadingImage, imageX, imageY, getPaint());


        final int loadingRingsWidth = loadingRings.getWidth();
        final int loadingRingsHeight = loadingRings.getHeight();
        
        if (ringsImageX <= 0) {
            ringsImageX = imageWidth / 2 - (loadingRingsWidth / 2);
        }

        if (ringsImageY <= 0) {
            ringsImageY = imageHeight / 2 - (loadingRingsHeight / 2);
        }
        
        // Rotating about the bitmap's own centre first and translating afterwards makes the rings
        // spin in place.
        matrix.reset();
        matrix.preRotate(rotation, loadingRingsWidth/2, loadingRingsHeight/2);
        matrix.postTranslate(ringsImageX, ringsImageY);

        canvas.drawBitmap(loadingRings, matrix, getPaint());

        // The super call draws the ImageView drawable last, on top of the placeholder and the
        // rings.
        super.onDraw(canvas);
    }

    /**
     * A linear, endlessly restarting cycle of 1080 ms makes one full turn at constant speed.
     */
    private class LoadAnimation extends Animation {

        public LoadAnimation() {
            setInterpolator(new LinearInterpolator());
            setDuration(1080);
            setRepeatCount(Animation.INFINITE);
            setRepeatMode(Animation.RESTART);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // interpolatedTime runs from 0 to 1, so 0.25 gives 90 degrees; invalidate makes onDraw
            // use the new angle.
            rotation = interpolatedTime * 360;
            invalidate();
        }
    }
    
    /**
     * Created once and shared by both drawBitmap calls; bitmap filtering smooths the rotated
     * rings.
     */
    private Paint getPaint() {
        if (paint == null) {
            paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        }
        
        return paint;
    }

}
