/*
 * Runs a loopback HTTP server for JSON API calls and served files. The first start() binds an
 * ephemeral port on daemon threads, loads Db and registers every handler set under LOCK. It then
 * publishes the API and store-page URLs as system properties; later calls reuse the running
 * server. Each /api/mcq/ request is routed by path suffix through ROUTES, with the body parsed as
 * a JSON object (multipart bodies become empty) and the handler run under LOCK. The reply is
 * always HTTP 200 with a status/code/msg/data envelope, where ApiError supplies its code and other
 * exceptions leave code 0. /files/ serves bytes stored by putFile or image(), a "store" page
 * showing Db.storeVersion, or a 404. GSON writes whole doubles below 1e15 as longs through num().
 */
package server;
// The project's server stand-in for tests and the launcher: HTTP frame, routing and shared helpers.

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
    public static final Object LOCK = new Object();
    public static final Gson GSON;
    private static final Map<String, Endpoint> ROUTES = new HashMap<>();
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final Map<String, String> TYPES = new HashMap<>();
    private static HttpServer server;
    private static String base;

    static {
        JsonSerializer<Double> d = (v, t, ctx) -> new JsonPrimitive(num(v));
        GSON = new GsonBuilder().disableHtmlEscaping()
                .registerTypeAdapter(Double.class, d).registerTypeAdapter(double.class, d).create();
    }

    private StubServer() {
    }

    public static synchronized String start() {
        if (server == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.createContext("/api/mcq/", StubServer::api);
                s.createContext("/files/", StubServer::file);
                base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
                synchronized (LOCK) {
                    Db.load();
                    AuthApi.register();
                    HomeApi.register();
                    ExamApi.register();
                    HistoryApi.register();
                    StatsApi.register();
                    ShopApi.register();
                    ProfileApi.register();
                    NotifyApi.register();
                }
                Thread starter = new Thread(s::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("store.page", storePage());
        System.setProperty("api.server", base + "api/mcq/");
        return base + "api/mcq/";
    }

    public static void on(String name, Endpoint e) {
        ROUTES.put(name, e);
    }

    public static String fileUrl(String name) {
        return base + "files/" + name;
    }

    public static String storePage() {
        return fileUrl("store") + "?id=";
    }

    public static void putFile(String name, byte[] bytes, String contentType) {
        synchronized (FILES) {
            FILES.put(name, bytes);
            TYPES.put(name, contentType);
        }
    }

    public static boolean hasFile(String name) {
        synchronized (FILES) {
            return FILES.containsKey(name);
        }
    }

    /** Makes (once) a small square PNG under this name and returns its URL; "" for an empty name. */
    public static String image(String name) {
        if (name == null || name.isEmpty()) return "";
        if (name.startsWith("http")) return name;
        if (!hasFile(name)) {
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
            for (int x = 0; x < 48; x++)
                for (int y = 0; y < 48; y++)
                    img.setRGB(x, y, (x / 12 + y / 12) % 2 == 0 ? c.getRGB() : c.darker().getRGB());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            putFile(name, out.toByteArray(), "image/png");
        }
        return fileUrl(name);
    }

    /** Question/option HTML with "{files}name" turned into this server's image URLs. */
    public static String html(String s) {
        if (s == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{files\\}([\\w.-]+)").matcher(s);
        StringBuffer b = new StringBuffer();
        while (m.find()) m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(image(m.group(1))));
        m.appendTail(b);
        return b.toString();
    }

    public static Number num(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? (Number) (long) v : (Number) v;
    }

    public static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date(ms));
    }

    public static long parseDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static Map<String, Object> pager(int current, int total) {
        return map("current_page", current, "total_pages", total);
    }

    public static String hms(long ms) {
        long s = ms / 1000;
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    public static String ago(long ms) {
        long m = Math.max(0, (System.currentTimeMillis() - ms) / 60000);
        if (m < 1) return "just now";
        if (m < 60) return m + (m == 1 ? " minute ago" : " minutes ago");
        if (m < 60 * 24) return m / 60 + (m / 60 == 1 ? " hour ago" : " hours ago");
        return m / 1440 + (m / 1440 == 1 ? " day ago" : " days ago");
    }

    private static void api(HttpExchange x) throws IOException {
        byte[] raw = readAll(x.getRequestBody());
        String name = x.getRequestURI().getPath().substring("/api/mcq/".length());
        String type = x.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> env = new LinkedHashMap<>();
        boolean ok = false;
        int code = 0;
        String msg = "";
        Object data = null;
        try {
            Endpoint e = ROUTES.get(name);
            if (e == null) throw new ApiError("Unknown request: " + name);
            JsonObject body;
            if (type != null && type.toLowerCase().startsWith("multipart/")) body = new JsonObject();
            else {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                JsonElement parsed;
                try {
                    parsed = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text);
                } catch (RuntimeException ex) {
                    throw new ApiError("Invalid request.");
                }
                if (!parsed.isJsonObject()) throw new ApiError("Invalid request.");
                body = parsed.getAsJsonObject();
            }
            Call c = new Call(name, body, raw, type);
            synchronized (LOCK) {
                data = e.handle(c);
            }
            ok = true;
            code = c.code;
            msg = c.msg == null ? "" : c.msg;
        } catch (ApiError e) {
            code = e.code;
            msg = e.getMessage() == null ? "" : e.getMessage();
            data = null;
        } catch (Exception e) {
            msg = e.getMessage() == null ? e.toString() : e.getMessage();
            data = null;
        }
        env.put("status", ok);
        env.put("code", code);
        env.put("msg", msg);
        env.put("data", data == null ? new JsonObject() : data instanceof JsonElement ? data : GSON.toJsonTree(data));
        send(x, 200, "application/json; charset=utf-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange x) throws IOException {
        readAll(x.getRequestBody());
        String name = x.getRequestURI().getPath().substring("/files/".length());
        byte[] b;
        String t;
        if (name.equals("store")) {
            String v;
            synchronized (LOCK) {
                v = Db.storeVersion;
            }
            b = ("<html><body><div itemprop=\"softwareVersion\">" + v + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
            t = "text/html";
        } else synchronized (FILES) {
            b = FILES.get(name);
            t = TYPES.get(name);
        }
        if (b == null) send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, t, b);
    }

    private static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
