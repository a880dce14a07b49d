package com.calvodex.ads.fw.util.module;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The framework's own module listener, used when the product names none: the framework modules
 * read their settings afresh on each use, so a change only needs to be recorded in the log.
 */
public class ModuleChangeListenerImpl implements ModuleChangeListener {

    private static final Logger LOGGER = Logger.getLogger(ModuleChangeListenerImpl.class.getName());

    @Override
    public void postUpdate(String moduleName, JSONObject settings) {
        // Only the module name is logged. The settings themselves are neither written out nor
        // used.
        LOGGER.log(Level.INFO, "Settings of module {0} updated", moduleName);
    }
}
