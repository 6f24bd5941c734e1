package com.app.devlib.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Takes a photo or picks one from the gallery, then has the system crop it to a square and
 * hands back the cropped file. Files live in cacheDir/photo, shared through the
 * "<packageName>.fileprovider" FileProvider (res/xml/file_paths.xml).
 */
public class SysPhotoCropper {

    /**
     * Callers must route onActivityResult here, and their own request codes must differ from these
     * three.
     */
    private static final int REQUEST_CAMERA = 7101;
    private static final int REQUEST_GALLERY = 7102;
    private static final int REQUEST_CROP = 7103;

    private final Activity activity;
    private final PhotoCropCallBack callBack;

    /**
     * These are held only in this instance between a request and its result. A fresh instance has
     * null here and reports failure for camera or crop results.
     */
    private File cameraFile;
    private File cropFile;

    public interface PhotoCropCallBack {
        void onPhotoCropped(Uri uri);

        void onFailed(String message);
    }

    public SysPhotoCropper(Activity activity, PhotoCropCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
    }

    public void cropForCamera() {
        try {
            cameraFile = newPhotoFile("camera_");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getUri(cameraFile));
            // The grant flags let the camera app write into the FileProvider Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onFailed("无法打开相机");
        }
    }

    public void cropForGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            activity.startActivityForResult(intent, REQUEST_GALLERY);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onFailed("无法打开相册");
        }
    }

    /**
     * Handles this class's own request codes and returns true for them, false for any other code.
     */
    public boolean handlerOnActivtyResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, e.g. the user backing out, is consumed with no callback.
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK alone doesn't prove a photo was written, so an empty or missing
                    // file counts as failure.
                    if (cameraFile != null && cameraFile.length() > 0) {
                        startCrop(null, cameraFile);
                    } else {
                        callBack.onFailed("未获取到照片");
                    }
                }
                return true;
            case REQUEST_GALLERY:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        startCrop(data.getData(), null);
                    } else {
                        callBack.onFailed("未获取到图片");
                    }
                }
                return true;
            case REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    if (cropFile != null && cropFile.length() > 0) {
                        callBack.onPhotoCropped(Uri.fromFile(cropFile));
                    } else {
                        callBack.onFailed("图片裁剪失败");
                    }
                }
                return true;
            default:
                return false;
        }
    }

    // source is a content Uri (gallery) or sourceFile a local file (camera)
    private void startCrop(Uri source, File sourceFile) {
        try {
            cropFile = newPhotoFile("crop_");
            Uri input = sourceFile != null ? getUri(sourceFile) : source;
            Uri output = getUri(cropFile);

            // The system crop action is not present on every device, so the query below checks for
            // a handler.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(input, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 300);
            intent.putExtra("outputY", 300);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // This flag covers only the input data Uri; write access to output is granted to each
            // cropper below.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            List<ResolveInfo> croppers = activity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The fallback stores the full, uncropped image in cropFile.
            if (croppers.isEmpty()) {
                // no app can crop: hand back the picked or taken image as it is
                copy(sourceFile != null ? new FileInputStream(sourceFile)
                        : activity.getContentResolver().openInputStream(source), cropFile);
                callBack.onPhotoCropped(Uri.fromFile(cropFile));
                return;
            }
            for (ResolveInfo info : croppers) {
                activity.grantUriPermission(info.activityInfo.packageName, output,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (Exception e) {
            e.printStackTrace();
            callBack.onFailed("图片裁剪失败");
        }
    }

    /**
     * Names carry the current millis, so each request gets a new file; earlier files stay in
     * cacheDir/photo.
     */
    private File newPhotoFile(String prefix) {
        File dir = new File(activity.getCacheDir(), "photo");
        dir.mkdirs();
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    private Uri getUri(File file) {
        // The authority must match a provider declared in the manifest, and the file must lie
        // under its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    /**
     * Both streams are closed, including the input when the copy fails.
     */
    private static void copy(InputStream in, File target) throws Exception {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
