// Stands in for the app's cloud service (accounts, sessions, devices, sharing, folders, firmware, files, feedback,
// push and weather): one in-memory server started in-process by tests and by the launcher. Its HTTP routes are in
// CloudApi; the device side (TCP messages, UDP SmartConfig/LAN) is DeviceHub. Own design, made from the app's calls.
package stubcloud;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Keeps users, devices, tokens, codes, grants, share requests, folders, groups, firmware, files,
 * feedback, pushes and weather rows in in-memory maps and lists, and seeds sample data that
 * reset() clears and seeds again. A JDK HttpServer hands every path to one CloudApi handler.
 * start() keeps one instance per JVM: a static field covers this class loader, and a system
 * property holds an instance from another loader, whose stop() is called reflectively to free the
 * ports first. DeviceHub is reached only by reflection, so if it is absent only a message is
 * printed. A sub-device gets its owner and access from its gateway through main(). Binding a
 * device away from an owner drops its grants, requests and folder and group entries, and queues a
 * DEVICE_FORCEBIND push for the old owner.
 */
public class CloudServer {
    /** Third-party identity names by OAuth type 1..6. */
    static final String[] TYPES = {"QQ", "WECHAT", "SINA", "TWITTER", "FACEBOOK", "GOOGLE"};
    /** Product kinds: kind, productPublicKey, binType, shipped binVersion, latest binVersion, category zh/en, product zh/en. */
    static final String[][] KINDS = {
            {"lamp", "PPK-LAMP-01", "A", "1.0.0", "1.1.0", "照明", "Lighting", "炫彩氛围感应灯", "Ambient light"},
            {"purifier", "PPK-AIR-01", "A", "2.0.0", "2.0.0", "空气", "Air", "智能空气净化器", "Air purifier"},
            {"curtain", "PPK-CURT-01", "B", "1.0.0", "1.0.0", "窗帘", "Curtains", "智能开阖窗帘", "Smart curtain"},
            {"gateway", "PPK-GW-01", "A", "3.0.0", "3.1.0", "网关", "Gateway", "智能网关", "Smart gateway"},
            {"sensor", "PPK-SENS-01", "B", "1.0.0", "1.0.0", "传感器", "Sensor", "门窗传感器", "Door sensor"}};
    private static CloudServer running;

    /** Access token lifetime; tests may shorten it. */
    public volatile long accessTtlMs = 7L * 24 * 3600 * 1000;
    String host = "127.0.0.1";
    int httpPort = 18080, msgPort = 18081, udpPort = 18082;
    private HttpServer http;
    private ExecutorService pool;
    final SecureRandom rnd = new SecureRandom();
    int seq;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<String, String> links = new HashMap<>();
    final List<Grant> grants = new ArrayList<>();
    final Map<String, Grant> requests = new LinkedHashMap<>();
    final List<Folder> folders = new ArrayList<>(), groups = new ArrayList<>();
    final Map<String, Firmware> firmware = new LinkedHashMap<>();
    final Map<String, Object[]> files = new HashMap<>();
    final List<String> feedback = new ArrayList<>();
    final Map<String, List<JSONObject>> pushes = new HashMap<>();
    /** How many of a user's pushes /push/poll has handed out. */
    final Map<String, Integer> delivered = new HashMap<>();
    final JSONArray defaults = new JSONArray();
    /** Weather table: English name, Chinese name, lat, lng, text, code, temperature, humidity. */
    final List<String[]> weather = new ArrayList<>();

    static class Token {
        String kind, subject, extra;
        long expires;
    }

    static class Code {
        String code;
        int type, today;
        long time, day;
    }

    static class Grant {
        String requestId, devTid, grantor, grantee;
        long createTime;
    }

    /** A user's folder or group of devices. */
    static class Folder {
        String id, uid, name;
        final List<String> devTids = new ArrayList<>();
    }

    public static class Firmware {
        public String productPublicKey, binType, binVersion, binUrl, md5;
        public int size;
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts the server (and DeviceHub) on the "online" site of config.json, or returns the running one. */
    private static final String RUNNING_KEY = "stubcloud.running";

    public static synchronized CloudServer start() {
        if (running != null) return running;
        // A cloud left running by another class loader (another Robolectric sandbox) holds the ports.
        Object other = System.getProperties().get(RUNNING_KEY);
        if (other != null) {
            try {
                other.getClass().getMethod("stop").invoke(other);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        CloudServer s = new CloudServer();
        try {
            s.readConfig();
            s.seed();
            s.http = HttpServer.create(new InetSocketAddress(s.host, s.httpPort), 0);
            s.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cloud-http");
                t.setDaemon(true);
                return t;
            });
            s.http.setExecutor(s.pool);
            s.http.createContext("/", new CloudApi(s));
            s.http.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        running = s;
        System.getProperties().put(RUNNING_KEY, s);
        System.out.println("[cloud] listening on " + s.baseUrl());
        s.hub("start", s);
        return s;
    }

    public static synchronized CloudServer get() {
        return running;
    }

    public void stop() {
        synchronized (CloudServer.class) {
            if (running == this) running = null;
            System.getProperties().remove(RUNNING_KEY, this);
        }
        hub("stop");
        http.stop(0);
        pool.shutdownNow();
    }

    private void hub(String method, Object... args) {
        try {
            Class<?> c = Class.forName("stubcloud.DeviceHub");
            if (args.length == 0) c.getMethod(method).invoke(null);
            else c.getMethod(method, CloudServer.class).invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            System.out.println("[cloud] no DeviceHub." + method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    private void readConfig() throws IOException {
        File f = new File("src/main/res/raw/config.json");
        if (!f.exists()) return;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .getJSONObject("Site").getJSONObject("online");
            host = o.getString("host");
            httpPort = o.getInt("http");
            msgPort = o.getInt("msg");
            udpPort = o.getInt("udp");
        } catch (JSONException e) {
            throw new IOException("bad " + f, e);
        }
    }

    public String host() {
        return host;
    }

    public int httpPort() {
        return httpPort;
    }

    public int msgPort() {
        return msgPort;
    }

    public int udpPort() {
        return udpPort;
    }

    public String baseUrl() {
        return "http://" + host + ":" + httpPort;
    }

    /** Drops all data and seeds the sample data again. */
    public synchronized void reset() {
        users.clear();
        devices.clear();
        tokens.clear();
        codes.clear();
        captchas.clear();
        links.clear();
        grants.clear();
        requests.clear();
        folders.clear();
        groups.clear();
        firmware.clear();
        files.clear();
        feedback.clear();
        pushes.clear();
        delivered.clear();
        weather.clear();
        while (defaults.length() > 0) defaults.remove(0);
        seed();
    }

    private void seed() {
        User u1 = addUser("13800000000", "123456");
        u1.lastName = "Tester";
        addUser("user2@example.com", "123456").lastName = "Second";
        addDevice(u1.uid, "DEV0001", "Lamp", Device.INDEPENDENT, null);
        addDevice(u1.uid, "GW0001", "Gateway", Device.GATEWAY, null);
        addDevice(u1.uid, "SUB0001", "Door sensor 1", Device.SUBDEVICE, "GW0001");
        addDevice(u1.uid, "SUB0002", "Door sensor 2", Device.SUBDEVICE, "GW0001");
        for (String tid : new String[]{"NEW0001", "NEW0002"}) {
            Device d = addDevice(null, tid, "New lamp " + tid.substring(6), Device.INDEPENDENT, null);
            d.waitingWifi = true;
            d.online = false;
        }
        Folder g = new Folder();
        g.id = "G1";
        g.uid = u1.uid;
        g.name = "Living room";
        g.devTids.add("DEV0001");
        groups.add(g);
        for (String[] k : KINDS) {
            Firmware f = new Firmware();
            f.productPublicKey = k[1];
            f.binType = k[2];
            f.binVersion = k[4];
            f.binUrl = baseUrl() + "/files/fw-" + k[0] + "-" + k[4] + ".bin";
            f.md5 = hex(16);
            f.size = 65536;
            firmware.put(k[1] + "/" + k[2], f);
        }
        for (int i : new int[]{1, 0, 2}) {
            String[] k = KINDS[i];
            defaults.put(json("deviceName", k[7], "logo", staticUrl(k[0], "png"), "androidH5Page", staticUrl(k[0], "html"),
                    "iosH5Page", staticUrl(k[0], "html"), "desc", k[8] + " (sample)"));
        }
        weather.add(new String[]{"Beijing", "北京", "39.90", "116.40", "Sunny", "0", "25", "40"});
        weather.add(new String[]{"Shanghai", "上海", "31.23", "121.47", "Overcast", "9", "22", "65"});
        weather.add(new String[]{"Shenzhen", "深圳", "22.54", "114.06", "Light rain", "13", "28", "80"});
        weather.add(new String[]{"Hangzhou", "杭州", "30.27", "120.15", "Cloudy", "4", "21", "70"});
        weather.add(new String[]{"New York", "纽约", "40.71", "-74.01", "Clear", "1", "18", "55"});
        weather.add(new String[]{"London", "伦敦", "51.51", "-0.13", "Fog", "30", "12", "85"});
    }

    // ---------------------------------------------------------------- seeding and reading for tests

    /** Adds a verified account (phone or e-mail). */
    public synchronized User addUser(String phoneOrEmail, String pwd) {
        User u = new User("u" + (users.size() + 1));
        if (phoneOrEmail != null && phoneOrEmail.contains("@")) u.email = phoneOrEmail;
        else u.phone = phoneOrEmail;
        u.pwd = pwd;
        users.put(u.uid, u);
        return u;
    }

    /** A fresh access token for the user, as a login would give. */
    public synchronized String newAccessToken(String uid) {
        String body = json("uid", uid, "iat", System.currentTimeMillis(), "jti", hex(8)).toString();
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        // The token has the three dot-separated base64url parts of a JWT with an HS256 header, but
        // its third part is random hex and not an HMAC-SHA256 of the first two parts. A client
        // that checks the signature would reject it, so here it is valid only because putToken
        // records it in the tokens map.
        String t = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(body.getBytes(StandardCharsets.UTF_8)) + "." + hex(16);
        return putToken(t, "access", uid, null, accessTtlMs);
    }

    /** The last verification code sent to a phone or e-mail, or null. */
    public synchronized String lastCode(String phoneOrEmail) {
        Code c = codes.get(phoneOrEmail);
        return c == null ? null : c.code;
    }

    /** The text of the captcha last drawn for that rid, or null. */
    public synchronized String captcha(String rid) {
        return captchas.get(rid);
    }

    /** The last link "e-mailed" to that address (verify e-mail or reset password), or null. */
    public synchronized String lastLink(String email) {
        return links.get(email);
    }

    /** Every push sent to the user so far (the push service delivers them through /push/poll). */
    public synchronized List<JSONObject> pushes(String uid) {
        return new ArrayList<>(pushes.getOrDefault(uid, new ArrayList<>()));
    }

    /** Feedback received, as "uid|content|images". */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Bytes of an uploaded file, or null. */
    public synchronized byte[] file(String fileId) {
        Object[] f = files.get(fileId);
        return f == null ? null : (byte[]) f[1];
    }

    // ---------------------------------------------------------------- model used by DeviceHub

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    public synchronized String uidForToken(String token) {
        Token t = token("access", token);
        return t == null ? null : t.subject;
    }

    public synchronized Device device(String devTid) {
        return devTid == null ? null : devices.get(devTid);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized List<Device> subDevices(String gatewayDevTid) {
        List<Device> l = new ArrayList<>();
        for (Device d : devices.values()) if (d.isSub() && gatewayDevTid.equals(d.parentDevTid)) l.add(d);
        return l;
    }

    public synchronized List<Device> waitingDevices() {
        List<Device> l = new ArrayList<>();
        for (Device d : devices.values()) if (d.waitingWifi) l.add(d);
        return l;
    }

    /** Owner or grantee (a sub-device goes by its gateway). */
    public synchronized boolean canAccess(String uid, Device d) {
        Device m = main(d);
        if (uid == null || m == null) return false;
        if (uid.equals(m.ownerUid)) return true;
        for (Grant g : grants) if (g.devTid.equals(m.devTid) && g.grantee.equals(uid)) return true;
        return false;
    }

    /** Owner uid and grantee uids of the device. */
    public synchronized List<String> usersOf(Device d) {
        Device m = main(d);
        List<String> l = new ArrayList<>();
        if (m == null) return l;
        if (m.ownerUid != null) l.add(m.ownerUid);
        for (Grant g : grants) if (g.devTid.equals(m.devTid) && !l.contains(g.grantee)) l.add(g.grantee);
        return l;
    }

    Device main(Device d) {
        return d != null && d.isSub() ? devices.get(d.parentDevTid) : d;
    }

    /** A new online device with fresh keys; ownerUid null = unbound; a SUBDEVICE takes its gateway's owner. */
    public synchronized Device addDevice(String ownerUid, String devTid, String name, String devType, String parentDevTid) {
        String[] k = KINDS[Device.GATEWAY.equals(devType) ? 3 : Device.SUBDEVICE.equals(devType) ? 4 : 0];
        Device d = new Device(devTid);
        d.devType = devType == null ? Device.INDEPENDENT : devType;
        d.parentDevTid = parentDevTid;
        Device p = d.isSub() ? devices.get(parentDevTid) : null;
        d.ownerUid = p != null ? p.ownerUid : ownerUid;
        d.name = name;
        d.ctrlKey = hex(16);
        d.bindKey = hex(8);
        d.productPublicKey = k[1];
        d.binType = k[2];
        d.binVersion = k[3];
        d.categoryZh = k[5];
        d.categoryEn = k[6];
        d.productZh = k[7];
        d.productEn = k[8];
        d.logo = staticUrl(k[0], "png");
        d.androidH5Page = staticUrl(k[0], "html");
        d.androidPageZipURL = "";
        d.ssid = "HomeWiFi";
        d.online = true;
        d.bindTime = d.ownerUid == null ? 0 : System.currentTimeMillis() + seq++;
        devices.put(devTid, d);
        return d;
    }

    /**
     * Wi-Fi setup join and bind of the device to uid. Null on success, else the bind result message:
     * "E001:<owner account>", "E003:..." (refuses binding), "E004:..." (already this user's), "E000:..." (unknown).
     */
    public synchronized String bindDevice(String devTid, String uid) {
        Device d = devices.get(devTid);
        if (d == null || uid == null) return "E000:unknown device";
        d.waitingWifi = false;
        d.online = true;
        if (!d.bindable) return "E003:device does not support binding";
        if (uid.equals(d.ownerUid)) return "E004:already bound to this account";
        if (d.ownerUid != null && !d.forceBind) return "E001:" + users.get(d.ownerUid).account();
        takeOver(d, uid);
        return null;
    }

    /** Binds to uid; a device taken from another owner loses its grants and the old owner is told. */
    void takeOver(Device d, String uid) {
        String old = d.ownerUid;
        if (old != null && !old.equals(uid)) {
            unbind(d);
            push(old, json("pushType", "DEVICE_FORCEBIND", "devTid", d.devTid, "bindResultMsg", "E001:" + users.get(uid).account(),
                    "CategoryName", json("zh_CN", d.categoryZh, "en_US", d.categoryEn)));
        }
        d.ownerUid = uid;
        d.bindTime = System.currentTimeMillis() + seq++;
        for (Device s : subDevices(d.devTid)) s.ownerUid = uid;
    }

    /** Owner drops the device: no owner, no grants, out of every folder and group. */
    void unbind(Device d) {
        d.ownerUid = null;
        for (Device s : subDevices(d.devTid)) s.ownerUid = null;
        forget(d.devTid);
    }

    private void forget(String devTid) {
        grants.removeIf(g -> g.devTid.equals(devTid));
        requests.values().removeIf(g -> g.devTid.equals(devTid));
        for (Folder f : folders) f.devTids.remove(devTid);
        for (Folder f : groups) f.devTids.remove(devTid);
    }

    /** Removes the record (a gateway's sub-devices too). */
    public synchronized boolean removeDevice(String devTid) {
        Device d = devices.remove(devTid);
        if (d == null) return false;
        forget(devTid);
        if (d.isGateway()) for (Device s : subDevices(devTid)) removeDevice(s.devTid);
        return true;
    }

    public synchronized void setFirmware(String devTid, String binType, String binVersion) {
        Device d = devices.get(devTid);
        if (d == null) return;
        if (binType != null) d.binType = binType;
        d.binVersion = binVersion;
    }

    public synchronized Firmware latestFirmware(String productPublicKey, String binType) {
        return firmware.get(productPublicKey + "/" + binType);
    }

    // ---------------------------------------------------------------- helpers for CloudApi

    /** Queues a push message for the user (and prints it). */
    synchronized void push(String uid, JSONObject msg) {
        pushes.computeIfAbsent(uid, k -> new ArrayList<>()).add(msg);
        System.out.println("[cloud] push to " + uid + ": " + msg);
    }

    User findUser(String account) {
        if (account == null || account.isEmpty()) return null;
        for (User u : users.values()) if (account.equals(u.phone) || account.equalsIgnoreCase(u.email == null ? "" : u.email)) return u;
        return null;
    }

    String putToken(String t, String kind, String subject, String extra, long ttlMs) {
        Token k = new Token();
        k.kind = kind;
        k.subject = subject;
        k.extra = extra;
        k.expires = System.currentTimeMillis() + ttlMs;
        tokens.put(t, k);
        return t;
    }

    Token token(String kind, String t) {
        Token k = t == null ? null : tokens.get(t);
        return k == null || !k.kind.equals(kind) || k.expires < System.currentTimeMillis() ? null : k;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    String staticUrl(String kind, String ext) {
        return baseUrl() + "/static/" + kind + "." + ext;
    }

    static String mask(String account) {
        if (account == null) return "";
        int at = account.indexOf('@');
        if (at > 0) return account.substring(0, Math.min(2, at)) + "****" + account.substring(at);
        return account.length() >= 8 ? account.substring(0, 3) + "****" + account.substring(account.length() - 4) : account;
    }

    String userName(String uid) {
        User u = users.get(uid);
        if (u == null) return "";
        return u.lastName != null && !u.lastName.isEmpty() ? u.lastName : mask(u.phone != null ? u.phone : u.email);
    }

    /** Builds a JSONObject from key, value pairs (a null value leaves the key out). */
    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    JSONObject profile(User u) {
        JSONArray third = new JSONArray();
        for (String t : u.third.keySet()) third.put(t);
        return json("uid", u.uid, "phoneNumber", nz(u.phone), "email", nz(u.email), "lastName", nz(u.lastName),
                "age", nz(u.age), "gender", nz(u.gender), "avatarUrl", nz(u.avatarUrl), "thirdAccount", third,
                "security", u.secName != null, "emailVerified", u.email != null && u.verified);
    }

    JSONObject jwt(User u) {
        return json("access_token", newAccessToken(u.uid), "token_type", "Bearer", "expires_in", accessTtlMs / 1000,
                "user", profile(u));
    }

    JSONObject deviceJson(Device d, String viewer) {
        JSONArray subs = new JSONArray();
        if (d.isGateway()) for (Device s : subDevices(d.devTid)) {
            subs.put(json("devTid", s.devTid, "devName", nz(s.name), "online", s.online, "categoryName", catName(s),
                    "productName", prodName(s), "logo", nz(s.logo), "androidH5Page", nz(s.androidH5Page),
                    "androidPageZipURL", nz(s.androidPageZipURL)));
        }
        String folderId = "0", folderName = "";
        for (Folder f : folders) if (f.uid.equals(viewer) && f.devTids.contains(d.devTid)) {
            folderId = f.id;
            folderName = f.name;
        }
        return json("devTid", d.devTid, "ctrlKey", d.ctrlKey, "bindKey", d.bindKey, "productPublicKey", d.productPublicKey,
                "deviceName", nz(d.name), "desc", nz(d.desc), "logo", nz(d.logo), "androidH5Page", nz(d.androidH5Page),
                "androidPageZipURL", nz(d.androidPageZipURL), "iosH5Page", nz(d.androidH5Page), "devType", d.devType,
                "ownerUid", nz(main(d) == null ? null : main(d).ownerUid), "ssid", nz(d.ssid), "binType", nz(d.binType),
                "binVersion", nz(d.binVersion), "online", d.online, "folderId", folderId, "folderName", folderName,
                "categoryName", catName(d), "productName", prodName(d), "subDevices", subs);
    }

    private static JSONObject catName(Device d) {
        return json("zh_CN", nz(d.categoryZh), "en_US", nz(d.categoryEn));
    }

    private static JSONObject prodName(Device d) {
        return json("zh_CN", nz(d.productZh), "en_US", nz(d.productEn));
    }

    /** Devices the user sees in its list: owned and granted, no sub-devices, in bind order. */
    List<Device> visible(String uid) {
        List<Device> l = new ArrayList<>();
        for (Device d : devices.values()) if (!d.isSub() && canAccess(uid, d)) l.add(d);
        l.sort(Comparator.comparingLong(d -> d.bindTime));
        return l;
    }

    JSONObject grantJson(Grant g) {
        Device d = devices.get(g.devTid);
        return json("requestId", g.requestId, "devTid", g.devTid, "deviceName", d == null ? "" : nz(d.name),
                "grantor", g.grantor, "grantorName", userName(g.grantor), "grantee", g.grantee,
                "granteeName", userName(g.grantee), "createTime", g.createTime);
    }

    /** A small PNG: the text on white (captcha), or a plain colour tile (logo) when text is null. */
    static byte[] png(String text, int rgb) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage im = new BufferedImage(text == null ? 64 : 120, text == null ? 64 : 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        if (text != null) {
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 28));
            g.drawString(text, 18, 32);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
