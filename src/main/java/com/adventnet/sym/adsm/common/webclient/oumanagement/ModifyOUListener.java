/*
 * Drives organizational-unit searches and CSV-based bulk changes on top of ModifyUserListener. The
 * constructor fixes the distinguished-name attribute id and search attributes, and raises
 * isLicenseExceeded when the OU module is unlicensed. search builds an LDAP filter for OUs, syncs
 * the report attributes and starts a background Action thread; the shared isCompleted flag makes
 * it refuse a new search while a previous one has not finished. ModifyCSVAction is a second worker
 * thread that runs its own sync, finds each CSV row's OU through getCSVQuery, applies the change
 * with modifyCSVUser, streams per-row script updates to the page and records audit rows. It sets
 * isCompleted back to true when it finishes or fails.
 */
package com.adventnet.sym.adsm.common.webclient.oumanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.layout.FcADBulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ModifyOUListener extends ModifyUserListener
{
    public ModifyOUListener() {
        super();
        // When the OU module is unlicensed, the flag is raised at construction, before any search
        // or CSV run.
        if(!LicenseMgr.getInstance().isModuleLicensed("OU Management")){
            isLicenseExceeded=true;
        }
        // 8003 is the attribute id that addDNProps pairs with the DISTINGUISHED_NAME column and
        // DeleteOUListener reads as the DN.
        dnAttribId=8003;
        searchAttributes = SearchProfileHandler.getSearchAttributes(3, 5);
    }
    
     /**
      * Only the value is escaped; keyLdapName goes into the filter as given. Example: keyLdapName
      * ou and value Sales (EU) give
      * (&(objectClass=organizationalUnit)(objectCategory=organizationalUnit)(ou=Sales \28EU\29)).
      */
     public String getCSVQuery(String keyLdapName, String keyLdapValue){
        return "(&(objectClass=organizationalUnit)(objectCategory=organizationalUnit)("+keyLdapName+"="+escapeFilterValue(keyLdapValue)+"))";
    }

    // Escapes LDAP filter special characters (RFC 4515) so a CSV value matches literally.
    private static String escapeFilterValue(String value){
        // A null value returns null, which the concatenation in getCSVQuery writes as the text
        // null.
        if(value == null){
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        // Each special character becomes a backslash plus its two-digit hex code, e.g. a*b becomes
        // a\2ab; every other character, including non-ASCII ones, is copied unchanged.
        for(char c : value.toCharArray()){
            switch(c){
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public String getObjectName(Hashtable h){
        return getValue(h, new Integer(8001));
    }
    
    
   /**
    * Makes sure the attribute list carries the distinguished-name column: the entries are scanned
    * for DISTINGUISHED_NAME, and a new entry for dnAttribId is appended only when none is found,
    * so a second call adds no duplicate.
    */
   public void addDNProps(ArrayList attribList){
        boolean dnExists = false;
        if(attribList!=null){
            for(int i=0; i<attribList.size(); i++){
                Properties attributeProperties = (Properties)attribList.get(i);
                String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                if(columnName.equals("DISTINGUISHED_NAME")){
                    dnExists = true;
                }
            }
        }
        if(!dnExists){
            Properties dnProps =new Properties();
            dnProps.put("ATTRIB_ID", new Integer(dnAttribId));
            dnProps.put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME");
            dnProps.put("ATTRIB_LDAP_NAME", "distinguishedName");
            dnProps.put("TABLE_NAME", baseTableName);
            dnProps.put("RELATIONAL_TYPE", new Integer(0));
            attribList.add(dnProps);
        }
    }
    
    /**
     * Starts one asynchronous OU search for the first selected domain, or returns at once when a
     * previous run has not set isCompleted back to true.
     */
    @Override
    public void search(HttpServletRequest request, ReportBean bean) {
        boolean flagCleared = false;
        try{            
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            // A run still in progress makes this call a no-op, with no report generation entry
            // created.
            if(!isCompleted){
                return;
            }
            isCompleted = false;
            // flagCleared records that this call took the flag, so the catch releases only a flag
            // it cleared itself; an exception thrown before this point leaves another run's flag
            // untouched.
            flagCleared = true;
            continueAction = true;
            
            generationId = ReportHandler.addReportGenerationDetails(reportId, desc,loginId);
            logger.log(Level.INFO,"Generation ID : " + generationId);
            ArrayList attributeList = getReportAttributeList();
            String searchString = request.getParameter("searchString"); // No I18N
           
            Hashtable domainVsExcludeChildOU = (Hashtable) bean.get("domainVsExcludeChildOU");
            Hashtable excludedOUList=(Hashtable) bean.get("excludedOUList");
            // Only domains[0] is searched; an empty array throws here and the catch releases the
            // flag.
            String []domains = (String[])bean.get("domains");
            domainName = DomainUtil.getDomainNamefromDN(domains[0]);
            ArrayList domainList = new ArrayList();
            domainList.add(domainName);
             
            Hashtable domainOUList = (Hashtable) bean.get("domainOUList");
            ArrayList containerList =ListenerUtil.getContainerList(request,domainList,domainOUList,domainVsExcludeChildOU,excludedOUList,ouSelectedDomains);
            
            logger.log(Level.INFO,"The container list is : " + containerList); // No I18N
            StringBuffer str= new StringBuffer();
            // Example: with no searchString the filter is
            // (&(objectCategory=organizationalUnit)(objectClass=organizationalUnit)); otherwise
            // getSearchString appends its terms before the closing parenthesis added below.
            str.append("(&(objectCategory=organizationalUnit)(objectClass=organizationalUnit)");
            
            if(searchString!=null && !searchString.equals("")) { 
                getSearchString(searchString,str);
            }
            str.append(")");
            logger.log(Level.INFO,"Searching the SIDs for the String " + searchString); //No I18N
            
            useTempTable = ReportHandler.useTableName(resultTableName);
            isBulkModification = Boolean.TRUE;
            
            // initiateSync's return value replaces the list from getReportAttributeList and is the
            // list handed to the Action thread.
            attributeList = initiateSync(domainList,attributeList,Boolean.FALSE);
            
            logger.log(Level.INFO,"Form to Action : " );
            // The thread receives this listener and the built filter; this method does not set
            // isCompleted back after start, only in its catch.
            ModifyUserListener.Action action = new ModifyUserListener.Action(loginId,containerList,attributeList,str.toString(),this,null,"BOMSearchActionThread");
            action.start();
        }catch(Exception e){
            e.printStackTrace();
            if(flagCleared){
                isCompleted = true;
            }
        }
    }
    
    /**
     * DeleteOUListener overrides this and returns null instead.
     */
    @Override
    public Long getCategoryId(){
        Long categoryId = new Long(1068L);
        return categoryId;
    }

    /**
     * Keeps only the action categories with sub-category 1075, copying each kept entry's
     * CATEGORY_NAME and ACTION_ITEMS into a fresh Hashtable. Example: entries at 1075, 1080 and
     * 1075, all with items, yield two results; an entry without ACTION_ITEMS is dropped even at
     * 1075.
     */
    @Override
    public ArrayList getMgmtActions(ArrayList actions) {
        
        ArrayList resultMgmtActions = new ArrayList(); 
        Hashtable mgmtActionItems = new Hashtable();
        for(int i=0 ; i < actions.size() ; i++) {
            Hashtable hash = (Hashtable) actions.get(i);
            ArrayList actionItems = (ArrayList)hash.get("ACTION_ITEMS"); // No I18N
            String categoryName = (String)hash.get("CATEGORY_NAME"); // No I18N
            Long subCategoryId = (Long)hash.get("SUB_CATEGORY_ID"); // No I18N
                        
            // actionItems is tested first, so subCategoryId is unboxed only for entries that carry
            // items.
            if(actionItems != null && subCategoryId.longValue() == 1075){
                mgmtActionItems = new Hashtable();
                mgmtActionItems.put("CATEGORY_NAME", categoryName); // No I18N
                mgmtActionItems.put("ACTION_ITEMS", actionItems); // No I18N
                resultMgmtActions.add(mgmtActionItems);
            }
        }
        return resultMgmtActions;
    }
    /**
     * Worker thread for CSV bulk changes; each element of list is a row Hashtable with USER_INDEX
     * and USER_VALUES. Page updates go to the listener's out writer when it is set and are
     * buffered in messageList otherwise.
     */
    protected class ModifyCSVAction extends Thread {
        private ArrayList list = null;
        ReportBean bean = null;
        FcExecuteFormBean executeFormBeanObject = null;
        private ArrayList messageList = null;
        /**
         * Counts every processed row, including license-refused ones, and is sent to the page
         * after each row.
         */
        private int modifyCount = 0;
        private Long loginId = null;
        private String hostId = ""; //No I18N
        public ModifyCSVAction(Long loginId,String hostId,ReportBean b,Object object,ArrayList list){
            bean = b;
            executeFormBeanObject = (FcExecuteFormBean)object;
            this.list = list;
            messageList = new ArrayList();
            modifyCount = 0;
            this.loginId=loginId;
            this.hostId=hostId;
            super.setName("ModifyOUCSVActionThread"); //No I18N
        }
        
        /**
         * Writes buffered scripts in the order they were queued and empties the buffer, so rows
         * handled while out was null reach the page before newer ones.
         */
        private void updatePreviousList(){
            if(messageList.size()>0){
                for(int i=0; i<messageList.size(); i++){
                    out.write((String)messageList.get(i));
                    out.flush();
                }
                messageList.clear();
            }
        }
        
        private void updateMessage(Long userIndex, String message){
            modifyCount++;
            // The message is JavaScript-encoded before entering the quoted argument; userIndex and
            // modifyCount are numbers and are inserted as they are.
            String s = "<script>if(this.load) " +"updateMessage('"+userIndex.toString()+"','"+ADMPEncoder.encodeForJavaScript(message)+"')"+"</script>"; // No I18N
            String s1 = "<script>if(this.load) " +"updateCount('"+modifyCount+"')"+"</script>"; // No I18N
            // With no writer yet both scripts are buffered; once out exists the buffer is flushed
            // first, which keeps the row order on the page.
            if(out!=null){
                updatePreviousList();
                out.write(s);
                out.flush();
                out.write(s1);
                out.flush();
            }else{
                messageList.add(s);
                messageList.add(s1);
            }
            
            // Each row's status is stored as WARNING with its message, whether the change
            // succeeded or not.
            Properties prop = new Properties();
            prop.setProperty("CREATION_STATUS", "WARNING");
            prop.setProperty("CREATION_MESSAGE", message);
            prop.put("USER_INDEX", userIndex);
            AddUserHandler addUserHandler = AddUserHandler.getInstance();
            addUserHandler.updateCreationStatus(AbstractListener.rb, prop);
        }
        
        public void run(){
            
            String []domains = (String[])bean.get("domains");
            String defaultNamingContext = domains[0];
            // domainName is the listener's shared field; it is set from domains[0] before
            // setTableProps and the row loop use it.
            domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
            HashMap inputParams=new HashMap();
            inputParams.put("domain",domainName);
            bean.set("inputParams", inputParams);
            // This local flag shadows the listener's isLicenseExceeded field, so the row loop
            // follows CommonUtil's answer rather than the constructor's.
            boolean isLicenseExceeded=CommonUtil.isLicenseExceeded("OU Management");
            setTaskCommonValues(bean);
            setTableProps(domainName,new Long(-1));
            registerQueue();
            // false marks the queue as still open, so the catch knows it must end it.
            updateResult = false;
            String keyLdapName = (String)bean.get("keyLdapName");
            DataObject auditDataObj = null;
            try {
                // If construction itself fails, auditDataObj stays null and the catch skips
                // saving.
                auditDataObj=CommonUtil.getPersistence().constructDataObject();
                Long audit_id=HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj,AbstractListener.rb);
                Properties layoutProps=null;
                // Layout properties come only from a submitted form bean; without one,
                // modifyCSVUser receives null.
                if(executeFormBeanObject!=null){
                    FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                    fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
                    IMgmtHandler iMgmtHandler=FcExecuteFormFlow.getMgmtHandlerInstance(executeFormBeanObject.getTemplateCategoryId()); 
                    iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                    iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                    FcADBulkMgmtListener mgmtListener=(FcADBulkMgmtListener)executeFormBeanObject.getIMgmtListener();
                    mgmtListener.setRb(AbstractListener.rb);
                    layoutProps=mgmtListener.getLayoutProperties(fcFormDataContainer);
                }
                ArrayList attib = getReportAttributeList();
                // keyLdapName is appended when the list lacks it, so the sync below includes the
                // key attribute.
                if(!attib.contains((String)bean.get("keyLdapName"))) {
                    attib.add((String)bean.get("keyLdapName"));
                }
                useTempTable = ReportHandler.useTableName(resultTableName);
                ArrayList domainList = new ArrayList();
                domainList.add(domainName);
                isBulkModification = Boolean.TRUE;
                ArrayList attributeList = initiateSync(domainList,attib,Boolean.FALSE);
                syncCompleted();
                
                // continueAction is checked before each row, so clearing it stops the loop after
                // the current row; rows not reached get no message and no audit entry.
                for(int i=0;continueAction && i<list.size();i++){
                    Hashtable hashtable = (Hashtable) list.get(i);
                    Long userIndex = (Long)hashtable.get("USER_INDEX");
                    String keyLdapValue = null;
                    String message="";
                    Hashtable audit_info=new Hashtable();
                    ArrayList<Hashtable> valuesList = (ArrayList)hashtable.get("USER_VALUES");
                    // The first value whose ATTRIB_LDAP_NAME equals keyLdapName supplies the key;
                    // with no match keyLdapValue stays null and is still used for the audit entry
                    // and the filter.
                    for(Hashtable hashtable1 : valuesList){
                        String ldapName = (String)hashtable1.get("ATTRIB_LDAP_NAME");
                        if(ldapName.equals(keyLdapName)){
                            keyLdapValue = hashtable1.get("ATTRIB_VALUE").toString();
                            break;
                        }
                    }
                    // An audit object row is added for each processed row before the change, and
                    // its id travels in audit_info into modifyCSVUser.
                    Long object_id=HDTAuditUtil.fillAuditObjDetails(audit_id, keyLdapValue, domainName, auditDataObj);
                    audit_info.put("object_id", object_id);
                    if(isLicenseExceeded==false){
                        String searchString = getCSVQuery(keyLdapName,keyLdapValue);
                        message = modifyCSVUser(searchString, bean, layoutProps, defaultNamingContext, loginId,audit_info, auditDataObj,attributeList);
                        updateMessage(userIndex,message);
                    }else{
                        // The NumberOfUsers property of the ADMgmt license is inserted as the
                        // first MessageFormat argument of the localized text.
                        String licenseCount=LicenseMgr.getInstance().getLicenseProperty("ADMgmt",
                                                                                         "NumberOfUsers");
                        message = MessageFormat.format(AbstractListener.rb.getString("admp.mgmt.comp_mgmt.common.license_exceeded_message"),licenseCount);
                        updateMessage(userIndex, message);
                    }   
                    // error_msg holds the row's message on success and failure alike;
                    // fillAuditObjectStatus records it with the object status.
                    audit_info.put("error_msg", message);
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,AbstractListener.rb);
                }
                updateQueue();
                // Marks completion so a new search is accepted. The catch below sets it too when
                // an exception occurs.
                isCompleted = true;
                totalCount =0;
                endQueue();
                updateResult = true;
                // Buffered scripts that were never written are dropped.
                messageList.clear();
                // Audit rows are saved once after all rows; after a failure midway the catch
                // below saves the rows filled so far.
                CommonUtil.getPersistence().update(auditDataObj);
            }catch(Exception ex) {
                ex.printStackTrace();
                isCompleted = true;
                // updateResult turns true only after endQueue has returned on the normal path, so
                // the queue is ended here only if that did not happen.
                if(!updateResult){
                    endQueue();
                }
                if(auditDataObj != null){
                    try {
                        // A failure of this save is printed and not passed on.
                        CommonUtil.getPersistence().update(auditDataObj);
                    } catch(Exception auditEx) {
                        auditEx.printStackTrace();
                    }
                }
            }
        }
    }
}
