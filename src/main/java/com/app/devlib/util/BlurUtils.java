package com.app.devlib.util;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurUtils {

    /**
     * Returns a blurred copy of src (a horizontal and a vertical box blur pass); src is not changed.
     */
    public static Bitmap fastblur(Context context, Bitmap src, int radius) {
        // Copying first means the caller's bitmap is never written to, and the copy is mutable, as
        // setPixels requires.
        Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Two w*h buffers: the horizontal pass writes into tmp, and the vertical pass writes back
        // into pix.
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, tmp, w, h, radius, true);
        boxBlur(tmp, pix, w, h, radius, false);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // averages each pixel with its neighbours within radius along rows (horizontal) or columns
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            // The sums are long. Each channel adds at most 255 per pixel, so every average stays
            // within 0..255 and fits its 8-bit slot.
            long sa = 0, sr = 0, sg = 0, sb = 0;
            int count = 0;
            // window [i - radius, i + radius] clipped to the line
            for (int k = 0; k <= radius && k < len; k++) {
                int c = in[start + k * step];
                sa += c >>> 24;
                sr += (c >> 16) & 0xFF;
                sg += (c >> 8) & 0xFF;
                sb += c & 0xFF;
                count++;
            }
            // Sliding window: after out[i] is written, i+radius+1 is added and i-radius dropped,
            // so the sums cover i+1. E.g. with radius 2 and len 5, out[0] averages pixels 0..2 and
            // out[2] averages 0..4.
            for (int i = 0; i < len; i++) {
                out[start + i * step] = (int) (sa / count) << 24 | (int) (sr / count) << 16
                        | (int) (sg / count) << 8 | (int) (sb / count);
                int add = i + radius + 1;
                if (add < len) {
                    int c = in[start + add * step];
                    sa += c >>> 24;
                    sr += (c >> 16) & 0xFF;
                    sg += (c >> 8) & 0xFF;
                    sb += c & 0xFF;
                    count++;
                }
                int remove = i - radius;
                if (remove >= 0) {
                    int c = in[start + remove * step];
                    sa -= c >>> 24;
                    sr -= (c >> 16) & 0xFF;
                    sg -= (c >> 8) & 0xFF;
                    sb -= c & 0xFF;
                    count--;
                }
            }
        }
    }
}
