package guide.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import guide.api.GuideData.Area;
import guide.api.GuideData.Broadcast;
import guide.api.GuideData.Channel;
import guide.api.GuideData.Program;
import guide.api.GuideData.Provider;
import guide.api.GuideData.Series;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the app's remote services, which cannot be reached here: the TV-guide API (guide
 * data, series meta), the user API (tokens, profile, watchlist, follows, devices) and the two
 * geocoding calls. It answers the paths the app builds (the app swaps only scheme and host, see
 * ApiFacade.API_BASE_URL_PROPERTY), computing every answer from the data file and the request;
 * users live in memory for the life of the server.
 *
 * Start: java -cp <classes> guide.api.GuideApiServer [port (0 = free)] [data file]
 */
public final class GuideApiServer {

    private static final long DAY = 24 * 3600;
    private static final List<String> FOLLOW_MODES = List.of("new_on", "new_off", "all_on", "all_off");

    private final GuideData data;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "guide-api");
        t.setDaemon(true);
        return t;
    });
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private int nextDeviceId = 1;

    private static final class User {
        String id, type = "anonymous", created, udid, zip, providerId, email, password, facebook;
        List<Integer> selected = new ArrayList<>();
        long adFreeUntil;
        final Map<String, Watch> watchlist = new LinkedHashMap<>();
        final Map<Long, String> follows = new LinkedHashMap<>();
        final Map<Long, Long> followDates = new HashMap<>();
        final Map<Integer, String> devices = new HashMap<>();
    }

    private record Watch(Broadcast broadcast, List<Channel> channels, long notification) {
    }

    private static final class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, decoded path segments, query, form body, token header. */
    private static final class Call {
        final String method, token;
        final String[] path;
        final Map<String, String> query, form;
        final List<String> args = new ArrayList<>();

        Call(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            token = ex.getRequestHeaders().getFirst("token");
            String[] raw = ex.getRequestURI().getRawPath().substring(1).split("/", -1);
            path = new String[raw.length];
            for (int i = 0; i < raw.length; i++) path[i] = URLDecoder.decode(raw[i], UTF_8);
            query = pairs(ex.getRequestURI().getRawQuery());
            form = pairs(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        }

        private static Map<String, String> pairs(String encoded) {
            Map<String, String> m = new HashMap<>();
            if (encoded != null && !encoded.isEmpty()) {
                for (String pair : encoded.split("&")) {
                    String[] kv = pair.split("=", 2);
                    m.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
                }
            }
            return m;
        }

        /** Matches e.g. "GET v2/meta/series/*"; each '*' segment becomes the next arg. */
        boolean is(String pattern) {
            String[] p = pattern.split(" ", 2);
            String[] parts = p[1].split("/", -1);
            if (!p[0].equals(method) || parts.length != path.length) return false;
            args.clear();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) args.add(path[i]);
                else if (!parts[i].equals(path[i])) return false;
            }
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        long longArg(int i) {
            return Long.parseLong(args.get(i));
        }

        String required(String key) {
            String value = form.get(key);
            if (value == null || value.isEmpty()) throw new Refused(400, "Missing " + key);
            return value;
        }
    }

    public GuideApiServer(int port) throws IOException {
        this(port, defaultDataFile());
    }

    public GuideApiServer(int port, Path dataFile) throws IOException {
        data = new GuideData(Files.readAllLines(dataFile, UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** The data file: system property guide.api.data, else stubs/api/guide-data.txt under the working dir. */
    public static Path defaultDataFile() {
        return Paths.get(System.getProperty("guide.api.data", "stubs/api/guide-data.txt"));
    }

    public static void main(String[] args) throws IOException {
        GuideApiServer server = new GuideApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Paths.get(args[1]) : defaultDataFile());
        System.out.println("Guide API replacement listening on " + server.baseUrl());
    }

    /** The address to give the app (http://127.0.0.1:port). */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** For tests: gives the user behind a token an ad-free period until the given epoch second. */
    public synchronized void setAdFreeUntil(String token, long epochSeconds) {
        user(token).adFreeUntil = epochSeconds;
    }

    /** For tests: the notification time (epoch second) the user sent with a watchlist entry, or null. */
    public synchronized Long notificationTime(String token, String programId, long start) {
        Watch watch = user(token).watchlist.get(programId + "/" + start);
        return watch == null ? null : watch.notification();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = answer(new Call(ex));
        } catch (Refused r) {
            status = r.status;
            body = Json.obj("error", r.getMessage());
        } catch (RuntimeException | IOException e) {
            status = 400;
            body = Json.obj("error", e.toString());
        }
        byte[] bytes = Json.write(body).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private synchronized Object answer(Call c) {
        long now = System.currentTimeMillis() / 1000;
        long week = data.tvDayStart(now) + 7 * DAY;

        // ---- guide ----
        if (c.is("GET v4/broadcasts/overview/*/*")) {
            List<Object> out = new ArrayList<>();
            for (Channel ch : data.channelsOf(provider(c.arg(0)))) {
                List<Object> list = new ArrayList<>();
                for (Broadcast b : data.broadcasts(List.of(ch), c.longArg(1), c.longArg(1) + DAY / 2)) {
                    Map<String, Object> m = GuideData.listJson(b, List.of(ch));
                    if (b.program.imdb > 0) m.put("p_imdb_rating", b.program.imdb);
                    if (list.size() < 3) list.add(m);
                }
                out.add(withBroadcasts(channelJson(ch, false), list));
            }
            return out;
        }
        if (c.is("GET v2/broadcasts/channel/*/*/*")) {
            Channel ch = data.channels.get(Integer.parseInt(c.arg(0)));
            if (ch == null) throw new Refused(404, "No such channel");
            if (c.longArg(2) - c.longArg(1) > 8 * DAY) throw new Refused(400, "Window too long");
            List<Object> list = new ArrayList<>();
            for (Broadcast b : data.broadcasts(List.of(ch), c.longArg(1), c.longArg(2))) {
                Map<String, Object> m = GuideData.listJson(b, List.of(ch));
                m.put("p_descriptions", GuideData.descriptions(b.program.description));
                if (b.program.series != null) m.put("series_info", Json.obj("s_hashtags", b.program.series.hashtags));
                list.add(m);
            }
            return withBroadcasts(channelJson(ch, true), list);
        }
        if (c.is("GET v4/broadcasts/filter/*/*/*/*/*")) {
            int type = Integer.parseInt(c.arg(0));
            long start = c.longArg(3), end = c.longArg(4);
            if (end - start > 8 * DAY) throw new Refused(400, "Window too long");
            List<Broadcast> found = data.broadcasts(data.channelsOf(provider(c.arg(2))), start, end + 1).stream()
                    .filter(b -> b.start >= start && b.program.type == type).collect(Collectors.toList());
            if (c.arg(1).equals("top")) {
                found.removeIf(b -> b.program.imdb < 7);
                found.sort(Comparator.comparingDouble((Broadcast b) -> -b.program.imdb).thenComparingLong(b -> b.start));
            } else if (!c.arg(1).equals("all")) {
                throw new Refused(404, "No such list");
            }
            return GuideData.grouped(found);
        }
        if (c.is("GET v2/search/*")) {
            User u = user(c.token);
            String[] words = c.arg(0).trim().split("\\s+");
            List<Broadcast> found = data.broadcasts(channels(u), now, week);
            found.removeIf(b -> !GuideData.matches(b.program, words));
            List<Object> out = GuideData.grouped(found);
            return out.subList(0, Math.min(50, out.size()));
        }
        if (c.is("GET v2/broadcasts/program/*/*")) {
            Program p = program(c.arg(0));
            long today = data.tvDayStart(now);
            List<Broadcast> found = data.broadcasts(data.channelsOf(provider(c.arg(1))), today - DAY, week);
            found.removeIf(b -> b.program != p);
            return Json.obj("broadcasts", GuideData.grouped(found));
        }
        if (c.is("GET v2/broadcasts/series/*/*")) {
            Series s = series(c.arg(0));
            List<Broadcast> found = data.broadcasts(data.channelsOf(provider(c.arg(1))), now, week);
            List<Object> out = new ArrayList<>();
            for (Program episode : s.episodes) {
                List<Object> list = new ArrayList<>();
                for (Broadcast b : found) {
                    if (b.program == episode) {
                        list.add(Json.obj("p_start", b.start, "p_end", b.end, "p_live", b.live ? 1 : 0, "p_new", b.isNew ? 1 : 0,
                                "p_channels", List.of(channelJson(b.channel, true))));
                    }
                }
                if (!list.isEmpty()) {
                    out.add(GuideData.episodeFields(episode, Json.obj("p_id", episode.id, "p_title", episode.title,
                            "p_type", episode.type, "broadcasts", list)));
                }
            }
            return out;
        }
        if (c.is("GET v5/meta/program/*")) {
            Program p = program(c.arg(0));
            Map<String, Object> m = GuideData.programJson(p);
            // A sports event's game time is today's live broadcast; later airings show it as played.
            data.broadcasts(data.channels.values(), data.tvDayStart(now), data.tvDayStart(now) + DAY).stream()
                    .filter(b -> b.program == p && b.live && p.event).findFirst()
                    .ifPresent(b -> m.put("sports_info", Json.obj("game_time", b.start)));
            return m;
        }
        if (c.is("GET v2/meta/series/*")) {
            Series s = series(c.arg(0));
            User u = c.token == null ? null : tokens.get(c.token);
            List<Channel> on = u == null ? new ArrayList<>(data.channels.values()) : channels(u);
            Broadcast next = data.broadcasts(on, now, week).stream().filter(b -> b.program.series == s).findFirst().orElse(null);
            Map<String, Object> m = Json.obj("s_id", s.id, "s_type", s.type, "s_title", s.title,
                    "next_broadcast", next == null ? 0 : next.start, "next_broadcast_end", next == null ? 0 : next.end,
                    "s_hashtags", s.hashtags, "s_descriptions", List.of(Json.obj("length", 4000, "text", s.description)));
            if (u != null && u.follows.containsKey(s.id)) {
                m.put("follow_mode", u.follows.get(s.id));
                m.put("follow_date", u.followDates.get(s.id));
            }
            return m;
        }
        if (c.is("GET v4/providers/channels/*")) {
            List<Object> out = new ArrayList<>();
            for (Channel ch : data.channelsOf(provider(c.arg(0)))) out.add(channelJson(ch, false));
            return out;
        }
        if (c.is("GET v4/providers/zip/*")) {
            String zip = c.arg(0).replaceAll("\\D", "");
            Map<String, Map<String, Object>> segments = new LinkedHashMap<>();
            for (Provider p : data.providers.values()) {
                if (p.prefixes.contains("*") || (!zip.isEmpty() && p.prefixes.stream().anyMatch(zip::startsWith))) {
                    Map<String, Object> segment = segments.computeIfAbsent(p.segmentKey,
                            k -> Json.obj("key", k, "title", p.segmentTitle, "providers", new ArrayList<>()));
                    list(segment.get("providers")).add(Json.obj("provider_id", p.id,
                            "channels_count", Integer.toString(p.channels.size()), "label", p.label));
                }
            }
            return new ArrayList<>(segments.values());
        }
        if (c.is("GET maps/api/geocode/json")) {
            return geocode(c.query.get("latlng"), c.query.get("components"));
        }

        // ---- user ----
        if (c.is("POST user-v5/requestToken/anonymous")) {
            User u = newUser();
            u.udid = c.form.get("udid");
            return login(u);
        }
        if (c.is("POST user-v5/requestToken/email")) {
            User u = find(c.required("email"), null);
            if (u == null || !c.required("password").equals(u.password)) throw new Refused(401, "Wrong e-mail or password");
            return login(u);
        }
        if (c.is("POST user-v5/requestToken/facebook")) {
            String facebook = c.required("fb_token");
            User u = find(null, facebook);
            // An account not known yet is refused; the app then registers it (connect_facebook).
            if (u == null) throw new Refused(401, "Facebook account not registered");
            return login(u);
        }
        if (c.is("POST user-v5/info/connect_email")) {
            User u = user(c.token);
            String email = c.required("email"), password = c.required("password");
            User other = find(email, null);
            if (other != null && other != u) throw new Refused(409, "E-mail already registered");
            u.email = email;
            u.password = password;
            u.type = "registered";
            return userJson(u);
        }
        if (c.is("POST user-v5/info/connect_facebook")) {
            User u = user(c.token);
            String facebook = c.required("fb_token");
            User other = find(null, facebook);
            if (other != null && other != u) throw new Refused(409, "Facebook account already registered");
            u.facebook = facebook;
            u.type = "registered";
            return userJson(u);
        }
        if (c.is("GET user-v5/info")) {
            return userJson(user(c.token));
        }
        if (c.is("POST user-v5/info")) {
            User u = user(c.token);
            String providerId = c.form.get("provider_id"), selected = c.form.get("selected_channels");
            if (providerId != null) {
                // A new provider brings its channels, unless the same call sends a selection.
                u.selected = new ArrayList<>(provider(providerId).channels);
                u.providerId = providerId;
            }
            if (c.form.containsKey("zip_code")) u.zip = c.form.get("zip_code");
            if (selected != null) {
                LinkedHashSet<Integer> ids = new LinkedHashSet<>();
                for (String id : selected.split(",")) {
                    if (!id.isBlank() && data.channels.containsKey(Integer.parseInt(id.trim()))) ids.add(Integer.parseInt(id.trim()));
                }
                u.selected = new ArrayList<>(ids);
            }
            return userJson(u);
        }
        if (c.is("GET user-v5/watchlist")) {
            return watchlist(user(c.token), now, week);
        }
        if (c.is("POST user-v5/watchlist")) {
            User u = user(c.token);
            String pid = c.required("pid");
            long start = Long.parseLong(c.required("start"));
            int cid = Integer.parseInt(c.form.getOrDefault("cid", "-1"));
            List<Broadcast> at = data.broadcasts(data.channels.values(), start, start + 1);
            at.removeIf(b -> !b.program.id.equals(pid) || b.start != start || (cid != -1 && b.channel.id != cid));
            if (at.isEmpty()) throw new Refused(404, "No such broadcast");
            List<Channel> on = at.stream().map(b -> b.channel).collect(Collectors.toList());
            long notification = Long.parseLong(c.form.getOrDefault("notification", "0"));
            u.watchlist.put(pid + "/" + start, new Watch(at.get(0), on, notification));
            return Json.obj("p_id", pid, "p_start", start);
        }
        if (c.is("DELETE user-v5/watchlist/*/*")) {
            if (user(c.token).watchlist.remove(c.arg(0) + "/" + c.arg(1)) == null) throw new Refused(404, "Not in the watchlist");
            return Json.obj();
        }
        if (c.is("GET user-v5/follows")) {
            User u = user(c.token);
            List<Broadcast> upcoming = data.broadcasts(channels(u), now, week);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<Long, String> f : u.follows.entrySet()) {
                Series s = data.series.get(f.getKey());
                Broadcast next = upcoming.stream().filter(b -> b.program.series == s).findFirst().orElse(null);
                out.add(Json.obj("s_id", s.id, "s_title", s.title, "next_up", next == null ? 0 : next.start, "mode", f.getValue()));
            }
            return out;
        }
        if (c.is("POST user-v5/follows/*")) {
            User u = user(c.token);
            Series s = series(c.arg(0));
            String mode = c.required("mode").toLowerCase();
            if (!FOLLOW_MODES.contains(mode)) throw new Refused(400, "No such mode");
            u.follows.put(s.id, mode);
            u.followDates.putIfAbsent(s.id, now);
            return Json.obj("s_id", s.id, "mode", mode);
        }
        if (c.is("DELETE user-v5/follows/*")) {
            if (user(c.token).follows.remove(Long.parseLong(c.arg(0))) == null) throw new Refused(404, "Not followed");
            return Json.obj();
        }
        if (c.is("POST user-v5/devices")) {
            User u = user(c.token);
            String given = c.form.get("device_id");
            int id = given != null && u.devices.containsKey(Integer.parseInt(given)) ? Integer.parseInt(given) : nextDeviceId++;
            u.devices.put(id, c.form.getOrDefault("device_token", ""));
            return Json.obj("id", id);
        }
        throw new Refused(404, "No such call: " + c.method + " /" + String.join("/", c.path));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static Map<String, Object> withBroadcasts(Map<String, Object> channel, List<Object> broadcasts) {
        channel.put("broadcasts", broadcasts);
        return channel;
    }

    private Provider provider(String id) {
        Provider p = data.provider(id);
        if (p == null) throw new Refused(404, "No such provider");
        return p;
    }

    private Program program(String id) {
        Program p = data.programs.get(id);
        if (p == null) throw new Refused(404, "No such program");
        return p;
    }

    private Series series(String id) {
        Series s = data.series.get(Long.parseLong(id));
        if (s == null) throw new Refused(404, "No such series");
        return s;
    }

    private User user(String token) {
        User u = token == null ? null : tokens.get(token);
        if (u == null) throw new Refused(401, "Unknown token");
        return u;
    }

    private User find(String email, String facebook) {
        for (User u : users) {
            if ((email != null && email.equalsIgnoreCase(u.email)) || (facebook != null && facebook.equals(u.facebook))) return u;
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = Integer.toString(users.size() + 1);
        u.created = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ');
        users.add(u);
        return u;
    }

    private Object login(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return Json.obj("token", token, "profile", userJson(u));
    }

    /** The user's channels: the selection, else the provider's channels, else all channels. */
    private List<Channel> channels(User u) {
        List<Channel> out = new ArrayList<>();
        for (int id : u.selected) out.add(data.channels.get(id));
        Provider p = data.provider(u.providerId);
        return !out.isEmpty() ? out : p != null ? data.channelsOf(p) : new ArrayList<>(data.channels.values());
    }

    private Object userJson(User u) {
        Provider p = data.provider(u.providerId);
        return Json.obj("usr_id", u.id, "type", u.type, "created", u.created, "zip_code", u.zip, "provider_id", u.providerId,
                "p_label", p == null ? null : p.label, "p_channels_count", p == null ? null : p.channels.size(),
                "selected_channels", u.selected.stream().map(String::valueOf).collect(Collectors.joining(",")),
                "profile", Json.obj("first_name", null, "last_name", null, "email", u.email, "image", null,
                        "ad_free_until", u.adFreeUntil));
    }

    /** The user's own entries plus the coming broadcasts of followed series (notify 2 when the mode alerts). */
    private Object watchlist(User u, long now, long week) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Watch w : u.watchlist.values()) out.add(watchJson(w.broadcast(), w.channels(), w.notification() > 0 ? 1 : 0));
        List<Broadcast> upcoming = data.broadcasts(channels(u), now, week);
        for (Map.Entry<Long, String> f : u.follows.entrySet()) {
            int added = 0;
            for (Broadcast b : upcoming) {
                if (added < 10 && b.program.series != null && b.program.series.id == f.getKey()
                        && (f.getValue().startsWith("all") || b.isNew) && !u.watchlist.containsKey(b.program.id + "/" + b.start)) {
                    out.add(watchJson(b, List.of(b.channel), f.getValue().endsWith("_on") ? 2 : 0));
                    added++;
                }
            }
        }
        out.sort(Comparator.comparingLong(m -> (Long) m.get("p_start")));
        return out;
    }

    private static Map<String, Object> watchJson(Broadcast b, List<Channel> on, int notify) {
        Program p = b.program;
        String meta = on.get(0).name + ", " + (p.series != null ? "S" + p.season + " E" + p.episode + " " + p.episodeTitle : p.intro);
        return Json.obj("channels", on.stream().map(ch -> ch.id).collect(Collectors.toList()), "p_id", p.id,
                "p_season", p.season, "p_episode", p.episode, "p_start", b.start, "p_end", b.end, "p_live", b.live ? 1 : 0,
                "p_type", p.type, "p_title", p.title, "p_meta", meta, "p_new", b.isNew ? 1 : 0, "notify", notify);
    }

    /** A channel with a logo address made from its id; no logo is served here, so the app shows its own placeholder. */
    private Map<String, Object> channelJson(Channel ch, boolean singleNumber) {
        Map<String, Object> m = GuideData.channelJson(ch, singleNumber);
        m.put("c_icon_url", baseUrl() + "/logos/" + ch.id + ".png");
        return m;
    }

    /** Reverse geocoding (nearest postal area to latlng) and postal code to position, in the geocoder's format. */
    private Object geocode(String latlng, String components) {
        Area found = null;
        if (latlng != null) {
            String[] ll = latlng.split(",");
            // A reverse lookup returns the nearest area in the data file however far it lies, so
            // it gives ZERO_RESULTS only when no areas are loaded; the public geocoding service
            // can answer ZERO_RESULTS for positions with no address.
            double lat = Double.parseDouble(ll[0]), lng = Double.parseDouble(ll[1]), best = Double.MAX_VALUE;
            for (Area a : data.areas) {
                double dLng = (a.lng - lng) * Math.cos(Math.toRadians(lat)), d = (a.lat - lat) * (a.lat - lat) + dLng * dLng;
                if (d < best) {
                    best = d;
                    found = a;
                }
            }
        } else if (components != null && components.startsWith("postal_code:")) {
            String zip = components.substring("postal_code:".length()).replaceAll("\\D", "");
            for (Area a : data.areas) {
                String code = a.code.replaceAll("\\D", "");
                if (found == null && !zip.isEmpty() && (code.startsWith(zip) || zip.startsWith(code))) found = a;
            }
        }
        if (found == null) return Json.obj("results", List.of(), "status", "ZERO_RESULTS");
        // Each answer holds a single postal_code result whose country is always Sweden, whereas
        // the public geocoding service can return several results and reports the country actually
        // found.
        return Json.obj("results", List.of(Json.obj("types", List.of("postal_code"),
                "formatted_address", found.code + " " + found.place + ", Sweden",
                "address_components", List.of(
                        Json.obj("long_name", found.code, "short_name", found.code, "types", List.of("postal_code")),
                        Json.obj("long_name", found.place, "short_name", found.place, "types", List.of("sublocality", "political")),
                        Json.obj("long_name", "Sweden", "short_name", "SE", "types", List.of("country", "political"))),
                "geometry", Json.obj("location", Json.obj("lat", found.lat, "lng", found.lng)))), "status", "OK");
    }
}
