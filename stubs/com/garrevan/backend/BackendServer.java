/*
 * Replacement of the app's backend, used by the start command and the tests. A small HTTP
 * server on 127.0.0.1 that answers the driver app's form POSTs (see DefaultHttpUtils) from an
 * in-memory state loaded from seed.json, and serves uploaded images and an APK file.
 */
package com.garrevan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {
    private static final String API_PATH = "/v3/driver/android";
    private static final String PIC_PATH = "/image/upload/base64";
    private static final String GT_ID = "5f1c0a9e3b7d42c8a6e1f0b9d3c7e2a4";
    private static final Set<String> WITH_TOKEN = new HashSet<>(Arrays.asList(
            "yunba.carrier.v1.user.get", "yunba.carrier.v1.user.channel.update",
            "yunba.carrier.v1.user.location.update", "yunba.carrier.tms.orders.list.mine.get",
            "yunba.carrier.tms.orders.list.history.get", "yunba.carrier.tms.orders.detail.get",
            "yunba.carrier.tms.order.road.line", "yunba.carrier.tms.orders.send",
            "yunba.carrier.tms.orders.receive", "yunba.common.v1.upload.image.base64",
            "yunba.carrier.tms.order.back.upload"));

    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();      // tel -> last code
    private final Set<String> challenges = new HashSet<>();         // issued, unused
    private final Map<String, String> tokens = new HashMap<>();     // every issued token -> user_id
    private final Map<String, byte[]> pics = new HashMap<>();       // name.jpg -> bytes
    private final byte[] apk;
    private HttpServer server;
    private ExecutorService pool;

    private BackendServer(JSONObject data, byte[] apk) {
        this.data = data;
        this.apk = apk;
    }

    /** Loads seed.json and starts listening on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(int port) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IOException("seed.json not on the class path");
        JSONObject seed;
        try {
            seed = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("bad seed.json: " + e.getMessage());
        }
        BackendServer b = new BackendServer(seed, makeApk());
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUri() { return host() + API_PATH; }
    public String picUri() { return host() + PIC_PATH; }
    private String host() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // ---- state access for tests (live objects) ----

    public JSONObject data() { return data; }
    public synchronized String codeFor(String tel) { return codes.get(tel); }
    public JSONObject trip(String tripId) { return find("trips", "trip_id", tripId); }
    public JSONObject order(String orderId) { return find("orders", "order_id", orderId); }
    public JSONObject driver(String tel) { return find("drivers", "carrier_phone", tel); }

    private JSONObject find(String list, String key, String value) {
        JSONArray a = data.optJSONArray(list);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value != null && value.equals(o.optString(key))) return o;
        }
        return null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String m = ex.getRequestMethod();
            if ("POST".equals(m) && (API_PATH.equals(path) || PIC_PATH.equals(path))) {
                Map<String, String> p = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
                String body;
                synchronized (this) {
                    try {
                        body = call(p).toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(m) && path.startsWith("/pic/")) {
                byte[] img;
                synchronized (this) {
                    img = pics.get(path.substring(5));
                }
                if (img == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", img);
            } else if ("GET".equals(m) && "/apk/driver.apk".equals(path)) {
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                p.put(k, v);
            } catch (Exception e) {
                // an undecodable pair is left out; the sign check will then refuse the call
            }
        }
        return p;
    }

    // ---- calls ----

    private JSONObject call(Map<String, String> p) throws JSONException {
        if (!sign(p).equals(p.get("sign"))) return fail("签名错误");
        String method = str(p, "method");
        switch (method) {
            case "yunba.carrier.v1.version.CW.get": return version();
            case "yunba.common.v1.geetest.register": return register();
            case "yunba.common.v1.geetest.validate": return validate(p);
            case "yunba.carrier.v1.user.login.by.code": return loginByCode(p);
            case "yunba.carrier.v1.user.login.auto": return loginAuto(p);
            default: break;
        }
        if (!WITH_TOKEN.contains(method)) return fail("未知接口");
        String token = str(p, "token");
        if (token.isEmpty()) return fail("请先登录");
        String userId = tokens.get(token);
        JSONObject me = userId == null ? null : find("drivers", "user_id", userId);
        if (me == null) return fail("请先登录");
        if (!token.equals(me.optString("token"))) return reply("6", "您的账号在其他设备登录", "");
        switch (method) {
            case "yunba.carrier.v1.user.get": return ok("", pick(me, "carrier_avatar", "carrier_name",
                    "carrier_status", "is_vip", "user_id", "carrier_phone"));
            case "yunba.carrier.v1.user.channel.update":
                me.put("channel_id", str(p, "channel_id"));
                me.put("device_type", str(p, "device_type"));
                return ok("更新成功", "");
            case "yunba.carrier.v1.user.location.update": {
                JSONObject loc = new JSONObject();
                for (String k : new String[]{"lat", "lng", "province", "city", "county", "addr"}) loc.put(k, str(p, k));
                loc.put("time", now());
                me.put("location", loc);
                return ok("更新成功", "");
            }
            case "yunba.carrier.tms.orders.list.mine.get": return list(me, p, "0", "1");
            case "yunba.carrier.tms.orders.list.history.get": return list(me, p, "2", "2");
            case "yunba.carrier.tms.orders.detail.get": return details(me, p);
            case "yunba.carrier.tms.order.road.line": return roadLine(me, p);
            case "yunba.carrier.tms.orders.send": return move(me, p, "0", "1");
            case "yunba.carrier.tms.orders.receive": return move(me, p, "1", "2");
            case "yunba.common.v1.upload.image.base64": return upload(p);
            case "yunba.carrier.tms.order.back.upload": return backUpload(me, p);
            default: return fail("未知接口");
        }
    }

    private JSONObject version() throws JSONException {
        JSONArray vs = data.optJSONArray("versions");
        JSONObject best = null;
        long bestCode = Long.MIN_VALUE;
        for (int i = 0; vs != null && i < vs.length(); i++) {
            JSONObject v = vs.optJSONObject(i);
            if (v == null) continue;
            long c;
            try {
                c = Long.parseLong(String.valueOf(v.opt("ver_code")).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (best == null || c > bestCode) {
                best = v;
                bestCode = c;
            }
        }
        if (best == null) return ok("", new JSONObject());
        JSONObject r = copy(best);
        r.put("downSrc", host() + "/apk/driver.apk");
        return ok("", r);
    }

    private JSONObject register() throws JSONException {
        String challenge = hex(16);
        challenges.add(challenge);
        JSONObject res = new JSONObject();
        res.put("success", 1);
        res.put("gt", GT_ID);
        res.put("challenge", challenge);
        res.put("new_captcha", true);
        JSONObject r = new JSONObject();
        r.put("resStr", res);
        r.put("gtServerStatus", 1);
        return ok("", r);
    }

    private JSONObject validate(Map<String, String> p) throws JSONException {
        String ch = str(p, "geetest_challenge");
        String val = str(p, "geetest_validate");
        boolean issued = challenges.remove(ch);
        // The second step sends back the status that register gave (1: validated online).
        if (!issued || !"1".equals(str(p, "gt_server_status")) || !val.equals(md5(ch))
                || !str(p, "geetest_seccode").equals(val + "|jordan")) {
            return fail("验证失败");
        }
        String tel = str(p, "tel");
        if (!tel.matches("1\\d{10}") || driver(tel) == null) return fail("该手机号未注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(tel, code);
        System.out.println("code for " + tel + ": " + code);
        return ok("发送成功", "");
    }

    private JSONObject loginByCode(Map<String, String> p) throws JSONException {
        String tel = str(p, "tel");
        String code = codes.get(tel);
        JSONObject d = driver(tel);
        if (code == null || d == null || !code.equals(str(p, "code"))) return fail("验证码错误");
        codes.remove(tel);
        return login(d, str(p, "device_mark"));
    }

    private JSONObject loginAuto(Map<String, String> p) throws JSONException {
        JSONObject d = find("drivers", "user_id", str(p, "user_id"));
        String key = str(p, "validate_key");
        if (d == null || key.isEmpty() || !key.equals(d.optString("validate_key"))) return fail("自动登录失败，请重新登录");
        return login(d, str(p, "device_mark"));
    }

    private JSONObject login(JSONObject d, String deviceMark) throws JSONException {
        String token = hex(16);
        tokens.put(token, d.optString("user_id"));
        d.put("token", token);
        d.put("device_mark", deviceMark);
        JSONObject r = pick(d, "token", "user_code", "user_id", "carrier_name", "carrier_phone",
                "carrier_status", "is_private", "validate_key", "carrier_avatar", "is_vip");
        return ok("登录成功", r);
    }

    private JSONObject list(JSONObject me, Map<String, String> p, String s1, String s2) throws JSONException {
        int size = toInt(str(p, "page_num"), 10);
        int page = toInt(str(p, "page_start"), 1);
        if (size < 1) size = 10;
        if (page < 1) page = 1;
        int skip = (page - 1) * size;
        JSONArray rows = new JSONArray();
        JSONArray trips = data.optJSONArray("trips");
        for (int i = 0; trips != null && i < trips.length() && rows.length() < size; i++) {
            JSONObject t = trips.optJSONObject(i);
            if (t == null || !me.optString("user_id").equals(t.optString("user_id"))) continue;
            String st = t.optString("trip_state");
            if (!st.equals(s1) && !st.equals(s2)) continue;
            if (skip > 0) {
                skip--;
                continue;
            }
            JSONObject row = pick(t, "trip_id", "company_id", "is_b2c", "trip_state", "trip_no", "send_area",
                    "arrive_area", "trip_length", "truck_plate", "order_create_time", "finish_time");
            JSONArray os = ordersOf(t.optString("trip_id"));
            row.put("order_no", os.length() > 0 ? os.getJSONObject(0).optString("order_no") : "");
            rows.put(row);
        }
        JSONObject r = new JSONObject();
        r.put("list", rows);
        return ok("", r);
    }

    private JSONObject myTrip(JSONObject me, Map<String, String> p) {
        JSONObject t = trip(str(p, "trip_id"));
        if (t == null || !me.optString("user_id").equals(t.optString("user_id"))) return null;
        return t;
    }

    private JSONObject details(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject t = myTrip(me, p);
        if (t == null) return fail("运单不存在");
        JSONArray os = new JSONArray();
        JSONArray mine = ordersOf(t.optString("trip_id"));
        for (int i = 0; i < mine.length(); i++) os.put(copy(mine.getJSONObject(i)));
        JSONObject r = new JSONObject();
        r.put("tripMsg", copy(t));
        r.put("ordersMsg", os);
        return ok("", r);
    }

    private JSONObject roadLine(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject t = myTrip(me, p);
        if (t == null) return fail("运单不存在");
        JSONArray r = new JSONArray();
        JSONArray os = ordersOf(t.optString("trip_id"));
        for (int i = 0; i < os.length(); i++) r.put(pick(os.getJSONObject(i), "order_id", "order_no", "order_road_line"));
        return ok("", r);
    }

    private JSONObject move(JSONObject me, Map<String, String> p, String from, String to) throws JSONException {
        JSONObject t = myTrip(me, p);
        if (t == null) return fail("运单不存在");
        if (!from.equals(t.optString("trip_state"))) return fail("运单状态已变更");
        t.put("trip_state", to);
        if ("1".equals(to)) {
            t.put("send_time", now());
            t.put("send_lat", str(p, "loc_lat"));
            t.put("send_lng", str(p, "loc_lng"));
            t.put("send_addr", str(p, "loc_addr"));
            return ok("发车成功", "");
        }
        t.put("finish_time", now());
        return ok("确认到达成功", "");
    }

    private JSONObject upload(Map<String, String> p) throws JSONException {
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(str(p, "img"));
        } catch (IllegalArgumentException e) {
            img = new byte[0];
        }
        if (img.length == 0) return fail("图片上传失败");
        String name = hex(8) + ".jpg";
        pics.put(name, img);
        return ok("上传成功", host() + "/pic/" + name);
    }

    private JSONObject backUpload(JSONObject me, Map<String, String> p) throws JSONException {
        JSONObject o = order(str(p, "order_id"));
        JSONObject t = o == null ? null : trip(o.optString("trip_id"));
        if (t == null || !me.optString("user_id").equals(t.optString("user_id"))) return fail("订单不存在");
        String old = o.optString("op_pics");
        String add = str(p, "op_pics");
        o.put("op_pics", old.isEmpty() ? add : add.isEmpty() ? old : old + "," + add);
        return ok("回单上传成功", "");
    }

    // ---- helpers ----

    private JSONArray ordersOf(String tripId) {
        JSONArray r = new JSONArray();
        JSONArray a = data.optJSONArray("orders");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && tripId.equals(o.optString("trip_id"))) r.put(o);
        }
        return r;
    }

    private static JSONObject pick(JSONObject src, String... keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, src.opt(k) == null ? "" : src.opt(k));
        return r;
    }

    private static JSONObject copy(JSONObject src) throws JSONException {
        JSONObject r = new JSONObject();
        Iterator<String> it = src.keys();
        while (it.hasNext()) {
            String k = it.next();
            r.put(k, src.opt(k));
        }
        return r;
    }

    private static JSONObject ok(String info, Object rsObj) throws JSONException { return reply("1", info, rsObj); }
    private static JSONObject fail(String info) throws JSONException { return reply("2", info, ""); }

    private static JSONObject reply(String result, String info, Object rsObj) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("result", result);
        r.put("info", info);
        r.put("rsObj", rsObj);
        return r;
    }

    private static String str(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static int toInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** The app's sign: every parameter but "sign", sorted by key, joined k=v with "&", MD5 hex. */
    static String sign(Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if ("sign".equals(e.getKey())) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return md5(sb.toString());
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static byte[] makeApk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(("<manifest package=\"com.garrevan.driver\" android:versionCode=\"1\"/>\n")
                .getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }
}
