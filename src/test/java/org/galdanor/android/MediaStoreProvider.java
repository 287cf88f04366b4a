/*
 * Every collection lives in one in-memory SQLite table, told apart by a media column taken from
 * the URI, and each item's bytes are in a file named by its row id. Collection and item URIs are
 * turned into a WHERE clause by where(), which also collects the bind values, so query, update and
 * delete share the same filtering. openFile refuses ids that have no row, and update refreshes the
 * stored size from the file after any matched change.
 */
package org.galdanor.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's MediaStore, which Robolectric doesn't have: one SQLite table of the media columns
 * the app reads, with each item's bytes in a file of its own. Register it for "media" with
 * Robolectric.setupContentProvider before the app starts.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;
    private File files;

    @Override
    public boolean onCreate() {
        // A null path makes the database exist only in memory, so each provider instance starts
        // empty and ids begin at 1.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media TEXT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0,"
                + " owner_package_name TEXT, _size INTEGER DEFAULT 0, date_modified INTEGER)");
        files = new File(getContext().getFilesDir(), "media");
        files.mkdirs();
        return true;
    }

    /** As on a device, a collection refuses other kinds of MIME type and gives a missing one its default. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // For a collection URI such as external/audio/media the segments are external, audio,
        // media, so index 1 names the collection.
        String media = uri.getPathSegments().get(1);
        row.put("media", media);
        boolean audio = media.equals("audio");
        String type = row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        // A missing type gets the collection's default; a type of the other kind, such as
        // "image/png" inserted into audio, throws.
        if (type == null) row.put(MediaStore.MediaColumns.MIME_TYPE, audio ? "audio/mpeg" : "image/jpeg");
        else if (!type.startsWith(audio ? "audio/" : "image/")) throw new IllegalArgumentException("MIME type " + type + " cannot be inserted into " + uri);
        row.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, getContext().getPackageName());
        // The date is in seconds.
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        long id = db.insert("files", null, row);
        // The query is dropped and the row id appended: the first audio insert returns
        // .../audio/media/1.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> where = new ArrayList<>();
        // where() fills this list in the same order as its placeholders, so it must be built
        // before the list is turned into bind arguments.
        return db.query("files", projection, where(uri, selection, args, where),
                where.toArray(new String[0]), null, null, sort);
    }

    /** Closing the written file is when a device's MediaStore learns the item's size. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<String> where = new ArrayList<>();
        // Any matched update, such as clearing the pending flag, sets the size from the current
        // file length.
        int rows = db.update("files", values, where(uri, selection, args, where), where.toArray(new String[0]));
        if (rows > 0) {
            ContentValues size = new ContentValues();
            size.put(MediaStore.MediaColumns.SIZE, file(uri).length());
            // The id is taken from the URI's last segment, so this step only finds a row when an
            // item URI was given.
            db.update("files", size, "_id = ?", new String[] { uri.getLastPathSegment() });
        }
        return rows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> where = new ArrayList<>();
        int rows = db.delete("files", where(uri, selection, args, where), where.toArray(new String[0]));
        // The item's file goes only when a row was actually removed.
        if (rows > 0) file(uri).delete();
        return rows;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Writing is allowed only for an item that already has a row in this collection.
        try (Cursor row = query(uri, new String[] { "_id" }, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException("No item " + uri);
        }
        // MODE_CREATE lets the first write make the item's file.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode)
                | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private File file(Uri uri) {
        // Ids are unique across the single table, so files of different collections never share a
        // name.
        return new File(files, uri.getLastPathSegment());
    }

    /** Items of the URI's collection (external/<media>/media[/id]), and the caller's selection. */
    private static String where(Uri uri, String selection, String[] args, List<String> values) {
        List<String> segments = uri.getPathSegments();
        StringBuilder where = new StringBuilder("media = ?");
        values.add(segments.get(1));
        // An item URI such as external/audio/media/1 has four segments; the fourth is the row id.
        if (segments.size() > 3) {
            where.append(" AND _id = ?");
            values.add(segments.get(3));
        }
        if (selection != null) {
            where.append(" AND (").append(selection).append(')');
            if (args != null) values.addAll(Arrays.asList(args));
        }
        return where.toString();
    }
}
