package server;
// The project's server stand-in for tests and the launcher: notifications, push tokens, app-open log, the old feed with polls.

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.StubServer.map;

public final class NotifyApi {
    public static final class Note {
        public long id, minutes_ago, views, date;
        public String title = "", message = "", link = "";
    }

    static final class Poll {
        long id;
        String question = "";
        List<String> options = new ArrayList<>();
    }

    static final class Vote {
        long user_id, id;
        int option;
    }

    public static List<Note> notes = new ArrayList<>();
    public static List<Db.Mark> reads = new ArrayList<>(), likes = new ArrayList<>(), shares = new ArrayList<>();
    static List<Poll> polls = new ArrayList<>();
    static List<Vote> votes = new ArrayList<>();
    public static final List<Map<String, Object>> USAGE = new ArrayList<>();

    private NotifyApi() {
    }

    private static <T> List<T> seed(String key, TypeToken<List<T>> type) {
        List<T> r = StubServer.GSON.fromJson(Db.raw.get(key), type.getType());
        return r == null ? new ArrayList<>() : r;
    }

    static void register() {
        notes = seed("notifications", new TypeToken<List<Note>>() {
        });
        reads = seed("notification_reads", new TypeToken<List<Db.Mark>>() {
        });
        likes = seed("notification_likes", new TypeToken<List<Db.Mark>>() {
        });
        shares = seed("notification_shares", new TypeToken<List<Db.Mark>>() {
        });
        polls = seed("polls", new TypeToken<List<Poll>>() {
        });
        votes = seed("poll_votes", new TypeToken<List<Vote>>() {
        });
        for (Note n : notes) n.date = Db.now() - n.minutes_ago * 60000;
        notes.sort(Comparator.<Note>comparingLong(n -> -n.date).thenComparingLong(n -> -n.id));
        StubServer.on("ntfy_list", NotifyApi::list);
        StubServer.on("ntfy_like", c -> {
            Db.User u = c.user();
            Note n = note(c);
            return map("liked", Db.toggle(likes, u.id, n.id), "likes", count(likes, n.id));
        });
        StubServer.on("ntfy_share", c -> {
            Db.User u = c.user();
            Note n = note(c);
            return map("shared", Db.toggle(shares, u.id, n.id), "shares", count(shares, n.id));
        });
        StubServer.on("ntfy_click", c -> {
            Db.User u = c.has("token") ? c.user() : null;
            Note n = note(c);
            n.views++;
            if (u != null && !Db.has(reads, u.id, n.id)) Db.toggle(reads, u.id, n.id);
            return map();
        });
        StubServer.on("ntfy_count", c -> {
            Db.User u = c.user();
            long unread = 0;
            for (Note n : notes) if (!Db.has(reads, u.id, n.id)) unread++;
            return unread;
        });
        StubServer.on("firebase", c -> {
            Db.User u = c.user();
            if (c.str("firebase_id").isEmpty()) throw new ApiError("No push token.");
            u.firebase_id = c.str("firebase_id");
            return map();
        });
        StubServer.on("app_usage_new", c -> {
            Db.User u = c.user();
            String now = StubServer.date(Db.now());
            USAGE.add(map("user_id", u.id, "local_time", c.str("local_time"), "upload_date", now));
            return map("upload_date", now);
        });
        StubServer.on("poll_save", c -> {
            Db.User u = c.user();
            Poll p = poll(c.num("id"));
            int option = (int) c.num("option");
            if (option < 1 || option > p.options.size()) throw new ApiError("Please choose an option.");
            if (result(p, u) != null) throw new ApiError("You have already voted in this poll.");
            Vote v = new Vote();
            v.user_id = u.id;
            v.id = p.id;
            v.option = option;
            votes.add(v);
            return result(p, u);
        });
        StubServer.on("dashboard", NotifyApi::dashboard);
    }

    static long count(List<Db.Mark> list, long id) {
        long n = 0;
        for (Db.Mark m : list) if (m.id == id) n++;
        return n;
    }

    static Note note(Call c) throws ApiError {
        for (Note n : notes) if (n.id == c.num("id")) return n;
        throw new ApiError("Notification not found.");
    }

    static Object list(Call c) throws ApiError {
        Db.User u = c.user();
        List<Object> rows = new ArrayList<>();
        for (Note n : notes)
            rows.add(map("id", String.valueOf(n.id), "title", n.title, "message", n.message, "link", n.link,
                    "time_ago", StubServer.ago(n.date), "views", String.valueOf(n.views), "submit_date", StubServer.date(n.date),
                    "likes", count(likes, n.id), "shares", count(shares, n.id), "liked", Db.has(likes, u.id, n.id),
                    "shared", Db.has(shares, u.id, n.id), "is_read", Db.has(reads, u.id, n.id)));
        Map<String, Object> page = StatsApi.page("notifications", rows, c);
        for (Object r : (List<?>) page.get("notifications")) {
            long id = Long.parseLong((String) ((Map<?, ?>) r).get("id"));
            if (!Db.has(reads, u.id, id)) Db.toggle(reads, u.id, id);
        }
        return page;
    }

    static Poll poll(long id) throws ApiError {
        for (Poll p : polls) if (p.id == id) return p;
        throw new ApiError("Poll not found.");
    }

    /** Vote shares in percent, or null while the user has not voted. */
    static Map<String, Object> result(Poll p, Db.User u) {
        long[] n = new long[6];
        boolean voted = false;
        for (Vote v : votes)
            if (v.id == p.id) {
                n[v.option]++;
                n[0]++;
                voted |= v.user_id == u.id;
            }
        Map<String, Object> r = map();
        for (int i = 1; i <= 5; i++) r.put("op_" + i, StatsApi.pct(n[i], n[0]));
        return voted ? r : null;
    }

    static Object dashboard(Call c) throws ApiError {
        Db.User u = c.user();
        List<Db.Exam> feed = new ArrayList<>();
        for (Db.Exam e : Db.exams) if (e.submitted && e.user_id != u.id) feed.add(e);
        feed.sort(Comparator.<Db.Exam>comparingLong(e -> -e.submit).thenComparingLong(e -> -e.id));
        List<Object> recent = new ArrayList<>(), upcoming = new ArrayList<>(), polling = new ArrayList<>();
        for (Db.Exam e : feed.subList(0, Math.min(10, feed.size()))) recent.add(HomeApi.feedItem(e, u));
        Set<Long> given = Db.testsGiven(u.id);
        for (Db.Subject s : Db.subjects) {
            List<Db.Test> tests = Db.testsOf(s.id);
            for (Db.Test t : tests)
                if (!given.contains(t.id)) {
                    upcoming.add(map("subject_id", String.valueOf(s.id), "subject_name", s.name, "total_test", (long) tests.size(),
                            "test_data", map("test_name", t.name, "level", Db.testLevel(t), "level_id", String.valueOf(t.level))));
                    break;
                }
        }
        for (Poll p : polls) {
            Map<String, Object> row = map("id", String.valueOf(p.id), "question", p.question);
            for (int i = 1; i <= 5; i++) row.put("op_" + i, i <= p.options.size() ? p.options.get(i - 1) : "");
            if (result(p, u) != null) row.put("result", result(p, u));
            polling.add(row);
        }
        return map("recent_result", recent, "upcomming", upcoming, "polling", polling);
    }
}
