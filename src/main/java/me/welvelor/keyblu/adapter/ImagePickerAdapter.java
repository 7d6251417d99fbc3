package me.welvelor.keyblu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lzy.imagepicker.bean.ImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import me.welvelor.keyblu.R;

/**
 * The picked images in a grid, followed by an "add" cell while fewer than maxImgCount are picked.
 * A tap reports the image's index, or IMAGE_ITEM_ADD (-1) for the add cell.
 */
public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.ViewHolder> {
    public static final int IMAGE_ITEM_ADD = -1;
    private int maxImgCount;
    private LayoutInflater mInflater;
    /**
     * A copy of the caller's list, so it must be handed back through setImages after a change.
     */
    private ArrayList<ImageItem> mData;
    private OnRecyclerViewItemClickListener listener;
    private DisplayImageOptions options;

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    public ImagePickerAdapter(Context context, List<ImageItem> data, int maxImgCount) {
        this.maxImgCount = maxImgCount;
        mInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_hekr_logo)
                .showImageOnFail(R.mipmap.ic_hekr_logo)
                .cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        setImages(data);
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    public void setImages(List<ImageItem> data) {
        mData = new ArrayList<>(data);
        notifyDataSetChanged();
    }

    /**
     * The picked images only, without the add cell.
     */
    public List<ImageItem> getImages() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData.size() < maxImgCount ? mData.size() + 1 : mData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.layout_item_image_picker, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The cell after the last image is the add cell.
        final int index = position < mData.size() ? position : IMAGE_ITEM_ADD;
        ImageLoader.getInstance().cancelDisplayTask(holder.iv_img);
        if (index == IMAGE_ITEM_ADD) {
            holder.iv_img.setImageResource(android.R.drawable.ic_input_add);
        } else {
            ImageLoader.getInstance().displayImage("file://" + mData.get(index).getPath(), holder.iv_img, options);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, index);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_img;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_img = itemView.findViewById(R.id.iv_img);
        }
    }
}
