/*
 * Lets the user change the password by entering the old one and the new one twice. A shared
 * TextWatcher enables the commit button only while all three fields are non-empty. modifyPassword
 * then checks the inputs again in a fixed order before calling AccountBiz. On success the activity
 * sets RESULT_OK and the handler goes back after 500 ms.
 */
package com.app.ral.me;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class ModifyPwdActivity extends BaseActivity{

    private EditText oldpwd_edittext;
    private EditText newpwd_edittext;
    private EditText confirm_newpwd_edittext;
    private TextView commit_btn;
    @Override
    public int getContentView() {
        return R.layout.modify_pwd_layout;
    }

    @Override
    public void initViews() {
        oldpwd_edittext = getView(R.id.oldpwd_edittext);
        newpwd_edittext = getView(R.id.newpwd_edittext);
        confirm_newpwd_edittext = getView(R.id.confirm_newpwd_edittext);
        commit_btn = getView(R.id.commit_btn);
    }

    @Override
    public void initListeners() {

        oldpwd_edittext.addTextChangedListener(textWatcher);
        newpwd_edittext.addTextChangedListener(textWatcher);
        confirm_newpwd_edittext.addTextChangedListener(textWatcher);
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifyPassword();
            }
        });
    }

    /**
     * Attached to all three fields, so any edit checks the whole form again.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button changes only on a transition and is dimmed to half alpha when disabled.
            // Until the first edit it keeps whatever state the layout gives it.
            if(TextUtils.isEmpty(oldpwd_edittext.getText())||TextUtils.isEmpty(newpwd_edittext.getText())||TextUtils.isEmpty(confirm_newpwd_edittext.getText())){
                if(commit_btn.isEnabled()) {
                    commit_btn.setAlpha(0.5f);
                    commit_btn.setEnabled(false);
                }
            }else{
                if (!commit_btn.isEnabled()) {
                    commit_btn.setAlpha(1f);
                    commit_btn.setEnabled(true);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void initDatas() {

    }

    /**
     * The checks run in this order and stop at the first failure, each with its own toast.
     */
    private void modifyPassword() {
        Utils.hideSoftKeyboard(this);
        String oldpwdText = oldpwd_edittext.getText().toString();
        if (TextUtils.isEmpty(oldpwdText)) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.old_pwd_hint), Gravity.CENTER);
            return;
        }
        String newpwdText = newpwd_edittext.getText().toString();
        // Length must be 6 to 12 inclusive. For example, "abc12" (5 characters) and any
        // 13-character value are rejected, and "abc123" passes.
        if (newpwdText.length() < 6 || newpwdText.length() > 12) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.unvalid_pwd), Gravity.CENTER);
            return;
        }
        String confirmNewPwdtext = confirm_newpwd_edittext.getText().toString();
        if (TextUtils.isEmpty(confirmNewPwdtext)) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.input_confirm_new_pwd_2), Gravity.CENTER);
            return;
        }
        // Length is checked before equality, so a short confirmation shows the invalid-password
        // message rather than the mismatch one.
        if (confirmNewPwdtext.length() < 6 || confirmNewPwdtext.length() > 12) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.unvalid_pwd), Gravity.CENTER);
            return;
        }

        if (!confirmNewPwdtext.equals(newpwdText)) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.new_confirm_diff), Gravity.CENTER);
            return;
        }

        AccountBiz.modifyPassword(this, oldpwdText, newpwdText, new OnHttpRequestListener<HttpResultBean>() {
            @Override
            public void onResult(int code, String msg, HttpResultBean data) {
                // Success needs both a reply and code 0, and the success toast uses the reply's
                // data field as its text.
                if(data!=null&&data.code==0){
                    ToastUtils.showShort(getApplicationContext(), data.data, Gravity.CENTER);
                    setResult(RESULT_OK);
                    // Message 0 is the only one the handler acts on. It arrives 500 ms later,
                    // after the toast has been shown.
                    handler.sendEmptyMessageDelayed(0,500);
                }else{
                    // A null reply or an empty msg falls back to the generic modify-password error
                    // string.
                    ToastUtils.showShort(getApplicationContext(), data==null||TextUtils.isEmpty(data.msg)? getString(R.string.modify_pwd_error) : data.msg, Gravity.CENTER);
                }
            }
        });
    }

    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                // Skipped when the activity is already finishing, for instance when the user left
                // during the delay.
                if(!isFinishing()) onBackPressed();
            }
            super.handleMessage(msg);
        }
    };
}
