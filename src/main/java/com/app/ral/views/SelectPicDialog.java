package com.app.ral.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import com.app.devlib.views.UpPopBottomDialog;
import com.app.ral.R;

/**
 * Bottom dialog for choosing how to get a photo: take one or pick one from the gallery. The
 * listener closes the dialog itself; 取消 just closes it.
 */
public class SelectPicDialog extends UpPopBottomDialog {

    /**
     * This may stay null. The two choices then do nothing and the dialog stays open.
     */
    private PhotoChooseListener photoChooseListener;

    public interface PhotoChooseListener {
        void takePhoto();

        void pickPhoto();
    }

    public SelectPicDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * The listener is read at tap time, so it can be set before or after the dialog is shown.
     * Returns this for chaining.
     */
    public SelectPicDialog setPhotoChooseListener(PhotoChooseListener photoChooseListener) {
        this.photoChooseListener = photoChooseListener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_pic_dialog);

        findViewById(R.id.takephoto_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoChooseListener != null) {
                    photoChooseListener.takePhoto();
                }
            }
        });
        findViewById(R.id.pickphoto_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoChooseListener != null) {
                    photoChooseListener.pickPhoto();
                }
            }
        });
        findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel calls neither listener method.
                dismiss();
            }
        });
    }
}
