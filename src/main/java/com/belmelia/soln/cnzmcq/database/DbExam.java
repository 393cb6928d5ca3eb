/*
 * Stores exam attempts in the local SQLite database built by SQLiteHelper and reads back the ones
 * waiting to be sent. Save writes an exam row keyed by exam_id, plus its lifeline, chapter,
 * question and used-lifeline rows. Update later rewrites only the per-question progress fields,
 * and Submitted and ToUpdate set flags on the exam row. chkUpdate counts exams whose to_update
 * flag is 1, and ToUpdates turns those exams into exam_submit_data objects, with answers and
 * per-chapter time rebuilt from the question rows. Every method that opens a database from the
 * shared helper closes it before it returns normally.
 */
package com.belmelia.soln.cnzmcq.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.belmelia.soln.cnzmcq.model.ExamModel;
import com.belmelia.soln.cnzmcq.model.exam_chapter_data;
import com.belmelia.soln.cnzmcq.model.exam_question_data;
import com.belmelia.soln.cnzmcq.model.exam_submit_data;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.util.ArrayList;
import java.util.List;

public class DbExam {
    Context context;
    /**
     * Source of every readable and writable database used here; the helper creates all tables the
     * first time the database is opened.
     */
    SQLiteHelper sqLiteHelper;

    public DbExam(Context context) {
        this.context = context;
        this.sqLiteHelper = new SQLiteHelper(context);
    }


    /**
     * Reports whether any exam row has this exam_id. The table has no key constraint, so this
     * check is what keeps Save from adding a second row for the same exam. The helper returns its
     * one cached database to both get calls, so the close below would also close a handle the
     * caller still holds; that is why Save calls this before opening its own.
     */
    public boolean checkExists(String exam_id) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = {
                SQLiteHelper.EXAM_ID};
        String selection = SQLiteHelper.EXAM_ID + " = ?";
        String[] selectionArgs = { String.valueOf(exam_id) };
        Cursor cursor = db.query(SQLiteHelper.EXAM_TABLE, columns, selection, selectionArgs, null, null, null, null);
        boolean exists = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) cursor.close();
        if (db != null && db.isOpen()) {
            db.close();
        }
        return exists;
    }

    /**
     * Upserts an exam and replaces all its child rows. When the exam exists, it returns the number
     * of rows updated; otherwise it returns the new row ID, or -1 if the insert fails. Child rows
     * are only rewritten when that value is positive. For example, saving an existing exam with
     * three questions updates one exam row and returns 1, then deletes all of that exam's question
     * rows and inserts three new ones.
     */
    public long Save(ExamModel model) {
        long now = 0;
        boolean exists = checkExists(model.exam_id);
        // is_submitted and to_update are never written here, so a newly inserted exam gets their
        // defaults of 0 and an existing exam keeps whatever flags it had.
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.EXAM_START_DATE, Utilities.persistDate(model.start_date));
        values.put(SQLiteHelper.EXAM_TOTAL_MARK, model.total_mark);
        values.put(SQLiteHelper.EXAM_NEGATIVE, model.negative);
        values.put(SQLiteHelper.EXAM_TEST_NAME, model.test_name);
        values.put(SQLiteHelper.EXAM_INSTRUCTION, model.instruction);
        values.put(SQLiteHelper.EXAM_TEST_LEVEL, model.test_level);
        values.put(SQLiteHelper.EXAM_EXAM_HOUR, model.exam_hour);
        values.put(SQLiteHelper.EXAM_EXAM_MINUTE, model.exam_minute);
        values.put(SQLiteHelper.EXAM_TIME_TAKEN, model.time_taken);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        String whereClause = "";
        String[] whereArgs = null;
        // exam_id is only put on insert; on update it is the match key and is left unchanged.
        if (exists) {
            whereClause = SQLiteHelper.EXAM_ID + " = ? ";
            whereArgs = new String[] { String.valueOf(model.exam_id) };
            now = db.update(SQLiteHelper.EXAM_TABLE, values, whereClause, whereArgs);
        }
        else {
            values.put(SQLiteHelper.EXAM_ID, model.exam_id);
            now = db.insert(SQLiteHelper.EXAM_TABLE, null, values);
        }
        // Each child table is cleared for this exam and then refilled from the model. A null or
        // empty list therefore leaves no rows of that kind, so the lists passed in must be
        // complete rather than only the changed items.
        if (now > 0) {
            whereClause = SQLiteHelper.LIFELINE_EXAM_ID + " = ? ";
            whereArgs = new String[] { model.exam_id };
            db.delete(SQLiteHelper.LIFELINE_TABLE, whereClause, whereArgs);
            if (model.lifeline != null && model.lifeline.size() > 0) {
                for (int i = 0; i < model.lifeline.size(); i++) {
                    values = new ContentValues();
                    values.put(SQLiteHelper.LIFELINE_EXAM_ID, model.exam_id);
                    values.put(SQLiteHelper.LIFELINE_ID, model.lifeline.get(i).id);
                    values.put(SQLiteHelper.LIFELINE_NAME, model.lifeline.get(i).name);
                    db.insert(SQLiteHelper.LIFELINE_TABLE, null, values);
                }
            }
            whereClause = SQLiteHelper.CHAPTERS_EXAM_ID + " = ? ";
            whereArgs = new String[] { model.exam_id };
            db.delete(SQLiteHelper.CHAPTERS_TABLE, whereClause, whereArgs);
            if (model.chapters != null && model.chapters.size() > 0) {
                for (int i = 0; i < model.chapters.size(); i++) {
                    values = new ContentValues();
                    values.put(SQLiteHelper.CHAPTERS_EXAM_ID, model.exam_id);
                    values.put(SQLiteHelper.CHAPTERS_ID, model.chapters.get(i).id);
                    values.put(SQLiteHelper.CHAPTERS_NAME, model.chapters.get(i).name);
                    values.put(SQLiteHelper.CHAPTERS_ORDER_BY, model.chapters.get(i).order_by);
                    values.put(SQLiteHelper.CHAPTERS_TIME_TAKEN, model.chapters.get(i).time_taken);
                    db.insert(SQLiteHelper.CHAPTERS_TABLE, null, values);
                }
            }
            whereClause = SQLiteHelper.QUESTIONS_EXAM_ID + " = ? ";
            whereArgs = new String[] { model.exam_id };
            db.delete(SQLiteHelper.QUESTIONS_TABLE, whereClause, whereArgs);
            if (model.questions != null && model.questions.size() > 0) {
                for (int i = 0; i < model.questions.size(); i++) {
                    values = new ContentValues();
                    values.put(SQLiteHelper.QUESTIONS_EXAM_ID, model.exam_id);
                    values.put(SQLiteHelper.QUESTIONS_ID, model.questions.get(i).id);
                    values.put(SQLiteHelper.QUESTIONS_CID, model.questions.get(i).cid);
                    values.put(SQLiteHelper.QUESTIONS_TYPE, model.questions.get(i).type);
                    values.put(SQLiteHelper.QUESTIONS_QUE, model.questions.get(i).que);
                    values.put(SQLiteHelper.QUESTIONS_OP_1, model.questions.get(i).op_1);
                    values.put(SQLiteHelper.QUESTIONS_OP_2, model.questions.get(i).op_2);
                    values.put(SQLiteHelper.QUESTIONS_OP_3, model.questions.get(i).op_3);
                    values.put(SQLiteHelper.QUESTIONS_OP_4, model.questions.get(i).op_4);
                    values.put(SQLiteHelper.QUESTIONS_OP_5, model.questions.get(i).op_5);
                    values.put(SQLiteHelper.QUESTIONS_EXPLANATION, model.questions.get(i).explanation);
                    values.put(SQLiteHelper.QUESTIONS_ORDER_BY, model.questions.get(i).order_by);
                    values.put(SQLiteHelper.QUESTIONS_TIME_TAKEN, model.questions.get(i).time_taken);
                    // Answers are stored as a list of option numbers, each followed by '|'
                    String answer = "";
                    // For example, answer [2, 4] gives "2|4|", while a null or empty list gives an
                    // empty string, which ToUpdates reads back as no answers.
                    for (int j = 0; (model.questions.get(i).answer != null && j < model.questions.get(i).answer.size()); j++) {
                        answer += String.valueOf(model.questions.get(i).answer.get(j)) + "|";
                    }
                    values.put(SQLiteHelper.QUESTIONS_ANSWER, answer);
                    // Flags are stored as 1 or 0, and ToUpdates reads any value above 0 as true.
                    values.put(SQLiteHelper.QUESTIONS_REVIEW, (model.questions.get(i).review ? 1 : 0));
                    values.put(SQLiteHelper.QUESTIONS_VISITED, (model.questions.get(i).visited ? 1 : 0));
                    db.insert(SQLiteHelper.QUESTIONS_TABLE, null, values);
                }
            }
            whereClause = SQLiteHelper.LIFELINE_USED_EXAM_ID + " = ? ";
            whereArgs = new String[] { model.exam_id };
            db.delete(SQLiteHelper.LIFELINE_USED_TABLE, whereClause, whereArgs);
            if (model.lifeline_used != null && model.lifeline_used.size() > 0) {
                for (int i = 0; i < model.lifeline_used.size(); i++) {
                    values = new ContentValues();
                    values.put(SQLiteHelper.LIFELINE_USED_EXAM_ID, model.exam_id);
                    values.put(SQLiteHelper.LIFELINE_USED_ID, model.lifeline_used.get(i).id);
                    values.put(SQLiteHelper.LIFELINE_USED_NAME, model.lifeline_used.get(i).name);
                    db.insert(SQLiteHelper.LIFELINE_USED_TABLE, null, values);
                }
            }
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return now;
    }

    /**
     * Writes only the progress fields of each question: time taken, the answer string, and the
     * review and visited flags. Question text, options and the exam row are left untouched. Each
     * row is matched on exam_id, question id and chapter cid together, so the question must
     * already have been saved with the same three values; otherwise the update matches nothing and
     * nothing is reported. A null or empty list changes nothing.
     */
    public void Update(ExamModel model) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values;
        String whereClause;
        String[] whereArgs;
        if (model.questions != null && model.questions.size() > 0) {
            for (int i = 0; i < model.questions.size(); i++) {
                values = new ContentValues();
                values.put(SQLiteHelper.QUESTIONS_TIME_TAKEN, model.questions.get(i).time_taken);
                String answer = "";
                for (int j = 0; (model.questions.get(i).answer != null && j < model.questions.get(i).answer.size()); j++) {
                    answer += String.valueOf(model.questions.get(i).answer.get(j)) + "|";
                }
                values.put(SQLiteHelper.QUESTIONS_ANSWER, answer);
                values.put(SQLiteHelper.QUESTIONS_REVIEW, model.questions.get(i).review);
                values.put(SQLiteHelper.QUESTIONS_VISITED, model.questions.get(i).visited);
                whereClause = SQLiteHelper.QUESTIONS_EXAM_ID + " = ? AND " + SQLiteHelper.QUESTIONS_ID + " = ? AND " + SQLiteHelper.QUESTIONS_CID + " = ?";
                whereArgs = new String[] {
                        String.valueOf(model.exam_id),
                        String.valueOf(model.questions.get(i).id),
                        String.valueOf(model.questions.get(i).cid)
                };
                db.update(SQLiteHelper.QUESTIONS_TABLE, values, whereClause, whereArgs);
            }
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Marks the exam as submitted and stamps submit_date with the current time in epoch
     * milliseconds. Returns the number of exam rows changed, which is 0 when no row has that id.
     * It does not touch to_update.
     */
    public long Submitted(String exam_id) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.EXAM_SUBMITTED, 1);
        values.put(SQLiteHelper.EXAM_SUBMIT_DATE, System.currentTimeMillis());
        String whereClause = SQLiteHelper.EXAM_ID + " = ? ";
        String[] whereArgs = new String[] { String.valueOf(exam_id) };
        long now = db.update(SQLiteHelper.EXAM_TABLE, values, whereClause, whereArgs);
        if (db != null && db.isOpen()) {
            db.close();
        }
        return now;
    }

    /**
     * Returns false when the exam is missing, when is_submitted is not positive, or when reading
     * the column throws, in which case the exception is only printed.
     */
    public boolean IsSubmitted(String exam_id) {
        boolean submitted = false;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = { SQLiteHelper.EXAM_SUBMITTED };
        String selection = SQLiteHelper.EXAM_ID + " = ?";
        String[] selectionArgs = { String.valueOf(exam_id) };
        Cursor cursor = db.query(SQLiteHelper.EXAM_TABLE, columns, selection, selectionArgs, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int submit = 0;
            try {
                submit = cursor.getInt(cursor.getColumnIndex(SQLiteHelper.EXAM_SUBMITTED));
            } catch (Exception e) {
                e.printStackTrace();
            }
            submitted = (submit > 0);
        }
        if (cursor != null) cursor.close();
        if (db != null && db.isOpen()) {
            db.close();
        }
        return submitted;
    }

    /**
     * Sets or clears the exam's to_update flag, which chkUpdate and ToUpdates select on, and
     * returns the number of rows changed.
     */
    public long ToUpdate(String exam_id, boolean update) {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SQLiteHelper.EXAM_TO_UPDATE, (update) ? 1 : 0);
        String whereClause = SQLiteHelper.EXAM_ID + " = ? ";
        String[] whereArgs = new String[] { String.valueOf(exam_id) };
        long now = db.update(SQLiteHelper.EXAM_TABLE, values, whereClause, whereArgs);
        if (db != null && db.isOpen()) {
            db.close();
        }
        return now;
    }

    /**
     * Counts exams whose to_update is 1, with COALESCE making a NULL flag count as 0. Returns 0 if
     * the query throws, so an error looks the same as having nothing pending.
     */
    public long chkUpdate() {
        long exists = 0;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        try {
            String query = "SELECT COUNT(1) FROM " + SQLiteHelper.EXAM_TABLE + " WHERE COALESCE(" + SQLiteHelper.EXAM_TO_UPDATE + ", 0) = 1 ";
            exists = DatabaseUtils.longForQuery(db, query, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null && db.isOpen()) {
            db.close();
        }
        return exists;
    }

    /**
     * Builds one entry for each exam flagged to_update, holding the exam id, its raw is_submitted
     * value and the given token, followed by its question progress and per-chapter time. Exams are
     * collected first and their cursor closed, then each exam's questions and chapter totals are
     * queried on the same open database. The flag stays set, so the same exams come back on every
     * call until ToUpdate clears it.
     */
    public ArrayList<exam_submit_data> ToUpdates(String token) {
        ArrayList<exam_submit_data> data = new ArrayList<exam_submit_data>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = { SQLiteHelper.EXAM_ID, SQLiteHelper.EXAM_SUBMITTED };
        String selection = "COALESCE(" + SQLiteHelper.EXAM_TO_UPDATE + ", 0) = 1 ";
        String[] selectionArgs = null;
        Cursor cursor = db.query(SQLiteHelper.EXAM_TABLE, columns, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                exam_submit_data info = new exam_submit_data();
                info.exam_id = cursor.getString(cursor.getColumnIndex(SQLiteHelper.EXAM_ID));
                info.submitted = cursor.getInt(cursor.getColumnIndex(SQLiteHelper.EXAM_SUBMITTED));
                info.token = token;
                data.add(info);
            }
            while(cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        for (int i = 0; i < data.size(); i++) {
            data.get(i).questions = new ArrayList<exam_question_data>();
            Cursor cursorQuestion = db.query(SQLiteHelper.QUESTIONS_TABLE, new String[] { SQLiteHelper.QUESTIONS_ID, SQLiteHelper.QUESTIONS_CID, SQLiteHelper.QUESTIONS_ANSWER, SQLiteHelper.QUESTIONS_TIME_TAKEN, SQLiteHelper.QUESTIONS_REVIEW, SQLiteHelper.QUESTIONS_VISITED }, SQLiteHelper.QUESTIONS_EXAM_ID + " = ? ", new String[] { data.get(i).exam_id }, null, null, null);
            if (cursorQuestion != null && cursorQuestion.getCount() > 0 && cursorQuestion.moveToFirst()) {
                do {
                    exam_question_data question = new exam_question_data();
                    question.id = cursorQuestion.getLong(cursorQuestion.getColumnIndex(SQLiteHelper.QUESTIONS_ID));
                    List<Integer> answers = new ArrayList<Integer>();
                    String answer = cursorQuestion.getString(cursorQuestion.getColumnIndex(SQLiteHelper.QUESTIONS_ANSWER));
                    // An empty stored string means no answer, which leaves the list empty.
                    if (answer.length() > 0) {
                        // split("|") is a regex split into single characters; the separators are skipped below
                        String[] strAns = answer.split("|");
                        if (strAns != null && strAns.length > 0) {
                            for (int j = 0; j < strAns.length; j++) {
                                int intValue = 0;
                                // Pieces that are empty or are the separator are skipped. For
                                // example, "2|4|" splits into "2", "|", "4", "|" and yields the
                                // answers [2, 4].
                                if (strAns[j].length() > 0 && !strAns[j].equalsIgnoreCase("|")) {
                                    try {
                                        intValue = Integer.parseInt(strAns[j]);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Only positive option numbers are kept, so a piece that failed to
                                // parse, left at 0, adds nothing.
                                if (intValue > 0) {
                                    answers.add(intValue);
                                }
                            }
                        }
                    }
                    question.answer = answers;
                    question.review = (cursorQuestion.getInt(cursorQuestion.getColumnIndex(SQLiteHelper.QUESTIONS_REVIEW)) > 0);
                    question.visited = (cursorQuestion.getInt(cursorQuestion.getColumnIndex(SQLiteHelper.QUESTIONS_VISITED)) > 0);
                    question.time_taken = cursorQuestion.getLong(cursorQuestion.getColumnIndex(SQLiteHelper.QUESTIONS_TIME_TAKEN));
                    data.get(i).questions.add(question);
                }
                while(cursorQuestion.moveToNext());
            }
            if (cursorQuestion != null) cursorQuestion.close();
            data.get(i).chapters = new ArrayList<exam_chapter_data>();
            // Chapter times come from the question rows, not the chapters table: time_taken is
            // summed per cid, with NULL counted as 0. The sum is aliased time_taken, the same name
            // as QUESTIONS_TIME_TAKEN, which is what lets the lookup below find the column. For
            // example, two chapter-5 questions with 30 and 45 give one entry with id 5 and
            // time_taken 75.
            String queryChapter = "SELECT " + SQLiteHelper.QUESTIONS_CID + ", SUM(COALESCE(" + SQLiteHelper.QUESTIONS_TIME_TAKEN + ", 0)) AS time_taken FROM " + SQLiteHelper.QUESTIONS_TABLE + " WHERE " + SQLiteHelper.QUESTIONS_EXAM_ID + " = ? GROUP BY " + SQLiteHelper.QUESTIONS_CID;
            Cursor cursorChapter = db.rawQuery(queryChapter, new String[] { data.get(i).exam_id });
            if (cursorChapter != null && cursorChapter.getCount() > 0 && cursorChapter.moveToFirst()) {
                do {
                    exam_chapter_data chap = new exam_chapter_data();
                    chap.id = cursorChapter.getLong(cursorChapter.getColumnIndex(SQLiteHelper.QUESTIONS_CID));
                    chap.time_taken = cursorChapter.getLong(cursorChapter.getColumnIndex(SQLiteHelper.QUESTIONS_TIME_TAKEN));
                    data.get(i).chapters.add(chap);
                }
                while(cursorChapter.moveToNext());
            }
            if (cursorChapter != null) cursorChapter.close();
        }
        // The database stays open through every per-exam query and is closed only once all entries
        // are filled.
        if (db != null && db.isOpen()) {
            db.close();
        }
        return data;
    }
}
