/*
 * Answers every query with the same two contact rows, whatever the URI, selection or sort order.
 * Every write returns null or 0, so nothing is ever stored. The columns take the caller's
 * projection names: the first projected column gets the name and the second gets the number.
 */
package com.galdarex.android.recargas.retail.Fragment.Recharge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The phone's contacts for the recharge form's tests: two mobile numbers.
 */
public class FakeContactsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // MatrixCursor requires each row to have as many values as there are columns, so a
        // projection of any length other than two makes addRow throw.
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(new Object[]{"Maria Perez", "+53 5234-5678"});
        cursor.addRow(new Object[]{"Jose Diaz", "53456789"});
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
