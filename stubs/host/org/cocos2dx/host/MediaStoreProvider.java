// Stand-in for Android's media provider (MediaStore, authority "media") and its media scanner: each query scans the
// SD card (Environment.getExternalStorageDirectory()) for image, video or audio files, as the scanner does, and
// answers the query (projection, selection, sort order) from those rows with SQLite. Registered by the console and
// the tests with Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY).
package org.cocos2dx.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        String[] types = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "mp4", "video/mp4", "3gp", "video/3gpp", "mp3", "audio/mpeg", "wav", "audio/x-wav",
                "m4a", "audio/mp4", "amr", "audio/amr"};
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    /** content://media/external/{images,video,audio}/media: the kind is "image", "video" or "audio". */
    private static String kind(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            return null;
        }
        String kind = segments.get(1);
        return kind.equals("images") ? "image" : kind;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        String kind = kind(uri);
        if (kind == null) {
            return null;
        }
        // Rows are rebuilt on every query, so _id values can change between queries, unlike
        // MediaStore, which keeps a file's _id.
        mDb.execSQL("DROP TABLE IF EXISTS " + kind);
        mDb.execSQL("CREATE TABLE " + kind + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER, date_added INTEGER)");
        scan(Environment.getExternalStorageDirectory(), kind);
        return mDb.query(kind, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan(File dir, String kind) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            if (file.isHidden()) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file, kind);
                continue;
            }
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mime = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US));
            if (mime == null || !mime.startsWith(kind + "/")) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("title", name.substring(0, dot));
            values.put("mime_type", mime);
            values.put("_size", file.length());
            values.put("date_modified", file.lastModified() / 1000);
            // date_added is the file's modification time here, while MediaStore records when the
            // file was added.
            values.put("date_added", file.lastModified() / 1000);
            mDb.insert(kind, null, values);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike MediaStore, which reports a type for its media URIs.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null comes back, while MediaStore adds the row and returns its
        // URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
