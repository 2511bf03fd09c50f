// Stand-in for the CalnoRex API server (not reachable here): every endpoint of network/CalnoRexAPIService, in memory, on 127.0.0.1.
package calnorex.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's REST server, in memory. Start it with {@code main(port)} or {@link #start(int)} (0 picks a free port).
 * Captcha codes go to stdout (the SMS stand-in) and to {@link #getCaptcha(String)}.
 * Records are JsonObjects under the app's JSON names; keys starting with "_" are internal and never sent.
 */
public class ApiServer {

    private static final int NEAR_METRES = 5000;     // reach of an event or a search without a radius
    private static final long CAPTCHA_MILLIS = 10 * 60 * 1000L;
    private static ApiServer sServer;

    private final HttpServer mHttp;
    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<Long, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mEvents = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mAttendees = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mFriendships = new LinkedHashMap<>();
    private final Map<Long, JsonObject> mNetworks = new LinkedHashMap<>();
    private final Map<String, JsonObject> mDevices = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, String> mCaptchas = new HashMap<>();
    private final Map<String, Long> mCaptchaTimes = new HashMap<>();
    private long mNextId = 1;

    private ApiServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.start();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("CalnoRex API stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    /** Starts a fresh server (stopping a running one) and returns its base URL, "http://127.0.0.1:PORT/". */
    public static synchronized String start(int port) throws IOException {
        stop();
        sServer = new ApiServer(port);
        return getBaseUrl();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.mHttp.stop(0);
            sServer = null;
        }
    }

    public static synchronized int getPort() {
        return sServer.mHttp.getAddress().getPort();
    }

    public static synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last captcha code generated for the mobile, or null. */
    public static String getCaptcha(String mobile) {
        ApiServer server = sServer;
        if (server == null) {
            return null;
        }
        synchronized (server) {
            return server.mCaptchas.get(mobile);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            JsonObject p = new JsonObject();                       // query + JSON body
            Map<String, byte[]> files = new HashMap<>();           // multipart file parts
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String kv : query.split("&")) {
                    String[] a = kv.split("=", 2);
                    p.addProperty(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
                }
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                readMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
            } else if (body.length > 0) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                    p.add(en.getKey(), en.getValue());
                }
            }
            String token = ex.getRequestHeaders().getFirst("x-access-token");
            JsonObject me = userByToken(token != null ? token : s(p, "token"));
            System.out.println("ApiServer: " + ex.getRequestMethod() + " /" + path);
            if (path.startsWith("api/File/RetrievePic/")) {
                byte[] file = mFiles.get(path.substring("api/File/RetrievePic/".length()));
                if (file == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, imageType(file), file);
                }
                return;
            }
            JsonObject out = route(path, p, files, me);
            if (out == null) {
                send(ex, 404, "text/plain", ("no endpoint /" + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", mGson.toJson(out).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Text parts go into p (JSON text as is), parts with a filename into files. */
    private static void readMultipart(byte[] body, String boundary, JsonObject p, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                files.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                p.addProperty(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- endpoints

    private JsonObject route(String path, JsonObject p, Map<String, byte[]> files, JsonObject me) {
        if (path.startsWith("api/Captcha/GenerateCaptcha/")) {
            String mobile = path.substring(path.lastIndexOf('/') + 1);
            String code = String.format("%06d", mRandom.nextInt(1000000));
            mCaptchas.put(mobile, code);
            mCaptchaTimes.put(mobile, System.currentTimeMillis());
            System.out.println("ApiServer: SMS to " + mobile + ": captcha " + code);
            return code(1, "验证码已发送");
        }
        if (path.startsWith("api/base/IsMobileExisting/")) {
            return code(userByMobile(path.substring(path.lastIndexOf('/') + 1)) != null ? 1 : 0, "");
        }
        if (path.startsWith("api/UserAdmin/SearchUser/")) {
            if (me == null) {
                return notLoggedIn();
            }
            String criteria = path.substring("api/UserAdmin/SearchUser/".length());
            JsonArray users = new JsonArray();
            for (JsonObject u : mUsers.values()) {
                if (criteria.equals(s(u, "mobile")) || criteria.equals(s(u, "user_account"))) {
                    users.add(profile(u));
                }
            }
            return with(code(1, ""), "Users", users);
        }
        if (path.startsWith("api/Friends/GetAllMyFriends/") || path.startsWith("api/Friends/GetTotalFriends/")) {
            if (me == null) {
                return notLoggedIn();
            }
            JsonArray list = friends(me, Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)));
            if (path.contains("GetTotal")) {
                return with(code(1, ""), "Total", list.size());
            }
            return with(code(1, ""), "ComposedFriends", list);
        }
        switch (path) {
            case "api/Captcha/ApplyCaptcha":
                return applyCaptcha(s(p, "mobile"), s(p, "captcha"));
            case "authenticate":
                return login(p);
            case "api/User/Register":
                return register(obj(p, "user"));
            case "api/User/ResetPassword": {
                JsonObject u = userByMobile(s(p, "mobile"));
                if (u == null || s(p, "newPwd").isEmpty()) {
                    return code(-1, "该手机号未注册");
                }
                u.addProperty("_password", s(p, "newPwd"));
                return with(code(1, "密码重置成功"), "User", own(u));
            }
            case "api/Device":
                return device(obj(p, "device"), obj(p, "action"));
            case "api/Friends/GetNearbyFriends":
                return nearbyFriends(p, me);
            case "api/event/listNearbyEvents":
            case "api/event/listNearbyEventsAndFriend":
                return nearbyEvents(p);
            case "api/Network/GetAllAliveAndroidNetworksByEventId": {
                JsonArray wfds = new JsonArray();
                for (JsonObject w : mNetworks.values()) {
                    if (i(w, "state") == 0 && l(w, "event_id") == l(p, "event_id")) {
                        wfds.add(w);
                    }
                }
                return with(code(1, ""), "WFDs", wfds);
            }
            case "api/Network/StepperAndroidNetworkAttendee":
            case "api/Network/CloseAndroidNetwork":
            case "api/Network/UpdateAndroidNetworkOwnerMacAddr": {
                JsonObject w = network(s(p, "network_no"));
                if (w == null) {
                    return code(-1, "网络不存在");
                }
                if (path.endsWith("StepperAndroidNetworkAttendee")) {
                    w.addProperty("total_attendee", Math.max(0, i(w, "total_attendee") + i(p, "direction")));
                } else if (path.endsWith("CloseAndroidNetwork")) {
                    w.addProperty("state", 1);
                } else {
                    w.addProperty("owner_mac_address", s(p, "owner_mac_address"));
                }
                return with(code(1, ""), "WFD", w);
            }
            case "api/Network/CreateAndroidNetwork":
                return createNetwork(p, me);
            case "api/EventAdmin/addEvent":
                return addEvent(p, files, me);
            default:
                break;
        }
        // everything below needs a logged-in user
        if (!path.startsWith("api/") || !isAuthPath(path)) {
            return null;
        }
        if (me == null) {
            return path.contains("GetUserById") ? userById(p, null) : notLoggedIn();
        }
        switch (path) {
            case "api/UserAdmin/CompleteUserInfoDetails":
                if (p.has("systemName")) {
                    me.addProperty("system_name", s(p, "systemName"));
                }
                if (p.has("calnorexRadius") && !s(p, "calnorexRadius").isEmpty()) {
                    me.addProperty("calnorex_radius", i(p, "calnorexRadius"));
                }
                if (p.has("isDiscoverableStranger") && !s(p, "isDiscoverableStranger").isEmpty()) {
                    me.addProperty("discoverable_stranger", i(p, "isDiscoverableStranger"));
                }
                if (p.has("gender") && !s(p, "gender").isEmpty()) {
                    me.addProperty("gender", i(p, "gender"));
                }
                if (p.has("age") && !s(p, "age").isEmpty()) {
                    me.addProperty("age", i(p, "age"));
                }
                if (p.has("region")) {
                    me.addProperty("region", s(p, "region"));
                }
                return with(code(1, "保存成功"), "User", own(me));
            case "api/UserAdmin/UpdateUserStatus":
                me.addProperty("current_loc_lat", d(p, "lat"));
                me.addProperty("current_loc_lon", d(p, "lon"));
                me.addProperty("_online", System.currentTimeMillis());
                return code(1, "");
            case "api/UserAdmin/UpdateMobileAndSystemName": {
                JsonObject other = userByMobile(s(p, "mobile"));
                if (s(p, "mobile").isEmpty() || other != null && other != me) {
                    return code(-1, "该手机号已被使用");
                }
                me.addProperty("mobile", s(p, "mobile"));
                if (p.has("systemName")) {
                    me.addProperty("system_name", s(p, "systemName"));
                }
                return with(code(1, "手机号修改成功"), "User", own(me));
            }
            case "api/UserAdmin/GetUserById":
                return userById(p, me);
            case "api/UserThumbnailAdmin/UpdateUserThumbnail": {
                byte[] file = files.get("user_thumbnail");
                if (file == null) {
                    return code(-1, "没有图片");
                }
                String name = storeFile(file, "u" + l(me, "id"));
                me.addProperty("thumbnail_url", name);
                JsonObject f = new JsonObject();
                f.addProperty("FilePath", name);
                return with(code(1, ""), "File", f);
            }
            case "api/Friends/AddFriend":
                return addFriend(me, mUsers.get(l(p, "userId")), s(p, "message"));
            case "api/Friends/UpdateFriendshipStatus": {
                JsonObject f = mFriendships.get(l(p, "friendId"));
                if (f == null || l(f, "_to") != l(me, "id")) {
                    return code(-1, "好友申请不存在");
                }
                f.addProperty("status", i(p, "status"));
                return code(1, "");
            }
            case "api/Friends/DeleteFriend": {
                JsonObject f = mFriendships.get(l(p, "friendId"));
                if (f == null || l(f, "_to") != l(me, "id") && l(f, "_from") != l(me, "id")) {
                    return code(-1, "好友不存在");
                }
                mFriendships.remove(l(f, "fid"));
                return code(1, "");
            }
            case "api/Friends/CheckContacts":
                return checkContacts(me, obj(p, "contacts"));
            case "api/Friends/GetRecommendedFriends":
                return with(code(1, ""), "Friends", recommended(me));
            case "api/Friends/GetTotalRecommendedFriends":
                return with(code(1, ""), "Total", recommended(me).size());
            case "api/EventAdmin/JoinEventByEventId":
                return joinEvent(mEvents.get(l(p, "event_id")), me, s(p, "device_id"));
            case "api/EventAdmin/QuitEventByEventId": {
                // the caller (known by token) ends their own attendance, whatever attendee_id the phone sends
                JsonObject a = attendee(l(p, "event_id"), l(me, "id"));
                if (a == null || i(a, "status") != 1) {
                    return code(-1, "未参加该活动");
                }
                a.addProperty("status", 0);
                a.addProperty("quit_date", now());
                return code(1, "");
            }
            case "api/EventAdmin/GetAttendees": {
                JsonArray list = new JsonArray();
                for (JsonObject a : mAttendees.values()) {
                    if (l(a, "event_id") == l(p, "eventId") && i(a, "status") == 1) {
                        JsonObject u = mUsers.get(l(a, "user_id"));
                        JsonObject f = new JsonObject();
                        f.addProperty("user_id", s(u, "id"));
                        f.addProperty("is_friend", isFriend(me, u) ? 1 : 0);
                        f.addProperty("system_name", s(u, "system_name"));
                        f.addProperty("gender", u.has("gender") ? i(u, "gender") : -1);
                        f.addProperty("user_account", s(u, "user_account"));
                        f.addProperty("thumbnail_url", s(u, "thumbnail_url"));
                        list.add(f);
                    }
                }
                return with(code(1, ""), "Attendees", list);
            }
            default:
                return null;
        }
    }

    private static boolean isAuthPath(String path) {
        return path.startsWith("api/UserAdmin/") || path.startsWith("api/UserThumbnailAdmin/")
                || path.startsWith("api/Friends/") || path.startsWith("api/EventAdmin/");
    }

    // ---------------------------------------------------------------- users and captcha

    private JsonObject applyCaptcha(String mobile, String captcha) {
        String code = mCaptchas.get(mobile);
        if (code != null && code.equals(captcha) && System.currentTimeMillis() - mCaptchaTimes.get(mobile) < CAPTCHA_MILLIS) {
            return code(1, "验证成功");
        }
        return code(0, "验证码错误或已过期");
    }

    private JsonObject login(JsonObject p) {
        JsonObject u = p.has("mobile") ? userByMobile(s(p, "mobile")) : null;
        if (u == null && p.has("userAccount")) {
            for (JsonObject x : mUsers.values()) {
                if (s(x, "user_account").equals(s(p, "userAccount"))) {
                    u = x;
                }
            }
        }
        if (u == null || !s(u, "_password").equals(s(p, "pwd"))) {
            return code(0, "账号或密码错误");
        }
        return with(code(1, "登录成功"), "User", own(u));
    }

    private JsonObject register(JsonObject given) {
        String mobile = s(given, "mobile");
        if (mobile.isEmpty() || s(given, "password").isEmpty()) {
            return code(-1, "手机号和密码不能为空");
        }
        if (userByMobile(mobile) != null) {
            return code(-1, "该手机号已注册");
        }
        String account;
        do {
            account = String.valueOf(10000000 + mRandom.nextInt(90000000));
        } while (userByAccount(account) != null);
        JsonObject u = new JsonObject();
        long id = mNextId++;
        u.addProperty("id", id);
        u.addProperty("user_guid", UUID.randomUUID().toString());
        u.addProperty("user_account", account);
        u.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        u.addProperty("mobile", mobile);
        u.addProperty("system_name", "");
        u.addProperty("thumbnail_url", "");
        u.addProperty("age", i(given, "age"));
        u.addProperty("current_loc_lat", d(given, "current_loc_lat"));
        u.addProperty("current_loc_lon", d(given, "current_loc_lon"));
        u.addProperty("calnorex_radius", i(given, "calnorex_radius"));
        u.addProperty("discoverable_stranger", 1);
        u.addProperty("_password", s(given, "password"));
        mUsers.put(id, u);
        return with(code(1, "注册成功"), "User", own(u));
    }

    private JsonObject userById(JsonObject p, JsonObject me) {
        JsonObject u = p.has("id") && !s(p, "id").isEmpty() ? mUsers.get(l(p, "id")) : null;
        if (u == null) {
            return code(0, "用户不存在");
        }
        return with(with(code(1, ""), "User", profile(u)), "IsFriend", isFriend(me, u) ? 1 : 0);
    }

    private JsonObject device(JsonObject device, JsonObject action) {
        String key = s(device, "uuid");
        for (String k : new String[] {"imei", "imsi", "mac_addr"}) {
            key = key.isEmpty() ? s(device, k) : key;
        }
        JsonObject d = mDevices.get(key);
        if (d == null || key.isEmpty()) {
            d = new JsonObject();
            d.addProperty("_id", mNextId++);
            d.add("_actions", new JsonArray());
            mDevices.put(key.isEmpty() ? "#" + l(d, "_id") : key, d);
        }
        d.add("device", device);
        action.addProperty("date", now());
        d.getAsJsonArray("_actions").add(action);
        System.out.println("ApiServer: device " + l(d, "_id") + " " + action);
        return with(code(1, ""), "DeviceId", l(d, "_id"));
    }

    private JsonObject nearbyFriends(JsonObject p, JsonObject me) {
        int radius = i(p, "radius") > 0 ? i(p, "radius") : me != null && i(me, "calnorex_radius") > 0 ? i(me, "calnorex_radius") : NEAR_METRES;
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        for (JsonObject u : mUsers.values()) {
            double dist = distance(d(p, "lat"), d(p, "lon"), d(u, "current_loc_lat"), d(u, "current_loc_lon"));
            if (u == me || !u.has("_online") || dist > radius || i(u, "discoverable_stranger") != 1 && !isFriend(me, u)) {
                continue;
            }
            JsonObject f = new JsonObject();
            f.addProperty("fid", l(u, "id"));
            f.addProperty("id", l(u, "id"));
            for (String k : new String[] {"system_name", "user_account", "mobile", "thumbnail_url"}) {
                f.addProperty(k, s(u, k));
            }
            f.addProperty("current_loc_lat", d(u, "current_loc_lat"));
            f.addProperty("current_loc_lon", d(u, "current_loc_lon"));
            f.addProperty("distance", String.valueOf(Math.round(dist)));
            f.addProperty("onlinetime", String.valueOf((now - l(u, "_online")) / 60000));
            list.add(f);
        }
        return with(code(1, ""), "Friends", list);
    }

    // ---------------------------------------------------------------- friends

    /** status 1: my friends; status 0: requests waiting for my answer. */
    private JsonArray friends(JsonObject me, int status) {
        long id = l(me, "id");
        JsonArray list = new JsonArray();
        for (JsonObject f : mFriendships.values()) {
            boolean mine = status == 1 ? l(f, "_from") == id || l(f, "_to") == id : l(f, "_to") == id;
            if (mine && i(f, "status") == status) {
                JsonObject other = mUsers.get(l(f, "_from") == id ? l(f, "_to") : l(f, "_from"));
                JsonObject c = new JsonObject();
                c.addProperty("fid", l(f, "fid"));
                c.addProperty("id", s(other, "id"));
                for (String k : new String[] {"system_name", "user_account", "mobile"}) {
                    c.addProperty(k, s(other, k));
                }
                c.addProperty("message", s(f, "message"));
                c.addProperty("gender", other.has("gender") ? i(other, "gender") : -1);
                c.addProperty("thumbnail", s(other, "thumbnail_url"));
                c.addProperty("status", String.valueOf(status));
                list.add(c);
            }
        }
        return list;
    }

    private JsonObject addFriend(JsonObject me, JsonObject to, String message) {
        if (to == null) {
            return code(101, "用户不存在");
        }
        if (to == me) {
            return code(101, "不能添加自己为好友");
        }
        JsonObject f = friendship(me, to);
        if (f != null) {
            return code(101, i(f, "status") == 1 ? "你们已经是好友了"
                    : l(f, "_from") == l(me, "id") ? "好友申请已发送，请等待对方确认" : "对方已向你发送好友申请，请在新的朋友中接受");
        }
        f = new JsonObject();
        long fid = mNextId++;
        f.addProperty("fid", fid);
        f.addProperty("_from", l(me, "id"));
        f.addProperty("_to", l(to, "id"));
        f.addProperty("message", message);
        f.addProperty("status", 0);
        mFriendships.put(fid, f);
        return code(1, "好友申请已发送");
    }

    private JsonObject friendship(JsonObject a, JsonObject b) {
        for (JsonObject f : mFriendships.values()) {
            if (a != null && b != null && (l(f, "_from") == l(a, "id") && l(f, "_to") == l(b, "id")
                    || l(f, "_from") == l(b, "id") && l(f, "_to") == l(a, "id"))) {
                return f;
            }
        }
        return null;
    }

    private boolean isFriend(JsonObject a, JsonObject b) {
        JsonObject f = friendship(a, b);
        return f != null && i(f, "status") == 1;
    }

    /** "0": I asked them and they have not answered; "1": friends; "-1": a user with no request from me yet. */
    private String relation(JsonObject me, JsonObject u) {
        JsonObject f = friendship(me, u);
        if (f == null || i(f, "status") != 1 && l(f, "_from") != l(me, "id")) {
            return "-1";
        }
        return String.valueOf(i(f, "status"));
    }

    private JsonObject checkContacts(JsonObject me, JsonObject contacts) {
        JsonArray result = new JsonArray();
        for (JsonElement e : contacts.has("result") ? contacts.getAsJsonArray("result") : new JsonArray()) {
            String mobile = s(e.getAsJsonObject(), "mobile");
            JsonObject u = userByMobile(mobile);
            JsonObject c = new JsonObject();
            c.addProperty("mobile", mobile);
            if (u != null && u != me) {
                c.addProperty("user_id", l(u, "id"));
                c.addProperty("user_account", s(u, "user_account"));
                c.addProperty("system_name", s(u, "system_name"));
                c.addProperty("status", relation(me, u));
                result.add(c);
            }
        }
        return with(code(1, ""), "result", result);
    }

    /** People who attended my events and are not my friends, with the number of shared events. */
    private JsonArray recommended(JsonObject me) {
        Map<Long, Set<Long>> shared = new LinkedHashMap<>();
        for (JsonObject mine : mAttendees.values()) {
            if (l(mine, "user_id") != l(me, "id")) {
                continue;
            }
            for (JsonObject a : mAttendees.values()) {
                if (l(a, "event_id") == l(mine, "event_id") && l(a, "user_id") != l(me, "id")) {
                    shared.computeIfAbsent(l(a, "user_id"), k -> new HashSet<>()).add(l(a, "event_id"));
                }
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Set<Long>> e : shared.entrySet()) {
            JsonObject u = mUsers.get(e.getKey());
            if (isFriend(me, u)) {
                continue;
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", l(u, "id"));
            r.addProperty("gender", u.has("gender") ? i(u, "gender") : -1);
            for (String k : new String[] {"mobile", "user_account", "system_name"}) {
                r.addProperty(k, s(u, k));
            }
            r.addProperty("thumbnail", s(u, "thumbnail_url"));
            r.addProperty("times", e.getValue().size());
            if ("0".equals(relation(me, u))) {
                r.addProperty("status", "0");
            }
            list.add(r);
        }
        return list;
    }

    // ---------------------------------------------------------------- events and networks

    private JsonObject addEvent(JsonObject p, Map<String, byte[]> files, JsonObject me) {
        if (me == null) {
            return rst("Error", "未登录");
        }
        JsonObject given = obj(p, "event");
        JsonObject e = new JsonObject();
        long id = mNextId++;
        int type = given.has("device_type") ? i(given, "device_type") : 2;
        int hours = given.has("event_timeout") ? i(given, "event_timeout") : 24;
        e.addProperty("id", id);
        e.addProperty("event_guid", UUID.randomUUID().toString());
        e.addProperty("event_name", s(given, "event_name"));
        e.addProperty("user_account", s(me, "user_account"));
        e.addProperty("owner", s(given, "owner"));
        e.addProperty("is_active", 1);
        e.addProperty("creator", l(me, "id"));
        e.addProperty("modified_by", l(me, "id"));
        e.addProperty("created_date", now());
        e.addProperty("modified_date", now());
        e.addProperty("device_id", l(given, "device_id"));
        e.addProperty("device_type", type);
        e.addProperty("loc_lat", d(given, "loc_lat"));
        e.addProperty("loc_lon", d(given, "loc_lon"));
        e.addProperty("area_radius", NEAR_METRES);
        e.addProperty("event_password", s(given, "event_password"));
        e.addProperty("event_duration", hours * 3600);
        e.addProperty("_expires", System.currentTimeMillis() + hours * 3600000L);
        // type 2 is chatted online in a chat room; type 3 (Wi-Fi Direct) offline over its own service uuid
        e.addProperty("easemob_roomid", type == 2 ? String.valueOf(1000000000L + id) : "");
        e.addProperty("transfer_service_uuid", type == 3 ? UUID.randomUUID().toString().toUpperCase() : "");
        e.addProperty("background_url", files.containsKey("event_bg") ? storeFile(files.get("event_bg"), "e" + id) : "");
        mEvents.put(id, e);
        JsonObject attendee = joinEvent(e, me, s(given, "device_id")).getAsJsonObject("Attendee");
        JsonObject data = new JsonObject();
        data.add("event", eventOut(e, null, me));
        data.add("attendee", attendee);
        return with(rst("OK", ""), "Data", data);
    }

    private JsonObject joinEvent(JsonObject e, JsonObject me, String deviceId) {
        if (e == null || !active(e)) {
            return code(-1, "活动不存在或已结束");
        }
        JsonObject a = attendee(l(e, "id"), l(me, "id"));
        if (a == null || i(a, "status") != 1) {
            a = new JsonObject();
            long id = mNextId++;
            a.addProperty("id", id);
            a.addProperty("event_id", l(e, "id"));
            a.addProperty("user_id", l(me, "id"));
            a.addProperty("device_id", deviceId);
            a.addProperty("status", 1);
            a.addProperty("attended_date", now());
            mAttendees.put(id, a);
        }
        return with(code(1, ""), "Attendee", a);
    }

    /** The latest attendee record of the user in the event. */
    private JsonObject attendee(long eventId, long userId) {
        JsonObject found = null;
        for (JsonObject a : mAttendees.values()) {
            if (l(a, "event_id") == eventId && l(a, "user_id") == userId) {
                found = a;
            }
        }
        return found;
    }

    private JsonObject nearbyEvents(JsonObject p) {
        JsonObject asker = mUsers.get(l(p, "userid"));
        JsonArray list = new JsonArray();
        for (JsonObject e : mEvents.values()) {
            double dist = distance(d(p, "lat"), d(p, "lon"), d(e, "loc_lat"), d(e, "loc_lon"));
            if (active(e) && dist <= i(e, "area_radius")) {
                list.add(eventOut(e, dist, asker));
            }
        }
        return with(rst("OK", ""), "Data", list);
    }

    /** The event as sent: with online count, the asker's friends among the attendees and the distance. */
    private JsonObject eventOut(JsonObject e, Double dist, JsonObject asker) {
        JsonObject out = strip(e);
        int online = 0;
        int friends = 0;
        for (JsonObject a : mAttendees.values()) {
            if (l(a, "event_id") == l(e, "id") && i(a, "status") == 1) {
                online++;
                friends += isFriend(asker, mUsers.get(l(a, "user_id"))) ? 1 : 0;
            }
        }
        out.addProperty("onlinecounts", online);
        out.addProperty("friendCount", friends);
        out.addProperty("is_active", active(e) ? 1 : 0);
        if (dist != null) {
            out.addProperty("distance", String.valueOf(Math.round(dist)));
        }
        return out;
    }

    private static boolean active(JsonObject e) {
        return i(e, "is_active") == 1 && System.currentTimeMillis() < l(e, "_expires");
    }

    private JsonObject createNetwork(JsonObject p, JsonObject me) {
        JsonObject w = new JsonObject();
        long id = mNextId++;
        String number = s(p, "network_no");
        long owner = me != null ? l(me, "id") : -1;
        w.addProperty("id", id);
        w.addProperty("event_id", l(p, "event_id"));
        w.addProperty("network_number", number.isEmpty() ? String.valueOf(id) : number);
        w.addProperty("network_owner_id", owner);
        w.addProperty("owner_mac_address", s(p, "owner_mac_address"));
        w.addProperty("owner_device_id", l(p, "owner_device_id"));
        w.addProperty("created_date", now());
        w.addProperty("creator", owner);
        w.addProperty("total_attendee", i(p, "total_attendee"));
        w.addProperty("state", 0);
        mNetworks.put(id, w);
        return with(code(1, ""), "WFD", w);
    }

    /** The latest alive network with this number, else the latest with it. */
    private JsonObject network(String number) {
        JsonObject found = null;
        for (JsonObject w : mNetworks.values()) {
            if (s(w, "network_number").equals(number) && (found == null || i(found, "state") != 0 || i(w, "state") == 0)) {
                found = w;
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject userByToken(String token) {
        for (JsonObject u : mUsers.values()) {
            if (token != null && s(u, "token").equals(token)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject userByMobile(String mobile) {
        for (JsonObject u : mUsers.values()) {
            if (!mobile.isEmpty() && s(u, "mobile").equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject userByAccount(String account) {
        for (JsonObject u : mUsers.values()) {
            if (s(u, "user_account").equals(account)) {
                return u;
            }
        }
        return null;
    }

    private String storeFile(byte[] bytes, String prefix) {
        String name = prefix + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        mFiles.put(name, bytes);
        return name;
    }

    /** The user as its owner gets it (with token). */
    private static JsonObject own(JsonObject u) {
        return strip(u);
    }

    /** Another user's public profile (no token). */
    private static JsonObject profile(JsonObject u) {
        JsonObject out = strip(u);
        out.remove("token");
        return out;
    }

    private static JsonObject strip(JsonObject o) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> en : o.entrySet()) {
            if (!en.getKey().startsWith("_")) {
                out.add(en.getKey(), en.getValue().deepCopy());
            }
        }
        return out;
    }

    private static JsonObject code(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Msg", msg);
        return o;
    }

    private static JsonObject notLoggedIn() {
        return code(-1, "未登录");
    }

    private static JsonObject rst(String rst, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("rst", rst);
        o.addProperty("msg", msg);
        return o;
    }

    private JsonObject with(JsonObject o, String key, Object value) {
        o.add(key, value instanceof JsonElement ? (JsonElement) value : mGson.toJsonTree(value));
        return o;
    }

    /** A property that is an object, or JSON text of one (Register.user, Device.device, CheckContacts.contacts...). */
    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e != null && e.isJsonPrimitive()) {
            e = JsonParser.parseString(e.getAsString());
        }
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** Strings and numbers alike, "" when absent. */
    private static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    private static double d(JsonObject o, String key) {
        String v = s(o, key);
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static long l(JsonObject o, String key) {
        return (long) d(o, key);
    }

    private static int i(JsonObject o, String key) {
        return (int) d(o, key);
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
