// Stands in for the cloud service's HTTP/JSON API: one route for each call HekrUserAction makes, computed from the
// request and the in-memory data of CloudServer.
package stubcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static stubcloud.CloudServer.json;
import static stubcloud.CloudServer.mask;

/**
 * Unlike a real cloud service, every route runs while holding the lock on CloudServer (see
 * handle), so requests are answered one at a time. Nothing here sends SMS, mail or pushes: codes,
 * captchas and links are printed to standard output or queued for polling.
 */
class CloudApi implements HttpHandler {
    private static final long MIN = 60_000;
    /**
     * The weather route accepts only this fixed key. Its readings come from CloudServer's fixed
     * city table, so they never change as live weather would.
     */
    private static final String WEATHER_KEY = "HekrNetwork1607";
    private final CloudServer s;
    private final Map<String, Route> routes = new HashMap<>();

    interface Route {
        Object run(Req r) throws Exception;
    }

    /** A cloud error: the code goes back to the app. */
    static class Err extends RuntimeException {
        final int code;

        Err(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    /** Raw bytes with their content type. */
    static class Bin {
        final byte[] bytes;
        final String type;

        Bin(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    static class Req {
        final Map<String, String> q = new HashMap<>();
        JSONObject body = new JSONObject();
        byte[] raw;
        String path, contentType, auth, uid;

        String str(String k) {
            String v = body.has(k) && !body.isNull(k) ? body.optString(k) : q.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        String need(String k) {
            String v = str(k);
            if (v == null) throw new Err(9400001, "missing " + k);
            return v;
        }

        int num(String k, int def) {
            String v = str(k);
            try {
                return v == null ? def : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Err(9400001, "bad " + k);
            }
        }
    }

    static Err err(int code, String desc) {
        return new Err(code, desc);
    }

    CloudApi(CloudServer s) {
        this.s = s;
        accountRoutes();
        deviceRoutes();
        otherRoutes();
    }

    private void on(String key, Route r) {
        routes.put(key, r);
    }

    /** A route that needs "Authorization: Bearer <access token>"; r.uid is the caller. */
    private void auth(String key, Route r) {
        routes.put(key, q -> {
            String t = q.auth != null && q.auth.startsWith("Bearer ") ? q.auth.substring(7).trim() : null;
            q.uid = s.uidForToken(t);
            if (q.uid == null) throw err(1, "token expired");
            return r.run(q);
        });
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        int status = 200;
        Object out;
        try {
            Req r = read(x);
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            Route route = routes.get(method + " " + path);
            if (route == null && method.equals("GET") && (path.startsWith("/files/") || path.startsWith("/static/"))) {
                route = path.startsWith("/files/") ? this::file : this::staticFile;
            }
            if (route == null) {
                boolean other = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path));
                throw other ? err(9400005, "method not allowed") : err(9400002, "no such path");
            }
            synchronized (s) {
                out = route.run(r);
            }
        } catch (Err e) {
            status = e.code == 1 ? 401 : e.code == 9400002 ? 404 : e.code == 9400005 ? 405 : 400;
            out = json("code", e.code, "desc", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = json("code", 5500000, "desc", String.valueOf(e));
        }
        byte[] b;
        String type = "application/json; charset=utf-8";
        if (out instanceof Bin) {
            b = ((Bin) out).bytes;
            type = ((Bin) out).type;
        } else {
            if (out instanceof String) type = "text/plain; charset=utf-8";
            b = String.valueOf(out).getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    private Req read(HttpExchange x) throws IOException {
        Req r = new Req();
        r.path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getRawQuery();
        if (query != null) for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) r.q.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = x.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        }
        r.raw = buf.toByteArray();
        r.contentType = x.getRequestHeaders().getFirst("Content-Type");
        r.auth = x.getRequestHeaders().getFirst("Authorization");
        String text = new String(r.raw, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                r.body = new JSONObject(text);
            } catch (JSONException e) {
                throw err(9400001, "bad JSON");
            }
        }
        return r;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- account

    private static boolean isEmail(String a) {
        return a.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean isPhone(String a) {
        return a.matches("\\+?\\d{7,15}");
    }

    private static void checkFormat(String account) {
        if (!(account.contains("@") ? isEmail(account) : isPhone(account))) throw err(3400017, "bad phone or email");
    }

    private static void checkPwd(String pwd) {
        if (pwd == null || pwd.length() < 6) throw err(3400016, "password too short");
    }

    private User me(Req r) {
        return s.users.get(r.uid);
    }

    /** Checks the code last sent to the account (and its type when type >= 0). */
    private void checkCode(String account, String code, int type) {
        CloudServer.Code c = s.codes.get(account);
        if (c == null || code == null || !c.code.equals(code) || (type >= 0 && c.type != type)) throw err(3400002, "wrong code");
        if (System.currentTimeMillis() - c.time > 5 * MIN) throw err(3400003, "code expired");
    }

    private void mailLink(User u, String kind, String page) {
        // Email-verification and reset links are not mailed. The link is stored in s.links under
        // the user's email and printed, so it is read from there or from the console.
        String t = s.putToken(s.hex(16), kind, u.uid, null, kind.equals("email") ? 24 * 60 * MIN : 30 * MIN);
        String link = s.baseUrl() + page + "?token=" + t;
        s.links.put(u.email, link);
        System.out.println("[cloud] mail to " + u.email + ": " + link);
    }

    private void accountRoutes() {
        on("GET /captcha", r -> {
            String rid = r.need("rid");
            StringBuilder t = new StringBuilder();
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            // The captcha text is printed as well as drawn into the PNG, so it can be read without
            // viewing the image.
            for (int i = 0; i < 4; i++) t.append(chars.charAt(s.rnd.nextInt(chars.length())));
            s.captchas.put(rid, t.toString());
            System.out.println("[cloud] captcha " + rid + ": " + t);
            return new Bin(CloudServer.png(t.toString(), 0xf0f0f0), "image/png");
        });
        on("POST /captcha/check", r -> {
            String t = s.captchas.remove(r.need("rid"));
            if (t == null || !t.equalsIgnoreCase(r.need("code"))) throw err(3400006, "wrong captcha");
            return json("captchaToken", s.putToken(s.hex(16), "captcha", null, null, 5 * MIN));
        });
        on("GET /verifyCode", r -> {
            String acc = r.need("account");
            int type = r.num("type", 0);
            checkFormat(acc);
            User u = s.findUser(acc);
            if (type == 2 && u == null) throw err(3400004, "no such account");
            if (type != 2 && u != null) throw err(3400005, "account already registered");
            if (!acc.contains("@")) {
                String ct = r.str("captchaToken");
                if (s.token("captcha", ct) == null) throw err(3400006, "captcha token wrong or expired");
                s.tokens.remove(ct);
            }
            long now = System.currentTimeMillis();
            CloudServer.Code c = s.codes.get(acc);
            if (c != null && now - c.time < MIN) throw err(400016, "too frequent");
            int today = c != null && c.day == now / (1440 * MIN) ? c.today : 0;
            if (today >= 10) throw err(400017, "daily limit");
            c = new CloudServer.Code();
            // The six-digit code is printed rather than sent by SMS or mail. checkCode accepts it
            // for five minutes, a new code can be requested at most once a minute, and each
            // account gets at most ten a day.
            c.code = String.format("%06d", s.rnd.nextInt(1000000));
            c.type = type;
            c.time = now;
            c.day = now / (1440 * MIN);
            c.today = today + 1;
            s.codes.put(acc, c);
            System.out.println("[cloud] verification code for " + acc + " (type " + type + "): " + c.code);
            return json();
        });
        on("POST /verifyCode/check", r -> {
            String acc = r.need("account"), code = r.need("verifyCode");
            checkCode(acc, code, -1);
            String t = s.putToken(s.hex(16), "verify", acc, null, 10 * MIN);
            return json("account", acc, "verifyCode", code, "token", t, "expireTime", s.tokens.get(t).expires);
        });
        on("POST /user/register", r -> {
            String phone = r.str("phoneNumber"), acc = phone != null ? phone : r.need("email"), pwd = r.str("password");
            checkFormat(acc);
            checkPwd(pwd);
            if (s.findUser(acc) != null) throw err(3400005, "account already registered");
            if (phone != null) {
                CloudServer.Token t = s.token("verify", r.str("token"));
                if (t == null || !phone.equals(t.subject)) throw err(3400010, "token invalid");
                s.tokens.remove(r.str("token"));
            }
            User u = s.addUser(acc, pwd);
            if (phone == null) {
                u.verified = false;
                mailLink(u, "email", "/user/verifyEmail");
            }
            return json("uid", u.uid);
        });
        on("GET /user/verifyEmail", r -> {
            CloudServer.Token t = s.token("email", r.need("token"));
            User u = t == null ? null : s.users.get(t.subject);
            if (u == null) throw err(3400010, "link invalid or expired");
            u.verified = true;
            s.tokens.remove(r.str("token"));
            return "ok: " + u.email + " verified";
        });
        on("POST /user/resendVerifyEmail", r -> {
            User u = s.findUser(r.need("email"));
            if (u == null || u.email == null) throw err(3400004, "no such account");
            mailLink(u, "email", "/user/verifyEmail");
            return json();
        });
        on("POST /user/login", r -> {
            String name = r.need("username");
            User u = s.findUser(name);
            if (u == null || u.pwd == null || !u.pwd.equals(r.str("password"))) throw err(3400001, "wrong user name or password");
            if (name.contains("@") && !u.verified) throw err(3400009, "email not verified");
            return s.jwt(u);
        });
        on("POST /user/resetPwdEmail", r -> {
            User u = s.findUser(r.need("email"));
            if (u == null || u.email == null) throw err(3400004, "no such account");
            mailLink(u, "reset", "/user/resetPwdPage");
            return json();
        });
        on("GET /user/resetPwdPage", r -> {
            if (s.token("reset", r.need("token")) == null) throw err(3400010, "link invalid or expired");
            return "Reset your password: POST /user/resetPwd {\"token\":\"" + r.str("token") + "\",\"password\":...}";
        });
        on("POST /user/resetPwd", r -> {
            String pwd = r.str("password");
            User u;
            if (r.str("token") != null) {
                CloudServer.Token t = s.token("reset", r.str("token"));
                if (t == null) throw err(3400010, "token invalid");
                checkPwd(pwd);
                s.tokens.remove(r.str("token"));
                u = s.users.get(t.subject);
            } else {
                String phone = r.need("phoneNumber");
                u = s.findUser(phone);
                if (u == null) throw err(3400004, "no such account");
                checkCode(phone, r.need("verifyCode"), 2);
                checkPwd(pwd);
                s.codes.remove(phone);
            }
            u.pwd = pwd;
            return json();
        });
        auth("POST /user/changePassword", r -> {
            User u = me(r);
            if (u.pwd == null || !u.pwd.equals(r.str("oldPassword"))) throw err(3400015, "old password wrong");
            checkPwd(r.str("newPassword"));
            u.pwd = r.str("newPassword");
            return json();
        });
        auth("POST /user/changeBind", r -> {
            String acc = r.need("account");
            checkFormat(acc);
            User u = me(r), other = s.findUser(acc);
            if (other != null && other != u) throw err(3400005, "account already registered");
            checkCode(acc, r.need("verifyCode"), 3);
            s.codes.remove(acc);
            if (acc.contains("@")) {
                u.email = acc;
                u.verified = true;
            } else u.phone = acc;
            return s.profile(u);
        });
        on("GET /user/isSecurityAccount", r -> {
            User u = s.findUser(r.need("phoneNumber"));
            if (u == null) throw err(3400004, "no such account");
            return json("security", u.secName != null);
        });
        auth("POST /user/securityQuestion", r -> {
            User u = me(r);
            u.secName = r.need("lastName");
            u.secBirthday = r.need("birthday");
            u.secId = r.need("idNumber");
            return json();
        });
        on("POST /user/securityQuestion/check", r -> {
            String phone = r.need("phoneNumber");
            User u = s.findUser(phone);
            if (u == null) throw err(3400004, "no such account");
            if (u.secName == null) throw err(3400008, "security questions not set");
            if (!u.secName.equals(r.str("lastName")) || !u.secBirthday.equals(r.str("birthday")) || !u.secId.equals(r.str("idNumber"))) {
                throw err(3400007, "security answers wrong");
            }
            String t = s.putToken(s.hex(16), "reset", u.uid, null, 10 * MIN);
            return json("phoneNumber", phone, "token", t, "expireTime", s.tokens.get(t).expires);
        });
        auth("POST /user/upgrade", r -> {
            User u = me(r);
            if (u.phone != null || u.email != null) throw err(3400014, "account already has a phone or email");
            String phone = r.str("phoneNumber"), acc = phone != null ? phone : r.need("email"), pwd = r.str("password");
            checkFormat(acc);
            checkPwd(pwd);
            if (s.findUser(acc) != null) throw err(3400005, "account already registered");
            if (phone != null) {
                CloudServer.Token t = s.token("verify", r.str("token"));
                if (t == null || !phone.equals(t.subject)) throw err(3400010, "token invalid");
                checkCode(phone, r.need("verifyCode"), -1);
                s.tokens.remove(r.str("token"));
                u.phone = phone;
            } else {
                u.email = acc;
                u.verified = false;
                mailLink(u, "email", "/user/verifyEmail");
            }
            u.pwd = pwd;
            return json();
        });
        auth("GET /user/profile", r -> s.profile(me(r)));
        auth("POST /user/profile", r -> {
            User u = me(r);
            if (r.body.has("lastName")) u.lastName = r.body.optString("lastName");
            if (r.body.has("age")) u.age = r.body.optString("age");
            if (r.body.has("gender")) u.gender = r.body.optString("gender");
            if (r.body.has("avatarUrl")) u.avatarUrl = r.body.optString("avatarUrl");
            return s.profile(u);
        });
        auth("POST /user/pushTagBind", r -> {
            String cid = r.need("clientId");
            for (User o : s.users.values()) if (cid.equals(o.pushClientId)) o.pushClientId = null;
            me(r).pushClientId = cid;
            me(r).pushTag = r.str("imei");
            return json();
        });
        // Pushes do not go through a push service. Any caller giving the clientId bound to a user
        // receives the messages queued for that user since the last poll, counted by s.delivered.
        on("GET /push/poll", r -> {
            JSONArray a = new JSONArray();
            for (User u : s.users.values()) if (r.need("clientId").equals(u.pushClientId)) {
                List<JSONObject> l = s.pushes.getOrDefault(u.uid, new ArrayList<>());
                for (int i = s.delivered.getOrDefault(u.uid, 0); i < l.size(); i++) a.put(l.get(i));
                s.delivered.put(u.uid, l.size());
            }
            return a;
        });
        // third-party identities: identity = certificate
        on("POST /oauth/login", r -> {
            // The certificate is not checked with the third-party provider; the string itself is
            // stored and matched as the identity.
            String type = oauthType(r), cert = r.str("certificate");
            if (cert == null) throw err(3400011, "certificate invalid");
            for (User u : s.users.values()) if (cert.equals(u.third.get(type))) return s.jwt(u);
            return json("bindToken", s.putToken(s.hex(16), "bind", type, cert, 10 * MIN));
        });
        on("POST /oauth/createUserAndBind", r -> {
            CloudServer.Token t = s.token("bind", r.str("bindToken"));
            if (t == null) throw err(3400013, "bind token invalid");
            if (owner(t) != null) throw err(3400012, "identity already bound");
            s.tokens.remove(r.str("bindToken"));
            User u = s.addUser(null, null);
            u.third.put(t.subject, t.extra);
            u.lastName = t.subject + " user";
            return s.jwt(u);
        });
        auth("POST /oauth/bind", r -> {
            CloudServer.Token t = s.token("bind", r.str("bindToken"));
            if (t == null) throw err(3400013, "bind token invalid");
            User o = owner(t);
            if (o != null && o != me(r)) throw err(3400012, "identity already bound");
            s.tokens.remove(r.str("bindToken"));
            me(r).third.put(t.subject, t.extra);
            return json();
        });
        auth("POST /oauth/unbind", r -> {
            String type = oauthType(r);
            User u = me(r);
            if (!u.third.containsKey(type)) throw err(3400018, "identity not bound");
            if (u.phone == null && u.email == null && u.third.size() == 1) throw err(3400018, "only way to log in");
            u.third.remove(type);
            return json();
        });
    }

    private static String oauthType(Req r) {
        int t = r.num("type", 0);
        if (t < 1 || t > CloudServer.TYPES.length) throw err(9400001, "bad type");
        return CloudServer.TYPES[t - 1];
    }

    private User owner(CloudServer.Token bind) {
        for (User u : s.users.values()) if (bind.extra.equals(u.third.get(bind.subject))) return u;
        return null;
    }

    // ---------------------------------------------------------------- devices, sharing, folders

    private Device dev(Req r) {
        Device d = s.devices.get(r.need("devTid"));
        if (d == null) throw err(5400001, "device does not exist");
        return d;
    }

    private Device devKey(Req r) {
        Device d = dev(r);
        if (!d.bindKey.equals(r.str("bindKey"))) throw err(5400002, "bindKey wrong");
        return d;
    }

    private Device owned(Req r) {
        Device d = dev(r);
        if (!r.uid.equals(s.main(d).ownerUid)) throw err(5400004, "only the owner may do this");
        return d;
    }

    private CloudServer.Folder folder(List<CloudServer.Folder> l, String uid, String id) {
        for (CloudServer.Folder f : l) if (f.uid.equals(uid) && f.id.equals(id)) return f;
        throw err(5400006, "folder does not exist");
    }

    private JSONArray folders(List<CloudServer.Folder> l, String uid, String idKey, String nameKey, int page, int size) {
        JSONArray a = new JSONArray();
        int i = 0;
        for (CloudServer.Folder f : l) if (f.uid.equals(uid) && i++ >= page * size && a.length() < size) {
            a.put(json(idKey, f.id, nameKey, f.name, "devTidList", new JSONArray(f.devTids)));
        }
        return a;
    }

    private void deviceRoutes() {
        auth("GET /devices", r -> {
            JSONArray a = new JSONArray();
            if (r.str("devTid") != null) {
                Device d = s.devices.get(r.str("devTid"));
                if (d != null && s.canAccess(r.uid, d)) a.put(s.deviceJson(d, r.uid));
                return a;
            }
            int page = r.num("page", 0), size = r.num("size", 20);
            List<Device> l = s.visible(r.uid);
            for (int i = page * size; i < l.size() && i < (page + 1) * size; i++) a.put(s.deviceJson(l.get(i), r.uid));
            return a;
        });
        on("GET /devices/default", r -> s.defaults);
        auth("POST /device/bindStatus", r -> {
            Device d = devKey(r);
            return new JSONArray().put(json("devTid", d.devTid, "bindToUser", d.ownerUid != null && !d.ownerUid.equals(r.uid),
                    "forceBind", d.forceBind, "logo", CloudServer.nz(d.logo)));
        });
        auth("POST /device/bind", r -> {
            Device d = devKey(r);
            if (!d.bindable || d.ownerUid != null && !d.ownerUid.equals(r.uid) && !d.forceBind) {
                throw err(5400003, "device bound to another user");
            }
            if (!r.uid.equals(d.ownerUid)) s.takeOver(d, r.uid);
            return s.deviceJson(d, r.uid);
        });
        auth("GET /device/owner", r -> {
            Device d = devKey(r);
            User o = s.users.get(d.ownerUid == null ? "" : d.ownerUid);
            return json("message", o == null ? "" : mask(o.phone != null ? o.phone : o.email));
        });
        auth("POST /device/rename", r -> {
            Device d = dev(r);
            String ck = r.str("ctrlKey");
            if (!s.canAccess(r.uid, d) || ck != null && !ck.equals(d.ctrlKey)) throw err(5400005, "no access to this device");
            String name = r.str("deviceName");
            if (name == null || name.trim().isEmpty() || name.length() > 32) throw err(5400009, "bad device name");
            d.name = name;
            if (r.str("desc") != null) d.desc = r.str("desc");
            return json();
        });
        auth("POST /device/delete", r -> {
            Device d = owned(r);
            if (!d.bindKey.equals(r.str("bindKey"))) throw err(5400002, "bindKey wrong");
            s.unbind(d);
            return json();
        });
        auth("POST /authorization/cancel", r -> {
            String devTid = r.need("devTid"), grantee = r.need("granteeUid");
            for (CloudServer.Grant g : s.grants) if (g.devTid.equals(devTid) && g.grantee.equals(grantee)) {
                if (!r.uid.equals(grantee) && !r.uid.equals(g.grantor)) throw err(5400004, "only the owner may do this");
                s.grants.remove(g);
                return json();
            }
            throw err(6400001, "grant does not exist");
        });
        auth("GET /firmware/check", r -> {
            if (r.str("devTid") != null) dev(r);
            CloudServer.Firmware f = s.latestFirmware(r.need("productPublicKey"), r.need("binType"));
            if (f == null || compare(f.binVersion, r.need("binVersion")) <= 0) return json("update", false);
            return json("update", true, "latestBinType", f.binType, "latestBinVer", f.binVersion, "binUrl", f.binUrl,
                    "md5", f.md5, "size", f.size);
        });
        auth("POST /authorization/shareCode", r -> {
            Device d = owned(r);
            String t = s.putToken(s.hex(12), "share", d.devTid, r.uid, 30 * MIN);
            return json("token", t, "expireTime", s.tokens.get(t).expires);
        });
        auth("POST /authorization/register", r -> {
            CloudServer.Token t = s.token("share", r.str("token"));
            Device d = t == null ? null : s.devices.get(t.subject);
            if (d == null || !t.extra.equals(d.ownerUid)) throw err(6400017, "share code invalid or expired");
            if (r.uid.equals(d.ownerUid)) throw err(6400003, "you own this device");
            if (s.canAccess(r.uid, d)) throw err(6400004, "you already hold a grant");
            for (CloudServer.Grant g : s.requests.values()) {
                if (g.devTid.equals(d.devTid) && g.grantee.equals(r.uid)) return json("requestId", g.requestId);
            }
            CloudServer.Grant g = new CloudServer.Grant();
            g.requestId = "R" + (++s.seq);
            g.devTid = d.devTid;
            g.grantor = d.ownerUid;
            g.grantee = r.uid;
            g.createTime = System.currentTimeMillis();
            s.requests.put(g.requestId, g);
            s.push(g.grantor, json("pushType", "REVERSE_AUTHORIZATION", "devTid", g.devTid, "requestId", g.requestId,
                    "grantee", g.grantee, "granteeName", s.userName(g.grantee)));
            return json("requestId", g.requestId);
        });
        auth("GET /authorization/requests", r -> {
            JSONArray a = new JSONArray();
            for (CloudServer.Grant g : s.requests.values()) if (g.grantor.equals(r.uid)) a.put(s.grantJson(g));
            return a;
        });
        auth("POST /authorization/answer", r -> {
            CloudServer.Grant g = s.requests.get(r.need("requestId"));
            if (g == null || !g.grantor.equals(r.uid)) throw err(6400002, "no such request");
            boolean accept = r.body.optBoolean("accept", "true".equals(r.q.get("accept")));
            s.requests.remove(g.requestId);
            if (accept) {
                g.requestId = null;
                g.createTime = System.currentTimeMillis();
                s.grants.add(g);
            }
            s.push(g.grantee, json("pushType", "REVERSE_AUTHORIZATION_RESULT", "devTid", g.devTid,
                    "result", accept ? "ACCEPT" : "REJECT"));
            return json();
        });
        auth("GET /authorization/grants", r -> {
            Device d = dev(r);
            boolean owner = r.uid.equals(d.ownerUid);
            if (!s.canAccess(r.uid, d)) throw err(5400005, "no access to this device");
            JSONArray a = new JSONArray();
            for (CloudServer.Grant g : s.grants) {
                if (g.devTid.equals(d.devTid) && (owner || g.grantee.equals(r.uid))) a.put(s.grantJson(g));
            }
            return a;
        });
        auth("GET /folders", r -> folders(s.folders, r.uid, "folderId", "folderName", r.num("page", 0), r.num("size", 20)));
        auth("POST /folder", r -> {
            String name = r.str("folderName");
            if (name == null || name.trim().isEmpty()) throw err(5400007, "folder name empty");
            for (CloudServer.Folder f : s.folders) if (f.uid.equals(r.uid) && f.name.equals(name)) throw err(5400007, "folder exists");
            CloudServer.Folder f = new CloudServer.Folder();
            f.id = "F" + (++s.seq);
            f.uid = r.uid;
            f.name = name;
            s.folders.add(f);
            return json("folderId", f.id, "folderName", f.name, "devTidList", new JSONArray());
        });
        auth("POST /folder/move", r -> {
            String id = r.need("folderId");
            Device d = dev(r);
            if (!s.canAccess(r.uid, d)) throw err(5400005, "no access to this device");
            CloudServer.Folder to = id.equals("0") ? null : folder(s.folders, r.uid, id);
            for (CloudServer.Folder f : s.folders) if (f.uid.equals(r.uid)) f.devTids.remove(d.devTid);
            if (to != null) to.devTids.add(d.devTid);
            return json();
        });
        auth("POST /folder/delete", r -> {
            if (r.str("folderId") != null) s.folders.remove(folder(s.folders, r.uid, r.str("folderId")));
            else s.folders.removeIf(f -> f.uid.equals(r.uid));
            return json();
        });
        auth("GET /groups", r -> folders(s.groups, r.uid, "groupId", "groupName", 0, Integer.MAX_VALUE));
    }

    /** Compares dotted versions numerically ("1.10.0" > "1.9.2"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        String d = s.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Integer.parseInt(d);
    }

    // ---------------------------------------------------------------- files, feedback, weather

    private void otherRoutes() {
        auth("POST /upload", r -> {
            // Uploads are kept in memory in s.files, and the returned fileCDNUrl points back to
            // this server's /files/ path. Only the first part named file is stored, and one over
            // 10 MB is refused.
            String ct = r.contentType == null ? "" : r.contentType;
            int bi = ct.indexOf("boundary=");
            if (bi < 0) throw err(8400001, "no file");
            String boundary = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
            // ISO-8859-1 maps bytes 1:1 to chars, so the parts can be cut as strings and turned back into bytes.
            String body = new String(r.raw, StandardCharsets.ISO_8859_1);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || !part.substring(0, h).matches("(?is).*name=\"file\".*")) continue;
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
                String name = m.find() ? m.group(1) : "file";
                String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (bytes.length > 10 * 1024 * 1024) throw err(8400002, "file larger than 10 MB");
                String id = s.hex(8);
                s.files.put(id, new Object[]{name, bytes});
                return json("fileId", id, "fileName", name, "fileCDNUrl", s.baseUrl() + "/files/" + id);
            }
            throw err(8400001, "no file");
        });
        auth("POST /feedback", r -> {
            String content = r.str("content");
            if (content == null || content.trim().isEmpty()) throw err(8400003, "feedback empty");
            // Feedback is only kept in s.feedback and printed.
            s.feedback.add(r.uid + "|" + content + "|" + CloudServer.nz(r.str("images")));
            System.out.println("[cloud] feedback from " + r.uid + ": " + content);
            return json();
        });
        on("GET /weather/now", r -> {
            String loc = r.need("location").trim();
            if (!WEATHER_KEY.equals(r.str("key"))) throw err(9400001, "wrong key");
            String[] city = null;
            boolean zh = false;
            // A "lat:lng" location picks the listed city with the smallest squared difference in
            // degrees, so every point maps to some table row rather than to weather for that
            // place. A name matches the first column case-insensitively or the second column
            // exactly, and a match on the second column makes the reply use that column.
            if (loc.matches("-?[\\d.]+:-?[\\d.]+")) {
                double lat = Double.parseDouble(loc.split(":")[0]), lng = Double.parseDouble(loc.split(":")[1]), best = 1e9;
                for (String[] c : s.weather) {
                    double dist = Math.pow(lat - Double.parseDouble(c[2]), 2) + Math.pow(lng - Double.parseDouble(c[3]), 2);
                    if (dist < best) {
                        best = dist;
                        city = c;
                    }
                }
            } else for (String[] c : s.weather) {
                if (c[0].equalsIgnoreCase(loc) || c[1].equals(loc)) {
                    city = c;
                    zh = c[1].equals(loc);
                }
            }
            if (city == null) throw err(9400001, "unknown city");
            return json("city", zh ? city[1] : city[0], "now", json("text", city[4], "code", city[5], "temperature", city[6],
                    "humidity", city[7]));
        });
        on("GET /ping", r -> json("time", System.currentTimeMillis()));
    }

    /** An uploaded file, or a firmware image (named fw-<kind>-<version>.bin, made up on the fly). */
    private Object file(Req r) {
        String id = r.path.substring("/files/".length());
        Object[] f = s.files.get(id);
        if (f != null) {
            String type = URLConnection.guessContentTypeFromName((String) f[0]);
            return new Bin((byte[]) f[1], type == null ? "application/octet-stream" : type);
        }
        // Firmware images are not real binaries: any id starting with fw- is answered with the
        // UTF-8 bytes of the id itself.
        if (id.startsWith("fw-")) return new Bin(id.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        throw err(9400002, "no such file");
    }

    /** Product logos (a colour tile) and H5 control pages of the product kinds: /static/<kind>.png|html. */
    private Object staticFile(Req r) {
        String name = r.path.substring("/static/".length());
        int dot = name.lastIndexOf('.');
        String kind = dot < 0 ? name : name.substring(0, dot);
        for (String[] k : CloudServer.KINDS) {
            if (!k[0].equals(kind)) continue;
            // Logos are generated colour tiles for each kind, and the H5 pages only show the
            // kind's title and an empty state paragraph, in place of product artwork and control
            // pages.
            if (name.endsWith(".png")) return new Bin(CloudServer.png(null, 0x3080c0 + k[0].hashCode() % 0x40), "image/png");
            if (name.endsWith(".html")) {
                return new Bin(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + k[8] + "</title></head>"
                        + "<body><h3>" + k[8] + "</h3><p id=\"state\"></p></body></html>").getBytes(StandardCharsets.UTF_8),
                        "text/html; charset=utf-8");
            }
        }
        throw err(9400002, "no such file");
    }
}
