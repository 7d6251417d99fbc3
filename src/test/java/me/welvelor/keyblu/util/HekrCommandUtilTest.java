/*
 * Checks how HekrCommandUtil.Folder2Lists turns a flat device list into grid entries, with root
 * devices standing alone and other devices grouped by folder id. shown() flattens each entry into
 * a string, so a whole ordering can be compared in one assertion.
 */
package me.welvelor.keyblu.util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.welvelor.hekrsdk.bean.DeviceAndFolderBean;
import me.welvelor.hekrsdk.bean.DeviceBean;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HekrCommandUtilTest {

    /**
     * The folder name travels in the JSON given to DeviceBean, while the folder id is set
     * afterwards through its setter.
     */
    private static DeviceBean device(String devTid, String folderId, String folderName) throws Exception {
        DeviceBean d = new DeviceBean(new JSONObject().put("devTid", devTid).put("folderName", folderName));
        d.setFolderId(folderId);
        return d;
    }

    /** The grid entries: a device's tid, or "name[tids]" for a folder. */
    private static List<String> shown(List<DeviceBean> in) {
        List<String> out = new ArrayList<>();
        for (DeviceBean d : HekrCommandUtil.Folder2Lists(in)) {
            DeviceAndFolderBean f = d.getDeviceAndFolderBean();
            List<String> tids = new ArrayList<>();
            // A plain device entry has no DeviceAndFolderBean, so an empty list is iterated
            // instead; only folder entries contribute tids.
            for (DeviceBean x : f == null ? new ArrayList<DeviceBean>() : f.getLists()) tids.add(x.getDevTid());
            out.add(f == null ? d.getDevTid() : f.getFolderName() + tids);
        }
        return out;
    }

    /**
     * In the first case, E joins F1 under "Kitchen" even though its own name is "Renamed". F and
     * G, which have a null id, form one folder with an empty name that is listed after the others.
     */
    @Test
    public void folderGroupingKeepsFirstSeenOrderAndName() throws Exception {
        // root ("0") devices stay single; each other folder id becomes one entry, named by its first device
        assertEquals(Arrays.asList("A", "C", "Kitchen[B, E]", "Hall[D]", "[F, G]"), shown(Arrays.asList(device("A", "0", ""),
                device("B", "F1", "Kitchen"), device("C", "0", ""), device("D", "F2", "Hall"), device("E", "F1", "Renamed"),
                device("F", null, ""), device("G", null, ""))));
        // Entry order follows the input: here the folder comes before the root device A.
        assertEquals(Arrays.asList("Kitchen[B]", "A"), shown(Arrays.asList(device("B", "F1", "Kitchen"), device("A", "0", ""))));
    }
}
