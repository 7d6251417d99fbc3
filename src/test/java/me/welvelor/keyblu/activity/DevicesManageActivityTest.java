package me.welvelor.keyblu.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FindDeviceBean;
import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.bean.NameBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.hekrsdk.util.DevicesCacheUtil;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.event.RefreshEvent;
import stubcloud.CloudServer;
import stubcloud.Device;

import static org.junit.Assert.assertEquals;

public class DevicesManageActivityTest extends ScreenTest {

    private static RecyclerView list(DevicesManageActivity a) {
        return (RecyclerView) a.findViewById(R.id.lv_devices);
    }

    private static List<String> rows(DevicesManageActivity a) {
        return entries(list(a), R.id.tv_dev_name);
    }

    @Test
    public void listsDevicesWithSubDevicesAndLanStatus() {
        login();
        cloud.device("DEV0001").online = false;
        cloud.device("GW0001").online = false;
        Global.lanList.add(new FindDeviceBean("DEV0001"));
        try {
            DevicesManageActivity a = open(DevicesManageActivity.class);
            waitFor(() -> rows(a).size() == 4);
            // LAN-reachable counts as online; an offline gateway takes its sub-devices offline
            assertEquals(Arrays.asList("Lamp|Online", "Gateway|Offline", "Door sensor 1|Offline", "Door sensor 2|Offline"), rows(a));
        } finally {
            Global.lanList.clear();
        }
        cloud.device("GW0001").online = true;
        cloud.device("SUB0002").online = false;
        DevicesManageActivity a = open(DevicesManageActivity.class);
        waitFor(() -> rows(a).equals(Arrays.asList("Lamp|Offline", "Gateway|Online", "Door sensor 1|Online", "Door sensor 2|Offline")));
        RecyclerView rv = list(a);
        layout(rv);
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(DeviceDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        DeviceBean sub = EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean();
        assertEquals("SUB0001", sub.getDevTid());
        assertEquals("SUBDEVICE", sub.getDevType());
        assertEquals(cloud.device("GW0001").ctrlKey, sub.getCtrlKey());
    }

    @Test
    public void pagesOf20AndRefreshOnEvent() {
        login();
        for (int i = 0; i < 23; i++) cloud.addDevice("u1", "P" + i, "Plug " + i, Device.INDEPENDENT, null);
        DevicesManageActivity a = open(DevicesManageActivity.class);
        waitFor(() -> rows(a).size() == 22);
        layout(list(a));
        drag(list(a));
        waitFor(() -> rows(a).size() == 27);
        // the whole list went to the offline cache
        assertEquals(27, DevicesCacheUtil.readDeviceLists(app).size());
        // RefreshEvent 1 reloads from page 0
        cloud.removeDevice("P22");
        cloud.device("DEV0001").name = "Desk lamp";
        EventBus.getDefault().post(new RefreshEvent(2));
        settle();
        assertEquals("Lamp|Online", rows(a).get(0));
        EventBus.getDefault().post(new RefreshEvent(1));
        waitFor(() -> rows(a).get(0).equals("Desk lamp|Online"));
        assertEquals(22, rows(a).size());
    }

    @Test
    public void emptyAccountAndUnreachableCloud() {
        loginAs("user2@example.com", "123456");
        DevicesManageActivity a = open(DevicesManageActivity.class);
        waitFor(() -> a.findViewById(R.id.tv_nothing).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.sw).getVisibility());
        List<DeviceBean> cached = new ArrayList<>();
        for (String tid : new String[]{"DEV0001", "GW0001"}) {
            DeviceBean d = new DeviceBean();
            d.setDevTid(tid);
            d.setDeviceName("Cached " + tid);
            d.setOnline(true);
            d.setCategoryName(new NameBean("照明", "Lighting"));
            cached.add(d);
        }
        cloud.stop();
        try {
            // error 0: the cached list, all offline; nothing cached: the empty view
            DevicesManageActivity b = open(DevicesManageActivity.class);
            waitFor(() -> "网络超时".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, b.findViewById(R.id.tv_nothing).getVisibility());
            DevicesCacheUtil.saveDevices(app, cached);
            DevicesManageActivity c = open(DevicesManageActivity.class);
            waitFor(() -> rows(c).size() == 2);
            assertEquals(Arrays.asList("Cached DEV0001|Offline", "Cached GW0001|Offline"), rows(c));
            assertEquals(View.VISIBLE, c.findViewById(R.id.sw).getVisibility());
        } finally {
            CloudServer.start();
        }
    }
}
