package server;
// The project's server stand-in for tests and the launcher: its state, loaded from seed.json.

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Db {
    public static JsonObject raw;
    public static List<User> users = new ArrayList<>();
    public static List<Level> levels = new ArrayList<>();
    public static List<City> cities = new ArrayList<>();
    public static List<Subject> subjects = new ArrayList<>();
    public static List<Chapter> chapters = new ArrayList<>();
    public static List<Test> tests = new ArrayList<>();
    public static List<Question> questions = new ArrayList<>();
    public static List<Lifeline> lifelines = new ArrayList<>();
    public static List<Exam> exams = new ArrayList<>();
    public static List<Mark> bookmarks = new ArrayList<>();
    public static List<Mark> likes = new ArrayList<>();
    public static List<Report> reports = new ArrayList<>();
    public static String shareText = "";
    public static String storeVersion = "1.0";

    public static final class User {
        public long id, city_id, main_level_id, sub_level_id, last_seen;
        public String email = "", mobile = "", password = "", first_name = "", last_name = "", avtar = "", token = "", firebase_id = "";
    }

    public static final class Level {
        public long id;
        public String name = "";
        public List<Level> child = new ArrayList<>();
    }

    public static final class City {
        public long id;
        public String name = "";
    }

    public static final class Subject {
        public long id;
        public String name = "";
    }

    public static final class Chapter {
        public long id, subject_id;
        public String name = "";
        public int order_by;
    }

    public static final class Test {
        public long id, subject_id;
        public String name = "", instruction = "";
        public int level = 1, sr_no, attempts = 1, exam_hour, exam_minute;
        public double mark = 1, negative, passing_mark;
    }

    public static final class Question {
        public long id, test_id, chapter_id;
        public int type = 1, order_by;
        public String para = "", que = "", explanation = "";
        public List<String> options = new ArrayList<>();
        public List<Integer> correct = new ArrayList<>();

        public String op(int i) {
            return i <= options.size() && options.get(i - 1) != null ? StubServer.html(options.get(i - 1)) : "";
        }
    }

    public static final class Lifeline {
        public long id;
        public String name = "";
    }

    public static final class QState {
        public List<Integer> answer = new ArrayList<>();
        public boolean review, visited;
        public long time_taken;
    }

    public static final class Exam {
        public long id, user_id, test_id, minutes_ago, time_taken, start, submit;
        public boolean started, submitted;
        public Map<String, List<Integer>> answers = new HashMap<>();
        public Map<Long, QState> qs = new LinkedHashMap<>();
        public Map<Long, Long> chapter_time = new HashMap<>();
        public List<Long> lifeline_used = new ArrayList<>();
        public int rating, correct_que, wrong_que;
        public String rating_msg = "";
        public double total_obtained, negative_mark, obtained_mark;
    }

    public static final class Mark {
        public long user_id, id;
    }

    public static final class Report {
        public long user_id, exam_id, que_id, rpt_type, time;
        public String subjects = "", message = "";
    }

    private static final class Seed {
        List<User> users;
        List<Level> levels;
        List<City> cities;
        List<Subject> subjects;
        List<Chapter> chapters;
        List<Test> tests;
        List<Question> questions;
        List<Lifeline> lifelines;
        List<Exam> exams;
        List<Mark> bookmarks, likes;
        String share_text, store_version;
    }

    private Db() {
    }

    static void load() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        raw = new JsonParser().parse(text).getAsJsonObject();
        Seed s = StubServer.GSON.fromJson(raw, Seed.class);
        users = s.users;
        levels = s.levels;
        cities = s.cities;
        subjects = s.subjects;
        chapters = s.chapters;
        tests = s.tests;
        questions = s.questions;
        lifelines = s.lifelines;
        exams = s.exams;
        bookmarks = s.bookmarks;
        likes = s.likes;
        shareText = s.share_text;
        storeVersion = s.store_version;
        for (User u : users) StubServer.image(u.avtar);
        for (Question q : questions) {
            StubServer.html(q.para + q.que + q.explanation);
            for (int i = 1; i <= q.options.size(); i++) q.op(i);
        }
        long now = System.currentTimeMillis();
        for (Exam e : exams) {
            List<Question> qs = questionsOf(e.test_id);
            e.start = now - e.minutes_ago * 60000;
            e.started = true;
            for (Question q : qs) {
                QState st = new QState();
                List<Integer> a = e.answers.get(String.valueOf(q.id));
                if (a != null) st.answer.addAll(a);
                st.visited = a != null;
                st.time_taken = e.time_taken / Math.max(1, qs.size());
                e.qs.put(q.id, st);
                e.chapter_time.merge(q.chapter_id, st.time_taken, Long::sum);
            }
            if (e.submitted) {
                e.submit = e.start + e.time_taken;
                score(e);
            }
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static User user(long id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public static Subject subject(long id) {
        for (Subject x : subjects) if (x.id == id) return x;
        return null;
    }

    public static Chapter chapter(long id) {
        for (Chapter x : chapters) if (x.id == id) return x;
        return null;
    }

    public static Test test(long id) {
        for (Test x : tests) if (x.id == id) return x;
        return null;
    }

    public static Question question(long id) {
        for (Question x : questions) if (x.id == id) return x;
        return null;
    }

    public static Exam exam(long id) {
        for (Exam x : exams) if (x.id == id) return x;
        return null;
    }

    public static City city(long id) {
        for (City x : cities) if (x.id == id) return x;
        return null;
    }

    public static Level level(long id) {
        for (Level m : levels) {
            if (m.id == id) return m;
            for (Level c : m.child) if (c.id == id) return c;
        }
        return null;
    }

    public static String levelName(long id) {
        Level l = level(id);
        return l == null ? "" : l.name;
    }

    public static String testLevel(Test t) {
        return "Level " + t.level;
    }

    public static String fullName(User u) {
        return (u.first_name + " " + u.last_name).trim();
    }

    public static String avatar(User u) {
        return StubServer.image(u.avtar);
    }

    public static String cityName(User u) {
        City c = city(u.city_id);
        return c == null ? "" : c.name;
    }

    public static List<Question> questionsOf(long testId) {
        List<Question> r = new ArrayList<>();
        for (Question q : questions) if (q.test_id == testId) r.add(q);
        r.sort(Comparator.comparingInt(q -> q.order_by));
        return r;
    }

    /** The questions an exam holds, in its order (a flip lifeline swaps one of the test's for another). */
    public static List<Question> questionsOf(Exam e) {
        List<Question> r = new ArrayList<>();
        for (long id : e.qs.keySet()) r.add(question(id));
        return r;
    }

    public static List<Test> testsOf(long subjectId) {
        List<Test> r = new ArrayList<>();
        for (Test t : tests) if (t.subject_id == subjectId) r.add(t);
        r.sort(Comparator.<Test>comparingInt(t -> t.level).thenComparingInt(t -> t.sr_no));
        return r;
    }

    public static double totalMark(Test t) {
        return t.mark * questionsOf(t.id).size();
    }

    public static boolean isCorrect(Question q, List<Integer> answer) {
        return !answer.isEmpty() && new HashSet<>(answer).equals(new HashSet<>(q.correct));
    }

    public static void score(Exam e) {
        Test t = test(e.test_id);
        e.total_obtained = e.negative_mark = 0;
        e.correct_que = e.wrong_que = 0;
        for (Question q : questionsOf(e)) {
            QState st = e.qs.get(q.id);
            if (st == null || st.answer.isEmpty()) continue;
            if (isCorrect(q, st.answer)) {
                e.correct_que++;
                e.total_obtained += t.mark;
            } else {
                e.wrong_que++;
                e.negative_mark += t.mark * t.negative;
            }
        }
        e.obtained_mark = e.total_obtained - e.negative_mark;
    }

    public static boolean passed(Exam e) {
        return e.obtained_mark >= test(e.test_id).passing_mark;
    }

    /** Submitted exams of a test, best first (obtained mark, then shorter time). */
    public static List<Exam> ranking(long testId) {
        List<Exam> r = new ArrayList<>();
        for (Exam e : exams) if (e.submitted && e.test_id == testId) r.add(e);
        r.sort(Comparator.<Exam>comparingDouble(e -> -e.obtained_mark).thenComparingLong(e -> e.time_taken).thenComparingLong(e -> e.id));
        return r;
    }

    public static long rank(Exam e) {
        return e.submitted ? ranking(e.test_id).indexOf(e) + 1 : 0;
    }

    /** Tests of the catalogue the user has submitted at least once. */
    public static Set<Long> testsGiven(long userId) {
        Set<Long> r = new HashSet<>();
        for (Exam e : exams) if (e.submitted && e.user_id == userId) r.add(e.test_id);
        return r;
    }

    public static boolean online(User u) {
        return now() - u.last_seen < 60000;
    }

    public static long correctAnswers(long userId) {
        long n = 0;
        for (Exam e : exams) if (e.submitted && e.user_id == userId) n += e.correct_que;
        return n;
    }

    /** Best obtained mark of the user's submitted exams, -1 with none. */
    public static double bestScore(long userId) {
        double b = -1;
        for (Exam e : exams) if (e.submitted && e.user_id == userId) b = Math.max(b, e.obtained_mark);
        return b;
    }

    /** All students, best first: total correct answers, then best score. */
    public static List<User> studentRanking() {
        List<User> r = new ArrayList<>(users);
        r.sort(Comparator.<User>comparingLong(u -> -correctAnswers(u.id)).thenComparingDouble(u -> -bestScore(u.id)).thenComparingLong(u -> u.id));
        return r;
    }

    /** Place in studentRanking(); 0 for a student with no submitted exam. */
    public static long userRank(long userId) {
        if (bestScore(userId) < 0) return 0;
        List<User> r = studentRanking();
        for (int i = 0; i < r.size(); i++) if (r.get(i).id == userId) return i + 1;
        return 0;
    }

    public static long newExamId() {
        long m = 1000;
        for (Exam e : exams) m = Math.max(m, e.id);
        return m + 1;
    }

    public static boolean has(List<Mark> list, long userId, long id) {
        for (Mark m : list) if (m.user_id == userId && m.id == id) return true;
        return false;
    }

    /** Adds or removes (user, id); returns the new state. */
    public static boolean toggle(List<Mark> list, long userId, long id) {
        for (Mark m : list)
            if (m.user_id == userId && m.id == id) {
                list.remove(m);
                return false;
            }
        Mark m = new Mark();
        m.user_id = userId;
        m.id = id;
        list.add(m);
        return true;
    }
}
