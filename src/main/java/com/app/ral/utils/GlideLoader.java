package com.app.ral.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cl.picture_selector.ImageLoader;

/**
 * Image loader handed to the picture selector; loads local paths and URLs with Glide.
 */
public class GlideLoader implements ImageLoader {

    @Override
    public void loadImage(ImageView imageView, String imagePath) {
        // Glide is bound to the ImageView's context, so the load follows that screen's lifecycle.
        Glide.with(imageView.getContext()).load(imagePath).into(imageView);
    }
}
