/*
 * Turns broadcasts from the push SDK into notifications, events and registration calls. onReceive
 * rebuilds shared state on each broadcast: the user action, toast helper, notification manager, a
 * default notification builder and an empty DeviceBean. It then branches on the bundle's integer
 * action. Payload messages are parsed as JSON and routed by pushType to helpers that post
 * notifications with random ids and EventBus events. Client-id messages save the id and register a
 * tag and a user alias, and feedback messages are only logged. The helpers all reuse the mBuilder
 * field, so initNotify has to run before any of them.
 */
package me.welvelor.keyblu.broadcast;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.litesuits.common.assist.Base64;
import com.litesuits.common.assist.Toastor;

import java.io.UnsupportedEncodingException;
import java.util.List;

import me.welvelor.hekrsdk.action.HekrUser;
import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.DeviceBean;
import me.welvelor.hekrsdk.util.SpCache;
import me.welvelor.hekrsdk.util.ViewWindow;
import me.welvelor.keyblu.R;
import me.welvelor.keyblu.activity.MainActivity;
import me.welvelor.keyblu.activity.ScrollingActivity;
import me.welvelor.keyblu.application.MyApplication;
import me.welvelor.keyblu.event.DeviceAlertEvent;
import me.welvelor.keyblu.event.PushEvent;
import me.welvelor.keyblu.event.RefreshEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {

    private static final String TAG = "PushReceiver";

    /**
     * Rebuilt by initNotify for each non-null intent; each helper sets text, title and content
     * intent on this one instance before building.
     */
    private NotificationCompat.Builder mBuilder;
    // 消息通知管理器
    private NotificationManager mNotificationManager;
    private HekrUserAction hekrUserAction;
    private Toastor toastor;

    /**
     * A fresh empty bean per broadcast; intoControlPage only sets its devTid before sending it
     * inside a DeviceAlertEvent.
     */
    private DeviceBean deviceBean;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Stays null when the intent is null, so the check below returns before any field that was
        // never set up is used.
        Bundle bundle = null;

        if (intent != null) {
            hekrUserAction = HekrUserAction.getInstance(context);
            toastor = new Toastor(context.getApplicationContext());

            bundle = intent.getExtras();

            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            initNotify(context);

            //初始化DeviceBean
            deviceBean = new DeviceBean();
        }

        if (bundle == null) {
            return;
        }

        // The action code picks the branch; codes not listed fall to default and do nothing.
        switch (bundle.getInt("action")) {
            case 10001:
                //接收处透传（payload）数据
                byte[] payload = bundle.getByteArray("payload");
                //个推三方回执接口调用
                String taskId = bundle.getString("taskid");
                String messageId = bundle.getString("messageid");
                // Feedback is sent for every payload broadcast, before and regardless of whether
                // the payload exists or parses.
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskId, messageId, 90001);
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
                Log.i(TAG, "result:" + result);
                if (payload != null) {
                    // Decodes the bytes with the platform default charset.
                    String data = new String(payload);
                    if (!TextUtils.isEmpty(data)) {
                        me.welvelor.hekrsdk.util.Log.i(TAG, "推送数据:" + data);
                        debugView("推送数据:" + data);
                    }
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            // Nothing is dispatched unless the JSON carries pushType and a login
                            // token is stored; otherwise the payload is only logged.
                            if (jsonObject.has("pushType") && !TextUtils.isEmpty(hekrUserAction.getJWT_TOKEN())) {
                                switch (jsonObject.getString("pushType")) {
                                    case "DEVICE_ALERT":
                                        // An alert needs a non-empty devTid, title and message,
                                        // and a missing one drops it silently; errno falls back to
                                        // 0 when absent.
                                        if (jsonObject.has("devTid")
                                                && !TextUtils.isEmpty(jsonObject.getString("devTid"))
                                                && jsonObject.has("message")
                                                && jsonObject.has("title")
                                                && !TextUtils.isEmpty(jsonObject.getString("title"))
                                                && !TextUtils.isEmpty(jsonObject.getString("message"))) {
                                            final String devTid = jsonObject.getString("devTid");
                                            final String message = jsonObject.getString("message");
                                            final String title = jsonObject.getString("title");
                                            int errno = 0;
                                            if (jsonObject.has("errno")) {
                                                errno = jsonObject.getInt("errno");
                                            }
                                            try {
                                                // The whole JSON is re-serialized, UTF-8 encoded and
                                                // Base64 encoded so it travels as one string in an
                                                // intent extra or event.
                                                String pushJsonMessage = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.DEFAULT);
                                                intoControlPage(title, context, devTid, message, errno, pushJsonMessage);
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        break;
                                    case "REVERSE_AUTHORIZATION":
                                        showAuthNotify(context);
                                        break;
                                    case "REVERSE_AUTHORIZATION_RESULT":
                                        // Only ACCEPT and REJECT act. ACCEPT shows result type 1
                                        // and posts RefreshEvent(1), REJECT shows type 2 with no
                                        // refresh, and any other result is ignored.
                                        if (jsonObject.has("devTid")
                                                && jsonObject.has("result")) {
                                            if (TextUtils.equals(jsonObject.getString("result"), "ACCEPT")) {
                                                showResultAuthNotify(context, jsonObject.getString("devTid"), 1);
                                                EventBus.getDefault().post(new RefreshEvent(1));
                                            }
                                            if (TextUtils.equals(jsonObject.getString("result"), "REJECT")) {
                                                showResultAuthNotify(context, jsonObject.getString("devTid"), 2);
                                            }
                                        }
                                        break;
                                    case "INFORMATION":
                                        // A missing or empty message falls back to the
                                        // push_information string.
                                        if (jsonObject.has("message") && !TextUtils.isEmpty(jsonObject.getString("message"))) {
                                            String message = jsonObject.getString("message");
                                            showInformationActivityNotify(message);
                                        } else {
                                            showInformationActivityNotify(context.getString(R.string.push_information));
                                        }
                                        break;
                                    case "DEVICE_FORCEBIND":
                                        // CategoryName must be a JSON object, because
                                        // getJSONObject throws JSONException otherwise and the
                                        // outer catch then ends handling with no notification. If
                                        // devTid is empty, or devTid, bindResultMsg or
                                        // CategoryName is missing, the notification still shows
                                        // with empty extras.
                                        if (jsonObject.has("devTid") && !TextUtils.isEmpty(jsonObject.getString("devTid")) && jsonObject.has("bindResultMsg") && jsonObject.has("CategoryName")) {
                                            String devTid = jsonObject.getString("devTid");
                                            String bindResultMsg = jsonObject.getString("bindResultMsg");
                                            String categoryName = jsonObject.getJSONObject("CategoryName").toString();
                                            showForceBind(context, devTid, bindResultMsg, categoryName);
                                        } else {
                                            showForceBind(context, "", "", "");
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (JSONException e) {
                            // Any malformed or wrongly typed field ends handling of this payload
                            // with only a stack trace.
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case 10002:
                //获取ClientID(CID)
                String cid = bundle.getString("clientid");
                Log.i(TAG, "cid:" + cid);
                // Initialised before putString; a null or empty client id is not stored, so any
                // earlier stored id stays.
                SpCache.init(context);
                if (!TextUtils.isEmpty(cid)) {
                    SpCache.putString("clientid", cid);
                }
                // Tag名为00000000000
                String sTag = "00000000000";
                // One Tag is built per name, so with a single name the array has length one.
                String[] tags = new String[]{sTag};
                Tag[] tagParam = new Tag[tags.length];
                for (int i = 0; i < tags.length; i++) {
                    Tag t = new Tag();
                    t.setName(tags[i]);
                    tagParam[i] = t;
                }
                // The returned code only feeds the log text below; no branch retries or reacts to
                // a failure.
                int tagCode = PushManager.getInstance().setTag(context, tagParam, "100861");
                String tagResult;
                switch (tagCode) {
                    case 0:
                        tagResult = "设置标签成功";
                        break;
                    case 20001:
                        tagResult = "设置标签失败, tag数量过大, 最大不能超过200个";
                        break;
                    case 20002:
                        tagResult = "设置标签失败, 频率过快, 两次间隔应大于1s";
                        break;
                    case 20003:
                        tagResult = "设置标签失败, 标签重复";
                        break;
                    case 20004:
                        tagResult = "设置标签失败, 服务未初始化成功";
                        break;
                    case 20005:
                        tagResult = "设置标签失败, 未知异常";
                        break;
                    case 20006:
                        tagResult = "设置标签失败, tag 为空";
                        break;
                    case 20008:
                        tagResult = "还未登陆成功";
                        break;
                    case 20009:
                        tagResult = "该应用已经在黑名单中,请联系售后支持!";
                        break;
                    case 20010:
                        tagResult = "已存 tag 超过限制";
                        break;
                    // Any code not listed maps to ERROR.
                    default:
                        tagResult = "ERROR";
                        break;
                }
                Log.d(TAG, "设置TAG结果" + ":" + tagResult);
                // The alias is the logged-in user id and binding is skipped when that id is empty;
                // only a successful bind is logged.
                boolean aliasBound = false;
                if (hekrUserAction != null) {
                    Log.i(TAG, "Alias:" + hekrUserAction.getUserId());
                    if (!TextUtils.isEmpty(hekrUserAction.getUserId())) {
                        aliasBound = PushManager.getInstance().bindAlias(context, hekrUserAction.getUserId());
                    }
                }
                if (aliasBound) {
                    me.welvelor.hekrsdk.util.Log.i(TAG, "bindAlias:" + true);
                }
                break;

            // This action is only logged: result and timestamp.
            case 10006:
                String feedbackResult = bundle.getString("result");
                long timestamp = bundle.getLong("timestamp");
                Log.d(TAG, "result = " + feedbackResult);
                Log.d(TAG, "timestamp = " + timestamp);
                break;

            default:
                break;
        }
    }


    /**
     * 初始化通知
     */
    private void initNotify(Context context) {
        // The default content intent wraps an empty Intent under request code 1, and the helpers
        // replace it before notifying. Maximum priority and the sound and vibration defaults apply
        // to every notification built from this builder.
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentIntent(getDefaultIntent(context, Notification.FLAG_AUTO_CANCEL))
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.tips)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.appicon))
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    }

    /**
     * 显示授权通知
     */
    private void showAuthNotify(Context context) {
        // 创建通知
        mBuilder.setAutoCancel(true)
                .setContentText(context.getResources().getString(R.string.receiver_push_auth_have_a_message_tip));
        // Tapping opens MainActivity; with request code 0 and FLAG_UPDATE_CURRENT, a later pending
        // intent for the same target and code updates this one.
        Intent resultIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 为Builder指定Intent
        mBuilder.setContentIntent(pendingIntent);
        // The same id goes into the PushEvent, which is posted as a plain event, so only
        // subscribers registered at that moment receive it.
        int notifyId = randomNotifyId();
        // 发送创建通知的请求
        mNotificationManager.notify(notifyId, mBuilder.build());
        //发送EventBus通知
        EventBus.getDefault().post(new PushEvent(true, notifyId));
    }

    /**
     * 进入详细界面
     */
    private void intoControlPage(String title, final Context context, final String pushDevTid, final String message, final int errno, final String pushJsonMessage) {
        // The id is picked first so the event or the later notification carries this same value.
        final int notifyId = randomNotifyId();
        // 创建通知
        mBuilder.setAutoCancel(true).
                setContentTitle(title).
                setContentText(message);
        Intent resultIntent = null;
        // When the top activity is one of the two device pages, the alert goes to it as a
        // DeviceAlertEvent (type 2 for WebViewActivity, 1 for ScrollingActivity) and no system
        // notification is posted. Any other activity, or no readable name, leads to a notification
        // that opens ScrollingActivity.
        String nowActivityName = getCurrentActivityName();
        if (!TextUtils.isEmpty(nowActivityName)) {
            switch (nowActivityName) {
                case "me.welvelor.keyblu.activity.WebViewActivity":
                    deviceBean.setDevTid(pushDevTid);
                    EventBus.getDefault().post(new DeviceAlertEvent(2, notifyId, deviceBean, title, message, true, errno, pushJsonMessage));
                    break;
                case "me.welvelor.keyblu.activity.ScrollingActivity":
                    deviceBean.setDevTid(pushDevTid);
                    EventBus.getDefault().post(new DeviceAlertEvent(1, notifyId, deviceBean, title, message, true, errno, pushJsonMessage));
                    break;
                default:
                    resultIntent = new Intent(context, ScrollingActivity.class);
                    break;
            }
        } else {
            resultIntent = new Intent(context, ScrollingActivity.class);
        }
        if (resultIntent != null) {
            final Intent finalResultIntent = resultIntent;
            // The notification waits for the device lookup: it is shown only when the first
            // returned device is non-null, and an empty list or a failure shows nothing. The
            // callback reads mBuilder when it runs, so it uses whatever the builder holds at that
            // moment.
            hekrUserAction.getDevices(pushDevTid, new HekrUser.GetDevicesListener() {
                @Override
                public void getDevicesSuccess(List<DeviceBean> devicesLists) {
                    if (devicesLists != null
                            && !devicesLists.isEmpty()
                            && devicesLists.get(0) != null) {
                        // A random request code, as in showForceBind, so each alert's pending
                        // intent keeps its own extras.
                        int requestCode = randomRequestId();
                        PendingIntent pendingIntent = PendingIntent.getActivity(
                                context, requestCode, showDetailPageGetIntent(finalResultIntent, message, errno, devicesLists, notifyId, pushJsonMessage), PendingIntent.FLAG_UPDATE_CURRENT);
                        // 为Builder指定Intent
                        mBuilder.setContentIntent(pendingIntent);
                        // 发送创建通知的请求
                        mNotificationManager.notify(notifyId, mBuilder.build());
                        // Posted sticky, so a subscriber that registers later still receives the
                        // last PushEvent.
                        EventBus.getDefault().postSticky(new PushEvent(true, notifyId));
                    }
                }

                @Override
                public void getDevicesFail(int errorCode) {

                }
            });
        }
    }

    /**
     * 显示强制绑定通知
     */
    private void showForceBind(Context context, String forceInformation, String bindResultMsg, String categoryName) {
        // 创建通知
        mBuilder.setAutoCancel(true)
                .setContentText(context.getString(R.string.force_device_notify_message));
        // A fresh request code keeps FLAG_UPDATE_CURRENT from giving an older pending one the
        // newest extras.
        Intent resultIntent = new Intent(context, ScrollingActivity.class);
        // The devTid from the push arrives here as forceInformation and is passed on under that
        // extra name.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, randomRequestId(), showForceBindGetIntent(resultIntent, forceInformation, bindResultMsg, categoryName),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 为Builder指定Intent
        mBuilder.setContentIntent(pendingIntent);
        int notifyId = randomNotifyId();
        // 发送创建通知的请求
        mNotificationManager.notify(notifyId, mBuilder.build());
        // Both events are sticky. RefreshEvent(1) is the same type the ACCEPT result posts, but
        // here late subscribers receive it too.
        EventBus.getDefault().postSticky(new PushEvent(true, notifyId));
        EventBus.getDefault().postSticky(new RefreshEvent(1));
    }

    /**
     * 显示通知信息
     */
    private void showInformationActivityNotify(String message) {

        //创建通知
        mBuilder.setAutoCancel(true).setContentText(message);

        // The range is 1 to 2147483640: Math.random() in [0,1) is scaled and truncated to 0 to
        // 2147483639, plus one. Unlike the other helpers, this one keeps the builder's default
        // content intent and posts no event.
        int notifyId = (int) (Math.random() * 2147483640) + 1;

        // 发送创建通知的请求
        mNotificationManager.notify(notifyId, mBuilder.build());
    }

    /**
     * 显示授权结果通知
     */
    private void showResultAuthNotify(Context context, String devTid, int type) {
        // The toast text is built alongside the notification text. For types 1 and 2 it is the
        // tip, then the user tip with the cached last name when one exists, then the device tip
        // and devTid. Type 3 shows devTid alone.
        StringBuilder toastText = new StringBuilder();
        mBuilder.setAutoCancel(true);
        // With no HekrUserAction or an unknown type, the toast is empty and the notification has
        // only the builder defaults as content.
        if (hekrUserAction != null) {
            switch (type) {
                case 1:
                    mBuilder.setContentText(context.getResources().getString(R.string.receiver_push_auth_tip));
                    toastText.append(context.getResources().getString(R.string.receiver_push_auth_tip));
                    if (!TextUtils.isEmpty(hekrUserAction.getUserCache().getLastName())) {
                        toastText.append(context.getResources().getString(R.string.push_auth_user_tip)).append(hekrUserAction.getUserCache().getLastName()).append(context.getResources().getString(R.string.push_auth_device_tip)).append(devTid);
                    } else {
                        toastText.append(context.getResources().getString(R.string.push_auth_device_tip)).append(devTid);
                    }
                    break;
                case 2:
                    mBuilder.setContentText(context.getResources().getString(R.string.receiver_push_auth_disagree_tip));
                    toastText.append(context.getResources().getString(R.string.receiver_push_auth_disagree_tip));
                    if (!TextUtils.isEmpty(hekrUserAction.getUserCache().getLastName())) {
                        toastText.append(context.getResources().getString(R.string.push_auth_user_tip)).append(hekrUserAction.getUserCache().getLastName()).append(context.getResources().getString(R.string.push_auth_device_tip)).append(devTid);
                    } else {
                        toastText.append(context.getResources().getString(R.string.push_auth_device_tip)).append(devTid);
                    }
                    break;
                case 3:
                    mBuilder.setContentText(devTid);
                    toastText.append(devTid);
                    break;
                default:
                    break;
            }
        }
        // 发送创建通知的请求
        toastor.showSingleLongToast(String.valueOf(toastText));
        mNotificationManager.notify(randomNotifyId(), mBuilder.build());
    }

    /**
     * 推送进入详细界面参数封装
     */
    private Intent showDetailPageGetIntent(Intent i, String message, int errno, List<DeviceBean> devicesLists, int notifyId, String pushJsonMessage) {
        // Mutates and returns the given intent. Only the first device is attached, so the list's
        // first element must exist, as the caller checks.
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceBean", devicesLists.get(0));
        i.putExtras(bundle);
        i.putExtra("message", message);
        i.putExtra("pushFlag", true);
        i.putExtra("notifyId", notifyId);
        i.putExtra("errno", errno);
        i.putExtra("pushJsonMessage", pushJsonMessage);
        return i;
    }

    /**
     * 强制绑定通知进入详情界面显示参数封装
     */
    private Intent showForceBindGetIntent(Intent i, String forceInformation, String bindResultMsg, String categoryName) {
        // Adds extras to the given intent in place and returns it; the strings may be empty when
        // the push lacked fields.
        i.putExtra("forceFlag", true);
        i.putExtra("forceInformation", forceInformation);
        i.putExtra("bindResultMsg", bindResultMsg);
        i.putExtra("categoryName", categoryName);
        return i;
    }

    private PendingIntent getDefaultIntent(Context context, int flags) {
        // Uses request code 1 and an empty Intent; the flags argument goes straight through as
        // PendingIntent flags.
        return PendingIntent.getActivity(context, 1, new Intent(), flags);
    }

    /**
     * 获取当前Activity
     */
    private String getCurrentActivityName() {
        // Reads the static MyApplication.context, so MyApplication.onCreate must have run first.
        ActivityManager activityManager = (ActivityManager) MyApplication.context.
                getSystemService(Context.ACTIVITY_SERVICE);
        String runningActivity;
        // From Android M it reads the top activity of the app's first task, and any missing link
        // in that chain yields an empty string. Earlier versions ask for one running task and
        // return its top activity's class name, or an empty string when the list is null or empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "size:" + activityManager.getAppTasks().size());
            runningActivity = activityManager.getAppTasks() != null
                    && !activityManager.getAppTasks().isEmpty()
                    && activityManager.getAppTasks().get(0) != null
                    && activityManager.getAppTasks().get(0).getTaskInfo() != null
                    && activityManager.getAppTasks().get(0).getTaskInfo().topActivity != null
                    && !TextUtils.isEmpty(activityManager.getAppTasks().get(0).getTaskInfo().topActivity.getClassName())
                    ? activityManager.getAppTasks().get(0).getTaskInfo().topActivity.getClassName()
                    : "";
        } else {

            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);

            runningActivity = runningTaskInfos != null
                    ? runningTaskInfos.size() > 0
                    ? runningTaskInfos.get(0).topActivity.getClassName()
                    : ""
                    : "";
        }
        return runningActivity;
    }

    /**
     * 判断应用进程是否存活
     */
    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService
                        (Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos
                = activityManager.getRunningAppProcesses();
        // Returns true only for a process whose name equals packageName exactly, so a process
        // named with a suffix after the package does not count.
        for (int i = 0; i < processInfos.size(); i++) {
            if (processInfos.get(i).processName.equals(packageName)) {
                Log.i("NotificationLaunch",
                        String.format("the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        Log.i("NotificationLaunch",
                String.format("the %s is not running, isAppAlive return false", packageName));
        return false;
    }

    /**
     * 清除当前id的通知标记
     */
    public static void clearNotify(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    /**
     * 清除所有通知标记
     */
    public static void clearAllNotify(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Shows the text in a ViewWindow tinted with colorAccent; it is called only for non-empty
     * payload text.
     */
    private void debugView(String str) {
        //调试信息
        ViewWindow.showView(str, R.color.colorAccent);
    }

    /**
     * 获取随机通知id
     */
    private int randomNotifyId() {
        // Math.random() times 2147483646 truncates to 0..2147483645, so the id is 1..2147483646
        // and never 0; for example, 0.5 gives 1073741823 + 1 = 1073741824.
        return (int) (Math.random() * (Integer.MAX_VALUE - 1)) + 1;
    }

    /**
     * 获取随机请求id
     */
    private int randomRequestId() {
        // Sums two truncated parts, 0..7999 and 0..599999, giving 0..607998; for example, draws of
        // 0.25 and 0.5 give 2000 + 300000 = 302000.
        return (int) (Math.random() * 800 * 10) + (int) (Math.random() * 6 * 100 * 1000);
    }

}
