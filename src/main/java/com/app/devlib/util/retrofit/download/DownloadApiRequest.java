package com.app.devlib.util.retrofit.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.devlib.util.retrofit.config.SSLSocketClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one file into the app's external files dir (the cache dir if there is none), reporting
 * progress on the main thread.
 */
public class DownloadApiRequest {

    /**
     * Progress callbacks go through this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only the latest call is kept, so cancel() stops the most recent download.
     */
    private Call call;

    /**
     * Volatile because it is set on the caller's thread and read on the main thread. Once set,
     * this instance delivers no further callbacks, later downloads included.
     */
    private volatile boolean canceled;

    public interface OnDownloadListener {
        void onDownload(boolean hasDownLoad, long count, long current);
    }

    /**
     * flag: the only caller passes false; it changes nothing here.
     */
    public void download(Context context, String url, boolean flag, final OnDownloadListener listener) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // HttpUrl.get throws IllegalArgumentException for anything but a valid http or https URL.
        HttpUrl httpUrl = HttpUrl.get(url);
        // A URL ending in "/" has an empty last segment, which falls back to "download". An
        // existing file of the same name is overwritten.
        String name = httpUrl.pathSegments().get(httpUrl.pathSize() - 1);
        final File file = new File(dir, TextUtils.isEmpty(name) ? "download" : name);

        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(SSLSocketClient.getSSLSocketFactory(context))
                .hostnameVerifier(SSLSocketClient.getHostnameVerifier())
                .build();
        call = client.newCall(new Request.Builder().url(httpUrl).build());
        // OkHttp runs the call on its own background thread
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    response.close();
                    return;
                }
                // contentLength is -1 when the server sends no length; the final report then uses
                // the bytes read.
                long total = body.contentLength();
                long current = 0;
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        current += len;
                        // One progress post goes out per chunk of up to 8 KB, with hasDownLoad
                        // false.
                        post(listener, false, total, current);
                    }
                } catch (IOException e) {
                    // A read error, including one caused by cancel(), deletes the partial file
                    // before rethrowing.
                    file.delete();
                    throw e;
                } finally {
                    out.close();
                    response.close();
                }
                long size = total > 0 ? total : current;
                // The final report has hasDownLoad true and count equal to current; e.g. 40960
                // bytes read with no length gives (true, 40960, 40960).
                post(listener, true, size, size);
            }
        });
    }

    private void post(final OnDownloadListener listener, final boolean hasDownLoad, final long count, final long current) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This is checked at delivery, so posts already queued before cancel() are dropped
                // too.
                if (!canceled && listener != null) {
                    listener.onDownload(hasDownLoad, count, current);
                }
            }
        });
    }

    /**
     * Stops the download and any further callbacks; safe to call more than once.
     */
    public void cancel() {
        canceled = true;
        if (call != null) {
            call.cancel();
        }
    }
}
