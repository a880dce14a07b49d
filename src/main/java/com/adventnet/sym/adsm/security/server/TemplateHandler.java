/*
 * Stores permission templates (an ADSMTemplates row plus its ADSMACEList rows) and applies them to
 * Active Directory objects, keeping ADSMDelegationDetails and ADSMDelegationStatus rows in step.
 * add, modify and modifyTemplate write the template; the modify methods compare the incoming ACE
 * maps with the stored rows and pass the added and removed ACEs to every existing delegation
 * through the private checkForDelegation. That method calls delegateTemplate or
 * ADHandler.delegateTemplate with each ACE map tagged "operation" add or delete, and
 * revokeTemplate sends the same ACEs with delete before removing the delegation row. The read
 * methods (get, getJSON, getTemplateDetailsJSON) build maps or JSON from the same tables, and the
 * delegation lists they return keep only domains the login may act on.
 */
package com.adventnet.sym.adsm.security.server;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateHandler {

    /**
     * Columns that add copies from the caller's map into the new ADSMTemplates row; CREATION_TIME
     * and MODIFIED_TIME are set separately by add itself.
     */
    private static String[] templateProp = {"TEMPLATE_NAME", "DESCRIPTION", "MODIFIED_BY"};
    /**
     * ACE columns that addRows writes and that the default get and getJSON overloads read back;
     * ACE_ID is not among them, so ACE maps returned by those overloads carry no ACE_ID.
     */
    private static String[] aceListProp = {"OBJECT_TYPE_FLAG","INHERIT_TYPE_FLAG","ACCESS_MASK","ACE_TYPE","PERMISSION_GUID","APPLIES_GUID","TYPE_STRING","PERMISSION_STRING","APPLIESTO_STRING"};
    /**
     * Same ACE columns plus ACE_ID, used wherever ACEs must be matched to status rows or AD
     * results, which are keyed by ACE_ID: the delegate and revoke loads and the snapshot of ACEs
     * removed during a modify.
     */
    private static String[] aceListPropWithID = {"OBJECT_TYPE_FLAG","INHERIT_TYPE_FLAG","ACCESS_MASK","ACE_TYPE","PERMISSION_GUID","APPLIES_GUID","TYPE_STRING","PERMISSION_STRING","APPLIESTO_STRING","ACE_ID"};
    private static Logger delegLogger = Logger.getLogger("DelegLogger");
    /**
     * Compared with each numeric mask in getACEList (decimal 983551); a permission entry that
     * selects it ends up with that single ACE.
     */
    private static final long FULL_CONTROL = 0xf01ffL;
    
    /**
     * Rejects a duplicate name, then builds the template row from templateProp plus both
     * timestamps, attaches one ACE row per map in "aceList" and saves everything with a single
     * persistence add. addRows writes ACE_ID into the caller's ACE maps. Any exception is printed
     * and rethrown, so true means the add ran without error.
     */
    public static boolean add(Hashtable prop) throws Exception {
        try {
            String templateName = (String) prop.get("TEMPLATE_NAME");
            // isExist also returns true when its own lookup fails, so a database error here
            // surfaces as "Already Exists" and nothing is written.
            if(isExist(templateName))
                throw new Exception("Already Exists");
            ArrayList aceList = (ArrayList) prop.get("aceList");
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row templateRow = CommonUtil.getRowObject(prop, templateProp, "ADSMTemplates");
            templateRow.set("CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
            templateRow.set("MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
            dataObj.addRow(templateRow);
            
            // Runs after the template row is in the DataObject because each ACE row copies its
            // TEMPLATE_ID from templateRow.
            addRows (dataObj, aceList, templateRow);

            CommonUtil.getPersistence().add(dataObj);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reconciles the stored ACEs of one template with the list in prop, stores the difference and
     * applies it to the AD objects the template is already delegated on. The return value comes
     * from checkForDelegation: 5 when the template has no delegation rows, otherwise the last
     * status parsed for an added ACE, or 0.
     */
    public static int modify(Hashtable prop,  Long loginId) throws Exception {
        int statusCode = 0;
        try {
            Long propTemplateId = (Long) prop.get("TEMPLATE_ID");
            //Work on a copy of the ACE list so the caller's list is not changed
            ArrayList aceList = (ArrayList)((ArrayList)prop.get("aceList")).clone();
            Column col = Column.getColumn("ADSMTemplates", "TEMPLATE_ID");
            Criteria criteria = new Criteria(col, propTemplateId, 0);
            // The rest of the method reads ADSMTemplates, ADSMACEList and ADSMDelegationDetails
            // rows from this one DataObject and saves all changes to it with one update.
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("ADSMTemplateDelegation", criteria);
            Row templateRow = dataObj.getRow("ADSMTemplates");
            templateRow.set("MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
            // String.valueOf turns a missing description into the four-character string "null",
            // which is what gets stored.
            templateRow.set("DESCRIPTION", String.valueOf(prop.get("DESCRIPTION")));
            Long templateId = (Long)templateRow.get("TEMPLATE_ID");
            dataObj.updateRow(templateRow);

            Iterator it = dataObj.getRows("ADSMACEList");
            ArrayList tobeDeletedList = new ArrayList();
            ArrayList tobeDeletedListRow = new ArrayList();
            //Has to be iterated and checked for all ACE
            while(it.hasNext()) {
                try {
                    Row r = (Row) it.next();
                    boolean updated = false;
                    for(int i=0; i<aceList.size(); i++) {
                        Hashtable p = (Hashtable) aceList.get(i);
                        if(isACEEqual(p, r)) {
                            // Removing the matched entry pairs each incoming map with at most one
                            // stored row, so two identical stored ACEs need two identical incoming
                            // maps to both survive; the immediate break keeps the loop index valid
                            // after the removal.
                            aceList.remove(i);
                            updated = true;
                            break;
                        }
                    }
                    if(!updated) {
                        // The snapshot keeps every non-null column including ACE_ID, because AD
                        // removal in checkForDelegation works from these maps rather than from the
                        // deleted rows.
                        Hashtable p = new Hashtable();
                        for(int i=0; i<aceListPropWithID.length; i++) {
                            String s = aceListPropWithID[i];
                            if(r.get(s) !=null)
                                p.put(s, r.get(s));
                        }
                        tobeDeletedList.add(p);
                        tobeDeletedListRow.add(r);
                    }
                } catch(Exception e) {
                    delegLogger.log(Level.INFO,"Exception Occured while updating roles");
                    e.printStackTrace();
                }
            }
            // Deletion waits until iteration has finished so the DataObject's ACE rows are not
            // changed while their iterator is still open.
            for(int i=0; i<tobeDeletedListRow.size(); i++) {
                dataObj.deleteRow((Row)tobeDeletedListRow.get(i));
            }

            delegLogger.log(Level.INFO,"To be added List " + aceList);
            // What remains in aceList are the new ACEs; addRows gives them ACE_IDs here, before
            // checkForDelegation uses those IDs to record status rows.
            addRows(dataObj, aceList, templateRow);
            delegLogger.log(Level.INFO,"Modifying the Template Added List : " + aceList + " and the Deleted List : " + tobeDeletedList);
            // Delegation and status rows created while pushing the changes go into the same
            // DataObject, so the single update below saves them together; if the AD step throws,
            // the update is never reached and nothing is stored.
            statusCode = checkForDelegation(dataObj, loginId, templateId, aceList, tobeDeletedList);
            CommonUtil.getPersistence().update(dataObj);
            return statusCode;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Compares only INHERIT_TYPE_FLAG, ACCESS_MASK, ACE_TYPE, PERMISSION_GUID and APPLIES_GUID,
     * each through its String.valueOf text, and treats a null and the text "null" as the same
     * empty value. Example: a row with PERMISSION_GUID null and a map holding "null" passes all
     * three checks, and an ACCESS_MASK of Long 48 equals a map value "48". Display strings and
     * OBJECT_TYPE_FLAG never affect the result.
     */
    private static boolean isACEEqual(Hashtable prop, Row dataRow) {
        String[] aceListArray = {"INHERIT_TYPE_FLAG","ACCESS_MASK","ACE_TYPE","PERMISSION_GUID","APPLIES_GUID"};
        for(int i=0; i<aceListArray.length; i++) {
            String s = aceListArray[i];
            if(dataRow.get(s) == null && prop.get(s) != null && !String.valueOf(prop.get(s)).equals("null"))
                return false;
            if(dataRow.get(s) != null && (prop.get(s) == null || String.valueOf(prop.get(s)).equals("null")))
                return false;            
            if(dataRow.get(s) != null && prop.get(s) != null && 
               !String.valueOf(dataRow.get(s)).equals(String.valueOf(prop.get(s))))
                return false;            
        }
        return true;
    }

    /**
     * Returns true when any ADSMTemplates row has this TEMPLATE_NAME; status starts as true, so a
     * failed lookup also reports the name as taken.
     */
    public static boolean isExist(String templateName) {
        boolean status = true;
        try {
            Column col = Column.getColumn("ADSMTemplates", "TEMPLATE_NAME");
            Criteria criteria = new Criteria(col, templateName, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMTemplates", criteria);
            status = !dataObj.isEmpty();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Same lookup narrowed by a second criterion comparing TEMPLATE_ID with templateId using
     * comparator 1; it also defaults to true when the query fails.
     */
    public static boolean isExist(String templateName, Long templateId) {
        boolean status = true;
        try {
            Column nameCol = Column.getColumn("ADSMTemplates", "TEMPLATE_NAME");
            Column idCol = Column.getColumn("ADSMTemplates", "TEMPLATE_ID");
            Criteria criteria = new Criteria(nameCol, templateName, 0);
            criteria = criteria.and(new Criteria(idCol, templateId, 1));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMTemplates", criteria);
            status = !dataObj.isEmpty();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Adds one ADSMACEList row per ACE map, linked to templateRow through TEMPLATE_ID. An
     * exception stops the loop but is not rethrown, so rows added before the failure stay in
     * dataObj and are saved by the caller.
     */
    private static void addRows (DataObject dataObj, ArrayList aceList, Row templateRow) {
        try {
            for(int i=0;i<aceList.size();i++){
                Hashtable p = (Hashtable) aceList.get(i);
                Row r = getRowObject(p, aceListProp, "ADSMACEList");
                r.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                // The ACE_ID the new row reports is copied back into the ACE map, which is how
                // callers later find the status entries for that ACE.
                p.put("ACE_ID", r.get("ACE_ID"));
                dataObj.addRow(r);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every column named in propArray, writing null for absent keys, so the row always
     * carries the full column set rather than only the keys present in prop.
     */
    private static Row getRowObject (Hashtable prop, String[] propArray, String tableName){
        Row row = new Row(tableName);
        for(int i =0;i<propArray.length;i++){
            if(prop.get(propArray[i])!=null){
                row.set(propArray[i], prop.get(propArray[i]));
            }else{
                row.set(propArray[i], null );
            }
        }
        return row;
    }

    /**
     * Collects the distinct values of columnName from the delegation rows, keeping a domain only
     * if it is in the login's configured domain list and its action list contains 1805 or 1806. If
     * an exception occurs, the domains gathered so far are returned.
     */
    private static Set getDelegatedDomains(DataObject delegationObject, String columnName, Long loginId) {
        // The case-insensitive ordering means names that differ only in letter case count as one
        // domain, so that domain is queried once.
        Set<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        try {
            Iterator rowIterator = delegationObject.getRows("ADSMDelegationDetails");
            ArrayList configuredDomainList = HDTDomainHandler.getDomainNamesList(loginId);
            while(rowIterator.hasNext()) {
                Row domainRow = (Row)rowIterator.next();
                String domainName = (String)domainRow.get(columnName);
                HashSet<Long> actionList = HelpdeskUtil.getActionList(domainName, loginId);
                if(configuredDomainList != null && configuredDomainList.contains(domainName) && actionList != null && (actionList.contains(1805L) || actionList.contains(1806L))) {
                    set.add(domainName);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return set;
    }

    /**
     * Fills p's "delegationList" with one map per delegation row matching criteria, taking only
     * domains kept by getDelegatedDomains. Each domain's query joins ADSMDelegationDetails to that
     * domain's SID table on SECURITY_PRINCIPAL = SID_STRING, which also supplies DISPLAY_NAME. An
     * empty DataObject produces an empty list; an exception is printed, and p may then have no
     * "delegationList" key.
     */
    public static void fillHashtable(DataObject delegationObject, Criteria criteria, Hashtable p, Long loginId) {
        Connection connection = null;
        DataSet dataSet = null;
        try {
            if(!delegationObject.isEmpty()) {
                Set<String> domainList = getDelegatedDomains(delegationObject, "DOMAIN_NAME", loginId);
                ArrayList delegationList = new ArrayList();
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                // One query runs per domain on a shared connection, and their results are appended
                // into one list.
                for(String domain: domainList) {
                    String sidTableName = CommonUtil.getSIDTableName(domain);
                    Join join = new Join("ADSMDelegationDetails", sidTableName, new String[]{"SECURITY_PRINCIPAL"}, new String[]{"SID_STRING"}, 2);
                    SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDelegationDetails"));
                    query.setCriteria(criteria);
                    query.addJoin(join);
                    query.addSelectColumn(Column.getColumn(null, "*"));
                    dataSet = relationalAPI.executeQuery(query, connection);
                    String[] delegationArray = new String[] { "DELEGATION_ID", "DELEGATION_PATH", "SECURITY_PRINCIPAL", "DOMAIN_NAME", "DISPLAY_NAME", "DELEGATION_OBJECT_NAME" }; 
                    delegationList.addAll(DBUtil.fillResult(dataSet, delegationArray));
                    // Each data set is closed once it has been read; the finally block closes the
                    // last one again together with the connection.
                    dataSet.close();
                }
                if (delegationList.size() > 0){
                    for(int i=0;i<delegationList.size();i++){
                        Hashtable delegationTable = (Hashtable) delegationList.get(i);
                        String delegationPath = (String) delegationTable.get("DELEGATION_PATH");
                        // The original DELEGATION_OBJECT_NAME moves to the "delegationObjectName"
                        // key and DELEGATION_OBJECT_NAME is replaced with the canonical form of
                        // DELEGATION_PATH, so callers need to read the key that matches their
                        // purpose; DISPLAY_NAME is also copied to "sidName".
                        String canonicalName = StrUtil.getCanonicalFormDN((String) delegationTable.get("DELEGATION_PATH"));
                        String delegationObjectName = (String) delegationTable.get("DELEGATION_OBJECT_NAME");
                        //Storing the canonical name on the DelegationObjectName
                        delegationTable.put("DELEGATION_OBJECT_NAME", canonicalName);
                        delegationTable.put("delegationObjectName",delegationObjectName);
                        String domainName = (String) delegationTable.get("DOMAIN_NAME");
                        String sid = (String) delegationTable.get("SECURITY_PRINCIPAL");
                        String sidName = (String) delegationTable.get("DISPLAY_NAME");
                        delegationTable.put("sidName", sidName);
                        delegationList.set(i, delegationTable);
                    }
                    delegLogger.log(Level.INFO,"Delegation List For the Template : " + delegationList);
                }
                // The key is always set, to an empty list when nothing matched, so readers of a
                // normal result can take its size without a null check.
                if (delegationList.size() > 0)
                    p.put("delegationList", delegationList);
                else
                    p.put("delegationList", new ArrayList());
            } else {
                delegLogger.log(Level.SEVERE,"No Rows in Table matches criteria");
                p.put("delegationList", new ArrayList());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    public static Hashtable get(String templateName, Long loginId)
    {
        // Default read by name, using the ACE columns without ACE_ID.
        return get(templateName, aceListProp, loginId);
    }

    /**
     * Returns DESCRIPTION, MODIFIED_TIME, TEMPLATE_ID, TEMPLATE_NAME, MODIFIED_BY, the ACE maps
     * under "aceList" (columns chosen by aceListArray) and the delegation list. When no template
     * has this name, the null row throws, the exception is caught and the returned table is empty.
     */
    public static Hashtable get(String templateName, String[] aceListArray, Long loginId) {
        Hashtable p = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_NAME"), templateName, 0);
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("ADSMTemplates", criteria);
            Row r = dataObj.getRow("ADSMTemplates");
            p.put("DESCRIPTION", r.get("DESCRIPTION"));
            p.put("MODIFIED_TIME", r.get("MODIFIED_TIME"));
            p.put("TEMPLATE_ID", r.get("TEMPLATE_ID"));
            p.put("TEMPLATE_NAME", templateName);
            p.put("MODIFIED_BY", r.get("MODIFIED_BY"));
            p.put("aceList", CommonUtil.getList(dataObj,aceListArray,"ADSMACEList"));
            // The template is fetched a second time only to read its TEMPLATE_ID for the
            // delegation query.
            DataObject tpDO = CommonUtil.getPersistence().get("ADSMTemplates", criteria);
            final Row row = tpDO.getRow("ADSMTemplates");
            final Long tpID = (Long)row.get("TEMPLATE_ID");
            // This one criterion both loads the delegation DataObject and filters the joined
            // queries inside fillHashtable.
            criteria = new Criteria(Column.getColumn("ADSMDelegationDetails", "TEMPLATE_ID"), tpID, 0);
            DataObject delegationObject = CommonUtil.getPersistence().get("ADSMDelegationDetails", criteria);
            fillHashtable(delegationObject, criteria, p, loginId);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    public static Hashtable get(Long templateId, Long loginId)
    {
        // Default read by id, using the ACE columns without ACE_ID.
        return get(templateId, aceListProp, loginId);
    }

    /**
     * Same result shape as the by-name overload, keyed by templateId; TEMPLATE_ID is taken from
     * the argument, and failures leave the table partly filled or empty.
     */
    public static Hashtable get(Long templateId, String[] aceListArray, Long loginId) {
        Hashtable p = new Hashtable();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), templateId, 0);
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("ADSMTemplates", criteria);
            Row r = dataObj.getRow("ADSMTemplates");
            p.put("DESCRIPTION", r.get("DESCRIPTION"));
            p.put("MODIFIED_TIME", r.get("MODIFIED_TIME"));
            p.put("TEMPLATE_ID", templateId);
            p.put("TEMPLATE_NAME", (String)r.get("TEMPLATE_NAME"));
            p.put("MODIFIED_BY", r.get("MODIFIED_BY"));
            p.put("aceList", CommonUtil.getList(dataObj,aceListArray,"ADSMACEList"));
            DataObject tpDO = CommonUtil.getPersistence().get("ADSMTemplates", criteria);
            final Row row = tpDO.getRow("ADSMTemplates");
            final Long tpID = (Long)row.get("TEMPLATE_ID");
            criteria = new Criteria(Column.getColumn("ADSMDelegationDetails", "TEMPLATE_ID"), tpID, 0);
            DataObject delegationObject = CommonUtil.getPersistence().get("ADSMDelegationDetails", criteria);
            fillHashtable(delegationObject, criteria, p, loginId);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Deletes through persistence every row matched by the TEMPLATE_NAME criterion; returns false
     * only when the delete throws.
     */
    public static boolean delete(String templateName) {
        try {
            Column col = Column.getColumn("ADSMTemplates", "TEMPLATE_NAME");
            Criteria criteria = new Criteria(col, templateName, 0);
            CommonUtil.getPersistence().delete(criteria);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same as the by-name delete, but matched on TEMPLATE_ID.
     */
    public static boolean delete(Long templateId) {
        try {
            Column col = Column.getColumn("ADSMTemplates", "TEMPLATE_ID");
            Criteria criteria = new Criteria(col, templateId, 0);
            CommonUtil.getPersistence().delete(criteria);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * Since this call can be multi-select
     * Would be passing templateList(IDs), domainName(single), securityPrincipalList(Multi), adsPathList(Multi)
     */
    public static int delegateTemplate(ArrayList templateList, String domainName, Long loginId, ArrayList securityPrincipalList, ArrayList adsPathList) throws Exception {
        // Runs once per template id: loads the ACEs with their ACE_IDs, delegates them and saves a
        // separate DataObject for each template, so templates handled before a failure stay saved.
        // The value returned is the status of the last template processed.
        int statusCode = 0;
        try {
            for(int i=0; i<templateList.size(); i++) {
                Long templId = (Long)templateList.get(i);
                // The ID-carrying column set is needed because AD results and status rows are
                // keyed by ACE_ID.
                Hashtable templateProp = get(templId, aceListPropWithID, loginId);
                Long templateId = (Long)templateProp.get("TEMPLATE_ID");
                ArrayList aceList = (ArrayList)templateProp.get("aceList");
                for(int j=0; j<aceList.size(); j++) {
                    Hashtable aceTable = (Hashtable)aceList.get(j);
                    String permId = (String)aceTable.get("PERMISSION_GUID");
                    String appId = (String)aceTable.get("APPLIES_GUID");
                    // GUID keys that are missing or hold the text "null" are removed so the AD
                    // layer sees an absent key instead of that text.
                    if(permId == null || permId.equals("null")) {
                        aceTable.remove("PERMISSION_GUID");
                    }
                    if(appId == null || appId.equals("null")) {
                        aceTable.remove("APPLIES_GUID");
                    }
                }
                delegLogger.log(Level.INFO,"Delegate ACE_LIST: " + aceList);
                // A fresh, empty DataObject means getDelegationDetails skips its lookup of
                // existing rows, so every principal and path pair gets a new ADSMDelegationDetails
                // row here.
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                statusCode = delegateTemplate(dataObj, templateId, aceList, domainName, loginId, securityPrincipalList, adsPathList);
                CommonUtil.getPersistence().add(dataObj);
            }
            return statusCode;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Applies aceList to every combination of path and principal and records the outcome.
     * getDelegationDetails supplies one delegation id per path and principal, ADHandler is called
     * once per path, and one ADSMDelegationStatus row is added per delegation and ACE. Example: 2
     * paths, 3 principals and 4 ACEs give 6 delegation ids and 24 status rows. Nothing is
     * persisted here; the caller saves dataObj.
     */
    public static int delegateTemplate(DataObject dataObj, Long templateId, ArrayList aceList, String domainName, Long loginId, ArrayList securityPrincipalList, ArrayList adsPathList) throws Exception {
        int statusCode = 0;
        try {
			// Index [i][j] is path i and principal j, the order in which both the rows and the AD
			// results are produced.
			Object[][] delegationIds = getDelegationDetails(dataObj, templateId, domainName, securityPrincipalList, adsPathList);
            for(int i=0; i<aceList.size(); i++) {
                Hashtable aceProp = (Hashtable) aceList.get(i);
                // Tags the shared ACE maps in place, so the caller's maps also carry "operation" =
                // "add" afterwards.
                aceProp.put("operation", "add");
            }
            for(int i=0;i<adsPathList.size();i++){
                String adsPath = (String) adsPathList.get(i);
                delegLogger.log(Level.INFO,"Delegation domainName : " + domainName);
                delegLogger.log(Level.INFO,"Delegation aceList : " + aceList);
                delegLogger.log(Level.INFO,"Delegation securityPrincipalList : " + securityPrincipalList);
                delegLogger.log(Level.INFO,"Delegation adsPath : " + adsPath);
                ArrayList result = ADHandler.delegateTemplate(domainName, loginId, aceList, securityPrincipalList, adsPath);
                // Result entry j is taken to belong to principal j of securityPrincipalList, so it
                // is paired with delegationIds[i][j].
                for(int j=0;j<result.size();j++){
                    Object delegationId = delegationIds[i][j];
                    Hashtable resultProp = (Hashtable) result.get(j);
                    delegLogger.log(Level.INFO,"resultProp is :"+resultProp);
                    for(int k=0;k<aceList.size();k++){
                        Hashtable aceProp = (Hashtable) aceList.get(k);
                        Row r = new Row("ADSMDelegationStatus");
                        r.set("DELEGATION_ID", delegationId);
                        r.set("ACE_ID", aceProp.get("ACE_ID"));
                        // Each result is a table from ACE_ID to a status string; a missing entry
                        // gives parseInt(null), whose NumberFormatException is rethrown.
                        // statusCode keeps the last value parsed.
                        statusCode = Integer.parseInt((String) resultProp.get(aceProp.get("ACE_ID")));
                        r.set("STATUS_CODE", Integer.valueOf((String) resultProp.get(aceProp.get("ACE_ID"))));
                        dataObj.addRow(r);
                    }
                }
            }
            return statusCode;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns a delegation id for every pair of path and principal, reusing an
     * ADSMDelegationDetails row already in dataObj with the same principal, path and template, or
     * adding a new row otherwise. Rows are added in path-major order. If an exception occurs, the
     * slots not yet reached stay null.
     */
    private static Object[][] getDelegationDetails(DataObject dataObj, Long templateId, String domainName, ArrayList securityPrincipalList, ArrayList adsPathList) {
        Object[][] delegationIds = new Object[adsPathList.size()][securityPrincipalList.size()];
        try {
            for(int i=0;i<adsPathList.size();i++){
                ArrayList idList = new ArrayList();
                for(int j=0;j<securityPrincipalList.size();j++) {
                    //Reuse an existing delegation row for the same principal, path and template
                    Row row = null;
                    // Only a DataObject that already holds rows can contain a row to reuse, as in
                    // the modify path.
                    if(!dataObj.isEmpty()) {
                        Criteria crit = new Criteria(Column.getColumn("ADSMDelegationDetails", "SECURITY_PRINCIPAL"), securityPrincipalList.get(j), 0);
                        crit = crit.and(new Criteria(Column.getColumn("ADSMDelegationDetails", "DELEGATION_PATH"), adsPathList.get(i), 0));
                        crit = crit.and(new Criteria(Column.getColumn("ADSMDelegationDetails", "TEMPLATE_ID"), templateId, 0));
                        row = dataObj.getRow("ADSMDelegationDetails", crit);
                    }    
                    if (row == null) {
                        Row r = new Row("ADSMDelegationDetails");
                        r.set("TEMPLATE_ID",templateId);
                        r.set("DELEGATION_PATH",adsPathList.get(i));
                        r.set("DOMAIN_NAME",domainName);
                        r.set("SECURITY_PRINCIPAL",securityPrincipalList.get(j));
                        // The principal's readable name and the object name are stored alongside
                        // the SID and the DN so later listings can show them without going back to
                        // AD.
                        r.set("SECURITY_PRINCIPAL_NAME",CommonUtil.getNameFromID((String) securityPrincipalList.get(j), domainName, true));
                        r.set("DELEGATION_OBJECT_NAME",StrUtil.getNameFromDN((String) adsPathList.get(i)));
                        r.set("DELEGATION_TIME",Long.valueOf(System.currentTimeMillis()));
                        dataObj.addRow(r);
                        // The id is read from the new row before it is saved, and status rows link
                        // to it through DELEGATION_ID.
                        delegationIds[i][j] = r.get("DELEGATION_ID");
                    } else {
                        delegationIds[i][j] = row.get("DELEGATION_ID");
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return delegationIds;
    }

    /**
     * True when any delegation row refers to the template; also true when the query fails, because
     * the flag starts as true.
     */
    public static boolean getObjectsAppliedByTemplate(long templateId) {
        boolean adObjectList = true;
        try{
            Criteria criteria = new Criteria(Column.getColumn("ADSMDelegationDetails", "TEMPLATE_ID"), Long.valueOf(templateId), 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMDelegationDetails", criteria);
            adObjectList = !dataObj.isEmpty();
        } catch(Exception e){
            e.printStackTrace();
        }
        delegLogger.log(Level.INFO,"ADObjects applied by roles: "+adObjectList);
        return adObjectList;
    }

    /**
     * Returns the value of the first comma-separated part of the DN, for example
     * "CN=Users,DC=test" gives "Users". A part without "=" gives indexOf -1, so the whole part is
     * returned; an input with no parts fails on pathArray[0].
     */
    public static String getObjectDisplayName(String objectPath){
        StringTokenizer adToken = new StringTokenizer(objectPath, ",");
        int count = adToken.countTokens();
        String[] pathArray = new String[count];
        int j=0;
        while(adToken.hasMoreTokens()) {
            pathArray[j] = adToken.nextToken();
                j++;
        }
        int index = pathArray[0].indexOf("=");
        return pathArray[0].substring(index+1,pathArray[0].length());
    }

    /**
    * Lists the delegations made on the given AD object path together with their ACEs.
    */
    public static ArrayList checkForDelegation(String adObjectPath) {
        // Rows come from joining delegation details to templates to ACEs, so each delegation on
        // the path yields one entry per ACE of its template.
        ArrayList list = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
          Table baseTable = Table.getTable("ADSMDelegationDetails");
          Table joinTable1 = Table.getTable("ADSMTemplates");
          Table joinTable2 = Table.getTable("ADSMACEList");

          SelectQuery selectQuery = new SelectQueryImpl(baseTable);
          Join join = new Join(baseTable,joinTable1,new String[]{"TEMPLATE_ID"},new String[] { "TEMPLATE_ID" } ,1);
          selectQuery.addJoin(join);
          join = new Join(joinTable1,joinTable2,new String[]{"TEMPLATE_ID"},new String[] { "TEMPLATE_ID" } ,1);
          selectQuery.addJoin(join);
          Column delegationPath = Column.getColumn("ADSMDelegationDetails", "DELEGATION_PATH");
          selectQuery.addSelectColumn(delegationPath);
          selectQuery.addSelectColumn(Column.getColumn("ADSMTemplates", "TEMPLATE_NAME"));
          selectQuery.addSelectColumn(Column.getColumn("ADSMDelegationDetails", "DELEGATION_ID"));
          selectQuery.addSelectColumn(Column.getColumn("ADSMDelegationDetails", "SECURITY_PRINCIPAL"));
          selectQuery.addSelectColumn(Column.getColumn("ADSMDelegationDetails", "SECURITY_PRINCIPAL_NAME"));
          selectQuery.addSelectColumn(Column.getColumn("ADSMACEList", "PERMISSION_STRING"));
          selectQuery.addSelectColumn(Column.getColumn("ADSMACEList", "TYPE_STRING"));
          selectQuery.addSelectColumn(Column.getColumn("ADSMACEList", "APPLIESTO_STRING"));
         
          Criteria criteria = new Criteria(delegationPath, adObjectPath, 0);
          selectQuery.setCriteria(criteria);
          RelationalAPI  relAPI = RelationalAPI.getInstance();
          connection = relAPI.getConnection();
          dataSet = relAPI.executeQuery(selectQuery,connection);
             while (dataSet.next()) {
                Properties prop = new Properties();
                // Values are read by position in the select list: 1 path, 2 template name, 5
                // SECURITY_PRINCIPAL_NAME (stored under the SECURITY_PRINCIPAL key), 6 to 8 the
                // three ACE strings. Positions 3 and 4 are not read.
                prop.setProperty("DELEGATION_PATH",(String)dataSet.getValue(1));
                prop.setProperty("TEMPLATE_NAME",(String)dataSet.getValue(2));
                prop.setProperty("SECURITY_PRINCIPAL",(String)dataSet.getValue(5));
                prop.setProperty("PERMISSION_STRING",(String)dataSet.getValue(6));
                prop.setProperty("TYPE_STRING",(String)dataSet.getValue(7));
                prop.setProperty("APPLIESTO_STRING",(String)dataSet.getValue(8));
                // Properties rejects null values, so a null in any of these columns throws; the
                // exception is caught and the entries gathered so far are returned.
                list.add(prop);
             }
        dataSet.close();
        } catch(Exception e){
        e.printStackTrace();
        } finally {
        DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    return list; 
    }

    /**
     * Pushes one template change to every AD object the template is delegated on. Added ACEs go
     * through delegateTemplate, which also records delegation and status rows in dataObj; removed
     * ACEs go straight to ADHandler as deletes, and no status rows are written for them. Returns 5
     * when there are no delegation rows, otherwise the last add status, or 0.
     */
    private static int checkForDelegation(DataObject dataObj, Long login_Id, Long temp_Id, ArrayList toBeAddedList, ArrayList toBeDeletedList) throws Exception {
        int statuscode = 0;
        try {
            Iterator it = dataObj.getRows("ADSMDelegationDetails");
            // No delegation rows means there is nothing to change in AD, and 5 is returned before
            // any AD call.
            if(!it.hasNext()) {
                return 5;
            }
            if(toBeAddedList != null && toBeAddedList.size() > 0) {
                // getDomainDetails reads this iterator to the end; the deletion branch below
                // builds its own iterator.
                Properties domains = getDomainDetails(it);
                Enumeration e = domains.keys();
                while(e.hasMoreElements()) {
                    String domainName = (String) e.nextElement();
                    Properties paths = (Properties) domains.get(domainName);
                    Enumeration e1 = paths.keys();
                    while(e1.hasMoreElements()) {
                        String adsPath = (String) e1.nextElement();
                        ArrayList sidList = (ArrayList) paths.get(adsPath);
                        ArrayList adsPathList = new ArrayList();
                        adsPathList.add(adsPath);
                        // The "null" GUID keys are removed again for each path; after the first
                        // pass they are already gone, so later passes change nothing.
                        for(int i=0; i<toBeAddedList.size(); i++) {
                            Hashtable toBeAddedAceTable = (Hashtable)toBeAddedList.get(i);
                            final String permissionId = (String)toBeAddedAceTable.get("PERMISSION_GUID");
                            final String appliesId = (String)toBeAddedAceTable.get("APPLIES_GUID");
                            if(permissionId != null && permissionId.equals("null")) {
                                toBeAddedAceTable.remove("PERMISSION_GUID");
                            }
                            if(appliesId != null && appliesId.equals("null")) {
                                toBeAddedAceTable.remove("APPLIES_GUID");
                            }
                        }
                        delegLogger.log(Level.INFO,"Modify Delegation AddList : " + toBeAddedList);
                        // dataObj already holds this template's delegation rows, so
                        // getDelegationDetails reuses their ids and only the new status rows are
                        // added.
                        statuscode = delegateTemplate(dataObj, temp_Id, toBeAddedList, domainName, login_Id, sidList, adsPathList);
                    }
                }
            }
            if(toBeDeletedList != null && toBeDeletedList.size() > 0) {
                final Column statusCode = Column.getColumn("ADSMDelegationStatus", "STATUS_CODE");
                final Criteria criteria = new Criteria(statusCode, Integer.valueOf(0), 0);
                final String[] baseTableColumns = { "DELEGATION_ID" };
                final String[] referenceTableColumns = { "DELEGATION_ID" };
                final Join join = new Join("ADSMDelegationDetails", "ADSMDelegationStatus", baseTableColumns, referenceTableColumns, 2);
                // Delegation rows are filtered through their ADSMDelegationStatus rows by a
                // STATUS_CODE criterion on 0, and only those domains, paths and SIDs receive the
                // deletes.
                final Iterator statusIterator = dataObj.getRows("ADSMDelegationDetails", criteria, join);
                final Properties statusDomains = getDomainDetails(statusIterator);
                for(int i=0; i<toBeDeletedList.size(); i++) {
                    Hashtable p = (Hashtable)toBeDeletedList.get(i);
                    final String permissionId = (String)p.get("PERMISSION_GUID");
                    final String appliesId = (String)p.get("APPLIES_GUID");
                    if(permissionId != null && permissionId.equals("null")) {
                        p.remove("PERMISSION_GUID");
                    }
                    if(appliesId != null && appliesId.equals("null")) {
                        p.remove("APPLIES_GUID");
                    }
                    // ADHandler tells an ACE to remove from one to add by this flag.
                    p.put("operation", "delete");
                }
                delegLogger.log(Level.INFO,"Modify Delegation deleteList : " + toBeDeletedList);
                final Enumeration e = statusDomains.keys();
                while(e.hasMoreElements()) {
                    String domainName = (String) e.nextElement();
                    Properties paths = (Properties) statusDomains.get(domainName);
                    Enumeration e1 = paths.keys();
                    while(e1.hasMoreElements()) {
                        String adsPath = (String) e1.nextElement();
                        ArrayList sidList = (ArrayList) paths.get(adsPath);
                        // The AD result is not read, so a failed removal does not change the
                        // returned status.
                        ADHandler.delegateTemplate(domainName, login_Id, toBeDeletedList, sidList, adsPath);
                    }
                }
            }
            return statuscode;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Groups delegation rows as domain, then path, then distinct SIDs. Example: rows (D1,P1,S1),
     * (D1,P1,S2), (D1,P1,S1), (D1,P2,S3) give {D1: {P1: [S1, S2], P2: [S3]}}. Because both levels
     * are Hashtables, callers walk domains and paths in no fixed order.
     */
    private static Properties getDomainDetails(Iterator it) {
        Properties domains = new Properties();
        while(it.hasNext()) {
            Row r = (Row) it.next();
            String domainName = (String) r.get("DOMAIN_NAME");
            if(domains.get(domainName) == null) {
                domains.put(domainName, new Properties());
            }
            Properties paths = (Properties) domains.get(domainName);
            String adsPath = (String) r.get("DELEGATION_PATH");
            if(paths.get(adsPath) == null) {
                paths.put(adsPath, new ArrayList());
            }
            String sid = (String) r.get("SECURITY_PRINCIPAL");
            ArrayList sidList = (ArrayList) paths.get(adsPath);
            if(!sidList.contains(sid)) {
                sidList.add(sid);
            }
        }
        return domains;
    }

    /*
     * securityPrincipalList -> corresponds to SIDs
     * The domain is taken from the delegation of the first SID
     * delId -> delegation id
     */
    public static boolean revokeTemplate(String templateName, String domainName, Long loginId,  ArrayList securityPrincipalList, ArrayList adsPathList, Long delId, Long templateId) throws Exception
    {
        // Sends the template's ACEs as deletes for the given principals on every path in
        // adsPathList, then deletes the ADSMDelegationDetails row delId. The domain comes from the
        // first delegation whose SECURITY_PRINCIPAL matches the first given SID, ignoring case,
        // and stays as passed in when none matches. An empty securityPrincipalList makes get(0)
        // throw, and the exception is rethrown.
        try {
          Hashtable templateProp = get(templateId, aceListPropWithID, loginId);
            ArrayList delegationList = (ArrayList) templateProp.get("delegationList");
            ArrayList aceList = (ArrayList)templateProp.get("aceList");
            String securityPrincipalSid = (String) securityPrincipalList.get(0);
            for(int indx = 0 ; indx < delegationList.size() ; indx++){
                Hashtable delegationDetail = (Hashtable)delegationList.get(indx);
                String sidString = (String) delegationDetail.get("SECURITY_PRINCIPAL");
                if(sidString.equalsIgnoreCase(securityPrincipalSid)){
                    domainName = (String) delegationDetail.get("DOMAIN_NAME");
                    break;
                }  
            }
            for(int i=0; i<aceList.size(); i++) {
                Hashtable aceProp = (Hashtable)aceList.get(i);
                final String permissionId = (String)aceProp.get("PERMISSION_GUID");
                final String appliesId = (String)aceProp.get("APPLIES_GUID");
                if(permissionId != null && permissionId.equals("null")) {
                    aceProp.remove("PERMISSION_GUID");
                }
                if(appliesId != null && appliesId.equals("null")) {
                    aceProp.remove("APPLIES_GUID");
                }
                // Marks each ACE for removal in the AD layer; the "null" GUID keys are dropped
                // first, as on the add path.
                aceProp.put("operation", "delete");
            }
            for(int i=0; i<adsPathList.size(); i++) {
                String adsPath = (String) adsPathList.get(i);
                delegLogger.log(Level.INFO,"Revoking the ACE List " + aceList + " from the Path : " + adsPath + ", Domain Name : "+ domainName + ", SID : " + securityPrincipalList );
                ADHandler.delegateTemplate(domainName, loginId, aceList, securityPrincipalList, adsPath);
            }
            Row row = new Row("ADSMDelegationDetails");
            delegLogger.log(Level.INFO,"delegation Id : " + delId);
            // Only the key columns are set; persistence deletes the row identified by
            // DELEGATION_ID.
            row.set("DELEGATION_ID",delId);
            row.set("TEMPLATE_ID",templateId);
            Column column = Column.getColumn("ADSMDelegationDetails", "DELEGATION_ID");
            Criteria criteria = new Criteria(column, delId, 0);
            CommonUtil.getPersistence().delete(row);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    public static boolean manageTemplate(String templateName, String domainName, ArrayList securityPrincipalList, ArrayList adsPathList) {
        return true;
    }
    
    /**
     * Maps TEMPLATE_NAME to TEMPLATE_ID for the rows matched by comparator 1 against the empty
     * string; a repeated name keeps the id of the last row read. Failures return what was
     * collected so far.
     */
    public static Hashtable<String, Long> getTemplateInfo() {
        Hashtable idName = new Hashtable();
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_NAME"),"", 1);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMTemplates", crit);
            Iterator it = dataObj.getRows("ADSMTemplates");
            while(it.hasNext()) {
                Row r = (Row) it.next();
                idName.put((String)r.get("TEMPLATE_NAME"), (Long)r.get("TEMPLATE_ID"));
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return idName;
    }

    /**
     * Turns the selected-permissions JSON into ACE maps ready for addRows. Each top-level key
     * holds optional schemaGUID, appliesTo, aceType and schemaGUIDText plus a required
     * selectedPermission, and every key under selectedPermission.topSelected becomes one ACE. A
     * malformed entry throws; the exception is caught and the ACEs built so far are returned.
     */
    public static ArrayList getACEList(JSONObject selectedPermissions)
    {
        final ArrayList aceList = new ArrayList();
        try{
            final Iterator permsIt = selectedPermissions.keys();
            while(permsIt.hasNext() ) {
                final ArrayList rowAceProps = new ArrayList();
                final JSONObject permProps = selectedPermissions.getJSONObject((String) permsIt.next());
                // Missing fields fall back to "null", "0", "0" and "", and the later branches test
                // these defaults.
                final String schemaGUID = permProps.has("schemaGUID") ? permProps.getString("schemaGUID") : "null";
                final String appliesToStr = permProps.has("appliesTo") ? permProps.get("appliesTo").toString() : "0";
                final String aceTypeStr = permProps.has("aceType") ? permProps.get("aceType").toString() : "0";
                final String schemaGUIDText = permProps.has("schemaGUIDText") ? permProps.getString("schemaGUIDText") : "";

                // With a schema GUID present, aceType "0" gives 5 and any other value gives 6;
                // without one, the aceType text is parsed as is, so "1" gives 1.
                final int aceType = !schemaGUID.equals("null") ?   aceTypeStr.equals("0") ? 5 : 6 :  Integer.parseInt(aceTypeStr);
                // Only types 0 and 5 get the allow label key; every other type gets the deny key.
                final String aceTypeText = (aceType == 0 || aceType ==5) ? "jspf.search_permission_configuration.allow" : "jspf.search_permission_configuration.deny";
                int inheritTypeFlag = 0;
                String appliesToGUID = "null";
                String appliesToString = "";
                // appliesTo equal to the schema GUID gives inheritance flag 10 and the GUID as
                // APPLIES_GUID; otherwise appliesTo is parsed as the flag, and 0 and 2 pick their
                // own labels while any other number gets the child-objects-only label.
                if(appliesToStr.equals(schemaGUID)) {
                    inheritTypeFlag = 10;
                    appliesToGUID = appliesToStr;
                    appliesToString = schemaGUIDText;
                }else{
                    inheritTypeFlag = Integer.parseInt(appliesToStr);
                    appliesToString = (inheritTypeFlag == 0) ? "client.model.template_bean.thisobjectonly" : inheritTypeFlag == 2 ? "client.model.template_bean.thisobjectandallchildobjects" : "client.model.template_bean.childobjectonly";
                }
                JSONObject selectedPermission = permProps.getJSONObject("selectedPermission");
                // An entry without topSelected contributes no ACE at all.
                if(selectedPermission.has("topSelected")){
                    JSONObject accessMasksJSON = permProps.getJSONObject("selectedPermission").getJSONObject("topSelected");
                    Iterator maskIt = accessMasksJSON.keys();
                    while(maskIt.hasNext()) {
                        Properties p = new Properties();
                        p.put("ACE_TYPE", aceType);
                        p.put("INHERIT_TYPE_FLAG", inheritTypeFlag);
                        if(!appliesToGUID.equals("null")){
                            p.put("APPLIES_GUID", appliesToGUID);
                        }
                        String mask = (String) maskIt.next();
                      String permissionStr =  accessMasksJSON.getString(mask);
                        p.put("PERMISSION_STRING", permissionStr);
                        p.put("TYPE_STRING", aceTypeText);
                        p.put("APPLIESTO_STRING", appliesToString);
                        p.put("OBJECT_TYPE_FLAG", "1");
                        // A key like "{guid}__16" splits at the double underscore into
                        // PERMISSION_GUID "{guid}" and ACCESS_MASK 16; a key without "__" makes
                        // str[1] throw.
                        if(mask.startsWith("{")) {
                            String[] str = mask.split("__");
                            p.put("PERMISSION_GUID", str[0]);
                            p.put("ACCESS_MASK", Long.valueOf(str[1]));
                        } else {
                            Long accessMask = Long.valueOf(mask);
                            p.put("ACCESS_MASK", accessMask);
                            //Full control replaces every other mask of this row
                            if(accessMask.equals(FULL_CONTROL)) {
                                // Whether full control is read first or after other masks, the
                                // clear followed by break leaves it as the only ACE of this
                                // permission entry; other entries are unaffected because
                                // rowAceProps is rebuilt for each one.
                                rowAceProps.clear();
                                rowAceProps.add(p);
                                break;
                            }
                        }
                        rowAceProps.add(p);
                    }
                    aceList.addAll(rowAceProps);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return aceList;
    }

    public static int getAuthorizedActionValue(HttpServletRequest request) {
        int actionValue = 0;
        Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        ADMPAuthObject authObject = (ADMPAuthObject)request.getSession().getAttribute("ADMP_AUTH_OBJECT");
        Hashtable domainVsactions = authObject.getDomainActionMap();
        Properties defaultDomainProp = HDTDomainHandler.getDefaultDomainForTechinician(loginId,domainVsactions,1805L);
        String defaultDomainName = defaultDomainProp.getProperty("DOMAIN_NAME");
        return actionValue;
    }
    
    /**
     * Returns the name for the id, or null when no row exists or the lookup fails.
     */
    public static String getTemplateName(Long templateId) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"),templateId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMTemplates", crit);
            Row r = dataObj.getFirstRow("ADSMTemplates");
            if (r == null) {
                return null;
            }
            return (String)r.get("TEMPLATE_NAME");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    

    public static JSONObject getJSON(Long templateId, Long loginId ) {
        // Includes the delegation list by default.
        return getJSON(templateId, aceListProp, loginId, true);
    }
    
    public static JSONObject getJSON(Long templateId, Long loginId, Boolean includeDelgationDetails ) {
        return getJSON(templateId, aceListProp, loginId, includeDelgationDetails);
    }

    /**
     * Builds the JSON form of get(Long, ...), with MODIFIED_TIME formatted as text for the login
     * instead of the raw millisecond value. The delegation list is added only when
     * includeDelgationDetails is true; a null flag throws on unboxing and the caught exception
     * leaves p without it. Failures return p as far as it was filled.
     */
    public static JSONObject getJSON(Long templateId, String[] aceListArray, Long loginId, Boolean includeDelgationDetails) {
        JSONObject p = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), templateId, 0);
            DataObject dataObj = CommonUtil.getPersistence().getForPersonality("ADSMTemplates", criteria);
            Row r = dataObj.getRow("ADSMTemplates");
            p.put("DESCRIPTION", r.get("DESCRIPTION"));
            Hashtable props = DateTimeUtil.getDateTimeFormats(loginId);
            // The pattern is the login's date format and time format joined by one space, for
            // example "yyyy-MM-dd" and "HH:mm" give "yyyy-MM-dd HH:mm".
            String format = props.get("dateFormat") + " " + props.get("timeFormat");
            Date dateToformat = DateTimeUtil.getDateFromLong(format, (Long)r.get("MODIFIED_TIME"), loginId);
            String modifiedTime= String.valueOf((new SimpleDateFormat(format)).format(dateToformat));
            p.put("MODIFIED_TIME", modifiedTime);
            p.put("TEMPLATE_ID", templateId);
            p.put("TEMPLATE_NAME", (String)r.get("TEMPLATE_NAME"));
            p.put("MODIFIED_BY", r.get("MODIFIED_BY"));
            p.put("aceList", CommonUtil.getJSONList(dataObj,aceListArray,"ADSMACEList"));
            if(includeDelgationDetails.booleanValue())
            {
                DataObject tpDO = CommonUtil.getPersistence().get("ADSMTemplates", criteria);
                Row row = tpDO.getRow("ADSMTemplates");
                Long tpID = (Long)row.get("TEMPLATE_ID");
                criteria = new Criteria(Column.getColumn("ADSMDelegationDetails", "TEMPLATE_ID"), tpID, 0);
                DataObject delegationObject = CommonUtil.getPersistence().get("ADSMDelegationDetails", criteria);
                fillJSONObject(delegationObject, criteria, p, loginId);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * JSON counterpart of fillHashtable: same domain filtering and key rewriting, with an extra
     * join from DELEGATION_PATH to ADSMOUDetails.DISTINGUISHED_NAME. It also always sets
     * "delegationList" unless an exception is thrown first.
     */
    public static void fillJSONObject(DataObject delegationObject, Criteria criteria, JSONObject p, Long loginId){
        Connection connection = null;
        DataSet dataSet = null;
        try  {
            if(!delegationObject.isEmpty()) {
                Set<String> domainList = getDelegatedDomains(delegationObject, "DOMAIN_NAME", loginId);
                JSONArray delegationList = new JSONArray();
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                for(String domain: domainList) {
                    String sidTableName = CommonUtil.getSIDTableName(domain);
                      SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDelegationDetails"));
                      query.addJoin(new Join("ADSMDelegationDetails", sidTableName,new String[]{"SECURITY_PRINCIPAL"},new String[]{"SID_STRING"},2));
                      query.addJoin(new Join("ADSMDelegationDetails", "ADSMOUDetails",new String[]{"DELEGATION_PATH"},new String[]{"DISTINGUISHED_NAME"},1));
                      query.setCriteria(criteria);
                      query.addSelectColumn(Column.getColumn(null, "*"));
                      dataSet = relationalAPI.executeQuery(query, connection);
                      String[] delegationArray =  new String[] { "DELEGATION_ID", "DELEGATION_PATH", "SECURITY_PRINCIPAL", "DOMAIN_NAME", "DISPLAY_NAME", "DELEGATION_OBJECT_NAME" };
                      JSONArray delegationList1 = DBUtil.fillResultJSON(dataSet, delegationArray);
                      for(int i=0;i<delegationList1.length();i++) {
                            delegationList.put(delegationList1.getJSONObject(i));
                      }
                     dataSet.close();
                }
                if (delegationList.length() > 0)
                {
                    for(int i=0;i<delegationList.length();i++){
                      JSONObject delegationTable = delegationList.getJSONObject(i);
                      String delegationPath = (String) delegationTable.get("DELEGATION_PATH");
                      String canonicalName = StrUtil.getCanonicalFormDN((String) delegationTable.get("DELEGATION_PATH"));
                      String delegationObjectName = (String) delegationTable.get("DELEGATION_OBJECT_NAME");
                           //Storing the canonical name on the DelegationObjectName
                      delegationTable.put("DELEGATION_OBJECT_NAME", canonicalName);
                      delegationTable.put("delegationObjectName",delegationObjectName);
                      String domainName = (String) delegationTable.get("DOMAIN_NAME");
                      String sid = (String) delegationTable.get("SECURITY_PRINCIPAL");
                      String sidName = (String) delegationTable.get("DISPLAY_NAME");
                      delegationTable.put("sidName", sidName);
                      // Writing the object back at index i replaces it with itself, since it was
                      // changed in place.
                      delegationList.put(i, delegationTable);
                    }
                    delegLogger.log(Level.INFO,"Delegation List For the Template : " + delegationList);
                }
                if (delegationList.length() > 0)
                    p.put("delegationList", delegationList);
                else
                    p.put("delegationList", new JSONArray());
            }else {
                delegLogger.log(Level.SEVERE,"No Rows in Table matches criteria");
                p.put("delegationList", new JSONArray());
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Revokes one delegation by id: finds it in the template's delegation list to get domain,
     * principal and path, sends the ACEs as deletes, then deletes the ADSMDelegationDetails row.
     * When no entry matches delId, both lists stay empty, no AD call is made, and the row is still
     * deleted.
     */
    public static boolean revokeTemplate( Long loginId, Long delId, Long templateId) throws Exception {
        try {
            String domainName = null;
            ArrayList securityPrincipalList = new ArrayList();
            ArrayList adsPathList = new ArrayList();
            Hashtable templateProp = get(templateId, aceListPropWithID, loginId);
            ArrayList delegationList =( ArrayList)templateProp.get("delegationList");
            ArrayList aceList = (ArrayList) templateProp.get("aceList");
            for(int indx=0; indx<delegationList.size(); indx++){
                Hashtable delegationDetail = (Hashtable)delegationList.get(indx);
                // The delegation list built by fillHashtable holds DELEGATION_ID as a String, so
                // it is parsed before the comparison with delId.
                Long delegationId = Long.valueOf((String) delegationDetail.get("DELEGATION_ID"));
                if(delegationId.equals(delId)){
                    domainName = (String) delegationDetail.get("DOMAIN_NAME");
                    securityPrincipalList.add((String) delegationDetail.get("SECURITY_PRINCIPAL"));
                    adsPathList.add((String) delegationDetail.get("DELEGATION_PATH"));
                    break;
                }
            }
            for(int i=0; i<aceList.size(); i++) {
                Hashtable aceProp = (Hashtable)aceList.get(i);
                final String permissionId = (String)aceProp.get("PERMISSION_GUID");
                final String appliesId = (String)aceProp.get("APPLIES_GUID");
                if(permissionId != null && permissionId.equals("null")) {
                    aceProp.remove("PERMISSION_GUID");
                }
                if(appliesId != null && appliesId.equals("null")){
                    aceProp.remove("APPLIES_GUID");
                }
                aceProp.put("operation", "delete");
            }
            for(int i=0; i<adsPathList.size(); i++) {
                String adsPath = (String) adsPathList.get(i);
                delegLogger.log(Level.INFO,"Revoking the ACE List " + aceList + " from the Path : " + adsPath + ", Domain Name : "+ domainName + ", SID : " + securityPrincipalList);
                ADHandler.delegateTemplate(domainName, loginId, aceList, securityPrincipalList, adsPath);
            }
            Row row = new Row("ADSMDelegationDetails");
            delegLogger.log(Level.INFO,"delegation Id : " + delId);
            row.set("DELEGATION_ID",delId);
            row.set("TEMPLATE_ID",templateId);
            Column column = Column.getColumn("ADSMDelegationDetails", "DELEGATION_ID");
            Criteria criteria = new Criteria(column, delId, 0);
            CommonUtil.getPersistence().delete(row);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Loads the template together with its ACE rows in one DataObject; returns null when the query
     * throws.
     */
    public static DataObject getTemplateACEListDataObj(Long propTemplateId){
        DataObject dataObj = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTemplates"));
            query.addSelectColumn(new Column(null,"*"));
            Join join = new Join("ADSMTemplates","ADSMACEList",new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},2);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), propTemplateId, 0);
            query.setCriteria(criteria);
            dataObj = CommonUtil.getPersistence().get(query);
        }catch(Exception e){
            e.printStackTrace();
        }
        return dataObj;
    }
    
    /**
     * Works like modify but also updates name and MODIFIED_BY, and loads the template, its ACEs,
     * delegations, status rows and OU details in one joined query filtered on
     * ADSMOUDetails.IS_DELETED with the value 1. The returned status follows the same rules as in
     * modify.
     */
    public static int modifyTemplate(Hashtable prop, Long loginId)throws Exception {
        int statusCode = 0;
        try {
        	Long propTemplateId = (Long) prop.get("TEMPLATE_ID");
        	String templateName = (String) prop.get("TEMPLATE_NAME");
        	String modifiedBy = (String)prop.get("MODIFIED_BY");
        	String description = (String)prop.get("DESCRIPTION");
            //Work on a copy of the ACE list so the caller's list is not changed
            ArrayList aceList = (ArrayList)((ArrayList)prop.get("aceList")).clone();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDelegationDetails"));
            query.addSelectColumn(new Column(null,"*"));
            query.addJoin(new Join("ADSMDelegationDetails","ADSMTemplates",new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},1));
            query.addJoin(new Join("ADSMTemplates","ADSMACEList",new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},2));
            query.addJoin(new Join("ADSMACEList","ADSMDelegationStatus",new String[]{"ACE_ID"},new String[]{"ACE_ID"},1));
            query.addJoin(new Join("ADSMDelegationDetails", "ADSMOUDetails",new String[]{"DELEGATION_PATH"},new String[]{"DISTINGUISHED_NAME"},1));
            Criteria criteria = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), propTemplateId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMOUDetails", "IS_DELETED"), Integer.valueOf("1"), 0));
            query.setCriteria(criteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Row templateRow = dataObj.getRow("ADSMTemplates");
            // When the joined query gives no template row, the fallback DataObject holds only the
            // template and its ACEs; with no delegation rows, checkForDelegation then returns 5
            // and no AD change is made.
            if(templateRow == null) {
            	dataObj = getTemplateACEListDataObj(propTemplateId);
                templateRow = dataObj.getRow("ADSMTemplates");
            }
            templateRow.set("TEMPLATE_NAME", templateName);
            templateRow.set("MODIFIED_BY", modifiedBy);
            templateRow.set("DESCRIPTION", description);
            templateRow.set("MODIFIED_TIME", Long.valueOf(System.currentTimeMillis()));
            Long templateId = (Long)templateRow.get("TEMPLATE_ID");
            dataObj.updateRow(templateRow);

            // From here the ACE comparison, deletion and add steps match modify, including the
            // shared ACE maps and saving everything with one update.
            Iterator it = dataObj.getRows("ADSMACEList");
            ArrayList tobeDeletedList = new ArrayList();
            ArrayList tobeDeletedListRow = new ArrayList();
            //Has to be iterated and checked for all ACE
            while(it.hasNext()) {
                try {
                    Row r = (Row) it.next();
                    boolean updated = false;
                    for(int i=0; i<aceList.size(); i++) {
                        Hashtable p = (Hashtable) aceList.get(i);
                        if(isACEEqual(p, r)) {
                            aceList.remove(i);
                            updated = true;
                            break;
                        }
                    }
                    if(!updated) {
                        Hashtable p = new Hashtable();
                        for(int i=0; i<aceListPropWithID.length; i++) {
                            String s = aceListPropWithID[i];
                            if(r.get(s) !=null)
                                p.put(s, r.get(s));
                        }
                        tobeDeletedList.add(p);
                        tobeDeletedListRow.add(r);
                    }
                } catch(Exception e) {
                    delegLogger.log(Level.INFO,"Exception Occured while updating roles");
                    e.printStackTrace();
                }
            }
            for(int i=0; i<tobeDeletedListRow.size(); i++) {
                dataObj.deleteRow((Row)tobeDeletedListRow.get(i));
            }

            delegLogger.log(Level.INFO,"To be added List " + aceList);
            addRows(dataObj, aceList, templateRow);
            delegLogger.log(Level.INFO,"Modifying the Template Added List : " + aceList + " and the Deleted List : " + tobeDeletedList);
            statusCode = checkForDelegation(dataObj, loginId, templateId, aceList, tobeDeletedList);
            CommonUtil.getPersistence().update(dataObj);
            return statusCode;
          } catch(Exception e) {
            e.printStackTrace();
            throw e;
          }
    }

    /**
     * Fills resultProp with "count", one page of templates as "list" and the possibly adjusted
     * "pageNavigateData". The template criterion combines an optional delegation filter with name
     * and description searches, a count query sizes the result, a ranged query sorted by
     * CREATION_TIME fetches the page, and a third query loads those templates' ACEs for the
     * summary text. On an exception resultProp may not be filled.
     */
    public static void getTemplateDetailsJSON(JSONObject params, AdventNetResourceBundle rb, JSONObject resultProp) {
        JSONArray list = new JSONArray();
        Integer count  = Integer.valueOf(0);
        try {
            final JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
            final Integer filterValue = params.getInt("filterId");
            JSONObject searchTextJSON = params.has("searchText") ? params.getJSONObject("searchText") :  null;
            JSONObject searchCriteriaType = params.has("searchCriteriaType") ? params.getJSONObject("searchCriteriaType") : new JSONObject();
            String[] searchColumns = {"TEMPLATE_NAME","DESCRIPTION"};
            Criteria templatesCritera = null;
            // filterId 0 skips this block; otherwise the distinct TEMPLATE_IDs referenced by any
            // delegation row are collected first.
            if(filterValue!=0){
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMDelegationDetails"));
                query.addSelectColumn(Column.getColumn("ADSMDelegationDetails", "DELEGATION_ID"));
                query.addSelectColumn(Column.getColumn("ADSMDelegationDetails", "TEMPLATE_ID"));
                DataObject dObj = CommonUtil.getPersistence().get(query);
                Iterator it = dObj.getRows("ADSMDelegationDetails");
                ArrayList tempIdList = new ArrayList();
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    Long templateId = (Long)r.get("TEMPLATE_ID");
                    if(!tempIdList.contains(templateId)) {
                        tempIdList.add(templateId);
                    }
                }
                // filterId 1 builds a comparator 8 criterion over the collected ids and filterId 2
                // a comparator 9 criterion, the latter only when the list is not empty; any other
                // value adds no criterion.
                if(filterValue==1){
                    templatesCritera = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), StrUtil.getLongArray(tempIdList), 8);
                }else if(filterValue==2 && !tempIdList.isEmpty()){
                    templatesCritera = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"), StrUtil.getLongArray(tempIdList), 9);
                }
                
            }
            Criteria crit = new Criteria(Column.getColumn("ADSMTemplates", "TEMPLATE_NAME"),"", 1);
            if(templatesCritera!=null) {
                crit = crit.and(templatesCritera);
            }
            for(int i =0; i < searchColumns.length;i++) {
                if(searchTextJSON != null && searchTextJSON.has(searchColumns[i])) {
                    // The per-column comparator comes from searchCriteriaType, with 2 used when no
                    // entry exists for that column.
                    final Integer criteriaFlag = (searchCriteriaType.optInt(searchColumns[i], -1) != -1) ? (Integer) searchCriteriaType.getInt(searchColumns[i]) : 2;
                    String searchText = searchTextJSON.getString(searchColumns[i]);
                    searchText = DBUtil.escapeDBWildChars(searchText);
                    if ((searchText == null) || searchText.equalsIgnoreCase("")) {
                    continue;
                }
                int len = searchText.length();
                // After DBUtil.escapeDBWildChars, a star is added on each side of the text: "abc"
                // gives "*abc*", "abc*" gives "abc**", "*abc" gives "**abc", and "*abc*" gives
                // "**abc**". Empty text was skipped above, so charAt(0) always has a character.
                if(searchText.charAt(0) == '*' && searchText.charAt(len-1) =='*'){
                searchText = "*" + searchText + "*";
                }else if(searchText.charAt(len-1)=='*'){
                searchText = searchText + "*";
                }else if(searchText.charAt(0)=='*'){
                searchText = "*" + searchText;
                }else{
                searchText = "*"+ searchText+ "*";
                }
                crit = crit.and(new Criteria(Column.getColumn("ADSMTemplates", searchColumns[i]), searchText, criteriaFlag));
                }
                }
     
            Join join = new Join(Table.getTable("ADSMTemplates"),Table.getTable("ADSMACEList"),new String[]{"TEMPLATE_ID"},
            new String[]{"TEMPLATE_ID"},2);

            SelectQuery countQuery = new SelectQueryImpl(Table.getTable("ADSMTemplates"));
            countQuery.addJoin(join);
            countQuery.setCriteria(crit);
            // Counts distinct TEMPLATE_IDs over the join with ADSMACEList.
            countQuery.addSelectColumn(Column.getColumn("ADSMTemplates", "TEMPLATE_ID").distinct().count());
            count = DBUtil.getCount(countQuery);

            // A count of 0 or null skips the page queries, so "list" is returned empty.
            if(count != null && count != 0){
                SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMTemplates"));
                query.setCriteria(crit);
                query.addSelectColumn(Column.getColumn("ADSMTemplates", "TEMPLATE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMTemplates", "TEMPLATE_NAME"));
                query.addSelectColumn(Column.getColumn("ADSMTemplates", "DESCRIPTION"));
                query.addSortColumn(new SortColumn(Column.getColumn("ADSMTemplates", "CREATION_TIME"), true));
                Integer startIndex = (Integer)pageNavigateData.get("startIndex");
                Integer numOfObjs = (Integer)pageNavigateData.get("range");
                //Move the start index back to the last page when it lies beyond the total count
                if(startIndex > count) {
                    // Example: count 45, range 10 and startIndex 51 give (45/10)*10+1 = 41, and
                    // the adjusted value is written back into pageNavigateData for the caller.
                    startIndex = (count/numOfObjs)* numOfObjs + 1;
                    pageNavigateData.put("startIndex", startIndex);
                }
                query.setRange(new Range(startIndex, numOfObjs));
                DataObject dataObj = CommonUtil.getPersistence().get(query);
                Iterator it = dataObj.getRows("ADSMTemplates");
                ArrayList tempIdList = new ArrayList();
                while (it.hasNext()) {
                        Row r = (Row) it.next();
                        Long templateId = (Long) r.get("TEMPLATE_ID");
                        tempIdList.add(templateId);
                        String description = (String) r.get("DESCRIPTION");
                        JSONObject p = new JSONObject();
                        p.put("TEMPLATE_NAME", (String) r.get("TEMPLATE_NAME"));
                        p.put("TEMPLATE_ID", (Object) r.get("TEMPLATE_ID"));
                        if(description !=null && !description.equals("")) {
                            // Non-empty descriptions are passed through the resource bundle as
                            // keys; empty or null ones are stored unchanged.
                            p.put("DESCRIPTION", rb.getString(description));
                        }else{
                            p.put("DESCRIPTION", description);
                        }
                    list.put(p);
                }

                // One query fetches the ACEs of every template on the page; each template's rows
                // are then picked out of that DataObject by TEMPLATE_ID.
                Criteria aceListCrit = new Criteria(Column.getColumn("ADSMACEList", "TEMPLATE_ID"), StrUtil.getLongArray(tempIdList), 8);
                query = new SelectQueryImpl(Table.getTable("ADSMACEList"));
                query.addSelectColumn(Column.getColumn("ADSMACEList", "ACE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMACEList", "TEMPLATE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMACEList", "TYPE_STRING"));
                query.addSelectColumn(Column.getColumn("ADSMACEList", "PERMISSION_STRING"));
                query.addSelectColumn(Column.getColumn("ADSMACEList", "APPLIESTO_STRING"));
                query.setCriteria(aceListCrit);
                dataObj = CommonUtil.getPersistence().get(query);
                for(int i=0; i<list.length() ; i++) {
                    JSONObject p = (JSONObject) list.getJSONObject(i);
                    final Long templateId = (Long) p.getLong("TEMPLATE_ID");
                    Iterator aceIt = dataObj.getRows("ADSMACEList", new Criteria(Column.getColumn("ADSMACEList", "TEMPLATE_ID"), templateId, 0));
                    StringBuffer buf = new StringBuffer();
                    while(aceIt.hasNext()) {
                        Row ace = (Row) aceIt.next();
                        if(buf.length()>0) {
                            buf.append(", ");
                        }
                        String typeString = (String) ace.get("TYPE_STRING");
                        // Each ACE becomes "type-permission-appliesTo", with all three parts
                        // translated, and the ACEs of a template are joined by ", ".
                        buf.append(rb.getString(typeString) + "-" + rb.getString((String) ace.get("PERMISSION_STRING")) + "-" + rb.getString((String) ace.get("APPLIESTO_STRING")));

                    }
                    p.put("ACEs", buf.toString());
                }
           }
            resultProp.put("count", count);
            resultProp.put("list", list);
            resultProp.put("pageNavigateData", pageNavigateData);
          }
          catch(Exception e) {
          e.printStackTrace();
          }
          
    }
    
    /**
     * Builds value and label options from ADSMCommonSchemas, with the label translated through the
     * resource bundle. The first query's rows (SCHEMAID_GUID against the text "null" with
     * comparator 0) come first; the second query's rows (comparator 1, case-insensitive) follow,
     * sorted by SCHEMA_OBJECT. Failures return the options gathered so far.
     */
    public static JSONArray getCommonSchema(AdventNetResourceBundle rb) {
        JSONArray list = new JSONArray();
        try {
            Table table = Table.getTable("ADSMCommonSchemas");
            Column schemaIdGuid = Column.getColumn("ADSMCommonSchemas", "SCHEMAID_GUID");
            Column schemaObject = Column.getColumn("ADSMCommonSchemas", "SCHEMA_OBJECT");
            Criteria criteria = new Criteria(schemaIdGuid, "null", 0);
            ArrayList selectColumnList = new ArrayList();
            selectColumnList.add(schemaIdGuid);
            selectColumnList.add(schemaObject);
            SelectQueryImpl selectQuery = new SelectQueryImpl(table);
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumns(selectColumnList);
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            Iterator it = dataObject.getRows("ADSMCommonSchemas");
            while(it.hasNext()) {
                Row r = (Row)it.next();
                JSONObject p = new JSONObject();
                p.put("value",(String)r.get("SCHEMAID_GUID"));
                p.put("label",rb.getString((String)r.get("SCHEMA_OBJECT")));
                list.put(p);
            }
            criteria = new Criteria(schemaIdGuid, "null", 1, false);
            SortColumn  sortColumn = new SortColumn("ADSMCommonSchemas", "SCHEMA_OBJECT", true);
            selectQuery = new SelectQueryImpl(table);
            selectQuery.setCriteria(criteria);
            selectQuery.addSortColumn(sortColumn);
            selectQuery.addSelectColumns(selectColumnList);
            dataObject = CommonUtil.getPersistence().get(selectQuery);
            it = dataObject.getRows("ADSMCommonSchemas");
            while(it.hasNext()) {
                Row r = (Row)it.next();
                JSONObject p = new JSONObject();
                p.put("value",(String)r.get("SCHEMAID_GUID"));
                p.put("label",rb.getString((String)r.get("SCHEMA_OBJECT")));
                list.put(p);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return list;
    }
    
    public static JSONArray getSchemaObjects(Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb) {
      // Calls the full overload with no list of common schema GUIDs to skip.
      return getSchemaObjects(loginId, authObject, rb, null);
    }
    
    /**
     * Lists the schema objects of the technician's default domain (chosen with action 1805) as
     * value and label options sorted by display name, led by a generic-rights option with value
     * "null". GUIDs in commonSchemaGuidList are left out, and "null" in that list also removes the
     * generic option. Failures return what has been built so far.
     */
    public static JSONArray getSchemaObjects(Long loginId, ADMPAuthObject authObject, AdventNetResourceBundle rb, ArrayList commonSchemaGuidList) {
    JSONArray list = new JSONArray();
    Hashtable domainVsactions = authObject.getDomainActionMap();
    try{
    Properties selectedDomain = HDTDomainHandler.getDefaultDomainForTechinician(loginId, domainVsactions, 1805L);
        String domainName = selectedDomain.getProperty("DOMAIN_NAME");
        ArrayList schemaList = ADHandler.getSchemaObjects(domainName, loginId);
        Properties displayProp = ADHandler.getDisplaySpecifiers(domainName, loginId);
        ArrayList l1 = new ArrayList();
        ArrayList l2 = new ArrayList();
        ArrayList l3 = new ArrayList();
        Properties displayValuesCaseSensitiveMap = new Properties();
        for(int i=0;i<schemaList.size();i++) {
            Properties p = (Properties) schemaList.get(i);
            // Each schema entry holds its attributes as lists; only their first values are used
            // here.
            String ldapDisplayName = (String) ((ArrayList) p.get("lDAPDisplayName")).get(0);
            String schemaId = (String) ((ArrayList) p.get("schemaIDGUID")).get(0);
            String distinguishedName = (String) ((ArrayList) p.get("distinguishedName")).get(0);
            // A display specifier gives both the name used for sorting (its first value) and the
            // label text (its second value); without one, the label uses the second
            // lDAPDisplayName value.
            if(displayProp.get(ldapDisplayName + "-display") != null) {
                ArrayList values = (ArrayList) displayProp.get(ldapDisplayName + "-display");
                displayValuesCaseSensitiveMap.put(values.get(0), MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.cre_sec_role.text.schema_objects"),values.get(1)));
                ldapDisplayName = (String) values.get(0);
            }else{
                displayValuesCaseSensitiveMap.put(ldapDisplayName, MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.cre_sec_role.text.schema_objects"),(String) ((ArrayList) p.get("lDAPDisplayName")).get(1)));
            }
            // l1, l2 and l3 stay parallel, so the same index gives a schema object's name, GUID
            // and DN.
            l1.add(ldapDisplayName);
            l2.add(schemaId);
            l3.add(distinguishedName);
        }
       if(commonSchemaGuidList == null ||  !commonSchemaGuidList.contains("null")) {
            JSONObject prop = new JSONObject();
            prop.put("value","null");
            prop.put("label",rb.getString("admp.mgmt.security_mgmt.cre_sec_role.text.generic_rights"));
            list.put(prop);
        }
        // The TreeSet sorts names in natural String order and merges duplicates, so a name shared
        // by several schema objects is listed once.
        TreeSet sort = new TreeSet((ArrayList)l1.clone());
        Iterator it = sort.iterator();
        while(it.hasNext()) {
            String s = (String) it.next();
            // indexOf returns the first position of the name, so a duplicated name always maps to
            // the first GUID recorded for it.
            int index = l1.indexOf(s);
            String value = (String)l2.get(index);
            if(commonSchemaGuidList != null && commonSchemaGuidList.contains(value)) {
                continue;
            }
            String ldapDisplayName = (String) l1.get(index);
            // The sort name is replaced by the formatted label recorded for it; a name with no
            // recorded label is shown as is.
            if(displayValuesCaseSensitiveMap.get(ldapDisplayName) != null){
                ldapDisplayName = (String)displayValuesCaseSensitiveMap.getProperty(ldapDisplayName);
            }
            JSONObject prop = new JSONObject();
            prop.put("value",l2.get(index));
            prop.put("label",ldapDisplayName);
            list.put(prop);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    return list;
    }

}
