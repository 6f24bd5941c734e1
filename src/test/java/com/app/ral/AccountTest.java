package com.app.ral;

import static com.app.ral.LoginTest.toast;
import static com.app.ral.LoginTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.common.WebContentActivity;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.login.LoginActivity;
import com.app.ral.me.EditInfoActivity;
import com.app.ral.me.FeedBackActivity;
import com.app.ral.me.ModifyPwdActivity;
import com.app.ral.me.SettingActivity;
import com.app.ral.utils.AppData;
import com.app.ral.views.SelectPicDialog;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.cl.picture_selector.ImagePickerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Me tab and what it opens: edit info, feedback, settings, password change, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Tests that set this password restore StandIns.PASSWORD in a finally block, so later logins
     * still work.
     */
    static final String NEW_PASSWORD = "ral654321";

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    static void waitText(final Activity screen, final int id, final String value) throws Exception {
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return value.equals(text(screen, id));
            }
        }, 15000);
        // If the wait runs out, this assert makes the failure show the expected and actual text.
        assertEquals(value, text(screen, id));
    }

    /** Taps the Me tab and waits for the account to show. */
    static MainActivity openMe(MainActivity main) throws Exception {
        main.findViewById(R.id.me_tv).performClick();
        waitText(main, R.id.phone_tv, StandIns.USER);
        return main;
    }

    /** Waits for the loaded avatar (its blurred copy is set with it) of this width, or of any width (0). */
    static Bitmap avatar(MainActivity main, final int width) throws Exception {
        final ImageView avatar = main.findViewById(R.id.avatar_imgview);
        final ImageView background = main.findViewById(R.id.bg_avatar_imgview);
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The blurred background is checked first, so the avatar is read only once both
                // images are set. Width 0 accepts any avatar.
                return background.getDrawable() instanceof BitmapDrawable
                        && (width == 0 || ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == width);
            }
        }, 15000);
        return ((BitmapDrawable) avatar.getDrawable()).getBitmap();
    }

    /** A platform call's answer, waited for. */
    static class Answer<T> implements OnHttpRequestListener<T> {
        /**
         * volatile because the answer may be delivered on a different thread from the one polling
         * in await.
         */
        volatile boolean done;
        T data;

        @Override
        public void onResult(int code, String msg, T data) {
            this.data = data;
            done = true;
        }

        T await() throws Exception {
            StandIns.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            }, 15000);
            return data;
        }
    }

    static String webUrl(Activity screen, int item) throws Exception {
        screen.findViewById(item).performClick();
        // The page is taken as the URL last loaded into the opened screen's WebView.
        return shadowOf((WebView) StandIns.follow(WebContentActivity.class).findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void meTabShowsTheAccountAndItsAvatarAndAboutUsOpensTheConfiguredPage() throws Exception {
        MainActivity main = openMe(StandIns.loginToMain());
        assertFalse(text(main, R.id.username_tv).isEmpty());
        Bitmap avatar = avatar(main, 0);
        Bitmap blurred = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.bg_avatar_imgview)).getDrawable()).getBitmap();
        assertNotSame(avatar, blurred);
        assertEquals(avatar.getWidth(), blurred.getWidth());
        assertEquals(AppData.appConf.aboutUsUrl, webUrl(main, R.id.aboutus_tv));
        // once the screen is gone, a profile change reaches no leftover of its Me tab
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(main.getPackageName() + ".update_userinfo"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedNicknameIsSavedAndShownOnTheMeTab() throws Exception {
        MainActivity main = openMe(StandIns.loginToMain());
        String name = text(main, R.id.username_tv);
        // a profile that failed to load (the session ended): the nickname goes alone, the platform's answer shows
        String token = SharedPrefUtils.obtainData(main, "token", null);
        SharedPrefUtils.saveData(main, "token", "tk-ended");
        main.findViewById(R.id.editinfo_btn).performClick();
        EditInfoActivity failed = StandIns.follow(EditInfoActivity.class);
        type(failed, R.id.nickname_edittext, name + "改");
        failed.findViewById(R.id.commit_tv).performClick();
        waitToast("登录已失效，请重新登录");
        SharedPrefUtils.saveData(main, "token", token);
        try {
            main.findViewById(R.id.editinfo_btn).performClick();
            EditInfoActivity edit = StandIns.follow(EditInfoActivity.class);
            waitText(edit, R.id.nickname_edittext, name);
            assertEquals(StandIns.USER, text(edit, R.id.account_edittext));
            type(edit, R.id.nickname_edittext, "");
            edit.findViewById(R.id.commit_tv).performClick();
            // An empty nickname is rejected on the screen, with the hint as the toast.
            assertEquals(edit.getString(R.string.nick_name_hint), toast());
            type(edit, R.id.nickname_edittext, name + "改");
            edit.findViewById(R.id.commit_tv).performClick();
            waitToast("修改成功");
            // Idling 500ms lets the screen finish after its success toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(edit.isFinishing());
            waitText(main, R.id.username_tv, name + "改");
        } finally {
            // The original nickname is restored on the platform even if an assertion failed, so
            // other tests see it unchanged.
            Answer<Object> restored = new Answer<>();
            AccountBiz.modifyUserInfo(main, new JSONObject().put("userNickname", name).put("mobile", StandIns.USER), (Answer) restored);
            restored.await();
        }
    }

    @Test
    public void photoTakenAndCroppedBecomesTheAvatarShownOnTheMeTab() throws Exception {
        MainActivity main = openMe(StandIns.loginToMain());
        main.findViewById(R.id.editinfo_btn).performClick();
        EditInfoActivity edit = StandIns.follow(EditInfoActivity.class);
        // The cropper must be registered before the flow, so the crop request resolves to an
        // activity.
        addCropper();
        edit.findViewById(R.id.avatar_imgview).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SelectPicDialog);
        dialog.findViewById(R.id.takephoto_tv).performClick();
        // Tapping a choice closes the dialog, because the listener does so itself.
        assertFalse(dialog.isShowing());
        Intent camera = grantAndStart(edit, 102, Manifest.permission.CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        write(camera, "avatar.png");
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result is a different image from the photo. The avatar of width 54 below is
        // waited for, rather than the avatar shown before the change.
        write(crop, "launch1920.png");
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        waitToast("头像修改成功");
        assertEquals(54, avatar(main, 54).getWidth());
    }

    @Test
    public void galleryChoiceAsksForStorageThenCropsThePickedImageAndCancelCloses() throws Exception {
        // Only the login state is needed, so EditInfoActivity is built directly without the main
        // screen.
        StandIns.startToLogin();
        EditInfoActivity edit = Robolectric.buildActivity(EditInfoActivity.class).setup().get();
        addCropper();
        edit.findViewById(R.id.avatar_imgview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_tv).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        edit.findViewById(R.id.avatar_imgview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pickphoto_tv).performClick();
        Intent gallery = grantAndStart(edit, 101, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked image's Uri is what the crop request receives as its data.
        assertEquals(picked, shadowOf(edit).getNextStartedActivityForResult().intent.getData());
    }

    /** Checks the permission request, grants it as the user would and answers what the screen starts then. */
    static Intent grantAndStart(Activity screen, int requestCode, String permission) {
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        screen.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    /** A crop app the system offers for SysPhotoCropper's crop request. */
    static void addCropper() throws Exception {
        // FileProvider keeps its roots in a static cache; each Robolectric test has another cacheDir
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ComponentName cropper = new ComponentName("com.android.camera", "com.android.camera.CropActivity");
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // The activity and its filter are both registered, so a resolve for the crop action with
        // image data finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cropper);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cropper, filter);
    }

    /** What the camera or crop app does: writes the image to the request's output (a FileProvider Uri under cacheDir). */
    static void write(Intent request, String image) throws Exception {
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri's path is joined under cacheDir as it stands.
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), out.getPath());
        Files.copy(new File("stubs/files", image).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void feedbackWithTwoPickedImagesIsCompressedUploadedPostedAndCloses() throws Exception {
        MainActivity main = openMe(StandIns.loginToMain());
        main.findViewById(R.id.feedback_tv).performClick();
        FeedBackActivity feedback = StandIns.follow(FeedBackActivity.class);
        assertFalse(feedback.findViewById(R.id.commit_btn).isEnabled());
        // Two images in DCIM, plus the read permission, are what the picker lists.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        for (String image : new String[]{"lamp.png", "car.png"}) {
            Files.copy(new File("stubs/files", image).toPath(), new File(dcim, image).toPath());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent pick = addTile(feedback);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        final GridView grid = find(picker.getWindow().getDecorView(), GridView.class, null);
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The picker loads its images asynchronously, so the grid is waited on until it
                // holds both.
                return grid.getAdapter().getCount() == 2;
            }
        }, 5000);
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        // After two picks the done button reads 完成(2/9), nine being the picker's limit.
        find(picker.getWindow().getDecorView(), TextView.class, "完成(2/9)").performClick();
        shadowOf(feedback).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Three cells: the two images plus the add tile.
        assertEquals(3, ((RecyclerView) feedback.findViewById(R.id.images_listview)).getAdapter().getItemCount());

        type(feedback, R.id.feedback_phone_edittext, StandIns.USER);
        type(feedback, R.id.feedback_edittext, "空调噪音有点大");
        feedback.findViewById(R.id.commit_btn).performClick();
        waitToast(feedback.getString(R.string.commit_ok));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void feedbackFormChecksItsFieldsAllowsARetryAfterARejectionAndHoldsAtMostNineImages() throws Exception {
        StandIns.startToLogin();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, new Intent().putExtra("uuid", "u-0001")).setup().get();
        View commit = feedback.findViewById(R.id.commit_btn);
        // Whitespace-only feedback keeps commit disabled. Any phone text enables it, even a number
        // too short to pass the check on tap.
        type(feedback, R.id.feedback_edittext, "  ");
        assertFalse(commit.isEnabled());
        type(feedback, R.id.feedback_phone_edittext, "1380000");
        assertTrue(commit.isEnabled());
        commit.performClick();
        assertEquals(feedback.getString(R.string.unvalid_phone), toast());
        type(feedback, R.id.feedback_phone_edittext, StandIns.USER);
        type(feedback, R.id.feedback_edittext, "");
        commit.performClick();
        assertEquals(feedback.getString(R.string.empty_feedback_text), toast());

        // 501 characters. Commit is disabled while the request runs, then the platform's rejection
        // re-enables it.
        type(feedback, R.id.feedback_edittext, new String(new char[501]).replace('\0', '长'));
        commit.performClick();
        assertFalse(commit.isEnabled());
        waitToast(feedback.getString(R.string.commit_err));
        assertTrue(commit.isEnabled());
        // an image that can't be compressed (as on a device, undecodable data is no bitmap) fails the commit as a rejection does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ArrayList<String> page = new ArrayList<>(Collections.singletonList(new File("stubs/files/about.html").getAbsolutePath()));
        shadowOf(feedback).receiveResult(addTile(feedback), Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", page));
        type(feedback, R.id.feedback_edittext, "空调噪音有点大");
        // Cleared so waitToast cannot match the earlier commit_err toast.
        ShadowToast.reset();
        commit.performClick();
        waitToast(feedback.getString(R.string.commit_err));
        assertTrue(commit.isEnabled());

        ArrayList<String> nine = new ArrayList<>(Collections.nCopies(9, new File("stubs/files/lamp.png").getAbsolutePath()));
        shadowOf(feedback).receiveResult(addTile(feedback), Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", nine));
        RecyclerView images = feedback.findViewById(R.id.images_listview);
        assertEquals(9, images.getAdapter().getItemCount());
        // With nine images the last cell is an image (type 2), not the add tile.
        assertEquals(2, images.getAdapter().getItemViewType(8));
        // Idling lays out the cells, so getChildAt finds them.
        shadowOf(Looper.getMainLooper()).idle();
        images.getChildAt(0).findViewById(R.id.del_img).performClick();
        assertEquals(9, images.getAdapter().getItemCount());
        // Deleting one image leaves eight images plus the add tile (type 1), still nine cells.
        assertEquals(1, images.getAdapter().getItemViewType(8));
    }

    /** Taps the grid's add tile (its last cell) and answers the picker request it starts. */
    static Intent addTile(FeedBackActivity feedback) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView images = feedback.findViewById(R.id.images_listview);
        // The add tile is taken to be the last laid-out child, which assumes every cell is on
        // screen.
        images.getChildAt(images.getChildCount() - 1).performClick();
        return shadowOf(feedback).getNextStartedActivityForResult().intent;
    }

    /** The first view of this type (with this text, when given) in the tree. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, the matched view is cast to TextView, so type must be a TextView
        // kind.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps Settings on the Me tab (started for request 2003) and starts it as the system would. */
    static SettingActivity openSettings(MainActivity main, ShadowActivity.IntentForResult[] started) throws Exception {
        main.findViewById(R.id.setting_tv).performClick();
        started[0] = shadowOf(main).getNextStartedActivityForResult();
        // Main starts Settings with request 2003, and the result of that request decides whether
        // main goes on to login.
        assertEquals(2003, started[0].requestCode);
        return StandIns.follow(SettingActivity.class);
    }

    @Test
    public void settingsShowAndClearTheCacheOpenTheConfiguredPagesAndThePasswordChange() throws Exception {
        MainActivity main = openMe(StandIns.loginToMain());
        File junk = new File(main.getCacheDir(), "junk.bin");
        // 4096 bytes makes the cache size show in KB before clearing.
        Files.write(junk.toPath(), new byte[4096]);
        SettingActivity settings = openSettings(main, new ShadowActivity.IntentForResult[1]);
        assertTrue(text(settings, R.id.cache_tv).endsWith("KB"));
        settings.findViewById(R.id.clearcache_layout).performClick();
        assertEquals("0B", text(settings, R.id.cache_tv));
        assertFalse(junk.exists());

        assertEquals(AppData.appConf.appIntroUrl, webUrl(settings, R.id.functiondesc_tv));
        assertEquals(AppData.appConf.helpUrl, webUrl(settings, R.id.help_tv));
        settings.findViewById(R.id.modifypwd_tv).performClick();
        ShadowActivity.IntentForResult modify = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ModifyPwdActivity.class.getName(), modify.intent.getComponent().getClassName());
        assertEquals(2004, modify.requestCode);
    }

    static void fill(ModifyPwdActivity modify, String old, String password, String confirm) {
        type(modify, R.id.oldpwd_edittext, old);
        type(modify, R.id.newpwd_edittext, password);
        type(modify, R.id.confirm_newpwd_edittext, confirm);
    }

    @Test
    public void changedPasswordReturnsThroughSettingsToLoginAndIsTheOneThatLogsIn() throws Exception {
        ShadowActivity.IntentForResult[] toSettings = new ShadowActivity.IntentForResult[1];
        MainActivity main = openMe(StandIns.loginToMain());
        SettingActivity settings = openSettings(main, toSettings);
        settings.findViewById(R.id.modifypwd_tv).performClick();
        Intent toModify = shadowOf(settings).getNextStartedActivityForResult().intent;
        ModifyPwdActivity modify = StandIns.follow(ModifyPwdActivity.class);
        try {
            fill(modify, "not-the-old", NEW_PASSWORD, NEW_PASSWORD);
            modify.findViewById(R.id.commit_btn).performClick();
            waitToast("原密码错误");
            fill(modify, StandIns.PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
            modify.findViewById(R.id.commit_btn).performClick();
            waitToast("密码修改成功");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertTrue(modify.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());

            // The result is handed on step by step: modify's OK finishes settings, and settings'
            // result reaches main, which opens login.
            shadowOf(settings).receiveResult(toModify, Activity.RESULT_OK, null);
            assertTrue(settings.isFinishing());
            shadowOf(main).receiveResult(toSettings[0].intent, shadowOf(settings).getResultCode(), null);
            LoginActivity login = StandIns.follow(LoginActivity.class);
            assertTrue(main.isFinishing());
            StandIns.login(login, StandIns.USER, NEW_PASSWORD);
            StandIns.follow(MainActivity.class);
        } finally {
            Answer<Object> restored = new Answer<>();
            // The old password is restored even if an assertion failed. Otherwise later logins
            // with StandIns.PASSWORD would be refused.
            AccountBiz.modifyPassword(main, NEW_PASSWORD, StandIns.PASSWORD, (Answer) restored);
            restored.await();
        }
    }

    @Test
    public void passwordChangeIsEnabledWithAllThreeFieldsAndChecksEachRule() throws Exception {
        ModifyPwdActivity modify = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
        View commit = modify.findViewById(R.id.commit_btn);
        fill(modify, "", "1234567", "1234567");
        assertFalse(commit.isEnabled());
        commit.performClick();
        assertEquals(modify.getString(R.string.old_pwd_hint), toast());
        fill(modify, "123456", "12345", "12345");
        assertTrue(commit.isEnabled());
        commit.performClick();
        assertEquals(modify.getString(R.string.unvalid_pwd), toast());
        fill(modify, "123456", "1234567", "");
        assertFalse(commit.isEnabled());
        commit.performClick();
        assertEquals(modify.getString(R.string.input_confirm_new_pwd_2), toast());
        fill(modify, "123456", "1234567", "12345");
        commit.performClick();
        assertEquals(modify.getString(R.string.unvalid_pwd), toast());
        fill(modify, "123456", "1234567", "1234568");
        commit.performClick();
        assertEquals(modify.getString(R.string.new_confirm_diff), toast());
        assertFalse(modify.isFinishing());
    }

    @Test
    public void logoutAfterConfirmClearsTheSessionTellsThePlatformAndReturnsToLogin() throws Exception {
        MainActivity main = openMe(LoginTest.loginRemembered());
        // The static MQTT client is read by reflection. Waiting until it exists makes the later
        // null check show that logout cleared it.
        final Field client = MqttBiz.class.getDeclaredField("mqttAndroidClient");
        client.setAccessible(true);
        StandIns.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return client.get(null) != null;
            }
        }, 15000);
        assertNotNull(client.get(null));

        ShadowActivity.IntentForResult[] toSettings = new ShadowActivity.IntentForResult[1];
        SettingActivity settings = openSettings(main, toSettings);
        settings.findViewById(R.id.logout_tv).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog);
        // The left button cancels, and settings stays open.
        confirm.findViewById(R.id.left_tv).performClick();
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.logout_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_tv).performClick();
        assertTrue(settings.isFinishing());
        assertNull(App.selectBoxDeviceNo);
        assertFalse(SharedPrefUtils.obtainBooleanData(main, "auto_login", true));
        assertNull(SharedPrefUtils.obtainData(main, "username", null));
        assertNull(SharedPrefUtils.obtainData(main, "password", null));

        shadowOf(main).receiveResult(toSettings[0].intent, shadowOf(settings).getResultCode(), null);
        LoginActivity login = StandIns.follow(LoginActivity.class);
        assertEquals("", text(login, R.id.pwd_edittext));
        assertNull(client.get(null));
        // the stored token is refused once the logout call has reached the platform
        boolean refused = false;
        // The logout call may reach the platform after the first profile request, so the check is
        // retried up to five times. A refusal is an answer that arrived with null data.
        for (int i = 0; i < 5 && !refused; i++) {
            Answer<Object> profile = new Answer<>();
            AccountBiz.getUserInfo(main, (Answer) profile);
            refused = profile.await() == null && profile.done;
        }
        assertTrue(refused);
    }
}
