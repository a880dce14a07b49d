// Stand-in for the host's persistence layer: the definitions in use, by module.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

public final class SchemaBrowserUtil {

    private static volatile boolean ready;

    private SchemaBrowserUtil() {
    }

    /** Set once the meta data dictionaries are loaded. */
    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Loads the data dictionary of every module: each conf/MODULE/data-dictionary.xml under the
     * server.home folder, in name order.
     */
    public static void loadAllDDs() throws MetaDataException {
        if (!ready) {
            throw new MetaDataException("The schema browser is not ready: the meta data dictionaries are not loaded");
        }
        java.io.File conf = new java.io.File(System.getProperty("server.home", "."), "conf");
        java.io.File[] modules = conf.listFiles(java.io.File::isDirectory);
        if (modules == null) {
            return;
        }
        java.util.Arrays.sort(modules);
        for (java.io.File m : modules) {
            java.io.File dd = new java.io.File(m, "data-dictionary.xml");
            if (dd.isFile()) {
                try {
                    MetaDataUtil.loadDataDictionary(dd.toURI().toURL(), false);
                } catch (java.net.MalformedURLException e) {
                    throw new MetaDataException("Bad path " + dd, e);
                }
            }
        }
    }

    /** The definition of the table, or null. */
    public static TableDefinition getTableDefinition(String tableName) throws MetaDataException {
        return MetaDataUtil.getTableDefinitionByName(tableName);
    }

    /** The tables defined in the running server under the module. */
    public static DataDictionary getDataDictionary(String moduleName) throws MetaDataException {
        if (!MetaDataUtil.getAllModuleNames().contains(moduleName)) {
            throw new MetaDataException("No module " + moduleName + " is defined");
        }
        DataDictionary dd = new DataDictionary(moduleName);
        for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
            if (moduleName.equals(td.getModuleName())) {
                dd.addTableDefinition(td);
            }
        }
        return dd;
    }
}
