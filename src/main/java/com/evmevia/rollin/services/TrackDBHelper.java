/*
 * Stores GPS fixes for a trip in a local SQLite table, so they can be read back as NotSendLocation
 * entries and deleted once handled. insertCoordinate writes one row stamped with the current time,
 * extractCoordinates reads every row for a trip id, and truncate deletes them. Each of these
 * methods opens its own database handle and closes it before returning. Any change of schema
 * version in either direction drops the table and recreates it, so stored rows are lost.
 */
package com.evmevia.rollin.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.evmevia.rollin.models.NotSendLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrackDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "gps_tracks.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "tracks";
    public static final String _ID = "id";

    public static final String LATITUDE = "lat";
    public static final String LONGITUDE = "lon";
    public static final String ROLLIN_ID = "rollin_id";
    public static final String CREATED_AT = "created_at";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    _ID + " INTEGER PRIMARY KEY," +
                    LATITUDE + " DOUBLE," +
                    LONGITUDE + " DOUBLE," +
                    ROLLIN_ID + " INTEGER," +
                    CREATED_AT + " TIMESTAMP)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    private SimpleDateFormat dateFormatFrom;

    public TrackDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Timestamps are formatted in the device's default time zone; Locale.US keeps the digits
        // ASCII regardless of the user's locale.
        dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards the data and starts over
        db.execSQL(SQL_DELETE_ENTRIES);
        // Recreates the empty table right after dropping it, so the helper never leaves the
        // database without its table.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper throws on a downgrade by default; routing it to onUpgrade drops and
        // recreates the table instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Inserts a new location based on the current date
     * @param coordinate Location to insert in the database
     */
    public void insertCoordinate(Location coordinate, String rollinId) {
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LATITUDE, coordinate.getLatitude());
        values.put(LONGITUDE, coordinate.getLongitude());
        values.put(CREATED_AT, dateFormatFrom.format(new Date()));
        // A non-numeric rollinId makes parseInt throw here, before the insert, so no row is
        // written.
        values.put(ROLLIN_ID, Integer.parseInt(rollinId));

        database.insert(TABLE_NAME, null, values);
        database.close();
    }


    /**
     * Extracts the coordinates of the given rollin from the database and returns them in a list
     * @return A list of not send locations, contains location and date of creation
     */
    public List<NotSendLocation> extractCoordinates(String rollinId) {
        List<NotSendLocation> coordinates = new ArrayList<NotSendLocation>();

        SQLiteDatabase database = this.getReadableDatabase();
        String[] fields = {_ID, LATITUDE, LONGITUDE, CREATED_AT};

        // No orderBy is given, so rows come back in whatever order SQLite returns, not necessarily
        // by creation time.
        Cursor cursor = database.query(TABLE_NAME, fields, ROLLIN_ID + " = ?", new String[] {rollinId}, null, null, null);

        while (cursor.moveToNext()) {
            Location location = new Location("");
            // Saved as a double in the database so we need to pull it as it was saved
            location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow(LATITUDE)));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow(LONGITUDE)));
            // The timestamp is handed on as the stored text, in the format from the constructor,
            // without being parsed.
            String created_at = cursor.getString(cursor.getColumnIndexOrThrow(CREATED_AT));

            coordinates.add(new NotSendLocation(location, created_at));
        }
        cursor.close();
        database.close();
        return coordinates;
    }

    /**
     * Removes the stored coordinates of the given rollin from the database
     */
    public void truncate(String rollinId) {
        SQLiteDatabase database = this.getWritableDatabase();
        // Only rows of this trip are removed; an id with no rows deletes nothing.
        database.delete(TABLE_NAME, ROLLIN_ID + " = ?", new String[] {rollinId});
        database.close();
    }

    public static String convertNow() {
        // A new formatter is built on each call, so this static method shares no formatter state
        // between callers.
        SimpleDateFormat dateFormatFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return dateFormatFrom.format(new Date());
    }
}
