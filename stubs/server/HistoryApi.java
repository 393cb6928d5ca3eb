package server;
// The project's server stand-in for tests and the launcher: exam history and bookmarks.

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static server.StubServer.map;
import static server.StubServer.num;

final class HistoryApi {
    static final int PAGE = 10;

    private HistoryApi() {
    }

    static void register() {
        StubServer.on("history", HistoryApi::history);
        StubServer.on("bookmark_subject", c -> {
            Db.User u = c.user();
            List<Object> r = new ArrayList<>();
            for (Db.Subject s : Db.subjects)
                if (!marked(u, s.id, 0).isEmpty()) r.add(map("id", String.valueOf(s.id), "name", s.name));
            return r;
        });
        StubServer.on("bookmark_completion", HistoryApi::completion);
        StubServer.on("bookmark_list", c -> {
            Db.User u = c.user();
            List<Object> r = new ArrayList<>();
            for (Db.Question q : marked(u, 0, c.num("test_id"))) {
                String que = q.para.isEmpty() ? q.que : q.para + "<br><br>" + q.que;
                r.add(map("id", q.id, "que", StubServer.html(que), "op_1", q.op(1), "op_2", q.op(2), "op_3", q.op(3),
                        "op_4", q.op(4), "op_5", q.op(5), "explanation", StubServer.html(q.explanation), "bk_mark", true,
                        "correct", q.correct));
            }
            return r;
        });
        StubServer.on("bookmark_report_que", c -> ExamApi.report(c, 0));
    }

    /** The user's bookmarked questions in a subject (subjectId > 0) or a chapter (chapterId > 0). */
    private static List<Db.Question> marked(Db.User u, long subjectId, long chapterId) {
        List<Db.Question> r = new ArrayList<>();
        for (Db.Question q : Db.questions) {
            Db.Chapter ch = Db.chapter(q.chapter_id);
            if ((chapterId > 0 ? q.chapter_id == chapterId : ch.subject_id == subjectId) && Db.has(Db.bookmarks, u.id, q.id)) r.add(q);
        }
        return r;
    }

    private static boolean answered(Db.User u, long queId) {
        for (Db.Exam e : Db.exams) {
            Db.QState st = e.qs.get(queId);
            if (e.user_id == u.id && st != null && !st.answer.isEmpty()) return true;
        }
        return false;
    }

    private static Object completion(Call c) throws ApiError {
        Db.User u = c.user();
        Db.Subject s = Db.subject(c.num("subject_id"));
        if (s == null) throw new ApiError("Subject not found.");
        Set<Long> chapters = new LinkedHashSet<>();
        List<Db.Chapter> all = new ArrayList<>(Db.chapters);
        all.sort(Comparator.comparingInt(ch -> ch.order_by));
        for (Db.Chapter ch : all) if (ch.subject_id == s.id && !marked(u, 0, ch.id).isEmpty()) chapters.add(ch.id);
        List<Object> rows = new ArrayList<>();
        long total = 0, done = 0;
        for (Db.Chapter ch : all) {
            if (ch.subject_id != s.id) continue;
            long n = 0, a = 0;
            for (Db.Question q : Db.questions)
                if (q.chapter_id == ch.id) {
                    n++;
                    if (answered(u, q.id)) a++;
                }
            total += n;
            done += a;
            if (chapters.contains(ch.id))
                rows.add(map("id", String.valueOf(ch.id), "name", ch.name, "total_que", n, "attempted", a, "percent", pct(a, n)));
        }
        return map("percent", pct(done, total), "chapter", rows);
    }

    private static Number pct(long a, long n) {
        return num(n == 0 ? 0 : Math.round(a * 1000.0 / n) / 10.0);
    }

    private static Object history(Call c) throws ApiError {
        Db.User u = c.user();
        int page = (int) Math.max(1, c.num("page_index"));
        List<Db.Exam> mine = new ArrayList<>();
        for (Db.Exam e : Db.exams) if (e.user_id == u.id) mine.add(e);
        mine.sort(Comparator.<Db.Exam>comparingLong(e -> -Math.max(e.start, e.submit)).thenComparingLong(e -> -e.id));
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < mine.size() && i < page * PAGE; i++) {
            Db.Exam e = mine.get(i);
            Db.Test t = Db.test(e.test_id);
            String result = e.submitted ? (Db.passed(e) ? "Pass" : "Fail") : "Resume";
            String time = e.submitted ? "Submitted " + StubServer.ago(e.submit) : "Started " + StubServer.ago(e.start);
            rows.add(map("exam_id", String.valueOf(e.id), "subject", Db.subject(t.subject_id).name, "test_name", t.name,
                    "level_name", Db.testLevel(t), "result", result, "time_text", time, "total_mark", num(Db.totalMark(t)),
                    "total_obtained", num(e.total_obtained), "negative_mark", num(e.negative_mark),
                    "obtained_mark", num(e.obtained_mark), "passing_mark", num(t.passing_mark),
                    "start_date", StubServer.date(e.start), "end_date", StubServer.date(e.submitted ? e.submit : e.start + e.time_taken),
                    "submit_date", StubServer.date(e.submitted ? e.submit : 0), "can_restart", !e.submitted));
        }
        return map("pager", StubServer.pager(page, (mine.size() + PAGE - 1) / PAGE), "history", rows);
    }
}
