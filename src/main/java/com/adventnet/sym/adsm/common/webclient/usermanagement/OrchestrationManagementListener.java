/*
 * Runs in the background to apply an orchestration template to a batch of directory users and to
 * report progress for each user. run registers a status updater in MgmtController under the
 * generation id and then takes one of two paths: report selection, where users are given as GUIDs
 * or unique ids and looked up through getUserDetails, or CSV import, where imported rows are
 * resolved to users through a key LDAP attribute. For each user, checkAuthorization decides
 * whether OrchestrationUtil.executeTemplate runs, and the outcome goes to one shared audit data
 * object, to the status updater and to a result or creation-status record. The loop ends early
 * once the updater reports it is stopped, and the updater is marked completed either at the end or
 * after an exception.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance carries exactly one batch. The constructor sets the fields once, and run and
 * checkAuthorization then read them on the new thread that start() launches.
 */
public class OrchestrationManagementListener extends Thread{
    /**
     * Key under which the status updater is registered in MgmtController; both the main flow and
     * the exception handler look the updater up by this id.
     */
    long generationId;
    /**
     * In report mode, holds GUID strings or numeric unique ids; in CSV mode, holds the indexes of
     * the imported rows.
     */
    JSONArray selectedUsersList;
    /**
     * LDAP attribute names whose attribute details are fetched for CSV rows; only the CSV path
     * reads them.
     */
    JSONArray headerJsonArray;
    boolean connectToOffice365=false;
      Long userCreationID ;
     String hostId;
     Integer reportId;
     Long loginId;
     AdventNetResourceBundle rb;
     String domainName;
     String[] mandatoryLdapAttrNames;
     String[] nativeParamNames;
    Boolean isCsvMgmt=false;
    /**
     * Overwritten for each user with the id returned by executeTemplate; its string form becomes
     * that user's success message.
     */
    Long executionId;
    Long templateId;
    /**
     * JSON objects that each carry ATTRIB_COLUMN_NAME and TABLE_NAME. They are handed to the
     * status updater, and getUserDetails and updateStatus later read them back from it to choose
     * columns.
     */
    JSONArray displayAttributes;
    /**
     * Passed on to the delegated-OU lookup, which happens only when OU-based delegation is
     * switched on.
     */
    ADMPAuthObject authObject;

    /**
     * Stores the arguments as given, without validation. A null isCsvMgmt fails on unboxing inside
     * run, and the catch block there handles it like any other failure.
     */
    public OrchestrationManagementListener(long generationId, JSONArray selectedUsersList, JSONArray headerJsonArray, JSONArray displayAttributes,Long userCreationID, Long loginId, Integer reportId, String domainName, String hostId, AdventNetResourceBundle rb, String[] mandatoryLdapAttrNames, String[] nativeParamNames,Boolean isCsvMgmt,Long templateId, ADMPAuthObject authObject){
        this.generationId=generationId;
        this.selectedUsersList = selectedUsersList;
        this.headerJsonArray = headerJsonArray;
        this.connectToOffice365 = connectToOffice365;
        this.userCreationID=userCreationID;
        this.hostId = hostId;
        this.loginId = loginId;
        this.displayAttributes= displayAttributes;
        this.reportId  =reportId;
        this.isCsvMgmt = isCsvMgmt;
        this.templateId = templateId;
        this.rb = rb;
        this.domainName = domainName;
        this.mandatoryLdapAttrNames = mandatoryLdapAttrNames;
        this.nativeParamNames = nativeParamNames;
        this.authObject = authObject;
    }
    
    /**
     * The work runs inside one try block, so any exception that escapes a step stops the remaining
     * users. The catch block then marks the batch as not fully successful and as completed.
     */
    @Override
    public void run()
    {
        try
        {
            Long generationId = this.generationId;
            JSONArray selectedUsers = this.selectedUsersList;
            String dynamicHandlerClassName= "com.adventnet.sym.adsm.common.webclient.usermanagement.AutoReplyMgmtStatusUpdator";
            // The updater class is loaded by name, which needs a public no-argument constructor.
            // Any loading or cast failure lands in the catch block before a new updater has been
            // registered.
            StatusUpdater statusUpdater = (StatusUpdater) Class.forName(dynamicHandlerClassName.trim()).newInstance();
            // Registering before any work lets other code poll progress by generation id. Both
            // branches fetch it back from MgmtController and cast it to
            // AutoReplyMgmtStatusUpdator, because they use the stop, CSV and success flags that
            // type provides.
            MgmtController.getInstance().addStatusUpdator(generationId, statusUpdater);
            statusUpdater.setDisplayAttributes(displayAttributes);
            boolean isCSV = isCsvMgmt;
            Long userCreationID = null;
            if(!isCSV){
                statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
                String[] objectIdArr = StrUtil.getStringArray(selectedUsers);
                // Loads the display columns plus domain, GUID and manager DN for all selected
                // users in one query. The result is keyed by UNIQUE_ID, so each loop step below
                // must first map its value to a unique id.
                Hashtable<Long, Properties> objDetails = getUserDetails(statusUpdater.getDisplayAttributes(),null,objectIdArr);
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                // One audit entry covers the whole batch. Each user adds an object row and a
                // status to auditDataObj, which is persisted with a single update after the loop.
                Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId,this.hostId, 12099, auditDataObj, this.rb);
                boolean isAllObjectsSucceeded = true;
                ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(12099);
                attributeList.add(getSIDProps());
                ArrayList<Long> processedUniqueIDList = new ArrayList<>();
                ArrayList userIds = new ArrayList();
                String message="";
                String guid=null;
                ObjectUVHCache objectUVHCache = ObjectUVHCache.getInstance();
                // The stop flag is checked before each user, so a stop request ends the batch
                // after the current user. Users not yet reached get no result row and no status.
                for(int i=0;!((AutoReplyMgmtStatusUpdator) statusUpdater).isStopped() && i < selectedUsers.length();i++){
                    String uvh = String.valueOf(selectedUsers.get(i));
                    Long uniqueId=0L;
                    // The selected value is either a GUID known to the cache or a numeric unique id
                    if(objectUVHCache.getUniqueId(uvh) != null ) {
                        guid = uvh;
                        uniqueId = objectUVHCache.getUniqueId(uvh);
                    } else {
                        // A value that is neither a cached GUID nor a number, such as "{abc}"
                        // missing from the cache, makes parseLong throw. That ends the whole batch
                        // through the outer catch.
                        uniqueId = Long.parseLong(uvh);
                        guid = objectUVHCache.getGuid(uniqueId);
                    }
                  
                    // prop is null if the object was not returned by getUserDetails; such an
                    // object is skipped and the batch is not reported as fully successful.
                    Properties prop = objDetails.get(uniqueId);
                    if (prop == null) {
                        isAllObjectsSucceeded = false;
                        continue;
                    }
                    String objName = prop.getProperty("SAM_ACCOUNT_NAME");
                    String DN = prop.getProperty("DISTINGUISHED_NAME");
                    String domainname = prop.getProperty("DOMAIN_NAME");
                   Hashtable audit_info = new Hashtable();
                    // Authorization uses the domain stored on the user's row rather than the
                    // listener's domainName field.
                    if (checkAuthorization(domainname,loginId,guid)) {
                        ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMUserGeneralDetails");
                            // The audit object row is created only for authorized users, so
                            // audit_info lacks object_id for users that are refused.
                            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, objName, guid, domainname, auditDataObj, objClass.getObjectClass());
                                     audit_info.put("object_id", object_id);
                                    Hashtable nameVsDetails= new Hashtable();
                                    Hashtable nameVsDetails1 = new Hashtable();
                                        nameVsDetails1.put("object_guid",guid);
                                       // Hashtable rejects null values, which is why the manager
                                       // entry is put only when the row carries a MANAGER_DN.
                                       if(prop.getProperty("MANAGER_DN") != null )
                                          nameVsDetails1.put("manager",prop.getProperty("MANAGER_DN"));
                                        nameVsDetails.put(objName, nameVsDetails1);
                                 
                                        // The template receives a map from account name to the
                                        // GUID and optional manager DN, together with the row's DN
                                        // and the shared audit objects. Its returned execution id
                                        // serves as this user's success message.
                                        executionId = OrchestrationUtil.executeTemplate(nameVsDetails,"12011",templateId,guid,loginId,1,domainname,DN,rb,auditDataObj,object_id);
                                         message=executionId.toString();

                    }
                    else {
                       isAllObjectsSucceeded = false;
                       // A refused user gets a localized message and makes the batch count as not
                       // fully successful; the loop then continues with the next user.
                       message = rb.getString("admp.workflow.robo_requester.history.given_users_not_delegated_normal_message");
                            }
                    // Each processed user gets its own result row, tied to the batch by
                    // REPORT_GENERATION_ID. Because every row is added separately, rows written
                    // before a later exception stay stored.
                    String resultTable = "ADSMModifyUserResult";
                    audit_info.put("error_msg", message);
                        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                        updateStatus(prop,message,statusUpdater);
                    Row row = new Row(resultTable);
                    row.set("OBJECT_GUID", guid);
                    row.set("REPORT_GENERATION_ID", generationId);
                    row.set("MESSAGE", message);
                    DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                    dataObj.addRow(row);
                    CommonUtil.getPersistence().add(dataObj);
                }
                ((AutoReplyMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
                CommonUtil.getPersistence().update(auditDataObj);
                statusUpdater.setIsCompleted(true);
                
            }else{
                // In CSV mode the batch domain comes from the constructor, and every row is
                // resolved and authorized within that single domain.
                String domainName = this.domainName;
                userCreationID = this.userCreationID;
                statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
                ((AutoReplyMgmtStatusUpdator) statusUpdater).setCsvMgmt(true);
                String[] userIndexes = StrUtil.getStringArray(selectedUsers);
                JSONArray headerJsonArray = this.headerJsonArray;
                // Restricts the naming-attribute rows to the selected user indexes by matching
                // USER_INDEX against the whole index array.
                Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, 8);
                ArrayList<Hashtable> attributeList = new ArrayList<>();
                // Collects attribute details for each header name in header order; these define
                // which values getUserDetailsList returns for each row.
                for (int i = 0; i < headerJsonArray.length(); i++) {
                    String attr = headerJsonArray.getString(i);
                    Hashtable attributesdetails=null; 
                    attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", attr);
                    attributeList.add(attributesdetails);
                }
                // Each entry returned is a Hashtable holding USER_INDEX and USER_VALUES.
                // USER_VALUES is a list of hashes carrying ATTRIB_LDAP_NAME, ATTRIB_VALUE and
                // ATTRIB_COLUMN_NAME.
                ArrayList userDetails = AddUserHandler.getInstance().getUserDetailsList(userCreationID, attributeList, -1, 0, null, crit,false, 12099);
                DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
                Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId,this.hostId, 12099, auditDataObj, this.rb);
                boolean isAllObjectsSucceeded = true;
                ArrayList attributeListnaming = ReportAttributeHandler.getInstance().getModifiedColumns(12099);
                attributeListnaming.add(getSIDProps());
                // The manager descriptor is appended so the matched user's lookup below also
                // returns the manager DN.
                attributeListnaming.add(getManagerProps());
                ArrayList<Long> processedUniqueIDList = new ArrayList<>();
                ArrayList<String> objectOUList = new ArrayList();
                LinkedHashMap<String,String> guidOUName= new LinkedHashMap();
                for (int i = 0; !((AutoReplyMgmtStatusUpdator) statusUpdater).isStopped() && i < userDetails.size(); i++) {
                    Hashtable hashtable = (Hashtable) userDetails.get(i);
                    Long userIndex = (Long) hashtable.get("USER_INDEX");
                    ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>) hashtable.get("USER_VALUES");
                    String mandatoryAttrVal = null;
                    String keyLdapName = "";
                    String columnName = "";
                    // Pick the first key LDAP attribute (in priority order) present in the row
                    for (int j = 0; j < CommonUtil.KEY_LDAP_NAMES.length; j++) {
                        for (Hashtable hash : valuesList) {
                            String str = (String) hash.get("ATTRIB_LDAP_NAME");
                            String ldapVal = (String) hash.get("ATTRIB_VALUE");
                            String colName = (String) hash.get("ATTRIB_COLUMN_NAME");
                            if (str.equalsIgnoreCase(CommonUtil.KEY_LDAP_NAMES[j])) {
                                mandatoryAttrVal = ldapVal;
                                keyLdapName = str;
                                columnName = colName;
                                break;
                            }
                        }
                        // The outer loop runs over KEY_LDAP_NAMES in order, so the earliest key
                        // name found in the row wins even when later ones are present too. If no
                        // key matches, mandatoryAttrVal stays null and keyLdapName stays empty.
                        if (mandatoryAttrVal != null) {
                            break;
                        }
                    }
                    Hashtable audit_info = new Hashtable();
                    System.out.println("mandatoryAttrVal "+mandatoryAttrVal+" "+domainName);
                    // The audit object is recorded by the key value and the batch domain before
                    // authorization, so every row reached appears in the audit.
                    Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, mandatoryAttrVal, domainName, auditDataObj);
                    audit_info.put("object_id", object_id);
                    ArrayList userIds = new ArrayList();
                    String message="";
                            Properties properties = new Properties();
                            // Copies the chosen key attribute into properties, which become the
                            // lookup input for resolving the user's GUID.
                            for (Hashtable hashtable1 : valuesList) {
                                String ldapName = (String) hashtable1.get("ATTRIB_LDAP_NAME");
                                if (ldapName.equals(keyLdapName)) {
                                    mandatoryAttrVal = hashtable1.get("ATTRIB_VALUE").toString();
                                    properties.put(keyLdapName, mandatoryAttrVal);
                                    break;
                                }
                            }
                            String objectGUID = "";
                       
                            objectGUID = UserHandler.getUserGUID(properties, domainName);
                            // The GUID resolved from the key value within the batch domain is what
                            // checkAuthorization checks against the delegated OUs.
                            if(checkAuthorization(domainName,loginId,objectGUID)){
                                    // Three conditions joined with AND: the key column against the
                                    // key value, IS_DELETED against 1, and DOMAIN_NAME against the
                                    // batch domain.
                                    Criteria crit1 = new Criteria(new Column("ADSMUserGeneralDetails", columnName), mandatoryAttrVal, 0);
                                    crit1 = crit1.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
                                    crit1 = crit1.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
                                    ArrayList list = DBObjectUtil.getObjects("ADSMUserGeneralDetails","OBJECT_GUID",attributeListnaming,crit1);
                                    // The outcome depends on the number of matching rows. Exactly
                                    // one match runs the template; two rows sharing the same key
                                    // value give the duplicate message; none, or a null list,
                                    // gives the not-delegated message.
                                    if (list != null && list.size() == 1) {
                                        Hashtable r = (Hashtable) list.get(0);
                                            String  dnValue = (String) r.get(1004);
                                            String managerDn =(String) r.get(1251);
                                            // Each matched user's OU is recorded per GUID in
                                            // insertion order. objectOUList keeps each OU name
                                            // only once, so two users from the same OU add a
                                            // single entry.
                                            String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
                                            guidOUName.put(r.get("OBJECT_GUID").toString(),ouName);
                                            if(!objectOUList.contains(ouName)){
                                                objectOUList.add(ouName);
                                            }
                                        Hashtable nameVsDetails= new Hashtable();
                                        Hashtable nameVsDetails1 = new Hashtable();
                                        nameVsDetails1.put("object_guid",objectGUID);
                                      if(managerDn != null )
                                          nameVsDetails1.put("manager",managerDn);
                                        nameVsDetails.put(mandatoryAttrVal, nameVsDetails1);
                                            executionId = OrchestrationUtil.executeTemplate(nameVsDetails,"12011",templateId,objectGUID,loginId,1,domainName,dnValue,rb,auditDataObj,object_id);
                                            message=executionId.toString();
                                    } else if (list != null && list.size() > 1) {
                                        isAllObjectsSucceeded = false;
                                        // Failure messages in this branch are resource keys; they
                                        // are resolved through rb.getString only when status and
                                        // audit are written below.
                                        message="admp.mgmt.common.statmsg.duplicate_object_exists";
                                    } else {
                                        isAllObjectsSucceeded = false;
                                        message="admp.workflow.robo_requester.history.given_users_not_delegated";
                                         }
                            }
                            else{
                                isAllObjectsSucceeded = false;
                                message="admp.workflow.robo_requester.history.given_users_not_delegated";
                                }
                    // Every row's creation status is stored as WARNING, and only the message
                    // distinguishes success from the different failures.
                    Properties prop = new Properties();
                    prop.setProperty ("CREATION_STATUS", "WARNING");
                    prop.setProperty("CREATION_MESSAGE", message);
                    prop.put("USER_INDEX", userIndex);
                    AddUserHandler.getInstance().updateCreationStatus(rb, prop);
                    audit_info.put("error_msg", rb.getString(message));
                    HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    ((AutoReplyMgmtStatusUpdator) statusUpdater).updateCsvStatus(valuesList, rb.getString(message));
                }
                // The shared audit object, holding every row's object details and status, is
                // written once after the loop ends.
                com.calvodex.ads.fw.util.CommonUtil.getPersistence().update(auditDataObj);
                ((AutoReplyMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
                statusUpdater.setIsCompleted(true);
                        }
        }catch(Exception e)
        {
            e.printStackTrace();
            try {
                // The updater is fetched again, since the failure may have happened before any
                // variable held it. The type check and the null check let the handler cope with a
                // missing or different updater instead of throwing a second time.
                StatusUpdater failedUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
                if (failedUpdater instanceof AutoReplyMgmtStatusUpdator) {
                    ((AutoReplyMgmtStatusUpdator) failedUpdater).setIsAllObjectsSucceeded(false);
                }
                if (failedUpdater != null) {
                    failedUpdater.setIsCompleted(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    /**
     * Returns true when the object with the given GUID lies under an OU the login may act on for
     * the template action. With OU_BASED_DELEGATION on, the delegated OU map is used, and a null
     * map returns false at once. Otherwise the plain OU list for the login is used. An empty OU
     * list in either mode means no restriction and gives true. Any exception during the lookup
     * leaves the result false.
     */
    public boolean checkAuthorization(String domainName,Long loginId,String guid){
        boolean ret=false;
        HashMap ouAndExcludeMapForAction = null;
        ArrayList ouList;
        if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
            ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 12011L,authObject);
            if (ouAndExcludeMapForAction == null) {
                return false;

            }
            ouList = new ArrayList(ouAndExcludeMapForAction.keySet());
        } else {
            ouList = HelpdeskUtil.getOUList(domainName, loginId);
        }
        try {
            if(ouList.size() != 0){
                ArrayList attribList = new ArrayList();
                attribList.add("distinguishedName");
                // Strips the braces, so "{1234}" becomes "1234". A GUID without braces makes
                // substring(0, -1) throw, which the catch turns into false.
                guid = guid.substring(guid.indexOf("{")+1, guid.lastIndexOf("}"));
                Properties prop = ADHandler.getObjectFromGUID(domainName,loginId,guid,attribList);
                // The object's DN is read from the first value of distinguishedName; every OU
                // comparison below is made against it.
                String dn = (String) ((ArrayList)prop.get("distinguishedName")).get(0);
                if (ouAndExcludeMapForAction==null) {
                // This loop serves only the non-OU-based mode. OUs that do not end with the
                // domain's default naming context are skipped, and a DN such as
                // CN=A,OU=Sales,DC=x,DC=com matches the OU OU=Sales,DC=x,DC=com by a
                // case-insensitive suffix test.
                for(int i=0;i<ouList.size();i++){
                   String distinguishedName = (String) ouList.get(i);
                   String domainDN = DomainUtil.getDefaultNamingContext(domainName);
                   if(distinguishedName.toLowerCase().endsWith(domainDN.toLowerCase()))
                   {
                       if(dn.toLowerCase().endsWith(distinguishedName.toLowerCase())) {
                           ret=true;
                           break;
                       }
                   }
                }
           }
           else{
               // In OU-based mode the decision is left to the helper, which receives the DN along
               // with the OU map and its exclusions.
               ret = HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction);
           }
                }
            else{
                ret = true;
                }
            }catch(Exception e){
            e.printStackTrace();
            }
        return ret;
        }
        /**
         * Builds one select on ADSMUserGeneralDetails with the given display columns, then reads
         * UNIQUE_ID, DOMAIN_NAME and MANAGER_DN as well. Rows are keyed by UNIQUE_ID, and only
         * non-null values among the tracked column names go into each Properties. sortColumn is
         * not used. On error the table holds the rows read so far, and the data set and connection
         * are always closed.
         */
        public Hashtable<Long, Properties> getUserDetails(JSONArray columnList, String sortColumn,String[] objectIdArr) {
        Hashtable<Long, Properties> userDetails = new Hashtable();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            String baseTableName = "ADSMUserGeneralDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            ArrayList<Column> selectColumnList = new ArrayList<>();
            ArrayList<String> selectColumnNames = new ArrayList<>();
            selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
            for (int i = 0; i < columnList.length(); i++) {
                JSONObject column = columnList.getJSONObject(i);
                String columnName = column.getString("ATTRIB_COLUMN_NAME");
                String tableName = column.getString("TABLE_NAME");
                selectColumnList.add(Column.getColumn(tableName, columnName));
                selectColumnNames.add(columnName);
            }
            selectColumnList.add(Column.getColumn(baseTableName, "UNIQUE_ID"));
            selectColumnList.add(Column.getColumn(baseTableName, "DOMAIN_NAME"));
            selectColumnList.add(Column.getColumn(baseTableName, "MANAGER_DN"));
            selectColumnNames.add("DOMAIN_NAME");
            selectColumnNames.add("OBJECT_GUID");
            selectColumnNames.add("MANAGER_DN");
            query.addSelectColumns(selectColumnList);
            Boolean isGuid=false;
            // Only the first id decides whether the ids are matched as GUIDs or as unique ids, so
            // a mix of both kinds matches only one of them. An empty array skips the check and
            // uses the UNIQUE_ID criterion.
            if(objectIdArr.length>0) {
             isGuid  = objectIdArr[0].startsWith("{") && objectIdArr[0].endsWith("}");
            }
            if(isGuid) {
            query.setCriteria(new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectIdArr, 8));
            } else {
            query.setCriteria(new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), objectIdArr, 8));
            }
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                Properties userData = new Properties();
                 // UNIQUE_ID becomes the key of the result but is not copied into the row's
                 // Properties, since it is not among the tracked column names.
                 Long objectId = (Long) dataSet.getValue("UNIQUE_ID");
                for (String columnName : selectColumnNames) {
                    if(dataSet.getValue(columnName) != null){
                        userData.put(columnName,dataSet.getValue(columnName));
                       }
                }
                userDetails.put(objectId, userData);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return userDetails;
    }
        
        /**
         * Builds a column descriptor for SID_STRING in the same shape as the entries from
         * getModifiedColumns, so it can be appended to that list.
         */
        public Properties getSIDProps() {
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(1144));
        sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
        sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }
    
     /**
      * Builds a column descriptor for MANAGER_DN in the same shape as the SID descriptor; the CSV
      * path appends it to its attribute list.
      */
     public Properties getManagerProps() {
        Properties sidProps = new Properties();
        sidProps.put("ATTRIB_ID", new Integer(1251));
        sidProps.put("ATTRIB_COLUMN_NAME", "MANAGER_DN");
        sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
        sidProps.put("RELATIONAL_TYPE", new Integer(0));
        return sidProps;
    }
    
    /**
     * Sends the updater only the display columns present in prop, together with STATUS_MESSAGE.
     * Exceptions are printed and swallowed, so a failed status update does not stop the batch.
     */
    public void updateStatus(Properties prop,String statusMessage,StatusUpdater statusUpdater) {
            try {
                 JSONArray columnList = statusUpdater.getDisplayAttributes();
                Properties resProp = new Properties();
                if (columnList != null) {
                    for (int i = 0; i < columnList.length(); i++) {
                        JSONObject column = columnList.getJSONObject(i);
                        String columnName = column.getString("ATTRIB_COLUMN_NAME");
                        if (prop.getProperty(columnName) != null) {
                            resProp.put(columnName, prop.getProperty(columnName));
                        }
                    }
                }
                resProp.put("STATUS_MESSAGE", statusMessage);
                statusUpdater.updateStatus(resProp, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    
}
