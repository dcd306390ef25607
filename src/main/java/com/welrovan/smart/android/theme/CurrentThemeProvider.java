/*
 * Read-only content provider that answers a single path with a one-column, one-row cursor holding
 * AppSettings' current theme package, read afresh on every query. Other paths get null, and
 * insert, delete and update do nothing, returning null or 0.
 */
package com.welrovan.smart.android.theme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.welrovan.smart.android.settings.AppSettings;

/**
 * content://com.welrovan.smart.android.theme.provider/theme: one row, the current theme's package.
 */
public class CurrentThemeProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Nothing to prepare, since the value is read at query time.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the path is checked; projection, selection, arguments and sort order are ignored.
        if (!"/theme".equals(uri.getPath())) return null;
        MatrixCursor cursor = new MatrixCursor(new String[]{"package"});
        cursor.addRow(new Object[]{AppSettings.get().getThemePackage()});
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
