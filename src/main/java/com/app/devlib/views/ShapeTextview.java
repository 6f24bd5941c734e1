package com.app.devlib.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShapeTextview extends TextView {

    public ShapeTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Background: a rounded rect with fill colour, corner radius (px), border width (px) and
     * border colour.
     */
    public void setBgStyle(int fillColor, int radius, int strokeWidth, int strokeColor) {
        // A new drawable on every call, so views never share one background whose state could
        // change under both.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(fillColor);
        // Radius and stroke width are raw pixels; convert dp values before calling.
        drawable.setCornerRadius(radius);
        drawable.setStroke(strokeWidth, strokeColor);
        setBackground(drawable);
    }
}
