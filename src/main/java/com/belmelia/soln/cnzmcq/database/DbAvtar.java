/*
 * Caches icon bytes per file URL in the avtar table: checkExists looks up a URL, and Set inserts
 * or overwrites its icon. Each call opens and closes its own database connection.
 */
package com.belmelia.soln.cnzmcq.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbAvtar {
    Context context;
    SQLiteHelper sqLiteHelper;

    public DbAvtar(Context ctx) {
        context = ctx;
        sqLiteHelper = new SQLiteHelper(context);
    }

    public boolean checkExists(String file_url) {
        SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
        String[] columns = new String[]{"icon"};
        String where = "file_url = ?";
        Cursor c = db.query("avtar", columns, where, new String[]{String.valueOf(file_url)}, null
                , null, null, null);
        boolean exists = (c != null && c.getCount() > 0);
        if (c != null)
            c.close();
        if (db != null && db.isOpen())
            db.close();
        return exists;
    }

    /**
     * checkExists runs first and closes its connection before the writable one opens. An update
     * changes only the icon, while an insert also stores the URL, so writes made through here keep
     * one row per URL.
     */
    public void Set(String file_url, byte[] icon) {
        boolean exists = checkExists(file_url);
        SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("icon", icon);
        if (exists) {
            db.update("avtar", cv, "file_url = ? ", new String[]{String.valueOf(file_url)});
        } else {
            cv.put("file_url", file_url);
            db.insert("avtar", null, cv);
        }
        if (db != null && db.isOpen())
            db.close();
    }
}
