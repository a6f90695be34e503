package com.evmevia.rollin.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evmevia.rollin.models.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides a way for storing in SQLite tables the history of chat messages using a rollin_id.
 */
public class HistoryMessageDBHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "message_history.db";

    //DB fields
    public static final String _ID = "id";
    public static final String ROLLIN_ID = "rollin_id";
    public static final String USER_ID = "user_id";
    public static final String CONTENT = "content";
    public static final String FULL_NAME = "full_name";
    public static final String IMAGE_ID = "image_id";
    public static final String CREATED_AT = "created_at";

    //the table where data is going to be stored
    public static final String TABLE_NAME = "chat_history";

    //SQL DDL commands
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    ROLLIN_ID + " INTEGER," +
                    USER_ID + " INTEGER," +
                    CONTENT + " TEXT," +
                    FULL_NAME + " VARCHAR(255)," +
                    IMAGE_ID + " INTEGER, " +
                    CREATED_AT + " TIMESTAMP)";
    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public HistoryMessageDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Any version change drops the table, so all stored history is lost and the schema is
     * recreated empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //when database is upgraded all messages are deleted.
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Handled like an upgrade; without this override SQLiteOpenHelper throws on a downgrade.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Insert a single message to the SQLite table.
     *
     * @param rollinId The rollin_id the message belongs to.
     * @param message The message to be stored.
     */
    public void insertHistory(String rollinId, ChatMessage message){
        // The database is closed at the end of each call, so callers need no cleanup.
        SQLiteDatabase db = this.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(_ID, message.id);
        values.put(ROLLIN_ID, rollinId);
        values.put(USER_ID, message.userId);
        values.put(CONTENT, message.content);
        values.put(FULL_NAME, message.fullName);
        values.put(IMAGE_ID, message.imageId);
        values.put(CREATED_AT, message.createdAt);

        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Extract all messages based on the rollin_id using the SQLite table.
     *
     * @param rollinId The rollin_id the messages belong to.
     * @return A list of ChatMessages that represents all messages in a chat conversation tied to
     * the rollin_id.
     */
    public List<ChatMessage> extractMessages(String rollinId){
        List<ChatMessage> messages = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        // The columns to return
        String[] projection = {
                _ID,
                USER_ID,
                CONTENT,
                FULL_NAME,
                IMAGE_ID,
                CREATED_AT
        };
        // Filter results WHERE "rollin_id" = 'rollinId'
        String selection = ROLLIN_ID + " = ?";
        // The id is bound as an argument rather than concatenated, so quotes in it need no
        // escaping.
        String[] selectionArgs = { rollinId };
        // How you want the results sorted in the resulting Cursor DESC because we want the most recent first.
        String sortOrder = CREATED_AT + " DESC";

        // created_at is ordered as stored text, so newest-first holds only if its format sorts
        // lexically, as "yyyy-MM-dd HH:mm:ss" does.
        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        // Every column is read back as a string, matching how the values were put. No rows gives
        // an empty list.
        while(cursor.moveToNext()) {
            ChatMessage message = new ChatMessage();
            message.id = cursor.getString(cursor.getColumnIndexOrThrow(_ID));
            message.userId = cursor.getString(cursor.getColumnIndexOrThrow(USER_ID));
            message.content = cursor.getString(cursor.getColumnIndexOrThrow(CONTENT));
            message.fullName = cursor.getString(cursor.getColumnIndexOrThrow(FULL_NAME));
            message.imageId = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_ID));
            message.createdAt = cursor.getString(cursor.getColumnIndexOrThrow(CREATED_AT));
            messages.add(message);
        }
        cursor.close();

        db.close();
        return messages;
    }

    /**
     * Delete all related messages to a rollin_id from a SQLite table.
     *
     * @param rollinId The rollin_id whose messages are deleted.
     */
    public void truncate(String rollinId) {
        // Removes only this rollin's rows; the table and other rollins' history remain.
        SQLiteDatabase db = this.getWritableDatabase();

        // Define 'where' part of query.
        String selection = ROLLIN_ID + " = ?";
        // Specify arguments in placeholder order.
        String[] selectionArgs = { rollinId };
        // Issue SQL statement.
        db.delete(TABLE_NAME, selection, selectionArgs);
        db.close();
    }
}
