package me.welvelor.keyblu.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.litesuits.common.assist.Toastor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.OAuthBean;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.event.PushEvent;
import me.welvelor.keyblu.util.HekrCommandUtil;

/**
 * Asks the user, one dialog at a time, to accept or refuse the pending requests of other users to
 * control the user's devices (reverse authorisation), and sends each answer to the cloud. The
 * newest PushDialog also listens for PushEvent, which PushReceiver posts for a new request, so a
 * request pushed while the screen is open is asked at once and its notification removed.
 */
public class PushDialog {

    private static final String TAG = "PushDialog";
    /**
     * The instance listening for pushes. A newer one replaces it and closes its dialog, and then
     * asks again about every request still pending.
     */
    private static PushDialog current;

    private final WeakReference<Activity> activityRef;
    private HekrUserAction hekrUserAction;
    private final List<OAuthBean> requests = new ArrayList<>();
    private OAuthBean asking;
    private AlertDialog dialog;

    public PushDialog(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Fetches the pending requests and asks about those not yet on screen.
     *
     * @param notifyId the id of the notification that announced a request, removed here; -1 for
     *                 none
     */
    public void messageHandler(HekrUserAction hekrUserAction, int notifyId) {
        this.hekrUserAction = hekrUserAction;
        if (current != this) {
            if (current != null) {
                current.release();
            }
            current = this;
            EventBus.getDefault().register(this);
        }
        Activity activity = activityRef.get();
        if (notifyId != -1 && activity != null) {
            ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
        }
        hekrUserAction.getAuthRequests(new HekrUser.GetOAuthListener() {
            @Override
            public void getOAuthListSuccess(List<OAuthBean> list) {
                requests.clear();
                for (OAuthBean bean : list) {
                    if (asking == null || !TextUtils.equals(asking.getRequestId(), bean.getRequestId())) {
                        requests.add(bean);
                    }
                }
                if (asking == null) {
                    showNext();
                }
            }

            @Override
            public void getOAuthListFail(int errorCode) {
                Log.e(TAG, "getAuthRequests fail: " + errorCode);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PushEvent event) {
        Activity activity = activityRef.get();
        // A screen that is gone leaves the request to its notification.
        if (event.isPush() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            messageHandler(hekrUserAction, event.getId());
        }
    }

    private void showNext() {
        Activity activity = activityRef.get();
        // A replaced instance asks nothing more; the newer one fetches the pending requests again.
        if (current != this || requests.isEmpty() || activity == null || activity.isFinishing()) {
            asking = null;
            return;
        }
        final OAuthBean bean = requests.remove(0);
        asking = bean;
        String user = TextUtils.isEmpty(bean.getGranteeName()) ? bean.getGrantee() : bean.getGranteeName();
        String device = TextUtils.isEmpty(bean.getDeviceName()) ? bean.getDevTid() : bean.getDeviceName();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.ui_push_auth_request, user, device))
                .setCancelable(false)
                .setPositiveButton(R.string.ui_push_auth_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(bean, true);
                    }
                })
                .setNegativeButton(R.string.ui_push_auth_refuse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(bean, false);
                    }
                })
                .show();
    }

    private void answer(OAuthBean bean, boolean accept) {
        hekrUserAction.answerAuthRequest(bean.getRequestId(), accept, new HekrUser.AnswerAuthListener() {
            @Override
            public void answerSuccess() {
                showNext();
            }

            @Override
            public void answerFail(int errorCode) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    new Toastor(activity).showSingletonToast(HekrCommandUtil.errorCode2Msg(errorCode));
                }
                showNext();
            }
        });
    }

    /**
     * Stops listening and closes the dialog on screen; the request it asked about stays pending
     * on the cloud for the next instance.
     */
    private void release() {
        EventBus.getDefault().unregister(this);
        Activity activity = activityRef.get();
        if (dialog != null && dialog.isShowing() && activity != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
