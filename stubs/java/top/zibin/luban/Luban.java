// Stand-in for the Luban library (top.zibin:Luban): only the members this app calls.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Compresses images on a background thread: each one is decoded with a power-of-two sample size
 * so its long side is at most 1280 px, and written as a JPEG of quality 60 to
 * cacheDir/luban_&lt;n&gt;.jpg.
 */
public class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;
    private static final AtomicInteger fileCounter = new AtomicInteger();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private List<String> paths = new ArrayList<>();
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder load(List<String> paths) {
            this.paths = new ArrayList<>(paths);
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        public void launch() {
            final Handler main = new Handler(Looper.getMainLooper());
            final File cacheDir = context.getCacheDir();
            final List<String> files = paths;
            final OnCompressListener l = listener;
            main.post(new Runnable() {
                @Override
                public void run() {
                    l.onStart();
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String path : files) {
                        File out = new File(cacheDir, "luban_" + fileCounter.incrementAndGet() + ".jpg");
                        try {
                            final File result = compress(path, out);
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    l.onSuccess(result);
                                }
                            });
                        } catch (final Exception e) {
                            main.post(new Runnable() {
                                @Override
                                public void run() {
                                    l.onError(e);
                                }
                            });
                        }
                    }
                }
            }, "luban").start();
        }
    }

    private static File compress(String path, File out) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("无法读取图片: " + path);
        }
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while ((longSide + sampleSize - 1) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("无法解码图片: " + path);
        }
        FileOutputStream fos = new FileOutputStream(out);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos)) {
                throw new IOException("无法压缩图片: " + path);
            }
        } finally {
            fos.close();
            bitmap.recycle();
        }
        return out;
    }
}
