/*
 * Keeps log records in a SQLite table until they are uploaded. Each row holds a row id, a
 * timestamp, an environment tag and the text content. The table and its insert trigger are created
 * together in onCreate, so the row cap applies from the very first insert. Any version change
 * drops the table with every buffered row and builds it again, so an upgrade loses pending logs.
 */
package com.htc.BiLogClient;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class BiLogDBHandler extends SQLiteOpenHelper   {


    static final String DATABASE_NAME = "BiLogClient";


    static final String TABLE_TRANS = "bi_logs";

    /**
     * _ID is declared INTEGER PRIMARY KEY, so SQLite fills it in as the rowid when an insert
     * leaves it out, as the upload service's inserts do.
     */
    static final String COLUMN_ROWID = "_ID";
    static final String COLUMN_CONTENT = "content";
    static final String COLUMN_TIMESTAMP = "timestamp";
    static final String COLUMN_ENVIRONMENT = "environment";

    /**
     * Changing this number makes onUpgrade run on existing databases, which throws away every
     * stored row.
     */
    static final int DATABASE_VERSION = 2;

    private static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_TRANS + "(" + COLUMN_ROWID
            + " INTEGER PRIMARY KEY," + COLUMN_TIMESTAMP + " INT," + COLUMN_ENVIRONMENT + " TEXT,"
            + COLUMN_CONTENT + " TEXT)";

    // drops the oldest record once the table holds more than 10000 rows
    private static final String DELETE_TRIGGER = "CREATE TRIGGER DeleteOneRecordOnOverflow "
                                                  + "AFTER INSERT ON " + TABLE_TRANS + " "
                                                  + "FOR EACH ROW "
                                                  + "WHEN (SELECT COUNT(*) FROM " + TABLE_TRANS + " ) > 10000  "
                                                  + "BEGIN "
                                                  + "DELETE FROM " + TABLE_TRANS + " "
                                                  + "WHERE " + COLUMN_ROWID + " = "
                                                  + "(SELECT " + COLUMN_ROWID + " FROM " + TABLE_TRANS + " "
                                                  + "ORDER BY " + COLUMN_TIMESTAMP + ", " + COLUMN_ROWID + " LIMIT 1); "

                                                  +  "END;";


    /**
     * Passing no cursor factory gives SQLite's default cursors; the database file is only opened
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    public BiLogDBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void closeConnection(SQLiteDatabase db)
    {
        db.close();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        // The trigger must come after the table because it names it. It deletes by timestamp and
        // then _ID, so among rows stamped in the same millisecond the lowest id goes first.
        db.execSQL(DELETE_TRIGGER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the rebuild run even when the table is already gone.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANS);

        onCreate(db);
    }
}
