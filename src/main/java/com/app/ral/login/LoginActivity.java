/*
 * A login screen that signs in with a phone number and password and remembers the user's choices.
 * initDatas reads the saved flags and, if saving the password was on, fills in the stored
 * credentials. One onClick handles the show-password toggle, both checkboxes, the forgot-password
 * link and login. login checks the inputs and calls AccountBiz.login. On success it stores the
 * flags and credentials, puts them on ApiRequest and opens MainActivity. On failure it shows a
 * toast.
 */
package com.app.ral.login;

import android.content.Intent;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.retrofit.ApiRequest;
import com.app.ral.MainActivity;
import com.app.ral.R;

public class LoginActivity extends BaseActivity {
    private EditText phone_edittext, pwd_edittext;
    private ImageButton btn_showpwd;
    /**
     * Checkbox states held in memory; they are written to preferences only after a successful
     * login.
     */
    private boolean isShowPwd;
    private TextView save_pwd_tv,auto_login_tv,login_btn;
    private boolean isSavePwd,isAutoLogin;


    @Override
    public void initViews() {
        phone_edittext = findViewById(R.id.phone_edittext);
        pwd_edittext = findViewById(R.id.pwd_edittext);
        btn_showpwd = findViewById(R.id.btn_showpwd);
        save_pwd_tv = findViewById(R.id.save_pwd_tv);
        auto_login_tv = findViewById(R.id.auto_login_tv);
        login_btn = findViewById(R.id.login_btn);


    }

    @Override
    public void initListeners() {
        btn_showpwd.setOnClickListener(this);
        pwd_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login();
                }
                return false;
            }
        });
        findViewById(R.id.forgetpwd_tv).setOnClickListener(this);
        save_pwd_tv.setOnClickListener(this);
        auto_login_tv.setOnClickListener(this);
        login_btn.setOnClickListener(this);
    }

    @Override
    public void initDatas() {
        isSavePwd = SharedPrefUtils.obtainBooleanData(this,"save_pass",false);
        if (isSavePwd){
            String userName = SharedPrefUtils.obtainData(getApplicationContext(),"username",null);
            String password = SharedPrefUtils.obtainData(getApplicationContext(),"password",null);
            // Fields are filled only when a non-empty username was saved.
            if (!TextUtils.isEmpty(userName)){
                phone_edittext.setText(userName);
                pwd_edittext.setText(password);
            }
        }
        Utils.setDrawable(this, 0, save_pwd_tv, isSavePwd ? R.mipmap.icon_checked : R.mipmap.icon_uncheck);
        isAutoLogin = SharedPrefUtils.obtainBooleanData(this,"auto_login",false);
        Utils.setDrawable(this, 0, auto_login_tv, isAutoLogin? R.mipmap.icon_checked : R.mipmap.icon_uncheck);
    }

    @Override
    public int getContentView() {
        return R.layout.login_layout;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_showpwd:
                isShowPwd = !isShowPwd;
                btn_showpwd.setImageResource(isShowPwd ? R.mipmap.icon_hide_pwd : R.mipmap.icon_show_pwd);
                // Moving the cursor to the end afterwards keeps it after the text once the display
                // changes.
                pwd_edittext.setTransformationMethod(isShowPwd ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                pwd_edittext.setSelection(pwd_edittext.getText().length());
                break;
            case R.id.forgetpwd_tv:
                openActivity(new Intent(this,CheckCodeActivity.class));
                break;
            case R.id.save_pwd_tv:
                isSavePwd=!isSavePwd;
                Utils.setDrawable(this, 0, save_pwd_tv, isSavePwd?R.mipmap.icon_checked:R.mipmap.icon_uncheck);
                break;
            case R.id.auto_login_tv:
                isAutoLogin=!isAutoLogin;
                Utils.setDrawable(this, 0, auto_login_tv, isAutoLogin?R.mipmap.icon_checked:R.mipmap.icon_uncheck);
                break;
            case R.id.login_btn:
                login();
                break;
        }
    }

    private void login() {
        final String phone = phone_edittext.getText().toString();
        // The phone number is only checked for being non-empty here, not run through
        // Utils.isPhoneNumberValid.
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.toast(this, R.string.login_phone_hint);
            return;
        }
        final String pwd = pwd_edittext.getText().toString();
        // Allowed password lengths are 6 to 12 inclusive, so a 5- or 13-character password is
        // rejected.
        if (pwd.length() < 6 || pwd.length() > 12) {
            ToastUtils.toast(this, R.string.unvalid_pwd);
            return;
        }

        AccountBiz.login(this,phone,pwd,new OnHttpRequestListener(){

            @Override
            public void onResult(int errorCode, String msg, Object obj) {
                if (errorCode==0){
                    SharedPrefUtils.saveBooleanData(getApplicationContext(),"auto_login",isAutoLogin);
                    SharedPrefUtils.saveBooleanData(getApplicationContext(),"save_pass",isSavePwd);
                    // With saving off, stored credentials are cleared by writing null, so the next
                    // launch leaves the fields blank.
                    if (isSavePwd){
                        SharedPrefUtils.saveData(getApplicationContext(),"username",phone);
                        SharedPrefUtils.saveData(getApplicationContext(),"password",pwd);
                    }else{
                        SharedPrefUtils.saveData(getApplicationContext(),"username",null);
                        SharedPrefUtils.saveData(getApplicationContext(),"password",null);
                    }
                    // ApiRequest keeps the credentials in static fields for later requests.
                    ApiRequest.username=phone;
                    ApiRequest.password=pwd;
                    openActivity(new Intent(LoginActivity.this, MainActivity.class),true);
                }else{
                    // A server message is preferred, and the generic login_error string is used
                    // when it is empty.
                    ToastUtils.showShort(getApplicationContext(),  TextUtils.isEmpty(msg)?getString(R.string.login_error)
                            : msg,Gravity.CENTER);
                }
            }
        });
    }
}
