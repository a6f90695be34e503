/*
 * Helpers for the device calendar and for detecting file types. addRollinToCalendar inserts a
 * one-hour event for a rollin and records the new event ID in default shared preferences under
 * "rollin_id:" plus the rollin id. removeCalendar reads that same key to delete the event, so both
 * methods must keep the key format in step. getExtension sniffs the bytes behind a content URI
 * with Apache Tika to choose a file extension.
 */
package com.evmevia.rollin.utils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;

import com.evmevia.rollin.models.Rollin;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;

public class RollinUtils {

    /**
     * Returns without doing anything if WRITE_CALENDAR is not granted. Any failure, such as a bad
     * date, no visible calendar or a failed insert, is only printed, and no preference entry is
     * written.
     */
    public static void addRollinToCalendar(Context context, Rollin rollin, String origin, String destination) {

        try {

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // rollin_date must match this pattern; a ParseException ends the method through the
            // catch below.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(rollin.rollin_date));
            long startMillis = calendar.getTimeInMillis();

            // A fresh Calendar is parsed again so the end is exactly one hour after the start,
            // e.g. a 14:30 start ends at 15:30.
            calendar = Calendar.getInstance();
            calendar.setTime(format.parse(rollin.rollin_date));
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            long endMillis = calendar.getTimeInMillis();

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, startMillis);
            values.put(CalendarContract.Events.DTEND, endMillis);
            values.put(CalendarContract.Events.TITLE, "Rollin " + origin + " - " + destination);
            values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, false);
            values.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, false);
            // A null description falls back to text built from origin and destination.
            String description = rollin.description == null ? "Viaje desde " + origin + " - " + destination : rollin.description;
            values.put(CalendarContract.Events.DESCRIPTION, description);
            // The event goes to the phone's first visible calendar.
            try (Cursor calendars = cr.query(CalendarContract.Calendars.CONTENT_URI, new String[]{CalendarContract.Calendars._ID},
                    CalendarContract.Calendars.VISIBLE + " = ?", new String[]{"1"}, null)) {
                calendars.moveToFirst();
                values.put(CalendarContract.Events.CALENDAR_ID, calendars.getLong(0));
            }
            values.put(CalendarContract.Events.EVENT_TIMEZONE, "America/Bogota");

            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

            // The URI of the inserted row ends in the event ID, which is what removeCalendar later
            // needs.
            long eventID = Long.parseLong(uri.getLastPathSegment());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putLong("rollin_id:" + rollin.id, eventID).apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeCalendar(Context context, String rollinId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 is the not-found default, meaning no event was stored for this rollin.
        long eventID = prefs.getLong("rollin_id:" + rollinId, -1);

        if (eventID == -1) {
            return;
        }

        // Rebuilds the event URI from the stored ID, matching the URI that addRollinToCalendar got
        // back from insert.
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
        context.getContentResolver().delete(deleteUri, null, null);

    }

    /**
     * Returns the extension Tika prefers for the detected MIME type, with its leading dot, e.g.
     * ".pdf". Falls back to ".bin" when the stream can't be opened or read, or the type can't be
     * mapped.
     */
    public static String getExtension(ContentResolver contentResolver, Uri uri) {

        TikaConfig tika = TikaConfig.getDefaultConfig();

        try (BufferedInputStream inputStream = new BufferedInputStream(contentResolver.openInputStream(uri))) {
            Metadata metadata = new Metadata();
            // Tika detects the type from the leading bytes; the buffered wrapper gives the stream
            // the mark and reset support that detection relies on.
            MediaType mediaType = tika.getMimeRepository().detect(inputStream, metadata);
            // forName maps the detected type name back to a MimeType and throws MimeTypeException
            // for a name it cannot handle.
            MimeType mimeType = tika.getMimeRepository().forName(mediaType.toString());
            inputStream.close();
            return mimeType.getExtension();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MimeTypeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ".bin";

    }

}
