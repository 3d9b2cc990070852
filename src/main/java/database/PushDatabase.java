package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.imaging.Logger2;

/**
 * PUSH 보관함 (SQLite). One row per message, keyed by its SEQNO (msgkey).
 * Columns read by push.PushMessages: msgkey (INTEGER), msgdata, extdata, date.
 */
public class PushDatabase extends SQLiteOpenHelper {

    private static final String TAG = "PushDatabase";
    private static final String DB_NAME = "push.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "pushmsg";

    private static PushDatabase instance;

    public static synchronized PushDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new PushDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private PushDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (msgkey INTEGER UNIQUE, msgdata TEXT, extdata TEXT, title TEXT, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 받은 순서대로 (PushMessages가 뒤집어 최신순으로 만든다). */
    public Cursor selectAll() {
        return getReadableDatabase().query(TABLE, null, null, null, null, null, "rowid");
    }

    public Cursor selectByKey(String seqNo) {
        return getReadableDatabase().query(TABLE, null, "msgkey = ?", new String[] { seqNo }, null, null, null);
    }

    /**
     * A message with the same seqNo replaces the stored one. The fourth value ("" from the
     * callers) is kept in title; parsePushInfo does not read it.
     */
    public long insert(String seqNo, String msgData, String extData, String title, String date) {
        ContentValues values = new ContentValues();
        values.put("msgkey", seqNo);
        values.put("msgdata", msgData);
        values.put("extdata", extData);
        values.put("title", title);
        values.put("date", date);
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 삭제된 행 수, 해당 seqNo가 없거나 실패하면 -1. */
    public int delete(String seqNo) {
        try {
            int count = getWritableDatabase().delete(TABLE, "msgkey = ?", new String[] { seqNo });
            return count > 0 ? count : -1;
        } catch (SQLException e) {
            Logger2.error(TAG, "###delete : " + e.getMessage());
            return -1;
        }
    }
}
