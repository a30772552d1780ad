// Backend stand-in (stubs/server): a small working server for the app's HTTP API (the endpoints ApiClient calls) on 127.0.0.1 and a free port.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * The app's backend, stood in for on this machine. The app lowercases every request URL, so paths and
 * parameter names are matched in lowercase and every content key is lowercase. Everything the app posts
 * is kept in memory for the life of the server; content comes from the data files (see {@link StubData}).
 */
public final class ZodiacStubServer {
    private static volatile int minVersion = 1;
    private static final List<String> TIERS = Arrays.asList("gold", "silver", "copper");

    private final HttpServer http;
    private final ExecutorService pool;
    private final String apiKey;
    private final StubData data = new StubData();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private volatile boolean log;

    private ZodiacStubServer(int port) throws IOException {
        byte[] k = new byte[12];
        new SecureRandom().nextBytes(k);
        StringBuilder sb = new StringBuilder("stubkey");
        for (byte b : k) sb.append(String.format("%02x", b));
        apiKey = sb.toString();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "zodiac-stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1 and a free port. */
    public static ZodiacStubServer start() {
        return start(0);
    }

    public static ZodiacStubServer start(int port) {
        try {
            return new ZodiacStubServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in", e);
        }
    }

    /** http://127.0.0.1:port, no trailing slash: what /endpoint hands out (encrypted). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The plain API key the app must send in the api-key header (it gets it encrypted from /ping). */
    public String apiKey() {
        return apiKey;
    }

    /** What /ping and /endpoint return, for tests that seed app_api_key / app_api_endpoint directly. */
    public String encryptedApiKey() {
        return Cipher.encrypt(apiKey);
    }

    public String encryptedEndpoint() {
        return Cipher.encrypt(baseUrl());
    }

    /** The version /min reports (default 1); a value above the app's versionCode makes it CLIENT_TOO_OLD. */
    public static void setMinVersion(int version) {
        minVersion = version;
    }

    public static int getMinVersion() {
        return minVersion;
    }

    /** The support desk's answer to a device's feedback chat, unread until the app marks it read; returns its id. */
    public int answerFeedback(String deviceId, String content) {
        synchronized (data) {
            return data.answerFeedback(deviceId, content);
        }
    }

    /** Prints one line per request to stdout. */
    public ZodiacStubServer setLog(boolean on) {
        log = on;
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ZodiacStubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0).setLog(true);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        System.out.println("api-key: " + s.apiKey());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing -----------------------------------------------------------------------

    /** Ends a request with a status other than 200. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    private static final class Resp {
        final int code;
        final String type;
        final byte[] body;

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Req {
        final String method, rawPath, path;
        final String[] seg;
        final Map<String, String> p = new LinkedHashMap<>();
        final byte[] body;
        final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            rawPath = ex.getRequestURI().getRawPath();
            String lp = rawPath.toLowerCase(Locale.ROOT);
            path = lp.length() > 1 && lp.endsWith("/") ? lp.substring(0, lp.length() - 1) : lp;
            seg = Arrays.stream(path.split("/")).filter(x -> !x.isEmpty()).toArray(String[]::new);
            parse(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (!"PUT".equals(method) && !rawPath.toLowerCase(Locale.ROOT).startsWith("/images/")
                    && (ct == null || ct.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void parse(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int i = pair.indexOf('=');
                String k = decode(i < 0 ? pair : pair.substring(0, i)).toLowerCase(Locale.ROOT);
                p.put(k, i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }

        /** A required parameter; a missing or blank one answers 400. */
        String req(String name) {
            String v = p.get(name);
            if (v == null || v.trim().isEmpty()) throw new Fail(400, "missing parameter " + name);
            return v;
        }

        /** A required key-like parameter (the app lowercases its URLs, not its form values). */
        String key(String name) {
            return req(name).trim().toLowerCase(Locale.ROOT);
        }

        String get(String name, String def) {
            return p.getOrDefault(name, def);
        }

        int num(String name, int def) {
            return toInt(p.get(name), def);
        }

        boolean bool(String name, boolean def) {
            String v = p.get(name);
            return v == null || v.isEmpty() ? def : Boolean.parseBoolean(v.trim());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static int toInt(String s, int def) {
        try {
            return s == null ? def : (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void handle(HttpExchange ex) {
        Resp resp;
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            resp = route(new Req(ex));
        } catch (Fail f) {
            resp = json(f.code, StubData.obj("error", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, StubData.obj("error", String.valueOf(e)));
        }
        if (log) System.out.println("[stub] " + resp.code + " " + line);
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
            out.write(resp.body);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Resp json(int code, JsonElement e) {
        return new Resp(code, "application/json; charset=utf-8", gson.toJson(e).getBytes(StandardCharsets.UTF_8));
    }

    private Resp ok(JsonElement e) {
        return json(200, e);
    }

    private Resp ok(Object... kv) {
        return json(200, StubData.obj(kv));
    }

    private Resp text(String s) {
        return new Resp(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static <T> T found(T value, String what) {
        if (value == null) throw new Fail(404, "unknown " + what);
        return value;
    }

    private static JsonArray page(List<JsonObject> items, Req r, int offset) {
        return StubData.page(items, Math.max(0, r.num("start", 0)), r.num("offset", offset));
    }

    // ---- routes ------------------------------------------------------------------------------

    private Resp route(Req r) throws IOException {
        if (r.path.startsWith("/images/")) return image(r, decode(r.rawPath.substring("/images/".length())));
        if (r.path.equals("/ping")) return text(Cipher.encrypt(apiKey));
        if (!apiKey.equals(r.header("api-key"))) return json(403, StubData.obj("error", "wrong or missing api-key"));
        synchronized (data) {
            return api(r, r.seg);
        }
    }

    private Resp api(Req r, String[] s) {
        switch (r.path) {
            case "/endpoint": return text(Cipher.encrypt(baseUrl()));
            case "/min": return ok("min", minVersion);
            case "/timestamp": return ok("time", System.currentTimeMillis());
            case "/horoscope/v10541": {
                LocalDate date;
                try {
                    date = LocalDate.parse(r.get("date", "").trim(), DateTimeFormatter.BASIC_ISO_DATE);
                } catch (RuntimeException e) {
                    date = LocalDate.now();
                }
                return ok(data.horoscope(r.get("zodiac", "aries"), date, r.get("source", "primary").toLowerCase(Locale.ROOT)));
            }
            case "/counter": return ok(data.counter(r.key("key")));
            case "/post/primary": return ok(page(data.postList("primary"), r, 10));
            case "/post/cross/post": return ok(page(data.postList("cross_post"), r, 10));
            case "/post/cross/horoscope": return ok(page(data.postList("cross_horoscope"), r, 10));
            case "/post/reserve": return ok(page(data.postList("reserve"), r, 10));
            case "/post/preview/1": case "/post/preview/2": data.view(r.key("key")); return ok("result", true);
            case "/poll/list": return ok(page(data.pollList(), r, 10));
            case "/poll/entity": return ok(found(data.poll(r.key("key")), "poll"));
            case "/poll/view_new": data.view(r.key("key")); return ok("result", true);
            case "/poll/vote":
                found(data.vote(r.key("key"), r.num("option", -1), r.bool("positive", true) ? 1 : -1) ? "" : null, "poll option");
                return ok("result", true);
            case "/poll/change": {
                String key = r.key("key");
                found(data.poll(key), "poll");
                data.vote(key, r.num("previous", -1), -1);
                data.vote(key, r.num("current", -1), 1);
                return ok("result", true);
            }
            case "/report/submit": r.req("target"); data.report(r.p); return ok("result", true);
            case "/trend/list": return ok(page(data.trendList(), r, 10));
            case "/trend/view": data.view(r.key("key")); return ok("result", true);
            case "/trend/photo/list":
                return ok(page(data.photoList(r.key("target"), "likes".equalsIgnoreCase(r.get("sort", "time"))), r, 10));
            case "/trend/photo/entity": return ok(found(data.photo(r.key("key")), "photo"));
            case "/trend/photo/status": return ok(found(data.photoStatus(r.key("key")), "photo"));
            case "/trend/photo/submit": {
                r.p.put("target", r.key("target"));
                r.req("url");
                return ok("key", data.submitPhoto(r.p));
            }
            case "/trend/photo/delete": {
                String res = data.deletePhoto(r.key("key"), r.get("uid", ""));
                if ("unknown".equals(res)) throw new Fail(404, "unknown photo");
                if ("denied".equals(res)) throw new Fail(400, "uid does not match the photo's user");
                return ok("result", true);
            }
            case "/wish/list": {
                String coin = tier(r);
                return ok(page(data.wishList(w -> coin.equals(StubData.str(w, "coin", ""))), r, 20));
            }
            case "/wish/mine": {
                String device = r.get("device_id", "");
                return ok(page(data.wishList(w -> !device.isEmpty() && device.equalsIgnoreCase(StubData.str(w, "device_id", ""))), r, 1000));
            }
            case "/wish/new": tier(r); r.req("content"); return ok("key", data.newWish(r.p));
            case "/feedback/list": return ok(arr(data.feedback(r.get("device_id", ""), 0)));
            case "/feedback/newer": return ok(arr(data.feedback(r.get("device_id", ""), r.num("last_feedback_id", 0))));
            case "/feedback/count_unread": return ok("count", data.unreadFeedback(r.get("device_id", "")));
            case "/feedback/mark_read": data.markFeedbackRead(r.get("device_id", "")); return ok("result", true);
            case "/feedback": return ok("id", data.newFeedback(r.get("device_id", ""), r.req("content")));
            case "/user/statistics": case "/user/facebook": return ok("result", true, "id", data.saveUser(r.p));
            case "/user/avatar": return ok("result", data.saveAvatar(r.get("id", ""), r.get("avatar", "")));
            case "/unlimited/available": return ok(found(data.unlimited(r.req("period").trim()), "period"));
            case "/wishcoin/available": return ok(data.wishcoin());
            case "/sub/verify": case "/unlimited/verify": case "/wishcoin/verify":
                // No store can confirm a purchase here.
                return ok("verified", false);
            case "/like/sync": return ok("count", data.like(r.key("key"), r.bool("like", true), data.user(r.p)));
            case "/message/list": return ok(page(data.messages(r.get("device_id", "")), r, 20));
            case "/message/count_unread": return ok("count", data.unreadMessages(r.get("device_id", "")));
            case "/message/mark_read": data.markMessagesRead(r.get("device_id", "")); return ok("result", true);
            default: break;
        }
        if (s.length == 3 && s[0].equals("comment") && s[1].equals("list_v10542"))
            return ok(page(data.commentList(s[2], "likes".equalsIgnoreCase(r.get("sort", "time"))), r, 10));
        if (s.length == 3 && s[0].equals("comment") && s[1].equals("new")) {
            r.req("content");
            return ok("key", found(data.newComment(s[2], r.p), "parent comment"));
        }
        if (s.length == 3 && s[0].equals("post")) {
            switch (s[1]) {
                case "entity": return ok(found(data.post(s[2]), "post"));
                case "gallery": {
                    JsonObject post = found(data.post(s[2]), "post");
                    return ok("count", data.galleryCount(s[2]), "result", post.get("gallery").getAsBoolean());
                }
                case "done": case "view": found(data.post(s[2]), "post"); data.view(s[2]); return ok("result", true);
                case "share": found(data.post(s[2]), "post"); data.share(s[2]); return ok("result", true);
                default: break;
            }
        }
        if (s.length == 3 && s[0].equals("compatibility")) return ok(found(data.compatibility(s[1], s[2]), "sign"));
        throw new Fail(404, "no such endpoint: " + r.path);
    }

    private static String tier(Req r) {
        String coin = r.req("coin").trim().toLowerCase(Locale.ROOT);
        if (!TIERS.contains(coin)) throw new Fail(400, "coin must be gold, silver or copper");
        r.p.put("coin", coin);
        return coin;
    }

    private static JsonArray arr(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    // ---- images ------------------------------------------------------------------------------

    /**
     * GET /images/<path>: an uploaded file (PUT or POST to the same path), else a file under data/images/,
     * else (except for module/ files, whose SHA-1s the app checks) a generated one-colour PNG.
     */
    private Resp image(Req r, String name) throws IOException {
        if ("PUT".equals(r.method) || "POST".equals(r.method)) {
            images.put(name, r.body);
            return ok("result", true, "url", baseUrl() + "/images/" + name);
        }
        String type = name.matches("(?i).*\\.jpe?g$") ? "image/jpeg" : name.matches("(?i).*\\.gif$") ? "image/gif"
                : name.matches("(?i).*\\.webp$") ? "image/webp" : "image/png";
        byte[] up = images.get(name);
        if (up != null) return new Resp(200, type, up);
        if (!name.contains("..")) {
            try (InputStream in = StubData.open("images/" + name)) {
                if (in != null) return new Resp(200, type, in.readAllBytes());
            }
        }
        if (name.startsWith("module/")) throw new Fail(404, "module image not available: " + name);
        String base = name.replaceFirst("\\.p\\d+$", "");
        int w = 320, h = 180;
        if (base.contains("avatar") || base.contains("author")) w = h = 64;
        else if (base.startsWith("user/")) w = h = base.contains("_thumb") ? 120 : 480;
        else if (base.contains("gallery")) { w = 640; h = 480; }
        return new Resp(200, "image/png", png(w, h, 0x404040 | (base.hashCode() & 0xbfbfbf)));
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        int n = body.length;
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(body);
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
