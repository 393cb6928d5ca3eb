/*
 * Defines the app's SQLite schema: for each of eight tables, constants for the table and column
 * names plus a CREATE TABLE statement, which classes such as DbExam use to build their queries.
 * SQLiteOpenHelper runs onCreate the first time the database file is opened and onUpgrade when
 * DATABASE_VERSION is higher than the stored version. No table declares a primary key, unique
 * constraint or foreign key. The exam, lifeline, chapters, questions and lifeline_used tables are
 * linked only by a shared exam_id text column, and keeping them consistent is left to the code
 * that writes them.
 */
package com.belmelia.soln.cnzmcq.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Name of the database file in the app's private database directory.
     */
    private static final String DATABASE_NAME = "cnzmcq.sqlite";
    /**
     * Raising this makes onUpgrade run on existing installs, which drops every table along with
     * all stored exams.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String AVTAR_TABLE = "avtar";
    public static final String AVTAR_FILE_URL = "file_url";
    public static final String AVTAR_ICON = "icon";
    /**
     * Holds a file_url text next to an icon stored as raw bytes in a BLOB.
     */
    public static final String AVTAR_CREATE =
            "CREATE TABLE " + AVTAR_TABLE
            + "("
            + AVTAR_FILE_URL + " TEXT,"
            + AVTAR_ICON + " BLOB"
            + ");";

    public static final String EXAM_TABLE = "exam";
    public static final String EXAM_ID = "exam_id";
    public static final String EXAM_START_DATE = "start_date";
    public static final String EXAM_TOTAL_MARK = "total_mark";
    public static final String EXAM_NEGATIVE = "negative";
    public static final String EXAM_TEST_NAME = "test_name";
    public static final String EXAM_INSTRUCTION = "instruction";
    public static final String EXAM_TEST_LEVEL = "test_level";
    public static final String EXAM_EXAM_HOUR = "exam_hour";
    public static final String EXAM_EXAM_MINUTE = "exam_minute";
    public static final String EXAM_TIME_TAKEN = "time_taken";
    public static final String EXAM_SUBMITTED = "is_submitted";
    public static final String EXAM_SUBMIT_DATE = "submit_date";
    public static final String EXAM_TO_UPDATE = "to_update";
    /**
     * DbExam.Save never sets is_submitted or to_update, so their DEFAULT 0 values make a new exam
     * start unsubmitted and not flagged; DbExam still reads to_update through COALESCE in case it
     * is NULL.
     */
    public static final String EXAM_CREATE =
            "CREATE TABLE " + EXAM_TABLE
            + "("
            + EXAM_ID + " TEXT,"
            + EXAM_START_DATE + " NUMERIC,"
            + EXAM_TOTAL_MARK + " NUMERIC,"
            + EXAM_NEGATIVE + " NUMERIC,"
            + EXAM_TEST_NAME + " TEXT,"
            + EXAM_INSTRUCTION + " TEXT,"
            + EXAM_TEST_LEVEL + " TEXT,"
            + EXAM_EXAM_HOUR + " INTEGER,"
            + EXAM_EXAM_MINUTE + " INTEGER,"
            + EXAM_TIME_TAKEN + " NUMERIC,"
            + EXAM_SUBMITTED + " INTEGER DEFAULT 0,"
            + EXAM_SUBMIT_DATE + " NUMERIC,"
            + EXAM_TO_UPDATE + " INTEGER DEFAULT 0"
            + ");";

    public static final String LIFELINE_TABLE = "lifeline";
    /**
     * LIFELINE_EXAM_ID, CHAPTERS_EXAM_ID, QUESTIONS_EXAM_ID and LIFELINE_USED_EXAM_ID all name the
     * same exam_id column, which is the only link back to the exam row.
     */
    public static final String LIFELINE_EXAM_ID = "exam_id";
    public static final String LIFELINE_ID = "id";
    public static final String LIFELINE_NAME = "name";
    public static final String LIFELINE_CREATE =
            "CREATE TABLE " + LIFELINE_TABLE
            + "("
            + LIFELINE_EXAM_ID + " TEXT,"
            + LIFELINE_ID + " INTEGER,"
            + LIFELINE_NAME + " TEXT"
            + ");";

    public static final String CHAPTERS_TABLE = "chapters";
    public static final String CHAPTERS_EXAM_ID = "exam_id";
    public static final String CHAPTERS_ID = "id";
    public static final String CHAPTERS_NAME = "name";
    public static final String CHAPTERS_ORDER_BY = "order_by";
    public static final String CHAPTERS_TIME_TAKEN = "time_taken";
    /**
     * DbExam.ToUpdates builds per-chapter times from the questions table grouped by cid, not from
     * this table's time_taken.
     */
    public static final String CHAPTERS_CREATE =
            "CREATE TABLE " + CHAPTERS_TABLE
            + "("
            + CHAPTERS_EXAM_ID + " TEXT,"
            + CHAPTERS_ID + " NUMERIC,"
            + CHAPTERS_NAME + " TEXT,"
            + CHAPTERS_ORDER_BY + " INTEGER,"
            + CHAPTERS_TIME_TAKEN + " NUMERIC"
            + ");";

    public static final String QUESTIONS_TABLE = "questions";
    public static final String QUESTIONS_EXAM_ID = "exam_id";
    public static final String QUESTIONS_ID = "id";
    public static final String QUESTIONS_CID = "cid";
    public static final String QUESTIONS_TYPE = "type";
    public static final String QUESTIONS_QUE = "que";
    public static final String QUESTIONS_OP_1 = "op_1";
    public static final String QUESTIONS_OP_2 = "op_2";
    public static final String QUESTIONS_OP_3 = "op_3";
    public static final String QUESTIONS_OP_4 = "op_4";
    public static final String QUESTIONS_OP_5 = "op_5";
    public static final String QUESTIONS_EXPLANATION = "explanation";
    public static final String QUESTIONS_ORDER_BY = "order_by";
    /**
     * Also serves as the alias of the per-chapter SUM in DbExam.ToUpdates, so renaming it changes
     * that lookup as well.
     */
    public static final String QUESTIONS_TIME_TAKEN = "time_taken";
    public static final String QUESTIONS_ANSWER = "answer";
    public static final String QUESTIONS_REVIEW = "review";
    public static final String QUESTIONS_VISITED = "visited";
    /**
     * answer holds option numbers, each followed by '|', and review and visited hold 0 or 1 flags.
     * A question row is identified only by exam_id, id and cid together, which is the match key
     * DbExam.Update relies on.
     */
    public static final String QUESTIONS_CREATE =
            "CREATE TABLE " + QUESTIONS_TABLE
            + "("
            + QUESTIONS_EXAM_ID + " TEXT,"
            + QUESTIONS_ID + " NUMERIC,"
            + QUESTIONS_CID + " NUMERIC,"
            + QUESTIONS_TYPE + " INTEGER,"
            + QUESTIONS_QUE + " TEXT,"
            + QUESTIONS_OP_1 + " TEXT,"
            + QUESTIONS_OP_2 + " TEXT,"
            + QUESTIONS_OP_3 + " TEXT,"
            + QUESTIONS_OP_4 + " TEXT,"
            + QUESTIONS_OP_5 + " TEXT,"
            + QUESTIONS_EXPLANATION + " TEXT,"
            + QUESTIONS_ORDER_BY + " INTEGER,"
            + QUESTIONS_TIME_TAKEN + " NUMERIC DEFAULT 0,"
            + QUESTIONS_ANSWER + " TEXT,"
            + QUESTIONS_REVIEW + " INTEGER DEFAULT 0,"
            + QUESTIONS_VISITED + " INTEGER DEFAULT 0"
            + ");";

    public static final String LIFELINE_USED_TABLE = "lifeline_used";
    public static final String LIFELINE_USED_EXAM_ID = "exam_id";
    public static final String LIFELINE_USED_ID = "id";
    public static final String LIFELINE_USED_NAME = "name";
    /**
     * Has the same shape as the lifeline table; DbExam.Save fills it from the model's
     * lifeline_used list.
     */
    public static final String LIFELINE_USED_CREATE =
            "CREATE TABLE " + LIFELINE_USED_TABLE
            + "("
            + LIFELINE_USED_EXAM_ID + " TEXT,"
            + LIFELINE_USED_ID + " INTEGER,"
            + LIFELINE_USED_NAME + " TEXT"
            + ");";

    public static final String APP_USAGE_TABLE = "app_usage";
    public static final String APP_USAGE_TOKEN = "token_code";
    public static final String APP_USAGE_ON_TIME = "local_time";
    public static final String APP_USAGE_IS_UPLOADED = "is_uploaded";
    public static final String APP_USAGE_UPLOAD_TIME = "upload_time";
    public static final String APP_USAGE_IS_SKIPPED = "is_skipped";
    /**
     * Every column but token_code defaults to 0, so a row inserted with only a token has zero
     * times and cleared flags.
     */
    public static final String APP_USAGE_CREATE =
            "CREATE TABLE " + APP_USAGE_TABLE
            + "("
            + APP_USAGE_TOKEN + " TEXT,"
            + APP_USAGE_ON_TIME + " NUMERIC DEFAULT 0,"
            + APP_USAGE_IS_UPLOADED + " NUMERIC DEFAULT 0,"
            + APP_USAGE_UPLOAD_TIME + " NUMERIC DEFAULT 0,"
            + APP_USAGE_IS_SKIPPED + " NUMERIC DEFAULT 0"
            + ");";

    public static final String BAD_WORD_TABLE = "bad_word";
    public static final String BAD_WORD_TEXT = "bad_text";
    public static final String BAD_WORD_TIME = "word_time";
    /**
     * Each row pairs a text value with a numeric time that defaults to 0.
     */
    public static final String BAD_WORD_CREATE =
            "CREATE TABLE " + BAD_WORD_TABLE
            + "("
            + BAD_WORD_TEXT + " TEXT,"
            + BAD_WORD_TIME + " NUMERIC DEFAULT 0"
            + ");";

    /**
     * Only records the file name and version. The file is opened, and created if needed, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file does not yet exist; table order does not matter
        // because no table references another.
        db.execSQL(AVTAR_CREATE);
        db.execSQL(EXAM_CREATE);
        db.execSQL(LIFELINE_CREATE);
        db.execSQL(CHAPTERS_CREATE);
        db.execSQL(QUESTIONS_CREATE);
        db.execSQL(LIFELINE_USED_CREATE);
        db.execSQL(APP_USAGE_CREATE);
        db.execSQL(BAD_WORD_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table using IF EXISTS, so it still works when some tables are missing, then
        // rebuilds the schema through onCreate. All stored data is lost, including exams still
        // flagged to_update.
        db.execSQL("DROP TABLE IF EXISTS " + AVTAR_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + EXAM_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + LIFELINE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CHAPTERS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + QUESTIONS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + LIFELINE_USED_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + APP_USAGE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + BAD_WORD_TABLE);
        onCreate(db);
    }
}
