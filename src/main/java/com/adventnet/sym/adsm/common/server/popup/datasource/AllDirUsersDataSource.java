/*
 * Builds a popup's table of directory users by combining the Active Directory users of one domain
 * with the Microsoft 365 users of its linked tenant, when the caller may see that tenant.
 * fillTableDataModel resolves the popup model and the domain, drops the M365 side unless the
 * technician holds a delegated WAAD account, and sets the columns. It then calls
 * getAllDirUsersCount for the total and getAllDirUsers for the current page. Both build their
 * queries from the same criteria helpers, and setCriteriaForM365HybridUsers joins M365 users to AD
 * users through the domain's mapping attribute. The request's filter value decides which sides are
 * counted and listed.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The fields hold request state and init overwrites them on every call, so after a fill they
 * describe the last request this instance handled.
 */
public class AllDirUsersDataSource implements FillDataModel 
 {   
    /**
     * Starts at 1 and is replaced in init by the request's PDM id.
     */
    protected Long pdmId = Long.valueOf(1);
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;
    protected Boolean isExcludeChildOu = false;
    
    /**
     * Must run before pdmObject is read. It finds the stored popup selection by popup id and login
     * id in the PopupSingleton and takes the PDM for the requested id from it.
     */
    public void init(PopupReqParams popupReqParams){
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = (PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId())).getPDM(pdmId);
    }
      
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel popupDataModel) {
        try {
            // The caller must pass a PopupTableDataModel. Any other model throws here, the catch
            // at the end prints the error, and the model is left unfilled.
            PopupTableDataModel popupTableModel = (PopupTableDataModel)popupDataModel;
            init(popupReqParams);
            
            Long loginId = popupReqParams.getLoginId();
            // The request carries a naming context. This maps it to the domain name that the
            // caches and user tables use.
            String domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(popupReqParams.getDomainName());
        
            /*To verify whether O365 account is delegated and if the current user has permission to it*/
            Long waadDomainId = (Long) DomainInfoCache.getInstance().getO356AccountProperties(domainName).get("WAAD_DOMAIN_ID");
            // The admin login skips this check and keeps the account whenever one is configured
            // for the domain.
            if(waadDomainId != null && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                Hashtable iamAccountVsDetails = popupReqParams.getAuthObject().getAuthorizedIamAppAccountDetails();
                Enumeration e = iamAccountVsDetails.keys();
                boolean isO365AccountDelegated = false;
                while (e.hasMoreElements()) {
                    String iamAppAccount = (String) e.nextElement();
                    Hashtable iamAccountDetails = (Hashtable) iamAccountVsDetails.get(iamAppAccount);
                    // Only entries with app id 3 and isWaadAccountSelected set count as a
                    // delegated M365 account. The scan stops at the first match.
                    int iamAppId = (Integer) iamAccountDetails.get("iamAppId");
                    if(iamAppId == 3 && (Boolean) iamAccountDetails.get("isWaadAccountSelected")){
                        isO365AccountDelegated = true;
                        break;
                    }
                }
                if(!isO365AccountDelegated){
                    // A null WAAD id switches off every M365 query in the count and in the
                    // listing, so a technician without the delegation sees only AD users.
                    waadDomainId = null;
                }
            }
            
            // The custom view id is looked up under the admin login, so all technicians share one
            // view for the module. The view and total column lists are still read for the current
            // login.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList viewColumn = ColumnConfiguration.getViewColumnList(cvId, loginId);
            popupTableModel.setColumnList(viewColumn);

            ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId, loginId);
            popupTableModel.setTotalColumns(totalColumn);

            // Each column whose map flags IS_UNIQUE_VALUE_COLUMN or IS_UNIQUE_DISPLAY_COLUMN is
            // passed to the model as its unique value or unique display column.
            for(int k = 0; k < totalColumn.size(); k++){
                HashMap map = (HashMap)totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn){
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn){
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }

            // This reads back the view list set above. The APP_NAME column is tagged with
            // APPLICATIONS, the key under which getAllDirUsers stores each row's icon list.
            ArrayList column = popupTableModel.getColumnList();
            HashMap mapDetails;
            for(int index=0; index < column.size();index++ ){
                mapDetails = (HashMap)column.get(index);
                String columnName = (String)mapDetails.get("COLUMN_NAME");
                if(columnName.equalsIgnoreCase("APP_NAME")){
                    mapDetails.put("imgClassesNames", "APPLICATIONS");
                }
            }
            
            // The total and the page come from separate queries built from the same domain, WAAD
            // id and request, so both follow the same filter and delegation rules.
            popupTableModel.setTotalResultCount(getAllDirUsersCount(domainName, waadDomainId, popupReqParams));
            popupTableModel.setTableData(getAllDirUsers(domainName, waadDomainId, popupReqParams));
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
            
        } catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Returns the user total for the filter. "AD" returns the AD count and "M365" returns the M365
     * count. Any other value adds the M365 users that have no AD match to the AD count. For
     * example, 120 AD users, 50 M365 users and 30 hybrid users give 120 + 20 = 140, so each hybrid
     * user is counted once.
     */
    public static Integer getAllDirUsersCount(String domainName, Long waadDomainId, PopupReqParams popupReqParams){
        Integer count = 0;
        try{
            Integer adCount = 0;
            Integer m365Count = 0;
            Integer m365HybridUsersCount = 0;
            // A null filter value throws at the first comparison, and the catch returns the count
            // of 0.
            String filterValue = popupReqParams.getFilterValue();
            
            // Only the M365 filter skips the AD count.
            if(!filterValue.equalsIgnoreCase("M365")){
                SelectQuery adUsersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
                adUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID").count());
                adUsersQuery.setCriteria(getCriteriaForADUsers(domainName, popupReqParams));
                adCount = DBUtil.getCount(adUsersQuery);
            }

            /*To get the count of M365 users for the filter M365(and also for All users filter as it includes the M365Users)*/
            if(!filterValue.equalsIgnoreCase("AD") && waadDomainId != null){
                SelectQuery m365UsersQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                m365UsersQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID").count());
                // The query itself is passed in because getCriteriaForM365Users may add the
                // delegated OU restriction to the query rather than to the returned criteria.
                Criteria m365UsersCriteria = getCriteriaForM365Users(m365UsersQuery, waadDomainId, popupReqParams);
                m365UsersQuery.setCriteria(m365UsersCriteria);
                m365Count = DBUtil.getCount(m365UsersQuery);
                
                /*To get the count of hybrid M365 users (to calculate only M365Users and not the M365_Synced_Users count)*/
                if(!filterValue.equalsIgnoreCase("M365") && O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName).get("ATTRIB_COLUMN_NAME") != null){
                    // This reuses the M365 count query, keeping its count column and any OU
                    // restriction. It adds the join on the mapping attribute and sets criteria
                    // that also constrain the joined AD user, so the second count covers only M365
                    // users matched to a visible AD user of this domain.
                    setCriteriaForM365HybridUsers(domainName, m365UsersQuery, m365UsersCriteria, 2, popupReqParams);
                    m365HybridUsersCount = DBUtil.getCount(m365UsersQuery);
                }
            }

            if(filterValue.equalsIgnoreCase("AD")){
                return adCount;
            }
            else if(filterValue.equalsIgnoreCase("M365")){
                return m365Count;
            }
            else{
                /*To calculate only the M365 users but for the All Users customview filter*/
                Integer onlyM365User = 0;
                // The guard keeps the M365-only part from going negative when the hybrid count
                // exceeds the M365 count, and treats that part as 0.
                if(m365Count >= m365HybridUsersCount){
                    onlyM365User = m365Count - m365HybridUsersCount;
                }
                
                count = adCount + onlyM365User;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Returns one sorted page of rows. Each row is a map holding SAM_ACCOUNT_NAME, NAME, OU_NAME,
     * M365_USER_PRINCIPAL_NAME, an APPLICATIONS icon list and OBJECT_ID. The rows come from an AD
     * query, plus an M365 query and a hybrid join query when a WAAD id is present, combined with
     * UnionQueryImpl.
     */
    public static List getAllDirUsers(String domainName, Long waadDomainId, PopupReqParams popupReqParams){    
        DataSet dataSet = null;
        Connection connection=null;
        // On any failure the rows collected so far are returned, which is an empty list if the
        // query itself failed.
        List<HashMap> data = new ArrayList<>();
        try{
            Query finalQuery = null;
            Criteria adFilteredUsersCriteria = null;
            Criteria m365FilteredUsersCriteria = null;
            Criteria m365UsersCriteria = null;
            SelectQuery m365UsersQuery = null;
            String mapKey = null;
        
            if(waadDomainId != null){
                m365UsersQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                // These base criteria feed the filtered M365 query, the hybrid sub query and the
                // hybrid join query. Only m365UsersQuery receives any OU restriction added to a
                // query by the helper.
                m365UsersCriteria = getCriteriaForM365Users(m365UsersQuery, waadDomainId, popupReqParams);
            
                /*Sub query selecting the IMMUTABLE_ID of M365 users joined with AD users of this domain*/
                SelectQuery m365HybridUsersSubQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                m365HybridUsersSubQuery.addSelectColumn(Column.getColumn("O365Users", "IMMUTABLE_ID"));
                setCriteriaForM365HybridUsers(domainName, m365HybridUsersSubQuery, m365UsersCriteria, 2, popupReqParams);

                DerivedColumn column = new DerivedColumn("M365_SYNCED_USERS", m365HybridUsersSubQuery);
                // The M365 side compares IMMUTABLE_ID with the hybrid sub query, ORs in a second
                // comparison against null, and bounds both with the base M365 criteria.
                m365FilteredUsersCriteria = new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), column, 9);
                m365FilteredUsersCriteria = m365FilteredUsersCriteria.or(new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), null, 22));
                m365FilteredUsersCriteria = m365FilteredUsersCriteria.and(m365UsersCriteria);

                /*AD users filtered on the mapping attribute against the same sub query*/
                Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
                mapKey = (String) keyProps.get("ATTRIB_COLUMN_NAME");
                // With no mapping attribute for the domain there is no AD-side filter, and the AD
                // query falls back to the plain AD criteria below; M365 users then use only their
                // base criteria.
                if (mapKey != null) {
                    // The AD side makes the same pair of comparisons on the mapping attribute
                    // column against the same sub query, bounded by the usual AD criteria.
                    adFilteredUsersCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", mapKey), column, 9);
                    adFilteredUsersCriteria = adFilteredUsersCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", mapKey), null, 22));
                    adFilteredUsersCriteria = adFilteredUsersCriteria.and(getCriteriaForADUsers(domainName, popupReqParams));
                }
                else {
                    // Without a mapping attribute the sub query cannot be joined, so M365 users
                    // keep only their base criteria.
                    m365FilteredUsersCriteria = m365UsersCriteria;
                }
            }
            
            // The AD, M365 and hybrid selects must use the same aliases in the same order to be
            // combined: OBJECT_GUID, SAM_ACCOUNT_NAME, NAME, OU_NAME and M365_USER_PRINCIPAL_NAME.
            SelectQuery adUsersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            adUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID", "OBJECT_GUID"));
            adUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "SAM_ACCOUNT_NAME"));
            adUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "COMMON_NAME", "NAME"));
            adUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OU_NAME", "OU_NAME"));
            
            // The AD table has no principal name, so this placeholder column fills the fifth alias
            // slot and keeps the layout aligned with the M365 branch.
            Column upnDummy = Column.createFunction("DUMMY_COL", new Object[]{""});
            upnDummy.setDataType("CHAR");
            upnDummy.setColumnAlias("M365_USER_PRINCIPAL_NAME");
            adUsersQuery.addSelectColumn(upnDummy);
            
            if(adFilteredUsersCriteria != null){
                adUsersQuery.setCriteria(adFilteredUsersCriteria);
            }
            else{
                adUsersQuery.setCriteria(getCriteriaForADUsers(domainName, popupReqParams));
            }
            
            Query unionQuery = adUsersQuery;
            // By default the page is sorted on the AD common name. The M365-only filter switches
            // the sort to the M365 display name.
            SortColumn sortColumn = new SortColumn(Column.getColumn("ADSMUserGeneralDetails", "COMMON_NAME"), true);
            finalQuery = unionQuery;
            if(waadDomainId != null){
                /*M365 users selected with the same column aliases as the AD users query so that they can be combined*/
                m365UsersQuery.addSelectColumn(Column.getColumn("O365Users", "OBJECT_ID", "OBJECT_GUID"));
                
                Column sAMAccountNameDummy = Column.createFunction("DUMMY_COL", new Object[]{""});
                sAMAccountNameDummy.setDataType("CHAR");
                sAMAccountNameDummy.setColumnAlias("SAM_ACCOUNT_NAME");
                m365UsersQuery.addSelectColumn(sAMAccountNameDummy);
                
                m365UsersQuery.addSelectColumn(Column.getColumn("O365Users", "DISPLAY_NAME", "NAME"));
                
                Column ouNameDummy = Column.createFunction("DUMMY_COL", new Object[]{""});
                ouNameDummy.setDataType("CHAR");
                ouNameDummy.setColumnAlias("OU_NAME");
                m365UsersQuery.addSelectColumn(ouNameDummy);
                
                m365UsersQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME", "M365_USER_PRINCIPAL_NAME"));
                
                m365UsersQuery.setCriteria(m365FilteredUsersCriteria);
                
                String filterValue = popupReqParams.getFilterValue();
                // An empty filter combines the AD and M365 queries, and "M365" uses the M365 query
                // alone. Any other value, such as "AD", leaves the AD query as the base.
                if(filterValue.isEmpty()){
                    unionQuery = new UnionQueryImpl(adUsersQuery, m365UsersQuery, true);
                }
                else if(filterValue.equalsIgnoreCase("M365")){
                    sortColumn = new SortColumn(Column.getColumn("O365Users", "DISPLAY_NAME"), true);
                    unionQuery = m365UsersQuery;
                }
                
                /*Hybrid users: M365 users joined with their AD users, selecting the AD columns and the M365 user principal name*/
                SelectQuery m365HybridUsersQuery = new SelectQueryImpl(Table.getTable("O365Users"));
                // Here the join type is 1, where the count and the sub query use 2. This query
                // selects the AD columns of matched users together with their M365 principal name.
                setCriteriaForM365HybridUsers(domainName, m365HybridUsersQuery, m365UsersCriteria, 1, popupReqParams);
                m365HybridUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID", "OBJECT_GUID"));
                m365HybridUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME", "SAM_ACCOUNT_NAME"));
                m365HybridUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "COMMON_NAME", "NAME"));
                m365HybridUsersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OU_NAME", "OU_NAME"));
                m365HybridUsersQuery.addSelectColumn(Column.getColumn("O365Users", "USER_PRINCIPAL_NAME", "M365_USER_PRINCIPAL_NAME"));

                // The hybrid rows are added whenever an M365 account is in scope and a mapping
                // attribute exists, whatever the filter; any change to the filters has to keep the
                // count in getAllDirUsersCount consistent with this.
                finalQuery = mapKey != null ? new UnionQueryImpl(unionQuery, m365HybridUsersQuery, true) : unionQuery;
            }
            
            // The sort and range go on the outermost query, so paging runs over the combined
            // result and not over each branch separately.
            finalQuery.addSortColumn(sortColumn);
            finalQuery.setRange(new Range(popupReqParams.getStartingIndex(), popupReqParams.getRange()));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();	
            // The connection is opened here and closed in finally together with the data set, even
            // when the query or the row loop fails.
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(finalQuery, connection);
            HashMap<String, Object> hash;
            // The bundle is fetched once, and its two tooltip strings are looked up for every row.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            while (dataSet.next()) {
                hash = new HashMap();
                hash.put("SAM_ACCOUNT_NAME", dataSet.getAsString("SAM_ACCOUNT_NAME"));
                hash.put("NAME", dataSet.getAsString("NAME"));
                hash.put("OU_NAME", dataSet.getAsString("OU_NAME"));
                hash.put("M365_USER_PRINCIPAL_NAME", dataSet.getAsString("M365_USER_PRINCIPAL_NAME"));

                ArrayList icnList = new ArrayList();
                
                HashMap adIcnMap = new HashMap();
                adIcnMap.put("icnClass", "icn-active-directory-blue");
                adIcnMap.put("icnToolTip", rb.getString("admp.workflow.business_workflow.wf_elements_activedirectory"));
                
                HashMap m365IcnMap = new HashMap();
                m365IcnMap.put("icnClass", "icn-microsoft365-blue");
                m365IcnMap.put("icnToolTip", rb.getString("client.admin.AdminController.title.configure_office_365"));
                
                // An empty SAM account name marks an M365-only row, and an empty principal name
                // marks an AD-only row. A row with both values, such as a hybrid match, gets the
                // AD icon followed by the M365 icon.
                if(dataSet.getAsString("SAM_ACCOUNT_NAME").isEmpty()){
                    icnList.add(m365IcnMap);
                }
                else if(dataSet.getAsString("M365_USER_PRINCIPAL_NAME").isEmpty()){
                    icnList.add(adIcnMap);
                }
                else{
                    icnList.add(adIcnMap);
                    icnList.add(m365IcnMap);
                }

                hash.put("APPLICATIONS", icnList);
                // OBJECT_ID carries the AD object GUID for AD and hybrid rows and the M365 object
                // id for M365-only rows, both read through the OBJECT_GUID alias.
                hash.put("OBJECT_ID", dataSet.getAsString("OBJECT_GUID"));

                data.add(hash);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return data;
    }

    /**
     * This data source fills only table models. The tree, search and add/remove fills leave the
     * model untouched.
     */
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel popupDataModel) {
        
    }

    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel popupDataModel) {
        
    }

    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel popupDataModel) {
    }

    /**
     * Builds the AD user criteria: the domain name, the IS_DELETED value 1, an optional text
     * search, and for non-admin logins the technician's OU restriction.
     */
    public static Criteria getCriteriaForADUsers(String domainName, PopupReqParams popupReqParams) {
        Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
        
        String[] searchColumns = {"SAM_ACCOUNT_NAME", "COMMON_NAME", "OU_NAME"};
        String searchText = popupReqParams.getSearchTxt();
        // A null or empty search adds no search clause. Otherwise backslashes are doubled,
        // database wildcards are escaped, and the text is wrapped in asterisks, so "jo" becomes
        // "*jo*" and is matched against the SAM account name, common name or OU name.
        if (searchText != null && !searchText.equals("")) {
            searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
            searchText = DBUtil.escapeDBWildChars(searchText);
            searchText = "*" + searchText + "*";
        } else {
            searchText = "";
        }
        if (!searchText.isEmpty()) {
            String[] escapeChars = {"\\"};
            Criteria searchCriteria = null;
            for (int i = 0; i < searchColumns.length; i++) {
                if (i == 0) {
                    searchCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", searchColumns[i]), CommonUtil.escapeString(searchText, escapeChars), 2, false);
                } else {
                    searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", searchColumns[i]), CommonUtil.escapeString(searchText, escapeChars), 2, false));
                }
            }
            criteria = criteria.and(searchCriteria);
        }
        
        if(!popupReqParams.getLoginId().equals(CommonUtil.ADMIN_LOGIN_ID)){
            /*Restrict to the OUs delegated to the technician*/
            Criteria ouCrit = null;
            // The OU_BASED_DELEGATION parameter chooses the rule. When it is set, the delegated
            // OUs and exclusions come from the request's role action. Otherwise they come from the
            // login's OU list. A null criteria adds no restriction.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap);
            } else {
                ouCrit = HelpdeskUtil.getOUCriteria(popupReqParams.getLoginId(), domainName);
            }
            if (ouCrit != null) {
                criteria = criteria.and(ouCrit);
            }
        }
        return criteria;
    }
    
    /**
     * Builds the M365 user criteria for the tenant behind the WAAD id: deletion flag, object id,
     * account id, delegated domains, optional search, and the latest ALL_USERS report generation.
     * The OU restriction is applied to the query passed in, not to the returned criteria. If a
     * step throws, the criteria built up to that point are returned, so a failed account lookup
     * leaves only the deletion clause.
     */
    public static Criteria getCriteriaForM365Users(SelectQuery m365UsersQuery, Long waadDomainId, PopupReqParams popupReqParams){
        Criteria criteria = new Criteria(Column.getColumn("O365Users", "IS_DELETED"), false, 0);
        
        try{
            Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
            String waadTenantId = O365MgmtHandler.getWaadTenantId(waadDomainId);

            // This uses the three-argument and overload, which compares OBJECT_ID with an empty
            // string.
            criteria = criteria.and(Column.getColumn("O365Users", "OBJECT_ID"), "", 1);
            
            Criteria domainCrit = new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), o365AccountId, 0);
            criteria = criteria.and(domainCrit);

            // Domains are taken for app id 3, the same id the delegation check in
            // fillTableDataModel looks for.
            ArrayList delegatedO365Domains = popupReqParams.getAuthObject().getDelegatedIamAppDomains(waadTenantId, new int[]{3});
            criteria = criteria.and(O365DelegationUtil.getO365DelegatedDomainCrit(delegatedO365Domains, waadDomainId, "user", "O365Users"));

            String[] searchColumns = {"DISPLAY_NAME", "USER_PRINCIPAL_NAME"};
            String searchText = popupReqParams.getSearchTxt();
            // The search text is escaped and wrapped exactly as for AD users, but it is matched
            // against the display name or the user principal name.
            if (searchText != null && !searchText.equals("")) {
                searchText = searchText.replaceAll("\\\\", "\\\\\\\\");
                searchText = DBUtil.escapeDBWildChars(searchText);
                searchText = "*" + searchText + "*";
            } else {
                searchText = "";
            }
            if (!searchText.isEmpty()) {
                String[] escapeChars = {"\\"};

                Criteria searchCriteria = null;
                for (int i = 0; i < searchColumns.length; i++) {
                    if (i == 0) {
                        searchCriteria = new Criteria(Column.getColumn("O365Users", searchColumns[i]), CommonUtil.escapeString(searchText, escapeChars), 2, false);
                    } else {
                        searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("O365Users", searchColumns[i]), CommonUtil.escapeString(searchText, escapeChars), 2, false));
                    }
                }

                criteria = criteria.and(searchCriteria);
            }
            
            /*To apply the delegated O365 OU-Domain restriction*/
            ADMPAuthObject authObject = popupReqParams.getAuthObject();
            boolean applyOURestriction = authObject.getApplyOURestriction(waadTenantId, "user");
            if(applyOURestriction){
                ArrayList authOUList = O365DelegationUtil.getAuthorizedOUList(authObject, waadTenantId);
                // The restriction is added to the query object itself, so only the query given to
                // this method carries it.
                O365DelegationUtil.addOURestrictionToQuery(authOUList, null, null, false, waadDomainId, m365UsersQuery, "user", "O365Users");
            }
            
            Long reportId = ReportHandler.getReportId("ALL_USERS");
            // This limits rows to the current ALL_USERS report generation for the account. When
            // none is recorded, no clause is added.
            Criteria reportGenIdCriteria = O365ReportRefreshListener.O365ReportGenerationIdCriteria(o365AccountId, reportId);
            if(reportGenIdCriteria != null){
                criteria = criteria.and(reportGenIdCriteria);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return criteria;
    }
    
    /**
     * Joins O365Users to ADSMUserGeneralDetails on IMMUTABLE_ID against the domain's mapping
     * attribute, using the caller's join type. It then sets the query's criteria to the base M365
     * criteria plus the AD domain, the IS_DELETED value 1, and the OU restriction for non-admin
     * logins. Callers add their own select columns. Without a mapping attribute no join is added,
     * but the AD columns are still referenced. Errors are printed and the query is left as it was
     * at the point of failure.
     */
    public static void setCriteriaForM365HybridUsers(String domainName, SelectQuery m365HybridUsersQuery, Criteria m365UsersCriteria, int joinType, PopupReqParams popupReqParams){
        try{
            Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
            String mapKey = (String) keyProps.get("ATTRIB_COLUMN_NAME");
            if(mapKey != null){
                Join join = new Join("O365Users", "ADSMUserGeneralDetails", new String[]{"IMMUTABLE_ID"}, new String[]{mapKey}, joinType);
                m365HybridUsersQuery.addJoin(join);
            }
            
            m365UsersCriteria = m365UsersCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0));
            m365UsersCriteria = m365UsersCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            
            // The joined AD user gets the same OU restriction as in getCriteriaForADUsers, so
            // hybrid rows and counts stay within the technician's OUs.
            if(!popupReqParams.getLoginId().equals(CommonUtil.ADMIN_LOGIN_ID)){
                /*Restrict the joined AD users to the OUs delegated to the technician*/
                Criteria ouCrit = null;
                if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                    HashMap ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                    ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap);
                } else {
                    ouCrit = HelpdeskUtil.getOUCriteria(popupReqParams.getLoginId(), domainName);
                }
                if (ouCrit != null) {
                    m365UsersCriteria = m365UsersCriteria.and(ouCrit);
                }
            }
            
            // The combined criteria go on the query only after all parts are added. An exception
            // before this line leaves the query without these criteria, though any join added
            // earlier remains.
            m365HybridUsersQuery.setCriteria(m365UsersCriteria);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}
