package com.adventnet.sym.adsm.common.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpdeskUtil implements FcLayoutConstants
{
    private static Logger logger=Logger.getLogger(ADMPUserHandler.class.getName());

    /**
     * Fills the caller's table with one entry per matching row, keyed by the id column. Later rows
     * for the same id replace earlier ones. The TYPE_OF_DATA filter is added only for "User".
     */
    private  static void getLoginIdvsAllFileServerMapping(Long[] loginIds,String allFSMappingTable,String columnName,String objectClass,Hashtable<Long, Properties> loginIdVsFileServerList,  int typeOfData) throws Exception{

        Table baseTable = Table.getTable(allFSMappingTable);
        SelectQuery query = new SelectQueryImpl(baseTable);
        Criteria crit = new Criteria(
                Column.getColumn(allFSMappingTable, columnName),
                loginIds, 8);

        // Non-user classes have no TYPE_OF_DATA filter, so all their rows are read.
        if(objectClass.equalsIgnoreCase("User"))
        {
            crit = crit.and(new Criteria(Column.getColumn(allFSMappingTable, "TYPE_OF_DATA"), Integer.valueOf(typeOfData), 0));
        }

        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn(null, "*"));
        DataObject dO = CommonUtil.getPersistence().get(query);

        Iterator it = dO.getRows(allFSMappingTable);

        while(it.hasNext())
        {
            Row r = (Row)it.next();
            Long loginId = (Long) r.get(columnName);

            Boolean isAllSelected = (Boolean) r.get("IS_ALL_SELECTED");

            Properties fsProp = new Properties();
            fsProp.put("isAllSelected",isAllSelected);

            loginIdVsFileServerList.put(loginId, fsProp);
        }
    }

    /**
     * Returns the AaaUser FULL_NAME for the login, or an empty string when nothing matches or the
     * query fails.
     */
    public static String getLoginUserName(Long loginID) {
        String loginName = "";
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("AaaUser"), Table.getTable("AaaLogin"), new String[] {"USER_ID"}, new String[] {"USER_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginID, 0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AaaUser");
                loginName = (String)row.get("FULL_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loginName;
    }

    public static Properties getHDTProp(Long loginId,AdventNetResourceBundle rb) {
        Properties hdtProp = new Properties();
        try {
            DataObject accDataObj = HelpdeskUtil.getAccountDataObject(loginId);
            Row row = accDataObj.getRow("AaaUser");
            String hdtName = (String)row.get("FULL_NAME");
            // A translation replaces the stored name only when the bundle has one for it.
            // Otherwise the raw FULL_NAME is used.
            if(rb.getString(hdtName)!=null){
                hdtName=rb.getString(hdtName);
            }
            hdtProp.put("FULL_NAME", hdtName);
        } catch(Exception e){
            e.printStackTrace();
        }
        return hdtProp;
    }

    /**
     * A single id is wrapped in an array, so the array version's built-in check uses this id.
     */
    public static Hashtable getWAADAccountDetails(Long loginId, String objectType, boolean isHDTEdit)
    {
        Long[] loginIds = {loginId};
        return getWAADAccountDetails(loginIds, objectType, isHDTEdit);
    }

    public static Hashtable getWAADAccountDetails(Long loginId)
    {
        Long[] loginIds = {loginId};
        Hashtable accVsDetails = getWAADAccountDetails(loginIds,"User", false);
        // The user's result data is fetched first, and linked AD domains are then added in place.
        // The link table is read once and filtered per account in memory.
        try
        {
            Enumeration e = accVsDetails.keys();

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADADDomainLinkDetails"));
            query.addSelectColumn(Column.getColumn("ADSMWAADADDomainLinkDetails", "*"));

            DataObject dataObj = CommonUtil.getPersistence().get(query);

            while(e.hasMoreElements())
            {
                String iamAppAccount = (String) e.nextElement();
                Hashtable accountDetails = (Hashtable) accVsDetails.get(iamAppAccount);

                // Accounts stored early by the null-SKU path still carry WaadDomainId, so every
                // entry can be linked.
                Long waadDomainId = (Long) accountDetails.get("WaadDomainId");


                Criteria criteria = new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "WAAD_DOMAIN_ID"), waadDomainId, 0);
                Iterator linkedDomainsIt = dataObj.getRows("ADSMWAADADDomainLinkDetails",criteria);

                ArrayList linkedADDomains = new ArrayList();
                while(linkedDomainsIt.hasNext()){
                    Row r=(Row)linkedDomainsIt.next();

                    linkedADDomains.add((String) r.get("AD_DOMAIN_NAME"));

                }
                accountDetails.put("LinkedADDomains", linkedADDomains);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return accVsDetails;
    }

    public static Hashtable getWAADAccountDetails(Long[] loginIds, String objectType, boolean isHDTEdit)
    {
        // An HDT edit reads the user-entered data, and anything else reads the result data. This
        // choice picks the rows every query below sees.
        Integer typeOfData = isHDTEdit ? DelegationUtil.USER_DATA : DelegationUtil.RESULT_DATA;

        String accountMappingTable = "ADMPUsersWAADAccountMapping";
        String accountDetailsMappingTable = "ADMPUsersWAADAccDetailsMapping";
        String accountLicenseMappingTable = "ADMPUsersWAADLicenseServiceMapping";

        String techUniqueColumn = "LOGIN_ID";
        boolean isGroup = false;
        // Groups use their own tables keyed by GROUP_ID and have no TYPE_OF_DATA column, so the
        // type filter is skipped for them.
        if(objectType.equalsIgnoreCase("Group"))
        {
            isGroup = true;
            accountMappingTable = "ADMPGroupWAADAccountMapping";
            accountDetailsMappingTable = "ADMPGroupWAADAccDetailsMapping";
            accountLicenseMappingTable = "ADMPGroupWAADLicenseServiceMapping";

            techUniqueColumn = "GROUP_ID";
        }


        Hashtable<String, Hashtable> accVsDetails = new Hashtable<String, Hashtable>();

        try
        {
            Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, techUniqueColumn), loginIds, 8);            
            if(!isGroup)
            {
                criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
               
            }
            // The account and detail mappings share one DataObject. The per-account lookups below
            // filter it in memory by table name and domain, not with more queries.
            DataObject obj = CommonUtil.getPersistence().get(accountMappingTable, criteria);
           
            criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, techUniqueColumn), loginIds, 8);
            if(!isGroup)
            {
                criteria = criteria.and(new Criteria(Column.getColumn(accountDetailsMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
            }
            // Detail rows use the same filters as the account rows: the requested ids plus
            // TYPE_OF_DATA for users. So edit data and result data never mix.
            obj.merge(CommonUtil.getPersistence().get(accountDetailsMappingTable, criteria));
           
            Criteria LicenseCriteria = new Criteria(Column.getColumn(accountLicenseMappingTable, techUniqueColumn), loginIds, 8);
            if(!isGroup)
            {
                LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "TYPE_OF_DATA"), typeOfData, 0));
            }
            DataObject LicenseServiceDataObj = CommonUtil.getPersistence().get(accountLicenseMappingTable, LicenseCriteria);
           
            // Office 365 accounts are entered first, then G Suite accounts. The same name in both
            // would be treated as G Suite because the second put overwrites it.
            ArrayList waadAccounts = O365InfoCache.getInstance().getConfiguredWaadAccounts();
            ArrayList gSuiteAccounts = DomainInfoCache.getInstance().getConfiguredGSuiteAccounts();

            Hashtable accVsIamAppId = new Hashtable();

            Iterator<String> loginIdvsWaadapp =waadAccounts.iterator();

            while (loginIdvsWaadapp.hasNext()){
                String waadAccount=loginIdvsWaadapp.next();
                accVsIamAppId.put(waadAccount, OFFICE_365_APPID);
            }

            loginIdvsWaadapp =gSuiteAccounts.iterator();
            
            while (loginIdvsWaadapp.hasNext()){

                String waadAccount=loginIdvsWaadapp.next();       
                accVsIamAppId.put(waadAccount, GOOGLE_APPS_APPID);

            }               
 
            Enumeration e = accVsIamAppId.keys();           

            while(e.hasMoreElements())
            {
                String waadAccount = (String) e.nextElement();
                Hashtable details = new Hashtable();

                int iamAppId = ((Integer) accVsIamAppId.get(waadAccount)).intValue();
                Properties waadDomainProps = null;
                if(iamAppId == OFFICE_365_APPID.intValue())
                {
                    waadDomainProps = DomainInfoCache.getInstance().getWAADDomainProperties(waadAccount);
                }
                else
                {
                   
                    waadDomainProps = (Properties)DomainInfoCache.getInstance().getGSuiteDetails(waadAccount);
                }
                // Each configured account must have cached properties. A null here throws, and the
                // catch returns only the accounts done so far.
                Long waadDomainId = (Long)waadDomainProps.get("WAAD_DOMAIN_ID");

                criteria = new Criteria(Column.getColumn(accountMappingTable, "WAAD_DOMAIN_ID"), waadDomainId, 0);
                // A mapping row with a null WAAD_DOMAIN_ID also counts as this account being
                // selected. So a row not tied to any domain selects every configured account.
                criteria = criteria.or(new Criteria(Column.getColumn(accountMappingTable, "WAAD_DOMAIN_ID"), null, 0));
                Row waadAccountRow = obj.getRow(accountMappingTable, criteria);

                boolean isWaadAccountSelected = (waadAccountRow != null);              
                
                // Only the first id is checked, so for a multi-id call the built-in default
                // follows loginIds[0] alone. Groups never get the built-in default.
                boolean isBuiltInTech = !isGroup ? HelpdeskUtil.isADMPLocalUser(loginIds[0], true) : false;

                details.put("isWaadAccountSelected", isWaadAccountSelected);
                details.put("iamAppId", iamAppId);

                criteria = new Criteria(Column.getColumn(accountDetailsMappingTable, "WAAD_DOMAIN_ID"), waadDomainId, 0);
                Iterator waadAccountDetailsIt = obj.getRows(accountDetailsMappingTable, criteria);
              
                ArrayList<String> allDomainsList = (ArrayList<String>) waadDomainProps.get("WAAD_DOMAINS");
                if(allDomainsList == null)
                {
                    allDomainsList = new ArrayList<String>();
                }
               
                Hashtable<String, Boolean> waadSelectedDomainsHash = new Hashtable<String, Boolean>();

                boolean allDomainsSelected = false;
                Boolean applyOURestriction = false;
               
               
                JSONArray selectedDomainsList = new JSONArray();
                
                // No detail rows means no explicit choice. A built-in technician then sees every
                // domain as selected, and anyone else sees none.
                if(!waadAccountDetailsIt.hasNext())
                {
                    allDomainsSelected = isBuiltInTech;
                }

                while(waadAccountDetailsIt.hasNext())
                {
                    Row waadAccDetailsRow= (Row) waadAccountDetailsIt.next();
                    String domainListString = (String)waadAccDetailsRow.get("WAAD_DOMAINS");
                    // Rows are OR-ed together, so one row that asks for OU restriction turns it on
                    // for the whole account. The OR happens before the "All Domains" break, so the
                    // breaking row is counted too. Rows after it are skipped.
                    applyOURestriction = applyOURestriction|| (Boolean)waadAccDetailsRow.get("APPLY_OU_RESTRICTION");
                    // "All Domains" is a sentinel, not a JSON array. It must be tested before
                    // parsing, or JSONArray would throw and the catch would drop the remaining
                    // accounts.
                    if(domainListString.equalsIgnoreCase("All Domains"))
                    {
                        allDomainsSelected =true ;
                        break;
                    }
                    JSONArray domainsList = new JSONArray(domainListString);
                    for(int i =0;i<domainsList.length();i++)
                    {
                        String waadDomainName = (String)domainsList.get(i);
                        if(!CommonUtil.contains(selectedDomainsList, waadDomainName))
                        {
                            selectedDomainsList.put(waadDomainName);    
                        }
                    }
                }
                
                // Every known domain is seeded with the overall flag first, and explicit picks are
                // then set to true. Example: known [a,b,c] and picks [b] give a=false, b=true,
                // c=false. A picked domain missing from the cache list is still added as true.
                for(String waadDomain: allDomainsList)
                {
                    waadSelectedDomainsHash.put(waadDomain, allDomainsSelected);
                   
                } 
               
                if(!allDomainsSelected)
                {
                    for(int i=0;i<selectedDomainsList.length();i++)
                    {
                        waadSelectedDomainsHash.put(selectedDomainsList.getString(i), true);
                       
                    }
                    
                }               
               
               
                details.put("WaadDomainId", waadDomainId);
                details.put("WaadSelectedDomainsHash", waadSelectedDomainsHash);
                details.put("TotalWaadDomainCount", allDomainsList.size());
                details.put("ApplyOURestriction", applyOURestriction);

                if(iamAppId == OFFICE_365_APPID.intValue())
                {
                    JSONArray waadAccSkuDetailsList = (JSONArray)waadDomainProps.get("SKU_DETAILS");
                    Hashtable accSkuIdVsAccSkuDetails = new Hashtable();
                    Hashtable accSkuIdVsAccSkuCountDetails = new Hashtable();

                    // A null SKU list still records empty license tables for this account, so
                    // callers find both keys. The continue skips the store at the end of the loop,
                    // so the account is stored here.
                    if(waadAccSkuDetailsList == null)
                    {
                        logger.log(Level.INFO,"license details missing! account might have expired");
                        details.put("SelectedLicenseServiceHash", accSkuIdVsAccSkuDetails);
                        details.put("SelectedLicenseServiceCountHash", accSkuIdVsAccSkuCountDetails);
                        accVsDetails.put(waadAccount, details);                                       
                        continue;                    
                    }
                       
                    for(int i=0;i<waadAccSkuDetailsList.length();i++)
                    {
                        JSONObject accountSkuDetails = (JSONObject) waadAccSkuDetailsList.get(i);
                        String accountSkuId = accountSkuDetails.getString("ACCOUNT_SKU_ID");
                        
                        criteria = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_DOMAIN_ID"), waadDomainId, 0);
                        
                        // stored SKU ids may carry a "<prefix>:" before the id, so match by suffix as well as exactly
                        Criteria skuIdCrit = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), ":"+accountSkuId , 11);
                        
                        skuIdCrit = skuIdCrit.or(new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), accountSkuId , 0));
                        
                        criteria = criteria.and(skuIdCrit);
                        
                        Iterator licenseIt = LicenseServiceDataObj.getRows(accountLicenseMappingTable, criteria);
                                              
                        boolean isAllServicesSelected = false;
                        
                        JSONArray selectedServices = new JSONArray();
                        
                        // Same rule as for domains: no license row gives a built-in technician all
                        // services and gives others none.
                        if(!licenseIt.hasNext())
                        {
                            isAllServicesSelected = isBuiltInTech;
                        }
                        
                        while(licenseIt.hasNext())
                        {
                            Row licenseRow = (Row)licenseIt.next();
                            String servicesString = (String)licenseRow.get("SERVICES");
                           
                            if(servicesString.equalsIgnoreCase("All Services"))
                            {
                                isAllServicesSelected = true;
                                break;
                            }
                            JSONArray servicesArray = new JSONArray(servicesString);
                            for(int j=0;j<servicesArray.length();j++)
                            {
                                String service = servicesArray.getString(j);
                                if(!CommonUtil.contains(selectedServices, service))
                                {
                                    selectedServices.put(service);
                                }
                            }
                        }
                        
                        // Only SKUs of TYPE "User" get entries. Other SKU types are absent from
                        // both tables.
                        if (accountSkuDetails.getString("TYPE").equalsIgnoreCase("User"))
                        {
                            JSONArray servicesList = (JSONArray)accountSkuDetails.get("ServicePlans");
                            Hashtable servicesVsIsSelectedHash = new Hashtable();
                           
                            Hashtable servicesVsCountDetails = new Hashtable();
                           
                            // Computed before the plans are walked, so it reflects only stored
                            // rows. Tenant-type plans never make it false.
                            servicesVsCountDetails.put("NoServicesSelected", (selectedServices.length()==0 && !isAllServicesSelected));
                                              
                            ArrayList tenantTypeServices = new ArrayList();
                            
                            servicesVsCountDetails.put("AllServicesSelected", isAllServicesSelected);
                            servicesVsCountDetails.put("TenantTypeServices", tenantTypeServices);
                            servicesVsCountDetails.put("TotalServicesCount", servicesList.length());
                            
                            for(int j= 0; j<servicesList.length(); j++)
                            {
                                JSONObject servicePlanDet = (JSONObject)servicesList.get(j);
                                // Plans that are not user-type are listed apart and kept out of
                                // the selection table, so their selection state is never shown.
                                if(!servicePlanDet.getString("TYPE").equalsIgnoreCase("User"))
                                {
                                    tenantTypeServices.add(servicePlanDet.getString("SERVICE_NAME"));
                                    continue;
                                }
                                servicesVsIsSelectedHash.put(servicePlanDet.getString("SERVICE_NAME"), isAllServicesSelected);
                               
                            }
                            accSkuIdVsAccSkuDetails.put(accountSkuId, servicesVsIsSelectedHash);
                            accSkuIdVsAccSkuCountDetails.put(accountSkuId, servicesVsCountDetails);
                            
                            // Runs after the table is seeded. Explicit picks overwrite the default
                            // false, and a stored service name not in the plan list is still
                            // added.
                            for(int j=0;j<selectedServices.length();j++)
                            {
                                               
                                String serviceName = selectedServices.getString(j);
                                servicesVsIsSelectedHash.put(serviceName, true);
                            }           
                        }
                    }
                    details.put("SelectedLicenseServiceHash", accSkuIdVsAccSkuDetails);
                    details.put("SelectedLicenseServiceCountHash", accSkuIdVsAccSkuCountDetails);
                   
                }
                accVsDetails.put(waadAccount, details);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
       
        return accVsDetails;
    }
   

    public static JSONArray getDelegatedAccountSKUDetailsList(JSONArray accountSKUDetailsList, long waadDomainId, Long loginId,AdventNetResourceBundle rb)
    {
        return getDelegatedAccountSKUDetailsList(accountSKUDetailsList, waadDomainId, loginId, "User", rb);
    }
   
    /**
     * Returns copies of the user-type SKUs that this login or group may assign. Each copy lists
     * only the visible plans, with translated labels. Errors give a partial or empty array instead
     * of throwing.
     */
    public static JSONArray getDelegatedAccountSKUDetailsList(JSONArray accountSKUDetailsList, long waadDomainId, Long loginId, String objectType,AdventNetResourceBundle rb)
    {
        JSONArray newAccountSKUDetailsList = new JSONArray();
        try
        {
            String accountLicenseMappingTable = "ADMPUsersWAADLicenseServiceMapping";
            String techUniqueColumn = "LOGIN_ID";
            if(objectType.equalsIgnoreCase("Group"))
            {
                accountLicenseMappingTable = "ADMPGroupWAADLicenseServiceMapping";
                techUniqueColumn = "GROUP_ID";
            }
            
            SelectQuery query = new SelectQueryImpl(Table.getTable(accountLicenseMappingTable));
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria LicenseCriteria = new Criteria(Column.getColumn(accountLicenseMappingTable, techUniqueColumn), loginId, 0);
            if(!objectType.equalsIgnoreCase("Group"))
            {
                LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "TYPE_OF_DATA"),DelegationUtil.RESULT_DATA, 0));
                
            }
            LicenseCriteria = LicenseCriteria.and(new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_DOMAIN_ID"), Long.valueOf(waadDomainId), 0));
            
            DataObject LicenseServiceDataObj = CommonUtil.getPersistence().get(accountLicenseMappingTable, LicenseCriteria);
            
            for(int i=0;i<accountSKUDetailsList.length();i++)
            {
                JSONObject accountSKUDet = (JSONObject)accountSKUDetailsList.get(i);
                // The copy is made through a JSON string so that changes to the result never reach
                // the cached SKU objects passed in.
                JSONObject newAccountSKUDet = new JSONObject(accountSKUDet.toString());
                // Non-"User" SKUs are dropped from the result entirely.
                if(((String)newAccountSKUDet.get("TYPE")).equalsIgnoreCase("User"))
                {
                    String skuId = (String)newAccountSKUDet.get("ACCOUNT_SKU_ID");
                    // Only the part after the last ':' is matched, upper-cased. Example: "x:Abc"
                    // gives "ABC", which matches a stored "ABC" or "…:ABC". An id with no ':'
                    // keeps its case.
                    if(skuId.lastIndexOf(":")>-1)
                    {
                        skuId = skuId.substring(skuId.lastIndexOf(":")+1).toUpperCase();
                    }
                    
                    String accountSkuDispVal=(String)newAccountSKUDet.get("ACCOUNT_SKU_DISP_VAL");
                    newAccountSKUDet.put("ACCOUNT_SKU_DISP_VAL", rb.getString(accountSkuDispVal));
                    newAccountSKUDet.put("IS_SELECTED", false);
                    
                    JSONArray servPlanList = (JSONArray)newAccountSKUDet.get("ServicePlans");
                    JSONArray newServPlanList = new JSONArray();
                    
                    Criteria skuidCrit = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), skuId, 0);
                    Criteria skuidCritWithDomain = new Criteria(Column.getColumn(accountLicenseMappingTable, "WAAD_ACC_SKU_ID"), ":"+skuId, 11);
                    skuidCrit = skuidCrit.or(skuidCritWithDomain);
                   
                    // getRow takes a single row. If both a plain and a prefixed row match, only
                    // one of them is used.
                    Row licenseRow = LicenseServiceDataObj.getRow(accountLicenseMappingTable, skuidCrit);
                    
                    boolean allServicesSelected = false;
                    boolean isNoServiceSelected = true;
                    JSONArray selectedServices = new JSONArray();

                    if(licenseRow != null)
                    {

                        String servicesString = (String)licenseRow.get("SERVICES");
                        if(servicesString.equalsIgnoreCase("All Services"))
                        {
                            allServicesSelected = true;
                        }
                        else
                        {
                            selectedServices = new JSONArray(servicesString);
                        }
                    }
                    else if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID) || isADMPLocalUser(loginId,true))
                    {
                        allServicesSelected = true;
                    }
                    
                    for(int j=0;j<servPlanList.length();j++)
                    {
                        JSONObject servPlanDet = (JSONObject)servPlanList.get(j);
                        
                        String servicePlan = (String)servPlanDet.get("SERVICE_NAME");
                        
                        String serviceDispVal=(String)servPlanDet.get("SERVICE_NAME_DISP_VAL");
                        // The display value is localised in place on the object held by the copied
                        // SKU, so the caller's input array is not changed. The copy is made on
                        // line 458.
                        servPlanDet.put("SERVICE_NAME_DISP_VAL", rb.getString(serviceDispVal));
                        
                        String type = (String)servPlanDet.get("TYPE");
                        // Non-user plans are always kept, but they count toward keeping the SKU
                        // only when they are the SKU's only plan. So a SKU with only tenant-type
                        // plans besides it is left out unless a user plan is selected.
                        if(!type.equalsIgnoreCase("User") || CommonUtil.contains(selectedServices, servicePlan) || allServicesSelected)
                        {
                            newServPlanList.put(servPlanDet);
                            if(type.equalsIgnoreCase("User") || servPlanList.length()==1)
                            {
                                isNoServiceSelected=false;
                            }
                        }
                    }
                    if(!isNoServiceSelected)
                    {
                        newAccountSKUDet.put("ServicePlans", newServPlanList);
                        newAccountSKUDetailsList.put(newAccountSKUDet);
                    }
                }
            }
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return newAccountSKUDetailsList;
    }

}
