/*
 * Saves the device list to files/devices.cache with Java serialization, overwriting the previous
 * copy, and reads it back. Every failure is absorbed rather than thrown.
 */
package me.welvelor.hekrsdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.bean.DeviceBean;

/**
 * The offline copy of the device list, kept in the app's files.
 */
public class DevicesCacheUtil {

    private static File file(Context context) {
        return new File(context.getFilesDir(), "devices.cache");
    }

    public static void saveDevices(Context context, List<DeviceBean> devices) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
            // Copying into an ArrayList means the stored object is always a serializable list,
            // whatever list type the caller passed. The DeviceBean elements must still be
            // serializable.
            out.writeObject(new ArrayList<>(devices));
        } catch (Exception e) {
            // A failed save is only logged, and the caller is not told.
            Log.e("DevicesCacheUtil", "save: " + e);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<DeviceBean> readDeviceLists(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context)))) {
            // The cast is unchecked, so the element types are not verified here.
            return (List<DeviceBean>) in.readObject();
        } catch (Exception e) {
            // A missing file on first run, or a corrupt one, gives an empty list, never null.
            return new ArrayList<>();
        }
    }
}
