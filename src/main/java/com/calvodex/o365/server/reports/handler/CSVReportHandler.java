/*
 * Turns an uploaded CSV file into stored filter input for a report, and serves that input back.
 * readCSVInputData maps the CSV headers onto the report's searchable columns and checks each row's
 * values. It builds one filter per matched column, joins the filters with OR, and hands everything
 * to updateDBFilterForCSVReport. That method replaces the stored value rows and saves the filters
 * as a rule, all in one persistence update. getDBFilterForCSVReport reads this record back, and
 * getCSVInputFilterValues pages through the stored values by the CSV_INPUT_ID the other methods
 * return. Each stored input is keyed by report, account and user, and the first three methods
 * report errors in the response's eSTATUS key.
 */
package com.calvodex.o365.server.reports.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.datasource.file.FileConfigImpl;
import com.calvodex.o365.server.datasource.file.FileSourceReader;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.rules.RuleUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods are static and hold no state of their own; everything they share passes through the
 * JSON request and response objects or the database.
 */
public class CSVReportHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Table names used in the queries and joins below; they must match the persistence schema
     * exactly.
     */
    public final static String O365_REPORT_COLUMN_DETAILS = "O365ReportColumnDetails";
    public final static String O365_ATTRIBUTES = "O365AttributeDetails";
    public final static String O365_CSV_INPUT_FOR_REPORT = "O365CSVInputForReport";
    public final static String O365_CSV_INPUT_FOR_USER_REPORT = "O365CSVInputValuesForUserReport";
    public final static String O365_RULES = "O365Rules";
    public final static String O365_RULE_CONDITIONS = "O365RuleConditions";
    public final static String O365_CONDITIONS = "O365Conditions";

    /**
     * Column names shared across the tables above; REPORT_ID, O365_ACCOUNT_ID and USER_ID together
     * identify one stored CSV input.
     */
    public final static String REPORT_ID = "REPORT_ID";
    public final static String COLUMN_DATA_TYPE = "COLUMN_DATA_TYPE";
    public final static String RESULT_COLUMN_NAME = "RESULT_COLUMN_NAME";
    public final static String COLUMN_INDEX = "COLUMN_INDEX";
    public final static String COLUMN_ID = "COLUMN_ID";
    public final static String ATTRIB_NAME = "ATTRIB_NAME";
    public final static String RESULT_TABLE_NAME = "RESULT_TABLE_NAME";
    public final static String COLUMN_DISPLAY_NAME = "COLUMN_DISPLAY_NAME";
    public final static String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
    public final static String USER_ID = "USER_ID";

    /**
     * Expects REPORT_ID, O365_ACCOUNT_ID and USER_ID in reqDetails, plus an optional CSV_PATH; the
     * results and any eSTATUS error are written into responseObj rather than returned.
     */
    public static void readCSVInputData(JSONObject reqDetails, JSONObject responseObj, ADSResourceBundle rb) throws Exception {

        FileSourceReader fileSourceReader = null;
        try {
            FileConfigImpl fileDataSource = new FileConfigImpl();

            Long reportId = reqDetails.getLong(REPORT_ID);
            // Selects only the report's columns that are searchable and not hidden;
            // getDBFilterForCSVReport builds the same column criteria, so a change here should be
            // made there too.
            Criteria columnDetailsCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, REPORT_ID), reportId, 0);
            columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_SEARCH_COLUMN"), true, 0);
            columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_HIDDEN"), false , 0);
            // Limits the stored data type through comparisons against the COLUMN_SIZE_UNLIMITED,
            // BOOLEAN and DATETIME constants, one of them ORed with an AND of the other two.
            Criteria columnDataTypeCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType(), 7);
            columnDataTypeCrit = columnDataTypeCrit.or(new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.BOOLEAN.getColumnDataType(), 4).and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.DATETIME.getColumnDataType(), 7));
            columnDetailsCrit = columnDetailsCrit.and(columnDataTypeCrit);
            List <String> columnNames =  MetaDataUtil.getTableDefinitionByName(O365_CSV_INPUT_FOR_USER_REPORT).getColumnNames();
            // Keeps only columns whose result name is also a column of the CSV value table,
            // because those names become the column names of the value rows stored in
            // updateDBFilterForCSVReport.
            columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS,RESULT_COLUMN_NAME), columnNames.toArray(), 8);


            // One fetch loads both the column detail rows and their attribute rows, so the loop
            // below can look up attribute and column by ATTRIB_ID without further queries.
            DataObject columnAttribDO = CommonUtil.getPersistenceLite().get(Arrays.asList(O365_REPORT_COLUMN_DETAILS, O365_ATTRIBUTES), columnDetailsCrit);

            JSONObject fileSourceDetails = new JSONObject();
            // The attribute names of the selected columns are passed to the reader as a
            // comma-joined OPTIONAL_HEADERS list; the reader's permitted params then serve as the
            // header set for the rest of the method.
            fileSourceDetails.put("OPTIONAL_HEADERS", StringUtils.join(DBUtil.getColumnValuesAsArray(O365_ATTRIBUTES, ATTRIB_NAME, columnAttribDO), ","));
            fileSourceDetails.put("FILE_URL", reqDetails.optString("CSV_PATH", null));
            fileSourceReader = fileDataSource.getDataReader(fileSourceDetails);
            Set<String> csvDataHeaderNames = (Set<String>) fileSourceReader.getPermittedParams();

            // An empty header set stops the import before anything is stored; the
            // IllegalStateException is caught below and its message ends up in eSTATUS.
            if(csvDataHeaderNames.size() <= 0) {
                throw new IllegalStateException(rb.getString("o365.common.error_msg.csv_invalid"));
            }

            // CSVHeaderVsColumn maps each CSV header to a result column name, columnDetails maps
            // that column name to its display details, and filterArray holds one filter per
            // matched header.
            JSONObject CSVHeaderVsColumn = new JSONObject();
            JSONArray filterArray = new JSONArray();
            JSONObject columnDetails = new JSONObject();
            String pattern = "";
            int i = 0;
            for(String csvDataHeader:csvDataHeaderNames) {

                // The header is trimmed before it is matched against an attribute name, so
                // surrounding spaces in the CSV header line do not stop a match.
                Long attribId = (Long) columnAttribDO.getValue(O365_ATTRIBUTES, "ATTRIB_ID", new Criteria(Column.getColumn(O365_ATTRIBUTES, ATTRIB_NAME), csvDataHeader.trim(), 0, false));
                Row colDetail = columnAttribDO.getRow(O365_REPORT_COLUMN_DETAILS, new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "ATTRIB_ID"), attribId, 0));

                // Headers with no attribute or no column detail get no filter, no column entry and
                // no pattern number, and i is not advanced for them.
                if (attribId != null && colDetail != null) {
                    JSONObject columnDetail = new JSONObject();
                    columnDetail.put(COLUMN_INDEX, colDetail.get(COLUMN_INDEX));
                    columnDetail.put(COLUMN_ID, colDetail.get(COLUMN_ID));

                    Long columnDataType = (Long) colDetail.get(COLUMN_DATA_TYPE);
                    // Query constant 12 is the default; only the BOOLEAN and COLUMN_SIZE_UNLIMITED
                    // branches below replace it.
                    int queryConst = 12;

                    // Reduce the stored data type to the type used for filtering
                    if (columnDataType >= ColumnDataType.DATETIME.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.NCHAR.getColumnDataType();
                    } else if (columnDataType >= ColumnDataType.BOOLEAN.getColumnDataType()) {
                        queryConst = 0;
                        columnDataType = (long) ColumnDataType.BOOLEAN.getColumnDataType();
                    } else if (columnDataType >= ColumnDataType.HASH_ID.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.NCHAR.getColumnDataType();
                    } else if (columnDataType >= ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType()) {
                        queryConst = 2;
                        columnDataType = (long) ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType();
                    } else if (columnDataType >= ColumnDataType.NCHAR.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.NCHAR.getColumnDataType();
                    } else if (columnDataType < ColumnDataType.NCHAR.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.BIGINT.getColumnDataType();
                    }
                    columnDetail.put("COLUMN_TYPE", columnDataType);

                    columnDetail.put("TABLE_NAME", colDetail.get(RESULT_TABLE_NAME));
                    String columnName = (String) colDetail.get(RESULT_COLUMN_NAME);
                    columnDetail.put("COLUMN_NAME", columnName);
                    columnDetail.put("VISIBLE", true);
                    // COLUMN_DISPLAY_NAME is stored as a resource key and is resolved here to text
                    // for the current bundle.
                    columnDetail.put("COLUMN_DISPLAY_NAME", rb.getString((String) colDetail.get(COLUMN_DISPLAY_NAME)));

                    columnDetails.put(columnName, columnDetail);

                    CSVHeaderVsColumn.put(csvDataHeader, columnName);
                    JSONObject filterQuery = new JSONObject();
                    filterQuery.put("COLUMN_ID", (Long) colDetail.get(COLUMN_ID));
                    filterQuery.put("FILTER_CONDITION", 1);
                    filterQuery.put("TABLE_NAME", colDetail.get(RESULT_TABLE_NAME));
                    filterQuery.put("COLUMN_NAME", colDetail.get(RESULT_COLUMN_NAME));
                    filterQuery.put("QUERY_CONSTANT", queryConst);
                    filterQuery.put("COLUMN_TYPE", columnDataType.intValue());

                    // Filter slot i corresponds to number i+1 in the criteria pattern, so the two
                    // indices must advance together.
                    filterArray.put(i, filterQuery);

                    // Each new filter wraps the earlier pattern in an OR: three matched headers
                    // give "1", then "(1 OR 2)", then "((1 OR 2) OR 3)".
                    if (i > 0) {
                        pattern = "("+pattern+" OR "+ (i+1) +")";
                    } else {
                        pattern += (i+1);
                    }
                    i++;
                }
            }

            JSONArray importedValues = new JSONArray();
            // i is reused as a 1-based data row counter, so the first row after the header is
            // reported as row 1 in the error messages.
            i = 1;
            while (fileSourceReader.hasNext()) {

                JSONObject csvRow = fileSourceReader.next();
                JSONObject importDataRow = new JSONObject();
                for(String csvDataHeader:csvDataHeaderNames) {
                    String columnVal = csvRow.optString(csvDataHeader, null);
                    // The header loop runs over every permitted header, and the column name found
                    // here is used directly to look up its column details.
                    String columnName = CSVHeaderVsColumn.optString(csvDataHeader, null);

                    Long columnType = columnDetails.getJSONObject(columnName).getLong("COLUMN_TYPE");
                    // A BOOLEAN column accepts a null or empty value, or 0, 1, t, f, true or false
                    // in any letter case; a value such as "yes" aborts the whole import with the
                    // header name and row number.
                    if (columnType.equals((long) ColumnDataType.BOOLEAN.getColumnDataType()) && columnVal != null && !columnVal.isEmpty() && !columnVal.equalsIgnoreCase("0") && !columnVal.equalsIgnoreCase("1") && !columnVal.equalsIgnoreCase("t") && !columnVal.equalsIgnoreCase("f") && !columnVal.equalsIgnoreCase("true") && !columnVal.equalsIgnoreCase("false")) {
                        throw new IllegalStateException(rb.handleGetObject("o365.report.error.csv.invalid_type_column_value", new String[]{ csvDataHeader, String.valueOf(i)}));
                    }

                    // StringUtils.isNumeric accepts only digits, so "-5", "1.5" and an empty
                    // string all fail here; a missing value (null) passes.
                    if (columnType.equals((long) ColumnDataType.BIGINT.getColumnDataType()) && columnVal != null && !StringUtils.isNumeric(columnVal)) {
                        throw new IllegalStateException(rb.handleGetObject("o365.report.error.csv.invalid_type_column_value", new String[]{ csvDataHeader, String.valueOf(i)}));
                    }
                    // With org.json, a null value leaves the key out of the row, so an absent cell
                    // produces no column in the stored value row.
                    importDataRow.put(columnName, columnVal);
                }
                importedValues.put(importDataRow);
                i++;
            }

            // The row operation is always set to 1 on a fresh import; the stored value is read
            // back later as CSV_ROW_OPERATION.
            JSONObject dbFilterCrits = new JSONObject();
            dbFilterCrits.put("FILTER_QUERY_ARRAY", filterArray);
            dbFilterCrits.put("CRITERIA_PATTERN", pattern);
            dbFilterCrits.put("SELECTED_CSV_ROW_OPERATION", 1);
            // HEADERS is handed to updateDBFilterForCSVReport through reqDetails and stored
            // comma-joined, and getDBFilterForCSVReport later splits it on commas.
            reqDetails.put("HEADERS", StringUtils.join(csvDataHeaderNames.toArray(), ","));

            // The update method catches its own exceptions and writes them to eSTATUS, so a
            // failure there does not reach the catch blocks below.
            updateDBFilterForCSVReport(reqDetails, responseObj, dbFilterCrits, columnDetails, importedValues);

        } catch(IllegalStateException ex) {
            // Validation failures land here; their messages are passed through the resource bundle
            // before they go into eSTATUS.
            responseObj.put("eSTATUS", rb.getString(ex.getMessage()));
        } catch (Exception e) {
            responseObj.put("eSTATUS",rb.getString(e.getMessage()));
            logger.log(Level.INFO, "exception in", e);
        } finally {
            // The reader is closed on every path, including a failed validation partway through
            // the rows.
            if(fileSourceReader != null) {
                fileSourceReader.close();
            }
        }
    }

    /**
     * Reads back the stored CSV input for the report, account and user; if there is none,
     * responseObj is left unchanged and no error is set.
     */
    public static void getDBFilterForCSVReport(JSONObject reqDetails, JSONObject responseObj, ADSResourceBundle rb) throws Exception {

        try {
            Criteria crit = new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, REPORT_ID), reqDetails.getLong(REPORT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, O365_ACCOUNT_ID), reqDetails.getLong(O365_ACCOUNT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, USER_ID), reqDetails.getLong(USER_ID), 0);

            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_CSV_INPUT_FOR_REPORT));
            query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULES, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULE_CONDITIONS, "*"));
            query.addSelectColumn(Column.getColumn(O365_CONDITIONS, "*"));
            query.addSelectColumn(Column.getColumn("O365ConditionValues", "*"));
            // The chain of joins reaches from the CSV input row through its rule and rule
            // conditions to the condition values, so RuleUtil can rebuild the filters from this
            // one DataObject.
            query.addJoin(new Join(O365_CSV_INPUT_FOR_REPORT, O365_RULES, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            query.addJoin(new Join(O365_RULES, O365_RULE_CONDITIONS, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            query.addJoin(new Join(O365_RULE_CONDITIONS, O365_CONDITIONS, new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
            query.addJoin(new Join(O365_CONDITIONS, "O365ConditionValues", new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
            query.setCriteria(crit);

            DataObject O365CSVInputForReportDO = CommonUtil.getPersistenceLite().get(query);

            if(O365CSVInputForReportDO.size(O365_CSV_INPUT_FOR_REPORT) > 0) {
                Row row = O365CSVInputForReportDO.getFirstRow(O365_CSV_INPUT_FOR_REPORT);
                JSONObject ruleFilter = RuleUtil.convertRuleToFilter(O365CSVInputForReportDO, null, rb);

                JSONArray filterArray = ruleFilter.getJSONArray("FILTERS");

                for(int i=0;i<filterArray.length();i++) {
                    JSONObject filter = filterArray.getJSONObject(i);
                    // EXTENDED_PROPERTIES was stored as a JSON string holding COLUMN_ID; it is
                    // parsed back here so that COLUMN_ID can be lifted onto the filter itself, as
                    // readCSVInputData supplies it.
                    JSONObject extendedProps = new JSONObject(filter.optString("EXTENDED_PROPERTIES", null));
                    filter.put("COLUMN_ID", extendedProps.getLong(COLUMN_ID));
                    filter.put("EXTENDED_PROPERTIES", extendedProps);
                    filterArray.put(i, filter);
                }
                // The criteria pattern comes from the rule, not from the stored input row, while
                // the row operation comes from the input row's CSV_ROW_OPERATION.
                responseObj.put("DB_FILTER_CRITERIA", new JSONObject().put("FILTER_QUERY_ARRAY", filterArray).put("CRITERIA_PATTERN", ruleFilter.optString("PATTERN", null)).put("SELECTED_CSV_ROW_OPERATION", (int)row.get("CSV_ROW_OPERATION")));
                responseObj.put("CSV_FILE_NAME", row.get("CSV_FILE_NAME"));

                JSONObject columnDetails = new JSONObject();

                Criteria columnDetailsCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, REPORT_ID), reqDetails.getLong(REPORT_ID), 0);
                columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_SEARCH_COLUMN"), true, 0);
                columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, "IS_HIDDEN"), false , 0);
                Criteria columnDataTypeCrit = new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType(), 7);
                columnDataTypeCrit = columnDataTypeCrit.or(new Criteria(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.BOOLEAN.getColumnDataType(), 4).and(Column.getColumn(O365_REPORT_COLUMN_DETAILS, COLUMN_DATA_TYPE), ColumnDataType.DATETIME.getColumnDataType(), 7));
                columnDetailsCrit = columnDetailsCrit.and(columnDataTypeCrit);
                // Restricts columns to those whose attribute names appear in the stored HEADERS
                // list, so a header that itself contains a comma would split into pieces here.
                columnDetailsCrit = columnDetailsCrit.and(Column.getColumn(O365_ATTRIBUTES,"ATTRIB_NAME"), ((String)row.get("HEADERS")).split(","), 8, false);

                DataObject columnAttribDO = CommonUtil.getPersistenceLite().get(Arrays.asList(O365_REPORT_COLUMN_DETAILS, O365_ATTRIBUTES), columnDetailsCrit);


                Iterator itr = columnAttribDO.getRows(O365_REPORT_COLUMN_DETAILS);
                while (itr.hasNext()) {
                    Row colDetail = (Row) itr.next();
                    JSONObject columnDetail = new JSONObject();

                    Long columnDataType = (Long) colDetail.get(COLUMN_DATA_TYPE);

                    // Same type reduction as in readCSVInputData, except that no query constant is
                    // derived; the two chains must stay in step, or filters and column types will
                    // disagree.
                    if (columnDataType >= ColumnDataType.DATETIME.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.NCHAR.getColumnDataType();
                    } else if (columnDataType >= ColumnDataType.BOOLEAN.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.BOOLEAN.getColumnDataType();
                    } else if (columnDataType >= ColumnDataType.HASH_ID.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.NCHAR.getColumnDataType();

                    } else if (columnDataType >= ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType()) {

                        columnDataType = (long) ColumnDataType.COLUMN_SIZE_UNLIMITED.getColumnDataType();

                    } else if (columnDataType >= ColumnDataType.NCHAR.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.NCHAR.getColumnDataType();
                    } else if (columnDataType < ColumnDataType.NCHAR.getColumnDataType()) {
                        columnDataType = (long) ColumnDataType.BIGINT.getColumnDataType();
                    }

                    String columnName = (String) colDetail.get(RESULT_COLUMN_NAME);

                    columnDetail.put("COLUMN_NAME", columnName);
                    columnDetail.put("COLUMN_TYPE", columnDataType);
                    columnDetail.put(COLUMN_INDEX, colDetail.get(COLUMN_INDEX));
                    columnDetail.put(COLUMN_ID, colDetail.get(COLUMN_ID));
                    columnDetail.put("TABLE_NAME", colDetail.get(RESULT_TABLE_NAME));
                    columnDetail.put("VISIBLE", true);
                    columnDetail.put("COLUMN_DISPLAY_NAME", rb.getString((String) colDetail.get(COLUMN_DISPLAY_NAME)));

                    columnDetails.put(columnName, columnDetail);
                }

                // UNIQUE_ID of the input row is returned as CSV_INPUT_ID, which
                // getCSVInputFilterValues needs in order to select the stored values.
                Long csvInputUniqueId = (Long) row.get("UNIQUE_ID");

                JSONObject dbFilterValues = new JSONObject();
                dbFilterValues.put("COLUMN_DETAILS", columnDetails);
                dbFilterValues.put("CSV_INPUT_ID", csvInputUniqueId);
                responseObj.put("DB_FILTER_COLUMN_DETAILS", columnDetails);
                responseObj.put("DB_FILTER_VALUES", dbFilterValues);
            }
        } catch (Exception e) {
            // Any failure here is replaced by one fixed localized message; the real cause appears
            // only in the log.
            responseObj.put("eSTATUS", rb.getString("o365.reports.get_csv_filter.failed"));
            logger.log(Level.INFO, "Exception in ", e);
        }
    }

    /**
     * Saves the CSV input of a report for the account and user.
     * When importedValues is given, the stored CSV values are replaced by it;
     * otherwise the stored values are kept. The filter criteria are stored as a rule.
     * */
    public static void updateDBFilterForCSVReport(JSONObject reqDetails, JSONObject responseObj, JSONObject dbFilterCrits, JSONObject columnDetails, JSONArray importedValues) {
        try {
            // The same report, account and user key as in getDBFilterForCSVReport, so each key has
            // at most one CSV input and one rule.
            Criteria crit = new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, REPORT_ID), reqDetails.getLong(REPORT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, O365_ACCOUNT_ID), reqDetails.getLong(O365_ACCOUNT_ID), 0);
            crit = crit.and(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, USER_ID), reqDetails.getLong(USER_ID), 0);

            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_CSV_INPUT_FOR_REPORT));
            query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_REPORT, "*"));
            query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULES, "*"));
            query.addSelectColumn(Column.getColumn(O365_RULE_CONDITIONS, "*"));
            query.addSelectColumn(Column.getColumn(O365_CONDITIONS, "*"));
            // Joining the value table on UNIQUE_ID = CSV_INPUT_ID loads the existing value rows
            // into this DataObject, so they can be deleted and replaced in the single update
            // below.
            query.addJoin(new Join(O365_CSV_INPUT_FOR_REPORT, O365_CSV_INPUT_FOR_USER_REPORT, new String[]{"UNIQUE_ID"}, new String[]{"CSV_INPUT_ID"}, 1));
            query.addJoin(new Join(O365_CSV_INPUT_FOR_REPORT, O365_RULES, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            query.addJoin(new Join(O365_RULES, O365_RULE_CONDITIONS, new String[]{"RULE_ID"}, new String[]{"RULE_ID"}, 1));
            query.addJoin(new Join(O365_RULE_CONDITIONS, O365_CONDITIONS, new String[]{"CONDITION_ID"}, new String[]{"CONDITION_ID"}, 1));
            query.setCriteria(crit);

            DataObject O365CSVInputForReportDO = CommonUtil.getPersistenceLite().get(query);
            Row csvInputRow;
            boolean isAddRow;

            // No stored input yet: a new row is built from the key and is added, not updated,
            // before persisting.
            if (O365CSVInputForReportDO.size(O365_CSV_INPUT_FOR_REPORT) <= 0) {
                csvInputRow = new Row(O365_CSV_INPUT_FOR_REPORT);
                csvInputRow.set(USER_ID, reqDetails.getLong(USER_ID));
                csvInputRow.set(REPORT_ID, reqDetails.getLong(REPORT_ID));
                csvInputRow.set(O365_ACCOUNT_ID, reqDetails.getLong(O365_ACCOUNT_ID));
                isAddRow = true;
            } else {
                csvInputRow = O365CSVInputForReportDO.getFirstRow(O365_CSV_INPUT_FOR_REPORT);
                isAddRow = false;
            }

            // The value rows reference this id; for a new row the id actually stored is read back
            // after the update below.
            Object csvInputUniqueId = csvInputRow.get("UNIQUE_ID");

            if (importedValues != null) {

                // A null criteria deletes every value row in this DataObject, which holds only the
                // rows joined to this input, so a new import replaces the old values completely.
                O365CSVInputForReportDO.deleteRows(O365_CSV_INPUT_FOR_USER_REPORT, (Criteria) null);

                for(int i=0;i<importedValues.length();i++) {
                    Row csvInputValuesRow = new Row(O365_CSV_INPUT_FOR_USER_REPORT);
                    csvInputValuesRow.set("CSV_INPUT_ID", csvInputUniqueId);

                    JSONObject importedValueRow = importedValues.getJSONObject(i);

                    // Every key of an imported row is a result column name, so each one is set as
                    // a column of the value row.
                    for(Iterator<String> keysItr = importedValueRow.keys(); keysItr.hasNext();) {
                        String key = keysItr.next();
                        csvInputValuesRow.set(key, importedValueRow.get(key));
                    }
                    O365CSVInputForReportDO.addRow(csvInputValuesRow);
                }
            } else {
                importedValues = new JSONArray();
                // Without new values, the stored value rows for this input are collected as JSON
                // instead.
                Criteria csvInputValuesCrit = new Criteria(new Column(O365_CSV_INPUT_FOR_USER_REPORT, "CSV_INPUT_ID"), csvInputUniqueId, 0);
                for (Iterator iterator = O365CSVInputForReportDO.getRows(O365_CSV_INPUT_FOR_USER_REPORT, csvInputValuesCrit); iterator.hasNext(); ) {
                    Row csvInputValuesRow = (Row) iterator.next();
                    importedValues.put(DBUtil.rowToJson(csvInputValuesRow));
                }
            }

            // A null columnDetails means the headers are not replaced, so the stored HEADERS stay
            // as they are.
            if (columnDetails != null) {
                csvInputRow.set("HEADERS", reqDetails.optString("HEADERS", null));
                responseObj.put("DB_FILTER_COLUMN_DETAILS", columnDetails);
            }

            // The file name is either taken from the request or copied from the stored row into
            // reqDetails, so the response at the end carries one in both cases.
            if (reqDetails.has("CSV_FILE_NAME")) {
                csvInputRow.set("CSV_FILE_NAME", reqDetails.optString("CSV_FILE_NAME", null));
            } else {
                reqDetails.put("CSV_FILE_NAME", csvInputRow.get("CSV_FILE_NAME"));
            }

            if (dbFilterCrits.has("SELECTED_CSV_ROW_OPERATION")) {
                csvInputRow.set("CSV_ROW_OPERATION", dbFilterCrits.getInt("SELECTED_CSV_ROW_OPERATION"));
            }

            JSONObject ruleConfigDetails = new JSONObject();
            // The rule name is unique per key; report 5, account 2 and user 9 give
            // "REPORT_FOR_CSV_RULE_5_2_9", and this name is used again below to find the rule's
            // RULE_ID.
            ruleConfigDetails.put("RULE_NAME", "REPORT_FOR_CSV_RULE_" + reqDetails.getLong(REPORT_ID)+"_"+reqDetails.getLong(O365_ACCOUNT_ID)+"_"+reqDetails.getLong(USER_ID));
            ruleConfigDetails.put("CRITERIA_PATTERN", dbFilterCrits.optString("CRITERIA_PATTERN", null));
            ruleConfigDetails.put("IS_DYNAMIC_CONDTION_VALUES", true);

            // optString turns the array into JSON text and the text is parsed again, so the edits
            // below change a copy, and DB_FILTER_CRITERIA in the response keeps filters without
            // EXTENDED_PROPERTIES.
            JSONArray filterArray = new JSONArray(dbFilterCrits.optString("FILTER_QUERY_ARRAY", null));
            for(int i=0;i<filterArray.length();i++) {
                JSONObject filterQuery = filterArray.getJSONObject(i);
                // COLUMN_ID is stored as a JSON string in EXTENDED_PROPERTIES;
                // getDBFilterForCSVReport parses it back.
                filterQuery.put("EXTENDED_PROPERTIES", "{\"COLUMN_ID\":"+filterQuery.getLong(COLUMN_ID)+"}");
                filterArray.put(i, filterQuery);
            }

            // RuleUtil writes the rule and its conditions into the same DataObject, so they are
            // saved together with the input row by the one update call.
            RuleUtil.updateFilterToRuleDO(ruleConfigDetails, filterArray, O365CSVInputForReportDO);

            // The rule row is found by its name rather than by id, because its RULE_ID is only
            // available through the DataObject after updateFilterToRuleDO.
            csvInputRow.set("RULE_ID", O365CSVInputForReportDO.getRow(O365_RULES, new Criteria(new Column(O365_RULES, "RULE_NAME"), ruleConfigDetails.optString("RULE_NAME", null), 0)).get("RULE_ID"));

            if (isAddRow) {
                O365CSVInputForReportDO.addRow(csvInputRow);
            } else {
                O365CSVInputForReportDO.updateRow(csvInputRow);
            }

            // One update persists the deleted and added value rows, the rule rows and the input
            // row together.
            CommonUtil.getPersistenceLite().update(O365CSVInputForReportDO);

            responseObj.put("DB_FILTER_CRITERIA", dbFilterCrits);
            JSONObject dbFilterValues = new JSONObject();
            dbFilterValues.put("COLUMN_DETAILS", columnDetails);
            if(isAddRow) {
                // A newly added input row's UNIQUE_ID is re-read from the database with the same
                // key criteria, so the CSV_INPUT_ID returned is the stored one.
                csvInputUniqueId = CommonUtil.getPersistenceLite().get(O365_CSV_INPUT_FOR_REPORT,crit).getValue(O365_CSV_INPUT_FOR_REPORT, "UNIQUE_ID", (Criteria)null);
            }
            dbFilterValues.put("CSV_INPUT_ID", csvInputUniqueId);
            responseObj.put("DB_FILTER_VALUES", dbFilterValues);
            responseObj.put("CSV_FILE_NAME", reqDetails.optString("CSV_FILE_NAME", null));


        } catch (Exception e) {
            // The raw exception message is used, and String.valueOf turns a missing message into
            // the text "null".
            responseObj.put("eSTATUS", String.valueOf(e.getMessage()));
            logger.log(Level.INFO, "Exception in ", e);
        }
    }


    /**
     * Returns one page of stored CSV values for CSV_INPUT_ID; COLUMN_DETAILS must be an array
     * here, and each row's values follow its order.
     */
    public static JSONObject getCSVInputFilterValues(JSONObject details) throws Exception {
        JSONObject tableData = new JSONObject();
        JSONArray dataArray = new JSONArray();

        SelectQuery query = new SelectQueryImpl(Table.getTable(O365_CSV_INPUT_FOR_USER_REPORT));
        JSONArray columnDetails = details.getJSONArray("COLUMN_DETAILS");
        Criteria criteria = new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "CSV_INPUT_ID"), details.getLong("CSV_INPUT_ID"), 0);
        query.addSelectColumn(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "*"));
        // Sorting by UNIQUE_ID keeps the rows in insertion order, so page boundaries stay stable
        // between calls.
        query.addSortColumn(new SortColumn(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, "UNIQUE_ID"), true));

        JSONObject search = new JSONObject();
        if(details.has("SEARCH")) {
            search = details.getJSONObject("SEARCH");
        }
        for(int i=0;i<columnDetails.length();i++) {
            JSONObject col = columnDetails.getJSONObject(i);
            String colId = String.valueOf(col.getLong("COLUMN_ID"));
            // SEARCH is keyed by column id as text; each match adds a criterion on that column
            // with comparator 12, ANDed onto the CSV_INPUT_ID criterion.
            if(search.has(colId)) {
                criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_CSV_INPUT_FOR_USER_REPORT, col.optString("COLUMN_NAME",null)), search.get(colId), 12, false));
            }
        }

        JSONObject navigation = details.has("NAVIGATION") ? details.getJSONObject("NAVIGATION") : new JSONObject();

        if(criteria!=null) {
           query.setCriteria(criteria);
        }

        // The total is counted before a range is set, so it covers all matching rows, not just one
        // page.
        int totalCount = DBUtil.getUnmodifiedQueryCount(query);

        // The defaults are 25 rows per page and page 1; RECORDS_PER_PAGE must be a positive
        // number, since zero would make the division below fail.
        int recPerPage = navigation.has("RECORDS_PER_PAGE") ? Integer.parseInt(navigation.optString("RECORDS_PER_PAGE", null)) : 25;
        int pageNav = navigation.has("PAGE") ? Integer.parseInt(navigation.optString("PAGE", null)) : 1;
        int maxPageNav = totalCount / recPerPage;
        if (pageNav == 0) {
            pageNav = 1;
        }
        // A negative or too-high page moves to the last page: with 53 rows and 25 per page
        // maxPageNav is 2, 53 % 25 is 3, so page 7 becomes page 3; with 50 rows it becomes page 2.
        if (pageNav < 0 || pageNav > maxPageNav) {
            if ((totalCount % recPerPage) == 0) {
                pageNav = maxPageNav;
            } else {
                pageNav = (maxPageNav) + 1;
            }
        }

        // This is the 1-based first row of the page, (page - 1) * recPerPage + 1; page 3 at 25 per
        // page starts at row 51.
        int startCount = (1 + (recPerPage * pageNav)) - recPerPage;

        // The page size never exceeds the total, so with 10 matching rows and 25 per page the
        // range asks for 10.
        Range r = new Range(startCount, (recPerPage < totalCount) ? recPerPage : totalCount);

        query.setRange(r);

        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        Connection connection = null;
        DataSet ds = null;
        try {
            connection = relationalAPI.getConnection();
            ds = relationalAPI.executeQuery(query, connection);
            while (ds.next()) {
                JSONArray data = new JSONArray();

                for(int j=0;j<columnDetails.length();j++) {
                    Object columnValue = ds.getValue(columnDetails.getJSONObject(j).optString("COLUMN_NAME",null));

                    // Null values and blank strings are shown as "-", so every row has one entry
                    // per column.
                    if (columnValue instanceof String && StringUtils.isBlank((String) columnValue) || columnValue == null) {
                        data.put("-");
                    } else {
                        data.put(columnValue);
                    }
                }
                // The row's UNIQUE_ID is returned as PK, separately from the displayed values.
                JSONObject d = new JSONObject().put("DATA", data).put("PK", ds.getValue("UNIQUE_ID"));
                dataArray.put(d);
            }
            navigation.put("START", totalCount == 0 ? 0 : startCount);
            // END counts the rows actually read, so page 3 of 53 rows runs from 51 to 53; with no
            // rows, START and END are both 0.
            navigation.put("END", totalCount == 0 ? 0 : (startCount - 1) + dataArray.length());
            navigation.put("TOTAL", totalCount);
            navigation.put("PAGE", pageNav);
            navigation.put("RECORDS_PER_PAGE", recPerPage);

            tableData.put("DATA", dataArray);
            tableData.put("COLUMNS", columnDetails);
            tableData.put("NAVIGATION", navigation);
        } catch (Exception e) {
            // A query failure is only logged, so the caller may get an empty object back rather
            // than an exception.
            logger.log(Level.INFO, "", e);
        } finally {
            // Connection and data set are released on every path, including a failed query.
            DBUtil.safeClose(connection, ds);
        }
        return tableData;
    }
}
