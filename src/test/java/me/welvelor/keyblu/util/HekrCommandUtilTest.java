package me.welvelor.keyblu.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FindDeviceBean;
import me.welvelor.hekrsdk.bean.Global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HekrCommandUtilTest {

    private static DeviceBean device(String devTid, String folderId, String folderName) throws Exception {
        DeviceBean d = new DeviceBean(new JSONObject().put("devTid", devTid).put("folderName", folderName));
        d.setFolderId(folderId);
        return d;
    }

    /** Each entry: a device's tid, or "name[tids]" for a folder. */
    private static List<String> shown(List<DeviceBean> in) {
        List<String> out = new ArrayList<>();
        for (DeviceBean d : HekrCommandUtil.Folder2Lists(in)) {
            if (d.getDeviceAndFolderBean() == null) {
                out.add(d.getDevTid());
            } else {
                List<String> tids = new ArrayList<>();
                for (DeviceBean x : d.getDeviceAndFolderBean().getLists()) tids.add(x.getDevTid());
                out.add(d.getDeviceAndFolderBean().getFolderName() + tids);
            }
        }
        return out;
    }

    @Test
    public void folderGroupingKeepsFirstSeenOrderAndName() throws Exception {
        List<DeviceBean> in = Arrays.asList(device("A", "0", ""), device("B", "F1", "Kitchen"), device("C", "0", ""),
                device("D", "F2", "Hall"), device("E", "F1", "Renamed"), device("F", null, ""), device("G", null, ""));
        // root devices stay single, in the place of the first root device; other folders become one entry each
        assertEquals(Arrays.asList("A", "C", "Kitchen[B, E]", "Hall[D]", "[F, G]"), shown(in));
        assertEquals(Arrays.asList("Kitchen[B]", "A"), shown(Arrays.asList(device("B", "F1", "Kitchen"), device("A", "0", ""))));
        assertTrue(HekrCommandUtil.Folder2Lists(null).isEmpty());
        assertTrue(HekrCommandUtil.Folder2Lists(new ArrayList<DeviceBean>()).isEmpty());
    }

    @Test
    public void errorMessagesAndLanStatus() {
        assertEquals("网络超时", HekrCommandUtil.errorCode2Msg(0));
        assertEquals(HekrCommandUtil.errorCode2Msg(5400028), HekrCommandUtil.errorCode2Msg(5400035));
        assertEquals(HekrCommandUtil.errorCode2Msg(5200000), HekrCommandUtil.errorCode2Msg(500));
        assertEquals("服务器异常，请重新再试！1234", HekrCommandUtil.errorCode2Msg(1234));
        Global.lanList.clear();
        assertFalse(HekrCommandUtil.getLanDeviceStatus("DEV0001"));
        Global.lanList.add(new FindDeviceBean("DEV0001"));
        try {
            assertTrue(HekrCommandUtil.getLanDeviceStatus("DEV0001"));
            assertFalse(HekrCommandUtil.getLanDeviceStatus("DEV0002"));
        } finally {
            Global.lanList.clear();
        }
    }
}
