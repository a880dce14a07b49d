/*
 * Keeps one shared, lazily filled cache of Office 365 data for the server: module-install flags,
 * per-account license SKU details, domain and tenant details, linked AD domains, source-anchor
 * settings, per-account SKU object ids and a task delay interval. Most getters first look in their
 * map and, when the map is empty or the key is missing, load it from O365MgmtHandler,
 * O365MgmtHandlerUtil or the persistence layer while holding the lock on the class object. The
 * reInitialize methods swap in fresh empty maps so the next read reloads. License entries are
 * keyed by the lower-cased SKU part number joined with "_" and the account or tenant name.
 * updateLicenseDataCache also discards the per-account SKU id lists.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365InfoCache {
    /**
     * Single instance, created on the first getInstance call.
     */
    private static O365InfoCache handler = null;
    /**
     * Holds "true" or "false" once a module check has run; an empty string means no check has run
     * yet.
     */
    private static String moduleCheck = null;
    private static String moduleName = null;
    /**
     * Maps "<lowercase sku part number>_<account>" to Properties holding consumedUnits,
     * activeUnits, warningUnits, isConsumed, servicePlans and serviceNameVsPlanId.
     */
    private Hashtable<String,Properties> o365SkuIdvsProps = null;
    private Hashtable<String,Properties> o365DomainProps = null;
    private Hashtable<String,Properties> o365TenantIdvsLicenseServiceDetails = null;
    private Hashtable<String, Properties> ompTableAccountVsProps = null;
    /**
     * Keyed by WAAD domain id and loaded all at once; an empty map triggers a reload.
     */
    private Hashtable<Long,ArrayList> domainIdVsLinkedADDomains = null;
    private Hashtable<Long,Properties> o365DomainIdVsSourceAnchorDetails = null;
    /**
     * An empty list is treated as not loaded, so it is fetched again on the next read.
     */
    private ArrayList<String> configuredWaadAccounts = null;
    /**
     * Account name to the OBJECT_ID values of its license rows; an empty list stored here still
     * counts as loaded.
     */
    private Hashtable<String,ArrayList<String>> ompAccountVsSkuId = null;
    /**
     * Zero means the interval has not been read from the database yet.
     */
    private static Long o365delayTime = 0L;
    /**
     * Never filled here; it only holds whatever the setter was given.
     */
    private Hashtable<Long,Properties> loginIdVsADUserReportSyncDetails = null;
    private static Logger admangLogger=Logger.getLogger("ADMangLogger");
    /**
     * Double-checked locking, so the lock is taken only while the instance is still missing.
     */
    public static O365InfoCache getInstance(){
        if(handler == null){
            synchronized(O365InfoCache.class){
                if(handler == null){
                    handler = new O365InfoCache();
                }
            }
        }
        return handler;
    }

    /**
     * Building the instance resets both static module fields to empty, so the next
     * isModuleInstalled call runs the requirement check again even if updateCacheData ran earlier.
     */
    private O365InfoCache(){
        moduleCheck = ""; 
        moduleName = ""; 
        o365SkuIdvsProps = new Hashtable();
        o365DomainProps = new Hashtable();
        o365TenantIdvsLicenseServiceDetails = new Hashtable();
        ompTableAccountVsProps = new Hashtable();
        configuredWaadAccounts = new ArrayList();
        domainIdVsLinkedADDomains = new Hashtable();
        o365DomainIdVsSourceAnchorDetails = new Hashtable();
        ompAccountVsSkuId = new Hashtable<String,ArrayList<String>>();
        loginIdVsADUserReportSyncDetails = new Hashtable<Long,Properties>();
    }

    /**
     * Runs ADHandler.checkRequirement at most once per cleared state and caches the answer as a
     * string. A non-empty module name means installed; an empty one stores "false". If the check
     * throws, false is returned and nothing is cached.
     */
    public static boolean isModuleInstalled(){
        boolean isModuleInstalled = false;
        String moduleInstalled = "";
        try{  
            synchronized(O365InfoCache.class){
                if(moduleCheck == null || moduleCheck.equals("")){
                    moduleInstalled = ADHandler.checkRequirement();
                    if(!moduleInstalled.equals("")){
                        moduleCheck = String.valueOf(true);
                        moduleName = moduleInstalled;
                    } else {
                        moduleCheck = String.valueOf(false);
                    }
                }
                isModuleInstalled = Boolean.parseBoolean(moduleCheck);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isModuleInstalled;
    }

    /**
     * Returns the cached module name, or asks ADHandler again when none is cached. Falls back to
     * "MSOnline" when nothing is found or the check fails. It does not change moduleCheck.
     */
    public static String getInstalledModule(){
        String moduleInstalled = "MSOnline";
        try{  
            synchronized(O365InfoCache.class){
                if(moduleName != null && !moduleName.equals("")){
                    moduleInstalled = moduleName;
                } else {
                    moduleName = ADHandler.checkRequirement();
                    if(!moduleName.equals("")){
                        moduleInstalled = moduleName;
                    } 
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return moduleInstalled;
    }

    /**
     * Overwrites both module fields directly, skipping any requirement check.
     */
    public static void updateCacheData(String module, boolean isInstalled){
        try{
            synchronized(O365InfoCache.class){
                moduleCheck = String.valueOf(isInstalled);
                moduleName = module;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the license-related maps with new ones instead of clearing them, so later reads
     * reload from the source. Linked domains, source-anchor details and WAAD accounts are left as
     * they are.
     */
    public void reInitializeLicenseDataCache (){
        o365SkuIdvsProps = new Hashtable();
        o365DomainProps = new Hashtable();
        o365TenantIdvsLicenseServiceDetails = new Hashtable();
        ompTableAccountVsProps = new Hashtable();
        ompAccountVsSkuId = new Hashtable<String,ArrayList<String>>();
    }

    public void reInitializeConfiguredWaadAccounts() {
        domainIdVsLinkedADDomains = new Hashtable();
        configuredWaadAccounts = new ArrayList();
    }

    public void reInitializeSourceAnchorDetails() {
        o365DomainIdVsSourceAnchorDetails = new Hashtable();
    }

    /**
     * Reloads whenever the list is empty, so an account source that returns nothing is queried on
     * every call.
     */
    public  ArrayList getConfiguredWaadAccounts() {
        if(configuredWaadAccounts.isEmpty()){
            synchronized(O365InfoCache.class){
                configuredWaadAccounts = O365MgmtHandler.getConfiguredWaadAccounts();
            }
        }
        return configuredWaadAccounts;
    }

    /**
     * Resolves the tenant to its WAAD domain id, then uses the id-based lookup.
     */
    public ArrayList<String> getLinkedADDomains(String tenantId) {
        Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
        return getLinkedADDomains(waadDomainId);
    }

    /**
     * A null id returns null. Otherwise the whole domain-to-AD-domains table loads once when
     * empty, and an id it lacks gives null.
     */
    public ArrayList<String> getLinkedADDomains(Long waadDomainId) {
        if(waadDomainId == null){
            admangLogger.log(Level.INFO,"tenantId is null in O365InfoCache.getlinkedaddomains");
            return null;
        }
        if(domainIdVsLinkedADDomains == null || domainIdVsLinkedADDomains.isEmpty()){
            synchronized(O365InfoCache.class){
                domainIdVsLinkedADDomains = O365MgmtHandlerUtil.getLinkedADDomainDetails();
            }
        }
        return domainIdVsLinkedADDomains.get(waadDomainId);
    }

    /**
     * Adjusts cached license counts as licenses are assigned or removed for each SKU in the list.
     * Any operation other than "add" counts as a removal, and removal never goes below zero.
     * Example with activeUnits 25 and warningUnits 0: a consumed count of 24 plus "add" gives 25,
     * which equals activeUnits, so isConsumed becomes true. A later removal gives 24 and
     * isConsumed false.
     */
    public void updateLicenseConsumptionData(ArrayList licenseList, String operation, String waadTenantId) {
        try {
            if (licenseList != null) {
                for(int i = 0; i < licenseList.size(); i++){
                    String accSkuId = ((String) licenseList.get(i)).toLowerCase();
                    if(accSkuId != null && o365SkuIdvsProps != null){
                        //if o365Props is null then populateData for that user or account
                        if(o365SkuIdvsProps.get(accSkuId+"_"+waadTenantId) == null){
                            // Fills the cache for this key on a miss; the result is read back from
                            // the map below, not from the return value.
                            getO365LicenseStatusProps(accSkuId,waadTenantId);
                        }
                        //get consumed unit ,steady unit, warning units
                        if(o365SkuIdvsProps.get(accSkuId+"_"+waadTenantId) != null) {
                            Properties licenseProps = o365SkuIdvsProps.get(accSkuId+"_"+waadTenantId);
                            // These casts expect the counts to be stored as Integer values, as
                            // updateLicenseDataCache stores them.
                            int consumedUnits = (int)licenseProps.get("consumedUnits"); 
                            int activeUnits = (int)licenseProps.get("activeUnits");
                            int warningUnits = (int)licenseProps.get("warningUnits");
                            //if operation is add increment the consumedUnits and if is remove decrement the consumedUnits
                            if (operation.equals("add")) {
                                consumedUnits++;
                                licenseProps.put("consumedUnits",consumedUnits);
                            } else {
                                if (consumedUnits != 0) {
                                    consumedUnits--;
                                    licenseProps.put("consumedUnits",consumedUnits);
                                }
                            }
                            boolean isConsumed = false;
                            // Licenses are treated as used up when a non-zero count reaches the
                            // warning or active total. They are also used up when both totals are
                            // zero, since no license can be enabled then.
                            if (consumedUnits != 0 && (consumedUnits == warningUnits || consumedUnits == activeUnits)) {
                                isConsumed = true;
                            } else if (warningUnits == 0 && activeUnits == 0) {
                                isConsumed = true;
                            }
                            licenseProps.put("isConsumed", isConsumed);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Updates the cached license props with AccountSKU details
    public void updateLicenseDataCache(JSONArray accountSKUDetails,String m365AccountName){
        // Rebuilds the license entry for each SKU in the account's SKU JSON, replacing any older
        // entry under the same key. A null or empty array changes no entries but still resets the
        // account SKU id lists below.
        try{
            synchronized(O365InfoCache.class){
                if(accountSKUDetails != null && accountSKUDetails.length() > 0){
                    int accSKULen = accountSKUDetails.length();
                    JSONObject accSKUJson;
                    String accSkuId;
                    for(int ind1=0; ind1<accSKULen; ind1++){
                        accSKUJson = (JSONObject)accountSKUDetails.get(ind1);
                        accSkuId = accSKUJson.getString("skuPartNumber").toLowerCase();
                        if(o365SkuIdvsProps != null && o365SkuIdvsProps.get(accSkuId+"_"+m365AccountName) != null) {
                            o365SkuIdvsProps.remove(accSkuId+"_"+m365AccountName);
                        }
                        if(o365SkuIdvsProps == null){
                            o365SkuIdvsProps = new Hashtable();
                        }
                        JSONObject prepaidUnits = (JSONObject) accSKUJson.get("prepaidUnits");
                        // Active and warning totals come from prepaidUnits "enabled" and
                        // "warning"; the consumed count comes from the SKU object itself.
                        int activeUnits=Integer.parseInt(prepaidUnits.get("enabled").toString());
                        int consumedUnits = Integer.parseInt(accSKUJson.get("consumedUnits").toString());
                        int warningUnits = Integer.parseInt(prepaidUnits.get("warning").toString());
                        boolean isConsumed = false;
                        if(consumedUnits != 0 && (consumedUnits == warningUnits || consumedUnits == activeUnits)) {
                            isConsumed = true;
                        } else if (warningUnits == 0 && activeUnits == 0) {
                            isConsumed = true; // when activeUnits and warning unit is 0, then license can't be enabled. So Error will occur when we assign or reassign 
                        }
                        Properties props = new Properties();
                        props.put("consumedUnits", consumedUnits);
                        props.put("warningUnits",warningUnits);
                        props.put("activeUnits",activeUnits);
                        props.put("isConsumed",isConsumed);
                        // Keeps service plan names in array order plus a name-to-plan-id map. A
                        // repeated name keeps the last id.
                        ArrayList servPlanList = new ArrayList();
                        HashMap serviceNameVsServPlanId = new HashMap();
                        JSONArray servicePlanList = (JSONArray) accSKUJson.get("servicePlans");
                        JSONObject servicePlanDet;
                        int servicePlanLen = servicePlanList.length(); 
                        for(int ind2 =0; ind2 < servicePlanLen; ind2++){
                            servicePlanDet = (JSONObject)servicePlanList.get(ind2);
                            servPlanList.add(servicePlanDet.getString("servicePlanName"));
                            serviceNameVsServPlanId.put(servicePlanDet.getString("servicePlanName"), servicePlanDet.get("servicePlanId").toString());
                        }
                        props.put("servicePlans",servPlanList);
                        props.put("serviceNameVsPlanId", serviceNameVsServPlanId);
                        o365SkuIdvsProps.put(accSkuId+"_"+m365AccountName,props);
                    }
                }
                // Clearing this forces getOmpAccountVsSkuId to query the database again after
                // license data changes.
                ompAccountVsSkuId = new Hashtable<String,ArrayList<String>>();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // Methods to Read the licensestatus data 
    public Hashtable getO365LicenseStatusProps(String accSkuId,String m365AccountName){
        Properties licenseProps = null;
        // The key is lower-cased here as well, so callers may pass the SKU in any case.
        String skuId = accSkuId.toLowerCase();
        try{
            synchronized(O365InfoCache.class){
                // On a miss the whole map is replaced with the table returned for this account,
                // not merged into it. If the key is still absent, null is returned.
                if(o365SkuIdvsProps == null || o365SkuIdvsProps.isEmpty() || o365SkuIdvsProps.get(skuId+"_"+m365AccountName) == null){
                    o365SkuIdvsProps = O365MgmtHandlerUtil.getO365LicenseProps(m365AccountName);
                }
                licenseProps = o365SkuIdvsProps.get(skuId+"_"+m365AccountName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return licenseProps;
    }

    /**
     * Returns the same fixed cloud name and Exchange remote PowerShell URI for any tenant id.
     */
    public Properties getAzureEnvironment(String tenantId) {
        Properties azureEnvDetails = new Properties();
        azureEnvDetails.put("AZURE_ENVIRONMENT", "AzureCloud");
        azureEnvDetails.put("EXCHANGE_URI", "https://outlook.office365.com/powershell-liveid");
        return azureEnvDetails;
    }

    /**
     * Loads the domain's details on a miss and caches them only when the lookup returns something,
     * so an unknown domain is looked up again on each call. If other domains are cached, an
     * unknown domain returns null; if none are cached, an empty Properties is returned.
     */
    public Properties getO365DefaultDomain(String domainName){
        try{
            synchronized(O365InfoCache.class){
                if(o365DomainProps == null || o365DomainProps.isEmpty() || o365DomainProps.get(domainName) == null){
                    Properties prop = O365MgmtHandlerUtil.getWAADDomainDetails(domainName);
                    if (prop != null) {
                        o365DomainProps.put(domainName, prop);
                    }
                }
            }
            if(o365DomainProps != null && !o365DomainProps.isEmpty()){
                Properties domainDetails = o365DomainProps.get(domainName);
                return domainDetails;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return new Properties();
    }

    /**
     * Also reloads when the cached entry is empty. Returns the entry's "waadDomains" list, or a
     * new empty list when nothing is available or the lookup fails.
     */
    public ArrayList getO365Domains(String domainName){
        try{
            synchronized(O365InfoCache.class){
                if(o365DomainProps == null || o365DomainProps.isEmpty() || o365DomainProps.get(domainName) == null || o365DomainProps.get(domainName).size()==0){
                    Properties prop = O365MgmtHandlerUtil.getWAADDomainDetails(domainName);
                    if (prop != null) {
                        o365DomainProps.put(domainName, prop);
                    }
                }
            }
            if(o365DomainProps != null && !o365DomainProps.isEmpty()){
                Properties domainDetails = o365DomainProps.get(domainName);
                if(domainDetails != null && !domainDetails.isEmpty() ){
                     ArrayList waadDomains = (ArrayList) domainDetails.get("waadDomains");
                     return waadDomains;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return new ArrayList();
    }
    // Get Source-anchor details from cache.
    public Properties getSourceAnchorDetails(Long waadDomainId) {
        // Loads every domain's source-anchor settings at once when the map is empty. An id not in
        // the map is logged and gets an empty Properties.
        synchronized(O365InfoCache.class){
if (o365DomainIdVsSourceAnchorDetails.isEmpty()) {
        o365DomainIdVsSourceAnchorDetails = O365MgmtHandlerUtil.getSourceAnchorDetailsForCache();
}
            if (o365DomainIdVsSourceAnchorDetails.containsKey(waadDomainId))
            {
                return o365DomainIdVsSourceAnchorDetails.get(waadDomainId);
            }
            else{
                admangLogger.log(Level.INFO, "SourceAnchorDetails could not be found for domainId "+ waadDomainId);
            }
        }
        return new Properties();
    }

    /**
     * Checks once without the lock and again inside it, so only one thread loads a missing or
     * empty entry. A null load result makes Hashtable.put throw; the catch then returns an empty
     * Properties.
     */
    public Properties getO365TenantIdvsLicenseServiceDetails(String m365AccountName){
        Properties prop = null;
        try{
            if(o365TenantIdvsLicenseServiceDetails == null || o365TenantIdvsLicenseServiceDetails.isEmpty() || o365TenantIdvsLicenseServiceDetails.get(m365AccountName) == null || o365TenantIdvsLicenseServiceDetails.get(m365AccountName).isEmpty()) {
                synchronized(O365InfoCache.class){
                    if(o365TenantIdvsLicenseServiceDetails == null || o365TenantIdvsLicenseServiceDetails.isEmpty() || o365TenantIdvsLicenseServiceDetails.get(m365AccountName) == null || o365TenantIdvsLicenseServiceDetails.get(m365AccountName).isEmpty()){
                        prop = O365MgmtHandlerUtil.getO365DetailsforCacheWithTenantId(m365AccountName);
                        o365TenantIdvsLicenseServiceDetails.put(m365AccountName, prop);
                    }
                }
            } 
            return o365TenantIdvsLicenseServiceDetails.get(m365AccountName);
        }catch(Exception e){
            e.printStackTrace();
        }
        return new Properties();
    }
    /**
     * On a miss, joins the account configuration to its license rows and gathers every OBJECT_ID
     * for the named account. The list is cached even when empty. A query failure caches nothing
     * and returns an empty list.
     */
    public ArrayList<String> getOmpAccountVsSkuId(String accountName){
        if(ompAccountVsSkuId.get(accountName) == null ) {
            try {
                synchronized(O365InfoCache.class){
                    ArrayList<String> skuIdList = new ArrayList();
                    SelectQuery query = new SelectQueryImpl(Table.getTable("O365AccountConfiguration"));
                    query.addJoin(new Join("O365AccountConfiguration","O365ServiceLicenseDetails", new String[] { "O365_ACCOUNT_ID" },new String[] { "O365_ACCOUNT_ID" }, 2));         
                    query.addSelectColumn(Column.getColumn(null,"*"));
                    query.setCriteria(new Criteria(Column.getColumn("O365AccountConfiguration","ACCOUNT_NAME"),accountName,0));
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    Row r;
                    String accountSKU;
                    for(Iterator it = dataObj.getRows("O365ServiceLicenseDetails"); it.hasNext();){
                        r = (Row)it.next();
                        accountSKU=(String) r.get("OBJECT_ID");
                        skuIdList.add(accountSKU);
      }
                    ompAccountVsSkuId.put(accountName,skuIdList);
    }
            } catch (Exception e) {
                e.printStackTrace();
}
        }
        if(ompAccountVsSkuId.get(accountName) != null){
            return ompAccountVsSkuId.get(accountName);
        } else {
            return new ArrayList<String>();
}
        }
    /**
     * Reads the O365_TASK delay from ADSMDelayedTimer once and keeps it. A stored value of zero,
     * or a failed read, leaves the field at zero, so the table is read again on the next call.
     */
    public static Long getDelayedTaskInterval(){
        try{
            if(o365delayTime != 0){
                return o365delayTime;
            }
            DataObject obj = CommonUtil.getPersistence().get("ADSMDelayedTimer", new Criteria(Column.getColumn("ADSMDelayedTimer", "DELAY_TASK_NAME"), "O365_TASK", 0));
            Row timeRow = obj.getFirstRow("ADSMDelayedTimer");
            // The delay is stored as text and parsed to a Long; a non-numeric value ends in the
            // catch block.
            o365delayTime = Long.valueOf((String)(timeRow.get("DELAY_TASK_TIME")));
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return o365delayTime;
    }

    /**
     * Returns the field itself, so callers change the cached map in place.
     */
    public Hashtable<Long,Properties> getLoginIdVsADUserReportSyncDetails(){
        return loginIdVsADUserReportSyncDetails;
    }

    public void setLoginIdVsADUserReportSyncDetails(Hashtable<Long,Properties> loginIdVsADUserReportSyncDetails){
        this.loginIdVsADUserReportSyncDetails = loginIdVsADUserReportSyncDetails;
    }

    /**
     * Queries the distinct recipient type values on every call, with no caching, and skips nulls.
     * On an error it returns whatever was gathered so far. The data set and connection are closed
     * in all cases.
     */
    public ArrayList<String> getO365UserRecipientTypesList() {
        ArrayList<String> recipientTypeList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users"));
            query.addSelectColumn((Column.getColumn("O365Users","RECIPIENT_TYPE_DETAILS")).distinct());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while(dataSet.next()){
                // Column index 1 is the single distinct column selected above.
                String recipientType = (String)dataSet.getValue(1);
                if(recipientType!=null){
                recipientTypeList.add(recipientType);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return recipientTypeList;
    }
}
