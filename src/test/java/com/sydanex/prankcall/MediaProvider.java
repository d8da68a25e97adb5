/*
 * Serves a fixed list of name and path pairs under MediaStore's authority, so code that queries
 * the device's music can run under Robolectric. install replaces the shared static list and
 * registers the provider. query then turns each pair into one cursor row, keeping only one index
 * when the uri ends in a number. The insert, update and delete methods change nothing, so the list
 * changes only through install.
 */
package com.sydanex.prankcall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The device's media store in tests: files by display name and path; a uri ending in n is the nth. */
public class MediaProvider extends ContentProvider {
    /**
     * Each entry is {display name, path}. The field is static so that the provider instance
     * Robolectric creates sees what install stored.
     */
    static final List<String[]> files = new ArrayList<>();

    static void install(String[]... nameAndPath) {
        files.clear();
        for (String[] f : nameAndPath) files.add(f);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        for (int i = 0; i < files.size(); i++) {
            // A numeric last segment n keeps only row n-1, so ".../2" returns just the second
            // pair. Any other last segment returns every file.
            if (last.matches("\\d+") && Integer.parseInt(last) != i + 1) continue;
            Object[] row = new Object[projection.length];
            // The DATA column gets the path. Every other requested column, whatever its name, gets
            // the display name.
            for (int c = 0; c < projection.length; c++)
                row[c] = projection[c].equals(MediaStore.MediaColumns.DATA) ? files.get(i)[1] : files.get(i)[0];
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
