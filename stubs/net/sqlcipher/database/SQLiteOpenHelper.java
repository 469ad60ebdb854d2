/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper, which is not served by Maven
 * Central in a form that runs here. It opens a plain android.database.sqlite database of the same
 * name and version; the passphrase is accepted and not used.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

/**
 * Opens, creates and upgrades one database file, calling the subclass's hooks.
 */
public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper delegate;

    private SQLiteDatabase database;

    public SQLiteOpenHelper(final Context context, final String name, final CursorFactory factory,
            final int version) {
        delegate = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(final android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(final android.database.sqlite.SQLiteDatabase db, final int oldVersion,
                    final int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(final android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(final android.database.sqlite.SQLiteDatabase db) {
        if (database == null || database.getDelegate() != db) {
            database = new SQLiteDatabase(db);
        }
        return database;
    }

    /**
     * @param password the passphrase (not used)
     * @return the database, opened for reading
     */
    public SQLiteDatabase getReadableDatabase(final String password) {
        return wrap(delegate.getReadableDatabase());
    }

    /**
     * @param password the passphrase (not used)
     * @return the database, opened for writing
     */
    public SQLiteDatabase getWritableDatabase(final String password) {
        return wrap(delegate.getWritableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Called each time the database is opened.
     *
     * @param db the open database
     */
    public void onOpen(final SQLiteDatabase db) {
    }
}
