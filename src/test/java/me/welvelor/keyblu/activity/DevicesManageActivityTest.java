/*
 * Checks the device list screen: rows read as "name|status", sub-devices come after their gateway,
 * LAN discovery, pages of 20, the offline cache after network error 0, and reloading on
 * RefreshEvent. rows reads each row's name view through entries, so one assertion compares the
 * whole list in order. Tests change the stub cloud before launch or between steps, and they use
 * waitFor because the list fills asynchronously.
 */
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
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;
import me.welvelor.keyblu.event.RefreshEvent;
import stubcloud.CloudServer;
import stubcloud.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DevicesManageActivityTest extends ScreenTest {

    private static RecyclerView list(DevicesManageActivity a) {
        return a.findViewById(R.id.lv_devices);
    }

    private static List<String> rows(DevicesManageActivity a) {
        return entries(list(a), R.id.tv_dev_name);
    }

    @Test
    public void listsDevicesWithSubDevicesLanStatusAndEmptyView() {
        login();
        cloud.device("DEV0001").online = false;
        cloud.device("GW0001").online = false;
        DevicesManageActivity a = launch(DevicesManageActivity.class);
        // an offline gateway takes its sub-devices offline
        waitFor(() -> rows(a).equals(Arrays.asList("Lamp|Offline", "Gateway|Offline", "Door sensor 1|Offline", "Door sensor 2|Offline")));
        // found on the LAN counts as online (discovery may replace the list: set it again)
        try {
            waitFor(() -> {
                // The LAN list is set again on every poll, because discovery may replace it; the
                // finally block empties it so later tests are not affected.
                Global.lanList = new ArrayList<>(Arrays.asList(new FindDeviceBean("DEV0001")));
                return rows(a).get(0).equals("Lamp|Online");
            });
        } finally {
            Global.lanList = new ArrayList<>();
        }
        // a row opens the device's details; a sub-device carries its gateway's keys
        layout(list(a));
        // Position 2 is "Door sensor 1" in the order above, that is SUB0001.
        list(a).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(DeviceDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        DeviceBean sub = EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean();
        // The sub-device arrives with type SUBDEVICE and its gateway GW0001's ctrlKey.
        assertEquals("SUB0001 SUBDEVICE " + cloud.device("GW0001").ctrlKey, sub.getDevTid() + " " + sub.getDevType() + " " + sub.getCtrlKey());
        // RefreshEvent 1 reloads; no devices: the empty view
        cloud.removeDevice("DEV0001");
        cloud.removeDevice("GW0001");
        EventBus.getDefault().post(new RefreshEvent(1));
        // With both top-level devices removed, the reload leaves nothing, so tv_nothing shows and
        // sw turns invisible.
        waitFor(() -> a.findViewById(R.id.tv_nothing).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.sw).getVisibility());
    }

    @Test
    public void pagesOf20AndCacheOnError0() {
        login();
        // 23 plugs plus the four fixture devices make 27 rows. The first page of 20 top-level
        // devices plus the gateway's two sub-devices gives 22.
        for (int i = 0; i < 23; i++) cloud.addDevice("u1", "P" + i, "Plug " + i, Device.INDEPENDENT, null);
        DevicesManageActivity a = launch(DevicesManageActivity.class);
        waitFor(() -> rows(a).size() == 22);
        layout(list(a));
        drag(list(a));
        drag(list(a));  // again while the page is on its way: it is loaded once
        quiet();
        assertEquals(27, rows(a).size());
        // error 0: the list cached with the second page, all offline
        cloud.stop();
        try {
            DevicesManageActivity b = launch(DevicesManageActivity.class);
            // The toast text expected for error 0.
            waitFor(() -> "网络超时".equals(ShadowToast.getTextOfLatestToast()));
            waitFor(() -> rows(b).size() == 27);
            for (String row : rows(b)) assertTrue(row, row.endsWith("|Offline"));
        } finally {
            CloudServer.start();
        }
    }

    @Test
    public void gatewayOnTheSecondPageBringsItsSubDevices() {
        login();
        for (int i = 0; i < 23; i++) cloud.addDevice("u1", "P" + i, "Plug " + i, Device.INDEPENDENT, null);
        // The largest possible bindTime places the gateway on the second page, so the first page
        // shows 20 rows with no sub-devices.
        cloud.device("GW0001").bindTime = Long.MAX_VALUE;
        DevicesManageActivity a = launch(DevicesManageActivity.class);
        waitFor(() -> rows(a).size() == 20);
        layout(list(a));
        drag(list(a));
        waitFor(() -> rows(a).size() == 27);
        // After the second page loads, the gateway's sub-devices come last, with Door sensor 2 at
        // index 26.
        assertEquals("Door sensor 2|Online", rows(a).get(26));
    }
}
