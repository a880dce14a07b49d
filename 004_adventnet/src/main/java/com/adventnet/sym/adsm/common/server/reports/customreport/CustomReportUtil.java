package com.adventnet.sym.adsm.common.server.reports.customreport;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.resultview.ColumnCustomizationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;
import org.json.JSONObject;

public class CustomReportUtil
{
    private static Logger reportLogger = Logger.getLogger(CustomReportUtil.class.getName());
    public static final ArrayList<Integer> multiDCAttribIds = new ArrayList<Integer>(Arrays.asList(
            1029,
            1030,
            1032,
            1036,
            1192,
            1193,
            3019,
            3033));
    public static int CRV_COLUMN_LIMIT_SIZE = 5;
    private static final Long[] USER_OBJECT_MENUS = {29L, 16L, 18L, 19L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 30L};
    private static final Long[] GROUP_OBJECT_MENUS = {14L, 34L, 35L, 15L, 30L};
    private static final Long[] COMPUTER_OBJECT_MENUS = {8L, 17L, 20L, 21L, 9L, 10L, 30L};
    private static final Long[] CONTACT_OBJECT_MENUS = {36L, 30L};
    public static final String ADSMCRREPORTINPUTVALS = "ADSMCRReportInputVals";
    public static final String ADSMCRREPORTINPUTMULTIVALS = "ADSMCRReportInputMultiVals";
    public static final String REPORTMAPPINGID = "REPORT_MAPPING_ID";
    public static final Integer ADSEARCH_REPORT_ID = 20000;
    public static final Integer CUSTOM_REPORT_ID_RANGE_START = 20001;
    public static final Integer CUSTOM_REPORT_ID_RANGE_END = 30000;
    
    public static ArrayList<Integer> getCustomReportIds()
    {
        ArrayList<Integer> reportIds = new ArrayList<Integer>();
        try
        {
            // Criteria operators 4 and 7 bound REPORT_ID to the inclusive range 20001..30000,
            // which excludes ADSEARCH_REPORT_ID 20000. An empty list is returned both when no rows
            // match and when the lookup throws.
            Criteria crit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_START, 4);
            crit = crit.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_END, 7));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", crit);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMReports");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    reportIds.add((Integer) r.get("REPORT_ID"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return reportIds;
    }
    public static ArrayList<Long> getActionIds()
    {
        ArrayList<Long> actionIds = new ArrayList<Long>();
        try
        {
            // Same 20001..30000 REPORT_ID range as getCustomReportIds, but collects ACTION_ID
            // values instead.
            Criteria crit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_START, 4);
            crit = crit.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_END, 7));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", crit);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMReports");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    // The cast assumes ACTION_ID holds a Long. A value of another type throws and
                    // ends the loop, returning only the ids gathered so far.
                    actionIds.add((Long) r.get("ACTION_ID"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return actionIds;
    }
    /**
     * A null id counts as missing. A failed lookup also reports false.
     */
    public static boolean isSubCategoryExists(Long subCategoryId)
    {
        try
        {
            if(subCategoryId == null)
            {
                return false;
            }
            Criteria c = new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMSubCategory", c);
            if (dataObj.isEmpty())
                return false;
            else
                return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Highest SUB_CATEGORY_ID among children of parent 200. Returns 0 on error. The result is null
     * when the table has such rows but none match, because MAX over no rows is null.
     */
    public static Long getMaxCustomReportSubCategoryId()
    {
        Connection con = null;
        DataSet ds = null;
        Long maxSubCategoryId = 0L;
        try
        {
            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSubCategory"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMSubCategory", "PARENT_ID"), 200L, 0));
            Column col = Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID").maximum();
            col.setColumnAlias("MAX_SUB_CATEGORY_ID");
            query.addSelectColumn(col);
            
            ds = RelationalAPI.getInstance().executeQuery(query, con);
            // An aggregate query yields one row, so the loop simply keeps that single value.
            while(ds!=null && ds.next())
            {
                maxSubCategoryId = (Long)ds.getValue("MAX_SUB_CATEGORY_ID");
            }
        }
        catch (Exception e)
        {
             e.printStackTrace();
             return maxSubCategoryId;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(ds, con);
        }
        return maxSubCategoryId;
    }
    /**
     * Highest REPORT_ID among reports whose sub-category has parent 200, found through the join on
     * SUB_CATEGORY_ID. Returns 0 on failure, and may return null when nothing matches.
     */
    public static Integer getMaxCustomReportId()
    {
        Connection con = null;
        DataSet ds = null;
        Integer maxReportId = 0;
        try
        {
            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMSubCategory"));
            query.addJoin(new Join(Table.getTable("ADSMSubCategory"), Table.getTable("ADSMReports"),  
                new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, 2));
            query.setCriteria(new Criteria(Column.getColumn("ADSMSubCategory", "PARENT_ID"), 200L, 0));
            Column col = Column.getColumn("ADSMReports", "REPORT_ID").maximum();
            col.setColumnAlias("MAX_REPORT_ID");
            query.addSelectColumn(col);
            
            ds = RelationalAPI.getInstance().executeQuery(query, con);
            while(ds!=null && ds.next())
            {
                maxReportId = (Integer)ds.getValue("MAX_REPORT_ID");
            }
        }
        catch (Exception e)
        {
             e.printStackTrace();
             return maxReportId;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(ds, con);
        }
        return maxReportId;
    }
    /**
     * With the flag set, it searches actions whose parent is 32001. Otherwise it searches
     * ACTION_ID values above 32100 and up to 33000, with operators 5 and 7. It returns 0 on error
     * and may return null when no action matches.
     */
    public static Long getMaxCustomReportActionId(boolean isForSubCategory)
    {
        Connection con = null;
        DataSet ds = null;
        Long maxActionId = 0L;
        
        try
        {
            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
            if(isForSubCategory)
            {
                query.setCriteria(new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), 32001L, 0));
            }
            else
            {
                Criteria c = new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), 32100L, 5);
                c = c.and(new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), 33000L, 7));
                query.setCriteria(c);
            }
            
            Column col = Column.getColumn("ADMPActionDetails", "ACTION_ID").maximum();
            col.setColumnAlias("MAX_ACTION_ID");
            query.addSelectColumn(col);
            
            ds = RelationalAPI.getInstance().executeQuery(query, con);
            while(ds!=null && ds.next())
            {
                maxActionId = (Long)ds.getValue("MAX_ACTION_ID");
            }
        }
        catch (Exception e)
        {
             e.printStackTrace();
             return maxActionId;
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(ds, con);
        }
        return maxActionId;
    }
    /**
     * Links a sub-category to its action by name: finds the action under parent 32001 whose
     * ACTION_NAME equals SUB_CATEGORY_NAME. Returns 0 when either lookup finds nothing. Database
     * errors propagate to the caller, unlike the other lookups here.
     */
    public static Long getSubCategoryActionId(Long subCategoryId) throws Exception
    {
        Long actionId = 0L;
        DataObject dataObj = CommonUtil.getPersistence().get("ADSMSubCategory", new Criteria(Column.getColumn("ADSMSubCategory", "SUB_CATEGORY_ID"), subCategoryId, 0));
        if (!dataObj.isEmpty())
        {
            Row r = dataObj.getFirstRow("ADSMSubCategory");
            String subCategoryName = (String) r.get("SUB_CATEGORY_NAME");
            Criteria c = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), 32001L, 0);
            c = c.and(new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_NAME"), subCategoryName, 0));
            dataObj = CommonUtil.getPersistence().get("ADMPActionDetails", c);
            if (!dataObj.isEmpty())
            {
                r = dataObj.getFirstRow("ADMPActionDetails");
                actionId = (Long) r.get("ACTION_ID");
            }
        }
        return actionId;
    }
    /**
     * Reads the first ADSMCRAudit row for the report. User names pass through the resource bundle,
     * and times are formatted for the given login. Returns an empty object if there is no row, and
     * a partly filled one if a step throws.
     */
    public static JSONObject getAuditEntries(Integer reportId, Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject auditEntries =  new JSONObject();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSMCRAudit", "REPORT_ID"), reportId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMCRAudit", c);
            if (!dataObject.isEmpty())
            {
                Row r = dataObject.getFirstRow("ADSMCRAudit");
                auditEntries.put("CREATED_LOGIN_ID", (Long) r.get("CREATED_BY"));
                auditEntries.put("MODIFIED_LOGIN_ID", (Long) r.get("MODIFIED_BY"));
                auditEntries.put("CREATED_BY", rb.getString(HelpdeskUtil.getLoginUserName((Long) r.get("CREATED_BY"))));
                auditEntries.put("MODIFIED_BY", rb.getString(HelpdeskUtil.getLoginUserName((Long) r.get("MODIFIED_BY"))));
                Long createdTime = (Long) r.get("CREATED_TIME");
                auditEntries.put("CREATED_TIME", DateTimeUtil.formatDate(createdTime,loginId));
                Long modifiedTime = (Long) r.get("MODIFIED_TIME");
                auditEntries.put("MODIFIED_TIME", DateTimeUtil.formatDate(modifiedTime,loginId));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return auditEntries;
    }
    /**
     * Returns 0 when the report has no audit row or the lookup fails. The rb parameter is not
     * used.
     */
    public static Long getCreatedBy(Integer reportId, AdventNetResourceBundle rb)
    {
        Long createdBy = 0L;
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSMCRAudit", "REPORT_ID"), reportId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMCRAudit", c);
            if (!dataObject.isEmpty())
            {
                Row r = dataObject.getFirstRow("ADSMCRAudit");
                createdBy = (Long) r.get("CREATED_BY");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return createdBy;
    }
    /**
     * Lists every OBJECT_ID mapped to the report. The list is empty on no match or on error.
     */
    public static ArrayList getObjectIds(Integer reportId)
    {
        ArrayList objectIds = new ArrayList();
        try
        {
            Criteria c = new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRObjectMapping", c);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMCRObjectMapping");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    objectIds.add((Integer) r.get("OBJECT_ID"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return objectIds;
    }
    /**
     * A null objectId returns attributes across all of the report's objects. Results are sorted by
     * ATTRIB_ID ascending, and the view-column defaults depend on that order.
     */
    public static ArrayList getAttributeIds(Integer reportId, Integer objectId)
    {
        ArrayList attribIds = new ArrayList();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRObjectMapping"));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRColumnMapping"), 
                new String[] { "CR_OBJECT_MAPPING_ID" }, new String[] { "CR_OBJECT_MAPPING_ID" }, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, 0);
            if(objectId != null)
            {
                c = c.and(new Criteria(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"), objectId,  0));
            }
            query.setCriteria(c);
            query.addSortColumn(new SortColumn("ADSMCRColumnMapping", "ATTRIB_ID", true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMCRColumnMapping");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    attribIds.add((Integer) r.get("ATTRIB_ID"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return attribIds;
    }
    /**
     * Builds one Properties entry per attribute row. HELP_TEXT defaults to an empty string because
     * Properties (a Hashtable) rejects null values. The other fields have no such default, so a
     * null in any of them throws and ends the list early.
     */
    public static ArrayList getAttributes(Integer reportId, Integer objectId)
    {
        ArrayList attributes = new ArrayList();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRObjectMapping"));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRColumnMapping"), 
                new String[] { "CR_OBJECT_MAPPING_ID" }, new String[] { "CR_OBJECT_MAPPING_ID" }, 2));
            query.addJoin(new Join(Table.getTable("ADSMCRColumnMapping"), Table.getTable("ADSMAttributeDetails"),
                new String[] { "ATTRIB_ID" }, new String[] { "ATTRIB_ID" }, 2));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c = new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, 0);
            if(objectId != null)
            {
                c = c.and(new Criteria(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"), objectId,  0));
            }
            query.setCriteria(c);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMAttributeDetails");
                while (it.hasNext())
                {
                    Row attrRow = (Row) it.next();
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID", attrRow.get("ATTRIB_ID"));
                    prop.put("ATTRIB_DISP_NAME", attrRow.get("ATTRIB_DISP_NAME"));
                    prop.put("ATTRIB_LDAP_NAME", attrRow.get("ATTRIB_LDAP_NAME"));
                    prop.put("RELATIONAL_TYPE", attrRow.get("RELATIONAL_TYPE"));
                    prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
                    prop.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
                    prop.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
                    prop.put("IS_SORT", attrRow.get("IS_SORT"));
                    prop.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
                    prop.put("TRIM_SIZE", attrRow.get("TRIM_SIZE"));
                    prop.put("HELP_TEXT", attrRow.get("HELP_TEXT") != null ? attrRow.get("HELP_TEXT") : "");
                    attributes.add(prop);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return attributes;
    }
    /**
     * Rebuilds one login's view columns for a report object. Order of preference: still-valid
     * saved columns, then mandatory attributes for object list type 602, then the remaining
     * attribIds. The final list replaces the stored one through deleteAndInsertViewColumns. Any
     * exception is printed and the stored columns stay as they were.
     */
    public static void updateViewColumns(Integer reportId, Long loginId, Integer objectId, ArrayList attribIds)
    {
        try
        {
            ArrayList viewColumnList = new ArrayList();
            int index = 0;
            ArrayList reportColumnList = ColumnCustomizationHandler.getReportColumnList(reportId, objectId, loginId);
            // Keeps saved columns in their saved order, but only those still in attribIds, so
            // columns dropped from the report vanish from the view.
            for (int i = 0; i < reportColumnList.size(); i++)
            {
                Integer attribId = (Integer) reportColumnList.get(i);
                if (attribIds.contains(attribId))
                {
                    viewColumnList.add(attribId);
                    index++;
                }
            }
            
            // The mandatory-attribute fallback runs only when none of the saved columns survive
            // the filter against attribIds, so a layout that keeps even one column is never mixed
            // with the mandatory defaults.
            if(viewColumnList.isEmpty())
            {
                ArrayList objectList = new ArrayList();
                objectList.add(objectId);
                ArrayList uiMandatoryAttribList = ReportAttributesUtil.getUIMandatoryAttribs(Integer.valueOf(602), objectList);
                for(int counter = 0;counter < uiMandatoryAttribList.size() && viewColumnList.size() < CRV_COLUMN_LIMIT_SIZE;counter++)
                {
                    Integer attribId = (Integer) uiMandatoryAttribList.get(counter);
                    if (attribIds.contains(attribId))
                    {
                        viewColumnList.add(attribId);
                        index++;
                    }
                }
            }
            
            // Top-up pass: fills from attribIds in their given order until index reaches
            // CRV_COLUMN_LIMIT_SIZE, skipping ids already chosen. Because index also counts ids
            // kept from the saved layout, a saved layout larger than the limit is kept whole and
            // nothing is added here.
            for (int i = 0; index < CRV_COLUMN_LIMIT_SIZE && i < attribIds.size(); i++)
            {
                Integer attribId = (Integer) attribIds.get(i);
                if (!viewColumnList.contains(attribId))
                {
                    viewColumnList.add(attribId);
                    index++;
                }
            }
            ReportAttributeHandler.getInstance().deleteAndInsertViewColumns(reportId, loginId, objectId, viewColumnList);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Returns the saved view columns for this login. Only when none are saved does it build a
     * default of at most CRV_COLUMN_LIMIT_SIZE ids and store it. Mandatory attributes come first,
     * then the report's attributes in ascending ATTRIB_ID order. If the insert fails, the built
     * list is still returned but nothing is stored.
     */
    public static ArrayList getViewColumnIds(Long loginId, Integer reportId, Integer objectId)
    {
        ArrayList reportColumnList = new ArrayList();
        try
        {
            reportColumnList = ColumnCustomizationHandler.getReportColumnList(reportId, objectId, loginId);
            if (reportColumnList.isEmpty())
            {
                ArrayList objectList = new ArrayList();
                objectList.add(objectId);
                ArrayList availableColumnList = getAttributeIds(reportId, objectId);
                ArrayList uiMandatoryAttribList = ReportAttributesUtil.getUIMandatoryAttribs(Integer.valueOf(602), objectList);
                for(int counter = 0;counter < uiMandatoryAttribList.size() && reportColumnList.size() < CRV_COLUMN_LIMIT_SIZE;counter++)
                {
                    Integer attribId = (Integer) uiMandatoryAttribList.get(counter);
                    if(availableColumnList.contains(attribId))
                    {
                        reportColumnList.add(attribId);
                    }
                }
                
                // Fills the remaining slots from the report's own attributes, which arrive sorted
                // by ATTRIB_ID, skipping ones already taken.
                for (int i = 0; reportColumnList.size() < CRV_COLUMN_LIMIT_SIZE && i < availableColumnList.size(); i++)
                {
                    Integer attribId = (Integer) availableColumnList.get(i);
                    if (!reportColumnList.contains(attribId))
                    {
                        reportColumnList.add(attribId);
                    }
                }
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                // PRIORITY_ID starts at 1 and follows list order. For example, three default
                // columns get priorities 1, 2 and 3.
                int priority = 0;
                for (int i = 0; i < reportColumnList.size(); i++)
                {
                    Row row = new Row("ADSMViewReports");
                    row.set("REPORT_ID", reportId);
                    row.set("ATTRIB_ID", (Integer) reportColumnList.get(i));
                    row.set("LOGIN_ID", loginId);
                    priority++;
                    row.set("PRIORITY_ID", priority);
                    dataObj.addRow(row);
                }
                CommonUtil.getPersistence().add(dataObj);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return reportColumnList;
    }
}
