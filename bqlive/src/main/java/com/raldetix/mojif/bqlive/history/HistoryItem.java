/*
 * Models one stored history row: a title, type, param and timestamp plus a database record id.
 * Query results pass through listFromCursor, which calls fromCursor once per row. toContentValues
 * turns an item back into column values for an insert or update. The COLUMN_ constants are the
 * column names used in both directions, so the table must have exactly these names.
 */
package com.raldetix.mojif.bqlive.history;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class HistoryItem {
    /**
     * The value -1 marks an item that was built directly rather than read from a table.
     * toContentValues omits the Id column whenever the id is not positive.
     */
    private long recordId = -1;

    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_TITLE = "Title";
    public static final String COLUMN_TYPE = "Type";
    public static final String COLUMN_PARAM = "Param";
    public static final String COLUMN_TIMESTAMP = "Timestamp";

    private String title;
    private String type;
    private String param;
    private long timestamp;

    public HistoryItem(String title, String type, String param, long timestamp) {
        this.title = title;
        this.type = type;
        this.param = param;
        this.timestamp = timestamp;
    }

    /**
     * Reads from the cursor's current position onward, so rows the cursor has already passed are
     * not included. A null cursor gives null, not an empty list.
     */
    public static List<HistoryItem> listFromCursor(Cursor cursor) {
        if (cursor != null) {
            List<HistoryItem> items = new ArrayList<HistoryItem>();
            while (cursor.moveToNext()) {
                items.add(HistoryItem.fromCursor(cursor));
            }
            return items;
        } else {
            return null;
        }
    }

    public static HistoryItem fromCursor(Cursor cursor) {
        HistoryItem item = new HistoryItem(
                cursor.getString(cursor.getColumnIndex(HistoryItem.COLUMN_TITLE)),
                cursor.getString(cursor.getColumnIndex(HistoryItem.COLUMN_TYPE)),
                cursor.getString(cursor.getColumnIndex(HistoryItem.COLUMN_PARAM)),
                cursor.getLong(cursor.getColumnIndex(HistoryItem.COLUMN_TIMESTAMP)));

        // Only items read from a cursor get a real id; items made with the constructor keep -1.
        item.recordId = cursor.getLong(cursor.getColumnIndex(HistoryItem.COLUMN_ID));

        return item;
    }

    public long getRecordId() {
        return recordId;
    }

    public String getParam() {
        return param;
    }

    /**
     * For example, a new item with id -1 yields four values and no Id, while a loaded item with id
     * 7 also carries Id 7.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        if (this.recordId > 0)
            values.put(HistoryItem.COLUMN_ID, this.recordId);
        values.put(HistoryItem.COLUMN_TITLE, this.title);
        values.put(HistoryItem.COLUMN_TYPE, this.type);
        values.put(HistoryItem.COLUMN_PARAM, this.param);
        values.put(HistoryItem.COLUMN_TIMESTAMP, this.timestamp);

        return values;
    }
}
