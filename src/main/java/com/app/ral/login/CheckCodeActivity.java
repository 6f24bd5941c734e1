/*
 * A screen for entering a phone number and a verification code, with a 60-second resend countdown.
 * Tapping the code button disables it and starts a Handler loop that relabels it once a second
 * until the count runs out. Pressing Done on the code field checks both inputs and opens
 * ForgetPwdActivity for a result. When that screen returns RESULT_OK, this one closes too.
 */
package com.app.ral.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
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

public class CheckCodeActivity extends BaseActivity {
    private EditText phone_edittext, checkcode_edittext;
    private TextView checkcode_tv;
    @Override
    public int getContentView() {
        return R.layout.checkcode_layout;
    }

    @Override
    public void initViews() {
        phone_edittext = findViewById(R.id.phone_edittext);
        checkcode_edittext = findViewById(R.id.checkcode_edittext);
        checkcode_tv = findViewById(R.id.checkcode_tv);
    }

    @Override
    public void initListeners() {
        checkcode_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the countdown reaches zero, so taps cannot
                // restart it mid-count.
                checkcode_tv.setEnabled(false);
                checkcode_tv.setTextColor(Color.parseColor("#B2B8C0"));
                time = 60;
                handler.sendEmptyMessage(0);
            }
        });
        checkcode_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning false lets the keyboard also run its default Done handling.
                    next();
                }
                return false;
            }
        });
    }

    private void next(){
        if (!Utils.isPhoneNumberValid(phone_edittext.getText().toString())) {
            ToastUtils.toast(this, R.string.unvalid_phone);
            return;
        }
        if (TextUtils.isEmpty(checkcode_edittext.getText().toString())) {
            ToastUtils.toast(this, R.string.check_code_hint);
            return;
        }

        Utils.hideSoftKeyboard(this);
        // Request code 1011 is matched in onActivityResult to close this screen when the next one
        // succeeds.
        openForActivityResult(new Intent(this,ForgetPwdActivity.class),1011);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results return early, before super is called.
        if (resultCode != RESULT_OK)return;
        if (1011==requestCode){
            this.onBackPressed();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void initDatas() {

    }

    /**
     * Seconds left in the countdown, shared between the click listener and the handler.
     */
    private int time = 60;
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            if (msg.what==0){
                // The current count is shown before it is decremented, so labels run 60 down to 1.
                // The next tick, with time at 0, restores the button, so the cycle takes about 60
                // seconds.
                if (time>0){
                    checkcode_tv.setText(String.format(getString(R.string.reget_checkcode),time));
                    time--;
                    sendEmptyMessageDelayed(0,1000);
                }else{
                    checkcode_tv.setEnabled(true);
                    checkcode_tv.setTextColor(Color.parseColor("#0079FF"));
                    checkcode_tv.setText(R.string.get_checkcode);
                }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so the loop stops updating views after the activity is destroyed.
        handler.removeMessages(0);
    }
}
