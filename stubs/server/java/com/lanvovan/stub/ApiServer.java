// Stand-in for the app's REST server (v1 api/applications/, v2 api/v2/applications/), for the tests and the
// start command: JDK HTTP server on 127.0.0.1, in-memory state seeded from seed.json (see Store), and the
// media/avatar files its replies name, as small placeholder files or the uploaded bytes.
package com.lanvovan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONObject;

public final class ApiServer {
    /** A multipart part that carried a file name. */
    static final class Part {
        final String name, filename;
        final byte[] data;
        Part(String name, String filename, byte[] data) { this.name = name; this.filename = filename; this.data = data; }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String token;
    private final Store store;

    private ApiServer(String token) throws Exception {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-server"); t.setDaemon(true); return t; });
        store = new Store(baseUrl());
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on 127.0.0.1 with a free port; it accepts only calls whose form carries this token. */
    public static ApiServer start(String token) {
        try {
            return new ApiServer(token);
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in did not start", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The live state: categories, users (with their tokens), media, comments, reports (reasons), reported,
     * installs, pages, update, social. Change it only while holding this server's lock.
     */
    public synchronized JSONObject state() { return store.state; }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/files/")) {
                Object[] file;
                synchronized (this) { file = method.equals("GET") ? file(path.substring(7)) : null; }
                if (file == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, (String) file[0], (byte[]) file[1]);
                return;
            }
            int version = path.startsWith("/api/applications/") ? 1 : path.startsWith("/api/v2/applications/") ? 2 : 0;
            if (version == 0) { json(ex, Store.fail(404, "no such endpoint")); return; }
            if (!method.equals("POST")) { json(ex, Store.fail(405, "POST only")); return; }
            List<String> segs = new ArrayList<>();
            for (String s : path.substring(version == 1 ? 18 : 21).split("/"))
                if (!s.isEmpty()) segs.add(s);
            Map<String, String> form = new HashMap<>();
            List<Part> files = new ArrayList<>();
            parse(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes(), form, files);
            if (token == null || !token.equals(form.get("token"))) { json(ex, Store.fail(401, "invalid token")); return; }
            Store.Reply reply;
            synchronized (this) { reply = store.call(version, segs, form, files); }
            json(ex, reply);
        } catch (Exception e) {
            try { json(ex, Store.fail(500, String.valueOf(e))); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void json(HttpExchange ex, Store.Reply r) throws Exception {
        send(ex, r.code, "application/json; charset=utf-8", r.body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    /** Reads an x-www-form-urlencoded or multipart/form-data body into text fields and file parts. */
    static void parse(String type, byte[] body, Map<String, String> form, List<Part> files) {
        Matcher bm = type == null ? null : BOUNDARY.matcher(type);
        if (type == null || !type.startsWith("multipart/") || !bm.find()) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || body[start] == '-') break;
            start += 2;
            int next = indexOf(body, delim, start), head = indexOf(body, blank, start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            String name = attr(headers, "name"), filename = attr(headers, "filename");
            if (filename != null) files.add(new Part(name, filename, data));
            else if (name != null) form.put(name, new String(data, StandardCharsets.UTF_8));
            pos = next;
        }
    }

    private static String attr(String headers, String key) {
        Matcher m = Pattern.compile("(?i);\\s*" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** {content type, bytes} of a file under /files/: uploaded bytes, or a placeholder for a file the state names. */
    private Object[] file(String rel) throws Exception {
        byte[] up = store.uploads.get(rel);
        if (up != null) return new Object[]{contentType(rel), up};
        String[] want = store.placeholderFor(rel);  // {kind, width, height}
        if (want == null) return null;
        return new Object[]{want[0].equals("video") ? "video/mp4" : "image/" + want[0],
                placeholder(want[0], Integer.parseInt(want[1]), Integer.parseInt(want[2]), rel)};
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        ext = ext.equals("jpg") ? "jpeg" : ext.equals("3gp") ? "3gpp" : ext;
        return ext.matches("png|gif|jpeg|webp") ? "image/" + ext : ext.matches("mp4|webm|3gpp") ? "video/" + ext : "application/octet-stream";
    }

    /** A small picture (png or gif) of two colours in diagonal bands, or a few bytes standing for a video. */
    private static byte[] placeholder(String kind, int w, int h, String seed) throws IOException {
        if (kind.equals("video")) {
            byte[] head = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
            byte[] tail = seed.getBytes(StandardCharsets.UTF_8);
            byte[] out = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, out, head.length, tail.length);
            return out;
        }
        w = Math.max(8, Math.min(w <= 0 ? 320 : w, 1280));
        h = Math.max(8, Math.min(h <= 0 ? 240 : h, 1280));
        int c = seed.hashCode(), a = 0xFF000000 | 0x404040 | (c & 0xFFFFFF), b = 0xFF000000 | (~c & 0xBFBFBF);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, ((x + y) / 32) % 2 == 0 ? a : b);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, kind, out);
        return out.toByteArray();
    }
}
