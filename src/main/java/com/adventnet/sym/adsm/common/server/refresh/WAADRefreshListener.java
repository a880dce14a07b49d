/*
 * Refreshes stored report data for one tenant's directory objects of one object class. The
 * constructor turns the report's attributes into database table and column mappings. refresh()
 * then registers those mappings with the shared update queue and starts a fetch through ADHandler
 * or OMPIntegrationHandler, passing this listener as the callback. Each fetched object comes back
 * through addRow, which turns it into report rows and pushes them onto the queue. Around most
 * fetches, matching rows of the target table are stamped with IS_DELETED 2 and reset to 0
 * afterward. Finally the queued data is posted, the registration is dropped, and refreshes for the
 * same domain and object class are serialized on a shared static lock.
 */
package com.adventnet.sym.adsm.common.server.refresh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.account.RoleHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Acts as the NativeListener callback handed to the fetch helpers. Only addRow carries data; the
 * other interface methods do nothing or return fixed values.
 */
public class WAADRefreshListener implements NativeListener {

    /**
     * Used only to look up the tenant credentials in refresh(); the nested listeners created
     * inside refresh() always pass 1L here.
     */
    private Long accountId = null;
    private String domainName = null;
    private AdventNetResourceBundle rb = null;
    private ObjectClass objClass = null;
    private Long queueRegID = null;
    private String primaryKey = "OBJECT_ID";
    /**
     * Property name whose first list value addRow takes as the object id of a row. The constructor
     * swaps it per report: for example, report 48 reads objectId and report 71 reads groupId.
     */
    private String keyLDAPName = "ObjectId";
    /**
     * Holds ATTRIB_ID values, kept in the same insertion order as attributeList by
     * initAttributeList, one per distinct LDAP name.
     */
    private ArrayList attribIdList = null;
    private ArrayList attributeList = null;
    /**
     * Maps each table name to the column names read from ADSMAttributeDetails. For example, two
     * attributes stored in O365Users as columns A and B give {O365Users=[A, B]}. initQueue
     * registers this map with the queue.
     */
    private Hashtable attributeListHash = null;
    /**
     * One Properties per ADSMAttributeDetails row; addRow hands this list to
     * DBStringTransformerUtil to build the table rows.
     */
    private ArrayList attribRowList = null;
    private Long waadDomainId = null;
    private int reportId = 0;
    /**
     * Set by initDirSyncDetails only when the source anchor has a WAAD_ATTRIB_NAME and directory
     * sync is off. It is forwarded unchanged to every ADHandler fetch.
     */
    private boolean processLogicalJoin = false;
    private boolean isDirSyncEnabled = false;
    private String waadAttribName = null;
    private String attribLdapName = null;

    /**
     * Static, so every instance shares it. Entries are added in getLockObjectInstance and not
     * removed anywhere in this class.
     */
    private static Hashtable<String, Object> lockHashtable = new Hashtable();

    private static Logger logger = Logger.getLogger("ADMangLogger");

    /**
     * Report ids compared against reportId to choose the key property in the constructor and the
     * fetch branch in refresh().
     */
    private static final int O365_USER_REPORT_ID = 47;
    private static final int O365_GROUP_REPORT_ID = 48;
    private static final int O365_CONTACT_REPORT_ID = 58;
    private static final int O365_EXCHANGE_USER_REPORT_ID = 59;
    private static final int O365_EXCHANGE_GROUP_REPORT_ID = 60;
    private static final int O365_EXCHANGE_CONTACT_REPORT_ID = 61;
    private String restAPIDirSyncAttributeName = null;

    public static final int IMMUTABLE_ID_REPORT_ID = 66;
    public static final int ON_PREM_SID_REPORT_ID = 67;
    public static final int O365_TEAMS_REPORT_ID = 71;

    public WAADRefreshListener(Long accountId, String domainName, String objectClass, int reportId, AdventNetResourceBundle rb) {
        this.accountId = accountId;
        this.domainName = domainName;
        this.objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
        // Report 48 reads objectId, reports 66 and 67 read id, report 71 reads groupId, and every
        // other report keeps the ObjectId default.
        if (reportId == O365_GROUP_REPORT_ID) {
            this.keyLDAPName = "objectId";
        }
        if (reportId == IMMUTABLE_ID_REPORT_ID || reportId == ON_PREM_SID_REPORT_ID) {
            this.keyLDAPName = "id";
        }
        if (reportId == O365_TEAMS_REPORT_ID) {
            this.keyLDAPName = "groupId";
        }
        // Falls back to the default bundle so that refresh() can always build its error message
        // from rb.
        this.rb = rb != null ? rb : ResourceBundleMgr.getInstance().getBundle();
        this.reportId = reportId;
        // With reportId 0, attributeList, attribRowList and attributeListHash stay null until
        // initAttributeListHash is called from outside.
        if (reportId != 0) {
            initAttributeList(reportId);
        }
        // Runs after initAttributeList because it may remove the ImmutableId entries from the
        // attributeList built there.
        initDirSyncDetails();
    }

    private void initDirSyncDetails() {
        try {
            Properties o365Prop = DomainInfoCache.getInstance().getWAADDomainProperties(this.domainName);
            this.waadDomainId = (Long) o365Prop.get("WAAD_DOMAIN_ID");
            // The source-anchor lookup below is keyed by this id, so it must be read before the
            // object-class check.
            isDirSyncEnabled = (Boolean) o365Prop.get("IS_DIR_SYNC_ENABLED");
            String objectClass = "";
            if (objClass.getObjectClass().equalsIgnoreCase("o365user")) {
                objectClass = "user";
                restAPIDirSyncAttributeName = "onPremisesImmutableId";
            } else if (objClass.getObjectClass().equalsIgnoreCase("o365group")) {
                restAPIDirSyncAttributeName = "onPremisesSecurityIdentifier";
                objectClass = "group";
            } else {
                // For classes other than o365user and o365group, this returns early. The anchor
                // names stay null and processLogicalJoin stays false.
                return;
            }
            Properties sourceAnchorDetails = (Properties) O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId).get(objectClass);
          // Without directory sync there are no on-premises immutable ids to report, so these two
          // attributes are dropped from what the fetch requests.
          if(!isDirSyncEnabled){
              attributeList.remove("ImmutableId");
              attributeList.remove("DecodedImmutableId");
          }
            // Any exception in this method, for example a missing property, is printed and
            // swallowed, so fields not yet set keep their earlier values.
            if ((String) sourceAnchorDetails.get("WAAD_ATTRIB_NAME") != null && !isDirSyncEnabled) {
                this.processLogicalJoin = true;
            }
            // attribLdapName is filled only for users. That is why addRow decodes the immutable id
            // only for users whose anchor attribute is objectGUID.
            if (objectClass.equalsIgnoreCase("user")) {
                this.attribLdapName = (String) sourceAnchorDetails.get("ATTRIB_LDAP_NAME");
            }
            this.waadAttribName = (String) sourceAnchorDetails.get("WAAD_ATTRIB_NAME");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // One lock object per tenant and object class.
    private Object getLockObjectInstance() {
        // The key is the plain concatenation of the two strings, e.g. "example.com" and "o365user"
        // give "example.como365user". Nested refreshes for o365user share the outer key, and Java
        // monitors are reentrant, so the same thread re-enters without blocking.
        String key = this.domainName + objClass.getObjectClass();
        if (lockHashtable.containsKey(key)) {
            return lockHashtable.get(key);
        }

        lockHashtable.put(key, new Object());
        return lockHashtable.get(key);
    }

    /**
     * Walks every table the report uses and keeps the first ATTRIB_ID seen for each LDAP name. If
     * two tables both list the same LDAP name, only the first table's attribute id is kept.
     */
    private void initAttributeList(int reportId) {
        this.attribIdList = new ArrayList();
        this.attributeList = new ArrayList();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId, objClass.getObjectClass());
        for (int i = 0; i < tableNames.size(); i++) {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), reportId);
            for (int j = 0; j < l.size(); j++) {
                Properties p = (Properties) l.get(j);
                if (!this.attributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
                    this.attribIdList.add(p.get("ATTRIB_ID"));
                    this.attributeList.add(p.get("ATTRIB_LDAP_NAME"));
                }
            }
        }
        initAttributeListHash(this.attribIdList);
    }

    /**
     * Loads the ADSMAttributeDetails rows for the given attribute ids and builds attribRowList and
     * attributeListHash from them. Both must be ready before initQueue and addRow run.
     */
    public void initAttributeListHash(ArrayList attribIdList) {
        try {

            DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribIdList.toArray(), 8));

            Iterator it = attributeDO.getRows("ADSMAttributeDetails");
            this.attribRowList = new ArrayList();
            this.attributeListHash = new Hashtable();
            boolean initAttributeList = false;
            // Lets a caller that skipped initAttributeList, as when reportId is 0, still get a
            // deduplicated attributeList from the loaded rows.
            if (this.attributeList == null) {
                initAttributeList = true;
                this.attributeList = new ArrayList();
            }
            while (it.hasNext()) {
                Row r = (Row) it.next();
                this.attribRowList.add(MultiDCUtil.getProps(r));
                String tableName = (String) r.get("TABLE_NAME");
                String columnName = (String) r.get("ATTRIB_COLUMN_NAME");
                if (initAttributeList && !this.attributeList.contains((String) r.get("ATTRIB_LDAP_NAME"))) {
                    this.attributeList.add((String) r.get("ATTRIB_LDAP_NAME"));
                }
                // Groups columns under their table, creating the list the first time a table is
                // seen.
                ArrayList columns = (ArrayList) this.attributeListHash.get(tableName);
                if (columns == null) {
                    columns = new ArrayList();
                    this.attributeListHash.put(tableName, columns);
                }
                columns.add(columnName);

            }
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called at the start of each refresh, so every run gets a fresh queueRegID. addRow and
     * dumpQueueData both depend on that id.
     */
    private void initQueue() {
        ArrayList objectIds = new ArrayList();
        objectIds.add(this.objClass.getId());
        this.queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, this.attributeListHash);
    }

    /**
     * The domain is fixed at construction; this override ignores its argument.
     */
    @Override
    public void setDomainName(String string) {

    }

    /**
     * Adds a row built from a REST API JSON object.
     */
    public void addRow(JSONObject data) {
        try {
            // Objects lacking both the directory-sync key and the @removed marker are dropped
            // without a row.
            if (data.has(restAPIDirSyncAttributeName) || data.has("@removed")) {
                Iterator keys = data.keys();
                Properties prop = new Properties();
                String immutableId = "-"; //No I18N
                boolean isDeleted= false;
                String key;
                while (keys.hasNext()) {
                    key = (String) keys.next();
                    // The @removed key only sets the isDeleted flag and is not copied into the row
                    // properties.
                    if(key.equalsIgnoreCase("@removed")){  //No I18N
                        isDeleted = true;
                        continue;
                    }
                    String value = data.get(key).toString();
                    // A JSON null arrives from org.json as JSONObject.NULL, whose toString is
                    // "null". For example, {"id":"a1","onPremisesImmutableId":null} yields value
                    // "-" and immutableId "-". Other null-valued keys become "".
                    if (key.equalsIgnoreCase(this.restAPIDirSyncAttributeName)) {
                        immutableId = value;
                    }

                    if (value.equalsIgnoreCase("null")) { //No I18N
                        if (key.equalsIgnoreCase(this.restAPIDirSyncAttributeName)) {
                            value = "-"; //No I18N
                            immutableId = value;
                        } else {
                            value = "";
                        }
                    }
                    ArrayList list = new ArrayList();
                    list.add(value);
                    prop.put(key, list);
                }
                // These three synthetic attributes are added here rather than fetched, which is
                // why refreshImmutableIds strips them from the list it requests.
                ArrayList list = new ArrayList();
                list.add(this.waadDomainId);
                prop.put("WaadDomainId", list); //No I18N

                list = new ArrayList();
                // isDeleted becomes "1" when @removed was present and "0" otherwise; each value is
                // wrapped in a one-element list to match the shape addRow(Properties) reads.
                list.add(isDeleted?"1":"0");
                prop.put("isDeleted", list); //No I18N

                list = new ArrayList();
                // For a user whose source anchor is objectGUID, the raw immutable id is decoded
                // through O365DelegationUtil. In every other case it is stored as received.
                if ((this.attribLdapName != null) && (this.attribLdapName.equalsIgnoreCase("objectGUID"))) {
                    list.add(O365DelegationUtil.decodeImmutableId(immutableId));
                } else {
                    list.add(immutableId);
                }
                prop.put("DecodedImmutableId", list); //No I18N
                // Hands the built properties to the Properties overload, which performs the keying
                // and queueing.
                addRow(prop);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addRow(Properties prop) {
        try {
            // Throws if keyLDAPName is absent from prop; the catch below prints the exception and
            // the object is skipped.
            String objectId = (String) ((ArrayList) prop.get(this.keyLDAPName)).get(0);
            if ((objectId != null) && ((!objectId.equalsIgnoreCase("")) || (!objectId.isEmpty()))) {
                // Builds the rows per table from attribRowList; the returned map is what the queue
                // registration expects for this object class.
                Hashtable tableRowMap = DBStringTransformerUtil.getReportRows(this.objClass, prop, this.attribRowList, objectId, new Properties(), new Hashtable(), this.rb);
                // Requires initQueue to have run, since queueRegID identifies this refresh's
                // registration.
                QueueHandler.getInstance().getQueue(this.objClass.getId()).updateData(this.queueRegID, tableRowMap);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setIsExcludeChildOU(Boolean e) {
    }

    @Override
    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    @Override
    public void setNativeError(String ouname, Hashtable errorVectorHashTable) {
    }

    @Override
    public void setNativeError(String ouname, String DC, Hashtable errorVectorHashTable) {
    }

    /**
     * Fixed answers: this listener never reports completion, exclusion or duplicates itself.
     */
    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean isReturnData() {
        return false;
    }

    /**
     * The first parameter is not read. Rows are always selected by this listener's waadDomainId,
     * combined with the optional extra criteria.
     */
    private void updateIsDeletedColumn(String waadTenantId, ObjectClass objClass,Criteria crit, int value) {
        try {
            String tableName = "";
            String objectClass = null;
            String columnName = "O365_ACCOUNT_ID";
            // A null object class selects the team channel table; refresh() uses this for the
            // Teams report.
            if (objClass != null) {
                objectClass = objClass.getObjectClass();
            } else {
                objectClass = "o365TeamChannels";
            }
            // Any class not matched below, including one that simply isn't user, group, Teams or
            // channel, falls through to O365Contacts.
            if (objectClass.equalsIgnoreCase("o365user")) {
                tableName = "O365Users";
            } else if (objectClass.equalsIgnoreCase("o365group")) {
                tableName = "O365Groups";
            } else if (objectClass.equalsIgnoreCase("o365Teams")) {
                tableName = "O365TeamsGeneralDetails";
                columnName = "WAAD_DOMAIN_ID";
            } else if (objectClass.equalsIgnoreCase("o365TeamChannels")) {
                tableName = "O365TeamChannelsGeneralDetails";
                columnName = "WAAD_DOMAIN_ID";
            } else {
                tableName = "O365Contacts";
            }

            UpdateQuery uq = new UpdateQueryImpl(tableName);
            // Teams and channel tables hold the domain id in WAAD_DOMAIN_ID; the other tables
            // compare it with O365_ACCOUNT_ID.
            Criteria c = new Criteria(Column.getColumn(tableName, columnName), this.waadDomainId, 0);
            if (crit != null) {
                c = c.and(crit);
            }
            // When resetting to 0, only rows that still match IS_DELETED against 2 are updated, so
            // the reset targets rows stamped by the earlier call. Any failure is printed and
            // swallowed, and refresh continues.
            if (value == 0) {
                Criteria isDeletedCrit = new Criteria(Column.getColumn(tableName, "IS_DELETED"), 2, 0);
                c = c.and(isDeletedCrit);
            }
            uq.setCriteria(c);
            uq.setUpdateColumn("IS_DELETED", value);
            CommonUtil.getPersistence().update(uq);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches immutable ids or on-premises SIDs through OMPIntegrationHandler. The results arrive
     * back through addRow(JSONObject) on this listener.
     */
    private void refreshImmutableIds() {
        try {
            String objectClass = "";
            if (objClass.getObjectClass().equalsIgnoreCase("o365user")) {
                objectClass = "User";
            } else if (objClass.getObjectClass().equalsIgnoreCase("o365group")) {
                objectClass = "Group";
            } else {
                return;
            }
            // Resolves the account from the WAAD domain id, then fills USER_NAME from ACCOUNT_NAME
            // and USER_ID with the default admin, as the integration call requires.
            Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(this.waadDomainId);
            JSONObject accountDetails = Office365Handler.getAccountDetails(o365AccountId);
            accountDetails.put("USER_NAME", accountDetails.getString("ACCOUNT_NAME"));
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            accountDetails.put("USER_ID", adminUserId);
            // Works on a copy so that the listener's own attributeList keeps the synthetic names
            // that addRow adds.
            ArrayList attrList = (ArrayList) this.attributeList.clone();
            attrList.remove("WaadDomainId");
            attrList.remove("DecodedImmutableId");
            attrList.remove("isDeleted");
            OMPIntegrationHandler.refreshImmutableIds(accountDetails, attrList,WAADRefreshListener.this, reportId, objectClass);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a subquery over O365MailBoxes, filtered by the given recipient types, and compares
     * O365Users.OBJECT_ID with that derived column. This restricts the IS_DELETED updates to
     * mailbox users.
     */
    private Criteria getExchangeUsersCriteria(String[] recipientTypes) {
        Criteria criteria = null;
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MailBoxes"));
        subQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "OBJECT_ID"));
        Criteria exchCrit = new Criteria(Column.getColumn("O365MailBoxes", "RECIPIENT_TYPE_DETAILS"), recipientTypes, 8);
        subQuery.setCriteria(exchCrit);
        DerivedColumn column = new DerivedColumn("O365Users", subQuery);
        criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), column, 8);
        return criteria;
    }

    /**
     * The subquery reads OBJECT_ID from O365Groups with no filter and is wrapped as a derived
     * column named O365GroupExchangeDetails.
     */
    private Criteria getExchangeGroupsCriteria() {
        Criteria criteria = null;
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
        subQuery.addSelectColumn(Column.getColumn("O365Groups", "OBJECT_ID"));
        DerivedColumn column = new DerivedColumn("O365GroupExchangeDetails", subQuery);
        criteria = new Criteria(Column.getColumn("O365Groups", "OBJECT_ID"), column, 8);
        return criteria;
    }

    /**
     * Returns the message from the last fetch call in the chosen branch, the error text when no
     * configuration is found, or "" if an exception is caught.
     */
    public String refresh() {
        String message = "";
        try {
            // The whole refresh, including any nested listener refreshes, holds this lock. Two
            // refreshes for the same domain and class therefore never overlap.
            synchronized (getLockObjectInstance()) {
            long start = System.currentTimeMillis();
            initQueue();
            // A null result means no stored credentials; the else branch then returns the
            // localized error, but the queue is still posted and released.
            Properties o365ConfigProp = O365MgmtHandler.getO365ConfigDataWithTenantId(this.domainName, this.accountId);
            if (o365ConfigProp != null) {
                String o365TenantId = o365ConfigProp.getProperty("username");
                String o365TenantPass = o365ConfigProp.getProperty("password");
                if (reportId == IMMUTABLE_ID_REPORT_ID || reportId == ON_PREM_SID_REPORT_ID) {
                    refreshImmutableIds();
                    dumpQueueData();
                    // This returns early, so the timing log at the end of this block is skipped
                    // on this path.
                    return message;
                }
                if (reportId == O365_EXCHANGE_USER_REPORT_ID) {
                    String[] recipientTypes = {"UserMailbox"};
                    Criteria crit = getExchangeUsersCriteria(recipientTypes);
                    // Stamp before the fetch, reset after it; the same criteria are used for both
                    // calls so that the two updates touch the same rows.
                    updateIsDeletedColumn(this.domainName, this.objClass, crit,2);
                    message = ADHandler.getExchangeOnlineUsers(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList,this.attribLdapName,this.waadAttribName,this.processLogicalJoin,isDirSyncEnabled);
                    updateIsDeletedColumn(this.domainName, this.objClass,crit, 0);
                } else if (reportId == O365_EXCHANGE_GROUP_REPORT_ID) {
                    Criteria crit = getExchangeGroupsCriteria();
                    updateIsDeletedColumn(this.domainName, this.objClass,crit, 2);
                    message = ADHandler.getExchangeOnlineGroups(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList,this.attribLdapName,this.waadAttribName,this.processLogicalJoin);
                    updateIsDeletedColumn(this.domainName, this.objClass,crit, 0);
                } else if (reportId == O365_EXCHANGE_CONTACT_REPORT_ID) {
                    updateIsDeletedColumn(this.domainName, this.objClass, null,2);
                    message = ADHandler.getExchangeOnlineContacts(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList);
                    updateIsDeletedColumn(this.domainName, this.objClass, null,0);
                } else if (!objClass.getObjectClass().equalsIgnoreCase("o365user")) {
                    updateIsDeletedColumn(o365TenantId, this.objClass, null, 2);
                    if (objClass.getObjectClass().equalsIgnoreCase("o365group")) {
                        message = ADHandler.getO365Groups(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList,null,this.waadAttribName,this.processLogicalJoin,false);
                    } else if (objClass.getObjectClass().equalsIgnoreCase("o365Teams") && reportId ==O365_TEAMS_REPORT_ID) {
                        // For report 71, both the Teams table, stamped at the start of this
                        // branch, and the channel table are stamped. Channels are reset inside
                        // this branch, and the Teams table is reset after it.
                        updateIsDeletedColumn(o365TenantId, null, null,2);
                        // Copies the list so the extra channel attributes reach the Teams fetch
                        // without changing this listener's attributeList.
                        ArrayList nativeAttribList = new ArrayList(attributeList);
                        nativeAttribList.add("channelId"); //No I18N
                        nativeAttribList.add("channelDescription"); //No I18N
                        nativeAttribList.add("MembershipType");  //No I18N
                        nativeAttribList.add("channelDisplayName");  //No I18N
                        message = ADHandler.getO365Teams(o365TenantId, o365TenantPass, WAADRefreshListener.this, nativeAttribList,this.attribLdapName,this.waadAttribName,this.processLogicalJoin,false);
                         updateIsDeletedColumn(o365TenantId, null, null,0);
                    } else {
                        message = ADHandler.getO365Contacts(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList,null,this.waadAttribName,this.processLogicalJoin ,false);
                    }
                    // Resets the table chosen by this.objClass, which for non-Teams classes is the
                    // only table stamped in this branch.
                    updateIsDeletedColumn(o365TenantId, this.objClass, null, 0);
                } else {
                    // For these reports, the full user list is refreshed first through a nested
                    // listener for report 46. It shares this thread's lock, since the key is the
                    // same.
                    if (this.reportId == 65 ||
                            this.reportId == 8062 ||
                            this.reportId == 8061) {
                        WAADRefreshListener rlistener = new WAADRefreshListener(1L, this.domainName, "o365user", 46, this.rb);
                        message = rlistener.refresh();
                    }
                    Criteria crit = null;
                    // These reports stamp and reset only mailbox users. Report 8061 also includes
                    // MailUser recipients, while every other user report leaves crit null and
                    // touches all users of the domain.
                    if (this.reportId == 8058 ||
                            this.reportId == 8057 ||
                            this.reportId == 65 ||
                            this.reportId == 8062 ||
                            this.reportId == 8061) {

                        String[] recipientTypes = {"UserMailbox"};
                        if (this.reportId == 8061) {
                            recipientTypes = new String[]{"UserMailbox", "MailUser"};
                        }
                        crit = getExchangeUsersCriteria(recipientTypes);
                    }
                    updateIsDeletedColumn(this.domainName, this.objClass, crit,2);
                    // Passed unchanged to the report 46 user fetch.
                    int allUserFilter = 1;
                    if (reportId == 46) {
                        message = ADHandler.getO365Users(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList,allUserFilter,this.attribLdapName,this.waadAttribName,this.processLogicalJoin,false);
                    } else if (this.reportId == 65 || this.reportId == 8062) {

                        // Refreshes immutable ids first. Its message is then overwritten by the
                        // mailbox fetch, so only the latter is returned.
                        WAADRefreshListener rlistener = new WAADRefreshListener(1L, this.domainName, "o365user", IMMUTABLE_ID_REPORT_ID, this.rb);
                        message = rlistener.refresh();
                        message = ADHandler.getO365Mbs(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList,this.attribLdapName,this.waadAttribName,this.processLogicalJoin ,false,true);
                    } else if (this.reportId == 8061) {
                        WAADRefreshListener rlistener = new WAADRefreshListener(1L, this.domainName, "o365user", IMMUTABLE_ID_REPORT_ID, this.rb);
                        message = rlistener.refresh();
                        message = ADHandler.getO365MailUsers(o365TenantId, o365TenantPass, WAADRefreshListener.this, this.attributeList,this.attribLdapName,this.waadAttribName,this.processLogicalJoin,false);
                    } else if (this.reportId == 8058) {
                        WAADRefreshListener rlistener = new WAADRefreshListener(1L, this.domainName, "o365user", IMMUTABLE_ID_REPORT_ID, this.rb);
                        message = rlistener.refresh();
                        // Selects the listed mailbox properties, leaving out discovery mailboxes
                        // and entries with an empty ExternalDirectoryObjectId.
                        String filterAttribs = "UserPrincipalName, ExternalDirectoryObjectId, HiddenFromAddressListsEnabled, Alias, DisplayName, ForwardingAddress,DeliverToMailboxAndForward,Guid,ProhibitSendQuota,ProhibitSendReceiveQuota,IssueWarningQuota,RecipientTypeDetails,RecipientType";
                        String execCommand = "Get-Mailbox -ResultSize unlimited -Filter {RecipientTypeDetails -ne 'DiscoveryMailbox'}" + "|Select-Object " + filterAttribs + " |Where-Object {$_.ExternalDirectoryObjectId -ne \"\"}";
                        message = ADHandler.getO365Mailboxes(o365TenantId, o365TenantPass, execCommand, WAADRefreshListener.this, this.attributeList,this.attribLdapName,this.waadAttribName,this.processLogicalJoin,false);
                    } else {
                        WAADRefreshListener rlistener = new WAADRefreshListener(1L, this.domainName, "o365user", IMMUTABLE_ID_REPORT_ID, this.rb);
                        message = rlistener.refresh();
                        // Builds one PowerShell script by concatenation; each fragment must keep
                        // its trailing separator or the pieces run together.
                        String script = "$MBList = Get-Mailbox -Resultsize unlimited -Filter {RecipientTypeDetails -ne 'DiscoveryMailbox'};";
                        script += ("$userList = New-Object System.Collections.ArrayList;");
                        script += ("$userList1 = New-Object System.Collections.ArrayList;");
                        script += ("foreach ($mb in $MBList){");
                        script += ("$userList.Clear();$userList1.Clear();");
                        // For each mailbox, collects the distinct users holding FullAccess and the
                        // distinct trustees holding SendAs, clearing both lists before each
                        // mailbox.
                        script += ("$fullAccessList= Get-MailboxPermission -Identity $mb.Identity;foreach($perm in $fullAccessList){if($perm.AccessRights[0].Contains(\"FullAccess\")){if(-not $userList.Contains($perm.User)){[void]$userList.Add($perm.User);}}};");
                        script += ("$sendAsList= Get-RecipientPermission -Identity $mb.Identity;foreach($perm in $sendAsList){if($perm.AccessRights[0].Contains(\"SendAs\")){if(-not $userList1.Contains($perm.Trustee)){[void]$userList1.Add($perm.Trustee);}}};");
                        // Attaches the two lists as FullPermission and SendAs note properties and
                        // emits the mailbox, so the fetch sees them as ordinary attributes.
                        script += ("add-Member -InputObject $mb -type NoteProperty -Name FullPermission -Value $userList;add-Member -InputObject $mb -type NoteProperty -Name SendAs -Value $userList1;$mb};");
                        message = ADHandler.getO365Mailboxes(o365TenantId, o365TenantPass, script, WAADRefreshListener.this, this.attributeList,this.attribLdapName,this.waadAttribName,this.processLogicalJoin,false);
                    }
                    // Uses the same crit as the stamping call above, so the reset covers exactly
                    // the rows that were stamped.
                    updateIsDeletedColumn(this.domainName, this.objClass,crit, 0);
                }
            } else {
                message = this.rb.getString("admp.mgmt.waad.error_occurred_verify_and_try_again");
            }
       
            // Runs on both the configured and the unconfigured path, so each registration made by
            // initQueue is posted and released.
            dumpQueueData();
            // Integer division truncates, so a run of 2500 ms is logged as 2 seconds.
            logger.log(Level.INFO, "Time take to refresh reportId: " + this.reportId + "is " + (System.currentTimeMillis() - start) / 1000 + " Seconds");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;

    }

    /**
     * Posting uses queueRegID, so it must happen before the registration is dropped. Calling this
     * twice for one registration is avoided because each refresh path reaches it only once.
     */
    private void dumpQueueData() {
        QueueHandler.getInstance().postNativeData(this.queueRegID);
        QueueHandler.getInstance().deRegister(this.queueRegID);
    }

}
