package server;
// The project's server stand-in for tests and the launcher: home feed, likes, subjects and their tests.

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.StubServer.map;
import static server.StubServer.num;

final class HomeApi {
    static final int FEED_PAGE = 5;

    private HomeApi() {
    }

    static void register() {
        StubServer.on("dashboard_new", HomeApi::dashboardNew);
        StubServer.on("dashboard_next", HomeApi::dashboardNext);
        StubServer.on("exam_like", c -> {
            Db.User u = c.user();
            Db.Exam e = Db.exam(c.num("exam_id"));
            if (e == null || !e.submitted) throw new ApiError("This result is not available.");
            return map("status", Db.toggle(Db.likes, u.id, e.id));
        });
        StubServer.on("subject_search", HomeApi::subjectSearch);
        StubServer.on("subject_level", HomeApi::subjectLevel);
    }

    /** Submitted exams of other students, newest first. */
    private static List<Db.Exam> feed(Db.User u) {
        List<Db.Exam> r = new ArrayList<>();
        for (Db.Exam e : Db.exams) if (e.submitted && e.user_id != u.id) r.add(e);
        r.sort(Comparator.<Db.Exam>comparingLong(e -> -e.submit / 1000).thenComparingLong(e -> -e.id));
        return r;
    }

    static Map<String, Object> feedItem(Db.Exam e, Db.User viewer) {
        Db.User s = Db.user(e.user_id);
        Db.Test t = Db.test(e.test_id);
        long likes = 0;
        for (Db.Mark m : Db.likes) if (m.id == e.id) likes++;
        return map("std_id", String.valueOf(s.id), "exam_id", String.valueOf(e.id),
                "subject", Db.subject(t.subject_id).name, "test_name", t.name, "level_name", Db.testLevel(t),
                "total_mark", num(Db.totalMark(t)), "total_obtained", num(e.total_obtained),
                "negative_mark", num(e.negative_mark), "obtained_mark", num(e.obtained_mark),
                "passing_mark", num(t.passing_mark), "submit_date", StubServer.date(e.submit),
                "exam_rank", Db.rank(e), "result", Db.passed(e) ? "Pass" : "Fail",
                "time_text", StubServer.ago(e.submit), "full_name", Db.fullName(s), "city", Db.cityName(s),
                "user_rank", Db.userRank(s.id), "avtar", Db.avatar(s), "liked", Db.has(Db.likes, viewer.id, e.id),
                "likes", likes, "total", (long) Db.tests.size(), "given", (long) Db.testsGiven(s.id).size(),
                "online", Db.online(s));
    }

    private static List<Object> page(List<Db.Exam> all, int page, Db.User u) {
        List<Object> r = new ArrayList<>();
        for (int i = (page - 1) * FEED_PAGE; i >= 0 && i < all.size() && i < page * FEED_PAGE; i++)
            r.add(feedItem(all.get(i), u));
        return r;
    }

    private static int pages(int n, int size) {
        return (n + size - 1) / size;
    }

    private static Object dashboardNew(Call c) throws ApiError {
        Db.User u = c.user();
        List<Db.Exam> all = feed(u);
        Db.Exam top = all.isEmpty() ? null : all.get(0);
        Map<String, Object> pager = map("total_pages", pages(all.size(), FEED_PAGE), "current_page", 1,
                "last_date", StubServer.date(top == null ? Db.now() : top.submit), "first_item", top == null ? 0L : top.id);
        List<Object> upcoming = new ArrayList<>();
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
        return map("recent_result", map("pager", pager, "recent", page(all, 1, u)), "upcomming", upcoming);
    }

    private static Object dashboardNext(Call c) throws ApiError {
        Db.User u = c.user();
        int page = (int) Math.max(1, c.num("page_index"));
        long anchor = c.has("last_date") ? StubServer.parseDate(c.str("last_date")) / 1000 : Long.MAX_VALUE;
        long first = c.num("first_item");
        List<Db.Exam> all = new ArrayList<>();
        for (Db.Exam e : feed(u)) {
            long sec = e.submit / 1000;
            if (sec < anchor || sec == anchor && (first <= 0 || e.id <= first)) all.add(e);
        }
        return map("pager", StubServer.pager(page, pages(all.size(), FEED_PAGE)), "recent", page(all, page, u));
    }

    private static Object subjectSearch(Call c) throws ApiError {
        Db.User u = c.user();
        String q = c.str("search_txt").trim().toLowerCase();
        Set<Long> given = Db.testsGiven(u.id);
        List<Object> r = new ArrayList<>();
        for (Db.Subject s : Db.subjects) {
            if (!s.name.toLowerCase().contains(q)) continue;
            long tests = 0, ques = 0, round = 0;
            for (Db.Test t : Db.testsOf(s.id)) {
                tests++;
                ques += Db.questionsOf(t.id).size();
                if (given.contains(t.id)) round++;
            }
            r.add(map("subject_id", String.valueOf(s.id), "name", s.name, "round", round, "tests", tests, "ques", ques));
        }
        return r;
    }

    private static Object subjectLevel(Call c) throws ApiError {
        Db.User u = c.user();
        Db.Subject s = Db.subject(c.num("subject_id"));
        if (s == null) throw new ApiError("Subject not found.");
        Set<Long> given = Db.testsGiven(u.id);
        Map<Integer, List<Object>> testsByLevel = new LinkedHashMap<>();
        Map<Integer, long[]> counts = new LinkedHashMap<>();
        for (Db.Test t : Db.testsOf(s.id)) {
            long self = 0, timeSum = 0, timeN = 0;
            Set<Long> students = new HashSet<>();
            for (Db.Exam e : Db.exams) {
                if (e.test_id != t.id) continue;
                students.add(e.user_id);
                if (e.user_id == u.id) self++;
                if (e.submitted) {
                    timeSum += e.time_taken;
                    timeN++;
                }
            }
            long avg = timeN == 0 ? 0 : timeSum / timeN;
            List<Db.Question> qs = Db.questionsOf(t.id);
            testsByLevel.computeIfAbsent(t.level, k -> new ArrayList<>()).add(map("test_id", String.valueOf(t.id),
                    "name", t.name, "sr_no", (long) t.sr_no, "attempts", t.attempts, "total_ques", qs.size(),
                    "total_mark", num(Db.totalMark(t)), "attempted", (long) students.size(), "self_attempts", self,
                    "avg_time", avg, "avg_time_text", StubServer.hms(avg)));
            long[] n = counts.computeIfAbsent(t.level, k -> new long[2]);
            n[0]++;
            if (given.contains(t.id)) n[1]++;
        }
        List<Object> r = new ArrayList<>();
        for (Map.Entry<Integer, List<Object>> l : testsByLevel.entrySet()) {
            long[] n = counts.get(l.getKey());
            r.add(map("level_id", String.valueOf(l.getKey()), "name", "Level " + l.getKey(), "total_test", n[0],
                    "given_test", n[1], "percentage", num(Math.round(n[1] * 1000.0 / n[0]) / 10.0), "tests", l.getValue()));
        }
        return r;
    }
}
