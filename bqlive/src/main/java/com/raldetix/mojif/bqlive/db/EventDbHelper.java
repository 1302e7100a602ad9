/*
 * Creates a single process-wide SQLiteOpenHelper, on first use, for the "BQLiveSDK.db" database at
 * schema version 1, using BQLive's application context. Its onCreate builds the BQLiveEvent table
 * that EventDao queries and changes.
 */
package com.raldetix.mojif.bqlive.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldetix.mojif.bqlive.BQLive;

public class EventDbHelper extends SQLiteOpenHelper {

    /**
     * Built by the first getInstance call, so BQLive must be able to supply its application
     * context by then.
     */
    private static EventDbHelper instance;

    private EventDbHelper(Context context) {
        super(context, "BQLiveSDK.db", null, 1);
    }

    public static EventDbHelper getInstance() {
        if (instance == null) {
            instance = new EventDbHelper(BQLive.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so ids stay unique
            // across batches removed by takeEvents.
            db.execSQL("CREATE TABLE IF NOT EXISTS BQLiveEvent(Id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Title TEXT,Type TEXT,Param TEXT,Timestamp INTEGER);");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
