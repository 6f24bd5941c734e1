// Stand-in for the picture selector library (com.cl.picture_selector): only the members this app calls.
package com.cl.picture_selector;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Holds the picker options and starts ImagePickerActivity for a result; the chosen image paths come
 * back as an ArrayList<String> under the extra "selectItems".
 */
public class ImagePicker {

    static final String EXTRA_SELECT_ITEMS = "selectItems";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MAX_COUNT = "maxCount";
    static final String EXTRA_SHOW_LOADING = "showLoading";
    static final String EXTRA_LOADING_TEXT = "loadingText";
    static final String EXTRA_IMAGE_LOADER = "imageLoader";
    static final String EXTRA_IMAGE_PATHS = "imagePaths";

    private static ImagePicker instance;

    private String title;
    // Stored only: this picker has no camera entry and lists images only, which is what the app asks
    // for (showImage true, showVideo false), so single-type selection always holds.
    private boolean showCamera;
    private boolean showImage;
    private boolean showVideo;
    private boolean singleType;
    private boolean showLoading;
    private String loadingText;
    private int maxCount = 9;
    private ImageLoader imageLoader;
    private ArrayList<String> imagePaths;

    public static synchronized ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker();
        }
        return instance;
    }

    public ImagePicker setTitle(String title) {
        this.title = title;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker showImage(boolean showImage) {
        this.showImage = showImage;
        return this;
    }

    public ImagePicker showVideo(boolean showVideo) {
        this.showVideo = showVideo;
        return this;
    }

    public ImagePicker showLoading(boolean showLoading, String loadingText) {
        this.showLoading = showLoading;
        this.loadingText = loadingText;
        return this;
    }

    public ImagePicker setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public ImagePicker setSingleType(boolean singleType) {
        this.singleType = singleType;
        return this;
    }

    public ImagePicker setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    /** Paths selected last time (may be null); the picker opens with them selected. */
    public ImagePicker setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_SHOW_LOADING, showLoading);
        intent.putExtra(EXTRA_LOADING_TEXT, loadingText);
        intent.putExtra(EXTRA_IMAGE_LOADER, imageLoader);
        intent.putStringArrayListExtra(EXTRA_IMAGE_PATHS, imagePaths);
        activity.startActivityForResult(intent, requestCode);
    }
}
