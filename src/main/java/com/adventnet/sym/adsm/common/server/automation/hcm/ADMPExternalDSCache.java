package com.adventnet.sym.adsm.common.server.automation.hcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Names of the external data sources (HR systems) that the administrator defined himself
 * (ADSMExternalApps rows of APP_TYPE 2), as opposed to the built-in connectors of the same
 * names. Read from the database once and again when a name is not known.
 */
public class ADMPExternalDSCache {

    private static final Logger LOGGER = Logger.getLogger(ADMPExternalDSCache.class.getName());

    /** APP_TYPE of an application the administrator defined. */
    private static final Character CUSTOM_APP_TYPE = '2';

    /** Lower-case names of the custom applications. */
    private static final Set<String> CUSTOM_APPLICATIONS = ConcurrentHashMap.newKeySet();

    /**
     * Zero makes the first unknown name reload at once.
     */
    private static volatile long loadedAt = 0L;

    private static final long RELOAD_AFTER_MILLIS = 60000L;

    /** True when the data source is an application the administrator defined. */
    public static boolean isCustomApplication(String appName) {
        if (appName == null) {
            return false;
        }
        // Names are kept and looked up in lower case, so the match ignores case.
        String name = appName.toLowerCase();
        // Only a name missing from the set can cause a reload, and at most once a minute, so
        // repeated unknown names do not query the database on every call; a name dropped from the
        // table stays until such a reload.
        if (!CUSTOM_APPLICATIONS.contains(name) && System.currentTimeMillis() - loadedAt > RELOAD_AFTER_MILLIS) {
            reload();
        }
        return CUSTOM_APPLICATIONS.contains(name);
    }

    /** Reads the custom applications again. */
    public static synchronized void reload() {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMExternalApps", "APP_TYPE"), CUSTOM_APP_TYPE, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMExternalApps", criteria);
            Set<String> names = ConcurrentHashMap.newKeySet();
            Iterator rows = dataObject.getRows("ADSMExternalApps");
            while (rows.hasNext()) {
                Object name = ((Row) rows.next()).get("APP_NAME");
                if (name != null) {
                    names.add(name.toString().toLowerCase());
                }
            }
            // Updating in place rather than replacing keeps the names that remain visible to
            // readers throughout; removed names go first, new ones follow.
            CUSTOM_APPLICATIONS.retainAll(names);
            CUSTOM_APPLICATIONS.addAll(names);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the external applications", e);
        }
        // Set even when the read fails, so a failing database is tried again only after another
        // minute.
        loadedAt = System.currentTimeMillis();
    }
}
