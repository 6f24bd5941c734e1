/*
 * Settings screen that shows and clears the cache size, opens the intro and help pages, and leads
 * to password change and logout. Logout and a successful password change both end this screen with
 * RESULT_OK, so the caller gets the same result for either.
 */
package com.app.ral.me;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.common.WebContentActivity;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.Utils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.utils.AppData;
import com.app.ral.views.dialogs.ConfirmDialog;

public class SettingActivity extends CBaseActivity {
    private TextView cache_tv;
    /**
     * Byte count last read by refreshCache and shown formatted in cache_tv.
     */
    private long fileLen;

    @Override
    public int getContentView() {
        return R.layout.setting_layout;
    }

    @Override
    public void initViews() {
        cache_tv = getView(R.id.cache_tv);
    }

    @Override
    public void initListeners() {

    }

    @Override
    public void initDatas() {
        refreshCache();
    }

    private void refreshCache(){
        // The size is read from this package's cache directory, and the same path is cleared below.
        fileLen = Utils.getFileSizes(getCacheDir());
        cache_tv.setText(Utils.formetFileSize(fileLen));
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.modifypwd_tv:
                startActivityForResult(new Intent(this, ModifyPwdActivity.class), 2004);
                break;
            case R.id.clearcache_layout:
                // Reading the size again afterwards shows whatever remains in the cache directory.
                Utils.deleteFolderFile(getCacheDir().getPath(), false);
                refreshCache();
                break;
            case R.id.functiondesc_tv:
                startActivity(new Intent(this, WebContentActivity.class).putExtra("url", AppData.appConf.appIntroUrl));
                break;
            case R.id.help_tv:
                startActivity(new Intent(this, WebContentActivity.class).putExtra("url", AppData.appConf.helpUrl));
                break;
            case R.id.logout_tv:
                logoutConfirm();
                break;
        }
    }

    private void logoutConfirm(){
        new ConfirmDialog(this).setTitle(getString(R.string.logout)).setContent(getString(R.string.logout_confirm)).setClickListener(new ConfirmDialog.OnClickListener() {
            @Override
            public void onRightClick() {
                App.selectBoxDeviceNo = null;
                SharedPrefUtils.saveData(getApplicationContext(), "select_box", null);
                SharedPrefUtils.saveBooleanData(getApplicationContext(), "auto_login", false);
                SharedPrefUtils.saveBooleanData(getApplicationContext(), "save_pass", false);
                SharedPrefUtils.saveData(getApplicationContext(), "username", null);
                SharedPrefUtils.saveData(getApplicationContext(), "password", null);
                // The reply to logout is ignored, and the screen finishes without waiting for it.
                logout();
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onLeftClick() {

            }
        }).show();
    }

    private void logout(){
        AccountBiz.logout(this, new OnHttpRequestListener() {
            @Override
            public void onResult(int code, String msg, Object data) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on, so cancelling the password screen leaves settings open.
        if(resultCode!=RESULT_OK) return;
        switch (requestCode){
            // A successful password change closes settings too and passes RESULT_OK on to this
            // screen's caller.
            case 2004:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }
}
