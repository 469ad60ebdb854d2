/*
 * Reads the modules_login.json asset into memory, parses its "ModuleDetails" array into ModuleTile
 * objects through the inner parser and returns the parser's list. Failures while opening, reading
 * or decoding the asset are rethrown unchecked, while JSON errors are caught inside the parser,
 * which then keeps whatever tiles it had added before the error. The parser must run parse before
 * getTiles returns anything, and as an inner (non-static) class it needs an enclosing ModuleLoader
 * instance.
 */
package com.lantenex.android.britishgas.module;

import android.content.res.AssetManager;

import com.lantenex.android.britishgas.BritishGasApplication;
import com.lantenex.android.britishgas.util.Formats;

import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to load the login module tiles from the modules_login.json asset.
 */
public final class ModuleLoader{
	/**
	 * @return the tiles parsed from the asset
	 */
	public final List<ModuleTile> loadModules(){

		try{
			final ModuleJsonParser parser = new ModuleJsonParser();

			final AssetManager assetManager = BritishGasApplication.getAppContext().getAssets();
			final InputStream inputStream = assetManager.open("modules_login.json");
			final int size = inputStream.available();
			final byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();

			// The bytes are decoded as UTF-8; escaped "\n" sequences in the names become real line
			// breaks during parsing.
			final String jsonString = new String(buffer, "UTF-8");
			parser.parse(jsonString);
			return parser.getTiles();
		}
		catch (Exception exception){
			// Wrapping in RuntimeException spares callers such as ModuleLoginManager's constructor
			// any checked exception handling, so an asset failure surfaces as an unchecked crash.
			throw new RuntimeException(exception);
		}

	}

	/**
	 * Parses the "ModuleDetails" array of the module Json into tiles.
	 */
	public final class ModuleJsonParser{

		/**
		 * The tile currently being parsed
		 */
		private ModuleTile currentTile;

		private List<ModuleTile> tiles = new Vector<ModuleTile>();

		public final List<ModuleTile> getTiles(){
			return tiles;
		}

		public final void parse(final String json){
			try{
				final JSONObject jObject = new JSONObject(json);

				final JSONArray jsonArray = jObject.getJSONArray("ModuleDetails");

				// getJSONArray throws JSONException when the key is absent rather than returning
				// null, so a missing "ModuleDetails" ends in the catch below with no tiles.
				if (jsonArray != null){

					for (int i = 0; i < jsonArray.length(); i++){

						final JSONObject jsonObject = jsonArray.getJSONObject(i);

						// getString throws JSONException when any of these keys is missing, which
						// stops the loop; tiles from earlier entries stay in the list.
						final int id = Formats.parseInteger(jsonObject.getString("position"));
						final String name = jsonObject.getString("name");
						final String activityFQN = jsonObject.getString("activityFQN");
						final boolean mustBeLoggedIn = Formats.parseBoolean(jsonObject.getString("mustBeLoggedIn"));
						final String enabledIcon = jsonObject.getString("enabledIcon");
						final String disabledIcon = jsonObject.getString("disabledIcon");
						final boolean visible = Formats.parseBoolean(jsonObject.getString("visible"));

						currentTile = new ModuleTile(id, name.replace("\\n", "\n"), activityFQN, mustBeLoggedIn, enabledIcon, disabledIcon, visible);

						if (!tiles.contains(currentTile)){

							tiles.add(currentTile);
						}

					}

				}
			}

			catch (JSONException err){

				// Stack traces are printed only in testing builds; otherwise a parse error leaves
				// the list as it stood without any trace.
				if (BritishGasApplication.isTesting()){
					err.printStackTrace();
				}
			}
		}

	}

}
