/*
 * Loads an image file as a bitmap sized to a target box. It first reads only the image's
 * dimensions, then picks one scale factor for fitting or cropping. Next it decodes a subsampled
 * bitmap and scales that to the exact size. When cropping, it finally cuts the centre out.
 */
package me.welvelor.hekrsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Image helpers for sharing.
 */
public class Util {

    /**
     * The image at path scaled to fit width by height (crop: to fill it, cut to size), or null.
     */
    public static Bitmap extractThumbNail(String path, int width, int height, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that is missing or cannot be decoded leaves the bounds at zero or less.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        double sx = options.outWidth / (double) width, sy = options.outHeight / (double) height;
        // Fit takes the larger ratio so both sides land inside the box, and crop takes the smaller
        // so both sides cover it. Example: a 4000x3000 image into 200x200 gives sx 20 and sy 15,
        // so fit scales by 20 to 200x150 and crop scales by 15 to 266x200.
        double scale = crop ? Math.min(sx, sy) : Math.max(sx, sy);
        int w = Math.max(1, (int) (options.outWidth / scale)), h = Math.max(1, (int) (options.outHeight / scale));
        options.inJustDecodeBounds = false;
        // Subsampling during the decode keeps memory low before the exact resize. The decoder
        // rounds inSampleSize down to a power of two, so 15 becomes 8.
        options.inSampleSize = Math.max(1, (int) scale);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (!crop || (w <= width && h <= height)) {
            return scaled;
        }
        // Takes the centre of the scaled image: for 266x200 into 200x200, the x offset is
        // (266-200)/2 = 33 and y is 0.
        return Bitmap.createBitmap(scaled, (w - Math.min(w, width)) / 2, (h - Math.min(h, height)) / 2,
                Math.min(w, width), Math.min(h, height));
    }
}
