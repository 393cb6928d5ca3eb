/*
 * Records each app open as a row in the SQLite table app_usage and keeps a per-day open counter as
 * JSON in the default shared preferences. New rows start neither uploaded nor skipped. hasPending
 * and getPending find those rows, and setUploaded or setSkipped then mark them, matching on token
 * code plus local time. Every method opens its own database from the helper and closes it before
 * returning. checkDB creates the schema for this table and the other tables when they are missing.
 */
package com.belmelia.soln.cnzmcq.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.belmelia.soln.cnzmcq.model.AppOpenModel;
import com.belmelia.soln.cnzmcq.model.AppUsageModel;
import com.belmelia.soln.cnzmcq.other.PreferenceHelper;
import com.belmelia.soln.cnzmcq.other.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DbAppUsage {
    Context context;
    SQLiteHelper sqLiteHelper;

    public DbAppUsage(Context ctx) {
        context = ctx;
        sqLiteHelper = new SQLiteHelper(context);
    }

    /**
     * Inserts one pending row stamped with the current time, then updates the daily counter.
     * Returns the row id from insert, which is -1 if the insert failed.
     */
    public long NewEntry(String token_code) {
        ContentValues cv = new ContentValues();
        cv.put("token_code", token_code);
        cv.put("local_time", Utilities.persistDate(new Date()));
        cv.put("is_uploaded", 0);
        cv.put("upload_time", 0);
        cv.put("is_skipped", 0);

        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        long nId = db.insert("app_usage", null, cv);
        if (db != null && db.isOpen())
            db.close();
        // The day key uses the dd/MM/yyyy pattern in the default locale and time zone, and is
        // compared as text with the stored key.
        String de = new SimpleDateFormat("dd/MM/yyyy").format(new Date());

        Gson gson = new Gson();
        AppOpenModel appOpenModel = null;
        // The sentinel default means nothing is stored yet. JSON that fails to parse also leaves
        // the model null, and a fresh model replaces it below.
        String sp = PreferenceManager.getDefaultSharedPreferences(context).getString(PreferenceHelper.TODAY_APP_USAGE, "defaultStringIfNothingFound");
        if (!sp.equalsIgnoreCase("defaultStringIfNothingFound")) {
            try {
                appOpenModel = gson.fromJson(sp, AppOpenModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (appOpenModel == null) {
            appOpenModel = new AppOpenModel();
            appOpenModel.date = "";
            appOpenModel.count = 0;
        }
        // On the same day the count goes up by one; on a new day it resets to 0. So the first call
        // of a day stores 0, the second 1 and the third 2.
        if (appOpenModel.date.equalsIgnoreCase(de)) {
            appOpenModel.count += 1;
        } else {
            appOpenModel.date = de;
            appOpenModel.count = 0;
        }

        sp = gson.toJson(appOpenModel);
        // commit writes synchronously, and its boolean result is ignored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PreferenceHelper.TODAY_APP_USAGE, sp).commit();

        return nId;
    }

    /**
     * Counts rows that are neither uploaded nor skipped, with COALESCE treating NULL flags as 0. A
     * failing query leaves the count at 0, so the method reports false.
     */
    public boolean hasPending() {
        long nId = 0;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        try {
            nId = DatabaseUtils.longForQuery(db, "SELECT COUNT(1) FROM app_usage WHERE COALESCE(is_uploaded, 0) = 0 AND COALESCE(is_skipped, 0) = 0 ", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null && db.isOpen())
            db.close();
        return nId > 0;
    }

    /**
     * Returns at most 10 pending rows, oldest local_time first, in a new list that is empty when
     * none match. The flag fields are set to their pending values, not read back from the row.
     */
    public ArrayList<AppUsageModel> getPending() {
        ArrayList<AppUsageModel> appUsageModels = new ArrayList<AppUsageModel>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = new String[]{"token_code", "local_time"};
        String where = "COALESCE(is_uploaded, 0) = 0 AND COALESCE(is_skipped, 0) = 0 ";
        Cursor c = db.query("app_usage", columns, where, null, null
                , null, "local_time", " 10 ");
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            do {
                AppUsageModel appUsageModel = new AppUsageModel();
                appUsageModel.token_code = c.getString(c.getColumnIndex("token_code"));
                appUsageModel.local_time = c.getLong(c.getColumnIndex("local_time"));
                appUsageModel.is_uploaded = false;
                appUsageModel.upload_time = 0;
                appUsageModel.is_skipped = false;
                appUsageModels.add(appUsageModel);
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        if (db != null && db.isOpen())
            db.close();
        return appUsageModels;
    }

    /**
     * Marks as uploaded every row with the model's token code and local time, and stores its
     * upload_time. Returns the number of rows changed, which is 0 if none matched.
     */
    public long setUploaded(AppUsageModel appUsageModel) {
        ContentValues cv = new ContentValues();
        cv.put("is_uploaded", 1);
        cv.put("upload_time", appUsageModel.upload_time);

        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        long nId = db.update("app_usage", cv, "token_code = ?" +
                " AND local_time = ? ", new String[]{appUsageModel.token_code, String.valueOf(appUsageModel.local_time)});
        if (db != null && db.isOpen())
            db.close();
        return nId;
    }

    /**
     * Uses the same match as setUploaded but sets only is_skipped, which also keeps the row out of
     * hasPending and getPending.
     */
    public long setSkipped(AppUsageModel appUsageModel) {
        ContentValues cv = new ContentValues();
        cv.put("is_skipped", 1);

        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        long nId = db.update("app_usage", cv, "token_code = ?" +
                " AND local_time = ? ", new String[]{appUsageModel.token_code, String.valueOf(appUsageModel.local_time)});
        if (db != null && db.isOpen())
            db.close();
        return nId;
    }

    /**
     * Creates only those listed tables that do not exist yet. A table that already exists keeps
     * its current columns, even if the statement here lists others.
     */
    public void checkDB() {
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        CreateTableIfNotExists(db, "avtar", "CREATE TABLE avtar(file_url TEXT,icon BLOB);");
        CreateTableIfNotExists(db, "exam", "CREATE TABLE exam(exam_id TEXT,start_date NUMERIC,total_mark NUMERIC,negative NUMERIC,test_name TEXT,instruction TEXT,test_level TEXT,exam_hour INTEGER,exam_minute INTEGER,time_taken NUMERIC,is_submitted INTEGER DEFAULT 0,submit_date NUMERIC,to_update INTEGER DEFAULT 0);");
        CreateTableIfNotExists(db, "lifeline", "CREATE TABLE lifeline(exam_id TEXT,id INTEGER,name TEXT);");
        CreateTableIfNotExists(db, "chapters", "CREATE TABLE chapters(exam_id TEXT,id NUMERIC,name TEXT,order_by INTEGER,time_taken NUMERIC);");
        CreateTableIfNotExists(db, "questions", "CREATE TABLE questions(exam_id TEXT,id NUMERIC,cid NUMERIC,type INTEGER,que TEXT,op_1 TEXT,op_2 TEXT,op_3 TEXT,op_4 TEXT,op_5 TEXT,explanation TEXT,order_by INTEGER,time_taken NUMERIC DEFAULT 0,answer TEXT,review INTEGER DEFAULT 0,visited INTEGER DEFAULT 0);");
        CreateTableIfNotExists(db, "lifeline_used", "CREATE TABLE lifeline_used(exam_id TEXT,id INTEGER,name TEXT);");
        CreateTableIfNotExists(db, "app_usage", "CREATE TABLE app_usage(token_code TEXT,local_time NUMERIC DEFAULT 0,is_uploaded NUMERIC DEFAULT 0,upload_time NUMERIC DEFAULT 0,is_skipped NUMERIC DEFAULT 0);");
        CreateTableIfNotExists(db, "bad_word", "CREATE TABLE bad_word(bad_text TEXT,word_time NUMERIC DEFAULT 0);");
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Looks the name up in sqlite_master and runs the CREATE statement only when no row comes
     * back. Any error is printed and swallowed, so checkDB goes on to the next table.
     */
    private void CreateTableIfNotExists(SQLiteDatabase db, String tableName, String sql) {
        try {
            Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = '" + tableName + "'", null);
            boolean tableExists = false;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    tableExists = true;
                }
                cursor.close();
            }

            if (!tableExists) {
                db.execSQL(sql);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
