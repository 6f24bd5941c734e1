/*
 * Shows a dialog with a title and an on/off switch whose starting position comes from setStatus.
 * The chainable setters only store values that onCreate applies, so they must be called before the
 * dialog is first shown. Each switch change is applied to the switch and then reported through the
 * optional listener's onRightClick with the new state, while the close button only dismisses.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.github.iielse.switchbutton.SwitchView;

public class TeslaChargeDialog extends Dialog {


    private TextView title_tv;
    private SwitchView chargeSwitch;

    private String title;
    private boolean status;
    private String left;
    private String right;
    private TeslaChargeDialog.OnClickListener clickListener;
    private int showBtnNum = 2;

    public TeslaChargeDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.charge_dialog);
        View dialogMain = findViewById(R.id.dialog_main);
        ViewGroup.LayoutParams params = dialogMain.getLayoutParams();
        // The dialog width is the screen width minus the pixel value Utils.dip2px returns for 65,
        // computed with the dialog's own context.
        params.width = App.width - Utils.dip2px(getContext(), 65);
        title_tv = findViewById(R.id.title_tv);
        chargeSwitch = findViewById(R.id.charge_tv);
        if (!TextUtils.isEmpty(title)) {
            title_tv.setText(title);
        }

        // A touch listener reacts to the first touch event, normally the press itself, and
        // returning true consumes it, so the dialog closes on touch-down rather than on release.
        findViewById(R.id.close_btn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });

        // Status is false unless setStatus was called before creation.
        chargeSwitch.setOpened(status);
        chargeSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView view) {
                // The listener sets the switch to the requested state itself before reporting it,
                // so the boolean passed to onRightClick matches the switch position.
                view.toggleSwitch(true);
                if (clickListener != null) {
                    clickListener.onRightClick(true);
                }
            }

            @Override
            public void toggleToOff(SwitchView view) {
                view.toggleSwitch(false);
                if (clickListener != null) {
                    clickListener.onRightClick(false);
                }
            }
        });
    }

    public TeslaChargeDialog setShowBtnNum(int showBtnNum) {
        this.showBtnNum = showBtnNum;
        return this;
    }

    public TeslaChargeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TeslaChargeDialog setStatus(boolean status) {
        this.status = status;
        return this;
    }

    public TeslaChargeDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public TeslaChargeDialog setRight(String right) {
        this.right = right;
        return this;
    }

    public TeslaChargeDialog setClickListener(TeslaChargeDialog.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onLeftClick();

        void onRightClick(boolean status);
    }
}
