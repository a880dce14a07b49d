/*
 * Fills a popup table with a domain's security groups and users, paged and filtered by a search
 * text and by the organizational units the caller may see. fillTableDataModel first calls init to
 * load request state and the popup's data model, then takes the column layout from a custom view.
 * It then chooses an OU list and sets the two flags that getQueryString reads. getQueryString
 * builds a group query and a user query and joins them with a union sorted on NAME, once for the
 * total count and once for the requested page. Each result row is then copied into the table in
 * column order.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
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
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class UsersAndSecurityGroupsDataSource implements FillDataModel {
	/**
	 * Data model id, 1 until init replaces it with the id from the request.
	 */
	private Long pdmId;
    /**
     * Popup data model found in init; fillTableDataModel reads its module name and its
     * single-or-multiple setting.
     */
    private PopupDataModel pdmObject;
    /**
     * Kept by init because getQueryString reads the page start and range from it, not from a
     * parameter.
     */
    private PopupReqParams popupReqParams;
    
    /**
     * Set in fillTableDataModel before getQueryString runs; when true and no exclusion map
     * applies, OU criteria use exact matching rather than the suffix variant.
     */
    private boolean isExcludeChildOu = false;
    /**
     * True only when the popup runs in workflow mode for a login that is a requester; it picks the
     * requester OU list and skips the group OU criteria from HelpdeskUtil.
     */
    private boolean isWFReqCreation = false;
    
    /**
     * Twenty SID strings that getQueryString puts in a NOT_IN condition on group SIDs when the
     * caller asks to exclude them; users are never filtered by this list.
     */
    public static final ArrayList wellKnownSids = new ArrayList<String>(Arrays.asList("S-1-5-32-548", "S-1-5-32-544", "S-1-5-32-551", "S-1-5-32-574", "S-1-5-32-569", "S-1-5-32-562", "S-1-5-32-573", "S-1-5-32-546", "S-1-5-32-557", "S-1-5-32-556", "S-1-5-32-559", "S-1-5-32-558", "S-1-5-32-554", "S-1-5-32-550", "S-1-5-32-555", "S-1-5-32-552", "S-1-5-32-549", "S-1-5-32-561", "S-1-5-32-545", "S-1-5-32-560")) ;

    public UsersAndSecurityGroupsDataSource() {
        this.pdmId=1L;
        this.pdmObject=null;
        popupReqParams=null;
    }

    /**
     * Must run before getQueryString, which needs the stored request for paging and the PDM for
     * nothing else; the PDM is looked up by popup id and login id, then by the PDM id.
     */
    public void init(PopupReqParams popupReqParams){
        this.popupReqParams=popupReqParams;
        this.pdmId=popupReqParams.getPDMId();
        this.pdmObject=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
    }

    /**
     *
     * @param popupReqParams - Object containing the parameter values .
     * @param iDataModel - <pre>TableDataModel</pre>  object that should be populated accordingly.
     */
    public void fillTableDataModel(PopupReqParams popupReqParams , DataModel iDataModel){
        PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel ;
        Connection connection = null;
        DataSet dataSet = null;
        init(popupReqParams);
        try {
            // The custom view id is looked up for the admin login, not the caller, so every user
            // sees the column layout of the admin's view for this module.
            Long cvId=com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
            popupTableModel.setColumnList(com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration.getViewColumnList(cvId));
            ArrayList totalColumn=com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration.getTotalColumnList(cvId);
            // Scans all columns, not only the visible ones, to find the unique value column and
            // the unique display column; if several carry a flag, the last one wins.
            for(int k=0; k<totalColumn.size(); k++){
                HashMap map = (HashMap)totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn){
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if (isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            
            String domainName = popupReqParams.getDomainName();
            String searchTxt = popupReqParams.getSearchTxt();
            Long loginId = popupReqParams.getLoginId();
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            boolean isWorkflowMode = false;
            boolean excludeWellKnownSids = false;
            String layoutDomainName = "";
            // Each input flag keeps its default when the key is absent: workflow off, no SID
            // exclusion, and an empty layout domain.
            if(inputParamsMap.has("isWorkFlow")){
            	isWorkflowMode = inputParamsMap.getBoolean("isWorkFlow");
            }
            if(inputParamsMap.has("excludeWellKnownSids")){
            	excludeWellKnownSids = inputParamsMap.getBoolean("excludeWellKnownSids");
            }
            if(inputParamsMap.has("layoutDomain")){
            	layoutDomainName = inputParamsMap.getString("layoutDomain");
            }
           
            if(isWorkflowMode && WorkFlowUserHandler.isRequester(loginId)){
            	isWFReqCreation = true;
            }
            ArrayList ouList = null;
            HashMap ouAndExcludeMap = null;
            // Computed before the query is built because getQueryString reads this field when it
            // picks between exact and suffix OU matching.
            this.isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
            // The OU list comes from one of three sources: the requester list for workflow
            // creation, the OU-and-exclusion map when OU delegation is on and a role action is
            // given, or the helpdesk OU list. In the second case a null map leaves ouList null, so
            // no OU criteria are added from it.
            if(this.isWFReqCreation){
            	ouList =  WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId,this.isExcludeChildOu);
            }else if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && popupReqParams.getRoleActionId() != 0){
            	ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,popupReqParams.getRoleActionId(),popupReqParams.getAuthObject());
            	if( ouAndExcludeMap != null){
            		ouList = new ArrayList(ouAndExcludeMap.keySet());
            	}
            } else{
            	 ouList =  HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
            }
           
            // The search text becomes a wildcard pattern, for example "smith" becomes "*smith*";
            // an empty text becomes "*", which matches any name or email.
            if (!searchTxt.equals("")) {
                searchTxt = "*" + searchTxt + "*";
            }
            else {
            	searchTxt="*";
            }
            // A refresh request re-syncs the domain's users and groups before querying, so the
            // count and the page reflect the updated data.
            if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
                DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"User","Group"});
            }
            // The query is built twice with the same filters: first as a count query with start
            // and range of 0, whose total feeds setTotalResultCount, then as the paged query for
            // the current window.
            String queryString = this.getQueryString(loginId,domainName, searchTxt, ouList, true, excludeWellKnownSids, layoutDomainName, ouAndExcludeMap);
            int count = com.adventnet.sym.adsm.common.server.util.CommonUtil.getSidListCount(queryString);
            queryString = this.getQueryString(loginId,domainName, searchTxt, ouList, false, excludeWellKnownSids, layoutDomainName, ouAndExcludeMap);
            
            String[] columnArray = new String[]{"SID_STRING" , "DISTINGUISHED_NAME" ,"EMAIL_ADDRESS","GROUP_NAME"};
            ArrayList objectList = CommonUtil.getList(queryString, columnArray);
            ArrayList columns = popupTableModel.getColumnList();
            HashMap uniqueColumnMap=popupTableModel.getUniqueColumnMap();
            HashMap uniqueDisplayColumnMap=popupTableModel.getUniqueDisplayColumnMap();
            
            // Each row holds the unique value column, then the unique display column, then one
            // cell per visible column in view order; with three visible columns a row has five
            // cells. Missing properties become null cells.
            ArrayList tableData = new ArrayList();
            if(objectList != null) {
                for(int i = 0; i < objectList.size(); i++) {
                    Properties prop = (Properties) objectList.get(i);
                    ArrayList tableRow = new ArrayList();
                    String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
                    tableRow.add(prop.getProperty(columnName));
                    columnName=(String)uniqueDisplayColumnMap.get("COLUMN_NAME");
                    tableRow.add(prop.getProperty(columnName));
                    for(int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnName = (String) mapDetails.get("COLUMN_NAME");
                        tableRow.add(prop.getProperty(columnName));
                    }
                    tableData.add(tableRow);
                }
            }
            
            
            popupTableModel.setTableData(tableData);
            popupTableModel.setTotalResultCount(count);
            // On any exception the trace is printed and the model may be left with its column list
            // set but no rows or count.
            popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
          
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            DBUtil.closeDataSetAndConnection(dataSet , connection);
        }
    }
    /**
     * Returns SQL text for a union of the group query and the user query, each aliasing its name
     * column as NAME so the union columns line up and can be sorted. Relies on the
     * isExcludeChildOu and isWFReqCreation fields and on popupReqParams being set beforehand. Any
     * failure while generating SQL yields an empty string.
     */
    private String getQueryString (Long loginId, String domainName, String searchText, ArrayList ouList, boolean isCountQuery, boolean excludeWellKnownSids, String layoutDomain, HashMap ouAndExcludeMap) {
        SelectQuery firstQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
        firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
        firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
        firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "EMAIL_ADDRESS"));
        firstQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME", "NAME"));
        
        // Security groups have the high bit of GROUPTYPE set
        Column function = Column.createFunction("LOGICAL_AND",new Object[]{Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"),2147483648L});
        // 2147483648 is 2^31, larger than an int can hold, so the function result is typed BIGINT
        // to compare with the long operand; a group matches only when GROUPTYPE has that bit set.
        function.setType(Types.BIGINT);
        Criteria firstQueryCriteria = new Criteria(function,2147483648L,QueryConstants.EQUAL);
        firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        firstQueryCriteria = firstQueryCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, QueryConstants.EQUAL));
        
        SelectQuery secondQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
        secondQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
        secondQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
        secondQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"));
        secondQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "COMMON_NAME", "NAME"));
        
        Criteria secondQueryCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
        secondQueryCriteria = secondQueryCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, QueryConstants.EQUAL));
        
        // The search pattern is matched with LIKE on the group name or email for groups and on the
        // common name or email for users; the OR is nested inside the AND with the domain
        // conditions.
        if (searchText != null) {
            Criteria firstQuerySearchCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), searchText, QueryConstants.LIKE);
            firstQuerySearchCriteria = firstQuerySearchCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "EMAIL_ADDRESS"), searchText, QueryConstants.LIKE));
            
            Criteria secondQuerySearchCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "COMMON_NAME"), searchText, QueryConstants.LIKE);
            secondQuerySearchCriteria = secondQuerySearchCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "EMAIL_ADDRESS"), searchText, QueryConstants.LIKE));
            
            firstQueryCriteria = firstQueryCriteria.and(firstQuerySearchCriteria);
            secondQueryCriteria = secondQueryCriteria.and(secondQuerySearchCriteria);
        }
        Criteria firstQueryGroupsCriteria = null;
        Criteria secondQueryOUCriteria = null;
        // A non-empty exclusion map takes precedence over the plain OU list. Without one, the flag
        // chooses exact OU equality or suffix matching, applied alike to users and groups.
        if (ouList != null && !ouList.isEmpty()) {
        	if(ouAndExcludeMap == null || ouAndExcludeMap.isEmpty()){
        		if(this.isExcludeChildOu){
        			secondQueryOUCriteria =   OUUtil.getOUCriteriaWithEquals("ADSMUserGeneralDetails",ouList);
        			firstQueryGroupsCriteria = OUUtil.getOUCriteriaWithEquals("ADSMGroupGeneralDetails",ouList);
        		}else{
        			secondQueryOUCriteria =   OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails",ouList);
        			firstQueryGroupsCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails",ouList);
        		}
        	}
        	if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()){
        		secondQueryOUCriteria =   OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails",ouAndExcludeMap);
    			firstQueryGroupsCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMGroupGeneralDetails",ouAndExcludeMap);
        	}
        }
        
        // Outside requester creation, the group OU criteria chosen above are replaced by the
        // helpdesk criteria for this login, and the map form is used only when an exclusion map
        // exists. User criteria are left as built.
        if(!this.isWFReqCreation){
        	String grouptableName = "ADSMGroupGeneralDetails";
        	String columnName = "DISTINGUISHED_NAME";
         	if(ouAndExcludeMap == null){
         		 firstQueryGroupsCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName);
         	}else{
         		firstQueryGroupsCriteria = HelpdeskUtil.getOUCriteria(loginId, domainName, grouptableName, columnName, ouList, ouAndExcludeMap);
         	}
        }
        
        if (secondQueryOUCriteria != null) {
            secondQueryCriteria = secondQueryCriteria.and(secondQueryOUCriteria);
        }
        if(firstQueryGroupsCriteria != null){
        	firstQueryCriteria = firstQueryCriteria.and(firstQueryGroupsCriteria);
        }
        
        // The exclusion applies only when the domain differs from the layout domain, ignoring
        // case; with the default empty layout domain, any non-empty domain qualifies.
        if (excludeWellKnownSids && (!domainName.equalsIgnoreCase(layoutDomain))) {
        	Criteria excludeSIDScriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"),wellKnownSids.toArray(),QueryConstants.NOT_IN);
        	firstQueryCriteria = firstQueryCriteria.and(excludeSIDScriteria);
        }

        firstQuery.setCriteria(firstQueryCriteria);
        secondQuery.setCriteria(secondQueryCriteria);

        String queryString = "";
        try {
            // Both branches build the same union. The count form passes 0 for start and range, and
            // the page form passes the request's starting index and range.
            if (isCountQuery) {
                ArrayList queryList = new ArrayList();
                queryList.add(RelationalAPI.getInstance().getSelectSQL(firstQuery));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(secondQuery));
                
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                queryString = queryGen.getUnionQuery(0, 0, "NAME", true, queryList);
            }
            else {
                ArrayList queryList = new ArrayList();
                queryList.add(RelationalAPI.getInstance().getSelectSQL(firstQuery));
                queryList.add(RelationalAPI.getInstance().getSelectSQL(secondQuery));
                
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                queryString = queryGen.getUnionQuery(popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), "NAME", true, queryList);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryString;
    }

    /**
     *
     * @param popupReqParams - Object containing the parameter values .
     * @param iDataModel - <pre>TreeDataModel</pre> object that should be populated accordingly.
     */
    public void fillTreeDataModel(PopupReqParams popupReqParams , DataModel iDataModel){

    }

    /**
     *
     * @param popupReqParams - Object containing the parameter values .
     * @param iDataModel - <pre>AddRemoveDataModel</pre> object that should be populated accordingly.
     */
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams , DataModel iDataModel){
        
    }

    /**
     *
     * @param popupReqParams - Object containing the parameter values .
     * @param iDataModel - <pre>SearchDataModel</pre> object that should be populated accordingly.
     */
    public void fillSearchDataModel(PopupReqParams popupReqParams , DataModel iDataModel){
    }
}
