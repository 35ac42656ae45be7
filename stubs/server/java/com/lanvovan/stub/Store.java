// Stand-in for the app's REST server, for the tests and the start command: its in-memory state (seeded from
// seed.json) and the work of each endpoint, answering in the shapes the app's parsers read.
package com.lanvovan.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

final class Store {
    static final class Reply {
        final int code;
        final JSONObject body;
        Reply(int code, JSONObject body) { this.code = code; this.body = body; }
    }

    final JSONObject state;
    final Map<String, byte[]> uploads = new HashMap<>();  // path under /files/ -> uploaded bytes
    private final Map<String, Integer> lastId = new HashMap<>();
    private final String base;
    private int seq;

    Store(String base) throws Exception {
        this.base = base;
        InputStream in = Store.class.getResourceAsStream("/seed.json");
        byte[] seed = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/server/resources/seed.json"));
        state = new JSONObject(new String(seed, StandardCharsets.UTF_8));
        state.remove("_about");
        state.put("reported", new JSONArray()).put("installs", new JSONArray());
        long now = System.currentTimeMillis();
        for (String name : new String[]{"media", "comments"})
            for (JSONObject o : objs(name)) stamp(o, now - o.optLong("age_min") * 60000L);
        for (JSONObject u : objs("users")) u.put("token", UUID.randomUUID().toString().replace("-", ""));
    }

    static Reply fail(int code, String message) throws Exception {
        return new Reply(code, new JSONObject().put("status", false).put("message", message));
    }

    private static Reply ok(Object... kv) throws Exception {
        JSONObject o = new JSONObject().put("status", true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return new Reply(200, o);
    }

    /** One API call: version 1 or 2, the path segments after the version's base, the form and its file parts. */
    Reply call(int version, List<String> s, Map<String, String> f, List<ApiServer.Part> files) throws Exception {
        int n = s.size(), id = n > 1 ? num(s.get(1)) : -1;
        if (n == 0) return fail(404, "no such endpoint");
        String a = n > 0 ? s.get(0) : "", last = s.get(n - 1);
        if (n == 2 && a.equals("contents") && last.equals("create")) return upload(f, files);  // either version
        if (version == 1) switch (a + "/" + n) {
            case "install/1": return install(f);
            case "categories/1": return ok("count", objs("categories").size(), "data", new JSONArray(slice(objs("categories"), f)));
            case "config/1": return ok("reports", state.get("reports"));
            case "update/1": return ok("data", new JSONObject().put("update", state.get("update")).put("social", state.get("social")));
            case "pages/2":
                JSONObject page = state.getJSONObject("pages").optJSONObject(last);
                return page == null ? fail(404, "page not found") : ok("data", new JSONObject(page.toString()).put("name", last));
            case "social-login/1": return socialLogin(f);
            case "users/2": return find("users", id) == null ? fail(404, "user not found") : list(f, id);
            case "users/3": if (last.equals("edit")) return editUser(id, f, files); break;
            case "likes/2": case "dislikes/2": case "views/2": return count(id, a);
            case "downloads/3": if (last.equals("image") || last.equals("video")) return count(id, "downloads"); break;
            case "reports/2":
                if (find("media", id) == null) return fail(404, "media not found");
                state.getJSONArray("reported").put(stamp(new JSONObject().put("id", nextId("reported")).put("media_id", id)
                        .put("reason_id", num(f.getOrDefault("main_id", ""))).put("message", f.getOrDefault("message", "")), -1));
                return ok();
            case "contents/3": if (last.equals("delete")) return deleteMedia(id, f); break;
        }
        else if (n == 1 && a.equals("contents")) return list(f, 0);
        else if (n >= 2 && s.get(1).equals("comments") && n <= 3) {  // {media}/comments/ and {media}/comments/{comment}
            int media = num(a);
            if (find("media", media) == null) return fail(404, "media not found");
            JSONObject c = n == 3 ? find("comments", num(last)) : null;
            if (n == 3) return c == null || c.optInt("main_id") != media ? new Reply(200, fail(200, "comment not found").body)
                    : ok("data", comment(c, true));
            List<JSONObject> top = commentsOf(media, 0);
            JSONArray data = new JSONArray();
            for (JSONObject t : slice(top, f)) data.put(comment(t, "yes".equals(f.get("with_child"))));
            return ok("count", top.size(), "data", data);
        } else if (a.equals("comments") && n >= 2 && n <= 4) return comments(s, f);
        return fail(404, "no such endpoint");
    }

    // ---------- media ----------

    /** contents/ (userId 0) and users/{id}: where filters, day, order_by, limit and page. */
    private Reply list(Map<String, String> f, int userId) throws Exception {
        JSONArray where = new JSONArray(f.getOrDefault("where", "[]"));
        Set<String> keys = new HashSet<>();
        for (int i = 0; i < where.length(); i++) keys.add(where.getJSONObject(i).optString("key"));
        int day = num(f.getOrDefault("day", "0"));
        long since = day > 0 ? System.currentTimeMillis() - day * 86400000L : Long.MIN_VALUE;
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject m : objs("media"))
            if ((userId == 0 || m.optInt("user_id") == userId) && m.optLong("created_ms") >= since && matches(m, where)
                    && (keys.contains("status") || m.optInt("status") == 1)  // published only, unless asked
                    && (userId > 0 || keys.contains("scheduled") || m.optInt("scheduled") == 0)) items.add(m);
        String order = f.getOrDefault("order_by", "created_at");
        Comparator<JSONObject> newest = Comparator.comparingLong((JSONObject m) -> m.optLong("created_ms"))
                .thenComparingInt(m -> m.optInt("id")).reversed();
        if (order.equals("random")) Collections.shuffle(items);
        else items.sort(order.equals("likes") ? Comparator.comparingInt((JSONObject m) -> -m.optInt("likes")).thenComparing(newest) : newest);
        JSONArray data = new JSONArray();
        for (JSONObject m : slice(items, f)) data.put(media(m, f.getOrDefault("with", "").contains("users")));
        return ok("count", items.size(), "data", data);
    }

    /** Conditions {key, condition "=" or "!=", value: a string or an array of them}; key categories matches any. */
    private static boolean matches(JSONObject m, JSONArray where) throws Exception {
        for (int w = 0; w < where.length(); w++) {
            JSONObject c = where.getJSONObject(w);
            Object v = c.opt("value");
            JSONArray values = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(String.valueOf(v));
            JSONArray have = c.optString("key").equals("categories") ? m.optJSONArray("categories")
                    : new JSONArray().put(m.has(c.optString("key")) ? String.valueOf(m.opt(c.optString("key"))) : null);
            boolean in = false;
            for (int i = 0; have != null && i < have.length(); i++)
                for (int j = 0; j < values.length(); j++) in |= have.optString(i).equals(values.optString(j));
            if (c.optString("condition", "=").equals("!=") == in) return false;
        }
        return true;
    }

    private JSONObject media(JSONObject m, boolean withUser) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "title", "description", "type", "likes", "dislikes", "views", "downloads",
                "status", "scheduled", "categories", "created_at"}) o.put(k, m.opt(k));
        int id = m.getInt("id");
        String folder = base + "files/media/" + id + "/";
        boolean video = m.optString("type").equals("Video");
        JSONArray files = new JSONArray();
        for (JSONObject f : objs(m.getJSONArray("files"))) {
            JSONObject size = new JSONObject().put("original", new JSONObject().put("width", f.optInt("width")).put("height", f.optInt("height")));
            JSONObject e = new JSONObject().put("name", f.getString("name")).put("folder_path", folder);
            files.put(video ? e.put("thumb", new JSONObject().put("name", f.optString("thumb")).put("files", size)) : e.put("files", size));
        }
        o.put("comments_count", commentsOf(id, 0).size()).put("video", video ? files : JSONObject.NULL).put("imagegif", video ? JSONObject.NULL : files);
        return withUser ? o.put("users", user(find("users", m.optInt("user_id")))) : o;
    }

    private Reply count(int id, String key) throws Exception {
        JSONObject m = find("media", id);
        if (m == null) return fail(404, "media not found");
        m.put(key, m.optInt(key) + 1);
        JSONObject data = new JSONObject().put("id", id);
        for (String k : new String[]{"likes", "dislikes", "views", "downloads"}) data.put(k, m.optInt(k));
        return ok("data", data);
    }

    private Reply deleteMedia(int id, Map<String, String> f) throws Exception {
        JSONObject m = find("media", id);
        if (m == null) return fail(404, "media not found");
        JSONObject owner = find("users", m.optInt("user_id"));
        if (owner == null || !owner.optString("token").equals(f.get("user_token"))) return fail(403, "not your post");
        remove("media", x -> x == m);
        remove("comments", c -> c.optInt("main_id") == id);
        uploads.keySet().removeIf(p -> p.startsWith("media/" + id + "/"));
        return ok();
    }

    /** contents/create: the files (parts with a file name) become the user's pending post (status 2). */
    private Reply upload(Map<String, String> f, List<ApiServer.Part> parts) throws Exception {
        JSONObject u = userByToken(f.get("user_token")), cat = null;
        if (u == null) return fail(403, "invalid user_token");
        if (parts.isEmpty()) return fail(400, "no files");
        for (JSONObject c : objs("categories"))
            if (String.valueOf(c.opt("id")).equals(f.get("category")) || c.optString("name").equals(f.get("category"))) cat = c;
        if (cat == null) return fail(400, "unknown category");
        int id = nextId("media");
        String t = f.getOrDefault("type", "").toLowerCase(), first = parts.get(0).filename.toLowerCase();
        String type = t.equals("video") || t.equals("3") ? "Video" : t.equals("gif") || t.equals("1") ? "GIF"
                : t.equals("image") || t.equals("2") ? "Image" : first.matches(".*\\.(mp4|3gp|webm|mkv|mov)$") ? "Video"
                : first.endsWith(".gif") ? "GIF" : "Image";
        JSONArray files = new JSONArray();
        for (ApiServer.Part p : parts) {
            String name = (++seq) + "_" + safe(p.filename);
            uploads.put("media/" + id + "/" + name, p.data);
            BufferedImage img = type.equals("Video") ? null : ImageIO.read(new ByteArrayInputStream(p.data));
            JSONObject e = new JSONObject().put("name", name).put("width", img == null ? 640 : img.getWidth()).put("height", img == null ? 360 : img.getHeight());
            files.put(type.equals("Video") ? e.put("thumb", name + ".png") : e);
        }
        JSONObject m = new JSONObject().put("id", id).put("title", f.getOrDefault("title", "")).put("description", "")
                .put("type", type).put("user_id", u.getInt("id")).put("categories", new JSONArray().put(cat.getInt("id")))
                .put("status", 2).put("scheduled", 0).put("likes", 0).put("dislikes", 0).put("views", 0).put("downloads", 0)
                .put("files", files);
        state.getJSONArray("media").put(stamp(m, -1));
        return ok("data", media(m, true));
    }

    /** {kind (png, gif or video), width, height} of a file that rel (a path under /files/) names in the state, or null. */
    String[] placeholderFor(String rel) throws Exception {
        String[] p = rel.split("/");
        if (p.length == 4 && p[0].equals("avatars") && p[2].equals("40pc")) {
            JSONObject u = find("users", num(p[1]));
            return u != null && p[3].equals(u.optString("avatar")) ? new String[]{"png", "96", "96"} : null;
        }
        JSONObject m = p[0].equals("media") && p.length >= 3 ? find("media", num(p[1])) : null;
        if (m == null || p.length > 4 || p.length == 4 && !p[2].equals("thumbs")) return null;
        for (JSONObject f : objs(m.getJSONArray("files"))) {
            String kind = p.length == 4 ? (p[3].equals(f.optString("thumb")) ? "png" : null)
                    : !p[2].equals(f.optString("name")) ? null : m.optString("type").equals("Video") ? "video"
                    : m.optString("type").equals("GIF") ? "gif" : "png";
            if (kind != null) return new String[]{kind, String.valueOf(f.optInt("width")), String.valueOf(f.optInt("height"))};
        }
        return null;
    }

    // ---------- users ----------

    private JSONObject user(JSONObject u) throws Exception {
        if (u == null) return null;
        String folder = base + "files/avatars/" + u.getInt("id") + "/";
        JSONObject o = new JSONObject().put("folder_path", base + "files/users/" + u.getInt("id") + "/");  // not the avatar's
        for (String k : new String[]{"id", "name", "social_id", "bio", "email", "token"}) o.put(k, u.opt(k));
        // no "avatar" key when there is none: CommentList reads avatar.folder_path whenever the key is there
        return u.optString("avatar").isEmpty() ? o : o.put("avatar", new JSONObject().put("folder_path", folder).put("name", u.getString("avatar")));
    }

    private Reply socialLogin(Map<String, String> f) throws Exception {
        String sid = f.getOrDefault("social_id", "");
        if (sid.isEmpty()) return fail(400, "social_id missing");
        for (JSONObject u : objs("users")) if (sid.equals(u.optString("social_id"))) return ok("data", user(u));
        JSONObject u = new JSONObject().put("id", nextId("users")).put("name", f.getOrDefault("name", "")).put("social_id", sid)
                .put("email", f.getOrDefault("email", "")).put("bio", "").put("token", UUID.randomUUID().toString().replace("-", ""));
        state.getJSONArray("users").put(u);
        return ok("data", user(u));
    }

    /** users/{id}/edit: form name, bio, remove_avatar=yes, or a multipart avatar[] file. */
    private Reply editUser(int id, Map<String, String> f, List<ApiServer.Part> parts) throws Exception {
        JSONObject u = find("users", id);
        if (u == null) return fail(404, "user not found");
        if (!f.getOrDefault("name", "").trim().isEmpty()) u.put("name", f.get("name").trim());
        if (f.containsKey("bio")) u.put("bio", f.get("bio").trim());
        String dir = "avatars/" + id + "/40pc/";
        for (ApiServer.Part p : parts)
            if (p.name != null && p.name.startsWith("avatar")) {
                uploads.remove(dir + u.optString("avatar"));
                u.put("avatar", (++seq) + "_" + safe(p.filename));
                uploads.put(dir + u.getString("avatar"), p.data);
            }
        if ("yes".equals(f.get("remove_avatar"))) uploads.remove(dir + u.remove("avatar"));
        return ok("data", user(u));
    }

    private JSONObject userByToken(String token) {
        for (JSONObject u : objs("users")) if (u.optString("token").equals(token)) return u;
        return null;
    }

    // ---------- comments ----------

    private List<JSONObject> commentsOf(int mediaId, int parent) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : objs("comments")) if (c.optInt("main_id") == mediaId && c.optInt("parent_id") == parent) out.add(c);
        out.sort(Comparator.comparingInt(c -> c.optInt("id")));
        return out;
    }

    private JSONObject comment(JSONObject c, boolean withChild) throws Exception {
        JSONObject o = shortComment(c).put("users", user(find("users", c.optInt("user_id"))));
        if (c.optInt("parent_id") != 0) return o;
        List<JSONObject> replies = commentsOf(c.optInt("main_id"), c.getInt("id"));
        JSONArray child = new JSONArray();
        for (JSONObject r : replies) child.put(comment(r, false));
        return o.put("child_count", replies.size()).put("child", withChild ? child : null);
    }

    private static JSONObject shortComment(JSONObject c) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "main_id", "parent_id", "user_id", "comment", "created_at"}) o.put(k, c.opt(k));
        return o;
    }

    /** comments/{media} adds, comments/{media}/{comment} replies, comments/{media}/{comment}/edit|delete. */
    private Reply comments(List<String> s, Map<String, String> f) throws Exception {
        int media = num(s.get(1));
        if (find("media", media) == null) return fail(404, "media not found");
        JSONObject u = userByToken(f.get("user_token")), c = s.size() > 2 ? find("comments", num(s.get(2))) : null;
        if (u == null) return fail(403, "invalid user_token");
        if (s.size() > 2 && (c == null || c.optInt("main_id") != media)) return fail(404, "comment not found");
        String action = s.size() == 4 ? s.get(3) : "add", text = f.getOrDefault("comment", "").trim();
        if (s.size() == 4 && c.optInt("user_id") != u.getInt("id")) return fail(403, "not your comment");
        if (action.equals("delete")) {
            int cid = c.getInt("id");
            remove("comments", x -> x.optInt("id") == cid || x.optInt("parent_id") == cid);
            return ok();
        }
        if (text.isEmpty()) return fail(400, "comment is empty");
        if (action.equals("edit")) return ok("comment", shortComment(c.put("comment", text)));
        if (!action.equals("add")) return fail(404, "no such endpoint");
        int parent = c == null ? 0 : c.optInt("parent_id") != 0 ? c.optInt("parent_id") : c.getInt("id");
        JSONObject n = new JSONObject().put("id", nextId("comments")).put("main_id", media).put("parent_id", parent)
                .put("user_id", u.getInt("id")).put("comment", text);
        state.getJSONArray("comments").put(stamp(n, -1));
        return ok("comment", shortComment(n));
    }

    private Reply install(Map<String, String> f) throws Exception {
        String device = f.getOrDefault("unique_token", "");
        if (device.isEmpty()) return fail(400, "unique_token missing");
        for (JSONObject i : objs("installs")) if (i.optString("unique_token").equals(device)) return ok("new", false);
        state.getJSONArray("installs").put(stamp(new JSONObject().put("unique_token", device).put("version", f.getOrDefault("version", "")), -1));
        return ok("new", true);
    }

    // ---------- helpers ----------

    /** Sets created_at (UTC, yyyy-MM-dd HH:mm:ss) and created_ms; ms -1 is now. */
    private static JSONObject stamp(JSONObject o, long ms) throws Exception {
        if (ms < 0) ms = System.currentTimeMillis();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.remove("age_min");
        return o.put("created_ms", ms).put("created_at", fmt.format(new Date(ms)));
    }

    private static <T> List<T> slice(List<T> items, Map<String, String> f) {
        int limit = Math.max(1, num(f.getOrDefault("limit", "20"))), page = Math.max(1, num(f.getOrDefault("page", "1")));
        long from = Math.min((long) (page - 1) * limit, items.size());
        return items.subList((int) from, (int) Math.min(from + limit, items.size()));
    }

    private JSONObject find(String collection, int id) {
        for (JSONObject o : objs(collection)) if (o.optInt("id") == id) return o;
        return null;
    }

    private void remove(String collection, Predicate<JSONObject> which) {
        JSONArray a = state.optJSONArray(collection);
        for (int i = a.length() - 1; i >= 0; i--) if (which.test(a.optJSONObject(i))) a.remove(i);
    }

    /** Ids are never reused, also after a delete. */
    private int nextId(String collection) {
        int max = lastId.getOrDefault(collection, 0);
        for (JSONObject o : objs(collection)) max = Math.max(max, o.optInt("id"));
        lastId.put(collection, max + 1);
        return max + 1;
    }

    private List<JSONObject> objs(String collection) { return objs(state.optJSONArray(collection)); }

    private static List<JSONObject> objs(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String safe(String name) {
        String n = name == null ? "" : name.substring(name.replace('\\', '/').lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.startsWith(".") ? "file" + n : n;
    }
}
