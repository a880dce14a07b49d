/*
 * Reads the field layout of report views and reports from the database and turns each matching row
 * into a field info object. Every query joins a view or report mapping table to ADSFields, and
 * most also left-join the field type and run time type tables, so setADSFieldDetails can copy the
 * shared ADS field values out of the same data object. The field info and value info classes are
 * chosen once in the static block and created by reflection, so the methods return objects of the
 * configured handler class. getTableFields hands over to getTableUserFields when the user-based
 * property is on. The type id lookups try a given data object before going to the database.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.reports.ReportValueInfo;
import com.calvodex.ads.fw.common.reports.ReportsFieldInfo;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.SingleKeyMultiValHolder;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This util will read the reports fields information from the reports field
 * mapping tables.<br>
 * This will read reports view tables
 *
 * @category handler
 */
public class FieldsUtil
{

    /**
     * Class created for each field info built here. The static block sets it to the
     * REPORTS_FIELD_INFO handler class or to ReportsFieldInfo. Each instance is cast to
     * ReportsFieldInfo, so a configured class must be that type or a subclass of it.
     */
    private static Class<?>  reportsFieldInfo;
    /**
     * Class created for each representation value in getDataFieldsWithDataRep. Each instance is
     * cast to ReportValueInfo, so a configured class must extend it.
     */
    private static Class<?>  reportsValueInfo;
    /**
     * True only when the ads.report.fields.is_user_based service property reads as true.
     * Boolean.valueOf turns any other text into false, and the default is false.
     */
    private static boolean isUserFields;

    /**
     * Runs once when the class loads. A null handler class or any exception leaves the default
     * class in place, so neither Class field is null after this block. isUserFields stays false if
     * the property read itself throws.
     */
    static
    {
        try
        {
            isUserFields = Boolean.valueOf(ObjectFactory.getServiceProperty("ads.report.fields.is_user_based",
                    "false"));
            reportsFieldInfo = DataFetchUtil.getHandlerClass("REPORTS_FIELD_INFO");
            reportsValueInfo = DataFetchUtil.getHandlerClass("REPORTS_VALUE_INFO");
            if (reportsFieldInfo == null)
            {
                reportsFieldInfo = ReportsFieldInfo.class;
            }
            if (reportsValueInfo == null)
            {
                reportsValueInfo = ReportValueInfo.class;
            }
        }
        catch (Exception e)
        {
            reportsFieldInfo = ReportsFieldInfo.class;
            reportsValueInfo = ReportValueInfo.class;
        }
    }

    /**
     * Returns the class chosen in the static block, so callers can create field info objects of
     * the same type as this util.
     */
    public static Class<?> getReportsFieldInfoClass()
    {
        return reportsFieldInfo;
    }

    public static Class<?> getReportsValueInfoClass()
    {
        return reportsValueInfo;
    }

    /**
     * This util will fetch all the fields(ordered by priority) of the reports
     * view row
     * <p>
     *
     * @param viewTabId
     * @return {@code ArrayList}
     * @throws Exception
     */
    public static ArrayList<? extends ReportsFieldInfo> getRowFields(Long viewTabId) throws Exception
    {
        /*
         * SELECT FwReportsViewsRows.*,ADSFields.FIELD_ID,
         * ADSFields.NAME,ADSFields.IS_PREDEFINED,ADSFields.FIELD_TYPE_ID,
         * ADSFields.RUN_TIME_TYPE_ID, ADSFieldTypes.*,
         * ADSFieldRunTimeTypes.* FROM FwReportsViewsRows INNER JOIN
         * ADSFields ON
         * FwReportsViewsRows.FIELD_ID=ADSFields.FIELD_ID LEFT JOIN
         * ADSFieldTypes ON
         * ADSFields.FIELD_TYPE_ID=ADSFieldTypes.FIELD_TYPE_ID LEFT JOIN
         * ADSFieldRunTimeTypes ON
         * ADSFields.RUN_TIME_TYPE_ID=ADSFieldRunTimeTypes
         * .RUN_TIME_TYPE_ID WHERE
         * FwReportsViewsRows.VIEW_ID='namevalue' ORDER BY
         * FwReportsViewsRows.PRIORITY ASC;
         */

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsRows"));
        // Only the ADSFields columns that setADSFieldDetails reads are selected, along with every
        // column of the view row and of both type tables.
        selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsRows", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "IS_PREDEFINED"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "RUN_TIME_TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
        // The inner join drops any view row whose FIELD_ID has no ADSFields row. The left joins
        // below keep fields that have no type or run time type.
        selectQuery.addJoin(new Join("FwReportsViewsRows", "ADSFields", new String[]
        {
            "FIELD_ID"
        }, new String[]
        {
            "FIELD_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
        {
            "FIELD_TYPE_ID"
        }, new String[]
        {
            "FIELD_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsRows", "VIEW_ID"), viewTabId,
                QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsRows", "PRIORITY"), true));
        // Runs the query and returns the matched rows of every joined table, grouped by table, in
        // one data object.
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

        ArrayList<ReportsFieldInfo> rowFields = new ArrayList<ReportsFieldInfo>();
        // Each view row gives one field info, in the order the data object yields the
        // FwReportsViewsRows rows.
        for (Iterator<?> it = dobj.getRows("FwReportsViewsRows"); it.hasNext();)
        {
            Row row = (Row) it.next();
            // newInstance needs an accessible no-argument constructor on the configured class. Any
            // failure here is thrown to the caller.
            ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
            setADSFieldDetails(fieldInfo, dobj, row);
            // SORT_BY and SIZE are read only when the row carries those columns. Otherwise the
            // sort type is null and the size is -1.
            fieldInfo.setSortType(row.getColumns().contains("SORT_BY") ? (String) row.get("SORT_BY") : null);
            fieldInfo.setSize(row.getColumns().contains("SIZE") ? (Integer) row.get("SIZE") : -1);
            rowFields.add(fieldInfo);
        }
        return rowFields;
    }

    /**
     * Sets the ADS Field Details like Field Id, Field name, run time and field
     * type to a Field Info Row Object constructed.
     *
     * @param fieldInfo
     *            Field Info Obj to set the Field Details
     * @param dObj
     *            dObj that has ADSFields, ADSFieldTypes and
     *            ADSFieldRuntimeTypes details
     * @param reportsViewsRows
     *            Row that has Field id Value to find for getting the ADSField
     *            details
     * @throws DataAccessException
     */
    public static void setADSFieldDetails(ReportsFieldInfo fieldInfo, DataObject dObj, Row reportsViewsRows)
            throws DataAccessException
    {
        // getRow with a reference row follows the join relation inside the data object to the
        // related row. The ADSFields row is read without a null check, so the data object must
        // hold the field row for this reference row; the callers' inner joins to ADSFields provide
        // it.
        Row adsFieldRow = dObj.getRow("ADSFields", reportsViewsRows);
        // The two type rows come from left joins and may be absent. Their client ids are set only
        // when the row is present, and otherwise the field info keeps whatever it already holds.
        Row adsFieldTypesRow = dObj.getRow("ADSFieldTypes", adsFieldRow);
        Row adsFieldRunTimeTypesRow = dObj.getRow("ADSFieldRunTimeTypes", adsFieldRow);

        fieldInfo.setFieldId((Long) adsFieldRow.get("FIELD_ID"));
        fieldInfo.setFieldKey((String) adsFieldRow.get("NAME"));
        fieldInfo.setPredefined((Boolean) adsFieldRow.get("IS_PREDEFINED"));
        if (adsFieldTypesRow != null)
        {
            fieldInfo.setFieldTypeClientID((Integer) adsFieldTypesRow.get("FIELD_TYPE_CLIENT_ID"));
        }
        if (adsFieldRunTimeTypesRow != null)
        {
            fieldInfo.setRunTimeTypeClientID((Integer) adsFieldRunTimeTypesRow.get("RUN_TIME_TYPE_CLIENT_ID"));
        }

    }

    /**
     * This util will fetch the first field(in the priority order) of the
     * reports column along with its column values
     * <p>
     *
     * @param viewTabId
     * @return {@code SingleKeyMultiValHolder}
     * @throws Exception
     */
    public static SingleKeyMultiValHolder<? extends ReportsFieldInfo, String> getColumnFields(Long viewTabId)
            throws Exception
    {
        /*
         * SELECT FwReportsViewsColumns.*,
         * FwReportsViewsColumnValues.*, ADSFields.FIELD_ID, ADSFields.NAME,
         * ADSFields.IS_PREDEFINED,ADSFields.FIELD_TYPE_ID,
         * ADSFields.RUN_TIME_TYPE_ID, ADSFieldTypes.*,
         * ADSFieldRunTimeTypes.* FROM FwReportsViewsColumns INNER JOIN
         * ADSFields ON
         * FwReportsViewsColumns.FIELD_ID=ADSFields.FIELD_ID LEFT JOIN
         * FwReportsViewsColumnValues ON
         * FwReportsViewsColumns.COLUMN_ID=FwReportsViewsColumnValues
         * .COLUMN_ID LEFT JOIN ADSFieldTypes ON
         * ADSFields.FIELD_TYPE_ID=ADSFieldTypes.FIELD_TYPE_ID LEFT JOIN
         * ADSFieldRunTimeTypes ON
         * ADSFields.RUN_TIME_TYPE_ID=ADSFieldRunTimeTypes
         * .RUN_TIME_TYPE_ID WHERE
         * FwReportsViewsColumns.VIEW_ID='namevalue' ORDER BY
         * FwReportsViewsColumns.PRIORITY ASC;
         */
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsColumns"));
        // Same shape as getRowFields, plus a left join to the column values so that a column field
        // with no values is still returned.
        selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsColumns", "*"));
        selectQuery.addSelectColumn(Column.getColumn("FwReportsViewsColumnValues", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "IS_PREDEFINED"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "FIELD_TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFields", "RUN_TIME_TYPE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSFieldRunTimeTypes", "*"));
        selectQuery.addJoin(new Join("FwReportsViewsColumns", "ADSFields", new String[]
        {
            "FIELD_ID"
        }, new String[]
        {
            "FIELD_ID"
        }, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("FwReportsViewsColumns", "FwReportsViewsColumnValues", new String[]
        {
            "COLUMN_ID"
        }, new String[]
        {
            "COLUMN_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
        {
            "FIELD_TYPE_ID"
        }, new String[]
        {
            "FIELD_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsColumns", "VIEW_ID"), viewTabId,
                QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsColumns", "PRIORITY"), true));
        // All matching columns, values and field details arrive together in this one data object.
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

        SingleKeyMultiValHolder<ReportsFieldInfo, String> columnFields = new SingleKeyMultiValHolder<ReportsFieldInfo, String>();
        // getRow with only a table name gives a single FwReportsViewsColumns row, so one column
        // field is read even when the view maps several columns.
        Row row = dobj.getRow("FwReportsViewsColumns");
        // With no column row for the view, the holder is returned with no key and no values.
        if (row != null)
        {

            ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
            setADSFieldDetails(fieldInfo, dobj, row);
            fieldInfo.setSortType(row.getColumns().contains("SORT_BY") ? (String) row.get("SORT_BY") : null);
            fieldInfo.setSize(row.getColumns().contains("SIZE") ? (Integer) row.get("SIZE") : -1);
            columnFields.setKey(fieldInfo);

            // Every FwReportsViewsColumnValues row in the data object is added as a value. The
            // rows are not filtered by the COLUMN_ID of the key row.
            if (dobj.size("FwReportsViewsColumnValues") > 0)
            {
                for (Iterator<?> it = dobj.getRows("FwReportsViewsColumnValues"); it.hasNext();)
                {
                    // The row variable is reused here, so after this loop it no longer refers to
                    // the column row.
                    row = (Row) it.next();
                    columnFields.addValue((String) row.get("COLUMN_VALUE_NAME"));
                }
            }
        }
        return columnFields;
    }

    /**
     * This util will fetch all the data fields for the particular reports view.
     * <p>
     *
     * @param viewTabId
     * @return {@code ArrayList}
     * @throws Exception
     */
    public static ArrayList<? extends ReportsFieldInfo> getDataFields(Long viewTabId) throws Exception
    {
        // SELECT * FROM FwReportsViewsData INNER JOIN ADSFields ON
        // FwReportsViewsData.FIELD_ID=ADSFields.FIELD_ID WHERE
        // FwReportsViewsData.VIEW_ID='namevalue' ORDER BY
        // FwReportsViewsData.PRIORITY ASC;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsData"));
        // Selects all columns of both joined tables.
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("FwReportsViewsData", "ADSFields", new String[]
        {
            "FIELD_ID"
        }, new String[]
        {
            "FIELD_ID"
        }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsData", "VIEW_ID"), viewTabId,
                QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsData", "PRIORITY"), true));
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        ArrayList<ReportsFieldInfo> rowFields = new ArrayList<ReportsFieldInfo>();
        // Walks the ADSFields rows and reaches each view data row through the join. Only the field
        // key, aggregation type and display name are set, so the field id, predefined flag and
        // client ids stay unset.
        for (Iterator<?> it = dobj.getRows("ADSFields"); it.hasNext();)
        {
            Row row = (Row) it.next();
            Row reportsViewsDataRow = dobj.getRow("FwReportsViewsData", row);
            ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
            fieldInfo.setFieldKey((String) row.get("NAME"));
            // toString needs TYPE and DISPLAY_NAME to be non-null. A null value in either column
            // ends the whole call with an exception.
            fieldInfo.setAggregationType(reportsViewsDataRow.get("TYPE").toString());
            fieldInfo.setDisplayName(reportsViewsDataRow.get("DISPLAY_NAME").toString());
            rowFields.add(fieldInfo);
        }
        return rowFields;
    }

    /**
     * This util will fetch all the data fields for the particular reports view.
     * <br>
     * This will also fetch the data might be represented by some values.
     * <p>
     *
     * @param viewTabId
     * @return {@code ArrayList}
     * @throws Exception
     */
    public static ArrayList<? extends ReportsFieldInfo> getDataFieldsWithDataRep(Long viewTabId)
            throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsViewsData"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("FwReportsViewsData", "ADSFields", new String[]
        {
            "FIELD_ID"
        }, new String[]
        {
            "FIELD_ID"
        }, Join.INNER_JOIN));
        // A left join, so data fields with no representation rows are still returned.
        selectQuery.addJoin(new Join("FwReportsViewsData", "FwReportsViewsDataRep", new String[]
        {
            "DATA_ID"
        }, new String[]
        {
            "DATA_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
        {
            "FIELD_TYPE_ID"
        }, new String[]
        {
            "FIELD_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsViewsData", "VIEW_ID"), viewTabId,
                QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsViewsData", "PRIORITY"), true));
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);

        ArrayList<ReportsFieldInfo> dataFields = new ArrayList<ReportsFieldInfo>();

        // An empty result gives an empty list rather than null.
        if (dobj != null && !dobj.isEmpty())
        {
            for (Iterator<?> it = dobj.getRows("ADSFields"); it.hasNext();)
            {
                Row adsFieldRow = (Row) it.next();
                Row reportsViewsDataRow = dobj.getRow("FwReportsViewsData", adsFieldRow);
                ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
                // Here the ADSFields row itself is the reference row, while the other callers pass
                // a view or mapping row.
                setADSFieldDetails(fieldInfo, dobj, adsFieldRow);
                fieldInfo.setAggregationType(reportsViewsDataRow.get("TYPE").toString());
                fieldInfo.setDisplayName(reportsViewsDataRow.get("DISPLAY_NAME").toString());
                // The check covers the whole data object. If any data field has representation
                // rows, every field gets a list, which is empty for a field with none. If no field
                // has any, no field's list is set.
                if (dobj.size("FwReportsViewsDataRep") > 0)
                {
                    // Using the data row as reference limits the result to the representation rows
                    // joined to this DATA_ID.
                    Iterator<?> itr = dobj.getRows("FwReportsViewsDataRep", reportsViewsDataRow);
                    ArrayList<ReportValueInfo> dataFieldRepValues = new ArrayList<ReportValueInfo>();
                    while (itr.hasNext())
                    {
                        Row row = (Row) itr.next();
                        ReportValueInfo valueInfo = (ReportValueInfo) reportsValueInfo.newInstance();
                        valueInfo.setFieldValue((String) row.get("FIELD_VALUE"));
                        valueInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
                        valueInfo.setImagePath((String) row.get("IMAGE"));
                        valueInfo.setConditonType((String) row.get("CONDITION_TYPE"));
                        dataFieldRepValues.add(valueInfo);
                    }
                    fieldInfo.setReportViewDataRep(dataFieldRepValues);
                }
                dataFields.add(fieldInfo);
            }
        }
        return dataFields;
    }

    /**
     * This util will fetch all the fields for the particular reports
     * <p>
     *
     * @param reportId
     * @return {@code ArrayList}
     * @throws Exception
     */
    public static ArrayList<? extends ReportsFieldInfo> getTableFields(Long reportId)
            throws Exception
    {
        // With the user-based property on, the layout for the id from UserHandler replaces the
        // report-wide one, and the query below is never built.
        if(isUserFields)
        {
            return getTableUserFields(reportId, UserHandler.getUserId());
        }
        
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
        {
            "FIELD_TYPE_ID"
        }, new String[]
        {
            "FIELD_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, Join.LEFT_JOIN));
        // The inner join keeps only fields mapped to the report. The REPORT_ID criteria depends on
        // this join.
        selectQuery.addJoin(new Join("ADSFields", "FwReportsVsADSFields", new String[]
        {
            "FIELD_ID"
        }, new String[]
        {
            "FIELD_ID"
        }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId,
                QueryConstants.EQUAL));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), true));
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        // Walks the mapping rows so that each field info carries its report-specific settings.
        // setADSFieldDetails then reaches the ADSFields row through the mapping row.
        Iterator<?> itReportsVsFields = dobj.getRows("FwReportsVsADSFields");
        ArrayList<ReportsFieldInfo> fields = new ArrayList<ReportsFieldInfo>();
        while (itReportsVsFields.hasNext())
        {
            ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
            Row reportsVsFieldsrow = (Row) itReportsVsFields.next();
            // Unlike getTableUserFields, this path sets export exclusion, custom expression,
            // hidden and fetch-always, and leaves the mandatory and filterable flags unset.
            fieldInfo.setDisplayName((String) reportsVsFieldsrow.get("DISPLAY_NAME"));
            fieldInfo.setEnabled((Boolean) reportsVsFieldsrow.get("IS_ENABLED"));
            fieldInfo.setExcludedInExport((Boolean) reportsVsFieldsrow.get("IS_EXCLUDED_IN_EXPORT"));
            fieldInfo.setCustomExpression((String) reportsVsFieldsrow.get("CUSTOMEXPRESSION"));
            fieldInfo.setSearchable((Boolean) reportsVsFieldsrow.get("IS_SEARCHABLE"));
            fieldInfo.setHidden((Boolean) reportsVsFieldsrow.get("IS_HIDDEN"));
            fieldInfo.shouldDataBeFetchedAlways((Boolean)reportsVsFieldsrow.get("FETCH_ALWAYS") );
            setADSFieldDetails(fieldInfo, dobj, reportsVsFieldsrow);
            fields.add(fieldInfo);
        }
        return fields;
    }

     /**
     * The table fields of the report, each held as the key of its own holder, in the order of
     * getTableFields.
     */
    public static java.util.List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> getTableFieldHolders(Long reportId)
            throws Exception
    {
        // Each holder gets a key and no values. Because the list comes from getTableFields, the
        // user-based property applies here too.
        java.util.List<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>> fields = new ArrayList<SingleKeyMultiValHolder<? extends ReportsFieldInfo, ReportsFieldInfo>>();
        for (ReportsFieldInfo fieldInfo : getTableFields(reportId))
        {
            SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo> rowField = new SingleKeyMultiValHolder<ReportsFieldInfo, ReportsFieldInfo>();
            rowField.setKey(fieldInfo);
            fields.add(rowField);
        }
        return fields;
    }

    /**
     * This util will fetch all the user fields for the particular reports
     * <p>
     *
     * @param reportId
     * @param userId
     * @return {@code ArrayList}
     * @throws Exception
     */
    public static ArrayList<? extends ReportsFieldInfo> getTableUserFields(Long reportId, Long userId)
            throws Exception
    {
        ArrayList<ReportsFieldInfo> fields = new ArrayList<ReportsFieldInfo>();
        // Set only when the user has rows for this report. It tells the loop below whether to take
        // IS_ENABLED from those rows.
        boolean isUserBasedColumnSet = false;

        // First query: this user's rows for the report, found through the mapping table. Its
        // result decides how the main query is shaped and later supplies the IS_ENABLED override.
        SelectQuery userFieldQuery = new SelectQueryImpl(Table.getTable("FwReportsUserFields"));
        userFieldQuery.addSelectColumn(Column.getColumn("FwReportsUserFields", "*"));
        Criteria userFieldCrit = new Criteria(Column.getColumn("FwReportsUserFields", "USER_ID"), userId, QueryConstants.EQUAL);
        // This criteria refers to FwReportsVsADSFields, so it works only on a query that joins
        // that table, as this query and the main query both do.
        userFieldCrit = userFieldCrit.and(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId,
                QueryConstants.EQUAL));
        userFieldQuery.setCriteria(userFieldCrit);
        userFieldQuery.addJoin(new Join("FwReportsUserFields", "FwReportsVsADSFields", new String[]
            {
                "MAPPING_ID"
            }, new String[]
            {
                "UNIQUE_ID"
            }, Join.INNER_JOIN));
        DataObject userFieldsDObj = DBHandler.getPersistenceObject().get(userFieldQuery);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFields"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldTypes", new String[]
        {
            "FIELD_TYPE_ID"
        }, new String[]
        {
            "FIELD_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "ADSFieldRunTimeTypes", new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, new String[]
        {
            "RUN_TIME_TYPE_ID"
        }, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("ADSFields", "FwReportsVsADSFields", new String[]
        {
            "FIELD_ID"
        }, new String[]
        {
            "FIELD_ID"
        }, Join.INNER_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("FwReportsVsADSFields", "REPORT_ID"), reportId,
                QueryConstants.EQUAL));
        // When the user has any rows for this report, the main query inner-joins them, swaps in
        // the user criteria and sorts by the user's PRIORITY, so fields without a user row drop
        // out. Otherwise the report-wide PRIORITY order is used.
        if(userFieldsDObj.size("FwReportsUserFields") > 0)
        {
            selectQuery.addJoin(new Join("FwReportsVsADSFields", "FwReportsUserFields", new String[]
                {
                    "UNIQUE_ID"
                }, new String[]
                {
                    "MAPPING_ID"
                }, Join.INNER_JOIN));
            // Replaces the report-only criteria set above. The user criteria still carries the
            // same REPORT_ID condition.
            selectQuery.setCriteria(userFieldCrit);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsUserFields", "PRIORITY"), true));
            isUserBasedColumnSet = true;
        } else
        {
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("FwReportsVsADSFields", "PRIORITY"), true));
        }
        DataObject dobj = DBHandler.getPersistenceObject().get(selectQuery);
        Row row = null;
        // The two iterators are walked in step: the first ADSFields row is paired with the first
        // mapping row, the second with the second, and so on. The loop ends when either iterator
        // runs out, so it depends on both tables yielding their rows in matching order.
        Iterator<?> itFields = dobj.getRows("ADSFields");
        Iterator<?> itReportsVsFields = dobj.getRows("FwReportsVsADSFields");
        while (itFields.hasNext() && itReportsVsFields.hasNext())
        {
            ReportsFieldInfo fieldInfo = (ReportsFieldInfo) reportsFieldInfo.newInstance();
            row = (Row) itFields.next();
            // The ADSFields row is its own reference row here, as in getDataFieldsWithDataRep.
            setADSFieldDetails(fieldInfo, dobj, row);

            row = (Row) itReportsVsFields.next();
            fieldInfo.setDisplayName((String) row.get("DISPLAY_NAME"));
            fieldInfo.setEnabled((Boolean) row.get("IS_ENABLED"));
            fieldInfo.setMandatory((Boolean) row.get("IS_MANDATORY"));
            fieldInfo.setFilterable((Boolean) row.get("IS_FILTERABLE"));
            fieldInfo.setSearchable((Boolean) row.get("IS_SEARCHABLE"));
            if(isUserBasedColumnSet)
            {
                // The user row is found by MAPPING_ID equal to the mapping row's UNIQUE_ID. Its
                // IS_ENABLED replaces the report-wide value set just above.
                Row userFieldRow = userFieldsDObj.getRow("FwReportsUserFields", new Criteria(Column.getColumn("FwReportsUserFields", "MAPPING_ID"), row.get("UNIQUE_ID"), QueryConstants.EQUAL));
                fieldInfo.setEnabled((Boolean) userFieldRow.get("IS_ENABLED"));
            }
            fields.add(fieldInfo);
        }

        return fields;
    }
    /**
     * Finds the Run Time Type ID for the Run Time Type
     * @throws Exception 
     */
    public static Long getRunTimeTypeId(DataObject runTimeTypeDataObject, String runTimeType) throws Exception {

        // Looks in the given data object first, so a caller that already loaded the run time types
        // avoids a database read. A miss falls back to the database lookup, which may return null.
        Criteria runTimeTypeCriteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"),
                runTimeType,
                QueryConstants.EQUAL);
        Row runTimeTypeRow = runTimeTypeDataObject.getRow("ADSFieldRunTimeTypes", runTimeTypeCriteria);
        Long stringRunTimeTypeId;

        if (runTimeTypeRow != null) {
            stringRunTimeTypeId = (Long) runTimeTypeRow.get("RUN_TIME_TYPE_ID");

        }
        else
        {
            stringRunTimeTypeId = getRunTimeTypeId(runTimeType);
        } 
        
        return stringRunTimeTypeId;
    }
    
    /**
     * Finds the Run Time Type ID for the Run Time Type
     * @param runTimeType
     * @return the Run Time Type ID, or null if not found
     */
    public static Long getRunTimeTypeId(String runTimeType) {

        Criteria runTimeTypeCriteria = new Criteria(Column.getColumn("ADSFieldRunTimeTypes", "RUN_TIME_TYPE"),
                runTimeType,
                QueryConstants.EQUAL);
        // getFirstRow takes one matching row, so duplicate RUN_TIME_TYPE values resolve to a
        // single id. No match gives null.
        Row runTimeTypeRow = DBUtil.getFirstRow("ADSFieldRunTimeTypes", runTimeTypeCriteria);
        return  ((Long) (runTimeTypeRow != null ? runTimeTypeRow.get("RUN_TIME_TYPE_ID") : null));
    }

    /**
     * Finds the Field Type ID for the Field Type. If the Field Type Row is not
     * in the given data object, it is fetched from the database
     * 
     * @param fieldTypeDataObject
     * @param fieldType
     * @throws Exception
     */
    public static Long getFieldTypeId(DataObject fieldTypeDataObject, String fieldType) throws Exception {
        // Same lookup order as getRunTimeTypeId, but the fallback builds its own query on
        // ADSFieldTypes.
        Criteria fieldTypeCriteria = new Criteria(Column.getColumn("ADSFieldTypes", "FIELD_TYPE"), fieldType, QueryConstants.EQUAL);
        Row fieldTypeRow = fieldTypeDataObject.getRow("ADSFieldTypes", fieldTypeCriteria);

        if (fieldTypeRow != null) {
            Long stringFieldTypeId = (Long) fieldTypeRow.get("FIELD_TYPE_ID");
            return stringFieldTypeId;
        }
        else
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSFieldTypes"));
            selectQuery.addSelectColumn(Column.getColumn("ADSFieldTypes", "*"));
            selectQuery.setCriteria(fieldTypeCriteria);

            DataObject fieldTypeDbDataObject = DBHandler.getPersistenceObject().get(selectQuery);
           
            // A field type that is absent from both the data object and the table gives no row
            // here, so the next line throws instead of returning null.
            fieldTypeRow = fieldTypeDbDataObject.getRow("ADSFieldTypes");
            Long stringFieldTypeId = (Long) fieldTypeRow.get("FIELD_TYPE_ID");
            return stringFieldTypeId;
        }
    }
    
    public static Row getFieldConfigRow(Long fieldId) {
        try{
            String[] joinColumns = {"FIELD_ID"};
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FwReportsFieldConfig"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Starts from FwReportsFieldConfig and left-joins ADSFields. The criteria on
            // ADSFields.FIELD_ID then keeps only the config rows joined to that field.
            selectQuery.addJoin(new Join("FwReportsFieldConfig", "ADSFields", joinColumns, joinColumns, Join.LEFT_JOIN));
            selectQuery.setCriteria(new Criteria(Column.getColumn("ADSFields", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
            DataObject fieldConfigDobj = DBHandler.getPersistenceObject().get(selectQuery);
            
            // Returns one config row, or null when the field has no config row.
            return fieldConfigDobj.getRow("FwReportsFieldConfig");
        }
        catch(DataAccessException dae) {
            // A data access failure also gives null, the same result as a missing config row, so
            // callers cannot tell the two cases apart.
            return null;
        }
    }

}
