/*
 * Builds the table data for a popup that lists users, groups and computers of one domain, narrowed
 * by search text, selected OU filters, delegated or workflow OU scope and the requested object
 * type. fillTableDataModel calls init to fix which object types apply, gathers the OU scope and
 * the filter lists, then asks getQueryString for SQL twice: once unpaged, to count the total, and
 * once with the requested start index and range, for the visible page. getQueryString builds one
 * select per object type, each with the same six columns in the same order, and joins them in a
 * union when more than one applies. The fetched rows become positional rows and name-keyed maps on
 * a PopupTableDataModel. getQueryString reads instance state that init and fillTableDataModel set,
 * so init must run first.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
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
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

/**
 * The fields hold per-request state written by init and fillTableDataModel and read by
 * getQueryString, so concurrent requests sharing one instance would also share this state.
 */
public class ADObjectsDataSourceWithFilter implements FillDataModel{

    /**
     * Starts as 1 from the constructor until init replaces it with the request's data model id.
     */
    private Long pdmId;
    /**
     * Looked up through PopupSingleton for the request's popup and login; it supplies the module
     * name for the column view and the single or multiple selection mode.
     */
    private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;
    /**
     * Set from WFRequesterUtil on every fillTableDataModel call, on both the workflow and the
     * delegated path, and passed to every OUUtil.getOUCriteria call in getQueryString.
     */
    private boolean isExcludeChildOu = false;
    /**
     * Becomes true only for a workflow request from a requester login; nothing in this class sets
     * it back to false.
     */
    private boolean isWFReqCreation = false;
    /**
     * Object types to query, held as the words users, groups and computers or as a raw filter
     * value; init only appends to it, and its size decides whether paging goes on a single select
     * or on the union.
     */
    private ArrayList availableObjects = new ArrayList();
    /**
     * Numeric filter values that getQueryString accepts in place of the words users and groups.
     */
    private String userObjectID = "1";
    private String groupObjectID = "2";
    private String computerObjectID = "3";

    public ADObjectsDataSourceWithFilter(){
        pdmId = 1L;
    }

    public void init(PopupReqParams prp){
       popupReqParams = prp;
       pdmId = prp.getPDMId();
       pdmObject = PopupSingleton.getInstance().getPopupSelection(prp.getPopupId(), prp.getLoginId()).getPDM(pdmId);
       // By Java precedence this reads (popup id is none of 270, 271, 299, 315, 316) OR (filter
       // value is non-empty), so a listed popup with a filter value takes only that value: popup
       // 271 with filter 2 yields [2], which selects groups.
       if(popupReqParams.getPopupId()!=270 && popupReqParams.getPopupId()!=271 && popupReqParams.getPopupId()!=299 && popupReqParams.getPopupId()!=315 && popupReqParams.getPopupId()!=316 || !popupReqParams.getFilterValue().equals("")){
		   // Popup 470 with no filter value defaults to users alone instead of adding an empty
		   // string that would match no type.
		   if(popupReqParams.getPopupId()==470 && popupReqParams.getFilterValue().equals("")){
			   availableObjects.add("users");
		   }else{
         availableObjects.add(popupReqParams.getFilterValue());
		   }
       }else{
           // One of the five listed popups with an empty filter value queries all three types,
           // which later forces paging through the union.
           availableObjects.add("users");
           availableObjects.add("groups");
           availableObjects.add("computers");
       }
    }

    @Override
    public void fillTableDataModel(PopupReqParams prp, DataModel dataModel){
       PopupTableDataModel tableData = (PopupTableDataModel)dataModel;
       Connection con = null;
       DataSet ds = null;
       boolean isExcludeChildOU = false;
       // init must run before the query is built because getQueryString reads availableObjects and
       // popupReqParams from the fields it sets.
       init(prp);

       try{
           // The custom view is resolved with the admin login id, so every login gets the same
           // column layout for this module.
           Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
           AdventNetResourceBundle rb = prp.getRb();
           tableData.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
           ArrayList totalColumnList = ColumnConfiguration.getTotalColumnList(cvId);
           
           // Each column map must carry both boolean flags, since they are unboxed directly; when
           // several columns carry the same flag, the last one in the list wins.
           for(int i=0;i<totalColumnList.size();i++){
               HashMap columnMap = (HashMap)totalColumnList.get(i);
               Boolean isUniqueValueCol = (Boolean)columnMap.get("IS_UNIQUE_VALUE_COLUMN");
               if(isUniqueValueCol){
                   tableData.setUniqueColumnMap(columnMap);
               }
               Boolean isUniqueDisplayCol = (Boolean)columnMap.get("IS_UNIQUE_DISPLAY_COLUMN");
               if(isUniqueDisplayCol){
                   tableData.setUniqueDisplayColumnMap(columnMap);
               }
           }

           String domainDN = prp.getDomainName();
           String domainName = DomainUtil.getDomainNamefromDN(domainDN);
           String searchText = prp.getSearchTxt();
           Long loginId = prp.getLoginId();
           JSONObject paramsMap = prp.getInputParamsMap();
           JSONObject includeFilters = prp.getFiltersList();
           JSONObject excludeFilters = prp.getExcludeFiltersList();
	
           boolean isWorkFlow = false;
           
           if(paramsMap.has("isWorkFlow")){
              isWorkFlow = paramsMap.getBoolean("isWorkFlow");
           }

           // Workflow scoping applies only when the request flags workflow and the login is a
           // workflow requester; any other request uses delegation scoping.
           if(isWorkFlow && WorkFlowUserHandler.isRequester(loginId)){
               isWFReqCreation = true;
           }
           ArrayList ouDnList = null;
		   HashMap includeExcludeMap = null;
           // This sets the field, used for OU criteria in getQueryString; the local
           // isExcludeChildOU declared above is a separate flag that only feeds getFiltersList.
           isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
           // A requester's OU list comes from WFRequesterUtil with the child-OU check; otherwise,
           // with OU-based delegation on and a non-zero role action id, the OU keys of the
           // include/exclude map are used, and in every other case the escaped delegated OU DNs
           // for the login.
           if(isWFReqCreation){
              ouDnList = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName,loginId, isExcludeChildOu);
           }else{
               if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && !(prp.getRoleActionId().equals(0L))){
				 includeExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,prp.getRoleActionId(),prp.getAuthObject());

		        if(includeExcludeMap != null){
                        ouDnList = new ArrayList(includeExcludeMap.keySet());
                    }
                }else{
                    ouDnList = HelpdeskUtil.getEscapedOUDNList(domainName, loginId);
                }
           // Only the non-workflow path takes the child-OU exclusion from the request; for
           // workflow requesters the local flag stays false.
           isExcludeChildOU = prp.getIsExcludeChildOU();
           }

           // Search text is always wrapped in wildcards, so abc becomes *abc* and an empty search
           // becomes *; getQueryString therefore never receives null here.
           if(!searchText.equals("")){
               searchText = "*" + searchText + "*";
           }else{
               searchText = "*";
           }

           // A refresh flag of true, in any case, resyncs the domain's users, groups and computers
           // before querying, so both the count and the page reflect the synced data.
           if(prp.getRefreshFlag().equalsIgnoreCase("true")){
                String[] syncObjectList = {"User", "Group", "Computer"};
                String syncDomainName = domainName;
                DomainHandler.updateDomainDatas(syncDomainName, loginId, syncObjectList);
	}
	   // Foreign security principals are added only when the input params explicitly ask with
	   // getFSPs.
	   Boolean isFSPSupported = paramsMap.optBoolean("getFSPs", false);
	   // Computed once and shared by both query passes so the count and the page use the same
	   // filters.
	   Hashtable filtersDetails = getFiltersList(includeFilters,excludeFilters,isExcludeChildOU);
            // First pass: no range or sort on the selects and a union with start and range 0, used
            // only to obtain the total for paging.
            String qs = getQueryString(loginId, domainName, searchText, ouDnList, true, includeExcludeMap,filtersDetails,isFSPSupported);
            int totalColumnCount = CommonUtil.getSidListCount(qs);

            // Second pass uses the request's start index and range for the visible page.
            qs = getQueryString(loginId, domainName, searchText, ouDnList, false, includeExcludeMap,filtersDetails,isFSPSupported);
            // These names match the aliases every select in getQueryString produces, in the same
            // order, so CommonUtil.getList can read each row by name.
            String[] columnList = { "OBJECT_GUID", "SAM_ACCOUNT_NAME", "NAME", "OU_NAME", "TYPE_STRING", "SID_STRING" };

            ArrayList completeList = CommonUtil.getList(qs, columnList);
            ArrayList columnDetails = tableData.getColumnList();
            HashMap uniqueColumnDetails = tableData.getUniqueColumnMap();
            HashMap uniqueDisplayColumnDetails = tableData.getUniqueDisplayColumnMap();
            
            ArrayList rowList = new ArrayList();
            ArrayList rowListMap = new ArrayList();
          // A null or empty result leaves rowList empty, so the model still gets an empty table
          // and the count from the first pass.
          if(completeList != null && !completeList.isEmpty()){
            for(int i=0;i<completeList.size();i++){
                Properties userProps = (Properties)completeList.get(i);
                ArrayList row = new ArrayList();
                HashMap rowMap = new HashMap();

                // The first cell of each row is the value of the column flagged as the unique
                // value column.
                String colName = (String)uniqueColumnDetails.get("COLUMN_NAME");
                String uniqueName = userProps.getProperty(colName);
		   String userType = userProps.getProperty("TYPE_STRING");
                // For popup 315 a group whose unique value is X becomes 2_X; the prefixes 1, 2 and
                // 3 equal userObjectID, groupObjectID and computerObjectID, and a type string
                // matching none of the three leaves the value unprefixed.
                if(prp.getPopupId()==315) {
    		    // prefix the unique value with the object type id
    		    if(userType.equalsIgnoreCase("admp.common.objectclass.user")) {
    			uniqueName = "1_"+uniqueName;
    		    } else if(userType.equalsIgnoreCase("admp.common.objectclass.group")) {
    			uniqueName = "2_"+uniqueName;
    		    } else if(userProps.getProperty("TYPE_STRING").equalsIgnoreCase("admp.common.objectclass.computer")) {
    			uniqueName = "3_"+uniqueName;
    		    }
            }
		   // TYPE_STRING still holds the resource key from DUMMY_COL at this point; it is replaced
		   // with the localized text only after the prefix check, which compares against the key.
		   String localizedType = rb.getString(userType);
		   userProps.setProperty("TYPE_STRING",localizedType);
                // Row layout is unique value, unique display value, then the view columns in view
                // order, while rowMap holds the same values keyed by column name.
                row.add(uniqueName);
                rowMap.put(colName,uniqueName);

                colName = (String)uniqueDisplayColumnDetails.get("COLUMN_NAME");
                row.add(userProps.getProperty(colName));
                rowMap.put(colName,userProps.getProperty(colName));

                // A view column not among the six fetched names yields null in both the row and
                // the map.
                for(int j=0;j<columnDetails.size();j++){
                    HashMap columnInfoMap = (HashMap)columnDetails.get(j);
                    colName = (String)columnInfoMap.get("COLUMN_NAME");
                    row.add(userProps.getProperty(colName));
                    rowMap.put(colName,userProps.getProperty(colName));
                }
                rowList.add(row);
                rowListMap.add(rowMap);
            }
          }
            // These setters run only when no exception was thrown; otherwise the model keeps just
            // the column settings made above.
            tableData.setTableData(rowList);
            tableData.setTableViewData(rowListMap);
            tableData.setTotalResultCount(totalColumnCount);
            tableData.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
       }
       catch(Exception e){
           // Failures are printed and swallowed, so the caller gets the partly filled model and no
           // error.
           e.printStackTrace();
       }
       finally {
           DBUtil.closeDataSetAndConnection(ds,con);
       }
    }

    /**
     * Returns SQL text for the chosen object types, or an empty string if anything throws; the
     * count pass leaves out ranges and sorting, and the page pass pages either the single select
     * or the union.
     */
    private String getQueryString(Long loginId, String domainName, String searchText, ArrayList ouList, boolean isTotalCountRequired,  HashMap includeExcludeMap,Hashtable fDetails,boolean isFSPSupported) {
        String queryStr = "";

        try{
            ArrayList qList = new ArrayList();
	    
            // Both keys come from getFiltersList; every entry of excludeFiltersList is also in
            // filtersList.
            ArrayList filtersList = (ArrayList)fDetails.get("filtersList");//No I18N
	    ArrayList excludeFiltersList = (ArrayList)fDetails.get("excludeFiltersList");//No I18N
	   
            Criteria groupFilterCriteria = null;
            Criteria compFilterCriteria = null;
            Criteria userFilterCriteria = null;
	    
            if(filtersList.size() != 0){
                for(int i=0;i<filtersList.size();i++){
                    // Each backslash in the OU DN is doubled before use, so OU=A\,B becomes
                    // OU=A\\,B in the criterion value, and the excluded-list lookup below uses
                    // this doubled form.
                    String filOU = ((String)filtersList.get(i)).replaceAll("\\\\","\\\\\\\\");//No I18N
                    // A filter OU in the excluded list is matched against the object's own
                    // OU_DN_NAME with comparator 0.
                    if(excludeFiltersList.contains(filOU)){//No I18N
		
                        // The user, group and computer criteria are always built together, so
                        // checking only userFilterCriteria for null tells whether the other two
                        // exist; each further filter OU is ORed onto all three.
                        if(userFilterCriteria==null){
                            groupFilterCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OU_DN_NAME"),filOU,0);//No I18N
                            compFilterCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"),filOU,0);//No I18N
                            userFilterCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OU_DN_NAME"),filOU,0);//No I18N
                        }else{
                            groupFilterCriteria = groupFilterCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OU_DN_NAME"),filOU,0));//No I18N
                            compFilterCriteria = compFilterCriteria.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OU_DN_NAME"),filOU,0));//No I18N
                            userFilterCriteria = userFilterCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OU_DN_NAME"),filOU,0));//No I18N
                        }
                    }else{
                        // Any other filter OU is matched against the object's full
                        // DISTINGUISHED_NAME with comparator 11.
                        if(userFilterCriteria==null){
                            groupFilterCriteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"),filOU,11);//No I18N
                            compFilterCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"),filOU,11);//No I18N
                            userFilterCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),filOU,11);//No I18N
                        }else{
                            groupFilterCriteria = groupFilterCriteria.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"),filOU,11));//No I18N
                            compFilterCriteria = compFilterCriteria.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"),filOU,11));//No I18N
                            userFilterCriteria = userFilterCriteria.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),filOU,11));//No I18N
                        }

                    }
                 }
            }

            // Users are queried when the type list holds the word users or the id 1.
            if(availableObjects.contains("users") || availableObjects.contains(userObjectID)){//No I18N
                SelectQuery userQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));//No I18N
                userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));//No I18N
                userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"));//No I18N
                userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "COMMON_NAME", "NAME"));//No I18N
                userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OU_NAME"));//No I18N
                // DUMMY_COL yields a constant resource key aliased TYPE_STRING, which is how each
                // union row records its object type for localization and the popup 315 prefix.
                Column dumCol = Column.createFunction("DUMMY_COL", new Object[] { "admp.common.objectclass.user" });//No I18N
                dumCol.setDataType("CHAR");//No I18N
                dumCol.setColumnAlias("TYPE_STRING");//No I18N
                userQuery.addSelectColumn(dumCol);
                userQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));//No I18N

                // Rows are limited to the domain and to IS_DELETED compared with 1 under
                // comparator 0.
                Criteria cri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, 0);//No I18N
               	cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));//No I18N

                // The caller always passes at least *, so this condition is always added.
                if(searchText != null){
                    Criteria searchCri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "COMMON_NAME"),searchText, 2);
                    cri = cri.and(searchCri);
                }
		          // No OU condition is added when the OU list is null or empty; when it is
		          // present, a non-empty include/exclude map takes precedence over the plain OU
		          // list.
		          if (ouList != null && !ouList.isEmpty()) {
		            if(includeExcludeMap != null && !includeExcludeMap.isEmpty() ){
		 	      Criteria tempOuCrit = OUUtil.getOUCriteriaForExludedOus("ADSMUserGeneralDetails", includeExcludeMap);
			
                    	        cri = cri.and(tempOuCrit);
		  	    }else{
                      		Criteria tempOuCrit = OUUtil.getOUCriteria("ADSMUserGeneralDetails", ouList, isExcludeChildOu);
                      		cri = cri.and(tempOuCrit);
		   	 } 
		         }
                // The filter OU criteria are ANDed after the scope, so a row must satisfy both the
                // delegated scope and one of the selected filters.
                if(userFilterCriteria!=null)
                	cri = cri.and(userFilterCriteria);

                userQuery.setCriteria(cri);

                // Range and sort go on this select only on the page pass with a single object
                // type; with several types the union does the paging.
                if(!isTotalCountRequired && availableObjects.size()==1){
                    userQuery.setRange(new Range(popupReqParams.getStartingIndex(),popupReqParams.getRange()));
                    userQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMUserGeneralDetails","COMMON_NAME"),true));
                }

                // The query object is rendered to SQL here, so only strings travel on to the union
                // step.
                qList.add(RelationalAPI.getInstance().getSelectSQL(userQuery));//No I18N
            }
            // Groups are queried when the type list holds the word groups or the id 2.
            if(availableObjects.contains("groups") || availableObjects.contains(groupObjectID)){//No I18N
                SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));//No I18N
                groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));//No I18N
                groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME"));//No I18N
                groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME", "NAME"));//No I18N
                groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OU_NAME"));//No I18N
                Column dumCol = Column.createFunction("DUMMY_COL", new Object[] { "admp.common.objectclass.group" });//No I18N
                dumCol.setDataType("CHAR");//No I18N
                dumCol.setColumnAlias("TYPE_STRING");//No I18N
                groupQuery.addSelectColumn(dumCol);
                groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));//No I18N

                // The function applies LOGICAL_AND to GROUPTYPE and 2147483648, and the criterion
                // requires the result to equal that same value, so only groups with that bit set
                // are listed.
                Column crit = Column.createFunction("LOGICAL_AND", new Object[]{Column.getColumn("ADSMGroupGeneralDetails", "GROUPTYPE"),2147483648L});//No I18N
                crit.setType(Types.BIGINT);
                Criteria cri = new Criteria(crit, 2147483648L, 0);//No I18N
                cri = cri.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0));//No I18N
                cri = cri.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));//No I18N
                // DNs returned by ADHandler.getObjectList for EXCLUDE and this login are applied
                // to DISTINGUISHED_NAME with comparator 9.
                ArrayList excludedArr = ADHandler.getObjectList("EXCLUDE",loginId);
                cri = cri.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"),excludedArr.toArray(),9));//No I18N

                if(searchText != null){
                    Criteria searchCri = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"),searchText, 2);
                    cri = cri.and(searchCri);
                }
                Criteria ouCrit = null;
                // Group OU scoping differs from users and computers: with delegation on, an OU
                // condition comes only from a non-empty include/exclude map, which is null
                // whenever the role action id was 0, so such requests get no group OU condition at
                // all.
                if(!isWFReqCreation){
                    if(Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))){
                        if(includeExcludeMap != null && !includeExcludeMap.isEmpty()){
                            String tableName = "ADSMGroupGeneralDetails";//No I18N
                            String colName = "DISTINGUISHED_NAME";//No I18N
                            ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName, tableName, colName, ouList,includeExcludeMap);
                        }
                    }else{
                        ouCrit = HelpdeskUtil.getOUCriteria(loginId, domainName);
                    }
                }else{
                    if(ouList != null && !ouList.isEmpty())
                        ouCrit = OUUtil.getOUCriteria("ADSMGroupGeneralDetails", ouList , isExcludeChildOu);//No I18N
                }
                // With no OU condition and no filter condition, the foreign security principal
                // branch below becomes eligible.
                if(ouCrit != null)
                    cri = cri.and(ouCrit);
                if(groupFilterCriteria!=null)                  
                cri = cri.and(groupFilterCriteria);
                groupQuery.setCriteria(cri);
		         
                // without OU restrictions the foreign security principals are listed as groups too
                if(groupFilterCriteria==null && ouCrit==null && isFSPSupported) {
                    // The SID table name depends on the domain; DISPLAY_NAME is selected twice,
                    // the second aliased NAME, so the six columns line up with the
                    // SAM_ACCOUNT_NAME and NAME positions of the other selects.
                    String tName = CommonUtil.getSIDTableName(domainName);
		             Table tempTab = Table.getTable(tName);
                    SelectQuery userQuery = new SelectQueryImpl(tempTab);
                    userQuery.addSelectColumn(Column.getColumn(tName,"OBJECT_GUID")); //No I18N
                    userQuery.addSelectColumn(Column.getColumn(tName,"DISPLAY_NAME")); //No I18N
                    userQuery.addSelectColumn(Column.getColumn(tName,"DISPLAY_NAME","NAME")); //No I18N
                    userQuery.addSelectColumn(Column.getColumn(tName,"OU_NAME")); //No I18N
                    // Reusing the group DUMMY_COL makes these rows carry the group type key, so
                    // they are localized and prefixed as groups.
                    userQuery.addSelectColumn(dumCol);
                    userQuery.addSelectColumn(Column.getColumn(tName,"SID_STRING")); //No I18N

                   // Rows are restricted by SID_IDENTIFIER against a one-element array with
                   // comparator 8, with the same wildcard search on DISPLAY_NAME.
                   Criteria tempCri = new Criteria(Column.getColumn(tName, "SID_IDENTIFIER"),new Integer[]{Integer.valueOf(4)}, 8); //No I18N
                    if(searchText != null){
			  Criteria searchCri = new Criteria(Column.getColumn(tName,"DISPLAY_NAME"),searchText, 2);
                       tempCri = tempCri.and(searchCri);
                    }
                    
                    userQuery.setCriteria(tempCri);
		    // With this extra select qList holds at least two statements, so paging goes through
		    // the union even when only groups were requested.
		    qList.add(RelationalAPI.getInstance().getSelectSQL(userQuery));
                }else if(!isTotalCountRequired && availableObjects.size()==1){
                    groupQuery.setRange(new Range(popupReqParams.getStartingIndex(),popupReqParams.getRange()));				
                    groupQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMGroupGeneralDetails", "GROUP_NAME"), true));//No I18N
                }

                qList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));//No I18N
            }
            // Computers are selected only by the word computers.
            if(availableObjects.contains("computers")){//No I18N
                SelectQuery computerQuery = new SelectQueryImpl(Table.getTable("ADSMComputerGeneralDetails"));//No I18N
                computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "OBJECT_GUID"));//No I18N
                computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "SAM_ACCOUNT_NAME"));//No I18N
                computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME", "NAME"));//No I18N
                computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "OU_NAME"));//No I18N
                Column dumCol = Column.createFunction("DUMMY_COL", new Object[] { "admp.common.objectclass.computer" });//No I18N
                dumCol.setDataType("CHAR");//No I18N
                dumCol.setColumnAlias("TYPE_STRING");//No I18N
                computerQuery.addSelectColumn(dumCol);
                computerQuery.addSelectColumn(Column.getColumn("ADSMComputerGeneralDetails", "SID_STRING"));//No I18N

                Criteria cri = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0);//No I18N
                cri = cri.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));//No I18N

                if(searchText != null){
                    Criteria searchCri = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "COMPUTER_NAME"),searchText, 2);
                    // A computer matches the search on either its name or its DNS name.
                    searchCri = searchCri.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DNS_NAME"),searchText, 2));//No I18N
                    cri = cri.and(searchCri);
                }
                if (ouList != null && !ouList.isEmpty()) {
                    if(includeExcludeMap != null && !includeExcludeMap.isEmpty() ){
                        Criteria tempOuCrit = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", includeExcludeMap);

                        cri = cri.and(tempOuCrit);
                    }else{
                      Criteria tempOuCrit = OUUtil.getOUCriteria("ADSMComputerGeneralDetails", ouList, isExcludeChildOu);
                        cri = cri.and(tempOuCrit);
                    }
                }
				if(compFilterCriteria!=null)
		            cri = cri.and(compFilterCriteria);
                computerQuery.setCriteria(cri);

                if(!isTotalCountRequired && availableObjects.size()==1){
                    computerQuery.setRange(new Range(popupReqParams.getStartingIndex(),popupReqParams.getRange()));
                    computerQuery.addSortColumn(new SortColumn(Column.getColumn("ADSMComputerGeneralDetails","COMPUTER_NAME"),true));
                }

                qList.add(RelationalAPI.getInstance().getSelectSQL(computerQuery));//No I18N
            }

            // With no matching type qList is empty, get(0) throws, and the catch leaves queryStr
            // empty.
            if(isTotalCountRequired)
            {
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // The count pass passes start and range as 0 together with the NAME alias that
                // every select shares.
                if(qList.size() > 1)
                    queryStr = queryGen.getUnionQuery(0,0, "NAME", true, qList, true);//No I18N
                else
                    queryStr = (String)qList.get(0);
            }else{
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // The page pass hands the request's start index and range to the union, which
                // pages the combined rows.
                if(qList.size() > 1)
                    queryStr = queryGen.getUnionQuery(popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), "NAME", true, qList, true);//No I18N
                else
                    queryStr = (String)qList.get(0);
            }
        }catch(Exception e){
            // Any failure here is printed and an empty string returned, which the caller passes on
            // to the count and list calls.
            e.printStackTrace();
        }

        return queryStr;
    }

    
    /**
     * This source fills only table models; the tree, add/remove and search calls leave the given
     * model unchanged.
     */
    @Override
    public void fillTreeDataModel(PopupReqParams pRP , DataModel dataModel){
        
    }
    
    
    @Override
    public void fillAddRemoveDataModel(PopupReqParams pRP, DataModel dataModel){
        
    }
    
    
    @Override
    public void fillSearchDataModel(PopupReqParams pRP, DataModel dataModel){
        
    }

    // Resolves the selected OU GUIDs to DNs and collects the selected OUs whose child OUs are left out
    private static Hashtable getFiltersList(JSONObject included,JSONObject excluded,boolean isExcludeChild){
	// Returns a table with filtersList, the DNs of the selected OUs, and excludeFiltersList, the
	// subset that getQueryString matches by direct OU instead of by full DN.
	Hashtable returnHashtable = new Hashtable();
	try {
	ArrayList returnArray=new ArrayList();
	ArrayList excludeArray=new ArrayList();
	// With no included OUs both lists stay empty and getQueryString adds no filter criteria.
	if(included.length()!=0) {
	    Iterator keys = included.keys();
	    while(keys.hasNext()) {
		String curguid = (String) keys.next();
		// GUIDs that resolve to null are skipped, so unknown OUs drop out silently.
		String curou = OUUtil.getOUDNFromGUID(curguid);
		if(curou!=null) {
			returnArray.add(curou);
		}
	    }
	    // When child OUs are kept, an included OU lands in the exclude list if some excluded OU's
	    // DN ends with it: including OU=Sales,DC=x and excluding OU=East,OU=Sales,DC=x marks
	    // OU=Sales,DC=x, once only.
	    if(!isExcludeChild){
	    	keys=excluded.keys();
	    	while(keys.hasNext()) {
		    String curguid = (String) keys.next();
		    String curou = OUUtil.getOUDNFromGUID(curguid);
		    boolean curboolean = false;
		    for(int i=0;i<returnArray.size();i++) {
			String curinarray = (String) returnArray.get(i);
			if(curou!=null && curou.endsWith(curinarray)) {
				if(!excludeArray.contains(curinarray)) {
					excludeArray.add(curinarray);
				}
			}
		    }
		}
	    }else {
		// When child OUs are left out, every included OU is matched by direct OU only.
		excludeArray.addAll(returnArray);
	    }
	}
	returnHashtable.put("filtersList",returnArray);
	returnHashtable.put("excludeFiltersList",excludeArray);
	} catch (Exception e) {

	}
	
	// Exceptions are swallowed, and the table may then lack one or both keys.
	return returnHashtable;
    }
}
