/*
 * Serves as a native listener for one login, domain and object class: on construction it loads
 * attribute metadata rows, with the primary-key row first, from the attribute details table.
 * refresh picks a report type from the object class's base table, runs an AD sync for the stored
 * LDAP attribute names and polls until the view sync ends. Each row passed to addRow is keyed by
 * its objectGUID, turned into table rows with the attribute metadata and pushed to the queue
 * registered under queueRegID. getTableColumnHash groups the attribute columns by table for that
 * queue registration. The listener's other callbacks ignore their input or return false.
 */
package com.adventnet.sym.adsm.common.server.refresh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.adsync.ADSyncLoadBalancer;
import com.calvodex.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

public class RefreshListener implements NativeListener
{

    private Long loginId = null;
    private String domainName = null;
    private AdventNetResourceBundle rb = null;
    private ObjectClass objClass = null;
    private Long queueRegID = null;
    /**
     * Column name of the primary-key attribute; initAttributeList moves the row with this column
     * to the front of attributeList.
     */
    private String primaryKey = "OBJECT_GUID";
    /**
     * LDAP attribute whose first value is taken as the row key in addRow.
     */
    private String keyLDAPName = "objectGUID";
    /**
     * Properties rows from the attribute details table; stays empty when the lookup fails or finds
     * nothing.
     */
    private ArrayList attributeList = null;
    /**
     * When null, refresh does nothing; for users, refresh strips multi-DC attributes from this
     * list in place, so later refreshes no longer see them.
     */
    private ArrayList ldapAttributeList = null;
    /**
     * When set, these IDs replace the default per-class IDs and make getTableColumnHash group
     * columns by table.
     */
    private int[] customAttribIds = null;

    public RefreshListener(Long loginId, String domainName, String objectClass, AdventNetResourceBundle rb)
    {
        this(loginId, domainName, objectClass, null, null, rb);
    }

    public RefreshListener(Long loginId, String domainName, String objectClass, int[] customAttribIds, AdventNetResourceBundle rb)
    {
        this(loginId, domainName, objectClass, customAttribIds, null, rb);
    }

    /**
     * customAttribIds must be assigned before initAttributeList runs, because getAttribIDs reads
     * it to choose which attributes to load.
     */
    public RefreshListener(Long loginId, String domainName, String objectClass, int[] customAttribIds, ArrayList ldapAttributeList, AdventNetResourceBundle rb)
    {
        this.customAttribIds = customAttribIds;
        this.ldapAttributeList = ldapAttributeList;
        this.loginId = loginId;
        this.domainName = domainName;
        this.objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
        this.rb = rb;
        initAttributeList(objectClass);
    }

    /**
     * Rows without an objectGUID value are skipped and nothing is queued for them.
     */
    @Override
    public void addRow(Properties prop) {

        int pwdFlag = 0;
        String objectGUID = getGuid(prop);

        if(objectGUID != null)
        {
            Hashtable dbProps = new Hashtable();

            if(customAttribIds != null)
            {
                // Sets pwdFlag when 1150 appears among the custom IDs; only then is the domain's
                // maxPwdAge policy value added to dbProps for the row transformer.
                for(int i : customAttribIds)
                {
                    if(i == 1150)
                    {
                        pwdFlag = 1;
                        break;
                    }
                }
            }

            if(customAttribIds != null && pwdFlag != 0)
            {
                Properties policy = PolicyHandler.getPolicies(domainName, loginId);
                String domMaxPwdAge = policy.getProperty("maxPwdAge");
                dbProps.put("maxPwdAge", domMaxPwdAge);
            }

            // The transformer gets the attribute metadata, the GUID key and dbProps, and the
            // resulting rows go to the queue of this object class under queueRegID.
            Hashtable tableRowMap = DBStringTransformerUtil.getReportRows(objClass, prop, attributeList, objectGUID, new Properties(), dbProps, rb);
            QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
        }
    }

    /**
     * Child-OU exclusion, data return, native errors and duplicate-row checks are not used here:
     * the setters ignore their input and the queries all return false.
     */
    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
    }

    @Override
    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public boolean isReturnData() {
        return false;
    }

    @Override
    public void setNativeError(String domainName, Hashtable errorHash) {
    }

    @Override
    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
    }

    @Override
    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    public void refresh(String searchString)
    {
        refresh(searchString,null);
    }

    /**
     * Base tables other than the five listed lead to no sync; any exception is printed and
     * swallowed, so callers never see a failure.
     */
    public void refresh(String searchString, String ldapName) {

        try{

            if(ldapAttributeList != null)
            {
                if(objClass.getBaseTable().equals("ADSMContactGeneralDetails"))
                {
                    runSyncAndWaitForCompletion("CONTACT_REPORTS", ldapAttributeList);
                }
                else if(objClass.getBaseTable().equals("ADSMGroupGeneralDetails"))
                {
                    runSyncAndWaitForCompletion("GROUP_REPORTS", ldapAttributeList);
                }
                else if(objClass.getBaseTable().equals("ADSMUserGeneralDetails"))
                {
                    // The multi-DC sync for this one domain runs first, and only afterwards are
                    // the multi-DC attributes removed, so the user report sync that follows gets
                    // just the remaining attributes.
                    if(MultiDCUtil.hasMultiDCAttribute(ldapAttributeList)){
                        ArrayList<String> reportDomains = new ArrayList<>();
                        reportDomains.add(domainName);
                        ADSyncUtil.runMultiDCSyncAndWaitForCompletion(reportDomains, "ADSMUserGeneralDetails",loginId, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
                        MultiDCUtil.removeMultiDCAttributes(ldapAttributeList);
                    }
                    runSyncAndWaitForCompletion("USER_REPORTS", ldapAttributeList);
                }
                else if(objClass.getBaseTable().equals("ADSMComputerGeneralDetails"))
                {
                    runSyncAndWaitForCompletion("COMPUTER_REPORTS", ldapAttributeList);
                }
                else if(objClass.getBaseTable().equals("ADSMOUDetails"))
                {
                    runSyncAndWaitForCompletion("OU_REPORTS", ldapAttributeList);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void initQueue() {

        ArrayList objectIds = new ArrayList();
        objectIds.add(objClass.getId());
        queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, getTableColumnHash());
    }

    /**
     * The LDAP value is expected as a list, and its first element is the GUID; a missing key
     * returns null.
     */
    private String getGuid(Properties prop) {
        ArrayList guids = (ArrayList) prop.get(keyLDAPName);
        if(guids==null) {
            return null;
        }
        String guid = (String) guids.get(0);
        return guid;
    }

    private String getSearchQuery(String searchString)
    {
        return getSearchQuery(searchString,null);
    }

    /**
     * Wraps the class's LDAP criteria and the search string in "(|" and ")))"; for an ldapName
     * other than "cn", every "cn" in the whole query text is replaced with it.
     */
    private String getSearchQuery(String searchString, String ldapName)
    {
        String searchQuery = new String ("(|");
        searchQuery += objClass.getLdapCriteia() + searchString + ")))";

        if(ldapName != null && !ldapName.equals("cn"))
        {
            searchQuery = searchQuery.replaceAll("cn", ldapName);
        }

        return searchQuery;
    }

    /**
     * Posts the collected data before deregistering, so the post still runs against a live
     * registration.
     */
    private void dumpQueueData() {
        QueueHandler.getInstance().postNativeData(queueRegID);
        QueueHandler.getInstance().deRegister(queueRegID);
    }

    /**
     * With custom IDs, columns are grouped by TABLE_NAME, a blank name meaning the base table, and
     * OBJECT_GUID is appended to every non-base table's list; for example, column A with no table
     * and column B in table T give {base: [A], T: [B, OBJECT_GUID]}. Without custom IDs, all
     * columns are listed under the base table and TABLE_NAME is ignored.
     */
    private Hashtable getTableColumnHash()
    {
        Hashtable hash = new Hashtable();

        if(customAttribIds != null)
        {
            String tableKey = "OBJECT_GUID";

            for(int j = 0; j < attributeList.size(); j++) {
                Properties p =(Properties)attributeList.get(j);
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                String tableName = p.getProperty("TABLE_NAME");
                if(tableName == null || tableName.length() == 0)
                {
                    tableName = objClass.getBaseTable();
                }
                ArrayList columnList = (ArrayList) hash.get(tableName);
                if(columnList == null){
                    columnList = new ArrayList();
                    hash.put(tableName, columnList);
                }
                columnList.add(columnName);
            }

            Enumeration e = hash.keys();

            while(e.hasMoreElements())
            {
                String tableName = (String) e.nextElement();
                if(!tableName.equalsIgnoreCase(objClass.getBaseTable()))
                {
                    ArrayList columnList = (ArrayList) hash.get(tableName);
                    columnList.add(tableKey);
                }
            }
        }

        else
        {
            ArrayList columnList = new ArrayList();

            for(int j = 0; j < attributeList.size(); j++) {
                Properties p = (Properties) attributeList.get(j);
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                columnList.add(columnName);
            }

            hash.put(objClass.getBaseTable(), columnList);
        }

        return hash;
    }

    private void initAttributeList(String objectClass)
    {
        attributeList = new ArrayList();
        try {
            // Selects the metadata rows whose ATTRIB_ID is among the IDs from getAttribIDs.
            DataObject dataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), getAttribIDs(objectClass), 8));

            if (!dataObject.isEmpty()){
                attributeList = com.adventnet.sym.adsm.common.server.util.CommonUtil.getList(dataObject, "ADSMAttributeDetails");
            }
        }
        catch(DataAccessException e) {
            e.printStackTrace();
        }

        Properties primaryKeyProp = new Properties();
        // If several rows carry the primary-key column, the last one found is the one moved to
        // index 0.
        for (int i = 0; i < attributeList.size(); i++) {
            Properties p =(Properties)attributeList.get(i);
            if (p.get("ATTRIB_COLUMN_NAME").equals(primaryKey)) {
                primaryKeyProp = p;
            }
        }
        if (!primaryKeyProp.isEmpty()) {
            attributeList.remove(primaryKeyProp);
            attributeList.add(0, primaryKeyProp);
        }
    }

    /**
     * Collects each distinct LDAP name in attribute order, swaps "objectSID" for "objectSid" at
     * the end of the list, and appends objectGUID if absent, so the GUID is always requested.
     */
    private ArrayList getLDAPAttributeList()
    {
        ArrayList ldapAttributeList=new ArrayList();

        for(int j = 0; j < attributeList.size(); j++) {
            Properties p = (Properties) attributeList.get(j);

            if(!ldapAttributeList.contains(p.get("ATTRIB_LDAP_NAME"))) {
                ldapAttributeList.add(p.get("ATTRIB_LDAP_NAME"));
            }
        }

        if(ldapAttributeList.contains("objectSID"))
        {
            ldapAttributeList.remove("objectSID");
            ldapAttributeList.add("objectSid");
        }

        if(!ldapAttributeList.contains("objectGUID"))
        {
            ldapAttributeList.add("objectGUID");
        }

        return ldapAttributeList;
    }

    /**
     * Custom IDs win; otherwise the class name picks a fixed ID set without regard to case, and
     * any other class yields null.
     */
    private int[] getAttribIDs(String objectClass) {

        if(customAttribIds != null)
        {
            return customAttribIds;
        }

        int[] attribIDs = null;

        if("user".equalsIgnoreCase(objectClass)) {
            attribIDs = new int[]{1145, 1006, 1009, 1010, 1004, 1020, 1142, 1143, 1144, 1063, 1064, 1065, 1066,1005,1042,2060};
        }
        else if("contact".equalsIgnoreCase(objectClass)) {
            attribIDs = new int[]{10050, 10007, 10008, 10004, 10010, 10047, 10048, 10028, 10029, 10030, 10031,2062};
        }
        else if("group".equalsIgnoreCase(objectClass)) {
            attribIDs = new int[]{2001, 2022, 2047, 2003, 2020, 2021, 2023, 2024, 2043, 2005, 2006,2061,2049};
        }
        else if("computer".equalsIgnoreCase(objectClass)) {
            attribIDs = new int[]{3017, 3032, 3001, 3002, 3016, 3018, 3020, 3015, 2063, 3004, 3026};
        }
        return attribIDs;
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Syncs the given attributes for one report type across the single-entry domain list, using
     * the admin login ID and a fresh random long, then blocks until the view sync finishes;
     * exceptions are printed here and not rethrown.
     */
    private void runSyncAndWaitForCompletion(String reportType, ArrayList attrList) throws Exception
    {
        try {
            Random generateRdm = new Random();
            ArrayList reportTypes = new ArrayList();
            reportTypes.add(reportType);
            ADSyncStatusObject adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(attrList, (ArrayList) null, getDomainList(domainName,CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), Integer.valueOf(2), Long.valueOf(generateRdm.nextLong()), Boolean.FALSE);
            waitForCompletion(adSyncStatusObject);
        }catch(Exception e){
            e.printStackTrace();
            }
    }

    /**
     * Polls every 100 ms and returns only once isViewSyncCompleted is set, or at once for a null
     * status; an interrupt is printed and polling goes on.
     */
    private void waitForCompletion(ADSyncStatusObject syncStatusObject) {
        while (syncStatusObject != null && !syncStatusObject.isViewSyncCompleted) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
                }
        }
    }

    /**
     * Looks up the configured values for the listener's own domainName field and wraps them in a
     * one-element list.
     */
    private ArrayList getDomainList(String domainName, Long loginId) throws Exception {
        Properties domainDetails= HDTDomainHandler.getConfiguredValues(this.domainName, loginId);
        ArrayList <Properties> domainList=new  ArrayList ();
        domainList.add(domainDetails);
        return domainList;
    }
}
