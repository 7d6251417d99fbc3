package me.welvelor.keyblu.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.common.assist.Toastor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.GroupBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.util.DevicesCacheUtil;
import me.welvelor.hekrsdk.util.HekrCodeUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.WebViewActivity;
import me.welvelor.keyblu.event.RefreshEvent;
import me.welvelor.keyblu.itemTouchHelper.FolderItemTouchMoveListener;
import me.welvelor.keyblu.itemTouchHelper.ItemTouchHelperViewHolderListener;
import me.welvelor.keyblu.itemTouchHelper.ItemTouchMoveListener;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.viewHolder.DividerGridItemDecoration;

import org.greenrobot.eventbus.EventBus;

/**
 * The home grid: plain devices, folder entries and groups, in the order of the list it is given.
 * A device opens its control page, a folder or group shows its devices. Through
 * ItemTouchHelperCallback a dragged item reorders the grid, and a device dropped on another device
 * or on a folder goes into a folder on the cloud, after which the home screen reloads.
 */
public class DevicesAndFolderAdapter extends RecyclerView.Adapter<DevicesAndFolderAdapter.ViewHolder>
        implements ItemTouchMoveListener, FolderItemTouchMoveListener {
    private Context context;
    private LayoutInflater mInflater;
    private List<DeviceBean> lists;
    private DisplayImageOptions options;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;

    public DevicesAndFolderAdapter(Context context, List<DeviceBean> lists) {
        this.context = context;
        this.lists = lists;
        mInflater = LayoutInflater.from(context);
        hekrUserAction = HekrUserAction.getInstance(context);
        toastor = new Toastor(context);
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_hekr_logo)
                .showImageOnFail(R.mipmap.ic_hekr_logo)
                .showImageForEmptyUri(R.mipmap.ic_hekr_logo)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .delayBeforeLoading(100).build();
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.layout_item_devices_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DeviceBean deviceBean = lists.get(position);
        // A recycled holder may still be loading a device logo, which would cover a folder icon.
        ImageLoader.getInstance().cancelDisplayTask(holder.img_icon);
        holder.tv_online.setTextColor(ContextCompat.getColor(context, R.color.text_color));
        if (deviceBean.getGroupBean() != null) {
            GroupBean groupBean = deviceBean.getGroupBean();
            holder.tv_name.setText(groupBean.getGroupName());
            holder.img_icon.setImageResource(R.drawable.ic_device_group);
            holder.tv_online.setText(context.getString(R.string.adapter_device_number, groupBean.getDevTidList().size()));
        } else if (deviceBean.getDeviceAndFolderBean() != null) {
            holder.tv_name.setText(deviceBean.getDeviceAndFolderBean().getFolderName());
            holder.img_icon.setImageResource(R.drawable.ic_device_folder);
            holder.tv_online.setText(context.getString(R.string.adapter_device_number, deviceBean.getDeviceAndFolderBean().getLists().size()));
        } else {
            holder.tv_name.setText(getDeviceName(deviceBean));
            ImageLoader.getInstance().displayImage(deviceBean.getLogo(), holder.img_icon, options);
            // Online when the cloud says so or when the device answered on the local network.
            boolean online = deviceBean.isOnline() || HekrCommandUtil.getLanDeviceStatus(deviceBean.getDevTid());
            holder.tv_online.setText(online ? R.string.adapter_online : R.string.adapter_offline);
            holder.tv_online.setTextColor(ContextCompat.getColor(context, online ? R.color.devices_online : R.color.devices_offline));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because drags move items without a rebind.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(lists.get(position));
                }
            }
        });
    }

    /**
     * The user's name for the device; without one, the product name in the app's language (1 =
     * Chinese), and without that the part of the category name after its first "/".
     */
    private String getDeviceName(DeviceBean deviceBean) {
        if (!TextUtils.isEmpty(deviceBean.getDeviceName())) {
            return deviceBean.getDeviceName();
        }
        boolean zh = HekrCodeUtil.getLanguage(context) == 1;
        String productName = zh ? deviceBean.getProductName().getZh_CN() : deviceBean.getProductName().getEn_US();
        if (!TextUtils.isEmpty(productName)) {
            return productName;
        }
        String cateName = zh ? deviceBean.getCategoryName().getZh_CN() : deviceBean.getCategoryName().getEn_US();
        return cateName.substring(cateName.indexOf("/") + 1);
    }

    private void onItemClick(DeviceBean deviceBean) {
        if (deviceBean.getGroupBean() != null) {
            // The members are looked up in the cached flat list, which also holds the devices
            // that sit inside folders.
            List<String> devTids = deviceBean.getGroupBean().getDevTidList();
            List<DeviceBean> members = new ArrayList<>();
            for (DeviceBean d : DevicesCacheUtil.readDeviceLists(context)) {
                if (devTids.contains(d.getDevTid())) {
                    members.add(d);
                }
            }
            showDevices(deviceBean.getGroupBean().getGroupName(), members);
        } else if (deviceBean.getDeviceAndFolderBean() != null) {
            showDevices(deviceBean.getDeviceAndFolderBean().getFolderName(), deviceBean.getDeviceAndFolderBean().getLists());
        } else {
            // Sticky, so the control page still gets the device once it registers.
            EventBus.getDefault().postSticky(new DeviceEvent(deviceBean));
            context.startActivity(new Intent(context, WebViewActivity.class));
        }
    }

    /**
     * A dialog with the devices of a folder or group, in a grid that works like this one but
     * without drag and drop.
     */
    private void showDevices(String title, List<DeviceBean> devices) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.addItemDecoration(new DividerGridItemDecoration(context));
        recyclerView.setAdapter(new DevicesAndFolderAdapter(context, devices));
        new AlertDialog.Builder(context).setTitle(title).setView(recyclerView)
                .setPositiveButton(R.string.positive_button, null).create().show();
    }

    /**
     * Groups are neither dragged nor moved over, so they stay at the end of the grid.
     */
    public boolean isDraggable(int position) {
        return position != RecyclerView.NO_POSITION && lists.get(position).getGroupBean() == null;
    }

    /**
     * Only a plain device goes into a folder, dropped on a folder or on another plain device.
     * Sub-devices are left out: the home list always shows them outside folders.
     */
    public boolean canPutIntoFolder(int from, int to) {
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION || from == to) {
            return false;
        }
        DeviceBean device = lists.get(from);
        DeviceBean target = lists.get(to);
        return isPlainDevice(device) && (target.getDeviceAndFolderBean() != null || isPlainDevice(target));
    }

    private boolean isPlainDevice(DeviceBean deviceBean) {
        return deviceBean.getGroupBean() == null && deviceBean.getDeviceAndFolderBean() == null
                && !TextUtils.equals("SUBDEVICE", deviceBean.getDevType());
    }

    /**
     * Reorders the grid while an item is dragged across others. The order is kept on this
     * screen only.
     */
    @Override
    public void onItemMoveOver(RecyclerView.ViewHolder viewHolder, int fromPosition, int toPosition) {
        if (fromPosition == RecyclerView.NO_POSITION || toPosition == RecyclerView.NO_POSITION) {
            return;
        }
        lists.add(toPosition, lists.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The dragged device (viewHolder) was dropped on the item at targetPosition: onto a folder it
     * goes into that folder; onto a device, both go into a new folder named by the user.
     */
    @Override
    public void onItemMoveOver(RecyclerView.ViewHolder viewHolder, int targetPosition) {
        int from = viewHolder.getAdapterPosition();
        if (!canPutIntoFolder(from, targetPosition)) {
            return;
        }
        DeviceBean device = lists.get(from);
        DeviceBean target = lists.get(targetPosition);
        if (target.getDeviceAndFolderBean() != null) {
            putFolder(target.getDeviceAndFolderBean().getFolderId(), Collections.singletonList(device.getDevTid()), 0);
        } else {
            newFolder(Arrays.asList(target.getDevTid(), device.getDevTid()));
        }
    }

    private void newFolder(final List<String> devTids) {
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setText(R.string.adapter_new_folder_name);
        new AlertDialog.Builder(context).setTitle(R.string.adapter_new_folder).setView(editText)
                .setPositiveButton(R.string.positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String folderName = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(folderName)) {
                            toastor.showSingletonToast(R.string.adapter_folder_name_null);
                            return;
                        }
                        hekrUserAction.addFolder(folderName, new HekrUser.AddFolderListener() {
                            @Override
                            public void addFolderSuccess(String folderId) {
                                putFolder(folderId, devTids, 0);
                            }

                            @Override
                            public void addFolderFail(int errorCode) {
                                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.negative_button, null).create().show();
    }

    /**
     * Moves the devices into the folder one after another, then has the home screen reload
     * (RefreshEvent 1), also after a failure, since some devices may have moved already.
     */
    private void putFolder(final String folderId, final List<String> devTids, final int position) {
        if (position >= devTids.size()) {
            EventBus.getDefault().post(new RefreshEvent(1));
            return;
        }
        hekrUserAction.devicesPutFolder(folderId, devTids.get(position), new HekrUser.DevicePutFolderListener() {
            @Override
            public void putSuccess() {
                putFolder(folderId, devTids, position + 1);
            }

            @Override
            public void putFail(int errorCode) {
                toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                EventBus.getDefault().post(new RefreshEvent(1));
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolderListener {
        ImageView img_icon;
        TextView tv_name;
        TextView tv_online;

        public ViewHolder(View itemView) {
            super(itemView);
            img_icon = itemView.findViewById(R.id.img_icon);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_online = itemView.findViewById(R.id.tv_online);
        }

        /**
         * Lifts the item: the dragged one, or the one a dragged device would go into.
         */
        @Override
        public void onItemSelected() {
            itemView.setScaleX(1.1f);
            itemView.setScaleY(1.1f);
            itemView.setAlpha(0.7f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            itemView.setAlpha(1f);
        }
    }
}
