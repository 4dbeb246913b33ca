/*
 * Answers every request through one synchronized handler. route parses the query and body into the
 * shared map q, and any uploaded file into img. It builds a key from the method and path, with
 * numeric segments written as # and collected in ids, resolves me from the Authorization token,
 * and dispatches on that key. All per-request state sits in static fields, so requests run one at
 * a time. Writes change the Seed that load reads; a JVM that did not start the servers stops or
 * resets them through the POST /__stop and /__reset paths.
 */
package com.alderex.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the app's backend (its API under every api.* host), Foursquare venue search
 * (api.foursquare.com /v2/venues/search) and Facebook profile pictures (graph.facebook.com
 * /:uid/picture). Serves every path on every host, on port 80 and, with the keystore of the
 * system property backend.keystore, on 443, of 127.0.0.1 or the address backend.address names.
 * The store is an in-memory copy of the
 * seed file named by backend.seed; writes change it. The current user is the one whose access
 * token the Authorization header carries.
 */
public class BackendServer {
    static class R { int id; long ago, at; }
    static class C extends R { String name; }
    static class U extends C { int level; String uid, token; }
    static class Pr extends C { int category_id; }
    static class V { String id, name, city; double lat = Double.NaN, lng = Double.NaN; }
    static class P extends R { int user_id, product_id, rate; String foursquare_id, content, image_url;
        List<Integer> likes = new ArrayList<>(), mention_ids = new ArrayList<>(); }
    static class N extends R { int pik_id, user_id; String content; }
    static class Nt extends R { int user_id, type, actor_id, object_id; boolean active; }
    static class Seed { List<U> users; List<int[]> friendships, follows; List<C> categories; List<Pr> products;
        List<V> venues; List<P> piks; List<N> notes; List<Nt> notifications; }

    static final String RUN = "backend.running";
    /** The loopback address that stubs/hosts maps the hosts to (system property backend.address). */
    static final String ADDRESS = System.getProperty("backend.address", "127.0.0.1");
    static final Gson gson = new Gson();
    static final Map<String, byte[]> images = new HashMap<>();
    static final Comparator<R> NEW = Comparator.comparingLong((R r) -> -r.at).thenComparingInt(r -> -r.id);
    static List<HttpServer> servers;
    static Seed db;
    // the request being handled (handle is synchronized)
    static HttpExchange ex;
    static Map<String, Object> q;
    static byte[] img;
    static U me;
    static List<Integer> ids;

    public static void main(String[] args) throws Exception {
        start();
    }

    /** Starts both servers once per JVM; does nothing when they already run. */
    public static synchronized void start() throws Exception {
        if (System.getProperty(RUN) != null) return;
        load();
        List<HttpServer> all = new ArrayList<>();
        all.add(HttpServer.create(new InetSocketAddress(ADDRESS, 80), 0));
        String ks = System.getProperty("backend.keystore");
        if (ks != null) {
            char[] pass = System.getProperty("backend.storepass", "changeit").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(ks)) { store.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            all.add(s);
        }
        for (HttpServer s : all) { s.createContext("/", BackendServer::handle); s.start(); }
        servers = all;
        System.setProperty(RUN, "true");
    }

    /** Stops the servers (those of another class loader through their control path). */
    public static synchronized void stop() throws IOException {
        if (servers != null) {
            for (HttpServer s : servers) s.stop(0);
            servers = null;
            System.clearProperty(RUN);
        } else if (System.getProperty(RUN) != null) control("stop");
    }

    /** Reloads the seed, dropping every write. */
    public static synchronized void reset() throws IOException {
        if (servers != null) load(); else control("reset");
    }

    static void control(String c) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://" + ADDRESS + "/__" + c).openConnection();
        con.setRequestMethod("POST");
        con.getResponseCode();
        con.disconnect();
    }

    static synchronized void load() throws IOException {
        try (FileReader r = new FileReader(System.getProperty("backend.seed", "stubs/backend/seed.json"), UTF_8)) {
            db = gson.fromJson(r, Seed.class);
        }
        long now = System.currentTimeMillis();
        for (List<? extends R> l : List.of(db.piks, db.notes, db.notifications)) for (R x : l) x.at = now - x.ago * 60000;
        for (P p : db.piks) {
            if (p.likes == null) p.likes = new ArrayList<>();
            if (p.mention_ids == null) p.mention_ids = new ArrayList<>();
        }
        images.clear();
    }

    static synchronized void handle(HttpExchange e) throws IOException {
        ex = e;
        try {
            route();
        } catch (Exception x) {
            x.printStackTrace();
            send(500, Map.of("error", String.valueOf(x)));
        }
    }

    static void route() throws Exception {
        parse();
        String path = ex.getRequestURI().getPath().replaceAll("/+$", ""), method = ex.getRequestMethod();
        String[] s = path.split("/");
        ids = new ArrayList<>();
        StringBuilder k = new StringBuilder(method + " ");
        for (int i = 1; i < s.length; i++) {
            boolean n = s[i].matches("\\d+");
            if (n) ids.add(Integer.parseInt(s[i]));
            k.append('/').append(n ? "#" : s[i]);
        }
        String key = k.toString();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("(?i)^(Bearer|Token)\\s+(token=)?", "").replace("\"", "").trim();
        me = db.users.stream().filter(u -> u.token.equals(token)).findFirst().orElse(null);

        if (key.equals("POST /__reset")) { load(); send(200, "OK"); return; }
        if (key.equals("POST /__stop")) { send(200, "OK"); new Thread(() -> { try { stop(); } catch (IOException x) { } }).start(); return; }
        if (path.startsWith("/images/")) {
            byte[] b = images.get(s[2]);
            send(200, b != null ? b : png(s[2].hashCode(), 300), b != null ? "image/jpeg" : "image/png");
            return;
        }
        // Any uid gets a generated 100-pixel PNG of one colour with status 200, and size or type
        // parameters are ignored. Facebook instead serves the user's real profile photo, sized by
        // those parameters.
        if (s.length == 3 && s[2].equals("picture")) { send(200, png(s[1].hashCode(), 100), "image/png"); return; }
        if (key.equals("GET /v2/venues/search")) { foursquare(); return; }
        if (path.startsWith("/api/auth/") && s.length == 4) {
            me = db.users.stream().filter(u -> u.token.equals(s[3])).findFirst().orElse(null);
            if (me == null) send(401, Map.of("error", "invalid token")); else send(200, m("user", user(me)));
            return;
        }
        if (!path.startsWith("/api/")) { send(404, Map.of("error", "not found")); return; }
        if (me == null) { send(401, Map.of("error", "invalid token")); return; }
        if (path.matches("/api/venues/[^/]+/products") && method.equals("GET")) {
            send(200, m("products", db.products.stream().filter(pr -> db.piks.stream()
                    .anyMatch(p -> p.product_id == pr.id && p.foursquare_id.equals(s[3]))).map(BackendServer::product).collect(Collectors.toList())));
            return;
        }
        switch (key) {
            case "GET /api/activities":
                send(200, m("activities", piks(db.piks.stream().filter(p -> p.user_id == me.id || follows(me.id, p.user_id))),
                        "meta", m("notification_counter", db.notifications.stream().filter(n -> n.user_id == me.id && n.active).count())));
                return;
            case "GET /api/users/notifications":
                send(200, m("notifications", page(db.notifications.stream().filter(n -> n.user_id == me.id).sorted(NEW)
                        .map(BackendServer::notification).collect(Collectors.toList()))));
                return;
            case "POST /api/users/notifications/#/inactive": {
                Nt n = find(db.notifications, ids.get(0));
                if (n == null || n.user_id != me.id) { send(404, Map.of("error", "not found")); return; }
                n.active = false;
                send(200, m("notification", notification(n)));
                return;
            }
            case "GET /api/users/#": {
                U u = find(db.users, ids.get(0));
                if (u == null) send(404, Map.of("error", "not found")); else send(200, m("user", user(u)));
                return;
            }
            case "GET /api/users/#/check_ins":
                send(200, m("check_ins", piks(db.piks.stream().filter(p -> p.user_id == ids.get(0)))));
                return;
            case "POST /api/users/#/check_ins":
                newPik();
                return;
            case "DELETE /api/users/#/check_ins/#": {
                P p = find(db.piks, ids.get(1));
                if (p == null) { send(404, Map.of("error", "not found")); return; }
                if (p.user_id != me.id) { send(403, Map.of("error", "not yours")); return; }
                db.piks.remove(p);
                db.notes.removeIf(n -> n.pik_id == p.id);
                db.notifications.removeIf(n -> n.type != 3 && n.object_id == p.id);
                send(200, "OK");
                return;
            }
            case "POST /api/users/#/follows": {
                U u = find(db.users, num("user_to_follow_id", 0));
                if (u == null) { send(404, Map.of("error", "not found")); return; }
                if (follows(me.id, u.id)) db.follows.removeIf(f -> f[0] == me.id && f[1] == u.id);
                else if (u != me) { db.follows.add(new int[]{me.id, u.id}); notify(u.id, 3, me.id); }
                send(200, m("user", user(u)));
                return;
            }
            case "GET /api/users/#/friends_using_app": {
                int id = ids.get(0);
                send(200, m("users", users(db.friendships.stream().filter(f -> f[0] == id || f[1] == id)
                        .map(f -> f[0] == id ? f[1] : f[0]).collect(Collectors.toList()))));
                return;
            }
            case "GET /api/friends/followers": case "GET /api/friends/#/followers":
            case "GET /api/friends/following": case "GET /api/friends/#/following": {
                int id = ids.isEmpty() ? me.id : ids.get(0), a = key.endsWith("followers") ? 1 : 0;
                send(200, m("users", users(db.follows.stream().filter(f -> f[a] == id).map(f -> f[1 - a]).collect(Collectors.toList()))));
                return;
            }
            case "GET /api/check_ins/#": {
                P p = find(db.piks, ids.get(0));
                if (p == null) send(404, Map.of("error", "not found")); else send(200, m("check_in", detail(p)));
                return;
            }
            case "POST /api/check_ins/#/likes": {
                P p = find(db.piks, ids.get(0));
                if (p == null) { send(404, Map.of("error", "not found")); return; }
                if (p.likes.contains(me.id)) p.likes.remove((Integer) me.id);
                else { p.likes.add(me.id); notify(p.user_id, 1, p.id); }
                send(200, m("check_in", pik(p)));
                return;
            }
            case "POST /api/check_ins/#/notes": {
                P p = find(db.piks, ids.get(0));
                String content = str("content");
                if (p == null) { send(404, Map.of("error", "not found")); return; }
                if (content == null || content.trim().isEmpty()) { send(422, m("errors", m("content", List.of("can't be blank")))); return; }
                Set<Integer> others = db.notes.stream().filter(n -> n.pik_id == p.id).map(n -> n.user_id).collect(Collectors.toCollection(TreeSet::new));
                N n = new N();
                n.id = next(db.notes); n.pik_id = p.id; n.user_id = me.id; n.content = content; n.at = System.currentTimeMillis();
                db.notes.add(n);
                notify(p.user_id, 2, p.id);
                for (int o : others) if (o != p.user_id) notify(o, 5, p.id);
                send(200, m("check_in", detail(p)));
                return;
            }
            case "DELETE /api/check_ins/#/notes/#": {
                N n = find(db.notes, ids.get(1));
                if (n == null || n.pik_id != ids.get(0)) { send(404, Map.of("error", "not found")); return; }
                if (n.user_id != me.id) { send(403, Map.of("error", "not yours")); return; }
                db.notes.remove(n);
                send(200, "OK");
                return;
            }
            case "GET /api/products/discover":
                discover();
                return;
            case "GET /api/products/filtered": {
                String kw = lower(str("keyword"));
                int cat = num("category_id", 0);
                send(200, m("products", page(db.products.stream().filter(pr -> pr.name.toLowerCase().contains(kw)
                        && (cat == 0 || pr.category_id == cat)).map(BackendServer::product).collect(Collectors.toList()))));
                return;
            }
            case "POST /api/products": {
                String name = str("name");
                C cat = find(db.categories, num("category_id", 0));
                if (name == null || name.trim().isEmpty()) { send(200, m("errors", m("name", List.of("can't be blank")))); return; }
                if (cat == null) { send(200, m("errors", m("category", List.of("is invalid")))); return; }
                if (db.products.stream().anyMatch(pr -> pr.name.equalsIgnoreCase(name.trim()))) {
                    // 200, not 422: the app's ServiceHandler throws on an error status, and
                    // PreUploadActivity2 reads the errors from the body
                    send(200, m("errors", m("name", List.of("has already been taken"))));
                    return;
                }
                Pr pr = new Pr();
                pr.id = next(db.products); pr.name = name.trim(); pr.category_id = cat.id;
                db.products.add(pr);
                send(200, m("product", product(pr)));
                return;
            }
            case "GET /api/products/#": {
                Pr pr = find(db.products, ids.get(0));
                String fid = str("foursquare_id");
                if (pr == null) { send(404, Map.of("error", "not found")); return; }
                send(200, m("product", product(pr), "check_ins", piks(db.piks.stream()
                        .filter(p -> p.product_id == pr.id && (fid == null || fid.isEmpty() || fid.equals(p.foursquare_id))))));
                return;
            }
            default:
                send(404, Map.of("error", "not found"));
        }
    }

    static void newPik() throws IOException {
        Pr pr = find(db.products, num("product_id", 0));
        String fid = str("foursquare_id") != null ? str("foursquare_id") : str("venue_id");
        if (pr == null || fid == null) { send(422, m("errors", m(pr == null ? "product" : "venue", List.of("can't be blank")))); return; }
        if (venue(fid) == null) {
            V v = new V();
            v.id = fid; v.name = str("venue_name") != null ? str("venue_name") : fid;
            if (str("lat") != null) { v.lat = dbl("lat"); v.lng = dbl("lng"); }
            db.venues.add(v);
        }
        P p = new P();
        p.id = next(db.piks); p.user_id = me.id; p.product_id = pr.id; p.foursquare_id = fid;
        p.rate = Math.max(1, Math.min(3, num("rate", 1)));
        p.content = str("content") == null ? "" : str("content");
        p.at = System.currentTimeMillis();
        p.image_url = "";
        if (img != null && img.length > 0) {
            images.put("pik" + p.id + ".jpg", img);
            p.image_url = "https://api.photo-service.example/images/pik" + p.id + ".jpg";
        }
        for (int id : intList("mention_ids")) if (find(db.users, id) != null && !p.mention_ids.contains(id)) p.mention_ids.add(id);
        db.piks.add(p);
        for (int id : p.mention_ids) notify(id, 4, p.id);
        send(200, m("check_in", pik(p)));
    }

    static void discover() throws IOException {
        double lat = dbl("lat"), lng = dbl("lng");
        String kw = lower(str("keyword"));
        List<Integer> cats = intList("category_ids");
        boolean[] band = {flag("distance_near"), flag("distance_close"), flag("distance_away"), flag("distance_far_away")};
        boolean anyBand = band[0] || band[1] || band[2] || band[3], friends = flag("only_friends");
        Map<P, Double> d = new HashMap<>();
        for (P p : db.piks) {
            V v = venue(p.foursquare_id);
            d.put(p, v == null ? Double.NaN : dist(lat, lng, v.lat, v.lng));
        }
        Comparator<P> order = num("order_by", 0) == 1 ? Comparator.comparingInt((P p) -> -p.rate)
                : Comparator.comparingDouble((P p) -> d.get(p).isNaN() ? Double.MAX_VALUE : d.get(p));
        send(200, m("products", page(db.piks.stream()
                .filter(p -> kw.isEmpty() || find(db.products, p.product_id).name.toLowerCase().contains(kw)
                        || venue(p.foursquare_id) != null && venue(p.foursquare_id).name.toLowerCase().contains(kw))
                .filter(p -> cats.isEmpty() || cats.contains(find(db.products, p.product_id).category_id))
                .filter(p -> !friends || follows(me.id, p.user_id))
                .filter(p -> {
                    double km = d.get(p) / 1000;
                    return !anyBand || !Double.isNaN(km) && band[km < 1 ? 0 : km < 5 ? 1 : km < 20 ? 2 : 3];
                })
                .sorted(order.thenComparing(NEW)).map(BackendServer::pik).collect(Collectors.toList()))));
    }

    static void foursquare() throws IOException {
        // Credentials are not checked here, unlike Foursquare's v2 venue search, which rejects
        // requests without client credentials. A missing ll still returns every venue, each with
        // distance 0, where Foursquare answers with a parameter error.
        String[] ll = String.valueOf(str("ll")).split(",");
        double lat = ll.length == 2 ? Double.parseDouble(ll[0]) : Double.NaN, lng = ll.length == 2 ? Double.parseDouble(ll[1]) : Double.NaN;
        int radius = num("radius", 100000), limit = num("limit", 50);
        String query = lower(str("query"));
        List<Object> venues = db.venues.stream().filter(v -> !Double.isNaN(v.lat) && v.name.toLowerCase().contains(query))
                .map(v -> new Object[]{v, Double.isNaN(lat) ? 0 : dist(lat, lng, v.lat, v.lng)})
                .filter(a -> (double) a[1] <= radius).sorted(Comparator.comparingDouble(a -> (double) a[1])).limit(limit)
                .map(a -> { V v = (V) a[0]; return m("id", v.id, "name", v.name, "location",
                        m("lat", v.lat, "lng", v.lng, "distance", Math.round((double) a[1]), "city", v.city)); })
                .collect(Collectors.toList());
        send(200, m("meta", m("code", 200), "response", m("venues", venues)));
    }

    // ---- answers

    static Map<String, Object> user(U u) {
        return m("id", u.id, "uid", u.uid, "name", u.name, "level", u.level,
                "followers_count", db.follows.stream().filter(f -> f[1] == u.id).count(),
                "followees_count", db.follows.stream().filter(f -> f[0] == u.id).count(),
                "check_ins_count", db.piks.stream().filter(p -> p.user_id == u.id).count(),
                "following", me != null && follows(me.id, u.id));
    }

    static List<Object> users(Collection<Integer> l) {
        return l.stream().map(id -> find(db.users, id)).filter(Objects::nonNull).map(BackendServer::user).collect(Collectors.toList());
    }

    static Map<String, Object> product(Pr pr) {
        C c = find(db.categories, pr.category_id);
        List<P> ps = db.piks.stream().filter(p -> p.product_id == pr.id).collect(Collectors.toList());
        List<Object> venues = ps.stream().map(p -> p.foursquare_id).distinct().map(BackendServer::venue).filter(Objects::nonNull)
                .map(v -> m("id", v.id, "foursquare_id", v.id, "name", v.name, "city", v.city,
                        "rating", rating(ps.stream().filter(p -> p.foursquare_id.equals(v.id)))))
                .collect(Collectors.toList());
        return m("id", pr.id, "name", pr.name, "category", m("id", c.id, "name", c.name), "rating", rating(ps.stream()), "venues", venues);
    }

    static Map<String, Object> pik(P p) {
        V v = venue(p.foursquare_id);
        return m("id", p.id, "user", user(find(db.users, p.user_id)), "product", product(find(db.products, p.product_id)),
                "mentions", users(p.mention_ids), "rate", p.rate, "liked", p.likes.contains(me.id),
                "likes_counter", p.likes.size(), "notes_counter", db.notes.stream().filter(n -> n.pik_id == p.id).count(),
                "image_url", p.image_url, "time_ago", ago(p.at), "venue_name", v == null ? "" : v.name,
                "foursquare_id", p.foursquare_id, "content", p.content, "created_at", Instant.ofEpochMilli(p.at).toString());
    }

    static Map<String, Object> detail(P p) {
        Map<String, Object> d = pik(p);
        d.put("notes", db.notes.stream().filter(n -> n.pik_id == p.id).sorted(NEW.reversed())
                .map(n -> m("id", n.id, "content", n.content, "user", user(find(db.users, n.user_id)), "time_ago", ago(n.at)))
                .collect(Collectors.toList()));
        d.put("likers", users(p.likes));
        d.put("can_comment", p.user_id == me.id || follows(me.id, p.user_id) || friends(me.id, p.user_id) || p.mention_ids.contains(me.id));
        d.put("product_name", find(db.products, p.product_id).name);
        return d;
    }

    static Map<String, Object> notification(Nt n) {
        U a = find(db.users, n.actor_id);
        P p = n.type == 3 ? null : find(db.piks, n.object_id);
        V v = p == null ? null : venue(p.foursquare_id);
        return m("id", n.id, "type", n.type, "uid", a.uid, "name", a.name, "venue_name", v == null ? null : v.name,
                "object_id", n.object_id, "foursquare_id", p == null ? null : p.foursquare_id, "time_ago", ago(n.at), "active", n.active);
    }

    static List<Object> piks(Stream<P> s) {
        return page(s.sorted(NEW).map(BackendServer::pik).collect(Collectors.toList()));
    }

    // ---- store helpers

    static <T extends R> T find(List<T> l, int id) {
        return l.stream().filter(x -> x.id == id).findFirst().orElse(null);
    }

    static int next(List<? extends R> l) {
        return l.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
    }

    static V venue(String id) {
        return db.venues.stream().filter(v -> v.id.equals(id)).findFirst().orElse(null);
    }

    static boolean follows(int a, int b) {
        return db.follows.stream().anyMatch(f -> f[0] == a && f[1] == b);
    }

    static boolean friends(int a, int b) {
        return db.friendships.stream().anyMatch(f -> f[0] == a && f[1] == b || f[0] == b && f[1] == a);
    }

    static void notify(int to, int type, int object) {
        if (to == me.id) return;
        Nt n = new Nt();
        n.id = next(db.notifications); n.user_id = to; n.type = type; n.actor_id = me.id; n.object_id = object;
        n.active = true; n.at = System.currentTimeMillis();
        db.notifications.add(n);
    }

    static double rating(Stream<P> s) {
        return Math.round(s.mapToInt(p -> p.rate).average().orElse(0) * 10) / 10.0;
    }

    static String ago(long at) {
        long s = (System.currentTimeMillis() - at) / 1000;
        return s < 3600 ? Math.max(1, s / 60) + "m" : s < 86400 ? s / 3600 + "h" : s / 86400 + "d";
    }

    static double dist(double a, double b, double c, double d) {
        double r = Math.PI / 180, x = Math.sin((c - a) * r / 2), y = Math.sin((d - b) * r / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(x * x + Math.cos(a * r) * Math.cos(c * r) * y * y));
    }

    static <T> List<T> page(List<T> l) {
        int per = num("per_page", 0), pg = num("page", 1);
        if (per <= 0) return pg <= 1 ? l : new ArrayList<>();
        int from = (pg - 1) * per;
        return from < 0 || from >= l.size() ? new ArrayList<>() : l.subList(from, Math.min(l.size(), from + per));
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    // ---- requests: query, form, JSON and multipart bodies all land in q

    static void parse() throws IOException {
        q = new HashMap<>();
        img = null;
        form(ex.getRequestURI().getRawQuery());
        byte[] b = ex.getRequestBody().readAllBytes();
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), s = new String(b, ISO_8859_1);
        if (ct.contains("multipart/")) {
            String bd = "--" + ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : s.split(java.util.regex.Pattern.quote(bd))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), data = part.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (name.equals("image") || head.contains("filename=")) img = data.getBytes(ISO_8859_1);
                else add(name, new String(data.getBytes(ISO_8859_1), UTF_8));
            }
        } else if (ct.contains("json") || s.trim().startsWith("{") || s.trim().startsWith("[")) {
            if (!s.trim().isEmpty()) add("", gson.fromJson(new String(b, UTF_8), Object.class));
        } else form(new String(b, UTF_8));
    }

    @SuppressWarnings("unchecked")
    static void form(String s) {
        if (s == null) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            String[] a = kv.split("=", 2);
            String k = URLDecoder.decode(a[0], UTF_8), v = a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "";
            boolean list = k.endsWith("[]");
            k = k.replaceAll("\\[]$", "").replaceAll(".*\\[(.+)]$", "$1");
            if (list) ((List<Object>) q.computeIfAbsent(k, x -> new ArrayList<>())).add(v);
            else add(k, v);
        }
    }

    /** Nested objects (and lists of objects) are merged into q by their own keys. */
    static void add(String k, Object v) {
        if (v instanceof String) {
            String t = ((String) v).trim();
            if (t.startsWith("{") || t.startsWith("[")) try { v = gson.fromJson(t, Object.class); } catch (Exception e) { }
        }
        if (v instanceof Map) ((Map<?, ?>) v).forEach((a, b) -> add((String) a, b));
        else if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) ((List<?>) v).forEach(x -> add(k, x));
        else q.put(k, v);
    }

    static String str(String k) {
        Object v = q.get(k);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v == null ? null : v.toString();
    }

    static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    static int num(String k, int def) {
        try { return (int) Double.parseDouble(str(k)); } catch (Exception e) { return def; }
    }

    static double dbl(String k) {
        try { return Double.parseDouble(str(k)); } catch (Exception e) { return Double.NaN; }
    }

    static boolean flag(String k) {
        return "true".equalsIgnoreCase(str(k)) || "1".equals(str(k));
    }

    static List<Integer> intList(String k) {
        Object v = q.get(k);
        Stream<String> s = v instanceof List ? ((List<?>) v).stream().map(String::valueOf) : Stream.of(String.valueOf(v).split("[\\s,\\[\\]]+"));
        return s.filter(x -> x.matches("-?\\d+(\\.0)?")).map(x -> (int) Double.parseDouble(x)).collect(Collectors.toList());
    }

    // ---- responses

    static void send(int code, Object body) throws IOException {
        boolean text = body instanceof String;
        send(code, (text ? (String) body : gson.toJson(body)).getBytes(UTF_8), text ? "text/plain; charset=utf-8" : "application/json; charset=utf-8");
    }

    static void send(int code, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        ex.close();
    }

    /** A plain square PNG of one colour, made from the key's hash. */
    static byte[] png(int key, int size) throws IOException {
        int rgb = key & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream(), z = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) { raw.write(rgb >> 16); raw.write(rgb >> 8); raw.write(rgb); }
        }
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
        o.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        DataOutputStream w = new DataOutputStream(o);
        w.writeInt(data.length);
        w.write(type.getBytes(ISO_8859_1));
        w.write(data);
        w.writeInt((int) crc.getValue());
    }
}
