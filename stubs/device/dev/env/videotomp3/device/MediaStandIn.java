package dev.env.videotomp3.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device stand-in: the media store, authority "media", as the SDK 23 devices that the app targets
 * keep it (_data may be written). One SQLite table holds the audio, video and image rows of both
 * volumes; audio/media/#/genres and audio/albumart are served beside it. call("scan_file", path) is
 * the device's media scanner.
 */
public class MediaStandIn extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2, GENRES = 3, ALBUM_ART = 4, ALBUM_ART_ID = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /** Video types that an SDK 23 device's scanner knows and URLConnection's guess misses or gets wrong. */
    private static final Map<String, String> VIDEO_TYPES = new HashMap<String, String>();

    static {
        VIDEO_TYPES.put("3gp", "video/3gpp");
        VIDEO_TYPES.put("3gpp", "video/3gpp");
        VIDEO_TYPES.put("3g2", "video/3gpp2");
        VIDEO_TYPES.put("mkv", "video/x-matroska");
        VIDEO_TYPES.put("avi", "video/avi");
        for (String kind : new String[]{"audio", "video", "images"}) {
            MATCHER.addURI("media", "*/" + kind + "/media", MEDIA);
            MATCHER.addURI("media", "*/" + kind + "/media/#", MEDIA_ID);
        }
        MATCHER.addURI("media", "*/audio/media/#/genres", GENRES);
        MATCHER.addURI("media", "*/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT,"
                        + " _data TEXT, title TEXT, title_key TEXT, _display_name TEXT, _size INTEGER,"
                        + " mime_type TEXT, date_added INTEGER, date_modified INTEGER, duration INTEGER,"
                        + " artist TEXT, album TEXT, album_id INTEGER, year INTEGER, genre_id INTEGER,"
                        + " is_music INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0,"
                        + " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The rows of the uri's volume and kind, and of its id, with the caller's selection. */
    private static String where(Uri uri, String selection) {
        String where = "volume=? AND kind=?";
        if (MATCHER.match(uri) == MEDIA_ID) {
            where += " AND _id=?";
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        String[] own = MATCHER.match(uri) == MEDIA_ID
                ? new String[]{uri.getPathSegments().get(0), uri.getPathSegments().get(1), uri.getLastPathSegment()}
                : new String[]{uri.getPathSegments().get(0), uri.getPathSegments().get(1)};
        if (selectionArgs == null) {
            return own;
        }
        String[] all = new String[own.length + selectionArgs.length];
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                return db.query("files", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
            case GENRES:
                return db.query("genres", projection, "_id IN (SELECT genre_id FROM files WHERE _id=?)",
                        new String[]{uri.getPathSegments().get(3)}, null, null, sortOrder);
            case ALBUM_ART:
                return db.query("album_art", projection, selection, selectionArgs, null, null, sortOrder);
            case ALBUM_ART_ID:
                return db.query("album_art", projection, "album_id=?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case MEDIA:
                ContentValues row = new ContentValues(values);
                row.put("volume", uri.getPathSegments().get(0));
                row.put("kind", uri.getPathSegments().get(1));
                return ContentUris.withAppendedId(uri, db.insert("files", null, row));
            case ALBUM_ART:
                db.insert("album_art", null, values);
                return ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match != MEDIA && match != MEDIA_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return helper.getWritableDatabase().update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case MEDIA:
            case MEDIA_ID:
                return db.delete("files", where(uri, selection), args(uri, selectionArgs));
            case ALBUM_ART_ID:
                return db.delete("album_art", "album_id=?", new String[]{uri.getLastPathSegment()});
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The album art of audio/albumart/#, for Picasso. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) == ALBUM_ART_ID) {
            Cursor art = query(uri, new String[]{"_data"}, null, null, "_id DESC");
            try {
                if (art.moveToFirst()) {
                    return ParcelFileDescriptor.open(new File(art.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            } finally {
                art.close();
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        return out;
    }

    /**
     * The media scanner: adds or updates the row of the file (a missing file loses its row) and
     * returns its uri.
     */
    private synchronized Uri scan(File file) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String path = file.getAbsolutePath();
        String name = file.getName();
        String mime = VIDEO_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName(name);
        }
        if (mime == null || !file.isFile()) {
            db.delete("files", "_data=?", new String[]{path});
            return null;
        }
        String kind = mime.startsWith("audio/") ? "audio" : mime.startsWith("video/") ? "video" : "images";
        ContentValues row = new ContentValues();
        row.put("_data", path);
        row.put("_display_name", name);
        row.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        row.put("_size", file.length());
        row.put("mime_type", mime);
        row.put("date_modified", file.lastModified() / 1000);
        if (!kind.equals("images")) {
            row.put("duration", duration(file));
        }
        if (kind.equals("audio")) {
            row.put("is_music", 1);
            String album = file.getParentFile().getName();
            try {
                Mp3File mp3 = new Mp3File(file);
                ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
                if (tag != null) {
                    putIfSet(row, "title", tag.getTitle());
                    putIfSet(row, "artist", tag.getArtist());
                    if (tag.getAlbum() != null && !tag.getAlbum().isEmpty()) {
                        album = tag.getAlbum();
                    }
                    String year = tag instanceof ID3v24Tag ? ((ID3v24Tag) tag).getRecordingTime() : tag.getYear();
                    if (year != null && year.matches("\\d{4}.*")) {
                        row.put("year", Integer.parseInt(year.substring(0, 4)));
                    }
                    if (tag.getGenreDescription() != null && !tag.getGenreDescription().isEmpty()) {
                        row.put("genre_id", idOf(db, "genres", "_id", "name", tag.getGenreDescription()));
                    }
                }
            } catch (Exception notMp3) {
                // Not an MP3 with tags: the row keeps what the file itself says.
            }
            row.put("album", album);
            row.put("album_id", idOf(db, "albums", "album_id", "album", album));
        }
        row.put("title_key", row.getAsString("title").toLowerCase());
        Uri table = Uri.parse("content://media/external/" + kind + "/media");
        Cursor old = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null);
        try {
            if (old.moveToFirst()) {
                db.update("files", row, "_id=?", new String[]{old.getString(0)});
                return ContentUris.withAppendedId(table, old.getLong(0));
            }
        } finally {
            old.close();
        }
        row.put("date_added", System.currentTimeMillis() / 1000);
        return insert(table, row);
    }

    private static void putIfSet(ContentValues row, String column, String value) {
        if (value != null && !value.isEmpty()) {
            row.put(column, value);
        }
    }

    /** The id of the row of table whose column holds value, made if missing. */
    private static long idOf(SQLiteDatabase db, String table, String id, String column, String value) {
        Cursor cursor = db.query(table, new String[]{id}, column + "=?", new String[]{value}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues row = new ContentValues();
        row.put(column, value);
        return db.insert(table, null, row);
    }

    /** The file's length in ms, from ffprobe; 0 when it can't tell. */
    private static long duration(File file) {
        try {
            Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", file.getAbsolutePath()).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(ffprobe.getInputStream())).readLine();
            ffprobe.waitFor();
            return Math.round(Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return 0;
        }
    }
}
