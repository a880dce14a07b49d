/*
 * Reads and writes the mail-server settings record through the persistence layer, and lists the
 * available connection-security choices. getMailSettings loads the settings table together with
 * its optional security table and flattens the first row's non-null columns into JSON, adding the
 * security name. setMailSettings copies matching JSON keys onto the existing first row or onto a
 * new row, stores it, and then notifies the module change listener. The read methods log failures
 * and return whatever JSON they have built so far, while the write method logs and rethrows.
 */
package com.calvodex.ads.fw.mail;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.module.ModuleChangeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * MailHandler class is responsible for reading and storing the mail server settings.
 */
public class MailHandler {

    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Returns an empty object both when nothing is stored and when the read fails, so callers
     * cannot tell these cases apart.
     */
    public static JSONObject getMailSettings() {

        JSONObject mailSettings = new JSONObject();

        try {
            List<String> tableList = new ArrayList<>();
            tableList.add("ADSMailSettings");
            tableList.add("ADSConnectionSecurity");

            List<String> optTableList = new ArrayList<>();
            // Listing the security table as optional lets the settings row load even when no
            // security row joins to it.
            optTableList.add("ADSConnectionSecurity");

            DataObject dO = CommonUtil.getPersistence().get(tableList, optTableList, (Criteria) null);

            if (!dO.isEmpty()) {
                if (dO.containsTable("ADSMailSettings")) {

                    // Only the first settings row is read; any further rows are ignored.
                    Row row = dO.getFirstRow("ADSMailSettings");
                    List<String> columns = row.getColumns();
                    for (String col : columns) {
                        // Null columns are left out, so an absent key means a null value;
                        // isMailConfigured relies on this for SERVER_NAME.
                        if (row.get(col) != null) {
                            mailSettings.put(col, row.get(col));
                            // A non-null USER_NAME is the only thing that sets
                            // IS_AUTHENTICATION_REQUIRED; without one the key is absent rather
                            // than false.
                            if (col.equalsIgnoreCase("USER_NAME")) {
                                mailSettings.put("IS_AUTHENTICATION_REQUIRED", true);
                            }
                        }
                    }
                }

                if (dO.containsTable("ADSConnectionSecurity")) {
                    Row r = dO.getFirstRow("ADSConnectionSecurity");
                    mailSettings.put("CONNECTION_SECURITY", r.get("NAME"));
                }
            }

        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return mailSettings;
    }

    /**
     * The tables varargs are passed unchanged to every getPersistence call. Only keys that name a
     * column are written, and other columns keep their stored values; for example {"PORT":"587"}
     * is converted to the PORT column's type before it is set.
     */
    public static void setMailSettings(JSONObject mailSetting, boolean... tables) throws Exception {

        try {
            DataObject dO = CommonUtil.getPersistence(tables).get("ADSMailSettings", (Criteria) null);

            Row row = !dO.isEmpty() ? dO.getFirstRow("ADSMailSettings") : new Row("ADSMailSettings");
            List<String> columns = row.getColumns();

            for (String col : columns) {
                if (mailSetting.has(col)) {
                    // An empty string or the literal text "null" clears the column instead of
                    // being converted.
                    if (mailSetting.getString(col).equalsIgnoreCase("") || mailSetting.getString(col).equals("null")) {
                        row.set(col, null);
                    } else {
                        row.set(col, MetaDataUtil.convert(mailSetting.getString(col), row.getColumnType(col)));
                    }
                }
            }
            // The row is updated when a record was read and added otherwise, so the table holds at
            // most the one row this method manages.
            if (!dO.isEmpty()) {
                dO.updateRow(row);
                CommonUtil.getPersistence(tables).update(dO);

            } else {
                dO.addRow(row);
                CommonUtil.getPersistence(tables).add(dO);

            }
            // The listener is told only after the write succeeded; a failed write throws before it
            // is reached.
            ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
            listener.postUpdate("MAIL_SETTINGS_CONFIG", null);
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            // The original failure becomes the cause of the rethrown exception, after it has
            // already been logged here.
            throw new Exception(ex);
        }
    }

    /**
     * This is false both when no server name is stored and when the read fails.
     */
    public static boolean isMailConfigured() throws Exception {
        return getMailSettings().has("SERVER_NAME");
    }

    /**
     * Maps each CONNECTION_SECURITY_ID, turned into a string key (id 2 becomes "2"), to its NAME;
     * on failure it returns the entries collected so far.
     */
    public static JSONObject getConnectionSecurity() {
        JSONObject connectionSecurity = new JSONObject();
        try {

            DataObject dO = CommonUtil.getPersistence().get("ADSConnectionSecurity", (Criteria) null);

            if (!dO.isEmpty()) {

                Iterator iterator = dO.getRows("ADSConnectionSecurity");
                while (iterator.hasNext()) {

                    Row row = (Row) iterator.next();

                    connectionSecurity.put(row.get("CONNECTION_SECURITY_ID").toString(), row.get("NAME"));
                }
            }

        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }

        return connectionSecurity;
    }
}
