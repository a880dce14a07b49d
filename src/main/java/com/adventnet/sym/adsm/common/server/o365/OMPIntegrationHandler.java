/*
 * Connects the ADMP side of the product to the OMP Office 365 module through static helpers that
 * read and write shared tables via the persistence layer. OMP action ids are mapped to ADMP
 * actions in OMPActionsMappingTable, and that mapping drives auditing, notification, and the
 * translation of ADMP role permissions into OMP role actions and tenant delegations. For
 * technician updates, the role, domain and license helpers delete the old rows at once and queue
 * new rows into one DataObject; updateOMPHelpDeskTechnician adds that queue in one call and only
 * then drops the user's sessions. Other helpers fill account detail JSON, page Microsoft Graph
 * delta queries into a listener while keeping the delta link, start reports and format report
 * cells. Most methods print exceptions and return a default instead of throwing.
 */
package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.refresh.WAADRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.SessionListener;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.delegation.HDTRoleHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIException;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.msrestapi.token.AppCredential;
import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.reports.ReportsJob;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.SchedulerUtil;
import com.calvodex.o365.server.virtualtenants.VirtualTenantsHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static, and besides constants the only fields are the
 * two library-name strings.
 */
public class OMPIntegrationHandler {
	
    private static String O365_DOTNET3_DLL = "CalvoDexO365Reports_dotnet_3";
    /**
     * Passed to System.loadLibrary by loadDLL, so it is a bare library name that the JVM maps to a
     * platform file name and searches for on java.library.path.
     */
    private static String O365_DOTNET_DLL = "ManageEngineO365Reports"; 

    /**
     * Values written to the TYPE column of delegated license rows;
     * addLicenseRowsToTechnicianDelegatedObjects picks 1, 2 or 3 depending on which scope argument
     * is non-null.
     */
    private static final int LICENSE_LIMIT_TYPE_USER = 1;
    private static final int LICENSE_LIMIT_TYPE_DOMAIN = 2;
    private static final int LICENSE_LIMIT_TYPE_VTENANT = 3;
    /**
     * Used as the Row type for license delegation rows, while updateOMPHelpDeskTechnicianLicenses
     * deletes from the same table by the literal name, so the two spellings must stay equal.
     */
    public static final String DOMAIN_TECHNICIAN_DELEGATED_LICENSES = "O365TechnicianDelegatedLicenses";

	/**
	 * Fills accountDetails for a tenant linked to AD. It writes the dir-sync flag with its
	 * localized label, the linked AD domains as an array and as a joined string, and the user
	 * source-anchor attribute as an id and an LDAP name. When the domain configuration or its AD
	 * links are missing, an error object is appended to the ERRORS array instead. Nothing is
	 * returned and nothing is thrown, so keys written before a failure stay in place.
	 */
	public static void addHybridAccountDetails(JSONObject accountDetails, Long o365AccID, ADSResourceBundle rb)
    {

        try
        {
            // The OMP account id is converted to the WAAD domain id, which is the key for every
            // table read in this method.
            Long waadAccountId = O365MgmtHandler.getWaadAccountIDFromOMPValue(o365AccID);


            Criteria o36AccountCrit = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadAccountId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", o36AccountCrit);
            if (!dataObject.isEmpty())
            {

                // Only the first configuration row for the domain id is read.
                Row waadAccountRow = dataObject.getRow("ADSMWAADDomainConfiguration");
                Boolean dirSyncEnabled = (Boolean)waadAccountRow.get("IS_DIR_SYNC_ENABLED");


                // IS_DIR_SYNC_ENABLED must be non-null here; a null value throws on unboxing and
                // the whole method exits through the catch.
                if (dirSyncEnabled)
                {
                    // The flag is stored as the string "True" or "False", not as a JSON boolean,
                    // next to a separately localized display label.
                    accountDetails.put("IS_DIR_SYNC_ENABLED", "True");
                    accountDetails.put("DIR_SYNC_VALUE", rb.getString("admp.common.attribvalue.true"));
                }
                else{
                    accountDetails.put("IS_DIR_SYNC_ENABLED", "False");
                    accountDetails.put("DIR_SYNC_VALUE", rb.getString("admp.common.attribvalue.false"));
                }

                JSONArray linkedDomainDetailsList = new JSONArray();
                String domainStr = "";
                Criteria crit = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"), waadAccountId, 0);
                DataObject dataObj1 = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails", crit);
                if (!dataObj1.isEmpty())
                {
                    Iterator it1 = dataObj1.getRows("ADSMWAADADDomainLinkDetails");
                    while(it1.hasNext())
                    {
                        Row linkedDomainRow = (Row)it1.next();
                        String domain = (String)linkedDomainRow.get("AD_DOMAIN_NAME");
                        // Builds a comma-separated list, e.g. "a.com" then "b.com" gives "a.com,
                        // b.com".
                        if(domainStr.equalsIgnoreCase("")) {
                            domainStr = domain;
                        }
                        else
                        {
                            domainStr = domainStr + ", " + domain;
                        }
                        // The array keeps every name separately, in row order, alongside the
                        // joined display string.
                        linkedDomainDetailsList.put(domain);
                        }

                    accountDetails.put("LINKED_AD_DOMAINS", linkedDomainDetailsList);
                    accountDetails.put("LINKED_AD_DOMAIN_STR", domainStr);
                    }
                else
                {
                    // The error carries a message, the object type AD_DOMAIN and the action
                    // configureADDomain with a localized label; the outer else branch builds an
                    // identical object when no domain configuration exists.
                    JSONObject errorObj = new JSONObject();
                    errorObj.put("ERROR_MSG", rb.getString("admp.admin.m365_app_settings.text_ad_domain_not_linked"));
                    // The global message is looked up with an empty key.
                    errorObj.put("GLOBAL_ERROR_MSG", rb.getString(""));
                    errorObj.put("ERROR_OBJECT", "AD_DOMAIN");
                    errorObj.put("ACTION", "configureADDomain");
                    errorObj.put("ACTION_TEXT", rb.getString("admp.admin.m365_app_settings.text_link_ad_domain"));
                    // ERRORS must already be an array in accountDetails; this appends to it.
                    JSONArray errors = (JSONArray) accountDetails.get("ERRORS");
                    errors.put(errorObj);
                    accountDetails.put("ERRORS", errors);
                    }

                /*Retrieve Source anchor details (Accounts Sub Tab)*/
                Criteria waadMappingCrit = new Criteria(Column.getColumn("WAADADMapping", "WAAD_DOMAIN_ID"), waadAccountId, 0);
                // Only the mapping for the "user" object class is read; mappings for other object
                // classes are ignored here.
                waadMappingCrit = waadMappingCrit.and(new Criteria(Column.getColumn("WAADADMapping", "AD_OBJECT_CLASS_NAME"), "user", 0));
                dataObject = CommonUtil.getPersistence().get("WAADADMapping", waadMappingCrit);
                // Assumes a user source-anchor mapping exists; without one, the row is null and
                // the rest of the details are skipped by the catch.
                waadAccountRow = dataObject.getRow("WAADADMapping");
                // The attribute id is written twice, as selSourceAnchor and as
                // AD_ATTRIBUTE_SERVER, and each is paired with the LDAP name under
                // selSourceAnchorStr and AD_ATTRIBUTE_CLIENT.
                accountDetails.put("selSourceAnchor", waadAccountRow.get("ATTRIB_ID"));

                String selSourceAnchorStr = "";
                // Resolves the mapped attribute id to its LDAP name; when no attribute row
                // matches, the name stays an empty string while the id is still written.
                DataObject dataObjectSA = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), (Integer)waadAccountRow.get("ATTRIB_ID"), 0));
                if (!dataObjectSA.isEmpty())
                {
                    Row row = dataObjectSA.getFirstRow("ADSMAttributeDetails");
                    selSourceAnchorStr = (String)row.get("ATTRIB_LDAP_NAME");
                }
                accountDetails.put("selSourceAnchorStr", selSourceAnchorStr);
                accountDetails.put("AD_ATTRIBUTE_SERVER", waadAccountRow.get("ATTRIB_ID"));
                accountDetails.put("AD_ATTRIBUTE_CLIENT", selSourceAnchorStr);
            }
            else{
                // Without a domain configuration row, neither the dir-sync fields nor the
                // source-anchor fields are written; only the error is appended.
                JSONObject errorObj = new JSONObject();
                errorObj.put("ERROR_MSG", rb.getString("admp.admin.m365_app_settings.text_ad_domain_not_linked"));
                errorObj.put("GLOBAL_ERROR_MSG", rb.getString(""));
                errorObj.put("ERROR_OBJECT", "AD_DOMAIN");
                errorObj.put("ACTION", "configureADDomain");
                errorObj.put("ACTION_TEXT", rb.getString("admp.admin.m365_app_settings.text_link_ad_domain"));
                JSONArray errors = (JSONArray) accountDetails.get("ERRORS");
                errors.put(errorObj);
                accountDetails.put("ERRORS", errors);
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();

        }

    }

	/**
	 * Writes one audit record for an OMP action done by a technician. The record holds the ADMP
	 * action found through OMPActionsMappingTable, the technician's login, the tenant and activity
	 * object, any extended properties and password, and the status. All audit rows are collected
	 * in one DataObject and saved by a single update, after which a notification may be triggered.
	 * Any failure, including a missing key in auditDetails, is only printed, and a failure before
	 * the update leaves nothing stored.
	 */
	public static void updateHDDAudit(JSONObject auditDetails)
    {
        try
        {
            if(!auditDetails.has("ACTION_ID"))
            {
                return;
            }
            // Resolves the OMP action id to the mapped ADMP action's id, name and category; the
            // name is later used as a resource key for the audit task label.
            Properties actionProp = getActionProps(auditDetails.getLong("ACTION_ID"));
            Long actionId = auditDetails.getLong("ACTION_ID");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            String task = actionProp.getProperty("ACTION_NAME");
            // Every audit, object, attribute and status row below is added to this one DataObject,
            // which is written once by the update further down.
            DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();

            String techName = auditDetails.getString("TECHNICIAN_NAME");
            String techDomain = null;
            // A name in the form "domain/name" is split so the user lookup gets the domain
            // separately; a name without "/" is looked up with a null domain.
            if(techName.contains("/"))
            {
                // Only the first two parts are used: "corp/tech1" gives domain "corp" and name
                // "tech1", and with "a/b/c" the part "c" is dropped.
                String[] techSplit = techName.split("/");
                techDomain = techSplit[0];
                techName = techSplit[1];
            }

            Properties userProps = CommonUtil.getUserDetails(techName, techDomain);
            // LOGIN_ID identifies the technician in both the audit record and the notification.
            Long loginId = (Long) userProps.get("LOGIN_ID");


            // Returns the new audit id, to which the object row below is attached.
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, null, (Long) actionProp.get("ACTION_ID"), (String) actionProp.get("ACTION_NAME"), (String) actionProp.get("ACTION_CATEGORY"), null, auditDataObj, rb, "admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt");
            Hashtable audit_info = new Hashtable();
            ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
            Hashtable<String, Hashtable> resultList = new Hashtable<String, Hashtable>();
            // The result table is keyed by the activity object name and, when a password was
            // given, holds it as a macro value for the notification.
            resultList.put((String) auditDetails.get("ACTIVITY_OBJECT"),  getMacroResultListForNotification(auditDetails));

            // optJSONArray gives null when EXTENDED_PROPERTIES is absent, so in that case no
            // attribute entries come from it.
            JSONArray extendedProperties = auditDetails.optJSONArray("EXTENDED_PROPERTIES");
            ArrayList propsList = new ArrayList();
            if (extendedProperties != null)
            {
                for (int i = 0; i < extendedProperties.length(); i++)
                {
                    JSONObject json = (JSONObject) extendedProperties.get(i);
                    // Each entry needs string KEY and VALUE fields; getString throws when either
                    // is missing, and the whole audit is then abandoned.
                    String key = json.getString("KEY");

                    // Identity and ID entries are left out of the audited attribute list.
                    if("Identity".equals(key) || "ID".equals(key))
                        continue;
                    Properties property = new Properties();
                    property.put("ATTRIB_LDAP_NAME", key);
                    property.put("ATTRIB_VALUE", json.getString("VALUE"));
                    propsList.add(property);
                }
            }

            String o365AccountName = auditDetails.getString("O365_ACCOUNT_NAME");
            String statusMsg = auditDetails.getString("STATUS");
            // The object row links the activity object and tenant name to the audit id; its id is
            // needed later for the status row and the notification.
            Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, auditDetails.getString("ACTIVITY_OBJECT"), o365AccountName, auditDataObj);

            audit_info.put("object_id", object_id);
            auditObjectIdList.add(object_id);

            // A password, when present, is audited as an extra attribute named "Password".
            if(auditDetails.has("PASSWORD") && auditDetails.get("PASSWORD") != null)
            {
                Properties property = new Properties();
                property.put("ATTRIB_LDAP_NAME", "Password");
                property.put("ATTRIB_VALUE", auditDetails.get("PASSWORD"));
                propsList.add(property);
            }
            // Records the modification under the localized text of the action name, passing the
            // collected attribute list together with two empty lists to the audit API.
            TechAuditAPI.getInstance().auditO365Modification(loginId, rb.getString(task), auditDetails.getString("ACTIVITY_OBJECT"),o365AccountName, propsList, new ArrayList(), new ArrayList(), statusMsg,(Long) audit_info.get("object_id"), auditDataObj, rb);
            audit_info.put("error_msg", statusMsg);
            // fillAuditObjectStatus reads object_id and error_msg from audit_info, which is why
            // both keys are set before this call.
            HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);

            // One update stores the audit, object, attribute and status rows together.
            CommonUtil.getPersistence().update(auditDataObj);

            if (auditObjectIdList.size()>0)
            {
                // Notifications are sent only for actions mapped to an ADMP action that finished
                // with the success status key.
                Integer objectId = 6;
                // A second mapping lookup, through the cached persistence, decides whether a
                // notification applies to this action; null means none.
                Long admpActionId = getADMPActionId(actionId);
                // statusMsg is compared with the resource key itself, not with translated text.
                if (admpActionId != null && statusMsg.equalsIgnoreCase("o365.common.text.success")) {
                    MgmtNotificationListener notifyListener = new MgmtNotificationListener();
                    notifyListener.triggerNotification(auditDataObj, auditObjectIdList, objectId, resultList, loginId, null, admpActionId, o365AccountName, rb, null,null,null,null);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

        /**
         * Builds notification macro values from auditDetails; only "password" is ever set, so
         * without a password the table is empty. A non-string password fails the cast and also
         * yields an empty table.
         */
        public static Hashtable getMacroResultListForNotification(JSONObject auditDetails)
    {
        Hashtable<String, String> resultList = new Hashtable<String, String>();
        try {
                if (auditDetails.has("PASSWORD") && auditDetails.get("PASSWORD") != null) {
                    resultList.put("password", (String) auditDetails.get("PASSWORD"));
                }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
        return resultList;
    }

    /**
     * Returns the ADMP action id mapped to an OMP action id, or null when there is no mapping or
     * the lookup fails.
     */
    public static Long getADMPActionId(Long actionId)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OMPActionsMappingTable"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("OMPActionsMappingTable", "OMP_ACTION_ID"), actionId, 0);
        query.setCriteria(criteria);
        Long admpActionId = null;
        try {
            // Uses the cached persistence, so repeated calls for the same action may be answered
            // without a database read.
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);

            if (!dataObject.isEmpty()) {
                // When several ADMP actions map to the OMP action, only the first row's id is
                // returned.
                Row row = dataObject.getRow("OMPActionsMappingTable");
                admpActionId = (Long) row.get("ADMP_ACTION_ID");
            }
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        return admpActionId;
    }

	/**
	 * Passes the scheduler name unchanged to SchedulerUtil; disableScheduler below does the same
	 * for disabling.
	 */
	public static void enableScheduler(String schedulerName)
    {
        SchedulerUtil.enableScheduler(schedulerName);
    }

	public static void disableScheduler(String schedulerName)
    {
       SchedulerUtil.disableScheduler(schedulerName);
    }

	/**
	 * Forwards the log level unchanged to ProductHandler.
	 */
	public static void updateLoggerSettings(String logLevel) {

		ProductHandler.updateLoggerSettings(logLevel);
	}

	/**
	 * Returns the ADMP action mapped to an OMP action as the properties ACTION_ID, ACTION_NAME and
	 * ACTION_CATEGORY, or an empty Properties when nothing is mapped. Database errors are thrown
	 * to the caller.
	 */
	public static Properties getActionProps(Long actionId) throws Exception {


        SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
        query.addSelectColumn(Column.getColumn(null, "*"));

        // The join lets the criteria on OMP_ACTION_ID select ADMPActionDetails rows through their
        // ADMP_ACTION_ID mapping.
        Join domainJoin = new Join("ADMPActionDetails", "OMPActionsMappingTable", new String[]{"ACTION_ID"}, new String[]{"ADMP_ACTION_ID"}, 2);
        query.addJoin(domainJoin);

        Criteria criteria = new Criteria(Column.getColumn("OMPActionsMappingTable", "OMP_ACTION_ID"), actionId, 0);
        query.setCriteria(criteria);

        DataObject dataObject = CommonUtil.getPersistence().get(query);
        Properties actionProp = new Properties();

        if (!dataObject.isEmpty())
        {
            // Only the first matching action row is used.
            Row row = dataObject.getRow("ADMPActionDetails");
            // Properties rejects null values, so the action row must have both ACTION_ID and
            // ACTION_NAME set.
            actionProp.put("ACTION_ID", (Long) row.get("ACTION_ID"));
            actionProp.put("ACTION_NAME", (String) row.get("ACTION_NAME"));

            // The category is the name of the parent action row; an action with no parent row
            // makes getFirstRow return nothing and this line fails.
            criteria = new Criteria(Column.getColumn("ADMPActionDetails", "ACTION_ID"), row.get("PARENT_ID"), 0);
            dataObject = CommonUtil.getPersistence().get("ADMPActionDetails", criteria);
            actionProp.put("ACTION_CATEGORY", (String)(String)dataObject.getFirstRow("ADMPActionDetails").get("ACTION_NAME"));
        }

        return actionProp;
    }

    /**
     * Creates a role from ADMP action ids. It builds one ADSRoles row plus one ADSRoleVsActions
     * row per distinct OMP action mapped from those ids and adds them all in a single call, after
     * which the role's tab mappings are rebuilt. Errors are thrown to the caller.
     */
    public static void saveOMPRole(String name, String desc, Object roleId, String[] actions) throws Exception {
        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

        Row row = new Row("ADSRoles");
        row.set("ROLE_ID",roleId);
        row.set("ROLE_NAME",name);
        row.set("ROLE_DESCRIPTION",desc);

        // Creation and modification times come from two separate clock reads and may differ by a
        // millisecond.
        row.set("CREATION_TIME", System.currentTimeMillis());
        row.set("MODIFIED_TIME", System.currentTimeMillis());
        dataObject.addRow(row);

        SelectQuery query = new SelectQueryImpl(Table.getTable("OMPActionsMappingTable"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        // Operator 8 matches ADMP_ACTION_ID against any value in actions; several ADMP actions can
        // map to one OMP action, so duplicates are dropped below.
        Criteria criteria = new Criteria(Column.getColumn("OMPActionsMappingTable", "ADMP_ACTION_ID"), actions, 8);
        query.setCriteria(criteria);
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        ArrayList ompActionList = new ArrayList();
        Iterator it = dataObj.getRows("OMPActionsMappingTable");
        while(it.hasNext()) {
            Row r = (Row)it.next();
            Long actionId = (Long) r.get("OMP_ACTION_ID");
            // For example, ADMP actions 10 and 11 both mapped to OMP action 5 give a single row
            // for 5.
            if(!ompActionList.contains(actionId)) {
                ompActionList.add(actionId);
            }
        }

        // Each distinct OMP action becomes one ADSRoleVsActions row for roleId.
        for(int i = 0; i < ompActionList.size(); i++) {
            row = new Row("ADSRoleVsActions");
            row.set("ROLE_ID", roleId);
            row.set("ACTION_ID", (Long) ompActionList.get(i));
            dataObject.addRow(row);
        }

        // Adds the role row and all action rows in one operation.
        CommonUtil.getPersistence().add(dataObject);


        // Reads ROLE_ID back after add so a value filled in during persistence is used; if no
        // action matched, row is still the ADSRoles row.
        roleId = row.get("ROLE_ID");

        // The id is parsed from its text form, so either a Long or a numeric string works;
        // anything else throws NumberFormatException.
        HDTRoleHandler.updateRoleVsTabs(Long.parseLong(roleId.toString()));
    }

    /**
     * Updates a role's name and description, or creates the role when the id is unknown. It then
     * replaces the role's OMP action mappings from the given ADMP action ids, clears its tab
     * mappings and drops the sessions of its users. Finally it writes the changes and rebuilds the
     * tabs. Errors are thrown to the caller.
     */
    public static void updateOMPRole(String name, String desc, Object roleId, String[] actions) throws Exception {
        Table roleTable = Table.getTable("ADSRoles");
        SelectQuery query = new SelectQueryImpl(roleTable);
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), roleId, 0);
        query.setCriteria(criteria);
        // Reads the role through DataAccess directly; the modified row is written back by the
        // update near the end.
        DataObject dataObject = DataAccess.get(query);
        Row row = null;
        if(!dataObject.isEmpty())
        {
            row = dataObject.getRow("ADSRoles");
            if(row != null)
            {
                row.set("ROLE_NAME", name);
                row.set("ROLE_DESCRIPTION", desc);
                row.set("MODIFIED_TIME", System.currentTimeMillis());
                dataObject.updateRow(row);
            }
        } else
        {
            // When no role with this id exists, a new role row is created without ROLE_ID, and its
            // generated id is used for the action rows below.
            row = new Row("ADSRoles");
            row.set("ROLE_NAME",name);
            row.set("ROLE_DESCRIPTION",desc);
            row.set("CREATION_TIME", System.currentTimeMillis());
            dataObject.addRow(row);
        }

        // Uses the same mapping lookup and de-duplication as saveOMPRole.
        query = new SelectQueryImpl(Table.getTable("OMPActionsMappingTable"));
        query.addSelectColumn(Column.getColumn(null, "*"));
        criteria = new Criteria(Column.getColumn("OMPActionsMappingTable", "ADMP_ACTION_ID"), actions, 8);
        query.setCriteria(criteria);
        DataObject dataObj = CommonUtil.getPersistence().get(query);
        ArrayList ompActionList = new ArrayList();
        Iterator it = dataObj.getRows("OMPActionsMappingTable");
        while(it.hasNext()) {
            Row r = (Row)it.next();
            Long actionId = (Long) r.get("OMP_ACTION_ID");
            if(!ompActionList.contains(actionId)) {
                ompActionList.add(actionId);
            }
        }

        // Old action and tab mappings are deleted at once, while the new action rows are written
        // only by the update below.
        Criteria deleteCriteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId,0);
        CommonUtil.getPersistence().delete(deleteCriteria);
        
        for(int i = 0; i < ompActionList.size(); i++) {
            Row r = new Row("ADSRoleVsActions");
            r.set("ROLE_ID", row.get("ROLE_ID"));
            r.set("ACTION_ID", (Long) ompActionList.get(i));
            dataObject.addRow(r);
        }

        // Tab mappings are removed here and rebuilt from the stored actions by updateRoleVsTabs at
        // the end.
        deleteCriteria = new Criteria(Column.getColumn("O365RoleVsTab", "ROLE_ID"), roleId,0);
        CommonUtil.getPersistence().delete(deleteCriteria);

        // Users holding the role lose their sessions and get rebuilt auth objects so the changed
        // actions apply without waiting for a new login.
        ArrayList<Long> userIds = RoleHandler.getAssociatedUserIds(Long.parseLong(roleId.toString()));
        if(userIds.size() > 0)
        {
            SessionListener.invalidateSessions(userIds);
        }

        for (Long userId : userIds)
        {
            HDTAuthObject.reinitHDTAuthObject(userId);
        }

        // One update writes the changed or new role row and all the new action rows.
        CommonUtil.getPersistence().update(dataObject);
        // Must run after the update so that the tab rebuild sees the new action rows.
        HDTRoleHandler.updateRoleVsTabs(Long.parseLong(roleId.toString()));

    }

    /**
     * Role deletion is handed entirely to HDTRoleHandler.
     */
    public static void deleteRole(Long roleID) throws Exception
    {
        HDTRoleHandler.deleteRole(roleID);
    }

	/**
	 * Rebuilds OMP tenant delegations from ADMP role mappings. For each non-admin user role on the
	 * given domains or on "All Domains", one O365DelegatedVTenants row is written in the default
	 * virtual tenant, scoped either to o365Account or to all accounts. Failures are printed, not
	 * thrown.
	 */
	public static void updateExistingADMPRolesToOMP(String o365Account, String[] domains)
    {
        Connection connection = null;
        DataSet dataSet = null;
        try
        {

            // Clears this tenant's delegations and every non-admin "all accounts" delegation
            // before rebuilding them from the ADMP role mappings.
            Criteria deleteCriteria = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), o365Account, 0);
            Criteria delCriteria = new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), "o365.admin.technicians.delegated_object.all_accounts", 0);
            delCriteria = delCriteria.and(new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), CommonUtil.ADMIN_LOGIN_ID, 1));
            deleteCriteria = deleteCriteria.or(delCriteria);
            CommonUtil.getPersistence().delete(deleteCriteria);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPUsersRoleMapping"));
            // The join chain goes from role mapping to login, role permissions, action details and
            // the OMP mapping, so one user and role can appear in several result rows, one per
            // permitted action.
            query.addJoin(new Join("ADMPUsersRoleMapping", "AAALogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
            query.addJoin(new Join("ADMPUsersRoleMapping", "ADMPRolePermissions", new String[]{"ADMP_ROLE_ID"}, new String[]{"ADMP_ROLE_ID"}, 2));
            query.addJoin(new Join("ADMPRolePermissions", "ADMPActionDetails", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, 2));
            query.addJoin(new Join("ADMPActionDetails", "OMPActionsMappingTable", new String[]{"ACTION_ID"}, new String[]{"ADMP_ACTION_ID"}, 2));

            // A role mapping counts if it is on one of the given domains or on "All Domains"; the
            // admin login is excluded.
            Criteria domainCrit = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), domains, 8);
            domainCrit = domainCrit.or(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"), "All Domains", 0));

            // Only mappings whose TYPE_OF_DATA equals DelegationUtil.RESULT_DATA are taken.
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersRoleMapping", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "LOGIN_ID"), CommonUtil.ADMIN_LOGIN_ID, 1));
            criteria = criteria.and(domainCrit);

            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            RelationalAPI relAPI = RelationalAPI.getInstance();
            // The query runs on a raw connection from RelationalAPI and is read as a DataSet; both
            // are closed in the finally block.
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            DataObject ompDataObj = CommonUtil.getPersistence().constructDataObject();
            Properties roleVsTabs = new Properties();
            ArrayList<String> addedDelegations = new ArrayList<String>();

            while (dataSet.next())
            {
                Long userId = (Long) dataSet.getValue("USER_ID");
                Long roleId = (Long) dataSet.getValue("ADMP_ROLE_ID");
                String admpDomainName = (String) dataSet.getValue("ADMP_DOMAIN_NAME");
                Row ompRow = new Row("O365DelegatedVTenants");
                ompRow.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
                ompRow.set("USER_ID", userId);
                // The ADMP role id is stored unchanged as the OMP role id.
                ompRow.set("ROLE_ID", roleId);
                // Mappings on "All Domains" become "all accounts" delegations; all others are
                // scoped to this tenant.
                if (!admpDomainName.equalsIgnoreCase("All Domains")) {
                    ompRow.set("DELEGATED_TENANT", o365Account);
                }
                else{
                    ompRow.set("DELEGATED_TENANT", "o365.admin.technicians.delegated_object.all_accounts");
                }
                // For example, user 12 with role 3 on tenant "tenantA" gives "12:3:tenantA"; later
                // rows with the same key, such as one per permitted action or one per matching
                // domain, are skipped.
                String delegationKey = userId + ":" + roleId + ":" + ompRow.get("DELEGATED_TENANT");
                if (addedDelegations.contains(delegationKey)) {
                    continue;
                }
                addedDelegations.add(delegationKey);
                ompDataObj.addRow(ompRow);
            }
            // Nothing is added when no mapping matched, which leaves the cleared delegations
            // empty.
            if (!ompDataObj.isEmpty())
            {
                CommonUtil.getPersistence().add(ompDataObj);
            }
        }
        catch (Exception ex) {
            // A failure after the delete leaves the cleared delegations without replacements,
            // since the add is the last step.
            ex.printStackTrace();
        }
        finally {
            // Runs on both success and failure so the raw connection and data set opened for the
            // query are always released.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    public static void addOMPTechnician(Object userId, ArrayList roleList, String domainName) throws Exception {
    }

    /**
     * Queues one O365DelegatedVTenants row per role for the tenant in the default virtual tenant;
     * nothing is written until the caller persists dataObj.
     */
    public static void addTechToOMPTable(Object userId, ArrayList roleList, String o365Account, DataObject dataObj) throws Exception {

        for (int i = 0; i < roleList.size(); i++)
        {
            Row row = new Row("O365DelegatedVTenants");
            row.set("VIRTUAL_TENANT_ID", VirtualTenantsHandler.getDefaultVTenantId());
            row.set("USER_ID", userId);
            row.set("ROLE_ID", roleList.get(i));
            row.set("DELEGATED_TENANT", o365Account);
            dataObj.addRow(row);
        }
    }

    /**
     * Queues one ADSTechnicianDelegatedObjects row per entry of o365Domains, with the caller's
     * objectType and with the tenant name stored as DOMAIN_NAME; nothing is persisted here.
     */
    public static void addRowsToTechnicianDelegatedObjects(Object userId, JSONArray o365Domains, String o365Account, String objectType, DataObject dataObj) throws Exception {

        for (int i = 0; i < o365Domains.length(); i++)
        {
            Row row = new Row("ADSTechnicianDelegatedObjects");
            row.set("USER_ID", userId);
            row.set("OBJECT_VALUE", o365Domains.get(i));
            row.set("OBJECT_TYPE", objectType);
            row.set("DOMAIN_NAME", o365Account);
            dataObj.addRow(row);
        }
    }

    /**
     * Queues one license delegation row per name in addLicenseList, each with that license's
     * services array stored as JSON text; the scope columns are copied as given, nulls included.
     */
    public static void addLicenseRowsToTechnicianDelegatedObjects(Object userId, JSONObject licenseDetails, Long o365AccountId, String domainName, Long vTenantId, List<String> addLicenseList, DataObject dataObj) throws Exception {
        // The limit type follows the first non-null scope: user, then domain, otherwise virtual
        // tenant.
        int licenseLimitType;
        if(userId != null)
        {
            licenseLimitType = LICENSE_LIMIT_TYPE_USER;
        }
        else if(domainName != null)
        {
            licenseLimitType = LICENSE_LIMIT_TYPE_DOMAIN;
        }
        else
        {
            licenseLimitType = LICENSE_LIMIT_TYPE_VTENANT;
        }

        for(String licenseName : addLicenseList)
        {
            Row row = new Row(OMPIntegrationHandler.DOMAIN_TECHNICIAN_DELEGATED_LICENSES);
            row.set("O365_ACCOUNT_ID", o365AccountId);
            row.set("LICENSE_OBJECT_ID", licenseName);
            row.set("USER_ID", userId);
            row.set("DOMAIN_NAME", domainName);
            row.set("VTENANT_ID", vTenantId);
            row.set("TYPE", licenseLimitType);
            // licenseDetails must hold an array for every name in addLicenseList; a missing key
            // throws JSONException.
            row.set("SERVICES", licenseDetails.getJSONArray(licenseName).toString());
            dataObj.addRow(row);
        }
    }

    /**
     * Replaces the user's tenant role rows by queuing every role in roleList for every tenant in
     * o365Accounts.
     */
    public static void updateOMPHelpDeskTechnicianRoles(Object userId, ArrayList o365Accounts, ArrayList roleList, DataObject toBeUpdated) throws Exception {

        // Old tenant role rows for the user are deleted immediately, while the replacements are
        // only queued in toBeUpdated and persisted later by the caller.
        Criteria crit = new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, 0);
        DataAccess.delete("O365DelegatedVTenants", crit);
        CommonUtil.getPersistence().get("O365DelegatedVTenants", crit);

        // For example, 2 tenants and 3 roles queue 6 rows; an empty tenant list queues none, which
        // leaves the user with no role rows once the delete has run.
        for (String o365Account : (ArrayList<String>)o365Accounts)
        {
            addTechToOMPTable(userId, roleList, o365Account, toBeUpdated);
        }
    }

    /**
     * Replaces the user's DOMAINS delegations: old rows are deleted immediately, and new rows are
     * queued for each tenant where only some of its domains are selected. Errors are thrown.
     */
    public static void updateOMPHelpDeskTechnicianDomains(Object userId, Hashtable waadAccountsVsDetails, DataObject toBeUpdated) throws Exception {

        Criteria delegatedObjsCrit = new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "USER_ID"), userId, 0);
        delegatedObjsCrit = delegatedObjsCrit.and(new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", 0));
        DataAccess.delete("ADSTechnicianDelegatedObjects", delegatedObjsCrit);


        Enumeration waadAccounts = waadAccountsVsDetails.keys();
        while(waadAccounts.hasMoreElements())
        {
            String o365Account = (String)waadAccounts.nextElement();
            Hashtable o365AccountDetails = (Hashtable)waadAccountsVsDetails.get(o365Account);
            // The tenant is skipped when an iamAppId is present and is not 3; the stored value
            // must be an Integer, or the cast throws.
            if(o365AccountDetails.containsKey("iamAppId"))
            {
                int iamAppId = (int) o365AccountDetails.get("iamAppId");
                if (iamAppId != 3)
                    continue;
            }
            JSONArray o365DomainsList = (JSONArray) o365AccountDetails.get("waadDomainList");
            // For example, a tenant with 5 domains and 2 selected queues 2 rows, while all 5
            // selected queue none; totalDomainCount must be present whenever the list is.
            Integer totalDomainCount = (Integer)o365AccountDetails.get("totalDomainCount");

            // Domain rows are written only when the technician has a strict subset of the tenant's
            // domains; when every domain is selected no rows are added.
            if((o365DomainsList != null) && (totalDomainCount > o365DomainsList.length()))
            {
                addRowsToTechnicianDelegatedObjects(userId, o365DomainsList, o365Account, "DOMAINS", toBeUpdated);
            }
        }
    }

    /**
     * Replaces the user's license delegations with rows for each tenant SKU and its delegated
     * services. For each tenant, licenseDetails is turned into lower-cased SKU keys with service
     * lists, which are then matched against the tenant's SKUs from O365InfoCache. Failures are
     * printed, not thrown. The delete may therefore already have run, and rows queued for earlier
     * tenants stay in toBeUpdated.
     */
    public static void updateOMPHelpDeskTechnicianLicenses(Object userId, Hashtable waadAccountsVsDetails, DataObject toBeUpdated)
    {
        try
        {
            // Existing license delegations for the user are deleted before the new rows are
            // queued, so the stored set is replaced, not merged.
            Criteria delegatedObjsCrit = new Criteria(Column.getColumn("O365TechnicianDelegatedLicenses", "USER_ID"), userId, 0);
            DataAccess.delete("O365TechnicianDelegatedLicenses", delegatedObjsCrit);

            Enumeration waadAccounts = waadAccountsVsDetails.keys();
            while (waadAccounts.hasMoreElements())
            {
                String o365Tenant = (String) waadAccounts.nextElement();
                Hashtable o365AccountDetails = (Hashtable) waadAccountsVsDetails.get(o365Tenant);
                // Each row stores the OMP account id derived from the tenant's WAAD domain id.
                Long waadDomainId = (Long)o365AccountDetails.get("waadDomainId");
                Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);

                // Accounts whose iamAppId is present and not 3 are skipped; accounts with no
                // iamAppId are processed.
                if(o365AccountDetails.containsKey("iamAppId"))
                {
                    int iamAppId = (int) o365AccountDetails.get("iamAppId");
                    if (iamAppId != 3)
                        continue;
                }
                Hashtable<String, ArrayList<String>> skuDetails = new Hashtable<String, ArrayList<String>>();
                // Maps each SKU id either to "All Services" or to a JSON array string of service
                // names.
                Hashtable licenseDetails = (Hashtable)o365AccountDetails.get("licenseDetails");
                for(Object license : licenseDetails.keySet())
                {
                    String skuId = license.toString();
                    String plans = (String) licenseDetails.get(skuId);
                    ArrayList<String> services = null;

                    // SKU keys are stored lower-cased so that differently cased entries in
                    // licenseDetails merge into one service list.
                    if(skuDetails.containsKey(skuId.toLowerCase()))
                    {
                        services = skuDetails.get(skuId.toLowerCase());
                    }
                    else
                    {
                        services = new ArrayList<String>();
                        skuDetails.put(skuId.toLowerCase(), services);
                    }

                    // "All Services" expands to every service plan the tenant cache lists for the
                    // SKU; any other value must be a JSON array string of service names.
                    if (plans.equalsIgnoreCase("All Services"))
                    {
                        // The tenant's cached license data supplies the service plans for every
                        // SKU, and only the plans of the matching SKU are appended.
                        Properties licProps = O365InfoCache.getInstance().getO365TenantIdvsLicenseServiceDetails(o365Tenant);
                        JSONArray skuJsonArray = (JSONArray) licProps.get("SKU_DETAILS");
                        for (int i = 0; i < skuJsonArray.length(); i++)
                        {
                            JSONObject accountSKUDetails = skuJsonArray.getJSONObject(i);
                            String accountSKUId = accountSKUDetails.getString("ACCOUNT_SKU_ID");
                            // The comparison ignores case, so a SKU given as "abc" matches "ABC"
                            // in the cache.
                            if (accountSKUId.equalsIgnoreCase(skuId))
                            {
                                JSONArray servicePlanList = accountSKUDetails.getJSONArray("ServicePlans");
                                for (int j = 0; j < servicePlanList.length(); j++)
                                {
                                    JSONObject servicePlanDet = servicePlanList.getJSONObject(j);
                                    String servicePlan = servicePlanDet.getString("SERVICE_NAME");
                                    services.add(servicePlan);
                                }
                            }
                        }
                    }
                    else
                    {
                        // For example, the text ["svcA","svcB"] adds svcA and svcB; text that is
                        // not a JSON array throws and ends the whole update.
                        JSONArray servicesArray = new JSONArray(plans);
                        for(int i=0; i < servicesArray.length(); i++)
                        {
                            String service = servicesArray.getString(i);
                            services.add(service);
                        }
                    }
                }


                JSONObject addLicenseDetails = new JSONObject();
                // Only SKUs the cache lists for the tenant can receive rows; a SKU present only in
                // licenseDetails is dropped.
                ArrayList<String> accountSKUs = O365InfoCache.getInstance().getOmpAccountVsSkuId(o365Tenant);
                List<String> addLicenseList = new ArrayList<>();
                for (String accountSKU : accountSKUs)
                {
                    JSONArray deletagedServices = new JSONArray();
                    // Account SKU ids may carry a prefix before the last ":" (e.g.
                    // "tenant:ENTERPRISEPACK" gives "ENTERPRISEPACK"); the bare part is tried
                    // first, then the full id.
                    String accountSKUType = accountSKU.contains(":") ? accountSKU.substring(accountSKU.lastIndexOf(":") + 1) : accountSKU;
                    ArrayList<String> services = new ArrayList<>();
                    if (skuDetails.containsKey(accountSKUType.toLowerCase()))
                    {
                        services = skuDetails.get(accountSKUType.toLowerCase());
                    }
                    else if (skuDetails.containsKey(accountSKU.toLowerCase()))
                    {
                        services = skuDetails.get(accountSKU.toLowerCase());
                    }
                    if (services != null)
                    {
                        for (String service : services)
                        {
                            deletagedServices.put(service);
                        }
                    }
                    // A SKU is delegated only when at least one service was found for it; SKUs
                    // with no matching services get no row.
                    if (deletagedServices.length() > 0)
                    {
                        // The row keeps the full account SKU id, prefix included, even when the
                        // lookup above matched on its bare part.
                        addLicenseDetails.put(accountSKU, deletagedServices);
                        addLicenseList.add(accountSKU);
                    }
                }

                if (addLicenseList.size() != 0)
                {
                    // Domain and virtual tenant are null here, so a non-null userId gives
                    // licenseLimitType 1, the user type.
                    addLicenseRowsToTechnicianDelegatedObjects(userId, addLicenseDetails, o365AccountId, null, null, addLicenseList, toBeUpdated);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Replaces all OMP delegations for a technician: tenant roles, only when domainVsRoleId is
     * given, then tenant domain subsets and licenses. The helpers delete old rows at once and
     * queue new ones into one DataObject, which is added in a single call here.
     */
    public static void updateOMPHelpDeskTechnician(Object userId, Hashtable domainVsRoleId, Hashtable waadAccountsVsDetails) throws Exception {
        DataObject toBeUpdated = CommonUtil.getPersistence().constructDataObject();

        if (domainVsRoleId != null)
        {
            Enumeration enumeration = domainVsRoleId.keys();
            ArrayList roleList = new ArrayList();
            // Roles are merged across all domains without duplicates, and each role is then
            // applied to every eligible tenant.
            while (enumeration.hasMoreElements())
            {
                String domainName = (String)enumeration.nextElement();
                ArrayList tempRoleList = (ArrayList) domainVsRoleId.get(domainName);
                for (int i = 0; i < tempRoleList.size(); i++)
                {
                    Object roleId = tempRoleList.get(i);
                    if (!roleList.contains(roleId))
                        roleList.add(roleId);
                }
            }

            // Picks the tenants that pass the same iamAppId filter the domain and license helpers
            // use; the merged roles go to each of them.
            ArrayList o365Accounts = new ArrayList();
            Enumeration waadAccounts = waadAccountsVsDetails.keys();
            while (waadAccounts.hasMoreElements())
            {
                String o365Tenant = (String) waadAccounts.nextElement();
                Hashtable waadAccountDetails = (Hashtable) waadAccountsVsDetails.get(o365Tenant);

                if(waadAccountDetails.containsKey("iamAppId"))
                {
                    int iamAppId = (int) waadAccountDetails.get("iamAppId");
                    if (iamAppId != 3)
                        continue;
                }
                o365Accounts.add(o365Tenant);
            }
            updateOMPHelpDeskTechnicianRoles(userId, o365Accounts, roleList, toBeUpdated);
        }

        updateOMPHelpDeskTechnicianDomains(userId, waadAccountsVsDetails, toBeUpdated);
        updateOMPHelpDeskTechnicianLicenses(userId, waadAccountsVsDetails, toBeUpdated);
        // Sessions are invalidated and the auth object rebuilt only after the new delegation rows
        // are stored, so the next login sees the new rights.
        CommonUtil.getPersistence().add(toBeUpdated);
        // The id is parsed from its text form, so it must be numeric.
        Long longUserId = Long.parseLong(userId.toString());
        SessionListener.invalidateSessions(Arrays.asList(new Long[]{longUserId}));
        HDTAuthObject.reinitHDTAuthObject(longUserId);
    }


    /******************************************* User Preferences(Language) ******************************************************************/

    public static Long getLocaleId(String country) {
        // Looks up by country code only, so a Locale of de_DE searches for "DE"; the first
        // matching row's id is used.
        Long localeId = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ADSLocaleDetails", "COUNTRY"), country, 0);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSLocaleDetails", crit);
            if (!dataObj.isEmpty()) {
                Row row = dataObj.getRow("ADSLocaleDetails");
                localeId = (Long) row.get("LOCALE_ID");
            } else {
                // An unknown country gives locale id 0; null is returned only when the lookup
                // throws.
                localeId = 0L;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return localeId;
    }

    /**
     * Stores the locale for the user who owns the login, and for the admin also stores it as the
     * product default; the cached locale entry is dropped afterwards.
     */
    public static void setUserLocale(Long loginId, Locale newLocale) {
        // Locales are stored per user id, so the login id is converted first.
        Long userId = CommonUtil.getUserId(loginId);
        Long localeId = getLocaleId(newLocale.getCountry());
        I18NUtil.setUserLocale(userId, localeId);
        // Admin's locale also becomes the product's default locale.
        if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) //Admin's locale also becomes the product's default locale
        {
            Long productId = com.calvodex.ads.fw.common.util.CommonUtil.getProductId();
            // Stored in Locale.toString form, for example "en_US".
            com.calvodex.ads.fw.common.util.CommonUtil.setProductParamValue(productId.toString(), "DEFAULT_LOCALE", newLocale.toString());
        }
        // Drops the cached locale so the next request reads the new setting.
        PersonalizeHandler.userVsLocale.remove(userId);
    }

    //Load native dll
    @SuppressWarnings("unchecked")
	public static void loadDLL() throws Exception {
        // The framework registry values are printed to standard output before they are scanned.
        Properties dotNetRegValue = ADHandler.getDotNetFrameworkRegValue();
        System.out.println("dotNetRegValue :: " + dotNetRegValue);
        Set keys = dotNetRegValue.keySet();
        // The library is loaded for each key containing "DotNet_4"; "DotNet_3" keys only log.
        for (String key : (Set<String>) keys) {
            if (key.contains("DotNet_4")) {
                // When several DotNet_4 keys exist, the JVM ignores calls after the first one that
                // load the same library name.
                System.loadLibrary(O365_DOTNET_DLL);
            } else if (key.contains("DotNet_3")) {
                System.out.println("O365 dll not loaded");
            }
        }
    }

    /**
     * Returns the same two fixed entries, the environment name and the Exchange endpoint, for
     * every input; tenantId is not read.
     */
    public static Properties getAzureEnvironmentDetails(String tenantId)
    {
        Properties azureEnvDetails = new Properties();
        azureEnvDetails.put("AZURE_ENVIRONMENT", "AzureCloud");
        azureEnvDetails.put("EXCHANGE_URI", "https://outlook.office365.com/powershell-liveid");
        return azureEnvDetails;
    }


    /**
     * Pages through a Microsoft Graph delta query for the users or groups of one tenant and hands
     * each returned object to the listener. The final delta link is stored per WAAD domain and
     * report, so the next run continues from it. On any failure the stored link is deleted and an
     * MSRestAPIException is thrown.
     */
    public static void refreshImmutableIds(JSONObject accountDetails, ArrayList attributeNames, WAADRefreshListener listener, int reportId, String objectClass) throws MSRestAPIException {
        Criteria deltaQueryCrit = null;
        // Builds the Graph `$select` list from attributeNames joined by commas, e.g.
        // ["id","onPremisesImmutableId"] gives "$select=id,onPremisesImmutableId".
        try {
	        // optString with a null default puts null when ACCOUNT_NAME is absent, and putting
	        // null removes USER_NAME instead of setting it.
	        accountDetails.put("USER_NAME",accountDetails.optString("ACCOUNT_NAME",null));
            Long ompAccountID=accountDetails.getLong("O365_ACCOUNT_ID");
            Long accountId=O365MgmtHandler.getWaadAccountIDFromOMPValue(ompAccountID);
            JSONObject restApiDetails = MSRestAPIHandler.getRestApiCache(accountId);
            // The application credential comes from the tenant's cached REST settings, and one
            // token for the Graph endpoint of its Azure environment is used for every page.
            AppCredential appCredential = CredentialManager.getAppCredentialFor(restApiDetails);
            String env = Office365Handler.getAccountsCache(accountId).optString("AZURE_ENVIRONMENT", null);
            String endPoint = Environment.getEnvironmentName(env).msGraph();

            String token = appCredential.getToken(endPoint);


            String selectToken = "";
            for(String attribute:(ArrayList<String>)attributeNames )
            {
                if(selectToken.length() > 0)
                    selectToken = selectToken + ",";
                selectToken = selectToken + attribute;
            }

            selectToken = "$select=" + selectToken;
            Row deltaQueryRow = null;

            // Delta state is keyed by WAAD domain and reportId, so each report on the same tenant
            // keeps its own link.
            deltaQueryCrit = new Criteria(Column.getColumn("ADSMO365DeltaQueryDetails", "WAAD_DOMAIN_ID"), accountId, 0);
            deltaQueryCrit = deltaQueryCrit.and(new Criteria(Column.getColumn("ADSMO365DeltaQueryDetails", "REPORT_ID"), reportId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMO365DeltaQueryDetails", deltaQueryCrit);
            // No stored row means no earlier run saved a delta link, so a full listing URL is
            // built.
            Boolean isInitialQuery = dataObj.isEmpty();

            String url = "";
            // Only "User" and "Group" produce a URL on the first run; any other objectClass leaves
            // url empty and the REST call fails.
            if(isInitialQuery)
            {
                if(objectClass.equalsIgnoreCase("User"))
                {
                    url = endPoint + "/v1.0/users/delta?" + selectToken;
                }
                else if(objectClass.equalsIgnoreCase("Group"))
                {
                    url = endPoint + "/v1.0/groups/delta?" + selectToken;
                }
            }
            else
            {
                deltaQueryRow = dataObj.getRow("ADSMO365DeltaQueryDetails");
                url = (String)deltaQueryRow.get("DELTALINK_URL");
                // The select list is spliced in right after "?", ahead of the stored parameters:
                // "base?$deltatoken=abc" with ["id"] becomes "base?$select=id&$deltatoken=abc".
                url = url.substring(0, url.indexOf("?") + 1) + selectToken + "&" + url.substring(url.indexOf("?") + 1);
            }

            Boolean moreElements = true;

            // Follows @odata.nextLink pages until a page has none; each page's "value" entries go
            // to the listener before the next page is fetched.
            while(moreElements) {
                String response = MSRestAPIHandler.makeRestCall(url, token, "GET", null);
                JSONObject obj = new JSONObject(response);
                // A page without a "value" array makes optJSONArray return null, so the loop fails
                // and the cleanup in the catch runs.
                JSONArray users = obj.optJSONArray("value");
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = (JSONObject) users.get(i);
                    listener.addRow(user);
                }

                // Each next link replaces the current URL, so the loop ends only on a page that
                // has none.
                if(obj.has("@odata.nextLink"))
                    url = obj.getString("@odata.nextLink");
                else {
                    // Only the last page carries @odata.deltaLink, and it is saved so the next
                    // refresh fetches changes since this run instead of a full listing.
                    if(obj.has("@odata.deltaLink")) {
	                    if(isInitialQuery)
                        {
                            deltaQueryRow = new Row("ADSMO365DeltaQueryDetails");
                            deltaQueryRow.set("WAAD_DOMAIN_ID", accountId);
		                    deltaQueryRow.set("REPORT_ID", reportId);
                            deltaQueryRow.set("DELTALINK_URL", obj.getString("@odata.deltaLink"));
                            dataObj.addRow(deltaQueryRow);
                        }
                        else
                        {
                            deltaQueryRow.set("DELTALINK_URL", obj.getString("@odata.deltaLink"));
                            dataObj.updateRow(deltaQueryRow);
                        }
                        // Written once, after the last page, so a run that fails midway stores no
                        // new link.
                        CommonUtil.getPersistence().update(dataObj);
                    }
                    moreElements = false;
                }
            }
        }
        catch(Exception e) { try {
            // Removing the link makes the next run an initial query with a full listing.
            CommonUtil.getPersistence().delete(deltaQueryCrit);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
            // The original failure is always rethrown wrapped, even when the cleanup delete also
            // fails.
            throw new MSRestAPIException(0, e.getMessage(), e); }
    }

    /**
     * Tells whether a tenant's immutable ids must be decoded, based on the column its user source
     * anchor is joined on. Returns true when there is no linked account, no cached anchor, or any
     * error.
     */
    public static Boolean isDecodeImmutableId(Long o365AccountId, String objectType)
    {
        boolean returnValue = true;
        try {
            Long waadAccountId = O365MgmtHandler.getWaadAccountIDFromOMPValue(o365AccountId);
            // -1 means no linked account, and ids are then decoded by default.
            if (waadAccountId.equals(-1L))
                return returnValue;

            // The cached details must hold a "user" entry with COLUMN_NAME; without one, the
            // failure is caught and true is returned.
            Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadAccountId);
            if (sourceAnchorDetails == null)
                return returnValue;
            Properties immutableIdProps = (Properties) sourceAnchorDetails.get("user");

            String joinColumnName = (String) immutableIdProps.get("COLUMN_NAME");
            // Only GUID-based anchors (objectGUID or ms-DS-ConsistencyGuid) need decoding; any
            // other anchor column is used as stored.
            if (joinColumnName.equalsIgnoreCase("OBJECT_GUID") || joinColumnName.equalsIgnoreCase("MS_DS_CONSISTENCYGUID")) {
                returnValue = true;
            } else {
                returnValue = false;
            }
        }catch(Exception ex)
        {
           ex.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Runs the mailbox retention policy report, as the default admin, for the OMP account linked
     * to waadDomainId, provided that account is among the configured accounts.
     */
    public static void refreshO365Account(Long waadDomainId)
    {
        try {
            Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);

            JSONArray accounts = Office365Handler.getAccounts();
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            String[] reportNames = {"MAILBOX_RETENTION_POLICY_DETAILS"};

            for(int i = 0; i < accounts.length(); i++)
            {
                Long accountId = accounts.getJSONObject(i).getLong("O365_ACCOUNT_ID");
                // Reports run only when the WAAD domain matches a configured account; otherwise
                // nothing happens.
                if (accountId.equals(o365AccountId))
                {
                    // Returns after the first match, so at most one account is refreshed.
                    runOMPReports(reportNames, accountId, adminUserId);
                    return;
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Registers OMPReportHandler as an interceptor for the report, with priority 1, by adding one
     * row; a failed add is only printed.
     */
    public static void addO365ReportInterceptors(Long reportId)
    {
        try
        {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("O365ReportInterceptors");
            row.set("REPORT_ID", reportId);
            row.set("HANDLER_CLASS", "com.adventnet.sym.adsm.common.server.o365.OMPReportHandler");
            row.set("HANDLER_CLASS_NAME", "OMPREPORTHANDLER");
            row.set("PRIORITY", 1);
            dataObj.addRow(row);
            CommonUtil.getPersistence().add(dataObj);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts one report job per name, in array order, for the given account and user, and returns
     * the jobs that were started.
     */
    public static ArrayList<ReportsJob> runOMPReports(String[] reportNames, Long o365AccountId, Long userId) {

        ArrayList<ReportsJob> reportsJobs = new ArrayList<>();
        try {
            for (int j = 0; j < reportNames.length; j++) {
                JSONObject reportProps = new JSONObject();
                reportProps.put("O365_ACCOUNT_ID", o365AccountId);
                reportProps.put("USER_ID", userId);
                // Each name is resolved to its report id before the report is executed.
                reportProps.put("REPORT_ID", ReportHandler.getReportId(reportNames[j]));
                // A failure stops the loop, and jobs already started are still returned.
                reportsJobs.add(ReportHandler.executeReport(reportProps));
            }
        }catch(Exception e)
        {
           e.printStackTrace();
        }
        return reportsJobs;


    }

    /**
     * Starts a single report with IS_GRAPH set to false, passing waadDomainId unchanged as the
     * O365_ACCOUNT_ID value; returns null when it fails.
     */
    public static ReportsJob runOMPReport(String reportName, Long waadDomainId, Long userId)
    {
        ReportsJob reportsJob = null;
        try {
            JSONObject reportProps = new JSONObject();
            reportProps.put("O365_ACCOUNT_ID", waadDomainId);
            reportProps.put("USER_ID", userId);
            reportProps.put("IS_GRAPH", false);
            reportProps.put("REPORT_ID", ReportHandler.getReportId(reportName));
            return ReportHandler.executeReport(reportProps);
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        return reportsJob;
    }

    /**
     * Returns the HAS_OU_FILTER value stored for the task, or false when no row exists or the
     * lookup fails; a null column value is returned as null.
     */
    public static Boolean isOUFilterVisible(Long taskId)
    {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get("OMPTaskParams", new Criteria(Column.getColumn("OMPTaskParams", "TASK_ID"), taskId, 0));
            if (!dataObj.isEmpty())
            {
                Row row = dataObj.getRow("OMPTaskParams");
                Boolean isOUFilterVisible = (Boolean)row.get("HAS_OU_FILTER");
                return isOUFilterVisible;
            }
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Turns a raw report cell into display form according to its column and table. File-time
     * columns are converted only for the two user tables and only for a non-zero Long, so a zero
     * stays as stored. The value is returned unchanged when columnName is blank, the value is
     * null, or no case matches.
     */
    public static Object getCustomizedData(Object dataValue, Object value, String tableName, String columnName, String columnAlias, String columnDisplayName, ColumnDataType columnDataType, JSONObject emptyDataCustomMessage, ADSResourceBundle rb) throws JSONException, SQLException {
        if (StringUtils.isNotBlank(columnName)) {
            if (dataValue != null) {

                // An expiry value of 0 means the account never expires and is shown as text, not
                // converted to a date.
                if (columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") && (dataValue instanceof Long) && (Long.parseLong(String.valueOf(dataValue)) == 0)) {             //not converting the GMTformat to Local time for No Expiry Date
                    dataValue = rb.getString("o365.reports.display_never_expires");
                } else if (columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") && (dataValue instanceof Long)) {
                    // Non-zero expiry times are passed through DateTimeUtil.getSystemTime and
                    // formatted as yyyy/MM/dd.
                    dataValue = new SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(DateTimeUtil.getSystemTime(Long.valueOf(dataValue.toString()))));
                } else if (columnName.equalsIgnoreCase("ACCOUNT_STATUS")) {
                    // The stored status is itself a resource key and is replaced by its localized
                    // text.
                    dataValue = rb.getString(dataValue.toString());
                } else if ((columnName.equalsIgnoreCase("LAST_LOGON_TIME") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("PASSWORD_LAST_SET")) && (tableName.equalsIgnoreCase("ADSMUserGeneralDetails") || tableName.equalsIgnoreCase("ADSMUserAccountDetails")) && (dataValue instanceof Long) && (Long.parseLong(String.valueOf(dataValue)) != 0)) {

                    /* Converting the file time to a local date*/
                    dataValue = DateTimeUtil.getDateFromFileTime(Long.valueOf(dataValue.toString()), CommonUtil.ADMIN_LOGIN_ID);

                } else if (columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON") && (tableName.equalsIgnoreCase("ADSMUserGeneralDetails") || tableName.equalsIgnoreCase("ADSMUserAccountDetails"))) {
                    // This branch is reached for DAYS_SINCE_PASSWORD_SET from any table, but for
                    // DAYS_SINCE_LAST_LOGON only from the two user tables, because && binds
                    // tighter than || in its condition.
                    dataValue = DateTimeUtil.getDaysSincePasswordSet(String.valueOf(dataValue));
                    // Only the two sentinel keys, not applicable and today, are localized; a day
                    // count is returned as the helper gave it.
                    if (((String) dataValue).equalsIgnoreCase("admp.reports.user.pwd_exp_date.not_applicable") || ((String) dataValue).equalsIgnoreCase("admp.reports.user.pwd_exp_date.today")) {
                        dataValue = rb.getString(String.valueOf(dataValue));
                    }
                }
            }
        }
        return dataValue;
    }

    /**
     * Builds the AD domain picker for a tenant. When the tenant counts as directory synced, it
     * lists the AD domains that the user's login has configured and that are also linked to the
     * tenant. Otherwise, or on any failure, the list is empty and hidden.
     */
    public static JSONObject getADAccountDetails(Long accId, Long userId)
    {
        JSONObject selectADDomains = null;
        try {
            selectADDomains = new JSONObject();
            Long accountId = O365MgmtHandler.getWaadAccountIDFromOMPValue(accId);
            // Tenant properties come from DomainInfoCache; WAAD_AD_MAPPING_DETAILS and
            // IS_DIR_SYNC_ENABLED must both be present, or the catch takes over.
            Properties o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(accountId);
            Properties immutableIdProps = (Properties) o365Props.get("WAAD_AD_MAPPING_DETAILS");
            Boolean isDirSyncEnabled = (Boolean)o365Props.get("IS_DIR_SYNC_ENABLED");

            //An account with a mapped source anchor attribute is treated as directory synced
            if (!isDirSyncEnabled && immutableIdProps.get("WAAD_ATTRIB_NAME") != null) {
                isDirSyncEnabled = true;
            }
            if (isDirSyncEnabled) {
                Long loginId = CommonUtil.getLoginId(userId);
                ArrayList<Properties> totalList = HDTDomainHandler.getConfiguredList(loginId);

                // The tenant's linked AD domain names are compared as exact strings with the
                // configured DOMAIN_NAME values.
                ArrayList<String> configuredDomainList = O365MgmtHandlerUtil.getLinkedDomainNames((String) o365Props.get("O365_TENANT"), 3);
                JSONArray domainDetails = new JSONArray();
                for (int index = 0; index < totalList.size(); index++) {
                    // Only AD domains that the user has configured and that are linked to this
                    // tenant are offered.
                    if(configuredDomainList.contains(totalList.get(index).getProperty("DOMAIN_NAME")))
                    {
                        JSONObject domainJson = new JSONObject();
                        // The domain name serves as both the displayed value and the submitted
                        // value.
                        domainJson.put("CLIENT_VALUE", totalList.get(index).getProperty("DOMAIN_NAME"));
                        domainJson.put("SERVER_VALUE", totalList.get(index).getProperty("DOMAIN_NAME"));
                        domainDetails.put(domainJson);
                    }
                }

                if (domainDetails.length() > 0) {
                    selectADDomains.put("AD_DOMAIN_LIST", domainDetails);
                    selectADDomains.put("SHOW_AD_DOMAIN_LIST", true);
                } else {
                    selectADDomains.put("AD_DOMAIN_LIST", new JSONArray());
                    selectADDomains.put("SHOW_AD_DOMAIN_LIST", false);
                }
            } else {
                selectADDomains.put("AD_DOMAIN_LIST", new JSONArray());
                selectADDomains.put("SHOW_AD_DOMAIN_LIST", false);
            }
        }
        catch(Exception e) {
            // On failure the caller still gets an empty, hidden domain list.
            selectADDomains.put("AD_DOMAIN_LIST", new JSONArray());
            selectADDomains.put("SHOW_AD_DOMAIN_LIST", false);
            e.printStackTrace();
        }

        return selectADDomains;
    }

    /**
     * Runs the named reports, as the default admin, for the O365 account that DomainInfoCache
     * holds for an AD domain; returns an empty list when there is no account or the lookup fails.
     */
    public static ArrayList<ReportsJob> runO365Reports(String[] reportNames, String domainName)
    {
        ArrayList<ReportsJob> reportsJobs = new ArrayList<>();
        try {
            Properties o356AccountProperties = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
            // An empty property set means no account for the domain, and an empty list is
            // returned.
            if(o356AccountProperties.size() > 0) {
                Long o365AccountId = (Long) o356AccountProperties.get("O365_ACCOUNT_ID");
                Long adminUserId = RoleHandler.getDefaultAdminUserId();
                reportsJobs = runOMPReports(reportNames, o365AccountId, adminUserId);
            }
        }
        catch(Exception e)
        {
           e.printStackTrace();
        }
        return reportsJobs;
    }

}
