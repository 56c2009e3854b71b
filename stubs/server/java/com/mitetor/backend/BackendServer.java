/*
 * start() reads products.json and banner.png from the classpath, binds an ephemeral loopback port
 * and sends every path through handle, which answers garbled paths and banner images first, then
 * parses the body and headers and routes POSTs under the instance lock, so account, captcha, order
 * and event state is touched by one request at a time. Each login mints a fresh token through
 * userReply, and later calls find the account by that token; the authCode from getInitConfig is
 * what ties a guest login to a device. Captchas are single-use and rate-limited per mail. An order
 * from order/apply is verified once, when checkGooglePay receives purchase data whose
 * developerPayload is the order id and whose productId is the product's storeProductId. The public
 * accessors let a test read captchas, events, probe counts, bind masks and orders.
 */
package com.mitetor.backend;

// Stand-in for the MiteTor SDK's backend server, which is not available: a small in-process HTTP
// server on 127.0.0.1 that keeps accounts, captchas, bindings, orders and events in memory and
// answers the endpoints the client calls, one line of JSON per reply.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    public static final String GAME_ID = "100010";
    static final int FACEBOOK = 3, GOOGLE = 4;

    /** Minimum time between two captchas for the same mail. */
    public volatile long resendWindowMillis = 60000;
    /** Records returned by the banner list; bgUrl is relative to baseUrl(). */
    public volatile List<JSONObject> banners = new ArrayList<>();
    /** Paths answered with a page that is neither JSON nor an image, as a broken proxy would. */
    public final Set<String> garbled = ConcurrentHashMap.newKeySet();

    private HttpServer http;
    private ExecutorService executor;
    private String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private byte[] bannerPng;

    private static class User {
        String uid, mail, password;
        final Map<Integer, String> thirdIds = new HashMap<>();
    }

    private static class Order {
        String id, uid, extraData;
        JSONObject product;
        boolean verified;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> uidByMail = new HashMap<>();
    private final Map<String, String> uidByThird = new HashMap<>();
    private final Map<String, String> uidByToken = new HashMap<>();
    private final Map<String, String> deviceByAuthCode = new HashMap<>();
    private final Map<String, String> guestByDevice = new HashMap<>();
    private final Map<String, String> lastCaptcha = new HashMap<>();
    private final Map<String, String> liveCaptcha = new HashMap<>();
    private final Map<String, Long> captchaTime = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private int probes;
    private long uidSeq = 10000000, orderSeq;

    public static BackendServer start() throws IOException {
        BackendServer s = new BackendServer();
        s.loadResources();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
        try {
            s.banners.add(new JSONObject().put("bgUrl", "/banner/1.png").put("targetUrl", s.base + "/event/1")
                    .put("title", "Spring event").put("targetJumpFlag", 1));
            s.banners.add(new JSONObject().put("bgUrl", "/banner/2.png").put("targetUrl", "")
                    .put("title", "Notice").put("targetJumpFlag", 0));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        s.executor = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized String captchaFor(String mail) {
        return lastCaptcha.get(mail);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized int probeCount() {
        return probes;
    }

    /** Bind bits of an account (Facebook 2, Google 16, mail 32), or null for an unknown uid. */
    public synchronized Integer bindMask(String uid) {
        User u = users.get(uid);
        return u == null ? null : mask(u);
    }

    /** Snapshot of an order {orderId,uid,uluProductId,extraData,verified}, or null. */
    public synchronized JSONObject order(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) return null;
        try {
            return new JSONObject().put("orderId", o.id).put("uid", o.uid).put("extraData", o.extraData)
                    .put("uluProductId", o.product.optString("uluProductId")).put("verified", o.verified);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void loadResources() throws IOException {
        try {
            JSONArray list = new JSONArray(new String(resource("/products.json"), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                products.put(p.getString("uluProductId"), p);
            }
        } catch (JSONException e) {
            throw new IOException("bad products.json", e);
        }
        bannerPng = resource("/banner.png");
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException(name + " is not on the classpath");
            return in.readAllBytes();
        }
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (garbled.contains(path)) {
                send(ex, 200, "text/html", "<html>Bad Gateway</html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && path.matches("/banner/\\d+\\.png")) {
                send(ex, 200, "image/png", bannerPng);
                return;
            }
            String reply;
            try {
                byte[] raw = ex.getRequestBody().readAllBytes();
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                String authCode = ex.getRequestHeaders().getFirst("authCode");
                String token = ex.getRequestHeaders().getFirst("token");
                synchronized (this) {
                    reply = "POST".equals(ex.getRequestMethod()) ? route(path, body, authCode, token) : null;
                }
            } catch (Exception e) {
                System.err.println("[BackendServer] " + path + " failed: " + e);
                reply = "{\"code\":-1}";
            }
            if (reply == null) {
                send(ex, 404, "application/json", "{\"code\":404}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Returns the one-line JSON reply, or null for an unknown path. Called with the lock held. */
    private String route(String path, JSONObject b, String authCode, String token) throws Exception {
        switch (path) {
            case "/v2/api/member/config/getInitConfig": return initConfig(b);
            case "/probe": probes++; return code(0);
            case "/api/member/user/register": return register(b);
            case "/api/member/user/login": return login(b, authCode);
            case "/api/member/user/autoLogin": return autoLogin(token);
            case "/api/member/user/sendForgetPwdCaptcha": return sendCaptcha(b.optString("mail"), true);
            case "/api/member/user/sendBindCaptcha": return sendCaptcha(b.optString("mail"), false);
            case "/api/member/user/resetPassword": return resetPassword(b);
            case "/api/member/user/binding": return binding(b, token);
            case "/api/member/user/unBind": return unBind(b, token);
            case "/api/member/user/getUserInfo": return userInfo(b, token);
            case "/api/fund/product/getProductList": return productList(b);
            case "/api/fund/order/apply": return applyOrder(b);
            case "/api/fund/order/checkGooglePay": return checkGooglePay(b);
            case "/api/member/log/logAdd": return logAdd(b);
            case "/api/operation/banner/getAllList": return bannerList();
            default: return null;
        }
    }

    // ---- endpoints ----

    private String initConfig(JSONObject b) throws JSONException {
        if (!signed(b)) return code(40010);
        if (!GAME_ID.equals(b.optString("gameId"))) return code(40004);
        String authCode = newId();
        String imei = b.optString("imei");
        deviceByAuthCode.put(authCode, imei.isEmpty() ? "anon-" + authCode : imei);
        JSONObject data = new JSONObject().put("authCode", authCode).put("apiUrl", base)
                .put("userCenterUrl", base + "/usercenter").put("policyUrl", base + "/policy")
                .put("communityUrl", base + "/community")
                .put("enableLoginList", new JSONArray().put(new JSONObject().put("type", 1))
                        .put(new JSONObject().put("type", 3)).put(new JSONObject().put("type", 4)))
                .put("probeList", new JSONArray().put(new JSONObject().put("url", base + "/probe")
                        .put("extraData", "{\"intervalTimer\":1000}")));
        return ok(data);
    }

    private String register(JSONObject b) throws JSONException {
        String mail = b.optString("mail"), password = b.optString("password");
        if (mail.isEmpty() || password.isEmpty()) return code(40001);
        if (uidByMail.containsKey(mail)) return code(40002);
        User u = newUser();
        setMail(u, mail, password);
        return userReply(u, true);
    }

    private String login(JSONObject b, String authCode) throws JSONException {
        switch (b.optInt("loginType", -1)) {
            case 1: {
                String device = authCode == null ? null : deviceByAuthCode.get(authCode);
                if (device == null) return code(40101);
                User u = users.get(guestByDevice.get(device));
                if (u != null) return userReply(u, false);
                u = newUser();
                guestByDevice.put(device, u.uid);
                return userReply(u, true);
            }
            case 2: {
                User u = users.get(uidByMail.get(b.optString("mail")));
                if (u == null || !u.password.equals(b.optString("password"))) return code(40003);
                return userReply(u, false);
            }
            case FACEBOOK:
            case GOOGLE: {
                int type = b.optInt("loginType");
                String accessId = b.optString("accessId");
                if (accessId.isEmpty() || b.optString("accessToken").isEmpty()) return code(40003);
                User u = users.get(uidByThird.get(type + ":" + accessId));
                if (u != null) return userReply(u, false);
                u = newUser();
                u.thirdIds.put(type, accessId);
                uidByThird.put(type + ":" + accessId, u.uid);
                return userReply(u, true);
            }
            default:
                return code(40000);
        }
    }

    private String autoLogin(String token) throws JSONException {
        User u = userByToken(token);
        return u == null ? code(40100) : userReply(u, false);
    }

    private String sendCaptcha(String mail, boolean forReset) {
        if (mail.isEmpty()) return code(40001);
        if (forReset && !uidByMail.containsKey(mail)) return code(40006);
        if (!forReset && uidByMail.containsKey(mail)) return code(40002);
        Long last = captchaTime.get(mail);
        long now = System.currentTimeMillis();
        if (last != null && now - last < resendWindowMillis) return code(40300);
        String captcha = String.format("%06d", random.nextInt(1000000));
        lastCaptcha.put(mail, captcha);
        liveCaptcha.put(mail, captcha);
        captchaTime.put(mail, now);
        System.out.println("[BackendServer] captcha for " + mail + ": " + captcha);
        return code(0);
    }

    private boolean takeCaptcha(String mail, String captcha) {
        if (captcha.isEmpty() || !captcha.equals(liveCaptcha.get(mail))) return false;
        liveCaptcha.remove(mail);
        return true;
    }

    private String resetPassword(JSONObject b) {
        String mail = b.optString("mail"), password = b.optString("password");
        if (password.isEmpty()) return code(40000);
        User u = users.get(uidByMail.get(mail));
        if (!takeCaptcha(mail, b.optString("captcha"))) return code(40008);
        if (u == null) return code(40006);
        u.password = password;
        return code(0);
    }

    private String binding(JSONObject b, String token) {
        String mail = b.optString("mail");
        if (mail.isEmpty()) return bindThird(b, token, true);
        User u = userByToken(token);
        if (u == null) u = userByToken(b.optString("token"));
        if (u == null) return code(40100);
        String password = b.optString("password");
        if (password.isEmpty()) return code(40000);
        String owner = uidByMail.get(mail);
        if (owner != null && !owner.equals(u.uid)) return code(40002);
        if (!takeCaptcha(mail, b.optString("captcha"))) return code(40008);
        if (u.mail != null) uidByMail.remove(u.mail);
        setMail(u, mail, password);
        return code(0);
    }

    private String unBind(JSONObject b, String token) {
        return bindThird(b, token, false);
    }

    private String bindThird(JSONObject b, String token, boolean bind) {
        User u = userByToken(b.optString("token"));
        if (u == null) u = userByToken(token);
        if (u == null) return code(40100);
        int type;
        try {
            type = Integer.parseInt(b.optString("loginType").trim());
        } catch (NumberFormatException e) {
            return code(40000);
        }
        if (type != FACEBOOK && type != GOOGLE) return code(40000);
        if (!bind) {
            String old = u.thirdIds.remove(type);
            if (old == null) return code(40514);
            uidByThird.remove(type + ":" + old);
            return code(0);
        }
        String accessId = b.optString("accessId");
        if (accessId.isEmpty()) return code(40000);
        String owner = uidByThird.get(type + ":" + accessId);
        if (owner != null && !owner.equals(u.uid)) return code(40512);
        String old = u.thirdIds.put(type, accessId);
        if (old != null) uidByThird.remove(type + ":" + old);
        uidByThird.put(type + ":" + accessId, u.uid);
        return code(0);
    }

    private String userInfo(JSONObject b, String token) throws JSONException {
        User u = userByToken(b.optString("token"));
        if (u == null) u = userByToken(token);
        if (u == null) return code(40100);
        return new JSONObject().put("code", 0).put("data", mask(u)).toString();
    }

    private String productList(JSONObject b) throws JSONException {
        JSONArray ids = b.optJSONArray("uluProductIds");
        JSONArray data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = ids.optJSONObject(i);
            JSONObject p = products.get(item == null ? ids.optString(i) : item.optString("id"));
            if (p != null) data.put(new JSONObject(p.toString()));
        }
        return ok(data);
    }

    private String applyOrder(JSONObject b) throws JSONException {
        if (!signed(b)) return code(40010);
        JSONObject p = products.get(b.optString("uluProductId"));
        if (p == null) return code(40601);
        Order o = new Order();
        o.id = "ULU" + (++orderSeq);
        o.uid = b.optString("uid");
        o.extraData = b.optString("extraData");
        o.product = p;
        orders.put(o.id, o);
        return ok(o.id);
    }

    private String checkGooglePay(JSONObject b) {
        if (!signed(b)) return code(40010);
        Order o = orders.get(b.optString("orderId"));
        if (o == null || o.verified) return code(40600);
        JSONObject purchase;
        try {
            purchase = new JSONObject(b.optString("purchaseData"));
        } catch (JSONException e) {
            return code(40600);
        }
        if (!o.id.equals(purchase.optString("developerPayload"))
                || !o.product.optString("storeProductId").equals(purchase.optString("productId"))) {
            return code(40600);
        }
        o.verified = true;
        return code(0);
    }

    private String logAdd(JSONObject b) throws JSONException {
        if (!signed(b)) return code(40010);
        events.add(new JSONObject(b.toString()));
        return code(0);
    }

    private String bannerList() throws JSONException {
        JSONArray records = new JSONArray();
        for (JSONObject r : new ArrayList<>(banners)) records.put(r);
        JSONObject data = new JSONObject().put("httpUrl", base).put("records", records);
        return new JSONObject().put("status", 200).put("data", data).toString();
    }

    // ---- helpers ----

    private User newUser() {
        User u = new User();
        u.uid = String.valueOf(++uidSeq);
        users.put(u.uid, u);
        return u;
    }

    private void setMail(User u, String mail, String password) {
        u.mail = mail;
        u.password = password;
        uidByMail.put(mail, u.uid);
    }

    private User userByToken(String token) {
        return token == null || token.isEmpty() ? null : users.get(uidByToken.get(token));
    }

    private static int mask(User u) {
        return (u.thirdIds.containsKey(FACEBOOK) ? 2 : 0) | (u.thirdIds.containsKey(GOOGLE) ? 16 : 0)
                | (u.mail != null ? 32 : 0);
    }

    private String userReply(User u, boolean created) throws JSONException {
        String token = newId();
        uidByToken.put(token, u.uid);
        return ok(new JSONObject().put("token", token).put("uid", u.uid).put("isRegister", created));
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String code(int code) {
        return "{\"code\":" + code + "}";
    }

    private static String ok(Object data) throws JSONException {
        return new JSONObject().put("code", 0).put("data", data).toString();
    }

    /** Checks `signature` against the client's scheme: MD5 of sorted key=value pairs + timestamp. */
    static boolean signed(JSONObject b) {
        String signature = b.optString("signature");
        Object timestamp = b.opt("timestamp");
        if (signature.isEmpty() || timestamp == null) return false;
        return signature.equals(sign(b, String.valueOf(timestamp)));
    }

    static String sign(JSONObject b, String timestamp) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = b.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!"signature".equals(k)) keys.add(k);
        }
        Collections.sort(keys);
        StringBuilder s = new StringBuilder();
        for (String k : keys) {
            if (s.length() > 0) s.append('&');
            s.append(k).append('=').append(String.valueOf(b.opt(k)));
        }
        return md5(s.append(timestamp).toString());
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte x : d) hex.append(String.format("%02X", x & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
