package guide.api;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the remote TV guide's database: reads the plain data file (guide-data.txt) and lays
 * out the schedule of any TV day (06:00 to 06:00 in the JVM's time zone) by a fixed rotation per
 * channel, so the same day always gives the same broadcasts.
 */
final class GuideData {

    static final class Channel {
        int id;
        String name, callsign, number;
        List<String> rotation;
    }

    static final class Provider {
        String id, label, segmentKey, segmentTitle;
        List<String> prefixes;
        List<Integer> channels = new ArrayList<>();
    }

    static final class Area {
        String code, place;
        double lat, lng;
    }

    static final class Series {
        long id;
        int type;
        String title, description;
        List<String> genres, hashtags;
        List<Program> episodes = new ArrayList<>();
    }

    static final class Program {
        String id, title, year, intro, description, imdbId, episodeTitle;
        int type, minutes, season, episode, episodesInSeason;
        double imdb, critics, audience;
        boolean live, isNew, event;
        List<String> genres;
        List<String[]> persons = new ArrayList<>();
        Series series;
    }

    static final class Broadcast {
        Program program;
        Channel channel;
        long start, end;
        boolean live, isNew;
    }

    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final Map<String, Provider> providers = new LinkedHashMap<>();
    final List<Area> areas = new ArrayList<>();
    final Map<Long, Series> series = new LinkedHashMap<>();
    final Map<String, Program> programs = new LinkedHashMap<>();
    final ZoneId zone = ZoneId.systemDefault();
    private final Map<String, List<Broadcast>> days = new ConcurrentHashMap<>();

    GuideData(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "channel": {
                    Channel c = new Channel();
                    c.id = Integer.parseInt(f[1]);
                    c.name = f[2];
                    c.callsign = f[3];
                    c.number = f[4];
                    c.rotation = list(f[5]);
                    channels.put(c.id, c);
                    break;
                }
                case "provider": {
                    Provider p = new Provider();
                    p.id = f[1];
                    p.label = f[2];
                    p.segmentKey = f[3];
                    p.segmentTitle = f[4];
                    p.prefixes = list(f[5]);
                    for (String id : list(f[6])) p.channels.add(Integer.parseInt(id));
                    providers.put(p.id, p);
                    break;
                }
                case "area": {
                    Area a = new Area();
                    a.code = f[1];
                    a.lat = Double.parseDouble(f[2]);
                    a.lng = Double.parseDouble(f[3]);
                    a.place = f[4];
                    areas.add(a);
                    break;
                }
                case "series": {
                    Series s = new Series();
                    s.id = Long.parseLong(f[1]);
                    s.type = Integer.parseInt(f[2]);
                    s.title = f[3];
                    s.genres = list(f[4]);
                    s.hashtags = list(f[5]);
                    s.description = f[6];
                    series.put(s.id, s);
                    break;
                }
                case "program": {
                    Program p = program(f[1], f[9], f[10], f[11]);
                    p.type = Integer.parseInt(f[2]);
                    p.title = f[3];
                    p.minutes = Integer.parseInt(f[4]);
                    p.year = f[5].isEmpty() ? null : f[5];
                    List<String> flags = list(f[6]);
                    p.live = flags.contains("live");
                    p.isNew = flags.contains("new");
                    p.event = flags.contains("event");
                    p.genres = list(f[7]);
                    String[] r = (f[8] + "///").split("/", -1);
                    p.imdb = r[0].isEmpty() ? 0 : Double.parseDouble(r[0]);
                    p.imdbId = r[1];
                    p.critics = r[2].isEmpty() ? 0 : Double.parseDouble(r[2]);
                    p.audience = r[3].isEmpty() ? 0 : Double.parseDouble(r[3]);
                    break;
                }
                case "episode": {
                    Program p = program(f[1], f[8], f[9], f[10]);
                    p.series = series.get(Long.parseLong(f[2]));
                    p.series.episodes.add(p);
                    p.type = p.series.type;
                    p.title = p.series.title;
                    p.genres = p.series.genres;
                    p.season = Integer.parseInt(f[3]);
                    p.episode = Integer.parseInt(f[4]);
                    p.episodesInSeason = Integer.parseInt(f[5]);
                    p.episodeTitle = f[6];
                    p.minutes = Integer.parseInt(f[7]);
                    p.isNew = true;
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown record: " + line);
            }
        }
    }

    private Program program(String id, String persons, String intro, String description) {
        Program p = new Program();
        p.id = id;
        p.intro = intro;
        p.description = description;
        for (String person : persons.split(";")) {
            if (!person.isBlank()) p.persons.add((person + "::").split(":", -1));
        }
        programs.put(id, p);
        return p;
    }

    private static List<String> list(String field) {
        List<String> out = new ArrayList<>();
        for (String s : field.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /** The provider for an id as the app sends it ("all" and "0" are the same); null if unknown. */
    Provider provider(String id) {
        return id == null ? null : providers.get(id.equalsIgnoreCase("all") ? "0" : id);
    }

    List<Channel> channelsOf(Provider provider) {
        List<Channel> out = new ArrayList<>();
        for (int id : provider.channels) out.add(channels.get(id));
        return out;
    }

    /** Start of the TV day (06:00) that the given time belongs to, in epoch seconds. */
    long tvDayStart(long epochSeconds) {
        return dayStart(tvDate(epochSeconds));
    }

    private LocalDate tvDate(long epochSeconds) {
        LocalDateTime local = LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), zone);
        return local.getHour() < 6 ? local.toLocalDate().minusDays(1) : local.toLocalDate();
    }

    private long dayStart(LocalDate date) {
        return date.atTime(6, 0).atZone(zone).toEpochSecond();
    }

    /** One channel's schedule for one TV day: the rotation from 06:00, the last broadcast cut at 06:00. */
    List<Broadcast> day(Channel c, LocalDate date) {
        return days.computeIfAbsent(c.id + "@" + date, key -> {
            long start = dayStart(date), end = dayStart(date.plusDays(1));
            long day = date.toEpochDay();
            Set<String> aired = new HashSet<>();
            List<Broadcast> out = new ArrayList<>();
            for (int i = (int) Math.floorMod(day, (long) c.rotation.size()); start < end; i++) {
                String item = c.rotation.get(i % c.rotation.size());
                Program p;
                if (item.startsWith("s")) {
                    // A series slot airs the series' episode of the day; later slots that day are reruns.
                    List<Program> episodes = series.get(Long.parseLong(item.substring(1))).episodes;
                    p = episodes.get((int) Math.floorMod(day + c.id, (long) episodes.size()));
                } else {
                    p = programs.get(item);
                }
                boolean first = aired.add(item);
                Broadcast b = new Broadcast();
                b.program = p;
                b.channel = c;
                b.start = start;
                b.end = Math.min(end, start + p.minutes * 60L);
                b.isNew = first && p.isNew;
                b.live = first && p.live;
                out.add(b);
                start = b.end;
            }
            return out;
        });
    }

    /** Every broadcast on the channels that overlaps [from, to), sorted by start, then channel. */
    List<Broadcast> broadcasts(Collection<Channel> on, long from, long to) {
        List<Broadcast> out = new ArrayList<>();
        for (Channel c : on) {
            for (LocalDate d = tvDate(from); !d.isAfter(tvDate(to - 1)); d = d.plusDays(1)) {
                for (Broadcast b : day(c, d)) {
                    if (b.end > from && b.start < to) out.add(b);
                }
            }
        }
        out.sort(Comparator.<Broadcast>comparingLong(b -> b.start).thenComparingInt(b -> b.channel.id));
        return out;
    }

    // ---- JSON shapes shared by several calls ----

    static Map<String, Object> channelJson(Channel c, boolean singleNumber) {
        Map<String, Object> m = Json.obj("c_id", c.id, "c_name", c.name, "c_icon_id", c.id, "c_callsign", c.callsign);
        if (singleNumber) m.put("c_number", c.number);
        else m.put("c_numbers", List.of(c.number));
        return m;
    }

    static List<Object> descriptions(String text) {
        return List.of(Json.obj("length", 255, "text", text.length() > 255 ? text.substring(0, 252).trim() + "..." : text),
                Json.obj("length", 4000, "text", text));
    }

    static List<Object> ratings(Program p) {
        List<Object> out = new ArrayList<>();
        if (p.imdb > 0) out.add(Json.obj("source", "imdb", "rating", p.imdb, "id", p.imdbId));
        if (p.critics > 0) out.add(Json.obj("source", "rotten_tomatoes", "critics", p.critics, "audience", p.audience,
                "link", "https://reviews.example.com/m/" + p.title.toLowerCase().replaceAll("[^a-z0-9]+", "_")));
        return out;
    }

    static List<Object> genres(Program p) {
        List<Object> out = new ArrayList<>();
        for (String g : p.genres) out.add(Json.obj("g_id", g.toLowerCase().replace(' ', '_'), "g_label", g));
        return out;
    }

    /** The program's episode fields, added to a broadcast or program object. */
    static Map<String, Object> episodeFields(Program p, Map<String, Object> m) {
        if (p.series != null) {
            m.put("p_season", p.season);
            m.put("p_episode", p.episode);
            m.put("p_episodes_in_season", p.episodesInSeason);
            m.put("p_episode_title", p.episodeTitle);
        }
        return m;
    }

    /** Program metadata (the program page): descriptions, cast, crew, ratings, genres, permalink, series. */
    static Map<String, Object> programJson(Program p) {
        List<Object> cast = new ArrayList<>(), crew = new ArrayList<>();
        for (String[] person : p.persons) {
            String[] name = person[1].split(" ", 2);
            boolean actor = person[0].equals("actor") || person[0].equals("voice");
            List<Object> to = actor ? cast : crew;
            to.add(Json.obj("person_id", Integer.toString(Math.abs(person[1].hashCode())), "first_name", name[0],
                    "last_name", name.length > 1 ? name[1] : null, "function", person[0],
                    "role", person[2].isEmpty() ? null : person[2], "rank", to.size() + 1));
        }
        Map<String, Object> m = Json.obj("p_id", p.id, "p_title", p.title, "p_intro", p.intro,
                "p_duration", p.minutes, "p_type", p.type, "p_descriptions", descriptions(p.description),
                "p_cast", cast, "p_crew", crew, "p_quality_ratings", ratings(p), "p_genres", genres(p),
                "p_hashtags", List.of(), "p_release_year", p.year,
                "p_urls", List.of(Json.obj("type", "permalink", "url", "https://guide.example.com/program/" + p.id)));
        if (p.series != null) {
            m.put("series_info", Json.obj("s_id", p.series.id, "s_title", p.series.title, "s_title_alternative", p.series.title,
                    "s_type", p.series.type, "s_followable", 1, "s_hashtags", p.series.hashtags));
        }
        return episodeFields(p, m);
    }

    /** A broadcast as the lists give it, with the channels it airs on. */
    static Map<String, Object> listJson(Broadcast b, List<Channel> on) {
        Program p = b.program;
        List<Object> chans = new ArrayList<>();
        for (Channel c : on) chans.add(channelJson(c, false));
        Map<String, Object> m = Json.obj("p_id", p.id, "p_title", p.title, "p_intro", p.intro, "p_start", b.start, "p_end", b.end,
                "p_duration", (b.end - b.start) / 60, "p_type", p.type, "p_live", b.live ? 1 : 0, "p_new", b.isNew ? 1 : 0,
                "p_format", p.event ? "Sports event" : null, "p_channels", chans, "p_genres", genres(p),
                "p_quality_ratings", ratings(p), "s_hashtags", p.series == null ? List.of() : p.series.hashtags);
        return episodeFields(p, m);
    }

    /** Broadcasts of the same program at the same time on several channels become one entry. */
    static List<Object> grouped(List<Broadcast> list) {
        Map<String, List<Broadcast>> byKey = new LinkedHashMap<>();
        for (Broadcast b : list) byKey.computeIfAbsent(b.program.id + "@" + b.start, k -> new ArrayList<>()).add(b);
        List<Object> out = new ArrayList<>();
        for (List<Broadcast> same : byKey.values()) {
            List<Channel> on = new ArrayList<>();
            for (Broadcast b : same) on.add(b.channel);
            out.add(listJson(same.get(0), on));
        }
        return out;
    }

    /** True when every word occurs in the program's titles, intro, genres or people. */
    static boolean matches(Program p, String[] words) {
        StringBuilder text = new StringBuilder(p.title + " " + p.intro + " " + p.genres);
        if (p.episodeTitle != null) text.append(' ').append(p.episodeTitle);
        for (String[] person : p.persons) text.append(' ').append(person[1]).append(' ').append(person[2]);
        String all = text.toString().toLowerCase();
        return Arrays.stream(words).allMatch(w -> all.contains(w.toLowerCase()));
    }
}
