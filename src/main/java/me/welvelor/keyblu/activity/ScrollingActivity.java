/*
 * Shows the home screen that lists the user's devices, folders and groups in a grid, along with a
 * sliding side menu, a weather panel and pull-to-refresh. At start-up the views are built and the
 * first page of devices is requested. Each successful page passes through updateLists, which
 * expands gateway sub-devices, caches the flat list, regroups it into folders for the adapter and
 * updates the online and offline counts. An empty account shows a grid of sample devices instead,
 * and a failed request falls back to cached devices shown offline or to the samples. Push
 * notifications arrive as intent extras or EventBus events and open WebViewActivity after the
 * device is handed over through a sticky DeviceEvent, and each full reload ends with a background
 * sweep that deletes empty folders.
 */
package me.welvelor.keyblu.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.litesuits.common.assist.Toastor;
import com.litesuits.common.utils.TelephoneUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.zhy.base.adapter.ViewHolder;
import com.zhy.base.adapter.recyclerview.CommonAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DefaultDeviceBean;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FolderListBean;
import me.welvelor.hekrsdk.bean.GateWaySubDeviceBean;
import me.welvelor.hekrsdk.bean.GroupBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.event.LogoutEvent;
import me.welvelor.hekrsdk.event.NetworkEvent;
import me.welvelor.hekrsdk.util.DevicesCacheUtil;
import me.welvelor.hekrsdk.util.HekrCodeUtil;
import me.welvelor.hekrsdk.util.HekrSDK;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.adapter.DevicesAndFolderAdapter;
import me.welvelor.keyblu.application.MyApplication;
import me.welvelor.keyblu.event.DeviceAlertEvent;
import me.welvelor.keyblu.event.IsLogin;
import me.welvelor.keyblu.event.RefreshEvent;
import me.welvelor.keyblu.fragment.SlidingMenuFragment;
import me.welvelor.keyblu.fragment.WeatherFragment;
import me.welvelor.keyblu.itemTouchHelper.ItemTouchHelperCallback;
import me.welvelor.keyblu.itemTouchHelper.OnStartDragListener;
import me.welvelor.keyblu.ui.CustomProgress;
import me.welvelor.keyblu.ui.PushDialog;
import me.welvelor.keyblu.util.DensityUtils;
import me.welvelor.keyblu.util.HekrCommandUtil;
import me.welvelor.keyblu.viewHolder.DividerGridItemDecoration;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrollingActivity extends AppCompatActivity
        implements OnStartDragListener, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    public final static String TAG = "ScrollingActivity";
    public SwipeRefreshLayout swipeRefreshLayout;
    private CustomProgress customProgress;
    private DevicesAndFolderAdapter adapter;
    private RecyclerView mRecyclerView;
    private RecyclerView virtual_recycler_view;
    /**
     * Number of grid columns for both the device grid and the sample-device grid. It must hold its
     * final value before initVirtualView and initData build their GridLayoutManagers, because
     * those read it only once.
     */
    private int recyclerViewNumber = 3;
    private Toolbar toolbar;
    /**
     * 所有设备列表
     */
    private List<DeviceBean> allDevicesLists = new ArrayList<>();
    /**
     * 在线离线设备
     */
    private int online = 0, offline = 0;
    private TextView tv_online;
    private TextView tv_offline;
    /**
     * True while the app bar is fully expanded. onEndDrag reads it so that a finished drag
     * re-enables pull-to-refresh only in that position.
     */
    private boolean isSwip = false;
    /**
     * 待删除的空目录
     */
    private final List<FolderListBean> folderListBeanArrayList = new ArrayList<>();
    private DisplayImageOptions options;
    private HekrUserAction hekrUserAction;
    private ItemTouchHelper mItemTouchHelper;
    private Vibrator mVibrator;
    private SlidingMenu slidingMenu;
    /**
     * Backing list handed to the adapter: the folder-grouped view of allDevicesLists followed by
     * one entry per group. It is cleared and refilled in place so the adapter keeps the same list
     * instance.
     */
    private List<DeviceBean> devicesAndFolderLists;
    private Toastor myToast;
    private WeatherFragment weatherFragment;
    /**
     * Set by updateLists when the last page came back full with 20 items. The scroll listener asks
     * for another page only while it is true.
     */
    private boolean addMoreFlag = false;
    /**
     * Index of the next page to request. updateLists increments it after each full page, and a
     * non-empty reload from page 0 resets it to 0 first.
     */
    private int mPage = 0;
    private NavigationView navigationView;
    /*双击退出时间*/
    private long firsTime = 0;
    /*登出标志，避免多次登出*/
    private int loginTag = 0;
    /**
     * Latest groups from getGroup, kept so that updateLists can append them again each time it
     * rebuilds the adapter list.
     */
    private List<GroupBean> groupBeans = new ArrayList<>();
    /**
     * Mirrors the "pushTag" preference. While it is false, onRestart and pull-to-refresh try
     * bindPushTag again.
     */
    private boolean pushTag = false;     //是否绑定标签
    private NestedScrollView nestedScrollView;
    /**
     * Set to true when a retried load in getDevices(int) succeeds and to false when one fails.
     */
    private AtomicBoolean isConfigRefresh = new AtomicBoolean(false);
    /**
     * Keys built from device tid plus message for alert dialogs that are pending or showing, used
     * to drop duplicate pushes. Because it is a CopyOnWriteArrayList, the dialog callbacks can add
     * and remove keys without extra locking.
     */
    private CopyOnWriteArrayList<String> alertKeys = new CopyOnWriteArrayList<>();

    /**
     * Order matters here. The launch intent is handled first, EventBus is registered before the
     * views and first request exist, and move runs after initData because it needs the adapter
     * created there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only starts WebViewActivity when the intent carries a push, so it can run before
        // setContentView without touching any view.
        deviceAlert(getIntent());
        setContentView(R.layout.activity_slidingmenu);
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        initView();
        initData();
        // Builds the ItemTouchHelper around the adapter, so calling it before initData would pass
        // a null adapter.
        move();
        EventBus.getDefault().post(new IsLogin(true));
        forceInformation(getIntent());
    }

    /**
     * On each return to the foreground, the push-tag binding is retried until it has succeeded
     * once, and the push handler is registered again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "--onRestart--");
        if (!pushTag) {
            bindPushTag();
        }
        bindPush();
    }

    private void initDrawerView() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        View headerView = null;
        if (navigationView != null) {
            headerView = navigationView.getHeaderView(0);
        }
        if (headerView != null) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    start(PersonalCenterActivity.class);
                }
            });
        }

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                navigationView.getMenu().getItem(0).setChecked(true);
            }

        };
        if (drawer != null) {
            drawer.setDrawerListener(toggle);
        }
        toggle.syncState();
    }

    /**
     * 初始化左滑页面
     */
    private void initSlidingMenu() {
        // Above API 19 the status bar is made translucent, so the main layout gets 25 dp of top
        // padding to keep its content from drawing underneath it.
        if (Build.VERSION.SDK_INT > 19) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            LinearLayout linearLayout = findViewById(R.id.layout_main);
            if (linearLayout != null)
                linearLayout.setPadding(0, DensityUtils.dp2px(this, 25), 0, 0);
        }
        // The menu opens from the left, responds to touches near the margin and is attached around
        // the content. Its body is a SlidingMenuFragment placed into the menu layout's container.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT, true);
        slidingMenu.setMenu(R.layout.layout_left_menu);
        slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_off_set);
        slidingMenu.setId(R.id.sliding_menu);
        slidingMenu.setBackgroundResource(R.color.sliding_menu_bg);
        SlidingMenuFragment slidingMenuFragment = new SlidingMenuFragment();
        getFragmentManager().beginTransaction().replace(R.id.slidingmenumain, slidingMenuFragment).commit();
    }

    /**
     * 加载天气
     */
    private void initWeather() {
        // Kept in a field so that pull-to-refresh and a title tap can call getWeather on the same
        // fragment.
        weatherFragment = new WeatherFragment();
        getFragmentManager().beginTransaction().replace(R.id.layout_device, weatherFragment).commit();
    }

    /**
     * 计算图片的显示方式
     */
    private void initDisplay() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (size.x >= 800) {
            recyclerViewNumber = 4;
        } else {
            recyclerViewNumber = 3;
        }
    }

    /**
     * 初始化控件
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        initDisplay();
        // The navigation icon toggles the sliding menu, not a drawer.
        toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        mRecyclerView = findViewById(R.id.conversation);
        swipeRefreshLayout = findViewById(R.id.sw);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        }
        // A pull reloads the first page, refreshes the weather, retries the push binding and posts
        // RefreshEvent(2). This activity's own RefreshEvent handler acts only on tag 1, so it
        // ignores this event.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                EventBus.getDefault().post(new RefreshEvent(2));
                getDevices();
                if (weatherFragment != null) {
                    weatherFragment.getWeather();
                }
                if (!pushTag) {
                    bindPushTag();
                }
                bindPush();
            }
        });

        if (appBarLayout != null) {
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // AppBarLayout reports 0 when fully expanded and a negative offset once
                    // collapsing, so pull-to-refresh works only while the bar is fully open.
                    isSwip = verticalOffset >= 0;
                    swipeRefreshLayout.setEnabled(isSwip);
                }
            });
        }
        // The progress dialog stays up until the first response reaches cancelProgress.
        if (!isFinishing()) {
            customProgress = CustomProgress.show(this, true, null);
        }
        initDevicesNumberView();
        initVirtualView();
        initSlidingMenu();
        initWeather();
    }

    private void initDevicesNumberView() {
        tv_online = findViewById(R.id.tv_devices_online_number);
        tv_offline = findViewById(R.id.tv_devices_offline_number);
    }

    private void initVirtualView() {
        AppCompatTextView tv_title = findViewById(R.id.tv_title);
        if (tv_title != null) {
            tv_title.setOnClickListener(this);
        }
        nestedScrollView = findViewById(R.id.virtual_devices);
        virtual_recycler_view = findViewById(R.id.virtual_recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, recyclerViewNumber);
        virtual_recycler_view.setLayoutManager(gridLayoutManager);
    }

    /**
     * 初始化变量和网络请求
     */
    private void initData() {
        // The saved binding state is read from SpCache. bindPushTag does nothing unless a client
        // id is stored, and it needs hekrUserAction, so that is set first.
        hekrUserAction = HekrUserAction.getInstance(this);
        pushTag = SpCache.getBoolean("pushTag", false);
        if (!pushTag) {
            bindPushTag();
        }
        myToast = new Toastor(this);
        // Images are cached in memory and on disk, decoded as RGB_565 and loaded after a 100 ms
        // delay. These options are shared by the sample-device grid.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).delayBeforeLoading(100).build();
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, recyclerViewNumber);
        // Adds the grid divider decoration. Because this runs once in onCreate, only one copy is
        // ever attached.
        mRecyclerView.addItemDecoration(new DividerGridItemDecoration(this));
        mRecyclerView.setLayoutManager(gridLayoutManager);
        devicesAndFolderLists = new ArrayList<>();
        adapter = new DevicesAndFolderAdapter(this, devicesAndFolderLists);
        mRecyclerView.setAdapter(adapter);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        getDevices();
        bindPush();

        // When scrolling stops with the last item visible, the next page is requested, and
        // getMoreDevices ignores this unless the previous page was full. Example: a first page of
        // 20 devices leaves mPage at 1, so reaching the end requests page 1.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    final int lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
                    if (lastVisiblePosition >= gridLayoutManager.getItemCount() - 1) {
                        getMoreDevices(mPage);
                    }
                }
            }
        });
    }

    /**
     * 获取设备列表
     */
    private void getDevices() {
        // Reloads from page 0 with a page size of 20. An empty result switches to the
        // sample-device grid. Otherwise the real grid is shown and the counters and page index are
        // reset before updateLists adds the page, and then groups are fetched and the empty-folder
        // sweep starts.
        hekrUserAction.getDevices(0, 20, new HekrUser.GetDevicesListener() {
            @Override
            public void getDevicesSuccess(List<DeviceBean> list) {
                // Cleared before either branch, so updateLists rebuilds the cache and the adapter
                // list from this response alone.
                allDevicesLists.clear();
                if (list.isEmpty()) {
                    getDefaultDevices();
                    adapter.notifyDataSetChanged();
                    online = 0;
                    offline = 0;
                    addMoreFlag = false;
                } else {
                    cancelProgress();
                    mRecyclerView.setVisibility(View.VISIBLE);
                    nestedScrollView.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    online = 0;
                    offline = 0;
                    mPage = 0;
                }
                updateLists(list);
                getGroup();
                //移除空目录
                deleteNullFolder(0);
            }

            @Override
            public void getDevicesFail(int i) {
                cancelProgress();
                showErrorMsg(i);
                // Error code 0 falls back to the cached list shown as offline; any other code
                // shows the sample devices.
                if (i == 0) {
                    getCacheDevices();
                } else {
                    getDefaultDevices();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "--onStop--");
        super.onStop();
    }

    /**
     * 获取设备列表,失败时重试
     * @param number 次数
     */
    private void getDevices(final int number) {
        // Works like getDevices() except that each failure calls this method again with number
        // minus one, so getDevices(3) makes at most three attempts and getDevices(0) sends
        // nothing. The flag is cleared just before the check, so only number decides whether a
        // request goes out.
        isConfigRefresh.set(false);
        if (!isConfigRefresh.get() && number > 0) {
            hekrUserAction.getDevices(0, 20, new HekrUser.GetDevicesListener() {
                @Override
                public void getDevicesSuccess(List<DeviceBean> list) {
                    me.welvelor.hekrsdk.util.Log.i(TAG, "list:" + list.toString());
                    allDevicesLists.clear();
                    if (list.isEmpty()) {
                        getDefaultDevices();
                        adapter.notifyDataSetChanged();
                        online = 0;
                        offline = 0;
                        addMoreFlag = false;
                    } else {
                        cancelProgress();
                        mRecyclerView.setVisibility(View.VISIBLE);
                        nestedScrollView.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        online = 0;
                        offline = 0;
                        mPage = 0;
                    }
                    updateLists(list);
                    getGroup();
                    //移除空目录
                    deleteNullFolder(0);
                    isConfigRefresh.set(true);
                }

                @Override
                public void getDevicesFail(int i) {
                    cancelProgress();
                    showErrorMsg(i);
                    isConfigRefresh.set(false);
                    // Recursion ends when number reaches 0. Example: 3 fails, then 2 fails, then 1
                    // fails, and the call with 0 returns without a request.
                    getDevices(number - 1);
                }
            });
        }
    }

    /**
     * Replaces the stored groups and appends one DeviceBean per group to the adapter's list.
     */
    private void getGroup() {
        hekrUserAction.getGroup(new HekrUser.GetGroupListener() {
            @Override
            public void getGroupSuccess(List<GroupBean> groupBeans) {
                Log.d(TAG, "getGroupSuccess: " + groupBeans.size());
                // updateLists already appended the previous groups; they give way to these.
                devicesAndFolderLists.subList(devicesAndFolderLists.size() - ScrollingActivity.this.groupBeans.size(), devicesAndFolderLists.size()).clear();
                ScrollingActivity.this.groupBeans = groupBeans;
                for (GroupBean groupBean : groupBeans) {
                    devicesAndFolderLists.add(new DeviceBean(groupBean));
                }
            }

            @Override
            public void getGroupFail(int i) {
                showErrorMsg(i);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title:
                // setRefreshing is posted to the view's message queue so that the spinner is
                // switched on from the view's own queue rather than mid-click.
                swipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
                getDevices();
                if (weatherFragment != null) {
                    weatherFragment.getWeather();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_scrolling, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the add item is handled here. Every item still passes through to the superclass,
        // whose result is returned.
        switch (item.getItemId()) {
            case R.id.menu_add:
                start(AddDeviceActivity.class);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        int id = item.getItemId();
        if (id == R.id.home) {
            if (drawer != null) {
                drawer.closeDrawer(GravityCompat.START);
            }
        }  else if (id == R.id.devices) {
            start(DevicesManageActivity.class);

        }  else if (id == R.id.about) {

            start(AboutActivity.class);
        }
        return true;
    }

    /**
     * 消除进度条
     */
    private void cancelProgress() {
        // Skipped while finishing, so the dialog and spinner are not touched on a closing
        // activity.
        if (!isFinishing()) {
            if (customProgress != null)
                customProgress.dismiss();
            if (swipeRefreshLayout.isRefreshing())
                swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands this activity to the application's RefWatcher after it is destroyed.
        MyApplication.getRefWatcher(this).watch(this);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(LogoutEvent logoutEvent) {
        // loginTag lets only the first logout event relaunch this activity. The "logout" extra of
        // 1 is what onNewIntent checks before finishing and opening RL_activity.
        if (logoutEvent.isLogout() && loginTag != 1) {
            loginTag = 1;
            Intent intent = new Intent(this, ScrollingActivity.class);
            intent.putExtra("logout", 1);
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent refreshEvent) {
        // Only tag 1 triggers a reload, and that reload retries up to three times.
        switch (refreshEvent.getRefreshTag()) {
            case 1:
                getDevices(3);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkEvent networkEvent) {
        networkEvent.getNetStatus();
    }

    /**
     * 移动监听
     */
    private void move() {
        // ItemTouchHelperCallback receives the adapter to move items and this activity as the
        // OnStartDragListener, whose callbacks switch pull-to-refresh off and on around a drag.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(adapter, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
        Log.d(TAG, "开始拖拽");
        // Pull-to-refresh is disabled for the whole drag so that a vertical drag is not read as a
        // refresh. The 25 ms vibration signals that the drag has started.
        swipeRefreshLayout.setEnabled(false);
        mVibrator.vibrate(25);
    }

    @Override
    public void onEndDrag(RecyclerView.ViewHolder viewHolder) {
        if (isSwip) {
            swipeRefreshLayout.setEnabled(true);
        }
        Log.d(TAG, "结束拖拽");
    }

    @Override
    public void onBackPressed() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        } else {
            // Two presses within 2000 ms exit. Example: a press at 10000 ms shows the toast and
            // stores that time, and a second press at 11500 ms gives a difference of 1500, so the
            // activity finishes.
            long secondTime = System.currentTimeMillis();
            if (secondTime - firsTime > 2000) {
                myToast.showSingletonToast(getString(R.string.exit));
                firsTime = System.currentTimeMillis();
            } else {
                // The analytics process-kill hook is called before finish, and the debug view is
                // switched off afterwards.
                MobclickAgent.onKillProcess(this);
                finish();
                HekrSDK.debugView(this, false);
            }
        }
    }

    private void bindPush() {
        PushDialog pushDialog = new PushDialog(this);
        // A new PushDialog is created on every call and given the shared HekrUserAction.
        pushDialog.messageHandler(hekrUserAction, -1);
    }

    private void start(Class c) {
        startActivity(new Intent(this, c));
    }

    /**
     * 删除空目录
     */
    private void deleteNullFolder(final int page) {
        // Scans folder pages recursively and collects every folder whose device list is empty,
        // then starts deleting them.
        hekrUserAction.getFolder(page, new HekrUser.GetFolderListsListener() {
            @Override
            public void getSuccess(List<FolderListBean> data) {
                for (FolderListBean folderBean_temp : data) {
                    // Folder id "0" is never collected. This is the same id that updateLists
                    // assigns to every gateway sub-device.
                    if (!TextUtils.equals(folderBean_temp.getFolderId(), "0")) {
                        if (folderBean_temp.getDevTidList().isEmpty()) {
                            folderListBeanArrayList.add(folderBean_temp);
                        }
                    }
                }
                // A page with fewer than 20 folders is treated as the last one, so deletion
                // begins; a full page fetches the next. Example: pages of 20, 20 and 5 folders
                // mean pages 0, 1 and 2 are scanned, and an exact multiple of 20 ends on an empty
                // page.
                if (data.size() < 20) {
                    Log.d(TAG, "空目录有" + folderListBeanArrayList.size());
                    deleteFolder(folderListBeanArrayList, 0);
                } else {
                    deleteNullFolder(page + 1);
                }
            }

            @Override
            public void getFail(int i) {
                // On failure the collected folders are dropped and nothing is deleted.
                folderListBeanArrayList.clear();
            }
        });
    }

    /**
     * 删除空目录
     * @param position 删除位置
     */
    private void deleteFolder(final List<FolderListBean> lists, final int position) {
        // Deletes one folder at a time, starting the next deletion only after the previous one
        // succeeds. Example: with three folders, positions 0, 1 and 2 are deleted, then position 3
        // is at least the size, so the list is cleared and the chain ends.
        if (lists.isEmpty() || (position >= lists.size())) {
            folderListBeanArrayList.clear();
            return;
        }
        hekrUserAction.deleteFolder(lists.get(position).getFolderId(), new HekrUser.DeleteFolderListener() {
            @Override
            public void deleteSuccess() {
                deleteFolder(lists, position + 1);
            }

            @Override
            public void deleteFail(int errorNum) {
                folderListBeanArrayList.clear();
            }
        });
    }

    /**
     * 获取更多设备列表
     * @param page 页数
     */
    private void getMoreDevices(final int page) {
        // Appends a later page through updateLists without clearing anything, so devices, cache
        // and counters build up across pages.
        if (addMoreFlag) {
            hekrUserAction.getDevices(page, 20, new HekrUser.GetDevicesListener() {
                @Override
                public void getDevicesSuccess(List<DeviceBean> devicesLists) {
                    updateLists(devicesLists);
                }

                @Override
                public void getDevicesFail(int i) {
                    swipeRefreshLayout.setRefreshing(false);
                    showErrorMsg(i);
                }
            });
        }
    }

    /**
     * 获取虚拟设备展示
     */
    private void getDefaultDevices() {
        hekrUserAction.getdefaultStatic(new HekrUser.GetDefaultDevicesListener() {
            @Override
            public void getSuccess(final List<DefaultDeviceBean> list) {
                // Hides the real grid and shows the sample-device grid in its place.
                cancelProgress();
                mRecyclerView.setVisibility(View.GONE);
                nestedScrollView.setVisibility(View.VISIBLE);
                virtual_recycler_view.setAdapter(new CommonAdapter<DefaultDeviceBean>(ScrollingActivity.this, R.layout.layout_item_default_devices, list) {
                    @Override
                    public void convert(ViewHolder holder, final DefaultDeviceBean defaultDeviceBean) {
                        String deviceName = defaultDeviceBean.getDeviceName();
                        // Known sample names are replaced with localized string resources; any
                        // other name is shown as received.
                        switch (deviceName) {
                            case "智能空气净化器":
                                deviceName = getString(R.string.default_devices_1);
                                break;
                            case "炫彩氛围感应灯":
                                deviceName = getString(R.string.default_devices_2);
                                break;
                            case "智能开阖窗帘":
                                deviceName = getString(R.string.default_devices_3);
                                break;
                            default:
                                break;
                        }
                        holder.setText(R.id.tv_name, deviceName);
                        ImageView img_logo = holder.getView(R.id.img_icon);
                        ImageLoader.getInstance().displayImage(defaultDeviceBean.getLogo(), img_logo, options);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A DeviceBean is built from the sample's pages and posted as a
                                // sticky event before WebViewActivity starts. A sticky post stays
                                // available, so the new activity can read it once it registers.
                                DeviceBean deviceBean = new DeviceBean(defaultDeviceBean.getLogo(), defaultDeviceBean.getAndroidH5Page(), defaultDeviceBean.getIosH5Page(), defaultDeviceBean.getDeviceName(), defaultDeviceBean.getDesc());
                                EventBus.getDefault().postSticky(new DeviceEvent(deviceBean));
                                start(WebViewActivity.class);
                            }
                        });
                    }
                });
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void getFail(int i) {
                cancelProgress();
                showErrorMsg(i);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // "logout" equal to 1 ends this screen and opens RL_activity only after
        // onEvent(LogoutEvent) has set loginTag. Any other intent registers the push handler
        // again.
        int flag = intent.getIntExtra("logout", 0);
        if (flag == 1 && loginTag == 1) {
            finish();
            start(RL_activity.class);
        } else {
            bindPush();
        }
        // A "logout" extra of 2 triggers a reload with up to three attempts.
        if (flag == 2) {
            getDevices(3);
        }
        deviceAlert(intent);
        forceInformation(intent);
    }

    /**
     * 收到通知时弹出对话框
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final DeviceAlertEvent event) {
        // Only pushes marked for page 1 produce a dialog here.
        if (event.isPushFlag() && event.getWhichPage() == 1) {
            final String title = event.getTitle();
            final String message = event.getMessage();
            // Device tid and message are joined into one key, so the same message for the same
            // device is ignored while its dialog is pending or open.
            final String alertKey = TextUtils.concat(event.getDeviceBean().getDevTid(), message).toString();
            if (alertKeys.isEmpty() || !alertKeys.contains(alertKey)) {
                alertKeys.add(alertKey);
                // The device is fetched by tid first, so the dialog is shown only when the server
                // returns at least one device, and OK opens the web page for that device.
                hekrUserAction.getDevices(event.getDeviceBean().getDevTid(), new HekrUser.GetDevicesListener() {
                    @Override
                    public void getDevicesSuccess(final List<DeviceBean> devicesLists) {
                        if (devicesLists != null && !devicesLists.isEmpty()) {
                            if (devicesLists.get(0) != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ScrollingActivity.this).setTitle(title).setMessage(message)
                                        .setPositiveButton(R.string.scrolling_activity_dialog_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Each way of closing the dialog (OK, negative
                                                // button or cancel) removes the key, so the same
                                                // alert can appear again later.
                                                alertKeys.remove(alertKey);
                                                pushHomeToWeb(event.getPushJsonMessage(), event.getErrno(), devicesLists.get(0));
                                            }
                                        }).setNegativeButton(getString(R.string.negative_button), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertKeys.remove(alertKey);
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                alertKeys.remove(alertKey);
                                            }
                                        });
                                AlertDialog alertDialog = builder.create();
                                // The dialog is shown only while the activity is not finishing,
                                // because the fetch callback can arrive after the activity has
                                // started to close.
                                if (!isFinishing() && alertDialog != null) {
                                    alertDialog.show();
                                }
                                return;
                            }
                        }
                        // No device to show: the key goes, so the same alert can come again.
                        alertKeys.remove(alertKey);
                    }

                    @Override
                    public void getDevicesFail(int i) {
                        alertKeys.remove(alertKey);
                    }
                });
            }
        }
    }

    public void deviceAlert(Intent intent) {
        // Requires the "pushFlag" extra. The device, error number and message are read from the
        // intent and passed unchanged to pushHomeToWeb.
        if (intent != null && intent.getBooleanExtra("pushFlag", false)) {
            DeviceBean deviceBean = (DeviceBean) intent.getSerializableExtra("deviceBean");
            int errnoId = intent.getIntExtra("errno", -1);
            String pushJsonMessage = intent.getStringExtra("pushJsonMessage");
            pushHomeToWeb(pushJsonMessage, errnoId, deviceBean);
        }
    }

    /**
     * 弹出HomeToWeb页面
     * @param pushJsonMessage 消息体
     * @param errorNumber     错误编号
     * @param deviceBean      设备
     */
    private void pushHomeToWeb(String pushJsonMessage, int errorNumber, DeviceBean deviceBean) {
        // The message and error number travel as extras, while the device goes through a sticky
        // DeviceEvent that WebViewActivity can read after it starts.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("pushJsonMessage", pushJsonMessage);
        intent.putExtra("errno", errorNumber);
        EventBus.getDefault().postSticky(new DeviceEvent(deviceBean));
        startActivity(intent);
    }

    public void forceInformation(Intent intent) {
        // "categoryName" is read as a JSON object with "zh_CN" and "en_US" keys, and language 1
        // selects "zh_CN". If parsing fails, the raw string is placed into the message unchanged.
        if (intent.getBooleanExtra("forceFlag", false)) {
            String categoryName = intent.getStringExtra("categoryName");
            try {
                JSONObject jsonObject = new JSONObject(categoryName);
                if (HekrCodeUtil.getLanguage(this) == 1) {
                    categoryName = jsonObject.getString("zh_CN");
                } else {
                    categoryName = jsonObject.getString("en_US");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.activity_scrolling_device_force_bind_title)
                    .setMessage(TextUtils.concat(getString(R.string.activity_scrolling_force_first_information), categoryName, getString(R.string.activity_scrolling_force_second_information)))
                    .setPositiveButton(getString(R.string.activity_scrolling_i_know), null);
            if (!isFinishing()) {
                builder.create().show();
            }
        }
    }

    /**
     * Adds one page of devices, rebuilds the adapter list and refreshes the counters. Gateway
     * sub-devices become their own entries, and the whole flat list is saved to the device cache.
     */
    private void updateLists(List<DeviceBean> devicesLists) {
        allDevicesLists.addAll(devicesLists);
        for (DeviceBean d : devicesLists) {
            if (d.getSubDevices() != null && !d.getSubDevices().isEmpty()) {
                List<GateWaySubDeviceBean> subLists = d.getSubDevices();
                for (GateWaySubDeviceBean gateWaySubDeviceBean : subLists) {
                    gateWaySubDeviceBean.setParentId(d.getDevTid());
                    DeviceBean subDevice = new DeviceBean(gateWaySubDeviceBean);
                    subDevice.setDevType("SUBDEVICE");
                    // A sub-device counts as online only when its gateway is online. Otherwise its
                    // own reported state is ignored.
                    if (!d.isOnline()) {
                        subDevice.setOnline(false);
                    } else {
                        subDevice.setOnline(gateWaySubDeviceBean.isOnline());
                    }
                    // Sub-devices are placed in folder "0" and take the gateway's control key and
                    // product public key. Their names, logos and pages come from the sub-device
                    // record itself.
                    subDevice.setFolderId("0");
                    subDevice.setDeviceName(gateWaySubDeviceBean.getDevName());
                    subDevice.setCategoryName(gateWaySubDeviceBean.getCategoryName());
                    subDevice.setProductName(gateWaySubDeviceBean.getProductName());
                    subDevice.setLogo(gateWaySubDeviceBean.getLogo());
                    subDevice.setCtrlKey(d.getCtrlKey());
                    subDevice.setProductPublicKey(d.getProductPublicKey());
                    subDevice.setAndroidH5Page(gateWaySubDeviceBean.getAndroidH5Page());
                    subDevice.setAndroidPageZipURL(gateWaySubDeviceBean.getAndroidPageZipURL());
                    allDevicesLists.add(subDevice);
                }
            }
        }

        // The cache is written before regrouping and includes sub-devices, so getCacheDevices can
        // rebuild the same grid offline.
        DevicesCacheUtil.saveDevices(this, allDevicesLists);
        devicesAndFolderLists.clear();
        // Folder2Lists turns the flat list into the folder-grouped entries the adapter shows.
        devicesAndFolderLists.addAll(HekrCommandUtil.Folder2Lists(allDevicesLists));
        adapter.notifyDataSetChanged();

        // Groups are appended after the folder entries, so they always come last in the grid.
        if (!groupBeans.isEmpty()) {
            for (GroupBean groupBean : groupBeans) {
                devicesAndFolderLists.add(new DeviceBean(groupBean));
            }
        }

        // A full page of 20 means more may follow, so the next page index is advanced. Example: 20
        // devices set mPage from 0 to 1, while 7 devices stop further loading.
        if (devicesLists.size() < 20) {
            addMoreFlag = false;
        } else {
            addMoreFlag = true;
            mPage++;
        }

        // Only top-level devices in this page are counted, not sub-devices. The totals build up
        // across pages until a reload from page 0 resets them.
        for (DeviceBean deviceBean : devicesLists) {
            if (deviceBean.isOnline()) {
                online++;
            } else {
                offline++;
            }
        }
        tv_offline.setText(getString(R.string.offline, String.valueOf(offline)));
        tv_online.setText(getString(R.string.online, String.valueOf(online)));
    }

    private void showErrorMsg(int errorCode) {
        // Error code 1 produces no toast; every other code is mapped to a message by
        // HekrCommandUtil.
        if (errorCode != 1)
            myToast.showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
    }

    /**
     * 绑定标签
     */
    private void bindPushTag() {
        // Does nothing unless a "clientid" is stored and hekrUserAction is set. The tag is bound
        // to the device IMEI together with that client id.
        String clientId = SpCache.getString("clientid", "");
        if (!TextUtils.isEmpty(clientId) && hekrUserAction != null) {
            hekrUserAction.pushTagBind(TelephoneUtil.getIMEI(this), clientId, new HekrUser.PushTagBindListener() {
                @Override
                public void pushTagBindSuccess() {
                    // Success is saved so that later launches skip binding. Failure writes false
                    // but leaves the field as it is.
                    SpCache.putBoolean("pushTag", true);
                    pushTag = true;
                }

                @Override
                public void pushTagBindFail(int i) {
                    SpCache.putBoolean("pushTag", false);
                }
            });
        }
    }

    /**
     * Shows the last saved device list when the server cannot be reached.
     */
    private void getCacheDevices() {
        mRecyclerView.setVisibility(View.VISIBLE);
        nestedScrollView.setVisibility(View.GONE);
        allDevicesLists.clear();
        List<DeviceBean> cacheList = DevicesCacheUtil.readDeviceLists(this);
        for (DeviceBean deviceBean : cacheList) {
            // Every cached device is forced offline because its live status is unknown.
            deviceBean.setOnline(false);
        }
        allDevicesLists.addAll(cacheList);
        devicesAndFolderLists.clear();
        devicesAndFolderLists.addAll(HekrCommandUtil.Folder2Lists(allDevicesLists));
        adapter.notifyDataSetChanged();
        // Counters show "-" instead of numbers, because the online state of cached devices is not
        // known.
        tv_offline.setText(getString(R.string.offline, "-"));
        tv_online.setText(getString(R.string.online, "-"));
    }
}
