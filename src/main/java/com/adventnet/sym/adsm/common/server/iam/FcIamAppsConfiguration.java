/*
 * Keeps one shared, lazily created object that lists the IAM apps having at least one row in
 * ADSMWAADDomainConfiguration, each with its localized name, id and linked AD domain names, and
 * answers whether an app, optionally for a given domain, counts as configured. The app list is
 * built in the constructor and rebuilt by reload. Per-login maps from app id to delegated accounts
 * and domains are rebuilt when getInstance(Long) sees a new login id, and again lazily by the
 * domain checks. Because every caller shares the one instance, the login id and maps belong to
 * whichever login last triggered a rebuild.
 */
package com.adventnet.sym.adsm.common.server.iam;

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
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

public final class FcIamAppsConfiguration implements FcLayoutConstants{

    
    /**
     * The single shared instance; every caller of either getInstance sees the same app list and
     * login-specific maps.
     */
    public static FcIamAppsConfiguration instance = null;
    /**
     * Each entry holds IAM_APP_NAME (already localized), IAMAPP_ID and ConfiguredDomainList.
     * Rebuilding assigns a new list rather than clearing this one.
     */
    public ArrayList<Hashtable> configuredIamAppsList = new ArrayList();
    private Hashtable iamAppIdVsADDomains = null;
    private Hashtable iamAppIdVsADDomainsWF = null;
    /**
     * Login id that the two domain maps were last built for; compared by getInstance(Long) to
     * decide whether a rebuild is needed.
     */
    private Long loginId = null;
    private static String IAMAPPS = "IAMApps";
    
  
    private FcIamAppsConfiguration() {
       initIamAppsConfiguration();
    }

    /**
     * Rebuilds the login maps only when the given id differs from the stored one, so repeated
     * calls for the same login cost no lookup. A null id replaces a stored id, but the rebuild
     * then keeps the old maps. Exceptions are printed and the instance is still returned.
     */
    public static FcIamAppsConfiguration getInstance(Long loginId) {
          FcIamAppsConfiguration fcIamAppsConfiguration = getInstance();
       try {
            if (fcIamAppsConfiguration.getLoginId() == null || !fcIamAppsConfiguration.getLoginId().equals(loginId)) {
                fcIamAppsConfiguration.setLoginId(loginId);
                fcIamAppsConfiguration.initLoginIdSpecificDetails();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fcIamAppsConfiguration;

    }
    public static FcIamAppsConfiguration getInstance() {
       if (instance == null) {
           synchronized (FcIamAppsConfiguration.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // constructing an instance.
                if (instance == null) {
                    instance = new FcIamAppsConfiguration();
                }   }   }
        return instance;
    }
    /**
     * Rebuilds the app list first, then the login maps for the currently stored login id.
     */
    public void reload() {
        this.configuredIamAppsList = null;
        initIamAppsConfiguration();
        initLoginIdSpecificDetails();
    }
    
    /**
     * Builds a map from IAM app id to the accounts and linked AD domains, skipping unselected
     * accounts, plus a workflow map that keeps them. With a null login id the previous maps are
     * kept. On any exception both maps become null, which later disables the delegation check.
     */
    public void initLoginIdSpecificDetails() {
        try {
            if (loginId != null) {
                Hashtable accountVsDetails = HelpdeskUtil.getWAADAccountDetails(loginId);
                Enumeration e = accountVsDetails.keys();
                Hashtable domainsHash = new Hashtable();
                Hashtable wfDomainsHash = new Hashtable();
                while (e.hasMoreElements()) {
                    String account = (String) e.nextElement();
                    Hashtable details = (Hashtable) accountVsDetails.get(account);
                    // These unboxing casts throw if a key is missing; the catch below then sets
                    // both maps to null.
                    boolean isAccountSelected = (boolean)details.get("isWaadAccountSelected");
                    int iamAppId = (Integer) details.get("iamAppId");
                    ArrayList linkedADDomains = (ArrayList)details.get("LinkedADDomains");
                    // Unselected accounts go only into the workflow map.
                    Hashtable[] targets = isAccountSelected ? new Hashtable[]{domainsHash, wfDomainsHash} : new Hashtable[]{wfDomainsHash};
                    for (Hashtable target : targets) {
                    ArrayList adDomains = (ArrayList) target.get(iamAppId);
                    if (adDomains == null) {
                        adDomains = new ArrayList();
                        target.put(iamAppId, adDomains);
                    }
                    // Account names are added without a duplicate check, while linked domains are
                    // added only once. Example: selected account "a" for app 5 with domains [d1,
                    // d1, d2] gives 5 -> [a, d1, d2] in both maps.
                    adDomains.add(account);
                    for(String domain : (ArrayList<String>) linkedADDomains) {
                        if(!adDomains.contains(domain)) {
                          adDomains.add(domain);  
                        }
                    }
                    }
                }
                // The fields are replaced only after every account has been processed, so a
                // failure partway leaves no half-filled map in place.
                iamAppIdVsADDomains = domainsHash;
                iamAppIdVsADDomainsWF = wfDomainsHash;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.iamAppIdVsADDomains = null;
            this.iamAppIdVsADDomainsWF = null;
        }

    }

  
    public ArrayList<Hashtable> getConfguredIamAppsList(){
        return this.configuredIamAppsList;
    }

    /**
     * Returns true when at least one ADSMWAADDomainConfiguration row has this IAMAPP_ID; a query
     * failure returns false.
     */
    private boolean isConfigured(Integer iamAppId) {
        boolean isConfigured = false;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
            query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"));
            query.setCriteria(new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), iamAppId, 0));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                isConfigured = true;
            }
        } catch (Exception ex) {
           ex.printStackTrace();
           return isConfigured;
        } finally {
            // Runs on every exit, including the early return in the catch block.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return isConfigured;
    }
    /**
     * A single joined query loads all IAMApps rows with their domain link rows. Each app still
     * costs one extra query through isConfigured. An exception partway keeps the entries added so
     * far.
     */
    private void  initIamAppsConfiguration(){
        configuredIamAppsList = new ArrayList<Hashtable>();
        Locale locale = I18NUtil.getBuildLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        CommonUtil.getPersistence();
        DataObject dataObject = null;
        try{
       SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(IAMAPPS));
       Join join = new Join(IAMAPPS, "ADSMWAADADDomainLinkDetails", new String[]{"IAMAPP_ID"}, new String[]{"IAMAPP_ID"}, 2);
       selectQuery.addJoin(join);
       selectQuery.addSelectColumn(Column.getColumn(null, "*"));
       dataObject = CommonUtil.getPersistence().get(selectQuery);
            if ((dataObject != null) && (!dataObject.isEmpty())) {
              Iterator itr =  dataObject.getRows(IAMAPPS);
            while(itr.hasNext()) {
                Row r = (Row)itr.next();
                String iamAppName = (String)r.get("IAM_APP_NAME");
                Integer iamAppId = (Integer)r.get("IAMAPP_ID");
                if(isConfigured(iamAppId)){
                    Hashtable tempHash = new Hashtable();
                    // The stored IAM_APP_NAME value is used as a resource key and translated with
                    // the build locale.
                    tempHash.put("IAM_APP_NAME", rb.getString(iamAppName));
                    tempHash.put("IAMAPP_ID", iamAppId);
                     
                    ArrayList<String> domainNameList = new ArrayList();
                    // Filters the rows already fetched by the joined query, so no further database
                    // call is made here.
                    Iterator iterator = dataObject.getRows("ADSMWAADADDomainLinkDetails", new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails", "IAMAPP_ID"), iamAppId, 0));
                    while(iterator.hasNext()){
                        Row row = (Row)iterator.next();
                        String domainName = (String)row.get("AD_DOMAIN_NAME");
                        domainNameList.add(domainName);
                    }
                    tempHash.put("ConfiguredDomainList", domainNameList);
                    this.configuredIamAppsList.add(tempHash);
              }          
            }   
            }
        }catch(Exception e){
            e.printStackTrace();
        }      
    }
    public boolean isConfiguredIamApps(Integer iamAppId){
        
        for(Hashtable hashtable : this.configuredIamAppsList){
         Integer  iamAppIdTemp =(Integer)hashtable.get("IAMAPP_ID");
          // Comparing against intValue() unboxes iamAppIdTemp, so ids are compared by value rather
          // than by Integer identity.
          if(iamAppIdTemp == iamAppId.intValue()) {
                return true;
            }
        }
        // Active Directory always counts as configured
        if(iamAppId == FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()){
                      return true;
                   }
        return false;
    }
     public boolean isConfiguredIamApps(Integer iamAppId, String domainName){
        /*Checking for new added WAAD accounts if not present reloading or syncing with db values*/
        if(iamAppId == FcLayoutConstants.OFFICE_365_APPID.intValue() || (this.iamAppIdVsADDomains == null || this.iamAppIdVsADDomains.isEmpty())) {
           this.initLoginIdSpecificDetails(); 
        }
       return isConfiguredIamApps(iamAppId, domainName, this.iamAppIdVsADDomains);
    }
     
    /**
     * Workflow mode checks against the map that keeps unselected accounts, other calls against
     * the normal map.
     */
    public boolean isConfiguredIamApps(Integer iamAppId, String domainName, boolean isWFMode){
        Hashtable domainsHash = isWFMode ? this.iamAppIdVsADDomainsWF : this.iamAppIdVsADDomains;
        // Only workflow mode reloads here. The normal map is passed on as is, even when null, and
        // a null map skips the delegation check below.
        if(isWFMode) {
               if(domainsHash == null || domainsHash.isEmpty()) {
                 this.initLoginIdSpecificDetails(); 
                 domainsHash = this.iamAppIdVsADDomainsWF;
               } 
           }
       return isConfiguredIamApps(iamAppId, domainName, domainsHash);
    }
    public boolean isConfiguredIamApps(Integer iamAppId, String domainName, Hashtable delegatedLinkedDomainsHash){
        try{
        // Delegation gate: a non-Active Directory app must list this exact domain, compared
        // case-sensitively, under its id. Example: map {5: [acct, d1]} with app 5 and domain "d2"
        // returns false before the configured list is read.
        if(iamAppId != FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue() && delegatedLinkedDomainsHash != null) {
            ArrayList delegatedLinkedDomains = (ArrayList)delegatedLinkedDomainsHash.get(iamAppId);
            if(delegatedLinkedDomains == null || !delegatedLinkedDomains.contains(domainName)) {
                return false;
            }
        }
        for(Hashtable hashtable : this.configuredIamAppsList){
         Integer  iamAppIdTemp =(Integer)hashtable.get("IAMAPP_ID");
          if(iamAppIdTemp == iamAppId.intValue() && domainName != null && !"".equalsIgnoreCase(domainName)){
            ArrayList<String> domainNameList = (ArrayList)hashtable.get("ConfiguredDomainList");
            // A configured domain matches either by name, ignoring case, or when the Office 365
            // tenant stored for that domain equals the requested name.
            for(String string : domainNameList){
                if( string.equalsIgnoreCase(domainName)){
                       return true;
                }else{
                    Properties o365AccountProperties = DomainInfoCache.getInstance().getO356AccountProperties(string);
                    // An empty properties set means the domain has no Office 365 account data, so
                    // only the name comparison applies.
                    if(o365AccountProperties.size() > 0){
                        if(((String)o365AccountProperties.get("O365_TENANT")).equalsIgnoreCase(domainName)){
                            return true;
                        }
                    }
                }
            }
          }else if(iamAppIdTemp == iamAppId.intValue() && (domainName == null || "".equalsIgnoreCase(domainName))){
              return true;
          }
           
        }
         // Active Directory is accepted even when it is missing from the configured list; any
         // exception falls through to false.
         if(iamAppId == FcLayoutConstants.ACTIVE_DIRECTORY_APPID.intValue()){
                      return true;
                   }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    public Long getLoginId() {
        return loginId;
    }

    public void setLoginId(Long loginID) {
        this.loginId = loginID;
    }
}
