/*
 * Stores words with a timestamp in the bad_word table, one row per text when written through Set.
 * It reads them back as a sorted list or as the newest timestamp. Every method opens and closes
 * its own database connection.
 */
package com.belmelia.soln.cnzmcq.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DbBadWord {
    Context context;
    SQLiteHelper sqLiteHelper;

    public DbBadWord(Context ctx) {
        context = ctx;
        sqLiteHelper = new SQLiteHelper(context);
    }

    /**
     * Treats the largest word_time as milliseconds since the epoch and formats it as yyyy-MM-dd
     * HH:mm:ss in the default time zone; for example, 60000 gives one minute past the epoch in
     * local time. A failed query or a value not above 0 gives an empty string.
     */
    public String lastDate() {
        String datestring = "";
        long nId = 0;
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        try {
            nId = DatabaseUtils.longForQuery(db, "SELECT MAX(word_time) FROM bad_word", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (db != null && db.isOpen())
            db.close();
        if (nId > 0) {
            datestring = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(nId));
        }
        return datestring;
    }

    /**
     * Returns all texts sorted by bad_text, or an empty list when the table has no rows.
     */
    public ArrayList<String> list() {
        ArrayList<String> bWords = new ArrayList<String>();
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = new String[]{"bad_text"};
        Cursor c = db.query("bad_word", columns, null, null, null
                , null, "bad_text", null);
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            do {
                bWords.add(c.getString(c.getColumnIndex("bad_text")));
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        if (db != null && db.isOpen())
            db.close();
        return bWords;
    }

    public boolean isExists(String bad_text) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = new String[]{"bad_text"};
        String where = "bad_text = ?";
        Cursor c = db.query("bad_word", columns, where, new String[]{String.valueOf(bad_text)}, null
                , null, null, null);
        boolean exists = (c != null && c.getCount() > 0);
        if (c != null)
            c.close();
        if (db != null && db.isOpen())
            db.close();
        return exists;
    }

    /**
     * Updates word_time for an existing text or inserts a new row. The existence check and the
     * write run on separate connections, one after the other.
     */
    public void Set(String bad_text, long word_time) {
        boolean exists = isExists(bad_text);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("bad_text", bad_text);
        cv.put("word_time", word_time);
        if (exists) {
            db.update("bad_word", cv, "bad_text = ? ", new String[]{String.valueOf(bad_text)});
        } else {
            db.insert("bad_word", null, cv);
        }
        if (db != null && db.isOpen())
            db.close();
    }
}
