// Stand-in for the picture selector library (com.cl.picture_selector): only the members this app calls.
package com.cl.picture_selector;

import android.widget.ImageView;

/**
 * Draws a thumbnail for the picker. Serializable because ImagePicker hands it to
 * ImagePickerActivity as an Intent extra.
 */
public interface ImageLoader extends java.io.Serializable {
    void loadImage(ImageView imageView, String imagePath);
}
