/*
 * Resolves the database, role, license and notification adapters to implementation classes chosen
 * at runtime. It creates them by reflection and keeps one instance per key in a lazily created
 * singleton. Class names come from the ADSClassLoader table, matched on MODULE_NAME, with a
 * built-in default mapping as the fallback. The database adapter is resolved from
 * commondb.properties under server.home, or from the defaults, because reading that table itself
 * needs the database adapter. Instances are created on first request through objCache's overridden
 * get and reused afterwards.
 */
package com.calvodex.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBAdapter;
import com.calvodex.ads.fw.common.license.LicenseAdapter;
import com.calvodex.ads.fw.common.notifications.NotificationAdapter;
import com.calvodex.ads.fw.common.user.RoleAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectFactory {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Loaded once by the constructor, and only if the file exists; it stays null otherwise.
     */
    private static Properties dbProperties = null;
    /**
     * Read once, when the class is loaded.
     */
    private static final String SERVER_HOME = System.getProperty("server.home");
    private static final String DB_CONF_PATH = SERVER_HOME + File.separator + "conf" + File.separator + "commondb.properties";
    private static ObjectFactory instance;
    private static JSONObject defaultImplMapping;
    // Creates and caches the implementation object on first lookup of a key
    private JSONObject objCache = new JSONObject() {
        @Override
        public Object get(String key) throws JSONException {
            if (has(key)) {
                return super.get(key);
            } else {
                try {
                    getInstance().createObject(key);
                    // createObject has just stored the instance under this key, so the parent
                    // lookup now finds it.
                    return super.get(key);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Error occured while creating object", e);
                }
            }
            // Reached only when creation failed, so callers receive null rather than an exception.
            return null;
        }
    };

    private ObjectFactory() throws Exception {
        // Defaults cover the DB, ROLE and NOTIFICATION keys only; the license key has no fallback
        // entry.
        defaultImplMapping = new JSONObject("{\"DB_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.db.OnPremDBImpl\",\"ROLE_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.user.OnPremROLEImpl\",\"NOTIFICATION_IMPL_CLASS\":\"com.calvodex.ads.fw.onpremise.notifications.OnPremNotificationImpl\"}");
        if (new File(DB_CONF_PATH).exists()) {
            dbProperties = getProperties(DB_CONF_PATH);
        }
    }

    public static ObjectFactory getInstance() throws Exception {
        if (instance == null) {
            instance = new ObjectFactory();
        }
        return instance;
    }

    private void createObject(String key) throws Exception {
        // A class name found in the database wins; an empty string means no matching row or a
        // failed lookup, and the default mapping is used instead.
        String className = getImplClass(key);
        if ("".equals(className)) {
            className = getDefaultImpl(key);
        }
        // The instance is built through the class's no-argument constructor and cached under the
        // same key.
        objCache.put(key, Class.forName(className).newInstance());
    }

    private static String getDefaultImpl(String name) {
        // Returns null for a key with no default entry.
        return defaultImplMapping.optString(name, null);
    }

    public static Properties getProperties(String filePath) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(filePath)) {
            properties.load(in);
        } catch (IOException e) {
            // On an I/O error the returned Properties is empty or only partly loaded.
            logger.log(Level.SEVERE, "Exception occurred while loading properties", e);
        }
        return properties;
    }

    public DBAdapter getDBAdapter() throws Exception {
        String key = CommonConstants.DB_IMPL_CLASS;
        // Bypasses objCache.get on purpose, because createObject calls getImplClass, which calls
        // getDBAdapter again and would recurse.
        if (!objCache.has(key)) {
            String className = null;
            if (dbProperties != null) {
                className = dbProperties.getProperty(key);
            }
            if (className == null) {
                className = getDefaultImpl(key);
            }
            objCache.put(key, Class.forName(className).newInstance());
        }
        // The key is present by now, so this returns the cached instance without going through
        // createObject.
        return (DBAdapter) objCache.get(key);
    }

    public RoleAdapter getRoleAdapter() throws Exception {
        // The first call creates the instance through objCache.get; the result is null if creation
        // failed.
        return (RoleAdapter) objCache.get(CommonConstants.ROLE_IMPL_CLASS);
    }

    public LicenseAdapter getLicenseAdapter() throws Exception {
        // With no default mapping, this depends entirely on a matching ADSClassLoader row.
        return (LicenseAdapter) objCache.get(CommonConstants.LICENSE_EXPIRY_IMPL_CLASS);
    }

    public NotificationAdapter getNotificationAdapter() throws Exception {
        return (NotificationAdapter) objCache.get(CommonConstants.NOTIFICATION_IMPL_CLASS);
    }

    public static String getImplClass(String key) {

        String implClass = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn(CommonConstants.ADS_CLASSLOADER, CommonConstants.MODULE_NAME), key, QueryConstants.EQUAL);
            DataObject dataObj = getInstance().getDBAdapter().getPersistenceObject().get(CommonConstants.ADS_CLASSLOADER, criteria);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getFirstRow(CommonConstants.ADS_CLASSLOADER);
                // Only the first matching row is used when several share the same MODULE_NAME.
                implClass = (String) row.get(CommonConstants.IMPL_CLASS);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting impl class", e);
        }
        // Returns an empty string when no row matches or the query throws, which createObject
        // treats as "use the default".
        return implClass;
    }
}
