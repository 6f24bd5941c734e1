/*
 * Shows the signed-in account on the profile screen and routes each menu entry to another screen.
 * refreshData fetches the account through AccountBiz, keeps it in accountBean and fills the
 * avatar, the blurred backdrop, the nickname and the user name. It runs when the view is created
 * and again on each local broadcast the receiver gets. The car entry chains two requests: the
 * selected box must first report status 1, then its device group is read. An active car opens its
 * detail screen; otherwise an authorization URL is fetched on a worker thread and the
 * authorization screen is opened.
 */
package com.app.ral.me;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseActivity;
import com.app.devlib.base.BaseFragment;
import com.app.devlib.biz.AccountBiz;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.CarBiz;
import com.app.devlib.common.WebContentActivity;
import com.app.devlib.listeners.OnHttpRequestListener;
import com.app.devlib.models.AccountBean;
import com.app.devlib.models.CarBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.util.BlurUtils;
import com.app.ral.R;
import com.app.ral.room.TeslaDetailActivity;
import com.app.ral.room.tesla.AbstractNetWorkCallback;
import com.app.ral.room.tesla.MsgBean;
import com.app.ral.room.tesla.OkHttpUtils;
import com.app.ral.room.tesla.TeslaAuthActivity;
import com.app.ral.utils.AppData;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 我的
 */
public class MeFragment extends BaseFragment {
    private ImageView bg_avatar_imgview;
    private ImageView avatar_imgview;
    private View editinfo_btn;
    private TextView username_tv;
    private TextView phone_tv;
    /**
     * Last account returned by refreshData. It may be null, and while it is null the feedback
     * entry does nothing.
     */
    private AccountBean accountBean;
    /**
     * Root that startTeslaAuth puts in front of the authorization-URL path.
     */
    private final String BASE_URL = "https://api.vendor.example";
    @Override
    public int getContentView() {
        return R.layout.me_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The action string is prefixed with the package name, so a sender must build it the same
        // way. onDestroyView unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter(getActivity().getPackageName()+".update_userinfo"));
        bg_avatar_imgview = getView(R.id.bg_avatar_imgview);
        avatar_imgview = getView(R.id.avatar_imgview);
        editinfo_btn = getView(R.id.editinfo_btn);
        username_tv = getView(R.id.username_tv);
        phone_tv = getView(R.id.phone_tv);

        // All five clickable views share this fragment as their listener, and onClick tells them
        // apart by view id.
        editinfo_btn.setOnClickListener(this);
        getView(R.id.feedback_tv).setOnClickListener(this);
        getView(R.id.aboutus_tv).setOnClickListener(this);
        getView(R.id.setting_tv).setOnClickListener(this);
        getView(R.id.tesla_tv).setOnClickListener(this);

        refreshData();
    }

    private void refreshData(){
        AccountBiz.getUserInfo(getActivity(), new OnHttpRequestListener<AccountBean>() {
            @Override
            public void onResult(int code, String msg, AccountBean data) {
                // The result is stored even when it is null, so a failed refresh drops a
                // previously loaded account and the feedback entry stops working.
                accountBean = data;
                if(data!=null){
                    // Only an absolute http or https avatar is loaded. An empty value, or a
                    // relative one such as "/img/a.png", falls back to the bundled default avatar.
                    Glide.with(getActivity()).asBitmap().load( TextUtils.isEmpty(data.avatar)||(!data.avatar.startsWith("http://")&&!data.avatar.startsWith("https://"))?R.mipmap.img_default_avatar : data.avatar).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            if(bitmap!=null) {
                                avatar_imgview.setImageBitmap(bitmap);
                                // The same bitmap feeds both views: the foreground shows it as is,
                                // and the backdrop gets a copy blurred by BlurUtils with 32 as the
                                // blur argument.
                                bg_avatar_imgview.setImageBitmap(BlurUtils.fastblur(getActivity(), bitmap, 32));
                            }
                        }
                    });
                    username_tv.setText(data.userNickname);
                    phone_tv.setText(data.userName);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.tesla_tv:
                // Passing true shows a loading dialog while the chained car requests run.
                runTeslaTask(true);
                break;
            case R.id.editinfo_btn:
                getActivity().startActivity(new Intent(getActivity(), EditInfoActivity.class));
                break;
            case R.id.feedback_tv:
                // Feedback needs the account's uuid, so a tap is ignored until refreshData has
                // produced a non-null account.
                if(accountBean!=null){
                    getActivity().startActivity(new Intent(getActivity(), FeedBackActivity.class).putExtra("uuid", accountBean.uuid));
                }
                break;
            case R.id.aboutus_tv:
                getActivity().startActivity(new Intent(getActivity(), WebContentActivity.class).putExtra("url", AppData.appConf.aboutUsUrl));
                break;
            case R.id.setting_tv://设置
                // Started through the host activity, so the result for request code 2003 goes to
                // that activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(new Intent(getActivity(), SettingActivity.class), 2003);
                break;
        }
    }



    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so later broadcasts no longer refresh a
        // destroyed view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast on the registered action reloads the account; the intent's extras are
            // not read.
            refreshData();
        }
    };

    /**
     * Decides where the car entry leads. When needloading is false the dialog stays null, and each
     * close call below is guarded by the same flag.
     */
    public void runTeslaTask(boolean needloading) {
        LoadingDialog dialog;
        if (needloading) {
            dialog = new LoadingDialog(getActivity());
            dialog.setLoadingText("加载中").show();
        } else {
            dialog = null;
        }
        final LoadingDialog loadingDialog = dialog;
        // First request: a null reply or any status other than 1 ends the chain here with a toast
        // and no further request.
        BoxBiz.getSystemState(getActivity(), App.selectBoxDeviceNo, new OnHttpRequestListener<SystemStateBean>() {
            @Override
            public void onResult(int code, String msg, SystemStateBean data) {
                if(data!=null&&data.status==1){
                    CarBiz.getDeviceGroup(getActivity(), App.selectBoxDeviceNo, new OnHttpRequestListener<ArrayList<CarBean>>() {
                        @Override
                        public void onResult(int code, String msg, final ArrayList<CarBean> data) {
                            if (needloading){
                                // The dialog closes as soon as the second reply arrives, before
                                // the code decides which screen to open.
                                loadingDialog.close();
                            }
                            if(data!=null&&data.size()!=0){
                                // Only the first car with status 1 is used. Its protocol field is
                                // parsed as JSON, and its carId and token go to the detail screen
                                // with the device number.
                                for(CarBean bean:data){
                                    if(bean.status==1){
                                        try {
                                            JSONObject obj = new JSONObject(bean.protocol);
                                            String carId = obj.getString("carId");
                                            String token = obj.getString("token");
                                            ((BaseActivity)getActivity()).openActivity(new Intent(getContext(), TeslaDetailActivity.class).putExtra("deviceNo", bean.deviceNo).putExtra("carId", carId).putExtra("token", token));
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                        // Returns after the first active car even when parsing
                                        // fails, so authorization starts only when no car has
                                        // status 1.
                                        return;
                                    }
                                }
                                // The list had cars but none was active, which takes the same path
                                // as an empty or null list.
                                startTeslaAuth();
                            }else{
                                startTeslaAuth();
                            }
                        }
                    });
                }else{
                    if (needloading){
                        loadingDialog.close();
                    }
                    Toast.makeText(getContext(), "主机未关联或离线，请检查主机以及网络状态", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Fetches the authorization URL. On success the whole MsgBean becomes the serializable "info"
     * extra of the authorization screen, which is started through the host activity with request
     * code 10011.
     */
    private void startTeslaAuth(){
        // The request is started from a worker thread and OkHttpUtils answers on it, so the Toast
        // is shown from the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpUtils.getInstace().get(BASE_URL + "/api/tapi_auth/tesla_oauth_v3_url/",
                        null, null, new AbstractNetWorkCallback<MsgBean>() {
                            @Override
                            public void onSuccess(MsgBean msgBean) {
                                Intent intent = new Intent(getContext(), TeslaAuthActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("info", msgBean);
                                intent.putExtras(bundle);
                                getActivity().startActivityForResult(intent, 10011);
                            }

                            @Override
                            public void onError(String message) {
                                // The error message is appended so the toast tells why the URL
                                // could not be fetched.
                                final String text = "获取特斯拉授权url失败，原因是" + message;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
            }
        }).start();
    }
}
