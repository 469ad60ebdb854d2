/*
 * Wraps another Cursor and forwards nearly every Cursor call to it unchanged, holding a table code
 * and a column list alongside it. Two calls differ. getString returns an empty string instead of
 * reading when the wrapped cursor is null or has no rows. setExtras does nothing. The wrapped
 * cursor holds the data, the position and the lifecycle, so closing or moving the wrapper acts on
 * it directly.
 */
package com.lantenex.android.britishgas.providers;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public final class TableCursor implements Cursor {

	private Cursor cursor = null;
	private TableCode tableCode;
	private String[] columns;

	/**
	 * The cursor must be non-null, because every forwarding method except getString dereferences
	 * it without a check.
	 */
	public TableCursor(final TableCode tableCode, final String[] columns, final Cursor cursor)
	{
		this.tableCode = tableCode;
		this.columns = columns;
		this.cursor = cursor;
	}


	/**
	 * Closing the wrapper closes the wrapped cursor, and isClosed afterwards reports that cursor's
	 * state.
	 */
	@Override
	public final void close() {
		cursor.close();
	}

	@Override
	public final void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		cursor.copyStringToBuffer(columnIndex, buffer);
	}

	@Override
	public final void deactivate() {
		cursor.deactivate();
	}

	@Override
	public final byte[] getBlob(int columnIndex) {
		return cursor.getBlob(columnIndex);
	}

	@Override
	public final int getColumnCount() {
		return cursor.getColumnCount();
	}

	@Override
	public final int getColumnIndex(String columnName) {
		return cursor.getColumnIndex(columnName);
	}

	@Override
	public final int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
		return cursor.getColumnIndexOrThrow(columnName);
	}

	@Override
	public final String getColumnName(int columnIndex) {
		return cursor.getColumnName(columnIndex);
	}

	@Override
	public final String[] getColumnNames() {
		return cursor.getColumnNames();
	}

	@Override
	public final int getCount() {
		return cursor.getCount();
	}

	@Override
	public final double getDouble(int columnIndex) {
		return cursor.getDouble(columnIndex);
	}

	@Override
	public final Bundle getExtras() {
		return cursor.getExtras();
	}

	@Override
	public final float getFloat(int columnIndex) {
		return cursor.getFloat(columnIndex);
	}

	@Override
	public final int getInt(int columnIndex) {
		return cursor.getInt(columnIndex);
	}

	@Override
	public final long getLong(int columnIndex) {
		return cursor.getLong(columnIndex);
	}

	@Override
	public final int getPosition() {
		return cursor.getPosition();
	}

	@Override
	public final short getShort(int columnIndex) {
		return cursor.getShort(columnIndex);
	}

	/**
	 * The guard only checks for a null or empty cursor, not the position. A cursor with rows that
	 * sits before the first row still delegates to the wrapped getString.
	 */
	@Override
	public final String getString(int columnIndex) {
		return cursor != null && cursor.getCount() > 0 ? cursor.getString(columnIndex) : "";
	}

	/**
	 * TargetApi only tells lint that this needs HONEYCOMB; the call itself is plain delegation.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final int getType(int columnIndex) {
		return cursor.getType(columnIndex);
	}

	@Override
	public final boolean getWantsAllOnMoveCalls() {
		return cursor.getWantsAllOnMoveCalls();
	}

	@Override
	public final boolean isAfterLast() {
		return cursor.isAfterLast();
	}

	@Override
	public final boolean isBeforeFirst() {
		return cursor.isBeforeFirst();
	}

	@Override
	public final boolean isClosed() {
		return cursor.isClosed();
	}

	@Override
	public final boolean isFirst() {
		return cursor.isFirst();
	}

	@Override
	public final boolean isLast() {
		return cursor.isLast();
	}

	@Override
	public final boolean isNull(int columnIndex) {
		return cursor.isNull(columnIndex);
	}

	@Override
	public final boolean move(int offset) {
		return cursor.move(offset);
	}

	/**
	 * Movement changes the wrapped cursor's position, which any other holder of that same cursor
	 * also sees.
	 */
	@Override
	public final boolean moveToFirst() {
		return cursor.moveToFirst();
	}

	@Override
	public final boolean moveToLast() {
		return cursor.moveToLast();
	}

	@Override
	public final boolean moveToNext() {
		return cursor.moveToNext();
	}

	@Override
	public final boolean moveToPosition(int position) {
		return cursor.moveToPosition(position);
	}

	@Override
	public final boolean moveToPrevious() {
		return cursor.moveToPrevious();
	}

	@Override
	public final void registerContentObserver(ContentObserver observer) {
		cursor.registerContentObserver(observer);
	}

	@Override
	public final void registerDataSetObserver(DataSetObserver observer) {
		cursor.registerDataSetObserver(observer);
	}

	@Override
	public final boolean requery() {
		return cursor.requery();
	}

	@Override
	public final Bundle respond(Bundle extras) {
		return cursor.respond(extras);
	}

	@Override
	public final void setNotificationUri(ContentResolver cr, Uri uri) {
		cursor.setNotificationUri(cr, uri);
	}

	/**
	 * Extras passed here are dropped rather than forwarded, while getExtras still returns the
	 * wrapped cursor's own extras.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public final void setExtras(Bundle extras) {
	}

	@Override
	public final void unregisterContentObserver(ContentObserver observer) {
		cursor.unregisterContentObserver(observer);
	}

	@Override
	public final void unregisterDataSetObserver(DataSetObserver observer) {
		cursor.unregisterDataSetObserver(observer);
	}

	/**
	 * getNotificationUri is a KITKAT addition to Cursor; the annotation marks that level for lint,
	 * and the call forwards to the wrapped cursor.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public final Uri getNotificationUri() {
		return cursor.getNotificationUri();
	}
}
