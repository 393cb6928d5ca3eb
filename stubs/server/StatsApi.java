package server;
// The project's server stand-in for tests and the launcher: statistics, leaderboard and each user's chosen students.

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import static server.StubServer.map;

final class StatsApi {
    static final class Pick {
        long user_id, student_id, subject_id;
    }

    static List<Pick> picks = new ArrayList<>();
    static final int PAGE = 10;
    static final long DAY = 86400000L;

    private StatsApi() {
    }

    static void register() {
        List<Pick> p = StubServer.GSON.fromJson(Db.raw.get("students"), new TypeToken<List<Pick>>() {
        }.getType());
        picks = p == null ? new ArrayList<>() : p;
        StubServer.on("statistics", StatsApi::statistics);
        StubServer.on("statistics_subject", StatsApi::statisticsSubject);
        StubServer.on("statistics_city", StatsApi::statisticsCity);
        StubServer.on("statistics_city_search", c -> {
            c.user();
            List<Object> r = new ArrayList<>();
            for (Map.Entry<Db.City, Long> e : cityCounts().entrySet())
                if (has(e.getKey().name, c.str("search_txt"))) r.add(map("city", e.getKey().name, "count", e.getValue()));
            return r;
        });
        StubServer.on("catch_up", StatsApi::catchUp);
        StubServer.on("ledger_board", StatsApi::ledgerBoard);
        StubServer.on("ledger_autocomplete", c -> names(c, true));
        StubServer.on("stat_add_autocomplete", c -> names(c, false));
        StubServer.on("subject_student_search", StatsApi::studentSearch);
        StubServer.on("subject_student_addnew", StatsApi::add);
        StubServer.on("subject_student_remove", c -> {
            Db.User me = c.user();
            long student = c.num("user_id"), sid = c.str("subject_id").isEmpty() ? -1 : c.num("subject_id");
            if (!picks.removeIf(p1 -> p1.user_id == me.id && p1.student_id == student && (sid < 0 || p1.subject_id == sid)))
                throw new ApiError("This student is not in your list.");
            return map();
        });
        StubServer.on("view_profile", StatsApi::viewProfile);
    }

    static boolean has(String text, String q) {
        return text.toLowerCase().contains(q.trim().toLowerCase());
    }

    static double pct(double a, double b) {
        return b <= 0 ? 0 : Math.round(a * 1000.0 / b) / 10.0;
    }

    static List<Db.Exam> done(long userId, long subjectId) {
        List<Db.Exam> r = new ArrayList<>();
        for (Db.Exam e : Db.exams)
            if (e.submitted && e.user_id == userId && (subjectId <= 0 || Db.test(e.test_id).subject_id == subjectId)) r.add(e);
        return r;
    }

    static long given(long userId, long subjectId) {
        Set<Long> s = new HashSet<>();
        for (Db.Exam e : done(userId, subjectId)) s.add(e.test_id);
        return s.size();
    }

    static long totalTests(long subjectId) {
        return subjectId <= 0 ? Db.tests.size() : Db.testsOf(subjectId).size();
    }

    static long othersGiven(long userId, long subjectId) {
        long sum = 0, n = 0;
        for (Db.User u : Db.users)
            if (u.id != userId) {
                sum += given(u.id, subjectId);
                n++;
            }
        return n == 0 ? 0 : Math.round((double) sum / n);
    }

    static double best(long userId, long subjectId) {
        double b = 0;
        for (Db.Exam e : done(userId, subjectId)) b = Math.max(b, e.obtained_mark);
        return b;
    }

    static String score(double v) {
        return String.valueOf(StubServer.num(Math.round(v * 100) / 100.0));
    }

    /** Rank in one subject by the sum of the best marks of its tests. */
    static long subjectRank(Db.User u, long subjectId) {
        if (done(u.id, subjectId).isEmpty()) return 0;
        double mine = subjectScore(u.id, subjectId);
        long r = 1;
        for (Db.User o : Db.users)
            if (o.id != u.id && !done(o.id, subjectId).isEmpty() && subjectScore(o.id, subjectId) > mine) r++;
        return r;
    }

    static double subjectScore(long userId, long subjectId) {
        Map<Long, Double> b = new LinkedHashMap<>();
        for (Db.Exam e : done(userId, subjectId)) b.merge(e.test_id, e.obtained_mark, Math::max);
        double s = 0;
        for (double v : b.values()) s += v;
        return s;
    }

    static boolean friend(long userId, long studentId, long subjectId) {
        for (Pick p : picks)
            if (p.user_id == userId && p.student_id == studentId && (subjectId < 0 || p.subject_id == 0 || p.subject_id == subjectId))
                return true;
        return false;
    }

    static Map<String, Object> page(String key, List<?> rows, Call c) {
        int p = (int) Math.max(1, c.num("page_index")), from = Math.min(rows.size(), (p - 1) * PAGE);
        return map("pager", StubServer.pager(p, (rows.size() + PAGE - 1) / PAGE), key,
                new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE))));
    }

    static Map<Db.City, Long> cityCounts() {
        List<Db.City> cs = new ArrayList<>(Db.cities);
        cs.sort(Comparator.<Db.City>comparingLong(x -> -usersIn(x.id)).thenComparing(x -> x.name));
        Map<Db.City, Long> r = new LinkedHashMap<>();
        for (Db.City x : cs) r.put(x, usersIn(x.id));
        return r;
    }

    static long usersIn(long cityId) {
        long n = 0;
        for (Db.User u : Db.users) if (u.city_id == cityId) n++;
        return n;
    }

    static Object myCity(Db.User me) {
        Db.City c = Db.city(me.city_id);
        return c == null ? null : map("name", c.name, "count", usersIn(c.id));
    }

    static List<Object> topCities() {
        List<Object> r = new ArrayList<>();
        for (Map.Entry<Db.City, Long> e : cityCounts().entrySet())
            if (e.getValue() > 0 && r.size() < 5) r.add(map("name", e.getKey().name, "count", e.getValue()));
        return r;
    }

    static long dayStart(int daysBack) {
        Calendar k = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        k.set(Calendar.HOUR_OF_DAY, 0);
        k.set(Calendar.MINUTE, 0);
        k.set(Calendar.SECOND, 0);
        k.set(Calendar.MILLISECOND, 0);
        k.add(Calendar.DAY_OF_MONTH, -daysBack);
        return k.getTimeInMillis();
    }

    static long submittedOn(long from, long userId, long cityId, long subjectId) {
        long n = 0;
        for (Db.Exam e : Db.exams) {
            Db.User u = Db.user(e.user_id);
            if (e.submitted && e.submit >= from && e.submit < from + DAY && (userId <= 0 || e.user_id == userId)
                    && (cityId <= 0 || u != null && u.city_id == cityId) && (subjectId <= 0 || Db.test(e.test_id).subject_id == subjectId))
                n++;
        }
        return n;
    }

    /** The caller and the students chosen for the subject, with the tests each has given. */
    static List<Object> chart(Db.User me, Db.Subject s) {
        long total = totalTests(s.id);
        List<Object> r = new ArrayList<>();
        for (Db.User u : Db.users)
            if (u.id == me.id || friend(me.id, u.id, s.id)) {
                long g = given(u.id, s.id);
                r.add(map("name", u.id == me.id ? "You" : u.first_name, "total_test", total, "given_test", g, "percentage", pct(g, total)));
            }
        return r;
    }

    static Object statistics(Call c) throws ApiError {
        Db.User me = c.user();
        List<Object> subjects = new ArrayList<>(), mySubject = new ArrayList<>(), overAll = new ArrayList<>(), growth = new ArrayList<>();
        for (Db.Subject s : Db.subjects) {
            long total = totalTests(s.id), mine = given(me.id, s.id), other = othersGiven(me.id, s.id), qs = 0;
            subjects.add(map("id", String.valueOf(s.id), "name", s.name, "total_tests", total, "chart_data", chart(me, s)));
            Set<Long> answered = new HashSet<>();
            for (Db.Test t : Db.testsOf(s.id)) qs += Db.questionsOf(t.id).size();
            for (Db.Exam e : Db.exams)
                if (e.user_id == me.id && Db.test(e.test_id).subject_id == s.id)
                    for (Map.Entry<Long, Db.QState> q : e.qs.entrySet()) if (!q.getValue().answer.isEmpty()) answered.add(q.getKey());
            mySubject.add(map("id", String.valueOf(s.id), "name", s.name, "questions", qs, "answered", (long) answered.size(), "percent", pct(answered.size(), qs)));
            overAll.add(map("name", s.name, "total_test", total, "my_test", mine, "my_percent", pct(mine, total), "other_test", other, "other_percent", pct(other, total)));
        }
        long others = Math.max(1, Db.users.size() - 1);
        for (int d = 6; d >= 0; d--) {
            long from = dayStart(d), self = submittedOn(from, me.id, 0, 0);
            growth.add(map("date", StubServer.date(from), "self", self, "other", Math.round((submittedOn(from, 0, 0, 0) - self) / (double) others)));
        }
        Map<String, Object> cityWise = map("cities", topCities());
        if (myCity(me) != null) cityWise.put("my_city", myCity(me));
        return map("subjects", subjects, "city_wise", cityWise, "growth", growth, "my_subject", mySubject, "over_all", overAll);
    }

    static Object statisticsSubject(Call c) throws ApiError {
        Db.User me = c.user();
        long week = 0, time = 0, pending = 0;
        List<Db.Exam> mine = done(me.id, 0);
        for (Db.Exam e : mine) {
            time += e.time_taken;
            if (e.submit >= Db.now() - 7 * DAY) week++;
        }
        for (Db.Exam e : Db.exams) if (e.user_id == me.id && !e.submitted) pending++;
        List<Object> subjects = new ArrayList<>();
        for (Db.Subject s : Db.subjects) subjects.add(map("id", String.valueOf(s.id), "name", s.name, "chart_data", chart(me, s)));
        return map("in_last_7days", week, "time_taken_text", StubServer.hms(time), "pending_test", pending,
                "avg_time_text", StubServer.hms(mine.isEmpty() ? 0 : time / mine.size()), "subjects", subjects);
    }

    static Object statisticsCity(Call c) throws ApiError {
        Db.User me = c.user();
        List<Object> subjects = new ArrayList<>();
        for (Db.Subject s : Db.subjects) {
            List<Object> days = new ArrayList<>();
            for (int d = 6; d >= 0; d--) days.add(map("date", StubServer.date(dayStart(d)), "count", submittedOn(dayStart(d), 0, me.city_id, s.id)));
            subjects.add(map("name", s.name, "chart_data", days));
        }
        Map<String, Object> r = map("cities", topCities(), "subjects", subjects);
        if (myCity(me) != null) r.put("my_city", myCity(me));
        return r;
    }

    static Object catchUp(Call c) throws ApiError {
        Db.User me = c.user();
        List<Object> r = new ArrayList<>();
        for (Db.Subject s : Db.subjects) {
            long total = totalTests(s.id), mine = given(me.id, s.id), other = othersGiven(me.id, s.id);
            r.add(map("subject_id", String.valueOf(s.id), "subject_name", s.name, "total_test", total, "my_given", mine,
                    "my_pending", total - mine, "my_percentage", pct(mine, total), "other_given", other,
                    "other_pending", total - other, "other_percentage", pct(other, total)));
        }
        return r;
    }

    static Object ledgerBoard(Call c) throws ApiError {
        Db.User me = c.user();
        List<Object> rows = new ArrayList<>();
        for (Db.User u : Db.studentRanking())
            if (has(Db.fullName(u), c.str("search_txt")))
                rows.add(map("id", String.valueOf(u.id), "name", Db.fullName(u), "avtar", Db.avatar(u),
                        "rank_no", Db.userRank(u.id), "best_score", score(best(u.id, 0)),
                        "ques", Db.correctAnswers(u.id), "is_friend", friend(me.id, u.id, -1), "is_self", u.id == me.id, "online", Db.online(u)));
        return page("ledgers", rows, c);
    }

    static Object names(Call c, boolean self) throws ApiError {
        Db.User me = c.user();
        List<Object> r = new ArrayList<>();
        for (Db.User u : Db.users)
            if ((self || u.id != me.id) && has(Db.fullName(u), c.str("search_txt")) && r.size() < 10) r.add(map("name", Db.fullName(u)));
        return r;
    }

    static Object studentSearch(Call c) throws ApiError {
        Db.User me = c.user();
        long sid = c.str("subject_id").isEmpty() ? -1 : c.num("subject_id");
        List<Object> rows = new ArrayList<>();
        for (Db.User u : Db.studentRanking())
            if (u.id != me.id && has(Db.fullName(u), c.str("search_txt")))
                rows.add(map("id", String.valueOf(u.id), "first_name", u.first_name, "last_name", u.last_name,
                        "display_name", Db.fullName(u), "avtar", Db.avatar(u), "rank_no", Db.userRank(u.id), "ques", Db.correctAnswers(u.id),
                        "is_friend", friend(me.id, u.id, sid)));
        return page("students", rows, c);
    }

    static Object add(Call c) throws ApiError {
        Db.User me = c.user(), u = Db.user(c.num("user_id"));
        long sid = c.num("subject_id");
        if (u == null || u.id == me.id) throw new ApiError("Student not found.");
        if (sid != 0 && Db.subject(sid) == null) throw new ApiError("Subject not found.");
        if (friend(me.id, u.id, sid)) throw new ApiError("This student is already in your list.");
        Pick p = new Pick();
        p.user_id = me.id;
        p.student_id = u.id;
        p.subject_id = sid;
        picks.add(p);
        c.msg = "Added successfully.";
        return map();
    }

    static Object viewProfile(Call c) throws ApiError {
        Db.User me = c.user(), u = Db.user(c.num("student_id"));
        if (u == null) throw new ApiError("Student not found.");
        List<Object> perf = new ArrayList<>();
        for (Db.Subject s : Db.subjects)
            for (Db.User x : u.id == me.id ? new Db.User[]{u} : new Db.User[]{u, me}) {
                long total = totalTests(s.id), g = given(x.id, s.id), fast = 0;
                for (Db.Exam e : done(x.id, s.id)) fast = fast == 0 ? e.time_taken : Math.min(fast, e.time_taken);
                perf.add(map("name", s.name, "is_self", x.id == me.id, "rank_no", subjectRank(x, s.id), "total_tests", total,
                        "test_completed", g, "test_pending", total - g, "percentage", pct(g, total),
                        "best_time", StubServer.hms(fast), "best_score", score(best(x.id, s.id))));
            }
        return map("id", String.valueOf(u.id), "name", Db.fullName(u), "first_name", u.first_name, "last_name", u.last_name,
                "avtar", Db.avatar(u), "city", Db.cityName(u), "main_level_name", Db.levelName(u.main_level_id),
                "sub_level_name", Db.levelName(u.sub_level_id), "rank_no", Db.userRank(u.id), "best_score", score(best(u.id, 0)),
                "ques", Db.correctAnswers(u.id), "is_friend", friend(me.id, u.id, -1), "is_self", u.id == me.id, "online", Db.online(u), "performance", perf);
    }
}
