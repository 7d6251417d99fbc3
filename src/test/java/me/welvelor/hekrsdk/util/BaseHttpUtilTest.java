/*
 * Checks that two cloud calls made at once each reach their own listener when the later one
 * answers first. An interceptor put first on the shared HTTP client holds the devices request on
 * its worker thread until the folder listener has run, so the folder answer must arrive first. The
 * answers list records the order of arrival, and the interceptor is removed in finally so that
 * later tests on the same client are not held.
 */
package me.welvelor.hekrsdk.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.bean.FolderListBean;
import me.welvelor.keyblu.CloudTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BaseHttpUtilTest extends CloudTest {

    /** Two calls at once, as the home screen makes them: one that another overtakes still gets its answer. */
    @Test
    public void aCallOvertakenByAnotherStillAnswers() throws InterruptedException {
        login();
        // held opens once the devices request reaches the client; overtaken opens when the folder
        // call answers, whether it succeeds or fails.
        final CountDownLatch held = new CountDownLatch(1), overtaken = new CountDownLatch(1);
        HttpRequestInterceptor holdDevices = (request, context) -> {
            if (request.getRequestLine().getUri().contains("/devices")) {
                held.countDown();
                try {
                    // The 5 s limit lets the devices request go on even if the folder call never
                    // answers.
                    overtaken.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        };
        DefaultHttpClient http = (DefaultHttpClient) BaseHttpUtil.getClient().getHttpClient();
        http.addRequestInterceptor(holdDevices, 0);
        final List<String> answers = new ArrayList<>();
        try {
            HekrUserAction.getInstance(app).getDevices(0, 20, new HekrUser.GetDevicesListener() {
                public void getDevicesSuccess(List<DeviceBean> devices) {
                    answers.add(devices.size() + " devices");
                }

                public void getDevicesFail(int errorCode) {
                    answers.add("devices failed " + errorCode);
                }
            });
            // Starting the folder call only after the devices request is held makes sure the
            // folder call really overtakes it.
            assertTrue(held.await(5, TimeUnit.SECONDS));
            HekrUserAction.getInstance(app).getFolder(0, new HekrUser.GetFolderListsListener() {
                public void getSuccess(List<FolderListBean> folders) {
                    answers.add(folders.size() + " folders");
                    overtaken.countDown();
                }

                public void getFail(int errorCode) {
                    answers.add("folders failed " + errorCode);
                    overtaken.countDown();
                }
            });
            waitFor(() -> answers.size() == 2);
        } finally {
            http.removeRequestInterceptorByClass(holdDevices.getClass());
        }
        assertEquals("[0 folders, 2 devices]", answers.toString());
    }
}
