/*
 * Runs bulk modification of computer objects in a directory. search builds a computer-only LDAP
 * filter over the chosen containers and starts a background search thread. modifyUser and
 * modifyCSVUser pick the selected rows, either from the search result table or from imported CSV
 * rows, and hand them to a worker thread. For CSV rows, ModifyCSVAction finds each computer by a
 * key attribute and applies the change through the per-row modifyCSVUser overload. It also streams
 * progress scripts to the page, audits each object and triggers notifications and custom actions.
 * The inherited isCompleted field works as a one-job-at-a-time flag: each entry point claims it
 * before starting work and releases it when it fails.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.layout.FcADBulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.DynamicController;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reuses the user bulk-modify machinery from ModifyUserListener and supplies the computer-specific
 * ids, tables, filters and result handling.
 */
public class ModifyComputerListener extends ModifyUserListener implements DynamicController
{
    
    /**
     * Configures the inherited listener state for computers: six management attribute ids, the
     * result table name and the search attributes.
     */
    public ModifyComputerListener()
    {
    	mgmtIds[0] = 3020;
        mgmtIds[1] = 3018;
        mgmtIds[2] = 3016;
        mgmtIds[3] = 3032;
        mgmtIds[4] = 3017;
        mgmtIds[5] = 3024;

        // The DN attribute id is the same value as mgmtIds[0].
        dnAttribId = 3020;
        tableName  = new String("ADSMModifyComputerResult");
        // Search attributes come from the search profile handler for the (3, 3) arguments; the
        // result is stored for use by inherited search code.
        searchAttributes = SearchProfileHandler.getSearchAttributes (3, 3);
    }
    /**
     * Prefers the value stored under key 3001 in the row hashtable; the value under 3032 (also
     * mgmtIds[3]) is the fallback.
     */
    public String getObjectName(Hashtable h)
    {
        String objName = getValue(h, new Integer(3001));
        if(objName == "")
            objName = getValue(h, new Integer(3032));
        return objName;
    }
    /**
     * Returns the fixed category id 1040 for this listener.
     */
    public Long getCategoryId()
    {
    	Long categoryId = new Long(1040);
    	return categoryId;
    }
   /**
    * Regroups action categories in two passes. Items from sub-categories 1027 and 1103 are merged
    * into one bulk category placed first. Sub-categories 1026 and 1101 are dropped. Every other
    * category with non-null items is copied in order. For example, [A(1027, 2 items), B(1026),
    * C(1050, 3 items), D(1103, 1 item)] gives [bulk(3 items), C]. Each entry must carry
    * SUB_CATEGORY_ID, because longValue() is called on it.
    */
   @Override
    public ArrayList getMgmtActions(ArrayList actions)
    {
        ArrayList l1 = new ArrayList();
        ArrayList resultMgmtActions = new ArrayList();

        Hashtable mgmtActionItems = new Hashtable();

        System.out.println("Computer listener "+actions.size());
        for (int i=0; i<actions.size(); i++)
        {
            Hashtable hash = (Hashtable)actions.get(i);
            ArrayList actionItems = (ArrayList)hash.get("ACTION_ITEMS");
            String categoryName = (String)hash.get("CATEGORY_NAME");
            Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID");
            // Only the merged sub-categories feed l1; a null ACTION_ITEMS list contributes
            // nothing.
            if(subCategoryId.longValue() == 1027L || subCategoryId.longValue() == 1103L)
            {
                if (actionItems!=null)
                {
                    for (int k=0; k<actionItems.size(); k++)
                    {
                        Hashtable hash1 = (Hashtable)actionItems.get(k);
                        l1.add(hash1);
                    }
                }
            }
        }
        // The bulk category is added only when at least one item was collected, so with no
        // matching items the result starts with the ordinary categories.
        if(!l1.isEmpty())
        {
            mgmtActionItems.put("CATEGORY_NAME", rb.getString("admp.mgmt.comp_mgmt.mgmtname.bulk_comp_modification"));
            mgmtActionItems.put("ACTION_ITEMS", l1);            
            resultMgmtActions.add(mgmtActionItems);
        }
        
        // The second pass keeps the input order for the remaining categories after the bulk entry.
        for (int i=0; i<actions.size(); i++)
        {
            Hashtable hash = (Hashtable)actions.get(i);
            ArrayList actionItems = (ArrayList)hash.get("ACTION_ITEMS");
            String categoryName = (String)hash.get("CATEGORY_NAME");
            Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID");
            if (actionItems!=null)
            {
                // Excludes the two merged sub-categories as well as 1026 and 1101, so merged items
                // do not appear twice.
                if(subCategoryId.longValue() != 1026L && subCategoryId.longValue() != 1101L  && subCategoryId.longValue() != 1027L  && subCategoryId.longValue() != 1103L )
                {    
                    mgmtActionItems = new Hashtable();
                    mgmtActionItems.put("CATEGORY_NAME", categoryName);
                    mgmtActionItems.put("ACTION_ITEMS", actionItems);            
                    resultMgmtActions.add(mgmtActionItems);
                }
            }
        }
        return resultMgmtActions;
    }

    /**
     * Starts an asynchronous search for computers in the bean's first domain. The results are
     * filled by the Action thread under a new generation id.
     */
    public void search(HttpServletRequest request, ReportBean bean)
    {
        // Records whether this call claimed the isCompleted flag, so the catch block releases only
        // a claim it made.
        boolean reserved = false;
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // Another job still holds the flag, so the request is ignored rather than queued.
            if (!isCompleted)
            {
                return;
            }
            isCompleted = false;
            reserved = true;
            continueAction = true;
            // The generation id is kept in the inherited field; later reads such as
            // getSIDReportCount in modifyUser rely on it.
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId);
            logger.log(Level.INFO, "Generation ID : "+generationId);
            ArrayList attributeList = getReportAttributeList();
            String searchString = request.getParameter("searchString");

            // Only domains[0] is used. A missing or empty array throws here, and the catch
            // releases the flag.
            String[] domains = (String[])bean.get("domains");
            Hashtable domainOUList = (Hashtable)bean.get("domainOUList");
            Hashtable domainVsExcludeChildOU = (Hashtable)bean.get("domainVsExcludeChildOU");
            Hashtable excludedOUList = (Hashtable)bean.get("excludedOUList");

            domainName = DomainUtil.getDomainNamefromDN(domains[0]);
            ArrayList domainList = new ArrayList();
            domainList.add(domainName);
            // With OU-based delegation on, the delegated OU and exclude map for this report's
            // action replaces ouAndExcludeMap before the exclusion hash is built from it.
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ClientUtil.getActionId((Integer)bean.get("reportId")), authObject);
            }
            ArrayList containerList = ListenerUtil.getContainerList(request, domainList, domainOUList, domainVsExcludeChildOU, excludedOUList, ouSelectedDomains);
            Hashtable excludeContainerHash = constructExcludeContainerHash(containerList, domainVsExcludeChildOU, excludedOUList, ouAndExcludeMap);    
            logger.log(Level.INFO, "The container list is : "+containerList);
            // With no search string the filter is
            // "(&(objectCategory=computer)(objectClass=computer))". Otherwise getSearchString
            // appends its clauses before the closing parenthesis, so they are ANDed with the
            // computer test.
            StringBuffer str = new StringBuffer();
            str.append("(&(objectCategory=computer)(objectClass=computer)");
            if(searchString != null && !searchString.equals(""))
            {
                getSearchString(searchString,str);
            }
            str.append(")");
            logger.log(Level.INFO,"Searching the SIDs for the String " +searchString);
            // Decides whether the result table name is to be used as a temporary table for this
            // run.
            useTempTable = ReportHandler.useTableName(resultTableName);
            isBulkModification = Boolean.TRUE;
            // initiateSync returns the attribute list the search must use, and it replaces the one
            // read from the report.
            attributeList = initiateSync(domainList, attributeList, false);
            logger.log(Level.INFO, "Form to Action : ");
            // The thread receives the login, containers, attributes, filter and exclusion hash,
            // and is named BCMSearchActionThread.
            Action action = new Action(loginId, containerList, attributeList, str.toString(), this, excludeContainerHash, "BCMSearchActionThread");
            action.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if (reserved)
            {
                isCompleted = true;
            }
        }
    }

    /**
     * Prepares the rows the user ticked in the search result table, publishes them on the request,
     * and starts ModifyAction to apply the changes in the background.
     */
    public void modifyUser(HttpServletRequest request, ReportBean bean)
    {
        boolean reserved = false;
        try
        {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // The remote host is passed to the action thread along with the login id.
            String hostId = request.getRemoteHost();
            Object object = null;
            // In layout-driven bulk management the form bean from the session goes to the thread;
            // otherwise it receives null.
            if(isLayoutBulkMgmt)
                object = session.getAttribute("FcExecuteFormBean");
            // The auth object and its domain maps are stored in shared fields before the busy
            // check, so they are replaced even when this call then returns early.
            authObject  = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            domainVsIds = authObject.getDomainActionMap();
            authorizedDomainOUHash = authObject.getDomainOUsMap();
            if (!isCompleted)
            {
                return;
            }
            isCompleted = false;
            reserved = true;
            continueAction = true;
            ArrayList list = null;
            
            // The parameter is a JSON object whose "selectedSid" array lists the chosen row keys;
            // {"selectedSid":["a","b"]} yields sidArray ["a","b"].
            JSONObject jsonObject = 
                new JSONObject(request.getParameter("selectedSid").toString().trim());
            JSONArray selectedSidArray = jsonObject.getJSONArray("selectedSid");

            String[]    sidArray = new String[selectedSidArray.length()];
            for (int j=0 ; j<selectedSidArray.length() ; j++ )
            {
                sidArray[j] = selectedSidArray.getString(j);
            }
            
            // Restricts reads of the result table to the selected rows only.
            Criteria resultTableCriteria = getSIDCriteria(bean, sidArray);
            Criteria columnSearchCriteria = null;

            Properties p = new Properties();

            // Describes the result table and its OBJECT_GUID column as the source for getRows.
            p.put("TABLE_NAME", resultTableName);
            p.put("ATTRIB_COLUMN_NAME", "OBJECT_GUID");
            ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
            // Adds the SID_STRING column of the base table under attribute id 3018, the same id as
            // mgmtIds[1], so every row carries its SID.
            Properties sidProps = new Properties();
            sidProps.put("ATTRIB_ID", new Integer(3018));
            sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
            sidProps.put("ATTRIB_LDAP_NAME", "objectSID");
            sidProps.put("TABLE_NAME", baseTableName);
            sidProps.put("RELATIONAL_TYPE", new Integer(0));
            attributeList.add(sidProps);
            addDNProps(attributeList);
          
            // Adds the MANAGED_BY_DN column of the base table to the fetched columns.
            Properties managerDnProps = new Properties();
            managerDnProps.put("ATTRIB_ID", new Integer(3040));
            managerDnProps.put("ATTRIB_COLUMN_NAME", "MANAGED_BY_DN");
            managerDnProps.put("TABLE_NAME", baseTableName);
            managerDnProps.put("RELATIONAL_TYPE", new Integer(0));
            attributeList.add(managerDnProps);
       
            Hashtable multipleValuesSids = new Hashtable();
            
            // The map passed in here is the one published as multipleValuesSids on the request
            // below.
            list = getRows(attributeList, p, true, -1, -1, multipleValuesSids, 
                           resultTableCriteria, columnSearchCriteria, 
                           new ArrayList());
            
            // The count uses the same criteria and generation id as the rows, so recordsCount
            // matches the selection.
            Integer count = ReportHandler.getSIDReportCount(getGenerationId(),
                                                            resultTableName, 
                                                            resultTableCriteria);
            request.setAttribute("recordsCount", count);
            
            request.setAttribute("multipleValuesSids", multipleValuesSids);
            request.setAttribute("result", list);
            // Object type 3 and the thread name modifyComputerThread identify this as a computer
            // modification.
            ModifyAction action = new ModifyAction(loginId, hostId, bean, object, isLayoutBulkMgmt, list, getReportAttributeList(),Integer.valueOf(3), "modifyComputerThread");
            action.start();
        }
        catch (Exception e) 
        {
        e.printStackTrace();
        if (reserved)
        {
            isCompleted = true;
        }
        }
    }
    /**
     * Starts the CSV-driven modification for the imported rows the user selected. The rows come
     * from the import store for the current generation.
     */
    public void modifyCSVUser(HttpServletRequest request, ReportBean bean)
    {
        // These session reads sit outside the try block, so a missing auth object throws out of
        // the method instead of being caught; the flag has not been claimed at that point.
        HttpSession session = request.getSession();
        Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
        String hostId = request.getRemoteHost();
        Object object = null;
        if(isLayoutBulkMgmt)
        	object = session.getAttribute("FcExecuteFormBean");

        authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        domainVsIds = authObject.getDomainActionMap();
        authorizedDomainOUHash = authObject.getDomainOUsMap();
        boolean reserved = false;
        try
        {
            if (!isCompleted)
            {
                return;
            }
            isCompleted = false;
            reserved = true;
            continueAction = true;
            ArrayList list = null;
            
            JSONObject jsonObject = 
                new JSONObject(request.getParameter("selectedSid").toString().trim());
            JSONArray selectedSidArray = jsonObject.getJSONArray("selectedSid");

            String[] sidArray = new String[selectedSidArray.length()];
            for (int j=0 ; j<selectedSidArray.length() ; j++ )
            {
                sidArray[j] = selectedSidArray.getString(j);
            }
            
            // Selects the imported rows by their indexes rather than by SID.
            Criteria crit = getSelectedUserIndexCriteria(sidArray);
            
            ArrayList attributeList = (ArrayList)bean.get ("attributeList");            
            // Loads the details of the selected rows with the attribute list stored in the bean.
            list = AddUserHandler.getInstance().getUserDetailsList(generationId, attributeList, -1, 0, null, crit, reportId);
            AddUserHandler.getInstance().getCount(generationId, crit);
            // Each row in list is later processed by ModifyCSVAction.run, which calls the overload
            // below once per row.
            ModifyCSVAction action = new ModifyCSVAction(loginId, hostId, bean, object, list, Integer.valueOf(3));
            action.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if (reserved)
            {
                isCompleted = true;
            }
        }
    }
    /**
     * Modifies one computer found by an LDAP filter and returns its status message. It looks up
     * the object's GUID, rereads its row from the base table and calls the inherited modifyUser
     * overload that matches whether layout properties exist. On any exception it audits the
     * failure and returns the exception message.
     */
    public String modifyCSVUser(String searchString, ReportBean bean, Properties layoutProps, String defaultNamingContext, Long loginId, Hashtable audit_info, DataObject auditDataObj, ArrayList attriibuteList)
    {
        String message = null;
        try
        {
            // Uses the shared domainName field, which run sets before any rows are processed.
            Properties prop = getAttributeValues(domainName, defaultNamingContext, loginId, attriibuteList, searchString);
            
            String guid = getGuid(prop);
            // No GUID means no matching computer; the not-present message is returned without
            // auditing a failure.
            if (guid==null)
            {
                reportLogger.log(Level.FINE, "SID is NULL for the Properties : " + prop);
                return rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present");
            }
            // Builds the same column set as modifyUser, including the SID descriptor from
            // getSIDProps and the DN columns.
            ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
            Properties sidProps = new Properties();
            sidProps.put("ATTRIB_ID", new Integer(3018));
            sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
            sidProps.put("TABLE_NAME", baseTableName);
            sidProps.put("RELATIONAL_TYPE", new Integer(0));
            attributeList.add(sidProps);
            addDNProps(attributeList);

            // Matches the base table key column against the GUID; list.get(0) throws when no row
            // matches, which sends control to the failure audit.
            Criteria crit = new Criteria(new Column(baseTableName, tableKey), guid, 0);
            ArrayList list = DBObjectUtil.getObjects(baseTableName, "UNIQUE_ID", attributeList, crit);
            
            Hashtable result = (Hashtable)list.get(0);

            // The LDAP names of the bean's attributes form the list of attributes modifyUser is
            // allowed to change.
            ArrayList attrib = (ArrayList)bean.get ("attributeList");
            ArrayList atrributes = new ArrayList(); 
            for(int i=0;i<attrib.size();i++)
            {
              Hashtable ha = (Hashtable)attrib.get(i);
              String ldapName = (String)ha.get("ATTRIB_LDAP_NAME");
              atrributes.add(ldapName);
            }
            System.out.println("Modify CSV User atrributes:" +atrributes);
            // Stores the DN (attribute 1004 of the row) in audit_info; run later reads it to find
            // the object's OU.
            audit_info.put("distinguishedName", getValue(result,1004));

            // Layout properties exist only when a form bean was present, so each mode uses its own
            // modifyUser overload.
            if(layoutProps == null)
            {
                message = modifyUser(result, atrributes, bean, domainName, loginId, audit_info, auditDataObj);
            }
            else
            {
                message = modifyUser(result, atrributes, bean, layoutProps, domainName, loginId, audit_info, auditDataObj);
            }
            return message;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            String errMsg = e.getMessage();
            auditFailure(audit_info,auditDataObj,errMsg);
            return errMsg;
        }
    }

    /**
     * Records a failed computer modification with empty change lists and the error text. The data
     * comes from the audit details row and the audit object row for audit_info's object_id. Any
     * exception is printed and swallowed, so the caller still returns its message.
     */
    public void auditFailure(Hashtable audit_info, DataObject auditDataObj, String errMsg)
    {
        try
        {
            Long obj_id = (Long)audit_info.get("object_id");
            Row auditRow = (Row)auditDataObj.getRow("ADSMAuditDetails");

            Row objRow = auditDataObj.getRow("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"), obj_id, 0));

            TechAuditAPI.getInstance().auditComputerModification(loginId, (String)auditRow.get("ACTION_NAME"), (String)objRow.get("OBJECT_NAME"), (String)objRow.get("OBJECT_DOMAIN"), new ArrayList(), new ArrayList(), new ArrayList(), errMsg, obj_id, auditDataObj, rb);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds an LDAP filter for one computer by key attribute. A sAMAccountName gets a trailing
     * "$", the usual suffix for computer accounts, so "PC01" becomes
     * "(&(objectClass=computer)(objectCategory=computer)(sAMAccountName=PC01$))". The value is
     * escaped; the attribute name is inserted as given, and keyLdapName must not be null.
     */
    public String getCSVQuery(String keyLdapName, String keyLdapValue)
    {
        if(keyLdapName.equals("sAMAccountName") && !keyLdapValue.endsWith("$"))
        {
            keyLdapValue = keyLdapValue.concat("$");
        }
        return "(&(objectClass=computer)(objectCategory=computer)("+keyLdapName+"="+escapeLdapFilterValue(keyLdapValue)+"))";
    }

    // Escapes the characters that have a special meaning inside an LDAP search filter value
    private static String escapeLdapFilterValue(String value)
    {
        // A null value gives null, which the string concatenation in getCSVQuery renders as the
        // text "null".
        if(value == null)
        {
            return null;
        }
        // Each special character becomes a backslash and two hex digits, so "a*(b)" becomes
        // "a\2a\28b\29"; every other character is copied unchanged.
        StringBuilder escaped = new StringBuilder();
        for(int i=0;i<value.length();i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Returns the SID column descriptor for the base table, using baseTableName as it is at call
     * time.
     */
    public Properties getSIDProps()
    {
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(3018));
        sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
        sidProps.put("TABLE_NAME", baseTableName);
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }

 /**
  * Worker thread that applies the CSV changes row by row, streams progress to the page and writes
  * the audit trail for the batch.
  */
 protected class ModifyCSVAction extends Thread
    {
        private ArrayList list = null;
        ReportBean bean = null;
        FcExecuteFormBean executeFormBeanObject = null;
        /**
         * Holds progress scripts produced while no output writer is set; they are flushed before
         * the next message once one appears.
         */
        private ArrayList messageList = null;
        /**
         * Counts processed rows, including skipped and license-blocked ones, and is shown on the
         * page through updateCount.
         */
        private int modifyCount = 0;
        private Long loginId = null;
        private String hostId = "";
        private Integer objectId = 0;

        public ModifyCSVAction(Long loginId, String hostId, ReportBean b, Object object, ArrayList list, Integer objectId)
        {
            this.bean = b;
            this.executeFormBeanObject = (FcExecuteFormBean)object;
            this.list = list;
            this.messageList = new ArrayList();
            this.modifyCount = 0;
            this.loginId = loginId;
            this.hostId = hostId;
            this.objectId = objectId;
            super.setName("ModifyCompCSVActionThread");
        }

        /**
         * Writes the buffered scripts in their original order and empties the buffer, so earlier
         * progress is not lost or reordered.
         */
        private void updatePreviousList()
        {
            if (messageList.size() > 0)
            {
                for (int i=0; i<messageList.size(); i++)
                {
                    out.write((String)messageList.get(i));
                    out.flush();
                }
                messageList.clear();
            }
        }

        /**
         * Sends two scripts, one with the row's message and one with the running count, or buffers
         * them when no writer is set. The message is encoded for JavaScript; the row index is a
         * Long and goes in as digits. The message is also stored against the imported row with
         * status WARNING.
         */
        private void updateMessage(Long userIndex, String message)
        {
            modifyCount++;
            String s = "<script>if(this.load) updateMessage('"+userIndex.toString()+"','"+ADMPEncoder.encodeForJavaScript(message)+"')</script>";
            String s1 = "<script>if(this.load) updateCount('"+modifyCount+"')</script>";

            if (out != null)
            {
                updatePreviousList();
                out.write(s);
                out.flush();
                out.write(s1);
                out.flush();
            }
            else
            {
                messageList.add(s);
                messageList.add(s1);
            }
            Properties prop=new Properties();
            prop.setProperty("CREATION_STATUS","WARNING");
            prop.setProperty("CREATION_MESSAGE",message);
            prop.put("USER_INDEX",userIndex);
            AddUserHandler.getInstance().updateCreationStatus(rb,prop);
        }
        /**
         * Processes the whole CSV batch. It sets up domain, delegation, queue and audit state,
         * then handles each row: it finds the key value, gets the GUID, creates an audit object
         * and modifies the computer or reports the license limit. At the end it closes the queue,
         * persists the audit data and fires notifications.
         */
        public void run()
        {
            String[] domains = (String[])bean.get("domains");
            // The first domain DN serves both as the naming context and as the source of the
            // shared domainName.
            String defaultNamingContext = domains[0];

            domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
            {
                ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, ClientUtil.getActionId((Integer)bean.get("reportId")), authObject);
            }
            
            HashMap inputParams = new HashMap();
            inputParams.put("domain",domainName);
            bean.set("inputParams", inputParams);

            setTaskCommonValues(bean);
            Hashtable<String,Hashtable> resultList = new Hashtable<String,Hashtable>();
            ArrayList<String> objectOUList = new ArrayList();
            ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
            // The license check runs once, so every row in this batch is either modified or gets
            // the license message.
            boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("computerMgmt");
            setTableProps(domainName,new Long(-1));
            // registerQueue is called before the loop, and updateQueue and endQueue after it; the
            // catch block calls endQueue only if the batch did not complete.
            registerQueue();
            updateResult = false;
            String keyLdapName = (String)bean.get("keyLdapName");

            try
            {
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,reportId,auditDataObj, rb);
                Properties layoutProps = null;

                // Layout properties are built only for layout-driven jobs; with a null form bean
                // they stay null and the plain modifyUser path is used.
                if(executeFormBeanObject != null)
                {
                    FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                    fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
                    IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(executeFormBeanObject.getTemplateCategoryId());
                    iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                    iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                    FcADBulkMgmtListener mgmtListener = (FcADBulkMgmtListener)executeFormBeanObject.getIMgmtListener();
                    mgmtListener.setRb(rb);
                    layoutProps = mgmtListener.getLayoutProperties(fcFormDataContainer);
                }

                ArrayList attib = getReportAttributeList();
                useTempTable = ReportHandler.useTableName(resultTableName);
                ArrayList domainList = new ArrayList();
                domainList.add(domainName);
                isBulkModification = Boolean.TRUE;
                // Syncs the domain before modifying; the returned list is the attribute set passed
                // to modifyCSVUser for each row.
                ArrayList attributeList = initiateSync(domainList, attib, false);
                syncCompleted();
                // Clearing continueAction stops the batch after the current row.
                for (int i=0; continueAction && i<list.size(); i++)
                {
                    Hashtable hashtable = (Hashtable)list.get(i);
                    Long userIndex = (Long)hashtable.get("USER_INDEX");
                    String keyLdapValue = null;
                    String message = "";
                    Hashtable audit_info = new Hashtable();
                    ArrayList<Hashtable> valuesList = (ArrayList)hashtable.get("USER_VALUES");
                    Properties computerProps = new Properties();
                    // Takes the first value whose LDAP name equals keyLdapName; each entry needs a
                    // non-null ATTRIB_LDAP_NAME.
                    for(Hashtable hashtable1:valuesList)
                    {
                        String ldapName = (String)hashtable1.get("ATTRIB_LDAP_NAME");
                        if(ldapName.equals(keyLdapName))
                        {
                            keyLdapValue = hashtable1.get("ATTRIB_VALUE").toString();
                            computerProps.put(keyLdapName,keyLdapValue);
                            break;
                        }
                    }
                    // A row without the key attribute is reported as not present and skipped; no
                    // audit object is created for it.
                    if(keyLdapValue == null)
                    {
                        updateMessage(userIndex, rb.getString("admp.mgmt.user_mgmt.common.statmsg.no_user_present"));
                        continue;
                    }

                    Long startTime = System.currentTimeMillis();
                    // Looks up the computer's GUID from the key attribute alone, and the elapsed
                    // time is logged.
                    String computerGuid = ComputerHandler.getComputerGUID( computerProps, domainName, true );
                    logger.log(Level.INFO,"Time taken to fetch object details ::: "+(System.currentTimeMillis()-startTime));
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,keyLdapValue,computerGuid,domainName,auditDataObj,objClass.getObjectClass());
                    audit_info.put("object_id",object_id);
                    if(!isLicenseExceeded)
                    {
                        String searchString = getCSVQuery(keyLdapName, keyLdapValue);
                        message = modifyCSVUser(searchString, bean, layoutProps,defaultNamingContext, loginId, audit_info, auditDataObj, attributeList);
                        updateMessage(userIndex, message);
                    }
                    else
                    {
                        // The limit shown comes from the NumberOfUsers license property and is
                        // formatted into the message.
                        String licenseCount =LicenseMgr.getInstance().getLicenseProperty("ADMgmt","NumberOfUsers");
                        message=MessageFormat.format(AbstractListener.rb.getString("admp.mgmt.comp_mgmt.common.license_exceeded_message"),licenseCount);
                        updateMessage(userIndex, message);
                    }

                    String managerVal = "";
                    Hashtable<String,String> managerAndPwd = new Hashtable<String,String>();
                    if(hashtable.get("manager") != null)
                    {
                        managerVal = (String)hashtable.get("manager");
                    }
                    if(managerVal != null && !managerVal.equals(""))
                    {
                        managerAndPwd.put("manager",managerVal);
                    }
                    // Keyed by the key value, so a second row with the same value replaces the
                    // first row's manager entry.
                    resultList.put(keyLdapValue,managerAndPwd);
                    auditObjectIdList.add((Long)audit_info.get("object_id"));

                    // The DN is set by modifyCSVUser only when it reaches the row lookup; the OU
                    // list keeps each OU once.
                    String dnValue = (String)audit_info.get("distinguishedName");
                    String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                    if(!objectOUList.contains(ouName))
                    {
                        objectOUList.add(ouName);
                    }

                    audit_info.put("error_msg", message);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                }
                // isCompleted is set before endQueue, so a later exception in persistence or
                // notifications does not end the queue a second time.
                updateQueue();
                isCompleted = true;
                totalCount=0;
                endQueue();
                updateResult = true;
                messageList.clear();
                CommonUtil.getPersistence().update(auditDataObj);
                // Notifications and custom actions run only when at least one audit object was
                // recorded.
                if(auditObjectIdList.size()>0)
                {
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    notifyListener.triggerNotification(auditDataObj,auditObjectIdList,objectId,resultList, loginId, reportId, domainName, rb, null, objectOUList);
                    
                    CustomActionTrigger caThread = new CustomActionTrigger(auditObjectIdList,objectId,null,loginId, reportId, domainName, rb,objectOUList);
                    caThread.start();
                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                // Releases the flag and ends the queue only if the batch had not already done so.
                if(!isCompleted)
                {
                    isCompleted = true;
                    totalCount=0;
                    endQueue();
                }
            }
        }
    }
}
