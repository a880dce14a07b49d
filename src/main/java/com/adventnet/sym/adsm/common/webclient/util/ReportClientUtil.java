/*
 * Moves report results into management result tables and supports the report pages around that
 * step. The copyUserResult overloads register a new report generation through ReportHandler, then
 * write the chosen OBJECT_GUID (or UNIQUE_ID) values into a target table under that new id.
 * getDefaultSearchList fills the GUID list when no explicit selection exists.
 * checkAndSetSelectAllObjectGUIDs keeps a ReportBean's selection lists and its checkAllUsers flag
 * in step with each request, and the bean-driven copyUserResult reads that flag. The other static
 * helpers pick sort columns, find the most frequent error id, trigger OU syncs, build JSON
 * settings and create report listeners by reflection from the CLASS_NAME stored for a report.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserBean;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener;
import com.adventnet.sym.adsm.common.webclient.reports.riskassessment.SecurityRiskIndicatorListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportClientUtil
{
    /**
     * Shared logger under the ADMangLogger name; this class writes the new copy generation id and
     * copy failures to it.
     */
    protected static Logger logger = Logger.getLogger("ADMangLogger");

    public static Long REPORT_RUN_STATUS_SUCCESS = 1L;

    /**
     * Copies the distinct OBJECT_GUIDs of one report generation, filtered by the optional
     * criteria, into targetTableName under a new generation id. Throws IllegalArgumentException
     * when nothing matches; other failures are printed and thrown on.
     */
    public static Long copyUserResult(ReportBean bean, Integer reportId, Criteria c, String srcTableName, Long generationId, String targetTableName, Long loginId) throws Exception
    {
        Long id = null;

        try
        {
            // A fresh generation id is created first so every copied row points at it rather than
            // at the source generation.
            id = ReportHandler.addReportGenerationDetails(reportId, "Mgmt Action from Reports", loginId);
            // Limits the source rows to the given generation; the optional criteria c is ANDed on,
            // so c can only narrow this set.
            Criteria crit = new Criteria(new Column(srcTableName, "REPORT_GENERATION_ID"), generationId, 0);

            if (c != null)
                crit = crit.and(c);

            String tableKey = "OBJECT_GUID";

            SelectQuery sq = new SelectQueryImpl(Table.getTable(srcTableName));
            sq.addSelectColumn(Column.getColumn(srcTableName, "*"));
            sq.setCriteria(crit);

            // Each table in the bean's searchTableNames list is joined to the source on
            // OBJECT_GUID, which lets c refer to columns of those tables; a null list means no
            // joins.
            ArrayList tableNames = (ArrayList) bean.get("searchTableNames");
            for (int i = 0; tableNames != null && i < tableNames.size(); i++)
            {
                String tableName = (String) tableNames.get(i);
                Join join = new Join(new Table(srcTableName), new Table(tableName), new String[] { tableKey }, new String[] { tableKey }, 2);
                sq.addJoin(join);
            }

            DataObject obj = CommonUtil.getPersistence().get(sq);

            // A separate empty DataObject collects the target rows, so the whole copy is written
            // by a single add call.
            DataObject o = CommonUtil.getPersistence().constructDataObject();
            Iterator it = obj.getRows(srcTableName);
            int count = 0;
            ArrayList objList = new ArrayList();
            // objList remembers the GUIDs already written, so a GUID that comes back on several
            // joined rows is copied once. Example: source rows a, a, b give count 3 but only two
            // target rows, a and b.
            while (it.hasNext())
            {
                count += 1;
                Row r = (Row) it.next();
                Row r1 = new Row(targetTableName);
                if (!objList.contains(r.get("OBJECT_GUID")))
                {
                    r1.set("OBJECT_GUID", r.get("OBJECT_GUID"));
                    r1.set("REPORT_GENERATION_ID", id);
                    o.addRow(r1);
                    objList.add(r.get("OBJECT_GUID"));
                }
            }
            // count includes duplicate rows, so the exception is thrown only when the query
            // returned no rows at all.
            if (count > 0)
                CommonUtil.getPersistence().add(o);
            else
                throw new IllegalArgumentException("No Result Available.");
                
        }
        catch (IllegalArgumentException ex)
        {
            // IllegalArgumentException is caught before the generic catch, so the 'No Result
            // Available.' case reaches the caller with its message and no printed stack trace;
            // anything else is printed and rethrown unchanged.
            throw new IllegalArgumentException(ex.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        logger.log(Level.INFO, "New GenerationId after copy the row in result table is : " + id);
        return id;
    }

    /**
     * Writes an already chosen id list into targetTableName under a new generation id made with
     * the caller's description, and returns that id. Each list entry becomes one row with no
     * duplicate check, so repeated ids give repeated rows. An empty list throws
     * IllegalArgumentException with 'No Result Available.'.
     */
    public static Long copyUserResult(ArrayList selectedSidList,Integer reportId,  String targetTableName, Long loginId, String description) throws Exception
    {
        Long newgenerationId = null;
        
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            // The generation details receive the same DataObject that the target rows are added
            // to, and that DataObject is stored by the one add call below.
            newgenerationId = ReportHandler.addReportGenerationDetails(reportId, new Long(0), description, loginId, dataObj);

            int i = 0;
            for( i = 0; i< selectedSidList.size(); i++)
            {
                Row r1 = new Row(targetTableName);
                // ADSMReplMgmtResult rows are keyed by UNIQUE_ID and every other target table by
                // OBJECT_GUID; the table name comparison ignores case.
                if ("ADSMReplMgmtResult".equalsIgnoreCase(targetTableName)) {
                    r1.set("UNIQUE_ID", selectedSidList.get(i));
                } else {
                    r1.set("OBJECT_GUID", selectedSidList.get(i));
                }
                r1.set("REPORT_GENERATION_ID", newgenerationId);
                dataObj.addRow(r1);
            }

            // The size check follows the loop, so an empty list leaves the DataObject unsaved
            // before the exception.
            if (selectedSidList.size() > 0)
            {
                System.out.println("Total no: of objects that are moved from reports to mgmt is : " + i);
                CommonUtil.getPersistence().add(dataObj);
            }
            else{
                throw new IllegalArgumentException("No Result Available.");
            }
        }
        catch (IllegalArgumentException ex)
        {
            
            throw new IllegalArgumentException(ex.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return newgenerationId;
        
    }
    
    /**
     * Returns the OBJECT_GUIDs stored in the listener's result table for its current generation as
     * a JSON array. For group reports the rows are also limited by HelpdeskUtil's OU criteria for
     * this login and domain, joined through the base table on OBJECT_GUID. When that criteria is
     * null, no join or extra filter is added. Any failure is printed and the array gathered so
     * far, possibly empty, is returned.
     */
    public static JSONArray getAllSidForGenerationId(Long loginId, ModifyUserListener listener)
    {
        JSONArray arrayObject = new JSONArray();
        try {

            String tableName = listener.getResultTableName();
            Long generationId = listener.getGenerationId();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            selectQuery.addSelectColumn(Column.getColumn(tableName, "REPORT_GENERATION_ID"));

            Criteria crit = new Criteria(Column.getColumn(tableName, "REPORT_GENERATION_ID"), generationId, 0);

            if (listener.getBaseTableName().equalsIgnoreCase("ADSMGroupGeneralDetails")) {
                Criteria grpCrit = HelpdeskUtil.getOUCriteria(loginId, listener.domainName);
                if (grpCrit != null) {
                    selectQuery.addJoin(new Join(tableName, listener.getBaseTableName(), new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 2));
                    crit = crit.and(grpCrit);
                }
            }

            selectQuery.setCriteria(crit);
           
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator iterator = dataObject.getRows(tableName);

            while (iterator.hasNext())
            {
                Row guidRow = (Row) iterator.next();
                arrayObject.put(guidRow.get("OBJECT_GUID"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return arrayObject;
    }
    
    /**
     * Copy driven by the bean's selection state. The new generation is registered before the try
     * block, so a failure there propagates directly without the stack trace print. checkAllUsers
     * must be non-null because equalsIgnoreCase is called on it.
     */
    public static Long copyUserResult(ReportBean bean, Integer reportId, String srcTableName, Long generationId, String targetTableName, Long loginId) throws Exception
    {
        Long id = null;
        id = ReportHandler.addReportGenerationDetails(reportId, "Mgmt Action from Reports", loginId);

        try
        {
            // checkAllUsers is mirrored into selectAllUsers. When it is 'true' (any case),
            // searchSIDs is replaced by an empty list, so select-all always goes through one of
            // the query branches below.
            String checkAllUsers = (String) bean.get("checkAllUsers");
            bean.set("selectAllUsers", checkAllUsers);

            if (checkAllUsers.equalsIgnoreCase("true"))
                bean.set("searchSIDs", new ArrayList());

            ArrayList searchSIDs = (ArrayList) bean.get("searchSIDs");
            ArrayList searchList = new ArrayList();
            ArrayList sidList = new ArrayList();
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Criteria searchCriteria = (Criteria) bean.get("searchCriteria");
            Criteria crit = new Criteria(new Column(srcTableName, "REPORT_GENERATION_ID"), generationId, 0);

            // deSelectedSearchSIDs holds GUIDs to leave out; the search branch and the select-all
            // branch check it, but the getDefaultSearchList fallbacks do not.
            ArrayList deSelectedSearchSIDs = (ArrayList) bean.get("deSelectedSearchSIDs");

            // With no explicit ids and a search criteria, the source generation is queried with
            // that criteria, joined to each searchTableNames table on OBJECT_GUID, and the
            // distinct GUIDs that are not deselected are collected.
            if (searchSIDs.size() == 0 && searchCriteria != null)
            {
                ArrayList tableNames = (ArrayList) bean.get("searchTableNames");
                String tableKey = "OBJECT_GUID";

                if (searchCriteria != null)
                    crit = crit.and(searchCriteria);

                Table baseTableName = new Table(srcTableName);
                
                SelectQuery sq = new SelectQueryImpl(baseTableName);

                if (bean.get("searchTableNames") != null)
                {
                    for (int i = 0; i < tableNames.size(); i++)
                    {
                       String tableName = (String) tableNames.get(i);                       
                       Join join = new Join(new Table(srcTableName), new Table(tableName), new String[] { tableKey }, new String[] { tableKey }, 2);
                       sq.addJoin(join);
                    }
                }

                sq.setCriteria(crit);
                sq.addSelectColumn(new Column(srcTableName, "OBJECT_GUID"));
                sq.addSelectColumn(new Column(srcTableName, "REPORT_GENERATION_ID"));

                DataObject obj = CommonUtil.getPersistence().get(sq);
                Iterator it = obj.getRows(srcTableName);
                
                while (it.hasNext())
                {
                    Row r = (Row) it.next();

                    if (!searchList.contains(r.get("OBJECT_GUID")) && !deSelectedSearchSIDs.contains(r.get("OBJECT_GUID")))
                            searchList.add(r.get("OBJECT_GUID"));
                }
                // If the search leaves nothing, for example because every hit was deselected,
                // getDefaultSearchList reruns the same criteria without the deselection filter and
                // fills searchList from it.
                if (searchList.size() == 0)
                {
                    checkAllUsers = "false";
                    getDefaultSearchList(srcTableName, crit, searchList);
                }
            }
            else if (searchSIDs.size() == 0 && checkAllUsers.equalsIgnoreCase("false"))
            {
                // No ids, no search criteria and select-all off: every GUID of the source
                // generation is taken, with no deselection filtering.
                getDefaultSearchList(srcTableName, crit, searchList);

            }
            else if (searchSIDs.size() == 0 && checkAllUsers.equalsIgnoreCase("true"))
            {
                // Select-all on: every GUID of the generation except those in
                // deSelectedSearchSIDs. Example: generation rows a, b, c with deSelectedSearchSIDs
                // [b] give searchList [a, c] and two target rows.
                DataObject obj = CommonUtil.getPersistence().get(srcTableName, crit);
                Iterator it = obj.getRows(srcTableName);
              
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    if (!searchList.contains(r.get("OBJECT_GUID")) && !deSelectedSearchSIDs.contains(r.get("OBJECT_GUID")))
                            searchList.add(r.get("OBJECT_GUID"));
                }
            }
            // A non-empty searchList wins; otherwise the explicit searchSIDs are used as given.
            // This is also the path when every branch above found nothing, which leaves sidList
            // empty.
            if (searchList.size() > 0)
                sidList.addAll(searchList);
            

            else
                sidList.addAll(searchSIDs);

            for (int i = 0; i < sidList.size(); i++)
            {

                Row r1 = new Row(targetTableName);
                r1.set("OBJECT_GUID", sidList.get(i));
                r1.set("REPORT_GENERATION_ID", id);
                dataObj.addRow(r1);
            }

            // The empty check follows the row building, so nothing is stored and no id is returned
            // when no GUID was chosen.
            if (sidList.size() <= 0)
                throw new IllegalArgumentException("No Result Available.");

            System.out.println("Total no: of objects that are moved from reports to mgmt is : " + sidList.size());
            CommonUtil.getPersistence().add(dataObj);
        }
        catch (IllegalArgumentException ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        return id;
    }

    /**
     * Copies the imported user attribute rows of oldUserCreationId, optionally narrowed by
     * filterCriteria, to newUserCreationId through AddUserHandler.addUserDetailsList. Each source
     * row becomes one Hashtable keyed by ATTRIB_COLUMN_NAME, built from the attributeList entries.
     * No matching rows throws IllegalArgumentException. Any other failure is printed and logged
     * but not thrown, so the caller sees it as a normal return.
     */
    public static void copyUserCreationId(Long oldUserCreationId, Long newUserCreationId, Criteria filterCriteria, ArrayList<Hashtable> attributeList)
    {
        ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
        Hashtable userDetails = null;

        try
        {
            Criteria criteria = new Criteria(new Column(CSVUserBean.USER_ATTRIBUTE_TABLE, "USER_CREATION_ID"), oldUserCreationId, 0);
            if (filterCriteria != null)
                criteria = criteria.and(filterCriteria);

            Table baseTable = Table.getTable(CSVUserBean.USER_ATTRIBUTE_TABLE);
            SelectQuery query = new SelectQueryImpl(baseTable);
            query.addSelectColumn(Column.getColumn(CSVUserBean.USER_ATTRIBUTE_TABLE, "*"));
            // Rows are read sorted on USER_INDEX, so the list given to AddUserHandler follows that
            // index.
            query.addSortColumn(new SortColumn(Column.getColumn(CSVUserBean.USER_ATTRIBUTE_TABLE, "USER_INDEX"), true));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            for (Iterator iterator = dataObject.getRows(CSVUserBean.USER_ATTRIBUTE_TABLE); iterator.hasNext();)
            {
                userDetails = new Hashtable();
                Row row = (Row) iterator.next();

                int index = 0;
                for (Hashtable hashtable : attributeList)
                {
                    String ldapName = (String) hashtable.get("ATTRIB_LDAP_NAME");
                    Integer relationalType = (Integer) hashtable.get("RELATIONAL_TYPE");
                    // Every attributeList entry must carry ATTRIB_COLUMN_NAME and RELATIONAL_TYPE.
                    // A missing one raises NullPointerException here or at intValue, and the
                    // generic catch only logs it.
                    String columnName = hashtable.get("ATTRIB_COLUMN_NAME").toString();
                    row.getColumns();

                    // relational fields are not copied
                    if (relationalType.intValue() != 1)
                    {
                        Object value = row.get(columnName);
                        userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), value);
                    }
                    index++;
                }
                userDetailsList.add(userDetails);
            }

            if (!userDetailsList.isEmpty())
            {
                AddUserHandler addUserHandler = AddUserHandler.getInstance();
                addUserHandler.addUserDetailsList(newUserCreationId, userDetailsList, attributeList, new ArrayList());
            }
            else
            {
                throw new IllegalArgumentException("No Result Available.");
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw new IllegalArgumentException(ex.getMessage());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            logger.log(Level.INFO,"Exception occurs while copy the existing import details in AdsmAuNamingAttributes table.");
        }
    }

    /**
     * Appends to searchList the OBJECT_GUID of each base-table row that has a matching UNIQUE_ID
     * in tempTable. Report 201 and report 104 each select their own base table, and any other id
     * uses the user table. Ids 1 and 201 also add a last-logon filter against a cutoff 30 days
     * back. GUIDs already in searchList are skipped. Failures are printed and leave searchList
     * with whatever was added.
     */
    public static void getDefaultSearchList(String tempTable, ArrayList searchList, int reportId)
    {
        try
        {
            String baseTable = "ADSMUserGeneralDetails";
            if (reportId == 201)
                baseTable = "ADSMComputerGeneralDetails";
            else if(reportId == 104)
                baseTable = "ADSMGroupGeneralDetails";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(baseTable, tempTable, new String[] { "UNIQUE_ID" }, new String[] {"UNIQUE_ID" }, 2));
            
            if(reportId == 1 || reportId == 201)
            {
                // 30 days in milliseconds
                long l = 86400 * 1000 * 30l;
                // 86400 * 1000 is 86,400,000 and fits an int, but multiplying by the long 30l
                // gives 2,592,000,000, above Integer.MAX_VALUE, so the l suffix keeps the product
                // from overflowing. The cutoff is passed through DateTimeUtil.getFileTime before
                // it is compared with the logon columns.
                long startDate = DateTimeUtil.getFileTime(System.currentTimeMillis() - l);
                String columnName = "LAST_LOGON_TIME";
                Criteria crit = new Criteria(Column.getColumn(baseTable, columnName),new Long(startDate), 6);
                // For report 201 the same operator and cutoff are ANDed on LAST_LOGON_TIMESTAMP,
                // so both logon columns must pass.
                if(reportId == 201)
                    crit = crit.and(new Criteria(Column.getColumn(baseTable, "LAST_LOGON_TIMESTAMP"), new Long (startDate) ,6 ));
                query.setCriteria(crit);
            }

            DataObject obj = CommonUtil.getPersistence().get(query);
            
            // Only rows of baseTable are read; tempTable only limits them through the join.
            if (!obj.isEmpty())
            {
                Iterator it = obj.getRows(baseTable);
                while (it.hasNext())
                {
                    Row r = (Row) it.next();
                    if (!searchList.contains(r.get("OBJECT_GUID")))
                            searchList.add(r.get("OBJECT_GUID"));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends to searchList the distinct OBJECT_GUIDs of every srcTableName row matching crit,
     * keeping the entries already there. copyUserResult uses it as the fallback when there is no
     * selection or search result. Errors are printed and leave the list partly filled.
     */
    public static void getDefaultSearchList(String srcTableName, Criteria crit, ArrayList searchList)
    {
        try
        {
            DataObject obj = CommonUtil.getPersistence().get(srcTableName, crit);
            Iterator it = obj.getRows(srcTableName);

            while (it.hasNext())
            {
                Row r = (Row) it.next();
                if (!searchList.contains(r.get("OBJECT_GUID")))
                    searchList.add(r.get("OBJECT_GUID"));
            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Merges one request's checkbox state into the bean's selectedSIDs and deSelectedSIDs lists,
     * which must both be non-null. selectAllUsersStr 'true' empties deSelectedSIDs and 'false'
     * empties selectedSIDs; either value is stored as both selectAllUsers and checkAllUsers. An
     * absent or empty value leaves the flags unchanged. Ids ticked in this request are then moved
     * into selected, and the comma-separated deSelectedSIDsStr moves ids the other way.
     */
    public static void checkAndSetSelectAllObjectGUIDs(HttpServletRequest request, ReportBean bean)
    {
        try
        {
            String selectAllUsers = request.getParameter("selectAllUsersStr");
            ArrayList deSelectedSIDs = (ArrayList) bean.get("deSelectedSIDs");
            ArrayList selectedSIDs = (ArrayList) bean.get("selectedSIDs");

            if (selectAllUsers != null && !selectAllUsers.equals(""))
            {

                if (selectAllUsers.equals("true"))
                    deSelectedSIDs.clear();

                else if (selectAllUsers.equals("false"))
                    selectedSIDs.clear();

                bean.set("selectAllUsers", selectAllUsers);
                bean.set("checkAllUsers", selectAllUsers);
            }

            String[] selectedSIDsStr = request.getParameterValues("selectedSIDsStr");
            // currentlySelected holds only this request's ticks, so an id that is both ticked and
            // listed as deselected stays selected. Example: selectedSIDsStr [a] with
            // deSelectedSIDsStr 'a,b' keeps a in selectedSIDs and moves b to deSelectedSIDs.
            ArrayList currentlySelected = new ArrayList();
            for (int i = 0; selectedSIDsStr != null && i < selectedSIDsStr.length; i++)
            {

                currentlySelected.add(selectedSIDsStr[i]);
                if (!selectedSIDs.contains(selectedSIDsStr[i]))
                        selectedSIDs.add(selectedSIDsStr[i]);

                int index = deSelectedSIDs.indexOf(selectedSIDsStr[i]);
                if (index != -1)
                    deSelectedSIDs.remove(index);
            }

            String deSelectedSIDsStr = request.getParameter("deSelectedSIDsStr");
            if (deSelectedSIDsStr != null)
            {
                StringTokenizer token = new StringTokenizer(deSelectedSIDsStr, ",");
                while (token.hasMoreTokens())
                {
                    String objectGuid = (String) token.nextElement();
                    if (!currentlySelected.contains(objectGuid))
                    {

                        if (!deSelectedSIDs.contains(objectGuid))
                            deSelectedSIDs.add(objectGuid);

                        // This method adds to selectedSIDs only after a contains check, so an id
                        // it added appears once and a single remove clears it.
                        if (selectedSIDs.contains(objectGuid))
                            selectedSIDs.remove(objectGuid);
                    }
                }

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the attribute whose ATTRIB_ID equals attributeId and returns its column on its own
     * table. Because equals checks the type, the stored ATTRIB_ID must be an Integer to match.
     * With no match, or an empty list, the result table's MESSAGE column is returned.
     */
    public static Column getSortColumn(String resultTableName, Integer attributeId, ArrayList attributeList)
    {
        for (int i = 0; i < attributeList.size(); i++)
        {
            Properties p = (Properties) attributeList.get(i);
            if (p.get("ATTRIB_ID").equals(attributeId))
                return new Column((String) p.get("TABLE_NAME"), (String) p.get("ATTRIB_COLUMN_NAME"));
        }
        return new Column(resultTableName, "MESSAGE");
    }

    /**
     * Same lookup keyed by ATTRIB_COLUMN_NAME instead of ATTRIB_ID, with the same MESSAGE
     * fallback; the first matching attribute wins.
     */
    public static Column getSortColumn(String resultTableName, String columnName, ArrayList attributeList)
    {
        for (int i = 0; i < attributeList.size(); i++)
        {
            Properties p = (Properties) attributeList.get(i);
            if (p.get("ATTRIB_COLUMN_NAME").equals(columnName))
                return new Column((String) p.get("TABLE_NAME"), (String) p.get("ATTRIB_COLUMN_NAME"));
        }
        return new Column(resultTableName, "MESSAGE");
    }

    /**
     * The first entry is searched for literally in messages; the second is never searched for and
     * only names the key that license-error messages are counted under.
     */
    private static String ids[] = { "80070005", "License" };

    /**
     * Returns the error id that occurs most often among the MESSAGE values in list, or null when
     * no message can be classified. Null messages are ignored. A message containing the first ids
     * entry counts for that entry, one containing the localised license error text counts as
     * 'License', and any other adds the text after ' Error Code : '. Ties go to whichever key the
     * Hashtable enumerates first, which is not insertion order.
     */
    public static String getBulkModificationTSTID(ArrayList list, AdventNetResourceBundle rb)
    {
        Hashtable idsCount = new Hashtable();
        for (int j = 0; j < list.size(); j++)
        {
            Hashtable prop = (Hashtable)list.get(j);
            String message = (String)prop.get("MESSAGE");
            if(message == null)
            {
            }
            else if (message.contains(ids[0]))
            {
                putIDCount(idsCount, ids[0]);
            }
            else if (message.contains(rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error")) )
            {
                putIDCount(idsCount, ids[1]);
            }
            else
            {
                // Example: 'Modify failed. Error Code : 1234' has ' Error Code : ' at index 14 and
                // the next ':' at index 26, so substring(28) yields '1234'. The index > 0 tests
                // mean a message that starts with ' Error Code : ' is not counted.
                int index = message.indexOf(" Error Code : ");
                if(index > 0)
                {
                    index = message.indexOf(":", index);
                    if(index > 0)
                    {
                        String str = message.substring(index+2);
                        putIDCount(idsCount, str);
                    }
                }
            }
        }
        // The strict > keeps the first key that reaches the highest count; since maxCount starts
        // at 0, any counted key replaces it.
        int maxCount = 0;
        String id = null;
        Enumeration e = idsCount.keys();
        while (e.hasMoreElements())
        {
            String s = (String)e.nextElement();            
            Integer c = (Integer)idsCount.get(s);
            if(c.intValue() > maxCount)
            {
                maxCount = c;
                id = s;
            }
        }
        return id;
    }  
    /**
     * Increments the count stored for str, starting at 1 the first time str is seen; only
     * getBulkModificationTSTID calls it.
     */
    private static void putIDCount(Hashtable hash, String str)
    {
        Integer count = (Integer)hash.get(str);
        if(count == null)
        {
            count = new Integer(1);
            hash.put(str, count);
        }
        else
        {
            count = new Integer(count + 1);
            hash.put(str, count);
        }
    }
    
    /**
     * Returns true, and sets validateUI to 'true' on the request, when no operation attribute is
     * set, for the import, reportAction and nextMgmtAction operations, and for showList when
     * inputSource is csv or reports. inputSource is read only in the last test, so it must be
     * non-null whenever the operation is none of the earlier ones.
     */
    public static boolean showActions(HttpServletRequest request, DynaValidatorForm bean)
    {
      String operation = (String) request.getAttribute("operation");
      String inputSource = (String) bean.get("inputSource");
      boolean show = false;
      if (operation == null || operation.equals("import") || operation.equals("reportAction") ||
               operation.equals("nextMgmtAction") ||
              ((inputSource.equals("csv") || inputSource.equals("reports")) && operation.equals("showList")))
      {
          show = true;
          request.setAttribute("validateUI", "true");
      }
      return show;
    }

    /**
     * Finds the bean's domain entry whose DEFAULT_NAMING_CONTEXT matches defaultNamingContext,
     * then checks each DN in ouDNs against that domain's cached ouList, ignoring case. A DN that
     * is missing and is not the naming context itself triggers DomainHandler.updateDomainDatas for
     * that domain's OU data. Example: an ouList holding one OU, with ouDNs holding that OU plus
     * two new ones, triggers the sync twice. Sync failures are printed and the loop goes on.
     */
    public static void checkOUWithBeanUpdateOUBaseTable(DynaValidatorForm bean, Long loginId, String defaultNamingContext, String[] ouDNs)
    {
        ArrayList domainList = (ArrayList)bean.get("domainList");
        for (int i = 0; i < domainList.size(); i++)
        {
            Properties domainProp = (Properties)domainList.get(i);
            String defaultNamingCtxt = domainProp.getProperty("DEFAULT_NAMING_CONTEXT");
            if (defaultNamingCtxt.equalsIgnoreCase(defaultNamingContext))
            {
                String domainName = domainProp.getProperty("DOMAIN_NAME");
                for (int k = 0; k < ouDNs.length; k++)
                {
                    boolean exists = false;
                    ArrayList ouList = (ArrayList)domainProp.get("ouList");
                    for (int j = 0; j < ouList.size(); j++)
                    {
                        Properties ouProp = (Properties)ouList.get(j);
                        String dn = ouProp.getProperty("DISTINGUISHED_NAME");
                        if (dn.equalsIgnoreCase(ouDNs[k]))
                        {
                            exists = true;
                            break;
                        }
                    }

                    if(!exists && !defaultNamingContext.equalsIgnoreCase(ouDNs[k]))
                    {
                        try
                        {
                            System.out.println("Going to trigger OU sync " + Arrays.asList(ouDNs));
                            DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"},true);
                            System.out.println("OUSync trigger complete ");
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
  /**
   * Builds the field-details JSON from a settings Hashtable and the domain name. MENU_ID fills
   * both taskId and taskDetailsId, and moduleName is fixed. org.json's put with a null value
   * removes the key, so absent settings leave their keys out. A value of the wrong type fails its
   * cast, which is printed, and the object filled so far is returned.
   */
  public static JSONObject getFieldJsonobJsonObject(Hashtable hashTable,String domainName)
    {
       JSONObject fieldDetailsJSONObject =  new JSONObject();
        try
        {
                fieldDetailsJSONObject.put("domainName", domainName);
                fieldDetailsJSONObject.put("componentId", (Long)hashTable.get("DEFAULT_COMPONENT_ID"));
                fieldDetailsJSONObject.put("isDomainSpecificField", (Boolean) hashTable.get("IS_DOMAIN_SPECIFIC_FIELD"));
                fieldDetailsJSONObject.put("domainSpecificDataProviderClassName", (String) hashTable.get("DOMAIN_SPECIFIC_DP_CLASS"));
                fieldDetailsJSONObject.put("taskId", (Long)hashTable.get("MENU_ID"));
                fieldDetailsJSONObject.put("taskDetailsId", (Long)hashTable.get("MENU_ID"));
                fieldDetailsJSONObject.put("moduleName","ReportsToDirectManagement");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return fieldDetailsJSONObject;
    }
  /**
   * Report 40 maps to configuration id 1 and every other report maps to 2; reportId must be
   * non-null because compareTo is called on it.
   */
  public static Long getPageNavigationScriptConfigId(Integer reportId)
    {
        Long pageNavigationScriptConfigId = 2L;

        if (reportId.compareTo(Integer.valueOf(40)) == 0)
            pageNavigationScriptConfigId = 1L;

        return pageNavigationScriptConfigId;
    }
  /**
   * Returns the first page settings for report results: startIndex 1, toIndex and range both set
   * to the login's default range, and the module's allowed ranges as a JSON array. Example: a
   * default range of 25 gives indexes 1 to 25. On failure the object holds the keys put before the
   * error.
   */
  public static JSONObject getDefaultNavigationConfig(Long loginId){
        JSONObject jsonObject = new JSONObject();
        try{
            ArrayList<Integer> rangeList  = NavigateRangeUtil.getRangeListForModule("ReportResult");
            int range = NavigateRangeUtil.getDefaultRange("ReportResult", loginId);
            jsonObject.put("startIndex", 1);
            jsonObject.put("toIndex", range);
            jsonObject.put("range", range);
            jsonObject.put("rangeList",FcJSONUtility.getJSONArray(rangeList));
        }catch(Exception ex){
           ex.printStackTrace();
        }
        return jsonObject;
    }
  
   /**
    * Instantiates the class named in the report's CLASS_NAME column (trimmed) through its
    * no-argument constructor, then initialises it from the request and the report row. Any failure
    * is printed and null is returned. The one exception is a failure inside init: listener is
    * already assigned then, so the instance is returned with init incomplete.
    */
   public static AbstractListener getReportListener(Integer reportId,HttpServletRequest request){
       AbstractListener listener = null;
       try{
           
           Row row = ReportHandler.getReportDetailsRow(reportId);
           String className = (String) row.get("CLASS_NAME");
           Class classToInvoke = Class.forName(className.trim());
           listener = (AbstractListener) classToInvoke.newInstance();
           listener.init(request, row);
    
       }catch(Exception ex){
           ex.printStackTrace();
       }
       return listener;
   }

  /**
   * Same reflective creation for security risk reports: init takes only the report row, and the
   * login id is set afterwards. If the class named in CLASS_NAME is not a
   * SecurityRiskIndicatorListener, the cast fails and null is returned.
   */
  public static SecurityRiskIndicatorListener getSecurityRiskReportListener(Integer reportId,Long loginId){
       SecurityRiskIndicatorListener listener = null;
       try{
           
           Row row = ReportHandler.getReportDetailsRow(reportId);
           String className = (String) row.get("CLASS_NAME");
           Class classToInvoke = Class.forName(className.trim());
           listener = (SecurityRiskIndicatorListener) classToInvoke.newInstance();
           listener.init(row);
           listener.setLoginId(loginId);
       }catch(Exception ex){
           ex.printStackTrace();
       }
       return listener;
   }
 /**
  * Custom report variant, told apart from the AbstractListener overload only by taking the request
  * first; the created class must be a CustomReportListener.
  */
 public static CustomReportListener getReportListener(HttpServletRequest request,Integer reportId){
       CustomReportListener listener = null;
       try{
           
           Row row = ReportHandler.getReportDetailsRow(reportId);
           String className = (String) row.get("CLASS_NAME");
           Class classToInvoke = Class.forName(className.trim());
           listener = (CustomReportListener) classToInvoke.newInstance();
           listener.init(request, row);
    
       }catch(Exception ex){
           ex.printStackTrace();
       }
       return listener;
   }
  /**
   * Variant for callers without a request: the listener is initialised from the locale, the report
   * row and the login id.
   */
  public static AbstractListener getReportListener(Integer reportId,Locale locale,Long loginId){
       AbstractListener listener = null;
       try{
           
           Row row = ReportHandler.getReportDetailsRow(reportId);
           String className = (String) row.get("CLASS_NAME");
           Class classToInvoke = Class.forName(className.trim());
           listener = (AbstractListener) classToInvoke.newInstance();
           listener.init(locale, row, loginId);
    
       }catch(Exception ex){
           ex.printStackTrace();
       }
       return listener;
   }
}
