/*
 * Shows the feedback form's picked image paths as square tiles, followed by one add tile while
 * fewer than nine are picked. Item count and view type both derive from the shared imgs list, so
 * setImgs and the delete buttons redraw everything through notifyDataSetChanged. Tapping the add
 * tile opens an image picker seeded with the current paths and capped at nine, started for result
 * with request code 2002.
 */
package com.app.ral.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.devlib.app.App;
import com.app.devlib.base.BaseBean;
import com.app.devlib.base.BaseViewAdapter;
import com.app.devlib.base.BaseViewHolder;
import com.app.devlib.util.Utils;
import com.app.ral.R;
import com.app.ral.utils.GlideLoader;
import com.bumptech.glide.Glide;
import com.cl.picture_selector.ImagePicker;

import java.util.ArrayList;

public class FeedBackImgAdapter extends BaseViewAdapter {

    /**
     * Side length in pixels used by both holder types, computed once in the constructor.
     */
    private int imgSize;
    /**
     * Held by reference: setImgs does not copy it, and tile deletion removes from this same list,
     * so the list passed in sees the removal.
     */
    private ArrayList<String> imgs;

    public void setImgs(ArrayList<String> imgs) {
        this.imgs = imgs;
        notifyDataSetChanged();
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }

    public FeedBackImgAdapter(Context context) {
        super(context);
        // Screen width minus 51dp, split three ways; e.g. a 1080px width with 51dp at 153px gives
        // (1080 - 153) / 3 = 309px per tile.
        imgSize = (App.width - Utils.dip2px(context, 51)) / 3;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // View type 1 is the add tile and any other value an image tile; views are inflated
        // without a parent, so each holder sets its own layout params.
        return 1 == viewType ? new FeedBackAddImgViewHolder(context, this, View.inflate(context, R.layout.feedback_add_img, null)) :
                new FeedBackImgViewHolder(context, this, View.inflate(context, R.layout.feedback_imgs_item, null));
    }

    @Override
    public int getItemViewType(int position) {
        // A null or empty list makes position 0 the add tile; otherwise only the last position is
        // the add tile, and only under nine images. E.g. 3 images give count 4: positions 0-2 are
        // images and 3 is add.
        if (0 == position) return null == imgs || imgs.isEmpty() ? 1 : 2;
        else if (getItemCount() - 1 == position && imgs.size() < 9) return 1;
        else
            return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder baseViewHolder, int position) {
        baseViewHolder.refreshUi(position, null);
    }

    @Override
    public int getItemCount() {
        // A null list still yields one item so the add tile shows; at nine images the add tile is
        // dropped.
        return null == imgs ? 1 :
                imgs.size() < 9 ? imgs.size() + 1 : imgs.size();
    }

    class FeedBackImgViewHolder extends BaseViewHolder {

        ImageView imageview;
        ImageView del_img;

        public FeedBackImgViewHolder(@NonNull Context context, @NonNull BaseViewAdapter baseViewAdapter, @NonNull View view) {
            super(context, baseViewAdapter, view);
            // Forces the tile to an imgSize square whether or not the inflated view already has
            // params.
            if (null == view.getLayoutParams())
                view.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
            else
                view.getLayoutParams().width = view.getLayoutParams().height = imgSize;
            imageview = getView(view, R.id.imageview);
            del_img = getView(view, R.id.del_img);
        }

        @Override
        public void refreshUi(int position, @Nullable BaseBean bean) {
            super.refreshUi(position, bean);
            Glide.with(context)
                    .load(imgs.get(position))
                    .into(imageview);

            del_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time; the full refresh rebinds every
                    // tile, so later listeners get the shifted indices and the add tile returns
                    // below nine.
                    imgs.remove(position);
                    notifyDataSetChanged();
                }
            });
        }
    }

    class FeedBackAddImgViewHolder extends BaseViewHolder {
        public FeedBackAddImgViewHolder(@NonNull Context context, @NonNull BaseViewAdapter baseViewAdapter, @NonNull View view) {
            super(context, baseViewAdapter, view);
            if (null == view.getLayoutParams())
                view.setLayoutParams(new ViewGroup.LayoutParams(imgSize, imgSize));
            else
                view.getLayoutParams().width = view.getLayoutParams().height = imgSize;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be an Activity for this cast; passing imgs restores the
                    // previous selection in the picker.
                    ImagePicker.getInstance()
                            .setTitle(context.getResources().getString(R.string.app_name))//设置标题
                            .showCamera(true)//设置是否显示拍照按钮
                            .showImage(true)//设置是否展示图片
                            .showVideo(false)//设置是否展示视频
                            .showLoading(true, "图片载入中...")//显示图片加载loading
                            .setMaxCount(9)//设置最大选择图片数目
                            .setSingleType(true)//设置图片视频不能同时选择
                            .setImageLoader(new GlideLoader())//设置自定义图片加载器
                            .setImagePaths(imgs)//保存上一次选择图片的状态
                            .start((Activity) context, 2002);
                }
            });
        }
    }
}
