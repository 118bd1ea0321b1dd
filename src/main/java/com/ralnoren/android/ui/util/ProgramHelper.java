/*
 * Loads program images into views and caches a background drawable for each program type.
 * setProgramImage hands a non-empty URL to Picasso and otherwise hides the view.
 * createProgramFormatImage turns a type into a drawable through UiHelper and keeps it in a static
 * cache that lasts for the whole process.
 */
package com.ralnoren.android.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.ralnoren.android.ui.widget.LoadingImageView;

public class ProgramHelper {
    /**
     * Keyed by program type code. Entries are added on first use and never removed, so each type's
     * drawable is loaded once and the same instance is returned to every later caller.
     */
    private static SparseArray<BitmapDrawable> imageCache = new SparseArray<BitmapDrawable>();

    public static void setProgramImage(String url, LoadingImageView view, int width, int height,Context context) {
        if (url != null && !url.equals("")) {
            Picasso.get()
                    .load(url)
                    .resize(width, height)
                    .centerCrop() // cannot be used with fit()
                    .noFade()
                    .into(view);
            view.setVisibility(View.VISIBLE);
        } else {
            // A null or empty URL clears any earlier image and removes the view from the layout.
            view.setImageBitmap(null);
            view.invalidate();
            view.setVisibility(View.GONE);
        }
    }

    public static BitmapDrawable createProgramFormatImage(Resources resources, int type) {
        BitmapDrawable drawable = imageCache.get(type);

        if (drawable == null) {
            // On a cache miss the Resources passed on that first call decide the drawable that
            // every later call for this type gets.
            drawable = (BitmapDrawable) resources.getDrawable(UiHelper
                    .getProgramTypeBackground(type));

            imageCache.put(type, drawable);
        }

        return drawable;
    }
}
