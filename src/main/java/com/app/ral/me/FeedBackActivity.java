/*
 * Collects a feedback report with a phone number, free text and optional images, and submits it. A
 * text watcher enables the commit button while either field holds non-blank text. A click
 * validates the fields, shows a progress dialog, and then either commits straight away or
 * compresses each selected image with Luban, uploads each compressed file, and commits once the
 * count of returned URLs equals the count of selected images. commit sends the comma-joined URLs
 * with device, network and version data and the uuid taken from the starting intent. Selected
 * images arrive through onActivityResult under request code 2002.
 */
package com.app.ral.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.app.App;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.HttpResultBean;
import com.app.devlib.util.NetTools;
import com.app.devlib.util.RecyclerViewLayout;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.CBaseActivity;
import com.app.ral.R;
import com.app.ral.me.adapter.FeedBackImgAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class FeedBackActivity extends CBaseActivity {
    private EditText feedback_phone_edittext, feedback_edittext;
    private RecyclerView images_listview;
    private TextView commit_btn;
    private String uuid;
    private ProgressDialog progressDialog;
    private FeedBackImgAdapter adapter;
    private List<String> imgUrls = new ArrayList<>();
    /**
     * The button is disabled only when both fields are blank after trimming. For example, a phone
     * of "  " and empty content disables it, while any non-blank character in either field enables
     * it. The isEnabled checks keep the alpha from being reset on every keystroke.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //当电话号码和反馈内容输入框为空时 提交按钮不可点
            if (TextUtils.isEmpty(feedback_phone_edittext.getText().toString().trim()) &&
                    TextUtils.isEmpty(feedback_edittext.getText().toString().trim())) {
                if (commit_btn.isEnabled()) {
                    commit_btn.setEnabled(false);
                    commit_btn.setAlpha(0.5f);
                }
            } else {
                if (!commit_btn.isEnabled()) {
                    commit_btn.setEnabled(true);
                    commit_btn.setAlpha(1.f);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void initViews() {
        feedback_phone_edittext = getView(R.id.feedback_phone_edittext);
        feedback_edittext = getView(R.id.feedback_edittext);
        images_listview = getView(R.id.images_listview);
        commit_btn = getView(R.id.commit_btn);
    }

    @Override
    public void initListeners() {
        RecyclerViewLayout.setRecyclerViewGrid(this, images_listview, 3);
        images_listview.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                                       @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
            }
        });
        feedback_edittext.addTextChangedListener(textWatcher);
        feedback_phone_edittext.addTextChangedListener(textWatcher);
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button can be enabled by either field alone, but a submit needs both fields:
                // a valid phone is checked first, then untrimmed non-empty content.
                if (!Utils.isPhoneNumberValid(feedback_phone_edittext.getText().toString())) {
                    ToastUtils.toastCenter(getApplicationContext(), getString(R.string.unvalid_phone));
                    return;
                }
                if (TextUtils.isEmpty(feedback_edittext.getText().toString())) {
                    ToastUtils.toastCenter(getApplicationContext(), getString(R.string.empty_feedback_text));
                    return;
                }

                progressDialog = ProgressDialog.show(FeedBackActivity.this, null, getString(R.string.committing));
                // Back can dismiss the dialog, but nothing here stops requests that have already
                // started.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                commit_btn.setEnabled(false);
                if (adapter.getImgs() == null || adapter.getImgs().isEmpty()) {
                    commit();
                } else {
                    // The list is cleared so URLs from an earlier failed attempt don't count
                    // toward this round's total.
                    imgUrls.clear();
                    compressImg(adapter.getImgs());
                }
            }
        });
    }

    @Override
    public void initDatas() {
        uuid = getIntent().getStringExtra("uuid");
        adapter = new FeedBackImgAdapter(this);
        images_listview.setAdapter(adapter);
    }

    /**
     * 图片压缩
     */
    private void compressImg(ArrayList<String> images) {
        Luban.with(this)
                .load(images)
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(File file) {
                        // Each compressed file triggers its own upload. A compression error fails
                        // the commit instead.
                        uploadImgs(file);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        commitFailed();
                    }
                }).launch();    //启动压缩
    }

    private void uploadImgs(File file) {
        SystemBiz.uploadImg(this, file, new OnHttpRequestListener<String>() {
            @Override
            public void onResult(int code, String error, String data) {
                // A failed upload fails the commit. The order follows the upload responses, not
                // the order of the selection.
                if (data == null) {
                    commitFailed();
                    return;
                }
                imgUrls.add(data);
                // With three selected images, the commit fires when the third successful upload
                // adds its URL. A failed upload never adds one, so this round never reaches the
                // total.
                if (imgUrls.size() == adapter.getImgs().size()) {
                    commit();
                }
            }
        });
    }

    /** A rejected commit, or an image that can't be compressed or uploaded, turns the button back on and says so. */
    private void commitFailed() {
        // Dismissing the dialog and turning the button back on lets the user retry the whole
        // submission.
        progressDialog.dismiss();
        commit_btn.setEnabled(true);
        ToastUtils.showShort(getApplicationContext(), getString(R.string.commit_err), Gravity.CENTER);
    }

    private void commit() {
        // The URLs are joined with commas and no trailing comma. For example, ["a","b","c"]
        // becomes "a,b,c", and an empty list gives "".
        String imgUrlArr = "";
        if (!imgUrls.isEmpty()) {
            for (int i = 0; i < imgUrls.size(); i++) {
                if (i < imgUrls.size() - 1) {
                    imgUrlArr += imgUrls.get(i) + ",";
                } else {
                    imgUrlArr += imgUrls.get(i);
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("attachIds", imgUrlArr);
            jsonObject.put("client", 1);
            // The device number is read from the static App.selectBoxDeviceNo when the request is
            // built.
            jsonObject.put("edgeNo", App.selectBoxDeviceNo);
            jsonObject.put("mobile", feedback_phone_edittext.getText().toString());
            jsonObject.put("attachIds", imgUrlArr);
            jsonObject.put("content", feedback_edittext.getText().toString());
            jsonObject.put("ipaddr", NetTools.getInstance().getIp(this));
            jsonObject.put("networkType", NetTools.getInstance().getNetType(this));
            jsonObject.put("uuid", uuid);
            jsonObject.put("version", Utils.obtainVersionName(this));
            SystemBiz.commitFeedBack(this, jsonObject, new OnHttpRequestListener<HttpResultBean>() {
                @Override
                public void onResult(int code, String error, HttpResultBean data) {
                    // A response that arrives after the activity has started finishing is ignored,
                    // so no dialog or toast is touched on a closing screen.
                    if (isFinishing()) {
                        return;
                    }
                    progressDialog.dismiss();
                    if (data != null && data.code == 0) {
                        ToastUtils.showShort(getApplicationContext(), getString(R.string.commit_ok), Gravity.CENTER);
                        // The button stays disabled during the 500 ms before finish, so a second
                        // submit can't start.
                        commit_btn.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500);
                    } else {
                        commitFailed();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The picker's "selectItems" list replaces the adapter's images, and its size then sets
        // the upload total. Results that are not OK return before super is called.
        if (2002 == requestCode && data != null) {
            ArrayList<String> imgList = data.getStringArrayListExtra("selectItems");
            adapter.setImgs(imgList);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public int getContentView() {
        return R.layout.feedback_layout;
    }
}
