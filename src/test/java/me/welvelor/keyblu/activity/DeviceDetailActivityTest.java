package me.welvelor.keyblu.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.OAuthBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.CloudTest;
import me.welvelor.keyblu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceDetailActivityTest extends CloudTest {

    /** Opens the device list and taps the row of devTid, as a user does; returns the detail screen. */
    private DeviceDetailActivity open(String devTid) {
        DevicesManageActivity list = launch(DevicesManageActivity.class);
        RecyclerView rv = list.findViewById(R.id.lv_devices);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            settle();
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            DeviceEvent e = EventBus.getDefault().getStickyEvent(DeviceEvent.class);
            if (devTid.equals(e.getDeviceBean().getDevTid())) {
                return launch(DeviceDetailActivity.class, nextStarted());
            }
        }
        throw new AssertionError("no row for " + devTid);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String started() {
        Intent i = nextStarted();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void ownerRenamesAndOpensEachRow() {
        login();
        DeviceDetailActivity a = open("DEV0001");
        TextView name = a.findViewById(R.id.tv_user_name);
        assertEquals("Lamp", name.getText().toString());
        waitFor(() -> a.findViewById(R.id.tv_update).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.layout_ed).performClick();
        ((EditText) dialog().findViewById(R.id.et_folder_name)).setText("Desk lamp ");
        confirm();
        waitFor(() -> "Desk lamp".equals(cloud.device("DEV0001").name));
        waitFor(() -> "Desk lamp".equals(name.getText().toString()));

        a.findViewById(R.id.layout_auth).performClick();
        assertEquals(ShareActivity.class.getName(), started());
        a.findViewById(R.id.layout_share).performClick();
        assertEquals(AuthInfoActivity.class.getName(), started());
        a.findViewById(R.id.layout_update).performClick();
        Intent fw = nextStarted();
        assertEquals(FirmwareUpdateActivity.class.getName(), fw.getComponent().getClassName());
        assertEquals("DEV0001", fw.getStringExtra("devTid"));
        a.findViewById(R.id.btn_ctrl_device).performClick();
        assertEquals(WebViewActivity.class.getName(), started());
        assertEquals("DEV0001", EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getDevTid());
    }

    @Test
    public void devTidShowsOnTheSixthQuickTap() {
        login();
        DeviceDetailActivity a = open("DEV0001");
        View icon = a.findViewById(R.id.img_user_icon);
        for (int i = 0; i < 5; i++) icon.performClick();
        assertNotEquals("DEV0001", ShadowToast.getTextOfLatestToast());
        icon.performClick();
        assertEquals("DEV0001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerDeletesTheDevice() {
        login();
        DeviceDetailActivity a = open("DEV0001");
        a.findViewById(R.id.btn_delete_device).performClick();
        confirm();
        waitFor(a::isFinishing);
        assertTrue(cloud.device("DEV0001") == null || cloud.device("DEV0001").ownerUid == null);
    }

    @Test
    public void subDeviceIsDeletedThroughItsGateway() {
        login();
        DeviceDetailActivity a = open("SUB0001");
        assertEquals(View.GONE, a.findViewById(R.id.layout_update).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_auth).getVisibility());
        a.findViewById(R.id.btn_delete_device).performClick();
        confirm();
        waitFor(a::isFinishing);
        assertNull(cloud.device("SUB0001"));
        assertTrue(cloud.device("GW0001") != null && cloud.device("SUB0002") != null);
    }

    @Test
    public void granteeOnlyCancelsItsGrant() {
        grantDev0001ToU2();
        DeviceDetailActivity a = open("DEV0001");
        assertEquals(View.GONE, a.findViewById(R.id.layout_auth).getVisibility());
        a.findViewById(R.id.layout_auth).performClick();
        assertNull(started());
        assertEquals(a.getString(R.string.activity_device_detail_not_user_tip), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_delete_device).performClick();
        confirm();
        waitFor(a::isFinishing);
        assertFalse(cloud.canAccess("u2", cloud.device("DEV0001")));
        assertEquals("u1", cloud.device("DEV0001").ownerUid);
    }

    // ---- u1 shares DEV0001 with u2 through the SDK, then u2 is signed in

    private void grantDev0001ToU2() {
        HekrUserAction h = HekrUserAction.getInstance(app);
        login();
        String[] v = new String[2];
        h.oAuthCreateCode("DEV0001", cloud.device("DEV0001").ctrlKey, new HekrUser.CreateOAuthQRCodeListener() {
            public void createSuccess(String token) {
                v[0] = token;
            }

            public void createFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> v[0] != null);
        loginAs("user2@example.com");
        h.registerAuth(v[0], new HekrUser.RegisterOAuthQRCodeListener() {
            public void registerSuccess() {
                v[1] = "";
            }

            public void registerFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> v[1] != null);
        loginAs("13800000000");
        h.getAuthRequests(new HekrUser.GetOAuthListener() {
            public void getOAuthListSuccess(List<OAuthBean> list) {
                h.answerAuthRequest(list.get(0).getRequestId(), true, new HekrUser.AnswerAuthListener() {
                    public void answerSuccess() {
                        v[1] = "ok";
                    }

                    public void answerFail(int errorCode) {
                        throw new AssertionError(errorCode);
                    }
                });
            }

            public void getOAuthListFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> "ok".equals(v[1]));
        loginAs("user2@example.com");
        assertTrue(cloud.canAccess("u2", cloud.device("DEV0001")));
    }

    private void loginAs(String name) {
        boolean[] done = {false};
        HekrUserAction.getInstance(app).login(name, "123456", new HekrUser.LoginListener() {
            public void loginSuccess(String token) {
                done[0] = true;
            }

            public void loginFail(int errorCode) {
                throw new AssertionError(errorCode);
            }
        });
        waitFor(() -> done[0]);
    }
}
