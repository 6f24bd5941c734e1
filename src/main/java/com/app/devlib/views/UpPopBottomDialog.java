package com.app.devlib.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.app.devlib.R;

/**
 * A dialog pinned to the bottom of the screen, full width. Subclasses set their content in
 * onCreate (after super.onCreate).
 */
public class UpPopBottomDialog extends Dialog {

    public UpPopBottomDialog(Context context) {
        // The style sets the dialog theme only; bottom gravity and full width are applied in
        // onStart.
        super(context, R.style.UpPopBottomDialogStyle);
    }

    // set here, after the subclass's setContentView, which resets a floating window to wrap_content
    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // getWindow can be null for a dialog with no window; the layout is then left unchanged.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
