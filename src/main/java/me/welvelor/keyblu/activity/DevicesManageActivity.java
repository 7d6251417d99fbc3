/*
 * Shows the user's devices in a pull-to-refresh list, loaded from HekrUserAction in pages of 20,
 * with each gateway's sub devices added as extra rows. getDevices loads page 0 and replaces the
 * list; it runs from onCreate, from a pull to refresh, and from a RefreshEvent with tag 1.
 * Scrolling to the bottom calls getMoreDevices, which uses addMoreFlag and mPage to request the
 * next page, and updateList appends that page and saves the whole list to the device cache. If the
 * first page fails with error code 0, the cached list is shown with every device offline. Tapping
 * a row posts the device as a sticky DeviceEvent and opens DeviceDetailActivity.
 */
package me.welvelor.keyblu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.common.assist.Toastor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.recyclerview.CommonAdapter;
import com.zhy.base.adapter.recyclerview.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.GateWaySubDeviceBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.util.DevicesCacheUtil;
import me.welvelor.hekrsdk.util.HekrCodeUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.BaseActivity;
import me.welvelor.keyblu.event.RefreshEvent;
import me.welvelor.keyblu.ui.CircleImageView;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.TitleBar;
import me.welvelor.keyblu.util.HekrCommandUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DevicesManageActivity extends BaseActivity {

    /**
     * Shows the rows of lists. It is created in initData, so any code that changes lists must then
     * call notifyDataSetChanged on it.
     */
    private CommonAdapter adapter;
    private Toastor toastor;
    /**
     * Holds the top-level devices of each page, with that page's sub-device rows after them. The
     * adapter reads this same list instance, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<DeviceBean> lists;
    private HekrUserAction hekrUserAction;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager linearLayoutManager;
    private DisplayImageOptions options;
    private CustomProgress customProgress;
    private TextView tv_nothing;
    private RecyclerView recyclerView_devices;

    /**
     * True only after a page came back full (20 items) and while no further page is on its way,
     * so a short page stops further paging requests and a page is requested once.
     */
    private boolean addMoreFlag = false;

    /**
     * Index of the next page to request. A full first page sets it to 1, and each later full page
     * adds one: 20, 20 and then 7 items request pages 1 and 2, and paging stops at 2.
     */
    private int mPage = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devices_manage);

        // Registers for RefreshEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // Depends on hekrUserAction, adapter, the progress dialog and the views, which initData
        // and initView set up.
        getDevices();
    }


    @Override
    protected void initData() {

        toastor = new Toastor(this);
        lists = new ArrayList<>();
        hekrUserAction = HekrUserAction.getInstance(this);

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_hekr_logo)
                .showImageOnFail(R.mipmap.ic_hekr_logo)
                .showImageForEmptyUri(R.mipmap.ic_hekr_logo)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .delayBeforeLoading(100).build();

        //新建适配器,在convert方法当中在使用ViewHolder给每个子项设置数据
        adapter = new CommonAdapter<DeviceBean>(this, R.layout.layout_devices_item, lists) {
            @Override
            public void convert(ViewHolder holder, final DeviceBean deviceBean) {

                TextView device_name = holder.getView(R.id.tv_dev_name);

                ImageView img_logo = holder.getView(R.id.img_icon);

                TextView tv_online = holder.getView(R.id.tv_online);
                CircleImageView img_online = holder.getView(R.id.online_bg);

                // Language code 1 selects the Chinese names; any other value selects the English
                // ones.
                String cateName = HekrCodeUtil.getLanguage(DevicesManageActivity.this) == 1 ? deviceBean.getCategoryName().getZh_CN() : deviceBean.getCategoryName().getEn_US();

                if (TextUtils.isEmpty(deviceBean.getDeviceName())) {
                    String productName = HekrCodeUtil.getLanguage(DevicesManageActivity.this) == 1 ? deviceBean.getProductName().getZh_CN() : deviceBean.getProductName().getEn_US();
                    // If the device has no name and the product name is empty, the text after the
                    // first "/" of the category name is shown, so "Light/Bulb" gives "Bulb". With
                    // no "/", indexOf returns -1 and the whole name is shown.
                    device_name.setText(TextUtils.isEmpty(productName) ? cateName.substring(cateName.indexOf("/") + 1) : productName);
                } else {
                    device_name.setText(deviceBean.getDeviceName());
                }

                holder.setText(R.id.tv_dev_cid, cateName);
                ImageLoader.getInstance().displayImage(deviceBean.getLogo(), img_logo, options);

                String devTid = deviceBean.getDevTid();

                // A device counts as online if either the server flag or the LAN status for its
                // devTid says so.
                if (deviceBean.isOnline() || HekrCommandUtil.getLanDeviceStatus(devTid)) {
                    tv_online.setText(R.string.adapter_online);
                    img_online.setImageDrawable(ContextCompat.getDrawable(DevicesManageActivity.this, R.color.devices_online));
                } else {
                    tv_online.setText(R.string.adapter_offline);
                    img_online.setImageDrawable(ContextCompat.getDrawable(DevicesManageActivity.this, R.color.devices_offline));
                }

                // The listener is set on each bind, so a recycled row opens the device it shows
                // now.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sticky, so the event stays held by EventBus and reaches
                        // DeviceDetailActivity when it registers after starting.
                        EventBus.getDefault().postSticky(new DeviceEvent(deviceBean));
                        startActivity(new Intent(DevicesManageActivity.this, DeviceDetailActivity.class));
                    }
                });
            }
        };
        // Uses recyclerView_devices from initView, so initView must run before initData.
        recyclerView_devices.setAdapter(adapter);
    }

    @Override
    protected void initView() {
        TitleBar mTitleBar = findViewById(R.id.title);
        if (mTitleBar != null) {
            mTitleBar.setBack(new TitleBar.BackListener() {
                @Override
                public void click() {
                    finish();
                }
            });
        }
        swipeRefreshLayout = findViewById(R.id.sw);
        recyclerView_devices = findViewById(R.id.lv_devices);
        tv_nothing = findViewById(R.id.tv_nothing);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDevices();
            }
        });

        // Stays visible until the first load succeeds, or until fail() dismisses it.
        customProgress = CustomProgress.show(this, true, null);


        recyclerView_devices.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));

        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView_devices.setLayoutManager(linearLayoutManager);

        recyclerView_devices.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //获取最后一个可见的itemPosition
                    int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    int totalItemCount = linearLayoutManager.getItemCount();

                    // 判断是否滚动到底部
                    if (lastVisibleItem >= totalItemCount - 1) {
                        getMoreDevices(mPage);
                    }
                }
            }
        });
    }

    private void getDevices() {

        // First page: index 0, 20 devices.
        hekrUserAction.getDevices(0, 20, new HekrUser.GetDevicesListener() {

            @Override
            public void getDevicesSuccess(List<DeviceBean> devicesLists) {
                // A page with fewer than 20 devices is the last, so paging stops. A full page
                // allows page 1 next.
                if (devicesLists.size() < 20) {
                    addMoreFlag = false;
                } else {
                    addMoreFlag = true;
                    mPage = 1;
                }
                // Clearing drops every page loaded earlier and its sub-device rows, so a refresh
                // starts again from one page.
                lists.clear();
                lists.addAll(devicesLists);

                // Sub-device rows go after all of this page's devices. The empty check below looks
                // only at the top-level list.
                addSubDevices(devicesLists);

                adapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                customProgress.dismiss();

                if (devicesLists.isEmpty()) {
                    swipeRefreshLayout.setVisibility(View.INVISIBLE);
                    tv_nothing.setVisibility(View.VISIBLE);
                } else {
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    tv_nothing.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void getDevicesFail(int errorCode) {
                // Dismisses the progress dialog and shows the error, unless the activity is
                // finishing.
                fail(errorCode);
                // Only error code 0 falls back to the cache; other codes leave the current rows as
                // they are.
                if (errorCode == 0) {
                    lists.clear();
                    List<DeviceBean> cacheList = DevicesCacheUtil.readDeviceLists(DevicesManageActivity.this);
                    for (DeviceBean deviceBean : cacheList) {
                        // Cached devices are shown offline whatever state was stored with them.
                        deviceBean.setOnline(false);
                    }
                    lists.addAll(cacheList);
                    adapter.notifyDataSetChanged();

                    if (cacheList.isEmpty()) {
                        swipeRefreshLayout.setVisibility(View.INVISIBLE);
                        tv_nothing.setVisibility(View.VISIBLE);
                    } else {
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        tv_nothing.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }


    @Subscribe
    public void onEvent(RefreshEvent event) {
        // Tag 1 reloads from the first page; any other tag is ignored.
        switch (event.getRefreshTag()) {
            case 1:
                getDevices();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 加载更多设备信息
     */
    private void getMoreDevices(int page) {

        // The flag is cleared before the request. Further idle-at-bottom scroll events during the
        // request therefore do not ask for the same page again.
        if (addMoreFlag) {
            addMoreFlag = false;
            hekrUserAction.getDevices(page, 20, new HekrUser.GetDevicesListener() {

                @Override
                public void getDevicesSuccess(List<DeviceBean> devicesLists) {
                    updateList(devicesLists);
                }

                @Override
                public void getDevicesFail(int errorCode) {
                    // Restores paging on failure. mPage is unchanged, so the next scroll to the
                    // bottom retries the same page.
                    addMoreFlag = true;
                    fail(errorCode);
                }
            });
        }
    }

    /**
     * Sub devices of each gateway are added as extra rows after all top-level devices (getDevices)
     * or after each further page (updateList). They get the gateway's id as parent and share its
     * ctrlKey and product public key.
     */
    private void addSubDevices(List<DeviceBean> devicesLists) {
        for (DeviceBean d : devicesLists) {
            if (d.getSubDevices() != null && !d.getSubDevices().isEmpty()) {
                List<GateWaySubDeviceBean> subLists = d.getSubDevices();
                for (GateWaySubDeviceBean gateWaySubDeviceBean : subLists) {
                    gateWaySubDeviceBean.setParentId(d.getDevTid());
                    DeviceBean subDevice = new DeviceBean(gateWaySubDeviceBean);
                    subDevice.setDevType("SUBDEVICE");
                    // A sub device is online only when both its gateway and the sub device itself
                    // report online.
                    if (!d.isOnline()) {
                        subDevice.setOnline(false);
                    } else {
                        subDevice.setOnline(gateWaySubDeviceBean.isOnline());
                    }
                    subDevice.setFolderId("0");
                    subDevice.setDeviceName(gateWaySubDeviceBean.getDevName());
                    subDevice.setCategoryName(gateWaySubDeviceBean.getCategoryName());
                    subDevice.setProductName(gateWaySubDeviceBean.getProductName());
                    subDevice.setLogo(gateWaySubDeviceBean.getLogo());
                    subDevice.setCtrlKey(d.getCtrlKey());
                    subDevice.setProductPublicKey(d.getProductPublicKey());
                    subDevice.setAndroidH5Page(gateWaySubDeviceBean.getAndroidH5Page());
                    subDevice.setAndroidPageZipURL(gateWaySubDeviceBean.getAndroidPageZipURL());
                    lists.add(subDevice);
                }
            }
        }
    }

    /**
     * @param devicesLists 获取的新的数据
     */
    private void updateList(List<DeviceBean> devicesLists) {

        // Same rule as the first page: a short page ends paging, and a full one moves mPage on by
        // one.
        if (devicesLists.size() < 20) {
            addMoreFlag = false;
        } else {
            addMoreFlag = true;
            mPage += 1;
        }
        lists.addAll(devicesLists);
        addSubDevices(devicesLists);
        // Saves every row, including sub-device rows, to the cache that getDevicesFail reads on
        // error code 0.
        DevicesCacheUtil.saveDevices(DevicesManageActivity.this, lists);
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    private void fail(int errorCode) {
        // 条件成立，表示此时Activity已经结束，应该直接return,不然可能会崩溃
        if (isFinishing() || swipeRefreshLayout == null) {
            return;
        }
        customProgress.dismiss();
        swipeRefreshLayout.setRefreshing(false);
        // Turns the numeric code into a message through HekrCommandUtil. Shown as a single toast.
        toastor.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
    }
}
