/*
 * Exercises the device detail screen, reached from the device list, for an owner and for a user
 * with granted access. detail clicks each list row in turn and reads the sticky DeviceEvent to
 * find the wanted devTid, then launches DeviceDetailActivity with the captured intent and waits
 * for the dialog it opens on start to close. dialog and ok act on the latest AlertDialog, and
 * delete chains the delete button, its confirmation and the screen finishing. grantDev0001ToU2
 * builds the shared state for the grantee test by calling the SDK as u1 and u2 in turn, and ends
 * signed in as u2.
 */
package me.welvelor.keyblu.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.OAuthBean;
import me.welvelor.hekrsdk.event.DeviceEvent;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.ScreenTest;

import static org.junit.Assert.*;

public class DeviceDetailActivityTest extends ScreenTest {

    /** Taps the device's row in the device list; waits for the firmware check. */
    private DeviceDetailActivity detail(String devTid) {
        RecyclerView rv = launch(DevicesManageActivity.class).findViewById(R.id.lv_devices);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Scrolling, then settling, makes sure a view holder exists for row i before it is
            // looked up and clicked.
            rv.scrollToPosition(i);
            settle();
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent detail = nextStarted();
            // Clicking a row posts its device as a sticky DeviceEvent, and that is how the test
            // learns which device the row holds.
            if (devTid.equals(EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getDevTid())) {
                opened.remove(opened.size() - 1).pause().stop().destroy();  // no reload on RefreshEvent
                Dialog before = ShadowDialog.getLatestDialog();
                DeviceDetailActivity a = launch(DeviceDetailActivity.class, detail);
                Dialog checking = ShadowDialog.getLatestDialog();
                // If no new dialog appeared, the latest dialog is still before and the wait ends
                // at once; otherwise it waits until the new dialog is dismissed.
                waitFor(() -> checking == before || !checking.isShowing());
                return a;
            }
        }
        // Reached only when no row holds the wanted device.
        throw new AssertionError("no row for " + devTid);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        // Casts the latest dialog, so the last dialog shown must be an AlertDialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void delete(DeviceDetailActivity a) {
        a.findViewById(R.id.btn_delete_device).performClick();
        ok();
        waitFor(a::isFinishing);
    }

    private String started() {
        // nextStarted takes the intent off the queue, so each call reads the next activity
        // started, in order.
        return nextStarted().getComponent().getClassName();
    }

    @Test
    public void ownerRenamesAndOpensEachRow() {
        login();
        DeviceDetailActivity a = detail("DEV0001");
        assertEquals("Lamp", text(a, R.id.tv_user_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_update).getVisibility());  // 1.1.0 is out
        a.findViewById(R.id.layout_ed).performClick();
        ((EditText) dialog().findViewById(R.id.et_folder_name)).setText("Desk lamp ");
        ok();
        waitFor(() -> "Desk lamp".equals(text(a, R.id.tv_user_name)));
        assertEquals("Desk lamp", cloud.device("DEV0001").name);

        a.findViewById(R.id.layout_auth).performClick();
        // As asserted, layout_auth opens ShareActivity and layout_share opens AuthInfoActivity.
        assertEquals(ShareActivity.class.getName(), started());
        a.findViewById(R.id.layout_share).performClick();
        assertEquals(AuthInfoActivity.class.getName(), started());
        a.findViewById(R.id.layout_update).performClick();
        assertEquals("DEV0001", nextStarted().getStringExtra("devTid"));
        a.findViewById(R.id.btn_ctrl_device).performClick();
        assertEquals(WebViewActivity.class.getName(), started());
        assertEquals("DEV0001", EventBus.getDefault().getStickyEvent(DeviceEvent.class).getDeviceBean().getDevTid());

        View icon = a.findViewById(R.id.img_user_icon);  // devTid on the sixth quick tap, not before
        for (int i = 0; i < 5; i++) icon.performClick();
        // Five quick taps show no devTid toast; the sixth tap shows it.
        assertNotEquals("DEV0001", ShadowToast.getTextOfLatestToast());
        icon.performClick();
        assertEquals("DEV0001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownerDeletesDevicesAndSubDevicesThroughTheirGateway() {
        login();
        DeviceDetailActivity sub = detail("SUB0001");
        // A sub-device has no update row, and deleting SUB0001 leaves its sibling SUB0002 in
        // place.
        assertEquals(View.GONE, sub.findViewById(R.id.layout_update).getVisibility());
        delete(sub);
        assertNull(cloud.device("SUB0001"));
        assertNotNull(cloud.device("SUB0002"));
        delete(detail("DEV0001"));
        // Deleting the top-level device passes whether the cloud removes it or only clears its
        // owner.
        assertTrue(cloud.device("DEV0001") == null || cloud.device("DEV0001").ownerUid == null);
    }

    @Test
    public void granteeOnlyCancelsItsGrant() {
        grantDev0001ToU2();
        DeviceDetailActivity a = detail("DEV0001");
        // A grantee gets no auth row, and deleting as a grantee only ends u2's access, so the
        // owner is still u1.
        assertEquals(View.GONE, a.findViewById(R.id.layout_auth).getVisibility());
        AuthInfoActivity info = launch(AuthInfoActivity.class);  // names, not uids
        ListView lv = info.findViewById(R.id.lv_auth);
        waitFor(() -> lv.getCount() == 1);
        assertEquals("Owner: Tester", text(info, R.id.tv_auth_owner));
        assertEquals("Granted by Tester", text(lv.getAdapter().getView(0, null, lv), R.id.tv_grantor));
        delete(a);
        assertFalse(cloud.canAccess("u2", cloud.device("DEV0001")));
        assertEquals("u1", cloud.device("DEV0001").ownerUid);
    }

    /** u1 shares DEV0001 with u2 (code, request, accept); u2 signs in. */
    private void grantDev0001ToU2() {
        HekrUserAction h = HekrUserAction.getInstance(app);
        // v[0] receives the share token; v[1] becomes "" once registered and "ok" once accepted,
        // so each waitFor waits for its own step.
        String[] v = new String[2];
        login();
        h.oAuthCreateCode("DEV0001", cloud.device("DEV0001").ctrlKey, new HekrUser.CreateOAuthQRCodeListener() {
            public void createSuccess(String token) { v[0] = token; }
            // A failure sets no value, so the following waitFor never sees its condition met.
            public void createFail(int errorCode) { }
        });
        waitFor(() -> v[0] != null);
        as("user2@example.com");
        h.registerAuth(v[0], new HekrUser.RegisterOAuthQRCodeListener() {
            public void registerSuccess() { v[1] = ""; }
            public void registerFail(int errorCode) { }
        });
        waitFor(() -> v[1] != null);
        login();
        h.getAuthRequests(new HekrUser.GetOAuthListener() {
            public void getOAuthListSuccess(List<OAuthBean> list) {
                // Accepts the first request in u1's list, which here is the one u2 just
                // registered.
                h.answerAuthRequest(list.get(0).getRequestId(), true, new HekrUser.AnswerAuthListener() {
                    public void answerSuccess() { v[1] = "ok"; }
                    public void answerFail(int errorCode) { }
                });
            }
            public void getOAuthListFail(int errorCode) { }
        });
        waitFor(() -> "ok".equals(v[1]));
        as("user2@example.com");
    }

    private void as(String name) {
        boolean[] in = {false};
        // Every account passed in signs in with the same password, "123456".
        HekrUserAction.getInstance(app).login(name, "123456", new HekrUser.LoginListener() {
            public void loginSuccess(String token) { in[0] = true; }
            public void loginFail(int errorCode) { }
        });
        waitFor(() -> in[0]);
    }
}
