package com.ralnoren.android.io;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnoren.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DataCache {

    private static final HashMap<String, Bitmap> staticImageCache = new HashMap<>(700,0.5f);

    /**
     * Helper method for loading static images that are in assets.
     *
     * @param name Filename relative to assets folder
     * @param assetManager Instance of AssetManager
     * @return Bitmap instance of the image, or null if failed to read image
     */
    public static Bitmap getStaticImage(String name, AssetManager assetManager) {

        if(name == null)
            return null;

        // Check if we have already loaded this image
        if(staticImageCache.containsKey(name)) {
            // containsKey is checked rather than get() because failed loads are stored as null. A
            // cached null is returned here, so that asset is not opened again.
            return staticImageCache.get(name);
        }

        // Load image, cache it, and return it.
        try (InputStream stream = assetManager.open(name)) {
            Bitmap image = BitmapFactory.decodeStream(stream);
            // decodeStream returns null when the data cannot be decoded, and that null is cached
            // like a failed open.
            staticImageCache.put(name, image);
            return image;
        } catch (IOException e) {
            // An asset that cannot be opened is remembered as null, so later calls skip the open.
            staticImageCache.put(name, null);
        } catch (Exception e) {
            // Other failures are not cached, so the next call tries the asset again.
            e.printStackTrace();
        }
        return null;
    }

    public static void clearCaches() {
        Logger.w("DataCache :: clearCaches");
        staticImageCache.clear();
    }
}
