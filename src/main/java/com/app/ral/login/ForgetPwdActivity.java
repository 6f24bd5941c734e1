/*
 * A screen with phone and code fields that ends by returning RESULT_OK to its caller. There are
 * two ways out. The commit button finishes at once. Pressing Done on the code field runs commit,
 * which first checks both inputs.
 */
package com.app.ral.login;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.app.devlib.base.BaseActivity;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class ForgetPwdActivity extends BaseActivity {

    private EditText phone_edittext, checkcode_edittext;
    private View commit_btn;

    @Override
    public int getContentView() {
        return R.layout.forgetpwd_layout;
    }

    @Override
    public void initViews() {
        phone_edittext = findViewById(R.id.phone_edittext);
        checkcode_edittext = findViewById(R.id.checkcode_edittext);
        commit_btn = findViewById(R.id.commit_btn);
    }

    @Override
    public void initListeners() {
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // This path finishes without the checks that commit performs.
               setResult(RESULT_OK);
                finish();
            }
        });
        checkcode_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    commit();
                }
                return false;
            }
        });
    }

    @Override
    public void initDatas() {

    }

    /**
     * A phone number that fails Utils.isPhoneNumberValid or an empty code shows a toast and keeps
     * the screen open. Otherwise the keyboard is hidden and the screen finishes with RESULT_OK.
     */
    private void commit() {
        if (!Utils.isPhoneNumberValid(phone_edittext.getText().toString())) {
            ToastUtils.toast(this, R.string.unvalid_phone);
            return;
        }
        if (TextUtils.isEmpty(checkcode_edittext.getText().toString())) {
            ToastUtils.toast(this, R.string.check_code_hint);
            return;
        }

        Utils.hideSoftKeyboard(this);
        setResult(RESULT_OK);
        finish();
    }
}
