/*
 * Wraps ContentResolver calls made through the application's resolver: building equality where
 * clauses, upserting, inserting, updating by _id, deleting, and reading an id from a URI. upsert
 * ties these together. It builds a clause from the key columns, takes the matching values out of
 * the ContentValues in the same order, and queries idColumns. It then updates by the found id, or
 * inserts and parses the new id from the returned URI.
 */
package com.lantenex.android.britishgas.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.ArrayList;
import java.util.List;

public final class TableQueryHelper 
{
	/**
	 * Joins columns in array order. Example: {"a","b"} gives "a=? AND b=?", so arguments must
	 * follow that order.
	 */
	public static String buildWhereClause(String[] keyColumns)
	{
		StringBuffer whereClause = new StringBuffer();
		
		boolean first = true;
		
		for (String keyColumn : keyColumns)
		{
			if (!first) 
			{
				whereClause.append(" AND ");
			}
			else
			{
				first = false;
			}
			
			whereClause.append(keyColumn);
			whereClause.append("=?");
		}
		
		return whereClause.toString();
	}
	
	
	/**
	 * A generic routine for upserting into any database provider 
	 * 
	 * @return The Id of the existing or newly created object
	 */
	public static int upsert(Uri uri, ContentValues values, String[] idColumns, String[] keyColumns)
	{
		ContentResolver contentResolver = BritishGasApplication.getInstance().getContentResolver();
		
		String whereClause = TableQueryHelper.buildWhereClause(keyColumns);
		
		// Create a keyValues array from the ContentValues
		List<String> keyValues = new ArrayList<String>();
		
		for (String keyColumn : keyColumns)
		{
			// Values are taken in keyColumns order so they line up with the placeholders; each key
			// column is expected to be present in values.
			keyValues.add(values.getAsString(keyColumn));
		}
		
		// First query to see if it is already there
		Cursor cursor = contentResolver.query(uri, idColumns, whereClause, keyValues.toArray(new String[keyColumns.length]), null);
		
		int id = -1;
		
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			// The first entry of idColumns is read as the row id. Only an id above zero counts as
			// existing, so a row with id 0 would be inserted again.
			id = cursor.getInt(0);
		}
		
		cursor.close();
		
		if (id > 0)
		{
			updateById(uri, values, id);
		}
		else
		{
			// Now attempt the insert
			id = parseIdFromUri(insert(uri, values));
		}
		
		Thread.yield();		
		
		return id;
	}
	
	
	public static Uri insert(Uri uri, ContentValues values)
	{
		ContentResolver contentResolver = BritishGasApplication.getInstance().getContentResolver();
		
		return contentResolver.insert(uri, values);
	}

	
	public static int updateById(Uri uri, ContentValues values, int id)
	{
		int count = 0;

		ContentResolver contentResolver = BritishGasApplication.getInstance().getContentResolver();

		count = contentResolver.update(uri, values, "_id=?", new String[] { Integer.toString(id)});

		return count;
	}

	public static int delete(Uri contentUri)
	{
		ContentResolver contentResolver = BritishGasApplication.getInstance().getContentResolver();
		TestLog.debug("TableQueryHelper", " ********* Delete from Uri ******** : " + contentUri);
		// Passes no selection, so every row the URI addresses is deleted.
		return contentResolver.delete(contentUri, null,null);
	}
	

	/**
	 * Example: a URI ending in "/42" gives 42. A null URI or a non-numeric last segment gives 0,
	 * the latter also logging a warning.
	 */
	public static int parseIdFromUri(Uri contentUri)
	{
		if (contentUri != null)
		{
			String path = contentUri.getLastPathSegment();
			try
			{
				return Integer.parseInt(path);
			}
			catch(NumberFormatException e)
			{
				TestLog.warning("TableQueryHelper", "Failed to get id from contentUri: " + contentUri);
			}
		}
		
		return 0;
	}	
}
