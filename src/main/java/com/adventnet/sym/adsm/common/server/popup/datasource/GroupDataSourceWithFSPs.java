/*
 * Builds the rows of a popup table that lists the groups of one domain from that domain's SID
 * table, and can add SID_IDENTIFIER 4 entries when the request asks for them. fillTableDataModel
 * first calls init to store the request and look up the popup data model. It then resolves the
 * domain, points the column configuration at the per-domain table and picks the unique and display
 * columns. Next it calls getQueryString twice, once for a count and once for the paged rows, and
 * passes the rows to setTableData. getQueryString and setTableData read the fields set by init, so
 * init must run first, and each call replaces the state left by the previous request.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Fills the popup with non-distribution groups and, when authorized, well known security principals.
 */
public class GroupDataSourceWithFSPs implements  FillDataModel {
    /**
     * Defaults to 1 until init replaces it with the request's PDM id.
     */
    protected Long pdmId = 1L;
    /**
     * Looked up in init from the PopupSingleton selection for the request's popup id and login id;
     * supplies the module name and the single/multiple flag.
     */
    protected PopupDataModel pdmObject = null;
    
    /**
     * Kept so getQueryString can read filters, starting index and range without taking the request
     * as an argument.
     */
    protected PopupReqParams popupReqParams = null;
    
    /**
     * Input-parameter key whose boolean value turns on the extra SID_IDENTIFIER 4 query.
     */
    private final String WKSID_ACTION_ID = "1914";
    
    

    public GroupDataSourceWithFSPs() {
    }


    
    /**
     * Overwrites all three fields on every call, so one instance holds only the most recent
     * request's state.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
    }
    
    /**
     * Appends the configuration container path to the given name, e.g. "DC=a,DC=com" gives
     * "CN=WellKnown Security Principals,CN=Configuration,DC=a,DC=com".
     */
    private String getWellKnownSidOU(final String domainName){
     return "CN=WellKnown Security Principals" + ",CN=Configuration" + "," +domainName;
    }
   
    
    

    /**
     * This method will fill the group with fsp's list
     */
    public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel){
        // The cast sits outside the try, so a model of another type throws a ClassCastException to
        // the caller.
        PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
        Connection connection = null;
        DataSet dataSet = null;
        // Must run before pdmObject is read on the next lines.
        init(popupReqParams);
        try{
            JSONObject inputParams=popupReqParams.getInputParamsMap();
            // The view is fetched for the admin login id, so every caller gets the same column
            // layout.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList visibleColumnList = ColumnConfiguration.getViewColumnList(cvId);
            ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
            Long loginId = popupReqParams.getLoginId();
            String domainDN ="";
            String pattern = null;
            String searchText = popupReqParams.getSearchTxt();
            // Wraps the text in asterisks, e.g. "sales" becomes "*sales*"; null or empty text
            // leaves pattern null, and then no search criteria are built.
            if(searchText!=null && !searchText.equals("")){
                pattern = "*" + searchText + "*"; 
            }
            
            String domainName = "";
            // Domain order: an explicit domainName input wins; otherwise the request's domain DN
            // is used; if that is empty, the first domain listed for the login is used. An empty
            // list makes get(0) throw, and the catch below swallows it.
            if(inputParams.has("domainName") && !inputParams.getString("domainName").equals("")){
                domainName = inputParams.getString("domainName");
                domainDN= DomainUtil.getDefaultNamingContext(domainName); 
            }else {
                domainDN=popupReqParams.getDomainName();
                if(domainDN.equals("")){
                    List domainNames = HDTDomainHandler.getDomainNamesList(loginId);
                    domainName = (String)domainNames.get(0);
                    domainDN= DomainUtil.getDefaultNamingContext(domainName); 
                }
            }
            
            // Re-derives the name from the DN, so every branch above ends with a consistent name
            // and DN pair.
            domainName = DomainUtil.getDomainName(domainDN);
            

            // Both column lists are rewritten in place to the per-domain SID table, so the model
            // and later lookups refer to it.
            String dynamicTableName = CommonUtil.getSIDTableName(domainName);
            changeTableNames(visibleColumnList,dynamicTableName);
            changeTableNames(totalColumnList,dynamicTableName);
            
            popupTableModel.setColumnList(visibleColumnList);
            
            HashMap uniqueMap = null;
            HashMap uniqueDisplayMap = null;
            // If several columns carry a flag, the last one wins; a missing flag unboxes null and
            // throws, which the outer catch swallows.
            for(int k=0;k<totalColumnList.size();k++){
                HashMap map = (HashMap)totalColumnList.get(k);
                Boolean isUniqueValueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN"); 
                if(isUniqueValueColumn){
                    uniqueMap = map;
                    popupTableModel.setUniqueColumnMap(uniqueMap);
                }    
    
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN"); 
                if(isUniqueDisplayColumn){
                    uniqueDisplayMap = map;
                    popupTableModel.setUniqueDisplayColumnMap(uniqueDisplayMap);
                }   
            }
            
            
            // A refresh flag of "true" (any case) updates the Group and SecurityPrincipals data
            // before the queries run, so the results reflect the refreshed data.
            if (popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
                DomainHandler.updateDomainDatas(
                    domainName, loginId, new String[] { "Group", "SecurityPrincipals" });
            }

            boolean doWellKnownSidActionAuthorization = false;

            if(inputParams.has(WKSID_ACTION_ID)) {
                // A value that is not a Boolean throws a ClassCastException here, which leaves the
                // model unfilled.
                doWellKnownSidActionAuthorization = (boolean)inputParams.get(WKSID_ACTION_ID);
            }
            HashMap ouAndExcludedOUListMap = null;
            // The delegated OU map is built only when OU_BASED_DELEGATION is true and the role
            // action id is nonzero; otherwise it stays null and getQueryString falls back to
            // login-based OU criteria.
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0) {
              ouAndExcludedOUListMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
            }
            // The count is taken from a query built without paging, so the total covers all
            // matches rather than one page.
            String queryString = getQueryString(loginId,domainName,pattern,doWellKnownSidActionAuthorization,true,ouAndExcludedOUListMap);
            int totalResultCount = CommonUtil.getSidListCount(queryString);

            
            // Same filters as the count query, but paged by the request's starting index and
            // range.
            queryString = getQueryString(loginId,domainName,pattern,doWellKnownSidActionAuthorization,false,ouAndExcludedOUListMap);
            String[] columnNames = {"SID_STRING","TYPE_STRING","DN_STRING","OU_NAME","IMAGE_ICON","DISPLAY_NAME"};
            ArrayList rowPropList = CommonUtil.getList(queryString,columnNames);
            
            setTableData(popupTableModel,rowPropList);
            popupTableModel.setTotalResultCount(totalResultCount);
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());

        } catch(Exception e){
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
    }
    
    /**
     * The tree, add/remove and search fill methods are empty; this source fills only the table
     * model.
     */
    public void fillTreeDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {
    }
  
    
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams,DataModel iDataModel) {
    }
    
    
    /**
     * Matches entries whose SID_IDENTIFIER is 2 or 4.
     *
     * @return Criteria criteria
     */
    protected Criteria getCriteria(String tableName) {

        // The two criteria are joined with or, so a row matching either identifier qualifies;
        // tableName lets the caller target the per-domain SID table.
        Criteria criteria = new Criteria(Column.getColumn(tableName,"SID_IDENTIFIER"),Integer.valueOf("2"),0);
        criteria = criteria.or(new Criteria(Column.getColumn(tableName,"SID_IDENTIFIER"),Integer.valueOf("4"),0));
        return criteria;
    }
    
    /**
     * Mutates each map in place, overwriting any TABLE_NAME already present; an empty list is left
     * unchanged.
     */
    public void changeTableNames(ArrayList columnList,String tableName){
        for(int k=0;k<columnList.size();k++){
            HashMap map = (HashMap)columnList.get(k);
            map.put("TABLE_NAME",tableName);
        }
    }
   
    
	/**
	 * searchText here is the asterisk pattern built by the caller. Returns "" if SQL generation
	 * throws, because the exception is only printed.
	 */
	private String getQueryString(Long loginId,String domainName,String searchText,boolean doWellKnownSidActionAuthorization,boolean getCountQuery,HashMap ouAndExcludedOUListMap)  {
        String tableName = CommonUtil.getSIDTableName(domainName);
        Table table = Table.getTable(tableName);
        Column nameColumn = Column.getColumn(tableName,"DISPLAY_NAME");
        Criteria searchCriteria = null;
        
        String tableName_SD = "ADSMGroupGeneralDetails";
        String colName = "DISTINGUISHED_NAME";
        
        // The search matches either the display name or the OU DN, and the result is ANDed into
        // each query below.
        if(searchText != null){
           searchCriteria = new Criteria(nameColumn,searchText,2,false);
           searchCriteria = searchCriteria.or(new Criteria(Column.getColumn(tableName,"OU_DN_NAME"),searchText,2));
        } 
       
        SelectQuery wksidSelectQuery = null;
        Criteria c1 = null;
        // This query uses only the SID table, with no join to group details, so the domain,
        // group-type, OU and client filters below never restrict it; only the search applies.
        if(doWellKnownSidActionAuthorization) {
        c1 = new Criteria(Column.getColumn(tableName,"SID_IDENTIFIER"),new Integer[]{4},8);
        wksidSelectQuery = new SelectQueryImpl(table);
        
        if(searchCriteria != null) {
           c1 = c1.and(searchCriteria);
        }
        
        wksidSelectQuery.setCriteria(c1); 
        }
        Criteria c2 = new Criteria(Column.getColumn(tableName,"SID_IDENTIFIER"),new Integer[]{2},8);
        
        SelectQuery selectQuery = new SelectQueryImpl(table);
        // Group details are joined on SID_STRING, so the type, domain and DN filters below can
        // reach ADSMGroupGeneralDetails columns.
        Join join = new Join(tableName,tableName_SD,new String[]{"SID_STRING"},new String[]{"SID_STRING"},2);
        selectQuery.addJoin(join);

        // Exclude distribution groups
        Criteria cTemp = new Criteria(Column.getColumn(tableName_SD,"DOMAIN_NAME"),domainName,0);
        // The domain must match, and both the localized key and the literal "Distribution" group
        // type are ruled out.
        Criteria cType = new Criteria(Column.getColumn(tableName_SD,"GROUP_TYPE"),"admp.reports.group_reports.group_scopes.distribution",1);
        cType = cType.and(new Criteria(Column.getColumn(tableName_SD,"GROUP_TYPE"),"Distribution",1));
        cTemp = cTemp.and(cType);
        
        c2 = c2.and(cTemp);

        if(searchCriteria != null){
            c2 = c2.and(searchCriteria);
        }
        
        Criteria ouCrit = null;
        // With a delegation map, its keys serve as the OU list, matched against
        // DISTINGUISHED_NAME; without one, the OU scope comes from the login alone.
        if(ouAndExcludedOUListMap != null) {
          ouCrit= HelpdeskUtil.getOUCriteria(loginId,domainName,tableName_SD,colName,
              new ArrayList(ouAndExcludedOUListMap.keySet()),ouAndExcludedOUListMap);
        } else {
          ouCrit= HelpdeskUtil.getOUCriteria(loginId,domainName);
        }

        // A null OU criteria adds no OU restriction.
        if(ouCrit != null){
            c2 = c2.and(ouCrit);
        } 
        
        JSONObject filtersJSON = popupReqParams.getFiltersList();
        // Each client filter key is resolved to an OU DN. The matches are ORed together, so a
        // group in any chosen OU passes, and the result is ANDed into the group query.
        if(filtersJSON.length() != 0){
            Criteria filCrit=null;
            Iterator filterKeys = filtersJSON.keys();
            while(filterKeys.hasNext()){
                //Here we will get the OU GUID from the client. The actual OU DN isnt known.
                String ouGUID = (String) filterKeys.next();
                String ouDN=null;
                // A key equal to the domain's default naming context is already a DN and is used
                // as is.
                if(ouGUID.equalsIgnoreCase(DomainUtil.getDefaultNamingContext(domainName))){
                    ouDN = DomainUtil.getDefaultNamingContext(domainName);
                }else{
                    ouDN = OUUtil.getOUDNFromGUID(ouGUID);
                    // An unknown GUID triggers a blocking OU sync and a second lookup; a failed
                    // sync is only printed, and the lookup is retried anyway.
                    if(ouDN==null){
                        try{
                            ADSyncUtil.runSyncAndWaitForCompletion(domainName,"OU_REPORTS",StrUtil.getList(ADSyncConstants.OU_SYNC_ATTR)); 
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ouDN = OUUtil.getOUDNFromGUID(ouGUID);
                    }
                }
                // The DN is escaped before it goes into the criteria value.
                ouDN = EscapeUtil.getEscapedOuDN(ouDN);
                
                Criteria addCrit = new Criteria(Column.getColumn(tableName_SD,colName),ouDN,11);
                if(filCrit == null){
                    filCrit =addCrit;
                }else{
                   filCrit = filCrit.or(addCrit);
                }
            }
            c2 = c2.and(filCrit);
        }
     
        
        selectQuery.setCriteria(c2);     
        
        
        
        // Both queries get the same columns in the same order, with DISPLAY_NAME aliased as NAME,
        // so their results line up in the union and the union can sort on NAME.
        String[] columnNames = {"SID_STRING","TYPE_STRING","DN_STRING","OU_NAME","IMAGE_ICON"};

        for(int i=0;i<columnNames.length;i++){
            if(doWellKnownSidActionAuthorization) {
            wksidSelectQuery.addSelectColumn(Column.getColumn(tableName,columnNames[i]));
            }
            selectQuery.addSelectColumn(Column.getColumn(tableName,columnNames[i]));
        }
        if(doWellKnownSidActionAuthorization){
        wksidSelectQuery.addSelectColumn(Column.getColumn(tableName,"DISPLAY_NAME","NAME"));
        }
        selectQuery.addSelectColumn(Column.getColumn(tableName,"DISPLAY_NAME","NAME"));
        
        String selectQueryString ="";
        
        try{
            int range = popupReqParams.getRange();
        // Four cases: a count with the extra query builds a union with start and range of 0; a
        // plain count has no range or sort; a row query with the extra query pages the union on
        // NAME; a plain row query sets a Range only when range is nonzero (e.g. start 20, range 10
        // gives Range(20,10)) and sorts by DISPLAY_NAME.
        if(getCountQuery) {
            if(doWellKnownSidActionAuthorization){
              ArrayList l1 = new ArrayList();
              l1.add(RelationalAPI.getInstance().getSelectSQL(wksidSelectQuery));
              l1.add(RelationalAPI.getInstance().getSelectSQL(selectQuery));
              QueryGenerator queryGenNew = QueryGeneratorFactory.getInstance().getQueryGenerator();
              selectQueryString = queryGenNew.getUnionQuery(0, 0 , "NAME",true,l1);
            }else {
              selectQueryString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
            }
        } else if(doWellKnownSidActionAuthorization){
            ArrayList l1 = new ArrayList();
            l1.add(RelationalAPI.getInstance().getSelectSQL(wksidSelectQuery));
            l1.add(RelationalAPI.getInstance().getSelectSQL(selectQuery));
            QueryGenerator queryGenNew = QueryGeneratorFactory.getInstance().getQueryGenerator();
            selectQueryString = queryGenNew.getUnionQuery(popupReqParams.getStartingIndex(), popupReqParams.getRange() , "NAME",true,l1); 
        }else {
           if(range != 0){
             selectQuery.setRange(new Range(popupReqParams.getStartingIndex(),range));
           }
           selectQuery.addSortColumn(new SortColumn(tableName,"DISPLAY_NAME",true));
           selectQueryString = RelationalAPI.getInstance().getSelectSQL(selectQuery);
        }

        } catch(Exception ex) {
          ex.printStackTrace();
        }

        return selectQueryString;
    }
    
    /**
     * Builds two views of the same rows. dataArrayList holds lists ordered as the unique value,
     * the display value, then each visible column. tableViewArrayList holds maps from column name
     * to value.
     */
    public void setTableData(PopupTableDataModel popupTableModel, ArrayList rowPropList){
        ArrayList dataArrayList=new ArrayList();
        try{
            for(int i=0;i<rowPropList.size();i++){
                Properties prop = (Properties) rowPropList.get(i);
                ArrayList rowArrayList = new ArrayList();
    
                // Relies on fillTableDataModel having set the unique column map; a null map
                // throws, and the catch below swallows it.
                String rowName = (String) popupTableModel.getUniqueColumnMap().get("COLUMN_NAME");
                rowArrayList.add(prop.get(rowName));
                
                rowName = (String) popupTableModel.getUniqueDisplayColumnMap().get("COLUMN_NAME");
                String rowArrayName = (String) prop.get(rowName);
                rowArrayList.add(rowArrayName);
                
                for(int k=0;k<popupTableModel.getColumnList().size();k++){
                    HashMap tableModel = (HashMap) popupTableModel.getColumnList().get(k);
                    String columnName = (String) tableModel.get("COLUMN_NAME");
                    rowArrayList.add(prop.get(columnName));
                }
                
                dataArrayList.add(rowArrayList);
    
            }
            
            // A second pass over the same rows, keyed by column name, so duplicate column names
            // collapse into one map entry.
            ArrayList tableViewArrayList=new ArrayList();
            for(int i=0;i<rowPropList.size();i++){
                Properties prop = (Properties) rowPropList.get(i);
                
                HashMap map = new HashMap();
    
                String rowName = (String) popupTableModel.getUniqueColumnMap().get("COLUMN_NAME");
                map.put(rowName,prop.get(rowName));
                
                rowName = (String) popupTableModel.getUniqueDisplayColumnMap().get("COLUMN_NAME");
                String rowArrayName = (String) prop.get(rowName);
                map.put(rowName,prop.get(rowName));
              
                for(int k=0;k<popupTableModel.getColumnList().size();k++){
                    HashMap tableModel = (HashMap) popupTableModel.getColumnList().get(k);
                    String columnName = (String) tableModel.get("COLUMN_NAME");
                    map.put(columnName,prop.get(columnName));
                }
                
                tableViewArrayList.add(map);
    
            }
            
            popupTableModel.setTableViewData(tableViewArrayList);
            // The single/multiple flag is set again by fillTableDataModel after this returns.
            popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
          
        } catch(Exception e){
            e.printStackTrace();
        }
        // Sits outside the try, so if a row fails midway the rows built so far are still stored,
        // while the table view data is left unset.
        popupTableModel.setTableData(dataArrayList);
    }
   

    public void fillSearchDataModel(PopupReqParams popupReqParams,
                                    DataModel iDataModel) {
    }
}
