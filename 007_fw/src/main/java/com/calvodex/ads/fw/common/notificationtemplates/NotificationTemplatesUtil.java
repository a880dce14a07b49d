/*
 * Loads four notification-template lookup tables from the database into static fields and hands
 * them out. Each getter returns its field if it is already set. Otherwise it reads every row of
 * one table, builds a Hashtable, sorted JSON array, HashMap or bidirectional map, and stores it.
 * When the table is empty the field stays null and null is returned, so the next call queries
 * again. When an exception is caught it is logged and whatever the field holds is returned.
 */
package com.calvodex.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplatesUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * PARAM_NAME to PARAM_VALUE, filled by getNotificationTemplatesParams; null until a non-empty
     * read.
     */
    private static Hashtable<String, String> notificationTemplatesParameters = null;
    private static Hashtable<Long, Hashtable<String, String>> notificationTemplatesModulesParameters = null;
    private static JSONArray notificationTemplatesAttachmentFormats = null;
    private static Map<String, Long> notificationTemplateTypesMap = null;
    /**
     * CONFIG_ID to CONFIG_NAME, which also allows lookup from name back to id through the inverse
     * view.
     */
    private static DualTreeBidiMap<Long, String> notificationTemplatesConfig = null;
    private static Map<String, Long> configIdMap = null;

    public static Hashtable getNotificationTemplatesParams() {
        if (notificationTemplatesParameters != null) {
            return notificationTemplatesParameters;
        }

        try {
            // A null Criteria fetches every row of the table.
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplatesParams", (Criteria) null);
            if (!dataObject.isEmpty()) {
                notificationTemplatesParameters = new Hashtable<>();
                Iterator rows = dataObject.getRows("ADSNotificationTemplatesParams");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String paramName = (String) row.get("PARAM_NAME");
                    String paramValue = (String) row.get("PARAM_VALUE");
                    // A repeated PARAM_NAME overwrites the earlier value. Hashtable rejects a null
                    // name or value with a NullPointerException, which the catch below logs.
                    notificationTemplatesParameters.put(paramName, paramValue);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getNotificationTemplatesParams:: Exception:: ", e);
        }
        return notificationTemplatesParameters;
    }

    public static JSONArray getNotificationTemplateAttachmentFormats() {
        if (notificationTemplatesAttachmentFormats != null) {
            return notificationTemplatesAttachmentFormats;
        }

        try {
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplateFileFormats", (Criteria) null);
            // Rows are ordered by PRIORITY before iteration, so the JSON array keeps that order
            // for the client.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSNotificationTemplateFileFormats", "PRIORITY"), true);
            dataObject.sortRows("ADSNotificationTemplateFileFormats", new SortColumn[]{sortColumn});
            if (!dataObject.isEmpty()) {
                notificationTemplatesAttachmentFormats = new JSONArray();
                Iterator rows = dataObject.getRows("ADSNotificationTemplateFileFormats");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String format = (String) row.get("FILE_FORMAT_NAME");
                    String displayValue = (String) row.get("FILE_FORMAT_DISPLAY_VALUE");
                    JSONObject fileFormat = new JSONObject();
                    // Each entry pairs the value the server works with and the text shown to the
                    // user.
                    fileFormat.put("SERVER_VALUE", format);
                    fileFormat.put("CLIENT_VALUE", displayValue);
                    notificationTemplatesAttachmentFormats.put(fileFormat);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getNotificationTemplateFileFormats:: Exception: ", e);
        }
        return notificationTemplatesAttachmentFormats;
    }

    public static Map<String, Long> getNotificationTemplateTypesMap() {
        if (notificationTemplateTypesMap != null) {
            return notificationTemplateTypesMap;
        }
        try {
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplateTypes", (Criteria) null);
            if (!dataObject.isEmpty()) {
                notificationTemplateTypesMap = new HashMap<>();
                Iterator rows = dataObject.getRows("ADSNotificationTemplateTypes");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // A repeated type name keeps the id of the last row read.
                    notificationTemplateTypesMap.put((String) row.get("NOTIFICATION_TEMPLATE_TYPE_NAME"), (Long) row.get("NOTIFICATION_TEMPLATE_TYPE_ID"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getNotificationTemplateTypesMap:: Exception:: ", e);
        }
        return notificationTemplateTypesMap;
    }

    public static DualTreeBidiMap<Long, String> getNotificationTemplatesConfig() {
        if (notificationTemplatesConfig != null) {
            return notificationTemplatesConfig;
        }
        try {
            DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplatesConfig", (Criteria) null);
            if (!dataObject.isEmpty()) {
                notificationTemplatesConfig = new DualTreeBidiMap();
                Iterator rows = dataObject.getRows("ADSNotificationTemplatesConfig");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    // In a bidirectional map a name already stored under another id replaces that
                    // earlier pairing, so names as well as ids stay unique.
                    notificationTemplatesConfig.put((Long) row.get("CONFIG_ID"), (String) row.get("CONFIG_NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "getNotificationTemplatesConfig:: Exception:: ", e);
        }
        return notificationTemplatesConfig;
    }
}
