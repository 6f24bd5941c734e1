/*
 * Downloads an upgrade file in a foreground service and shows its progress in a notification. Each
 * start command carrying a non-empty "url" extra makes sure the foreground notification exists,
 * cancels any running download and begins a new one. The download listener rebuilds and reposts
 * the notification at most every 500 ms. When the download reports done, it removes the
 * notification and stops the service. updateNotificationMgr is non-null only while the
 * notification exists. Destroying the service or removing its task also cancels the notification
 * and the download.
 */
package com.app.devlib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.app.devlib.util.retrofit.download.DownloadApiRequest;

public class VersionUpgradeService extends Service {
    public static final String TAG = "VersionUpgradeService";
    /**
     * The same number is the notification id and, as a string, the channel id.
     */
    private int notificationId = 10111;
    private Notification updateNotification;
    private NotificationManager updateNotificationMgr;
    private DownloadApiRequest downloadApiRequest;
    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Created at most once per service instance, and only on Android O and later.
     */
    NotificationChannel channel;
    /**
     * Runs its body only while updateNotificationMgr is null. It clears any leftover notification
     * with this id before startForeground posts the first one with empty progress text.
     */
    private void createNotification(){
        if (updateNotificationMgr == null) {
            updateNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            updateNotificationMgr.cancel(notificationId);
            initNotification("");
            startForeground(notificationId,updateNotification);
        }
    }
    private void initNotification(String progressText) {
        // A new builder on every call, so each progress update builds a fresh notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,String.valueOf(notificationId));
        // Title, text and colour are set only on O and later; below O the notification carries
        // just the icon and priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (channel == null){
                channel = new NotificationChannel(String.valueOf(notificationId),TAG, NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableVibration(false);
                channel.enableLights(true);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(null,null);
                updateNotificationMgr.createNotificationChannel(channel);
                // Set only when the channel is first made, but the builder constructor already
                // passes the same id, so later builds stay on this channel.
                builder.setChannelId(String.valueOf(notificationId));
            }
            builder.setContentTitle("版本升级");
            builder.setContentText("正在下载..." + progressText);
            builder.setColorized(true);
        }

        updateNotification = builder
                .setSmallIcon(android.R.mipmap.sym_def_app_icon)
                .setPriority(Notification.PRIORITY_MAX)

                .build();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)){
                createNotification();
                // A new url replaces the running download rather than running two at once.
                if (downloadApiRequest != null) downloadApiRequest.cancel();
                downloadApiRequest = new DownloadApiRequest();
                downloadApiRequest.download(VersionUpgradeService.this.getApplicationContext(), url, false, new DownloadApiRequest.OnDownloadListener() {
                    @Override
                    public void onDownload(boolean hasDownLoad, long count, long current) {
                        // refresh the progress notification at most every 500 ms
                        if (System.currentTimeMillis() - lastTime >= 500) {
                            // Byte counts become a truncated percent: 512 of 2048 gives 25. A
                            // result of 0 shows no percent text.
                            int progress = (int) (current * 100.0f / count);
                            initNotification(progress > 0 ? progress + "%" : "");
                            showNotification();
                            lastTime = System.currentTimeMillis();
                        }
                        // hasDownLoad marks completion. The notification and download are cleared,
                        // then the service stops itself.
                        if (hasDownLoad) {
                            cancelNotification();
                            stopSelf();
                        }
                    }
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification() {
        if (updateNotificationMgr != null) {
            updateNotificationMgr.notify(notificationId, updateNotification);
        }
    }
    /**
     * Starts at 0, so the first progress callback always passes the 500 ms check.
     */
    private long lastTime ;
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only through start commands.
        return null;
    }
    /**
     * Nulling the manager lets a later start command rebuild the foreground notification through
     * createNotification. Cancelling the request stops a download that is still running.
     */
    private void cancelNotification() {
        if (updateNotificationMgr != null) {
            updateNotificationMgr.cancel(notificationId);
            updateNotificationMgr = null;
        }
        if (downloadApiRequest != null){
            downloadApiRequest.cancel();
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelNotification();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the download and clears the notification, though the
        // service is not stopped here.
        cancelNotification();
    }
}
