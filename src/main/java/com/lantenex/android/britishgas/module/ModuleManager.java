/*
 * Holds one lazily created ModuleManager whose tiles come from the home page matrix table through
 * ModuleTileReader; getInstance with isReset true discards it so the tiles are read again.
 * resolveAction turns a tile into a ModuleAction: tiles without a preview class pass through,
 * while others instantiate the named MenuItemView by reflection and let it choose, using the
 * stored application context.
 */
package com.lantenex.android.britishgas.module;

import android.content.Context;

import com.lantenex.android.britishgas.menu.MenuItemView;
import com.lantenex.android.britishgas.testing.TestLog;

import java.util.List;

/**
 * Singleton to access the home page module tiles.
 */
public final class ModuleManager {

    private static ModuleManager instance = null;

    /** The loaded module tiles */
    private List<ModuleTile> modules;

    private Context context = null;

    /**
     * Loads the module tiles
     */
    private ModuleManager(final Context context) {
        super();

        ModuleTileReader loader = new ModuleTileReader();
        if(null!=modules && modules.size()>0){
        	TestLog.debug("ModuleManager", " Module size : "+modules.size());
        	modules.clear();
        }
        modules = loader.loadTiles(context);

        // The application context is what resolveAction later hands to the preview view.
        this.context = context.getApplicationContext();
    }

    /**
     * The context is only used when an instance is created; a later call without reset gets the
     * existing manager whatever context it passes.
     */
    public final static ModuleManager getInstance(final Context context, boolean isReset) {
        if (isReset) {
            instance = null;
        }
        if (null == instance) {

            instance = new ModuleManager(context);
        }
        return instance;
    }

    public final List<ModuleTile> getModules() {
    	if(null!=modules && modules.size()>0){
    		TestLog.debug("ModuleManager", " Module size during get : "+modules.size());
    	}
        return modules;
    }

    /**
     * Resolves the action of the tile by instantiating its preview class.
     */
    public final ModuleAction resolveAction(ModuleTile tile) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException {

        if (tile.getPreviewFQN() == null) {

            return ModuleAction.PASSTHROUGH;

        } else {

            // Class.forName throws ClassNotFoundException for an unknown name, newInstance needs
            // an accessible no-argument constructor, and the cast throws ClassCastException if the
            // class is not a MenuItemView.
            final Class<?> previewClass = Class.forName(tile.getPreviewFQN());

            MenuItemView preview = (MenuItemView)previewClass.newInstance();

            return preview.createModuleAction(context);
        }

    }

}
