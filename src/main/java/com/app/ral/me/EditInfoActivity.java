/*
 * Lets the user view and edit their profile: it loads the account into an avatar image and three
 * text fields, replaces the avatar, and saves the nickname. initDatas fetches the account through
 * AccountBiz.getUserInfo. Tapping the avatar opens SelectPicDialog, whose listener checks
 * permission and starts SysPhotoCropper, and a finished crop is shown and uploaded at once by
 * modifyAvatar. The commit button sends the nickname through modifyUserInfo, which on success
 * broadcasts a local update and then goes back half a second later through the handler.
 */
package com.app.ral.me;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.biz.AccountBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.ConstData;
import com.app.devlib.util.SysPhotoCropper;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.views.SelectPicDialog;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends CBaseActivity {
    private ImageView avatar_imgview;
    private EditText nickname_edittext, account_edittext, address_edittext;
    private AccountBean accountBean;
    private SysPhotoCropper sysPhotoCropper;
    private String imagePath;
    private SelectPicDialog selectPicDialog;
    /**
     * Both choices close the dialog before checking permission. If the check fails, the crop can
     * still start later from onRequestPermissionsResult, which maps request code 102 to the camera
     * and 101 to the gallery, the same codes the two check methods pass.
     */
    SelectPicDialog.PhotoChooseListener photoChooseListener = new SelectPicDialog.PhotoChooseListener() {
        @Override
        public void takePhoto() {
            selectPicDialog.dismiss();
            if (checkCameraPermession()) {
                sysPhotoCropper.cropForCamera();
            }
        }

        @Override
        public void pickPhoto() {
            selectPicDialog.dismiss();
            if (checkStoragePermession()) {
                sysPhotoCropper.cropForGallery();
            }
        }
    };
    /**
     * Message 0 is only posted 500 ms after a successful save. The isFinishing test skips going
     * back if the activity is already closing by the time the message arrives.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0 && !isFinishing()) {
                onBackPressed();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void initViews() {
        avatar_imgview = getView(R.id.avatar_imgview);
        nickname_edittext = getView(R.id.nickname_edittext);
        account_edittext = getView(R.id.account_edittext);
        address_edittext = getView(R.id.address_edittext);
    }

    @Override
    public void initListeners() {
        avatar_imgview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //弹出窗口，选择照片方式
                selectPicDialog = new SelectPicDialog(EditInfoActivity.this);
                selectPicDialog.setPhotoChooseListener(photoChooseListener);
                selectPicDialog.show();
            }
        });
        findViewById(R.id.commit_tv).setOnClickListener(this);
        // The cropper is built here, so initListeners must run before the dialog callbacks,
        // onRequestPermissionsResult or onActivityResult reach it. A crop result is uploaded right
        // away, separately from the commit button.
        sysPhotoCropper = new SysPhotoCropper(this, new SysPhotoCropper.PhotoCropCallBack() {
            @Override
            public void onPhotoCropped(Uri uri) {
                // modifyAvatar reads the path from this field, so it has to be set before that
                // call.
                imagePath = uri.getPath();
                Glide.with(EditInfoActivity.this).load(imagePath).into(avatar_imgview);
                modifyAvatar();
            }

            @Override
            public void onFailed(String message) {
                ToastUtils.showLong(EditInfoActivity.this, message);
            }
        });
    }

    @Override
    public void initDatas() {
        refreshData();
    }

    /**
     * Runs once from initDatas. The fields keep their layout values when no account comes back.
     */
    private void refreshData() {
        AccountBiz.getUserInfo(this, new OnHttpRequestListener<AccountBean>() {
            @Override
            public void onResult(int code, String error, AccountBean data) {
                // accountBean stays null when the request fails, and modifyUserInfo then sends
                // the nickname alone.
                accountBean = data;
                if (accountBean != null) {
                    Glide.with(EditInfoActivity.this).load(accountBean.avatar).into(avatar_imgview);
                    nickname_edittext.setText(accountBean.userNickname);
                    account_edittext.setText(accountBean.userName);
                    address_edittext.setText(accountBean.address);
                }
            }
        });
    }

    private boolean checkStoragePermession() {
        //检查权限
        return Utils.checkPermession(this, ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE, 101);
    }

    private boolean checkCameraPermession() {
        return Utils.checkPermession(this, ConstData.PERMESSION_CAMERA, 102);
    }

    /**
     * super handles any shared clicks first. TextUtils.isEmpty does not trim, so a nickname of
     * only spaces passes this check and is saved.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.commit_tv) {
            String nickName = nickname_edittext.getText().toString();
            if (TextUtils.isEmpty(nickName)) {
                ToastUtils.toast(this, getString(R.string.nick_name_hint));
                return;
            }
            Utils.hideSoftKeyboard(this);
            modifyUserInfo(nickName);
        }
    }

    /**
     * 修改头像
     */
    private void modifyAvatar() {
        // Success needs both a non-null body and code 0. On failure the server's msg is shown if
        // it has one, otherwise a fixed text.
        AccountBiz.modifyAvatar(this, imagePath, new OnHttpRequestListener<HttpResultBean>() {
            @Override
            public void onResult(int code, String error, HttpResultBean data) {
                if (data != null && data.code == 0) {
                    ToastUtils.toast(getApplicationContext(), "头像修改成功");
                    notifyUpdateUserInfo();
                } else {
                    ToastUtils.toast(getApplicationContext(), data != null && !TextUtils.isEmpty(data.msg) ? data.msg
                            : "头像修改失败");
                }
            }
        });
    }

    /**
     * The action is the package name followed by ".update_userinfo", so a receiver has to register
     * that same string. A LocalBroadcastManager broadcast reaches only receivers in this process.
     */
    private void notifyUpdateUserInfo() {
        //通知更新用户信息
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                new Intent(getPackageName() + ".update_userinfo"));
    }

    /**
     * 修改用户信息
     */
    private void modifyUserInfo(String nickName) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userNickname", nickName);
            // The mobile number is echoed back unchanged from the loaded account, when there is one.
            // The other fields shown on the form are not sent.
            if (accountBean != null) jsonObject.put("mobile", accountBean.mobile);
            AccountBiz.modifyUserInfo(this, jsonObject, new OnHttpRequestListener<HttpResultBean>() {
                @Override
                public void onResult(int code, String error, HttpResultBean data) {
                    if (data != null && data.code == 0) {
                        ToastUtils.toast(getApplicationContext(), "修改成功");
                        // The half-second delay gives the toast time to show before the screen
                        // goes back. The broadcast is sent right after the delay is scheduled.
                        handler.sendEmptyMessageDelayed(0, 500);
                        notifyUpdateUserInfo();
                    } else {
                        ToastUtils.toast(getApplicationContext(), data != null &&
                                !TextUtils.isEmpty(data.msg) ? data.msg : "修改失败");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant is checked. An empty grantResults array, as for an interrupted
        // request, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 101) {
                sysPhotoCropper.cropForGallery();
            } else if (requestCode == 102) {
                sysPhotoCropper.cropForCamera();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK return before either the cropper or super sees them, so a
        // cancelled camera or gallery pick simply ends.
        if (resultCode != Activity.RESULT_OK)
            return;
        // A true return means the cropper consumed this request code. Other results fall through
        // to super.
        if (sysPhotoCropper.handlerOnActivtyResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getContentView() {
        return R.layout.edit_userinfo_layout;
    }
}
