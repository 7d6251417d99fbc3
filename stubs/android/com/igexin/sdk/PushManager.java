// Stand-in for the Getui (igexin) push SDK PushManager (no push service here). It keeps the on/off switch, alias and tags in the
// SharedPreferences file "igexin_push_stub". initialize hands the app's push receiver this install's client id the way the service
// does: a broadcast "com.igexin.sdk.action.<PUSH_APPID meta-data>" to the app's package with extras action=10002 and clientid.
// deliverPayload is the service side: it broadcasts a message (action=10001, taskid, messageid, payload) to that receiver.
// Once initialized it fetches this install's messages every second from the push server named by the PUSH_SERVER meta-data
// (GET <server>/push/poll?clientId=..., a JSON array) while push is on, and delivers each one on the main thread.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;

public class PushManager {
    private static final String PREFS = "igexin_push_stub";
    private static PushManager instance;

    private volatile Context appContext;
    private Thread poller;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The client id is made once per install and kept. */
    public void initialize(Context context) {
        appContext = context.getApplicationContext();
        Intent intent = receiverIntent(appContext);
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", getClientid(appContext));
        appContext.sendBroadcast(intent);
        startPolling();
    }

    private synchronized void startPolling() {
        final String server = metaData(appContext, "PUSH_SERVER");
        if (poller != null || server == null) {
            return;
        }
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                        poll(server, appContext);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        // the push server is not reachable now: ask again later
                    }
                }
            }
        }, "push-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private void poll(String server, Context context) throws Exception {
        if (!isPushTurnedOn(context)) {
            return;
        }
        final String clientId = getClientid(context);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/push/poll?clientId="
                + URLEncoder.encode(clientId, "UTF-8")).openConnection();
        JSONArray messages;
        try (InputStream in = connection.getInputStream()) {
            messages = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            connection.disconnect();
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < messages.length(); i++) {
            final byte[] payload = messages.get(i).toString().getBytes("UTF-8");
            main.post(new Runnable() {
                @Override
                public void run() {
                    deliverPayload(clientId, "poll", UUID.randomUUID().toString(), payload);
                }
            });
        }
    }

    public String getClientid(Context context) {
        String cid = prefs(context).getString("clientid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("clientid", cid).apply();
        }
        return cid;
    }

    private static String metaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Intent receiverIntent(Context context) {
        return new Intent("com.igexin.sdk.action." + metaData(context, "PUSH_APPID")).setPackage(context.getPackageName());
    }

    /** Pushes a message to this install when it is initialized, turned on and clientId is its client id; true when sent. */
    public boolean deliverPayload(String clientId, String taskId, String messageId, byte[] payload) {
        Context context = appContext;
        if (context == null || !isPushTurnedOn(context) || !TextUtils.equals(clientId, getClientid(context))) {
            return false;
        }
        Intent intent = receiverIntent(context);
        intent.putExtra("action", 10001);
        intent.putExtra("taskid", taskId);
        intent.putExtra("messageid", messageId);
        intent.putExtra("payload", payload);
        context.sendBroadcast(intent);
        return true;
    }

    public boolean isPushTurnedOn(Context context) {
        return prefs(context).getBoolean("on", true);
    }

    public void turnOnPush(Context context) {
        prefs(context).edit().putBoolean("on", true).apply();
    }

    public void turnOffPush(Context context) {
        prefs(context).edit().putBoolean("on", false).apply();
    }

    public boolean bindAlias(Context context, String alias) {
        if (TextUtils.isEmpty(alias)) {
            return false;
        }
        prefs(context).edit().putString("alias", alias).apply();
        return true;
    }

    /** Only the alias bound now can be unbound. */
    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (TextUtils.isEmpty(alias) || !alias.equals(getAlias(context))) {
            return false;
        }
        prefs(context).edit().remove("alias").apply();
        return true;
    }

    public String getAlias(Context context) {
        return prefs(context).getString("alias", null);
    }

    /** A receipt for a delivered message; it needs the ids the message came with. */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return !TextUtils.isEmpty(taskId) && !TextUtils.isEmpty(messageId);
    }

    /** The tags replace the earlier ones. 0 = done, 20001 = more than 200, 20004 = not initialized, 20006 = no tag. */
    public int setTag(Context context, Tag[] tags, String sn) {
        if (tags == null || tags.length == 0) {
            return 20006;
        }
        if (tags.length > 200) {
            return 20001;
        }
        if (appContext == null) {
            return 20004;
        }
        StringBuilder names = new StringBuilder();
        for (Tag tag : tags) {
            if (TextUtils.isEmpty(tag.getName())) {
                return 20006;
            }
            if (names.length() > 0) {
                names.append(',');
            }
            names.append(tag.getName());
        }
        prefs(context).edit().putString("tags", names.toString()).apply();
        return 0;
    }

    /** The tags set last, comma-separated, or null. */
    public String getTags(Context context) {
        return prefs(context).getString("tags", null);
    }
}
