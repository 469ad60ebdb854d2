/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteQueryBuilder, which is not served by Maven
 * Central in a form that runs here. It is the platform's query builder with a query method that
 * takes the stand-in database.
 */
package net.sqlcipher.database;

import android.database.Cursor;

/**
 * Builds and runs a query on a {@link SQLiteDatabase}.
 */
public class SQLiteQueryBuilder extends android.database.sqlite.SQLiteQueryBuilder {

    public Cursor query(final SQLiteDatabase db, final String[] projectionIn, final String selection,
            final String[] selectionArgs, final String groupBy, final String having, final String sortOrder) {
        return query(db.getDelegate(), projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }
}
