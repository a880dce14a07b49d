/*
 * Supplies column values on demand through getColumnValue, as either the current build number or
 * the current time. The other interface methods keep no state: getAttributeValue and get return
 * null, and set ignores its argument.
 */
package com.calvodex.o365.server.db.dynamicvaluehandler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlingException;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.sql.Timestamp;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBTableUpdaterValueHandler implements DynamicValueHandler {

    static Logger logger = Logger.getLogger("O365Logger");

    /**
     * UPDATED_BUILD gets the current build as an Integer; every other column gets the current
     * time. Integer.valueOf throws NumberFormatException on a non-numeric build number.
     */
    public Object getColumnValue(String tableName, String columnName, Properties properties, String defaultValue) throws DynamicValueHandlingException {
        // The column name is matched ignoring case, so "updated_build" also gets the build number.
        if ("UPDATED_BUILD".equalsIgnoreCase(columnName)) {
            String buildNumber = CommonUtil.getBuildNumber();
            logger.log(Level.INFO, "DB Updater build number:{0}", buildNumber);
            return Integer.valueOf(buildNumber);
        }
        // Each call reads the clock afresh, so no timestamp is shared between calls.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        return timestamp;
    }

    public String getAttributeValue(String tableName, String attributeName, Properties properties, Object value) throws DynamicValueHandlingException {
        return null;
    }

    public void set(Object value) {
    }

    public DataObject get() {
        return null;
    }

}
