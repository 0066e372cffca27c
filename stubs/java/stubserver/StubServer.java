/*
 * Stand-in for the app's music server, written for local runs and tests.
 * Serves the paths of the app's Retrofit interface (and the ad banner) from /stubserver/data.json, keeping
 * every change in memory; each instance starts from a fresh copy of the data. The images and
 * audio its JSON points at are generated here: solid colour PNGs and WAV tones of 60 s.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class StubServer {
    static final int PAGE = 5;
    /** Paths whose answers (errors included) come in the {code, message, data} envelope. */
    static final String ENVELOPE = "/login|/app/music/(favoris/.+|playlists/(?!list$).+|token|log)";

    static class User {
        String user_id, user_key, user_first_name, user_last_name, user_mail, password;
    }

    static class Item {
        String id, title, description, date, author, style, level, owner;
        List<String> items = new ArrayList<>();
    }

    static class Favs {
        Set<String> items = new LinkedHashSet<>(), playlists = new LinkedHashSet<>(), authors = new LinkedHashSet<>();
    }

    static class Data {
        List<User> users;
        List<Item> styles, authors, musics, playlists, userPlaylists;
        Map<String, Favs> favorites;
        Map<String, String> ad;
    }

    @SuppressWarnings("serial")
    static class Fail extends RuntimeException {
        final int code, http;

        Fail(int code, int http, String message) {
            super(message);
            this.code = code;
            this.http = http;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Data data;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, List<String>> logs = new HashMap<>();
    private final List<Item> shuffled = new ArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool;
    private int lastPlaylistId = 500;
    /** Length of the generated WAV tones: longer than any test runs unless it seeks to a track's end. */
    private static final int AUDIO_SECONDS = 60;

    public StubServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/stubserver/data.json"),
                StandardCharsets.UTF_8)) {
            data = gson.fromJson(r, Data.class);
        }
        for (Item p : data.userPlaylists) {
            lastPlaylistId = Math.max(lastPlaylistId, Integer.parseInt(p.id));
        }
        shuffled.addAll(data.musics);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on " + s.url());
        new CountDownLatch(1).await();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public synchronized String token(String userId) {
        return tokens.get(userId);
    }

    public synchronized List<String> logs(String userId) {
        return new ArrayList<>(logs.getOrDefault(userId, List.of()));
    }

    /** Favorite ids of a user; type is items, playlists or authors. */
    public synchronized List<String> favorites(String userId, String type) {
        return new ArrayList<>(favSet(favs(userId), type));
    }

    /** Music ids of a public or user playlist, or null when unknown. */
    public synchronized List<String> playlistItems(String id) {
        return Optional.ofNullable(findPlaylist(id)).map(p -> new ArrayList<>(p.items)).orElse(null);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("(.)/$", "$1");
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? url() : "http://" + host + "/";
            if (path.matches("/img/\\w+\\.png")) {
                String name = path.substring(5, path.length() - 4);
                int size = name.endsWith("_l") ? 600 : 200;
                int rgb = (name.hashCode() * 0x9E3779B1 & 0x7f7f7f) | 0x404040;
                send(ex, "image/png", png(name.equals("ad") ? 700 : size, name.equals("ad") ? 100 : size, rgb));
                return;
            }
            if (path.matches("/audio/\\w+\\.wav")) {
                Item m = find(data.musics, path.substring(7, path.length() - 4));
                if (m == null) {
                    sendJson(ex, 404, envelope(4, "Titre introuvable", null));
                } else {
                    send(ex, "audio/wav", wav(220 + 20 * data.musics.indexOf(m), AUDIO_SECONDS));
                }
                return;
            }
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            boolean env = path.matches(ENVELOPE);
            try {
                Object out;
                synchronized (this) {
                    out = route(path, p, base);
                }
                sendJson(ex, 200, env ? envelope(0, "OK", out) : out);
            } catch (Fail f) {
                sendJson(ex, env ? 200 : f.http, envelope(f.code, f.getMessage(), null));
            }
        } catch (RuntimeException e) {
            sendJson(ex, 500, envelope(500, "Erreur interne : " + e, null));
        }
    }

    private Object route(String path, Map<String, String> p, String base) {
        switch (path) {
            case "/ads/banner.php":
                return Map.of("link", data.ad.get("link"), "img", base + "img/ad.png");
            case "/app/music":
                return categories(optUser(p), base);
            case "/app/music/items":
                return items(p, base);
            case "/app/music/playlists":
            case "/app/music/authors":
                return new ArrayList<>(favSet(favs(user(p).user_id), path.substring(11)));
            case "/login":
                return login(p);
            case "/app/music/favoris/create":
            case "/app/music/favoris/delete":
                return favorite(p, path.endsWith("create"));
            case "/app/music/playlists/list":
                auth(p);
                User u = user(p);
                return data.userPlaylists.stream().filter(x -> x.owner.equals(u.user_id))
                        .map(x -> category(x, u, base, favs(u.user_id).playlists)).collect(Collectors.toList());
            case "/app/music/playlists/create":
            case "/app/music/playlists/update":
            case "/app/music/playlists/delete":
            case "/app/music/playlists/createItem":
            case "/app/music/playlists/deleteItem":
                return userPlaylist(path.substring(21), p);
            case "/app/music/token":
                auth(p);
                tokens.put(user(p).user_id, req(p, "token"));
                return null;
            case "/app/music/log":
                String uid = req(p, "user_id");
                if (data.users.stream().noneMatch(x -> x.user_id.equals(uid))) {
                    throw new Fail(3, 403, "Utilisateur non reconnu");
                }
                logs.computeIfAbsent(uid, k -> new ArrayList<>()).add(music(req(p, "item_id")).id);
                return null;
            default:
                throw new Fail(404, 404, "Page introuvable : " + path);
        }
    }

    private Object categories(User u, String base) {
        Set<String> fa = u == null ? Set.of() : favs(u.user_id).authors;
        Set<String> fp = u == null ? Set.of() : favs(u.user_id).playlists;
        return obj("categoryList", data.styles.stream().map(s -> obj("id", s.id, "title", s.title))
                .collect(Collectors.toList()), "authorList", data.authors.stream().map(a -> {
                    Map<String, Object> m = category(a, u, base, fa);
                    m.put("level", a.level);
                    m.put("count", String.valueOf(where(x -> x.author.equals(a.id)).size()));
                    return m;
                }).collect(Collectors.toList()),
                "playlistList", data.playlists.stream().map(x -> category(x, u, base, fp)).collect(Collectors.toList()));
    }

    private Map<String, Object> category(Item x, User u, String base, Set<String> favIds) {
        return obj("id", x.id, "title", x.title, "count", String.valueOf(x.items.size()),
                "favoris", flag(u, favIds, x.id), "image", base + "img/c" + x.id + ".png");
    }

    private Object items(Map<String, String> p, String base) {
        User u = optUser(p);
        String from = p.get("from");
        if ("1".equals(p.get("favoris"))) {
            Favs f = favs(user(p).user_id);
            if ("1".equals(p.get("id_only"))) {
                return new ArrayList<>(f.items);
            }
            List<Item> list = f.items.stream().map(this::music).collect(Collectors.toList());
            return page("Mes titres favoris", "0", list, null, u, base);
        }
        if (p.containsKey("categorie")) {
            Item s = need(data.styles, p.get("categorie"), "Style introuvable");
            return page(s.title, s.id, where(m -> m.style.equals(s.id)), from, u, base);
        }
        if (p.containsKey("author")) {
            Item a = need(data.authors, p.get("author"), "Artiste introuvable");
            return page(a.title, a.id, where(m -> m.author.equals(a.id)), from, u, base);
        }
        if (p.containsKey("playlist")) {
            Item pl = findPlaylist(p.get("playlist"));
            if (pl == null) {
                throw new Fail(4, 404, "Playlist introuvable");
            }
            if (pl.owner != null && (u == null || !u.user_id.equals(pl.owner))) {
                throw new Fail(3, 403, "Playlist privée");
            }
            return page(pl.title, pl.id, pl.items.stream().map(this::music).collect(Collectors.toList()), from, u, base);
        }
        if (p.containsKey("id")) {
            Item m = music(p.get("id"));
            return page(m.title, m.id, List.of(m), from, u, base);
        }
        if (p.containsKey("q")) {
            String q = p.get("q").trim().toLowerCase();
            return page("Recherche : " + p.get("q").trim(), "0", where(m -> m.title.toLowerCase().contains(q)
                    || find(data.authors, m.author).title.toLowerCase().contains(q)), from, u, base);
        }
        if ("1".equals(p.get("random"))) {
            if (from == null || from.equals("0")) {
                Collections.shuffle(shuffled);
            }
            return page("Découvrir", "0", shuffled, from, u, base);
        }
        throw new Fail(1, 400, "Paramètre manquant : playlist, author, categorie, id, q ou random");
    }

    /** One page of a list: from is the offset of its first item, nextPage the next offset or 0 at the end. */
    private Map<String, Object> page(String title, String id, List<Item> list, String from, User u, String base) {
        int start;
        try {
            start = from == null ? 0 : Math.max(0, Integer.parseInt(from));
        } catch (NumberFormatException e) {
            throw new Fail(1, 400, "Paramètre from invalide");
        }
        start = Math.min(start, list.size());
        int end = from == null ? list.size() : Math.min(list.size(), start + PAGE);
        Set<String> fav = u == null ? Set.of() : favs(u.user_id).items;
        return obj("title", title, "total", String.valueOf(list.size()), "nextPage", end < list.size() ? end : 0,
                "meta", obj("id", Integer.parseInt(id)), "items", list.subList(start, end).stream().map(m -> obj(
                        "id", m.id, "title", m.title, "description", m.description, "date", m.date,
                        "timestamp", String.valueOf(LocalDate.parse(m.date).atStartOfDay(ZoneOffset.UTC).toEpochSecond()),
                        "id_author", m.author, "author", find(data.authors, m.author).title, "duration", "00:02",
                        "mp3", base + "audio/" + m.id + ".wav", "image", base + "img/m" + m.id + ".png",
                        "image_large", base + "img/m" + m.id + "_l.png", "favoris", flag(u, fav, m.id)))
                        .collect(Collectors.toList()));
    }

    private Object login(Map<String, String> p) {
        auth(p);
        String mail = req(p, "user_mail").trim();
        String pwd = req(p, "user_pwd");
        User u = data.users.stream().filter(x -> x.user_mail.equalsIgnoreCase(mail)).findFirst()
                .orElseThrow(() -> new Fail(5, 404, "Adresse e-mail inconnue"));
        if (!u.password.equals(pwd)) {
            throw new Fail(6, 401, "Mot de passe incorrect");
        }
        return obj("user_id", u.user_id, "user_key", u.user_key, "user_first_name", u.user_first_name,
                "user_last_name", u.user_last_name, "user_mail", u.user_mail);
    }

    private Object favorite(Map<String, String> p, boolean add) {
        auth(p);
        User u = user(p);
        String id = req(p, "item_id");
        String type = req(p, "item_type");
        Favs f = favs(u.user_id);
        Set<String> set = favSet(f, type);
        boolean exists = set == f.items ? find(data.musics, id) != null
                : set == f.authors ? find(data.authors, id) != null
                : find(data.playlists, id) != null || ownPlaylist(u, id, false) != null;
        if (!exists) {
            throw new Fail(4, 404, "Élément introuvable");
        }
        if (add) {
            set.add(id);
        } else {
            set.remove(id);
        }
        return null;
    }

    private Object userPlaylist(String action, Map<String, String> p) {
        auth(p);
        User u = user(p);
        switch (action) {
            case "create":
                Item n = new Item();
                n.id = String.valueOf(++lastPlaylistId);
                n.owner = u.user_id;
                n.title = req(p, "item_title").trim();
                data.userPlaylists.add(n);
                return n.id;
            case "update":
                Item up = ownPlaylist(u, req(p, "item_id"), true);
                up.title = req(p, "item_title").trim();
                return up.id;
            case "delete":
                Item d = ownPlaylist(u, req(p, "item_id"), true);
                data.userPlaylists.remove(d);
                data.favorites.values().forEach(f -> f.playlists.remove(d.id));
                return d.id;
            case "createItem":
                Item pl = ownPlaylist(u, req(p, "playlist_id"), true);
                String id = music(req(p, "item_id")).id;
                if (!pl.items.contains(id)) {
                    pl.items.add(id);
                }
                return pl.id;
            default:
                Item dp = ownPlaylist(u, req(p, "playlist_id"), true);
                if (!dp.items.remove(req(p, "item_id"))) {
                    throw new Fail(4, 404, "Titre absent de la playlist");
                }
                return dp.id;
        }
    }

    private Item ownPlaylist(User u, String id, boolean required) {
        Item p = find(data.userPlaylists, id);
        if (p != null && p.owner.equals(u.user_id)) {
            return p;
        }
        if (required) {
            throw new Fail(4, 404, "Playlist introuvable");
        }
        return null;
    }

    private Item findPlaylist(String id) {
        Item p = find(data.playlists, id);
        return p != null ? p : find(data.userPlaylists, id);
    }

    private Favs favs(String userId) {
        return data.favorites.computeIfAbsent(userId, k -> new Favs());
    }

    private static Set<String> favSet(Favs f, String type) {
        switch (type) {
            case "items":
            case "music":
                return f.items;
            case "playlists":
            case "playlist":
                return f.playlists;
            case "authors":
            case "author":
                return f.authors;
            default:
                throw new Fail(1, 400, "Type inconnu : " + type);
        }
    }

    private static String flag(User u, Set<String> favIds, String id) {
        return u != null && favIds.contains(id) ? "1" : "2";
    }

    private List<Item> where(Predicate<Item> test) {
        return data.musics.stream().filter(test).collect(Collectors.toList());
    }

    private Item music(String id) {
        return need(data.musics, id, "Titre introuvable");
    }

    private static Item need(List<Item> list, String id, String message) {
        Item x = find(list, id);
        if (x == null) {
            throw new Fail(4, 404, message);
        }
        return x;
    }

    private static Item find(List<Item> list, String id) {
        return list.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
    }

    private static void auth(Map<String, String> p) {
        if (blank(p.get("auth_login")) || blank(p.get("auth_pwd"))) {
            throw new Fail(2, 401, "Authentification de l'application manquante");
        }
    }

    /** The user named by user_id and user_key; both missing gives null. */
    private User optUser(Map<String, String> p) {
        return blank(p.get("user_id")) && blank(p.get("user_key")) ? null : user(p);
    }

    private User user(Map<String, String> p) {
        String id = req(p, "user_id");
        String key = req(p, "user_key");
        return data.users.stream().filter(x -> x.user_id.equals(id) && x.user_key.equals(key)).findFirst()
                .orElseThrow(() -> new Fail(3, 403, "Utilisateur non reconnu"));
    }

    private static String req(Map<String, String> p, String name) {
        String v = p.get(name);
        if (blank(v)) {
            throw new Fail(1, 400, "Champ manquant : " + name);
        }
        return v;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            }
        }
        return p;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> envelope(int code, String message, Object data) {
        return obj("code", code, "message", message, "data", data);
    }

    /** An ordered JSON object from key, value pairs (values may be null). */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] b = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    /** Sends a file, honouring HEAD and a "bytes=from-[to]" Range (as players send when seeking). */
    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        int from = 0;
        int to = body.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean ranged = range != null && range.matches("bytes=\\d+-\\d*");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ranged) {
            String[] r = range.substring(6).split("-", -1);
            from = Math.min(Integer.parseInt(r[0]), body.length);
            to = r[1].isEmpty() ? to : Math.min(to, Integer.parseInt(r[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(!ranged ? 200 : from > to ? 416 : 206, head || from > to ? -1 : to - from + 1);
        if (!head && from <= to) {
            ex.getResponseBody().write(body, from, to - from + 1);
        }
    }

    /** A w x h PNG (8-bit RGB) filled with one colour. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(12 + data.length).putInt(data.length).put(ascii(type)).put(data)
                .putInt((int) crc.getValue()).array());
    }

    /** An 8 kHz, 16-bit mono PCM WAV of the given seconds holding a sine tone. */
    private static byte[] wav(double freq, int seconds) {
        int rate = 8000;
        int n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + 2 * n).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put(ascii("data")).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 8000));
        }
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
