/*
 * Reads and writes the saved inputs and selected columns of scheduled, custom and dashboard
 * reports, turning database rows into AdmpInput lists and back. getTableNames decides, per report
 * id, which value tables hold a report's inputs, falling back to ADSMSchedulerValues. The reader
 * getReportInputsList and both addInputParams writers branch on the same three table names, so any
 * other name gets no new rows from the writers and is skipped by the reader. Multi-valued inputs
 * travel as FcOptions whose labels the writers use as column names, and saved columns are linked
 * through the scheduler values mapping id and read back in PRIORITY_ID order. Every method prints
 * and swallows exceptions, so readers return partial or empty results.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class ReportInputsAPI {

    /**
     * Loads the saved inputs of one report instance keyed by reportValueId, querying each table
     * that getTableNames lists for the report and appending results in that table order. The names
     * Object_0, Object_1 and so on restart at zero for each multi-value table, so if both multi
     * tables are listed the names repeat.
     */
    public static ArrayList<AdmpInput> getReportInputsList(Integer reportId, Long reportValueId) {
        ArrayList<AdmpInput> reports = new ArrayList<AdmpInput>();
        try {
            ArrayList tableNames = getTableNames(reportId);
            for (int j = 0; j < tableNames.size(); j++) {
                String tableName = (String) tableNames.get(j);
                Column column = Column.getColumn(tableName, "REPORT_VALUE_ID");
                Criteria criteria = new Criteria(column, reportValueId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
                if (!dataObject.isEmpty()) {
                    if (tableName.equalsIgnoreCase("ADSMSchedulerValues")) {
                        Iterator it = dataObject.getRows(tableName);
                        while (it.hasNext()) {
                            AdmpInput admpInput = null;
                            Row row = (Row) it.next();
                            // A null PROPERTIES becomes the input name VAL, while VALUE is passed
                            // through even when null.
                            String inputPropertyName = (String) (row.get("PROPERTIES") != null ? row.get("PROPERTIES") : "VAL");
                            admpInput = new AdmpInput(inputPropertyName, (String) row.get("VALUE"), false);
                            reports.add(admpInput);
                        }
                    } else if (tableName.equalsIgnoreCase("ADSMReportObjectDNDetails")) {//No I18N
                        Iterator it = dataObject.getRows(tableName);
                        int i = 0;
                        while (it.hasNext()) {
                            // Each DN row becomes one multiple input with three options. The
                            // writers set each option with row.set(getLabel(), getValue()), so for
                            // a round trip the column name given as the second argument here must
                            // be the option's label.
                            AdmpInput admpInput = new AdmpInput("Object_" + i, "", true);//No I18N
                            Row row = (Row) it.next();
                            FcOption fcOption = new FcOption((String) row.get("SID_STRING"), "SID_STRING");//No I18N
                            admpInput.getMultipleInput().add(fcOption);
                            fcOption = new FcOption((String) row.get("DISTINGUISHED_NAME"), "DISTINGUISHED_NAME");//No I18N
                            admpInput.getMultipleInput().add(fcOption);
                            fcOption = new FcOption((String) row.get("NAME"), "NAME");//No I18N
                            admpInput.getMultipleInput().add(fcOption);
                            reports.add(admpInput);
                            i++;
                        }
                    } else if (tableName.equalsIgnoreCase("ADSMSchedulerMultiValues")) {//No I18N
                        Iterator it = dataObject.getRows(tableName);
                        int i = 0;
                        while (it.hasNext()) {
                            // Same round-trip rule as the DN branch, with two options per row: the
                            // property and its value.
                            AdmpInput admpInput = new AdmpInput("Object_" + i, "", true);//No I18N
                            Row row = (Row) it.next();
                            FcOption fcOption = new FcOption((String) row.get("INPUT_PROPERTIES"), "INPUT_PROPERTIES");//No I18N
                            admpInput.getMultipleInput().add(fcOption);
                            fcOption = new FcOption((String) row.get("INPUT_VALUE"), "INPUT_VALUE");//No I18N
                            admpInput.getMultipleInput().add(fcOption);
                            reports.add(admpInput);
                            i++;
                        }
                    }

                }
            }
        } catch (Exception e) {
            // On failure, the inputs gathered from earlier rows and tables are still returned.
            e.printStackTrace();
        }
        return reports;
    }

    /**
     * Custom reports keep single values in ADSMCRReportInputVals and multi values in
     * ADSMCRReportInputMultiVals, keyed by REPORT_MAPPING_ID. This multi-value table name is also
     * what selects the grouped layout in getInputList.
     */
    public static ArrayList<AdmpInput> getCustomReportInputList(Long reportMappingId) {
        return getInputList(reportMappingId, "ADSMCRReportInputVals", "ADSMCRReportInputMultiVals", "REPORT_MAPPING_ID");
    }

    /**
     * Dashboard reports use the same two-table layout keyed by DASHBOARD_REPORT_MAPPING. Because
     * the multi table is not the custom one, each multi-value row becomes an input of its own.
     */
    public static ArrayList<AdmpInput> getDashboardReportInputsList(Long dashboardReportMapping) {
        return getInputList(dashboardReportMapping, "DashboardReportInputVals", "DashboardReportInputMultiVals", "DASHBOARD_REPORT_MAPPING");
    }

    /**
     * Reads the inputs of one mapping id from a pair of tables. Plain rows carry PROPERTY and
     * VALUE, and rows flagged IS_MULTIPLE are expanded from the multi-value table through their
     * INPUT_ID. Any multiValTableName other than the custom one gets the per-row layout.
     */
    public static ArrayList<AdmpInput> getInputList(Long mappingId, String inputValTableName, String multiValTableName, String reportMappingColumn) {
        ArrayList<AdmpInput> reports = new ArrayList<>();
        try {
            Criteria inputCri = new Criteria(Column.getColumn(inputValTableName, reportMappingColumn), mappingId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(inputValTableName, inputCri);
            if (!dataObject.isEmpty()) {
                Iterator itr = dataObject.getRows(inputValTableName);
                while (itr.hasNext()) {
                    AdmpInput admpInput = null;
                    Row row = (Row) itr.next();
                    String inputPropertyName = (String) row.get("PROPERTY");
                    // IS_MULTIPLE is unboxed, so a null there throws and the method returns only
                    // the inputs gathered before that row.
                    if ((Boolean) row.get("IS_MULTIPLE")) {
                        Criteria multiCri = new Criteria(Column.getColumn(multiValTableName, "INPUT_ID"), row.get("INPUT_ID"), QueryConstants.EQUAL);
                        DataObject multiValDO = CommonUtil.getPersistence().get(multiValTableName, multiCri);
                        Iterator multiItr = multiValDO.getRows(multiValTableName);
                        // For custom reports a single input holds all values; for example, three
                        // multi rows give one input with three options pairing SERVER_VALUE and
                        // CLIENT_VALUE. The input is added even when no multi rows match, with no
                        // options.
                        if (multiValTableName.equalsIgnoreCase("ADSMCRReportInputMultiVals")) {
                            admpInput = new AdmpInput(inputPropertyName, "", true);
                            while (multiItr.hasNext()) {
                                Row mRow = (Row) multiItr.next();
                                FcOption fcOption = new FcOption((String) mRow.get("SERVER_VALUE"), (String) mRow.get("CLIENT_VALUE"));
                                admpInput.getMultipleInput().add(fcOption);
                            }
                            reports.add(admpInput);
                        } else {
                            // Otherwise every multi row becomes a separate input under the same
                            // property name, labelled in the ADSMSchedulerMultiValues style plus
                            // the row id as INPUT_ID. When no multi rows match, that property
                            // yields no input at all.
                            while (multiItr.hasNext()) {
                                admpInput = new AdmpInput(inputPropertyName, "", true);
                                Row mRow = (Row) multiItr.next();
                                FcOption fcOption = new FcOption((String) mRow.get("SERVER_VALUE"), //No I18N
                                        "INPUT_PROPERTIES");
                                admpInput.getMultipleInput().add(fcOption);
                                fcOption = new FcOption((String) mRow.get("CLIENT_VALUE"), "INPUT_VALUE");//No I18N
                                admpInput.getMultipleInput().add(fcOption);
                                // MULTI_VAL_ID is converted with toString, so a null id throws and
                                // ends the read.
                                fcOption = new FcOption((mRow.get("MULTI_VAL_ID")).toString(), "INPUT_ID");//No I18N
                                admpInput.getMultipleInput().add(fcOption);
                                reports.add(admpInput);
                            }
                        }
                    } else {
                        admpInput = new AdmpInput(inputPropertyName, (String) row.get("VALUE"), false);
                        reports.add(admpInput);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return reports;
    }

    /**
     * Lists the TABLE_NAME values recorded for reportId in ADSMReportInputParams, keeping
     * duplicates, so callers would process a repeated table twice. A report with no entry gets
     * ADSMSchedulerValues alone. If the query throws, the fallback is skipped and an empty list is
     * returned.
     */
    public static ArrayList getTableNames(Integer reportId) {
        ArrayList list = new ArrayList();
        try {
            Column column = Column.getColumn("ADSMReportInputParams", "REPORT_ID");
            Criteria criteria = new Criteria(column, reportId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMReportInputParams", criteria);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("ADSMReportInputParams");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    list.add(row.get("TABLE_NAME"));
                }
            }
            if (list.size() == 0) {
                list.add("ADSMSchedulerValues");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Replaces the stored inputs of one report within a schedule. It first finds or creates the
     * ADSMScheduleReportsMapping row for the schedule and report. Then, for each table from
     * getTableNames, it deletes the rows with that REPORT_VALUE_ID and adds rows built from
     * rfConfig's inputs. Selected columns and column filters are not touched.
     */
    public static void addInputParams(ReportFilterConfig rfConfig, Long scheduleId) {
        try {
            Integer reportId = rfConfig.getReportId();
            Criteria crit = new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);//NO I18N
            crit = crit.and(new Criteria(Column.getColumn("ADSMScheduleReportsMapping", "REPORT_ID"), reportId, QueryConstants.EQUAL));//NO I18N
            Long reportValueId = 0L;
            DataObject dob = CommonUtil.getPersistence().get("ADSMScheduleReportsMapping", crit);
            // With no mapping yet, a mapping row is inserted first, and its
            // SCHEDULER_VALUES_MAPPING is read back from that row to serve as REPORT_VALUE_ID for
            // the input rows.
            if (dob.isEmpty()) {
                Row row = new Row("ADSMScheduleReportsMapping");//No I18N
                row.set("REPORT_ID", reportId);//No I18N
                row.set("SCHEDULE_ID", scheduleId);//No I18N
                dob.addRow(row);
                CommonUtil.getPersistence().add(dob);
                reportValueId = (Long) row.get("SCHEDULER_VALUES_MAPPING");
            } else {
                // getRow takes a single mapping row, so only the inputs under that row's id are
                // replaced.
                reportValueId = (Long) dob.getRow("ADSMScheduleReportsMapping").get("SCHEDULER_VALUES_MAPPING");//No I18N
            }
            ArrayList tableNames = getTableNames(reportId);
            for (int k = 0; k < tableNames.size(); k++) {
                String tableName = (String) tableNames.get(k);
                Column column = Column.getColumn(tableName, "REPORT_VALUE_ID");
                Criteria criteria = new Criteria(column, reportValueId, QueryConstants.EQUAL);
                // Deleting before adding turns this into a replace. The delete runs for every
                // listed table, including a name with no branch below, whose old rows are removed
                // and none written.
                CommonUtil.getPersistence().delete(criteria);
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                // Non-multiple inputs go here as PROPERTIES and VALUE pairs. Multiple inputs are
                // skipped and go to whichever multi table is listed instead.
                if (tableName.equalsIgnoreCase("ADSMSchedulerValues")) {
                    for (AdmpInput admpInput : rfConfig.getInputList()) {
                        if (!admpInput.getIsMultiple()) {
                            Row row = new Row(tableName);
                            row.set("PROPERTIES", admpInput.getName()); //No I18N
                            row.set("VALUE", admpInput.getValue());//No I18N
                            row.set("REPORT_VALUE_ID", reportValueId);//No I18N
                            dataObject.addRow(row);
                        }
                    }
                } else if (tableName.equalsIgnoreCase("ADSMReportObjectDNDetails")) {
                    for (AdmpInput admpInput : rfConfig.getInputList()) {
                        if (admpInput.getIsMultiple()) {
                            Row row = new Row(tableName);
                            // Each option's label is used as the column name and its value as the
                            // content. These are the same labels getReportInputsList gives to
                            // options read from this table.
                            for (FcOption fcOption : admpInput.getMultipleInput()) {
                                row.set(fcOption.getLabel(), fcOption.getValue());
                            }
                            row.set("REPORT_VALUE_ID", reportValueId);//No I18N
                            dataObject.addRow(row);
                        }
                    }
                } else if (tableName.equalsIgnoreCase("ADSMSchedulerMultiValues")) {
                    // Same option-to-column mapping as the DN branch. When both multi tables are
                    // listed, every multiple input is written to both.
                    for (AdmpInput admpInput : rfConfig.getInputList()) {
                        if (admpInput.getIsMultiple()) {
                            Row row = new Row(tableName);
                            for (FcOption fcOption : admpInput.getMultipleInput()) {
                                row.set(fcOption.getLabel(), fcOption.getValue());
                            }
                            row.set("REPORT_VALUE_ID", reportValueId);//No I18N
                            dataObject.addRow(row);
                        }
                    }
                } else {
                    //For ADSMReportShareDetails table need to construt the deb desing
                    System.out.println("For ADSMReportShareDetails table need to construt the deb desing row " + tableName);//No I18N
                }
                // Each table's rows are added in a separate call, so a failure on a later table
                // leaves the earlier tables already replaced.
                CommonUtil.getPersistence().add(dataObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a schedule's report mappings in bulk. For each ReportFilterConfig it builds a
     * mapping row, its input rows, its selected-column rows and its column-filter rows, all in one
     * DataObject saved at the end. Unlike the single-report overload it deletes nothing, so
     * existing rows for the schedule stay as they are.
     */
    public static void addInputParams(Long scheduleId, ArrayList<ReportFilterConfig> selectedReportsDetail) {
        try {
            ReportFilterConfig rfConfig;
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for (int l = 0; l < selectedReportsDetail.size(); l++) {
                rfConfig = selectedReportsDetail.get(l);
                Row row = new Row("ADSMScheduleReportsMapping");//No I18N
                row.set("SCHEDULE_ID", scheduleId);//No I18N
                row.set("REPORT_ID", rfConfig.getReportId());//No I18N
                row.set("REPORT_FILE_NAME", rfConfig.getReportFileName());//No I18N
                row.set("SHOW_LOGO", rfConfig.getReportShowLogo());//No I18N
                row.set("SHOW_SERIAL_NUMBER", rfConfig.getReportShowSerialNumber());//No I18N
                row.set("SHOW_HYPHEN", rfConfig.getReportShowHyphen());//No I18N
                row.set("ROW_LIMIT_IN_EXPORT_FILE", rfConfig.getReportExportRowLimit());//No I18N
                String viewType = rfConfig.getViewType();
                // EXPORT_DATA_VIEW is set only for a non-empty view type; null or an empty string
                // leaves the column unset.
                if (viewType != null && !(viewType.equalsIgnoreCase(""))) {
                    row.set("EXPORT_DATA_VIEW", viewType);//No I18N
                }
                dataObject.addRow(row);
                // Generate the mapping id now so the input and column rows can reference it
                DataAccess.generateValues(row);
                // This id links the report's input rows through REPORT_VALUE_ID, its column rows
                // through REPORT_COLUMNS_ID, and its filter rows. It is also the value that
                // getReportColumnsProp and getReportSortColumn filter REPORT_COLUMNS_ID on.
                Long schedulerValueMappingId = (Long) row.get("SCHEDULER_VALUES_MAPPING");//No I18N
                ArrayList tableNames = getTableNames(rfConfig.getReportId());
                for (int i = 0; i < tableNames.size(); i++) {
                    String tableName = (String) tableNames.get(i);
                    // Input rows follow the same table-by-table rules as the single-report
                    // overload, but are queued in the shared DataObject instead of being added per
                    // table.
                    if (tableName.equalsIgnoreCase("ADSMSchedulerValues")) {
                        for (AdmpInput admpInput : rfConfig.getInputList()) {
                            if (!admpInput.getIsMultiple()) {
                                Row inputRow = new Row(tableName);
                                inputRow.set("PROPERTIES", admpInput.getName());//No I18N
                                inputRow.set("VALUE", admpInput.getValue());//No I18N
                                inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);//No I18N
                                dataObject.addRow(inputRow);
                            }
                        }
                    } else if (tableName.equalsIgnoreCase("ADSMReportObjectDNDetails")) {
                        for (AdmpInput admpInput : rfConfig.getInputList()) {
                            if (admpInput.getIsMultiple()) {
                                Row inputRow = new Row(tableName);
                                for (FcOption fcOption : admpInput.getMultipleInput()) {
                                    inputRow.set(fcOption.getLabel(), fcOption.getValue());
                                }
                                inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId); //No I18N
                                dataObject.addRow(inputRow);
                            }
                        }
                    } else if (tableName.equalsIgnoreCase("ADSMSchedulerMultiValues")) {//No I18N
                        for (AdmpInput admpInput : rfConfig.getInputList()) {
                            if (admpInput.getIsMultiple()) {
                                Row inputRow = new Row(tableName);//No I18N
                                for (FcOption fcOption : admpInput.getMultipleInput()) {
                                    inputRow.set(fcOption.getLabel(), fcOption.getValue());
                                }
                                inputRow.set("REPORT_VALUE_ID", schedulerValueMappingId);//No I18N
                                dataObject.addRow(inputRow);
                            }
                        }
                    }
                }
                Properties selectedColumnProps;
                // Columns keep their list order through PRIORITY_ID, starting at 1. For example, a
                // list [A, B, C] is stored with priorities 1, 2 and 3 and read back in that order
                // by the ascending sort in getReportColumnsProp.
                for (int j = 0; j < rfConfig.getSelectedColumnsList().size(); j++) {
                    selectedColumnProps = rfConfig.getSelectedColumnsList().get(j);
                    Row columnRow = new Row("ADSMScheduleReportColumns");//No I18N
                    columnRow.set("REPORT_COLUMNS_ID", schedulerValueMappingId);//No I18N
                    // COLUMN_ID may be a numeric string or a number; Integer.valueOf throws on
                    // anything else and, because everything is saved in one add, no rows for any
                    // report are added.
                    columnRow.set("COLUMN_ID", Integer.valueOf(selectedColumnProps.get("COLUMN_ID").toString())); //No I18N
                    columnRow.set("COLUMN_NAME", selectedColumnProps.get("COLUMN_NAME"));//No I18N
                    // SORT_BY is copied as given, and getReportSortColumn treats any value other
                    // than the string false as marking the sort column.
                    columnRow.set("SORT_BY", selectedColumnProps.get("SORT_BY"));//No I18N
                    columnRow.set("PRIORITY_ID", j + 1);//No I18N
                    dataObject.addRow(columnRow);
                }
                for (ColumnFilter columnFilter : rfConfig.getcolumnFilterList()) {
                    // Each filter writes its own rows into the shared DataObject, keyed by the
                    // same mapping id.
                    columnFilter.addRow(dataObject, schedulerValueMappingId);
                }
            }
            // Nothing is written before this point, and a failure here is only printed, so the
            // caller gets no signal that the schedule has no mappings.
            CommonUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the attribute details of the columns saved under reportVsColumnsID, one Properties
     * per column in PRIORITY_ID order, by joining ADSMAttributeDetails.ATTRIB_ID to the saved
     * COLUMN_ID. Each entry gains FIELD_ID and FIELD_NAME when its attribute maps to a field. The
     * list is then narrowed by ReportAttributeHandler, the only place reportId and loginId are
     * used.
     */
    public static ArrayList<Properties> getReportColumnsProp(Integer reportId, Long loginId, Long reportVsColumnsID) {
        ArrayList<Properties> selectedColumnsPropList = new ArrayList<Properties>();
        Connection connection = null; 
        DataSet dataSet = null;
        try {
            Table baseTable = Table.getTable("ADSMAttributeDetails");//No I18N
            Table joinTable = Table.getTable("ADSMScheduleReportColumns");//No I18N
            // Both field tables are read whole from the cached persistence once, then searched in
            // memory for each result row rather than queried per column.
            DataObject fieldDO = CommonUtil.getCachedPersistence().get("ESFieldDetails", (Criteria) null);
            DataObject fieldToAttributeDO = CommonUtil.getCachedPersistence().get("ESFieldToAttributes", (Criteria) null);
            SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
            // Being an inner join, saved column ids with no matching attribute row are dropped
            // from the result.
            selectQuery.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));//No I18N
            Column col = Column.getColumn("ADSMScheduleReportColumns", "REPORT_COLUMNS_ID");//No I18N
            Criteria crit = new Criteria(col, reportVsColumnsID, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "SHOW_SEARCH"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "IS_SORT"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TRANSFORMER_CLASS"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TRIM_SIZE"));//No I18N            
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "HELP_TEXT"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "DATA_HANDLER_TYPE"));//No I18N
            selectQuery.addSortColumn(new SortColumn("ADSMScheduleReportColumns", "PRIORITY_ID", true));//No I18N
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Properties selectedColumnsProp = new Properties();
                Integer attribId = (Integer) dataSet.getValue("ATTRIB_ID");//No I18N
                selectedColumnsProp.put("ATTRIB_ID", (Integer) dataSet.getValue("ATTRIB_ID"));//No I18N
                selectedColumnsProp.put("ATTRIB_COLUMN_NAME", (String) dataSet.getValue("ATTRIB_COLUMN_NAME"));//No I18N
                selectedColumnsProp.put("ATTRIB_DISP_NAME", (String) dataSet.getValue("ATTRIB_DISP_NAME"));//No I18N
                selectedColumnsProp.put("TABLE_NAME", (String) dataSet.getValue("TABLE_NAME"));//No I18N
                selectedColumnsProp.put("ATTRIB_LDAP_NAME", (String) dataSet.getValue("ATTRIB_LDAP_NAME"));//No I18N
                selectedColumnsProp.put("RELATIONAL_TYPE", (Integer) dataSet.getValue("RELATIONAL_TYPE"));//No I18N
                selectedColumnsProp.put("SHOW_SEARCH", (String) dataSet.getValue("SHOW_SEARCH"));//No I18N
                selectedColumnsProp.put("IS_SORT", (Boolean) dataSet.getValue("IS_SORT"));//No I18N
                selectedColumnsProp.put("TRANSFORMER_CLASS", dataSet.getValue("TRANSFORMER_CLASS"));//No I18N
                selectedColumnsProp.put("TRIM_SIZE", dataSet.getValue("TRIM_SIZE"));//No I18N
                selectedColumnsProp.put("DATA_HANDLER_TYPE", dataSet.getValue("DATA_HANDLER_TYPE"));//No I18N
                // Properties is a Hashtable and rejects null values, so a missing help text is
                // stored as an empty string. Every other put needs a non-null value; a null one
                // sends control to the catch, which returns an empty list.
                selectedColumnsProp.put("HELP_TEXT", (dataSet.getValue("HELP_TEXT") != null) ? dataSet.getValue("HELP_TEXT") : "");//No I18N
                // Only the first field mapped to the attribute is used, and an attribute with no
                // mapping gets no FIELD_ID or FIELD_NAME keys.
                Iterator fieldToAttrsIt = fieldToAttributeDO.getRows("ESFieldToAttributes", new Criteria(Column.getColumn("ESFieldToAttributes", "ATTRIB_ID"), attribId, QueryConstants.EQUAL));//No I18N
                if (fieldToAttrsIt.hasNext()) {
                    Row fieldToAttrsRow = (Row) fieldToAttrsIt.next();
                    Long fieldId = (Long) fieldToAttrsRow.get("FIELD_ID");//No I18N
                    Iterator fieldIt = fieldDO.getRows("ESFieldDetails", new Criteria(Column.getColumn("ESFieldDetails", "FIELD_ID"), fieldId, QueryConstants.EQUAL));//No I18N
                    if (fieldIt.hasNext()) {
                        Row fieldRow = (Row) fieldIt.next();
                        selectedColumnsProp.put("FIELD_ID", fieldRow.get("FIELD_ID"));

                        selectedColumnsProp.put("FIELD_NAME", fieldRow.get("FIELD_NAME"));//No I18N
                    }
                }
                selectedColumnsPropList.add(selectedColumnsProp);
            }
            // This filtering runs only after every row is read, so if reading fails part way, an
            // empty list is returned instead.
            selectedColumnsPropList = ReportAttributeHandler.getInstance().removeUnauthorizedColumnProps(reportId, loginId, selectedColumnsPropList);
        } catch (Exception e) {
            e.printStackTrace();
            selectedColumnsPropList = new ArrayList<Properties>();
        }
        finally
        {
            // The dataset and connection from RelationalAPI are released on success and failure
            // alike.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return selectedColumnsPropList;
    }

    /**
     * Finds the saved sort column for reportVsColumnsID: a joined column row whose SORT_BY is not
     * the string false, among columns that still have an attribute row. The result has the keys
     * columnID and sortBy, or is empty when no column qualifies or the query fails. If several
     * rows qualify, getRow takes a single one, so only one sort column is reported.
     */
    public static Properties getReportSortColumn(Long reportVsColumnsID) {
        Properties sortColumnProp = new Properties();
        try {
            Table baseTable = Table.getTable("ADSMAttributeDetails");//No I18N
            Table joinTable = Table.getTable("ADSMScheduleReportColumns");//No I18N
            SelectQueryImpl selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addJoin(new Join(baseTable, joinTable, new String[]{"ATTRIB_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));//No I18N
            Criteria columnCrit = new Criteria(Column.getColumn("ADSMScheduleReportColumns", "REPORT_COLUMNS_ID"), reportVsColumnsID, QueryConstants.EQUAL);//No I18N
            Criteria sortCrit = new Criteria(Column.getColumn("ADSMScheduleReportColumns", "SORT_BY"), "false", QueryConstants.NOT_EQUAL);//No I18N
            selectQuery.setCriteria(columnCrit.and(sortCrit));
            selectQuery.addSelectColumn(Column.getColumn("ADSMScheduleReportColumns", "COLUMNS_UNIQUE_ID"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMScheduleReportColumns", "COLUMN_ID"));//No I18N
            selectQuery.addSelectColumn(Column.getColumn("ADSMScheduleReportColumns", "SORT_BY"));//No I18N
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row r = dataObject.getRow("ADSMScheduleReportColumns");//No I18N
                sortColumnProp.put("columnID", (Integer) r.get("COLUMN_ID"));//No I18N
                sortColumnProp.put("sortBy", (String) r.get("SORT_BY"));//No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sortColumnProp;
    }
}
