// Stand-in for the lzy ImagePicker CropImageView: only its crop-frame Style is used (this stand-in does not crop).
package com.lzy.imagepicker.view;

public class CropImageView {
    public enum Style {
        RECTANGLE, CIRCLE
    }
}
