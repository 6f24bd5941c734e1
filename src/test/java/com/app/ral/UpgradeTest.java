package com.app.ral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.app.devlib.service.VersionUpgradeService;
import com.app.ral.views.dialogs.VersionUpGradeDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The platform's newer app version: the upgrade dialog, the storage permission and the download service. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

    @Test
    public void newerVersionIsOfferedAndOkDownloadsItWithProgress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = StandIns.loginToMain();
        Dialog dialog = upgradeDialog();
        assertEquals("1. 新增车辆智能情景\n2. 修复若干问题", ((TextView) dialog.findViewById(R.id.upgrade_tv)).getText().toString());
        // no storage permission yet: it is asked for, nothing starts
        dialog.findViewById(R.id.ok_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The same code is handed back to onRequestPermissionsResult below.
        assertEquals(87001, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertNull(upgradeService(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric shows no permission prompt, so the grant is recorded and the result
        // delivered by hand.
        main.onRequestPermissionsResult(87001, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting starts the download and closes the dialog.
        assertFalse(dialog.isShowing());
        Intent start = upgradeService(app);
        assertEquals("https://app.devhub.example/files/ral-1.0.4.apk", start.getStringExtra("url"));

        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<VersionUpgradeService> service = Robolectric.buildService(VersionUpgradeService.class, start).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<>();
        long end = System.currentTimeMillis() + 15000;
        // one main-thread task at a time, so each state of the notification is seen
        while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(20);
            }
            // Only new texts are kept, in the order first seen.
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                String text = String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (!texts.contains(text)) texts.add(text);
            }
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Two states: the plain start text, then a percentage of at least 1 with no leading zero.
        assertEquals(2, texts.size());
        assertEquals("正在下载...", texts.get(0));
        assertTrue(texts.get(1), texts.get(1).matches("正在下载\\.\\.\\.[1-9][0-9]*%"));
        // The notification is cancelled when the download ends.
        assertEquals(0, shadowOf(notifications).size());
        File apk = new File(app.getExternalFilesDir(null), "ral-1.0.4.apk");
        // The saved file is as long as the file the platform serves.
        assertEquals(new File("stubs/files/ral-1.0.4.apk").length(), apk.length());
    }

    @Test
    public void closeDismissesTheOfferAndAnEqualVersionIsNotOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = StandIns.loginToMain();
        Dialog dialog = upgradeDialog();
        dialog.findViewById(R.id.close_btn).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(upgradeService(app));
        // the installed app at the platform's version (this test's package manager only)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 104;
        // its version check goes out before the box calls and is answered long before the home tab has loaded
        HomeTest.loaded(Robolectric.buildActivity(MainActivity.class).setup().get(), "多云");
        // getShownDialogs keeps dismissed dialogs too, so a count of 1 is the first offer alone
        // and the second MainActivity showed none.
        assertEquals(1, upgradeDialogs());
    }

    private static Dialog upgradeDialog() throws Exception {
        HomeTest.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return upgradeDialogs() == 1;
            }
        });
        // Returns the offer still showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof VersionUpGradeDialog && shown.isShowing()) return shown;
        }
        throw new AssertionError("no upgrade dialog showing");
    }

    /** The next start of the upgrade service among the services the app started (paho's MqttService too). */
    private static Intent upgradeService(Application app) {
        // Each call drains started services up to the first upgrade start, so the ones it skipped
        // are gone for later calls.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (VersionUpgradeService.class.getName().equals(started.getComponent().getClassName())) return started;
        }
        return null;
    }

    private static int upgradeDialogs() {
        int count = 0;
        // Counts every upgrade dialog shown in this test, dismissed ones included.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof VersionUpGradeDialog) count++;
        }
        return count;
    }
}
