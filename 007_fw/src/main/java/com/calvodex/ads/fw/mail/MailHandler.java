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

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MailHandler {

    private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLogger");

    public static JSONObject getMailSettings() {
        JSONObject mailSettings = new JSONObject();
        try {
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSMailSettings");
            tableList.add("ADSConnectionSecurity");

            List<String> optTableList = new ArrayList<String>();
            optTableList.add("ADSConnectionSecurity");

            DataObject dO = CommonUtil.getPersistence().get(tableList, optTableList, (Criteria) null);
            if (!dO.isEmpty()) {
                if (dO.containsTable("ADSMailSettings")) {
                    Row row = dO.getFirstRow("ADSMailSettings");
                    List<String> columns = row.getColumns();
                    for (String col : columns) {
                        if (row.get(col) != null) {
                            mailSettings.put(col, row.get(col));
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

    public static void setMailSettings(JSONObject mailsetting, boolean... flags) throws Exception {
        try {
            Row row;
            DataObject dO = CommonUtil.getPersistence(flags).get("ADSMailSettings", (Criteria) null);
            if (!dO.isEmpty()) {
                row = dO.getFirstRow("ADSMailSettings");
            } else {
                row = new Row("ADSMailSettings");
            }

            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (mailsetting.has(col)) {
                    if (mailsetting.getString(col).equalsIgnoreCase("") || mailsetting.getString(col).equals("null")) {
                        row.set(col, null);
                    } else {
                        row.set(col, MetaDataUtil.convert(mailsetting.getString(col), row.getColumnType(col)));
                    }
                }
            }
            if (!dO.isEmpty()) {
                dO.updateRow(row);
                CommonUtil.getPersistence(flags).update(dO);
            } else {
                dO.addRow(row);
                CommonUtil.getPersistence(flags).add(dO);
            }
            ModuleChangeListener listener = ADSObjectBuilder.getInstance().getModuleChangeListenerImpl();
            listener.postUpdate("MAIL_SETTINGS_CONFIG", null);
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            throw new Exception(ex);
        }
    }

    public static boolean isMailConfigured() throws Exception {
        return getMailSettings().has("SERVER_NAME");
    }

    public static JSONObject getConnectionSecurity() {
        JSONObject connectionSecurity = new JSONObject();
        try {
            DataObject dO = CommonUtil.getPersistence().get("ADSConnectionSecurity", (Criteria) null);
            if (!dO.isEmpty()) {
                Row row;
                Iterator iterator = dO.getRows("ADSConnectionSecurity");
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    connectionSecurity.put(row.get("CONNECTION_SECURITY_ID").toString(), row.get("NAME"));
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return connectionSecurity;
    }

    public static JSONObject parseRequest(HttpServletRequest request) {
        JSONObject mailSetting = new JSONObject();
        try {
            String serverName = request.getParameter("SERVER_NAME");
            mailSetting.put("SERVER_NAME", serverName);
            mailSetting.put("PORT", request.getParameter("PORT"));
            JSONObject currentMailSettings = MailHandler.getMailSettings();
            String userName = request.getParameter("USER_NAME");
            String password = request.getParameter("PASSWORD");
            if (password == null && userName != null && serverName != null) {
                if (userName.equals(currentMailSettings.getString("USER_NAME"))
                        && serverName.equalsIgnoreCase(currentMailSettings.optString("SERVER_NAME", null))) {
                    password = currentMailSettings.getString("PASSWORD");
                }
            }
            mailSetting.put("USER_NAME", userName);
            mailSetting.put("PASSWORD", password);
            mailSetting.put("CONNECTION_SECURITY_ID", request.getParameter("CONNECTION_SECURITY_ID"));
            if(request.getParameter("CONNECTION_SECURITY") != null)
            {
            mailSetting.put("CONNECTION_SECURITY", request.getParameter("CONNECTION_SECURITY"));
            }
            mailSetting.put("FROM_MAIL_ID", request.getParameter("FROM_MAIL_ID"));
            mailSetting.put("ADMIN_MAIL_ID", request.getParameter("ADMIN_MAIL_ID"));
            mailSetting.put("ENABLE_HTML_FORMAT", request.getParameter("ENABLE_HTML_FORMAT"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mailSetting;
    }

    public static JSONObject getSettings() {
        JSONObject settings = getMailSettings();
        settings.remove("PASSWORD");

        return settings;
    }
}
