package server;
// The project's server stand-in for tests and the launcher: taking an exam, scoring it, its solution.

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.StubServer.map;
import static server.StubServer.num;

final class ExamApi {
    private ExamApi() {
    }

    static void register() {
        StubServer.on("start_test", ExamApi::startTest);
        StubServer.on("restart_test", c -> {
            Db.Exam e = own(c);
            if (e.submitted) throw new ApiError("This exam is already submitted.");
            return examData(e);
        });
        StubServer.on("exam_started", c -> {
            Db.Exam e = own(c);
            e.started = true;
            return null;
        });
        StubServer.on("use_lifeline", ExamApi::useLifeline);
        StubServer.on("bookmark_que", c -> {
            Db.User u = c.user();
            Db.Question q = Db.question(c.num("que_id"));
            if (q == null) throw new ApiError("Question not found.");
            c.msg = Db.toggle(Db.bookmarks, u.id, q.id) ? "Bookmark added." : "Bookmark removed.";
            return null;
        });
        StubServer.on("report_que", c -> report(c, own(c).id));
        StubServer.on("exam_submit", c -> {
            Db.Exam e = own(c);
            if (!e.submitted) {
                progress(e, c);
                finish(e);
            }
            return null;
        });
        StubServer.on("exam_save", ExamApi::examSave);
        StubServer.on("solution", ExamApi::solution);
        StubServer.on("rate_exam", c -> {
            Db.Exam e = own(c);
            long r = c.num("rating");
            if (!e.submitted) throw new ApiError("This exam is not submitted yet.");
            if (r < 1 || r > 5) throw new ApiError("Please give a rating from 1 to 5.");
            e.rating = (int) r;
            e.rating_msg = c.str("message");
            c.msg = "Thank you for your feedback.";
            return null;
        });
    }

    static Db.Exam own(Call c) throws ApiError {
        Db.User u = c.user();
        Db.Exam e = Db.exam(c.num("exam_id"));
        if (e == null || e.user_id != u.id) throw new ApiError("Exam not found.");
        return e;
    }

    static Object report(Call c, long examId) throws ApiError {
        Db.User u = c.user();
        Db.Question q = Db.question(c.num("que_id"));
        if (q == null) throw new ApiError("Question not found.");
        if (c.str("subjects").isEmpty() && !c.has("rpt_type") && c.str("message").trim().isEmpty())
            throw new ApiError("Please select an issue or write a message.");
        Db.Report r = new Db.Report();
        r.user_id = u.id;
        r.exam_id = examId;
        r.que_id = q.id;
        r.subjects = c.str("subjects");
        r.rpt_type = c.has("rpt_type") ? c.num("rpt_type") : -1;
        r.message = c.str("message");
        r.time = Db.now();
        Db.reports.add(r);
        c.msg = "Your report has been submitted successfully.";
        return null;
    }

    private static Object startTest(Call c) throws ApiError {
        Db.User u = c.user();
        Db.Test t = Db.test(c.num("test_id"));
        if (t == null || Db.questionsOf(t.id).isEmpty()) throw new ApiError("Test not found.");
        long made = 0;
        for (Db.Exam x : Db.exams) if (x.user_id == u.id && x.test_id == t.id) made++;
        if (made >= t.attempts) throw new ApiError("You have reached to maximum attempts.");
        Db.Exam e = new Db.Exam();
        e.id = Db.newExamId();
        e.user_id = u.id;
        e.test_id = t.id;
        e.start = Db.now();
        for (Db.Question q : Db.questionsOf(t.id)) e.qs.put(q.id, new Db.QState());
        Db.exams.add(e);
        return examData(e);
    }

    static Map<String, Object> examData(Db.Exam e) {
        Db.Test t = Db.test(e.test_id);
        List<Object> lifeline = new ArrayList<>(), used = new ArrayList<>(), chapters = new ArrayList<>(), questions = new ArrayList<>();
        for (Db.Lifeline l : Db.lifelines) {
            lifeline.add(map("id", l.id, "name", l.name));
            if (e.lifeline_used.contains(l.id)) used.add(map("id", l.id, "name", l.name));
        }
        List<Db.Question> qs = Db.questionsOf(e);
        Set<Long> cids = new LinkedHashSet<>();
        for (Db.Question q : qs) cids.add(q.chapter_id);
        for (long id : cids) {
            Db.Chapter ch = Db.chapter(id);
            chapters.add(map("id", id, "name", ch.name, "order_by", ch.order_by, "time_taken", e.chapter_time.getOrDefault(id, 0L)));
        }
        for (Db.Question q : qs) questions.add(question(e, q));
        return map("exam_id", String.valueOf(e.id), "start_date", StubServer.date(e.start), "total_mark", num(Db.totalMark(t)),
                "negative", num(t.negative), "test_name", t.name, "subject", Db.subject(t.subject_id).name,
                "instruction", t.instruction, "test_level", Db.testLevel(t), "exam_hour", t.exam_hour,
                "exam_minute", t.exam_minute, "time_taken", e.time_taken, "lifeline", lifeline, "lifeline_used", used,
                "chapters", chapters, "questions", questions);
    }

    /** One question of an exam, as start_test and the flip lifeline send it. */
    static Map<String, Object> question(Db.Exam e, Db.Question q) {
        Db.QState st = e.qs.get(q.id);
        return map("id", q.id, "cid", q.chapter_id, "type", q.type, "para", StubServer.html(q.para),
                "que", StubServer.html(q.que), "op_1", q.op(1), "op_2", q.op(2), "op_3", q.op(3), "op_4", q.op(4),
                "op_5", q.op(5), "explanation", "", "order_by", q.order_by, "time_taken", st.time_taken,
                "bk_mark", Db.has(Db.bookmarks, e.user_id, q.id), "answer", st.answer, "review", st.review, "visited", st.visited);
    }

    private static Object useLifeline(Call c) throws ApiError {
        Db.Exam e = own(c);
        if (e.submitted) throw new ApiError("This exam is already submitted.");
        Db.Question q = Db.question(c.num("que_id"));
        if (q == null || !e.qs.containsKey(q.id)) throw new ApiError("Question not found.");
        long id = c.num("lifeline_id");
        boolean known = false;
        for (Db.Lifeline l : Db.lifelines) known |= l.id == id;
        if (!known) throw new ApiError("Lifeline not found.");
        if (!e.lifeline_used.isEmpty()) throw new ApiError("Lifeline is already used.");
        Db.Question flip = null;
        if (id == 3) {
            // another question of the same chapter that this exam does not hold yet takes its place
            for (Db.Question x : Db.questions) if (flip == null && x.chapter_id == q.chapter_id && !e.qs.containsKey(x.id)) flip = x;
            if (flip == null) throw new ApiError("There is no other question to flip to.");
            Map<Long, Db.QState> qs = new LinkedHashMap<>();
            for (Map.Entry<Long, Db.QState> x : e.qs.entrySet())
                if (x.getKey() == q.id) qs.put(flip.id, new Db.QState());
                else qs.put(x.getKey(), x.getValue());
            e.qs = qs;
        }
        e.lifeline_used.add(id);
        if (flip != null) return question(e, flip);
        if (id == 1) {
            List<Integer> wrong = new ArrayList<>();
            for (int i = 1; i <= 5; i++) if (!q.op(i).isEmpty() && !q.correct.contains(i)) wrong.add(i);
            Collections.shuffle(wrong);
            List<Integer> hide = new ArrayList<>(wrong.subList(0, Math.min(2, wrong.size())));
            Collections.sort(hide);
            return hide;
        }
        if (id == 2) {
            long[] n = new long[6];
            for (Db.Exam x : Db.exams) {
                Db.QState st = x.qs.get(q.id);
                if (x != e && st != null) for (int a : st.answer) if (a >= 1 && a <= 5) n[a]++;
            }
            return map("option_1", n[1], "option_2", n[2], "option_3", n[3], "option_4", n[4], "option_5", n[5]);
        }
        return null;
    }

    static void progress(Db.Exam e, Call c) {
        for (JsonElement el : c.arr("questions")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            Db.QState st = e.qs.get(o.has("id") ? o.get("id").getAsLong() : 0);
            if (st == null) continue;
            Set<Integer> ans = new LinkedHashSet<>();
            if (o.has("answer") && o.get("answer").isJsonArray())
                for (JsonElement a : o.getAsJsonArray("answer")) if (a.getAsInt() >= 1 && a.getAsInt() <= 5) ans.add(a.getAsInt());
            st.answer = new ArrayList<>(ans);
            st.review = o.has("review") && o.get("review").getAsBoolean();
            st.visited = o.has("visited") && o.get("visited").getAsBoolean();
            st.time_taken = o.has("time_taken") ? Math.max(0, o.get("time_taken").getAsLong()) : 0;
        }
        for (JsonElement el : c.arr("chapters")) {
            if (!el.isJsonObject() || !el.getAsJsonObject().has("id")) continue;
            JsonObject o = el.getAsJsonObject();
            e.chapter_time.put(o.get("id").getAsLong(), o.has("time_taken") ? o.get("time_taken").getAsLong() : 0);
        }
        long total = 0;
        for (Db.QState st : e.qs.values()) total += st.time_taken;
        e.time_taken = total;
        e.started = true;
    }

    static void finish(Db.Exam e) {
        e.submitted = true;
        e.submit = Db.now();
        Db.score(e);
    }

    private static Object examSave(Call c) throws ApiError {
        Db.User u = c.user();
        Db.Exam e = Db.exam(c.num("exam_id"));
        if (e == null || e.user_id != u.id) return map("submitted", false, "to_update", false);
        if (!e.submitted) {
            progress(e, c);
            if (c.num("submitted") == 1) finish(e);
        }
        return map("submitted", e.submitted, "to_update", !e.submitted);
    }

    private static Object solution(Call c) throws ApiError {
        Db.Exam e = own(c);
        if (!e.submitted) throw new ApiError("This exam is not submitted yet.");
        Db.Test t = Db.test(e.test_id);
        List<Db.Exam> ranking = Db.ranking(t.id);
        double sum = 0;
        long time = 0;
        for (Db.Exam x : ranking) {
            sum += x.obtained_mark;
            time += x.time_taken;
        }
        long avgTime = time / ranking.size();
        List<Object> questions = new ArrayList<>();
        int sr = 0;
        for (Db.Question q : Db.questionsOf(e)) {
            Db.QState st = e.qs.get(q.id);
            questions.add(map("sr", ++sr, "id", q.id, "cid", q.chapter_id, "type", q.type, "para", StubServer.html(q.para),
                    "question", StubServer.html(q.que), "op_1", q.op(1), "op_2", q.op(2), "op_3", q.op(3), "op_4", q.op(4),
                    "op_5", q.op(5), "correct_ans", q.correct, "explanation", StubServer.html(q.explanation), "mark", num(t.mark),
                    "answer", st.answer, "review", st.review, "visited", st.visited, "is_correct", Db.isCorrect(q, st.answer),
                    "time_taken", st.time_taken));
        }
        return map("exam_id", String.valueOf(e.id), "start_date", StubServer.date(e.start), "end_date", StubServer.date(e.submit),
                "test_name", t.name, "instruction", t.instruction, "subject", Db.subject(t.subject_id).name,
                "level_name", Db.testLevel(t), "total_mark", num(Db.totalMark(t)), "negative_marking", num(t.negative),
                "total_obtained", num(e.total_obtained), "negative_mark", num(e.negative_mark), "obtained_mark", num(e.obtained_mark),
                "avg_score", num(Math.round(sum / ranking.size() * 100) / 100.0), "correct_que", e.correct_que, "wrong_que", e.wrong_que,
                "exam_hour", t.exam_hour, "exam_minute", t.exam_minute, "time_taken", e.time_taken, "rank_no", Db.rank(e),
                "total_giver", (long) ranking.size(), "avg_time", avgTime, "avg_time_text", StubServer.hms(avgTime),
                "questions", questions);
    }
}
