/*
 * Stores inserted rows under ids counting up from 1 and returns the asked columns of the row a Uri
 * names. Unlike the system's media store, it ignores selection and sort order and cannot delete or
 * update rows.
 */
package com.obtatec.navil.shortcuttools.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's media store image table (the system's provider): keeps the rows
 * inserted into it and answers a query of a row's Uri with the asked columns.
 */
public class MediaStoreImagesProvider extends ContentProvider {
    private final Map<Long, ContentValues> mRows = new HashMap<>();
    private long mLastId = 0;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mLastId++;
        mRows.put(mLastId, new ContentValues(values));
        return ContentUris.withAppendedId(uri, mLastId);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = mRows.get(ContentUris.parseId(uri));
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("nothing asks for a media store type");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("nothing deletes media store rows");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("nothing updates media store rows");
    }
}
