/*
 * Sizes a view to a drawable's pixel dimensions relative to the screen width cached by
 * getScreenSize. getScreenSize must be called first, otherwise screenWidth is 0 and scaleView
 * works against a zero width. scaleView reads only the image bounds, not its pixels, then either
 * scales the view to a share of the screen or keeps the image's native size.
 */
package com.rennenia.sleepsheep.imaging;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes views to the bounds of a drawable, relative to the screen width.
 */
public class ImageLayoutHelper {

    /**
     * Set only by getScreenSize and is 0 until that runs.
     */
    private int screenWidth;

    public int scaleView(Resources res, View view, double ratio, int drawableId, boolean allowMagnification, boolean alwaysResize) {
        ViewGroup.LayoutParams vl = view.getLayoutParams();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeResource allocates no bitmap and only fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, drawableId, options);
        int imgWidth = options.outWidth;
        int imgHeight = options.outHeight;

        int maxWidth = screenWidth;
        // Keeps the aspect ratio at a ratio share of the screen. Example: screen 1080, ratio 0.5,
        // image 400x200 gives 200 * (540 / 400) = 270.
        int desiredHeight = (int) (imgHeight * (maxWidth * ratio / imgWidth));
        // Without magnification the width limit shrinks to the ratio share, for example 1080 * 0.5
        // = 540; with it the limit stays 1080.
        if (!allowMagnification) {
            maxWidth *= ratio;
        }

        // Example with a limit of 540: a 400-wide image keeps 400x200, while an 800-wide image, or
        // any image when alwaysResize is set, gets width 540 and desiredHeight.
        if (options.outWidth > maxWidth || alwaysResize) {
            vl.height = desiredHeight;
            vl.width = maxWidth;
        } else {
            vl.height = options.outHeight;
            vl.width = options.outWidth;
        }
        view.setLayoutParams(vl);
        // Returns the width limit that was computed, which differs from the width applied when the
        // native-size branch ran.
        return maxWidth;
    }

    public int[] getScreenSize(Activity act, int reqWidth, int reqHeight) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        // Cached here for later scaleView calls.
        this.screenWidth = widthPixels;
        Log.d("SLEEP_SHEEP", "width: " + widthPixels);
        Log.d("SLEEP_SHEEP", "height: " + heightPixels);
        return new int[]{widthPixels,heightPixels};
    }

}
