/*
 * Shows a two-button confirmation dialog whose text, content gravity, visible buttons and click
 * listener are stored by chainable setters and only applied to the views in onCreate. The setters
 * must therefore be called before the dialog is first shown, because calling them later leaves the
 * built views unchanged. Either button dismisses the dialog and then notifies the optional
 * listener with the side that was pressed.
 */
package com.app.ral.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.devlib.app.App;
import com.app.ral.R;

public class ConfirmDialog extends Dialog {


    private TextView title_tv;
    private TextView content_tv;
    private TextView left_tv;
    private TextView right_tv;

    private String title;
    private String content;
    private String left;
    private String right;
    private int gravity;
    private ConfirmDialog.OnClickListener clickListener;
    /**
     * Button mode: 0 hides both buttons, 1 shows only the left, 2 only the right, and 3 both plus
     * the divider line; any other value, such as 4, shows both buttons without the divider.
     */
    private int showBtnNo = 3;

    public ConfirmDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirm_dialog);
        View dialogMain = findViewById(R.id.dialog_main);
        ViewGroup.LayoutParams params = dialogMain.getLayoutParams();
        // Multiplying before dividing keeps integer precision: for example, a width of 1080 gives
        // 2160 / 3 = 720.
        params.width = App.width * 2 / 3;
        title_tv = findViewById(R.id.title_tv);
        content_tv = findViewById(R.id.content_tv);
        left_tv = findViewById(R.id.left_tv);
        right_tv = findViewById(R.id.right_tv);
        View btn_line = findViewById(R.id.btn_line);

        left_tv.setVisibility(0 == showBtnNo || 2 == showBtnNo ? View.GONE : View.VISIBLE);
        right_tv.setVisibility(0 == showBtnNo || 1 == showBtnNo ? View.GONE : View.VISIBLE);
        btn_line.setVisibility(3 == showBtnNo ? View.VISIBLE : View.GONE);
        // Null or empty values keep whatever text the layout already defines.
        if (!TextUtils.isEmpty(title))
            title_tv.setText(title);
        if (!TextUtils.isEmpty(content))
            content_tv.setText(content);
        if (!TextUtils.isEmpty(left))
            left_tv.setText(left);
        if (!TextUtils.isEmpty(right))
            right_tv.setText(right);
        // Zero, the field's default, means no gravity was set, so the layout's own gravity stays.
        if (gravity > 0)
            content_tv.setGravity(gravity);
        left_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with the dialog already
                // closing, and with a null listener the press just closes it.
                dismiss();
                if(clickListener != null){
                    clickListener.onLeftClick();
                }
            }
        });
        right_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(clickListener != null){
                    clickListener.onRightClick();
                }
            }
        });
    }

    public ConfirmDialog setShowBtnNo(int showBtnNo) {
        this.showBtnNo = showBtnNo;
        return this;
    }

    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public ConfirmDialog setLeft(String left) {
        this.left = left;
        return this;
    }

    public ConfirmDialog setRight(String right) {
        this.right = right;
        return this;
    }

    public ConfirmDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ConfirmDialog setClickListener(ConfirmDialog.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public interface OnClickListener {
        void onLeftClick();

        void onRightClick();
    }
}
