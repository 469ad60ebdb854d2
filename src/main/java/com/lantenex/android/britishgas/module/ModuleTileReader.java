/*
 * Queries every row of the home page matrix through the content resolver and turns each into a
 * ModuleTile with an empty label. Rows are deduplicated by their tile_id column, so only the first
 * row for each id is kept, in cursor order thanks to the insertion-ordered set. Any exception,
 * such as a null cursor or an unparsable position, is rethrown wrapped in RuntimeException.
 */
package com.lantenex.android.britishgas.module;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lantenex.android.britishgas.providers.Cursors;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helper class to read the home page module tiles from the home page matrix table.
 */
public final class ModuleTileReader{

	/**
	 * Both fields are replaced on each loadTiles call, so a reader instance only reflects its
	 * latest load.
	 */
	private Set<ModuleTile> tiles = null;
	private ModuleTile currentTile = null;

	/**
	 * @return the tiles, skipping rows whose tile id was already read
	 */
	public List<ModuleTile> loadTiles(final Context context){
		try{
			List<String> duplicateCheckList = new ArrayList<String>();
			duplicateCheckList.clear();

			tiles = new LinkedHashSet<ModuleTile>();
			tiles.clear();

			final ContentResolver content = context.getContentResolver();

			Cursor cursor = content.query(Cursors.HomePageMatrix.uri, Cursors.HomePageMatrix.columns, null, null, null);
			if (cursor.moveToFirst()){
				do{
					// tile_position must hold a decimal integer; a null or non-numeric value
					// throws NumberFormatException and fails the whole load.
					final int id = Integer.parseInt(cursor.getString(cursor.getColumnIndex("tile_position")));
					final String name = cursor.getString(cursor.getColumnIndex("tile_name"));
					final String previewFQN = cursor.getString(cursor.getColumnIndex("previewFQN"));
					final String activityFQN = cursor.getString(cursor.getColumnIndex("activityFQN"));
					// Boolean.parseBoolean gives true only for "true" in any letter case; null or
					// any other text means false.
					final boolean mustBeLoggedIn = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("must_be_logged_in")));
					final String enabledIcon = cursor.getString(cursor.getColumnIndex("enabled_icon"));
					final String disabledIcon = cursor.getString(cursor.getColumnIndex("disabled_icon"));
					final boolean visible = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("visible")));
					String tileId = cursor.getString(cursor.getColumnIndex("tile_id"));

					TestLog.debug("", " POSITION : " + id + " NAME : " + name + " PREVIEW FQN : " + previewFQN + " ACTIVITY FQN : " + activityFQN);

					currentTile = new ModuleTile(id, name, previewFQN, activityFQN, mustBeLoggedIn, "", enabledIcon, disabledIcon, visible);

					// Example: rows with tile_id A, B, A keep the first A and B, and the later A
					// is dropped even if its other columns differ; rows with a null tile_id also
					// collapse to the first one.
					if (!duplicateCheckList.contains(tileId)){
						tiles.add(currentTile);
					}
					duplicateCheckList.add(tileId);
				} while (cursor.moveToNext());
			}
			if(cursor!=null)
			cursor.close();
			

			// Copying the set into a list keeps the order in which tiles were first added.
			return new ArrayList<ModuleTile>(tiles);

		}

		catch (Exception exception){
			throw new RuntimeException(exception);
		}

	}

}
