/*
 * Checks that the row on UdpActivity drives LAN mode. A click sets Global.isUDPOpen and starts
 * discovery, which marks the cloud's LAN devices as reachable. MsgUtil.sendMsg, given that flag,
 * then carries a command that changes the device's state without a cloud session. A second screen
 * reads the stored flag back, and switching it off empties Global.lanList. Global.isUDPOpen is
 * static, so lanOff clears it after each test to keep LAN mode from leaking into later tests.
 */
package me.welvelor.keyblu.activity;

import android.support.v7.widget.SwitchCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.listener.DataReceiverListener;
import me.welvelor.hekrsdk.util.MsgUtil;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.util.HekrCommandUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UdpActivityTest extends CloudTest {

    @After
    public void lanOff() {
        Global.isUDPOpen = false;
    }

    /** The switch turns LAN mode on: discovery fills Global.lanList and commands reach devices by UDP. */
    @Test
    public void switchDrivesLanDiscoveryAndUdpCommands() throws Exception {
        UdpActivity udp = launch(UdpActivity.class);
        SwitchCompat sw = udp.findViewById(R.id.open_udp);
        assertFalse(sw.isChecked());
        // The whole row is clicked, not the switch itself, and that click must also toggle the
        // switch.
        udp.findViewById(R.id.layout_start_udp_ry).performClick();
        assertTrue(sw.isChecked() && Global.isUDPOpen);
        waitFor(() -> HekrCommandUtil.getLanDeviceStatus("DEV0001") && HekrCommandUtil.getLanDeviceStatus("GW0001"));
        // NEW0001 must not be reported as present on the LAN.
        assertFalse(HekrCommandUtil.getLanDeviceStatus("NEW0001"));

        // no cloud session (logged out): only the LAN path can carry the command
        final String[] reply = {null};
        JSONObject cmd = new JSONObject().put("action", "appSend").put("params", new JSONObject()
                .put("ctrlKey", cloud.device("DEV0001").ctrlKey).put("data", new JSONObject().put("power", 1)));
        MsgUtil.sendMsg(app, "DEV0001", cmd, new DataReceiverListener() {
            @Override
            public void onReceiveSuccess(String msg) {
                reply[0] = msg;
            }

            @Override
            public void onReceiveTimeout() {
                reply[0] = "timeout";
            }
        }, Global.isUDPOpen);
        waitFor(() -> reply[0] != null);
        assertEquals(200, new JSONObject(reply[0]).getInt("code"));
        // The cloud-side device state shows power 1, proving the command reached the device.
        assertEquals(1, cloud.device("DEV0001").state.get("power"));

        // a new screen starts from the stored flag; switching off empties the LAN list
        UdpActivity again = launch(UdpActivity.class);
        SwitchCompat sw2 = again.findViewById(R.id.open_udp);
        // The fresh screen starts checked, so the flag set by the first screen was stored.
        assertTrue(sw2.isChecked());
        again.findViewById(R.id.layout_start_udp_ry).performClick();
        assertFalse(sw2.isChecked() || Global.isUDPOpen);
        waitFor(() -> Global.lanList.isEmpty());
    }
}
