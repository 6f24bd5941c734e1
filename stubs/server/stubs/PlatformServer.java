// Stand-in for the platform server and the car link (see the class comment): not the real service.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the platform the app talks to (the server that commands the boxes: app.iot-service,
 * app.devhub and app.iot-platform) and for the car link (api.vendor, api.car-link, api.carservice),
 * in-process, over HTTPS on 127.0.0.1:443. It routes on the path only (any host), answers from
 * stubs/seed.json, keeps what the app writes (in memory, for the life of the JVM) and serves
 * stubs/files/ and the uploads under /files/. The names reach it through stubs/hosts
 * (-Djdk.net.hosts.file); its certificate, signed by a root made here with okhttp-tls and naming every
 * host of that file, is trusted through the javax.net.ssl.trustStore setting, not by the app's clients.
 */
public class PlatformServer {

    static final File DIR = new File("stubs");
    static final Gson gson = new GsonBuilder().serializeNulls().create();
    static final List<String> MODES = Arrays.asList("refrigeration", "heating", "dehumidity", "ventilate");
    static final List<String> FAN_SPEEDS = Arrays.asList("lowWind", "mediWind", "highWind", "sLowWind", "sHighWind");
    static final List<String> SCENES = Arrays.asList("default", "leaveHome");

    static JsonObject db;
    /** token -> user name, for the calls that act on the signed-in user */
    static final Map<String, String> tokens = new HashMap<>();
    /** uploaded files by name, and the name of each attachment id */
    static final Map<String, byte[]> uploads = new HashMap<>();
    static final Map<String, String> attachments = new HashMap<>();
    static int nextId = 1001;

    /**
     * Starts the server once per JVM. When port 443 is already taken (the copy of this class in
     * another Robolectric sandbox started it), it does nothing: that server and the JVM-wide trust
     * setting it made are used.
     */
    public static synchronized void start() {
        HttpsServer server;
        try {
            // the address the hosts file gives the platform's names (127.0.0.1)
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app.devhub.example"), 443), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            db = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()), UTF_8)).getAsJsonObject();

            HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("stubs root").build();
            HeldCertificate.Builder cert = new HeldCertificate.Builder().signedBy(root).commonName("stubs platform");
            // every name of stubs/hosts (after the address on each line)
            for (String line : Files.readAllLines(new File(DIR, "hosts").toPath())) {
                String[] names = line.startsWith("#") ? new String[0] : line.trim().split("\\s+");
                for (int i = 1; i < names.length; i++) {
                    cert.addSubjectAlternativeName(names[i]);
                }
            }
            HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(cert.build(), root.certificate()).build();
            // TLS of the first provider: Conscrypt under Robolectric (SunJSSE's TLS classes fail to
            // initialise once Conscrypt comes first), SunJSSE elsewhere, initialised here at once
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(new KeyManager[]{serverCerts.keyManager()}, null, null);
            ssl.createSSLEngine();
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));

            KeyStore trust = KeyStore.getInstance("PKCS12", "SUN");
            trust.load(null, null);
            trust.setCertificateEntry("stubs-root", root.certificate());
            File trustFile = File.createTempFile("stubs-trust", ".p12");
            trustFile.deleteOnExit();
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trust.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

            server.createContext("/", PlatformServer::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubs-platform");
                t.setDaemon(true);
                return t;
            }));
            // the server's dispatcher thread takes the daemon flag of the thread that starts it
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            server.stop(0);
            throw new IllegalStateException(e);
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    static void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            synchronized (PlatformServer.class) {
                reply = route(ex, ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()), body.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        ex.getResponseBody().write(reply.bytes);
        ex.close();
    }

    static Reply route(HttpExchange ex, String path, Map<String, String> q, byte[] raw) {
        if (path.startsWith("/files/")) {
            return file(path.substring("/files/".length()));
        }
        if (path.startsWith("/api/")) {
            return carLink(ex, path, raw);
        }
        JsonObject in = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("json") && raw.length > 0
                ? JsonParser.parseString(new String(raw, UTF_8)).getAsJsonObject() : new JsonObject();
        JsonObject box = find(db.getAsJsonArray("boxes"), "edgeNo", q.containsKey("edgeNo") ? q.get("edgeNo") : str(in, "edgeNo"));
        JsonObject user = find(db.getAsJsonArray("users"), "userName", tokens.get(bearer(ex)));
        switch (path) {
            // account
            case "/system/passport/login": {
                JsonObject u = find(db.getAsJsonArray("users"), "userName", str(in, "username"));
                if (u == null || !str(u, "password").equals(str(in, "password"))) {
                    return error("用户名或密码错误");
                }
                String token = "tk-" + UUID.randomUUID();
                tokens.put(token, str(u, "userName"));
                JsonObject data = new JsonObject();
                data.addProperty("token", token);
                data.addProperty("expire", 7200);
                data.add("mqttUsername", u.get("mqttUsername"));
                data.add("mqttPassword", u.get("mqttPassword"));
                return ok("登录成功", data);
            }
            case "/system/passport/loginOut":
                tokens.remove(bearer(ex));
                return ok("退出成功", null);
            case "/system/user/profile": {
                if (user == null) {
                    return error("登录已失效，请重新登录");
                }
                JsonObject data = new JsonObject();
                for (String key : new String[]{"avatar", "userNickname", "userName", "address", "mobile", "uuid"}) {
                    data.add(key, user.get(key));
                }
                return ok(null, data);
            }
            case "/system/user/updatePwd":
                if (user == null) {
                    return error("登录已失效，请重新登录");
                }
                if (!str(user, "password").equals(str(in, "oldPassword"))) {
                    return error("原密码错误");
                }
                user.add("password", in.get("newPassword"));
                return ok("ok", new JsonPrimitive("密码修改成功"));
            case "/system/user/avatar": {
                String id = user == null ? null : upload(ex, raw, "avatar");
                if (id == null) {
                    return error(user == null ? "登录已失效，请重新登录" : "没有收到图片");
                }
                user.addProperty("avatar", url(ex, id));
                return ok("头像修改成功", user.get("avatar"));
            }
            case "/system/user/edit":
                if (user == null) {
                    return error("登录已失效，请重新登录");
                }
                for (String key : new String[]{"userNickname", "mobile"}) {
                    if (in.has(key)) {
                        user.add(key, in.get(key));
                    }
                }
                return ok("修改成功", null);
            // app
            case "/system/launch/appConfig":
                return ok(null, db.get("appConfig"));
            case "/system/launch/appVersion":
                return ok(null, db.get("appVersion"));
            case "/system/home/getLastTheme":
                return box == null ? error("主机不存在") : ok(null, db.get("theme"));
            case "/system/app/upImg": {
                String id = upload(ex, raw, "image");
                if (id == null) {
                    return error("没有收到图片");
                }
                JsonObject data = new JsonObject();
                data.addProperty("attachId", id);
                data.addProperty("url", url(ex, id));
                return ok("上传成功", data);
            }
            case "/system/app/feedback":
                if (String.valueOf(str(in, "content")).length() > 500) {
                    return error("反馈内容不能超过500字");
                }
                for (String id : String.valueOf(str(in, "attachIds")).split(",")) {
                    if (!id.isEmpty() && !id.equals("null") && !attachments.containsKey(id)) {
                        return error("附件不存在");
                    }
                }
                if (!db.has("feedbacks")) {
                    db.add("feedbacks", new JsonArray());
                }
                db.getAsJsonArray("feedbacks").add(in);
                return ok("提交成功", null);
            // home
            case "/system/home/listEdge": {
                JsonArray data = new JsonArray();
                for (JsonElement b : db.getAsJsonArray("boxes")) {
                    data.add(primitives(b.getAsJsonObject()));
                }
                return ok(null, data);
            }
            case "/system/home/systemState": {
                if (box == null) {
                    return error("主机不存在");
                }
                JsonObject data = box.getAsJsonObject("state").deepCopy();
                data.add("status", box.get("status"));
                return ok(null, data);
            }
            case "/system/home/cityWeather":
                return box == null ? error("主机不存在") : ok(null, box.get("weather"));
            case "/system/home/todayElecLogs":
                return box == null ? error("主机不存在") : ofType(box.getAsJsonArray("elecLogs"), q.get("type"));
            case "/system/home/listNotice": {
                JsonArray data = new JsonArray();
                for (JsonElement n : db.getAsJsonArray("notices")) {
                    if (str(n.getAsJsonObject(), "type").equals(q.get("type"))) {
                        data.add(n);
                    }
                }
                return ok(null, data);
            }
            case "/system/business/changeWindSpeed":
                return setState(box, "fanSpeed", str(in, "fanSpeed"), FAN_SPEEDS);
            case "/system/business/changeScene":
                return setState(box, "scene", str(in, "scene"), SCENES);
            case "/system/business/changeMode": {
                // systemSwitch false: the user tapped the active mode, the system goes off and keeps its mode
                boolean on = in.has("systemSwitch") && in.get("systemSwitch").getAsBoolean();
                Reply reply = setState(box, on ? "mode" : "-", str(in, "mode"), MODES);
                if (box != null && MODES.contains(str(in, "mode"))) {
                    box.getAsJsonObject("state").addProperty("systemSwitch", on);
                }
                return reply;
            }
            // rooms and devices
            case "/system/smartHome/deviceGroups": {
                if (box == null) {
                    return error("主机不存在");
                }
                JsonArray data = new JsonArray();
                for (JsonElement g : db.getAsJsonArray("groups")) {
                    JsonObject group = g.getAsJsonObject();
                    // the rooms screen asks without categoryId (area groups), the car entry with categoryId=8
                    if (!Objects.equals(q.get("categoryId"), str(group, "categoryId"))) {
                        continue;
                    }
                    JsonArray list = new JsonArray();
                    for (JsonElement d : db.getAsJsonArray("devices")) {
                        JsonObject device = d.getAsJsonObject();
                        if (str(device, "edgeNo").equals(str(box, "edgeNo")) && group.getAsJsonArray("categories").contains(device.get("categoryId"))) {
                            list.add(leaf(device));
                        }
                    }
                    JsonObject out = new JsonObject();
                    out.add("id", group.get("id"));
                    out.add("name", group.get("name"));
                    out.add("list", list);
                    data.add(out);
                }
                return ok(null, data);
            }
            case "/system/smartHome/getInfo": {
                JsonObject room = find(db.getAsJsonArray("devices"), "deviceId", q.get("deviceId"));
                if (room == null || !room.has("tempSet")) {
                    return error("房间不存在");
                }
                JsonObject data = primitives(room);
                data.add("switchValue", room.get(room.get("power").getAsBoolean() ? "switchTrueValue" : "switchFalseValue"));
                data.add("tempSet", room.get("tempSet"));
                data.add("modeEleList", room.get("modeEleList"));
                return ok(null, data);
            }
            case "/system/smartHome/tempTrend": {
                JsonObject room = find(db.getAsJsonArray("devices"), "deviceId", q.get("deviceId"));
                return room == null || !room.has("trend") ? error("房间不存在") : ofType(room.getAsJsonArray("trend"), q.get("type"));
            }
            case "/system/writeProperties/powerSet": {
                JsonObject device = device(box, in);
                if (device == null) {
                    return error("设备不存在");
                }
                String value = str(in, "value");
                boolean on = "1".equals(value) || "true".equals(value) || Objects.equals(value, str(device, "switchTrueValue"));
                if (device.has("tempSet")) {
                    device.addProperty("power", on);
                } else if (device.has("values") && device.getAsJsonObject("values").has("switch")) {
                    device.getAsJsonObject("values").addProperty("switch", on);
                } else {
                    return error("设备没有开关");
                }
                return ok(on ? "已开启" : "已关闭", null);
            }
            case "/system/writeProperties/tempSet": {
                JsonObject room = device(box, in);
                if (room == null || !room.has("tempSet")) {
                    return error("房间不存在");
                }
                JsonObject tempSet = room.getAsJsonObject("tempSet");
                double temp;
                try {
                    temp = Double.parseDouble(str(in, "temp"));
                } catch (Exception e) {
                    return error("温度无效");
                }
                if (temp < Double.parseDouble(str(tempSet, "min")) || temp > Double.parseDouble(str(tempSet, "max"))) {
                    return error("温度超出范围");
                }
                tempSet.add("value", in.get("temp"));
                return ok("ok", null);
            }
            case "/system/writeProperties/modeSet": {
                JsonObject room = device(box, in);
                if (room == null || find(room.getAsJsonArray("modeEleList"), "value", str(in, "mode")) == null) {
                    return error(room == null ? "房间不存在" : "模式无效");
                }
                room.add("mode", in.get("mode"));
                return ok("ok", null);
            }
            case "/system/writeProperties/windSpeedSet": {
                JsonObject room = device(box, in);
                if (room == null || !room.has("tempSet") || !FAN_SPEEDS.contains(str(in, "windSpeed"))) {
                    return error(room == null ? "房间不存在" : "风速无效");
                }
                room.add("windSpeed", in.get("windSpeed"));
                return ok("ok", null);
            }
            case "/system/smartHome/getSkeleton": {
                JsonObject device = find(db.getAsJsonArray("devices"), "deviceNo", q.get("deviceNo"));
                if (device == null || !device.has("skeleton")) {
                    return error("设备不存在");
                }
                JsonObject data = new JsonObject();
                data.add("name", device.get("name"));
                data.add("icon", device.get("icon"));
                data.add("properties", db.getAsJsonObject("skeletons").get(str(device, "skeleton")));
                return ok(null, data);
            }
            case "/system/smartHome/getStatus": {
                JsonObject device = find(db.getAsJsonArray("devices"), "deviceNo", q.get("deviceNo"));
                if (device == null || !device.has("values")) {
                    return error("设备不存在");
                }
                JsonObject data = new JsonObject();
                data.add("properties", device.get("values"));
                return ok(null, data);
            }
            case "/system/smartHome/commands": {
                JsonObject device = device(box, in);
                if (device == null || !device.has("values") || !in.has("properties")) {
                    return error("设备不存在");
                }
                JsonArray skeleton = db.getAsJsonObject("skeletons").getAsJsonArray(str(device, "skeleton"));
                for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("properties").entrySet()) {
                    JsonObject property = find(skeleton, "id", e.getKey());
                    if (property == null || !"rw".equals(str(property, "accessMode"))) {
                        return error(property == null ? "属性不存在：" + e.getKey() : "属性只读：" + e.getKey());
                    }
                }
                for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("properties").entrySet()) {
                    device.getAsJsonObject("values").add(e.getKey(), e.getValue());
                }
                return ok("ok", null);
            }
            // the car as a device of the box
            case "/system/writeProperties/teslaProtocol": {
                if (box == null) {
                    return error("主机不存在");
                }
                // an empty carId with the car's deviceNo unbinds that car
                boolean unbind = in.has("deviceNo") && "".equals(str(in, "carId"));
                if (str(in, "carId") == null || str(in, "carId").isEmpty() && !unbind || str(in, "token") == null) {
                    return error("车辆信息不完整");
                }
                JsonObject car = null;
                for (JsonElement d : db.getAsJsonArray("devices")) {
                    JsonObject device = d.getAsJsonObject();
                    boolean fits = in.has("deviceNo") ? str(device, "deviceNo").equals(str(in, "deviceNo"))
                            : !device.has("protocol") && str(in, "modelName") != null && String.valueOf(str(device, "modelName")).contains(str(in, "modelName"));
                    if (fits && str(device, "edgeNo").equals(str(box, "edgeNo")) && "8".equals(str(device, "categoryId"))) {
                        car = device;
                        break;
                    }
                }
                if (car == null) {
                    return error("没有可绑定的车辆");
                }
                if (unbind) {
                    car.remove("protocol");
                    car.addProperty("status", 0);
                    return ok("解绑成功", null);
                }
                JsonObject protocol = new JsonObject();
                protocol.add("carId", in.get("carId"));
                protocol.add("token", in.get("token"));
                car.add("protocol", protocol);
                car.addProperty("status", 1);
                return ok("绑定成功", null);
            }
            case "/system/smartCar/teslaScene": {
                JsonObject car = "GET".equals(ex.getRequestMethod()) ? find(db.getAsJsonArray("devices"), "deviceNo", q.get("deviceNo")) : device(box, in);
                if (car == null || !car.has("scenes")) {
                    return error("车辆不存在");
                }
                if ("GET".equals(ex.getRequestMethod())) {
                    return ok(null, car.get("scenes"));
                }
                JsonObject content = in.has("content") ? in.getAsJsonObject("content") : new JsonObject();
                for (Map.Entry<String, JsonElement> e : content.entrySet()) {
                    JsonObject scene = find(car.getAsJsonArray("scenes"), "sceneType", e.getKey());
                    if (scene != null) {
                        scene.add("status", e.getValue());
                    } else if (!e.getKey().equals("deviceId")) {
                        return error("场景不存在：" + e.getKey());
                    }
                }
                return ok("ok", null);
            }
            // the car link's sign-in page, and where it leads (auth.tesla.com is in stubs/hosts too)
            case "/oauth2/v3/authorize":
                return new Reply(200, "text/html;charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>登录车辆账号</title></head>"
                        + "<body style=\"font-family: sans-serif; padding: 16px\"><h3>登录车辆账号</h3>"
                        + "<form id=\"form\" action=\"https://auth.tesla.com/void/callback\" method=\"get\">"
                        + "<p><input id=\"form-input-identity\" name=\"identity\" type=\"email\" placeholder=\"邮箱\"></p>"
                        + "<p><input type=\"password\" placeholder=\"密码\"></p>"
                        + "<input type=\"hidden\" name=\"code\" value=\"" + str(db.getAsJsonObject("carLink"), "code") + "\">"
                        + "<p><button type=\"submit\">登录</button></p></form></body></html>").getBytes(UTF_8));
            case "/void/callback":
                return new Reply(200, "text/html;charset=utf-8",
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p>授权完成</p></body></html>".getBytes(UTF_8));
            default:
                return new Reply(404, "application/json;charset=utf-8", gson.toJson(envelope(404, "接口不存在", null)).getBytes(UTF_8));
        }
    }

    /** The car link: Django REST style answers, real HTTP statuses. */
    static Reply carLink(HttpExchange ex, String path, byte[] raw) {
        JsonObject link = db.getAsJsonObject("carLink");
        JsonObject answer = new JsonObject();
        if (path.equals("/api/tapi_auth/tesla_oauth_v3_url/")) {
            answer.add("url", link.get("signInUrl"));
            answer.add("code_verifier", link.get("codeVerifier"));
            return json(200, answer);
        }
        if (path.equals("/api/tapi_auth/via_tesla_v3/")) {
            Map<String, String> form = new HashMap<>();
            for (Map.Entry<String, String> e : query(new String(raw, UTF_8)).entrySet()) {
                form.put(e.getKey(), URLDecoder.decode(e.getValue(), UTF_8));
            }
            if (!str(link, "code").equals(form.get("code")) || !str(link, "codeVerifier").equals(form.get("code_verifier"))) {
                answer.addProperty("detail", "授权码无效或已过期");
                return json(400, answer);
            }
            JsonObject token = new JsonObject();
            token.add("key", link.get("token"));
            answer.add("auth_token", token);
            return json(200, answer);
        }
        Matcher m = Pattern.compile("/api/tapi_car/(?:(\\d+)/)?").matcher(path);
        if (!m.matches()) {
            answer.addProperty("detail", "Not found.");
            return json(404, answer);
        }
        if (!("Token " + str(link, "token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            answer.addProperty("detail", "Invalid token.");
            return json(401, answer);
        }
        if (m.group(1) == null) {
            JsonArray cars = new JsonArray();
            for (JsonElement car : link.getAsJsonArray("cars")) {
                cars.add(primitives(car.getAsJsonObject()));
            }
            answer.add("response", cars);
            return json(200, answer);
        }
        JsonObject car = find(link.getAsJsonArray("cars"), "id", m.group(1));
        if (car == null) {
            answer.addProperty("detail", "Not found.");
            return json(404, answer);
        }
        answer.add("response", car);
        return json(200, answer);
    }

    static Reply file(String name) {
        byte[] bytes = uploads.get(name);
        File file = new File(new File(DIR, "files"), name);
        try {
            if (bytes == null && !name.contains("..") && file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (bytes == null) {
            return new Reply(404, "text/plain;charset=utf-8", "not found".getBytes(UTF_8));
        }
        String type = URLConnection.guessContentTypeFromName(name);
        if (name.endsWith(".apk")) {
            type = "application/vnd.android.package-archive";
        } else if (type == null) {
            type = "application/octet-stream";
        } else if (type.startsWith("text/")) {
            type += ";charset=utf-8";
        }
        return new Reply(200, type, bytes);
    }

    /** Stores the multipart part named {@code name} as a new attachment; answers its id, or null without such a part. */
    static String upload(HttpExchange ex, byte[] raw, String name) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "");
        // ISO-8859-1 keeps every byte as one char, so the part's bytes come back unchanged
        for (String part : new String(raw, ISO_8859_1).split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"" + name + "\"") || !part.endsWith("\r\n")) {
                continue;
            }
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            String extension = fileName.find() && fileName.group(1).contains(".") ? fileName.group(1).substring(fileName.group(1).lastIndexOf('.')) : ".bin";
            String id = String.valueOf(nextId++);
            String stored = "up-" + id + extension;
            uploads.put(stored, part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1));
            attachments.put(id, stored);
            return id;
        }
        return null;
    }

    /** Where an attachment is served, on the host the request was sent to. */
    static String url(HttpExchange ex, String id) {
        return "https://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + attachments.get(id);
    }

    /** Sets state[key] of the box to value when value is one of allowed (key "-": checks only). */
    static Reply setState(JsonObject box, String key, String value, List<String> allowed) {
        if (box == null || !allowed.contains(value)) {
            return error(box == null ? "主机不存在" : "参数无效：" + value);
        }
        if (!key.equals("-")) {
            box.getAsJsonObject("state").addProperty(key, value);
        }
        return ok("ok", null);
    }

    /** The list of a day (type 0), month (1) or year (2) series. */
    static Reply ofType(JsonArray series, String type) {
        try {
            return ok(null, series.get(Integer.parseInt(type)));
        } catch (RuntimeException e) {
            return error("type无效");
        }
    }

    /** The device the request names ("deviceNo"), when it belongs to the request's box. */
    static JsonObject device(JsonObject box, JsonObject in) {
        JsonObject device = find(db.getAsJsonArray("devices"), "deviceNo", str(in, "deviceNo"));
        return box == null || device == null || !str(device, "edgeNo").equals(str(box, "edgeNo")) ? null : device;
    }

    /** A device as a tile of deviceGroups: its plain fields, the switch of a smart-home device as power, the car's protocol as JSON text. */
    static JsonObject leaf(JsonObject device) {
        JsonObject leaf = primitives(device);
        if (device.has("values") && device.getAsJsonObject("values").has("switch")) {
            leaf.add("power", device.getAsJsonObject("values").get("switch"));
        }
        if (device.has("protocol")) {
            leaf.addProperty("protocol", device.get("protocol").toString());
        }
        return leaf;
    }

    static JsonObject primitives(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                copy.add(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static String bearer(HttpExchange ex) {
        String value = ex.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring("Bearer ".length()) : null;
    }

    /** key=value pairs as sent (the app does not encode its query values). */
    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    static JsonObject envelope(int code, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    static Reply ok(String msg, JsonElement data) {
        return json(200, envelope(0, msg, data));
    }

    /** Application errors of the platform: HTTP 200, code != 0, data null. */
    static Reply error(String msg) {
        return json(200, envelope(1, msg, null));
    }

    static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json;charset=utf-8", gson.toJson(body).getBytes(UTF_8));
    }
}
