// Stand-in for the lzy ImagePicker ImageLoader interface: the app supplies how a local image file is drawn into an ImageView.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    /** Shows the image file at path in imageView, decoded for about width x height pixels. */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
