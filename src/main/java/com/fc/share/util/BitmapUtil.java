/*
 * Decodes picture files at a reduced sample size and scales bitmaps to a target box, either
 * filling it with a centered crop or fitting inside it. decodeBitmap cheaply gets close to the
 * size while reading, and scaleBitmap then produces the exact size.
 */
package com.fc.share.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap decoding and scaling.
 */
public class BitmapUtil {

    public enum ScaleType {
        /** Fill the target size, cutting off what lies outside it. */
        CROP,
        /** Fit inside the target size, keeping the aspect ratio. */
        FIT
    }

    /**
     * Scales the bitmap to width x height; 0 or less in either keeps the bitmap as it is. A scaled
     * result is always a new bitmap (callers recycle the source), even when the size already fits.
     */
    public static Bitmap scaleBitmap(Bitmap source, int width, int height, ScaleType type) {
        Bitmap scaled = scale(source, width, height, type);
        // A copy is made only when the size was valid but scale handed back the source object
        // itself.
        return scaled != source || source == null || width <= 0 || height <= 0 ? scaled : source.copy(Bitmap.Config.ARGB_8888, false);
    }

    private static Bitmap scale(Bitmap source, int width, int height, ScaleType type) {
        if (source == null || width <= 0 || height <= 0) {
            return source;
        }
        int sw = source.getWidth();
        int sh = source.getHeight();
        if (sw <= 0 || sh <= 0) {
            return source;
        }
        if (type == ScaleType.CROP) {
            // The scale is chosen so the scaled source covers the target. 400x200 into 100x100
            // gives 0.5, so a centered 200x200 crop is taken from x = 100 and scaled to 100x100.
            float scale = Math.max(width / (float) sw, height / (float) sh);
            int cw = Math.min(sw, Math.round(width / scale));
            int ch = Math.min(sh, Math.round(height / scale));
            Bitmap cropped = Bitmap.createBitmap(source, (sw - cw) / 2, (sh - ch) / 2, Math.max(1, cw), Math.max(1, ch));
            return Bitmap.createScaledBitmap(cropped, width, height, true);
        }
        float scale = Math.min(width / (float) sw, height / (float) sh);
        // The smaller ratio fits the whole picture: 400x200 into 100x100 gives 100x50. Neither
        // side ever drops below 1.
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(sw * scale)), Math.max(1, Math.round(sh * scale)), true);
    }

    /** Decodes a file at about the given size (sampled down while it stays at least that big). */
    public static Bitmap decodeBitmap(String path, int width, int height, ScaleType type) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass that reads the size without the pixels; a file that can't be read gives
        // null.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        if (width > 0 && height > 0) {
            // Doubles the sample while the halved size would still meet the target; CROP needs
            // both sides to meet it, FIT needs only one. 4000x3000 into 1000x1000 stops at 2 for
            // CROP (2000x1500) and at 4 for FIT (1000x750).
            while ((type == ScaleType.CROP
                    ? options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height
                    : options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height)) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
