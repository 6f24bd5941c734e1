package com.app.devlib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The mode icon of mode_item; used as a plain ImageView.
 */
public class ColorFilterImageView extends ImageView {

    /**
     * Only the XML-inflation constructor is defined, so this view is created from layouts only.
     */
    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
