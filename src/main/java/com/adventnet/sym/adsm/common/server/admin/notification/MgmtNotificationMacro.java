/*
 * Turns the audit record of one directory management action into notification content: mail
 * addresses and mobile numbers of the affected objects and their managers, and rendered subjects,
 * messages and HTML tables for admins, users and managers. init reads the caller's context and
 * picks the type's base table and name column. parseMacro then fills requestDetails with
 * action-wide values and userProperties with one map per audited object, and the render methods
 * run it lazily while requestDetails is empty. Address lookups query the detail tables by name or
 * DN and mostly resolve values by GUID through NotificationTemplateHandler. Two public methods
 * overwrite the table, column, audit and list fields, so call order matters.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.audit.AuditTask;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ContactUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.GroupUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.OUUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.SharedMailboxUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.ldap.LdapName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the notification macro values for management actions from an audit DataObject. It
 * resolves user and manager mail IDs and mobile numbers, and renders subject and message templates
 * for admins, users and managers. Most methods catch and print exceptions, so a failure leaves the
 * output partly filled instead of throwing.
 */
public class MgmtNotificationMacro implements NotificationMacro{

    /**
     * The audit DataObject of one action. ADSMAuditObjs rows give the affected objects,
     * ADSMAuditObjProps their recorded values and ADSMAuditDetails the action itself. Almost every
     * method reads it, and the long form of parseMacroManagerNotificationMaildIds replaces it with
     * the caller's DataObject.
     */
    private DataObject auditDO=null;
    /**
     * Filled together with objectIds by initAuditIds, one entry per ADSMAuditObjs row in the same
     * order, so index i of both arrays comes from one row. Only the first entry is read, by
     * getUserProps through getAttributeDetails.
     */
    private Long[] auditIds=null;
    /**
     * OBJECT_ID values of every audit row. exportResults uses them when the caller passes no ids,
     * and getObjectIds returns them. The field stays null when init sees no audit rows.
     */
    private Long[] objectIds=null;
    /**
     * Type number given to init, which picks the base table, name column and attribute lists from
     * it. The rename checks unbox it with ==, so they need init to have set it. Methods that
     * declare a local Long objectId shadow this field, and those locals hold audit OBJECT_ID
     * values instead.
     */
    protected Integer objectId=null;
    /**
     * When true, getUserNameList returns objNameList, getName reads the stored user name, and
     * parseMacroForManagerNotification proceeds even when the audit DataObject is empty. It is
     * separate from isAutomation, which init reads from the ids.
     */
    protected boolean isAutomationAction = false;
    private Integer reportId = null;
    /**
     * Handed unchanged to the report listener in exportResults, together with list.
     */
    private ArrayList viewColumnList = null;
    /**
     * OBJECT_IDs of the audit rows the caller selected. The user, admin and mobile builders
     * include a row only when its OBJECT_ID is in this list, and some of them let automation
     * bypass the check. Several calls use contains on it directly, so it must be non-null when
     * those run.
     */
    private ArrayList<Long> auditObjectIdList = null;
    /**
     * Details table of the object type, such as ADSMUserGeneralDetails or O365Users. Name, GUID,
     * OU and manager queries are all built on it, so init must set it before they run. Several
     * paths compare it with fixed table names to choose filters and skip object kinds.
     */
    protected  String baseTableName = null;
    /**
     * Column of baseTableName that holds the object's name, matched against audit OBJECT_NAME
     * values. parseMacro also stores each object's name under this key, which getName and the
     * table views read back, so changing it between calls changes those lookups.
     */
    protected  String columnName = null;
    /**
     * Filled lazily by parseMacro. Many entry points call parseMacro only while this map is empty,
     * so it also works as the "already parsed" flag.
     */
    protected HashMap requestDetails = new HashMap();
    /**
     * Keyed by USER_INDEX or OBJECT_ID as a string, and each value is a HashMap of macro key to
     * value. The extra key "isManagerPresent" holds a plain string, not a map, which the admin and
     * manager builders skip.
     */
    protected JSONObject userProperties = new JSONObject();
    /**
     * Export directory taken from init. exportResults takes its own storageDir argument, so this
     * value is only returned by getStorageDir.
     */
    protected String storageDir=null;
    /**
     * Per-object extras keyed by object name. Each value is a Hashtable that may hold password,
     * manager and O365managerEmail entries, read by parseMacro, getAndSetManagerDetails and the
     * manager lookup. Every reader checks it for null first.
     */
    protected Hashtable list = null;
    /**
     * The caller's extra request values. setAdditionalRequestDetails copies them into
     * requestDetails only for keys that have no parsed value yet.
     */
    protected HashMap additionalDetails = new HashMap();
    /**
     * Optional overrides keyed by Long OBJECT_ID or USER_INDEX, or by object name. parseMacro
     * takes SAM_ACCOUNT_NAME and PASSWORD from a per-object map, or a plain password string from a
     * name-keyed entry.
     */
    protected HashMap audit_info = null;
    /**
     * Chooses mail or SMS attributes when parseMacro adds the notify attributes. The user
     * notification builders set it to mail or SMS before they use it, so its value depends on the
     * last such call.
     */
    protected Integer notifyType = NotificationConstants.MAIL_TYPE_ID;
    /**
     * Manager DN mapped to the Properties returned by the directory search. It is filled by
     * getAndSetManagerDetails and read by parseMacro to pick a display name, so that method has to
     * run first.
     */
    protected Hashtable managerDnVsDetails = new Hashtable();
    /**
     * Set only by init. The memberOf and member lookups pass it to LinkedAttributesUtil, while
     * most other methods read the domain from the first audit row into a local variable of the
     * same name.
     */
    private String domainName = null;
    /**
     * Object id to OU name. When non-empty, parseMacro copies these names into ouName instead of
     * querying any table.
     */
    private HashMap<Long,String> objectIdsWithOU = null;
    /**
     * Only updateOUForObjects reads it: the value 1075 switches the join column to
     * SAM_ACCOUNT_NAME.
     */
    private Long actionId = null;
    /**
     * Attribute definition rows for the type, chosen by objectId in init and indexed by LDAP name
     * into attribLdapVsDetails.
     */
    protected List<Hashtable> attributeDetailsMap = null;
    /**
     * Custom attribute definitions of the object class, indexed by LDAP name into
     * customAttribLdapVsDetails.
     */
    protected List<Hashtable> customAttribMap = null;
    /**
     * Lower ATTRIB_ID bound of the object class. Together with attribEndRange it limits which
     * attribute definitions getAttributeDetails and fillSingleObjProps apply, but only when both
     * bounds are set.
     */
    private Integer attribStartRange = null;
    private Integer attribEndRange = null;
    /**
     * Set in init from objectId; it supplies the base table, the id range and the custom
     * attributes.
     */
    protected ObjectClass objectClass = null;
    /**
     * Object name mapped to GUID. initGuidMap, getUserNameList and getGuidList fill it; the
     * lookups in fillPropsFromDetailsTable depend on it.
     */
    protected JSONObject nameVsGuidMap = new JSONObject();
    /**
     * LDAP name to attribute row. The methods below read ATTRIB_COLUMN_NAME, TABLE_NAME,
     * ATTRIB_DISP_NAME, DATA_HANDLER_TYPE and TRANSFORMER_CLASS from each row. The map stays empty
     * until init runs with an objectId.
     */
    protected HashMap<String,Hashtable> attribLdapVsDetails = new HashMap<String,Hashtable>();
    /**
     * Same shape for custom attributes. The details-table reads and the date formatting check this
     * map first, so there a custom definition wins over a built-in one with the same LDAP name.
     */
    protected HashMap<String,Hashtable>  customAttribLdapVsDetails = new HashMap<String,Hashtable>();
    /**
     * For these attributes, a data handler type of 10 is formatted as a date even when the
     * transformer class does not match.
     */
    protected ArrayList<String> dateTimeCol = new ArrayList<String>(Arrays.asList("accountExpires","pwdLastSet"));
    /**
     * Names returned by getUserNameList when isAutomationAction is true, in place of the list
     * built from the audit rows.
     */
    protected ArrayList objNameList = new ArrayList();
    /**
     * From init's isAutomation entry, false when missing. It lets every audit row through in
     * parseMacroUserNotificationMaildIds and enables the LOGON_NAME column switch for one workflow
     * action.
     */
    protected Boolean isAutomation = false;
    protected ArrayList objectGuidList = new ArrayList();
    /**
     * Set to FullName only for type 4. getUserNameList looks for a recorded property with this
     * name before falling back to OBJECT_NAME.
     */
    protected String propsColumnname = null;

    /**
     * Reads the context from ids. initAuditIds has to run right after auditDO is set because it
     * reads that field. The per-type setup at the end runs only when objectId is present, so
     * baseTableName and columnName stay null otherwise.
     */
    @Override
    public void init(Hashtable ids) {
        auditDO = (DataObject)ids.get("auditDO");
        initAuditIds();
        // Each value is cast straight from ids, so an entry of another type throws
        // ClassCastException out of init, since nothing here catches it.
        objectId = (Integer) ids.get("objectId");
        reportId = (Integer) ids.get("reportId");
        auditObjectIdList = (ArrayList) ids.get("auditObjectIdList");
        viewColumnList = (ArrayList) ids.get("viewColumnList");
        list = (Hashtable) ids.get("list");
        this.storageDir = (String)ids.get("storageDir");
        actionId = (Long) ids.get("actionId");
        // A missing flag counts as false, so that callers need not pass it.
        isAutomation = ids.get("isAutomation") != null ? (Boolean) ids.get("isAutomation") : false;
        // Left untouched when the key is absent, so on a fresh instance it stays null and
        // parseMacro skips the overrides.
        if(ids.get("audit_info")!=null){
            this.audit_info = (HashMap) ids.get("audit_info");
        }
        if (ids.get("domainName")!= null){
            domainName = (String) ids.get("domainName");
        }
        if(ids.get("objectIdWithOU")!= null){
            objectIdsWithOU = (HashMap) ids.get("objectIdWithOU");
        }
        if(objectId != null){
            // The returned class is used at once, so objectId must be a type DirectoryObjectAPI
            // knows.
            objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            attribStartRange = objectClass.getStartRange();
            attribEndRange = objectClass.getEndRange();
            // Default base table from the class; type 10 below replaces it with the user table.
            baseTableName = objectClass.getBaseTable();
            customAttribMap = ReportAttributeHandler.getCustomAttribForReport(objectClass);
            // objectId picks the lookup table column used as the object's name, plus its attribute
            // list. For values other than the ones listed, columnName and attributeDetailsMap keep
            // their earlier values (null on first init). getAttribLdapVsDetails would then fail on
            // a null list, and the exception escapes init because nothing here catches it.
            if(objectId.equals(1)) {
                columnName = "SAM_ACCOUNT_NAME";
                // Each branch pairs a name column with the attribute list of the matching handler,
                // and both have to agree with baseTableName for the name queries to find rows.
                attributeDetailsMap = AddUserHandler.getInstance().getAttributeList();
            }else if(objectId.equals(2)) {
                columnName = "FULL_NAME";
                attributeDetailsMap = GroupUserHandler.getInstance().getAttributeList();
            } else if(objectId.equals(3)) {
                columnName = "COMPUTER_NAME";
                attributeDetailsMap = ComputerUserHandler.getInstance().getAttributeList();
            } else if(objectId.equals(4)) {
                columnName = "FULL_NAME";
                // Only this type sets propsColumnname, so only here does getUserNameList prefer a
                // recorded property over OBJECT_NAME.
                propsColumnname = "FullName";
                attributeDetailsMap = ContactUserHandler.getInstance().getAttributeList();
            } else if(objectId.equals(5)) {
                columnName = "NAME";
                attributeDetailsMap = OUUserHandler.getInstance().getAttributeList();
            } else if (objectId.equals(6)) {
                columnName = "USER_PRINCIPAL_NAME";
                // Types 6 and 7 take their attribute lists from report definitions rather than
                // from a handler.
                attributeDetailsMap = ReportAttributeHandler.getInstance().getAttributes("O365Users");
            } else if (objectId.equals(7)) {
                columnName = "DISPLAY_NAME";
                attributeDetailsMap = ReportAttributeHandler.getInstance().getAttributes("O365Groups");
            }
            else if(objectId.equals(10)){
                // This type uses the user details table instead of the object class's own base
                // table.
                baseTableName = "ADSMUserGeneralDetails";
                columnName = "SAM_ACCOUNT_NAME";
                attributeDetailsMap = SharedMailboxUserHandler.getInstance().getAttributeList();
            }
            // Rebuilt on every init with an objectId, so both maps reflect only the current type's
            // attributes.
            attribLdapVsDetails = getAttribLdapVsDetails(attributeDetailsMap);
            customAttribLdapVsDetails = getAttribLdapVsDetails(customAttribMap);
            // Has to come after baseTableName and columnName are set, because the GUID query is
            // built from them.
            initGuidMap();
        }
    }

    @Override
    public void setNotifyType(Integer type){
        this.notifyType = type;
    }

    @Override
    public Integer getNotifyType(){
        return notifyType;
    }

    /**
     * Indexes attribute rows by ATTRIB_LDAP_NAME. If two rows share an LDAP name, the later one
     * wins.
     */
    protected HashMap getAttribLdapVsDetails(List<Hashtable> attributeDetailsList){
        HashMap ldapVsDetails = new HashMap();
        for(Hashtable attribDetails : attributeDetailsList){
            String ldapName = (String)attribDetails.get("ATTRIB_LDAP_NAME");
            // A row with no ATTRIB_LDAP_NAME is stored under the null key, which HashMap accepts;
            // a later row with the same name replaces the earlier one.
            ldapVsDetails.put(ldapName,attribDetails);
        }
        return ldapVsDetails;
    }

    /**
     * Copies AUDIT_ID and OBJECT_ID from every ADSMAuditObjs row into parallel arrays with the
     * same index order. Both arrays stay null when auditDO is null or empty.
     */
    private void initAuditIds(){
        try{
            // With no audit rows both arrays stay null, and getAuditIdList then returns an empty
            // list.
            if(auditDO!=null && !auditDO.isEmpty()){
               Iterator rows = auditDO.getRows("ADSMAuditObjs");
               ArrayList<Long> auditIdList = new ArrayList<Long>();
               ArrayList<Long> objectIdList = new ArrayList<Long>();
               Row row=null;
               while(rows.hasNext()) {
                row=(Row) rows.next();
                // A value that is not a Long throws here. Because the arrays are assigned only
                // after the loop, both then stay null instead of holding part of the rows.
                auditIdList.add((Long)row.get("AUDIT_ID"));
                objectIdList.add((Long)row.get("OBJECT_ID"));
               }
               this.auditIds=auditIdList.toArray(new Long[auditIdList.size()]);
               this.objectIds=objectIdList.toArray(new Long[objectIdList.size()]);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Passes null for objectIds, which means every selected object.
     */
    @Override
    public void parseMacroUserNotificationMaildIds(JSONObject userVsMailIds,Long loginId){
        parseMacroUserNotificationMaildIds(userVsMailIds,loginId,null);
    }

    /**
     * Collects the names of the audited objects that are selected, or every object in automation
     * mode, optionally narrowed by objectIds. It then resolves their mail IDs into userVsMailIds.
     * OUs are skipped because they have no mail address.
     */
    @Override
    public void parseMacroUserNotificationMaildIds(JSONObject userVsMailIds,Long loginId,ArrayList<Long> objectIds) {
        try{
            // OUs are left out, and a null baseTableName skips the lookup entirely; userVsMailIds
            // is then unchanged.
            if(this.auditDO!=null && !this.auditDO.isEmpty() && this.baseTableName != null && !this.baseTableName.equals("ADSMOUDetails")) {
                Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
                Row row = null;
                ArrayList<String> userNameList =  new ArrayList<String>();
                while(auditObjrows.hasNext()) {
                    row = (Row) auditObjrows.next();
                    // This local Long OBJECT_ID shadows the type field and is the value both
                    // filter lists hold.
                    Long objectId = (Long)row.get("OBJECT_ID");
                    // A null or empty objectIds means no filter.
                    if((auditObjectIdList.contains(objectId) || isAutomation) && (objectIds == null || objectIds.isEmpty() || objectIds.contains(objectId))){
                        userNameList.add(row.get("OBJECT_NAME").toString());
                    }
                }
                // No rename map and no domain are passed, so setUserMailIds reads the domain from
                // the first audit row and keys results by the names collected here.
                setUserMailIds(userNameList,userVsMailIds,null,loginId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes null for domainName, so the domain is read from the first audit row.
     */
    private void setUserMailIds(ArrayList userNameList,JSONObject userVsMailIds,Hashtable<String,String> newNameVsOldName,Long loginId){
        setUserMailIds(userNameList,userVsMailIds,newNameVsOldName,loginId,null);
    }

    /**
     * Fills userVsMailIds with name to mail ID for the given names. If newNameVsOldName is given,
     * results are keyed by the old name, so renamed objects still match their notification
     * entries. When domainName is null, it is taken from the first audit object.
     */
    protected void setUserMailIds(ArrayList userNameList,JSONObject userVsMailIds,Hashtable<String,String> newNameVsOldName,Long loginId,String domainName){
        try{
            // Stays empty for O365Users, whose addresses come from PROXY_ADDRESSES further down.
            JSONObject objectGuidVsAttributeValues = new JSONObject();
            if(domainName == null) {
                Row firstRow = auditDO.getFirstRow("ADSMAuditObjs");
                // With no audit rows this fails, and the catch leaves userVsMailIds unchanged.
                domainName = firstRow.get("OBJECT_DOMAIN").toString();
            }
            // Operator 8 is the IN-list match and operator 0 is equality, as used all through this
            // class.
            Criteria crit = new Criteria(Column.getColumn(baseTableName,columnName),userNameList.toArray(new String[userNameList.size()]),8);
            // O365Users rows have no domain or IS_DELETED filter here, and their address comes
            // from PROXY_ADDRESSES instead of the directory attribute lookup.
            if(!baseTableName.equals("O365Users")){
                // Objects that are deleted or belong to another domain return no row and so get no
                // entry at all.
                crit = crit.and(new Criteria(Column.getColumn(baseTableName,"IS_DELETED"), 1, 0));
                crit = crit.and(new Criteria(Column.getColumn(baseTableName,"DOMAIN_NAME"), domainName, 0));
            }
            // One query covers every name instead of one query per object.
            DataObject userDO = CommonUtil.getPersistence().get(baseTableName,crit);
            if(!userDO.isEmpty()&& !baseTableName.equals("O365Users")){
                // Passes the type field, so the attribute lookup uses this type's directory class
                // and the mail attributes configured for this domain.
                objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(loginId,domainName,userDO,NotificationConstants.MAIL_TYPE_ID,baseTableName,objectId);
            }
            if(!userDO.isEmpty()){
                Iterator ite = userDO.getRows(baseTableName);
                while(ite.hasNext()){
                    Row r = (Row) ite.next();
                    String objName = r.get(columnName).toString();
                    if(newNameVsOldName != null){
                        // With a rename map, every returned name needs an entry there; a missing
                        // one gives a null key, which org.json rejects by throwing, and the catch
                        // then ends the loop.
                        objName = newNameVsOldName.get(objName);
                    }
                    if(!baseTableName.equals("O365Users")){
                        // The GUID links this row to the attribute values returned above.
                        String objectGuid = r.get("OBJECT_GUID").toString();
                        // An object that is found but has no mail attribute value is still added,
                        // with an empty string, so callers can tell "no address" apart from "not
                        // found".
                        String value = "";
                        if(objectGuidVsAttributeValues.has(objectGuid)) {
                            value = objectGuidVsAttributeValues.get(objectGuid).toString();
                        }
                        // If two rows share a name, the later row's address replaces the earlier
                        // one.
                        userVsMailIds.put(objName, value);
                    }
                    else {
                        String proxyAddresses = (String) r.get("PROXY_ADDRESSES");
                        // Rows without proxy addresses add nothing here, while rows of the other
                        // tables always add an entry, possibly empty.
                        if (proxyAddresses != null && !proxyAddresses.isEmpty()) {
                            String[] emailAddresses = proxyAddresses.split(",");
                            for (String email : emailAddresses) {
                                // Only the entry with the uppercase "SMTP:" prefix is used;
                                // lowercase "smtp:" entries are skipped. Example:
                                // "smtp:a@x,SMTP:b@x" gives b@x.
                                if (email.startsWith("SMTP:")) {
                                    String emailid = email.substring(email.lastIndexOf(":") + 1);
                                    userVsMailIds.put(objName, emailid);
                                    // Stops at the first primary entry, so only one address per
                                    // object is kept.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns object GUID mapped to the first configured mail or mobile attribute value for every
     * row of tableName in userDO. The lookup covers a single domain, and objId picks the directory
     * object class. Any failure gives an empty object.
     */
    public JSONObject getMailMobileAttributeValueVsObjGuids(Long loginId,String domainName,DataObject userDO,Integer attributeType,String tableName,Integer objId){
        JSONObject objectGuidVsAttributeValues = new JSONObject();
        try{
            // Single-entry maps keyed by domainName, the shape the handler takes for both the
            // attribute list and the GUIDs.
            JSONObject domainVsAttributeList = new JSONObject();
            // attributeType is one of the NotificationConstants type ids, so the list holds either
            // mail or mobile attributes in their configured order.
            domainVsAttributeList.putOpt(domainName,NotificationTemplateHandler.getMailOrMobileAttributeList(domainName,attributeType));
            JSONObject domainNameVsObjectGuids = new JSONObject();
            Iterator ite = userDO.getRows(tableName);
            ArrayList guids = new ArrayList();
            while(ite.hasNext()){
                Row r = (Row) ite.next();
                String objectGuid = r.get("OBJECT_GUID").toString();
                // Every row's GUID is sent, so the result can hold values for all rows of the
                // DataObject, not only the ones a caller still needs.
                guids.add(objectGuid);
            }
            domainNameVsObjectGuids.putOpt(domainName,guids);
            // objId is a type number as in init; an unknown one fails here and the empty result is
            // returned.
            String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objId).getObjectClass();
            objectGuidVsAttributeValues = NotificationTemplateHandler.getMailMobileAttributeValuesObj(loginId,domainVsAttributeList,domainNameVsObjectGuids,objectClass,attributeType);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return objectGuidVsAttributeValues;
    }

    @Override
    public void parseMacroManagerNotificationMaildIds(JSONObject managerVsMailIds,Hashtable<String,ArrayList<String>> managerVsUsers,Long loginId,ArrayList<String> usersWithNoManagersList) {
        // The short form reuses this instance's state, marks the call as not a workflow, and
        // passes request id 0 so that no workflow action is looked up.
        parseMacroManagerNotificationMaildIds(managerVsMailIds,managerVsUsers,loginId,usersWithNoManagersList,auditDO,list,baseTableName,columnName,false,0l);
    }
    /**
     * Groups the audited objects by manager, then resolves each manager's mail ID. The manager
     * comes first from the per-object "manager" value in list. Objects without one fall back to
     * the stored MANAGER or MANAGED_BY columns. Note that this overwrites the instance's
     * baseTableName, auditDO, list and columnName.
     */
    public void parseMacroManagerNotificationMaildIds(JSONObject managerVsMailIds,Hashtable<String,ArrayList<String>> managerVsUsers,Long loginId,ArrayList<String> usersWithNoManagersList,DataObject auditDO,Hashtable list,String baseTableName,String columnName,Boolean isWorkFlow,Long requestId) {
        try {
            // Stays 0 when requestId is 0, so the comparisons with the workflow constants below
            // then all fail.
            Long actionId = 0l;
            this.baseTableName = baseTableName;
            this.auditDO = auditDO;
            this.list = list;
            this.columnName = columnName;
            // A request id of 0 means the call is not tied to a workflow request. In that case
            // actionId stays 0, which matches none of the workflow action constants.
            if(requestId != 0l) {
                Hashtable<String, Long> instantTaskHash = WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
                // Only WF_ACTION_ID of the request's task details is used.
                actionId = instantTaskHash.get("WF_ACTION_ID");
            }
            if(this.auditDO!=null && !this.auditDO.isEmpty()) {
                Iterator auditObjrows = this.auditDO.getRows("ADSMAuditObjs");
                Row row = null;
                ArrayList<String> userNameList =  new ArrayList<String>();
                // Maps each key in userNameList to the identifier stored in managerVsUsers, so
                // both collections have to be built with identical keys, as the two branches below
                // are.
                Hashtable<String,String> userNmeVsObjectId = new Hashtable<String,String>();
                // This workflow action is matched against the logon name, not the usual name
                // column.
                if(isAutomation!=null && isAutomation && actionId!=null && actionId.equals(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER)){
                    // The switch is stored in the field, so it also applies to later calls on this
                    // instance.
                    this.columnName = "LOGON_NAME";
                }
                while(auditObjrows.hasNext()) {
                    row = (Row) auditObjrows.next();
                    if(isWorkFlow) {
                        // Workflow calls need a non-null actionId, because equals is called on it.
                        if(!actionId.equals(WorkFlowUtil.DELETE_CONTACT_ACTION_ID) && !actionId.equals(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) && !actionId.equals(WorkFlowUtil.DELETE_COMPUTER_WF_ACTION_ID)) {
                            userNameList.add(row.get("OBJECT_NAME").toString());
                        } else {
                        // For delete actions the key becomes "name DEL:guid" with the braces
                        // removed, which keeps a deleted object apart from a live one that has the
                        // same name. This entry and the userNmeVsObjectId entry below both lowercase
                        // the GUID, so the two keys match.
                        userNameList.add(row.get("OBJECT_NAME").toString()+" DEL:"+row.get("OBJECT_GUID").toString().replace("{","").replace("}","").toLowerCase());
                        }
                    }
                    else {
                        userNameList.add(row.get("OBJECT_NAME").toString());
                    }
                    // The value recorded for a user is USER_INDEX when present, else the GUID for
                    // workflows, else OBJECT_ID. managerVsUsers and usersWithNoManagersList hold
                    // these values, not names.
                    if(row.get("USER_INDEX") != null) {
                        // USER_INDEX matches the keys parseMacro uses for bulk or template objects
                        // in userProperties, so the values collected in managerVsUsers can be used
                        // to look those maps up.
                        userNmeVsObjectId.put(row.get("OBJECT_NAME").toString(), row.get("USER_INDEX").toString());
                    }
                    else if(isWorkFlow) {
                     if(!actionId.equals(WorkFlowUtil.DELETE_CONTACT_ACTION_ID) && !actionId.equals(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID) && !actionId.equals(WorkFlowUtil.DELETE_COMPUTER_WF_ACTION_ID)) {
                        userNmeVsObjectId.put(row.get("OBJECT_NAME").toString(), row.get("OBJECT_GUID").toString());
                     } else {
                        userNmeVsObjectId.put(row.get("OBJECT_NAME").toString()+" DEL:"+row.get("OBJECT_GUID").toString().replace("{","").replace("}","").toLowerCase(), row.get("OBJECT_GUID").toString());
                     }
                    }
                    else {
                        // OBJECT_ID as text matches the other userProperties keys.
                        userNmeVsObjectId.put(row.get("OBJECT_NAME").toString(), row.get("OBJECT_ID").toString());
                    }
                }
                // Only the first row's domain is used for every manager lookup below, so all
                // objects are taken to be in one domain.
                Row firstRow = this.auditDO.getFirstRow("ADSMAuditObjs");
                String managerName = "";
                ArrayList<String> managerNameList = new ArrayList<String>();
                ArrayList<String> managerDNList = new ArrayList<String>();
                Hashtable hash=null;
                // Set once any user has no manager in list, which triggers the stored-manager
                // lookup further down.
                Boolean isCheckGeneralTable = false;
                ArrayList newUserNameList = new ArrayList();
                for(String userName : userNameList){
                    // hash is reset per user, so a user missing from list gets no manager entry
                    // here.
                    managerName = "";
                    hash = null;
                    // A user absent from list gets no manager here and falls through to the
                    // details-table lookup.
                    if(this.list!=null && this.list.get(userName)!=null){
                        hash=(Hashtable) this.list.get(userName);
                    }
                    if(hash!=null && hash.get("manager")!=null && !hash.get("manager").toString().equals("")){
                        managerName = hash.get("manager").toString();
                    }
                    // "-" is the placeholder for "no value" and is treated the same as empty.
                    if(!managerName.equals("") && !managerName.equals("-")) {
                        try {
                            // a parsable DN is looked up by distinguished name, anything else by name
                            new LdapName(managerName);
                            // Each distinct manager is searched once, however many users share it.
                            if (!managerDNList.contains(managerName)){
                                managerDNList.add(managerName);
                            }
                        } catch (Exception e) {
                            if(!managerNameList.contains(managerName)){
                                managerNameList.add(managerName);
                            }
                        }
                        // Keys keep the case in which the manager was captured, while
                        // getManagerEmailIds lowercases its keys, so a caller must lowercase a
                        // manager key to find its address.
                        if(managerVsUsers.get(managerName)==null){
                            managerVsUsers.put(managerName,new ArrayList<String>());
                        }
                        ArrayList<String> users = managerVsUsers.get(managerName);
                        // A user listed twice is kept once per manager.
                        if(!users.contains(userNmeVsObjectId.get(userName))){
                            users.add(userNmeVsObjectId.get(userName));
                        }
                    } else {
                        isCheckGeneralTable = true;
                        newUserNameList.add(userName);
                    }
                }
                // For OUs, groups and computers the manager may itself be a group, so group names
                // are searched too.
                boolean isCheckAllObjects = false;
                if(this.baseTableName!=null && (this.baseTableName.equals("ADSMOUDetails")||this.baseTableName.equals("ADSMGroupGeneralDetails")||this.baseTableName.equals("ADSMComputerGeneralDetails"))){
                    isCheckAllObjects = true;
                }else{
                    isCheckAllObjects = false;
                }
                // First pass: only managers taken from list are resolved.
                getManagerEmailIds(managerNameList,managerDNList,firstRow.get("OBJECT_DOMAIN").toString(),managerVsMailIds,isCheckAllObjects,loginId);
                // The second getManagerEmailIds call resends the whole lists, including managers
                // already resolved by the first call. Those entries are simply written again with
                // the same keys.
                if(isCheckGeneralTable && this.baseTableName!=null && !this.baseTableName.equals("O365Users")){
                    // Adds managers from the details table to the same two lists and to
                    // managerVsUsers, and records objects that have none in
                    // usersWithNoManagersList.
                    setManagersForUser(managerNameList,managerDNList,managerVsUsers,newUserNameList,firstRow.get("OBJECT_DOMAIN").toString(),userNmeVsObjectId,usersWithNoManagersList,requestId);
                    getManagerEmailIds(managerNameList,managerDNList,firstRow.get("OBJECT_DOMAIN").toString(),managerVsMailIds,isCheckAllObjects,loginId);
                }
                // Fallback for O365 users: if no directory lookup succeeded, the manager mail
                // address saved into userProperties by parseMacro is used instead.
                if(managerVsMailIds.isEmpty() && this.baseTableName.equals("O365Users")){
                    Iterator ite = userProperties.keys();
                    while (ite.hasNext()) {
                        String userObjectIdStr = (String)ite.next();
                        if(!(userProperties.get(userObjectIdStr) instanceof HashMap)) {
                            continue;
                        }
                        HashMap mgmtProps = (HashMap)userProperties.get(userObjectIdStr);
                        if(mgmtProps.containsKey("admp.workflow.notification.macros.Manager") && mgmtProps.containsKey("admp.admin.notificationTemplate.mail_recipient.users_manager_macro")) {
                            // Keys are lowercased to match the DN keys written by
                            // getManagerEmailIds. userProperties is filled by parseMacro, so that
                            // must have run before this call for the fallback to find anything.
                            managerVsMailIds.put(((String) mgmtProps.get("admp.workflow.notification.macros.Manager")).toLowerCase(),(String) mgmtProps.get("admp.admin.notificationTemplate.mail_recipient.users_manager_macro"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves managers for objects whose naming attribute was part of the change and no manager
     * value was captured. Those objects are looked up again by their new name in the details
     * table.
     */
    @Override
    public void parseMacroManagerMaildIds(JSONObject managerVsMailIds,Hashtable<String,ArrayList<String>> managerVsUsers,AdventNetResourceBundle rb,Long loginId,HashSet<String> customLdapNames,ArrayList<String> usersWithNoManagersList) {
        try {
            ArrayList<String> objectsName = new ArrayList<String>();
            boolean isObjectNameChanged = false;
            String ldapKey = "";
            // Parses lazily, as the render methods do; parseMacro changes customLdapNames in
            // place.
            if(this.requestDetails.isEmpty()) {
                parseMacro(rb,loginId,customLdapNames);
            }
            ArrayList<String> managerNameList = new ArrayList<String>();
            ArrayList<String> managerDNList = new ArrayList<String>();
            Hashtable<String, String> userNmeVsObjectId = new Hashtable<String, String>();
            if(userProperties!=null) {
                Iterator ite = userProperties.keys();
                while (ite.hasNext()) {
                    String userObjectIdStr = (String) ite.next();
                    if(!(userProperties.get(userObjectIdStr) instanceof HashMap)) {
                        continue;
                    }
                    // The non-map isManagerPresent key is skipped just above, because parsing it
                    // as a number would throw here.
                    Long userObjectId = Long.valueOf(Long.parseLong(userObjectIdStr));
                    HashMap mgmtProps = (HashMap) userProperties.get(userObjectIdStr);
                    // The naming key found for the first matching object is then used for every
                    // object. ldapKey keeps the last key checked even when no match was found.
                    if(!isObjectNameChanged) {
                        // HashMap key order is not defined, so when nothing matches, which key is
                        // left in ldapKey depends on the map.
                        for(Object key : mgmtProps.keySet()) {
                            ldapKey = (String) key;
                            // For type 1 the naming attribute is sAMAccountName, and the change
                            // counts only when no manager value was captured for the object.
                            if(this.objectId==1 && ldapKey.equalsIgnoreCase("sAMAccountName") && !mgmtProps.keySet().contains("manager")) {
                                isObjectNameChanged = true;
                                break;
                            }
                            else if((this.objectId==2||this.objectId==4) && (ldapKey.equalsIgnoreCase("name") || ldapKey.equalsIgnoreCase("full name")) && !(mgmtProps.keySet().contains("manager")&&mgmtProps.keySet().contains("managedBy"))) {
                                isObjectNameChanged = true;
                                break;
                            }
                            else if((this.objectId==5||this.objectId==3) && ldapKey.equalsIgnoreCase("name") && !(mgmtProps.keySet().contains("manager")&&mgmtProps.keySet().contains("managedBy"))) {
                                isObjectNameChanged = true;
                                break;
                            }
                        }
                    }
                    // Hashtable rejects null, so every map must hold a value under ldapKey and an
                    // objectId entry, or the put throws and the catch ends the method.
                    userNmeVsObjectId.put((String)mgmtProps.get(ldapKey),mgmtProps.get("objectId").toString());
                    if(isObjectNameChanged) {
                        objectsName.add((String) mgmtProps.get(ldapKey));
                    }
                }
                // objectsName is only filled when a rename was detected, so most calls end here.
                if(!objectsName.isEmpty()) {
                    boolean isCheckAllObjects = false;
                    if(this.baseTableName!=null && (this.baseTableName.equals("ADSMOUDetails")||this.baseTableName.equals("ADSMGroupGeneralDetails")||this.baseTableName.equals("ADSMComputerGeneralDetails"))){
                        isCheckAllObjects = true;
                    }else{
                        isCheckAllObjects = false;
                    }
                    if(this.baseTableName != null && !this.baseTableName.equals("O365Users")){
                        // Uses the domain parseMacro stored from the first audit row, and request
                        // id 0 so only live rows are matched.
                        setManagersForUser(managerNameList,managerDNList,managerVsUsers,objectsName,requestDetails.get("client.computermanagement.domainName").toString(),userNmeVsObjectId,usersWithNoManagersList,0L);
                        getManagerEmailIds(managerNameList,managerDNList,requestDetails.get("client.computermanagement.domainName").toString(),managerVsMailIds,isCheckAllObjects,loginId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setManagersForUser(ArrayList<String> managerNameList,ArrayList<String> managerDNList,Hashtable<String,ArrayList<String>> managerVsUsers,ArrayList newUserNameList,String domainName,Hashtable<String,String> userNmeVsObjectId,ArrayList<String> usersWithNoManagersList,Long requestId){
        // Uses the instance's current table and column, so nothing is overwritten.
        setManagersForUser(managerNameList,managerDNList,managerVsUsers,newUserNameList,domainName,userNmeVsObjectId,usersWithNoManagersList,this.baseTableName,this.columnName,requestId);
    }

    /**
     * Reads the stored manager of each named object from basetableName and adds it to
     * managerDNList or managerNameList and to managerVsUsers. It also keeps
     * usersWithNoManagersList in step. This overwrites the instance's baseTableName and
     * columnName.
     */
    public void setManagersForUser(ArrayList<String> managerNameList,ArrayList<String> managerDNList,Hashtable<String,ArrayList<String>> managerVsUsers,ArrayList newUserNameList,String domainName,Hashtable<String,String> userNmeVsObjectId,ArrayList<String> usersWithNoManagersList,String basetableName,String columnName,Long requestId){
        this.baseTableName = basetableName;
        this.columnName = columnName;
        // Copied so that names can be crossed off as they are found. Whatever is left at the end
        // had no row at all and counts as having no manager.
        Set<String> objNames = new HashSet<String>(userNmeVsObjectId.keySet());
        try{
            // Only the names in newUserNameList are queried; other names in userNmeVsObjectId are
            // handled by the leftover and final passes below.
            Criteria crit = new Criteria(Column.getColumn(this.baseTableName,this.columnName),newUserNameList.toArray(new String[newUserNameList.size()]),8);
            if(requestId != 0l) {
                Hashtable<String, Long> instantTaskHash = WFAssigneeMacroHandler.getRequestInstantTaskDetails(requestId);
                // The task details must carry WF_ACTION_ID, because equals is called on it.
                Long actionId = instantTaskHash.get("WF_ACTION_ID");
                // For delete actions the object is already gone, so only deleted rows (IS_DELETED
                // 0) are matched. Otherwise only live rows (IS_DELETED 1) are matched.
                if(actionId.equals(WorkFlowUtil.DELETE_USER_ACTION_ID) || actionId.equals(WorkFlowUtil.DELETE_CONTACT_ACTION_ID) || actionId.equals(WorkFlowUtil.DELETE_COMPUTER_WF_ACTION_ID) || actionId.equals(WorkFlowUtil.DELETE_GROUP_WF_ACTION_ID)) {
                    crit = crit.and(new Criteria(Column.getColumn(this.baseTableName,"IS_DELETED"), 0, 0));
                }
                else {
                    crit = crit.and(new Criteria(Column.getColumn(this.baseTableName,"IS_DELETED"), 1, 0));
                }
            } else {
                crit = crit.and(new Criteria(Column.getColumn(this.baseTableName,"IS_DELETED"), 1, 0));
            }
            // Restricted to one domain, so objects of other domains return no row and count as
            // having no manager.
            crit = crit.and(new Criteria(Column.getColumn(this.baseTableName,"DOMAIN_NAME"), domainName, 0));
            DataObject userDO = CommonUtil.getPersistence().get(this.baseTableName,crit);
            if(!userDO.isEmpty()){
                Iterator ite = userDO.getRows(this.baseTableName);
                while(ite.hasNext()){
                    Row r = (Row) ite.next();
                    // The column value is the key into userNmeVsObjectId and objNames, so it has
                    // to equal the name the caller used.
                    String objName = r.get(this.columnName).toString();
                    String managerNameFromTable="";
                    // Users and contacts use MANAGER_DN, groups and computers use MANAGED_BY_DN,
                    // and anything else falls back to the plain MANAGER or MANAGED_BY column.
                    if((this.baseTableName.equals("ADSMUserGeneralDetails") || this.baseTableName.equals("ADSMContactGeneralDetails")) && r.get("MANAGER_DN") != null && !r.get("MANAGER_DN").toString().equals("") && !r.get("MANAGER_DN").toString().equals("-")) {
                        managerNameFromTable= r.get("MANAGER_DN").toString();
                    } else if((this.baseTableName.equals("ADSMGroupGeneralDetails") || this.baseTableName.equals("ADSMComputerGeneralDetails")) && r.get("MANAGED_BY_DN") != null && !r.get("MANAGED_BY_DN").toString().equals("") && !r.get("MANAGED_BY_DN").toString().equals("-")) {
                        managerNameFromTable= r.get("MANAGED_BY_DN").toString();
                    } else {
                        // OUs read MANAGED_BY, and every other table falls back to MANAGER.
                        if(!this.baseTableName.equals("ADSMOUDetails") && r.get("MANAGER")!=null && !r.get("MANAGER").toString().equals("")){
                            managerNameFromTable = r.get("MANAGER").toString();
                        } else if(this.baseTableName.equals("ADSMOUDetails") && r.get("MANAGED_BY")!=null && !r.get("MANAGED_BY").toString().equals("") && !r.get("MANAGED_BY").toString().equals("-")){
                           managerNameFromTable = r.get("MANAGED_BY").toString();
                        }
                    }
                    // Empty and "-" both mean the object has no manager.
                    if(!managerNameFromTable.equals("") && !managerNameFromTable.equals("-")){
                        // LdapName throws on a string that is not a DN. So a parsable value goes
                        // to the DN list and anything else is treated as a plain name.
                        try {
                            new LdapName(managerNameFromTable);
                            if (!managerDNList.contains(managerNameFromTable)){
                                 managerDNList.add(managerNameFromTable);
                            }
                        } catch (Exception e) {
                            if(!managerNameList.contains(managerNameFromTable)){
                                managerNameList.add(managerNameFromTable);
                            }
                        }
                        if(managerVsUsers.get(managerNameFromTable)==null){
                               managerVsUsers.put(managerNameFromTable,new ArrayList<String>());
                        }
                        ArrayList<String> users = managerVsUsers.get(managerNameFromTable);
                        if(objNames.contains(objName)){
                                   // Crossing the name off marks it as found with a manager, so
                                   // the leftover pass skips it.
                                   objNames.remove(objName);
                        }
                        if(!users.contains(userNmeVsObjectId.get(objName))){
                                users.add(userNmeVsObjectId.get(objName));
                        }
                        if(usersWithNoManagersList.contains(userNmeVsObjectId.get(objName))){
                            // Clears an entry that an earlier call may have added for the same
                            // identifier.
                            usersWithNoManagersList.remove(userNmeVsObjectId.get(objName));
                        }
                    } else {
                            // Row found but no manager. This add has no duplicate check, unlike
                            // the leftover pass below, which only adds identifiers not yet listed.
                            usersWithNoManagersList.add(userNmeVsObjectId.get(objName));
                    }
                }
             }
            // Names never queried, such as users whose manager the caller took from list, are also
            // left here and added; the final pass removes them again because they already appear
            // in managerVsUsers.
            if(!objNames.isEmpty()){
                for(String objName : objNames){
                   if(!usersWithNoManagersList.contains(userNmeVsObjectId.get(objName))){
                       usersWithNoManagersList.add(userNmeVsObjectId.get(objName));
                   }
                }
            }
            // Final pass: anything that ended up with a manager through either path is removed
            // from the no-manager list.
            if(!managerVsUsers.isEmpty()){
               Collection<ArrayList<String>> values = managerVsUsers.values();
               Iterator it = values.iterator();
               while(it.hasNext()){
                   ArrayList<String> objectIds = (ArrayList<String>)it.next();
                   Iterator iterator = objectIds.iterator();
                   while(iterator.hasNext()){
                       String objectId = (String)iterator.next();
                       if(usersWithNoManagersList.contains(objectId)){
                           usersWithNoManagersList.remove(objectId);
                       }
                   }
               }
            }
           }catch(Exception e){
               e.printStackTrace();
           }
        }

    /**
     * Resolves manager identifiers to mail IDs and writes lowercased keys into managerVsMailIds.
     * DNs are matched on DISTINGUISHED_NAME and plain names on the table's name column within
     * domainName. tables and columns are parallel arrays, and index i must line up in both.
     */
    public void getManagerEmailIds(ArrayList managerNameList,ArrayList managerDNList,String domainName,JSONObject managerVsMailIds,boolean isCheckAllObjects,Long loginId){
        String[] tables = null;
        String[] columns = null;
        if(isCheckAllObjects){
            tables = new String[]{"ADSMUserGeneralDetails","ADSMGroupGeneralDetails","ADSMContactGeneralDetails"};
            columns = new String[]{"COMMON_NAME","GROUP_NAME","COMMON_NAME"};
        }else{
            tables = new String[]{"ADSMUserGeneralDetails","ADSMContactGeneralDetails"};
            columns = new String[]{"COMMON_NAME","COMMON_NAME"};
        }
        try{
            // Nothing is queried when both lists are empty, which leaves managerVsMailIds
            // unchanged.
            if(!managerNameList.isEmpty() || !managerDNList.isEmpty()) {
                for(int i=0;i<tables.length;i++){
                    Criteria crit = null;
                    DataObject userDO = null;
                    // Results of every table go into the same map, so a later table overwrites a
                    // key already found in an earlier one.
                    if(!managerDNList.isEmpty()){
                        JSONObject objectGuidVsAttributeValues = new JSONObject();
                        crit = new Criteria(Column.getColumn(tables[i],"DISTINGUISHED_NAME"),managerDNList.toArray(new String[managerDNList.size()]),8);
                        // DN matches take only live objects.
                        crit = crit.and(new Criteria(Column.getColumn(tables[i],"IS_DELETED"), 1, 0));
                        userDO = CommonUtil.getPersistence().get(tables[i],crit);
                        if(!userDO.isEmpty()){
                            if(tables[i].equalsIgnoreCase("ADSMContactGeneralDetails")) {
                                objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(loginId,domainName,userDO,NotificationConstants.MAIL_TYPE_ID,tables[i],4);
                            }else {
                                // i+1 is the object type number for index i. It is 1 for users and
                                // 2 for groups; contacts are forced to 4 because their index
                                // differs between the two table arrays.
                                objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(loginId,domainName,userDO,NotificationConstants.MAIL_TYPE_ID,tables[i],i+1);
                            }
                            Iterator ite = userDO.getRows(tables[i]);
                            while(ite.hasNext()){
                                Row r = (Row) ite.next();
                                String objectGuid = r.get("OBJECT_GUID").toString();
                                String value = "";
                                if(objectGuidVsAttributeValues.has(objectGuid)) {
                                    value = objectGuidVsAttributeValues.get(objectGuid).toString();
                                }
                                // Keys are lowercased so lookups do not depend on how the DN was
                                // capitalised.
                                managerVsMailIds.put(r.get("DISTINGUISHED_NAME").toString().toLowerCase(),value);
                            }
                        }
                    }
                    if(!managerNameList.isEmpty()){
                        JSONObject objectGuidVsAttributeValues = new JSONObject();
                        // Plain-name matching is limited to domainName, but DN matching above is
                        // not, since a DN already names its domain.
                        crit = new Criteria(Column.getColumn(tables[i],columns[i]),managerNameList.toArray(new String[managerNameList.size()]),8);
                        crit = crit.and(new Criteria(Column.getColumn(tables[i],"DOMAIN_NAME"), domainName, 0));
                        userDO = CommonUtil.getPersistence().get(tables[i],crit);
                        if(!userDO.isEmpty()){
                            if(tables[i].equalsIgnoreCase("ADSMContactGeneralDetails")) {
                                // Contacts are at index 1 here, so i+3 gives 4, the same value as
                                // above.
                                objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(loginId,domainName,userDO,NotificationConstants.MAIL_TYPE_ID,tables[i],i+3);
                            }else {
                                objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(loginId,domainName,userDO,NotificationConstants.MAIL_TYPE_ID,tables[i],i+1);
                            }
                            Iterator ite = userDO.getRows(tables[i]);
                            while(ite.hasNext()){
                                Row r = (Row) ite.next();
                                String objectGuid = r.get("OBJECT_GUID").toString();
                                String value = "";
                                if(objectGuidVsAttributeValues.has(objectGuid)) {
                                    value = objectGuidVsAttributeValues.get(objectGuid).toString();
                                }
                                // Keyed by the lowercased name column value, so callers look up
                                // plain-name managers in lowercase as well.
                                managerVsMailIds.put(r.get(columns[i]).toString().toLowerCase(),value);
                            }
                        }
                    }
               }
           }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void parseMacroUserMobileNo(JSONObject userMailContent,Long loginId) {
        // Passes null for objectIds, meaning every selected object.
        parseMacroUserMobileNo(userMailContent,loginId,null);
    }

    /**
     * Collects the selected user or contact names and resolves their mobile numbers into
     * userMailContent. OUs, computers and groups are skipped. The domain comes from the last
     * matching row, and a single domain is assumed.
     */
    @Override
    public void parseMacroUserMobileNo(JSONObject userMailContent,Long loginId,ArrayList<Long> objectIds) {
        try{
            // auditDO must be non-null here; a null one throws and the catch leaves
            // userMailContent unchanged.
            if(!auditDO.isEmpty() && this.baseTableName != null && !this.baseTableName.equals("ADSMOUDetails") && !this.baseTableName.equals("ADSMComputerGeneralDetails") && !this.baseTableName.equals("ADSMGroupGeneralDetails")) {
                Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
                Row row = null;
                ArrayList<String> userNameList =  new ArrayList<String>();
                String domainName = null;
                while(auditObjrows.hasNext()) {
                    row = (Row) auditObjrows.next();
                    Long objectId = (Long)row.get("OBJECT_ID");
                    // Unlike the mail path, automation does not bypass the selection check here.
                    if(auditObjectIdList.contains(objectId) && (objectIds == null || objectIds.isEmpty() || objectIds.contains(objectId))){
                        userNameList.add(row.get("OBJECT_NAME").toString());
                        // Example: with selected rows in domains a and b, domainName ends as b
                        // when that row comes last, and every name is then looked up in b.
                        domainName = row.get("OBJECT_DOMAIN").toString();
                    }
                }
                setUserMobileNo(userNameList,userMailContent,null,loginId,domainName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keyed and filtered the same way as setUserMailIds. O365Users have no domain filter, and
     * their IS_DELETED is compared against false instead of 1.
     */
    protected void setUserMobileNo(ArrayList userNameList,JSONObject userMailContent,Hashtable<String,String> newNameVsOldName,Long loginId,String domainName){
        try{
            // Same IN list on the name column as the mail version.
            Criteria crit = new Criteria(Column.getColumn(this.baseTableName,columnName),userNameList.toArray(new String[userNameList.size()]),8);
            if(!baseTableName.equals("O365Users")) {
                crit = crit.and(new Criteria(Column.getColumn(this.baseTableName,"DOMAIN_NAME"), domainName, 0));
                crit = crit.and(new Criteria(Column.getColumn(this.baseTableName,"IS_DELETED"), 1, 0));
            } else {
                crit = crit.and(new Criteria(Column.getColumn(this.baseTableName,"IS_DELETED"), false, 0));
            }
            DataObject userDO = CommonUtil.getPersistence().get(this.baseTableName,crit);
            JSONObject objectGuidVsAttributeValues = new JSONObject();
            if(!userDO.isEmpty()&& !baseTableName.equals("O365Users")){
                // SMS type, so the values come from the configured mobile attributes in their
                // order.
                objectGuidVsAttributeValues = getMailMobileAttributeValueVsObjGuids(loginId,domainName,userDO,NotificationConstants.SMS_TYPE_ID,baseTableName,objectId);
            }
            if(!userDO.isEmpty()){
                Iterator ite = userDO.getRows(this.baseTableName);
                while(ite.hasNext()){
                    Row r = (Row) ite.next();
                    String objName = r.get(this.columnName).toString();
                    if(newNameVsOldName != null){
                        // Same rule as the mail version: every returned name needs an entry in the
                        // rename map.
                        objName = newNameVsOldName.get(objName);
                    }
                    if(!baseTableName.equals("O365Users")){
                    String objectGuid = r.get("OBJECT_GUID").toString();
                    String value = "";
                    if(objectGuidVsAttributeValues.has(objectGuid)) {
                        value = objectGuidVsAttributeValues.get(objectGuid).toString();
                    }
                    userMailContent.put(objName, value);
                    }
                    else if(baseTableName.equals("O365Users") && r.get("MOBILE_PHONE")!= null && !r.get("MOBILE_PHONE").equals("")) {
                        userMailContent.put(objName, r.get("MOBILE_PHONE").toString());
                }
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds requestDetails and one userProperties entry per selected audit object (name,
     * password, manager, status, OU). It then fills in the requested custom LDAP attributes.
     * customLdapNames is changed in place: built-in macro names are removed and the mail and
     * mobile attributes are added. The return value is always null.
     */
    @Override
    public String parseMacro(AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames){
        try{
            // An empty or null audit leaves requestDetails unchanged, so lazy callers try to parse
            // again on their next call.
            if(auditDO!=null && !auditDO.isEmpty()) {
                // Replaces requestDetails with a new map, so values merged earlier by
                // setAdditionalRequestDetails are dropped until that method runs again.
                this.requestDetails = getRequestDetails(auditDO,loginId,rb);
                Row auditObjFirstrow = auditDO.getFirstRow("ADSMAuditObjs");
                String domainName = auditObjFirstrow.get("OBJECT_DOMAIN").toString();
                System.out.println("Domain name from audit object : "+domainName);
                // Stored under the domain macro key, so templates can show it and the
                // details-table reads and the rename path of parseMacroManagerMaildIds can read
                // it.
                requestDetails.put("client.computermanagement.domainName",  domainName);
                // The user name, password and manager name macros are filled separately, so they
                // are dropped from the attribute lookup only when specific objects are selected.
                if(auditObjectIdList != null  && !auditObjectIdList.isEmpty()){
                    // These names are localized labels from rb, so the removals only match when
                    // customLdapNames holds the same localized strings.
                    customLdapNames.remove(rb.getString("jsp.login.user_name"));
                    customLdapNames.remove(rb.getString("admp.common.attrib_disp_name.password"));
                    customLdapNames.remove("ManagerName");
                }
                // These action-wide macros come from requestDetails, not from object attributes,
                // so they are kept out of the attribute lookup.
                customLdapNames.remove(rb.getString("admp.workflow.notification.macros.actiontile"));
                customLdapNames.remove(rb.getString("admp.workflow.notification.macros.actioname"));
                customLdapNames.remove(rb.getString("admp.workflow.notification.macros.modifiername"));
                customLdapNames.remove(rb.getString("admp.admin.notification_template.automation.action_time"));
                customLdapNames.remove(rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"));
                // mail and mobile are always requested so recipient values can be read from the
                // object maps.
                if(!customLdapNames.contains("mail")){
                    customLdapNames.add("mail");
                }
                if(!customLdapNames.contains("mobile")){
                    customLdapNames.add("mobile");
                }
                // The type field is unboxed here, so a null type throws and the catch ends
                // parsing.
                if(objectId==1 && !customLdapNames.contains("sAMAccountName")){
                    customLdapNames.add("sAMAccountName");
                }
                // Adds each configured notify attribute for notifyType, so the user builders later
                // find the address among the object's values.
                ArrayList notifyAttributeList = NotificationTemplateHandler.getMailOrMobileAttributeList(domainName,notifyType);
                for(int i=0;i<notifyAttributeList.size();i++){
                    if(!customLdapNames.contains(notifyAttributeList.get(i).toString())){
                        customLdapNames.add(notifyAttributeList.get(i).toString());
                    }
                }
                Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
                Row auditObjrow = null;
                String objectName = "";
                String password = "";
                String status = "";
                HashMap mgmtProps = null;
                Criteria crit = null;
                Row userNameRow = null;
                String manager = "";
                String O365managerEmail = "" ;
                ArrayList<Long> userIndexList = new ArrayList<Long>();
                Boolean isTemplateCategory = null;
                Boolean isManagerPresent = false;
                ArrayList<Long> objectIdList = new ArrayList();
                ArrayList<String> objectNames = new ArrayList<String>();
                String updatedUserName = null;
                while(auditObjrows.hasNext()) {
                    manager = "";
                    auditObjrow = (Row) auditObjrows.next();
                    // OBJECT_NAME must be present on every audit row, since toString is called on
                    // it.
                    objectName = auditObjrow.get("OBJECT_NAME").toString();
                    // Names saved with this marker get a literal backslash back before any lookup.
                    if(objectName.startsWith(":BACKSLASH:")){
                        // The replacement string holds two backslashes, which replaceAll reads as
                        // one literal backslash, so ":BACKSLASH:jdoe" becomes a single backslash
                        // followed by jdoe.
                        objectName = objectName.replaceAll(":BACKSLASH:","\\\\");
                    }
                    Long objectId = (Long)auditObjrow.get("OBJECT_ID");
                    Long userIndex = (Long)auditObjrow.get("USER_INDEX");
                    // Every row's OBJECT_ID is kept for the OU lookup, selected or not.
                    objectIdList.add(objectId);
                    if(auditObjectIdList.contains(objectId) || this instanceof AutomationNotificationMacro){
                        if(this.list!=null && this.list.containsKey(objectName)){
                            Hashtable hash=(Hashtable) this.list.get(objectName);
                            if(hash!=null && hash.get("password")!=null){
                                password = hash.get("password").toString();
                            }
                            if(hash!=null && hash.get("manager")!=null){
                                manager = hash.get("manager").toString();
                            }
                            if(hash!=null && hash.get("O365managerEmail")!=null){
                                O365managerEmail = hash.get("O365managerEmail").toString();
                            }
                        }
                        // Bulk or template objects are keyed by USER_INDEX, and others by
                        // OBJECT_ID. Later lookups have to use the same key.
                        if(userIndex != null) {
                            // isNull is true for a missing key, so each object's map is created
                            // once and shared by later rows with the same key.
                            if (userProperties.isNull(userIndex.toString())) {
                                userProperties.putOpt(userIndex.toString(), new HashMap());
                            }
                            mgmtProps = (HashMap) userProperties.get(userIndex.toString());
                        } else {
                            if (userProperties.isNull(objectId.toString())) {
                                userProperties.putOpt(objectId.toString(), new HashMap());
                            }
                            mgmtProps = (HashMap) userProperties.get(objectId.toString());
                        }
                        if(this.audit_info != null){
                            // Looked up by the Long OBJECT_ID first and USER_INDEX second, so
                            // audit_info's per-object keys must be Long values.
                            HashMap objectDetail = (HashMap)this.audit_info.get(objectId);
                            if(objectDetail == null && userIndex != null) {
                                objectDetail = (HashMap)this.audit_info.get(userIndex);
                            }
                            if(objectDetail != null){
                                String samName = (String)objectDetail.get("SAM_ACCOUNT_NAME");
                                String pwd = (String)objectDetail.get("PASSWORD");
                                // audit_info takes priority: a non-empty SAM account name or
                                // password there overrides the value from list.
                                objectName = (samName != null && !samName.equals("")) ? samName : objectName;
                                password = pwd != null && !pwd.equals("") ? pwd : password;
                            }else if(objectName != null){
                                // A name-keyed entry holds the password string itself rather than
                                // a map.
                                String pwd = (String)this.audit_info.get(objectName);
                                password = (pwd != null && !pwd.equals("")) ? pwd : password;
                            }
                        }
                        // Looks up the whole audit DataObject with no object filter, so the first
                        // sAMAccountName property row found is used for every object.
                        userNameRow = auditDO.getRow("ADSMAuditObjProps",new Criteria(Column.getColumn("ADSMAuditObjProps","PROP_LDAP_NAME"),"sAMAccountName",0));
                        // Stored as a Long; the object id filters elsewhere compare it against
                        // Long lists.
                        mgmtProps.put("objectId", objectId);
                        // Uses the audit name when no sAMAccountName property was recorded.
                        mgmtProps.put("jsp.login.user_name", userNameRow == null ? objectName :userNameRow.getString("PROP_VALUE"));
                        // getName and the table views read the object's name back from this key.
                        mgmtProps.put(this.columnName, objectName);
                        mgmtProps.put("admp.common.attrib_disp_name.password",password);
                        // Empty until one of the OU steps below sets it.
                        mgmtProps.put("ouName","");
                        objectNames.add(objectName);
                        String managerUIValue = manager;
                        //getting manager display name
                        if(managerDnVsDetails.containsKey(manager)) {
                            Properties prop = (Properties)managerDnVsDetails.get(manager);
                            if(prop.containsKey("displayName")) {
                                // Display name is preferred over sAMAccountName, which is
                                // preferred over the name taken from the DN. If nothing is found
                                // the raw manager value stays and becomes "-" when empty.
                                managerUIValue = ((ArrayList)prop.get("displayName")).get(0).toString();
                            }
                            else if(prop.containsKey("sAMAccountName")) {
                                managerUIValue = ((ArrayList)prop.get("sAMAccountName")).get(0).toString();
                            }
                            else if(prop.containsKey("distinguishedName")) {
                                managerUIValue = StrUtil.getNameFromDN(((ArrayList)prop.get("distinguishedName")).get(0).toString());
                            }
                        }
                        if(managerUIValue.equals("")){
                            managerUIValue = "-";
                        }
                        // Stored under both the resource key and its localized label, so templates
                        // written with either form resolve.
                        mgmtProps.put("admp.workflow.notification.macros.Manager",managerUIValue);
                        mgmtProps.put(rb.getString("admp.workflow.notification.macros.Manager"),managerUIValue);
                        if(O365managerEmail != null && !O365managerEmail.equals("") && !O365managerEmail.equals("-")){ 
                            // Only a real address is stored; the O365 fallback in
                            // parseMacroManagerNotificationMaildIds reads it together with the
                            // manager value.
                            mgmtProps.put("admp.admin.notificationTemplate.mail_recipient.users_manager_macro", O365managerEmail);
                        }
                        // The status is per object, so each object's map carries its own result
                        // text.
                        if(auditObjrow.get("STATUS")!=null){
                            String statusString = auditObjrow.get("STATUS").toString();
                            // Makes relative help links point at the help docs base from the
                            // resource bundle.
                            statusString=statusString.replaceAll("href=\"help","href=\""+rb.getString("admp.support.supportpage.help_docs"));
                            statusString = EscapeUtil.deEscapeNewLineChars(statusString);
                            mgmtProps.put("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro", statusString);
                        }else{
                            // A row with no STATUS shows the localized success text.
                            mgmtProps.put("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro", rb.getString("ads.incident_workflow.success"));
                        }

                        if(!customLdapNames.isEmpty()){
                            if(userIndex!=null){
                                // isTemplateCategory keeps the value from the last row that had a
                                // user index, and it decides below how every indexed object gets
                                // its attributes.
                                if(auditObjrow.get("TEMPLATE_CATEGORY_ID") != null){
                                    isTemplateCategory = true;
                                } else{
                                    isTemplateCategory = false;
                                }
                                // Indexed objects get their attributes in one batch after the loop
                                // instead of one lookup here.
                                userIndexList.add(userIndex);
                            }
                            else{
                                if (userProperties.isNull(objectId.toString())) {
                                    userProperties.putOpt(objectId.toString(), new HashMap());
                                }
                                // Narrows ADSMAuditObjProps to this object, as getMgmtProps
                                // requires.
                                crit = new Criteria(Column.getColumn("ADSMAuditObjProps", "OBJECT_ID"),objectId, 0);
                                getMgmtProps(auditDO,crit,customLdapNames,mgmtProps,loginId,rb);
                                // getMgmtProps leaves an isManagerPresent entry only when that
                                // name was requested or came from the custom attributes; the first
                                // such object sets the plain-string flag that the map loops
                                // elsewhere skip.
                                if(!isManagerPresent && mgmtProps.containsKey("isManagerPresent")){
                                    isManagerPresent = true;
                                    userProperties.putOpt("isManagerPresent","true");
                                }
                            }
                        }
                    }
                }
                // OU names come from the caller's map when given, else from the bulk container
                // table for indexed objects, else from the base table through the audit join.
                if(objectIdsWithOU != null && !objectIdsWithOU.isEmpty()){
                    // The caller's map overrides any table lookup.
                    setObjectOUForObjects();
                } else if(userIndexList != null && !userIndexList.isEmpty()){
                    // Bulk rows read their OU names from the container table by USER_INDEX.
                    setObjectOUForObjects(userIndexList,objectNames,true);
                } else {
                    setObjectOUForObjects(objectIdList,objectNames,false);
                }
                // isTemplateCategory stays null when no indexed row was seen, which skips both
                // batch paths.
                if(!customLdapNames.isEmpty() && isTemplateCategory!=null){
                    if(isTemplateCategory){
                        // The first audit row's template category is used for all indexed objects.
                        FcLayoutViewHandler.fillSingleObjProps(userIndexList,customLdapNames,(Long)auditObjFirstrow.get("TEMPLATE_CATEGORY_ID"),userProperties,attribStartRange,attribEndRange,this.objectId);
                    } else {
                        // Reads the recorded attribute tables by USER_INDEX for bulk objects
                        // without a template.
                        getUserProps(userIndexList,customLdapNames,loginId,rb);
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Searches the directory once per manager domain and caches each result under its DN in
     * managerDnVsDetails, which parseMacro then uses for display names. Managers whose DN yields
     * no domain name are skipped.
     */
    @Override
    public void getAndSetManagerDetails(Long loginId){
        try{
            if(auditDO!=null && !auditDO.isEmpty()) {
                Row auditObjFirstrow = auditDO.getFirstRow("ADSMAuditObjs");
                String domainName = auditObjFirstrow.get("OBJECT_DOMAIN").toString();
                Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
                Row auditObjrow = null;
                String objectName = "";
                String password = "";
                Hashtable hash=null;
                ArrayList<String> managerDnList = new ArrayList<String>();
                HashMap<String,ArrayList<String>> domainVsManagerList = new HashMap<String,ArrayList<String>>();
                while(auditObjrows.hasNext()) {
                    auditObjrow=(Row) auditObjrows.next();
                    objectName=auditObjrow.get("OBJECT_NAME").toString();
                    // Only objects with a manager entry in list take part; the others have no DN
                    // to search.
                    if(this.list!=null && this.list.containsKey(objectName)){
                        String manager = "";
                        hash=(Hashtable) this.list.get(objectName);
                        if(hash!=null && hash.get("manager")!=null){
                            manager = hash.get("manager").toString();
                            // The DN's own domain decides where to search, so a manager in another
                            // domain is still found.
                            String managerDomainName = DomainUtil.getDomainNamefromDN(manager);
                            if(!managerDomainName.isEmpty()){
                                // Groups the DNs by domain, each DN once.
                                if(domainVsManagerList.containsKey(managerDomainName)) {
                                    managerDnList = domainVsManagerList.get(managerDomainName);
                                    if(!managerDnList.contains(manager)) {
                                        managerDnList.add(manager);
                                    }
                                }else{
                                    managerDnList = new ArrayList<String>();
                                    managerDnList.add(manager);
                                    domainVsManagerList.put(managerDomainName,managerDnList);
                                }
                            }
                        }
                    }
                }
                String adSearchString = "";
                Hashtable<String, Properties> entryList = new Hashtable<String, Properties>();
                ArrayList fieldLdapNamesArray = new ArrayList();
                // Only these three attributes are fetched, the ones parseMacro uses to pick a
                // display name.
                fieldLdapNamesArray.add("displayName");
                fieldLdapNamesArray.add("sAMAccountName");
                fieldLdapNamesArray.add("distinguishedName");
                ArrayList valuesList = null;
                ArrayList adValuesList = new ArrayList();
                for (Map.Entry<String, ArrayList<String>> domainVsManagerListEntry : domainVsManagerList.entrySet()) {
                    // Managers are batched into OR filters of at most 100 terms each, so a single
                    // LDAP filter stays small.
                    ArrayList searchStringList = getSearchStringList(domainVsManagerListEntry.getValue());
                    // Searches start at the domain's default naming context and use that domain's
                    // connection details.
                    String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainVsManagerListEntry.getKey());
                    Properties domainDetails = ADHandler.getDomainDetails(domainVsManagerListEntry.getKey(), loginId);
                    for (int k = 0; k < searchStringList.size(); k++) {
                        adSearchString = (String) searchStringList.get(k);
                        // Each filter runs as its own search; a null or empty result adds nothing.
                        valuesList = ADHandler.getObjectsWithOutListener(domainDetails,defaultNamingContext,fieldLdapNamesArray,adSearchString);
                        if(valuesList != null && !valuesList.isEmpty()) {
                            // Results of all domains and batches are gathered before caching.
                            adValuesList.addAll(valuesList);
                        }
                    }
                }
                for(int i=0;i<adValuesList.size();i++) {
                    Properties prop = (Properties)adValuesList.get(i);
                    // Cached under the DN the directory returns, while parseMacro looks up the
                    // captured manager string, so a value that differs from that DN in case or
                    // spacing is not matched.
                    String managerDN = ((ArrayList)prop.get("distinguishedName")).get(0).toString();
                    this.managerDnVsDetails.put(managerDN,prop);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds LDAP OR filters of up to 100 escaped DN terms each. For example, 250 DNs give three
     * filters with 100, 100 and 50 terms. An empty list gives an empty result, because the final
     * check uses m = 0.
     */
    public ArrayList getSearchStringList(ArrayList<String> managerDnList){
        int m = 0;
        int chunkValue = 100;
        ArrayList searchStringList = new ArrayList();
        String searchString = "(|";
        String queryString = "";
        String managerDN = "";
        for(int i=0; i < managerDnList.size(); i++) {
            // Each DN is escaped with the fully qualified StrUtil, not the imported class of the
            // same simple name, before it enters the filter.
            managerDN = com.calvodex.ads.fw.util.StrUtil.ldapEscape(managerDnList.get(i));
            m++;
            queryString += "(distinguishedName=" + managerDN + ")";
            // m counts all terms, so with exactly 100 DNs the filter closes here at m = 100, and
            // the check after the loop sees 100 % 100 = 0 and adds nothing more.
            if (m % chunkValue == 0) {
                searchString += queryString + ")";
                searchStringList.add(searchString);
                searchString = "(|";
                queryString = "";
            }
        }
        // Closes the last, shorter filter; for 30 DNs this is the only filter produced.
        if (m % chunkValue != 0) {
            searchString += queryString + ")";
            searchStringList.add(searchString);
        }
        return searchStringList;
    }

    @Override
    public String parseMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames,boolean isHTMLEscape){
        // Passes null for objectIds, meaning every object in userProperties.
        return parseMacroForAdmin(message,rb,loginId,customLdapNames,isHTMLEscape,null);
    }

    /**
     * Renders one admin message. The values of all selected objects are merged per key and joined
     * with ", ". requestDetails macros are replaced first, then object macros.
     */
    @Override
    public String parseMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames,boolean isHTMLEscape,ArrayList<Long> objectIds){
        HashMap mgmtProps = new HashMap();
        try{
            System.out.println("request details : "+this.requestDetails);
            if(this.requestDetails.isEmpty()) {
                parseMacro(rb,loginId,customLdapNames);
            }
            // Runs after parsing, so the caller's extras fill only keys that parsing left without
            // a value.
            setAdditionalRequestDetails();
            if(userProperties!=null) {
                Iterator ite = userProperties.keys();
                while (ite.hasNext()) {
                    // Values are fetched by key, and non-map values such as the isManagerPresent
                    // flag are skipped by the instanceof check.
                    Object entry = userProperties.get((String)ite.next());
                    if(!(entry instanceof HashMap)) {
                        continue;
                    }
                    HashMap hash = (HashMap) entry;
                    // The stored objectId is a Long and objectIds holds Longs, so contains
                    // compares the numbers directly.
                    if(objectIds==null || objectIds.isEmpty() || objectIds.contains(hash.get("objectId"))) {
                        for (Object key : hash.keySet()) {
                            String ldapValue = hash.get((String)key).toString();
                            if(mgmtProps.get((String)key) != null) {
                                // Example: two objects with statuses Done and Failed give "Done,
                                // Failed"; equal values are repeated, not collapsed.
                                ldapValue = mgmtProps.get((String)key).toString() + ", " +ldapValue;
                            }
                            mgmtProps.put((String)key,ldapValue);
                        }
                    }
                }
            }
            // Adds current table values for all selected names; keys already merged are kept.
            fillPropsFromDetailsTable(customLdapNames, mgmtProps,loginId);
            // The ManagerName default starts as "-" and is never empty, so every cached manager DN
            // is appended after it, for example "-,cn=a,...". The default "-" for every other name
            // is applied only when this branch is not taken.
            if(customLdapNames.contains("ManagerName") && !mgmtProps.containsKey("ManagerName")) {
                String managerString = "-";
                for(Object key : managerDnVsDetails.keySet()) {
                    if(managerString.isEmpty()) {
                        managerString = (String)key;
                    } else {
                        managerString = managerString +","+(String)key;
                    }
                }
                mgmtProps.put("ManagerName",managerString);
            } else {
                for(String ldapName : customLdapNames){
                    if(!mgmtProps.containsKey(ldapName)){
                        mgmtProps.put(ldapName,"-");
                    }
                }
            }
            if(isHTMLEscape){
                // requestDetails are replaced first, so a macro defined in both maps takes the
                // request value.
                message=StrUtil.replaceMacrosWithHTMLEscape(requestDetails, message, rb, false);
                message=StrUtil.replaceMacrosWithHTMLEscape(mgmtProps,message,rb);
            }
            else{
                message=StrUtil.replaceMacros(requestDetails, message, rb);
                // Same order as above, without HTML escaping.
                message=StrUtil.replaceMacros(mgmtProps,message,rb);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Renders an HTML table with one column per requested name and one row per selected object. A
     * header uses the localized display name when the attribute is known. Cell values are
     * HTML-escaped, and empty cells show "-".
     */
    @Override
    public String parseMacroForAdminWithTable(AdventNetResourceBundle rb,Long loginId,ArrayList<String> customLdapNames,ArrayList<Long> objectIds){
        // Maps each localized macro label back to its resource key, because parseMacro stores
        // these values under the keys.
        HashMap rbKeyMap = new HashMap();
        rbKeyMap.put(rb.getString("jsp.login.user_name"),"jsp.login.user_name");
        rbKeyMap.put(rb.getString("admp.common.attrib_disp_name.password"),"admp.common.attrib_disp_name.password");
        rbKeyMap.put(rb.getString("client.computermanagement.domainName"),"client.computermanagement.domainName");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actiontile"),"admp.workflow.notification.macros.actiontile");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.modifiername"),"admp.workflow.notification.macros.modifiername");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.action_time"),"admp.admin.notification_template.automation.action_time");
        rbKeyMap.put(rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"),"admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.Manager"),"admp.workflow.notification.macros.Manager");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.createtime"),"admp.workflow.notification.macros.createtime");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actioname"),"admp.workflow.notification.macros.actioname");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.failure_status_macro"),"admp.admin.notification_template.automation.failure_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.description"),"admp.workflow.notification.macros.description");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.automation_name_macro"),"admp.admin.notification_template.automation.automation_name_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.subject"),"admp.workflow.notification.macros.subject");
        // Header row first, one column per requested name in list order.
        String tableString = "<Table cellpadding=\"2\" cellspacing=\"2\" border=\"1\"><tr>";
        Hashtable ldapHash = null;
        String ldapDispName = null;
        Boolean customLDAPExist = false;
        for(Iterator iterator = customLdapNames.iterator();iterator.hasNext();){
            String ldapName = (String)iterator.next();
            // Macro display names map back to their resource keys so that cells can look up the
            // stored value. Names not in this map are treated as LDAP attribute names.
            if(rbKeyMap.get(ldapName)==null){
                // Built-in attributes are checked before custom ones.
                if(attribLdapVsDetails.containsKey(ldapName)){
                    ldapHash = attribLdapVsDetails.get(ldapName);
                    ldapDispName = (String)ldapHash.get("ATTRIB_DISP_NAME");
                if(ldapDispName != null && !ldapDispName.isEmpty()){
                    // The header shows the localized display name, and customLDAPExist then
                    // enables the details-table read.
                    ldapName = rb.getString(ldapDispName);
                    customLDAPExist = true;
                }
                }
                else if(customAttribLdapVsDetails.containsKey(ldapName)){
                ldapHash = customAttribLdapVsDetails.get(ldapName);
                ldapDispName = (String)ldapHash.get("ATTRIB_DISP_NAME");
                if(ldapDispName != null && !ldapDispName.isEmpty()){
                    ldapName = rb.getString(ldapDispName);
                    customLDAPExist = true;
                }
                }
            }
            tableString += "<th>"+ldapName+"</th>";
        }
        tableString += "</tr>";
        try{
            // The list is copied before the header loop's display-name rewrites could apply, so
            // cell lookups use the original names.
            ArrayList<String> customLdapNamesDup = (ArrayList<String>)customLdapNames.clone();
            if(this.requestDetails.isEmpty()) {
                // Parses with a copy, so parseMacro's in-place removals and additions do not touch
                // the caller's list or the column order.
                parseMacro(rb,loginId,new HashSet<String>(customLdapNames));
            }
            if(userProperties!=null){
                 HashMap<String,Properties> userVsLDAPProps = new HashMap<String,Properties>();
            if(customLDAPExist){
                // The details table is queried only when at least one requested column is a known
                // directory attribute.
                userVsLDAPProps = getPropsFromDetailsTable(customLdapNames,getUserNameList(),loginId);
            }
            Iterator ite = userProperties.keys();
            HashMap hash = null;
            String userName = null;
            while (ite.hasNext()) {
                Object entry = userProperties.get((String)ite.next());
                if(!(entry instanceof HashMap)) {
                    continue;
                }
                hash = (HashMap) entry;
                // This name keys the details-table results for the object.
                userName = (String)hash.get(this.columnName);
            if(objectIds==null || objectIds.isEmpty() || objectIds.contains(hash.get("objectId"))) {
                tableString += "<tr>";
                for (Object key : customLdapNamesDup) {
                    String ldapValue = null;
                    Object rbKey = rbKeyMap.get(key);
                    // Names that are not macro labels are used as raw keys.
                    if(rbKey==null){
                        rbKey = key;
                    }
                    // Lookup order: the object's own values, then action-wide values, then the
                    // details table.
                    if(hash.containsKey(rbKey)){
                        ldapValue = hash.get(rbKey).toString();
                    }
                    else if(requestDetails.containsKey(rbKey)){
                        ldapValue = requestDetails.get(rbKey).toString();
                    }
                    else if(userVsLDAPProps.containsKey(userName)){
                        Properties props=userVsLDAPProps.get(userName);
                        if(props.get(rbKey)!=null) {
                            ldapValue = (String) props.get(rbKey);
                        }
                    }
                    // Missing or empty values show as "-".
                    if(ldapValue == null || ldapValue.equals("")){
                        tableString+="<td align=\"center\">-</td>";
                    }
                    else{
                        tableString+="<td align=\"center\">"+EscapeUtil.htmlEscape(ldapValue)+"</td>";
                    }
                }
                tableString += "</tr>";
            }
            }
           }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The closing tag is added outside the try block, so a failure still returns the rows
        // built so far inside a closed table.
        tableString+="</Table>";
        return tableString;
    }

    /**
     * Same layout and lookups as parseMacroForAdminWithTable, but a row is written only when its
     * userProperties key is in userList, so one manager's table lists just that manager's users.
     */
    @Override
    public String parseMacroForManagerWithTable(AdventNetResourceBundle rb,Long loginId,ArrayList<String> customLdapNames,ArrayList<String> userList,ArrayList<Long> objectIds){
        HashMap rbKeyMap = new HashMap();
        rbKeyMap.put(rb.getString("jsp.login.user_name"),"jsp.login.user_name");
        rbKeyMap.put(rb.getString("admp.common.attrib_disp_name.password"),"admp.common.attrib_disp_name.password");
        rbKeyMap.put(rb.getString("client.computermanagement.domainName"),"client.computermanagement.domainName");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actiontile"),"admp.workflow.notification.macros.actiontile");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.modifiername"),"admp.workflow.notification.macros.modifiername");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.action_time"),"admp.admin.notification_template.automation.action_time");
        rbKeyMap.put(rb.getString("admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro"),"admp.admin.notificationTemplate.message_content.macro.mgmt_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.Manager"),"admp.workflow.notification.macros.Manager");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.createtime"),"admp.workflow.notification.macros.createtime");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.actioname"),"admp.workflow.notification.macros.actioname");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.failure_status_macro"),"admp.admin.notification_template.automation.failure_status_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.description"),"admp.workflow.notification.macros.description");
        rbKeyMap.put(rb.getString("admp.admin.notification_template.automation.automation_name_macro"),"admp.admin.notification_template.automation.automation_name_macro");
        rbKeyMap.put(rb.getString("admp.workflow.notification.macros.subject"),"admp.workflow.notification.macros.subject");
        String tableString = "<Table cellpadding=\"2\" cellspacing=\"2\" border=\"1\"><tr>";
        Hashtable ldapHash = null;
        String ldapDispName = null;
        Boolean customLDAPExist = false;
        for(Iterator iterator = customLdapNames.iterator();iterator.hasNext();){
            String ldapName = (String)iterator.next();
            if(rbKeyMap.get(ldapName)==null){
                if(attribLdapVsDetails.containsKey(ldapName)){
                    ldapHash = attribLdapVsDetails.get(ldapName);
                    ldapDispName = (String)ldapHash.get("ATTRIB_DISP_NAME");
                if(ldapDispName != null && !ldapDispName.isEmpty()){
                    ldapName = rb.getString(ldapDispName);
                    customLDAPExist = true;
                }
                }
                else if(customAttribLdapVsDetails.containsKey(ldapName)){
                ldapHash = customAttribLdapVsDetails.get(ldapName);
                ldapDispName = (String)ldapHash.get("ATTRIB_DISP_NAME");
                if(ldapDispName != null && !ldapDispName.isEmpty()){
                    ldapName = rb.getString(ldapDispName);
                    customLDAPExist = true;
                }
                }
            }
            tableString += "<th>"+ldapName+"</th>";
        }
        tableString += "</tr>";
        try{
            // The copy keeps the cell lookups on the requested names.
            ArrayList<String> customLdapNamesDup = (ArrayList<String>)customLdapNames.clone();
            if(this.requestDetails.isEmpty()) {
                parseMacro(rb,loginId,new HashSet<String>(customLdapNames));
            }
            if(userProperties!=null){
                 HashMap<String,Properties> userVsLDAPProps = new HashMap<String,Properties>();
            if(customLDAPExist){
                userVsLDAPProps = getPropsFromDetailsTable(customLdapNames,getUserNameList(),loginId);
            }
            Iterator ite = userProperties.keys();
            HashMap hash = null;
            String userName = null;
            while (ite.hasNext()) {
                // The loop key is the userProperties key, USER_INDEX or OBJECT_ID as text, which
                // are the identifiers managerVsUsers collects.
                String objectId = (String) ite.next();
                if(!(userProperties.get(objectId) instanceof HashMap)) {
                    continue;
                }
                hash = (HashMap) userProperties.get(objectId);
                userName = (String)hash.get(this.columnName);
            // A null or empty objectIds means no objectIds filter; userList always applies.
            if((objectIds==null || objectIds.isEmpty() || objectIds.contains(hash.get("objectId"))) && userList.contains(objectId)) {
                tableString += "<tr>";
                for (Object key : customLdapNamesDup) {
                    String ldapValue = null;
                    Object rbKey = rbKeyMap.get(key);
                    if(rbKey==null){
                        rbKey = key;
                    }
                    if(hash.containsKey(rbKey)){
                        ldapValue = hash.get(rbKey).toString();
                    }
                    else if(requestDetails.containsKey(rbKey)){
                        ldapValue = requestDetails.get(rbKey).toString();
                    }
                    else if(userVsLDAPProps.containsKey(userName)){
                        Properties props=userVsLDAPProps.get(userName);
                        if(props.get(rbKey)!=null) {
                            ldapValue = (String) props.get(rbKey);
                        }
                    }
                    if(ldapValue == null || ldapValue.equals("")){
                        tableString+="<td align=\"center\">-</td>";
                    }
                    else{
                        tableString+="<td align=\"center\">"+EscapeUtil.htmlEscape(ldapValue)+"</td>";
                    }
                }
                tableString += "</tr>";
            }
            }
           }
        }catch(Exception e){
            e.printStackTrace();
        }
        tableString+="</Table>";
        return tableString;
    }

    /**
     * Passes no objectIds filter and no managerVsUsers.
     */
    @Override
    public JSONObject parseMacroForUserNotification(String subject, String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, JSONObject userVsMailId){
        return parseMacroForUserNotification(subject,message,rb,loginId,customLdapNames,userVsMailId,null,null);
    }

    @Override
    public JSONObject parseMacroForUserNotification(String subject, String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, JSONObject userVsMailId,ArrayList<Long> objectIds){
        return parseMacroForUserNotification(subject,message,rb,loginId,customLdapNames,userVsMailId,objectIds,null);
    }

    /**
     * Renders a subject and message for each selected object, keyed by its user name. The notify
     * target is the first configured mail attribute with a value other than empty or "-". If the
     * naming attribute changed and no mail value was captured, the mail IDs are resolved again
     * under the new names into userVsMailId.
     */
    @Override
    public JSONObject parseMacroForUserNotification(String subject, String message, AdventNetResourceBundle rb, Long loginId,HashSet<String> customLdapNames, JSONObject userVsMailId,ArrayList<Long> objectIds,Hashtable managerVsUsers){
        JSONObject userMailContent = new JSONObject();
        ArrayList<String> objectsName = new ArrayList<String>();
        // New name to old user name, so addresses found under new names are stored under the keys
        // used in userMailContent.
        Hashtable<String,String> newNameVsOldName = new Hashtable<String,String>();
        boolean isObjectNameChanged = false;
        String ldapKey = "";
        try {
            // The first row is read before the isEmpty check, so an empty audit DataObject fails
            // here and the exception is caught below.
            Row auditObjFirstrow = auditDO.getFirstRow("ADSMAuditObjs");
            String domainName = auditObjFirstrow.get("OBJECT_DOMAIN").toString();
            // The notify type is pinned so the attribute list chosen below is for mail and not
            // SMS.
            this.notifyType = NotificationConstants.MAIL_TYPE_ID;
            if(!auditDO.isEmpty()) {
                if(this.requestDetails.isEmpty()) {
                    parseMacro(rb,loginId,customLdapNames);
                }
                if(userProperties!=null) {
                    Iterator ite = userProperties.keys();
                    while (ite.hasNext()) {
                        String userObjectIdStr = (String)ite.next();
                        if(!(userProperties.get(userObjectIdStr) instanceof HashMap)) {
                            continue;
                        }
                        // The non-map flag key is skipped just above, since parsing it as a number
                        // would throw.
                        Long userObjectId = Long.valueOf(Long.parseLong(userObjectIdStr));
                        HashMap mgmtProps = (HashMap) userProperties.get(userObjectIdStr);
                        Long objectId = (Long)mgmtProps.get("objectId");
                        // getName gives the name used to read current table values for this
                        // object.
                        String name = getName(mgmtProps);
                        // Runs for every object, including ones the filter below leaves out.
                        fillPropsFromDetailsTable(customLdapNames,mgmtProps,name,loginId);
                        if((auditObjectIdList.contains(objectId) || this instanceof AutomationNotificationMacro) && (objectIds == null || objectIds.isEmpty() || objectIds.contains(objectId))) {
                            String userSubject = subject;
                            String userMessage = message;
                            if(userSubject != null && !userSubject.equals("")){
                            // Subjects use plain replacement, while the message below uses the
                            // HTML-escaping variant.
                            userSubject = StrUtil.replaceMacros(this.requestDetails,userSubject, rb);
                            userSubject = StrUtil.replaceMacros(mgmtProps,userSubject,rb);
                            }
                            if(userMessage != null && !userMessage.equals("")){
                                userMessage=StrUtil.replaceMacrosWithHTMLEscape(this.requestDetails,userMessage, rb, false);
                                userMessage=StrUtil.replaceMacrosWithHTMLEscape(mgmtProps,userMessage, rb);
                            }
                            // Rename detection runs only when the caller passed no resolved mail
                            // IDs. Once a match is found, every later object is added using the
                            // same key.
                            if(!isObjectNameChanged && userVsMailId.length()<1) {
                                for(Object key : mgmtProps.keySet()) {
                                    ldapKey = (String) key;
                                    // No mail value after the table fill is taken as a sign that
                                    // the address was not captured.
                                    if(this.objectId==1 && ldapKey.equalsIgnoreCase("sAMAccountName") && !mgmtProps.keySet().contains("mail")) {
                                        isObjectNameChanged = true;
                                        break;
                                    }
                                    else if((this.objectId==2||this.objectId==4) && (ldapKey.equalsIgnoreCase("name") || ldapKey.equalsIgnoreCase("full name")) && !mgmtProps.keySet().contains("mail")) {
                                        isObjectNameChanged = true;
                                        break;
                                    }
                                    else if((this.objectId==5||this.objectId==3) && ldapKey.equalsIgnoreCase("name") && !mgmtProps.keySet().contains("mail")) {
                                        isObjectNameChanged = true;
                                        break;
                                    }
                                }
                            }
                            if(isObjectNameChanged) {
                                // Keyed by the value under the matched naming key, which is the
                                // object's new name.
                                objectsName.add((String)mgmtProps.get(ldapKey));
                                newNameVsOldName.put((String)mgmtProps.get(ldapKey),mgmtProps.get("jsp.login.user_name").toString());
                            }
                            JSONObject mailContent = new JSONObject();
                            // Manager display value set by parseMacro, or empty when absent.
                            mailContent.put("manager",mgmtProps.get("admp.workflow.notification.macros.Manager")!=null?mgmtProps.get("admp.workflow.notification.macros.Manager").toString():"");

                            // Read per object; the attribute order decides which address wins.
                            ArrayList notifyAttributeList = NotificationTemplateHandler.getMailOrMobileAttributeList(domainName,notifyType);
                            String notifyValue = "";
                            // Example: with attributes A and B holding "-" and "a@x", the loop
                            // skips "-" and stops at "a@x". When every value is empty or "-",
                            // notifyValue keeps the last attribute's value, which can be "-".
                            for(int i=0;i<notifyAttributeList.size();i++){
                                notifyValue = mgmtProps.get(notifyAttributeList.get(i).toString()) != null ? mgmtProps.get(notifyAttributeList.get(i).toString()).toString() : "";
                                if(notifyValue.equals("") || notifyValue.equals("-")){
                                    continue;
                                } else {
                                    break;
                                }
                            }

                            mailContent.put("emailId",notifyValue);
                            mailContent.put("subject",userSubject);
                            mailContent.put("message",userMessage);
                            mailContent.put("objectId",mgmtProps.get("objectId"));
                            // userIndexId carries the userProperties key, USER_INDEX or OBJECT_ID
                            // as text, so callers can match the mail to managerVsUsers entries.
                            mailContent.put("userIndexId",userObjectIdStr);
                            // Keyed by user name, so two objects with the same user name overwrite
                            // each other.
                            userMailContent.put(mgmtProps.get("jsp.login.user_name").toString(),mailContent);
                        }
                    }
                    if(!objectsName.isEmpty()) {
                        // Resolves addresses under the new names and writes them under the old
                        // ones into the caller's userVsMailId.
                        setUserMailIds(objectsName,userVsMailId,newNameVsOldName,loginId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userMailContent;
    }

    @Override
    public JSONObject parseMacroForManagerNotification(String subject,String message,AdventNetResourceBundle rb,Long loginId,ArrayList<String> userList,HashSet<String> customLdapNames,String manager){
        // Passes null for objectIds.
        return parseMacroForManagerNotification(subject,message,rb,loginId,userList,customLdapNames,manager,null);
    }

    /**
     * Builds one merged mail for a manager that covers the objects in userList, whose entries are
     * userProperties keys. Differing values for the same key are joined with "," except for the
     * manager fields. Missing requested names become "-".
     */
    @Override
    public JSONObject parseMacroForManagerNotification(String subject,String message,AdventNetResourceBundle rb,Long loginId,ArrayList<String> userList,HashSet<String> customLdapNames,String manager,ArrayList<Long> objectIds){
        JSONObject mailContent = new JSONObject();
        try {
            // Automation actions run even with an empty audit; otherwise auditDO must be non-null,
            // or the catch returns an empty result.
            if(isAutomationAction || !auditDO.isEmpty()) {
                if(this.requestDetails.isEmpty()) {
                    parseMacro(rb,loginId,customLdapNames);
                }
                String ldapValue;
                String name;
                if(userProperties!=null) {
                    // One map gathers the values of every user in userList; its keys become the
                    // macros of the single mail.
                    HashMap mgmtProps = new HashMap();
                    HashMap userLdapValueHash = null;
                    HashMap hash = null;
                    ArrayList<Long> userObjectIdList = new ArrayList<Long>();
                    for(String userOjectId :userList) {
                        userLdapValueHash = new HashMap();
                        // Every entry of userList must be a userProperties key; a missing one
                        // throws and the catch returns an empty result.
                        hash = (HashMap) userProperties.get(userOjectId);
                        Long objectId = (Long)hash.get("objectId");
                        if(objectIds == null || objectIds.isEmpty() || objectIds.contains(objectId)){
                        name = getName(hash);
                        for(Object key : hash.keySet()) {
                            ldapValue = hash.get((String) key).toString();
                            // For create actions the values go straight into mgmtProps. Otherwise
                            // they are gathered per user first, so that details-table lookups can
                            // add to them before merging.
                            if(Boolean.valueOf(requestDetails.get("isCreateAction").toString())) {
                                // Example: HR then Sales gives "HR,Sales"; HR then hr keeps only
                                // hr, because values equal ignoring case are not repeated.
                                if(mgmtProps.get((String)key) != null && !ldapValue.equals("") && !mgmtProps.get((String)key).toString().equalsIgnoreCase(ldapValue)) {
                                    ldapValue = mgmtProps.get((String)key).toString() + "," +ldapValue;
                                }
                                mgmtProps.put((String)key,ldapValue);
                            } else {
                                if(userLdapValueHash.get((String)key) != null && !ldapValue.equals("") && !(userLdapValueHash.get((String)key).toString().equalsIgnoreCase(ldapValue))) {
                                    ldapValue = mgmtProps.get((String)key).toString() + "," +ldapValue;
                                }
                                userLdapValueHash.put((String)key,ldapValue);
                            }
                        }
                        // Adds this user's current table values before merging into the shared
                        // map.
                        fillPropsFromDetailsTable(customLdapNames,userLdapValueHash,name,loginId);
                        for(Object key : userLdapValueHash.keySet()) {
                            ldapValue = userLdapValueHash.get((String)key).toString();
                            // Manager fields are not joined, so the last user's value stands.
                            if(mgmtProps.get((String)key) != null && !ldapValue.equals("") && !(mgmtProps.get((String)key).toString().equalsIgnoreCase(ldapValue)) && !((String)key).equalsIgnoreCase("manager") && !((String)key).equalsIgnoreCase("ManagerName")) {
                                ldapValue = mgmtProps.get((String)key).toString() + "," +ldapValue;
                            }
                            mgmtProps.put((String)key,ldapValue);
                        }
                            // Lists the objects this mail covers, returned as objectId.
                            userObjectIdList.add(objectId);
                        }
                    }
                    for(String ldapName : customLdapNames){
                        // Empty values also become "-" here, unlike parseMacroForAdmin, which
                        // fills only missing names.
                        if(!mgmtProps.containsKey(ldapName) || mgmtProps.get(ldapName).equals("")){
                            mgmtProps.put(ldapName,"-");
                        }
                    }
                    if(subject != null && !subject.equals("")){
                    subject = StrUtil.replaceMacros(this.requestDetails,subject, rb);
                    subject = StrUtil.replaceMacros(mgmtProps,subject,rb);
                    }
                    if(message != null && !message.equals("")){
                        message=StrUtil.replaceMacrosWithHTMLEscape(this.requestDetails,message, rb, false);
                        message=StrUtil.replaceMacrosWithHTMLEscape(mgmtProps,message, rb);
                    }
                    mailContent.put("subject",subject);
                    mailContent.put("message",message);
                    mailContent.putOpt("objectId",userObjectIdList);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return mailContent;
    }

    @Override
    public String parseSMSMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames){
        // Passes null for objectIds.
        return parseSMSMacroForAdmin(message,rb,loginId,customLdapNames,null);
    }

    /**
     * Same merge as parseMacroForAdmin, but replacement is plain with no HTML escaping. The
     * details table is read only when the action is known not to be a create action.
     */
    @Override
    public String parseSMSMacroForAdmin(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames,ArrayList<Long> objectIds){
        HashMap mgmtProps = new HashMap();
        try{
            if(this.requestDetails.isEmpty()) {
                parseMacro(rb,loginId,customLdapNames);
            }
            if(userProperties!=null) {
                Iterator ite = userProperties.keys();
                while (ite.hasNext()) {
                    Object entry = userProperties.get((String)ite.next());
                    if(!(entry instanceof HashMap)) {
                        continue;
                    }
                    HashMap hash = (HashMap) entry;
                    if(objectIds==null || objectIds.isEmpty() || objectIds.contains(hash.get("objectId"))) {
                        String name = (String)hash.get(this.columnName);
                        for(Object key : hash.keySet()) {
                            String ldapValue = hash.get((String)key).toString();
                            if(mgmtProps.get((String)key) != null && !ldapValue.equals("")) {
                                ldapValue = mgmtProps.get((String)key).toString() + ", " +ldapValue;
                            }
                            mgmtProps.put((String)key,ldapValue);
                        }
                    }
                }
            }
            // isCreateAction must be present and "false"; when it is missing the table read is
            // skipped as well.
            if(requestDetails.get("isCreateAction") != null && !Boolean.valueOf(requestDetails.get("isCreateAction").toString())) {
                fillPropsFromDetailsTable(customLdapNames, mgmtProps, loginId);
            }
            if(customLdapNames.contains("ManagerName") && !mgmtProps.containsKey("ManagerName")) {
                String managerString = "-";
                for(Object key : managerDnVsDetails.keySet()) {
                    if(managerString.isEmpty()) {
                        managerString = (String)key;
                    } else {
                        managerString = managerString +","+(String)key;
                    }
                }
                mgmtProps.put("ManagerName",managerString);
            } else {
                for(String ldapName : customLdapNames) {
                    // putIfAbsent keeps values already merged.
                    mgmtProps.putIfAbsent(ldapName,"-");
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Runs outside the try block, so a message is still returned, with whatever values were
        // filled, even after a failure.
        message=StrUtil.replaceMacros(this.requestDetails,message,rb);
        message=StrUtil.replaceMacros(mgmtProps,message,rb);
        return message;
    }

    @Override
    public JSONObject parseSMSMacroForUserNotification(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames, JSONObject userVsMobileNo){
        return parseSMSMacroForUserNotification(message,rb,loginId,customLdapNames,userVsMobileNo,null);
    }

    /**
     * SMS version of parseMacroForUserNotification. Entries are keyed by user name and hold
     * mobileNo and message. Unlike the mail version there is no automation bypass: an object must
     * be in the audit selection.
     */
    @Override
    public JSONObject parseSMSMacroForUserNotification(String message, AdventNetResourceBundle rb, Long loginId, HashSet<String> customLdapNames, JSONObject userVsMobileNo,ArrayList<Long> objectIds){
        JSONObject userMailContent = new JSONObject();
        ArrayList<String> objectsName = new ArrayList<String>();
            Hashtable<String,String> newNameVsOldName = new Hashtable<String,String>();
            boolean isObjectNameChanged = false;
            String ldapKey = "";
        try{
            Row auditObjFirstrow = auditDO.getFirstRow("ADSMAuditObjs");
            String domainName = auditObjFirstrow.get("OBJECT_DOMAIN").toString();
            // Pins SMS so the attribute list below holds mobile attributes.
            this.notifyType = NotificationConstants.SMS_TYPE_ID;
            if(!auditDO.isEmpty()) {
                if(this.requestDetails.isEmpty()) {
                    parseMacro(rb,loginId,customLdapNames);
                }
                if(userProperties!=null){
                    Iterator ite = userProperties.keys();
                    while (ite.hasNext()) {
                        Object entry = userProperties.get((String)ite.next());
                        if(!(entry instanceof HashMap)) {
                            continue;
                        }
                        HashMap mgmtProps = (HashMap) entry;
                        Long objectId = (Long)mgmtProps.get("objectId");
                        if((auditObjectIdList.contains((Long)mgmtProps.get("objectId")) && (objectIds == null || objectIds.isEmpty() || objectIds.contains(objectId)))){
                            String name = getName(mgmtProps);
                            // For create actions, or when the flag is missing, names not in the
                            // map become "-" without a table read.
                            if(requestDetails.get("isCreateAction") != null && !Boolean.valueOf(requestDetails.get("isCreateAction").toString())) {
                                fillPropsFromDetailsTable(customLdapNames, mgmtProps, name,loginId);
                            } else {
                                for(String ldapName:customLdapNames){
                                    if(!mgmtProps.containsKey(ldapName)){
                                        mgmtProps.put(ldapName,"-");
                                    }
                                }
                            }
                            String userMessage = message;
                            if(userMessage != null && !userMessage.equals("")){
                            // SMS text uses plain replacement with no HTML escaping.
                            userMessage=StrUtil.replaceMacros(this.requestDetails,userMessage, rb);
                            userMessage=StrUtil.replaceMacros(mgmtProps,userMessage, rb);
                            }
                            if(!isObjectNameChanged && userVsMobileNo.length()<1) {
                                for(Object key : mgmtProps.keySet()) {
                                    ldapKey = (String) key;
                                    // Same rename checks as the mail version, keyed on a missing
                                    // mobile value.
                                    if(this.objectId==1 && ldapKey.equalsIgnoreCase("sAMAccountName") && !mgmtProps.keySet().contains("mobile")) {
                                        isObjectNameChanged = true;
                                        break;
                                    }
                                    else if((this.objectId==2||this.objectId==4) && (ldapKey.equalsIgnoreCase("name") || ldapKey.equalsIgnoreCase("full name")) && !mgmtProps.keySet().contains("mobile")) {
                                        isObjectNameChanged = true;
                                        break;
                                    }
                                    else if((this.objectId==5||this.objectId==3) && ldapKey.equalsIgnoreCase("name") && !mgmtProps.keySet().contains("mobile")) {
                                        isObjectNameChanged = true;
                                        break;
                                    }
                                }
                            }
                            if(isObjectNameChanged) {
                                objectsName.add((String)mgmtProps.get(ldapKey));
                                newNameVsOldName.put((String)mgmtProps.get(ldapKey),mgmtProps.get("jsp.login.user_name").toString());
                            }
                            JSONObject templateJSON = new JSONObject();
                            ArrayList notifyAttributeList = NotificationTemplateHandler.getMailOrMobileAttributeList(domainName,notifyType);
                            String notifyValue = "";
                            for(int i=0;i<notifyAttributeList.size();i++){
                                notifyValue = mgmtProps.get(notifyAttributeList.get(i).toString())!=null ? mgmtProps.get(notifyAttributeList.get(i).toString()).toString() : "";
                                if(notifyValue.equals("") || notifyValue.equals("-")){
                                    continue;
                                } else {
                                    break;
                                }
                            }
                            // Chosen like the mail address: the first value that is not empty or
                            // "-".
                            templateJSON.put("mobileNo",notifyValue);
                            templateJSON.put("message",userMessage);
                            userMailContent.put(mgmtProps.get("jsp.login.user_name").toString(),templateJSON);
                        }
                    }
                    if(!objectsName.isEmpty()) {
                        // Resolves numbers under new names in the audit domain and stores them by
                        // old name into userVsMobileNo.
                        setUserMobileNo(objectsName,userVsMobileNo,newNameVsOldName,loginId,domainName);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return userMailContent;
    }

    
    /**
     * Loads the requested attributes for bulk or template objects, keyed by USER_INDEX, into
     * userProperties. The base naming-attributes table is joined to each attribute table on
     * USER_CREATION_ID. Custom attributes are read afterwards, one query per user.
     */
    public JSONObject getUserProps(ArrayList<Long> userIndexList,HashSet<String> ldapNames,Long loginId,AdventNetResourceBundle rb){
        try {
            // Only attributes recorded for the first audit are loaded and, when both bounds are
            // set, only those inside the type's ATTRIB_ID range.
            ArrayList attributeList = getAttributeDetails(ldapNames,auditIds,this.attribStartRange,this.attribEndRange);
            ArrayList selectColumnList = new ArrayList();
            ArrayList tableNameList = new ArrayList<String>();
            Hashtable tableVsLdap = new Hashtable();
            // Every attribute table is reached from ADSMAUNamingAttributes through
            // USER_CREATION_ID.
            String baseTable = "ADSMAUNamingAttributes";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
            // Selects the rows of all indexed users in one query.
            Criteria crit = new Criteria(Column.getColumn(baseTable,"USER_INDEX"),userIndexList.toArray(new Long[userIndexList.size()]),8);
            for(int i=0;i<attributeList.size();i++) {
                Properties attributeProps = (Properties)attributeList.get(i);
                String tableName = attributeProps.getProperty("AU_TABLE_NAME");
                String columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");
                // Holds the column name, not the LDAP name. The tableVsLdap map built from it is
                // not read anywhere below.
                String ldapName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");
                // RELATIONAL_TYPE is read as Integer; type 1 marks the multi-valued tables handled
                // in the fill below.
                Integer relationalType = (Integer) attributeProps.get("RELATIONAL_TYPE");
                if(tableVsLdap.get(tableName)==null) {
                    tableVsLdap.put(tableName,new Hashtable());
                }
                Hashtable ldaps = (Hashtable)tableVsLdap.get(tableName);
                ldaps.put("ldapName",ldapName);
                ldaps.put("columnName",columnName);
                ldaps.put("relationType",relationalType);
                Column column = Column.getColumn(tableName, columnName);
                selectColumnList.add(column);
                // Each table other than the base table is added once for joining.
                if(!tableNameList.contains(tableName) && !baseTable.equalsIgnoreCase(tableName)) {
                    tableNameList.add(tableName);
                }
            }
            sq.addSelectColumns(selectColumnList);
            for(String tableName : (ArrayList<String>)tableNameList) {
                // USER_INDEX of every joined table is selected so rows can be picked per user
                // below.
                sq.addSelectColumn(Column.getColumn(tableName,"USER_INDEX"));
            }
            sq.addSelectColumn(Column.getColumn(baseTable,"USER_INDEX"));
            if(!ldapNames.contains("mail")) {
                sq.addSelectColumn(Column.getColumn(baseTable,"EMAIL_ADDRESS"));
            }
            if(!ldapNames.contains("mobile")) {
                sq.addSelectColumn(Column.getColumn(baseTable,"MOBILE"));
            }
            sq.setCriteria(crit);
            for(int j=0;tableNameList!=null && j<tableNameList.size();j++) {
                String joinTable = (String)tableNameList.get(j);
                if(!tableNameList.contains(baseTable) || !baseTable.equals(joinTable)) {
                    Join join = new Join(baseTable, joinTable, new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"}, 2);
                    sq.addJoin(join);
                }
            }

            // One query returns rows for all users and tables; the loop below picks them apart per
            // USER_INDEX.
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            for(Long userIndex : userIndexList) {
                for (int i = 0; i < attributeList.size(); i++) {
                    Properties props = (Properties) attributeList.get(i);
                    String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
                    String ldapName = props.getProperty("ATTRIB_LDAP_NAME");
                    String mulTable = props.getProperty("AU_TABLE_NAME");
                    Integer relType = (Integer) props.get("RELATIONAL_TYPE");
                    String ldapValue = "";
                    // Relational type 1 means a multi-valued table, and its values are joined by
                    // FcLayoutViewHandler. Other types read a single row.
                    if(relType.equals(1)) {
                        // Passes the USER_INDEX column and value so only this user's rows are
                        // joined.
                        ldapValue = FcLayoutViewHandler.getMultipleValues(dataObj, mulTable, columnName, "USER_INDEX", userIndex);
                    }
                    else{
                        // Single-valued attributes read the one row for this USER_INDEX.
                        Row row = dataObj.getRow(mulTable,new Criteria(Column.getColumn(mulTable,"USER_INDEX"),userIndex,0));
                        ldapValue = (String)row.get(columnName);
                    }
                    // A null value is left out, so the name can still be defaulted later.
                    if (ldapValue != null) {
                        if (userProperties.isNull(userIndex.toString())) {
                            userProperties.putOpt(userIndex.toString(), new HashMap());
                        }
                        HashMap mgmtProps = (HashMap) userProperties.get(userIndex.toString());
                        // Stored under the LDAP name, the key the templates use.
                        mgmtProps.put(ldapName,ldapValue);
                    }
                }
            }

            for(Long userIndex : userIndexList) {
                // Custom attributes take one query per user.
                crit = new Criteria(Column.getColumn("ADSMAUCustomAttributes", "USER_INDEX"),userIndex, 0);
                dataObj = CommonUtil.getPersistence().get("ADSMAUCustomAttributes",crit);
                if(!dataObj.isEmpty()){
                    Iterator it = dataObj.getRows("ADSMAUCustomAttributes");
                    String customAttribLdapName = null;
                    String ldapValue = null;
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        customAttribLdapName = (String) r.get("CUSTOM_ATTRIB_NAME");
                        ldapValue = (String) r.get("CUSTOM_ATTRIB_VALUE");
                        // Only requested custom names are kept.
                        if (ldapNames.contains(customAttribLdapName)) {
                            if (userProperties.isNull(userIndex.toString())) {
                                userProperties.putOpt(userIndex.toString(), new HashMap());
                            }
                            HashMap mgmtProps = (HashMap) userProperties.get(userIndex.toString());
                            if(mgmtProps.get(customAttribLdapName) != null ){
                                // Values are concatenated with no separator when a custom
                                // attribute has more than one row.
                                ldapValue = mgmtProps.get(customAttribLdapName).toString() + ldapValue;
                            }
                            // Example: two rows "a" and "b" for one custom name give "ab".
                            mgmtProps.put(customAttribLdapName, ldapValue);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return userProperties;
    }

    /**
     * Copies the audited property values for the requested names out of ADSMAuditObjProps into
     * mgmtProps. crit must narrow the rows to one object. Values are localized, and
     * accountExpires, pwdLastSet and date attributes are formatted for display.
     */
    public void getMgmtProps(DataObject dataObj,Criteria crit,HashSet<String> ldapNames, HashMap mgmtProps,Long loginId,AdventNetResourceBundle rb) {
        try{
            if(dataObj.getRows("ADSMAuditObjProps")!=null) {
                for(String ldapName : ldapNames) {
                    // Starts again from the object criterion for each name, so one name's filter
                    // does not stack onto the next.
                    Criteria criteria=crit;
                    // Usage location is stored under a resource key, so it is looked up under that
                    // key and stored back under the original name.
                    if(ldapName.equalsIgnoreCase("UsageLocation")){
                        ldapName= "admp.reports.o365.usage_Location";
                    }
                    if(criteria!=null){
                       criteria = criteria.and(new Criteria(Column.getColumn("ADSMAuditObjProps", "PROP_LDAP_NAME"), ldapName, 0));
                    }
                    else {
                        criteria=new Criteria(Column.getColumn("ADSMAuditObjProps", "PROP_LDAP_NAME"), ldapName, 0);
                    }
                    // getRow gives one matching row, so each name takes a single recorded value
                    // per object.
                    Row auditObjPropsRow=dataObj.getRow("ADSMAuditObjProps",criteria);
                    if(auditObjPropsRow!=null) {
                        String ldapValue="";
                        if(auditObjPropsRow.get("PROP_VALUE")!=null){
                        ldapValue = (String)auditObjPropsRow.get("PROP_VALUE");
                        if(ldapName.equalsIgnoreCase("accountExpires") ){
                            // 0 and -1 both mean the account never expires.
                            if(ldapValue.equals("0") || ldapValue.equals("-1")) {
                                ldapValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
                            }
                            else if (ldapValue.matches("\\d+")) {
                                // Digits are a FILETIME count turned into an expiry date text.
                                ldapValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(ldapValue),rb,loginId);
                            }
                            // Passed through the bundle, so a value stored as a resource key shows
                            // as its text.
                            ldapValue = rb.getString(ldapValue);
                        }else if(ldapName.equalsIgnoreCase("pwdLastSet")) {
                            // Turned into a days-since text before the bundle lookup.
                            ldapValue = DateTimeUtil.getDaysSincePasswordSetForAudi(ldapValue);
                            ldapValue = rb.getString(ldapValue);
                        } else if(ldapName.equalsIgnoreCase("userWorkstations") ){
                            if(ldapValue.equalsIgnoreCase("")){
                                // An empty workstation list means every computer is allowed.
                                ldapValue = rb.getString("admp.mgmt.user_mgmt.user_workstats.input.allow_all_computers");
                            }
                        } else if(!ldapName.equalsIgnoreCase("password")){
                                ldapValue = rb.getString(ldapValue);
                                ldapValue = EscapeUtil.deEscapeNewLineChars(ldapValue);
                        }
                        // Example: if mgmtProps already holds "a" for this name, a new "b" is
                        // stored as "a,b".
                        if(mgmtProps.get(ldapName) != null && !ldapValue.equals("")) {
                            ldapValue = mgmtProps.get(ldapName).toString() + "," +ldapValue;
                        }
                        if(ldapName.equalsIgnoreCase("admp.reports.o365.usage_Location")){
                            ldapName = "UsageLocation";
                        }
                        // Date formatting runs after the name is mapped back, so the attribute
                        // definitions are looked up under the requested name.
                        ldapValue = getDateFormatedLdapValue(ldapName, ldapValue, loginId);
                        }
                        // A matching row with a null PROP_VALUE still stores an empty string, so
                        // the name is not defaulted to "-" later.
                        mgmtProps.put(ldapName,ldapValue);
                    }
                }
                    // A null crit here throws a NullPointerException, which is caught below. Only
                    // a non-null crit reaches the custom-attribute step.
                    Criteria criteria=crit.and(new Criteria(Column.getColumn("ADSMAuditObjProps", "PROP_LDAP_NAME"), "customAttributes", 0));
                    // An object's custom attributes are recorded as one property whose value packs
                    // every name and value pair.
                    Row auditObjPropsRow=dataObj.getRow("ADSMAuditObjProps",criteria);
                    if(auditObjPropsRow != null && auditObjPropsRow.get("PROP_VALUE")!=null){
                    String rowValue=(String)auditObjPropsRow.get("PROP_VALUE");
                    rowValue = EscapeUtil.deEscapeNewLineChars(rowValue);
                    String customAttribProps[] =rowValue.split(",");
                    for(String customAttrib:customAttribProps){
                        // Each comma-separated entry is expected to contain "[", ":" and "<", with
                        // the name ending one character before the ":". Example: "[Dept :Sales<"
                        // gives name "Dept" and value "Sales". An entry missing these marks throws
                        // and ends the whole loop.
                        String customAttribName=customAttrib.substring(customAttrib.indexOf('[')+1,customAttrib.indexOf(':')-1);
                        String customAttribValue=customAttrib.substring(customAttrib.indexOf(':')+1,customAttrib.indexOf('<'));
                        // A later entry with the same name replaces an earlier one.
                        mgmtProps.put(customAttribName,customAttribValue);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Resets requestDetails and fills it from the first ADSMAuditDetails row: action title and
     * name, technician and formatted time. It also sets the isDeleteAction and isCreateAction
     * flags, which other methods read as strings.
     */
    public HashMap getRequestDetails(DataObject dataObj,Long loginId,AdventNetResourceBundle rb){
        this.requestDetails = new HashMap();
        try{
            // An empty DataObject leaves requestDetails empty, so lazy callers parse again.
            if(!dataObj.isEmpty()) {
                Row auditDetailsrow = dataObj.getFirstRow("ADSMAuditDetails");
                // Both parts are resource keys, giving a localized "category - action" title.
                this.requestDetails.put("admp.workflow.notification.macros.actiontile",rb.getString(auditDetailsrow.get("ACTION_CATEGORY").toString())+" - "+rb.getString(auditDetailsrow.get("ACTION_NAME").toString()));
                this.requestDetails.put("admp.workflow.notification.macros.actioname",rb.getString(auditDetailsrow.get("ACTION_NAME").toString()));
                // The technician name is shown as stored, without localization.
                this.requestDetails.put("admp.workflow.notification.macros.modifiername",auditDetailsrow.get("TECHNICIAN_NAME").toString());
                Long creationTime = (Long) auditDetailsrow.get("AUDIT_TIME");
                // Without a login, the time is formatted with login id 1.
                if(loginId == null){
                  loginId = 1L;
                }
                String actionTime = DateTimeUtil.formatDate(creationTime,loginId);
                this.requestDetails.put("admp.admin.notification_template.automation.action_time",actionTime);
                this.requestDetails.put("isDeleteAction","false");
                this.requestDetails.put("isCreateAction","false");
                // REPORT_ID decides the action kind. If it is null, equals throws and the flags
                // keep the "false" values set just above.
                Integer actionId = (Integer) auditDetailsrow.get("REPORT_ID");
                // Restore reports count as delete actions too, because the objects are matched
                // among the deleted rows.
                if(actionId.equals(ReportsUtil.DELETE_COMPUTER_MGMT_REPORT_ID) || actionId.equals(ReportsUtil.DELETE_CONTACT_MGMT_REPORT_ID)|| actionId.equals(ReportsUtil.DELETE_GROUP_MGMT_REPORT_ID) || actionId.equals(ReportsUtil.DELETE_OU_MGMT_REPORT_ID) || actionId.equals(ReportsUtil.DELETE_USER_MGMT_REPORT_ID)||actionId.equals(ReportsUtil.RESTORE_DELETED_USERS)||actionId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)||actionId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)||actionId.equals(ReportsUtil.RESTORE_DELETED_COMPUTER_REPORT_ID)) {
                    this.requestDetails.put("isDeleteAction","true");
                } else if(actionId.equals(ReportsUtil.SINGLE_COMPUTER_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_COMPUTER_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.SINGLE_CONTACT_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_CONTACT_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.SINGLE_GROUP_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_GROUP_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.SINGLE_OU_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_OU_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.SINGLE_USER_CREATION_REPORT_ID) || actionId.equals(ReportsUtil.BULK_USER_CREATION_REPORT_ID)){
                    this.requestDetails.put("isCreateAction","true");
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return this.requestDetails;
    }

    /**
     * Keeps the caller's map itself, so later changes to it show through.
     */
    public void setAdditionalDetails(HashMap requestDetails){
          this.additionalDetails = requestDetails;
    }

    /**
     * Merges the caller's extra details in without overwriting values already parsed.
     */
    public void setAdditionalRequestDetails(){
        if(this.requestDetails!=null){
            for(Object key:this.additionalDetails.keySet()){
                // Only keys with no value or a null value are filled.
                if(this.requestDetails.get(key)==null){
                    this.requestDetails.put(key,this.additionalDetails.get(key));
                }
            }
        }
        else{
            // Uses the extras map itself as requestDetails, so writes to either show in both.
            this.requestDetails = this.additionalDetails;
        }

    }

    @Override
    public Hashtable getIds() {
        return null;
    }

    @Override
    public String getStorageDir(){
        return this.storageDir;
    }
    
    /**
     * Loads the report listener by name and exports with it. 7038 is passed unchanged to its
     * constructor. PDF and HTML exports get the summary variant. Explicit objectIds take priority
     * over the ids from the audit rows.
     */
    @Override
    public void exportResults(Long loginId,String exportType,AdventNetResourceBundle rb,Long[] objectIds,String storageDir,String attachmentType) {
        try{
            AuditTask listener = null;
            // Loaded by name at run time; if the class or its Integer constructor is absent, the
            // exception is printed and nothing is exported.
            Class classToInvoke = Class.forName("com.adventnet.sym.adsm.common.webclient.audit.HDTAuditReportListener");
            Constructor<AuditTask> constructor = classToInvoke.getConstructor(new Class[]{Integer.class});
            listener = constructor.newInstance(new Object[]{7038});
            if(exportType.equalsIgnoreCase("PDF") || exportType.equalsIgnoreCase("HTML")){
                // Example: "pdf" becomes "pdf_summary", keeping the caller's case.
                exportType = exportType+"_summary";
            }
            if(objectIds!=null){
                // Explicit ids win; otherwise the OBJECT_IDs of all audit rows are exported.
                listener.exportReport(storageDir,attachmentType,exportType,loginId,objectIds,this.list,this.viewColumnList);
            } else{
                listener.exportReport(storageDir,attachmentType,exportType,loginId,this.objectIds,this.list,this.viewColumnList);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns Properties for each requested attribute recorded in the first audit's attribute
     * list, sorted by ATTRIB_ID. When both range bounds are given the ids are limited to them.
     * auditIds must be non-empty, otherwise indexing [0] throws and an empty list is returned.
     */
    public static ArrayList getAttributeDetails(HashSet<String> ldapNames, Long[] auditIds, Integer attribStartRange, Integer attribEndRange) {
        ArrayList attributeList = new ArrayList();
        DataObject dataObj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "AU_TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true));
            // The join to ADSMAuditAttribs limits candidates to attributes recorded for an audit.
            sq.addJoin(new Join("ADSMAttributeDetails","ADSMAuditAttribs",new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapNames.toArray(new String[ldapNames.size()]) , 8);
            // With only one bound given, no range filter is applied.
            if(attribStartRange != null && attribEndRange != null) {
                criteria = criteria.and(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribEndRange, 6);
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribStartRange, 4));
            }
            // Ties the result to the first audit id only.
            criteria = criteria.and(Column.getColumn("ADSMAuditAttribs", "AUDIT_ID"), auditIds[0], 0);
            // The query has no criteria itself; the criteria is applied when the rows are read
            // from the cached result.
            dataObj = CommonUtil.getCachedPersistence().get(sq);
            if(!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMAttributeDetails",criteria);
                while(ite.hasNext()) {
                    Row row = (Row)ite.next();
                    Properties prop = new Properties();
                    // Each Properties carries the id, names, table and relational type that
                    // getUserProps reads.
                    prop.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    prop.put("ATTRIB_DISP_NAME",(String)row.get("ATTRIB_DISP_NAME"));
                    prop.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    prop.put("AU_TABLE_NAME",(String)row.get("AU_TABLE_NAME"));
                    prop.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                    attributeList.add(prop);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return attributeList;
    }

    /**
     * Returns Properties for each requested attribute that has a bulk layout table, sorted by
     * ATTRIB_ID. Unlike getAttributeDetails it is not tied to an audit or an id range, filters in
     * the database and reads through uncached persistence. A failure returns the rows read so far.
     */
    public static ArrayList getAttributeDetailsForBulkTables(HashSet<String> ldapNames) {
        ArrayList attributeList = new ArrayList();
        DataObject dataObj = null;
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true));
            // Limits rows to attributes with a non-empty bulk layout table. Operator 1 is used
            // here as "not equal".
            Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), ldapNames.toArray(new String[ldapNames.size()]) , 8);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"),null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn("ADSMAttributeDetails", "BULK_LAYOUT_TABLE_NAME"),"", 1));
            // The criteria is set on the query here, so filtering happens in the database.
            sq.setCriteria(criteria);
            dataObj = CommonUtil.getPersistence().get(sq);
            if(!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMAttributeDetails");
                while(ite.hasNext()) {
                    Row row = (Row)ite.next();
                    Properties prop = new Properties();
                    prop.put("ATTRIB_ID",(Integer)row.get("ATTRIB_ID"));
                    prop.put("ATTRIB_LDAP_NAME",(String)row.get("ATTRIB_LDAP_NAME"));
                    prop.put("ATTRIB_COLUMN_NAME",(String)row.get("ATTRIB_COLUMN_NAME"));
                    prop.put("BULK_LAYOUT_TABLE_NAME",(String)row.get("BULK_LAYOUT_TABLE_NAME"));
                    prop.put("RELATIONAL_TYPE",(Integer)row.get("RELATIONAL_TYPE"));
                    attributeList.add(prop);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return attributeList;
    }

    /**
     * Joins the non-empty values of columnName for one user with ", ". In the custom-attribute
     * table the column name is a row key, so the value column is read instead.
     */
    public String getMultipleValues(DataObject dob, String tableName, String columnName, String critColumn, Long userIndex) {
        String addedValue = "";
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName,critColumn),userIndex, 0);
            // Custom attribute rows hold one name and value pair each, so the requested name
            // becomes a filter.
            if(tableName.equals("FcBulkUserCustomAttrVals")){
                crit = crit.and(new Criteria(Column.getColumn(tableName,"CUSTOM_ATTRIB_NAME"),columnName, 0));
                columnName = "CUSTOM_ATTRIB_VALUE";
            }
            Iterator it = dob.getRows(tableName,crit);
            while(it.hasNext()) {
                Row row = (Row)it.next();
                String value = (String)row.get(columnName);
                if(value != null && !value.equalsIgnoreCase("")) {
                    // Example: rows "a", "" and "b" give "a, b".
                    if(!addedValue.equalsIgnoreCase("")) {
                        addedValue = addedValue+", "+value;
                    } else {
                        addedValue = value;
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return addedValue;
    }

    /**
     * Returns one DataObject per "indexId_indexType" pair, merged from the single-value,
     * multi-value and custom-attribute tables of the template category. Every pair gets an entry,
     * even when no rows exist for it.
     */
    public static Hashtable getObjectDetailsFromDB(Long[] objectIndexIds, Integer[] objectIndexTypes,Long templateCategoryId){
        Hashtable dataObjects = new Hashtable();
        try {
        DataObject finalDO=null;
        finalDO=CommonUtil.getPersistence().constructDataObject();

        // Keys are the cross product of ids and types, so two ids and two types give four entries
        // such as "7_1".
        initializeTableDO(dataObjects,objectIndexIds,objectIndexTypes);

        //Get Single Value Details
        String singleValueTableName = FcLayoutUtil.getSingleValueTableName(templateCategoryId);
        // The id and type filters are separate IN lists, so any listed id with any listed type
        // matches.
        Criteria crit = new Criteria(Column.getColumn(singleValueTableName,"OBJECT_INDEX_ID"),objectIndexIds, 8);
        crit = crit.and(new Criteria(Column.getColumn(singleValueTableName,"OBJECT_INDEX_TYPE"),objectIndexTypes, 8));
        DataObject singleValueDO = CommonUtil.getPersistence().get(singleValueTableName,crit);
        fillDataObjects(singleValueDO,dataObjects,objectIndexIds,objectIndexTypes,singleValueTableName);
        //Get Multi values
        String[] multiValueTables = FcLayoutUtil.getFcBulkMultiValuesTables(templateCategoryId);
        // One query per multi-value table of the category.
        for(int i=0;i<multiValueTables.length;i++){
            Criteria criteria = new Criteria(Column.getColumn(multiValueTables[i],"OBJECT_INDEX_ID"),objectIndexIds, 8);
            criteria = criteria.and(new Criteria(Column.getColumn(multiValueTables[i],"OBJECT_INDEX_TYPE"),objectIndexTypes, 8));
            DataObject multiValueDO = CommonUtil.getPersistence().get(multiValueTables[i],criteria);
            fillDataObjects(multiValueDO,dataObjects,objectIndexIds,objectIndexTypes,multiValueTables[i]);
        }
        //Get Custom Attributes
        String custAttrTableName = FcLayoutUtil.getFcBulkCustomAttrTableName(templateCategoryId);
        Criteria customAttrCrit = new Criteria(Column.getColumn(custAttrTableName,"OBJECT_INDEX_ID"),objectIndexIds, 8);
        customAttrCrit = customAttrCrit.and(new Criteria(Column.getColumn(custAttrTableName,"OBJECT_INDEX_TYPE"),objectIndexTypes, 8));
        DataObject customAttrDO = CommonUtil.getPersistence().get(custAttrTableName,customAttrCrit);
        // Each fill merges into the same per-pair DataObjects, so one entry ends up with rows of
        // all tables.
        fillDataObjects(customAttrDO,dataObjects,objectIndexIds,objectIndexTypes,custAttrTableName);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObjects;
    }

    /**
     * Creates an empty DataObject for each id and type combination not already present, keyed as
     * "id_type".
     */
    private static void initializeTableDO(Hashtable dataObjects,Long[] objectIndexIds, Integer[] objectIndexTypes){
        try{
        for(Long objectIndexId : objectIndexIds){
            for(Integer objectIndexType : objectIndexTypes){
                DataObject dataObject=null;
                if(dataObjects.get(objectIndexId+"_"+objectIndexType)==null){
                    dataObject=CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType,dataObject);
                }
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sorts the rows of one table into the per-pair DataObjects by OBJECT_INDEX_ID and
     * OBJECT_INDEX_TYPE, creating an entry for a pair that was not made up front.
     */
    private static void fillDataObjects(DataObject dataObj,Hashtable dataObjects,Long[] objectIndexIds, Integer[] objectIndexTypes,String tableName){
        try{
            // Splits the result into per-row groups so that each group is merged into its own
            // pair's DataObject.
            List<DataObject> splitDataObjects= ((WritableDataObject)dataObj).getDataObjects();
            for(DataObject individualDataObject:splitDataObjects){
                // Each split group is placed by its first row's keys.
                Row individualRow=individualDataObject.getFirstRow(tableName);
                Long objectIndexId=(Long)individualRow.get("OBJECT_INDEX_ID");
                Integer objectIndexType=(Integer)individualRow.get("OBJECT_INDEX_TYPE");
                DataObject tableDataObject=(DataObject)dataObjects.get(objectIndexId+"_"+objectIndexType);
                if(tableDataObject==null){
                    tableDataObject=CommonUtil.getPersistence().constructDataObject();
                    dataObjects.put(objectIndexId+"_"+objectIndexType,tableDataObject);
                }
                // merge adds the group's rows to whatever earlier tables left there.
                tableDataObject.merge(individualDataObject);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies OU names from objectIdsWithOU onto ouName of matching userProperties entries; ids
     * without an entry are skipped.
     */
    public void setObjectOUForObjects() {
        try {
            for(Map.Entry<Long,String> object : objectIdsWithOU.entrySet()) {
                Long objectId = object.getKey();
                String objectOU = object.getValue();
                if (userProperties.has(objectId.toString())) {
                    HashMap mgmtProps = (HashMap) userProperties.get(objectId.toString());
                    mgmtProps.put("ouName", objectOU);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets "ouName" on each object in batches of 500, which keeps the IN lists bounded.
     * objectNames must be at least as long as objectIdList because it is sliced with the same
     * bounds.
     */
    public void setObjectOUForObjects(ArrayList<Long> objectIdList,ArrayList<String> objectNames,Boolean isUserIndexList) {
        try {
            int partitionSize = 500;
            int listSize = objectIdList.size();
            if(listSize > partitionSize) {
                // Example: 1200 ids give batches covering 0 to 500, 500 to 1000 and 1000 to 1200.
                for(int i = 0; i < listSize; i += partitionSize) {
                    // Copied into new lists so each batch stands apart from the source list.
                    ArrayList<Long> objectIdsSubList = new ArrayList<Long>(objectIdList.subList(i, Math.min(i + partitionSize, listSize)));
                    ArrayList<String> objectNamesSubList = new ArrayList<String>(objectNames.subList(i, Math.min(i + partitionSize, listSize)));
                    updateOUForObjects(objectIdsSubList,objectNamesSubList,isUserIndexList);
                }
            }else {
                // 500 or fewer ids go in one call.
                updateOUForObjects(objectIdList,objectNames,isUserIndexList);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes ouName for one batch. Indexed objects read OU_NAME from the bulk container rows;
     * other objects join the base table to their audit rows and read the OU's DN, or the object's
     * own DN when it is an OU.
     */
    private void updateOUForObjects(ArrayList<Long> objectIds, ArrayList<String> objectNames, Boolean isUserIndexList) {
        try {
            // O365 objects have no OU, so they keep the empty ouName set in parseMacro.
            if(!baseTableName.equalsIgnoreCase("O365Users")) {
                if(isUserIndexList) {
                    // OU names for indexed users come from FcBulkUserSelectContainerVals, where
                    // OBJECT_INDEX_ID holds the USER_INDEX.
                    SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkUserSelectContainerVals"));
                    Criteria crit = new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"), objectIds.toArray(), 8);
                    // Index type 2 is the type these bulk user container rows are stored under.
                    crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"), 2, 0));
                    query.addSelectColumn(Column.getColumn("FcBulkUserSelectContainerVals", "UNIQUE_ID"));
                    query.addSelectColumn(Column.getColumn("FcBulkUserSelectContainerVals", "OU_NAME"));
                    query.addSelectColumn(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"));
                    query.setCriteria(crit);
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    if(dataObj != null) {
                        Iterator iterator = dataObj.getRows("FcBulkUserSelectContainerVals");
                        Row objectRow = null;
                        String objectOU = null;
                        Long objectId = null;
                        while (iterator.hasNext()) {
                            objectRow = (Row) iterator.next();
                            objectOU = (String) objectRow.get("OU_NAME");
                            objectId = (Long) objectRow.get("OBJECT_INDEX_ID");
                            // Throws if a returned index has no userProperties entry, which ends
                            // the update for the rest of the batch.
                            HashMap mgmtProps = (HashMap) userProperties.get(objectId.toString());
                            mgmtProps.put("ouName", objectOU);
                        }
                    }
                }
                else{
                    String objectIdColumnName = "OBJECT_ID";
                    String resultColumnName = "OU_DN_NAME";
                    // For an OU the shown location is its own DN.
                    if(baseTableName.equalsIgnoreCase("ADSMOUDetails")){
                        resultColumnName = "DISTINGUISHED_NAME";
                    }
                    // For this action, objects are joined by SAM account name. This also changes
                    // the instance's columnName for later calls.
                    if(actionId != null && actionId.equals(1075L)) {
                        columnName = "SAM_ACCOUNT_NAME";
                    }
                    SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
                    // Join type 1 is an inner join. The audit row is matched on domain and on the
                    // object's name column.
                    query.addJoin(new Join(baseTableName,"ADSMAuditObjs",new String[]{"DOMAIN_NAME",columnName},new String[]{"OBJECT_DOMAIN","OBJECT_NAME"},1));
                    Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"), objectIds.toArray(), 8);
                    // Only live rows are matched, so a deleted object keeps the empty ouName.
                    crit = crit.and(new Criteria(Column.getColumn(baseTableName,"IS_DELETED"), 1, 0));
                    query.addSelectColumn(Column.getColumn(baseTableName,"UNIQUE_ID"));
                    query.addSelectColumn(Column.getColumn(baseTableName,resultColumnName));
                    query.addSelectColumn(Column.getColumn("ADSMAuditObjs","OBJECT_ID"));
                    query.setCriteria(crit);
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    Row objectRow = null;
                    Row auditRow = null;
                    Boolean objectOUUpdatedOrNot = false;
                    if(dataObj != null) {
                        Iterator iterator = dataObj.getRows(baseTableName);
                        // Walks both row sets in step, assuming rows come back pairwise aligned
                        // from the join.
                        Iterator iterator2 = dataObj.getRows("ADSMAuditObjs");
                        String objectOU = null;
                        Long objectId = null;
                        while (iterator.hasNext()) {
                            objectOUUpdatedOrNot = true;
                            objectRow = (Row) iterator.next();
                            auditRow = (Row) iterator2.next();
                            objectOU = (String) objectRow.get(resultColumnName);
                            objectId = (Long) auditRow.get(objectIdColumnName);
                            // Rows for objects that parseMacro did not select are skipped.
                            if(!userProperties.has(objectId.toString())) {
                                continue;
                            }
                            HashMap mgmtProps = (HashMap) userProperties.get(objectId.toString());
                            mgmtProps.put("ouName", objectOU);
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

  @Override
  public DataObject getAuditDO() {
    return auditDO;
  }

  @Override
  public Long getRequestId() {
    return null;
  }

  /**
   * Fills for all selected audit names; getUserNameList also records their GUIDs in nameVsGuidMap.
   */
  public void fillPropsFromDetailsTable(HashSet<String> customLdapNames,HashMap mgmtProps,Long loginId) throws DataAccessException{
        fillPropsFromDetailsTable(customLdapNames,mgmtProps,getUserNameList(),loginId);
  }

  /**
   * Single-name form, used per object by the user and manager builders.
   */
  public void fillPropsFromDetailsTable(HashSet<String> customLdapNames,HashMap mgmtProps,String userName,Long loginId) {
      List<String> userNameList = new ArrayList<String>();
      userNameList.add(userName);
      fillPropsFromDetailsTable(customLdapNames,mgmtProps,userNameList,loginId);
    }

    /**
     * Fills mgmtProps with the requested attributes that are not already present, reading them
     * from the attribute tables for the given names. memberOf and member are resolved through
     * linked attributes. Values for several objects are joined with ", ", and names with no source
     * become "-".
     */
    public void fillPropsFromDetailsTable(HashSet<String> customLdapNames,HashMap mgmtProps,List<String> userNameList,Long loginId){
        try {
        Map<String, List> tableColumnMap = new HashMap<String, List>();
        Map<String ,String> columnVsLdapMap = new HashMap<String ,String>();
        HashMap<String,ArrayList<Hashtable>> linkedPropsMap = new HashMap<String,ArrayList<Hashtable>>();
        boolean isMemberOfPresent=false, isMemberPresent = false;
        // Bundle of this login, used at the end to localize values.
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
        for(String ldapName :customLdapNames) {
            // Names already in the object's map or in requestDetails are skipped, so recorded
            // values win over table values.
            if(!mgmtProps.containsKey(ldapName) && !requestDetails.containsKey(ldapName)) {
                String selectColumn = "";
                String tableName = "";
                if(ldapName.equalsIgnoreCase("memberOf")){
                    isMemberOfPresent = true;
                    ArrayList<Hashtable> ldapProps = linkedPropsMap.get("memberOf");
                    if(ldapProps == null){
                        ldapProps = new ArrayList<Hashtable>();
                        linkedPropsMap.put("memberOf",ldapProps);
                    }
                    // memberOf and member are read through linked attributes after the table pass,
                    // not by column.
                    Hashtable attribDetails = attribLdapVsDetails.get("memberOf");
                    ldapProps.add(attribDetails);
                } else if(ldapName.equalsIgnoreCase("member")) {
                    isMemberPresent = true;
                    ArrayList<Hashtable> ldapProps = linkedPropsMap.get(ldapName);
                    if(ldapProps == null){
                        ldapProps = new ArrayList<Hashtable>();
                        linkedPropsMap.put(ldapName,ldapProps);
                    }
                    Hashtable attribDetails = attribLdapVsDetails.get(ldapName);
                    ldapProps.add(attribDetails);
                }
                else if(customAttribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable attribDetails = customAttribLdapVsDetails.get(ldapName);
                    selectColumn = (String)attribDetails.get("ATTRIB_COLUMN_NAME");
                    tableName = (String)attribDetails.get("TABLE_NAME");
                } else if(attribLdapVsDetails.containsKey(ldapName)) {
                    Hashtable attribDetails = attribLdapVsDetails.get(ldapName);
                    selectColumn = (String)attribDetails.get("ATTRIB_COLUMN_NAME");
                    tableName = (String)attribDetails.get("TABLE_NAME");
                }
                if(!tableName.equals("")) {
                    if(!tableColumnMap.containsKey(tableName)) {
                        tableColumnMap.put(tableName,new ArrayList<String>());
                    }
                    List<String> columnList = tableColumnMap.get(tableName);
                    columnList.add(selectColumn);
                    // One column can serve several LDAP names, so the names are joined with ";"
                    // and split again when the rows are read.
                    columnVsLdapMap.merge(selectColumn, ldapName, (a,b)->a+";"+b);
                }
            }
        }

            Map<String, Map> guidVsProps = new HashMap<String, Map>();
            // Used to match deleted objects by GUID and to resolve UNIQUE_IDs for the other
            // tables.
            List<String> guidList = getGuidList(userNameList);
            List<String> processedLdapNames = new ArrayList<String>();
            for(String tableName : tableColumnMap.keySet()){
                // The table definition gives the key and column names that decide the id column
                // and which requested columns exist.
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                List<String> primaryColumns = (List<String>)td.getPrimaryKey().getColumnList();
                // O365 rows are keyed by OBJECT_ID and other tables by UNIQUE_ID. Tables without
                // that column are skipped.
                String guidColumn = tableName.equals("O365Users") ? "OBJECT_ID" : "UNIQUE_ID";
                List<String> columnList = tableColumnMap.get(tableName);
                ArrayList tableColumns = (ArrayList)td.getColumnNames();
                if(!primaryColumns.contains(guidColumn) && !tableColumns.contains(guidColumn)) {
                    continue;
                }
                HashSet<String> selQueryColumns = new HashSet<String>();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                // Default filter: the names on this.columnName; the branches below can replace it.
                Criteria crit = new Criteria(Column.getColumn(tableName,this.columnName), userNameList.toArray(new String[userNameList.size()]), 8);
                if(tableName.equalsIgnoreCase("O365Users") && customLdapNames.contains("UsageLocation")) {
                    selectQuery.addSelectColumn(Column.getColumn("ADSMCountriesList","co"));
                    selectQuery.addSelectColumn(Column.getColumn("ADSMCountriesList","c"));
                    // Inner join to the country list so the code in USAGE_LOCATION can later be
                    // shown as a country name.
                    selectQuery.addJoin(new Join(tableName, "ADSMCountriesList", new String[]{"USAGE_LOCATION"}, new String[]{"c"}, 1));
                }
                // Deleted objects may have been renamed or reused, so the base table is matched by
                // GUID instead of by name.
                if(requestDetails.get("isDeleteAction")!=null && Boolean.valueOf(requestDetails.get("isDeleteAction").toString()) && tableName.equals(baseTableName)) {
                    crit = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"), guidList.toArray(new String[userNameList.size()]), 8);
                }
                if(!tableName.equals("O365Users")) {
                    if (requestDetails.get("isDeleteAction") != null && !Boolean.valueOf(requestDetails.get("isDeleteAction").toString())) {
                        // Live rows only, unless the action is a delete or its kind is unknown.
                        crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
                    }
                    // The domain comes from requestDetails, so parseMacro must have run; without
                    // it toString on null throws and the fill ends through the catch.
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), requestDetails.get("client.computermanagement.domainName").toString(), 0));
                }
                // Tables other than the base table are matched on UNIQUE_ID, resolved through the
                // base table by GUID. This replaces every filter built above.
                if(!tableName.equals(baseTableName)){
                    List<String> uniqueIDList = getUniqueIDList(baseTableName,requestDetails.get("client.computermanagement.domainName").toString(),guidList);
                    crit=new Criteria(Column.getColumn(tableName,"UNIQUE_ID"), uniqueIDList.toArray(), 8);
                }
                selectQuery.setCriteria(crit);
                for(String column : columnList){
                    // Columns the table does not have are dropped, so their names end as "-" at
                    // the end.
                    if(tableColumns.contains(column))
                    {
                        selectQuery.addSelectColumn(Column.getColumn(tableName,column));
                        selQueryColumns.add(column);
                    }
                }
                // Primary key columns are always selected.
                for(String column : primaryColumns) {
                    selectQuery.addSelectColumn(Column.getColumn(tableName,column));
                }
                if(!primaryColumns.contains(guidColumn) && !columnList.contains(guidColumn)) {
                    selectQuery.addSelectColumn(Column.getColumn(tableName,guidColumn));
                }
                System.out.println("selectQuery : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
                // One query per table; the results are merged per id below.
                DataObject userDO = CommonUtil.getPersistence().get(selectQuery);
                if(userDO.getRows(tableName)!=null) {
                    Iterator iterator = userDO.getRows(tableName);
                    while(iterator.hasNext()) {
                        Row row = (Row)iterator.next();
                        Object idColumn = row.get(guidColumn);
                        // The id value groups a row's values per object across tables.
                        String guid = idColumn.toString();
                        Map propsMap = guidVsProps.get(guid);
                        // Reuses the map from an earlier table for the same id, so every table's
                        // values gather per object.
                        if (propsMap == null || propsMap.isEmpty()) {
                            propsMap = new HashMap();
                        }
                        guidVsProps.put(guid, propsMap);
                        for(String column : selQueryColumns) {
                            Object rowValue = row.get(column);
                            // A null column value becomes "-".
                            String ldapValue = "-";
                            if(rowValue != null) {
                                ldapValue = String.valueOf(rowValue);
                            }
                            String ldapNames = columnVsLdapMap.get(column);
                            // A column shared by several names stores the same value under each of
                            // them.
                            for(String ldapName : ldapNames.split(";")){
                                // Names recorded here are not given the final "-" default.
                                processedLdapNames.add(ldapName);
                                // Data handler type 3 allows repeated values, which are joined
                                // with ";" instead of overwriting.
                                if(customAttribLdapVsDetails.get(ldapName) != null && customAttribLdapVsDetails.get(ldapName).get("DATA_HANDLER_TYPE").equals(3L) && propsMap.containsKey(ldapName)) {
                                    String value = (String)propsMap.get(ldapName);
                                    value += ";"+ldapValue;
                                    propsMap.put(ldapName,value);
                                } else {
                                    if(ldapName.equalsIgnoreCase("UsageLocation") && ldapValue != null && !ldapValue.isEmpty()){
                                        Row countryNameRow = userDO.getRow("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "c"), ldapValue, 0));
                                        // Falls back to the code when the country list has no
                                        // match.
                                        ldapValue = countryNameRow != null ? countryNameRow.getString("co") : ldapValue;
                                    }
                                    propsMap.put(ldapName,getDateFormatedLdapValue(ldapName,ldapValue,loginId));
                                }
                            }
                        }
                    }

                }
            }

            if(isMemberOfPresent) {
                // Linked lookups use the ids gathered from the table pass, so objects no table
                // returned get no memberOf value.
                ArrayList<Long> uniqueIDList = new ArrayList<Long>();
                for(String guid : guidVsProps.keySet()){
                    // The keys must be numeric UNIQUE_ID values here, since each is parsed as a
                    // Long.
                    uniqueIDList.add(Long.valueOf(guid));
                }
                ArrayList<Hashtable> tableValues = linkedPropsMap.get("memberOf");
                ArrayList<String> colList = new ArrayList<String>();
                for(Hashtable props : tableValues){
                    String columnName = (String)props.get("ATTRIB_COLUMN_NAME");
                    colList.add(columnName);
                }
                // Uses the domainName field from init, not the audit domain.
                Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(uniqueIDList, loginId, domainName, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, false, true,"default");
                for(String guid : guidVsProps.keySet()) {
                    Map<String,String> props = guidVsProps.get(guid);
                    ArrayList<Properties> linkedAttrVals = linkedAttrProp.get(Long.valueOf(guid));
                    List<String> groupList = new ArrayList<String>();
                    if (linkedAttrVals != null && !linkedAttrVals.isEmpty()) {
                        for (Properties attrProps : linkedAttrVals) {
                            groupList.add((String) attrProps.get("MEMBER_OF"));
                        }
                    }
                    // Stored as a list's text, for example "[g1, g2]", or "[]" when there are
                    // none.
                    props.put("memberOf", groupList.toString());
                }
            }

            if(isMemberPresent){
                ArrayList<Long> uniqueIDList = new ArrayList<Long>();
                // Members are resolved only for groups (objectId 2).
                if(objectId.equals(2)){
                    for(String guid : guidVsProps.keySet()){
                        uniqueIDList.add(Long.valueOf(guid));
                    }
                    ArrayList<Hashtable> tableValues = linkedPropsMap.get("member");
                    ArrayList<String> colList = new ArrayList<String>();
                    for(Hashtable props : tableValues){
                        String columnName = (String)props.get("ATTRIB_COLUMN_NAME");
                        colList.add(columnName);
                    }
                    Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMembers(uniqueIDList, loginId, domainName, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, false, true,"default");
                    for(String guid : guidVsProps.keySet()) {
                        Map<String,String> props = guidVsProps.get(guid);
                        ArrayList<Properties> linkedAttrVals = linkedAttrProp.get(Long.valueOf(guid));
                        List<String> groupList = new ArrayList<String>();
                        if (linkedAttrVals != null && !linkedAttrVals.isEmpty()) {
                            for (Properties attrProps : linkedAttrVals) {
                                groupList.add((String) attrProps.get("MEMBERS"));
                            }
                        }
                        props.put("member", groupList.toString());
                    }
                }
            }

            for(String guid : guidVsProps.keySet()) {
                Map<String,String> props = guidVsProps.get(guid);
                for(String ldapName : props.keySet()){
                    // Values are passed through the resource bundle, so a stored resource key
                    // shows as its localized text.
                    String ldapValue = rb.getString(props.get(ldapName));
                    if(mgmtProps.get(ldapName) != null) {
                        // Example: two objects with titles Dev and QA give "Dev, QA".
                        ldapValue = mgmtProps.get(ldapName).toString() + ", " +ldapValue;
                    }
                    mgmtProps.put(ldapName,ldapValue);
                }
            }

            for(String ldapName :customLdapNames) {
                // Names with no source at all become "-".
                if(!processedLdapNames.contains(ldapName) && !mgmtProps.containsKey(ldapName)) {
                    mgmtProps.put(ldapName, "-");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills nameVsGuidMap from the base table for the audited names, once only. O365 is keyed by
     * OBJECT_ID, while other tables match live rows only and are keyed by OBJECT_GUID.
     */
    private void initGuidMap() {
        try{
            // Runs during init, so auditDO must already be set.
            if (this.auditDO != null && !this.auditDO.isEmpty()) {
                Row auditObjFirstrow = null;
                auditObjFirstrow = this.auditDO.getFirstRow("ADSMAuditObjs");
                String domainName = auditObjFirstrow.get("OBJECT_DOMAIN").toString();
                List<String> userNameList = null;
                Hashtable hash = null;
                // getUserNameList already records name to GUID pairs for audit rows that carry a
                // GUID, and then the map is not empty and the query below does not run.
                userNameList = getUserNameList();
                if(this.nameVsGuidMap.isEmpty()) {
                    String nameColumn = this.columnName;
                    // Falls back to SAM_ACCOUNT_NAME for the user table when no name column is
                    // set.
                    if(baseTableName.equalsIgnoreCase("ADSMUserGeneralDetails") && (nameColumn == null || nameColumn.isEmpty())){
                        nameColumn = "SAM_ACCOUNT_NAME";
                    }
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
                    Criteria criteria = new Criteria(Column.getColumn(baseTableName, this.columnName), userNameList.toArray(), 8);
                    // requestDetails is normally still empty during init, so this filter is then
                    // skipped.
                    if(requestDetails.get("isDeleteAction")!=null && !Boolean.valueOf(requestDetails.get("isDeleteAction").toString())) {
                        criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "IS_DELETED"),1, 0));
                    }
                    if(!baseTableName.equals("O365Users")) {
                        criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0));
                    }
                    String guidColumn = "OBJECT_GUID";
                    if(baseTableName.equals("O365Users")){
                        guidColumn = "OBJECT_ID";
                    }
                    else{
                        // UNIQUE_ID is selected too for tables other than O365Users.
                        selectQuery.addSelectColumn(Column.getColumn(baseTableName,"UNIQUE_ID"));
                        criteria = criteria.and(new Criteria(Column.getColumn(baseTableName,"IS_DELETED"),"1", 0));
                    }
                    selectQuery.setCriteria(criteria);
                    selectQuery.addSelectColumn(Column.getColumn(baseTableName,guidColumn));
                    selectQuery.addSelectColumn(Column.getColumn(baseTableName,nameColumn));
                    Iterator iterator = CommonUtil.getPersistence().get(selectQuery).getRows(baseTableName);
                    Row row = null;
                    String name = null;
                    String guid = null;
                    while (iterator.hasNext()) {
                        row = (Row) iterator.next();
                        name = row.get(nameColumn).toString();
                        guid = row.get(guidColumn).toString();
                        // A later row with the same name overwrites the earlier GUID.
                        this.nameVsGuidMap.put(name, guid);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * In automation mode the names come from objNameList. Otherwise they come from the selected
     * audit rows, using the propsColumnname property value when present and the object name
     * otherwise. As a side effect this records name to GUID in nameVsGuidMap.
     */
    private List<String> getUserNameList() throws DataAccessException {
        List userNameList = new ArrayList();
        if(this.isAutomationAction) {
            // Returns the field itself, not a copy, so a caller that changes the list changes it
            // for later calls.
            return this.objNameList;
        }
        if(this.auditDO != null && !this.auditDO.isEmpty() && this.baseTableName != null) {
            Iterator auditObjrows = auditDO.getRows("ADSMAuditObjs");
            Row row = null;
            while(auditObjrows.hasNext()){
                row = (Row) auditObjrows.next();
                // Only selected rows are used, so auditObjectIdList must be non-null.
                if(auditObjectIdList.contains((Long)row.get("OBJECT_ID"))){
                    String guid = (String) row.get("OBJECT_GUID");
                    // Looks for a recorded property named propsColumnname on this object, FullName
                    // for type 4.
                    Criteria cri = new Criteria(Column.getColumn("ADSMAuditObjProps","PROP_LDAP_NAME"),propsColumnname ,0);
                    cri = cri.and(new Criteria(Column.getColumn("ADSMAuditObjProps","OBJECT_ID"),(Long) row.get("OBJECT_ID"),0));
                    Row propRow = auditDO.getRow("ADSMAuditObjProps",cri);
                    if(propRow != null) {
                        // The property value wins over OBJECT_NAME as the name.
                        userNameList.add(propRow.get("PROP_VALUE").toString());
                        if(guid != null && !guid.isEmpty()){
                            nameVsGuidMap.put(propRow.get("PROP_VALUE").toString(),guid);
                        }
                    }else{
                        // Falls back to OBJECT_NAME when no such property was recorded.
                        userNameList.add(row.get("OBJECT_NAME").toString());
                        if(guid != null && !guid.isEmpty()){
                            nameVsGuidMap.put(row.get("OBJECT_NAME").toString(),guid);
                        }
                    }
                }
            }
        }
        return userNameList;
    }

    public Long[] getObjectIds(){
        return this.objectIds;
    }

    public ArrayList<Long> getAuditObjectIdList() {
        return this.auditObjectIdList;
    }

    @Override
    public JSONObject getObjectProperties(){
        return this.userProperties;
    }

    /**
     * Returns GUIDs in the same order as userNameList. An empty list returns every known GUID, and
     * names without one add a null or are logged and skipped.
     */
    @Override
    public List<String> getGuidList(List<String> userNameList) {
        List guidList = new ArrayList();
        if(nameVsGuidMap != null && !nameVsGuidMap.isEmpty()) {
            if(!userNameList.isEmpty()) {
                for (String username : userNameList) {
                    try {
                        // A name absent from the map makes get throw, which is caught, so that
                        // name adds nothing and later GUIDs move up one place.
                        guidList.add(nameVsGuidMap.get(username));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // With no names, every mapped GUID is returned in the map's key order.
                Iterator iterator = nameVsGuidMap.keys();
                while(iterator.hasNext()){
                    String key = (String)iterator.next();
                    try {
                        guidList.add(nameVsGuidMap.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return guidList;
    }

    /**
     * Maps GUIDs to UNIQUE_ID values in one domain. Deleted rows are not excluded. An empty
     * guidList gives an empty IN list.
     */
    private List<String> getUniqueIDList(String tableName,String domainName, List<String> guidList)  throws DataAccessException {
        List uniqueIDList = new ArrayList();
        String guidColumn = "OBJECT_GUID";
        String uniqueIDColumn = "UNIQUE_ID";
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        Criteria criteria=new Criteria(Column.getColumn(tableName,guidColumn), guidList.toArray(),8);
        criteria=criteria.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0));
        selectQuery.setCriteria(criteria);
        selectQuery.addSelectColumn(Column.getColumn(tableName,guidColumn));
        selectQuery.addSelectColumn(Column.getColumn(tableName,uniqueIDColumn));
        Iterator iterator = CommonUtil.getPersistence().get(selectQuery).getRows(tableName);
        Row row = null;
        String uniqueID = null;
        while (iterator.hasNext()) {
            row = (Row) iterator.next();
            // Returned as text; callers pass the list straight into an IN filter.
            uniqueID = row.get(uniqueIDColumn).toString();
            uniqueIDList.add(uniqueID);
        }
        return uniqueIDList;
    }

    @Override
    public boolean isAutomationAction(){
        return this.isAutomationAction;
    }

    public String getBaseTableName() {
        return this.baseTableName;
    }

    public String getColumnName() {
        return this.columnName;
    }

    /**
     * Returns a new list on each call, empty when no audit ids were read.
     */
    public ArrayList<Long> getAuditIdList(){
        ArrayList<Long> auditIdList =  new ArrayList<Long>();
        if (this.auditIds != null && this.auditIds.length>0) {
            auditIdList = new ArrayList<Long>(Arrays.asList(this.auditIds));
        }
        return auditIdList;
    }

    public HashMap getRequestDetails() {
        return this.requestDetails;
    }

    /**
     * Automation objects are named by their user name entry and others by the name column value.
     */
    protected String getName(HashMap hash) {
        if(this.isAutomationAction) {
            return (String)hash.get("jsp.login.user_name");
        }
        return (String)hash.get(this.columnName);
    }

    /**
     * Turns raw stored values into display text: FILETIME dates, never-expires and not-applicable
     * markers, and days until expiry. Empty, null and "-" become "-". Values that need no
     * formatting come back unchanged, and a parse failure returns the value as it was when the
     * failure happened.
     */
    private String getDateFormatedLdapValue(String ldapName,String ldapValue,Long loginId){
        try {
            // Values that mean "none" come back as "-" before any lookup.
            if(ldapValue == null || ldapValue.isEmpty() || ldapValue.equals("-")){
            return "-";
            }
            // The incoming value is kept for the special cases at the end, which ignore any
            // formatting done in between.
            String ldapValueTemp=ldapValue;
            AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(loginId);
            // Custom definitions first, then built-in ones.
            Hashtable attribDetails = customAttribLdapVsDetails.get(ldapName);
            if(attribDetails == null) {
                attribDetails = attribLdapVsDetails.get(ldapName);
            }
                if(ldapName.equalsIgnoreCase("pwdLastSet")){
                // For pwdLastSet, 0 means the password must change at next logon, and -1 means it
                // need not.
                if(ldapValueTemp.equals("0")) {
                    return rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_true");
                }
                else if(ldapValueTemp.equals("-1")) {
                    return rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon_false");
                }
            }
            // Only attributes with a known definition get date formatting.
            if(attribDetails != null && !(ldapValue == null || ldapValue.equals("-")|| ldapValue.isEmpty())){
                // DATA_HANDLER_TYPE is cast to Long, so the definitions must store it as Long.
                Long dataHandlerType = (Long) attribDetails.get("DATA_HANDLER_TYPE");
                String transformerClass = (String)attribDetails.get("TRANSFORMER_CLASS");
                // Handler 9 is always a date. Handler 10 is a date only with the custom fields
                // transformer or for the attributes in dateTimeCol.
                if (dataHandlerType != null && (dataHandlerType.equals(9L) || (dataHandlerType.equals(10L) && (transformerClass != null && "com.adventnet.sym.adsm.common.webclient.transformers.CustomFieldsTransformers".equalsIgnoreCase(transformerClass) || this.dateTimeCol.contains(ldapName))))){
                    if(ldapName.equals("accountExpires")){
                        // 0 and -1 both mean the account never expires.
                        if(ldapValue.equals("0") || ldapValue.equals("-1")){
                            ldapValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
                        }
                        else if(ldapValue.matches("\\d+")){
                            // Digits are a FILETIME count shown as the account expiry date.
                            ldapValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(ldapValue),rb,loginId);
                        }
                    }
                    else{
                        // Other date attributes are read as FILETIME counts; a value that is not a
                        // number throws and comes back unchanged.
                        ldapValue = DateTimeUtil.getDateFromFileTime(Long.valueOf(ldapValue),loginId);
                    }
                }
            }
            // Checked against the original value, so earlier formatting does not affect these
            // special cases.
            if(ldapName.equals("pwdExpiryDate")){
                if(ldapValueTemp.equals("-1")){
                    return rb.getString("admp.reports.user.account_exp_date.never_expires");
                }
                else if(ldapValueTemp.equals("0")){
                    return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
                }
                else if(ldapValueTemp.matches("\\d+")) {
                    // Digits are formatted as a time value directly.
                    return DateTimeUtil.formatDate(Long.valueOf(ldapValueTemp),loginId);
                }
            }
            if(ldapName.equals("daysToExpirePwd")){
                if(ldapValueTemp.equals("0") || ldapValueTemp.equals("-1")){
                    return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
                }
                else if(ldapValueTemp.matches("\\d+")) {
                    // Digits are turned into a days-to-expire text.
                    return DateTimeUtil.getDaysToExpire(ldapValueTemp,rb);
                }
            }
            if(ldapName.equals("daysToExpireAccount")){
                if(ldapValueTemp.equals("0") || ldapValueTemp.equals("-1")){
                    return rb.getString("admp.reports.user.pwd_exp_date.not_applicable");
                }
                else if(ldapValueTemp.matches("\\d+")) {
                    Long accountExpiryDateTemp = Long.valueOf(ldapValueTemp);
                    // Converted from FILETIME before the days are counted.
                    Long accountExpiryDateParsing = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
                    return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
                }
                else{
                    // Values that are not plain digits, such as negative counts, take the same
                    // conversion; one that is not a number throws and comes back unchanged.
                    Long accountExpiryDateTemp = Long.valueOf(ldapValueTemp);
                    Long accountExpiryDateParsing = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(accountExpiryDateTemp);
                    return DateTimeUtil.getDaysToExpire(accountExpiryDateParsing.toString(), rb);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ldapValue;
    }

    /**
     * Returns user name mapped to Properties of the requested attributes, for the table views.
     * Each column maps to a single LDAP name here, so the last name requested for a shared column
     * wins.
     */
    public HashMap<String,Properties> getPropsFromDetailsTable(ArrayList<String> customLdapNames,List<String> userNameList,Long loginId){
        HashMap<String,Properties> userVsProps = new HashMap<String,Properties>();
        try {
            Map<String, List> tableColumnMap = new HashMap<String, List>();
            Map<String ,String> columnVsLdapMap = new HashMap<String ,String>();
            Map<Long ,String> uniqueIDVsUserName = new HashMap<Long, String>();
            HashMap<String,ArrayList<Hashtable>> linkedPropsMap = new HashMap<String,ArrayList<Hashtable>>();
            boolean isMemberOfPresent=false, isMemberPresent = false;
            for(String ldapName :customLdapNames) {
                // This checks userProperties' top-level keys, which are object ids, so in practice
                // only requestDetails filters anything out.
                if(!userProperties.has(ldapName) && !requestDetails.containsKey(ldapName)) {
                    String selectColumn = "";
                    String tableName = "";
                    if(ldapName.equalsIgnoreCase("memberOf")){
                        isMemberOfPresent = true;
                        ArrayList<Hashtable> ldapProps = linkedPropsMap.get("memberOf");
                        if(ldapProps == null){
                            ldapProps = new ArrayList<Hashtable>();
                            linkedPropsMap.put("memberOf",ldapProps);
                        }
                        Hashtable attribDetails = attribLdapVsDetails.get("memberOf");
                        ldapProps.add(attribDetails);
                    } else if(ldapName.equalsIgnoreCase("member")) {
                        isMemberPresent = true;
                        ArrayList<Hashtable> ldapProps = linkedPropsMap.get(ldapName);
                        if(ldapProps == null){
                            ldapProps = new ArrayList<Hashtable>();
                            linkedPropsMap.put(ldapName,ldapProps);
                        }
                        Hashtable attribDetails = attribLdapVsDetails.get(ldapName);
                        ldapProps.add(attribDetails);
                    }

                    else if(customAttribLdapVsDetails.containsKey(ldapName)) {
                        Hashtable attribDetails = customAttribLdapVsDetails.get(ldapName);
                        selectColumn = (String)attribDetails.get("ATTRIB_COLUMN_NAME");
                        tableName = (String)attribDetails.get("TABLE_NAME");
                    } else if(attribLdapVsDetails.containsKey(ldapName)) {
                        Hashtable attribDetails = attribLdapVsDetails.get(ldapName);
                        selectColumn = (String)attribDetails.get("ATTRIB_COLUMN_NAME");
                        tableName = (String)attribDetails.get("TABLE_NAME");
                    }
                    if(!tableName.equals("")) {
                        if(!tableColumnMap.containsKey(tableName)) {
                            tableColumnMap.put(tableName,new ArrayList<String>());
                        }
                        List<String> columnList = tableColumnMap.get(tableName);
                        columnList.add(selectColumn);
                        columnVsLdapMap.put(selectColumn,ldapName);
                    }
                }
            }
            for(String tableName : tableColumnMap.keySet()){
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                ArrayList tableColumns = (ArrayList)td.getColumnNames();
                List<String> columnList = tableColumnMap.get(tableName);
                List<String> selQueryColumns = new ArrayList<String>();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
                // Default filter: the names on this.columnName, limited below to live rows in the
                // audit domain.
                Criteria crit = new Criteria(Column.getColumn(tableName,this.columnName), userNameList.toArray(new String[userNameList.size()]), 8);
                if(!tableName.equals("O365Users")) {
                    if (requestDetails.get("isDeleteAction") != null && !Boolean.valueOf(requestDetails.get("isDeleteAction").toString())) {
                        crit = crit.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
                    }
                    crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), requestDetails.get("client.computermanagement.domainName").toString(), 0));
                }
                // Other tables are matched on UNIQUE_ID, resolved through the names' GUIDs; this
                // replaces the name filter.
                if(!tableName.equals(baseTableName)){
                    List<String> guidList = getGuidList(userNameList);
                    List<String> uniqueIDList = getUniqueIDList(baseTableName,requestDetails.get("client.computermanagement.domainName").toString(),guidList);
                    crit=new Criteria(Column.getColumn(tableName,"UNIQUE_ID"), uniqueIDList.toArray(), 8);
                }
                selectQuery.setCriteria(crit);
                for(String column : columnList){
                    if(tableColumns.contains(column))
                    {
                        selectQuery.addSelectColumn(Column.getColumn(tableName,column));
                        selQueryColumns.add(column);
                    }
                }
                // The name column is added so each row can be assigned to its user.
                if(!selQueryColumns.contains(this.columnName)&& tableColumns.contains(this.columnName)){
                    selectQuery.addSelectColumn(Column.getColumn(tableName,this.columnName));
                }
                String guidColumn = "UNIQUE_ID";
                if(tableName.equals("O365Users")){
                    guidColumn = "OBJECT_ID";
                }
                selectQuery.addSelectColumn(Column.getColumn(tableName,guidColumn));
                System.out.println("GetProps SelectQuery : "+RelationalAPI.getInstance().getSelectSQL(selectQuery));
                DataObject userDO = CommonUtil.getPersistence().get(selectQuery);
                if(userDO.getRows(tableName)!=null) {
                    Iterator iterator = userDO.getRows(tableName);
                    while(iterator.hasNext()) {
                        Row row = (Row)iterator.next();
                        // Cast to Long, so the id column must hold numbers here.
                        Long idColumn = (Long)row.get(guidColumn);
                        String userName = (String)row.get(this.columnName);
                        // Values for one user from several tables go into the same Properties.
                        Properties props = userVsProps.get(userName);
                        if (props == null || props.isEmpty()) {
                            props = new Properties();
                        }
                        for(String column : selQueryColumns) {
                            Object rowValue = row.get(column);
                            String ldapValue = "-";
                            if(rowValue != null) {
                                ldapValue = String.valueOf(rowValue);
                            }
                            String ldapName = columnVsLdapMap.get(column);
                            // Formats dates and special markers for display.
                            ldapValue = getDateFormatedLdapValue(ldapName,ldapValue,loginId);
                            props.put(ldapName,ldapValue);
                        }
                        userVsProps.put(userName,props);
                        // Remembers each id's user so the linked lookups below write into the
                        // right Properties.
                        uniqueIDVsUserName.put(idColumn,userName);
                    }

                }
            }

            if(isMemberOfPresent) {
                ArrayList<Long> uniqueIDList = new ArrayList<Long>(uniqueIDVsUserName.keySet());
                ArrayList<Hashtable> tableValues = linkedPropsMap.get("memberOf");
                ArrayList<String> colList = new ArrayList<String>();
                for(Hashtable props : tableValues){
                    String columnName = (String)props.get("ATTRIB_COLUMN_NAME");
                    colList.add(columnName);
                }
                Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(uniqueIDList, loginId, domainName, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, false, true,"default");
                for(Long uniqueId : uniqueIDVsUserName.keySet()) {
                    Properties props = userVsProps.get(uniqueIDVsUserName.get(uniqueId));
                    ArrayList<Properties> linkedAttrVals = linkedAttrProp.get(uniqueId);
                    List<String> groupList = new ArrayList<String>();
                    if (linkedAttrVals != null && !linkedAttrVals.isEmpty()) {
                        for (Properties attrProps : linkedAttrVals) {
                            groupList.add((String) attrProps.get("MEMBER_OF"));
                        }
                    }
                    // Stored as a list's text, for example "[g1, g2]".
                    props.put("memberOf", groupList.toString());
                }
            }

            // Members are resolved only for groups.
            if(isMemberPresent && (objectId.equals(2))){
                ArrayList<Long> uniqueIDList = new ArrayList<Long>(uniqueIDVsUserName.keySet());
                ArrayList<Hashtable> tableValues = linkedPropsMap.get("member");
                ArrayList<String> colList = new ArrayList<String>();
                for(Hashtable props : tableValues){
                    String columnName = (String)props.get("ATTRIB_COLUMN_NAME");
                    colList.add(columnName);
                }
                Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMembers(uniqueIDList, loginId, domainName, colList.toArray(new String[colList.size()]), LinkedAttributesUtil.ALL_TYPES, false, true,"default");
                for(Long uniqueId : uniqueIDVsUserName.keySet()) {
                    Properties props = userVsProps.get(uniqueIDVsUserName.get(uniqueId));
                    ArrayList<Properties> linkedAttrVals = linkedAttrProp.get(uniqueId);
                    List<String> groupList = new ArrayList<String>();
                    if (linkedAttrVals != null && !linkedAttrVals.isEmpty()) {
                        for (Properties attrProps : linkedAttrVals) {
                            groupList.add((String) attrProps.get("MEMBERS"));
                        }
                    }
                    props.put("member", groupList.toString());
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
        return userVsProps;
    }

}
