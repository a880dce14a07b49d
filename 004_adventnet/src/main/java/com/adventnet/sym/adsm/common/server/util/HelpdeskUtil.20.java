package com.adventnet.sym.adsm.common.server.util;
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
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.popup.datasource.ActiveSessionDataSource;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpdeskUtil implements FcLayoutConstants{

    public static boolean isUserAlreadyLoggedIn(Long userId){
        try
        {
            final SelectQuery sq = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
            sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"));
            sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "USER_ID"));
            sq.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"));
            Criteria c1 = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "USER_ID"), userId, 0);
            c1 = c1.and(new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0));
            sq.setCriteria(c1);
            final DataObject dataObject = DataAccess.get(sq);
            if(dataObject != null && !dataObject.isEmpty()){
                final Iterator iterator = dataObject.getRows(ActiveSessionDataSource.ADMPHDTLogonAudit);
                Long sessionKey = null;
                while(iterator.hasNext()){
                    final Row row = (Row) iterator.next();
                    sessionKey = (Long) row.get("SESSION_KEY");
                    // An ACTIVE row in the audit table is not enough on its own. The session key
                    // must also be live in HDTApi, and the first live one returns true.
                    if(HDTApi.getInstance().isSessionActive(sessionKey)){
                        return true;
                    }
                }
                return false;
            }else{
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }
    
    public static Integer getCountOfActiveSessions(Long loginId, boolean isLoginCheck){
        Integer count = 0;
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
            Column col = Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY");
            // Distinct session keys are counted, so several audit rows for one session count once.
            // A failure leaves the count at 0.
            Column countColumn = col.distinct();
            query.addSelectColumn(countColumn.count());
            query.addJoin(new Join(ActiveSessionDataSource.ADMPHDTLogonAudit, "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0);
            // Without the login check, every active session of all technicians is counted and
            // loginId is ignored.
            if(isLoginCheck){
                criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
            }
            query.setCriteria(criteria);
            count = DBUtil.getCount(query);            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    
    public static boolean isAllOUsDelegated(String domainName, HashMap map){
        if(map == null){
            return false;
        } else if(map.isEmpty()) {
            // An empty map is taken as full delegation. Only a null map returns false before any
            // lookup.
            return true;
        } else {
            String dNC = DomainUtil.getDefaultNamingContext(domainName);
            ArrayList delegatedOUs = new ArrayList<String>(map.keySet());
            delegatedOUs = DirectoryObjectUtil.getParentOUs(delegatedOUs);
            // After collapsing to top-most parents, delegation covers everything only if the
            // single remaining DN is the domain's default naming context.
            if(delegatedOUs.size() == 1 && delegatedOUs.contains(dNC)){
                return true;
            }else{
                return false;
            }
        }
    }
    
    public static boolean isSettingsEnabledForHDT(Long loginId, String settingName){
        boolean res = false;
        // The admin login bypasses stored settings and is always enabled. This needs a non-null
        // loginId, or equals throws outside the try.
        if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
            return true;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("ADMPUsersAdvancedSettings", "SETTING_NAME"), settingName, 0));    
            DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersAdvancedSettings", criteria);
            Iterator it = dataObject.getRows("ADMPUsersAdvancedSettings");
            while(it.hasNext()){
                Row row = (Row) it.next();
                // If several rows match, the last one read decides. No row or a failure leaves the
                // result false.
                res = Boolean.parseBoolean((String)row.get("SETTING_VAL"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;        
    }
    
    public static Hashtable<String,ArrayList<String>> getLinkedADDomainVsGAppsAccount()
	{
        DataSet dataSet = null;
        Connection connection = null;
        Hashtable<String,ArrayList<String>> adVsGapps = new Hashtable<String, ArrayList<String>>();
          
        try {
            String waadDomainConfTable ="ADSMWAADDomainConfiguration";
            String waadDomainLinkedTable="ADSMWAADADDomainLinkDetails";
            
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(waadDomainConfTable));
            // Join across table
            selectQuery.addJoin(new Join(waadDomainConfTable,
                                        waadDomainLinkedTable,
                                        new String[]
            {"WAAD_DOMAIN_ID"}
            , new String[]
            {"WAAD_DOMAIN_ID"},
            2));
            // Add criteria
            selectQuery.setCriteria(new Criteria(Column.getColumn(waadDomainLinkedTable,"IAMAPP_ID"),Integer.valueOf(2),0));		
		//select all columns
		    selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		    RelationalAPI relationalAPI = RelationalAPI.getInstance();
		    connection = relationalAPI.getConnection();
		    dataSet = relationalAPI.executeQuery(selectQuery, connection);
		    // Rows are grouped per AD domain, so one domain can map to several tenant ids in row
		    // order.
		    while(dataSet.next()){
			    String adDomainName = (String)dataSet.getValue("AD_DOMAIN_NAME");
                  String gAppsAccountID = (String)dataSet.getValue("WAAD_TENANT_ID");
                  ArrayList<String> linkedAccounts;
                  if(adVsGapps.containsKey(adDomainName)){
                        linkedAccounts= adVsGapps.get(adDomainName);
                  }else{
                        linkedAccounts= new ArrayList<String>();
                  }
                  linkedAccounts.add(gAppsAccountID);
                  adVsGapps.put(adDomainName, linkedAccounts);
		    }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // The data set and connection are closed here even when the query fails. In that case
            // the map holds whatever was collected so far.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return adVsGapps;
    
    }
    
    public static ArrayList getDelegatedGPOList(String domainName, Long loginId, Long actionId, ADMPAuthObject admpAuthObject){
        ArrayList gpoList = new ArrayList();
        try{
            ArrayList ouList;
            HashMap ouAndExcludeMap = null;
            Boolean isPrivileged = true;
            boolean extendedOUList = false;
            
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && (actionId != null) && (actionId != 0L)) {
                ouAndExcludeMap =  getDelegatedOUAndExcludeMapForAction(domainName, actionId, admpAuthObject);
                ouList = new ArrayList();
                if(ouAndExcludeMap != null){
                    for(Object dn : ouAndExcludeMap.keySet()){
                        // The flag stays true only while every delegated OU maps to false, meaning
                        // none has exclusions. One excluded OU disables the parent-OU reduction
                        // below, so nested OUs with exclusions are kept separate.
                        isPrivileged = isPrivileged & !(Boolean) ouAndExcludeMap.get(dn);
                        ouList.add(dn);
                    }
                }
            } else {
                ouList = getOUList(domainName, loginId);
            }
            if(isPrivileged){
                ouList = DirectoryObjectUtil.getParentOUs(ouList);
            }
            // When the scope reduces to just the domain root, it is emptied, and getGPOListDO
            // receives an empty OU list instead of the root DN.
            if(ouList != null && ouList.size() == 1 && ouList.contains(DomainUtil.getDefaultNamingContext(domainName))){
                ouList.remove(0);
            }
            if((ouList != null) && (ouList.size() > 0 )) {
                 // Convert the list of DN to GUID
                 ouList = OUUtil.getOUGUIDListFromDN(ouList, domainName, ouAndExcludeMap, extendedOUList);
            }
            DataObject dataObject = null;
		    dataObject = GPOMgmtHandler.getGPOListDO(domainName, -1, 0, null, null, true, new JSONObject(),ouList);
            Iterator iter = dataObject.getRows("ADSMGPODetails");
            while(iter.hasNext()){
            		Row row = (Row) iter.next();
					gpoList.add((String)row.get("GPO_DN"));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return gpoList;
    }

    public static void updateTechIdsInGroups(JSONArray HDTArray ){
        ArrayList<Long> HDTLoginIdsFromGroup = new ArrayList<>();
        JSONArray selectedTechFromGroup = new JSONArray(); 
        ArrayList<Integer> indexList = new ArrayList<Integer>();
        for(int indx=0;indx<HDTArray.length();indx++){ 
            // Only string entries of the form "Group_<id>" are expanded. Numeric login ids pass
            // through untouched, and the text after the first underscore must parse as a long or
            // the whole call throws.
            if((HDTArray.get(indx) instanceof String) && HDTArray.getString(indx).startsWith("Group_")){
                Long groupId = Long.parseLong(HDTArray.getString(indx).split("_")[1]);
                HDTLoginIdsFromGroup = ADMPGroupDelegationUtil.getLoginIdsForGroupId(groupId);
                if(HDTLoginIdsFromGroup.size() > 0){
                    indexList.add(indx);
                    for(int i=0; i<HDTLoginIdsFromGroup.size();i++){
                        // Duplicates are suppressed only among ids gathered from groups. An id
                        // that already appears directly in the array can end up listed twice after
                        // putAll.
                        if(!(selectedTechFromGroup.toList().contains(HDTLoginIdsFromGroup.get(i)))){
                            selectedTechFromGroup.put(HDTLoginIdsFromGroup.get(i));
                        }
                    }
                } else{
                    // A group with no members is still removed from the array, so it contributes
                    // nothing.
                    indexList.add(indx);
                }
            } 
        }
        for(int i=0; i<indexList.size(); i++){
            // Each earlier removal shifts later elements left by one, so the i-th recorded index
            // is reduced by i. For example, recorded indices 1 and 3 remove position 1, then
            // position 3 - 1 = 2. This depends on indexList being in ascending order, which the
            // forward scan guarantees.
            int j = indexList.get(i) - i;
            HDTArray.remove(j);
        }
        if(selectedTechFromGroup.length() >0){
            // Group members are appended after the remaining direct entries, so their original
            // positions are not kept.
            HDTArray.putAll(selectedTechFromGroup);
        }
    }
    
    public static ArrayList getDelegatedOUGuidListForAction(String domainName, Long loginId, Long roldActionId, ADMPAuthObject authObject) {
        ArrayList<String> ouGuidList = new ArrayList<String>();
        try{
            ArrayList<String> ouList = null;
            HashMap delegatedOUMap = null;
            // Unlike getDelegatedGPOList, no actionId check is made here, and the parent-OU
            // reduction always runs. The map's exclusion flags are used only during the GUID
            // conversion.
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                delegatedOUMap =  getDelegatedOUAndExcludeMapForAction(domainName, roldActionId, authObject);
                ouList =  new ArrayList<String>(delegatedOUMap.keySet());
            } else {
                ouList = getOUList(domainName, loginId);
            }
            ouList = DirectoryObjectUtil.getParentOUs(ouList);
            // A scope of only the domain root yields an empty GUID list.
            if(ouList != null && ouList.size() == 1 && ouList.contains(DomainUtil.getDefaultNamingContext(domainName))){
                ouList.remove(0);
            }
            if(ouList != null && ouList.size() > 0) {
                 boolean extendedOUList = false;
                 // Convert the list of DN to GUID
                 ouGuidList = OUUtil.getOUGUIDListFromDN(ouList, domainName, delegatedOUMap, extendedOUList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouGuidList;
    }
    
    public static JSONArray getAuthorizedM365Domains(Long loginId) {
        JSONArray delegatedDomains = new JSONArray();
        try{
            String accountMappingTable = "ADMPUsersWAADAccountMapping";            
            Criteria criteria = new Criteria(Column.getColumn(accountMappingTable, "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "IAM_APP_ID"), OFFICE_365_APPID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn(accountMappingTable, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(accountMappingTable, criteria);
            if(!dataObject.isEmpty()) {
                Iterator<?> accountMappingRows = dataObject.getRows(accountMappingTable);
                while(accountMappingRows.hasNext()) {
                    Row row = (Row) accountMappingRows.next();
                    String domainName = (String) row.get("WAAD_TENANT_ID");
                    // The "All Accounts" marker expands to every configured account from the
                    // cache. A domain listed both explicitly and through the marker appears twice.
                    if(domainName.equalsIgnoreCase("All Accounts")){
                        ArrayList<?> domainList = O365InfoCache.getInstance().getConfiguredWaadAccounts();
                        for(Object obj:domainList){
                            String domain = (String)obj;
                            JSONObject domainObj = new JSONObject();
                            domainObj.put("DOMAIN_NAME", domain);
                            delegatedDomains.put(domainObj);
                        }
                    } else {
                        JSONObject domainObj = new JSONObject();
                        domainObj.put("DOMAIN_NAME", domainName);
                        delegatedDomains.put(domainObj);
                    }
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return delegatedDomains;
    }
    
    public static ArrayList<Long> getCurrentActiveSessions(ArrayList<Long> loginIds){
        ArrayList<Long> sessionIds = new ArrayList<>();
        try {
            final SelectQuery query = new SelectQueryImpl(Table.getTable(ActiveSessionDataSource.ADMPHDTLogonAudit));
            query.addSelectColumn(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "SESSION_KEY"));
            query.addJoin(new Join(ActiveSessionDataSource.ADMPHDTLogonAudit, "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
            Criteria criteria = new Criteria(Column.getColumn(ActiveSessionDataSource.ADMPHDTLogonAudit, "LOGON_STATUS"), "ACTIVE", 0);
            // All login ids are matched in one query. Only ACTIVE audit rows are returned, with no
            // live-session check, unlike isUserAlreadyLoggedIn.
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIds.toArray(), 8));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<Row> iterator = dataObject.getRows(ActiveSessionDataSource.ADMPHDTLogonAudit);
            while(iterator.hasNext()){
                Row row = iterator.next();
                sessionIds.add((Long) row.get("SESSION_KEY"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionIds;
    }
    
//  Get exclude OUs' Info for OU;
    public static HashMap constructExcludeContainerHash(ArrayList containerList, Hashtable domainVsExcludeChildOU, Hashtable excludedOUHash,HashMap delegatedOUAndExcludedMap){
        final HashMap excludeContainerHash = new HashMap();
            for(int i= 0;i<containerList.size();i++){
                String containerName =(String) containerList.get(i);
                String domainName = DomainUtil.getDomainNamefromDN(containerName);
                Boolean isExcludeChildOU = Boolean.FALSE;
//          find OU is included or Not;
                if(domainVsExcludeChildOU!=null && domainName!=null && domainVsExcludeChildOU.containsKey(domainName)){
                    isExcludeChildOU =(Boolean)  domainVsExcludeChildOU.get(domainName);
                }
                if(isExcludeChildOU==false){ //OU has to be included
                    Boolean isParentOfExcludedOU = Boolean.FALSE;
                    ArrayList excludedOUList = new ArrayList();
                    // A missing domain entry leaves an empty list, so the loop below finds nothing
                    // and the container counts as a plain include unless the delegated map says
                    // otherwise.
                    if(excludedOUHash!=null && domainName!=null &&  excludedOUHash.containsKey(domainName)){
                        excludedOUList =(ArrayList)  excludedOUHash.get(domainName);
                    }
                    for( int counter = 0;counter<excludedOUList.size();counter++){
                        String excludedOUDN = (String)excludedOUList.get(counter);
                        // A DN that ends with the container's DN is the container itself or
                        // something beneath it. Such a container holds an excluded OU, so it is
                        // flagged true and scanning stops at the first match.
                        if(excludedOUDN.endsWith(containerName)){
//                        has to be excluded
                            isParentOfExcludedOU = Boolean.TRUE;
                            break;
                        }
                    }
                    
                    /* If this OU is marked excluded in delegatedOUAndExcludedMap, its delegated child OUs
                     * are added with their own exclusion values from that map.
                    */
                    if(!isParentOfExcludedOU && delegatedOUAndExcludedMap !=null && delegatedOUAndExcludedMap.get(containerName) != null){
                        isParentOfExcludedOU = (Boolean)delegatedOUAndExcludedMap.get(containerName);
                        if(isParentOfExcludedOU){
                            ArrayList delegatedOUList = new ArrayList(delegatedOUAndExcludedMap.keySet());
                            if(delegatedOUAndExcludedMap.get(containerName) != null && (boolean) delegatedOUAndExcludedMap.get(containerName)){
                                Criteria domainCri = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), containerName, 11);
                                Criteria eqCri = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"), containerName, 1);
                                domainCri = domainCri.and(eqCri);
                                // This fetches OUs of the domain matched against the container DN.
                                // retainAll then keeps only those that are themselves delegated,
                                // so undelegated descendants never enter the result. Each kept OU
                                // carries its own flag from the map.
                                ArrayList ouList = OUUtil.getOUList(domainName,domainCri);
                                ouList.retainAll(delegatedOUList);
                                for(Object ouDN : ouList ) {
                                    excludeContainerHash.put(ouDN,delegatedOUAndExcludedMap.get(ouDN));
                                }
                            }
                        }
                    }
                    // This runs after the child OUs were added, so the container's own entry is
                    // always written. If a child OU's DN equals the container's, this value
                    // overwrites it.
                    excludeContainerHash.put(containerName,isParentOfExcludedOU);
                }else{ //OU has be exclude from the Scope.;
                    excludeContainerHash.put(containerName,isExcludeChildOU);
                }
            }
//        Update container list;
            ArrayList newContainerList = new ArrayList(excludeContainerHash.keySet());
            containerList.clear();
            containerList.addAll(newContainerList);
            return excludeContainerHash;
    }

}
