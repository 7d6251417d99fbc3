// Stands in for the cloud's device-message service and for the devices themselves: the TCP message port
// that the app's MsgUtil signs in to (newline-separated JSON), and the UDP port where the simulated devices
// answer LAN discovery, LAN commands and SmartConfig's Wi-Fi packets. Every message is one JSON object
// {"msgId", "action", "params"}; an answer carries the same msgId and the action with "Resp" appended.
package stubcloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DeviceHub {

    /** Pause between two upgrade progress reports, and before a device joins after SmartConfig. */
    static final long STEP_MS = 300, JOIN_MS = 1000;

    private static DeviceHub running;

    private final CloudServer cloud;
    private final ServerSocket server = new ServerSocket();
    private final DatagramSocket udp;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "hub-timer"));

    /** One signed-in app connection. */
    private static class Conn {
        final Socket socket;
        volatile String uid;

        Conn(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(JSONObject msg) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized DeviceHub start(CloudServer cloud) throws IOException {
        if (running == null) {
            running = new DeviceHub(cloud);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.timer.shutdownNow();
            running.udp.close();
            try {
                running.server.close();
            } catch (IOException ignored) {
            }
            for (Conn c : running.conns) {
                c.close();
            }
            running = null;
        }
    }

    private DeviceHub(CloudServer cloud) throws IOException {
        this.cloud = cloud;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(cloud.host(), cloud.msgPort()));
        udp = new DatagramSocket(new InetSocketAddress(cloud.host(), cloud.udpPort()));
        daemon(this::acceptLoop, "hub-tcp").start();
        daemon(this::udpLoop, "hub-udp").start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Conn c = new Conn(server.accept());
                conns.add(c);
                daemon(() -> serve(c), "hub-conn").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The first line must be appLogin with a valid token; every later line is a command. */
    private void serve(Conn c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject msg = new JSONObject(line);
                if (c.uid == null) {
                    JSONObject params = msg.optJSONObject("params");
                    String uid = "appLogin".equals(msg.optString("action")) && params != null ? cloud.uidForToken(params.optString("token")) : null;
                    c.send(new JSONObject().put("msgId", msg.opt("msgId")).put("action", "appLoginResp")
                            .put("code", uid == null ? 401 : 200).put("desc", uid == null ? "token invalid" : "success"));
                    if (uid == null) {
                        break;
                    }
                    c.uid = uid;
                } else {
                    c.send(command(msg, c.uid));
                }
            }
        } catch (IOException | JSONException e) {
            System.out.println("[hub] connection dropped: " + e);
        }
        conns.remove(c);
        c.close();
    }

    private void udpLoop() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
                JSONObject msg = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                SocketAddress from = p.getSocketAddress();
                switch (msg.optString("action")) {
                    case "lanDiscover":
                        for (Device d : cloud.devices()) {
                            if (d.online && !d.waitingWifi && !d.isSub()) {
                                udpSend(new JSONObject().put("action", "lanDiscoverResp").put("params",
                                        new JSONObject().put("devTid", d.devTid).put("productPublicKey", d.productPublicKey)), from);
                            }
                        }
                        break;
                    case "smartConfig":
                        smartConfig(msg.optJSONObject("params"));
                        break;
                    default:
                        udpSend(command(msg, null), from);
                }
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            } catch (JSONException e) {
                System.out.println("[hub] bad UDP packet: " + e);
            }
        }
    }

    private void udpSend(JSONObject msg, SocketAddress to) throws IOException {
        byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(data, data.length, to));
    }

    /**
     * Every device waiting for Wi-Fi setup takes the network, joins, and asks the cloud to bind it to the
     * packet's user; the result goes to that user's connections as devBind.
     */
    private void smartConfig(JSONObject params) {
        final String uid = params == null ? null : cloud.uidForToken(params.optString("token"));
        if (uid == null) {
            return;
        }
        for (final Device d : cloud.waitingDevices()) {
            timer.schedule(() -> {
                if (!d.waitingWifi) {
                    return;
                }
                d.ssid = params.optString("ssid");
                String error = cloud.bindDevice(d.devTid, uid);
                System.out.println("[hub] " + d.devTid + " joined '" + d.ssid + "', bind: " + (error == null ? "ok" : error));
                try {
                    push(uid, new JSONObject().put("action", "devBind").put("params", new JSONObject()
                            .put("devTid", d.devTid).put("logo", d.logo).put("productPublicKey", d.productPublicKey)
                            .put("bindResultCode", error == null ? 0 : 1).put("bindResultMsg", error == null ? "" : error)));
                } catch (JSONException ignored) {
                }
            }, JOIN_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs one command on the device named by params.devTid and returns its reply. uid is the signed-in user
     * (TCP: owner or grantee); null for a LAN command, where the device's ctrlKey is the only check.
     */
    JSONObject command(JSONObject cmd, String uid) throws JSONException {
        String action = cmd.optString("action");
        JSONObject params = cmd.optJSONObject("params") != null ? cmd.optJSONObject("params") : new JSONObject();
        JSONObject reply = new JSONObject().put("msgId", cmd.opt("msgId")).put("action", action + "Resp").put("params", params);
        Device d = cloud.device(params.optString("devTid"));
        String key = params.optString("ctrlKey", null);
        int code = 200;
        if (d == null || !d.online) {
            code = 404;
        } else if (uid != null ? !cloud.canAccess(uid, d) || key != null && !keyOk(d, key) : !keyOk(d, key)) {
            code = 403;
        } else if ("appSend".equals(action)) {
            JSONObject data = params.optJSONObject("data");
            for (Iterator<String> keys = data != null ? data.keys() : new JSONObject().keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (!"cmdId".equals(k)) {
                    d.state.put(k, data.get(k));
                }
            }
            params.put("data", new JSONObject(d.state));
            report(d, new JSONObject(d.state));
        } else if ("devUpgrade".equals(action)) {
            upgradeStep(d, params, 0);
        } else if ("devDelete".equals(action)) {
            Device sub = cloud.device(params.optString("subDevTid"));
            if (sub == null || !d.devTid.equals(sub.parentDevTid)) {
                code = 404;
            } else {
                cloud.removeDevice(sub.devTid);
            }
        } else {
            code = 400;
        }
        System.out.println("[hub] " + (uid == null ? "LAN " : uid + " ") + action + " " + params.optString("devTid") + " -> " + code);
        return reply.put("code", code).put("desc", code == 200 ? "success" : code == 404 ? "device not found or offline"
                : code == 403 ? "no access to this device" : "bad command");
    }

    /** The device's own ctrlKey; a sub-device also takes its gateway's, which the app uses for it. */
    private boolean keyOk(Device d, String key) {
        Device gateway = d.isSub() ? cloud.device(d.parentDevTid) : null;
        return key != null && (key.equals(d.ctrlKey) || gateway != null && key.equals(gateway.ctrlKey));
    }

    /**
     * One step of a firmware upgrade: upgradeState 1 reports with rising upgradeProgress; at 100 the new version
     * is installed (cloud updated) and reported. A binUrl or md5 that is not the cloud's firmware for the device
     * stops at half way with upgradeState 4 (download failed) or 2 (check failed).
     */
    private void upgrade(Device d, JSONObject params, int progress) throws JSONException {
        CloudServer.Firmware f = cloud.latestFirmware(d.productPublicKey, params.optString("binType"));
        JSONObject data = new JSONObject().put("upgradeState", 1).put("upgradeProgress", progress);
        if (progress == 50 && (f == null || !f.binUrl.equals(params.optString("binUrl")))) {
            data.put("upgradeState", 4);
        } else if (progress == 50 && !f.md5.equals(params.optString("md5"))) {
            data.put("upgradeState", 2);
        } else if (progress == 100) {
            cloud.setFirmware(d.devTid, f.binType, f.binVersion);
            data.put("binType", f.binType).put("binVer", f.binVersion);
        } else {
            upgradeStep(d, params, progress + 10);
        }
        report(d, data);
    }

    private void upgradeStep(Device d, JSONObject params, int progress) {
        timer.schedule(() -> {
            try {
                upgrade(d, params, progress);
            } catch (JSONException ignored) {
            }
        }, STEP_MS, TimeUnit.MILLISECONDS);
    }

    /** A devSend report of the device, pushed to its owner's and grantees' connections. */
    private void report(Device d, JSONObject data) throws JSONException {
        JSONObject msg = new JSONObject().put("action", "devSend")
                .put("params", new JSONObject().put("devTid", d.devTid).put("ctrlKey", d.ctrlKey).put("data", data));
        for (String uid : cloud.usersOf(d)) {
            push(uid, msg);
        }
    }

    private void push(String uid, JSONObject msg) {
        for (Conn c : conns) {
            if (uid.equals(c.uid)) {
                c.send(msg);
            }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
