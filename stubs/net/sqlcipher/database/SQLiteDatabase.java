/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase, which is not served by Maven
 * Central in a form that runs here. It hands every call on to a plain android.database.sqlite
 * database: nothing is encrypted and the passphrase is not used.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;

/**
 * An open database; only the members the app calls.
 */
public final class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase delegate;

    SQLiteDatabase(final android.database.sqlite.SQLiteDatabase delegate) {
        this.delegate = delegate;
    }

    /**
     * Loads the native libraries; the plain database needs none.
     *
     * @param context any context
     */
    public static void loadLibs(final Context context) {
    }

    /**
     * @return the plain database the calls go to
     */
    android.database.sqlite.SQLiteDatabase getDelegate() {
        return delegate;
    }

    public void execSQL(final String sql) {
        delegate.execSQL(sql);
    }

    public long insert(final String table, final String nullColumnHack, final ContentValues values) {
        return delegate.insert(table, nullColumnHack, values);
    }

    public int update(final String table, final ContentValues values, final String whereClause,
            final String[] whereArgs) {
        return delegate.update(table, values, whereClause, whereArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        return delegate.delete(table, whereClause, whereArgs);
    }
}
