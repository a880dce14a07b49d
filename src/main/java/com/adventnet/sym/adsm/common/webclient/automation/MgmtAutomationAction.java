package com.adventnet.sym.adsm.common.webclient.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.filter.ReportFilterConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter inputs of the automations over columns that are not directory attributes (script output,
 * webhook response parameters, columns of an input database): the same attribute group, component
 * and match criteria lists that the attribute based filters are built from, with each column as an
 * attribute. Columns without their own id get ATTRIB_ID = position + 1.
 */
public class MgmtAutomationAction {

    private static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

    /** Component of a typed value (FcComponents), and of a date value. */
    private static final long TEXT_COMPONENT_ID = 1L;
    private static final long DATE_COMPONENT_ID = 151L;

    private static final String DATE_FORMAT = "yyyy/MM/dd";

    /**
     * Criteria ids per kind of value; an id without a row in ADMPMgmtRulesMatchCriterias is left
     * out of the offered list.
     */
    private static final int[] TEXT_CRITERIA = {ReportFilterConstants.MATCHING_CRITERIA_IS, ReportFilterConstants.MATCHING_CRITERIA_IS_NOT,
            ReportFilterConstants.MATCHING_CRITERIA_CONTAINS, ReportFilterConstants.MATCHING_CRITERIA_NOT_CONTAINS,
            ReportFilterConstants.MATCHING_CRITERIA_STARTS_WITH, ReportFilterConstants.MATCHING_CRITERIA_ENDS_WITH,
            ReportFilterConstants.MATCHING_CRITERIA_IS_EMPTY, ReportFilterConstants.MATCHING_CRITERIA_IS_NOT_EMPTY};
    private static final int[] NUMBER_CRITERIA = {ReportFilterConstants.MATCHING_CRITERIA_IS, ReportFilterConstants.MATCHING_CRITERIA_IS_NOT,
            ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN, ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN_EQUAL,
            ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN, ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN_EQUAL,
            ReportFilterConstants.MATCHING_CRITERIA_IS_EMPTY, ReportFilterConstants.MATCHING_CRITERIA_IS_NOT_EMPTY};
    /**
     * Date columns are offered relative periods in place of the empty and not-empty criteria that
     * text and number columns get.
     */
    private static final int[] DATE_CRITERIA = {ReportFilterConstants.MATCHING_CRITERIA_IS, ReportFilterConstants.MATCHING_CRITERIA_IS_NOT,
            ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN, ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN_EQUAL,
            ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN, ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN_EQUAL,
            ReportFilterConstants.MATCHING_CRITERIA_TODAY, ReportFilterConstants.MATCHING_CRITERIA_YESTERDAY,
            ReportFilterConstants.MATCHING_CRITERIA_THIS_WEEK, ReportFilterConstants.MATCHING_CRITERIA_THIS_MONTH,
            ReportFilterConstants.MATCHING_CRITERIA_lAST_7_DAYS, ReportFilterConstants.MATCHING_CRITERIA_lAST_30_DAYS};
    private static final int[] BOOLEAN_CRITERIA = {ReportFilterConstants.MATCHING_CRITERIA_IS, ReportFilterConstants.MATCHING_CRITERIA_IS_NOT};

    /**
     * Matched by substring on the lower-cased name, so "datetime", "timestamp" and "DATE" all
     * count as dates; a null type counts as neither.
     */
    private static boolean isDateType(String dataType) {
        String type = dataType == null ? "" : dataType.toLowerCase();
        return type.contains("date") || type.contains("time");
    }

    /**
     * Any name containing "int" counts, such as "bigint" or "tinyint"; the other number names must
     * match exactly.
     */
    private static boolean isNumberType(String dataType) {
        String type = dataType == null ? "" : dataType.toLowerCase();
        return type.contains("int") || type.equals("decimal") || type.equals("numeric") || type.equals("number") || type.equals("float")
                || type.equals("real") || type.equals("double") || type.contains("money");
    }

    private static boolean isBooleanType(String dataType) {
        String type = dataType == null ? "" : dataType.toLowerCase();
        return type.equals("bit") || type.equals("boolean");
    }

    /**
     * Date is tested first, so a type that also passes the number test is treated as a date; null
     * and unknown types fall back to text.
     */
    private static int[] getCriteriaIds(String dataType) {
        if (isDateType(dataType)) {
            return DATE_CRITERIA;
        }
        if (isBooleanType(dataType)) {
            return BOOLEAN_CRITERIA;
        }
        if (isNumberType(dataType)) {
            return NUMBER_CRITERIA;
        }
        return TEXT_CRITERIA;
    }

    /** {value, label} of each match criteria, labels from ADMPMgmtRulesMatchCriterias. */
    private static JSONArray getMatchingCriteriaList(AdventNetResourceBundle rb, String dataType) throws Exception {
        int[] criteriaIds = getCriteriaIds(dataType);
        // The ids are boxed so the IN criteria receives them as an object array of separate
        // values.
        Integer[] ids = new Integer[criteriaIds.length];
        for (int i = 0; i < criteriaIds.length; i++) {
            ids[i] = criteriaIds[i];
        }
        // One query fetches all the rows; the loop then reads them in the constant array's order,
        // so the list follows that order, not the database's.
        DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRulesMatchCriterias",
                new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), ids, QueryConstants.IN));
        JSONArray matchingCriteriaList = new JSONArray();
        for (Integer id : ids) {
            Row row = dataObj.getRow("ADMPMgmtRulesMatchCriterias", new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), id, QueryConstants.EQUAL));
            if (row == null) {
                continue;
            }
            // Resource keys spell "_no_of_" where the stored names have "_N_": a stored name
            // X_N_DAYS is looked up as X_no_of_DAYS.
            String matchCriteriaName = ((String) row.get("MATCH_CRITERIA_NAME")).replaceAll("_N_", "_no_of_");
            JSONObject matchingCriteriaMap = new JSONObject();
            matchingCriteriaMap.put("value", id);
            matchingCriteriaMap.put("label", rb.getString(matchCriteriaName));
            matchingCriteriaList.put(matchingCriteriaMap);
        }
        return matchingCriteriaList;
    }

    /**
     * One query per column; an id absent from FcComponents falls back to TEXT_BOX.
     */
    private static JSONObject getComponent(Object attribId, String attribName, String dataType) throws Exception {
        long componentId = isDateType(dataType) ? DATE_COMPONENT_ID : TEXT_COMPONENT_ID;
        DataObject dataObj = CommonUtil.getPersistence().get("FcComponents", new Criteria(Column.getColumn("FcComponents", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
        JSONObject attribCompMap = new JSONObject();
        attribCompMap.put("ATTRIB_ID", attribId);
        attribCompMap.put("ATTRIB_DISP_NAME", attribName);
        attribCompMap.put("DEFAULT_COMPONENT_ID", componentId);
        attribCompMap.put("IS_DOMAIN_SPECIFIC_FIELD", false);
        attribCompMap.put("DOMAIN_SPECIFIC_DP_CLASS", "");
        attribCompMap.put("COMPONENT_TYPE", dataObj.isEmpty() ? "TEXT_BOX" : dataObj.getFirstRow("FcComponents").get("COMPONENT_TYPE"));
        return attribCompMap;
    }

    private static JSONObject getOption(AdventNetResourceBundle rb, Object attribId, String columnName) {
        JSONObject attribMap = new JSONObject();
        attribMap.put("ATTRIB_ID", attribId);
        attribMap.put("IS_DOMAIN_SPECIFIC_ATTRIB", false);
        attribMap.put("ATTRIB_COLUMN_NAME", columnName);
        attribMap.put("value", attribId);
        attribMap.put("label", rb.getString(columnName));
        return attribMap;
    }

    /**
     * Throws when the entry has no dbColumnName.
     */
    private static String getColumnName(JSONArray columns, int index) {
        return columns.getJSONObject(index).getString("dbColumnName");
    }

    /**
     * Match criteria offered for each column ({dbColumnName}) by the type the type map gives it;
     * all callers pass false for the last argument and none shows another use of it.
     */
    public static JSONArray getattribVsMatchCriteriaList(AdventNetResourceBundle rb, JSONArray columns, JSONObject columnTypeMap, Boolean isDirectoryAttribute) {
        JSONArray attribVsMatchCriteriaList = new JSONArray();
        try {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject attribCritMap = new JSONObject();
                // Ids 1..n by position, as in getAttributeGroupMapList and
                // getAttributeVSComponentList; the three lists agree only when built from the same
                // columns in the same order.
                attribCritMap.put("ATTRIB_ID", i + 1);
                // A column absent from the type map gets a null type and so the text criteria.
                attribCritMap.put("matchingCriteriaList", getMatchingCriteriaList(rb, columnTypeMap.optString(getColumnName(columns, i), null)));
                attribVsMatchCriteriaList.put(attribCritMap);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.INFO, "Exception in getting the match criteria of the columns " + columns, e);
        }
        return attribVsMatchCriteriaList;
    }

    /**
     * The columns ({dbColumnName}) as the options of one attribute group (the script result
     * group); the last argument as in getattribVsMatchCriteriaList.
     */
    public static JSONArray getAttributeGroupMapList(AdventNetResourceBundle rb, JSONArray columns, Boolean isDirectoryAttribute) {
        JSONArray attribMapList = new JSONArray();
        for (int i = 0; i < columns.length(); i++) {
            attribMapList.put(getOption(rb, i + 1, getColumnName(columns, i)));
        }
        JSONObject attribGroupMap = new JSONObject();
        // There is always exactly one group, with id 1.
        attribGroupMap.put("ATTRIB_GROUP_ID", 1);
        attribGroupMap.put("label", rb.getString("admp.orchestration.decision_with_previous_result.script_result"));
        attribGroupMap.put("optionList", attribMapList);
        JSONArray attribGroupMapList = new JSONArray();
        attribGroupMapList.put(attribGroupMap);
        return attribGroupMapList;
    }

    /**
     * The value component of each column ({dbColumnName}): a date picker for date columns, a text
     * box otherwise; the last argument as in getattribVsMatchCriteriaList.
     */
    public static JSONArray getAttributeVSComponentList(JSONArray columns, JSONObject columnTypeMap, Boolean isDirectoryAttribute) {
        JSONArray attribVsComponentList = new JSONArray();
        try {
            for (int i = 0; i < columns.length(); i++) {
                String columnName = getColumnName(columns, i);
                attribVsComponentList.put(getComponent(i + 1, columnName, columnTypeMap.optString(columnName, null)));
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.INFO, "Exception in getting the components of the columns " + columns, e);
        }
        return attribVsComponentList;
    }

    /**
     * One attribute group (id groupId, labelled groupName) with the keys as options, the key at i
     * having the id attribIds[i].
     */
    public static JSONObject getAttributeGroupMapListWithAttribId(AdventNetResourceBundle rb, JSONArray keys, String groupName, int groupId, JSONArray attribIds) {
        JSONArray attribMapList = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            // attribIds must hold the id of each key at the same index.
            attribMapList.put(getOption(rb, attribIds.getString(i), keys.getString(i)));
        }
        JSONObject attribGroupMap = new JSONObject();
        attribGroupMap.put("ATTRIB_GROUP_ID", groupId);
        attribGroupMap.put("label", groupName);
        attribGroupMap.put("optionList", attribMapList);
        return attribGroupMap;
    }

    /** The value component of each key (id attribIds[i]) by its type in keyTypeMap. */
    public static JSONArray getAttributeVSComponentListWithAttribId(JSONArray keys, JSONObject keyTypeMap, JSONArray attribIds) {
        JSONArray attribVsComponentList = new JSONArray();
        try {
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                attribVsComponentList.put(getComponent(attribIds.getString(i), key, keyTypeMap.optString(key, null)));
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.INFO, "Exception in getting the components of the keys " + keys, e);
        }
        return attribVsComponentList;
    }

    /** The match criteria of each key (id attribIds[i]) by its type in keyTypeMap. */
    public static JSONArray getattribVsMatchCriteriaListWithAttribIds(AdventNetResourceBundle rb, JSONArray keys, JSONObject keyTypeMap, JSONArray attribIds) {
        JSONArray attribVsMatchCriteriaList = new JSONArray();
        try {
            for (int i = 0; i < keys.length(); i++) {
                JSONObject attribCritMap = new JSONObject();
                attribCritMap.put("ATTRIB_ID", attribIds.getString(i));
                attribCritMap.put("matchingCriteriaList", getMatchingCriteriaList(rb, keyTypeMap.optString(keys.getString(i), null)));
                attribVsMatchCriteriaList.put(attribCritMap);
            }
        } catch (Exception e) {
            sIMFLogger.log(Level.INFO, "Exception in getting the match criteria of the keys " + keys, e);
        }
        return attribVsMatchCriteriaList;
    }

    /**
     * A filter value brought to the type of its column: a date column gets the date as
     * yyyy/MM/dd (from milliseconds or a date in that or yyyy-MM-dd form), a number column keeps
     * a number. The same string is returned when nothing changes; null when the value does not
     * fit the column's type.
     */
    public static String getNewColumnValue(String columnValue, String dataType) {
        if (columnValue == null) {
            return null;
        }
        String value = columnValue.trim();
        if (isDateType(dataType)) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            format.setLenient(false);
            // Values made only of digits, with an optional minus sign, are read as epoch
            // milliseconds and formatted in the server's default time zone; 86400000 is one day
            // after the epoch. A compact date written only in digits is read this way as well.
            if (value.matches("-?\\d+")) {
                return format.format(new Date(Long.parseLong(value)));
            }
            try {
                format.parse(value);
                // The original string is returned, so surrounding spaces are kept.
                return columnValue;
            } catch (ParseException e) {
                try {
                    // A hyphenated date is rewritten with slashes, keeping the same day.
                    SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd");
                    isoFormat.setLenient(false);
                    return format.format(isoFormat.parse(value));
                } catch (ParseException ex) {
                    sIMFLogger.log(Level.INFO, "Value " + columnValue + " is not a date for a column of type " + dataType);
                    return null;
                }
            }
        }
        if (isNumberType(dataType)) {
            try {
                // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity".
                Double.parseDouble(value);
                return columnValue;
            } catch (NumberFormatException e) {
                sIMFLogger.log(Level.INFO, "Value " + columnValue + " is not a number for a column of type " + dataType);
                return null;
            }
        }
        return columnValue;
    }
}
