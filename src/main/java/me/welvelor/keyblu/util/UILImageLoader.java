package me.welvelor.keyblu.util;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.File;

/**
 * The image picker's loader: shows local pictures through Universal-Image-Loader, decoded at the
 * size the picker asks for and kept in the memory and disk caches.
 */
public class UILImageLoader implements com.lzy.imagepicker.loader.ImageLoader {

    private static final DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        ImageLoader.getInstance().displayImage(Uri.fromFile(new File(path)).toString(),
                new ImageViewAware(imageView), OPTIONS, new ImageSize(width, height), null, null);
    }
}
