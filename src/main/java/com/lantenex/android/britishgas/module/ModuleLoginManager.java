/*
 * Builds a fresh list of login-screen tiles from the JSON asset through ModuleLoader each time
 * create is called, and keeps it alongside the application context.
 */
package com.lantenex.android.britishgas.module;

import android.content.Context;

import com.lantenex.android.britishgas.testing.TestLog;

import java.util.List;

/**
 * Holds the module tiles loaded for the login screen.
 */
public final class ModuleLoginManager{

	private static ModuleLoginManager instance = null;

	/** The loaded module tiles */
	private List<ModuleTile> modules;

	private Context context = null;

	/**
	 * Loads the module tiles
	 */
	private ModuleLoginManager(final Context context){
		super();

		final ModuleLoader loader = new ModuleLoader();
		if(null!=modules && modules.size()>0){
			TestLog.debug("ModuleManager", " Module Login size : "+modules.size());
			modules.clear();
		}
		modules = loader.loadModules();
		// The application context is stored rather than the caller's context.
		this.context = context.getApplicationContext();
	}

	public static ModuleLoginManager create(final Context context) {
		// Each call builds a new manager, so the asset is reread and any earlier instance and its
		// tiles are replaced.
		instance = null;
		instance = new ModuleLoginManager(context);
		return instance;
	}

	public final List<ModuleTile> getModules(){
		if(null!=modules && modules.size()>0){
			TestLog.debug("ModuleLoginManager", " Module Login size during get : "+modules.size());
		}
		return modules;
	}

}
