/*
 * Binds a list of newly added devices to RecyclerView items. Each item shows the device logo over
 * a round background coloured by its bind result. Logos load through Universal Image Loader with
 * the options built in the constructor. An optional listener, set before binding, receives taps
 * with the item's position.
 */
package me.welvelor.keyblu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.litesuits.android.log.Log;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import me.welvelor.hekrsdk.bean.NewDeviceBean;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ui.CircleImageView;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * This is the caller's list itself, not a copy. After changing it the caller must notify the
     * adapter, since getItemCount reads its size directly.
     */
    private List<NewDeviceBean> data;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;
    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private DisplayImageOptions options;

    public GalleryAdapter(Context context, List<NewDeviceBean> data) {
        mInflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        // Memory and disk caching avoid reloading a logo when items are rebound. The app logo
        // stands in while loading, on failure and for an empty URI. RGB_565 uses 2 bytes per pixel
        // instead of 4 for ARGB_8888, and each load starts after a 100 ms delay.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.mipmap.ic_hekr_logo)
                .showImageForEmptyUri(R.mipmap.ic_hekr_logo)
                .showImageOnLoading(R.mipmap.ic_hekr_logo)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .delayBeforeLoading(100)
                .build();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    //创建新View并加载
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.activity_index_gallery_item, viewGroup, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Child views are looked up once here and kept in the holder, so binding does not search
        // the hierarchy again.
        viewHolder.cImg = view.findViewById(R.id.circle_bg);
        viewHolder.mImg = view.findViewById(R.id.id_index_gallery_item_image);
        viewHolder.rtImg = view.findViewById(R.id.rt_img);
        return viewHolder;
    }

    /**
     * 这里使用UIL加载图片
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        if (data != null && !data.isEmpty()) {
            // Bind result 1 paints the failure colour and shows rt_img, while 0 paints the success
            // colour and hides it. Any other code leaves both as the recycled holder had them.
            if (data.get(position).getBindResultCode() == 1) {  //绑定失败
                Log.i("onBindViewHolder", "data:" + data.get(position).toString());
                viewHolder.cImg.setImageDrawable(ContextCompat.getDrawable(context, R.color.config_fail_device));
                viewHolder.rtImg.setVisibility(View.VISIBLE);
            }
            if (data.get(position).getBindResultCode() == 0) {  //绑定成功
                viewHolder.cImg.setImageDrawable(ContextCompat.getDrawable(context, R.color.config_success_device));
                viewHolder.rtImg.setVisibility(View.GONE);
            }
            ImageLoader.getInstance().displayImage(data.get(position).getLogo(), viewHolder.mImg, options); //显示图片
        }
        //如果设置了回调，则设置点击事件
        if (mOnItemClickListener != null) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(viewHolder.itemView, position);
                }
            });
        }
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg;
        CircleImageView cImg;
        ImageView rtImg;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
