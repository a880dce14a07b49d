package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResultUtil {

    /**
     * Rewrites the value lists inside multipleValuesSids in place, replacing raw license or
     * service plan identifiers with localized display names. The outer map goes from guid to an
     * inner map, and the inner map goes from attribute id to an ArrayList of Strings. Lists for
     * any other attribute id are left as they are.
     */
    public static void getCustomizedO365Values(Hashtable multipleValuesSids, AdventNetResourceBundle rb) {
        for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements();) {
            Object guid = e.nextElement();
            Hashtable colVsValues = (Hashtable) multipleValuesSids.get(guid);
            for (Enumeration e1 = colVsValues.keys(); e1.hasMoreElements();) {
                Integer attributeId = (Integer) e1.nextElement();
                ArrayList values = (ArrayList) colVsValues.get(attributeId);
                ArrayList customizedValues = new ArrayList();
                if (attributeId.intValue() == 17018 || attributeId.intValue() == 17348) {
                    // Remove the duplicate license
                    ArrayList uniqueLicenseValues = new ArrayList();
                    // A LinkedHashSet drops repeated entries but keeps the order in which each
                    // first appears, so [A, B, A] becomes [A, B]. The lists for 17019 and 17349
                    // are not deduplicated.
                    Set s = new LinkedHashSet(values);
                    uniqueLicenseValues.addAll(s);
                    for (int i = 0; i < uniqueLicenseValues.size(); i++) {
                        customizedValues.add(rb.getString(O365MgmtHandler.getDispNameForWAADAccountSKU((String) uniqueLicenseValues.get(i))));
                    }
                    // This only replaces the value of a key already in the map and adds no key, so
                    // the enumeration over colVsValues still covers the same keys.
                    colVsValues.put(attributeId, customizedValues);
                } else if (attributeId.intValue() == 17019 || attributeId.intValue() == 17349) {
                    for (int i = 0; i < values.size(); i++) {
                        customizedValues.add(rb.getString(O365MgmtHandler.getDisplayNameForWAADServicePlan((String) values.get(i))));
                    }
                    colVsValues.put(attributeId, customizedValues);
                }

            }
        }

    }

    /**
     * Only attribute 2031 is rewritten. Null entries are dropped, and distinguished names are
     * turned into canonical form. Any other list is put back unchanged.
     */
    public static void getCustomizedMultipleValues(Hashtable multipleValuesSids) {
        for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements();) {
            Object guid = e.nextElement();
            Hashtable colVsValues = (Hashtable) multipleValuesSids.get(guid);
            for (Enumeration e1 = colVsValues.keys(); e1.hasMoreElements();) {
                Integer attributeId = (Integer) e1.nextElement();
                ArrayList values = (ArrayList) colVsValues.get(attributeId);
                ArrayList customizedValues = new ArrayList();
                if (attributeId.intValue() == 2031) {
                    for (int i = 0; i < values.size(); i++) {
                        String value = (String) values.get(i);
                        if (value != null) {
                            if (StrUtil.isDistinguishedName(value)) {
                                value = StrUtil.getCanonicalFormDN((String) values.get(i));
                            }
                            customizedValues.add(value);
                        }
                    }
                    colVsValues.put(attributeId, customizedValues);
                } else {
                    colVsValues.put(attributeId, values);
                }
            }
        }
    }

    /**
     * Replaces each "{id,...}" placeholder with the script-escaped value stored in result under
     * Integer id, and stores the output under "ONCLICK_TEXT". For example, "a{5,T,C}b" becomes "a"
     * + the escaped value for key 5 + "b". Each placeholder must have a closing brace, and its id
     * must be followed by a comma. Nothing is stored when the text is null or empty.
     */
    public static void fillOnClickText(String onClickText, Hashtable result) {
        if ((onClickText != null) && (!onClickText.equalsIgnoreCase(""))) {
            String s = "";
            int from = 0;
            int index = -1;
            while ((index = onClickText.indexOf("{", from)) != -1) {
                s = s + onClickText.substring(from, index);
                from = onClickText.indexOf("}", index);
                String ids = onClickText.substring(index + 1, from);
                String id = ids.substring(0, ids.indexOf(","));
                String tmp = (String) result.get(new Integer(id));
                s = s + ClientUtil.scriptEscape(tmp);
                // Without this step the next search would start on the '}' itself, and the text
                // after the placeholder would begin with that brace.
                from++; // move past '}' before searching for the next attribute
            }
            // This appends whatever follows the last placeholder, or the whole text when there are
            // no placeholders.
            s = s + onClickText.substring(from);
            result.put("ONCLICK_TEXT", s);
        }
    }

    /**
     * This inserts the generation id as an extra quoted argument just before the last character.
     * For example, "show('x')" with id 42 becomes "show('x','42')". It needs a non-empty
     * onClickText, because otherwise ONCLICK_TEXT is never set and onClkText is null.
     */
    public static void fillOnClickText(String onClickText, Hashtable result, Long generationId) {
        fillOnClickText(onClickText, result);
        String onClkText = (String) result.get("ONCLICK_TEXT");
        onClkText = new StringBuilder(onClkText).insert(onClkText.length() - 1, ",'" + generationId + "'").toString();
        result.put("ONCLICK_TEXT", onClkText);
    }

    /**
     * Parses each "{id,table,column[,field]}" placeholder into attribute properties in the same
     * shape that getModifyRows reads. It returns null for null or empty text, and an empty list
     * when there are no braces.
     */
    public static ArrayList getOnClickTextAttributes(String onClickText) {
        if ((onClickText == null) || (onClickText.equalsIgnoreCase(""))) {
            return null;
        }
        ArrayList list = new ArrayList();
        int from = 0;
        int index = -1;
        while ((index = onClickText.indexOf("{", from)) != -1) {
            from = onClickText.indexOf("}", index);
            String ids = onClickText.substring(index + 1, from);

            StringTokenizer token = new StringTokenizer(ids, ",");
            Properties p = new Properties();
            p.put("ATTRIB_ID", new Integer((String) token.nextToken()));
            p.put("TABLE_NAME", token.nextToken());
            p.put("ATTRIB_COLUMN_NAME", token.nextToken());
            if (token.hasMoreTokens()) {
                p.put("FIELD_NAME", token.nextToken());
            }
            // Setting the type to 0 makes these attributes plain columns, so they are selected
            // directly rather than treated as multi-valued.
            p.put("RELATIONAL_TYPE", new Integer(0));
            list.add(p);
        }
        return list;
    }

    /**
     * Loads one page of modify-report rows for report generation id. Each row is a Hashtable keyed
     * by attribute id, plus TABLE_KEY and "MESSAGE". Any exception is printed. The caller then
     * gets null if the failure came before the rows were read, or otherwise the rows read so far.
     */
    public static ArrayList getModifyRows(Long id, String baseTableName, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, Hashtable multipleValuesSids, Criteria crit, Integer repId, String baseTableKey) {
        Connection connection = null;
        ArrayList resultList = null;
        DataSet dataSet = null;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {
            ArrayList selectColumnList = new ArrayList();
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            ArrayList tableNames = new ArrayList();
            boolean relationalTypePresent = false;
            String TABLE_KEY = "OBJECT_GUID";

            //for replication management reports the table key is UNIQUE_ID
            if ("ADSMReplMgmtResult".equalsIgnoreCase(tableName)) {
                TABLE_KEY = "UNIQUE_ID";
            }
            Boolean isLockoutStatusPresent = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                // Relational (multi-valued) attributes are not selected here. Only their presence
                // is recorded, so that each row can get a placeholder in multipleValuesSids.
                if (relationalType.equals(new Integer(1))) {
                    relationalTypePresent = true;
                } else {

                    // Lockout status has no single column of its own. It is left out here, and the
                    // columns it depends on are added below.
                    if (attributeId.intValue() == 1255) {
                        isLockoutStatusPresent = true;
                        continue;
                    }
                    String table = attributeProperties.getProperty("TABLE_NAME");
                    if (table != null) {
                        Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                        selectColumnList.add(column);
                    }
                    // Each extra table is joined only once, and the base table is never joined to
                    // itself.
                    if (table != null && !tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                        tableNames.add(table);
                    }
                }
            }

            if (isLockoutStatusPresent) {
                UserHandler.fillLockoutStatusDependentColumns(selectColumnList, tableNames, baseTableName);
            }

            Join join = new Join(baseTable, Table.getTable(tableName), new String[]{TABLE_KEY}, new String[]{TABLE_KEY}, 2);

            // For reports 528 and 529 the result table is joined through a custom join. The row
            // key then comes from baseTableKey. TABLE_KEY must be reassigned before guidColumn is
            // built below.
            if (Arrays.asList(new Integer[]{528, 529}).contains(repId)) {
                Column resultTableColumn = Column.getColumn(tableName, TABLE_KEY);
                join = getResutTableCustomJoin(resultTableColumn, baseTableName, baseTableKey);
                TABLE_KEY = baseTableKey;
            }

            query.addJoin(join);

            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                // Extra attribute tables are joined to the base table on UNIQUE_ID, not on
                // TABLE_KEY.
                join = new Join(baseTable, Table.getTable(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
                query.addJoin(join);
            }

            //Select result table columns
            Column guidColumn = Column.getColumn(baseTableName, TABLE_KEY);
            Column msgColumn = Column.getColumn(tableName, "MESSAGE");
            // The key column may already be one of the selected attributes. The check keeps it
            // from being selected twice, and indexOf below finds its position either way.
            if (!selectColumnList.contains(guidColumn)) {
                selectColumnList.add(guidColumn);
            }
            selectColumnList.add(msgColumn);

            query.addSelectColumns(selectColumnList);

            Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), id, 0);
            if (crit != null) {
                generationCriteria = generationCriteria.and(crit);
            }

            query.setCriteria(generationCriteria);
            // A startIndex of -1 means no paging, so every matching row is returned.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            if (sortColumn == null) {
                sortColumn = Column.getColumn(tableName, "REPORT_GENERATION_ID");
            }
            SortColumn sort = new SortColumn(sortColumn, ascending);
            query.addSortColumn(sort);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            resultList = new ArrayList();
            while (dataSet.next()) {
                Hashtable resultTable = new Hashtable();
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProperties = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (relationalType.equals(new Integer(1))) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = (String) attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");

                        //Handling Account Status field specially
                        if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                            if (isLocked) {
                                lockoutStatus = "report.user.account_status.locked";
                            }
                            resultTable.put(attributeId, lockoutStatus);
                        } else if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            if (attributeId.toString().equalsIgnoreCase("1089")) {
                                obj = StrUtil.getNameFromDN(obj.toString());
                            }
                            if (attributeId.toString().equalsIgnoreCase("1215")) {
                                if (obj != null) {
                                    if (obj.equals("2147483648")) {
                                        obj = rb.getString("admp.mgmt.bulk_user_mgmt.remote_mailbox.remoteusermailbox");
                                    } else if (obj.equals("128")) {
                                        obj = rb.getString("admp.mgmt.bulk_user_mgmt.remote_mailbox.mailuser");
                                    }
                                }
                            }
                            resultTable.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                        }
                    }
                }
                // Positions in the data set are one-based, so each index into selectColumnList is
                // shifted by one.
                Object guid = dataSet.getValue(selectColumnList.indexOf(guidColumn) + 1);
                String message = (String) dataSet.getValue(selectColumnList.indexOf(msgColumn) + 1);
                if (guid != null) {
                    resultTable.put(TABLE_KEY, guid.toString());
                }
                if (message != null) {
                    resultTable.put("MESSAGE", message);
                }
                // The empty Hashtable is filled later with the multi-valued attributes of this
                // guid.
                if (relationalTypePresent) {
                    multipleValuesSids.put(guid, new Hashtable());
                }
                resultList.add(resultTable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    /**
     * This is the JSON form of getModifyRows, with three differences. Missing values and messages
     * become "-". Values are stored raw, without UI customization. The key is always stored under
     * "OBJECT_GUID", even when TABLE_KEY is UNIQUE_ID or baseTableKey.
     */
    public static JSONArray getModifyRowsJSON(Long id, int repId, String baseTableName, String baseTableKey, String tableName, ArrayList attributeList, Column sortColumn, boolean ascending, int startIndex, int numOfObjects, JSONObject multipleValuesSids, Criteria crit) {
        Connection connection = null;
        JSONArray resultList = new JSONArray();
        DataSet dataSet = null;
        try {

            String TABLE_KEY = "OBJECT_GUID";
            // Replication reports are detected by report id here, not by result table name.
            if (ReplicationUtil.isReplicationReport(repId)) {
                TABLE_KEY = "UNIQUE_ID";
            }

            ArrayList selectColumnList = new ArrayList();
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            ArrayList tableNames = new ArrayList();
            boolean relationalTypePresent = false;
            System.out.println("baseTableName : " + baseTableName + ", tableName : " + tableName);
            Boolean isLockoutStatusPresent = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                if (relationalType.equals(new Integer(1))) {
                    relationalTypePresent = true;
                } else {
                    if (attributeId.intValue() == 1255) {
                        isLockoutStatusPresent = true;
                        continue;
                    }
                    String table = (String) attributeProperties.getProperty("TABLE_NAME");
                    if (table != null) {
                        Column column = Column.getColumn(table, (String) attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                        selectColumnList.add(column);
                    }
                    if (table != null && !tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                        tableNames.add(table);
                    }
                }
            }

            if (isLockoutStatusPresent) {
                UserHandler.fillLockoutStatusDependentColumns(selectColumnList, tableNames, baseTableName);
            }

            Join join = new Join(baseTable, Table.getTable(tableName), new String[]{TABLE_KEY}, new String[]{TABLE_KEY}, 2);

            // Reports 11008 and 11009 play the same role here that 528 and 529 play in
            // getModifyRows.
            if (Arrays.asList(new Integer[]{11008, 11009}).contains(repId)) {
                Column resultTableColumn = Column.getColumn(tableName, TABLE_KEY);
                join = getResutTableCustomJoin(resultTableColumn, baseTableName, baseTableKey);
                TABLE_KEY = baseTableKey;
            }

            query.addJoin(join);

            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                join = new Join(baseTable, Table.getTable(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
                query.addJoin(join);
            }

            //Select result table columns
            Column guidColumn = Column.getColumn(baseTableName, TABLE_KEY);
            Column msgColumn = Column.getColumn(tableName, "MESSAGE");
            if (!selectColumnList.contains(guidColumn)) {
                selectColumnList.add(guidColumn);
            }
            selectColumnList.add(msgColumn);

            query.addSelectColumns(selectColumnList);

            Criteria generationCriteria = new Criteria(new Column(tableName, "REPORT_GENERATION_ID"), id, 0);
            if (crit != null) {
                generationCriteria = generationCriteria.and(crit);
            }

            query.setCriteria(generationCriteria);
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            if (sortColumn == null) {
                sortColumn = Column.getColumn(tableName, "REPORT_GENERATION_ID");
            }
            SortColumn sort = new SortColumn(sortColumn, ascending);
            query.addSortColumn(sort);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                JSONObject resultTable = new JSONObject();
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties attributeProperties = (Properties) attributeList.get(i);
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (relationalType.equals(new Integer(1))) {
                        relationalTypePresent = true;
                    } else {
                        String columnName = (String) attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");

                        //Handling Account Status field specially
                        if (columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                            String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                            if (isLocked) {
                                lockoutStatus = "report.user.account_status.locked";
                            }
                            resultTable.put(attributeId.toString(), lockoutStatus);
                        } else if (dataSet.getValue(columnName) != null) {
                            Object obj = dataSet.getValue(columnName);
                            resultTable.put(attributeId.toString(), obj);
                        } else {
                            resultTable.put(attributeId.toString(), "-");
                        }
                    }
                }
                Object guid = dataSet.getValue(selectColumnList.indexOf(guidColumn) + 1);
                String message = (String) dataSet.getValue(selectColumnList.indexOf(msgColumn) + 1);
                if (guid != null) {
                    resultTable.put("OBJECT_GUID", guid.toString());
                }
                if (message != null) {
                    resultTable.put("MESSAGE", message);
                } else {
                    resultTable.put("MESSAGE", "-");
                }
                if (relationalTypePresent) {
                    // The key is cast to String, so the key column must hold String values when
                    // relational attributes are present.
                    multipleValuesSids.put((String) guid, new JSONObject());
                }
                resultList.put(resultTable);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    public static String TABLE_KEY = "OBJECT_GUID";

    /**
     * Results are keyed by column name, not by attribute id. If one attribute fails, the error is
     * printed and the remaining attributes are still filled.
     */
    public static void fillResultForAPI(DataSet dataSet, Properties result, ArrayList attributeList) {
        for (int i = 0; (attributeList != null) && (i < attributeList.size()); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(1))) {
                    String columnName = (String) attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                    if (dataSet.getValue(columnName) != null) {
                        Object obj = dataSet.getValue(columnName);
                        result.put(columnName, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to viewOf "default" and to export mode.
     */
    public static void fillResult(DataSet dataSet, Hashtable result, ArrayList attributeList) {
        fillResult(dataSet, result, attributeList, "default");
    }

    public static void fillResult(DataSet dataSet, Hashtable result, ArrayList attributeList, String viewOf) {
        fillResult(dataSet, result, attributeList, viewOf, true);
    }

    /**
     * Fills result with one display value per non-relational attribute, keyed by attribute id.
     * Each attribute has its own try block, so a failure leaves only that attribute unset.
     */
    public static void fillResult(DataSet dataSet, Hashtable result, ArrayList attributeList, String viewOf, Boolean isExport) {

        for (int i = 0; (attributeList != null) && (i < attributeList.size()); i++) {
            try {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(CommonUtil.ADMIN_LOGIN_ID);
                Properties attributeProperties = (Properties) attributeList.get(i);
                Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(1))) {
                    String columnName = (String) attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                    // NTFS_PERMISSION columns are skipped entirely and get no entry, not even a
                    // default.
                    if (!columnName.equalsIgnoreCase("NTFS_PERMISSION")) {
                        Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        // Attribute 6058 reads its value from the WMI_NAME column instead of its
                        // configured column.
                        if (attributeId.equals(6058)) {
                            columnName = "WMI_NAME";
                        }
                        // These two attributes hold a Long file time that is converted to a date
                        // string. When no value is stored, they get an empty string instead of the
                        // default value.
                        if (attributeId.intValue() == 74211 || attributeId.intValue() == 74212) {
                            Long timeObj = (Long) dataSet.getValue(columnName);
                            String attrVal = "";
                            if (timeObj != null) {
                                attrVal = DateTimeUtil.getDateFromFileTime(timeObj, CommonUtil.ADMIN_LOGIN_ID);
                            }
                            result.put(attributeId, attrVal);
                        } else {

                            if (attributeId.intValue() == 1255) {
                                boolean isLocked = UserHandler.getLockoutStatus(dataSet);
                                String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
                                if (isLocked) {
                                    lockoutStatus = "report.user.account_status.locked";
                                }
                                result.put(attributeId, lockoutStatus);
                            } else if (dataSet.getValue(columnName) != null) {

                                Object obj = dataSet.getValue(columnName);
                                if (attributeId.toString().equalsIgnoreCase("1089")) {
                                    obj = StrUtil.getNameFromDN(obj.toString());
                                }
                                // Attributes 1150 and 1033 are customized only for on-screen
                                // views. The O365 risk date-time columns are customized only for
                                // export. A value can go through at most one of these two steps.
                                if (!isExport && (attributeId.equals(1150) || attributeId.equals(1033))) {
                                    obj = ExportUtil.fieldCustomization(attributeId, obj.toString(), rb, CommonUtil.ADMIN_LOGIN_ID, false);
                                }
                                if (isExport && (Arrays.asList(O365RiskReportUtil.O365_RISK_DATE_TIME_COLS_ATTRIBUTE_IDS).contains(attributeId))) {
                                    obj = ExportUtil.fieldCustomization(attributeId, obj.toString(), rb, CommonUtil.ADMIN_LOGIN_ID, false);
                                }

                                result.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                            } else if ((dataSet.getValue(columnName) == null) && (columnName.equalsIgnoreCase("BITLOCKER_STATUS"))) {
                                // no stored BitLocker status is shown as disabled
                                result.put(attributeId, "admp.reports.user.customized_column_values.Disabled");
                            } else {
                                // This is reached when the column holds no value and is not
                                // BITLOCKER_STATUS.
                                fillDefaultValue(attributeId, columnName, result, null, viewOf);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
