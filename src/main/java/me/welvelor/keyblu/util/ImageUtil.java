package me.welvelor.keyblu.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

    /**
     * Writes the bitmap as a PNG to the external storage root as name + ".png".
     *
     * @return false when the file cannot be written
     */
    public boolean createPNG(Bitmap bitmap, String name) {
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
