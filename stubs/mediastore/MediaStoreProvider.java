// Stand-in for the device's media store (authority "media"), which Robolectric lacks: an in-memory
// SQLite table of videos, filled through ContentResolver.insert and queried as Android does, the
// selection in parentheses. Tests and the start register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, "media"); the manifest does not.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore.Video.VideoColumns;

import java.io.File;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " bucket_id TEXT, bucket_display_name TEXT, duration INTEGER, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("video");
        // The uri is ignored, so a uri ending in an id still returns every row the selection
        // matches, unlike the real media store, which limits the query to that item.
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * As the device's scanner does, the names, the folder and the time taken come from the file's
     * path where the values leave them out.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(VideoColumns.DATA));
        String name = file.getName();
        putIfAbsent(values, VideoColumns.DISPLAY_NAME, name);
        putIfAbsent(values, VideoColumns.TITLE, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        putIfAbsent(values, VideoColumns.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
        putIfAbsent(values, VideoColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        if (!values.containsKey(VideoColumns.DATE_TAKEN)) {
            values.put(VideoColumns.DATE_TAKEN, file.lastModified());
        }
        return ContentUris.withAppendedId(uri, db.insert("video", null, values));
    }

    private static void putIfAbsent(ContentValues values, String key, String value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Here too the uri's id is ignored; only the selection picks the rows.
        return db.delete("video", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("video", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives the directory type even for a single-item uri.
        return "vnd.android.cursor.dir/video";
    }

    @Override
    public void shutdown() {
        db.close();
    }
}
