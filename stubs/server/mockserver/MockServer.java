// Stands in for the app's server (the older /user/... API of tool.HttpRequestTask and the current REST API of
// util.HttpClient), for Qiniu's upload host and for the image hosts: an in-memory store loaded from a JSON data file,
// reached as the JVM's HTTP and HTTPS proxy, answering by path whatever host a request names. HTTPS requests come
// through CONNECT and end at a certificate for the API's host that keytool makes once per JVM.
package mockserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class MockServer {
    private static final Gson GSON = new Gson();
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static final Set<String> OLD_API = Set.of("user", "article", "comment", "column", "feedback", "faq", "notice", "assistant");
    private static final String[] PLATFORMS = {"WECHAT", "QQ", "WEIBO"}; // older API: type 1, 2, 3
    private static final int COMMENT_POINT = 2, SHARE_POINT = 5, PAGE_SIZE = 10;

    private record Resp(int status, String type, byte[] body) {}

    private static class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, int code, String message) {
            this.status = status;
            this.body = code == 0 ? null : obj("code", code, "message", message);
        }
    }

    private final JsonObject data;
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> uploadTokens = new HashSet<>();
    private final Random random = new Random();
    private long seq = 1000;
    private HttpServer server;
    private ServerSocket front;
    private ExecutorService pool;
    private boolean oldApi;
    private String token;
    private int clearTokens;
    private static Path keyStore;
    private static KeyStore keys;
    private static SSLContext tls;
    private SSLContext trust;

    private MockServer(JsonObject data) {
        this.data = data;
    }

    public static MockServer start(String dataFile) throws Exception {
        try (InputStream in = dataFile == null ? MockServer.class.getResourceAsStream("/data.json") : new FileInputStream(dataFile)) {
            MockServer s = new MockServer(JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject());
            s.listen();
            return s;
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? args[0] : null).getPort());
        System.out.println(keyStore);
    }

    private void listen() throws Exception {
        makeCertificate();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        trust = SSLContext.getInstance("TLS");
        trust.init(null, tmf.getTrustManagers(), null);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            try {
                String t = ex.getRequestHeaders().getFirst("X-Access-Token");
                if (t != null && !t.isEmpty() && !ex.getRequestHeaders().containsKey("X-Tunneled")) {
                    synchronized (MockServer.this) {
                        clearTokens++;
                    }
                }
                Resp r = handle(ex.getRequestMethod(), ex.getRequestURI(), t,
                        ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
                if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
                ex.getResponseHeaders().set("Connection", "close");
                ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
                if (r.body().length > 0) ex.getResponseBody().write(r.body());
            } finally {
                ex.close();
            }
        });
        server.start();
        front = new ServerSocket(0, 50, LOOPBACK);
        pool.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    pool.execute(() -> relay(client, false));
                } catch (IOException ignored) {
                }
            }
        });
    }

    // The JDK's server refuses a request line with characters such as '|' (Picasso sends the portrait URL's query
    // unencoded): the front socket encodes them and passes one request per connection on to the server. A CONNECT
    // is answered here, and the request inside its TLS is passed on the same way, marked as tunneled.
    private void relay(Socket client, boolean tunneled) {
        try (client) {
            InputStream in = client.getInputStream();
            String line = readLine(in);
            if (line.startsWith("CONNECT ")) {
                while (!readLine(in).isBlank()) ;
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(ISO_8859_1));
                SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
                tunnel.setUseClientMode(false);
                relay(tunnel, true);
                return;
            }
            try (Socket back = new Socket(LOOPBACK, server.getAddress().getPort())) {
                OutputStream out = back.getOutputStream();
                out.write((line.replace("|", "%7C") + "\nConnection: close\r\n" + (tunneled ? "X-Tunneled: 1\r\n" : ""))
                        .getBytes(ISO_8859_1));
                pool.execute(() -> {
                    try {
                        in.transferTo(out);
                    } catch (IOException ignored) {
                    }
                });
                back.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) line.write(b);
        return line.toString(ISO_8859_1);
    }

    private static synchronized void makeCertificate() throws Exception {
        if (tls != null) return;
        Path folder = Files.createTempDirectory("mockserver");
        folder.toFile().deleteOnExit();
        keyStore = folder.resolve("keystore.p12");
        keyStore.toFile().deleteOnExit();
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=app.server.example", "-ext", "SAN=dns:app.server.example",
                "-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        keys = ks;
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(getPort()));
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(trust.getSocketFactory());
    }

    /** How many requests carried an access token over plain HTTP. */
    public synchronized int clearTokens() {
        return clearTokens;
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized String verificationCode(String mobile) {
        return codes.get(mobile);
    }

    public JsonObject content() {
        return data;
    }

    public String call(String method, String pathAndQuery, String token, String jsonBody) {
        Resp r = handle(method, URI.create(pathAndQuery), token, jsonBody == null ? new byte[0] : jsonBody.getBytes(UTF_8), "application/json");
        return new String(r.body(), UTF_8);
    }

    private synchronized Resp handle(String method, URI uri, String token, byte[] body, String contentType) {
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        try {
            if (method.equals("POST") && path.equals("/")) return upload(body, contentType);
            JsonObject images = data.getAsJsonObject("images");
            if (method.equals("GET") && images != null && images.has(path.substring(1))) {
                byte[] bytes = Base64.getDecoder().decode(images.get(path.substring(1)).getAsString());
                String head = new String(bytes, 0, Math.min(bytes.length, 4), ISO_8859_1);
                return new Resp(200, head.startsWith("\u0089PNG") ? "image/png" : head.startsWith("\u00ff\u00d8") ? "image/jpeg"
                        : head.startsWith("GIF") ? "image/gif" : "application/octet-stream", bytes);
            }
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                }
            }
            JsonElement b;
            try {
                b = JsonParser.parseString(new String(body, UTF_8));
            } catch (RuntimeException e) {
                b = JsonNull.INSTANCE;
            }
            List<Long> ids = new ArrayList<>();
            StringBuilder key = new StringBuilder();
            for (String seg : path.split("/")) {
                if (seg.isEmpty()) continue;
                if (seg.matches("\\d+")) ids.add(Long.parseLong(seg));
                key.append('/').append(seg.matches("\\d+") ? "#" : seg);
            }
            this.token = token == null || token.isEmpty() ? null : token;
            this.oldApi = OLD_API.contains(path.split("/").length > 1 ? path.split("/")[1] : "");
            JsonElement r = oldApi ? routeOld(key.toString(), ids, b) : route(method + " " + key, ids, query, b);
            return r == null ? new Resp(204, null, new byte[0]) : json(200, r);
        } catch (Fail f) {
            return f.body == null ? new Resp(f.status, null, new byte[0]) : json(f.status, f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(400, obj("code", 400, "message", "请求参数错误"));
        }
    }

    private static Resp json(int status, JsonElement e) {
        return new Resp(status, "application/json; charset=UTF-8", GSON.toJson(e).getBytes(UTF_8));
    }

    // ---- the older API (tool.HttpRequestTask: any method, a body makes it a POST)

    private JsonElement routeOld(String key, List<Long> ids, JsonElement b) {
        long id = ids.isEmpty() ? 0 : ids.get(0);
        switch (key) {
            case "/user/getInfo": return userView(me());
            case "/user/logout": logout(); return null;
            case "/user/updateNickname": setNickname(me(), str(b, "nickname")); return null;
            case "/user/updatePortrait": me().addProperty("portrait", b.getAsString()); return null;
            case "/user/updateMobile": {
                JsonObject u = me();
                String mobile = str(u, "mobile");
                if (mobile != null && !String.valueOf(codes.get(mobile)).equals(str(b, "originalMobileIdentifyingCode")))
                    throw fail("原手机号码验证码错误");
                setMobile(u, str(b, "mobile"), str(b, "identifyingCode"));
                return null;
            }
            case "/user/resetPassword": resetPassword(str(b, "mobile"), str(b, "identifyingCode"), str(b, "password")); return null;
            case "/user/bindOpenAuth": bind(me(), platformOf(b.getAsJsonObject().get("type").getAsInt()), str(b, "openId")); return null;
            case "/user/unbindOpenAuth/#": {
                JsonObject u = me();
                unbind(u, find(arr(u, "openAuths"), "platform", platformOf(id)));
                return null;
            }
            case "/user/listPoint": return oldPage(sorted(arr(me(), "points").asList(), "createTime,desc"), b);
            case "/user/collectArticle/#": {
                article(id);
                JsonArray c = arr(me(), "collections");
                if (!c.contains(new JsonPrimitive(id))) c.asList().add(0, new JsonPrimitive(id));
                return null;
            }
            case "/user/cancelCollectArticle/#": arr(me(), "collections").remove(new JsonPrimitive(id)); return null;
            case "/article/user/listCollected": return oldPage(articlesOf(arr(me(), "collections")), b);
            case "/article/user/listPurchase": return oldPage(articlesOf(arr(me(), "purchases")), b);
            case "/article/list/column/#": return oldPage(articles(a -> num(a, "columnId") == id), b);
            case "/article/list/category/#": return oldPage(articles(a -> categoryOf(a) == id), b);
            case "/article/list": return oldPage(articles(a -> true), b);
            case "/comment/list/article/#": return oldPage(comments("articleId", id, false), b);
            case "/comment/user/list": return oldPage(comments("userId", num(me(), "id"), true), b);
            case "/comment/user/create/article/#": return new JsonPrimitive(comment(me(), id, b.isJsonPrimitive() ? b.getAsString() : null));
            case "/column/list/category/#": return toArray(columnsOf(id, "order,desc"));
            case "/column/user/list/category/#": return toArray(favorites(me(), id));
            case "/column/user/attention/category/#": favorites(me()).add(String.valueOf(id), b.getAsJsonArray().deepCopy()); return null;
            case "/feedback/user/list": return arr(me(), "feedbacks").deepCopy();
            case "/feedback/user/feedback": {
                String content = b.isJsonPrimitive() ? b.getAsString().trim() : "";
                if (content.isEmpty()) throw fail("请输入反馈内容");
                arr(me(), "feedbacks").add(obj("content", content, "createTime", System.currentTimeMillis()));
                return null;
            }
            case "/faq/list": return oldPage(arr(data, "faqs").asList(), b);
            case "/notice/list": return oldPage(sorted(arr(data, "notices").asList(), "createTime,desc"), b);
            case "/notice/get/#": {
                JsonObject n = find(arr(data, "notices"), "id", id);
                if (n == null) throw new Fail(404, 404, "通知不存在");
                return n.deepCopy();
            }
            case "/assistant/sendIdentifyingCode": makeCode(b.getAsString()); return null;
            case "/assistant/checkUpdate": return data.getAsJsonObject("configurations").get("android-app-latest-version");
            case "/assistant/getQiniuToken": return uptoken();
            default: throw new Fail(404, 404, "接口不存在");
        }
    }

    // ---- the current API (util.HttpClient)

    private JsonElement route(String key, List<Long> ids, Map<String, String> q, JsonElement b) {
        switch (key) {
            case "GET /configurations": return data.getAsJsonObject("configurations").deepCopy();
            case "GET /categories": return toArray(sorted(arr(data, "categories").asList(), q.get("sort")));
            case "GET /columns": {
                long categoryId = q.containsKey("categoryId") ? Long.parseLong(q.get("categoryId")) : 0;
                List<JsonElement> all = columnsOf(categoryId, q.get("sort")), result = new ArrayList<>();
                JsonObject u = user();
                if (u != null && categoryId != 0) {
                    for (JsonElement c : favorites(u, categoryId)) {
                        c.getAsJsonObject().addProperty("favorite", true);
                        result.add(c);
                        all.removeIf(e -> num(e, "id") == num(c, "id"));
                    }
                }
                result.addAll(all);
                return toArray(result);
            }
            case "GET /articles": {
                String k = q.getOrDefault("key", "");
                List<JsonElement> list = sorted(articles(a -> str(a, "title").contains(k)), q.getOrDefault("sort", "createTime,desc"));
                int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
                return obj("page", page, "content", slice(list, page - 1), "hasMore", page * PAGE_SIZE < list.size());
            }
            case "GET /users/self": return userView(me());
            case "PUT /users/self": {
                JsonObject u = me();
                if (str(b, "nickname") != null) setNickname(u, str(b, "nickname"));
                if (str(b, "portrait") != null) u.addProperty("portrait", str(b, "portrait"));
                if (str(b, "mobile") != null) setMobile(u, str(b, "mobile"), str(b, "verificationCode"));
                return null;
            }
            case "PUT /users/self/password": resetPassword(str(b, "mobile"), str(b, "verificationCode"), str(b, "password")); return null;
            case "GET /open-authorizations": {
                JsonArray r = new JsonArray();
                for (JsonElement a : arr(me(), "openAuths")) r.add(pick(a, "id", "platform", "openId"));
                return r;
            }
            case "POST /open-authorizations": return pick(bind(me(), str(b, "platform"), str(b, "openId")), "id", "platform", "openId");
            case "DELETE /open-authorizations/#": {
                JsonObject u = me();
                unbind(u, find(arr(u, "openAuths"), "id", ids.get(0)));
                return null;
            }
            case "GET /qiniu": return uptoken();
            case "POST /login": return login(b);
            case "POST /users": return register(b);
            case "POST /verifications": makeCode(str(b, "mobile")); return null;
            case "POST /point-records": return addPoint(me(), SHARE_POINT, "分享应用");
            case "PUT /columns/multiple/favorite": favorites(me()).add(String.valueOf(num(b, "categoryId")), b.getAsJsonObject().get("columnIds").deepCopy()); return null;
            case "PUT /articles/#/share-number": {
                JsonObject a = article(ids.get(0));
                a.addProperty("shareNumber", num(a, "shareNumber") + 1);
                return null;
            }
            default: throw new Fail(404, 404, "接口不存在");
        }
    }

    // ---- users, codes, platforms

    private JsonObject user() {
        if (token == null) return null;
        for (JsonElement u : arr(data, "users")) {
            if (token.equals(str(u, "token")) || arr(u.getAsJsonObject(), "tokens").contains(new JsonPrimitive(token))) return u.getAsJsonObject();
        }
        return null;
    }

    private JsonObject me() {
        JsonObject u = user();
        if (u == null) throw oldApi ? new Fail(401, 1001, "登录已失效，请重新登录") : new Fail(401, 0, null);
        return u;
    }

    private void logout() {
        JsonObject u = user();
        if (u == null) return;
        if (token.equals(str(u, "token"))) u.remove("token");
        arr(u, "tokens").remove(new JsonPrimitive(token));
    }

    private static JsonObject userView(JsonObject u) {
        JsonObject v = pick(u, "id", "nickname", "mobile", "portrait", "point");
        JsonArray list = new JsonArray();
        for (JsonElement a : arr(u, "openAuths")) {
            for (int i = 0; i < PLATFORMS.length; i++) if (PLATFORMS[i].equals(str(a, "platform"))) list.add(obj("type", i + 1));
        }
        v.add("openAuthList", list);
        return v;
    }

    private JsonObject newUser() {
        JsonObject u = obj("id", ++seq, "point", 0);
        arr(data, "users").add(u);
        return u;
    }

    private JsonObject login(JsonElement b) {
        String type = str(b, "type"), account = str(b, "account"), password = str(b, "password");
        JsonObject u;
        if ("OAUTH".equals(type)) {
            if (account == null) throw fail("授权信息无效");
            u = userByAuth(str(b, "platform"), account);
            if (u == null) bind(u = newUser(), str(b, "platform"), account);
        } else {
            u = find(arr(data, "users"), "MOBILE".equals(type) ? "mobile" : "nickname", account);
            if (u == null || password == null || !password.equals(str(u, "password"))) throw fail("账号或密码错误");
        }
        String t = "token-" + UUID.randomUUID();
        arr(u, "tokens").add(t);
        return obj("accessToken", t);
    }

    private JsonObject register(JsonElement b) {
        String mobile = str(b, "mobile"), nickname = str(b, "nickname"), password = str(b, "password");
        if (mobile == null && nickname == null) throw fail("请输入手机号码或者昵称");
        if (mobile != null) checkCode(mobile, str(b, "verificationCode"));
        if (mobile != null && find(arr(data, "users"), "mobile", mobile) != null) throw fail("该手机号码已注册");
        if (nickname != null && find(arr(data, "users"), "nickname", nickname) != null) throw fail("该昵称已被使用");
        if (password == null || password.length() < 6) throw fail("密码长度不能少于6位");
        JsonObject u = newUser();
        u.addProperty("mobile", mobile);
        u.addProperty("nickname", nickname);
        u.addProperty("password", password);
        return userView(u);
    }

    private void setNickname(JsonObject u, String nickname) {
        if (nickname == null || nickname.length() < 2) throw fail("昵称至少需要2个字符");
        JsonObject other = find(arr(data, "users"), "nickname", nickname);
        if (other != null && other != u) throw fail("该昵称已被使用");
        u.addProperty("nickname", nickname);
    }

    private void setMobile(JsonObject u, String mobile, String code) {
        checkCode(mobile, code);
        JsonObject other = find(arr(data, "users"), "mobile", mobile);
        if (other != null && other != u) throw fail("该手机号码已注册");
        u.addProperty("mobile", mobile);
    }

    private void resetPassword(String mobile, String code, String password) {
        checkCode(mobile, code);
        JsonObject u = find(arr(data, "users"), "mobile", mobile);
        if (u == null) throw fail("该手机号码未注册");
        if (password == null || password.length() < 6) throw fail("密码长度不能少于6位");
        u.addProperty("password", password);
    }

    private void makeCode(String mobile) {
        if (mobile == null || !mobile.matches("1\\d{10}")) throw fail("请输入正确的手机号码");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("verification code for " + mobile + ": " + code);
    }

    private void checkCode(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(codes.get(mobile))) throw fail("验证码错误");
    }

    private static String platformOf(long type) {
        if (type < 1 || type > PLATFORMS.length) throw fail("不支持的平台");
        return PLATFORMS[(int) type - 1];
    }

    private JsonObject userByAuth(String platform, String openId) {
        for (JsonElement u : arr(data, "users")) {
            for (JsonElement a : arr(u.getAsJsonObject(), "openAuths")) {
                if (str(a, "platform").equals(platform) && str(a, "openId").equals(openId)) return u.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject bind(JsonObject u, String platform, String openId) {
        if (platform == null || !List.of(PLATFORMS).contains(platform) || openId == null) throw fail("授权信息无效");
        if (find(arr(u, "openAuths"), "platform", platform) != null) throw fail("已绑定该平台账号");
        if (userByAuth(platform, openId) != null) throw fail("该账号已绑定其他用户");
        JsonObject a = obj("id", ++seq, "platform", platform, "openId", openId);
        arr(u, "openAuths").add(a);
        return a;
    }

    private void unbind(JsonObject u, JsonObject auth) {
        if (auth == null) throw new Fail(404, 404, "未绑定该平台账号");
        boolean password = str(u, "password") != null && (str(u, "mobile") != null || str(u, "nickname") != null);
        if (!password && arr(u, "openAuths").size() < 2) throw new Fail(400, 1002, "这是您唯一的登录方式，请先设置手机号码和密码再解绑");
        arr(u, "openAuths").remove(auth);
    }

    private JsonObject uptoken() {
        me();
        String t = "uptoken-" + UUID.randomUUID();
        uploadTokens.add(t);
        return obj("uptoken", t);
    }

    private JsonObject addPoint(JsonObject u, int value, String typeDesc) {
        JsonObject p = obj("createTime", System.currentTimeMillis(), "typeDesc", typeDesc, "value", value);
        arr(u, "points").add(p);
        u.addProperty("point", num(u, "point") + value);
        return p;
    }

    // ---- articles, comments, columns

    private JsonObject article(long id) {
        JsonObject a = find(arr(data, "articles"), "id", id);
        if (a == null) throw new Fail(404, 404, "文章不存在");
        return a;
    }

    private long categoryOf(JsonElement article) {
        JsonObject c = find(arr(data, "columns"), "id", num(article, "columnId"));
        return c == null ? 0 : num(c, "categoryId");
    }

    private static JsonObject articleView(JsonElement a) {
        JsonObject v = a.getAsJsonObject().deepCopy();
        if (!v.has("illustrationList") || v.get("illustrationList").isJsonNull()) v.add("illustrationList", new JsonArray());
        if (!v.has("images") || v.get("images").isJsonNull()) v.add("images", new JsonArray());
        return v;
    }

    private List<JsonElement> articles(Predicate<JsonElement> filter) {
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement a : arr(data, "articles")) if (filter.test(a)) r.add(articleView(a));
        return sorted(r, "createTime,desc");
    }

    private List<JsonElement> articlesOf(JsonArray ids) {
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject a = find(arr(data, "articles"), "id", id.getAsLong());
            if (a != null) r.add(articleView(a));
        }
        return r;
    }

    private List<JsonElement> comments(String field, long value, boolean withArticle) {
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement c : sorted(arr(data, "comments").asList(), "createTime,desc")) {
            if (num(c, field) != value) continue;
            JsonObject v = pick(c, "id", "content", "articleId", "createTime");
            JsonObject u = find(arr(data, "users"), "id", num(c, "userId"));
            if (u != null) v.add("user", pick(u, "id", "mobile", "nickname", "portrait"));
            JsonObject a = find(arr(data, "articles"), "id", num(c, "articleId"));
            if (withArticle && a != null) v.add("article", articleView(a));
            r.add(v);
        }
        return r;
    }

    private int comment(JsonObject u, long articleId, String content) {
        JsonObject a = article(articleId);
        if (content == null || content.trim().isEmpty()) throw fail("请输入评论内容");
        arr(data, "comments").add(obj("id", ++seq, "userId", num(u, "id"), "articleId", articleId, "content", content.trim(),
                "createTime", System.currentTimeMillis()));
        a.addProperty("commentNumber", num(a, "commentNumber") + 1);
        addPoint(u, COMMENT_POINT, "发表评论");
        return COMMENT_POINT;
    }

    private List<JsonElement> columnsOf(long categoryId, String sort) {
        List<JsonElement> r = new ArrayList<>();
        for (JsonElement c : arr(data, "columns")) if (categoryId == 0 || num(c, "categoryId") == categoryId) r.add(c.deepCopy());
        return sorted(r, sort);
    }

    private static JsonObject favorites(JsonObject u) {
        if (!u.has("favorites")) u.add("favorites", new JsonObject());
        return u.getAsJsonObject("favorites");
    }

    private List<JsonElement> favorites(JsonObject u, long categoryId) {
        List<JsonElement> r = new ArrayList<>();
        JsonElement ids = favorites(u).get(String.valueOf(categoryId));
        if (ids == null) return r;
        for (JsonElement id : ids.getAsJsonArray()) {
            JsonObject c = find(arr(data, "columns"), "id", id.getAsLong());
            if (c != null && num(c, "categoryId") == categoryId) r.add(c.deepCopy());
        }
        return r;
    }

    // ---- Qiniu's upload host: multipart/form-data with token, file and an optional key

    private Resp upload(byte[] body, String contentType) {
        Map<String, byte[]> fields = new HashMap<>();
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (bm.find()) {
            for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!nm.find()) continue;
                String value = part.substring(h + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                fields.put(nm.group(1), value.getBytes(ISO_8859_1));
            }
        }
        // Qiniu checks an upload token by its signature and the upload policy it encodes; this
        // stub checks only that the token is one of the exact strings its own uptoken() handed
        // out, so any other token gets 401 with an "error" field.
        if (!fields.containsKey("token") || !uploadTokens.contains(new String(fields.get("token"), UTF_8)))
            return json(401, obj("error", "bad token"));
        byte[] file = fields.get("file");
        if (file == null) return json(400, obj("error", "file is empty"));
        String hash;
        try {
            StringBuilder sb = new StringBuilder();
            // The hash here is the lowercase hex SHA-1 of the whole file, unlike Qiniu, whose
            // returned hash is its own etag, a URL-safe Base64 string built from SHA-1 digests of
            // the file's 4 MB blocks, so the two never match for the same file.
            for (byte x : MessageDigest.getInstance("SHA-1").digest(file)) sb.append(String.format("%02x", x));
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String key = fields.containsKey("key") && fields.get("key").length > 0 ? new String(fields.get("key"), UTF_8) : hash;
        if (!data.has("images")) data.add("images", new JsonObject());
        data.getAsJsonObject("images").addProperty(key, Base64.getEncoder().encodeToString(file));
        return json(200, obj("key", key, "hash", hash));
    }

    // ---- JSON helpers

    private static Fail fail(String message) {
        return new Fail(400, 400, message);
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof List ? toArray((List<?>) v)
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonArray toArray(List<?> list) {
        JsonArray a = new JsonArray();
        for (Object e : list) a.add((JsonElement) e);
        return a;
    }

    private static JsonObject pick(JsonElement src, String... names) {
        JsonObject o = new JsonObject();
        for (String n : names) if (src.getAsJsonObject().has(n)) o.add(n, src.getAsJsonObject().get(n).deepCopy());
        return o;
    }

    private static JsonArray arr(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) o.add(name, new JsonArray());
        return o.getAsJsonArray(name);
    }

    private static String str(JsonElement o, String name) {
        if (o == null || !o.isJsonObject()) return null;
        JsonElement e = o.getAsJsonObject().get(name);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    private static long num(JsonElement o, String name) {
        JsonElement e = o.isJsonObject() ? o.getAsJsonObject().get(name) : null;
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static JsonObject find(JsonArray a, String field, Object value) {
        for (JsonElement e : a) {
            JsonElement f = e.getAsJsonObject().get(field);
            if (f != null && !f.isJsonNull() && f.getAsString().equals(String.valueOf(value))) return e.getAsJsonObject();
        }
        return null;
    }

    private static List<JsonElement> sorted(List<JsonElement> list, String sort) {
        List<JsonElement> r = new ArrayList<>(list);
        if (sort != null && !sort.isEmpty()) {
            String[] s = sort.split(",");
            Comparator<JsonElement> c = Comparator.comparingLong(e -> num(e, s[0]));
            r.sort(s.length > 1 && s[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        return r;
    }

    private static JsonArray slice(List<JsonElement> list, int page) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(page, 0) * PAGE_SIZE; i < Math.min(list.size(), (Math.max(page, 0) + 1) * PAGE_SIZE); i++) a.add(list.get(i));
        return a;
    }

    private static JsonObject oldPage(List<JsonElement> list, JsonElement req) {
        int page = (int) num(req, "page");
        return obj("content", slice(list, page), "totalPages", (list.size() + PAGE_SIZE - 1) / PAGE_SIZE, "totalElements", list.size());
    }
}
