// Stand-in for the app's REST backend: a small in-memory HTTP server (the JDK's com.sun.net.httpserver)
// on 127.0.0.1:80 and, with a self-signed certificate, :443. Every host of the app is served by the
// same path routing: /api/v1/... (see the README), PUT /files/upload/<bucket>/<key> for uploads, and
// static files, pages and uploaded files for any other path. State lives in Backend.store.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final String DIR = "stubs/backend/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Everything the backend holds; replaced by reset(). */
    public static Store store;

    private static HttpServer http;
    private static HttpsServer https;

    public static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            reset();
            HttpHandler handler = new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    serve(ex);
                }
            };
            ThreadFactory daemons = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend");
                    t.setDaemon(true);
                    return t;
                }
            };
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", handler);
            http.setExecutor(Executors.newCachedThreadPool(daemons));
            http.start();

            KeyStore keys = KeyStore.getInstance("JKS");
            InputStream in = new FileInputStream(DIR + "keystore.jks");
            keys.load(in, PASSWORD);
            in.close();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            // Robolectric puts Conscrypt first among the JVM's security providers, whose EC
            // parameters the JDK's TLS classes cannot set themselves up with: let them do that
            // once with the JDK's own providers.
            Provider conscrypt = Security.getProvider("Conscrypt");
            int at = Arrays.asList(Security.getProviders()).indexOf(conscrypt);
            if (conscrypt != null) {
                Security.removeProvider("Conscrypt");
            }
            ssl.createSSLEngine();
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, at + 1);
            }
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.setExecutor(Executors.newCachedThreadPool(daemons));
            https.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Drops all changes and sessions and loads seed.json again. */
    public static synchronized void reset() {
        try {
            store = Store.load(DIR + "seed.json");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** An error answer: {"code":code,"error":message} with the HTTP status. */
    static class Fail extends RuntimeException {
        final int code, status;

        Fail(int code, int status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }

        Fail(int code, String message) {
            this(code, 200, message);
        }
    }

    /** A page answered as HTML instead of the JSON envelope. */
    static class Html {
        final String text;

        Html(String text) {
            this.text = text;
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        synchronized (Backend.class) {
            try {
                String method = ex.getRequestMethod();
                String path = ex.getRequestURI().getRawPath();
                Object out;
                if (path.startsWith("/api/v1/")) {
                    String[] s = path.substring(8).split("/");
                    for (int i = 0; i < s.length; i++) {
                        s[i] = URLDecoder.decode(s[i], "UTF-8");
                    }
                    Object result = api(ex, method, s, params(ex), viewer(ex));
                    if (result instanceof Html) {
                        out = result;
                    } else {
                        JsonObject o = new JsonObject();
                        o.addProperty("code", 0);
                        if (result != null) o.add("result", Store.GSON.toJsonTree(result));
                        out = o;
                    }
                } else if (method.equals("PUT") && path.startsWith("/files/upload/")) {
                    out = upload(ex, URLDecoder.decode(path.substring(14), "UTF-8"));
                } else {
                    out = file(URLDecoder.decode(path, "UTF-8"));
                }
                if (out instanceof Html) {
                    type = "text/html; charset=utf-8";
                    body = ((Html) out).text.getBytes("UTF-8");
                } else if (out instanceof File) {
                    type = contentType(((File) out).getName());
                    body = Files.readAllBytes(((File) out).toPath());
                } else if (out instanceof byte[]) {
                    type = contentType(path);
                    body = (byte[]) out;
                } else {
                    body = out.toString().getBytes("UTF-8");
                }
            } catch (Fail f) {
                JsonObject o = new JsonObject();
                o.addProperty("code", f.code);
                o.addProperty("error", f.getMessage());
                status = f.status;
                body = o.toString().getBytes("UTF-8");
            } catch (RuntimeException e) {
                e.printStackTrace();
                JsonObject o = new JsonObject();
                o.addProperty("code", 500);
                o.addProperty("error", e.toString());
                status = 500;
                body = o.toString().getBytes("UTF-8");
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Object api(HttpExchange ex, String method, String[] segments, Map<String, String> params, String me) {
        String a = segments[0], b = segments.length > 1 ? segments[1] : "", c = segments.length > 2 ? segments[2] : "";
        if (a.equals("signup") && method.equals("POST")) {
            if (bySocial(params.get("social_type"), params.get("userid")) != null) {
                throw new Fail(3, 400, "The user already exists");
            }
            Store.User u = new Store.User();
            u.objectId = "u" + store.newId();
            u.username = params.get("username");
            u.profileUrl = params.get("avatar");
            u.description = params.get("description");
            u.location = params.get("location");
            u.created = u.updated = new Date();
            u.social.put(params.get("social_type"), params.get("userid"));
            store.users.add(u);
            return signIn(ex, u);
        }
        if (a.equals("signin") && method.equals("POST")) {
            Store.User u = bySocial(params.get("social_type"), params.get("userid"));
            if (u == null) {
                throw new Fail(2, "No user has this account");
            }
            return signIn(ex, u);
        }
        if (a.equals("installations") && method.equals("POST")) {
            store.installations.add(params);
            return null;
        }
        if (a.equals("users")) {
            return users(ex, method, segments, params, me);
        }
        if (a.equals("media")) {
            return media(method, segments, params, me);
        }
        if (a.equals("comments") && method.equals("DELETE")) {
            store.comments.remove(comment(b));
            return null;
        }
        if (a.equals("tags")) {
            if (b.equals("popular")) {
                final Map<String, Integer> uses = new HashMap<String, Integer>();
                for (Store.Media x : store.media) {
                    for (String t : tagsOf(x.description)) {
                        uses.put(t, uses.containsKey(t) ? uses.get(t) + 1 : 1);
                    }
                }
                List<Store.Tag> l = new ArrayList<Store.Tag>(store.tags);
                Collections.sort(l, new Comparator<Store.Tag>() {
                    @Override
                    public int compare(Store.Tag x, Store.Tag y) {
                        return count(uses, y.tag) - count(uses, x.tag);
                    }
                });
                return page(l, params);
            }
            if (b.equals("featured") || b.equals("new-featured")) {
                JsonObject o = new JsonObject();
                for (String kind : new String[] {"image", "text"}) {
                    List<Store.Tag> l = new ArrayList<Store.Tag>();
                    for (Store.Tag t : store.tags) {
                        if (kind.equals(t.featured)) {
                            l.add(t);
                        }
                    }
                    JsonObject k = new JsonObject();
                    k.add("tags", Store.GSON.toJsonTree(l));
                    o.add(kind + "_tag", k);
                }
                return o;
            }
            if (b.equals("search")) {
                List<Store.Tag> l = new ArrayList<Store.Tag>();
                for (Store.Tag t : store.tags) {
                    if (t.tag.toLowerCase().contains(c.toLowerCase())) {
                        l.add(t);
                    }
                }
                return page(l, params);
            }
            if (c.equals("media")) {
                return mediaList("tag", b, params, me);
            }
        }
        if (a.equals("towers") && c.equals("media")) {
            return mediaList("tower", b, params, me);
        }
        if (a.equals("misc")) {
            if (b.equals("banner")) {
                for (JsonObject e : store.banners) {
                    String code = e.get("client_code").getAsString();
                    if (code.length() == 0 || code.equals(params.get("client_code"))) {
                        return e;
                    }
                }
                throw new Fail(6, "No banner");
            }
            if (b.equals("event")) {
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (JsonObject e : store.events) {
                    if (e.get("tag").getAsString().equals(params.get("tag"))) {
                        l.add(e);
                    }
                }
                return l;
            }
            if (b.equals("settings")) {
                return store.settings;
            }
            if (b.equals("version")) {
                JsonObject o = copy(store.version);
                o.addProperty("update", !o.get("version_name").getAsString()
                        .equals(ex.getRequestHeaders().getFirst("App-Version")));
                return o;
            }
        }
        if (a.equals("items") && b.equals("filters")) {
            return store.filters;
        }
        if (a.equals("stats") && b.equals("play") && method.equals("POST")) {
            store.plays.add(params.get("media_id"));
            Store.Media x = findMedia(params.get("media_id"));
            if (x != null) {
                x.plays++;
            }
            return null;
        }
        if (a.equals("files") && b.equals("tokens")) {
            JsonObject o = new JsonObject();
            o.addProperty("video_token", "video:" + store.newId());
            o.addProperty("image_token", "image:" + store.newId());
            store.tokens.add(o.get("video_token").getAsString());
            store.tokens.add(o.get("image_token").getAsString());
            return o;
        }
        throw new Fail(404, 404, "No such path");
    }

    private static Object users(HttpExchange ex, String method, String[] segments, Map<String, String> params, String me) {
        int n = segments.length;
        String b = n > 1 ? segments[1] : "", c = n > 2 ? segments[2] : "";
        if (b.equals("rank")) {
            return users(page(rank(params.get("type")), params), me);
        }
        if (b.equals("new-rank")) {
            List<JsonObject> l = new ArrayList<JsonObject>();
            for (JsonObject r : page(store.ranks, params)) {
                JsonObject o = copy(r);
                List<Store.User> top = rank(r.get("type").getAsString());
                o.add("users", Store.GSON.toJsonTree(users(top.subList(0, Math.min(8, top.size())), me)));
                l.add(o);
            }
            return l;
        }
        if (b.equals("recommend")) {
            List<Store.User> l = new ArrayList<Store.User>();
            for (Store.User u : rank(null)) {
                if (!u.objectId.equals(me) && !follows(me, u.objectId)) {
                    l.add(u);
                }
            }
            return users(page(l, params), me);
        }
        if (b.equals("search") && n == 3) {
            List<Store.User> l = new ArrayList<Store.User>();
            for (Store.User u : store.users) {
                if (u.username != null && u.username.toLowerCase().contains(c.toLowerCase())) {
                    l.add(u);
                }
            }
            return users(page(l, params), me);
        }
        if (b.equals("name") && n == 3) {
            for (Store.User u : store.users) {
                if (c.equals(u.username)) {
                    return user(u, me);
                }
            }
            throw new Fail(2, "No such user");
        }
        if (c.equals("friends") && method.equals("POST")) {
            signedIn(me);
            List<Store.User> l = new ArrayList<Store.User>();
            List<String> ids = java.util.Arrays.asList(String.valueOf(params.get("userid_list")).split(","));
            for (Store.User u : store.users) {
                if (ids.contains(u.social.get(b)) && !u.objectId.equals(me)) {
                    l.add(u);
                }
            }
            JsonObject o = new JsonObject();
            o.add("users", Store.GSON.toJsonTree(users(l, me)));
            return o;
        }
        if (c.equals("popular-user")) {
            return users(page(rank(null), params), me);
        }
        Store.User u = user(b);
        if (n == 2 && method.equals("PUT")) {
            if (params.containsKey("username")) u.username = params.get("username");
            if (params.containsKey("description")) u.description = params.get("description");
            if (params.containsKey("location")) u.location = params.get("location");
            if (params.containsKey("avatar")) u.profileUrl = params.get("avatar");
            if (params.containsKey("cover")) u.cover_url = params.get("cover");
            u.updated = new Date();
            return user(u, me);
        }
        if (n == 2) {
            return user(u, me);
        }
        if (c.equals("followings") || c.equals("followed-by")) {
            List<Store.User> l = new ArrayList<Store.User>();
            for (int i = store.follows.size() - 1; i >= 0; i--) {
                Store.Follow f = store.follows.get(i);
                if (c.equals("followings") && f.from.equals(u.objectId)) {
                    l.add(user(f.to));
                } else if (c.equals("followed-by") && f.to.equals(u.objectId)) {
                    l.add(user(f.from));
                }
            }
            return users(page(l, params), me);
        }
        if (c.equals("relationships")) {
            String from = signedIn(me);
            Store.Follow f = null;
            for (Store.Follow x : store.follows) {
                if (x.from.equals(from) && x.to.equals(u.objectId)) {
                    f = x;
                }
            }
            if (method.equals("DELETE")) {
                store.follows.remove(f);
            } else if (f == null) {
                f = new Store.Follow();
                f.from = from;
                f.to = u.objectId;
                f.created = new Date();
                store.follows.add(f);
                message(u.objectId, from, 2, 2, u.objectId, null, null);
            }
            return user(u, me);
        }
        if (c.equals("media") && n == 3 && method.equals("POST")) {
            Store.Media x = new Store.Media();
            String id = store.newId();
            x.object_id = "m" + id;
            x.id_encoded = Integer.toString(Integer.parseInt(id) * 7919, 36);
            x.uid = u.objectId;
            x.description = params.get("description");
            x.location = params.get("location");
            x.thumbnailUrl = params.get("thumbnail_url");
            x.media_path = params.get("media_path");
            x.privacy = number(params.get("privacy"), 2);
            x.loop_type = number(params.get("loop_type"), 0);
            x.created = new Date();
            String tower = params.get("tower_id");
            if (tower != null && tower.length() > 0) {
                Store.Media top = findMedia(tower);
                if (top != null && top.tower_id == null) {
                    top.tower_id = top.object_id;
                }
                x.tower_id = top != null ? top.tower_id : tower;
            }
            for (String t : tagsOf(x.description)) {
                boolean known = false;
                for (Store.Tag k : store.tags) {
                    known |= k.tag.equals(t);
                }
                if (!known) {
                    Store.Tag k = new Store.Tag();
                    k.tag = t;
                    k.thumbnailUrl = x.thumbnailUrl;
                    store.tags.add(k);
                }
            }
            store.media.add(x);
            return media(x, me);
        }
        if (c.equals("media")) {
            return mediaList(n == 3 ? "user" : segments[3], u.objectId, params, me);
        }
        if (c.equals("messages")) {
            boolean following = n > 3 && segments[3].equals("following");
            boolean html = segments[n - 1].equals("new");
            int type = following || html || n < 4 ? 0 : Integer.parseInt(segments[3]);
            List<Store.Message> l = new ArrayList<Store.Message>();
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Store.Message g = store.messages.get(i);
                if (following ? g.type != 1 && follows(u.objectId, g.from)
                        : g.to.equals(u.objectId) && (type == 0 || g.type == type)) {
                    l.add(g);
                }
            }
            if (html) {
                StringBuilder sb = new StringBuilder("<html><body><ul>");
                for (Store.Message g : page(l, params)) {
                    Store.Media x = g.media_id == null ? null : findMedia(g.media_id);
                    sb.append("<li>").append(user(g.from).username).append(' ')
                            .append(new String[] {"commented", "liked", "followed", "", ""}[g.action]);
                    if (g.target != null) sb.append(' ').append(user(g.target).username);
                    if (x != null) sb.append(" <img src=\"").append(x.thumbnailUrl).append("\"/>");
                    if (g.content != null) sb.append(' ').append(g.content);
                    sb.append("</li>");
                }
                return new Html(sb.append("</ul></body></html>").toString());
            }
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (Store.Message g : page(l, params)) {
                JsonObject o = new JsonObject();
                o.addProperty("object_id", g.object_id);
                o.addProperty("action", g.action);
                o.add("from_user", user(user(g.from), me));
                if (g.target != null) o.add("target", user(user(g.target), me));
                if (g.content != null) o.addProperty("content", g.content);
                Store.Media x = g.media_id == null ? null : findMedia(g.media_id);
                if (x != null) o.add("media", media(x, me));
                o.add("updated", Store.GSON.toJsonTree(g.created));
                o.add("craeted", Store.GSON.toJsonTree(g.created));
                out.add(o);
            }
            return out;
        }
        throw new Fail(404, 404, "No such path");
    }

    private static Object media(String method, String[] segments, Map<String, String> params, String me) {
        String b = segments.length > 1 ? segments[1] : "", c = segments.length > 2 ? segments[2] : "";
        if (segments.length == 2 && (b.equals("popular") || b.equals("explore") || b.equals("featured"))) {
            return mediaList(b, null, params, me);
        }
        Store.Media x = findMedia(b);
        if (x == null) {
            throw new Fail(2, "No such media");
        }
        if (segments.length == 2) {
            if (method.equals("DELETE")) {
                store.media.remove(x);
                for (Iterator<Store.Like> i = store.likes.iterator(); i.hasNext();) {
                    if (i.next().media_id.equals(x.object_id)) i.remove();
                }
                for (Iterator<Store.Comment> i = store.comments.iterator(); i.hasNext();) {
                    if (i.next().media_id.equals(x.object_id)) i.remove();
                }
                return null;
            }
            if (method.equals("PUT")) {
                x.privacy = number(params.get("privacy"), x.privacy);
            } else if (!visible(x, me)) {
                throw new Fail(5, "This video is private");
            }
            return media(x, me);
        }
        if (c.equals("likes")) {
            if (method.equals("GET")) {
                List<JsonObject> l = new ArrayList<JsonObject>();
                for (int i = store.likes.size() - 1; i >= 0; i--) {
                    if (store.likes.get(i).media_id.equals(x.object_id)) {
                        l.add(like(store.likes.get(i), me));
                    }
                }
                return page(l, params);
            }
            String uid = signedIn(me);
            Store.Like like = null;
            for (Store.Like l : store.likes) {
                if (l.media_id.equals(x.object_id) && l.uid.equals(uid)) {
                    like = l;
                }
            }
            if (method.equals("DELETE")) {
                store.likes.remove(like);
            } else if (like == null) {
                like = new Store.Like();
                like.media_id = x.object_id;
                like.uid = uid;
                like.created = new Date();
                store.likes.add(like);
                message(x.uid, uid, 1, 8, null, x.object_id, null);
            }
            return media(x, me);
        }
        if (c.equals("spam") && method.equals("POST")) {
            params.put("media_id", x.object_id);
            store.spams.add(params);
            return null;
        }
        if (c.equals("comments")) {
            if (method.equals("POST")) {
                Store.Comment k = new Store.Comment();
                k.objectId = "c" + store.newId();
                k.media_id = x.object_id;
                k.uid = user(params.containsKey("uid") ? params.get("uid") : signedIn(me)).objectId;
                k.content = params.get("content");
                k.created = new Date();
                store.comments.add(k);
                message(x.uid, k.uid, 0, 4, null, x.object_id, k.content);
                return comment(k, me);
            }
            List<JsonObject> l = new ArrayList<JsonObject>();
            for (int i = store.comments.size() - 1; i >= 0; i--) {
                if (store.comments.get(i).media_id.equals(x.object_id)) {
                    l.add(comment(store.comments.get(i), me));
                }
            }
            return page(l, params);
        }
        throw new Fail(404, 404, "No such path");
    }

    /** Media the viewer may see, of one kind: follow, user, liked, tag, tower, featured, popular, explore. */
    private static List<JsonObject> mediaList(String kind, String arg, Map<String, String> params, String me) {
        List<Store.Media> l = new ArrayList<Store.Media>();
        for (Store.Media x : store.media) {
            boolean in;
            if (kind.equals("follow")) in = x.uid.equals(arg) || follows(arg, x.uid);
            else if (kind.equals("user")) in = x.uid.equals(arg);
            else if (kind.equals("liked")) in = likes(arg, x.object_id);
            else if (kind.equals("tag")) in = tagsOf(x.description).contains(arg);
            else if (kind.equals("tower")) in = arg.equals(x.tower_id);
            else if (kind.equals("featured")) in = x.flag == -1;
            else in = x.privacy == 2;
            if (in && visible(x, me)) {
                l.add(x);
            }
        }
        // The store keeps media oldest first: a tower reads from its top, every other list newest first.
        if (!kind.equals("tower")) {
            Collections.reverse(l);
        }
        if (kind.equals("popular")) {
            Collections.sort(l, new Comparator<Store.Media>() {
                @Override
                public int compare(Store.Media x, Store.Media y) {
                    int byLikes = likeCount(y.object_id) - likeCount(x.object_id);
                    return byLikes != 0 ? byLikes : y.plays - x.plays;
                }
            });
        }
        if ("true".equals(params.get("reverse"))) {
            Collections.reverse(l);
        }
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Store.Media x : page(l, params)) {
            out.add(media(x, me));
        }
        return out;
    }

    /** Users by likes received within the rank type's days (all time without a type), then by followers. */
    private static List<Store.User> rank(String type) {
        long days = 0;
        for (JsonObject r : store.ranks) {
            if (r.get("type").getAsString().equals(type)) {
                days = r.get("days").getAsLong();
            }
        }
        long since = days == 0 ? 0 : System.currentTimeMillis() - days * 86400000L;
        final Map<String, Integer> score = new HashMap<String, Integer>();
        final Map<String, Integer> followers = new HashMap<String, Integer>();
        for (Store.Like l : store.likes) {
            Store.Media x = findMedia(l.media_id);
            if (x != null && l.created.getTime() >= since) {
                score.put(x.uid, count(score, x.uid) + 1);
            }
        }
        for (Store.Follow f : store.follows) {
            followers.put(f.to, count(followers, f.to) + 1);
        }
        List<Store.User> l = new ArrayList<Store.User>(store.users);
        Collections.sort(l, new Comparator<Store.User>() {
            @Override
            public int compare(Store.User x, Store.User y) {
                int byScore = count(score, y.objectId) - count(score, x.objectId);
                return byScore != 0 ? byScore : count(followers, y.objectId) - count(followers, x.objectId);
            }
        });
        return l;
    }

    // JSON views, with the counts and the flags for the viewer.

    static JsonObject user(Store.User u, String me) {
        JsonObject o = Store.GSON.toJsonTree(u).getAsJsonObject();
        o.remove("social");
        int followers = 0, followings = 0, likes = 0, media = 0;
        for (Store.Follow f : store.follows) {
            if (f.to.equals(u.objectId)) followers++;
            if (f.from.equals(u.objectId)) followings++;
        }
        for (Store.Like l : store.likes) {
            if (l.uid.equals(u.objectId)) likes++;
        }
        for (Store.Media x : store.media) {
            if (x.uid.equals(u.objectId)) media++;
        }
        o.addProperty("followers", followers);
        o.addProperty("followings", followings);
        o.addProperty("likes", likes);
        o.addProperty("media", media);
        o.addProperty("following", follows(me, u.objectId));
        o.addProperty("isFollowing", follows(me, u.objectId));
        o.addProperty("has_timeline", media > 0 || followings > 0);
        o.addProperty("web_profile_url", "http://www.video-app.example/users/" + u.objectId);
        return o;
    }

    static List<JsonObject> users(List<Store.User> l, String me) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (Store.User u : l) {
            out.add(user(u, me));
        }
        return out;
    }

    static JsonObject media(Store.Media x, String me) {
        JsonObject o = Store.GSON.toJsonTree(x).getAsJsonObject();
        o.remove("uid");
        o.add("user", user(user(x.uid), me));
        JsonArray partLikes = new JsonArray(), partComments = new JsonArray();
        boolean liked = false;
        for (int i = store.likes.size() - 1; i >= 0; i--) {
            Store.Like l = store.likes.get(i);
            if (l.media_id.equals(x.object_id)) {
                liked |= l.uid.equals(me);
                if (partLikes.size() < 5) partLikes.add(like(l, me));
            }
        }
        int comments = 0, towers = 0;
        for (int i = store.comments.size() - 1; i >= 0; i--) {
            if (store.comments.get(i).media_id.equals(x.object_id)) {
                if (comments++ < 5) partComments.add(comment(store.comments.get(i), me));
            }
        }
        for (Store.Media t : store.media) {
            // the replies: the tower's other media, its top (whose tower_id is its own id) not counted
            if (x.tower_id != null && x.tower_id.equals(t.tower_id) && !t.object_id.equals(t.tower_id)) towers++;
        }
        o.addProperty("likes", likeCount(x.object_id));
        o.addProperty("liked", liked);
        o.add("partLikes", partLikes);
        o.addProperty("comments", comments);
        o.add("partComments", partComments);
        o.addProperty("towers", towers);
        return o;
    }

    static JsonObject comment(Store.Comment k, String me) {
        JsonObject o = Store.GSON.toJsonTree(k).getAsJsonObject();
        o.remove("uid");
        o.remove("media_id");
        o.add("user", user(user(k.uid), me));
        return o;
    }

    static JsonObject like(Store.Like l, String me) {
        JsonObject o = new JsonObject();
        o.add("user", user(user(l.uid), me));
        o.add("created", Store.GSON.toJsonTree(l.created));
        return o;
    }

    // Look-ups and helpers.

    private static Object signIn(HttpExchange ex, Store.User u) {
        String session = UUID.randomUUID().toString().replace("-", "");
        store.sessions.put(session, u.objectId);
        ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Domain=.example; Path=/");
        return user(u, u.objectId);
    }

    private static String viewer(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                if (c.trim().startsWith("session=")) {
                    return store.sessions.get(c.trim().substring(8));
                }
            }
        }
        return null;
    }

    private static String signedIn(String me) {
        if (me == null) {
            throw new Fail(1, "Not signed in");
        }
        return me;
    }

    private static void message(String to, String from, int action, int type, String target, String mediaId, String content) {
        if (to.equals(from)) {
            return;
        }
        Store.Message g = new Store.Message();
        g.object_id = store.newId();
        g.to = to;
        g.from = from;
        g.action = action;
        g.type = type;
        g.target = target;
        g.media_id = mediaId;
        g.content = content;
        g.created = new Date();
        store.messages.add(g);
    }

    private static Store.User user(String id) {
        for (Store.User u : store.users) {
            if (u.objectId.equals(id)) return u;
        }
        throw new Fail(2, "No such user");
    }

    private static Store.User bySocial(String type, String openId) {
        for (Store.User u : store.users) {
            if (openId != null && openId.equals(u.social.get(type))) return u;
        }
        return null;
    }

    private static Store.Media findMedia(String id) {
        for (Store.Media x : store.media) {
            if (x.object_id.equals(id)) return x;
        }
        return null;
    }

    private static Store.Comment comment(String id) {
        for (Store.Comment k : store.comments) {
            if (k.objectId.equals(id)) return k;
        }
        throw new Fail(2, "No such comment");
    }

    private static boolean follows(String from, String to) {
        for (Store.Follow f : store.follows) {
            if (f.from.equals(from) && f.to.equals(to)) return true;
        }
        return false;
    }

    private static boolean likes(String uid, String mediaId) {
        for (Store.Like l : store.likes) {
            if (l.uid.equals(uid) && l.media_id.equals(mediaId)) return true;
        }
        return false;
    }

    private static int likeCount(String mediaId) {
        int n = 0;
        for (Store.Like l : store.likes) {
            if (l.media_id.equals(mediaId)) n++;
        }
        return n;
    }

    /** Public to all, private (0) to its owner, network (1) to its owner and the owner's followers. */
    private static boolean visible(Store.Media x, String me) {
        return x.privacy == 2 || x.uid.equals(me) || x.privacy == 1 && follows(me, x.uid);
    }

    /** The #tag# names in a text. */
    private static List<String> tagsOf(String text) {
        List<String> l = new ArrayList<String>();
        String[] parts = String.valueOf(text).split("#", -1);
        for (int i = 1; i + 1 < parts.length; i += 2) {
            if (parts[i].length() > 0) l.add(parts[i]);
        }
        return l;
    }

    private static JsonObject copy(JsonObject from) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    private static int count(Map<String, Integer> m, String key) {
        return m.containsKey(key) ? m.get(key) : 0;
    }

    private static int number(String s, int fallback) {
        return s == null || s.length() == 0 ? fallback : Integer.parseInt(s);
    }

    private static <T> List<T> page(List<T> l, Map<String, String> params) {
        int start = Math.min(number(params.get("start"), 0), l.size());
        return l.subList(start, Math.min(start + number(params.get("limit"), 20), l.size()));
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        form(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form(new String(read(ex.getRequestBody()), "UTF-8"), params);
        }
        return params;
    }

    private static void form(String text, Map<String, String> params) throws IOException {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The upload stand-in's PUT: keeps the bytes under "bucket/key", answers {"key","hash"} (SHA-1 hex). */
    private static Object upload(HttpExchange ex, String bucketAndKey) throws IOException {
        byte[] bytes = read(ex.getRequestBody());
        store.files.put(bucketAndKey, bytes);
        StringBuilder hash = new StringBuilder();
        try {
            for (byte x : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hash.append(String.format("%02x", x));
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        JsonObject o = new JsonObject();
        o.addProperty("key", bucketAndKey.substring(bucketAndKey.indexOf('/') + 1));
        o.addProperty("hash", hash.toString());
        return o;
    }

    /** An uploaded file (at /bucket/key or /key), a static page, or a file under files/. */
    private static Object file(String path) {
        String name = path.substring(1);
        for (Map.Entry<String, byte[]> e : store.files.entrySet()) {
            if (e.getKey().equals(name) || e.getKey().endsWith("/" + name)) return e.getValue();
        }
        if (store.pages.containsKey(path)) {
            return new Html(store.pages.get(path));
        }
        File f = new File(DIR + "files" + path);
        if (f.isFile()) {
            return f;
        }
        throw new Fail(404, 404, "Not found");
    }

    private static String contentType(String name) {
        String[][] types = {{".png", "image/png"}, {".jpg", "image/jpeg"}, {".mp4", "video/mp4"},
                {".aac", "audio/aac"}, {".html", "text/html; charset=utf-8"}};
        for (String[] t : types) {
            if (name.endsWith(t[0])) return t[1];
        }
        return "application/octet-stream";
    }
}
