/*
 * Keeps a queue of history items in the BQLiveEvent SQLite table, reached through the shared
 * EventDbHelper. insert and insertAll add rows, count reports how many are waiting, and takeEvents
 * reads a batch and deletes it. Each method runs in its own transaction on the writable database.
 * An SQLException is printed and turned into a fallback return value (null or -1) instead of being
 * thrown.
 */
package com.raldetix.mojif.bqlive.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.raldetix.mojif.bqlive.history.HistoryItem;

import java.util.Collection;
import java.util.List;

public class EventDao {
    /**
     * Reads and deletes in one transaction, so rows leave the table only in the same commit that
     * read them. The query has no ORDER BY and is limited to maxCount, so which rows come back is
     * SQLite's scan order.
     */
    public static List<HistoryItem> takeEvents(int maxCount) {
        SQLiteDatabase database = EventDbHelper.getInstance().getWritableDatabase();
        database.beginTransaction();
        try {
            Cursor cursor = database.query("BQLiveEvent", null, null, null, null, null, null, String.valueOf(maxCount));
            List<HistoryItem> eventList = HistoryItem.listFromCursor(cursor);
            if (cursor != null) {
                cursor.close();
            }
            // A null or empty list counts as zero, so the delete is skipped.
            int count = eventList == null ? 0 : eventList.size();
            if (count > 0) {
                String[] ids = new String[count];
                StringBuilder idCond = new StringBuilder("id in (");
                for (int i = 0; i < count - 1; i++) {
                    ids[i] = String.valueOf(eventList.get(i).getRecordId());
                    idCond.append("?,");
                }
                ids[ids.length - 1] = String.valueOf(eventList.get(eventList.size() - 1).getRecordId());
                idCond.append("?)");
                database.delete("BQLiveEvent", idCond.toString(), ids);
            }
            database.setTransactionSuccessful();
            // endTransaction in finally still runs after this return, and it commits because the
            // transaction was marked successful.
            return eventList;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        // Reached only after an SQLException, when the transaction is rolled back and no rows are
        // deleted.
        return null;
    }

    /**
     * Writes every item in a single transaction. replace overwrites a row that has the same key
     * instead of adding a second one.
     */
    public static void insertAll(Collection<HistoryItem> events) {
        if (events == null) {
            return;
        }
        SQLiteDatabase database = EventDbHelper.getInstance().getWritableDatabase();
        database.beginTransaction();
        try {
            for (HistoryItem event : events) {
                database.replace("BQLiveEvent", null, event.toContentValues());
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the row id that replace gives back, or -1 for a null item or a failed write.
     */
    public static long insert(HistoryItem event) {
        if (event == null) {
            return -1L;
        }
        long result = -1L;
        SQLiteDatabase database = EventDbHelper.getInstance().getWritableDatabase();
        database.beginTransaction();
        try {
            result = database.replace("BQLiveEvent", null, event.toContentValues());
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Returns -1 when the cursor is null, has no row, or the query throws.
     */
    public static long count() {
        long result = -1L;
        SQLiteDatabase database = EventDbHelper.getInstance().getWritableDatabase();
        database.beginTransaction();
        try {
            Cursor cursor = database.query("BQLiveEvent", new String[]{"COUNT(*)"}, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }
}
