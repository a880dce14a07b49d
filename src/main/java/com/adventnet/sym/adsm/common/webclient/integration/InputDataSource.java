package com.adventnet.sym.adsm.common.webclient.integration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.reports.filter.ReportFilterConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.workflow.ScheduledRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Common part of the data sources (databases, CSV files and HR applications) that feed the
 * automations. A data source keeps the records it last read in a local table, so that the
 * records newly added, modified or deleted at the source can be told apart on the next read.
 */
public abstract class InputDataSource {

    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    public static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd";

    public static String BAMBOO_PRIMARY_COLUMN = "id";
    public static String WORKDAY_PRIMARY_COLUMN = "wid";
    public static String ZPEOPLE_PRIMARY_COLUMN = "employee_id";
    public static String ULTIPRO_PRIMARY_COLUMN = "employeeId";

    /**
     * Compared after lowercasing, so entries must be lowercase. "0;2" is listed so that a value
     * already converted stays "0;2", which makes the conversion repeatable.
     */
    private static final List<String> ACTIVE_STATES = Arrays.asList("true", "yes", "1", "active", "activated", "enable", "enabled", "512", "0;2", "a");

    public abstract GenericData readData(String syncType);

    public GenericData readData(String syncType, Boolean isGenericResponseNeeded) {
        return readData(syncType);
    }

    public abstract boolean canProceedToRead(String syncType);

    public abstract boolean postExecutionUpdate(String syncType);

    public abstract String getLocalTableName();

    public abstract boolean addCurrentRecordsToDB();

    /**
     * Stores the records the source holds now, before an automation on it first runs, so that
     * its later runs act only on records added or changed since.
     */
    public boolean addCurrentRecordsToDB(Long automationId, Long schedulerId, com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle rb, Long templateId, String domainName) {
        // All arguments are ignored; the no-argument form does the work.
        return addCurrentRecordsToDB();
    }

    /**
     * Stores the current records of a source that has no check against the directory objects:
     * all of them are taken.
     */
    public boolean addCurrentRecordsToDB(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo) {
        // All arguments are ignored.
        return addCurrentRecordsToDB();
    }

    /**
     * The value of the column mapped to userAccountControl becomes "0;2" for an active looking
     * value and "2;0" for anything else; other columns keep their value.
     */
    public static String getUpdatedValue(String dbColumnName, String val, Hashtable attrMapping) {
        // Column names match ignoring case. The mapped value is cast to String.
        if (attrMapping != null && attrMapping.containsKey("userAccountControl") && ((String) attrMapping.get("userAccountControl")).equalsIgnoreCase(dbColumnName)) {
            // Null and every value not in the list, such as "no" or "2;0", give "2;0".
            if (val != null && ACTIVE_STATES.contains(val.toLowerCase())) {
                return "0;2";
            }
            return "2;0";
        }
        return val;
    }

    /**
     * Column type of the local table for a java.sql.Types code; unknown codes are kept as text.
     */
    public String getMickeyColumnType(int sqlType) {
        switch (sqlType) {
            case -5:
                return "BIGINT";
            case 4:
                return "INTEGER";
            case 16:
                return "BOOLEAN";
            case 91:
                return "DATE";
            case 92:
                return "TIME";
            case 93:
                return "TIMESTAMP";
            case 2004:
                return "BLOB";
            case 6:
                return "FLOAT";
            case 8:
                return "DOUBLE";
            case -6:
                return "TINYINT";
            case -15:
            case -9:
                return "NCHAR";
            default:
                return "CHAR";
        }
    }

    /**
     * Query comparator for a match criteria id of the advanced criteria.
     */
    public int getMickeyMatchCriteria(int matchCriteria) {
        return ColumnFilterHandler.getComparator(matchCriteria);
    }

    /**
     * Checks one value against one condition of the advanced criteria. Text comparisons ignore
     * case; the numeric comparisons are false when either side is not a number.
     */
    public static boolean processSingleCondition(int matchCriteria, String givenValue, String conditionValue) {
        // Null is treated as "", so IS with an empty condition matches a missing value.
        String value = givenValue == null ? "" : givenValue;
        String condition = conditionValue == null ? "" : conditionValue;
        try {
            switch (matchCriteria) {
                case ReportFilterConstants.MATCHING_CRITERIA_IS:
                    return value.equalsIgnoreCase(condition);
                case ReportFilterConstants.MATCHING_CRITERIA_IS_NOT:
                    return !value.equalsIgnoreCase(condition);
                case ReportFilterConstants.MATCHING_CRITERIA_CONTAINS:
                case ReportFilterConstants.MATCHING_CRITERIA_LIKE:
                    // A blank value never contains anything, not even an empty condition. By
                    // contrast, NOT_CONTAINS with an empty condition is always false, because
                    // every string contains "".
                    return !value.trim().isEmpty() && value.toLowerCase().contains(condition.toLowerCase());
                case ReportFilterConstants.MATCHING_CRITERIA_NOT_CONTAINS:
                case ReportFilterConstants.MATCHING_CRITERIA_NOT_LIKE:
                    return !value.toLowerCase().contains(condition.toLowerCase());
                case ReportFilterConstants.MATCHING_CRITERIA_IS_EMPTY:
                    return value.trim().isEmpty();
                case ReportFilterConstants.MATCHING_CRITERIA_IS_NOT_EMPTY:
                    return !value.trim().isEmpty();
                case ReportFilterConstants.MATCHING_CRITERIA_STARTS_WITH:
                    return value.toLowerCase().startsWith(condition.toLowerCase());
                case ReportFilterConstants.MATCHING_CRITERIA_ENDS_WITH:
                    return value.toLowerCase().endsWith(condition.toLowerCase());
                case ReportFilterConstants.MATCHING_CRITERIA_DOESNOT_STARTS_WITH:
                    return !value.toLowerCase().startsWith(condition.toLowerCase());
                case ReportFilterConstants.MATCHING_CRITERIA_DOESNOT_ENDS_WITH:
                    return !value.toLowerCase().endsWith(condition.toLowerCase());
                case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN:
                    // Both sides are trimmed. A non-numeric side makes this and its opposite
                    // criterion false at the same time. For example, "abc" is neither < 5 nor >=
                    // 5.
                    return Double.parseDouble(value.trim()) < Double.parseDouble(condition.trim());
                case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN_EQUAL:
                    return Double.parseDouble(value.trim()) <= Double.parseDouble(condition.trim());
                case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN:
                    return Double.parseDouble(value.trim()) > Double.parseDouble(condition.trim());
                case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN_EQUAL:
                    return Double.parseDouble(value.trim()) >= Double.parseDouble(condition.trim());
                case ReportFilterConstants.MATCHING_CRITERIA_IN:
                    // Example: the condition "a, B;c" gives [a, b, c], so " b " matches. An empty
                    // condition gives [""], so it matches a blank value.
                    return splitValues(condition).contains(value.trim().toLowerCase());
                case ReportFilterConstants.MATCHING_CRITERIA_NOT_IN:
                    return !splitValues(condition).contains(value.trim().toLowerCase());
                default:
                    sIMFLogger.log(Level.WARNING, "Match criteria " + matchCriteria + " is not supported for text values");
                    return false;
            }
        } catch (NumberFormatException e) {
            sIMFLogger.log(Level.INFO, "Value \"" + value + "\" or \"" + condition + "\" is not a number for match criteria " + matchCriteria);
            return false;
        }
    }

    private static List<String> splitValues(String condition) {
        ArrayList<String> values = new ArrayList<String>();
        for (String part : condition.split(",|;")) {
            values.add(part.trim().toLowerCase());
        }
        return values;
    }

    public static boolean processSingleConditionForDateTime(int matchCriteria, String givenValue, String conditionValue) {
        return processSingleConditionForDateTime(matchCriteria, givenValue, conditionValue, DEFAULT_DATE_FORMAT);
    }

    /**
     * Checks a date value of the source (in timeFormat, or milliseconds) against a date condition.
     * The ranges follow the report filters: today, yesterday, this week, this month, the last N days
     * and before N days are counted from now; the other criteria take the condition value as a day
     * in the default date format.
     */
    public static boolean processSingleConditionForDateTime(int matchCriteria, String givenValue, String conditionValue, String timeFormat) {
        try {
            // Emptiness is checked as text, before any date parsing.
            if (matchCriteria == ReportFilterConstants.MATCHING_CRITERIA_IS_EMPTY || matchCriteria == ReportFilterConstants.MATCHING_CRITERIA_IS_NOT_EMPTY) {
                return processSingleCondition(matchCriteria, givenValue, conditionValue);
            }
            if (givenValue == null || givenValue.trim().isEmpty()) {
                return false;
            }
            long given = parseTime(givenValue.trim(), timeFormat);

            Calendar now = Calendar.getInstance();
            // Milliseconds are dropped, so bounds counted from now fall on whole seconds.
            now.set(Calendar.MILLISECOND, 0);
            long start;
            long end = now.getTimeInMillis();
            switch (matchCriteria) {
                case ReportFilterConstants.MATCHING_CRITERIA_THIS_WEEK: {
                    Calendar cal = startOfDay(now);
                    // The offset is always between -6 and 0, so the calendar moves back to the
                    // first day of the week and never forward. Example: first day 1, today 4: (1 -
                    // 4 - 7) % 7 = -3. The -7 keeps the remainder non-positive; without it, first
                    // day 2 and today 1 would give +1.
                    cal.add(Calendar.DAY_OF_WEEK, (cal.getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK) - 7) % 7);
                    start = cal.getTimeInMillis();
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    // The end is inclusive: one second before the next week starts.
                    end = cal.getTimeInMillis() - 1000L;
                    return given >= start && given <= end;
                }
                case ReportFilterConstants.MATCHING_CRITERIA_THIS_MONTH: {
                    Calendar cal = startOfDay(now);
                    cal.set(Calendar.DAY_OF_MONTH, 1);
                    start = cal.getTimeInMillis();
                    cal.add(Calendar.MONTH, 1);
                    // The last second of the month, whatever its length.
                    end = cal.getTimeInMillis() - 1000L;
                    return given >= start && given <= end;
                }
                case ReportFilterConstants.MATCHING_CRITERIA_lAST_7_DAYS:
                case ReportFilterConstants.MATCHING_CRITERIA_lAST_30_DAYS:
                case ReportFilterConstants.MATCHING_CRITERIA_lAST_N_DAYS: {
                    // Counted from the current time, not midnight, and ending now, so future dates
                    // are excluded. For example, at 10:00 on the 15th, the last 7 days start at
                    // 10:00 on the 8th. A non-numeric N throws and gives false.
                    int days = matchCriteria == ReportFilterConstants.MATCHING_CRITERIA_lAST_7_DAYS ? 7
                            : matchCriteria == ReportFilterConstants.MATCHING_CRITERIA_lAST_30_DAYS ? 30 : Integer.parseInt(conditionValue.trim());
                    Calendar cal = (Calendar) now.clone();
                    cal.add(Calendar.DATE, -days);
                    return given >= cal.getTimeInMillis() && given <= end;
                }
                case ReportFilterConstants.MATCHING_CRITERIA_BEFORE_N_DAYS: {
                    Calendar cal = (Calendar) now.clone();
                    cal.add(Calendar.DATE, -Integer.parseInt(conditionValue.trim()));
                    // Strictly before the same time of day N days ago.
                    return given < cal.getTimeInMillis();
                }
                case ReportFilterConstants.MATCHING_CRITERIA_TODAY: {
                    Calendar cal = startOfDay(now);
                    start = cal.getTimeInMillis();
                    // 86400000 ms = 24 hours; the day is half open, from midnight up to the next
                    // midnight.
                    return given >= start && given < start + 86400000L;
                }
                case ReportFilterConstants.MATCHING_CRITERIA_YESTERDAY: {
                    Calendar cal = startOfDay(now);
                    cal.add(Calendar.DATE, -1);
                    start = cal.getTimeInMillis();
                    return given >= start && given < start + 86400000L;
                }
                default:
                    break;
            }
            // the condition is a day
            Date conditionDay = new SimpleDateFormat(DEFAULT_DATE_FORMAT).parse(conditionValue.trim());
            Calendar cal = Calendar.getInstance();
            cal.setTime(conditionDay);
            start = startOfDay(cal).getTimeInMillis();
            end = start + 86400000L;
            switch (matchCriteria) {
                case ReportFilterConstants.MATCHING_CRITERIA_IS:
                    return given >= start && given < end;
                case ReportFilterConstants.MATCHING_CRITERIA_IS_NOT:
                    // IS_NOT is true outside the whole day, not just for a different instant.
                    return given < start || given >= end;
                case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN:
                    // The criteria compare against whole days: LESS_THAN means before the day,
                    // LESS_THAN_EQUAL up to its end, GREATER_THAN from the next day,
                    // GREATER_THAN_EQUAL from its start.
                    return given < start;
                case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN_EQUAL:
                    return given < end;
                case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN:
                    return given >= end;
                case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN_EQUAL:
                    return given >= start;
                default:
                    sIMFLogger.log(Level.WARNING, "Match criteria " + matchCriteria + " is not supported for date values");
                    return false;
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while processing single condition. Error message: " + e.getMessage());
            return false;
        }
    }

    private static long parseTime(String value, String timeFormat) throws Exception {
        // Ten or more digits (with an optional minus sign) are taken as milliseconds. A shorter
        // number goes through the date format.
        if (value.matches("-?\\d{10,}")) {
            return Long.parseLong(value);
        }
        String format = (timeFormat == null || timeFormat.isEmpty()) ? DEFAULT_DATE_FORMAT : timeFormat;
        // SimpleDateFormat is not thread-safe, so each call gets its own instance. It parses
        // leniently by default.
        return new SimpleDateFormat(format).parse(value).getTime();
    }

    private static Calendar startOfDay(Calendar calendar) {
        // Works on a clone so the caller's calendar is left unchanged.
        Calendar cal = (Calendar) calendar.clone();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * A record is modified when its stored row (found by the primary key values) is missing or
     * differs in one of the compared columns. Missing values count as "".
     */
    public static boolean isRecordModified(Hashtable record, DataObject tableObject, String generatedTableName, ArrayList pkList, Collection<String> colList) {
        return isRecordModified(record, tableObject, generatedTableName, pkList, colList, null);
    }

    /**
     * As above, for records keyed by parameter path; columnPathVsName gives the table column of
     * each path.
     */
    public static boolean isRecordModified(Hashtable record, DataObject tableObject, String generatedTableName, ArrayList pkList, Collection<String> colList, Hashtable<String, String> columnPathVsName) {
        try {
            // Nothing stored yet means every record counts as new.
            if (tableObject == null || tableObject.isEmpty()) {
                return true;
            }
            Criteria criteria = null;
            for (Object pk : pkList) {
                String key = (String) pk;
                Object value = record.get(key);
                // All primary key columns must match. A missing key value is looked up as "".
                Criteria crit = new Criteria(Column.getColumn(generatedTableName, getColumnName(key, columnPathVsName)), value == null ? "" : value.toString(), QueryConstants.EQUAL);
                criteria = criteria == null ? crit : criteria.and(crit);
            }
            // An empty key list finds no row, so the record counts as modified.
            Row row = criteria == null ? null : tableObject.getRow(generatedTableName, criteria);
            if (row == null) {
                return true;
            }
            if (colList != null) {
                for (String col : colList) {
                    Object newValue = record.get(col);
                    Object oldValue = row.get(getColumnName(col, columnPathVsName));
                    // Values are trimmed, and null equals "". With a null colList, only the
                    // presence of the row is checked.
                    String newString = newValue == null ? "" : newValue.toString().trim();
                    String oldString = oldValue == null ? "" : oldValue.toString().trim();
                    if (!newString.equals(oldString)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking whether the record is modified. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // A failed check counts as modified, so the record is processed again.
        return true;
    }

    private static String getColumnName(String key, Hashtable<String, String> columnPathVsName) {
        if (columnPathVsName != null && columnPathVsName.containsKey(key)) {
            return columnPathVsName.get(key);
        }
        return key;
    }

    /**
     * True when a directory object of the domain that is not deleted has the value in the column.
     */
    public boolean isUserExistsInDB(String columnName, String value, String tableName, String domainName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            return dataObject != null && !dataObject.isEmpty();
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking whether the object exists. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // the record is not added when the check fails
        return true;
    }

    /**
     * With the full sync option of the automation (any sync option but incremental), all stored
     * rows are deleted so that every record read counts as new. Returns whether rows were deleted.
     */
    public boolean handleDataSync(Long scheduleId, String tableName) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMAutomation", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation", criteria);
            if (dataObject == null || dataObject.isEmpty()) {
                return false;
            }
            Long syncOption = (Long) dataObject.getFirstRow("ADSMAutomation").get("SYNC_OPTION");
            // 0 is the incremental option, which keeps the rows. The table must exist before the
            // delete, and a null criteria deletes every row.
            if (syncOption != null && syncOption.longValue() != 0L && MetaDataUtil.getTableDefinitionByName(tableName) != null) {
                DataAccess.delete(tableName, (Criteria) null);
                return true;
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while handling the data sync for the table " + tableName + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public Long getDataSourceIdForScheduleId(Long scheduleId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("TPIntegrationScheduleMapping", criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                return (Long) dataObject.getFirstRow("TPIntegrationScheduleMapping").get("DATASOURCE_ID");
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while getting the data source of the schedule " + scheduleId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // Null both when no mapping exists and when the lookup fails.
        return null;
    }

    /**
     * Reading goes on only when the attributes of the configuration are mapped; otherwise the
     * automation records the missing mapping.
     */
    public boolean checkMandatoryAttribMapping(String syncType, int configId, String tableName, ScheduledRequest robo) {
        return checkMapping(configId, tableName, robo);
    }

    public boolean checkMandatoryAttribMappingForCustomHCM(String syncType, int configId, String tableName, ScheduledRequest robo) {
        return checkMapping(configId, tableName, robo);
    }

    private boolean checkMapping(int configId, String tableName, ScheduledRequest robo) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                return true;
            }
            sIMFLogger.log(Level.INFO, "No attribute is mapped for the configuration " + configId + " in " + tableName);
            if (robo != null) {
                robo.addErrorCode(AutomationConstants.CONFIG_MAPPING_MISSING);
                HashMap errDetailsMap = new HashMap();
                errDetailsMap.put("attribute", tableName);
                robo.setErrorCodeValues(AutomationConstants.CONFIG_MAPPING_MISSING, errDetailsMap);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking the attribute mapping. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // A failed lookup also gives false, but records no error code.
        return false;
    }

    /**
     * Reads the attribute mapping of the configuration: LDAP name to source column and back.
     * Source columns named by their display name are turned into table columns through
     * localColumnMapping. accountStatus is kept as userAccountControl.
     */
    public void initAttrMapping(String localColumn, String sourceColumn, Hashtable mappingDataLDAPvsDB, Hashtable mappingDataDBvsLDAP, int configId, String tableName, HashMap localColumnMapping) {
        try {
            for (Row r : getMappingRows(configId, tableName)) {
                String ldapValue = getMappedLdapName((String) r.get(localColumn));
                String dbColumn = (String) r.get(sourceColumn);
                // The display name is translated before the null check, so a translation to null
                // skips the row.
                if (localColumnMapping != null && localColumnMapping.containsKey(dbColumn)) {
                    dbColumn = (String) localColumnMapping.get(dbColumn);
                }
                if (ldapValue == null || dbColumn == null) {
                    continue;
                }
                // When two rows share an LDAP name or a column, the later row wins in that map, so
                // the two maps need not mirror each other.
                mappingDataLDAPvsDB.put(ldapValue, dbColumn);
                mappingDataDBvsLDAP.put(dbColumn, ldapValue);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while reading the attribute mapping of " + configId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * As initAttrMapping, and also the parameter path of each LDAP name; naming format rows give
     * the format as path.
     */
    public void initAttrMappingForCustomHCM(String localColumn, String sourceColumn, Hashtable mappingDataLDAPvsDB, Hashtable mappingDataDBvsLDAP, int configId, String tableName, Hashtable mappingLdapvsDBPath) {
        try {
            for (Row r : getMappingRows(configId, tableName)) {
                String ldapValue = getMappedLdapName((String) r.get(localColumn));
                String dbColumn = (String) r.get(sourceColumn);
                if (ldapValue == null || dbColumn == null) {
                    continue;
                }
                String isMatchingAttrib = (String) r.get("IS_MATCHING_ATTRIB");
                boolean isNamingFormat = isMatchingAttrib != null && isMatchingAttrib.equals("NamingFormat");
                mappingDataLDAPvsDB.put(ldapValue, dbColumn);
                mappingDataDBvsLDAP.put(dbColumn, ldapValue);
                // PARAM_ID is cast to Long.
                String path = ADMPExternalHCMUtil.getParamPathForMapping((Long) r.get("PARAM_ID"), isNamingFormat);
                if (path != null) {
                    mappingLdapvsDBPath.put(ldapValue, path);
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while reading the attribute mapping of " + configId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static String getMappedLdapName(String ldapName) {
        return "accountStatus".equals(ldapName) ? "userAccountControl" : ldapName;
    }

    private static ArrayList<Row> getMappingRows(int configId, String tableName) throws Exception {
        ArrayList<Row> rows = new ArrayList<Row>();
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(new Criteria(Column.getColumn(tableName, "CONFIG_ID"), configId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator it = dataObject.getRows(tableName, (Criteria) null);
            while (it.hasNext()) {
                rows.add((Row) it.next());
            }
        }
        return rows;
    }

    /**
     * The column shown for the records in the history: the first unique LDAP attribute mapped to
     * another column than the matching one, else any other mapped attribute, else the unique
     * attribute mapped to the matching column.
     */
    public String getExternalDSColumn(String mainMatchingColumn, Hashtable mappingData, Hashtable mappingLdapvsDBPath) {
        String columnName = "";
        String newColumnName = "";
        // The list order is the priority order.
        List<String> uniqueLdaps = Arrays.asList("mail", "sAMAccountName", "userPrincipalName", "givenName", "employeeID", "name");
        for (String ldap : uniqueLdaps) {
            if (mappingData.containsKey(ldap)) {
                // String.valueOf compares any mapped value as text; a null value becomes "null".
                if (!String.valueOf(mappingData.get(ldap)).equals(mainMatchingColumn)) {
                    // The path can be null, which falls through to the second pass.
                    columnName = (String) mappingLdapvsDBPath.get(ldap);
                    break;
                } else if (newColumnName.isEmpty()) {
                    newColumnName = (String) mappingLdapvsDBPath.get(ldap);
                }
            }
        }
        if (columnName == null || columnName.isEmpty()) {
            columnName = "";
            // Hashtable key order is unspecified, so which other attribute is chosen is not fixed.
            for (Object key : mappingData.keySet()) {
                if (!uniqueLdaps.contains(key) && !String.valueOf(mappingData.get(key)).equals(mainMatchingColumn)) {
                    columnName = (String) mappingLdapvsDBPath.get(key);
                    break;
                }
            }
        }
        return (columnName == null || columnName.isEmpty()) ? newColumnName : columnName;
    }

    /**
     * Creates the local table when it does not exist: text columns, the primary column limited to
     * 255 characters and used as the primary key.
     */
    public void createTable(String tableName, ArrayList columns, String primaryColumn) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tableDef != null) {
                return;
            }
            tableDef = new TableDefinition();
            tableDef.setTableName(tableName);
            for (Object object : columns) {
                String columnName = (String) object;
                ColumnDefinition coldef = new ColumnDefinition();
                coldef.setColumnName(columnName);
                coldef.setDescription(columnName);
                // Code 1 hits the default, so every column of the local table is CHAR.
                coldef.setDataType(getMickeyColumnType(1));
                if (columnName.equals(primaryColumn)) {
                    // Only the primary column is limited to 255 and non-nullable.
                    coldef.setMaxLength(255);
                    coldef.setNullable(false);
                } else {
                    coldef.setMaxLength(-1);
                    coldef.setNullable(true);
                }
                tableDef.addColumnDefinition(coldef);
            }
            PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
            pkDef.setName(tableName + "_PK");
            pkDef.addColumnName(primaryColumn);
            pkDef.setTableName(tableName);
            tableDef.setPrimaryKey(pkDef);
            DynamicTableUtil.createDynamicTable(tableDef);
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while creating the local table " + tableName + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Adds the columns that the local table does not have yet, as text columns.
     */
    public void updateLocalDBColumns(Long scheduleId, String tableName, ArrayList columns, ArrayList primaryKeys) {
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tableDef == null) {
                // A missing table is created with the first key as primary column, or null when no
                // key is given.
                createTable(tableName, columns, primaryKeys.isEmpty() ? null : (String) primaryKeys.get(0));
                return;
            }
            for (Object object : columns) {
                String columnName = (String) object;
                if (tableDef.getColumnDefinitionByName(columnName) != null) {
                    continue;
                }
                // One alter per column. A failure ends the loop, leaving the remaining columns
                // unadded.
                AlterTableQuery alterQuery = new AlterTableQueryImpl(tableName);
                ColumnDefinition coldef = new ColumnDefinition();
                coldef.setColumnName(columnName);
                coldef.setDescription(" ");
                coldef.setDataType(getMickeyColumnType(1));
                // A key column added here gets the key length but does not join the primary key.
                coldef.setMaxLength(primaryKeys.contains(columnName) ? 255 : -1);
                alterQuery.addColumn(coldef);
                CommonUtil.getPersistence().alterTable(alterQuery);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while updating the local DB columns of schedule " + scheduleId + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored rows with the records read now (keyed by parameter path). Records
     * without primary key values get them filled as ADMPExternalHCMUtil.fillPrimaryKeyAttributes
     * does.
     */
    public boolean addCurrentRecords(ArrayList<String> dbColumns, LinkedHashMap<String, HashMap<String, String>> parsedUsersList, Hashtable<String, String> columnPathVsName, ArrayList<String> primaryKeyList) {
        boolean status = true;
        String tableName = getLocalTableName();
        try {
            // The table is emptied first. The empty DataObject read next collects the new rows,
            // which update writes in one call.
            DataAccess.delete(tableName, (Criteria) null);
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (parsedUsersList != null) {
                for (Map.Entry<String, HashMap<String, String>> entry : parsedUsersList.entrySet()) {
                    HashMap<String, String> userProperties = entry.getValue();
                    ADMPExternalHCMUtil.fillPrimaryKeyAttributes(userProperties, primaryKeyList);
                    try {
                        dataObject.addRow(getRow(tableName, dbColumns, userProperties, columnPathVsName));
                    } catch (Exception e) {
                        // A record that cannot be set turns the status false; the other records
                        // are still written.
                        status = false;
                        sIMFLogger.log(Level.SEVERE, "Error in setting details to data object. Error message: " + e.getMessage());
                    }
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            status = false;
            sIMFLogger.log(Level.SEVERE, "Exception occured while adding the current records to " + tableName + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Adds to the table the records read now whose object does not exist in the directory yet.
     */
    public boolean addCurrentRecords(String tableName, Hashtable ldapVsFormatValue, ScheduledRequest robo, String domainName, ArrayList<String> dbColumns, Hashtable mappingLdapvsDBPath, LinkedHashMap<String, HashMap<String, String>> parsedUsersList, Hashtable<String, String> columnPathVsName, ArrayList<String> customNamingformatList) {
        boolean status = true;
        try {
            // Stored rows are kept; only records whose object is not found in the directory are
            // added.
            DataObject dataObject = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (parsedUsersList != null) {
                for (Map.Entry<String, HashMap<String, String>> entry : parsedUsersList.entrySet()) {
                    HashMap<String, String> userProperties = entry.getValue();
                    if (isObjectExisting(userProperties, ldapVsFormatValue, mappingLdapvsDBPath, robo, domainName, customNamingformatList)) {
                        continue;
                    }
                    try {
                        dataObject.addRow(getRow(tableName, dbColumns, userProperties, columnPathVsName));
                    } catch (Exception e) {
                        status = false;
                        sIMFLogger.log(Level.SEVERE, "Error in setting details to data object. Error message: " + e.getMessage());
                    }
                }
            }
            CommonUtil.getPersistence().update(dataObject);
        } catch (Exception e) {
            status = false;
            sIMFLogger.log(Level.SEVERE, "Exception occured while adding the current records to " + tableName + ". Error message: " + e.getMessage());
            e.printStackTrace();
        }
        return status;
    }

    private Row getRow(String tableName, ArrayList<String> dbColumns, HashMap<String, String> userProperties, Hashtable<String, String> columnPathVsName) {
        Row row = new Row(tableName);
        for (String dbColumn : dbColumns) {
            String columnName;
            if (columnPathVsName != null && columnPathVsName.containsKey(dbColumn)) {
                columnName = columnPathVsName.get(dbColumn);
            } else {
                // Names longer than 48 characters are cut to 50, so in effect only names over 50
                // change. For example, a 60-character name keeps its first 50 characters.
                String key = dbColumn.length() > 48 ? dbColumn.substring(0, Math.min(50, dbColumn.length())) : dbColumn;
                columnName = ADMPExternalHCMUtil.getDBSpecificColumnName(key.toUpperCase());
            }
            // A missing property sets null.
            row.set(columnName, userProperties.get(dbColumn));
        }
        return row;
    }

    /**
     * The object exists when the first mapped unique attribute with a value, or else the first
     * unique attribute with a naming format, names an object of the domain. Groups are looked up
     * for the group sub category (12). On failure the object counts as existing.
     */
    private boolean isObjectExisting(HashMap<String, String> userProperties, Hashtable ldapVsFormatValue, Hashtable mappingLdapvsDBPath, ScheduledRequest robo, String domainName, ArrayList<String> customNamingformatList) {
        return isObjectExisting(userProperties, ldapVsFormatValue, mappingLdapvsDBPath, robo, domainName, customNamingformatList, true);
    }

    /**
     * As the check of addCurrentRecords, for records keyed by table column: mappingData gives the
     * column of each LDAP name, and the naming formats are filled from the LDAP values of the
     * record.
     */
    public boolean userExistsCheck(HashMap<String, String> userProperties, Hashtable ldapVsFormatValue, Hashtable mappingData, ScheduledRequest robo, String domainName) {
        return isObjectExisting(userProperties, ldapVsFormatValue, mappingData, robo, domainName, null, false);
    }

    private boolean isObjectExisting(HashMap<String, String> userProperties, Hashtable ldapVsFormatValue, Hashtable mappingLdapvsDBPath, ScheduledRequest robo, String domainName, ArrayList<String> customNamingformatList, boolean byPath) {
        try {
            ArrayList<String> ldapList = AutomationConstants.USERS_UNIQUE_LDAP;
            ArrayList<String> columnList = AutomationConstants.USERS_UNIQUE_DB_COLUMN;
            String tableName = "ADSMUserGeneralDetails";
            if (robo != null && robo.getSubCategory() != null && robo.getSubCategory().intValue() == 12) {
                ldapList = AutomationConstants.GROUP_UNIQUE_LDAP;
                columnList = AutomationConstants.GROUP_UNIQUE_DB_COLUMN;
                tableName = "ADSMGroupGeneralDetails";
            }
            ArrayList<String> namingFormats = customNamingformatList == null ? new ArrayList<String>() : customNamingformatList;
            // Only the first mapped unique attribute with a value decides; later ones are not
            // checked.
            for (int i = 0; i < ldapList.size(); i++) {
                Object path = mappingLdapvsDBPath == null ? null : mappingLdapvsDBPath.get(ldapList.get(i));
                if (path != null) {
                    // With paths, the mapping holds a format that getFormattedName resolves.
                    // Otherwise it holds the column name to read directly.
                    String value = byPath ? ADMPExternalHCMUtil.getFormattedName((String) path, userProperties, new ArrayList<String>(), false, namingFormats) : userProperties.get(path);
                    if (value != null && !value.isEmpty()) {
                        return isUserExistsInDB(columnList.get(i), value, tableName, domainName);
                    }
                }
            }
            HashMap<String, String> formatValues = userProperties;
            if (!byPath && mappingLdapvsDBPath != null) {
                formatValues = new HashMap<String, String>();
                for (Object key : mappingLdapvsDBPath.keySet()) {
                    // Re-keys the record by LDAP name, so naming formats that refer to LDAP names
                    // resolve.
                    String value = userProperties.get(mappingLdapvsDBPath.get(key));
                    if (value != null) {
                        formatValues.put((String) key, value);
                    }
                }
            }
            for (int i = 0; i < ldapList.size(); i++) {
                if (ldapVsFormatValue != null && ldapVsFormatValue.containsKey(ldapList.get(i))) {
                    String format = (String) ldapVsFormatValue.get(ldapList.get(i));
                    String value = ADMPExternalHCMUtil.getFormattedName(format, formatValues, new ArrayList<String>(), false, new ArrayList<String>(Arrays.asList(format)));
                    // The first unique attribute with a naming format decides, even when the
                    // formatted value is empty.
                    return isUserExistsInDB(columnList.get(i), value, tableName, domainName);
                }
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.SEVERE, "Exception occured while checking the object in the directory. Error message: " + e.getMessage());
            e.printStackTrace();
        }
        // With no unique attribute or format, or on failure, the object counts as existing, so
        // addCurrentRecords skips the record.
        return true;
    }
}
