package me.welvelor.hekrsdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import me.welvelor.hekrsdk.action.HekrUserAction;
import me.welvelor.hekrsdk.bean.FindDeviceBean;
import me.welvelor.hekrsdk.bean.Global;
import me.welvelor.hekrsdk.event.ClearFilterEvent;
import me.welvelor.hekrsdk.listener.DataReceiverListener;

/**
 * Device messages: one JSON object per line over one TCP connection to the cloud's message port
 * (its first line signs in with the session token), or one JSON object per UDP packet straight to
 * a device found on the LAN. A command gets a "msgId"; the "...Resp" message carrying that msgId is
 * its reply. Every incoming message also goes to each registered filter that matches it.
 * Listeners are called on the main thread.
 */
public class MsgUtil {

    private static final String TAG = "MsgUtil";
    /** A command with no reply within this time gets onReceiveTimeout. */
    private static final long TIMEOUT = 10000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final MsgUtil INSTANCE = new MsgUtil();
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, DataReceiverListener> pending = new ConcurrentHashMap<>();
    private static final List<Filter> filters = new CopyOnWriteArrayList<>();
    /** Socket work runs here in call order, off the caller's thread. */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return thread(r, "MsgUtil-io");
        }
    });

    private static Socket socket;
    private static OutputStream out;
    private static String socketToken;
    private static DatagramSocket lanSocket;
    private static boolean discovering;
    /** LAN address of each device of Global.lanList, replaced together with it. */
    private static volatile Map<String, SocketAddress> lanAddr = new ConcurrentHashMap<>();
    /** Answers collected by the discovery round in progress. */
    private static volatile Map<String, SocketAddress> lanFound;

    private static class Filter {
        final Context ctx;
        final JSONObject filter;
        final DataReceiverListener listener;

        Filter(Context ctx, JSONObject filter, DataReceiverListener listener) {
            this.ctx = ctx;
            this.filter = filter;
            this.listener = listener;
        }
    }

    /**
     * Sends a command to devTid (params.devTid is filled in when missing): over UDP when udp is
     * true and the device is on the LAN, else through the cloud connection.
     */
    public static void sendMsg(Context ctx, String devTid, JSONObject msg, final DataReceiverListener listener, boolean udp) {
        final int msgId = ids.incrementAndGet();
        try {
            JSONObject params = msg.optJSONObject("params");
            if (params == null) {
                msg.put("params", params = new JSONObject());
            }
            if (!params.has("devTid")) {
                params.put("devTid", devTid);
            }
            msg.put("msgId", msgId);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        if (listener != null) {
            pending.put(msgId, listener);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pending.remove(msgId) != null) {
                        listener.onReceiveTimeout();
                    }
                }
            }, TIMEOUT);
        }
        final SocketAddress lan = udp ? lanAddr.get(devTid) : null;
        final String token = HekrUserAction.getInstance(ctx).getJWT_TOKEN();
        final String line = msg.toString();
        Log.d(TAG, (lan != null ? "udp> " : "tcp> ") + line);
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lan != null) {
                        udp(line, lan);
                    } else {
                        write(token, line);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "send failed: " + e);
                }
            }
        });
    }

    /**
     * Every incoming message that ProtocolFilterUtil.dictMatch(filter, message) accepts goes to the
     * listener, until a ClearFilterEvent for ctx.
     */
    public static void receiveMsg(Context ctx, JSONObject filter, DataReceiverListener listener) {
        synchronized (MsgUtil.class) {
            if (!EventBus.getDefault().isRegistered(INSTANCE)) {
                EventBus.getDefault().register(INSTANCE);
            }
        }
        filters.add(new Filter(ctx, filter, listener));
        final String token = HekrUserAction.getInstance(ctx).getJWT_TOKEN();
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    connection(token);
                } catch (IOException e) {
                    Log.e(TAG, "connect failed: " + e);
                }
            }
        });
    }

    @Subscribe
    public void onEvent(ClearFilterEvent event) {
        if (event.isClear()) {
            for (Filter f : filters) {
                if (f.ctx == event.getActivity()) {
                    filters.remove(f);
                }
            }
        }
    }

    static void removeReceiver(DataReceiverListener listener) {
        for (Filter f : filters) {
            if (f.listener == listener) {
                filters.remove(f);
            }
        }
    }

    /**
     * Starts LAN discovery once per process: while Global.isUDPOpen, asks the LAN every two
     * seconds which devices are there and replaces Global.lanList with those that answer; with
     * the switch off the list is emptied.
     */
    public static synchronized void startLanDiscovery() {
        if (discovering) {
            return;
        }
        discovering = true;
        thread(new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    try {
                        if (Global.isUDPOpen) {
                            lanFound = new ConcurrentHashMap<>();
                            udp("{\"action\":\"lanDiscover\"}", new InetSocketAddress(ConstantsUtil.getHost(), ConstantsUtil.getUdpPort()));
                            Thread.sleep(1000);
                            Map<String, SocketAddress> found = lanFound;
                            List<FindDeviceBean> list = new ArrayList<>();
                            for (String devTid : found.keySet()) {
                                list.add(new FindDeviceBean(devTid));
                            }
                            lanAddr = found;
                            Global.lanList = list;
                        } else if (!Global.lanList.isEmpty()) {
                            lanAddr = new ConcurrentHashMap<>();
                            Global.lanList = new ArrayList<>();
                        }
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "LAN discovery: " + e);
                    }
                }
            }
        }, "MsgUtil-lan").start();
    }

    /**
     * Sends one UDP packet from the io thread, after the work queued before it.
     */
    static void sendUdp(final String line, final SocketAddress to) {
        io.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    udp(line, to);
                } catch (IOException e) {
                    Log.e(TAG, "send failed: " + e);
                }
            }
        });
    }

    private static void udp(String line, SocketAddress to) throws IOException {
        byte[] data = line.getBytes(UTF8);
        lanSocket().send(new DatagramPacket(data, data.length, to));
    }

    private static synchronized void write(String token, String line) throws IOException {
        try {
            OutputStream o = connection(token);
            o.write((line + "\n").getBytes(UTF8));
            o.flush();
        } catch (IOException e) {
            out = null;
            throw e;
        }
    }

    /**
     * The open cloud connection for this token; a new one (signed in first) when there is none or
     * the session changed.
     */
    private static synchronized OutputStream connection(String token) throws IOException {
        if (out != null && TextUtils.equals(token, socketToken)) {
            return out;
        }
        if (socket != null) {
            socket.close();
        }
        final Socket s = new Socket(ConstantsUtil.getHost(), ConstantsUtil.getMsgPort());
        socket = s;
        socketToken = token;
        out = s.getOutputStream();
        thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
                    for (String line; (line = in.readLine()) != null; ) {
                        dispatch(line, null);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "connection closed: " + e);
                }
                synchronized (MsgUtil.class) {
                    if (socket == s) {
                        socket = null;
                        out = null;
                    }
                }
            }
        }, "MsgUtil-tcp").start();
        try {
            JSONObject login = new JSONObject().put("msgId", ids.incrementAndGet()).put("action", "appLogin")
                    .put("params", new JSONObject().put("token", token));
            out.write((login + "\n").getBytes(UTF8));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        return out;
    }

    private static synchronized DatagramSocket lanSocket() throws IOException {
        if (lanSocket == null) {
            final DatagramSocket s = lanSocket = new DatagramSocket();
            thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buf = new byte[65535];
                    for (;;) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(p);
                        } catch (IOException e) {
                            return;
                        }
                        dispatch(new String(p.getData(), 0, p.getLength(), UTF8), p.getSocketAddress());
                    }
                }
            }, "MsgUtil-udp").start();
        }
        return lanSocket;
    }

    /**
     * Routes one incoming message: a LAN discovery answer to the round in progress, a reply to its
     * command's listener, and the message to every matching filter.
     */
    private static void dispatch(final String line, SocketAddress from) {
        final JSONObject msg;
        try {
            msg = new JSONObject(line);
        } catch (JSONException e) {
            Log.e(TAG, "bad message: " + line);
            return;
        }
        String action = msg.optString("action");
        if ("lanDiscoverResp".equals(action)) {
            Map<String, SocketAddress> found = lanFound;
            JSONObject params = msg.optJSONObject("params");
            if (found != null && from != null && params != null) {
                found.put(params.optString("devTid"), from);
            }
            return;
        }
        Log.d(TAG, "< " + line);
        Handler main = new Handler(Looper.getMainLooper());
        final DataReceiverListener reply = action.endsWith("Resp") ? pending.remove(msg.optInt("msgId", -1)) : null;
        if (reply != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    reply.onReceiveSuccess(line);
                }
            });
        }
        for (final Filter f : filters) {
            if (ProtocolFilterUtil.dictMatch(f.filter, msg)) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        f.listener.onReceiveSuccess(line);
                    }
                });
            }
        }
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
