/*
 * Reads and assembles reports whose ids lie in the custom report range, using the ADSM* and
 * ADSMCR* tables. It looks up a report's columns, domains, OUs, filters, menu actions and
 * permissions. It also turns stored or JSON filter definitions into LDAP search strings, readable
 * filter text, or database Criteria. getReportDetails gathers a report's per-object base queries,
 * LDAP filters and report mappings into a Hashtable that getSearchString consumes. getReportQuery
 * supplies a mapped built-in report's query, returning null when it has none so that the stored
 * base query applies. Time clauses flow from getTimePeriodString into getTimebasedLDAPQuery,
 * getFutureTimebasedLDAPQuery or getFormatBasedLdapQuery. All state is static, and many lookups
 * catch and print their exceptions, returning an empty or default result.
 */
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
import java.util.Hashtable;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import java.util.logging.Level;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import org.json.JSONArray;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import java.util.List;
import com.adventnet.sym.adsm.common.server.CategoryHandler;
import javax.servlet.http.HttpServletRequest;
import java.util.HashMap;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.DashboardReportUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import javax.servlet.http.HttpSession;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.ds.query.DerivedTable;
import java.text.MessageFormat;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;

public class CustomReportUtil
{
    private static Logger reportLogger = Logger.getLogger(CustomReportUtil.class.getName());
    /**
     * Filter and view column ids that get special handling. getSearchString leaves filters on
     * these ids out of the LDAP string, and getMultiDCReportFilterCriteria turns only these
     * filters into database Criteria. The isMultiDCAttribsInFilters and containMultiDCViewColumn
     * checks test membership in this list. It is public and mutable, so a change made anywhere
     * affects all of those paths at once.
     */
    public static final ArrayList<Integer> multiDCAttribIds = new ArrayList<Integer>(Arrays.asList(
            1029,
            1030,
            1032,
            1036,
            1192,
            1193,
            3019,
            3033));
    /**
     * Cap on how many columns the default view selection fills in. updateViewColumns and
     * getViewColumnIds stop adding columns once their count reaches it. It is public and not
     * final, so changing it alters every later default selection.
     */
    public static int CRV_COLUMN_LIMIT_SIZE = 5;
    /**
     * Menu ids per object tab, in display order. getReportToMgmtActions picks USER_OBJECT_MENUS
     * for tab 1, GROUP_OBJECT_MENUS for 2, COMPUTER_OBJECT_MENUS for 3 and CONTACT_OBJECT_MENUS
     * for any other tab, then emits the selected menus in the array's order. Menu 30 is in every
     * array and is kept only when report actions exist for it.
     */
    private static final Long[] USER_OBJECT_MENUS = {29L, 16L, 18L, 19L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 30L};
    private static final Long[] GROUP_OBJECT_MENUS = {14L, 34L, 35L, 15L, 30L};
    private static final Long[] COMPUTER_OBJECT_MENUS = {8L, 17L, 20L, 21L, 9L, 10L, 30L};
    private static final Long[] CONTACT_OBJECT_MENUS = {36L, 30L};
    /**
     * Table and column names exposed as public constants; the methods in this class spell the same
     * names as string literals, so a rename has to touch both.
     */
    public static final String ADSMCRREPORTINPUTVALS = "ADSMCRReportInputVals";
    public static final String ADSMCRREPORTINPUTMULTIVALS = "ADSMCRReportInputMultiVals";
    public static final String REPORTMAPPINGID = "REPORT_MAPPING_ID";
    /**
     * The AD search report id sits just below the custom range. isADSearch compares against it,
     * and getReportToMgmtActions narrows that report's menus to the configured defaults.
     */
    public static final Integer ADSEARCH_REPORT_ID = 20000;
    /**
     * Bounds of the custom report id range. isCustomReport accepts ids from the start up to but
     * excluding the end, so 30000 is not a custom report there. The database criteria in this
     * class use the same two constants with their own comparator codes.
     */
    public static final Integer CUSTOM_REPORT_ID_RANGE_START = 20001;
    public static final Integer CUSTOM_REPORT_ID_RANGE_END = 30000;
    
    /**
     * Collects REPORT_ID of every ADSMReports row whose id lies between the two range constants,
     * as bounded by the criteria's comparator codes. A persistence failure is printed and returns
     * the list as it stands, which is empty because rows are only read after the query succeeds.
     */
    public static ArrayList<Integer> getCustomReportIds()
    {
        ArrayList<Integer> reportIds = new ArrayList<Integer>();
        try
        {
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
    /**
     * Same range query as getCustomReportIds, but it collects ACTION_ID values. The two lists come
     * from separate queries, and this code does not tie their orders to each other.
     */
    public static ArrayList<Long> getActionIds()
    {
        ArrayList<Long> actionIds = new ArrayList<Long>();
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_START, 4);
            crit = crit.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_END, 7));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", crit);
            if (!dataObj.isEmpty())
            {
                Iterator it = dataObj.getRows("ADSMReports");
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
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
     * True when an ADSMSubCategory row has this id. A null id and any lookup failure both give
     * false, so a caller cannot tell a missing row from an error.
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
     * Runs MAX(SUB_CATEGORY_ID) over the sub-categories under parent 200 through a raw connection.
     * The finally block closes the data set and the connection on every path, including the early
     * return in the catch. The result starts at 0 and stays 0 when the query fails or returns no
     * row.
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
            // A MAX query without grouping yields one row, so the loop assigns once; the alias set
            // above is the name read back here.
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
     * Same pattern as the sub-category maximum, but it joins ADSMSubCategory to ADSMReports on
     * SUB_CATEGORY_ID and takes MAX(REPORT_ID) among reports filed under sub-categories of parent
     * 200. The custom id range constants are not used here. Failure or no row leaves 0.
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
     * Returns the largest ACTION_ID in ADMPActionDetails from one of two pools. With
     * isForSubCategory it uses rows whose PARENT_ID is 32001, the same parent
     * getSubCategoryActionId searches; otherwise it uses ids bounded by 32100 and 33000. Failure
     * or no row leaves 0, and the connection is closed in finally either way.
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
     * Links a sub-category to its action row by name. It reads the sub-category's
     * SUB_CATEGORY_NAME, then finds an ADMPActionDetails row under parent 32001 whose ACTION_NAME
     * equals it. The result is 0 when either lookup is empty. Persistence errors propagate to the
     * caller, and when two actions share a name the first row returned wins.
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
     * Builds a JSON summary from the report's first ADSMCRAudit row. It holds the raw creator and
     * modifier login ids, their user names passed through the bundle's getString, and both
     * timestamps formatted for loginId by DateTimeUtil. With no audit row the object is empty. On
     * an error it keeps whatever puts ran before the exception.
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
     * Reads CREATED_BY from the report's first audit row; 0 when there is none or the query fails.
     * The rb argument is not consulted, which is why checkPermission can pass null for it.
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
     * Lists OBJECT_ID for each object mapping of the report, in the order the DataObject returns
     * rows; empty on a missing report or an error.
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
     * Lists the ATTRIB_ID values mapped to the report's columns by joining ADSMCRObjectMapping to
     * ADSMCRColumnMapping, sorted on ATTRIB_ID. A null objectId drops the object condition and
     * returns the attribute ids of all objects together, so an id mapped under two objects appears
     * twice.
     */
    public static ArrayList getAttributeIds(Integer reportId, Integer objectId)
    {
        ArrayList attribIds = new ArrayList();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRObjectMapping"));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRColumnMapping"), 
                new String[] { "CR_OBJECT_MAPPING_ID" }, new String[] { "CR_OBJECT_MAPPING_ID" }, 2));
            // Selecting every column of the joined tables puts the ADSMCRColumnMapping rows into
            // the DataObject, which is the table the loop below reads.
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
     * Like getAttributeIds, but it also joins ADSMAttributeDetails and returns one Properties per
     * attribute with its display name, LDAP name, table, column, search, sort, transformer and
     * trim settings. No sort column is added, so the order is the store's.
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
                    // Properties is a Hashtable, and Hashtable.put throws on a null value, so
                    // HELP_TEXT is replaced by an empty string. The other puts expect non-null
                    // columns; a null there ends the loop through the catch and returns the
                    // attributes gathered so far.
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
     * Recomputes a login's visible columns after the report's attribute set changes to attribIds,
     * then replaces the stored view through ReportAttributeHandler. Previously shown columns that
     * still exist keep their saved order. If none survive, UI-mandatory attributes of report 602
     * that are in attribIds seed the list, and the remaining slots are filled from attribIds in
     * its own order. Because the delete-and-insert is the last step, a failure before it leaves
     * the stored view untouched.
     */
    public static void updateViewColumns(Integer reportId, Long loginId, Integer objectId, ArrayList attribIds)
    {
        try
        {
            ArrayList viewColumnList = new ArrayList();
            // index counts the entries added, so it mirrors viewColumnList.size(); the fill loop
            // below stops once it reaches CRV_COLUMN_LIMIT_SIZE.
            int index = 0;
            ArrayList reportColumnList = ColumnCustomizationHandler.getReportColumnList(reportId, objectId, loginId);
            // Every surviving saved column is kept, even past the limit: seven saved columns that
            // are all still present all remain, and the fill loop then adds none.
            for (int i = 0; i < reportColumnList.size(); i++)
            {
                Integer attribId = (Integer) reportColumnList.get(i);
                if (attribIds.contains(attribId))
                {
                    viewColumnList.add(attribId);
                    index++;
                }
            }
            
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
            
            // Fill step, traced: saved columns [a, b] both present and attribIds [a, b, c, d, e,
            // f] give index 2, then c, d and e are appended and the loop stops at 5, leaving f
            // out.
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
     * Returns the login's saved column ids for the report and object. When none are saved it
     * derives a default the same way updateViewColumns does: mandatory attributes of 602 first,
     * then the report's attributes in ATTRIB_ID order, up to CRV_COLUMN_LIMIT_SIZE. It then writes
     * that default to ADSMViewReports, so this read has a one-time write as a side effect.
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
                
                for (int i = 0; reportColumnList.size() < CRV_COLUMN_LIMIT_SIZE && i < availableColumnList.size(); i++)
                {
                    Integer attribId = (Integer) availableColumnList.get(i);
                    if (!reportColumnList.contains(attribId))
                    {
                        reportColumnList.add(attribId);
                    }
                }
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                // PRIORITY_ID is 1-based and follows list order, so the first default column is
                // stored with priority 1 and the fifth with 5.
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
                // If this add fails, the computed default is still returned, but nothing is
                // stored, and the next call derives it again.
                CommonUtil.getPersistence().add(dataObj);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return reportColumnList;
    }

	/**
	 * Loads attribute details for the given ids with one IN query on the cached persistence and
	 * returns one Properties per attribute. The rows keep the DataObject's order; this code does
	 * not rearrange them to match reportColumnList.
	 */
	public static ArrayList getViewColumns(ArrayList reportColumnList, AdventNetResourceBundle rb)
	{
		ArrayList columnList = new ArrayList();
		try {	
				// The list must hold Integer elements: toArray into an Integer[] throws
				// ArrayStoreException for anything else, and the catch then returns an empty list.
				Integer[] colIds = new Integer[reportColumnList.size()];
				reportColumnList.toArray(colIds);
				// 8: IN comparator
				Criteria colCrit = new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),colIds,8);
				DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",colCrit);
			    if(!attributeDO.isEmpty())
				{
					Iterator it = attributeDO.getRows("ADSMAttributeDetails");
					while(it.hasNext())
					{
					Row attrRow = (Row)it.next();
					Properties prop = new Properties();
					prop.put("ATTRIB_ID",attrRow.get("ATTRIB_ID"));
					prop.put("ATTRIB_DISP_NAME",attrRow.get("ATTRIB_DISP_NAME"));
					prop.put("ATTRIB_LDAP_NAME",attrRow.get("ATTRIB_LDAP_NAME"));
					prop.put("RELATIONAL_TYPE",attrRow.get("RELATIONAL_TYPE"));
					prop.put("DATA_HANDLER_TYPE", attrRow.get("DATA_HANDLER_TYPE"));
					prop.put("TABLE_NAME", attrRow.get("TABLE_NAME"));
					prop.put("ATTRIB_COLUMN_NAME", attrRow.get("ATTRIB_COLUMN_NAME"));
					prop.put("SHOW_SEARCH", attrRow.get("SHOW_SEARCH"));
					prop.put("IS_SORT", attrRow.get("IS_SORT"));
					prop.put("TRANSFORMER_CLASS", attrRow.get("TRANSFORMER_CLASS"));
					prop.put("TRIM_SIZE", attrRow.get("TRIM_SIZE"));
					prop.put("HELP_TEXT", attrRow.get("HELP_TEXT") != null ? attrRow.get("HELP_TEXT") : "");
					// IAMAPP_ID falls back to 1, and HELP_TEXT to an empty string, so the
					// Properties is not handed a null, which would throw.
					prop.put("IAMAPP_ID", attrRow.get("IAMAPP_ID") != null ? attrRow.get("IAMAPP_ID") : Integer.valueOf(1));
					columnList.add(prop);
					}
				}
				
		} catch(Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	/**
	 * Returns the report attributes that are not in viewList, that is, the columns that could
	 * still be added. Membership is tested on ATTRIB_ID, so viewList must hold Properties like
	 * those from getViewColumns. The result keeps getAttributes' order.
	 */
	public static ArrayList getEditColumn(Integer reportId, Integer objectId, ArrayList viewList) {
		ArrayList totalList = CustomReportUtil.getAttributes(reportId, objectId);
		ArrayList nonVisibleList = new ArrayList();
		ArrayList<Integer> visibleListAttrbIds = new ArrayList<Integer>();
		for(int i=0;i<viewList.size();i++) {
			Properties attrProp = (Properties) viewList.get(i);			
			visibleListAttrbIds.add((Integer)attrProp.get("ATTRIB_ID"));
		}

		for(int i=0;i<totalList.size();i++) {
			Properties prop = (Properties)totalList.get(i);			
			if(!visibleListAttrbIds.contains((Integer)prop.get("ATTRIB_ID")))
			{
				nonVisibleList.add(prop);
			}
		}
		
		return nonVisibleList;
	}

	/**
	 * Resolves the report's domain mappings against the caller's delegated domains, a list of
	 * Properties keyed by DOMAIN_NAME. A mapping row named ALL DOMAINS, compared without case,
	 * contributes every delegated domain. Each joined ADSMDomainConfiguration row then adds a
	 * Hashtable of its naming details when delegated. The result can therefore mix Properties and
	 * Hashtable entries.
	 */
	public static ArrayList getDomainList(Integer reportId, ArrayList delegatedDomainList) {
		ArrayList domainList = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRDomainMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMDomainConfiguration"),
				new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					if(domainName.equalsIgnoreCase("ALL DOMAINS"))
					{
						for (int i=0;i<delegatedDomainList.size();i++) {
							Properties domainProp = (Properties)delegatedDomainList.get(i);
							// The delegated Properties objects are added themselves, not copies,
							// so removing ouList here also changes the caller's list entries.
							domainProp.remove("ouList");
							domainList.add(domainProp);
						}
					}
				}
				
				it = dataObj.getRows("ADSMDomainConfiguration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					Hashtable domainProp = new Hashtable();
					String domainName = (String) r.get("DOMAIN_NAME");
					// Delegation is matched on DOMAIN_NAME without case through isDomainDelegated;
					// undelegated configured domains are left out.
					if(isDomainDelegated(delegatedDomainList,domainName)){
						domainProp.put("DOMAIN_NAME", domainName);
						domainProp.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
						domainProp.put("DEFAULT_NAMING_CONTEXT", (String) r.get("DEFAULT_NAMING_CONTEXT"));
						domainProp.put("IS_DEFAULT_DOMAIN", (String) r.get("IS_DEFAULT_DOMAIN"));
						domainList.add(domainProp);
					}
				}
				
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * Plain list of the DOMAIN_NAME strings mapped to the report, including the literal ALL
	 * DOMAINS marker when it is stored; no delegation check is applied.
	 */
	public static ArrayList getDomainList(Integer reportId) {
		ArrayList domainList = new ArrayList();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRDomainMapping", criteria);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					domainList.add((String) r.get("DOMAIN_NAME"));
				}
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * Builds the domain and OU picture of a report's scope. Keys are domains, the same list
	 * getDomainList builds, and selectedDomains, a list of names. Three maps are keyed by each
	 * domain's default naming context: the exclude-child-OU flag, included OUs and excluded OUs.
	 * Each OU is a Hashtable of ouDN, ouPath and ouName. An empty table comes back when the report
	 * has no domain rows or the query fails.
	 */
	public static Hashtable getDomainDetails(Integer reportId, ArrayList delegatedDomainList) {
		Hashtable domainData = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRDomainMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMDomainConfiguration"),
				new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCROUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCRExcludeOUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			query.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				ArrayList domainList = new ArrayList();
				Iterator it = dataObj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					String domainName = (String) r.get("DOMAIN_NAME");
					if(domainName.equalsIgnoreCase("ALL DOMAINS"))
					{
						for (int i=0;i<delegatedDomainList.size();i++) {
							Properties domainProp = (Properties)delegatedDomainList.get(i);
							domainProp.remove("ouList");
							domainList.add(domainProp);
						}
					}
				}
				
				it = dataObj.getRows("ADSMDomainConfiguration");
				while(it.hasNext())
				{
					Row r = (Row) it.next();
					Hashtable domainProp = new Hashtable();
					String domainName = (String) r.get("DOMAIN_NAME");
					if(isDomainDelegated(delegatedDomainList,domainName)){
						domainProp.put("DOMAIN_NAME", domainName);
						domainProp.put("DOMAIN_FLAT_NAME", (String) r.get("DOMAIN_FLAT_NAME"));
						domainProp.put("DEFAULT_NAMING_CONTEXT", (String) r.get("DEFAULT_NAMING_CONTEXT"));
						domainProp.put("IS_DEFAULT_DOMAIN", (String) r.get("IS_DEFAULT_DOMAIN"));
						domainList.add(domainProp);
					}
				}
				
				domainData.put("domains", domainList);
				
				it = dataObj.getRows("ADSMCRDomainMapping");
				ArrayList domains = new ArrayList();
				Hashtable domainVsOUList = new Hashtable();
				Hashtable domainVsExcludeOUList = new Hashtable();
				Hashtable domainVsExcludeChildOU = new Hashtable();
				while(it.hasNext())
				{
					Row domainRow = (Row) it.next();
					Long crDomainId = (Long) domainRow.get("CR_DOMAIN_MAPPING_ID");
					String domainName = (String)domainRow.get("DOMAIN_NAME");
					if(domainName.equalsIgnoreCase("ALL DOMAINS"))
					{
						// Reaching ALL DOMAINS replaces the names with every delegated domain and
						// stops the scan. Map entries filled for rows read before it are kept, and
						// rows after it are not processed.
						domains = getDomainNameList(delegatedDomainList);
						break;
					}
					
					if(!isDomainDelegated(delegatedDomainList,domainName))
					{
						continue;
					}
					
					// The naming context from DomainInfoCache keys all three maps and is compared
					// with each OU DN. A domain missing from the cache gives a null key, which
					// Hashtable.put rejects; the catch then returns a table holding only the
					// domains entry.
					String domainDNName = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
					domains.add(domainName);
					domainVsExcludeChildOU.put(domainDNName, (Boolean) domainRow.get("IS_EXCLUDE_CHILD_OU"));
					ArrayList ouList = new ArrayList();
					Iterator ouItr = dataObj.getRows("ADSMCROUMapping", new Criteria(Column.getColumn("ADSMCROUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						Hashtable ouProp = new Hashtable();
						// An OU entry equal to the domain's own DN stands for the domain root, so
						// its path and name are shown as the domain name instead of being resolved
						// through OUUtil.
						if(ouDN.equalsIgnoreCase(domainDNName))
						{
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", domainName);
							ouProp.put("ouName", domainName);
						}
						else
						{						
							Properties prop = OUUtil.getOULocationProp(domainName, ouDN, domainDNName);
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", prop.getProperty("OU_PATH"));
							ouProp.put("ouName", prop.getProperty("OU_NAME"));
						}
						
						ouList.add(ouProp);
					}
					domainVsOUList.put(domainDNName, ouList);

					ArrayList excludeOuList = new ArrayList();
					// Excluded OUs are built the same way as the included ones, from
					// ADSMCRExcludeOUMapping rows with the same CR_DOMAIN_MAPPING_ID.
					ouItr = dataObj.getRows("ADSMCRExcludeOUMapping", new Criteria(Column.getColumn("ADSMCRExcludeOUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						Hashtable ouProp = new Hashtable();
						if(ouDN.equalsIgnoreCase(domainDNName))
						{
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", domainName);
							ouProp.put("ouName", domainName);
						}
						else
						{						
							Properties prop = OUUtil.getOULocationProp(domainName, ouDN, domainDNName);
							ouProp.put("ouDN", ouDN);
							ouProp.put("ouPath", prop.getProperty("OU_PATH"));
							ouProp.put("ouName", prop.getProperty("OU_NAME"));
						}
						
						excludeOuList.add(ouProp);
					}
					domainVsExcludeOUList.put(domainDNName, excludeOuList);
				}
				domainData.put("selectedDomains",  domains);
				domainData.put("domainVsExcludeChildOU", domainVsExcludeChildOU);
				domainData.put("domainVsOUList", domainVsOUList);
				domainData.put("domainVsExcludeOUList", domainVsExcludeOUList);
				return domainData;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainData;
	}

	/**
	 * Raw form of the domain scope: a Hashtable keyed by stored domain name, with ALL DOMAINS as a
	 * key when present. Each value holds excludeChildOU and the included and excluded OU DN
	 * strings. No delegation check or naming-context lookup is done, so this reflects exactly what
	 * is stored.
	 */
	public static Hashtable getDomainDetails(Integer reportId) {
		Hashtable domainDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRDomainMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCROUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"), Table.getTable("ADSMCRExcludeOUMapping"),
				new String[]{"CR_DOMAIN_MAPPING_ID"}, new String[]{"CR_DOMAIN_MAPPING_ID"}, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMCRDomainMapping", "REPORT_ID"), reportId, 0);
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence().get(query);
			if(!obj.isEmpty()) {
				Iterator it = obj.getRows("ADSMCRDomainMapping");
				while(it.hasNext())
				{
					Hashtable domainHash = new Hashtable();
					Row domainRow = (Row) it.next();
					Long crDomainId = (Long) domainRow.get("CR_DOMAIN_MAPPING_ID");
					String domainName = (String)domainRow.get("DOMAIN_NAME");
					domainHash.put("excludeChildOU", (Boolean) domainRow.get("IS_EXCLUDE_CHILD_OU"));
					ArrayList ouList = new ArrayList();
					Iterator ouItr = obj.getRows("ADSMCROUMapping", new Criteria(Column.getColumn("ADSMCROUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						ouList.add(ouDN);
					}
					domainHash.put("ouList", ouList);

					ArrayList excludeOuList = new ArrayList();
					ouItr = obj.getRows("ADSMCRExcludeOUMapping", new Criteria(Column.getColumn("ADSMCRExcludeOUMapping", "CR_DOMAIN_MAPPING_ID"), crDomainId, 0));
					while(ouItr.hasNext())
					{
						Row ouRow = (Row) ouItr.next();
						String ouDN = (String)ouRow.get("OU_NAME");
						excludeOuList.add(ouDN);
					}
					domainHash.put("excludeOuList", excludeOuList);
					domainDetails.put(domainName, domainHash);
				}
			}
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return domainDetails;
	}

	/**
	 * Extracts DOMAIN_NAME from each Properties entry; null input gives an empty list. The entries
	 * must be Properties, or the cast throws.
	 */
	public static ArrayList getDomainNameList(ArrayList domainList) {
		ArrayList domainNameList = new ArrayList();
		if(domainList !=null)
		{
			for(int i=0;i<domainList.size();i++)
			{
				Properties domainProp = (Properties) domainList.get(i);
				String domain = domainProp.getProperty("DOMAIN_NAME");
				domainNameList.add(domain);
			}
		}
		return domainNameList;
	}

	/**
	 * Case-insensitive match of domainName against each entry's DOMAIN_NAME; a null list gives
	 * false. An entry without DOMAIN_NAME makes getProperty return null and the comparison throw,
	 * which the callers in this class catch.
	 */
	public static boolean isDomainDelegated(ArrayList domainList,String domainName) {
		if(domainList !=null){
			for(int i=0;i<domainList.size();i++)
			{
				Properties domainProp = (Properties) domainList.get(i);
				String domain = domainProp.getProperty("DOMAIN_NAME");
				if(domain.equalsIgnoreCase(domainName)){
					return true;
				}
			}
		}
		return false; 
	}

	/**
	 * Lists domain names the login may act on for custom reports. "ALL DOMAINS" in the report
	 * expands to the configured domains that pass the same delegation check. Other domains pass if
	 * delegated by exact name or if delegation holds "All Domains".
	 */
	public static ArrayList getDelegatedDomainList(Integer reportId, Long loginId) {
		ArrayList domainList = new ArrayList();
		try {
			ArrayList configuredDomainList = getDomainList(reportId);
			// contains relies on equals, so a delegated name matches only with the same case,
			// unlike the ALL DOMAINS test on the report's own entries, which ignores case.
			ArrayList delegatedDomainList = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.CUSTOM_REPORT_MGMT_ACTION_ID);
			for(int i=0;i<configuredDomainList.size();i++) {
				String domainName = (String) configuredDomainList.get(i);
				if(domainName.equalsIgnoreCase("ALL DOMAINS")) {
					for(Object configuredDomain : DomainUtil.getConfiguredDomainNamesList()) {
						if(delegatedDomainList.contains(configuredDomain) || delegatedDomainList.contains("All Domains")) {
							domainList.add(configuredDomain);
						}
					}
				}
				else if(delegatedDomainList.contains(domainName) || delegatedDomainList.contains("All Domains")){
					domainList.add(domainName);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return domainList;
	}

	/**
	 * True when any filter Hashtable's columnId is in multiDCAttribIds. The scan goes on after the
	 * first hit with the same outcome. A null list or a malformed entry is caught and returns the
	 * value found so far.
	 */
	public static boolean isMultiDCAttribsInFilters(ArrayList filters)
	{
		boolean isMultiDC = false;
		
		try
		{
			for(int i=0; i<filters.size(); i++)
			{
				Hashtable filter = (Hashtable) filters.get(i);
				Integer columnId = (Integer) filter.get("columnId");
				if(multiDCAttribIds.contains(columnId))
				{
					isMultiDC = true;
				}
			}
		
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
		}

		
		return isMultiDC;
		
	}

	/**
	 * Database form of the same test. It joins the report's object mappings to its filter details,
	 * limited to COLUMN_ID values in multiDCAttribIds, and gives true if the query returns
	 * anything. Every filter row of the report counts, whatever its FILTER_TYPE.
	 */
	public static boolean isMultiDCAttribsInFilters(Integer reportId)
	{
		boolean isMultiDC = false;
		
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCRObjectMapping"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"), Table.getTable("ADSMCRFilterDetails"),
				new String[]{"CR_OBJECT_MAPPING_ID"}, new String[]{"CR_OBJECT_MAPPING_ID"}, 1));
			Criteria c = new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, 0);
			Integer[] multiDCAttribsArray = new Integer[multiDCAttribIds.size()];
			multiDCAttribIds.toArray(multiDCAttribsArray);
			c = c.and(new Criteria(Column.getColumn("ADSMCRFilterDetails","COLUMN_ID"),multiDCAttribsArray,8));
				
			query.setCriteria(c);
			
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				isMultiDC = true;
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}

		return isMultiDC;
		
	}

	/**
	 * This method returns Hashtable with all the filter configuration for a report
	 * The filter configuration consists of objectIds, search conditions (LDAP_QUERIES), search string obtained from user filters, search string that should be used for a report
	 * @param reportId Id of the report whose filter configuration details are to be obtained
	 * @return Hashtable containing all the filter configuration of the given report
	 */
	public static Hashtable getReportDetails(Integer reportId) {
		// All results are put into reportDetails only after every loop finishes, so an exception
		// anywhere returns an empty table. Callers then see no objectIds key rather than partial
		// data.
		Hashtable reportDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRCriteria"),new String [] {"REPORT_ID"}, new String [] {"REPORT_ID"},2));
			query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRObjectMapping"),new String [] {"REPORT_ID"}, new String [] {"REPORT_ID"},2));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"), new String [] {"CR_OBJECT_MAPPING_ID"},new String [] {"CR_OBJECT_MAPPING_ID"},1));
			query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADSMCRFilterInputDetails"), new String [] {"FILTER_DETAILS_ID"},new String [] {"FILTER_DETAILS_ID"},1));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRColumnMapping"), new String [] {"CR_OBJECT_MAPPING_ID"},new String [] {"CR_OBJECT_MAPPING_ID"},1));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRReportMapping"), new String [] {"CR_OBJECT_MAPPING_ID"},new String [] {"CR_OBJECT_MAPPING_ID"},1));
			query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId,0));
			ArrayList list = new ArrayList();
			// Sorting by OBJECT_ID and then PROCESSING_ORDER makes objectIds ascending and lists
			// each object's filters in processing order. The search builders combine filters in
			// list order.
			list.add(new SortColumn(Column.getColumn("ADSMCRObjectMapping","OBJECT_ID"), true));
			list.add(new SortColumn(Column.getColumn("ADSMCRFilterDetails","PROCESSING_ORDER"), true));
			query.addSortColumns(list);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				String searchString = "";
				Hashtable ldapQueries = new Hashtable();
				Iterator queryIterator = dataObj.getRows("ADSMCRCriteria");
				while(queryIterator.hasNext()) {
					Row r = (Row)queryIterator.next();
					Integer objectId = (Integer)r.get("OBJECT_ID");
					// searchString concatenates every object's base query in row order; the wrap
					// below turns the concatenation into one filter.
					searchString = searchString+(String)r.get("SEARCH_STRING");
					ldapQueries.put(objectId,(String)r.get("SEARCH_STRING"));
				}
				ArrayList objectIds = new ArrayList();
				Hashtable filterDetails = new Hashtable();
				Hashtable objVsAttribIds = new Hashtable();
				ArrayList attributeIds = new ArrayList();
				Hashtable reportFilterDetails = new Hashtable();
				Iterator it = dataObj.getRows("ADSMCRObjectMapping");
				while(it.hasNext()) {
					Row objectRow = (Row)it.next();
					Long objectMappingId = (Long)objectRow.get("CR_OBJECT_MAPPING_ID");
					Integer objectId = (Integer)objectRow.get("OBJECT_ID");
					objectIds.add(objectId);
					ArrayList filters = new ArrayList();
					Iterator filterIterator = dataObj.getRows("ADSMCRFilterDetails",new Criteria(Column.getColumn("ADSMCRFilterDetails", "CR_OBJECT_MAPPING_ID"),objectMappingId,0));
					while(filterIterator.hasNext()) {
						Row filterRow = (Row)filterIterator.next();
						String filterType = (String)filterRow.get("FILTER_TYPE");
						// Only LDAP-type filters enter filterDetails; rows of any other
						// FILTER_TYPE are skipped here.
						if(filterType.equalsIgnoreCase("LDAP")) {
							Hashtable filter = new Hashtable();
							Long filterId = (Long)filterRow.get("FILTER_DETAILS_ID");
							filter.put("filterId",filterId); 
							filter.put("columnId", (Integer)filterRow.get("COLUMN_ID")); 
							filter.put("matchCriteria",(Integer)filterRow.get("MATCH_CRITERIA_ID"));
							filter.put("processCriteria",(String)filterRow.get("PROCESS_MATCH_CRITERIA"));
							filter.put("processingOrder",(Integer)filterRow.get("PROCESSING_ORDER"));
							filter.put("filterLevel",(Integer)filterRow.get("FILTER_LEVEL"));
							Integer processingLevel = (Integer)filterRow.get("PROCESSING_LEVEL");
							// A null level defaults to 1, so the builders that read
							// processingLevel always find a value.
							if(processingLevel == null) {
								processingLevel = 1;
							}
							filter.put("processingLevel",processingLevel);
							// Each LDAP filter is expected to have an input row. A missing one
							// makes inputRow null and the get throws, which returns the empty
							// table described above.
							Row inputRow = dataObj.getRow("ADSMCRFilterInputDetails", new Criteria(Column.getColumn("ADSMCRFilterInputDetails", "FILTER_DETAILS_ID"),filterId,0));
							filter.put("Value",(String)inputRow.get("VALUE"));
							filters.add(filter);
						}
					}
					filterDetails.put(objectId,filters);
					ArrayList cols = new ArrayList();
					Iterator colIterator = dataObj.getRows("ADSMCRColumnMapping",new Criteria(Column.getColumn("ADSMCRColumnMapping", "CR_OBJECT_MAPPING_ID"),objectMappingId,0));
					while(colIterator.hasNext()) {
						Row colRow = (Row)colIterator.next();
						cols.add((Integer)colRow.get("ATTRIB_ID"));
						attributeIds.add((Integer)colRow.get("ATTRIB_ID"));
					}
					objVsAttribIds.put(objectId,cols);
					Hashtable rpFilter = new Hashtable();
					Iterator rpFilterIterator = dataObj.getRows("ADSMCRReportMapping",new Criteria(Column.getColumn("ADSMCRReportMapping", "CR_OBJECT_MAPPING_ID"),objectMappingId,0));
					// When an object has several report mapping rows, each overwrites the last, so
					// the final row read wins.
					while(rpFilterIterator.hasNext()) {
						Row rpFilterRow = (Row)rpFilterIterator.next();
						rpFilter.put("reportMappingId",(Long)rpFilterRow.get("REPORT_MAPPING_ID"));
						rpFilter.put("reportId",(Integer)rpFilterRow.get("REPORT_ID"));
					}
					reportFilterDetails.put(objectId,rpFilter);
				}
				// With several objects the base queries are ORed: queries (A) and (B) give
				// (|(A)(B)). A single object's query is kept as it is.
				if(objectIds.size() > 1) {
					searchString = "(|"+searchString+")";
				}
				reportDetails.put("ldapQueries",ldapQueries);
				reportDetails.put("searchString",searchString);
				// isCustomQuery is true in every table this method fills, regardless of the
				// report's contents.
				reportDetails.put("isCustomQuery", true);
				reportDetails.put("objectIds", objectIds);
				reportDetails.put("filterDetails", filterDetails);
				reportDetails.put("objVsAttribIds", objVsAttribIds);
				reportDetails.put("attributeIds", attributeIds);
				reportDetails.put("reportFilterDetails", reportFilterDetails);
 			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return reportDetails;
	}

	/**
	 * Method returns the report name 
	 * @param reportId
	 * @return reportName
	 */
	public static String getReportName(Integer reportId) {
		// Empty string when the report is missing or the query fails, so a caller cannot tell the
		// two apart.
		String reportName = "";
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId,0));
			if(!dataObj.isEmpty()) {
				Row r = (Row)dataObj.getFirstRow("ADSMReports");
				reportName = (String)r.get("REPORT_NAME");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return reportName;
	}

	/**
	 * This method returns the ldap search string that corresponds to the particular filters given by the user. It will perform merging of custom query filters(as and operator) 
	 * @param reportId
	 * @param loginId
	 * @param domainList
	 * @param objectId
	 * @return ldap search string
	 */
	public static String getSearchString(Integer reportId, Long loginId, ArrayList domainList, Integer objectId) {
		// Loads the stored definition and the login's bundle, then delegates with the flag off.
		// Filters on multiDC attributes are left out, and every object contributes.
		Hashtable reportDetails = CustomReportUtil.getReportDetails(reportId);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		return getSearchString(reportDetails, domainList, loginId, objectId, rb, false);
	}

	/**
	 * Shortcut with no object restriction and the multiDC flag off.
	 */
	public static String getSearchString(Hashtable reportDetails,ArrayList domainList,Long loginId,AdventNetResourceBundle rb) {
		return getSearchString(reportDetails, domainList, loginId, rb,false);
	}

	/**
	 * Delegates to the full overload with no object restriction.
	 */
	public static String getSearchString(Hashtable reportDetails,ArrayList domainList, Long loginId, AdventNetResourceBundle rb, boolean isMultiDCAttribExists){
		return getSearchString(reportDetails, domainList, loginId, null,rb,false);
	}

	/**
	 * Assembles a report's LDAP filter from a getReportDetails table. For each object, or only
	 * objId when given, it turns the object's LDAP filters into one clause. That clause is joined
	 * with the object's base query, or with a mapped report's query when getReportQuery returns
	 * one, and the per-object results are ORed. Filters on multiDCAttribIds are left out of the
	 * string. An exception returns the string built up to that point.
	 */
	public static String getSearchString(Hashtable reportDetails,ArrayList domainList, Long loginId, Integer objId, AdventNetResourceBundle rb, boolean isMultiDCAttribExists) {
		String searchString = "";
		String reportSearchQuery ="";
		Boolean isOldCriteriaFlow = false;
		try {
			ArrayList objectIds = (ArrayList)reportDetails.get("objectIds");
			Hashtable ldapQueries = (Hashtable)reportDetails.get("ldapQueries");
			Hashtable filterDetails = (Hashtable)reportDetails.get("filterDetails");
			Hashtable reportFilterDetails = (Hashtable)reportDetails.get("reportFilterDetails");
			for(int i = 0; i < objectIds.size(); i++) {
				Integer objectId = (Integer)objectIds.get(i);
				if(objId == null || (objectId).equals(objId)){
				String searchString1 = "";
				isOldCriteriaFlow = false;
				ArrayList filters = (ArrayList)filterDetails.get(objectId);
				ArrayList<String> ldapStrings = new ArrayList<String>();
				ArrayList<Integer> processingLevels = new ArrayList<Integer>();
				ArrayList<String> processMatchCriteria = new ArrayList<String>();
				// This test encloses all per-object work, so with the flag set an object whose
				// filters have no multiDC attribute is skipped entirely.
				if(!isMultiDCAttribExists || isMultiDCAttribsInFilters(filters)){
				for(int index = 0; index < filters.size(); index++) {
					Hashtable filter = (Hashtable)filters.get(index);
					Long filterId = (Long)filter.get("filterId");
					Integer columnId = (Integer)filter.get("columnId");
					// multiDC filters are left to getMultiDCReportFilterCriteria, which builds
					// database Criteria for exactly these ids.
					if(!multiDCAttribIds.contains(columnId)){
						Integer matchCriteria = (Integer)filter.get("matchCriteria");
						String processCriteria = (String)filter.get("processCriteria");
						Integer processingOrder = (Integer)filter.get("processingOrder");
						Integer processingLevel = (Integer)filter.get("processingLevel");
						Integer filterLevel = (Integer)filter.get("filterLevel");
						if(processingLevel == null) {
							processingLevel = 1;
						}
						ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails", "ADSMCRFilterMultipleInputs", "FILTER_DETAILS_ID", "FILTER_SINGLE_INPUT_ID", rb);
						// A stored level of -1 reaches ColumnFilter as 1. The branch test below
						// still reads the original -1, which sends the filter down the chained
						// path.
						ColumnFilter columnFilter = new ColumnFilter( filterId , columnId , matchCriteria.intValue(),processingOrder.intValue(), (processingLevel.intValue() == -1) ? 1 : processingLevel.intValue()  , processCriteria, inputList, filterLevel.intValue());
						// Filters with a real level are collected and combined after the loop.
						// Level -1 filters are folded in one by one instead. Trace: F1 at -1 first
						// gives F1 and sets isOldCriteriaFlow; F2 at -1 with or gives (|F1F2); F3
						// with and then gives (&(|F1F2)F3).
						if(processingLevel.intValue() != -1){
							ldapStrings.add(columnFilter.getLdapQuery(domainList,loginId,rb));
							processingLevels.add(Integer.valueOf(columnFilter.getProcessingLevel()));
							processMatchCriteria.add(columnFilter.getProcessMatchCriteria().toLowerCase());
						}
						else if(index!=0){
							if((columnFilter.getProcessMatchCriteria()).equalsIgnoreCase("or"))
							{
								searchString1 = "(|"+searchString1+columnFilter.getLdapQuery(domainList,loginId,rb)+")";
							}
							else{
								searchString1 = "(&"+searchString1+columnFilter.getLdapQuery(domainList,loginId,rb)+")";
							}
						}
						else{
							// A -1 filter at index 0 starts the chain and turns off the
							// CriteriaBuilderUtil step below, so leveled filters collected for the
							// same object are not added to the result.
							searchString1 = columnFilter.getLdapQuery(domainList,loginId,rb);
							isOldCriteriaFlow = true;
						}
					}
				}
				if(!isOldCriteriaFlow){
					// The three CriteriaBuilderUtil calls take the levels and connectives, build
					// the nesting pattern, and substitute ldapStrings into it in collection order.
					// The three lists must therefore stay aligned index by index.
					searchString1 = CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchCriteria);
					searchString1 = CriteriaBuilderUtil.getPrefixCriteriaString(searchString1);
					searchString1 = CriteriaBuilderUtil.replaceHashesWithCriteriaStrings(searchString1,ldapStrings);
				}
				Hashtable rfDetails = (Hashtable)reportFilterDetails.get(objectId);
				// Without a report mapping, the id and mapping id stay 0 and are still passed on.
				// getReportQuery has no case for 0 and returns null, so the stored base query is
				// used.
				Integer reportID = 0;
				Long reportMappingID = 0l;
				if(!rfDetails.isEmpty()){
					reportID = (Integer)rfDetails.get("reportId");
					reportMappingID =(Long)rfDetails.get("reportMappingId");
				}
				reportSearchQuery = getReportQuery(reportID,reportMappingID,rb);
				// With the flag off every processed object contributes. With it on, an object
				// whose combined clause is empty adds nothing.
				if(!searchString1.equalsIgnoreCase("") || !isMultiDCAttribExists){
					// No usable clause but some filters: the base query, or the mapped report
					// query, is used alone. Otherwise the clause is ANDed with it, so base B and
					// clause C give (&BC), and an object with no filters at all gives (&B).
					if(searchString1.equalsIgnoreCase("") && filters.size()!= 0){
						if(reportSearchQuery ==null){
							searchString1 = (String)ldapQueries.get(objectId);
						}else{
							searchString1 = reportSearchQuery;
						}
					}
					else{
						if(reportSearchQuery==null){
							searchString1 = "(&"+(String)ldapQueries.get(objectId)+searchString1+")";
						}
						else{
							searchString1 = "(&"+reportSearchQuery+searchString1+")";
						}
					}
					reportLogger.log(Level.INFO, "SearchString for objectId "+objectId+" is : "+searchString1);
					// Objects after the first are ORed onto the running string pairwise: A, then
					// (|AB), then (|(|AB)C). The test uses the position in objectIds, not the
					// number of objects processed.
					if(i!=0) {
						searchString = "(|"+searchString+searchString1+")";
					}
					else {
						searchString = searchString1;
					}
				}
				}
			}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return searchString;
	}

	/**
	 * JSON counterpart for filters supplied in a request instead of storage. filterDetails and
	 * rfConfigData's reportDataList are matched by position k, so the k-th report entry applies to
	 * the k-th object. Each filter gets a synthetic id and processing order of its index plus one,
	 * a level of -1 becomes 1, and attribId 0 marks an unset row that is skipped. There is no
	 * chained -1 branch here.
	 */
	public static String getSearchString(JSONObject ldapQueries,JSONArray filterDetails,JSONObject rfConfigData,ArrayList domainList,Long loginId,AdventNetResourceBundle rb){
		String searchString = "";
		String reportSearchQuery = null;
		try{
			JSONArray reportDataList = rfConfigData == null ? null : rfConfigData.getJSONArray("reportDataList");
			for(int k=0;k < filterDetails.length();k++){
				JSONObject filterProp = filterDetails.getJSONObject(k);
				JSONObject rfConfigProp = reportDataList == null ? null : reportDataList.getJSONObject(k);
				Integer objectId = filterProp.getInt("objectId");
				JSONArray filters = filterProp.getJSONArray("filters");
				String rfConfigStr = rfConfigProp == null ? null: rfConfigProp.getJSONObject("rfConfig").toString();
				ReportFilterConfig rfConfig = null;
				// An absent or empty rfConfig means no report is mapped: the default
				// ReportFilterConfig is used and init is not called.
				if(rfConfigStr == null || rfConfigStr.equals("{}")){
					rfConfig = new ReportFilterConfig();
				}
				else{
					rfConfig = new ReportFilterConfig(rfConfigStr);
					rfConfig.init();
				}
				String searchString1 = "";
				ArrayList<String> ldapStrings = new ArrayList<String>();
				ArrayList<Integer> processingLevels = new ArrayList<Integer>();
				ArrayList<String> processMatchCriteria = new ArrayList<String>();
				for(int filterIndex=0; filterIndex < filters.length();filterIndex++){
					JSONObject filter = filters.getJSONObject(filterIndex);
					Integer columnId = filter.getInt("attribId");
					if(columnId.equals(0))
					{
						continue;
					}
					Integer matchCriteria = filter.getInt("matchCriteriaId"); 
					Integer processingOrder = filterIndex+1; 
					String processCriteria = filter.getString("processMatchCriteria"); 
					Integer processingLevel = filter.getInt("processingLevel") == -1 ? 1 : filter.getInt("processingLevel"); 
					Integer filterLevel = (filter.has("filterLevel")) ? filter.getInt("filterLevel"):0 ;
					Long filterId = (long)(filterIndex+1);
					ArrayList<AdmpInput> inputList = getFilterInputList(filter);
					ColumnFilter columnFilter = new ColumnFilter(filterId,columnId,matchCriteria.intValue(),processingOrder.intValue(),processingLevel.intValue(),processCriteria,inputList,filterLevel.intValue());
					ldapStrings.add(columnFilter.getLdapQuery(domainList,loginId,rb));
					processingLevels.add(Integer.valueOf(columnFilter.getProcessingLevel()));
					processMatchCriteria.add(columnFilter.getProcessMatchCriteria().toLowerCase());
				}
				searchString1 = CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchCriteria);
				searchString1 = CriteriaBuilderUtil.getPrefixCriteriaString(searchString1);
				searchString1 = CriteriaBuilderUtil.replaceHashesWithCriteriaStrings(searchString1,ldapStrings);
				reportSearchQuery=null;
				// A report query is requested only when reportDataList is present. A null from
				// getReportQuery lets the object's base query apply, as in the stored overload.
				if(reportDataList != null){
					reportSearchQuery = getReportQuery(rfConfig.getReportId(),rfConfig.getInputList(),Boolean.valueOf(true),rb);
				}
				// Same combination rules as the stored-definition overload: the base or report
				// query alone when filters yield no clause, otherwise the two are ANDed.
				if(searchString1.equalsIgnoreCase("") && filters.length()!= 0){
					if(reportSearchQuery ==null){
						// Base queries here are keyed by the object id as a string, the form
						// getReportDetailsUpdatedTabList writes into its ldapQueries object.
						searchString1 = ldapQueries.getString(objectId.toString());
					}
					else{
						searchString1 = reportSearchQuery;
					}
				}
				else{
					if(reportSearchQuery==null){
						searchString1 = "(&"+ldapQueries.getString(objectId.toString())+searchString1+")";
					}
					else{
						searchString1 = "(&"+reportSearchQuery+searchString1+")";
					}
				}
				reportLogger.log(Level.INFO, "SearchString for objectId "+objectId+" is : "+searchString1);
				if(k!=0){
					searchString = "(|"+searchString+searchString1+")";
				}
				else{
					searchString = searchString1;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			reportLogger.log(Level.SEVERE,"Error while generating searchString for the report");
		}
		return searchString;
	}

	/**
	 * This method returns ldap query string corresponding to the objectId
	 * @param objectId
	 * @return ldap query
	 */
	public static String getLdapQuery(Integer objectId) {
		// Each returned filter leaves its (& open, so a caller must append its own clauses and the
		// closing parenthesis. Ids other than 1 to 4 give an empty string, and a null id throws.
		String searchString = "";
		if(objectId.equals(1)) {
			searchString = "(&(objectCategory=person)(objectClass=user)";
		}
		else if(objectId.equals(2)) {
			searchString = "(&(objectCategory=group)(objectClass=group)";
		}
		else if(objectId.equals(3)) {
			searchString = "(&(objectCategory=computer)(objectClass=computer)";
		}
		else if(objectId.equals(4)) {
			searchString = "(&(objectCategory=person)(objectClass=contact)";
		}
		return searchString;
	}

	/**
	 * This method returns ldap queries corresponding to the reportId 
	 * @param reportId
	 * @return ldap queries
	 */
	public static Hashtable getLdapQueries(Integer reportId) {
		// Same map as the ldapQueries entry of getReportDetails, keyed by Integer object id, but
		// read without the joins; empty for a missing report or on error.
		Hashtable ldapQueries = new Hashtable();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMCRCriteria", "REPORT_ID"), reportId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRCriteria", crit);
			if(!dataObj.isEmpty()) {
				Iterator queryIterator = dataObj.getRows("ADSMCRCriteria");
				while(queryIterator.hasNext()) {
					Row r = (Row)queryIterator.next();
					Integer objectId = (Integer)r.get("OBJECT_ID");
					ldapQueries.put(objectId,(String)r.get("SEARCH_STRING"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ldapQueries;
	}

	/**
	 * Turns one filter's JSON into AdmpInput values. It loads the component record for componentId
	 * and instantiates its DATA_PROVIDER_CLASS by reflection, which needs an accessible
	 * no-argument constructor. The instance then parses componentVals and produces the list. Any
	 * failure, including an unknown class, gives an empty list, so the ColumnFilter built from it
	 * has no inputs.
	 */
	public static ArrayList<AdmpInput> getFilterInputList(JSONObject fieldJSONObj){
		ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
		try{
			IComponent iComponent = null;
			Long componentId = fieldJSONObj.getLong("componentId");
			JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails(componentId);
			String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
			Class componentProviderClass = Class.forName(providerClassName);
			iComponent = (IComponent)componentProviderClass.newInstance();
			iComponent.init(fieldJSONObj.getJSONObject("componentVals"));
			inputList = iComponent.getAdmpInputList();
		}
		catch(Exception e ){
			e.printStackTrace();
		}
		return inputList;
	}

	/**
	 * True when userClassId is among objectIds and any of the login's view columns for it is a
	 * multiDC attribute. It goes through getViewColumnIds, so a login without saved columns gets
	 * defaults written as a side effect.
	 */
	public static Boolean containMultiDCViewColumn(Integer userClassId,Long loginId,Integer reportId, ArrayList objectIds){
		Boolean containsDCColumn = Boolean.FALSE;
		if(objectIds.contains(userClassId)){
			ArrayList viewColumnIds = getViewColumnIds(loginId,reportId,userClassId);
			for(int i=0;i<viewColumnIds.size();i++){
				if(multiDCAttribIds.contains(viewColumnIds.get(i))){
					containsDCColumn = Boolean.TRUE;
				}
			}
		}
		return containsDCColumn;
	}

    /**
     * Complements getSearchString by taking only one object's multiDC filters from the stored
     * definition. Each becomes a database Criteria, the set is combined by level and connective
     * through CriteriaBuilderUtil, and the result is ANDed onto crit when crit is non-null. An
     * object with no filter entry returns crit unchanged. Exceptions are not caught here and reach
     * the caller.
     */
    public static Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId, Integer reportId, Integer objectId, AdventNetResourceBundle rb){

        // Identify Multi - DC attribs for the column preference Ids corresponding to the objectID
        // Add as Criteria.
        Hashtable reportDetails = getReportDetails(reportId);
        Hashtable filterDetails = (Hashtable) reportDetails.get("filterDetails");

        if(filterDetails.get(objectId)==null){
            return crit;
        }
        ArrayList filters = (ArrayList) filterDetails.get(objectId);

        ArrayList<Integer> processingLevels = new ArrayList<>();
        ArrayList<String> processMatchCriteria = new ArrayList<>();
        ArrayList<Criteria> criteriaList = new ArrayList<>();

        for(int index =0; index < filters.size(); index++){

            Hashtable filter = (Hashtable) filters.get(index);
            Long filterId = (Long) filter.get("filterId");

            Integer columnId = (Integer) filter.get("columnId");

            // If Not a Multi DC attrib continue.
            if(!multiDCAttribIds.contains(columnId)){
                continue;
            }

            Integer matchCriteria = (Integer) filter.get("matchCriteria");
            String processCriteria = (String) filter.get("processCriteria");
            Integer processingOrder = (Integer) filter.get("processingOrder");
            Integer processingLevel = (Integer) filter.get("processingLevel");
            if(processingLevel == null){
                processingLevel = 1;
            }
            Integer filterLevel = (Integer) filter.get("filterLevel");

            ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails", "ADSMCRFilterMultipleInputs", "FILTER_DETAILS_ID", "FILTER_SINGLE_INPUT_ID", rb);
            ColumnFilter columnFilter = new ColumnFilter(filterId, columnId, matchCriteria, processingOrder, processingLevel, processCriteria, inputList, filterLevel);

            ArrayList tableNames = new ArrayList();
            // A fresh tableNames list is passed for each filter and is not read afterwards. The
            // domain argument is null and the fixed 1L is passed as in the other getCriteria calls
            // of this class.
            criteriaList.add(columnFilter.getCriteria(tableNames, null, 1L, rb));

            processingLevels.add(columnFilter.getProcessingLevel());
            processMatchCriteria.add(columnFilter.getProcessMatchCriteria());
        }

        String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels, processMatchCriteria);

        Criteria result = CriteriaBuilderUtil.evaluateCriteriaFilters(criteriaString, criteriaList);

        if(crit != null){
            return crit.and(result);
        }else {
            return result;
        }

    }

    /**
     * Builds a JSON filter set from a report's stored filters, with every input replaced by
     * searchString, one entry per object mapping. Objects not listed in objectIds get an empty
     * filter array, so the output still has one entry per mapping. Filters are renumbered 1..n in
     * FILTER_DETAILS_ID order. Component values are resolved against the first entry of domains,
     * which must be non-empty whenever a listed object has filters.
     */
    public static JSONArray formColumnFiltersBasedOnSearchString(Integer reportId, Long loginId, String searchString, JSONArray objectIds, JSONArray domains, AdventNetResourceBundle rb){

        JSONArray filterDetails = new JSONArray();

        try{

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRObjectMapping"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"),new String[]{"CR_OBJECT_MAPPING_ID"},new String[]{"CR_OBJECT_MAPPING_ID"}, 1));
            query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADSMCRFilterInputDetails"),new String[]{"FILTER_DETAILS_ID"},new String[]{"FILTER_DETAILS_ID"}, 1));
            query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"),reportId,0));

            ArrayList list = new ArrayList();
            list.add(new SortColumn(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"),true));
            list.add(new SortColumn(Column.getColumn("ADSMCRFilterDetails", "FILTER_DETAILS_ID"),true));
            query.addSortColumns(list);

            DataObject dataObj = CommonUtil.getPersistence().get(query);

            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMCRObjectMapping");

                while(it.hasNext()){

                    Row objectRow = (Row) it.next();
                    Long objectMappingId = (Long) objectRow.get("CR_OBJECT_MAPPING_ID");
                    Integer objectId = (Integer) objectRow.get("OBJECT_ID");

                    JSONArray filters = new JSONArray();

                    if(!FcJSONUtility.isAvailable(objectIds, objectId)){
                        JSONObject filterProp = new JSONObject();
                        filterProp.put("objectId", objectId);
                        filterProp.put("filters", filters);
                        filterDetails.put(filterProp);
                        continue;
                    }

                    // FILTER_TYPE is not tested here, so LDAP and DB filters are both included.
                    Iterator filterIterator = dataObj.getRows("ADSMCRFilterDetails", new Criteria(Column.getColumn("ADSMCRFilterDetails", "CR_OBJECT_MAPPING_ID"), objectMappingId, 0));

                    Integer i = 1;

                    while(filterIterator.hasNext()){

                        Row filterRow = (Row) filterIterator.next();

                        JSONObject filter = new JSONObject();

                        Long filterId = (Long) filterRow.get("FILTER_DETAILS_ID");
                        Integer columnId = (Integer) filterRow.get("COLUMN_ID");
                    	Integer matchCriteria = (Integer) filterRow.get("MATCH_CRITERIA_ID");
                        String processCriteria = "";
                        // The first filter has nothing before it, so its stored connective is
                        // replaced by an empty string.
                        if(i != 1){
                            processCriteria = (String) filterRow.get("PROCESS_MATCH_CRITERIA");
                        }
                        Integer processingOrder = i;
                        Integer processingLevel = (Integer) filterRow.get("PROCESSING_LEVEL");
                        if(processingLevel == null){
                            processingLevel = 1;
                        }
                        Integer filterLevel = (Integer) filterRow.get("FILTER_LEVEL");

                        ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails", "ADSMCRFilterMultipleInputs", "FILTER_DETAILS_ID", "FILTER_SINGLE_INPUT_ID", rb);

                        for(int index =0; index < inputList.size(); index++){
                            AdmpInput admpInput = inputList.get(index);
                            // Every input of every filter is overwritten with the same search
                            // text.
                            admpInput.setValue(searchString);

                        }

                        ColumnFilter columnFilter = new ColumnFilter(filterId, columnId, matchCriteria, processingOrder, processingLevel, processCriteria, inputList, filterLevel);
                        filter = columnFilter.serializeToJsonObject();

                        filter.put("componentVals",AutomationUtil.getComponentDetails(filter,(String) domains.get(0),loginId,rb));

                        filters.put(filter);
                        i++;

                    }
                    JSONObject filterProp = new JSONObject();
                    filterProp.put("objectId", objectId);
                    filterProp.put("filters", filters);
                    filterDetails.put(filterProp);
                }

            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return filterDetails;
    }

    /**
     * Lists the menu actions offered for an object type, from ADSMMenu joined to
     * ADSMCRMgmtActions, as JSON with localized names, icon and spacing classes and action
     * details. Menus whose MENU_ID is in selectedMenuActionsList are marked checked. A null
     * selection list leaves every item unchecked, and an error returns the items built so far.
     */
    public static JSONArray getMgmtActions(Integer objectId, AdventNetResourceBundle rb, ArrayList selectedMenuActionsList) {
        JSONArray menuActionArray = new JSONArray();
        try {
            String baseTableName = "ADSMMenu";
            String joinTableName = "ADSMCRMgmtActions";
            Table baseTable = Table.getTable(baseTableName);
            Table joinTable = Table.getTable(joinTableName);
            SelectQuery selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "*"));
            Join join = new Join(baseTable, joinTable, new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, 1);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn(joinTableName, "OBJECT_ID"), objectId, 0);
            selectQuery.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
            if (dataObj != null && !dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMMenu");
                while(it.hasNext())
                {
                    Row r = (Row) it.next();

                    JSONObject hash = new JSONObject();
                    Long menuId = (Long) r.get("MENU_ID");
                    hash.put("MENU_ID", menuId);
                    hash.put("MENU_NAME",  rb.getString(r.get("MENU_NAME").toString()));
                    hash.put("ONCLICK_TEXT", r.get("ONCLICK_TEXT"));
                    String icnClassName = r.get("CLASS_NAME").toString();
                    // The spacing classes default to one pair; three icon classes get their own
                    // margins. The matching is exact and case-sensitive.
                    String helperClass = " admp-mr-3 admp-w-24";
                    if(icnClassName.equals("icn-table-delete"))
                        helperClass = " admp-mr-9 admp-mt-m2";
                    else if(icnClassName.equals("icn-gry-disable"))
                        helperClass = " admp-mr-9";
                    else if(icnClassName.equals("icn-more-actions"))
                        helperClass = " admp-mr-9 admp-mt-m1";
                    hash.put("CLASS_NAME", icnClassName);
                    hash.put("HELPER_CLASS", helperClass);
                    hash.put("ACTION_ID", r.get("ACTION_ID"));
                    hash.put("REPORT_ID", r.get("REPORT_ID"));
                    hash.put("IS_CHECKED", false);
                    if(selectedMenuActionsList != null && selectedMenuActionsList.contains(menuId) ){
                        hash.put("IS_CHECKED", true);
                    }
                    // ONCLICK_ACTION and DOMAIN_SPECIFIC_DP_CLASS are written only when the column
                    // has a value, so consumers must allow for the key being absent.
                    if (r.get("ONCLICK_ACTION") != null) {
                        hash.put("ONCLICK_ACTION", r.get("ONCLICK_ACTION"));
                    }
                    hash.put("DEFAULT_COMPONENT_ID", r.get("DEFAULT_COMPONENT_ID"));
                    hash.put("IS_DOMAIN_SPECIFIC_FIELD", r.get("IS_DOMAIN_SPECIFIC_FIELD"));
                    if (r.get("DOMAIN_SPECIFIC_DP_CLASS") != null) {
                        hash.put("DOMAIN_SPECIFIC_DP_CLASS", r.get("DOMAIN_SPECIFIC_DP_CLASS"));
                    }
                    menuActionArray.put(hash);

                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return menuActionArray;
    }

    /**
     * Fetches the menus chosen for each of a report's object mappings: ADSMMenu joined to
     * ADSMCRMgmtActionMapping and ADSMCRObjectMapping, sorted by MENU_ID. The result holds the
     * three tables that getSelectedMenuList and getSelectedMenuActionsBasedOnObjectId read from
     * their DataObject argument. It is null on failure.
     */
    public static DataObject getSelectedMgmtMenuActions(Integer reportId){
        DataObject dataObj =  null;
        try{
            String baseTableName = "ADSMMenu";
            String joinTableName = "ADSMCRMgmtActionMapping";
            String joinTableNameOne = "ADSMCRObjectMapping";
            Table baseTable = Table.getTable(baseTableName);
            Table joinTable = Table.getTable(joinTableName);
            Table joinTableOne = Table.getTable(joinTableNameOne);
            SelectQuery selectQuery = new SelectQueryImpl(baseTable);
            selectQuery.addSelectColumn(Column.getColumn(baseTableName, "*"));
            selectQuery.addSelectColumn(Column.getColumn(joinTableName, "*"));
            selectQuery.addSelectColumn(Column.getColumn(joinTableNameOne, "*"));
            Join join = new Join(baseTable, joinTable, new String[]{"MENU_ID"}, new String[]{"MENU_ID"}, 2);
            selectQuery.addJoin(join);
            join = new Join(joinTable, joinTableOne, new String[]{"CR_OBJECT_MAPPING_ID"}, new String[]{"CR_OBJECT_MAPPING_ID"}, 2);
            selectQuery.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ADSMCRObjectMapping", "REPORT_ID"), reportId, 0);
            selectQuery.setCriteria(criteria);
            SortColumn sortColumn = new SortColumn(joinTableName, "MENU_ID", true);
            selectQuery.addSortColumn(sortColumn);
            dataObj = CommonUtil.getPersistence().get(selectQuery);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }

    /**
     * Builds a Properties from menu id to a JSON description for the menus in selectedMenuList,
     * using rows already in dataObj. A menu is dropped when its ACTION_ID is not in actionIds,
     * except menu 30, which is kept regardless. Menu 29 then gains three authorization flags, or
     * is removed when neither isGeneratePwd nor isTypePassword holds.
     */
    public static Properties getSelectedMenuActionsBasedOnObjectId(Long loginId, DataObject dataObj, AdventNetResourceBundle rb, ArrayList selectedMenuList, List actionIds){
        Properties menuActionProp = new Properties();
        try{
            // Filters the in-memory ADSMMenu rows by the selected ids with an IN criterion instead
            // of querying the database again.
            Iterator itr = dataObj.getRows("ADSMMenu", new Criteria(Column.getColumn("ADSMMenu", "MENU_ID"), selectedMenuList.toArray(), 8));
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long actionId= (Long) row.get("ACTION_ID");
                Long menuId= (Long) row.get("MENU_ID");
                if(!actionIds.contains(actionId) && !menuId.equals(30L)){
                    continue;
                }
                JSONObject hash = new JSONObject();
                hash.put("MENU_ID", menuId);
                hash.put("MENU_NAME",  rb.getString(row.get("MENU_NAME").toString()));
                hash.put("ONCLICK_TEXT", row.get("ONCLICK_TEXT"));
                hash.put("CLASS_NAME", row.get("CLASS_NAME"));
                hash.put("ACTION_ID", actionId);
                hash.put("REPORT_ID", row.get("REPORT_ID"));
                if (row.get("ONCLICK_ACTION") != null) {
                    hash.put("ONCLICK_ACTION", row.get("ONCLICK_ACTION"));
                }
                hash.put("DEFAULT_COMPONENT_ID", row.get("DEFAULT_COMPONENT_ID"));
                hash.put("IS_DOMAIN_SPECIFIC_FIELD", row.get("IS_DOMAIN_SPECIFIC_FIELD"));
                if (row.get("DOMAIN_SPECIFIC_DP_CLASS") != null) {
                    hash.put("DOMAIN_SPECIFIC_DP_CLASS", row.get("DOMAIN_SPECIFIC_DP_CLASS"));
                }
                menuActionProp.put(menuId, hash);
            }
            if(menuActionProp.containsKey(29L)){
                boolean isUserMustChangePwd=true, isGeneratePwd=true, isTypePassword=true;
                // Login id 1 skips the three authorization lookups and keeps all flags true. Every
                // other login is checked against actions 1201, 1273 and 1274.
                if(!loginId.equals(1L)){
                    isUserMustChangePwd=HelpdeskUtil.isAuthorizedAction(loginId, 1201L);
                    isGeneratePwd=HelpdeskUtil.isAuthorizedAction(loginId, 1273L);
                    isTypePassword=HelpdeskUtil.isAuthorizedAction(loginId, 1274L);
                }
                // Menu 29 stays only if at least one of the generate or type options is allowed;
                // the must-change flag alone does not keep it.
                if(!isGeneratePwd && !isTypePassword){
                    menuActionProp.remove(29L);
                }else{
                    JSONObject prop = (JSONObject) menuActionProp.get(29L);
                    prop.put("IS_USER_MUST_CHANGE_PWD", isUserMustChangePwd);
                    prop.put("IS_GENERATE_PWD", isGeneratePwd);
                    prop.put("IS_TYPE_PWD", isTypePassword);
                    menuActionProp.put(29L, prop);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return menuActionProp;
    }

    /**
     * Assembles the management actions shown for one object tab of a report. The result has
     * reportActions for menu 30, the ordered menus, and an empty workFlowMenus array. dataObj must
     * hold the object mapping, menu mapping and menu rows that getSelectedMgmtMenuActions selects.
     * For the AD search report the menus are further limited to the tab's entry in
     * defaultMgmtActions.
     */
    public static JSONObject getReportToMgmtActions(Integer reportId, Long loginId, Integer tabId, Long[] actionIds, HttpServletRequest request, AdventNetResourceBundle rb, DataObject dataObj, JSONObject defaultMgmtActions){

        JSONObject mgmtAction = new JSONObject();

        try{
            Long categoryId = null;
                Long[] objectMenus = null;
                if(tabId.equals(1)){
                    objectMenus = USER_OBJECT_MENUS;
                }else if(tabId.equals(2)){
                    objectMenus = GROUP_OBJECT_MENUS;
                }else if(tabId.equals(3)){
                    objectMenus = COMPUTER_OBJECT_MENUS;
                }else{
                    objectMenus = CONTACT_OBJECT_MENUS;
                }
                ArrayList selectedMenuList = getSelectedMenuList(tabId, dataObj);

                // Menu 30 is kept only when the tab's category has report actions for the given
                // action ids. With none, it is removed before the menu lookup so it cannot appear.
                if(selectedMenuList.contains(30L)){

                    categoryId = getCatagoryIdFromObjectId(tabId);
                    JSONArray reportActions = CategoryHandler.getReportActionsAsJSONArray(categoryId, actionIds);
                    mgmtAction.put("reportActions", reportActions);
                    if(reportActions.length() == 0){
                        selectedMenuList.remove(30L);
                    }
                }

                Properties menusProp = getSelectedMenuActionsBasedOnObjectId(loginId, dataObj, rb, selectedMenuList, Arrays.asList(actionIds));
                ArrayList defaultMenus = new ArrayList();
                if(isADSearch(reportId)){
                    // defaultMgmtActions maps a tab id string to a JSON array of menu ids. The
                    // test below looks up menuId.intValue(), so these ids are matched as Integer
                    // values.
                    defaultMenus = (ArrayList) defaultMgmtActions.getJSONArray(String.valueOf(tabId)).toList();
                }
                JSONArray mgmtActionMenus = new JSONArray();
                // Iterating the fixed tab array, not menusProp, sets the output order and drops
                // any selected menu that is not listed for this tab.
                for(int i=0; i<objectMenus.length; i++){
                    Long menuId = objectMenus[i];
                    if(menusProp.containsKey(menuId) && (!isADSearch(reportId) || (defaultMenus.contains(menuId.intValue())))){
                        mgmtActionMenus.put(menusProp.get(menuId));
                    }
                }

                mgmtAction.put("menus", mgmtActionMenus);
                mgmtAction.put("workFlowMenus", new JSONArray());

        }catch(Exception e){
            e.printStackTrace();
        }
        return mgmtAction;

    }

    /**
     * Collects MENU_ID from every menu mapping row under the object mappings with this OBJECT_ID
     * in dataObj, in the DataObject's order and with duplicates kept. An error returns what was
     * collected.
     */
    public static ArrayList getSelectedMenuList(Integer objectId, DataObject dataObj){

        ArrayList selectedMenuList = new ArrayList();

        try{
            Iterator itr = dataObj.getRows("ADSMCRObjectMapping", new Criteria(Column.getColumn("ADSMCRObjectMapping", "OBJECT_ID"), objectId, 0));
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long crObjectMappingId= (Long) row.get("CR_OBJECT_MAPPING_ID");

                Iterator menuItr = dataObj.getRows("ADSMCRMgmtActionMapping", new Criteria(Column.getColumn("ADSMCRMgmtActionMapping", "CR_OBJECT_MAPPING_ID"), crObjectMappingId, 0));
                while (menuItr.hasNext()) {
                    row = (Row) menuItr.next();
                    selectedMenuList.add((Long) row.get("MENU_ID"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return selectedMenuList;
    }

    /**
     * Maps object ids 1 to 4 to category ids; any other id falls back to the same category as id
     * 1.
     */
    public static Long getCatagoryIdFromObjectId(Integer objectId){
        switch(objectId){
            case 1:
                return 1003L;

            case 2:
                return 1016L;

            case 3:
                return 1040L;

            case 4:
                return 1013L;

            default:
                return 1003L;

        }
    }

    /**
     * True when a report in the custom id range already has reportData's reportName. For an
     * update, a further condition on the edited report's own REPORT_ID, parsed from the reportId
     * text, is added. A parse or query error gives false.
     */
    public static boolean checkCustomReportAvailable(JSONObject reportData, boolean isUpdate){

        boolean isAvailable = false;

        try{

            String reportName = reportData.get("reportName").toString();

            Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "REPORT_NAME"), reportName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_START, 4));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), CUSTOM_REPORT_ID_RANGE_END, 7));

            if(isUpdate){
                Integer reportId = Integer.parseInt(String.valueOf(reportData.get("reportId")));

                criteria = criteria.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 1));
            }

            DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", criteria);

            if(!dataObj.isEmpty()){
                isAvailable = true;
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return isAvailable;

    }

    /**
     * Single stored input of a report mapping: the VALUE of its first ADSMCRReportInputVals row.
     * Any failure, including no row, is logged as a warning and yields null, which the query
     * builders treat as use the default.
     */
    public static String getReportInputValue(Long reportMappingID){
        String val =  null;
        try {
            Criteria crit= new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
            val = (String) dataObj.getFirstRow("ADSMCRReportInputVals").get("VALUE");
        } catch (Exception e) {
                reportLogger.log(Level.WARNING,"Input value is not available for reportMappingID: "+reportMappingID+" . Using default Values.");
        }
        return val;
    }

  /**
   * Reads a mapping's multi-valued inputs into a key/value map. It first gathers the INPUT_ID
   * values of the mapping's input rows. It then loads their ADSMCRReportInputMultiVals rows with
   * one IN query and reads them in pairs, taking the key from the INPUT_PROPERTIES row and the
   * value from the INPUT_VALUE row. A failure is logged and returns what was collected.
   */
  public static HashMap getReportMultiInputValue(Long reportMappingID)
  {
    String val = null;
    ArrayList<Long> inputIds = new ArrayList<Long>();
    HashMap timePeriodProps = new HashMap();
    String key = "";
    String value = "";
    int i = 0;
    try {
      Criteria crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
      DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
      if (!dataObj.isEmpty()) {
        Iterator iterator = dataObj.getRows("ADSMCRReportInputVals");
        while (iterator.hasNext()) {
          Row r = (Row) iterator.next();
          inputIds.add((Long)r.get("INPUT_ID"));
        }
      }
      crit = new Criteria(Column.getColumn("ADSMCRReportInputMultiVals", "INPUT_ID"), inputIds.toArray(new Long[inputIds.size()]), 8);
      dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputMultiVals", crit);
      if (!dataObj.isEmpty()) {
        Iterator iterator = dataObj.getRows("ADSMCRReportInputMultiVals");
        while (iterator.hasNext()) {
          // each entry is stored as two rows: its property name and its value
          for(; i < 2; i++){
            Row r = (Row) iterator.next();
            String clientValue = (String)r.get("CLIENT_VALUE");
            if(clientValue.equalsIgnoreCase("INPUT_PROPERTIES")){
              key = (String)r.get("SERVER_VALUE");
            }
            else if(clientValue.equalsIgnoreCase("INPUT_VALUE")){
              value = (String)r.get("SERVER_VALUE");
            }  
          }
          // i is reset for the next pair. Rows (INPUT_PROPERTIES, dateCriteriaId) and
          // (INPUT_VALUE, 19) add dateCriteriaId mapped to 19. Pairing relies on each pair's rows
          // arriving next to each other, since no sort is requested. An odd row count makes next
          // throw on the last pair, and the catch keeps the earlier pairs.
          i=0;
          timePeriodProps.put(key,value);
        }
      }
    } catch (Exception e) {
      reportLogger.log(Level.WARNING, "Input value is not available for reportMappingID: " + reportMappingID + " . Using default Values.");
    }
    return timePeriodProps;
  }

  /**
   * The four wrappers choose the direction, Last meaning before now and Next after, and the form,
   * TimeStamp giving a file time and otherwise a day-truncated date string.
   */
  public static String getLastLDAPTime(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,true,false, inputList, isPreviewQuery, rb);    
  }

  public static String getNextLDAPTime(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,false,false, inputList, isPreviewQuery, rb);    
  }

  public static String getLastLDAPTimeStamp(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,true,true, inputList, isPreviewQuery, rb);    
  }

  public static String getNextLDAPTimeStamp(Long reportMappingID,ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    return getLDAPTime(reportMappingID,false,true, inputList, isPreviewQuery, rb);    
  }

  /**
   * Computes a point N days before (isLast) or after now. N is the first preview input, or the
   * mapping's stored input, or 30 when that is null. With isTimeStamp the result is a DateTimeUtil
   * file time of that instant. Otherwise the day is truncated to midnight in the JVM's zone and
   * printed as yyyyMMddHHmmss in GMT with .0Z appended.
   */
  public static String getLDAPTime(Long reportMappingID,boolean isLast, boolean isTimeStamp, ArrayList inputList, Boolean isPreviewQuery, AdventNetResourceBundle rb)
  {
    String valStr = null;
   
    if (isPreviewQuery) {
		// In preview mode inputList must be non-empty; its first entry's value supplies the day
		// count.
		valStr = ((AdmpInput)inputList.get(0)).getValue();
	}
    else {
		valStr = getReportInputValue(reportMappingID);
	}
    
    Long valLong = 30L; 
    if(valStr != null)
    	valLong = Long.parseLong(valStr);
    
    // The arithmetic is done in long because valLong is a Long: 30 days is 30 × 86,400,000 =
    // 2,592,000,000 ms, beyond int range. A non-numeric stored value makes parseLong throw to the
    // caller.
    long val = valLong*24*60*60*1000;
    long t1 = System.currentTimeMillis();
    
    if(isLast)
      t1 = t1-val;
    else
      t1 = t1+val;
    if(isTimeStamp)
    {
      return DateTimeUtil.getFileTime(t1).toString();
    }
    Date d = new Date(t1);
    Calendar calendar  = Calendar.getInstance ();
    
    calendar. setTime (d);
    // Hour, minute and second are zeroed but milliseconds are not; the output pattern has no
    // millisecond field, so they do not show.
    calendar.set(Calendar.HOUR_OF_DAY,0);
    calendar.set(Calendar.MINUTE,0);
    calendar.set(Calendar.SECOND,0);
    Date startDate = calendar. getTime ();
    
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    return formatter.format(startDate)+".0"+"Z";
  }

  /**
   * Preview overload: values are taken from inputList instead of storage.
   */
  public static String getReportQuery(Integer reportId,ArrayList inputList, Boolean ispreviewQuery, AdventNetResourceBundle rb) throws Exception

  {
    return getReportQuery(reportId, inputList,null,true,rb);
  }

  /**
   * Stored overload: values are read from the mapping's stored inputs.
   */
  public static String getReportQuery(Integer reportId,Long reportMappingId, AdventNetResourceBundle rb) throws Exception
  {
    return getReportQuery(reportId,null ,reportMappingId,false,rb);
  }

    /**
     * Returns the LDAP filter of a built-in report by id, filling time windows and options from
     * inputList in preview or from the mapping's stored inputs. Ids without a case return null,
     * which getSearchString takes as no mapped report; several cases return an empty string
     * instead. The system parameter LLTS_BASED_MULTIDC_REPORTS equal to true switches the
     * lastlogon-based cases to forms that also test lastlogontimestamp.
     */
    public static String getReportQuery(Integer reportId, ArrayList inputList, Long reportMappingID, Boolean isPreviewQuery, final AdventNetResourceBundle rb) throws Exception{
        String query = null;
        String isLLTSBasedReports = null;
            // The parameter is read once per call, even for cases that do not use it; the cases
            // that use it compare it to true without case.
            isLLTSBasedReports = ADSMPersUtil.getSyMParameter("LLTS_BASED_MULTIDC_REPORTS");
        Row row;
        String prop;
        Long valLong;
        long t1;
        
        switch (reportId) {
            case 1:
                // Case 1 reads its three settings from the stored rows by PROPERTY:
                // excludeNeverLogon, excludeDisabled and VALUE, a day count with default 30. The
                // window start is that many days before now as a file time, and users match when
                // lastlogon is missing or not later than it.
                boolean excludeNeverLogon = false, excludeDisabled = false;
                // defaults to 30 days back
                String startDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)).toString();
                StringBuilder attrQuery = new StringBuilder();
                Criteria crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
                DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
                Iterator itr = dataObj.getRows("ADSMCRReportInputVals");
                while(itr.hasNext()) {
                    row = (Row) itr.next();
                    prop = (String) row.get("PROPERTY");
                    if (prop.equalsIgnoreCase("excludeNeverLogon")) {
                        excludeNeverLogon = Boolean.parseBoolean((String) row.get("VALUE"));
                    } else if (prop.equalsIgnoreCase("excludeDisabled")) {
                        excludeDisabled = Boolean.parseBoolean((String) row.get("VALUE"));
                    } else if (prop.equalsIgnoreCase("VALUE")) {
                        // VALUE 45 puts the start 45 × 86,400,000 = 3,888,000,000 ms before now,
                        // computed in long; a null VALUE keeps 30 days.
                        valLong = ((String) row.get("VALUE")) != null ? (Long.parseLong((String) row.get("VALUE"))) : 30;
                        t1 = System.currentTimeMillis() - (valLong * 24 * 60 * 60 * 1000);
                        startDate = DateTimeUtil.getFileTime(t1).toString();
                    }
                }
                // The optional clauses are placed inside the outer (& built below, so each one
                // narrows the match further.
                if (excludeNeverLogon) {
                    if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                        attrQuery.append("(|(&(lastlogon=*)(!lastlogon=0))(&(lastlogontimestamp=*)(!lastlogontimestamp=0)))");
                    } else {
                        attrQuery.append("(&(lastlogon=*)(!lastlogon=0))");
                    }
                } 
                if (excludeDisabled) {
                    attrQuery.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
                }
                // With the parameter on, both logon attributes must be absent or old; with it off,
                // only lastlogon is tested.
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectClass=user)(objectCategory=person)(!(sAMAccountType=805306370))"+attrQuery+"(&(|(!lastlogon=*)(lastlogon<=" + startDate + "))(|(!lastlogontimestamp=*)(lastlogontimestamp<=" + startDate + "))))";
                } else {
                    query = "(&(objectClass=user)(objectCategory=person)(!(sAMAccountType=805306370))" + attrQuery + "(|(!lastlogon=*)(lastlogon<=" + startDate + ")))";
                }
                break;
            case 2:
                query = "(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=2))";
                break;
            case 4:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))(accountExpires<=" + DashboardReportUtil.getCurrentLDAPTimeStamp() + "))";
                break;
            case 5:
                // Case 5 takes one boolean input; true adds the negated disabled-account clause,
                // and a missing stored value leaves it false.
                boolean excludeDisabled_pwd = false;
                attrQuery = new StringBuilder();
                String valStr;
                if(isPreviewQuery) {
                    valStr = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    valStr = getReportInputValue(reportMappingID);
                }
                if (valStr != null) {
                    excludeDisabled_pwd = Boolean.parseBoolean(valStr);
                }
                if (excludeDisabled_pwd) {
                    attrQuery.append("(!(userAccountControl:1.2.840.113556.1.4.803:=2))");
                }
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!userAccountControl:1.2.840.113556.1.4.803:=65536)(!(pwdLastSet=0))" + attrQuery + ")";
                break;
            case 6:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + getTimePeriodString(reportMappingID,inputList,"accountExpires",isPreviewQuery,rb) + ")";
                break;
            case 7:
                // Case 7 passes its reportId on, so getTimePeriodString picks the future-date
                // builder. Case 6 uses the overload without an id, whose reportId is 0, and gets
                // the past-date builder.
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(accountExpires=0))(!(accountExpires=9223372036854775807))" + getTimePeriodString(reportMappingID,inputList,"accountExpires",reportId,isPreviewQuery,rb) + ")";
                break;
            case 9:
                // Case 9 takes the file time N days back and matches logons at or after it; case
                // 213 does the same for computers.
                String timeStampVal = getLastLDAPTimeStamp(reportMappingID, inputList, isPreviewQuery, rb);
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(lastLogon>=" + timeStampVal + ")(&(lastlogontimestamp=*)(lastlogontimestamp>=" + timeStampVal + "))))";
                } else {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(lastLogon>=" + timeStampVal + "))";
                }
                break;
            case 12:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) +")";
                break;
            case 13:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) +")";
                break;
            case 14:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!userAccountControl:1.2.840.113556.1.4.803:=65536)" +getTimePeriodString(reportMappingID,inputList,"pwdLastSet",isPreviewQuery,rb)+")";
                break;
            case 15:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370)))";
                break;
            case 16:
                // Case 16 emits one (!attr=*) clause per chosen attribute. In preview the
                // attribute names are the FcOption labels. Stored rows instead hold attribute ids
                // in SERVER_VALUE, which are resolved to LDAP names, and rows whose CLIENT_VALUE
                // is INPUT_VALUE are skipped. Ids that resolve to no row are ignored.
                boolean isMatchAnyAttributes=true;
                attrQuery = new StringBuilder();
                if(isPreviewQuery){
                    for (int i = 0; i < inputList.size(); i++) {
                        AdmpInput input = (AdmpInput) inputList.get(i);
                        if(input.getName().equalsIgnoreCase("isMatchAnyAttributes")) {
                            isMatchAnyAttributes=Boolean.parseBoolean(input.getValue());
                        }else if(input.getName().equalsIgnoreCase("EmptyAttributes")){
                            ArrayList multiInputs = input.getMultipleInput();
                            for (int j = 0; j < multiInputs.size(); j++) {
                                String rowName = ((FcOption) multiInputs.get(j)).getLabel();
                                    attrQuery.append("(!");
                                    attrQuery.append(rowName);
                                    attrQuery.append("=*)");
                                }
                        }
                    }
                } else{
                    crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
                    dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
                    itr = dataObj.getRows("ADSMCRReportInputVals");
                while(itr.hasNext()) {
                    row = (Row) itr.next();
                    prop = (String) row.get("PROPERTY");
                    if (prop.equalsIgnoreCase("isMatchAnyAttributes")) {
                            isMatchAnyAttributes= Boolean.parseBoolean((String) row.get("VALUE"));
                        } else if (prop.equalsIgnoreCase("EmptyAttributes")) {
                            Criteria multiCri= new Criteria(Column.getColumn("ADSMCRReportInputMultiVals", "INPUT_ID"), row.get("INPUT_ID"), 0);
                            DataObject multiValDO = CommonUtil.getPersistence().get("ADSMCRReportInputMultiVals", multiCri);
                            Iterator multiItr = multiValDO.getRows("ADSMCRReportInputMultiVals");
                            Row mRow,attribRow;
                            while(multiItr.hasNext()) {
                                mRow = (Row) multiItr.next();
                                if (!"INPUT_VALUE".equalsIgnoreCase((String)mRow.get("CLIENT_VALUE"))) {
                                    
                                        attribRow = ReportAttributesUtil.getAttributeDetailsRow(Integer.parseInt((String)mRow.get("SERVER_VALUE")));
                                        if(attribRow != null){
                                        attrQuery.append("(!");
                                        attrQuery.append(attribRow.get("ATTRIB_LDAP_NAME"));
                                        attrQuery.append("=*)");
                                    }
                                }
                            }
                        }
                    }
                }
                // Match-any wraps the clauses in (|...), so one empty attribute is enough, as in
                // (|(!mail=*)(!title=*)). Otherwise the clauses sit side by side inside the outer
                // (&, and all must be empty.
                if (isMatchAnyAttributes) {
                    attrQuery.insert(0, "(|");
                    attrQuery.append(")");
                }
                query = "(&(objectCategory=person)(objectclass=user)(!(sAMAccountType=805306370))"+ attrQuery + ")";
                break;
            case 17:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!manager=*))";
                break;
            case 19:
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(&(|(!lastlogon=*)(lastlogon=0))(|(!lastlogontimestamp=*)(lastlogontimestamp=0))))";
                } else {
                    query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(!lastlogon=*)(lastlogon=0)))";
                }
                break;
            case 20:
               query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(userAccountControl:1.2.840.113556.1.4.803:=65536))";
                break;
            case 21:
                query = "(&(isDeleted=TRUE)(objectClass=user)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 24:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+ getTimePeriodString(reportMappingID,inputList,"badPasswordTime",isPreviewQuery,rb) +")";
                break;
            case 25:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))"+ getTimePeriodString(reportMappingID,inputList,"pwdLastSet",isPreviewQuery,rb) +")";
                break;
            case 26:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(pwdLastSet=0))(!"+getTimePeriodString(reportMappingID,inputList,"pwdLastSet",isPreviewQuery,rb)+"))";
                break;
            case 27:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(msNPAllowDialin=TRUE))";
                break;
            case 28:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(msNPAllowDialin=FALSE))";
                break;
            case 29:
                query = "(&(objectCategory=person)(objectClass=user)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))"; 
                break;
            case 30:
               query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(|(accountExpires=0)(accountExpires=9223372036854775807)))";
                break;
            case 31:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(scriptPath=*))";
                break;
            case 32:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(!(scriptPath=*)))";
                break;
            case 34:
                query = "(&(objectCategory=person)(objectClass=user)(userAccountControl:1.2.840.113556.1.4.803:=262144))";
                break;
            case 37:
                query = "(&(objectCategory=person)(objectClass=user)(pwdLastSet=0))";
                break;
            case 39:
                query = "(&(objectCategory=person)(objectClass=user)(!(sAMAccountType=805306370))(primaryGroupID=513)(!(memberOf=*)))";
                break;
            case 41:
                query = "(&(objectCategory=person)(objectClass=user)(msRTCSIP-UserEnabled=TRUE))";
                break;
            case 42:
                boolean excludeNotConfiguredUsers = false;
                if(isPreviewQuery) {
                    valStr = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    valStr = getReportInputValue(reportMappingID);
                }
                if (valStr != null) {
                    excludeNotConfiguredUsers = Boolean.parseBoolean(valStr);
                }
                if (excludeNotConfiguredUsers) {
                    query = "(&(objectCategory=person)(objectClass=user)((msRTCSIP-UserEnabled=FALSE)))";
                } else {
                    query = "(&(objectCategory=person)(objectClass=user)(!(msRTCSIP-UserEnabled=TRUE)))";
                }
                break;
            //GROUP REPORTS
            case 101:
                query = "(&(objectcategory=group)(objectClass=group)(groupType:1.2.840.113556.1.4.803:=2147483648))";
                break;
            case 102:
                query = "(&(objectCategory=group)(objectClass=group)(!(groupType:1.2.840.113556.1.4.803:=2147483648)))";
                break;
            case 103:
                // Case 103 maps the scope names to 2, 4 or 8, with 0 for any other value, and adds
                // 2147483648 for type Security. Security with Universal yields 2147483656 in one
                // bitwise clause. Other types negate the 2147483648 bit and test the scope value
                // separately.
                String type="", scope="";
                if(isPreviewQuery) {
                    for (int i = 0; i < inputList.size(); i++) {
                        AdmpInput input = (AdmpInput) inputList.get(i);
                        if(input.getName().equalsIgnoreCase("type")) {
                            type = input.getValue();
                        } else if(input.getName().equalsIgnoreCase("scope")){
                            scope = input.getValue();
                        } 
                    }
                } else {
                crit = new Criteria(Column.getColumn("ADSMCRReportInputVals", "REPORT_MAPPING_ID"), reportMappingID, 0);
                dataObj = CommonUtil.getPersistence().get("ADSMCRReportInputVals", crit);
                itr = dataObj.getRows("ADSMCRReportInputVals");
                while(itr.hasNext()) {
                    row = (Row) itr.next();
                    prop = (String) row.get("PROPERTY");
                    if (prop.equalsIgnoreCase("type")) {
                        type = (String) row.get("VALUE");
                    } else if (prop.equalsIgnoreCase("scope")) {
                        scope = (String) row.get("VALUE");
                    } 
                }
                }
                String filter = "";
                byte scopeFilter = 0;
                if (scope.equalsIgnoreCase("Global")) {
                    scopeFilter = 2;
                } else if (scope.equalsIgnoreCase("Domain Local")) {
                    scopeFilter = 4;
                } else if (scope.equalsIgnoreCase("Universal")) {
                    scopeFilter = 8;
                }
                if (type.equalsIgnoreCase("Security")) {
                    long securityScopeFilter = 2147483648l + scopeFilter;
                    filter = "(groupType:1.2.840.113556.1.4.803:=" + securityScopeFilter + ")";
                } else {
                    filter = "(!(groupType:1.2.840.113556.1.4.803:=2147483648))(groupType:1.2.840.113556.1.4.803:=" + scopeFilter + ")";
                }
                query = "(&(objectCategory=group)(objectClass=group)"+filter+")";
                break;
            
            case 106:
                query = "(&(objectcategory=group)(managedBy=*))";
                break;
            case 107:
                query = "(&(objectcategory=group)(!managedBy=*))";
                break;
            case 109:
                query = "(objectcategory=group)";
                break;
            case 111:
                query = "(&(objectCategory=group)(objectClass=group)"+ getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb)+")";
                break;
            case 112:
                query = "(&(isDeleted=TRUE)(objectClass=group)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 113:
                query = "(&(objectCategory=group)(objectClass=group)"+ getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb)+")";
                break;
            //COMPUTER REPORTS
            case 201:
                // Computer counterpart of the inactivity test, using the file time N days back.
                String timeStampValue = getLastLDAPTimeStamp(reportMappingID, inputList, isPreviewQuery, rb);
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectClass=computer)(objectCategory=computer)(&(|(!lastlogon=*)(lastlogon<=" + timeStampValue + "))(|(!lastlogontimestamp=*)(lastlogontimestamp<=" + timeStampValue + "))))";
                } else {
                    query = "(&(objectClass=computer)(objectCategory=computer)(|(!lastlogon=*)(lastlogon<=" + timeStampValue + ")))";
                }
                break;
            case 202:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=4096))";
                break;
            case 203:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=2))";
                break;
            case 204:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=8192))";
                break;
            case 205:
                query = "(&(objectCategory=computer)(objectClass=computer)(userAccountControl:1.2.840.113556.1.4.803:=524288))";
                break;
            case 207:
                query = "(&(objectCategory=computer)(objectClass=computer)"+ getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb)+")";
                break;
            case 208:
                query = "(&(objectCategory=computer)(objectClass=computer)(managedBy=*))";
                break;
            case 209:
                query = "(&(objectCategory=computer)(objectClass=computer)(!(managedBy=*)))";
                break;
            case 210:
                query = "(&(objectCategory=computer)(objectClass=computer))";
                break;
            case 211:
                query = "(&(objectCategory=computer)(objectClass=computer)"+ getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb)+")";
                break;
            case 212:
                query = "(&(isDeleted=TRUE)(objectClass=computer)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 213:
                timeStampValue = getLastLDAPTimeStamp(reportMappingID, inputList, isPreviewQuery, rb);
                if(isLLTSBasedReports.equalsIgnoreCase("true")) {
                    query = "(&(objectCategory=computer)(objectClass=computer)(|(lastLogon>=" + timeStampValue + ")(&(lastlogontimestamp=*)(lastlogontimestamp>=" + timeStampValue + "))))";
                } else {
                    query = "(&(objectCategory=computer)(objectClass=computer)(lastLogon>=" + timeStampValue + "))";
                }
                break;
            case 214:
                query = "(&(objectCategory=msFVE-RecoveryInformation))";
                break;
            case 216:
                query = "(&(objectCategory=msFVE-RecoveryInformation))";
                break;
            case 217:
                query = "(&(objectCategory=computer)(objectClass=computer)(!(userAccountControl:1.2.840.113556.1.4.803:=2)))";
                break;
            //EXCHANGE REPORTS
            case 403:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(!(msExchVersion=*))(|(homeMDB=*)(msExchHomeServerName=*))(|(!(msExchOmaAdminWirelessEnable=*))(!(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=2))))";
                break;
            case 404:
                query = "";
                break;
            case 405:
                query = "(&(objectCategory=Group)(mailNickname=*))";
                break;
            case 410:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(!(authOrig=*))(!(unauthOrig=*)))";
               break;
            case 411:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(|(authOrig=*)(unauthOrig=*)(dLMemSubmitPerms=*)(dLMemRejectPerms=*)))";
                break;
            case 413 :
                query="";
                break;
            case 414 :
                query="";
                break;
            case 415:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*)(targetAddress=*))(msExchHideFromAddressLists=TRUE))";
                break;
            case 420:
                String domainname;
                if(isPreviewQuery) {
                    domainname = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    domainname = getReportInputValue(reportMappingID);
                }
                // The domain text is escaped before it is placed between the wildcards, so
                // characters such as * or ( in it are matched literally instead of changing the
                // filter's structure.
                query = "(&(objectcategory=person)(objectClass=user)(proxyAddresses=*"+escapeLDAPFilterValue(domainname)+"*))";
                break;
            case 421:
                if(isPreviewQuery) {
                    domainname = ((AdmpInput) inputList.get(0)).getValue();
                } else {
                    domainname = getReportInputValue(reportMappingID);
                }
                query = "(&(objectcategory=group)(objectClass=group)(proxyAddresses=*"+escapeLDAPFilterValue(domainname)+"*))";
                break;
            case 423:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(targetAddress=*))";
                break;
            case 424:
                query = "";
                break;
            case 425:
                query = "";
                break;
            case 426:
                query = "";
                break;
            case 427:
                query = "(&(objectCategory=person)(objectClass=user)(mailnickname=*)(|(homeMDB=*)(msExchHomeServerName=*))(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=2))";
                break;
            case 428:
                query = "(objectCategory=person)(objectClass=user)(|(!mailnickname=*)(&(!homeMDB=*)(!msExchHomeServerName=*)))";
                break;
            case 429:
                query = "(&(objectCategory=person)(objectClass=user)(!cn=SystemMailbox{*)(mailnickname=*)(msExchVersion=*)(|(homeMDB=*)(msExchHomeServerName=*))(!(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=4)))";
                break;
            case 430:
                query = "(&(objectCategory=person)(objectClass=user)(!cn=SystemMailbox{*)(mailnickname=*)(msExchVersion=*)(|(homeMDB=*)(msExchHomeServerName=*))(msExchOmaAdminWirelessEnable:1.2.840.113556.1.4.803:=4))";
                break;
            //GROUP POLICY REPORTS
            case 503:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer))";
                break;
            case 504:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)" + getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) + ")";
                break;
            case 505:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) +")";
                break;
            case 506:
                query = "(&(objectcategory=GroupPolicyContainer)(objectClass=groupPolicyContainer)(flags=3))";
                break;
            //MISCELLANEOUS REPORTS
            case 601:
                query = "(&(objectClass=printQueue)(objectCategory=printQueue))";
                break;   
            //OU REPORTS   
            case 701:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=organizationalUnit))";
                break;
            case 702:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)" + getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) + ")";
                break;
            case 703:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=OrganizationalUnit)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 705:
                query = "(&(objectCategory=OrganizationalUnit)(objectClass=organizationalUnit)(gPLink=*LDAP*))";
                break;
            case 706:
                query = "(&(objectClass=OrganizationalUnit)(objectCategory=OrganizationalUnit)(gPOptions=1))";
               break;
            //CONTACT REPORTS
            case 901:
                query = "(&(objectCategory=person)(objectClass=contact))";
                break;
            case 902:
                query = "(&(objectCategory=person)(objectClass=contact)(mailnickname=*)(targetAddress=*))";
                break;
            case 903:
                query = "(&(isDeleted=TRUE)(objectClass=contact)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) + ")";
                break;
            case 904:
                query = "(&(objectCategory=person)(objectClass=contact)" + getTimePeriodString(reportMappingID,inputList,"whenChanged",isPreviewQuery,rb) +")";
               break;
            case 905:
               query = "(&(objectCategory=person)(objectClass=contact)" + getTimePeriodString(reportMappingID,inputList,"whenCreated",isPreviewQuery,rb) +")";
               break;
        }
        return query;
    }

    /**
     * Replaces backslash, asterisk, both parentheses and NUL with a backslash and two hex digits.
     * Backslash is just one of the cases, so an existing escape is escaped again. For example,
     * a*(b becomes a\2a\28b. Null input returns null.
     */
    private static String escapeLDAPFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * ACTION_ID of the report's ADSMReports row; null when absent or on error.
     * getReportDetailsUpdatedTabList passes it on when asking which domains a user may access for
     * this report.
     */
    public static Long getActionId(Integer reportId){
        Long actionId=null;
        try {
                String tableName="ADSMReports";
                Column col=new Column(tableName,"REPORT_ID");
                Criteria crit=new Criteria(col,reportId,0);
                DataObject dob = CommonUtil.getPersistence().get(tableName,crit);
                if(!dob.isEmpty()){
                    Row r=dob.getFirstRow(tableName);
                    actionId=(Long)r.get("ACTION_ID");
                }
            }
        catch(Exception e) {
                e.printStackTrace();
        }
        return actionId;
    }

    /**
     * Variant without a request: the available domains are built from the names in domainsList.
     */
    public static JSONObject getReportDetailsUpdatedTabList(Integer reportId, Long loginId,JSONArray tabList,ArrayList domainsList, AdventNetResourceBundle rb) throws Exception {
            return getReportDetailsUpdatedTabList(null, reportId, loginId, tabList, domainsList, rb);
    }

     /**
      * Prepares display data for a report's tabs. Each tab whose TAB_ID matches an object id gets
      * the base LDAP query, the mapped report label and readable LDAP and DB filter texts, with -
      * for empty. The result also carries dbFilterDetails, the DB filters as JSON per object.
      * Domains come from the session's auth object when a request is given, otherwise from
      * domainsList. Filters are serialized only when at least one domain results, because
      * component values are resolved against the first one.
      */
     public static JSONObject getReportDetailsUpdatedTabList(HttpServletRequest request,Integer reportId, Long loginId,JSONArray tabList,ArrayList domainsList, AdventNetResourceBundle rb) throws Exception {
        JSONObject reportDetails=new JSONObject();
        JSONArray updatedTabList=new JSONArray();
        try{
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
                query.addSelectColumn(Column.getColumn(null, "*"));
                query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRDomainMapping"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRCriteria"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRObjectMapping"),new String[]{"REPORT_ID"},new String[]{"REPORT_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"),Table.getTable("ADSMCROUMapping"),new String[]{"CR_DOMAIN_MAPPING_ID"},new String[]{"CR_DOMAIN_MAPPING_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRDomainMapping"),Table.getTable("ADSMCRExcludeOUMapping"),new String[]{"CR_DOMAIN_MAPPING_ID"},new String[]{"CR_DOMAIN_MAPPING_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"),new String[]{"CR_OBJECT_MAPPING_ID"},new String[]{"CR_OBJECT_MAPPING_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADMPMgmtRulesMatchCriterias"),new String[]{"MATCH_CRITERIA_ID"},new String[]{"MATCH_CRITERIA_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADSMAttributeDetails"),new String[]{"COLUMN_ID"},new String[]{"ATTRIB_ID"},1));
                query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRReportMapping"),new String[]{"CR_OBJECT_MAPPING_ID"},new String[]{"CR_OBJECT_MAPPING_ID"},1));
                query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0));
                ArrayList list =new ArrayList();
                list.add(new SortColumn(Column.getColumn("ADSMCRObjectMapping","OBJECT_ID"),true));
                list.add(new SortColumn(Column.getColumn("ADSMCRFilterDetails","FILTER_DETAILS_ID"),true));
                query.addSortColumns(list);
                DataObject dataObj=CommonUtil.getPersistence().get(query);
                if(!dataObj.isEmpty()){
                    JSONArray objectList=new JSONArray();
                    JSONObject ldapQueries=new JSONObject();
                    JSONArray ldapFilterDetails=new JSONArray();
                    JSONArray dbFilterDetails=new JSONArray();
                    HashMap matchCriteriaMap=new HashMap();
                    HashMap attribIdToNameMap=new HashMap();
                    HashMap advancedFilterMap=new HashMap();
                    ArrayList domainList=new ArrayList();
                    // The session must hold ADMP_AUTH_OBJECT; HDTDomainHandler returns the domains
                    // this login may use for the report's action id.
                    if(request != null) {
                        HttpSession session = request.getSession();
                        ADMPAuthObject authObject=(ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
                        domainList=HDTDomainHandler.getDomainListForUser(loginId,getActionId(reportId),authObject);
                    } else {
                        for(int i=0;i<domainsList.size();i++) {
                            domainList.add(DomainUtil.getDomainDetails((String)domainsList.get(i)));
                        }
                    }
                    if(!dataObj.isEmpty()){
                        JSONArray domains=new JSONArray();
                        Iterator it=dataObj.getRows("ADSMCRDomainMapping");
                        while(it.hasNext()){
                            Row domainRow=(Row)it.next();
                            String domainName=(String)domainRow.get("DOMAIN_NAME");
                            // ALL DOMAINS expands to every available domain; other names are kept
                            // only when available, compared without case.
                            if(domainName.equalsIgnoreCase("ALL DOMAINS")){
                                for(int i=0;i<domainList.size();i++){
                                    Properties domainProp=(Properties)domainList.get(i);
                                    domainName=domainProp.getProperty("DOMAIN_NAME");
                                    domains.put(domainName);
                                }
                            }
                            else{
                                if(CustomReportUtil.isDomainDelegated(domainList,domainName))
                                    domains.put(domainName);
                            }
                        }
                        it=dataObj.getRows("ADSMCRCriteria");
                        while(it.hasNext())
                        {
                            Row ldapRow=(Row)it.next();
                            Integer objectId=(Integer)ldapRow.get("OBJECT_ID");
                            String searchString=(String)ldapRow.get("SEARCH_STRING");
                            ldapQueries.put(Integer.toString(objectId), searchString);
                        }
                        it = dataObj.getRows("ADMPMgmtRulesMatchCriterias");
                        while(it.hasNext()){
                            Row matchRow=(Row)it.next();
                            Integer matchCriteriaId=(Integer)matchRow.get("MATCH_CRITERIA_ID");
                            String matchCriteriaName=(String)matchRow.get("MATCH_CRITERIA_NAME");
                            matchCriteriaMap.put(matchCriteriaId, matchCriteriaName);
                        }
                        it=dataObj.getRows("ADSMAttributeDetails");
                        while(it.hasNext()){
                            Row attribRow=(Row)it.next();
                            Integer attribId=(Integer)attribRow.get("ATTRIB_ID");
                            String attribName=(String)attribRow.get("ATTRIB_DISP_NAME");
                            attribIdToNameMap.put(attribId,attribName);
                        }
                        it=dataObj.getRows("ADSMCRObjectMapping");
                        while(it.hasNext()){
                            Row objectRow=(Row)it.next();
                            Long objectMappingId=(Long)objectRow.get("CR_OBJECT_MAPPING_ID");
                            Integer objectId=(Integer)objectRow.get("OBJECT_ID");
                            objectList.put(objectId);
                            JSONArray ldapFilters=new JSONArray();
                            JSONArray dbFilters=new JSONArray();
                            Iterator filterIterator=dataObj.getRows("ADSMCRFilterDetails",new Criteria(Column.getColumn("ADSMCRFilterDetails","CR_OBJECT_MAPPING_ID"),objectMappingId,0));
                            // LDAP and DB filters are numbered separately from 1, so processing
                            // order and the blank first connective apply within each type.
                            Integer i=1,j=1;
                            while(filterIterator.hasNext() && domains.length()>0){
                                Row filterRow=(Row)filterIterator.next();
                                JSONObject filter=new JSONObject();
                                Long filterId=(Long)filterRow.get("FILTER_DETAILS_ID");
                                Integer columnId=(Integer)filterRow.get("COLUMN_ID");
                                Integer matchCriteria=(Integer)filterRow.get("MATCH_CRITERIA_ID");
                                String processCriteria="";
                                String filterType=(String)filterRow.get("FILTER_TYPE");
                                // the first filter of each type has no preceding match criteria
                                if((i!=1 && filterType.equalsIgnoreCase("LDAP")) || (j!=1 && filterType.equalsIgnoreCase("DB")))
                                    processCriteria=(String)filterRow.get("PROCESS_MATCH_CRITERIA");
                                Integer processingOrder;
                                if(filterType.equalsIgnoreCase("LDAP"))
                                {
                                    processingOrder=i;
                                }
                                else
                                {
                                    processingOrder=j;
                                }
                                Integer processingLevel=(Integer)filterRow.get("PROCESSING_LEVEL");
                                // Both a null level and the -1 chained marker are shown as level
                                // 1.
                                if(processingLevel==null || processingLevel==-1)
                                    processingLevel=1;
                                Integer filterLevel=(Integer)filterRow.get("FILTER_LEVEL");
                                ArrayList<AdmpInput> inputList=ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails","ADSMCRFilterMultipleInputs","FILTER_DETAILS_ID","FILTER_SINGLE_INPUT_ID", rb);
                                ColumnFilter columnFilter=new ColumnFilter(filterId,columnId,matchCriteria,processingOrder,processingLevel,processCriteria,inputList,filterLevel);
                                filter=columnFilter.serializeToJsonObject();
                                filter.put("componentVals", AutomationUtil.getComponentDetails(filter, (String)domains.get(0), loginId, rb));
                                if(filterType.equalsIgnoreCase("LDAP"))
                                {
                                    ldapFilters.put(filter);
                                    i++;
                                }
                                else
                                {
                                    // For DB filters on column 1004 the component values are
                                    // replaced by their nested value object before the filter is
                                    // stored.
                                    if(columnId.intValue() == 1004){
                                        JSONObject admpInput = filter.getJSONObject("componentVals").getJSONObject("value");
                                        filter.put("componentVals", admpInput);
                                    }
                                    dbFilters.put(filter);
                                    j++;
                                }
                            }
                            JSONObject ldapFilterProp=new JSONObject();
                            ldapFilterProp.put("objectId", objectId);
                            ldapFilterProp.put("filters", ldapFilters);
                            ldapFilterDetails.put(ldapFilterProp);
                            JSONObject dbFilterProp=new JSONObject();
                            dbFilterProp.put("objectId", objectId);
                            dbFilterProp.put("filters", dbFilters);
                            dbFilterDetails.put(dbFilterProp);
                            ReportFilterConfig rfConfig=new ReportFilterConfig();
                            Iterator crReportFilterIterator = dataObj.getRows("ADSMCRReportMapping",new Criteria(Column.getColumn("ADSMCRReportMapping","CR_OBJECT_MAPPING_ID"),objectMappingId,0));
                            while(crReportFilterIterator.hasNext()){
                                Row crReportFilterRow=(Row)crReportFilterIterator.next();
                                Long reportMappingId=(Long)crReportFilterRow.get("REPORT_MAPPING_ID");
                                Integer crReportId = (Integer)crReportFilterRow.get("REPORT_ID");
                                // When an object has several report mappings, each overwrites the
                                // label, so the last one read is kept.
                                rfConfig.initForCustomReport(crReportId,reportMappingId,rb);
                                JSONObject reportInput=rfConfig.serializeToJsonObject();
                                String detailedReportName=CustomReportUtil.getDetailedReportInfo(reportInput, rb);
                                advancedFilterMap.put(objectId.toString(), detailedReportName);
                            }
                        }
                    }
                    reportDetails.put("dbFilterDetails",dbFilterDetails);
                    String reportName="";
                    String ldapFilter="";
                    String dbFilter="";
                    // Tabs whose TAB_ID matches no object are left out of updatedTabList, and a
                    // tab is added once for each object that matches it.
                    for(int i=0;i<objectList.length();i++){
                        String obj=objectList.get(i).toString();
                        for(int j=0;j<tabList.length();j++){
                            JSONObject tab=tabList.getJSONObject(j);
                            if(obj.equalsIgnoreCase(tab.get("TAB_ID").toString())){
                                tab.put("ldapQuery",ldapQueries.get(obj));
                                reportName=(String)advancedFilterMap.get(obj);
                                if(reportName==null)
                                    reportName="";
                                tab.put("quickFilter",reportName.equalsIgnoreCase("")?"-":rb.getString(reportName));
                                ldapFilter="";
                                // The filter detail entries are looked up by the object's position i,
                                // since they were built in object order.
                                ldapFilter=CustomReportUtil.getFilterQuery(ldapFilterDetails.getJSONObject(i).getJSONArray("filters"), matchCriteriaMap, attribIdToNameMap,"LDAP", rb);
                                tab.put("ldapFilter",ldapFilter.equalsIgnoreCase("")?"-":ldapFilter);
                                dbFilter="";
                                dbFilter=CustomReportUtil.getFilterQuery(dbFilterDetails.getJSONObject(i).getJSONArray("filters"), matchCriteriaMap, attribIdToNameMap,"DB", rb);
                                tab.put("refineResult",dbFilter.equalsIgnoreCase("")?"-":dbFilter);
                                updatedTabList.put(tab);
                            }
                        }
                    }
                    reportDetails.put("updatedTabList",updatedTabList);
                }

            }catch(Exception e){
                e.printStackTrace();
        }
        return reportDetails;
    }

    /**
     * Turns request-side DB filters into one combined Criteria plus separate membership criteria.
     * The returned map holds isMemberOfOrMembers (empty, memberOf or members), dbFilterCriteria,
     * memberbasedCritList and isMembersBasedListPresent. Filters with attribId 0 are skipped, and
     * synthetic filter ids are the index plus one. Errors propagate to the caller.
     */
    public static HashMap getDBlevelFilterCriteria(JSONArray dbFilters,ArrayList tableNames, AdventNetResourceBundle rb) throws Exception{

            Criteria dbFilterCriteria=null;
            HashMap dbCriteriaMap=new HashMap();
            ArrayList memberbasedCritList = new ArrayList();
            dbCriteriaMap.put("isMemberOfOrMembers","");
            dbCriteriaMap.put("dbFilterCriteria", null);
            dbCriteriaMap.put("isMembersBasedListPresent", false);
            ArrayList<Integer> processingLevels = new ArrayList<Integer>();
            ArrayList<String> processMatchCriteria = new ArrayList<String>();
            ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();
            for(int i=0;i<dbFilters.length();i++){

                    JSONObject filter=dbFilters.getJSONObject(i);
                    Integer columnId=filter.getInt("attribId");

                    if(!columnId.equals(0))
                    {
                            // Each filter on one of these attributes overwrites the marker, so the
                            // last such filter in the array decides it.
                            if(columnId.intValue() == 1021 || columnId.intValue() == 2012 || columnId.intValue() == 3014 || columnId.intValue() == 10011)//memberOf based
                              dbCriteriaMap.put("isMemberOfOrMembers","memberOf");
                            if(columnId.intValue() == 2011)
                              dbCriteriaMap.put("isMemberOfOrMembers","members");
                            Integer matchCriteria =filter.getInt("matchCriteriaId");
                            Integer processingOrder=filter.getInt("processingOrder");
                            String processCriteria=filter.getString("processMatchCriteria");
                            Integer processingLevel=filter.getInt("processingLevel");
                            Integer filterLevel=filter.optInt("filterLevel",0);
                            Long filterId = (long)i+1;
                            ArrayList<AdmpInput> inputList=getFilterInputList(filter);

                            ColumnFilter columnFilter=new ColumnFilter(filterId,columnId,matchCriteria,processingOrder,processingLevel,processCriteria,inputList,filterLevel);
                            processingLevels.add(processingLevel);
                            processMatchCriteria.add(processCriteria);
                            Criteria criteria = null;
                            // Components 129 and 130 carry an object reference whose domain is
                            // passed to getCriteria. For 130 the first input is a SID looked up in
                            // DomainInfoCache; for 129 it is a DN from which DomainUtil derives
                            // the domain.
                            if( filter.getLong("componentId")!=130L && filter.getLong("componentId")!=129L ) {
                                criteria = columnFilter.getCriteria(tableNames, null, 1L, rb);
                            } else {
                                String domainName;
                                if(filter.getLong("componentId")== 130L){
                                    String sid = inputList.get(0).getValue();
                                    domainName = DomainInfoCache.getInstance().getDomainNameForSid(sid);
                                } else {
                                    String dn = inputList.get(0).getValue();
                                    domainName = DomainUtil.getDomainNamefromDN(dn) ;
                                }
                                criteria = columnFilter.getCriteria(tableNames,domainName, 1L, rb);
                            }
                            // Criteria on a memberOf or members table alias are moved to
                            // memberbasedCritList, the list updateQueryForMemberOfCriteria
                            // accepts, instead of joining the combined expression. The null
                            // placeholder keeps criteriaList as long as processingLevels, so later
                            // criteria still line up with their levels.
                            if(criteria.getColumn() != null && (criteria.getColumn().getTableAlias().startsWith("memberOf")|| criteria.getColumn().getTableAlias().startsWith("members") )) {
                                memberbasedCritList.add(criteria);
                                criteria = null;
                                dbCriteriaMap.put("isMembersBasedListPresent", true);
                            }
                            criteriaList.add(criteria);
                    }
            }
            String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchCriteria);
            dbFilterCriteria=CriteriaBuilderUtil.evaluateCriteriaFilters(criteriaString,criteriaList);
            dbCriteriaMap.put("dbFilterCriteria", dbFilterCriteria);
            dbCriteriaMap.put("memberbasedCritList", memberbasedCritList);
            return dbCriteriaMap;
    }

    /**
     * Renders a JSON filter array as readable text. Each filter becomes (attribute criterion
     * 'value') from localized names. The texts are then nested by level and connective, with
     * operator symbols replaced through CriteriaBuilderUtil. The two maps supply the resource keys
     * for attribute ids and match-criterion ids.
     */
    public static String getFilterQuery(JSONArray filters, HashMap matchCriteriaMap, HashMap attribIdToNameMap, String filterType, AdventNetResourceBundle rb) throws Exception{
            String searchString="";
            ArrayList<String> criteriaString = new ArrayList<String>();
            ArrayList<Integer> processingLevels = new ArrayList<Integer>();
            ArrayList<String> processMatchingCriteria = new ArrayList<String>();
            for(int i=0;i<filters.length();i++){
                    JSONObject filter=filters.getJSONObject(i);
                    String tempName=(String)attribIdToNameMap.get(filter.getInt("attribId"));
                    String attributeName=rb.getString(tempName);
                    String tempCriteriaName=(String)matchCriteriaMap.get(filter.getInt("matchCriteriaId"));
                    String matchCriteriaName=rb.getString(tempCriteriaName);
                    Integer processingLevel=filter.getInt("processingLevel");
                    String processMatchCriteria=filter.getString("processMatchCriteria");
                    processingLevels.add(processingLevel);
                    processMatchingCriteria.add(processMatchCriteria);
                    JSONArray inputList=filter.getJSONArray("fieldValues");
                    String value="";
                    // For these attribute ids only the first of multiple values is shown. Other
                    // ids join all values with ' - ', so a, b, c gives a - b - c.
                    List<Integer> multiInputIds= Arrays.asList(1023, 3022, 1004, 1021, 2011, 1068);
                    if(inputList.getJSONObject(0).getBoolean("isMultiple")){
                        JSONArray multipleInput=inputList.getJSONObject(0).getJSONArray("multipleInput");
                        String tempVal=""; //for these attributes only the first value is used
                        for(int j=0;j<multipleInput.length();j++){
                            if(j == 0) {
                                tempVal = multipleInput.getJSONObject(j).getString("value");
                                if (multiInputIds.contains(filter.getInt("attribId"))) {
                                    break;
                                }
                            } else {
                                tempVal += " - "+multipleInput.getJSONObject(j).getString("value");
                            }
                        }
                        value=tempVal;
                    }
                    else if(((Integer)filter.get("attribId")!=1004)&&((Integer)filter.get("attribId")!=1021)&&((Integer)filter.get("attribId")!=2012)&&((Integer)filter.get("attribId")!=3014)&&((Integer)filter.get("attribId")!=10011)&&((Integer)filter.get("attribId")!=2011)){
                        value=(String)inputList.getJSONObject(0).get("value");
                    }
                    else {
                        value=(String)inputList.getJSONObject(0).get("name");
                    }
                    String queryString="";
                    // An empty value gives just the attribute and criterion. Otherwise
                    // getModifiedQueryString formats the text and receives the raw keys so it can
                    // test them.
                    if(value.equalsIgnoreCase(""))
                        queryString="("+attributeName+" "+matchCriteriaName+")";
                    else
                        queryString=getModifiedQueryString(tempName, tempCriteriaName, value, rb);
                    criteriaString.add(queryString);
            }
            // A lone criterion loses its outer parentheses, so (Name is 'x') becomes Name is 'x'.
            if(criteriaString.size() == 1) {
             String queryString = criteriaString.remove(0);
             queryString = queryString.substring(1, queryString.length()-1);
             criteriaString.add(queryString);
            }

            String ldapTypeCriteriaString=CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchingCriteria);
            String processmatchCriteriaString = CriteriaBuilderUtil.replaceOperatorSymbols(ldapTypeCriteriaString,true);
            searchString = CriteriaBuilderUtil.replaceHashesWithCriteriaStrings(processmatchCriteriaString, criteriaString);
            return searchString;
    }

	/**
	 * Wraps a ReportFilterConfig for the requested object in a one-element JSON array. Reports
	 * listed in CustomReportHandler.CUSTOMREPORT_REPORT_IDS_LIST are initialized from fieldValues
	 * with mapping id 0; others get the default configuration. Both branches put objectId and the
	 * serialized configuration.
	 */
	public static JSONArray getAdvancedFilterDetails(Long loginId, JSONObject reqParams, AdventNetResourceBundle rb) throws Exception{
		JSONArray reportDataList = new JSONArray();
		JSONObject rfConfigData = new JSONObject();
		ReportFilterConfig rfConfig = new ReportFilterConfig();
		Integer objectId = reqParams.getInt("objectId");
		Integer reportId = reqParams.getInt("reportId");
		JSONArray fieldValues = null;
		if (reqParams.has("fieldValues") && (reqParams.get("fieldValues") != null)){
			fieldValues = reqParams.getJSONArray("fieldValues");
		}
		if (CustomReportHandler.CUSTOMREPORT_REPORT_IDS_LIST.contains(reportId)) {
			rfConfig.initForCustomReport(reportId, Long.valueOf(0), fieldValues, rb);
			rfConfigData.put("objectId", objectId);
			rfConfigData.put("rfConfig", rfConfig.serializeToJsonObject());
		}else {
			rfConfigData.put("objectId", objectId);
			rfConfigData.put("rfConfig", rfConfig.serializeToJsonObject());
		}
		reportDataList.put(rfConfigData);
		return reportDataList;
	}

	/**
	 * Adds to columnVals a two-option multipleInput, NAME from its name and DN_STRING from its
	 * value, and sets isMultiple. It returns the same object, changed in place, and both keys must
	 * exist or getString throws.
	 */
	public static JSONObject updateCompValForDN(JSONObject columnVals) throws Exception {
		JSONArray multipleInput = new JSONArray();
		//For name
		JSONObject multiObj = new JSONObject();
		multiObj.put("isSelected", true);
		multiObj.put("label", "NAME");
		multiObj.put("value", columnVals.getString("name"));
		multipleInput.put(multiObj);
		//For dn string
		multiObj = new JSONObject();
		multiObj.put("isSelected", true);
		multiObj.put("label", "DN_STRING");
		multiObj.put("value", columnVals.getString("value"));
		multipleInput.put(multiObj);
		
		columnVals.put("isMultiple", true);
		columnVals.put("multipleInput", multipleInput);
		return columnVals;
	}

	/**
	 * True when the report has any filter row whose FILTER_TYPE is DB; false when there is none or
	 * on error.
	 */
	public static Boolean isDBFilterAvailable(Integer reportId) {
		Boolean hasDBFilter = false;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADSMCRDomainMapping"), new String [] {"REPORT_ID"}, new String []{"REPORT_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMReports"), Table.getTable("ADSMCRObjectMapping"), new String [] {"REPORT_ID"}, new String []{"REPORT_ID"}, 1));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"), new String [] {"CR_OBJECT_MAPPING_ID"}, new String []{"CR_OBJECT_MAPPING_ID"}, 1));
			
			Criteria crit = new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, 0);
			crit = crit.and (new Criteria (Column.getColumn("ADSMCRFilterDetails", "FILTER_TYPE"), "DB", 0));
			query.setCriteria(crit);
			DataObject dataObj = CommonUtil.getPersistence().get(query); 
			if (!dataObj.isEmpty()) {
				Iterator filterIterator = dataObj.getRows("ADSMCRFilterDetails");
				if (filterIterator.hasNext()) {
					hasDBFilter = true;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return hasDBFilter;
	}

	/**
	 * Formats one readable criterion. For the pwd_last_set and account_expiry_time attributes
	 * under is or is not, a value of 0 is shown as a localized phrase; for expiry, other values
	 * are shown as another phrase. Day-count criteria fold the value into the criterion text, and
	 * fixed-period criteria drop the value. The result is (attribute criterion) or (attribute
	 * criterion 'value').
	 */
	public static String getModifiedQueryString (String attributeNameKey, String matchCriteriaNameKey, String value, AdventNetResourceBundle rb) throws Exception {
		String criteriaString = "";
		String matchCriteriaName = rb.getString(matchCriteriaNameKey);

		if (attributeNameKey.equalsIgnoreCase("admp.common.attrib_disp_name.pwd_last_set")) {
			if (matchCriteriaNameKey.equalsIgnoreCase("admp.mgmt.fc_layout.component_text.is") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.is_not")) {
				if (value.equalsIgnoreCase("0")) {
					value = rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_change_pwd_nxt_logon");
				}
			}
		}
		else if (attributeNameKey.equalsIgnoreCase("admp.common.attrib_disp_name.account_expiry_time")) {
			if (matchCriteriaNameKey.equalsIgnoreCase("admp.mgmt.fc_layout.component_text.is") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.is_not")) {
				if (value.equalsIgnoreCase("0")) {
					value = rb.getString("report.user.password_status.never_expires");
				}
				else {
					value = rb.getString("report.user.password_status.expired");
				}
			}
		}
		if (matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.before_N_days") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.text.next") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_N_days")) {
			// The localized criterion text must contain #, which marks where the day count goes.
			// The text before it is kept, followed by the value and the localized word for days.
			// Without #, the substring call throws to the caller.
			String period = matchCriteriaName.substring(0, matchCriteriaName.indexOf("#"));
			matchCriteriaName = period + value + " " + rb.getString("admp.reports.user_reports.logonhour_report.reportinput.days");
			value = "";
		}
		else if (matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.today") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.yesterday") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.this_week") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.this_month") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.next_month") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_no_of_days") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_7_days") || matchCriteriaNameKey.equalsIgnoreCase("admp.common.matching_criteria.last_30_days")) {
			value = "";
		}
		if (value.equalsIgnoreCase("")) {
			criteriaString = "("+rb.getString(attributeNameKey)+" "+matchCriteriaName+")";
		}
		else {
			criteriaString = "("+rb.getString(attributeNameKey)+" "+matchCriteriaName+" '"+value+"')";
		}
		return criteriaString;
	}

	/**
	 * Builds a mapped report's label from its serialized input. Report 5 appends an exclusion note
	 * when its first input is true; 420 and 421 append the entered value; 16 appends match any or
	 * all and the chosen attribute labels; 103 appends type and scope. Any other id is treated as
	 * time-period based and appends getTimePeriodLabel. Without fieldValues the label is just
	 * reportName, and an error returns what was built so far.
	 */
	public static String getDetailedReportInfo(JSONObject reportInput,AdventNetResourceBundle rb) {
		String detailedReportName = "";
		
		try{
			if (reportInput.has("fieldValues")) {
				Integer reportId = reportInput.getInt("reportId");
				String reportName = reportInput.getString("reportName");
				JSONArray fieldValues = reportInput.getJSONArray("fieldValues");
				
				if (reportId == 5) {
					JSONObject fieldObject = fieldValues.getJSONObject(0);
					if (fieldObject.getBoolean("value")) {
						detailedReportName = reportName + " - " + rb.getString("admp.reports.reportfilter.exclude_disabled_users");
					}else {
						detailedReportName = reportName;
					}
				}else if (reportId == 420 || reportId == 421) {
					JSONObject fieldObject = fieldValues.getJSONObject(0);
					detailedReportName = reportName + " - " + fieldObject.getString("value");
				}else if (reportId == 16) {
					String matchingAttributeCriteria = "";
					if (fieldValues.getJSONObject(0).getBoolean("value")) {
						matchingAttributeCriteria = rb.getString("admp.reports.user_reports.empty_attribs.reportinputtxt.match_any");//No I18N
					}else {
						matchingAttributeCriteria = rb.getString("admp.reports.user_reports.empty_attribs.reportinputtxt.match_all");//No I18N
					}
					JSONArray multipleInput = fieldValues.getJSONObject(1).getJSONArray("multipleInput");
					String emptyAttributesString = "";
					for (int i=0;i<multipleInput.length();i++) {
						if (i == 0) {
							emptyAttributesString = multipleInput.getJSONObject(i).getString("label");
						}else {
							emptyAttributesString = emptyAttributesString + ", "+multipleInput.getJSONObject(i).getString("label");
						}
					}
					detailedReportName = reportName + " - " + matchingAttributeCriteria + ";" + rb.getString("admp.reports.user_reports.empty_attribs.reportinput.empty_attribute_list") + " : " + emptyAttributesString;
				}else if (reportId == 103) {
					String type = "";
					String scope = "";
					for (int i=0;i<fieldValues.length();i++) {
						JSONObject fieldObject = fieldValues.getJSONObject(i);
						// Any field not named type is taken as the scope.
						if (fieldObject.getString("name").equalsIgnoreCase("type")) {
							type = fieldObject.getString("value");
						}else {
							scope = fieldObject.getString("value");
						}
					}
					detailedReportName = reportName + " - " + rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.group_type")+ ": " + type +  "; " + rb.getString("admp.mgmt.grp_mgmt.cre_single_grp.input.group_scope")+ " : " + scope + ";";//No I18N
				}else {
					HashMap timePeriodProps = new HashMap();
					for (int index=0;index<fieldValues.length();index++) {
						AdmpInput admpInput = new AdmpInput(fieldValues.getJSONObject(index));
						String key = null;
						String value = null;
						
						// Each input carries INPUT_PROPERTIES and INPUT_VALUE options forming one
						// key/value pair, the same shape getTimePeriodString reads.
						for(FcOption fcOption:admpInput.getMultipleInput()) {
							if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
								key = fcOption.getValue();
							}else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
								value = fcOption.getValue();
							}
						}
						timePeriodProps.put(key, value);
					}
					detailedReportName = reportName + " - " + getTimePeriodLabel(timePeriodProps, rb);
				}
			}else {
				detailedReportName = reportInput.getString("reportName");
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return detailedReportName;
	}

	/**
	 * Narrows a search string by the domain's maximum password age, read with
	 * CommonUtil.ADMIN_LOGIN_ID. The last character of searchString must be the closing
	 * parenthesis of an outer (&, because it is replaced by a pwdLastSet clause plus that
	 * parenthesis: (&(a=b)) becomes (&(a=b)(pwdLastSet<=T)). A null or 0 age returns only
	 * isPolicyAvailable false, with no searchString key.
	 */
	public static HashMap getUpdatedQueryBasedOnPasswordPolicy(String searchString, String domainName) throws Exception {
		HashMap updatedDetailsMap = new HashMap();
		Properties dompolicy = PolicyHandler.getPolicies(domainName, CommonUtil.ADMIN_LOGIN_ID);
		String domMaxPwdAge = dompolicy.getProperty("maxPwdAge");
		if(domMaxPwdAge != null && !domMaxPwdAge.equals("0")) {
			// maxPwdAge is taken as days: 42 gives 42 × 86,400,000 = 3,628,800,000 ms, computed in
			// long, and T is the file time that far before now.
			long val = Long.parseLong(domMaxPwdAge) * 24 * 60 * 60 * 1000;
			long t1 = System.currentTimeMillis() - val;

			String startDate = DateTimeUtil.getFileTime(t1).toString();
			searchString = searchString.substring(0, searchString.length() - 1)+"(pwdLastSet<="+startDate+"))";
			updatedDetailsMap.put("searchString", searchString);
			updatedDetailsMap.put("isPolicyAvailable", true);
		}
		else {
			updatedDetailsMap.put("isPolicyAvailable", false);
		}
		return updatedDetailsMap;
	}

	/**
	 * Adds one derived-table join per membership criterion to query. Each derived table selects
	 * BACKLINK_OBJECT_ID for memberOf, or FRONTLINK_OBJECT_ID for members, from
	 * ADSMLinkedAttrMemberDetails filtered by the criterion. It is joined to tableName's
	 * UNIQUE_ID. Aliases are numbered memberOf1, memberOf2 and so on, so that each criterion gets
	 * its own alias. Any marker other than memberOf is handled as members.
	 */
	public static void updateQueryForMemberOfCriteria(SelectQuery query, String tableName,String isMemberOfOrMembers, ArrayList memberbasedCritList) {
		Criteria criteria = null;
		String tablealiasname = "";
		String columnName = "";
		if(isMemberOfOrMembers.equalsIgnoreCase("memberOf"))
		{
			tablealiasname = "memberOf";
			columnName = "BACKLINK_OBJECT_ID";
		}
		else
		{
			tablealiasname = "members";
			columnName = "FRONTLINK_OBJECT_ID";

		}
		int count = 1;
		for(int i=0; i < memberbasedCritList.size();i++)
		{
			Criteria crit = (Criteria)memberbasedCritList.get(i);
			String tableName_ = "ADSMLinkedAttrMemberDetails";
			String tableAlias =  tablealiasname+count;
			count++;
			Table table = Table.getTable(tableName_,tableAlias);
			SelectQuery memberBasedQuery_ = new SelectQueryImpl(table);
			memberBasedQuery_.addSelectColumn(Column.getColumn(tableAlias,columnName));
			memberBasedQuery_.setCriteria(crit);

			DerivedTable derivedMemberOfTable = new DerivedTable(tableAlias, memberBasedQuery_);

			query.addJoin(new Join(Table.getTable(tableName),derivedMemberOfTable,new String[]{"UNIQUE_ID"},new String[]{columnName},2));
		}
		
	}

	/**
	 * Renders a time-period selection as text from dateCriteriaId. 40 gives start - end; 28, 29
	 * and 36 prefix startDate with a localized word; 19, 27, 35 and 38 insert ndaysval into a
	 * localized pattern through MessageFormat. Any other id looks up the dateLable key.
	 * dateCriteriaId must be present and numeric, or parseInt throws into getDetailedReportInfo's
	 * catch.
	 */
	private static String getTimePeriodLabel(HashMap timePeriodProps,AdventNetResourceBundle rb) {
		Integer id = Integer.parseInt((String) timePeriodProps.get("dateCriteriaId"));
		String startDate = (String) timePeriodProps.get("startDate");
		String endDate = (String) timePeriodProps.get("endDate");
		String valofndays = (String) timePeriodProps.get("ndaysval");
		String  label = "";
		//Time base Days cases
		if  (id.intValue() == 40) { //Date Between
			label = startDate + " - " + endDate;
		}
		else if (id.intValue() == 28) {
			label = rb.getString("admp.common.matching_criteria_text.before") + " " +  startDate;
		}
		else if (id.intValue() == 29) {
			label = rb.getString("admp.common.matching_criteria_text.after") + " " +  startDate;
		}
		else if (id.intValue()==36) {
			label = rb.getString("admp.common.matching_criteria_text.on") + " " +  startDate;
		}
		else if(id.intValue() == 19) {
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.last_N_days_value"),args);
		}
		else if(id.intValue() == 27) {
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.before_N_days_value"),args);
		}
		else if(id.intValue() == 35) {
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.next_N_days_value"),args);
		}
		else if(id.intValue() == 38) {
			String[] args = {valofndays};
			label = MessageFormat.format(rb.getString("admp.common.matching_criteria.last_N_hours_value"),args);
		}
		else {
			label = rb.getString((String)timePeriodProps.get("dateLable"));
		}	
		return label;
	}

	/**
	 * Decides whether loginId holds one of permissionList for a report. Login 1 and the report's
	 * creator pass at once. Otherwise it searches the report's ADSMCRVsLoginIdMapping rows for
	 * this login as a user-type technician. For logins that are not direct users, it also searches
	 * for the login's mapped groups as group-type technicians. No mapping rows at all gives false;
	 * rows without one for this login leave the decision to the login -1 row.
	 */
	public static Boolean checkPermission (Integer reportId, Long loginId, List permissionList) {
		Boolean hasPermission = false;
		Long createdBy = getCreatedBy(reportId, null);
		
		// getCreatedBy returns 0 when no audit row exists, so then only a login id of 0 would
		// match as creator.
		if (loginId == 1 || loginId.equals(createdBy)) {
			hasPermission = true;
		}
		try {
			if (!hasPermission){
				Criteria groupTypeCriteria = null;
				if (!TechnicianDataHandler.isDirectUser(loginId)) {
					ArrayList<Long> mappedGroupIds = new ArrayList<Long>();
					Criteria criteria = new Criteria(Column.getColumn("LoginIDvsADMPGroupMapping", "LOGIN_ID"), loginId, 0);
					DataObject dataObj = CommonUtil.getPersistence().get("LoginIDvsADMPGroupMapping", criteria);
					Iterator itr = dataObj.getRows("LoginIDvsADMPGroupMapping");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						mappedGroupIds.add((Long)row.get("GROUP_ID"));
					}
					if (mappedGroupIds.size() > 0 ) {
						groupTypeCriteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), mappedGroupIds.toArray(new Long[0]), 8);
						groupTypeCriteria = groupTypeCriteria.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_GROUP, 0));
					}
				}
				Criteria criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "REPORT_ID"), reportId, 0);
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMCRVsLoginIdMapping", criteria);
				
				if (!dataObject.isEmpty()) {
					criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), loginId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "TECHNICIAN_TYPE"), DelegationUtil.TECHNICIAN_USER, 0));
					if (groupTypeCriteria != null ) {
						criteria = criteria.or(groupTypeCriteria);
					}
					Iterator it = dataObject.getRows("ADSMCRVsLoginIdMapping", criteria);
					if (it.hasNext()) {
						// Each matching row overwrites the result, so the last row read decides. A
						// row of technician type 1 stops the scan with its own answer; for
						// example, a group row with r followed by a type 1 row with f gives f.
						while (it.hasNext()){
							Row row = (Row)it.next();
							String permission = (String) row.get("PERMISSION");
							Integer technicianType = (Integer) row.get("TECHNICIAN_TYPE");
							hasPermission = permissionList.contains(permission);
							// a row of technician type 1 decides the permission
							if (technicianType.equals(1)) {
								break;
							}
						}
					}else {
						// The row for login -1 serves as the report's entry for logins that have
						// no row of their own; without it the result stays false.
						criteria = new Criteria(Column.getColumn("ADSMCRVsLoginIdMapping", "LOGIN_ID"), Long.valueOf(-1L), 0);
						it = dataObject.getRows("ADSMCRVsLoginIdMapping", criteria);
						if (it.hasNext()) {
							Row row = (Row)it.next();
							String permission = (String) row.get("PERMISSION");
							hasPermission = permissionList.contains(permission);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return hasPermission;
	}

	/**
	 * The three levels nest: full needs f, edit accepts f or rw, and read accepts r, f or rw. A rw
	 * holder can therefore read and edit but does not get full access.
	 */
	public static Boolean hasFullPermission (Integer reportId, Long loginId) {
		return checkPermission(reportId, loginId, Arrays.asList(new String[]{"f"}));
	}

	public static Boolean hasEditPermission (Integer reportId, Long loginId) {
		return checkPermission(reportId, loginId, Arrays.asList(new String[]{"f", "rw"}));
	}

	public static Boolean hasReadPermission (Integer reportId, Long loginId) {
		return checkPermission(reportId, loginId, Arrays.asList(new String[]{"r", "f", "rw"}));
	}

	/**
	 * Overload with reportId 0, which selects the past-date builder.
	 */
	public static String getTimePeriodString(Long reportMappingId, ArrayList<AdmpInput> inputList, String ldapName, Boolean isPreviewQuery, AdventNetResourceBundle rb) {
		return getTimePeriodString(reportMappingId, inputList, ldapName, 0, isPreviewQuery, rb);
	}

	/**
	 * Collects the time-period settings, such as dateCriteriaId, startDate, endDate and ndaysval,
	 * from preview inputs or stored rows, then builds the clause for ldapName. reportId 7 selects
	 * getFutureTimebasedLDAPQuery; every other id, including 0, uses getTimebasedLDAPQuery.
	 */
	public static String getTimePeriodString(Long reportMappingId, ArrayList<AdmpInput> inputList, String ldapName, Integer reportId, Boolean isPreviewQuery, AdventNetResourceBundle rb) {
		String timePeriod = "";
		HashMap timePeriodProps = new HashMap();
		if (isPreviewQuery) {
			for(AdmpInput admpInput: inputList) {
				String key = null;
				String value = null;
				for(FcOption fcOption:admpInput.getMultipleInput()) {
					if (fcOption.getLabel().equalsIgnoreCase("INPUT_PROPERTIES")) {
						key = fcOption.getValue();
					}else if (fcOption.getLabel().equalsIgnoreCase("INPUT_VALUE")) {
						value = fcOption.getValue();
					}
				}
				timePeriodProps.put(key, value);
			}
		} else {
			timePeriodProps = getReportMultiInputValue(reportMappingId);
		}
		if (reportId == 7) {
			timePeriod = getFutureTimebasedLDAPQuery(timePeriodProps, ldapName, reportId, rb);
		}else {
			timePeriod = getTimebasedLDAPQuery(timePeriodProps, ldapName, reportId, rb);
		}
		return timePeriod;
	}

	/**
	 * Builds an LDAP clause for a past or current period on ldapName. Both dates are first parsed
	 * from dd-MMM-yyyy and rewritten as yyyy-MM-dd, so they must be present and valid even for
	 * criteria that ignore them; a failure returns an empty string. whenCreated and whenChanged go
	 * to getFormatBasedLdapQuery, while other attributes are compared as DateTimeUtil file times.
	 * The upper bound is capped at now.
	 */
	public static String getTimebasedLDAPQuery(HashMap timePeriodProps,String ldapName,Integer reportId,AdventNetResourceBundle rb)
	{
		String ldapQuery = "";
		String timeValue = "";
		Integer matchCriteriaId=Integer.parseInt((String)timePeriodProps.get("dateCriteriaId"));
		String startDate=(String)timePeriodProps.get("startDate");
		String endDate=(String)timePeriodProps.get("endDate");
		String valofndays = (String) timePeriodProps.get("ndaysval");
		try{
		SimpleDateFormat inputDateFormat= new SimpleDateFormat("dd-MMM-yyyy",java.util.Locale.US);
		SimpleDateFormat outputDateFormat= new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);
		Date date=inputDateFormat.parse(startDate);
		startDate=outputDateFormat .format(date);
		date=inputDateFormat.parse(endDate);
		endDate=outputDateFormat.format(date);
		//format based ldapQuery
		if (ldapName.equalsIgnoreCase("whenCreated") || ldapName.equalsIgnoreCase("whenChanged")) {
			return CustomReportUtil.getFormatBasedLdapQuery(matchCriteriaId, startDate, endDate, valofndays, ldapName, rb);
		}
	    
		SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		calendar.set(Calendar.MILLISECOND, 0);
		long timeValue1 = 0L;
		// timeValue2 defaults to now and timeValue1 to 0, so a criterion that sets neither
		// compares against those defaults.
		long timeValue2 = DateTimeUtil.getFileTime(calendar.getTimeInMillis());
		long currentTime = timeValue2; //timeValue2 contains the current time in LDAP Format
		if(matchCriteriaId == 16){
			Calendar firstDay = (Calendar) calendar.clone();
			// Steps back to the first day of the week for the default locale. With Sunday first
			// (1) and today Wednesday (4), (1-4-7)%7 is -3, three days back; on Sunday itself
			// (1-1-7)%7 is 0. Java's % keeps the sign, so the offset stays within -6..0.
			firstDay.add(Calendar.DAY_OF_WEEK,(firstDay.getFirstDayOfWeek()-firstDay.get(Calendar.DAY_OF_WEEK)-7)%7);
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.add(Calendar.DAY_OF_YEAR, 6);
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if(matchCriteriaId == 15){
			Calendar firstDay = (Calendar) calendar.clone();
			// On the 15th the offset is -14, landing on the 1st. The end then moves to the next
			// month's 1st and back one day, which is the month's last day.
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.add(Calendar.MONTH, 1);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if((matchCriteriaId == 18) || (matchCriteriaId == 17) || (matchCriteriaId == 19 || matchCriteriaId == 27)){
			int N_Days = 7;
			if(matchCriteriaId == 18){
				N_Days = 30;
			}
			else if(matchCriteriaId == 17){
				N_Days = 7;
			}
			else if(matchCriteriaId == 19 || matchCriteriaId == 27){
				N_Days = Integer.valueOf(valofndays);
			}
			Calendar temp = (Calendar) calendar.clone();
			temp.add(Calendar.DATE, -N_Days);
			timeValue1 = DateTimeUtil.getFileTime(temp.getTimeInMillis());
		}
		else if(matchCriteriaId == 20){
			Calendar today = (Calendar) calendar.clone();
			today.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(today.getTimeInMillis());
			
			Calendar todayEnd = (Calendar) calendar.clone();
			todayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
			todayEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(todayEnd.getTimeInMillis());
		}
		else if(matchCriteriaId == 21){
			Calendar yesterday = (Calendar) calendar.clone();
			yesterday.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) - 1, 0, 0, 0);
			yesterday.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(yesterday.getTimeInMillis());
			
			Calendar yesterdayEnd = (Calendar) calendar.clone();
			yesterdayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE) - 1, 23, 59, 59);
			yesterdayEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(yesterdayEnd.getTimeInMillis());
		}
		else
		{	
			// Explicit dates: the start is the start date's midnight minus one day (86,400,000
			// ms), and the end is 23:59:59 on the end date. Both branches perform the same steps.
			if(matchCriteriaId == 52) {
				Date d1 = formatter1.parse(startDate); 
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			} else {
				Date d1 = formatter1.parse(startDate); 
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			}
			
		
		}
		// A past-period clause does not reach beyond now; a this-month window ending on the 31st
		// is clipped to the current time.
		if(timeValue2 > currentTime){
			timeValue2 = currentTime;
		}
		// Which bound is compared depends on the criterion: 10, 27 and 28 use the start as an
		// upper limit, 13 the start as a lower limit, 12 and 29 the end as a lower limit, 11 the
		// end as an upper limit, and the rest use both bounds.
		if((matchCriteriaId == 10) || (matchCriteriaId == 27) || (matchCriteriaId == 28)){
			ldapQuery = "("+ldapName+"<="+timeValue1+")";
		}
		else if(matchCriteriaId == 13){
			ldapQuery = "("+ldapName+">="+timeValue1+")";
		}
		else if((matchCriteriaId == 12) || (matchCriteriaId == 29)){
			ldapQuery = "("+ldapName+">="+timeValue2+")";
		}
		else if(matchCriteriaId == 11){
			ldapQuery = "("+ldapName+"<="+timeValue2+")";
		}
		// pwdLastSet for reports 25 and 26: the value lies strictly between both bounds
		else if((ldapName.equalsIgnoreCase("pwdLastSet")) && (reportId == 25 || reportId == 26))
		{
			ldapQuery = "(!("+ldapName+"<="+timeValue1+"))"+"(!("+ldapName+">="+timeValue2+"))";
		}
		else{
			ldapQuery = "(&("+ldapName+">="+timeValue1+")"+"("+ldapName+"<="+timeValue2+"))";
		}
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ldapQuery;
	}

/**
 * Time based for future dates
 */
	
	public static String getFutureTimebasedLDAPQuery(HashMap timePeriodProps,String ldapName,Integer reportId,AdventNetResourceBundle rb)
	{
		String ldapQuery = "";
		String timeValue = "";
		Integer matchCriteriaId=Integer.parseInt((String)timePeriodProps.get("dateCriteriaId"));
		String startDate=(String)timePeriodProps.get("startDate");
		String endDate=(String)timePeriodProps.get("endDate");
		String valofndays = (String) timePeriodProps.get("ndaysval");
		try{
		SimpleDateFormat inputDateFormat= new SimpleDateFormat("dd-MMM-yyyy",java.util.Locale.US);
		SimpleDateFormat outputDateFormat= new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);
		Date date=inputDateFormat.parse(startDate);
		startDate=outputDateFormat .format(date);
		date=inputDateFormat.parse(endDate);
		endDate=outputDateFormat.format(date);
		//format based ldapQuery
		if (ldapName.equalsIgnoreCase("whenCreated") || ldapName.equalsIgnoreCase("whenChanged")) {
			return CustomReportUtil.getFormatBasedLdapQuery(matchCriteriaId, startDate, endDate, valofndays, ldapName, rb);
		}
	    
		SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		calendar.set(Calendar.MILLISECOND, 0);
		long timeValue1 = 0L;
		long timeValue2 = DateTimeUtil.getFileTime(calendar.getTimeInMillis());
		long currentTime = timeValue2; //timeValue2 contains the current time in LDAP Format
		if(matchCriteriaId == 16){
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_WEEK,(firstDay.getFirstDayOfWeek()-firstDay.get(Calendar.DAY_OF_WEEK)-7)%7);
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.add(Calendar.DAY_OF_YEAR, 6);
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if(matchCriteriaId == 15){
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.add(Calendar.MONTH, 1);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if(matchCriteriaId == 34){
			Calendar firstDay = (Calendar) calendar.clone();
			// Criterion 34 first jumps one month ahead and then to the 1st of that month. From
			// Jan 15 the start is Feb 1.
			firstDay.add(Calendar.MONTH, 1);
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			timeValue1 = DateTimeUtil.getFileTime(firstDay.getTimeInMillis());
			
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			// The end adds one more month to that 1st and steps back a day. Starting from Feb 1
			// it reaches Feb 28 or 29, so the range spans that whole month.
			lastDay.add(Calendar.MONTH, 1);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if((matchCriteriaId == 35) || (matchCriteriaId == 33) || (matchCriteriaId == 32)){
			int N_Days = 7;
			if(matchCriteriaId == 33){
				N_Days = 30;
			}
			else if(matchCriteriaId == 32){
				N_Days = 7;
			}
			else if(matchCriteriaId == 35){
				N_Days = Integer.valueOf(valofndays);
			}
			
			Calendar lastDay = (Calendar) calendar.clone();
			lastDay.add(Calendar.DATE, N_Days);
			lastDay.set(Calendar.HOUR_OF_DAY, 23);
			lastDay.set(Calendar.MINUTE, 59);
			lastDay.set(Calendar.SECOND, 59);
			timeValue2 = DateTimeUtil.getFileTime(lastDay.getTimeInMillis());
		}
		else if(matchCriteriaId == 20){
			Calendar today = (Calendar) calendar.clone();
			today.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(today.getTimeInMillis());
			
			Calendar todayEnd = (Calendar) calendar.clone();
			todayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
			todayEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(todayEnd.getTimeInMillis());
		}
	
		else if(matchCriteriaId == 31){
			// Tomorrow's range relies on Calendar leniency, which is the default: on a month's
			// last day, day-of-month plus one rolls into the next month.
			Calendar tomorrow = (Calendar) calendar.clone();
			tomorrow.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)+ 1, 0, 0, 0);
			tomorrow.set(Calendar.MILLISECOND, 0);
			timeValue1 = DateTimeUtil.getFileTime(tomorrow.getTimeInMillis());
			
			Calendar tomorrowEnd = (Calendar) calendar.clone();
			tomorrowEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)+ 1, 23, 59, 59);
			tomorrowEnd.set(Calendar.MILLISECOND, 0);
			timeValue2 = DateTimeUtil.getFileTime(tomorrowEnd.getTimeInMillis());
		}
		
		else
		{	
			if(matchCriteriaId == 52) {
				Date d1 = formatter1.parse(startDate); 
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			} else {
				Date d1 = formatter1.parse(startDate); 
				timeValue1 = DateTimeUtil.getFileTimeFromSystemTime((d1.getTime() - 24 * 60 * 60 * 1000));
				d1 = formatter1.parse(endDate); 
				Calendar endoftheDay = (Calendar) calendar.clone();
				endoftheDay.setTime(d1);
				endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), endoftheDay.get(Calendar.DATE), 23, 59, 59);
				endoftheDay.set(Calendar.MILLISECOND, 0);
				timeValue2 = DateTimeUtil.getFileTime(endoftheDay.getTimeInMillis());
			}
			
		
		}
		// Raising the start to now drops the parts of a period that have already passed, such as
		// the earlier days of this week.
		if(timeValue1 < currentTime){
			timeValue1 = currentTime;
		}
		
		if(matchCriteriaId == 13){
			ldapQuery = "("+ldapName+">="+timeValue1+")";
		}
		else if((matchCriteriaId == 12) || (matchCriteriaId == 29)){
			ldapQuery = "("+ldapName+">="+timeValue2+")";
		}
		else{
			ldapQuery = "(&("+ldapName+">="+timeValue1+")"+"("+ldapName+"<="+timeValue2+"))";
		}
		
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ldapQuery;
	}

	/**
	 * Generalized-time builder for whenCreated and whenChanged. The same criteria produce
	 * yyyyMMddHHmmss strings in GMT with .0Z appended, instead of file times. It does not cap or
	 * raise bounds at now, and explicit start dates keep their own midnight without the one-day
	 * shift the file-time builders apply.
	 */
	public static String getFormatBasedLdapQuery(Integer matchCriteriaId,String startDate,String endDate,String valofndays,String ldapName,AdventNetResourceBundle rb)
	{
		String ldapQuery = "";
		
		try{
		SimpleDateFormat formatter1=new SimpleDateFormat("yyyy-MM-dd",java.util.Locale.US);
		SimpleDateFormat formatter2=new SimpleDateFormat("yyyyMMddHHmmss",java.util.Locale.US);
		// Calendar fields are set in the JVM's zone while the output is printed in GMT, so a local
		// midnight appears as a shifted hour when the JVM's zone is not GMT.
		formatter2.setTimeZone(TimeZone.getTimeZone("GMT"));
	    
	   Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		calendar.set(Calendar.MILLISECOND, 0);
		
		Date current=new Date(System.currentTimeMillis());
		String currentValue=formatter2.format(current);
		currentValue=currentValue+".0Z";
		// s1 starts empty, so a criterion that sets no start but compares against it puts an empty
		// value into the clause; s2 defaults to now.
		String s1="";
		String s2 = formatter2.format(calendar.getTimeInMillis());
		s2=s2+".0Z";
		
		
		if(matchCriteriaId == 16){
		
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_WEEK,(firstDay.getFirstDayOfWeek()-firstDay.get(Calendar.DAY_OF_WEEK)-7)%7);
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			current=new Date(firstDay.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
		
		
		Calendar lastDay = (Calendar) firstDay.clone();
		lastDay.add(Calendar.DAY_OF_YEAR, 6);
		lastDay.set(Calendar.MILLISECOND,0);
		lastDay.set(Calendar.HOUR_OF_DAY,23);
		lastDay.set(Calendar.MINUTE,59);
		lastDay.set(Calendar.SECOND,59);
		current=new Date(lastDay.getTimeInMillis());
	    s2=formatter2.format(current);
	    s2=s2+".0Z";
		}
		else if(matchCriteriaId == 15){
			Calendar firstDay = (Calendar) calendar.clone();
			firstDay.add(Calendar.DAY_OF_MONTH,-(firstDay.get(Calendar.DATE)-1));
			firstDay.set(Calendar.MILLISECOND,0);
			firstDay.set(Calendar.HOUR_OF_DAY,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);
			current=new Date(firstDay.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
			Calendar lastDay = (Calendar) firstDay.clone();
			lastDay.set(Calendar.MILLISECOND,0);
			lastDay.add(Calendar.MONTH, 1);
			lastDay.set(Calendar.DATE, 1);
			lastDay.add(Calendar.DATE, -1);
			lastDay.set(Calendar.HOUR_OF_DAY,23);
			lastDay.set(Calendar.MINUTE,59);
			lastDay.set(Calendar.SECOND,59);
			current=new Date(lastDay.getTimeInMillis());
		    s2=formatter2.format(current);
		    s2=s2+".0Z";
		}
		else if((matchCriteriaId == 18) || (matchCriteriaId == 17) || (matchCriteriaId == 19 || matchCriteriaId == 27)){
			int N_Days = 7;
			if(matchCriteriaId == 18){
				N_Days = 30;
			}
			else if(matchCriteriaId == 17){
				N_Days = 7;
			}
			else if(matchCriteriaId == 19 || matchCriteriaId == 27){
				N_Days = Integer.valueOf(valofndays);
			}
			Calendar temp = (Calendar) calendar.clone();
			temp.add(Calendar.DATE, -N_Days);
			current=new Date(temp.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";

		}
		
		else if(matchCriteriaId == 20){
			Calendar today = (Calendar) calendar.clone();
			today.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE), 0, 0, 0);
			today.set(Calendar.MILLISECOND, 0);
			current=new Date(today.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
			Calendar todayEnd = (Calendar) calendar.clone();
			todayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE), 23, 59, 59);
			todayEnd.set(Calendar.MILLISECOND, 0);
			current=new Date(todayEnd.getTimeInMillis());
		    s2=formatter2.format(current);
		    s2=s2+".0Z";
		}
		else if(matchCriteriaId == 21){
			Calendar yesterday = (Calendar) calendar.clone();
			yesterday.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE) - 1, 0, 0, 0);
			yesterday.set(Calendar.MILLISECOND, 0);
			current=new Date(yesterday.getTimeInMillis());
		    s1=formatter2.format(current);
		    s1=s1+".0Z";
			Calendar yesterdayEnd = (Calendar) calendar.clone();
			yesterdayEnd.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 
					calendar.get(Calendar.DATE) - 1, 23, 59, 59);
			yesterdayEnd.set(Calendar.MILLISECOND, 0);
			current=new Date(yesterdayEnd.getTimeInMillis());
		    s2=formatter2.format(current);
		    s2=s2+".0Z";
		}
		else
		{	
			if(matchCriteriaId == 52 || matchCriteriaId == 36) {
				Date d1=formatter1.parse(startDate); 
				long d8=d1.getTime();
				d1= new Date(d8);
				current=d1;
			    s1=formatter2.format(current);
			    s1=s1+".0Z";
				 d1 = formatter1.parse(endDate); 
				 Calendar endoftheDay = (Calendar) calendar.clone();
				 endoftheDay.setTime(d1);
				 endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), 
							endoftheDay.get(Calendar.DATE), 23, 59, 59);
				 endoftheDay.set(Calendar.MILLISECOND, 0);

				 current=new Date(endoftheDay.getTimeInMillis());

				 s2=formatter2.format(current);
			     s2=s2+".0Z";
				
			} else {
				Date d1=formatter1.parse(startDate); 
				long d8=d1.getTime();
				d1= new Date(d8);
				current=d1;
			    s1=formatter2.format(current);
			    s1=s1+".0Z";
				 d1 = formatter1.parse(endDate); 
				 Calendar endoftheDay = (Calendar) calendar.clone();
				 endoftheDay.setTime(d1);
				 endoftheDay.set(endoftheDay.get(Calendar.YEAR), endoftheDay.get(Calendar.MONTH), 
							endoftheDay.get(Calendar.DATE), 23, 59, 59);
				 endoftheDay.set(Calendar.MILLISECOND, 0);

				 current=new Date(endoftheDay.getTimeInMillis());

				 s2=formatter2.format(current);
			     s2=s2+".0Z";
				
			
			}
		
		}
		
		if((matchCriteriaId == 10) || (matchCriteriaId == 27) || (matchCriteriaId == 28)){
			ldapQuery = "("+ldapName+"<="+s1+")";
		}
		else if(matchCriteriaId == 13){
			ldapQuery = "("+ldapName+">="+s1+")";
		}
		else if((matchCriteriaId == 12) || (matchCriteriaId == 29)){
			ldapQuery = "("+ldapName+">="+s2+")";
		}
		
		
		else if(matchCriteriaId == 11){
			ldapQuery = "("+ldapName+"<="+s2+")";
		}
		else{
			ldapQuery = "(&("+ldapName+">="+s1+")"+"("+ldapName+"<="+s2+"))";
		}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ldapQuery;
	}

	/**
	 * Exact match on ADSEARCH_REPORT_ID; a null id throws.
	 */
	public static boolean isADSearch(Integer reportId) {
		return reportId.equals(ADSEARCH_REPORT_ID);
	}

	/**
	 * Start included, end excluded: 20001 and 29999 pass, 30000 does not. A null id throws on
	 * unboxing.
	 */
	public static boolean isCustomReport(Integer reportId) {
		return ((reportId >= CUSTOM_REPORT_ID_RANGE_START) && (reportId < CUSTOM_REPORT_ID_RANGE_END));
	}
}
