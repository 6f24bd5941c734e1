/*
 * Shows an upgrade prompt with a message and two buttons. Closing just dismisses, while confirming
 * checks the storage-write permission and, when it is granted, shows a toast, dismisses the dialog
 * and starts VersionUpgradeService with the stored URL as the "url" extra. The text must be set
 * through its chainable setter before the dialog is shown.
 */
package com.app.ral.views.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.ConstData;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.ral.R;

public class VersionUpGradeDialog extends Dialog {

    private String upgradeText;
    private String upgradeUrl;
    /**
     * Kept because startVersionUpGrade casts it to Activity, so the dialog must be built with an
     * Activity context or that cast throws ClassCastException.
     */
    private Context context;

    private TextView upgrade_tv;

    public VersionUpGradeDialog(Context context) {
        super(context, com.app.ral.R.style.DialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.app.ral.R.layout.version_upgrade_dialog);
        View dialogMain = findViewById(com.app.ral.R.id.dialog_main);
        ViewGroup.LayoutParams params = dialogMain.getLayoutParams();
        params.width = App.width - Utils.dip2px(getContext(), 65);
        upgrade_tv = findViewById(com.app.ral.R.id.upgrade_tv);
        // Set unconditionally, so an upgradeText left null shows an empty message.
        upgrade_tv.setText(upgradeText);
        findViewById(com.app.ral.R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVersionUpGrade();
            }
        });

        findViewById(com.app.ral.R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public VersionUpGradeDialog setUpgradeText(String upgradeText) {
        this.upgradeText = upgradeText;
        return this;
    }

    public VersionUpGradeDialog setUpgradeUrl(String upgradeUrl) {
        this.upgradeUrl = upgradeUrl;
        return this;
    }

    public void startVersionUpGrade() {
        // When the permission is missing nothing happens here and the dialog stays open;
        // REQUESTCODE_WRITE_EXTERNAL_STORAGE is the request code the Activity gets back with the permission result.
        if (Utils.checkPermession((Activity) context, ConstData.PERMESSION_WRITE_EXTERNAL_STORAGE, ConstData.REQUESTCODE_WRITE_EXTERNAL_STORAGE)) {
            ToastUtils.toastCenter(context, context.getString(com.app.ral.R.string.download_upgrade));
            dismiss();
            // The URL is read when the button is pressed, so a setUpgradeUrl call made after the
            // dialog was shown still takes effect here.
            context.startService(new Intent(context, VersionUpgradeService.class).putExtra("url", upgradeUrl));
        }
    }
}
