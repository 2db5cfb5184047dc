/*
 * All tables share one list, and each row is tagged with its table path in "_table" and an "_id"
 * equal to the list size plus one. insert registers an output-stream supplier with the shadow
 * ContentResolver, so a write to the new item URI goes to a cache file named media-<id>. bytes()
 * reads that file back. query walks rows backwards for newest-first order; update merges values
 * into the row; delete removes it.
 */
package cc.dormerex.secretary.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's MediaStore in tests: rows per table path, newest first, each with a file
 * behind it. Register with Robolectric.setupContentProvider(MediaStoreFake.class, "media").
 */
public class MediaStoreFake extends ContentProvider {
    public final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    public List<ContentValues> rows(Uri table) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows) {
            // A row matches when its stored path equals the queried URI's path, so item URIs with
            // an id never match a table here.
            if (row.getAsString("_table").equals(table.getPath())) found.add(row);
        }
        return found;
    }

    public ContentValues row(Uri uri) {
        for (ContentValues row : rows) {
            // The row is found by the numeric id at the end of the URI.
            if (row.getAsLong("_id") == ContentUris.parseId(uri)) return row;
        }
        return null;
    }

    public byte[] bytes(ContentValues row) throws Exception {
        return Files.readAllBytes(file(row.getAsLong("_id")).toPath());
    }

    public File file(long id) {
        return new File(getContext().getCacheDir(), "media-" + id);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copying keeps the added _id and _table keys out of the caller's values.
        ContentValues row = new ContentValues(values);
        // Ids follow the list size: the first insert gets 1, the next 2, and so on.
        row.put("_id", rows.size() + 1L);
        row.put("_table", uri.getPath());
        rows.add(row);
        Uri item = ContentUris.withAppendedId(uri, row.getAsLong("_id"));
        File file = file(row.getAsLong("_id"));
        // Opening an output stream on the item URI then writes this row's cache file.
        shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        // Observers of the table are told about the new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return item;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<ContentValues> found = rows(uri);
        // Reading from the end gives newest-first rows; a column a row lacks comes back as null.
        for (int i = found.size() - 1; i >= 0; i--) {
            Object[] values = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) values[c] = found.get(i).get(projection[c]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        // Merges new values into the stored row, e.g. IS_PENDING set to 0 once writing is done.
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // remove(null) is false, so an unknown URI reports 0 rows deleted.
        return rows.remove(row(uri)) ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
