/*
 * Lists the groups, computers, contacts and users of a domain for a popup table, reading four
 * general-details tables and narrowing groups further by scope, with search text, delegated or
 * workflow OUs and popup-chosen OU filters applied per table. getCount and fillTableDataModel each
 * call init to load the request and its popup data model into the fields. Each then derives the
 * domain, cross-domain flag, OU list and filter lists the same way and passes them to
 * sidListQuery, which builds one SQL string: a single select, or a sorted, paged union. getCount
 * passes that query to CommonUtil.getSidListCount; fillTableDataModel runs it for the current
 * page, turns each row into a positional list and a column-keyed map, and sets a total count that
 * is either queried or estimated. getFiltersList turns selected and unselected OU GUIDs into DN
 * lists, and getSearchCret turns the visible columns into one OR-joined criterion per table.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ObjectCountInfoCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Popup data source whose table mode is the only filled mode; tree, add/remove and search modes
 * leave the model untouched.
 */
public class GroupMemberDataSource implements FillDataModel
  {

    /**
     * Popup data model id; the 1L start value is replaced by the request's id whenever init runs.
     */
    private Long pdmId = 1L;
    /**
     * Popup data model looked up in init; its module name picks the column view and it supplies
     * the single/multiple selection setting.
     */
    private PopupDataModel pdmObject = null;
    /**
     * Request of the latest init call; both public entry points also receive the request directly
     * and mostly use that parameter.
     */
    private PopupReqParams popupReqParams = null;

    /**
     * Must run before pdmObject is read, because the model comes from the popup selection stored
     * under this popup id and login id.
     */
    public void init(PopupReqParams popupReqParams)
    {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(pdmId);
    }
    
    /**
     * Returns 0 when any step throws, since the exception is caught and only printed.
     */
    public int getCount(PopupReqParams popupReqParams)
    {
	int count = 0;
    try
    {
        // Refreshes the fields so pdmObject belongs to this request.
        init(popupReqParams);
        // The view is taken for the admin login id, so the count uses the admin's view columns
        // rather than the requesting login's.
        Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
        JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
        // groupType, groupScope and selectedDomain must all be present: org.json getString throws
        // when a key is missing, and the catch then returns 0.
        inputParamsMap.getString("groupType");
        String groupScope = inputParamsMap.getString("groupScope");
        String selectedDomain = inputParamsMap.getString("selectedDomain");
        String domainName = popupReqParams.getDomainName();
        // A null naming context means the request carried the naming context itself; it is then
        // resolved into the domain name, which is the only one of the two values used later.
        String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
        if (defaultNamingContext == null) {
            defaultNamingContext = domainName;
            domainName = DomainUtil.getDomainName(domainName);
        }
        boolean isCrossDomain = false;
        // Any difference between the resolved domain and the popup's selected domain makes the
        // group-scope filter in sidListQuery take its cross-domain branches.
        if (!domainName.equals(selectedDomain)) {
            isCrossDomain = true;
        }
        boolean isExcludeChildOu = false;
        boolean isWorkflowMode = false;
        boolean isExcludeChildFilters = false; 
        boolean forRequestCreation = false;
        // Both flags are optional and default to false when absent.
        if(inputParamsMap.has("forRequestCreation"))
          {
            forRequestCreation = inputParamsMap.getBoolean("forRequestCreation"); 
          }
        if(inputParamsMap.has("isWorkflow"))
          {
            isWorkflowMode = inputParamsMap.getBoolean("isWorkflow"); 
            
          }
        String searchTxt = popupReqParams.getSearchTxt();
        // Doubles each backslash, e.g. a\b becomes a\\b, before the text goes into search
        // criteria.
        searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
        Long loginId = popupReqParams.getLoginId();
        
        boolean isWFReqCreation = false;
        // Requester rules apply only when workflow mode, requester role and request creation all
        // hold; fillTableDataModel does not check request creation.
        if(isWorkflowMode && WorkFlowUserHandler.isRequester(loginId) && forRequestCreation){
          isWFReqCreation =true;
        }
        
        // Wraps the text in asterisks, e.g. "ab" becomes "*ab*"; empty text stays empty, which
        // sidListQuery also treats as no search.
        if(!searchTxt.equals("")) {
            searchTxt = "*" + searchTxt + "*";
        } 
        // Starts as an empty list, not null, so sidListQuery still enters its OU block when no
        // branch below replaces it.
        ArrayList ouList = new ArrayList();
        HashMap ouAndExcludeMap = null;
        if(isWFReqCreation)
          {
            // Workflow requesters get their OU list from the requester settings, with the
            // exclude-child choice passed along.
            isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId); 
            ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
          }
        else
          {
            // The parameter is read as text, so anything other than "true" (case ignored) turns
            // OU-based delegation off.
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
              {
                // A non-zero role action takes its OUs from the delegation for that action; the
                // map's keys are the OUs and the map also goes to sidListQuery for exclusions.
                if(popupReqParams.getRoleActionId() != 0L)
                  {
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                    // When no map is returned, the OU list stays empty here.
                    if(ouAndExcludeMap != null)
                      {
                        ouList = new ArrayList(ouAndExcludeMap.keySet()); 
                      }
                  }
                else
                  {
                    // With no role action, the login's own OU list is used, the same as with
                    // delegation turned off.
                    ouList = HelpdeskUtil.getOUList(domainName, loginId); 
                  }
              }
            else
              {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
              }
            // Exclude-child filtering is read only outside the requester path, so it stays false
            // for requesters.
            isExcludeChildFilters = popupReqParams.getIsExcludeChildOU();
          }
        JSONObject selectedList = popupReqParams.getFiltersList();
        JSONObject unSelectedList = popupReqParams.getExcludeFiltersList();
        // Converts the popup's OU GUID selections into the filtersList and excludeFiltersList that
        // sidListQuery applies.
        Hashtable filterDetails = getFiltersList(selectedList, unSelectedList, isExcludeChildFilters);      
        boolean skipOUandGrpRestriction=false;
        // Only the exact text "true" skips the OU restriction; the refresh flag below is compared
        // ignoring case.
        if(popupReqParams.getAdditionalInfo().equals("true"))
         {
           skipOUandGrpRestriction=true;
         }
        // Start 0 and range 0 are passed so the count covers all matches, not one page.
        String query = sidListQuery(loginId, domainName, groupScope, searchTxt, isWFReqCreation, 0, 0, filterDetails, isCrossDomain, ouList, isExcludeChildOu, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), ColumnConfiguration.getViewColumnList(cvId),ouAndExcludeMap,skipOUandGrpRestriction);
        count = CommonUtil.getSidListCount(query);
       
        
    } catch (Exception e)
    {
	// The count stays 0 on any failure.
	e.printStackTrace();
    }
	return count;
    }
    
    /**
     * The data model is not needed for counting, so this forwards to the single-argument form.
     */
    @Override
    public int getCount(PopupReqParams popupReqParams, DataModel iDataModel)
    {
      return getCount(popupReqParams);
    }

    /**
     * Fills the page given by the request's start index and range, plus the row count shown beside
     * it.
     */
    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel)
    {
      // The cast and init run outside the try, so a wrong model type or a failed lookup reaches
      // the caller instead of being printed.
      PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
      Connection connection = null;
      DataSet dataSet = null;
      init(popupReqParams);
        try
        {
            // As in getCount, the view is resolved for the admin login id, while the visible
            // column list below is taken for the requesting login.
            Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID); // No I18N
            JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
            inputParamsMap.getString("groupType");
            String groupScope = inputParamsMap.getString("groupScope");
            String selectedDomain = inputParamsMap.getString("selectedDomain");
            // This column list sets both the row layout and the column set given to sidListQuery
            // for selects and search.
            popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId, popupReqParams.getLoginId()));      
            // Scans every column of the view, not just the visible ones, to find the unique value
            // column and the unique display column.
            ArrayList alist = ColumnConfiguration.getTotalColumnList(cvId);
            int arrsize = alist.size();
            for (int k = 0; k < arrsize; k++)
            {
              HashMap map = (HashMap) alist.get(k);
	      // Unboxing a missing flag throws, which the outer catch prints and leaves the model
	      // partly filled.
	      Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
              if (isUniqueColumn)
              {
                popupTableModel.setUniqueColumnMap(map);
              }
              Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
              if (isUniqueDisplayColumn)
              {
                popupTableModel.setUniqueDisplayColumnMap(map);
              }
            }
            
        // Domain resolution and the cross-domain check repeat getCount so the page and the count
        // use the same filters.
        String domainName = popupReqParams.getDomainName();
        String defaultNamingContext = DomainUtil.getDefaultNamingContext(domainName);
        if (defaultNamingContext == null) {
            defaultNamingContext = domainName;
            domainName = DomainUtil.getDomainName(domainName);
        }
        boolean isCrossDomain = false;
        if (!domainName.equals(selectedDomain)) {
            isCrossDomain = true;
        }
        boolean isExcludeChildOu = false;
        boolean isWorkflowMode = false;
        boolean isExcludeChildFilters = false;
        // Only isWorkflow is read here; forRequestCreation is not used in this method.
        if(inputParamsMap.has("isWorkflow"))
          {
            isWorkflowMode = inputParamsMap.getBoolean("isWorkflow"); 
            
          }
        String searchTxt = popupReqParams.getSearchTxt();
        // Each backslash is doubled here too, e.g. a\b becomes a\\b.
        searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
        Long loginId = popupReqParams.getLoginId();
        
        boolean isWFReqCreation = false;
        // Unlike getCount, requester rules apply whenever workflow mode and the requester role
        // both hold.
        if(isWorkflowMode && WorkFlowUserHandler.isRequester(loginId)){
          isWFReqCreation =true;
        }
        
        // Empty text becomes "*", which sidListQuery treats the same as no search.
        if(!searchTxt.equals("")) {
            searchTxt = "*" + searchTxt + "*";
        } else {
            searchTxt = "*";
        } 
        ArrayList ouList = new ArrayList();
        HashMap ouAndExcludeMap = null;
        if(isWFReqCreation)
          {
            isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId); 
            ouList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
          }
        else
          {
            if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")))
              {
                if(popupReqParams.getRoleActionId() != 0L)
                  {
                    ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, popupReqParams.getRoleActionId(), popupReqParams.getAuthObject());
                    if(ouAndExcludeMap != null)
                      {
                        ouList = new ArrayList(ouAndExcludeMap.keySet()); 
                      }
                    else
                      {
                        // Falls back to the request's authorised OU list when no delegation map is
                        // found; getCount leaves its list empty in that case.
                        ouList = popupReqParams.getAuthOUList(); 
                      }
                  }
                else
                  {
                    ouList = HelpdeskUtil.getOUList(domainName, loginId); 
                  }
              }
            else
              {
                ouList = HelpdeskUtil.getOUList(domainName, loginId); 
              }
            isExcludeChildFilters = popupReqParams.getIsExcludeChildOU();
          }
        // On refresh, the domain's User, Group, Computer and CONTACT data are updated before the
        // query is built, so the results include the update.
        if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
            DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"User","Group","Computer","CONTACT"});
        }
        JSONObject selectedList = popupReqParams.getFiltersList();
        JSONObject unSelectedList = popupReqParams.getExcludeFiltersList();
        Hashtable filterDetails = getFiltersList(selectedList, unSelectedList, isExcludeChildFilters);        
        
        ArrayList columns = popupTableModel.getColumnList();
        ArrayList<String> additionalColumn = new ArrayList<String>();
        // Columns outside these fixed names are passed to CommonUtil.getMembers as extra columns
        // to read from each result row.
        String[] columnStringArray = new String[] { "SID_STRING", "DISPLAY_NAME", "OU_NAME", "DISTINGUISHED_NAME", "SID_IDENTIFIER" };
	ArrayList<String> columnsArrayList =  new ArrayList<String>();
	for (String val : columnStringArray) {
   	    columnsArrayList.add(val);
	}
        for (int index = 0; index < columns.size(); index++)
        {
              HashMap mapDetails         = (HashMap) columns.get(index);
              String columnName          = (String)  mapDetails.get("COLUMN_NAME");
	      // Fixed columns add nothing; every other visible column is added once per occurrence.
	      if((columnsArrayList.contains(columnName)))
	      { 
              }
	      else
	      {
	        additionalColumn.add(columnName);
	      }
        }
        boolean skipOUandGrpRestriction=false;
         if(popupReqParams.getAdditionalInfo().equals("true"))
         {
           skipOUandGrpRestriction=true;
         }
        // Uses the request's start and range, so only one page is fetched.
        String query = sidListQuery(loginId, domainName, groupScope, searchTxt, isWFReqCreation, popupReqParams.getStartingIndex(), popupReqParams.getRange(), filterDetails, isCrossDomain, ouList, isExcludeChildOu, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), popupTableModel.getColumnList(), ouAndExcludeMap,skipOUandGrpRestriction);
        ArrayList objectList = CommonUtil.getMembers(query, additionalColumn);
        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
         ArrayList tableData = new ArrayList();
            if (objectList != null)
            {
              String columnName;
              for (int i = 0; i < objectList.size(); i++)
              {
                Properties prop = (Properties) objectList.get(i);
                ArrayList tableRow = new ArrayList();
                // The same column name can appear both as a unique column and as a visible column;
                // the positional row then holds that value twice.
                columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                tableRow.add(prop.getProperty(columnName));
                columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                tableRow.add(prop.getProperty(columnName));
                for (int index = 0; index < columns.size(); index++)
                {
                   HashMap mapDetails = (HashMap) columns.get(index);
                   columnName = (String) mapDetails.get("COLUMN_NAME");
                   tableRow.add(prop.getProperty(columnName));
                }
                tableData.add(tableRow);
              }
            }
            // The keyed rows carry the same values as the positional rows, keyed by column name,
            // so a repeated column name leaves one entry.
            ArrayList tableViewData = new ArrayList();
            if (objectList != null)
            {
              String columnName;
              for (int i = 0; i < objectList.size(); i++)
              {
                Properties prop = (Properties) objectList.get(i);
	        // Missing properties give null values because Properties.getProperty returns null for
	        // absent keys.
	        HashMap tableRow = new HashMap();
                columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                tableRow.put(columnName, prop.getProperty(columnName));
                columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
		tableRow.put(columnName, prop.getProperty(columnName));
                for (int index = 0; index < columns.size(); index++)
                {
                   HashMap mapDetails = (HashMap) columns.get(index);
                   columnName = (String) mapDetails.get("COLUMN_NAME");
                   tableRow.put(columnName, prop.getProperty(columnName));
                }
                tableViewData.add(tableRow);
              }
            } 
        // Both row forms are stored, one positional and one keyed by column name.
        popupTableModel.setTableData(tableData);
        popupTableModel.setTableViewData(tableViewData);
        ADMPAuthObject authObject = popupReqParams.getAuthObject();
        ArrayList<String> domainArray = new ArrayList<String>();
        domainArray.add(domainName);
        // The login's count setting for "MemberOf" in this domain decides whether a full count
        // query runs.
        boolean hideTotalCount = ObjectCountInfoCache.getInstance().isTotalCountHidden(authObject.getLoginId(),"MemberOf", domainArray, authObject);
        int count;
        if(!hideTotalCount)
        {
        // Same filters as the page query but with start 0 and range 0, so every match is counted.
        String CountQuery = sidListQuery(loginId, domainName, groupScope, searchTxt, isWFReqCreation, 0, 0, filterDetails, isCrossDomain, ouList, isExcludeChildOu, popupReqParams.getsortColumn(), popupReqParams.getisAscDesc(), popupTableModel.getColumnList(), ouAndExcludeMap,skipOUandGrpRestriction);
        count=CommonUtil.getSidListCount(CountQuery); 
        }
        else
        {
          // With the count hidden, the total is estimated from the page rather than queried.
          if(objectList.size()>=popupReqParams.getRange())
          {
            // A full page reports one more than what was fetched, e.g. start 100, range 50, 50
            // rows gives 151.
            count = popupReqParams.getStartingIndex() + objectList.size() + 1;
          }
          else
          {
            // A short page reports one less than start plus rows, e.g. start 100, 20 rows gives
            // 119.
            count = popupReqParams.getStartingIndex() + objectList.size() - 1;
          }
        }
        popupTableModel.setTotalResultCount(count);
        popupTableModel.setHideTotalCount(hideTotalCount);
        
        // Copies the popup model's single/multiple selection setting onto the table model.
        popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
            
        } catch (Exception e)
        {
             e.printStackTrace();
        } finally
        {
            // Runs after success and after failure, closing the data set and connection declared
            // at the top.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }
    
    /**
     * Forwards with a null column list, no OU/exclude map and the OU restriction not skipped.
     */
    private static String sidListQuery(Long domainloginId, String domainname,String domaingroupScope,String searchtext,boolean isworkflowmode,
            int starting,int range,Hashtable fliterdetails,boolean iscrossdomain,ArrayList oulist,boolean isexcludechieldopen,String sortcolumn,boolean isasc,ArrayList columnlist)
      {
        return sidListQuery(domainloginId, domainname, domaingroupScope, searchtext, isworkflowmode, starting, range, fliterdetails, iscrossdomain, oulist, isexcludechieldopen, sortcolumn, isasc,null,null,false);
      }
      
	/**
	 * Builds one select per object table with five aligned base columns (OBJECT_GUID, name,
	 * ouname, DISTINGUISHED_NAME, objectClass) plus one column per extra visible column. It ANDs
	 * domain, scope, search, OU and filter criteria onto each, then joins the selected tables into
	 * a sorted, paged union. Returns "" when any step throws.
	 */
	private static String sidListQuery(Long domainloginId, String domainname,String domaingroupScope,String searchtext,boolean isworkflowmode,
			int starting,int range,Hashtable fliterdetails,boolean iscrossdomain,ArrayList oulist,boolean isexcludechieldopen,String sortcolumn,boolean isasc,ArrayList columnlist,HashMap ouAndExcludeMap,boolean skiprestrictiondomain) {
    	String query  = "";
		CommonUtil.getSIDTableName(domainname);
		HashMap seacrhCriteria = new HashMap();
		boolean isobjClassSearchDisabled = false;
		
		try {
			// The four selects must keep the same column count and order for the union built at
			// the end.
			SelectQuery groupgeneralTableSelectQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
			SelectQuery contactgeneralTableSelectQuery = new SelectQueryImpl(Table.getTable("ADSMContactGeneralDetails"));
			SelectQuery computergeneralTableSelectQuery = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));
			SelectQuery ugeneralTableSelectQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
			
			groupgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_GUID"));
			groupgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","GROUP_NAME","name"));
			groupgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OU_NAME","ouname"));
			groupgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","DISTINGUISHED_NAME"));
			// The class column is aliased objectClass in every table so that sorting on
			// SID_IDENTIFIER can use one alias.
			groupgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails","OBJECT_CLASS","objectClass"));

			// Every table gets its own domain and IS_DELETED criteria; group-scope criteria are
			// added to the group select only.
			Criteria countGrpQueryWhereCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainname, 0);
			countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), 1, 0));

			// The computer select has no class column, so a constant "computer" column with the
			// same alias keeps the union aligned.
			Column colDummy = Column.createFunction("DUMMY_COL", new Object[] {"computer"});
        	colDummy.setDataType("CHAR");
        	colDummy.setColumnAlias("objectClass");
        	
        	computergeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","OBJECT_GUID"));
			computergeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","COMPUTER_NAME","name"));
			computergeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","OU_NAME","ouname"));
			computergeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails","DISTINGUISHED_NAME"));
			computergeneralTableSelectQuery.addSelectColumn(colDummy);

            Criteria computerQueryWhereCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainname, 0);
            computerQueryWhereCriteria = computerQueryWhereCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), 1, 0));
            
            contactgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails","OBJECT_GUID"));
            contactgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails","FULL_NAME","name"));
            contactgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails","OU_NAME","ouname"));
            contactgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails","DISTINGUISHED_NAME"));
            contactgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails","OBJECT_CLASS","objectClass"));
  
              
            Criteria contactQueryWhereCriteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DOMAIN_NAME"), domainname, 0);
            contactQueryWhereCriteria = contactQueryWhereCriteria.and(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "IS_DELETED"), 1, 0));
            
            ugeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"));
            ugeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","FULL_NAME","name"));
            ugeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OU_NAME","ouname"));
            ugeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","DISTINGUISHED_NAME"));
            ugeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails","OBJECT_CLASS","objectClass"));
  
              
            Criteria userQueryWhereCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainname, 0);
            userQueryWhereCriteria = userQueryWhereCriteria.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), 1, 0));
            
            // Columns already covered by the base selects; any other visible column is added to
            // all four selects.
            String[] columnArray = new String[] { "SID_IDENTIFIER", "DISPLAY_NAME", "OU_NAME", "DISTINGUISHED_NAME" };
            ArrayList<String> columns =  new ArrayList<String>();
            for (String val : columnArray) {
                columns.add(val);
            }
            
            // Table definitions are used only to check which tables have each extra column.
            TableDefinition tableDef1 = MetaDataUtil.getTableDefinitionByName("ADSMGroupGeneralDetails");
            TableDefinition tableDef2 = MetaDataUtil.getTableDefinitionByName("ADSMComputerGeneralDetails");
            TableDefinition tableDef3 = MetaDataUtil.getTableDefinitionByName("ADSMContactGeneralDetails");
            TableDefinition tableDef4 = MetaDataUtil.getTableDefinitionByName("ADSMUserGeneralDetails");
            
            
                    
            // A view column list of n entries adds one select column per table for each entry
            // outside the fixed four, keeping the tables aligned.
            for (int index = 0; index < columnlist.size(); index++) {
                HashMap mapDetails = (HashMap) columnlist.get(index);
                String columnName = (String) mapDetails.get("COLUMN_NAME");
		if((columns.contains(columnName)))
		{ 
             	}
		else
		{
		  try{
		    // Extra columns use the alias name+"alias", e.g. SAM_ACCOUNT_NAMEalias, which the sort
		    // mapping below refers to.
		    String temp = columnName + "alias";
		    ColumnDefinition colDef1 = tableDef1.getColumnDefinitionByName(columnName);
		    ColumnDefinition colDef2 = tableDef2.getColumnDefinitionByName(columnName);
		    ColumnDefinition colDef3 = tableDef3.getColumnDefinitionByName(columnName);
		    ColumnDefinition colDef4 = tableDef4.getColumnDefinitionByName(columnName);
		    // A table lacking the column gets a constant "NA" column aliased TYPE_STRING, so the
		    // column count and position still match across the union.
		    if(colDef1 != null) groupgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails",columnName,temp));
		        else{
		        Column col1 = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
		        col1.setDataType("CHAR");
		        col1.setColumnAlias("TYPE_STRING");
			groupgeneralTableSelectQuery.addSelectColumn(col1);
		    }
		    if(colDef2 != null)  computergeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails",columnName,temp));
		    	else{
		        Column col1 = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
                        col1.setDataType("CHAR");
                        col1.setColumnAlias("TYPE_STRING");
                        computergeneralTableSelectQuery.addSelectColumn(col1);
		    }  
		    if(colDef3 != null)  contactgeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMContactGeneralDetails",columnName,temp));
		    else{
                        Column col1 = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
                        col1.setDataType("CHAR");
                        col1.setColumnAlias("TYPE_STRING");
                        contactgeneralTableSelectQuery.addSelectColumn(col1);
                    }
		    if(colDef4 != null)  ugeneralTableSelectQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails",columnName,temp));
		    else{
                        Column col1 = Column.createFunction("DUMMY_COL", new Object[] {"NA"});
                        col1.setDataType("CHAR");
                        col1.setColumnAlias("TYPE_STRING");
                        ugeneralTableSelectQuery.addSelectColumn(col1);
                    }
		    
		  }
		  catch(Exception e){
		    // A failure on one column is printed and the loop goes on with the next column.
		    e.printStackTrace();
		  }	
		}
	    }
               
            // The scope value is compared ignoring case here, while "universal" and "global" below
            // must match exactly.
            if (domaingroupScope.equalsIgnoreCase("domainlocal"))
            {
                Criteria groupTypeCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"),GroupHandler.builtInDomainLocalSecurity,1); 
                countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(groupTypeCriteria);
                // For cross-domain requests, two more GROUPTYPE values are added, each with
                // comparator 1 like the first.
                if (iscrossdomain)
                {
                    groupTypeCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"),GroupHandler.domainLocalSecurity, 1); 
                    countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(groupTypeCriteria);
                    groupTypeCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"),GroupHandler.domainLocalDsitribution,1); 
                    countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(groupTypeCriteria);
                }
            }
            else if (domaingroupScope.equals("universal") || (iscrossdomain && !domaingroupScope.equals("global")))
            {
                // Compares both the literal scope text and its message key form, both with
                // comparator 1, ANDed together.
                Criteria grpTypeCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Domain Local", 1); 
                grpTypeCriteria = grpTypeCriteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "admp.reports.group_reports.group_scopes.domain_local", 1));
                countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(grpTypeCriteria);
            }
            else if (domaingroupScope.equals("global"))
            {
            	// Global scope accepts either the literal "Global" or its message key form,
            	// combined with OR.
            	Criteria grpTypeCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "Global", 0); 
            	grpTypeCriteria = grpTypeCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_SCOPE"), "admp.reports.group_reports.group_scopes.global", 0));
                countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(grpTypeCriteria);
            }
            // Text that is null, empty or "*" adds no search criteria and keeps all four tables in
            // the union.
            if (searchtext != null && !searchtext.equalsIgnoreCase("") && !searchtext.equalsIgnoreCase("*"))
            {
            	// The map holds null for any table with no searchable column; those tables are
            	// left out of the union below.
            	seacrhCriteria = getSearchCret(columnlist, searchtext);
            	if(seacrhCriteria.get("GroupCriteria") != null)
            	        countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and((Criteria) seacrhCriteria.get("GroupCriteria"));
            	if(seacrhCriteria.get("ComputerCriteria") != null)
            	        computerQueryWhereCriteria = computerQueryWhereCriteria.and((Criteria) seacrhCriteria.get("ComputerCriteria"));
                if(seacrhCriteria.get("ContactCriteria") != null)
                        contactQueryWhereCriteria = contactQueryWhereCriteria.and((Criteria) seacrhCriteria.get("ContactCriteria"));
                if(seacrhCriteria.get("UserCriteria") != null)
                        userQueryWhereCriteria = userQueryWhereCriteria.and((Criteria) seacrhCriteria.get("UserCriteria"));
                
            	// Searching only on the object class column keeps every table in the result
            	if(columnlist.size() == 1)
            	{
            	// Sets the flag only when the one search column is SID_IDENTIFIER, which gives no
            	// criteria to any table.
            	int index = 0;
                HashMap mapDetails = (HashMap) columnlist.get(index);
                String columnName = (String) mapDetails.get("COLUMN_NAME");
		        if(columnName.equalsIgnoreCase("SID_IDENTIFIER")){
		          isobjClassSearchDisabled = true;
		        }
            	}
            }
            // The empty list from getCount still enters this block.
            if (oulist != null)
            {
            	 Criteria groupOUCriteria = null;
				 Criteria computerOUCriteria = null;
				 Criteria contactOUCriteria = null;
				 Criteria userOUCriteria = null;
            	 // With exclude-child set by the requester path, each table matches the listed OUs
            	 // by equality, and skip-restriction is not consulted.
            	 if(isexcludechieldopen){
            		 groupOUCriteria = OUUtil.getOUCriteriaWithEquals("ADSMGroupGeneralDetails", oulist);
            		 computerOUCriteria = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", oulist);
            		 contactOUCriteria = OUUtil.getOUCriteriaWithEquals("ADSMContactGeneralDetails", oulist);
            		 userOUCriteria = OUUtil.getOUCriteriaWithEquals("ADSMUserGeneralDetails", oulist);
            	 }
            	 else if(!skiprestrictiondomain) {
	            	 // isworkflowmode carries the requester flag from the callers; it restricts
	            	 // only groups here, and the other tables are handled below.
	            	 if(isworkflowmode) {
	            		 groupOUCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMGroupGeneralDetails", oulist);
	            	 } else if(ouAndExcludeMap != null) {
	            		 String grouptableName = "ADSMGroupGeneralDetails";
	            		 String columnName = "DISTINGUISHED_NAME";
	            		 // With a delegation map, groups get HelpdeskUtil's criterion on
	            		 // DISTINGUISHED_NAME, while the other tables are limited through the
	            		 // map's excluded OUs.
	            		 groupOUCriteria = HelpdeskUtil.getOUCriteria(domainloginId, domainname, grouptableName,columnName, oulist, ouAndExcludeMap); 
	    				 computerOUCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMap);
	    				 contactOUCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMContactGeneralDetails", ouAndExcludeMap);
	    				 userOUCriteria = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", ouAndExcludeMap);
	            	 } else {
	            		 // Without a map, the group criterion is built from login and domain only;
	            		 // the OU list is not passed.
	            		 groupOUCriteria = HelpdeskUtil.getOUCriteria(domainloginId, domainname);
	            	 }
	            	 
	            	 // A null computer criterion means no map was used, so computers, contacts and
	            	 // users are limited by the OU list instead.
	            	 if(computerOUCriteria == null) {
	            		 computerOUCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", oulist);
	            		 contactOUCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMContactGeneralDetails", oulist);
	            		 userOUCriteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMUserGeneralDetails", oulist);
	            	 }
            	 }
            	 // When the restriction is skipped, the four criteria stay null and are passed to
            	 // and() as they are.
            	 countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(groupOUCriteria);
            	 computerQueryWhereCriteria = computerQueryWhereCriteria.and(computerOUCriteria);
            	 contactQueryWhereCriteria = contactQueryWhereCriteria.and(contactOUCriteria);
            	 userQueryWhereCriteria = userQueryWhereCriteria.and(userOUCriteria);
            }
            
            // Reading size() needs both keys, which getFiltersList puts in unless it fails
            // partway.
            ArrayList filtersList = (ArrayList) fliterdetails.get("filtersList");
            ArrayList excludeFiltersList = (ArrayList) fliterdetails.get("excludeFiltersList");
            
            if (filtersList.size() != 0)
            {
                Criteria groupOUCriteria = null;
                Criteria computerOUCriteria = null;
                Criteria contactOUCriteria = null;
                Criteria userOUCriteria = null;
                for (int i = 0; i < filtersList.size(); i++)
                {
                    String ouDN = (String) filtersList.get(i);
		    // Doubles backslashes in the DN before the criteria are built and before the
		    // exclude-list lookup.
		    ouDN = ouDN.replaceAll("\\\\", "\\\\\\\\");
                    // DNs in the exclude list are matched on OU_DN_NAME with comparator 0; the
                    // others are matched on DISTINGUISHED_NAME with comparator 11.
                    if (excludeFiltersList.contains(ouDN))
                    {
                        if (groupOUCriteria == null)
                        {
                            // The first filter starts each table's criterion; later filters are
                            // joined with OR.
                            groupOUCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OU_DN_NAME"), ouDN, 0);
                            computerOUCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouDN, 0);
                            contactOUCriteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "OU_DN_NAME"), ouDN, 0);
                            userOUCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OU_DN_NAME"), ouDN, 0);
                        }
                        else
                        {
                            groupOUCriteria = groupOUCriteria.or( new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OU_DN_NAME"), ouDN, 0));
                            computerOUCriteria = computerOUCriteria.or( new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"), ouDN, 0));
                            contactOUCriteria = contactOUCriteria.or( new Criteria(Column.getColumn("ADSMContactGeneralDetails", "OU_DN_NAME"), ouDN, 0));
                            userOUCriteria = userOUCriteria.or( new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OU_DN_NAME"), ouDN, 0));
                        }
                    }
                    else
                    {
                         if (groupOUCriteria == null)
                         {
                              groupOUCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);
			 	      computerOUCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);
                              contactOUCriteria = new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);
                              userOUCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);
                         }
                         else
                         {
                              groupOUCriteria = groupOUCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11));
			 	      computerOUCriteria = computerOUCriteria.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11));
                              contactOUCriteria = contactOUCriteria.or(new Criteria(Column.getColumn("ADSMContactGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11));
                              userOUCriteria = userOUCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11));
                         }
                    }
                }
                // The OR of all filter DNs is ANDed onto each table's existing criteria.
                countGrpQueryWhereCriteria = countGrpQueryWhereCriteria.and(groupOUCriteria);
                computerQueryWhereCriteria = computerQueryWhereCriteria.and(computerOUCriteria);
                contactQueryWhereCriteria = contactQueryWhereCriteria.and(contactOUCriteria);
                userQueryWhereCriteria = userQueryWhereCriteria.and(userOUCriteria);
            }
		
		// Criteria must be final before getSelectSQL turns each select into SQL below.
		groupgeneralTableSelectQuery.setCriteria(countGrpQueryWhereCriteria);
                computergeneralTableSelectQuery.setCriteria(computerQueryWhereCriteria);
                contactgeneralTableSelectQuery.setCriteria(contactQueryWhereCriteria);
                ugeneralTableSelectQuery.setCriteria(userQueryWhereCriteria);
                // Maps the requested sort column onto a union alias; null or empty keeps "name".
                String sortColumn = "name";
                if(sortcolumn != null && !sortcolumn.isEmpty())
                {
                  if(sortcolumn.equalsIgnoreCase("OU_NAME"))
                    {
                      sortColumn = "ouname";
                    }
                  else if(sortcolumn.equalsIgnoreCase("SID_IDENTIFIER"))
                    {
                      sortColumn = "objectClass";
                    }
                  else if(sortcolumn.equalsIgnoreCase("DISPLAY_NAME"))
                    {
                      sortColumn = "name";
                    }
		      else if(sortcolumn.equalsIgnoreCase("SAM_ACCOUNT_NAME"))
			    {
			      // Matches the alias that the extra-column loop gives SAM_ACCOUNT_NAME, so
			      // sorting works only when that column is visible.
			      sortColumn = "SAM_ACCOUNT_NAMEalias";
			    }
                  else{
                    if(!Arrays.asList(columnArray).contains(sortColumn))
                    {
                      sortColumn = "name";
                    }
                  }
                }
                ArrayList queryList = new ArrayList();
                // A table joins the union when it has a search criterion, when there is no search,
                // or when only SID_IDENTIFIER is searched. A LOGON_NAME-only search therefore
                // leaves just the user select.
                if((seacrhCriteria.get("GroupCriteria") != null) || (searchtext.equalsIgnoreCase("*")) || (searchtext.equalsIgnoreCase("")) || (isobjClassSearchDisabled == true)) {
                    queryList.add(RelationalAPI.getInstance().getSelectSQL(groupgeneralTableSelectQuery));
                }
                if((seacrhCriteria.get("ComputerCriteria") != null) || (searchtext.equalsIgnoreCase("*")) || (searchtext.equalsIgnoreCase("")) || (isobjClassSearchDisabled == true)) {
                    queryList.add(RelationalAPI.getInstance().getSelectSQL(computergeneralTableSelectQuery));
                }
                if((seacrhCriteria.get("ContactCriteria") != null) || (searchtext.equalsIgnoreCase("*")) || (searchtext.equalsIgnoreCase("")) || (isobjClassSearchDisabled == true)) {
                    queryList.add(RelationalAPI.getInstance().getSelectSQL(contactgeneralTableSelectQuery));
                }
                if((seacrhCriteria.get("UserCriteria") != null) || (searchtext.equalsIgnoreCase("*")) || (searchtext.equalsIgnoreCase("")) || (isobjClassSearchDisabled == true)) {
                    queryList.add(RelationalAPI.getInstance().getSelectSQL(ugeneralTableSelectQuery));
                }  
                // Two or more selects become a union with the start, range, sort alias and order
                // applied.
                if(queryList.size() > 1) {
                    QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                    query = queryGen.getUnionQuery(starting, range, sortColumn, isasc, queryList, true);
                } else {
                    // A single select is returned without the start, range or sort applied; with
                    // no select at all, get(0) throws and "" is returned.
                    query = (String) queryList.get(0);
                }
        } catch(Exception ex) {
        	// Errors are printed and the query stays "", so callers receive an empty string.
        	ex.printStackTrace();
        }
		return query;
	}
  
  /**
   * Stores filtersList, the DNs of selected OUs, and excludeFiltersList, the selected DNs to match
   * on OU_DN_NAME in sidListQuery. Any exception is swallowed, and the returned table may then
   * miss one or both keys.
   */
  private static Hashtable getFiltersList(JSONObject selectedList, JSONObject unSelectedList, boolean isExcludeChildFilters)
  {
    Hashtable filterDetails = new Hashtable();
    try{
    ArrayList filtersList = new ArrayList();
    ArrayList excludeFiltersList = new ArrayList();
    String key="";
    Iterator it;
    // With nothing selected, both lists stay empty and unselected OUs are ignored.
    if(selectedList.length()!=0)
      {
        it =  selectedList.keys();
       while(it.hasNext())
         {
          key=(String) it.next();
          // GUIDs that resolve to no DN are skipped.
          String ouDN=OUUtil.getOUDNFromGUID(key);
          if(ouDN!=null)
          {
          filtersList.add(ouDN);
          } 
        }
       // Without exclude-child, a selected OU goes to the exclude list only when an unselected OU
       // lies under it.
       if(!isExcludeChildFilters)
       {
        // unSelectedList must be non-null here; an exception ends up in the empty catch.
        it =  unSelectedList.keys();
        while(it.hasNext())
        {
          key=(String) it.next();
          String excludedOUDN=OUUtil.getOUDNFromGUID(key);
          boolean isParentSelected = false;
          for (int i = 0; i < filtersList.size(); i++)
          {
              String ouDN = (String) filtersList.get(i);
              // e.g. unselected OU=East,OU=Sales,DC=x ends with selected OU=Sales,DC=x, so
              // OU=Sales,DC=x is added once, however many of its children are unselected.
              if (excludedOUDN != null && excludedOUDN.endsWith(ouDN))
              {
                  if (!excludeFiltersList.contains(ouDN))
                      excludeFiltersList.add(ouDN);
              }
          }
        }
       }
       else{
         // With exclude-child, every selected OU is matched on OU_DN_NAME.
         excludeFiltersList.addAll(filtersList);  
       }
      }
    filterDetails.put("filtersList", filtersList);
    filterDetails.put("excludeFiltersList", excludeFiltersList);
    }
    catch(Exception e)
    {
      
    }
    // May be empty when an exception occurred before the puts.
    return filterDetails;
  }
  
    /**
     * Tree mode adds nothing to the model.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel)
    {
        
    }

    /**
     * Add/remove mode adds nothing to the model.
     */
    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel)
    {
        
    }

    /**
     * Search mode adds nothing to the model; searching is done through the table query.
     */
    @Override
    public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel)
    {
        
    }
    
    /**
     * For each visible column, adds a comparator-2 criterion on the matching column of each table,
     * ORed per table, and returns a map with null for tables that got none. E.g. DISPLAY_NAME and
     * OU_NAME give groups GROUP_NAME or OU_NAME, computers COMPUTER_NAME or OU_NAME, and contacts
     * and users DISPLAY_NAME or OU_NAME.
     */
    public static HashMap getSearchCret(ArrayList searchcolumns,String searchtext){
      Criteria groupSearchCriteria = null;
      Criteria computerSearchCriteria = null;
      Criteria contactSearchCriteria = null;
      Criteria userSearchCriteria = null;
        for (int index = 0; index < searchcolumns.size(); index++)
        {
            HashMap mapDetails = (HashMap) searchcolumns.get(index);
            String columnName = (String) mapDetails.get("COLUMN_NAME");
            // SID_IDENTIFIER adds no criterion for any table, because all criteria are built in
            // the else branch.
            if(columnName.equalsIgnoreCase("SID_IDENTIFIER"))
              {
                columnName = "OBJECT_CLASS";
              }
            else
            {
            if(columnName.equalsIgnoreCase("LOGON_NAME")||columnName.equalsIgnoreCase("DISPLAY_NAME"))
            {
              // Groups skip LOGON_NAME and search DISPLAY_NAME through GROUP_NAME.
              if(columnName.equalsIgnoreCase("DISPLAY_NAME")){
                Criteria tempCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), searchtext, 2);
                groupSearchCriteria = (groupSearchCriteria == null) ? tempCrit : groupSearchCriteria.or(tempCrit);
              }
            }
            else
            {
              // Any other column is searched on the group table under the same name.
              Criteria tempCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", columnName), searchtext, 2);
              groupSearchCriteria = (groupSearchCriteria == null) ? tempCrit : groupSearchCriteria.or(tempCrit);
            }
            if(!columnName.equalsIgnoreCase("LOGON_NAME"))
            {
              // Contacts skip LOGON_NAME and search SAM_ACCOUNT_NAME through FULL_NAME.
              Criteria tempCrit = new Criteria(Column.getColumn("ADSMContactGeneralDetails", (columnName.equalsIgnoreCase("SAM_ACCOUNT_NAME") ? "FULL_NAME" : columnName)), searchtext, 2);
              contactSearchCriteria = (contactSearchCriteria == null) ? tempCrit : contactSearchCriteria.or(tempCrit);
            }
            // Computers skip EMAIL_ADDRESS, OBJECT_CLASS and LOGON_NAME, and search DISPLAY_NAME
            // through COMPUTER_NAME.
            if(columnName.equalsIgnoreCase("EMAIL_ADDRESS") || columnName.equalsIgnoreCase("OBJECT_CLASS") || columnName.equalsIgnoreCase("LOGON_NAME")||columnName.equalsIgnoreCase("DISPLAY_NAME"))
            {
              if(columnName.equalsIgnoreCase("DISPLAY_NAME")){
                Criteria tempCrit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME"), searchtext, 2);
                computerSearchCriteria = (computerSearchCriteria == null) ? tempCrit : computerSearchCriteria.or(tempCrit);
              }
            }
            else
            {
              // FULL_NAME is searched on computers through COMPUTER_NAME; other names are used as
              // they are.
              Criteria tempCrit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", (columnName.equalsIgnoreCase("FULL_NAME") ? "COMPUTER_NAME" : columnName)), searchtext, 2);
              computerSearchCriteria = (computerSearchCriteria == null) ? tempCrit : computerSearchCriteria.or(tempCrit);
            }
            // Users are searched on every column under its own name.
            Criteria tempCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", columnName), searchtext, 2);
            userSearchCriteria = (userSearchCriteria == null) ? tempCrit : userSearchCriteria.or(tempCrit);
            }
        }
        
        // All four keys are always present, with a null value for any table that got no criterion.
        HashMap SearchCrit = new HashMap();
        SearchCrit.put("GroupCriteria", groupSearchCriteria);
        SearchCrit.put("ComputerCriteria", computerSearchCriteria);
        SearchCrit.put("ContactCriteria", contactSearchCriteria);
        SearchCrit.put("UserCriteria", userSearchCriteria);
        return SearchCrit;
    }
    
}
