/*
 * Serves as an in-memory calendar provider under CalendarContract.AUTHORITY. A query on a
 * /calendars path returns one row holding CALENDAR_ID, and any other query returns the ids of the
 * stored events, ignoring projection and selection. Insert copies the values under an increasing
 * id, delete removes by the id in the URI, and update changes nothing. Tests call install, let the
 * app write, then read events.
 */
package com.evmevia.rollin.support;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's calendar provider (Robolectric has none): one visible calendar, events kept in memory.
 * Like the real provider it refuses an event that has both DTEND and DURATION.
 */
public class DeviceCalendar extends ContentProvider {

    /** The id of the phone's only calendar. */
    public static final long CALENDAR_ID = 700001;

    /**
     * Insertion order is kept, which is what events() promises.
     */
    private final Map<Long, ContentValues> events = new LinkedHashMap<>();
    /**
     * Starts at 1 and rises on every insert; ids are never reused after a delete.
     */
    private long nextId = 1;

    /** Registers the provider for CalendarContract.AUTHORITY and returns it. */
    public static DeviceCalendar install() {
        return Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
    }

    /** The events stored, in insertion order. */
    public List<ContentValues> events() {
        // Returns a new list, so later inserts do not change it.
        return new ArrayList<>(events.values());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().startsWith("/calendars")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            cursor.addRow(new Object[]{CALENDAR_ID});
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Events._ID});
        for (Long id : events.keySet()) {
            cursor.addRow(new Object[]{id});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values.get(CalendarContract.Events.DTEND) != null && values.get(CalendarContract.Events.DURATION) != null) {
            throw new IllegalArgumentException("Cannot have both DTEND and DURATION in an event");
        }
        long id = nextId++;
        // Copying keeps the caller's later changes to its ContentValues out of the stored event.
        events.put(id, new ContentValues(values));
        // For example, the first insert on an events URI returns that URI with /1 appended.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 when the id existed and 0 otherwise, such as on a second delete of the same
        // id.
        return events.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
