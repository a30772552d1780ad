// Backend stand-in (stubs/server): content read from the data files and the community state (comments, likes, votes, photos, wishes, feedback, users, messages) kept in memory; support answers only come through ZodiacStubServer.answerFeedback.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Everything the stand-in serves. Not thread-safe by itself: the server calls it under one lock. */
final class StubData {
    static final List<String> SIGNS = Arrays.asList("aries", "taurus", "gemini", "cancer", "leo", "virgo",
            "libra", "scorpio", "sagittarius", "capricorn", "aquarius", "pisces");
    static final String STORAGE = "gs://";
    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    final long startedAt = System.currentTimeMillis();
    private final JsonObject horoscope, compat, products;
    // Post keys are POST_ENTITY_<id>, but the app lowercases its whole request URL: they match without regard to case.
    private final Map<String, JsonObject> posts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), polls = new LinkedHashMap<>(),
            trends = new LinkedHashMap<>(), photos = new LinkedHashMap<>(), comments = new LinkedHashMap<>(),
            wishes = new LinkedHashMap<>(), users = new LinkedHashMap<>();
    private final Map<String, Integer> likes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER),
            shares = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), views = new TreeMap<>(String.CASE_INSENSITIVE_ORDER),
            reportsByTarget = new LinkedHashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>(), messages = new ArrayList<>(), reports = new ArrayList<>();
    private int seq = 9000;

    StubData() {
        horoscope = load("horoscope.json").getAsJsonObject();
        compat = load("compatibility.json").getAsJsonObject();
        products = load("products.json").getAsJsonObject();
        for (JsonElement e : load("posts.json").getAsJsonArray()) put(posts, e, "hours_ago");
        for (JsonElement e : load("polls.json").getAsJsonArray()) put(polls, e, null);
        JsonObject t = load("trends.json").getAsJsonObject();
        for (JsonElement e : t.getAsJsonArray("trends")) put(trends, e, null);
        for (JsonElement e : t.getAsJsonArray("photos")) {
            JsonObject p = put(photos, e, "hours_ago");
            String file = str(p, "file", "");
            p.addProperty("url", STORAGE + file);
            p.addProperty("thumbnail", STORAGE + file.replaceFirst("(\\.[a-z]+)?$", "_thumb$1"));
            p.addProperty("trend", str(trends.get(str(p, "target", "")), "title", ""));
            p.addProperty("width", 1080); p.addProperty("height", 1080);
            p.addProperty("thumbnail_width", 270); p.addProperty("thumbnail_height", 270);
            p.addProperty("silent", false); p.addProperty("activated", true); p.addProperty("deletion", "none");
        }
        JsonObject c = load("community.json").getAsJsonObject();
        for (JsonElement e : c.getAsJsonArray("comments")) {
            JsonObject cm = put(comments, e, "hours_ago");
            cm.addProperty("activated", true);
            if (cm.has("reply_to")) {
                JsonObject parent = comments.get(str(cm, "reply_to", ""));
                cm.addProperty("_parent", str(parent, "key", ""));
                cm.addProperty("_root", parent.has("_root") ? str(parent, "_root", "") : str(parent, "key", ""));
            }
        }
        for (JsonElement e : c.getAsJsonArray("wishes")) put(wishes, e, "hours_ago").addProperty("avatar", "");
    }

    /** Stores a data item by key, moving its seed like count into the like map and turning "hours_ago" into "_ts". */
    private JsonObject put(Map<String, JsonObject> into, JsonElement e, String agoField) {
        JsonObject o = e.getAsJsonObject();
        String key = str(o, "key", "");
        into.put(key, o);
        if (o.has("likes")) likes.put(key, o.get("likes").getAsInt());
        if (o.has("shares")) shares.put(key, o.get("shares").getAsInt());
        if (agoField != null) o.addProperty("_ts", startedAt - (long) (o.get(agoField).getAsDouble() * HOUR));
        return o;
    }

    // ---- data files --------------------------------------------------------------------------

    /** Reads /data/<name> from the class path, else from stubs/server/data/data (or the dir in -Dzodiac.stub.data). */
    static JsonElement load(String name) {
        try (InputStream in = open(name)) {
            if (in == null) throw new IllegalStateException("stand-in data file not found: data/" + name);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static InputStream open(String name) throws IOException {
        InputStream in = StubData.class.getResourceAsStream("/data/" + name);
        if (in != null) return in;
        for (String dir : new String[]{System.getProperty("zodiac.stub.data"), "stubs/server/data/data", "data/data"}) {
            if (dir == null) continue;
            Path p = Paths.get(dir, name.split("/"));
            if (Files.isRegularFile(p)) return Files.newInputStream(p);
        }
        return null;
    }

    // ---- small helpers -----------------------------------------------------------------------

    static String str(JsonObject o, String k, String def) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static long noonUtc(LocalDate d) {
        return d.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(v.toString());
    }

    static JsonArray page(List<JsonObject> items, int start, int offset) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, start); i < items.size() && i < start + Math.max(0, offset); i++) a.add(items.get(i));
        return a;
    }

    private static int hash(Object... parts) {
        int h = Arrays.deepHashCode(parts) * 0x9E3779B9;
        h ^= h >>> 15; h *= 0x85EBCA6B; h ^= h >>> 13;
        return h & 0x7fffffff;
    }

    private static String cap(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private String nextKey(String prefix) {
        return prefix + (++seq);
    }

    private static String image(String name) {
        return "/images/" + name + ".png";
    }

    private long ts(JsonObject o) {
        return o.has("_ts") ? o.get("_ts").getAsLong() : startedAt;
    }

    /** Strips internal fields (those starting with "_") and data-file-only fields. */
    private static JsonObject clean(JsonObject o, String... drop) {
        JsonObject c = new JsonObject();
        List<String> d = Arrays.asList(drop);
        for (Map.Entry<String, JsonElement> e : o.entrySet())
            if (!e.getKey().startsWith("_") && !d.contains(e.getKey())) c.add(e.getKey(), e.getValue());
        return c;
    }

    static String sign(String s) {
        String l = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return SIGNS.contains(l) ? l : "aries";
    }

    /** Device ids are compared in lowercase: GET query values reach the server lowercased, form values do not. */
    static String dev(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    static String gender(String s) {
        String l = s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
        return Arrays.asList("female", "male", "custom").contains(l) ? l : "unknown";
    }

    // ---- counters ----------------------------------------------------------------------------

    JsonObject counter(String key) {
        int comment = 0, vote = 0, photo = 0;
        for (JsonObject c : comments.values()) {
            if (!c.get("activated").getAsBoolean()) continue;
            if (comments.containsKey(key) ? key.equals(str(c, "_root", null)) : key.equalsIgnoreCase(str(c, "target", ""))) comment++;
        }
        JsonObject poll = polls.get(key);
        if (poll != null) for (JsonElement v : poll.getAsJsonArray("votes")) vote += v.getAsInt();
        for (JsonObject p : photos.values()) if (key.equals(str(p, "target", "")) && visible(p)) photo++;
        return obj("like", likes.getOrDefault(key, 0), "comment", comment, "share", shares.getOrDefault(key, 0),
                "vote", vote, "photo", photo);
    }

    void count(Map<String, Integer> m, String key) {
        m.merge(key, 1, Integer::sum);
    }

    void view(String key) { count(views, key); }

    void share(String key) { count(shares, key); }

    /** Like sync: +1 for a like, -1 for an unlike (never below 0); the returned value is the new count. */
    int like(String key, boolean like, JsonObject from) {
        int n = Math.max(0, likes.getOrDefault(key, 0) + (like ? 1 : -1));
        likes.put(key, n);
        if (like) {
            JsonObject c = comments.get(key), p = photos.get(key);
            if (c != null) message(str(c, "device_id", ""), "comment", "like", from, null, key, str(c, "target", ""));
            if (p != null) message(str(p, "device_id", ""), "photo", "like", from, null, key, key);
        }
        return n;
    }

    // ---- horoscope ---------------------------------------------------------------------------

    JsonObject horoscope(String zodiac, LocalDate date, String source) {
        String s = sign(zodiac);
        String src = "secondary".equals(source) ? "secondary" : "primary";
        JsonObject profile = horoscope.getAsJsonObject("signs").getAsJsonObject(s);
        String copyright = str(horoscope.getAsJsonObject("copyright"), src, "");
        LocalDate monday = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate first = date.withDayOfMonth(1);

        JsonObject week = period("week", s, src, monday, "love_single", "love_couple");
        week.addProperty("date_start", iso(noonUtc(monday)));
        week.addProperty("date_stop", iso(noonUtc(monday.plusDays(6))));
        addTail(week, copyright, src);
        JsonObject month = period("month", s, src, first, "love_single", "love_couple");
        month.addProperty("month", iso(noonUtc(first)));
        addTail(month, copyright, src);
        JsonObject year = period("year", s, src, date.withDayOfYear(1));
        year.addProperty("year", date.getYear());
        year.addProperty("copyright", copyright);
        JsonObject analysis = new JsonObject();
        for (String f : new String[]{"strengths", "weaknesses", "likes", "dislikes", "compatible", "summary", "male", "female"})
            analysis.addProperty(f, str(profile, f, ""));
        return obj("today", daily(s, date, src, copyright), "tomorrow", daily(s, date.plusDays(1), src, copyright),
                "week", week, "month", month, "year", year, "analysis", analysis);
    }

    private void addTail(JsonObject o, String copyright, String src) {
        o.addProperty("copyright", copyright);
        o.addProperty("data_source", src);
    }

    /** Picks one text per field of the period's pools; the choice depends on sign, source, period and the period's date. */
    private JsonObject period(String period, String s, String src, LocalDate d, String... extra) {
        JsonObject pools = horoscope.getAsJsonObject(period), profile = horoscope.getAsJsonObject("signs").getAsJsonObject(s);
        JsonObject out = new JsonObject();
        for (String field : pools.keySet()) {
            JsonArray pool = pools.getAsJsonArray(field);
            String t = pool.get(hash(s, src, period, field, d.toString()) % pool.size()).getAsString();
            out.addProperty(field, t.replace("{sign}", str(profile, "name", s)).replace("{planet}", str(profile, "planet", ""))
                    .replace("{element}", str(profile, "element", "")).replace("{year}", String.valueOf(d.getYear()))
                    .replace("{day}", d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)));
        }
        return out;
    }

    private JsonObject daily(String s, LocalDate d, String src, String copyright) {
        JsonObject o = period("daily", s, src, d);
        o.addProperty("date", iso(noonUtc(d)));
        String[] compatible = str(horoscope.getAsJsonObject("signs").getAsJsonObject(s), "compatible", "leo").split(",\\s*");
        o.addProperty("match_love", compatible[hash(s, d.toString(), "love") % compatible.length].toLowerCase(Locale.ROOT));
        o.addProperty("match_friendship", SIGNS.get(hash(s, d.toString(), "friend") % 12));
        o.addProperty("match_career", SIGNS.get(hash(s, d.toString(), "career") % 12));
        int a = 1 + hash(s, d.toString(), "n1") % 49, b = 1 + (a + hash(s, d.toString(), "n2") % 48) % 49;
        o.addProperty("lucky_numbers", a + "," + b);
        JsonArray colors = horoscope.getAsJsonArray("colors");
        JsonArray color = colors.get(hash(s, d.toString(), "color") % colors.size()).getAsJsonArray();
        o.addProperty("lucky_color_name", color.get(0).getAsString());
        o.addProperty("lucky_color_code", color.get(1).getAsString());
        for (String r : new String[]{"sex", "vibe", "hustle", "success"})
            o.addProperty("rating_" + r, 1 + hash(s, src, d.toString(), r) % 5);
        addTail(o, copyright, src);
        return o;
    }

    // ---- compatibility -----------------------------------------------------------------------

    JsonObject compatibility(String a, String b) {
        if (!SIGNS.contains(a) || !SIGNS.contains(b)) return null;
        JsonObject signs = horoscope.getAsJsonObject("signs");
        String ea = str(signs.getAsJsonObject(a), "element", ""), eb = str(signs.getAsJsonObject(b), "element", "");
        String relation = ea.equals(eb) ? "same" : pair("friendly", ea, eb) ? "friendly" : pair("hard", ea, eb) ? "hard" : "neutral";
        int base = compat.getAsJsonObject("elements").get(relation).getAsInt();
        String lo = a.compareTo(b) <= 0 ? a : b, hi = a.compareTo(b) <= 0 ? b : a;
        JsonObject out = new JsonObject();
        for (String aspect : new String[]{"summary", "emotions", "communication", "values", "trust", "sexual", "activities"}) {
            int rate = Math.max(20, Math.min(100, base + hash(lo, hi, aspect) % 21 - 10));
            String level = rate >= 75 ? "high" : rate >= 55 ? "mid" : "low";
            out.addProperty(aspect + "_text", str(compat.getAsJsonObject(aspect), level, "")
                    .replace("{a}", cap(a)).replace("{b}", cap(b)));
            out.addProperty(aspect + "_rate", rate);
        }
        return out;
    }

    private boolean pair(String list, String x, String y) {
        for (JsonElement p : compat.getAsJsonArray(list)) {
            JsonArray a = p.getAsJsonArray();
            String p0 = a.get(0).getAsString(), p1 = a.get(1).getAsString();
            if ((p0.equals(x) && p1.equals(y)) || (p0.equals(y) && p1.equals(x))) return true;
        }
        return false;
    }

    // ---- posts -------------------------------------------------------------------------------

    List<JsonObject> postList(String list) {
        return posts.values().stream().filter(p -> {
            for (JsonElement l : p.getAsJsonArray("lists")) if (l.getAsString().equals(list)) return true;
            return false;
        }).sorted(Comparator.comparingLong(this::ts).reversed()).map(this::renderPost).collect(Collectors.toList());
    }

    JsonObject post(String key) {
        JsonObject p = posts.get(key);
        return p == null ? null : renderPost(p);
    }

    int galleryCount(String key) {
        JsonObject p = posts.get(key);
        return p != null && p.has("images") ? p.getAsJsonArray("images").size() : 0;
    }

    private JsonObject renderPost(JsonObject p) {
        String key = str(p, "key", ""), title = str(p, "title", "");
        JsonArray paragraphs = new JsonArray();
        if (p.has("paragraphs")) for (JsonElement e : p.getAsJsonArray("paragraphs")) {
            JsonArray pa = e.getAsJsonArray();
            paragraphs.add(obj("head", pa.get(0), "body", pa.get(1), "image", pa.size() > 2 ? image(pa.get(2).getAsString()) : null));
        }
        if (p.has("images")) for (JsonElement e : p.getAsJsonArray("images")) {
            JsonArray im = e.getAsJsonArray();
            paragraphs.add(obj("head", null, "body", im.get(1).getAsString(), "image", image(im.get(0).getAsString()),
                    "image_width", 640, "image_height", 480));
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return obj("key", key, "banner", image("post_" + key), "title", title, "subtitle", str(p, "subtitle", null),
                "paragraphs", paragraphs, "author", str(p, "author", null), "avatar", image(str(p, "avatar", "author")),
                "available", f.format(new Date(ts(p))), "gallery", p.has("gallery") && p.get("gallery").getAsBoolean(),
                "preview_title_1", "Preview: " + title, "preview_title_2", title + " (editor's pick)",
                "primary_title", title, "counter", counter(key));
    }

    // ---- polls -------------------------------------------------------------------------------

    List<JsonObject> pollList() {
        return polls.values().stream().sorted(Comparator.comparingDouble((JsonObject p) -> p.get("online").getAsDouble()).reversed())
                .map(this::renderPoll).collect(Collectors.toList());
    }

    JsonObject poll(String key) {
        JsonObject p = polls.get(key);
        return p == null ? null : renderPoll(p);
    }

    /** Adds delta to option id (1-based); false when the poll or option is unknown. */
    boolean vote(String key, int option, int delta) {
        JsonObject p = polls.get(key);
        if (p == null || option < 1 || option > p.getAsJsonArray("votes").size()) return false;
        JsonArray v = p.getAsJsonArray("votes");
        v.set(option - 1, new JsonPrimitive(Math.max(0, v.get(option - 1).getAsInt() + delta)));
        return true;
    }

    private JsonObject renderPoll(JsonObject p) {
        String key = str(p, "key", "");
        JsonArray options = new JsonArray(), texts = p.getAsJsonArray("options"), votes = p.getAsJsonArray("votes");
        for (int i = 0; i < texts.size(); i++) options.add(obj("id", i + 1, "text", texts.get(i), "vote", votes.get(i)));
        return obj("key", key, "banner", image("poll_" + key), "title", str(p, "title", ""), "description", str(p, "description", ""),
                "question", str(p, "question", null), "author", str(p, "author", ""), "avatar", image(str(p, "avatar", "author")),
                "online", iso(days(p, "online")), "offline", iso(days(p, "offline")), "options", options,
                "zodiac_poll", p.get("zodiac_poll").getAsBoolean(), "counter", counter(key));
    }

    private long days(JsonObject o, String field) {
        return startedAt + (long) (o.get(field).getAsDouble() * DAY);
    }

    // ---- trends and photos -------------------------------------------------------------------

    List<JsonObject> trendList() {
        return trends.values().stream().sorted(Comparator.comparingDouble((JsonObject t) -> t.get("online").getAsDouble()).reversed())
                .map(t -> obj("key", t.get("key"), "banner", image("trend_" + str(t, "key", "")), "title", t.get("title"),
                        "description", str(t, "description", null), "online", iso(days(t, "online")),
                        "offline", iso(days(t, "offline")), "counter", counter(str(t, "key", ""))))
                .collect(Collectors.toList());
    }

    private static boolean visible(JsonObject p) {
        return p.get("activated").getAsBoolean() && "none".equals(str(p, "deletion", "none"));
    }

    List<JsonObject> photoList(String target, boolean byLikes) {
        Comparator<JsonObject> byTime = Comparator.comparingLong(this::ts).reversed();
        Comparator<JsonObject> order = byLikes
                ? Comparator.comparingInt((JsonObject p) -> likes.getOrDefault(str(p, "key", ""), 0)).reversed().thenComparing(byTime)
                : byTime;
        return photos.values().stream().filter(p -> target.equals(str(p, "target", "")) && visible(p))
                .sorted(order).map(this::renderPhoto).collect(Collectors.toList());
    }

    JsonObject photo(String key) {
        JsonObject p = photos.get(key);
        return p == null ? null : renderPhoto(p);
    }

    JsonObject photoStatus(String key) {
        JsonObject p = photos.get(key);
        return p == null ? null : obj("key", key, "counter", counter(key), "activated", p.get("activated"), "deletion", p.get("deletion"));
    }

    private JsonObject renderPhoto(JsonObject p) {
        JsonObject o = clean(p, "file", "likes", "hours_ago");
        o.addProperty("timestamp", iso(ts(p)));
        o.add("counter", counter(str(p, "key", "")));
        return o;
    }

    String submitPhoto(Map<String, String> f) {
        String key = nextKey("ph");
        JsonObject p = obj("key", key, "target", f.get("target"), "trend", f.getOrDefault("trend", ""),
                "content", f.getOrDefault("content", ""), "url", f.get("url"), "thumbnail", f.getOrDefault("thumbnail", f.get("url")),
                "silent", Boolean.parseBoolean(f.get("silent")), "author", f.getOrDefault("author", ""),
                "avatar", f.get("avatar"), "gender", f.get("gender"), "zodiac", f.getOrDefault("zodiac", ""),
                "firebase_token", f.get("firebase_token"), "facebook_id", f.get("facebook_id"),
                "device_id", f.get("device_id"), "user_id", f.get("user_id"), "activated", true, "deletion", "none", "_ts", System.currentTimeMillis());
        for (String n : new String[]{"width", "height", "thumbnail_width", "thumbnail_height"}) p.addProperty(n, ZodiacStubServer.toInt(f.get(n), 0));
        photos.put(key, p);
        return key;
    }

    /** "ok", "unknown" or "denied": a photo is deleted (deletion "user") only by the user id that posted it. */
    String deletePhoto(String key, String uid) {
        JsonObject p = photos.get(key);
        if (p == null) return "unknown";
        String owner = str(p, "user_id", "");
        if (owner.isEmpty() || !owner.equalsIgnoreCase(uid == null ? "" : uid)) return "denied";
        p.addProperty("deletion", "user");
        p.addProperty("activated", false);
        return "ok";
    }

    /** Keeps the report; three reports on one photo take it down with deletion "report". */
    void report(Map<String, String> f) {
        reports.add(obj("device_id", f.get("device_id"), "target", f.get("target"), "type", f.get("type"),
                "violations", f.get("violations"), "message", f.get("message"), "timestamp", iso(System.currentTimeMillis())));
        String target = f.getOrDefault("target", "");
        count(reportsByTarget, target);
        JsonObject p = photos.get(target);
        if (p != null && reportsByTarget.get(target) >= 3 && visible(p)) {
            p.addProperty("deletion", "report");
            p.addProperty("activated", false);
        }
    }

    int reportCount() { return reports.size(); }

    // ---- comments ----------------------------------------------------------------------------

    List<JsonObject> commentList(String target, boolean byLikes) {
        Comparator<JsonObject> byTime = Comparator.comparingLong(this::ts).reversed();
        Comparator<JsonObject> order = byLikes
                ? Comparator.comparingInt((JsonObject c) -> likes.getOrDefault(str(c, "key", ""), 0)).reversed().thenComparing(byTime)
                : byTime;
        return comments.values().stream().filter(c -> target.equalsIgnoreCase(str(c, "target", "")) && !c.has("_root")
                        && c.get("activated").getAsBoolean())
                .sorted(order).map(c -> renderComment(c, true)).collect(Collectors.toList());
    }

    private JsonObject renderComment(JsonObject c, boolean deep) {
        JsonObject o = clean(c, "likes", "hours_ago", "reply_to");
        o.addProperty("timestamp", iso(ts(c)));
        String key = str(c, "key", "");
        JsonArray replies = new JsonArray();
        if (deep) comments.values().stream().filter(r -> key.equals(str(r, "_root", null)) && r.get("activated").getAsBoolean())
                .sorted(Comparator.comparingLong(this::ts).reversed()).forEach(r -> replies.add(renderComment(r, false)));
        o.add("replies", replies);
        JsonObject parent = comments.get(str(c, "_parent", ""));
        if (parent != null) o.add("parent", renderComment(parent, false));
        o.addProperty("fresh", false);
        o.add("counter", counter(key));
        return o;
    }

    /** Stores a posted comment; returns its key, or null when parent_key names an unknown comment. */
    String newComment(String target, Map<String, String> f) {
        String parentKey = f.getOrDefault("parent_key", "");
        JsonObject parent = "comment".equalsIgnoreCase(f.get("parent_type")) ? comments.get(parentKey) : null;
        if ("comment".equalsIgnoreCase(f.get("parent_type")) && parent == null) return null;
        String key = nextKey("c");
        if (posts.containsKey(target)) target = str(posts.get(target), "key", target); // the post's own key, not the URL's
        String type = f.getOrDefault("target_type", "").toLowerCase(Locale.ROOT);
        JsonObject c = obj("key", key, "target", target, "author", f.getOrDefault("author", ""), "avatar", f.get("avatar"),
                "gender", f.get("gender"), "firebase_token", f.get("firebase_token"), "facebook_id", f.get("facebook_id"),
                "zodiac", f.getOrDefault("zodiac", ""), "content", f.get("content"), "activated", true,
                "device_id", f.get("device_id"), "target_type", type.isEmpty() ? null : type, "_ts", System.currentTimeMillis());
        if (parent != null) {
            c.addProperty("_parent", parentKey);
            c.addProperty("_root", str(parent, "_root", parentKey));
        }
        comments.put(key, c);
        JsonObject from = user(f);
        if (parent != null) message(str(parent, "device_id", ""), "comment", "reply", from, key, parentKey, target);
        JsonObject photo = photos.get(target);
        if (photo != null && parent == null) message(str(photo, "device_id", ""), "photo", "comment", from, key, target, target);
        return key;
    }

    // ---- wishes ------------------------------------------------------------------------------

    List<JsonObject> wishList(Predicate<JsonObject> filter) {
        return wishes.values().stream().filter(filter).sorted(Comparator.comparingLong(this::ts).reversed())
                .map(w -> {
                    JsonObject o = clean(w, "likes", "hours_ago");
                    o.addProperty("timestamp", iso(ts(w)));
                    o.add("counter", counter(str(w, "key", "")));
                    return o;
                }).collect(Collectors.toList());
    }

    String newWish(Map<String, String> f) {
        String key = nextKey("w");
        wishes.put(key, obj("key", key, "coin", f.get("coin").toLowerCase(Locale.ROOT), "author", f.getOrDefault("author", ""),
                "avatar", f.getOrDefault("avatar", ""), "zodiac", sign(f.get("zodiac")), "content", f.get("content"),
                "device_id", f.get("device_id"), "_ts", System.currentTimeMillis()));
        return key;
    }

    // ---- users and feedback ------------------------------------------------------------------

    /** The User shape built from posted author fields (comment, like), with defaults for what is missing. */
    JsonObject user(Map<String, String> f) {
        JsonObject known = users.get(dev(f.get("device_id")));
        String name = f.getOrDefault("author", f.getOrDefault("name", str(known, "name", "")));
        return obj("name", name.isEmpty() ? "Someone" : name, "avatar", f.getOrDefault("avatar", str(known, "avatar", null)),
                "gender", gender(f.getOrDefault("gender", str(known, "gender", null))),
                "zodiac", sign(f.getOrDefault("zodiac", str(known, "zodiac", null))),
                "firebase_token", f.get("firebase_token"), "device_id", f.get("device_id"));
    }

    /** /user/statistics and /user/facebook: keeps the profile by device id (and by user id); returns the user id. */
    String saveUser(Map<String, String> f) {
        String device = dev(f.get("device_id"));
        JsonObject u = users.computeIfAbsent(device.isEmpty() ? "id:" + f.getOrDefault("id", "") : device, d -> new JsonObject());
        for (Map.Entry<String, String> e : f.entrySet()) if (!e.getValue().isEmpty()) u.addProperty(e.getKey(), e.getValue());
        if (str(u, "id", "").isEmpty()) u.addProperty("id", nextKey("u"));
        return str(u, "id", "");
    }

    boolean saveAvatar(String id, String avatar) {
        for (JsonObject u : users.values()) if (id != null && id.equals(str(u, "id", null))) {
            u.addProperty("avatar", avatar);
            return true;
        }
        return false;
    }

    List<JsonObject> feedback(String device, int afterId) {
        return feedback.stream().filter(f -> dev(device).equals(str(f, "_device", "")) && f.get("id").getAsInt() > afterId)
                .map(f -> clean(f)).collect(Collectors.toList());
    }

    /** Stores the user's feedback (nothing answers it by itself); returns the entry id. */
    int newFeedback(String device, String content) {
        JsonObject known = users.get(dev(device));
        JsonObject u = obj("name", str(known, "name", "Me"), "avatar", str(known, "avatar", null), "gender", gender(str(known, "gender", null)),
                "zodiac", sign(str(known, "zodiac", null)), "firebase_token", str(known, "firebase_token", null), "device_id", device);
        int id = ++seq;
        long now = System.currentTimeMillis();
        feedback.add(obj("id", id, "user", u, "source", "user", "content", content, "timestamp", iso(now), "read", true, "_device", dev(device)));
        return id;
    }

    /** What the support desk writes to a device: an unread system entry in its chat; returns the entry id. */
    int answerFeedback(String device, String content) {
        int id = ++seq;
        feedback.add(obj("id", id, "source", "system", "content", content, "timestamp", iso(System.currentTimeMillis()),
                "read", false, "_device", dev(device)));
        return id;
    }

    int unreadFeedback(String device) {
        return (int) feedback.stream().filter(f -> dev(device).equals(str(f, "_device", "")) && !f.get("read").getAsBoolean()).count();
    }

    void markFeedbackRead(String device) {
        feedback.stream().filter(f -> dev(device).equals(str(f, "_device", ""))).forEach(f -> f.addProperty("read", true));
    }

    // ---- message inbox -----------------------------------------------------------------------

    /**
     * Queues an inbox entry for the owner device (nothing when the owner is unknown or is the sender).
     * kind "comment": type reply|like, item = the reply key, origin = the owner's comment key.
     * kind "photo": type comment|like, item = the comment key, origin = the owner's photo key.
     */
    private void message(String owner, String kind, String type, JsonObject from, String item, String origin, String source) {
        if (dev(owner).isEmpty() || dev(owner).equals(dev(str(from, "device_id", "")))) return;
        messages.add(obj("id", ++seq, "_device", dev(owner), "kind", kind, "type", type, "from", from, "item", item,
                "origin", origin, "source", source, "_ts", System.currentTimeMillis(), "read", false));
    }

    List<JsonObject> messages(String device) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            JsonObject m = messages.get(i);
            if (!dev(device).equals(str(m, "_device", ""))) continue;
            boolean photo = "photo".equals(str(m, "kind", ""));
            JsonObject item = comments.get(str(m, "item", "")), origin = photo ? photos.get(str(m, "origin", "")) : comments.get(str(m, "origin", ""));
            if (origin == null) continue;
            out.add(obj("identity", obj("id", m.get("id"), "type", photo ? "photo" : "comment"), "type", m.get("type"),
                    "from", m.get("from"), photo ? "comment" : "reply", item == null ? null : renderComment(item, false),
                    "origin", photo ? renderPhoto(origin) : renderComment(origin, false), "source", source(str(m, "source", "")),
                    "timestamp", iso(ts(m)), "read", m.get("read")));
        }
        return out;
    }

    int unreadMessages(String device) {
        return (int) messages.stream().filter(m -> dev(device).equals(str(m, "_device", "")) && !m.get("read").getAsBoolean()).count();
    }

    void markMessagesRead(String device) {
        messages.stream().filter(m -> dev(device).equals(str(m, "_device", ""))).forEach(m -> m.addProperty("read", true));
    }

    /** The Source of an inbox entry: the content a comment or like belongs to. */
    private JsonObject source(String key) {
        if (posts.containsKey(key)) return obj("type", "article", "key", key, "title", str(posts.get(key), "title", ""), "banner", image("post_" + key));
        if (polls.containsKey(key)) return obj("type", "poll", "key", key, "title", str(polls.get(key), "title", ""), "banner", image("poll_" + key));
        if (photos.containsKey(key)) return obj("type", "photo", "key", key, "title", str(photos.get(key), "trend", ""), "banner", str(photos.get(key), "thumbnail", ""));
        if (wishes.containsKey(key)) return obj("type", "wish", "key", key, "title", str(wishes.get(key), "content", ""), "banner", "");
        return obj("type", "article", "key", key, "title", "", "banner", "");
    }

    // ---- products ----------------------------------------------------------------------------

    JsonObject unlimited(String period) {
        for (JsonElement e : products.getAsJsonArray("unlimited")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            if (str(u, "period", "").equalsIgnoreCase(period)) {
                return u;
            }
        }
        return null;
    }

    JsonArray wishcoin() {
        return products.getAsJsonArray("wishcoin").deepCopy();
    }
}
