/*
 * Turns flat device lists into folder groups and back, maps numeric service error codes to display
 * text, and checks whether a device id appears in the LAN discovery list. Folder2Lists is the
 * public entry point for grouping. It calls the private Devices2Folder to bucket devices by folder
 * id, then flattens the buckets so that folder "0" devices stay as separate entries and each other
 * folder becomes one DeviceBean. errorCode2Msg reads string resources through the static
 * MyApplication.context, so that field must be set before the first call. getLanDeviceStatus only
 * reads the shared Global.lanList and keeps no state of its own.
 */
package me.welvelor.keyblu.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.bean.DeviceAndFolderBean;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FindDeviceBean;
import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.application.MyApplication;

public class HekrCommandUtil {


    /**
     * Every method shown is static, so callers never need an instance.
     */
    public HekrCommandUtil() {
    }
    /**
     * Alone List to GroupList
     */
    private static List<DeviceAndFolderBean> Devices2Folder(List<DeviceBean> DeviceBeanList) {
        // Groups keep the order in which each folder id is first seen, and devices keep their
        // input order inside a group. For example, A(folder f0), B(f1), C(f0) gives [f0:[A,C],
        // f1:[B]].
        List<DeviceAndFolderBean> deviceAndFolderBeanLists = new ArrayList<>();
        // A null or empty input skips all the work and returns the empty list.
        if (DeviceBeanList!=null&&!DeviceBeanList.isEmpty()){
            try {
                for (DeviceBean device : DeviceBeanList) {
                    String folderId = device.getFolderId();
                    String folderName = device.getFolderName();

                    // The inner loop below does nothing on an empty list, so the first device must
                    // open the first group here.
                    if ( deviceAndFolderBeanLists.isEmpty()) {
                        ArrayList<DeviceBean> lists_temp = new ArrayList<>();
                        lists_temp.add(device);
                        // The group's folder name is taken from the first device seen with that
                        // id; names on later devices in the same group are ignored.
                        deviceAndFolderBeanLists.add(new DeviceAndFolderBean(folderId, folderName, lists_temp));
                        continue;
                    }
                    // Scans the existing groups for a matching id, and appends a new group only
                    // after the last group has failed to match.
                    for (int i = 0; i < deviceAndFolderBeanLists.size(); i++) {
                        DeviceAndFolderBean devicesAndFolder = deviceAndFolderBeanLists.get(i);
                        // TextUtils.equals is null-safe, so all devices with a null folder id fall
                        // into one shared group.
                        if (TextUtils.equals(folderId, devicesAndFolder.getFolderId())) {
                            devicesAndFolder.getLists().add(device);
                            break;
                        }
                        if (i == deviceAndFolderBeanLists.size() - 1) {
                            ArrayList<DeviceBean> lists_temp = new ArrayList<>();
                            lists_temp.add(device);
                            deviceAndFolderBeanLists.add(new DeviceAndFolderBean(folderId, folderName, lists_temp));
                            // This break is required. Adding a group grows the list, so without it
                            // the loop would reach the new group on the next pass, match its id,
                            // and add the same device a second time.
                            break;
                        }
                    }

                }
            } catch (Exception e) {
                // If an exception is thrown, the groups built so far are still returned, and the
                // device that failed plus every later one are left out.
                e.printStackTrace();
            }

        }

        return deviceAndFolderBeanLists;
    }

    /**
     * GroupList to AloneList
     */
    public static List<DeviceBean> Folder2Lists(List<DeviceBean> DeviceBeanList){
        // A null or empty input gives an empty result, because Devices2Folder returns an empty
        // list in that case.
        List<DeviceBean> devices=new ArrayList<>();
        List<DeviceAndFolderBean> lists = Devices2Folder(DeviceBeanList);
        for (DeviceAndFolderBean deviceAndFolderBean : lists) {
            // Folder id "0" is treated as "no folder", so its devices are spliced back in one by
            // one. They go at the position where that group was first seen. For example,
            // [f0:[A,C], f1:[B]] becomes [A, C, folder-f1 entry].
            if(TextUtils.equals("0",deviceAndFolderBean.getFolderId())){
                devices.addAll(deviceAndFolderBean.getLists());
            }else {
                // Every other folder collapses into a single DeviceBean built from the whole
                // group, so the folder's devices do not appear separately in the result.
                devices.add(new DeviceBean(deviceAndFolderBean));
            }
        }

        return devices;
    }


    /**
     * Returns text from a string resource for most codes and a fixed literal for the others.
     * Unlisted codes fall to the default branch. MyApplication.context must already be set for any
     * of the resource branches to work.
     */
    public static String errorCode2Msg(int errorCode){
        String msg;
        Context context = MyApplication.context;
        switch (errorCode){
            case 1:
                msg = context.getString(R.string.error_token_expired);
                break;
            case 2:
                msg = "未知错误！";
                break;
            // Both success codes share one message through case fall-through.
            case 8200000://成功
            case 9200000://成功
                msg = "成功";
                break;
            case 0:
                msg = "网络超时";
                break;
            case 400017:
                msg = context.getString(R.string.error_operation_today);
                break;
            case 400016:
                msg = context.getString(R.string.error_operation);
                break;
            case 9500000:
                msg = "服务错误";
                break;
            case 9500001:
                msg = "服务应答错误";
                break;
            case 9400000:
                msg= "错误";
                break;
            case 9400001:
                msg="非法参数";
                break;

            case 9400002:
                msg = "action 不存在";
                break;
            case 9400003:
                msg="产品不存在";
                break;
            case 9400004:
                msg= "超时";
                break;
            case 9400005:
                msg= "方法不支持";
                break;
            case 8400000:
                msg=context.getString(R.string.error_8400000);
                break;

            case 8400001:
                msg=context.getString(R.string.error_8400001);
                break;
            case 8400002:
                msg=context.getString(R.string.error_8400002);
                break;
            case 8400003:
                msg=context.getString(R.string.error_8400003);
                break;
            case 8400004:
                msg=context.getString(R.string.error_8400004);
                break;
            case 8400005:
                msg=context.getString(R.string.error_8400005);
                break;
            case 3400001:
                msg=context.getString(R.string.error_3400001);
                break;
            case 3400002:
                msg=context.getString(R.string.error_code);
                break;
            case 3400016:
                msg=context.getString(R.string.error_3400016);
                break;

            case 3400017:
                msg=context.getString(R.string.error_3400017);
                break;

            case 3400018:
                msg=context.getString(R.string.error_3400018);
                break;

            case 3400003:
                msg=context.getString(R.string.error_3400003);
                break;

            case 3400004:
                msg=context.getString(R.string.error_3400004);
                break;

            case 3400005:
                msg=context.getString(R.string.error_3400005);
                break;

            case 3400006:
                msg=context.getString(R.string.error_3400006);
                break;

            case 3400007:
                msg=context.getString(R.string.error_3400007);
                break;

            case 3400008:
                msg=context.getString(R.string.error_3400008);
                break;

            case 3400009:
                msg=context.getString(R.string.error_3400009);
                break;

            case 3400010:
                msg=context.getString(R.string.error_3400010);
                break;

            case 3400011:
                msg=context.getString(R.string.error_3400011);
                break;

            case 3400012:
                msg=context.getString(R.string.error_3400012);
                break;

            case 3400013:
                msg=context.getString(R.string.error_3400013);
                break;

            case 3400014:
                msg=context.getString(R.string.error_3400014);
                break;

            case 3400015:
                msg=context.getString(R.string.error_3400015);
                break;
            case 5500000:
                msg=context.getString(R.string.error_5500000);
                break;
            case 5400001:
                msg=context.getString(R.string.error_5400001);
                break;
            case 5400002:
                msg=context.getString(R.string.error_5400002);
                break;
            case 5400003:
                msg = context.getString(R.string.error_5400003);
                break;
            case 5400004:
                msg=context.getString(R.string.error_5400004);

                break;
            case 5400005:
                msg=context.getString(R.string.error_5400005);
                break;
            case 5400006:
                msg=context.getString(R.string.error_5400006);
                break;
            case 5400007:
                msg=context.getString(R.string.error_5400007);
                break;
            case 5400009:
                msg=context.getString(R.string.error_5400009);
                break;
            case 5400010:
                msg=context.getString(R.string.error_5400010);
                break;
            case 5400011:
                msg=context.getString(R.string.error_5400011);
                break;
            case 5400012:
                msg=context.getString(R.string.error_5400012);
                break;
            case 5400013:
                msg=context.getString(R.string.error_5400013);
                break;
            case 5400014:
                msg=context.getString(R.string.error_5400014);
                break;
            case 5400015:
                msg=context.getString(R.string.error_5400015);
                break;
            case 5400016:
                msg=context.getString(R.string.error_5400016);
                break;
            case 5400017:
                msg=context.getString(R.string.error_5400017);
                break;
            case 5400018:
                msg=context.getString(R.string.error_5400018);
                break;
            case 5400019:
                msg=context.getString(R.string.error_5400019);
                break;
            case 5400020:
                msg=context.getString(R.string.error_5400020);
                break;
            case 5400021:
                msg=context.getString(R.string.error_5400021);
                break;
            case 5400022:
                msg=context.getString(R.string.error_5400022);
                break;
            case 5400023:
                msg=context.getString(R.string.error_5400023);
                break;
            case 5400024:
                msg=context.getString(R.string.error_5400024);
                break;
            case 5400025:
                msg=context.getString(R.string.error_5400025);
                break;
            case 5400026:
                msg=context.getString(R.string.error_5400026);
                break;
            case 5400027:
                msg=context.getString(R.string.error_5400027);
                break;
            case 5400028:
                msg=context.getString(R.string.error_5400028);
                break;
            case 5400035:
                msg=context.getString(R.string.error_5400028);
                break;
            case 5400036:
                msg=context.getString(R.string.error_5400036);
                break;
            case 5400037:
                msg=context.getString(R.string.error_5400037);
                break;
            case 5400039:
                msg=context.getString(R.string.error_5400039);
                break;
            case 5400040:
                msg=context.getString(R.string.error_5400040);
                break;
            case 5400041:
                msg=context.getString(R.string.error_5400041);
                break;
            case 5400042:
                msg=context.getString(R.string.error_5400042);
                break;
            case 5400043:
                msg=context.getString(R.string.error_5400043);
                break;
            case 6400001:
                msg=context.getString(R.string.error_6400001);
                break;
            case 6400002:
                msg=context.getString(R.string.error_6400002);
                break;
            case 6400003:
                msg=context.getString(R.string.error_6400003);
                break;
            case 6400004:
                msg=context.getString(R.string.error_6400004);
                break;
            case 6400005:
                msg=context.getString(R.string.error_6400005);
                break;
            case 6400006:
                msg=context.getString(R.string.error_6400006);
                break;
            case 6400007:
                msg=context.getString(R.string.error_6400007);
                break;
            case 6400008:
                msg=context.getString(R.string.error_6400008);
                break;
            case 6400009:
                msg=context.getString(R.string.error_6400009);
                break;
            case 6400010:
                msg=context.getString(R.string.error_6400010);
                break;
            case 6400011:
                msg=context.getString(R.string.error_6400011);
                break;
            case 6400012:
                msg=context.getString(R.string.error_6400012);
                break;
            case 6400013:
                msg=context.getString(R.string.error_6400013);
                break;
            case 6400014:
                msg=context.getString(R.string.error_6400014);
                break;
            case 6400016:
                msg=context.getString(R.string.error_6400016);
                break;
            case 6400021:
                msg=context.getString(R.string.error_6400021);
                break;
            case 6400023:
                msg=context.getString(R.string.error_6400023);
                break;

            case 6400025:
                msg=context.getString(R.string.error_6400025);
                break;
            // Codes 500 and 5200000 fall through to the same resource string.
            case 500:
            case 5200000:
                msg=context.getString(R.string.error_5200000);
                break;

            case 6500003:
                msg="http网络调用失败";
                break;
            case 6500002:
                msg="上传网盘文件失败";
                break;
            case 6500001:
                msg="删除网盘文件失败";
                break;
            case 6400024:
                msg="解析json失败";
                break;
            case 6400022:
                msg="无法找到指令集";
                break;
            case 6400020:
                msg="找不到这个红外码";
                break;
            case 6400018:
                msg="指定的网盘文件不存在";
                break;
            case 6400017:
                msg="请求参数错误";
                break;
            case 6400015:
                msg="不合法的prodPubKey";
                break;

            default :
                // The unmatched code is appended to the generic message, so the raw value still
                // reaches the user. For example, 123 gives the message followed by "123".
                msg="服务器异常，请重新再试！"+errorCode;

        }
        return msg;
    }


    /**
     * Performs a linear scan of the shared Global.lanList and returns true on the first entry
     * whose devTid matches.
     */
    public static boolean getLanDeviceStatus(String devTid){
        if (!Global.lanList.isEmpty()){
            for (FindDeviceBean findDeviceBean : Global.lanList) {
                // TextUtils.equals is null-safe, so a null devTid matches an entry whose devTid is
                // also null. An empty list returns false.
                if (TextUtils.equals(findDeviceBean.getDevTid(),devTid)){
                    return true;
                }
            }
        }
        return false;
    }
}
