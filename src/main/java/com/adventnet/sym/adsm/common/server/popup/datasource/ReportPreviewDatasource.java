/*
 * Fills the table model of a report-preview popup with one page of report rows, the total match
 * count and the column layout. fillTableDataModel first runs init, which loads the popup data
 * model whose single-or-multiple flag each builder copies as its last step. It then picks one of
 * three builders by report id: O365 user and group reports go through a result-view DataSource
 * created by reflection, custom reports through a ReportListener with tab-level and report-level
 * DB filters, and all other reports through a ReportTask driven by the saved report-filter
 * configuration. Each builder turns the search text into criteria or per-column search settings,
 * fetches the rows, and converts them into positional rows and name-keyed rows for the model. The
 * fields are request state written by init, so init must run before any builder.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportListener;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the table fill of FillDataModel does work here; the search, tree and add-remove fills are
 * empty. The three builder methods share the fields below, which init sets for each request.
 */
public class ReportPreviewDatasource implements FillDataModel {
    static Logger reportLogger = Logger.getLogger("ReportLogger");
        /**
         * Popup data model id; the default of 1 is replaced by the request's id whenever init
         * runs.
         */
        private Long pdmId = 1L;
        /**
         * Popup data model loaded by init. Every builder reads its single-or-multiple flag as its
         * final step, so a builder called before init stops there with an exception, which its own
         * catch prints.
         */
        private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;

	/**
	 * Stores the request and resolves the popup data model for it. fillTableDataModel calls this
	 * before its try block, so an exception thrown here reaches that method's caller instead of
	 * being printed.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		// The popup selection is looked up by popup id and login id, and the data model is then
		// taken from it by the pdm id stored one line above.
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(), popupReqParams.getLoginId()).getPDM(this.pdmId);
	}

	/**
	 * Builds the preview for standard reports. The report's row in ADSMReports names a ReportTask
	 * class, which is created by reflection and fed criteria from the saved filter configuration
	 * plus any search text. A single catch wraps the whole method, so any failure is printed and
	 * leaves the model as far as it had been filled.
	 */
	public void setDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;

		try {
			Long loginId = popupReqParams.getLoginId();
                        String searchTxt = popupReqParams.getSearchTxt();
                        Integer reportId = popupReqParams.getReportId();
                        Integer genId = popupReqParams.getGenrationId();
                        String rfConfigDetailsStr = popupReqParams.getRfConfig();
                        AdventNetResourceBundle rb = popupReqParams.getRb();

                        Integer count = 0;

                        // Preview columns for this report and login. Entry 0 becomes both the
                        // unique key column and the display column below, so the list must not be
                        // empty.
                        ArrayList totalColumn = ReportAttributeHandler.getInstance().getReportPreviewColumns(reportId, loginId);
			// Set before any step that can fail, so a later exception leaves the model with
			// columns but no rows or count.
			popupTableModel.setColumnList(totalColumn);

                        HashMap map = (HashMap) totalColumn.get(0);
                        popupTableModel.setUniqueColumnMap(map);
                        popupTableModel.setUniqueDisplayColumnMap(map);
                        // The request's filter configuration string is parsed by init; the
                        // column-filter criteria below read from the parsed object.
                        ReportFilterConfig reportFilterConfig = new ReportFilterConfig(rfConfigDetailsStr);
                        reportFilterConfig.init();
                        ReportTask listener =null;
                        DataObject obj = ReportHandler.getReportDetails(reportId);
                        Row r = obj.getFirstRow("ADSMReports");
            		// CLASS_NAME is trimmed before loading. The class must have a no-argument
            		// constructor and implement ReportTask, otherwise the cast or newInstance
            		// throws and the method ends in its catch.
            		String className = ((String)r.get("CLASS_NAME")).trim();
                        Class classToInvoke = Class.forName(className);
                        listener = (ReportTask)classToInvoke.newInstance();
                        listener.init(r);
                        // The generation id picks which stored generation of report data the
                        // listener reads.
                        listener.setGenerationId(genId.longValue());
			listener.setOnClickText("");
					
			Criteria reportFilterCrit = null;
			Criteria reportColumnCrit = null;

	    		ArrayList reportFilterTableNames = new ArrayList();
		        // The empty table-name list is handed in here and then shared by
		        // getScheduledReportFilterCriteria, getSearchCriteria, getRows and getCountSQ, so
		        // all of them see the same list.
		        reportColumnCrit = reportFilterConfig.getColumnFilterCriteria(reportFilterTableNames,popupReqParams.getDomainName(), loginId, reportId, r, Long.valueOf(genId.intValue()), true, rb);
			reportColumnCrit = listener.getScheduledReportFilterCriteria(reportColumnCrit, reportFilterConfig, reportFilterTableNames);

                        // Wraps the search text in wildcards, for example "john" becomes "*john*".
                        // Empty text becomes a lone "*", which the check below treats as no
                        // search. A null search text would throw here.
                        if(!searchTxt.equals("")){
				searchTxt = "*"+searchTxt+"*";
                        }
                        else{
                                searchTxt = "*";
                        }

			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);

			// Search criteria are added only for real search text, and they are combined with the
			// column-filter criteria with AND.
			if(!searchTxt.equals("*")){
				reportColumnCrit = getSearchCriteria(reportColumnCrit,attributeList,searchTxt,reportFilterTableNames);
			}

			// Rows are sorted by the report's default sorting attribute, resolved to its property
			// set from the same view-column list used for the search.
			Integer attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList);
	    		Properties attributeProp = ReportAttributesUtil.getAttributeProp(attributeId, attributeList);
		
	    		Hashtable multipleValuesSids= new Hashtable();

	    		// Fetches only one page, from the request's starting index over its range.
	    		// reportFilterCrit is still null at this point; all filtering travels in
	    		// reportColumnCrit and the shared table list.
	    		ArrayList resultList = listener.getRows(attributeList,
				attributeProp, true, popupReqParams.getStartingIndex(), popupReqParams.getRange(), multipleValuesSids,
				reportFilterCrit, reportColumnCrit, reportFilterTableNames, reportFilterConfig);
	    		// Lets the report class rewrite single values in the fetched rows before they are
	    		// copied into the model.
	    		listener.getCustomizedSingleValues(attributeList,resultList,loginId,rb);
                        
            		// The count query is built from the same criteria and tables but without the
            		// start index and range, so count is the total number of matches and not the
            		// page size.
            		SelectQuery countQuery = listener.getCountSQ(reportColumnCrit, reportFilterTableNames, reportFilterConfig);
            		count = DBUtil.getCount(countQuery);

                        ArrayList columns = popupTableModel.getColumnList();
                        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
                        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

			// Positional rows: the unique value, then the display value, then one value per column
			// in list order. Both unique maps were set from the same column map, so the first two
			// cells hold the same value; with 3 columns each row has 5 cells.
			ArrayList tableData = new ArrayList();
			if(resultList!=null){
	                        for (int i = 0; i < resultList.size(); i++) {
        	                	Hashtable prop = (Hashtable)resultList.get(i);
                                        ArrayList tableRow = new ArrayList();
                                        Integer columnName = (Integer) uniqueColumnMap.get("COLUMN_ID");
                                        tableRow.add(prop.get(columnName));
                                        columnName = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                                        tableRow.add(prop.get(columnName));
                                        HashMap mapDetails;
                                        for(int index = 0; index < columns.size(); index++) {
                                                mapDetails = (HashMap) columns.get(index);
                                                columnName = (Integer) mapDetails.get("COLUMN_ID");
                                                tableRow.add(prop.get(columnName));
                                        }
                                        tableData.add(tableRow);
				}
			}

                        // Name-keyed rows built from the same results. Each value is stored under
                        // its COLUMN_NAME, so a column that repeats the unique column's name
                        // writes the same key again with the same value.
                        ArrayList tableViewData = new ArrayList();
                        if (resultList != null) {
                                for (int i = 0; i < resultList.size(); i++) {
                                        Hashtable prop = (Hashtable)resultList.get(i);
                                        HashMap tableRow = new HashMap();
                                        Integer columnID = (Integer) uniqueColumnMap.get("COLUMN_ID");
                                        String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                                        tableRow.put(columnName, prop.get(columnID));
                                        columnID = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                                        columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                                        tableRow.put(columnName, prop.get(columnID));

                                        HashMap mapDetails;
                                        for(int index = 0; index < columns.size(); index++) {
                                                mapDetails = (HashMap) columns.get(index);
                                                columnID = (Integer) mapDetails.get("COLUMN_ID");
                                                columnName = (String) mapDetails.get("COLUMN_NAME");
                                                tableRow.put(columnName, prop.get(columnID));
                                        }
                                        tableViewData.add(tableRow);
                                }
                        }

                        // The view rows, the total count, the positional rows and the selection
                        // flag are set last, only after all earlier steps have succeeded.
                        popupTableModel.setTableViewData(tableViewData);                        
                        popupTableModel.setTotalResultCount(count);
                        popupTableModel.setTableData(tableData);
                        popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception e) {
                        e.printStackTrace();
		}
                        
	}

        /**
         * Maps a report id to the object-id list passed to the result view. Group reports are
         * checked first and give [7], user reports give [6], and any other report gets an empty
         * list.
         */
        private ArrayList getObjectList(Integer reportId){
                ArrayList objectList = new ArrayList();
                if(Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)){
                        objectList.add(Integer.valueOf(7));
                }else if(Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)){
                        objectList.add(Integer.valueOf(6));
                }
                return objectList;
        }

        /**
         * Puts the advanced builder's search into the request as two JSON objects keyed by column
         * name: one holds the search text and the other the criteria type "2". A column is
         * included only under the same attribute test that getSearchCriteria uses, but no table
         * definition or CHAR type check is made here. JSON errors are thrown to the caller.
         */
        private void getSearchJSON(RVReqParams reqParams,ArrayList attributeList, String searchTxt) throws Exception{
                JSONObject jsonObject = new JSONObject();
                JSONObject jsonType = new JSONObject();
                Iterator itr = attributeList.iterator();
                while(itr.hasNext()){
                  Properties attrProps = (Properties)itr.next();
                  String colLdapName = (String) attrProps.get("ATTRIB_LDAP_NAME");
                  // logonCount is always left out of the search, here and in getSearchCriteria.
                  if(colLdapName.equalsIgnoreCase("logonCount")) {
                      	continue;
                  }
                  String colName = (String) attrProps.get("ATTRIB_COLUMN_NAME");
                  Integer relType = (Integer) attrProps.get("RELATIONAL_TYPE");
                  Long dataType = (Long) attrProps.get("DATA_HANDLER_TYPE");
                  // Boolean.valueOf gives true only for the text "true", ignoring case; a missing
                  // SHOW_SEARCH value gives false.
                  Boolean showSearch  = Boolean.valueOf( (String) attrProps.get("SHOW_SEARCH"));
                  // Unboxes RELATIONAL_TYPE and DATA_HANDLER_TYPE, so an attribute that lacks
                  // either of them throws a NullPointerException here.
                  if(relType != 1 && showSearch && (dataType == 3 || dataType == 1)){
                    jsonObject.put(colName,searchTxt.toString());
                    jsonType.put(colName,"2");
                  }
                }
                reqParams.setSearchStringJson(jsonObject);
                reqParams.setSearchCriteriaTypeJson(jsonType);
        }
        
        /**
         * Copies the paging, report and login values from the popup request into the result-view
         * request and marks it as a preview. It catches its own exceptions, so if one setter fails
         * the setters after it are skipped while the caller carries on.
         */
        private void initrvReqParams(RVReqParams reqParams,PopupReqParams popupReqParams,ReportFilterConfig reportFilterConfig,Integer rvId){
                try{
                        reqParams.setReportId(popupReqParams.getReportId());
                        reqParams.setGenerationId(popupReqParams.getGenrationId().intValue());
                        reqParams.setLoginId(popupReqParams.getLoginId());
                        reqParams.setRvId(rvId);
                        // The same view id is used as the result-view, result-view-config, tab and
                        // filter id.
                        reqParams.setRvcId(rvId);
                        reqParams.setTabId(rvId);
                        reqParams.setFilterId(rvId);
                        reqParams.setViewModelId(1);
                        // Object ids come from getObjectList, so for a report outside both O365
                        // lists this array is empty.
                        reqParams.setObjectIdList(new JSONArray(getObjectList(popupReqParams.getReportId())));
                        reqParams.setFromIndex(popupReqParams.getStartingIndex());
                        reqParams.setToIndex(popupReqParams.getToIndex());
                        reqParams.setRange(popupReqParams.getRange());
                        // OR is set as the match criteria, alongside the per-column search JSON
                        // that getSearchJSON writes later.
                        reqParams.setMatchCriteria("OR");
                        reqParams.setIsPreview(true);
                        reqParams.setRFConfig(reportFilterConfig);
			reqParams.setCustomParams(popupReqParams.getCustomParams());
                }catch(Exception e){
                        e.printStackTrace();
                }
        }

	/**
	 * Builds the preview for O365 user and group reports through a result-view DataSource. It
	 * applies O365 delegation first; when the login has no linked account for the tenant, no rows
	 * are copied and a no-permission text is shown. Any exception is printed and leaves the model
	 * partly filled.
	 */
	public void setAdvancedDataModel(PopupReqParams popupReqParams, DataModel iDataModel){

		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
                try{
                        Long loginId = popupReqParams.getLoginId();
                        Integer reportId = popupReqParams.getReportId();
                        String rfConfigDetailsStr = popupReqParams.getRfConfig();
                        AdventNetResourceBundle rb = popupReqParams.getRb();

                        Long count = 0L;
                        ReportFilterConfig reportFilterConfig = new ReportFilterConfig(rfConfigDetailsStr);
                        reportFilterConfig.init();

                        // The result-view config data object is loaded for the report's object ids
                        // and is later used both to find the DataSource class and to initialise
                        // it.
                        DataObject rvcDataObject = ResultViewDataHandler.getRVCDataObject(reportId,getObjectList(reportId));
			Integer viewId = RVUtil.getRvIdForReportId(reportId);
			
                        RVReqParams reqParams = new RVReqParams();
                        // Starts as true, so a report id outside both O365 lists is never blocked
                        // by the delegation check.
                        boolean linkedO365AccountDelegated = true;

                        if(Arrays.asList(ReportsUtil.o365Userreports).contains(reportId) || Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)) {
                                // Also stores the delegated O365 domains and the OU-restriction
                                // flag in reqParams when a linked account mapping exists.
                                linkedO365AccountDelegated = setO365DelegationProperties(reqParams, popupReqParams.getDomainName(), loginId);
                        }

                        reqParams.setAuthOUList(popupReqParams.getAuthOUList());
                        reqParams.setAdmpAuthObject(popupReqParams.getAuthObject());
                        
                        // The authorized OU map is computed for the login, role action and domain
                        // name taken from the request's DN, and is stored on reqParams before the
                        // DataSource reads it.
                        HashMap ouAndExcludeMap = O365DelegationUtil.getAuthorizedOUMap(loginId, popupReqParams.getRoleActionId(), DomainUtil.getDomainNamefromDN(popupReqParams.getDomainName()),popupReqParams.getAuthObject());
                        reqParams.setAuthOUMap(ouAndExcludeMap);
                        // Must run after the delegation and OU settings and before getSearchJSON
                        // and initDataSource, because both of those read reqParams as filled here.
                        initrvReqParams(reqParams,popupReqParams,reportFilterConfig,viewId);
                        ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(reportId,loginId);
                        // The raw search text is passed without the wildcards that the other two
                        // builders add.
                        getSearchJSON(reqParams,attributeList,popupReqParams.getSearchTxt());
                        String className = RVUtil.getClassNameForRVId(rvcDataObject,viewId);
			// The DataSource class is the one configured for this view id; it must have a public
			// constructor that takes the domain name as a String and must also implement
			// TableDataSource for the cast below.
			DataSource rvDS = (DataSource) Class.forName(className.trim()).getConstructor(String.class).newInstance(popupReqParams.getDomainName());
			
			rvDS.initDataSource(rb, reqParams, rvcDataObject, false, false);

			TableDataSource tableDataSource = (TableDataSource)rvDS;

			ArrayList totalColumn = ReportAttributeHandler.getInstance().getReportPreviewColumns(reportId, loginId);
                        popupTableModel.setColumnList(totalColumn);
                        // This builder takes entry 1 of the preview columns as the unique and
                        // display column, while the other two builders take entry 0, so the list
                        // needs at least two entries.
                        HashMap map = (HashMap) totalColumn.get(1);
                        popupTableModel.setUniqueColumnMap(map);
                        popupTableModel.setUniqueDisplayColumnMap(map);

                        ArrayList columns = popupTableModel.getColumnList();
                        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
                        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();


			// Rows and the total count come from the DataSource after initDataSource. Here each
			// row is a HashMap keyed by attribute id.
			ArrayList resultList = (ArrayList)tableDataSource.getTableData();
			count = tableDataSource.getTotalResultCount();

			ArrayList tableData = new ArrayList();
			// Rows are copied only when delegation allowed them. Each value is cast to String, so
			// a non-String value throws and stops the whole build.
			if(resultList!=null && linkedO365AccountDelegated){
	                        for (int i = 0; i < resultList.size(); i++) {
        	                	HashMap prop = (HashMap)resultList.get(i);
                                        ArrayList tableRow = new ArrayList();
                                        Integer columnAttrId = (Integer) uniqueColumnMap.get("COLUMN_ID");
                                        tableRow.add(prop.get(columnAttrId));
                                        columnAttrId = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                                        tableRow.add(prop.get(columnAttrId));
                                        HashMap mapDetails;
                                        for(int index = 0; index < columns.size(); index++) {
                                                mapDetails = (HashMap) columns.get(index);
                                                columnAttrId = (Integer) mapDetails.get("COLUMN_ID");
						String value = (String)prop.get(columnAttrId);
		
                                                tableRow.add(value);
                                        }
                                        tableData.add(tableRow);
				}
			}
			
                        ArrayList tableViewData = new ArrayList();
                        if (resultList != null && linkedO365AccountDelegated) {
                                for (int i = 0; i < resultList.size(); i++) {
                                        HashMap prop = (HashMap)resultList.get(i);
					HashMap tableRow = new HashMap();
                                        Integer columnID = (Integer) uniqueColumnMap.get("COLUMN_ID");
                                        String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
					
					tableRow.put(columnName, prop.get(columnID));
                                        columnID = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                                        columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                                        tableRow.put(columnName, prop.get(columnID));

                                        HashMap mapDetails;
                                        for(int index = 0; index < columns.size(); index++) {
                                                mapDetails = (HashMap) columns.get(index);
                                                columnID = (Integer) mapDetails.get("COLUMN_ID");
                                                columnName = (String) mapDetails.get("COLUMN_NAME");
						String value = (String)prop.get(columnID);
        					// Any value other than "0" and "-" is tried as a file time: text that
        					// parses as a long is shown as a date for this login, and other text
        					// is kept as it is. For example "abc" stays "abc", while "0" and "-"
        					// are stored unchanged.
        					if(!value.equals("0") && !value.equals("-")) {
               						Long fileTime;
			                        try {
			                                fileTime = Long.parseLong(value);
                                                	value = DateTimeUtil.getDateFromFileTime(fileTime,loginId);
        					} catch(NumberFormatException ex) {
        			                        value = value.toString();
        					}
                        				tableRow.put(columnName, value);
                                                }
						else{
							tableRow.put(columnName, prop.get(columnID));
						}
                                        }
					tableViewData.add(tableRow);
                                }
                        }

                        // Rows are skipped whenever delegation was refused, so the view is always
                        // empty in that case; the count is then forced to 0 so that the
                        // no-permission text is not shown next to a nonzero total.
                        if(!linkedO365AccountDelegated && tableViewData.isEmpty()){
                                popupTableModel.setEmptyDataText(rb.getString("admp.delegation.no_permission"));
                                count = 0L;
                        }
                        
                        popupTableModel.setTableViewData(tableViewData);                        
			// The Long count from the DataSource is narrowed with intValue for the model.
			popupTableModel.setTotalResultCount(count.intValue());
                        popupTableModel.setTableData(tableData);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
                }
                catch(Exception e){
			e.printStackTrace();
                }
	}

	/**
	 * Builds the preview for custom reports through a ReportListener for the request's object
	 * type. The criteria are the search criteria, then the multi-DC criteria, then the DB-level
	 * filters of the report's tab and of the report itself. All exceptions are caught and printed.
	 */
	public void setCustomDataModel(PopupReqParams popupReqParams, DataModel iDataModel){
	    PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
	    try{

                Long loginId = popupReqParams.getLoginId();
                String searchTxt = popupReqParams.getSearchTxt();
                Integer reportId = popupReqParams.getReportId();
                Integer objectId = popupReqParams.getObjectId();
                Integer genId = popupReqParams.getGenrationId();
                AdventNetResourceBundle rb = popupReqParams.getRb();
                
                Integer count = 0;
                ReportListener listener =null;
                DataObject obj = ReportHandler.getReportDetails(reportId);
                Row r = obj.getFirstRow("ADSMReports");
                String className = ((String)r.get("CLASS_NAME")).trim();
                Class classToInvoke = Class.forName(className);
                listener = (ReportListener)classToInvoke.newInstance();
                // Unlike the ReportTask path, the listener is set up with the report id and login
                // id rather than with the report's row.
                listener.init(reportId,loginId);
                listener.setGenerationId(genId.longValue());
                Criteria reportCrit = null;
                ArrayList reportFilterTableNames = new ArrayList();

                if(!searchTxt.equals(""))
                {
                    searchTxt = "*"+searchTxt+"*";
                }
                else
                {
                    searchTxt = "*";
                }
                // The base table of the object class is the fallback query table when the search
                // adds no table, and it is also passed to the count query.
                String baseTableName = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getBaseTable();
                
                ArrayList viewColumnIds = CustomReportUtil.getViewColumnIds(loginId,reportId,objectId);
                // View columns come from the custom report's saved column ids for this login and
                // object type, not from the report's standard view columns.
                ArrayList attributeList = CustomReportUtil.getViewColumns(viewColumnIds,rb);  
                ArrayList totalColumn = ReportAttributeHandler.getInstance().getReportPreviewColumns(reportId, loginId, objectId);
                popupTableModel.setColumnList(totalColumn);

                // Entry 0 of the object-specific preview columns serves as both the unique and the
                // display column.
                HashMap map = (HashMap) totalColumn.get(0);
                popupTableModel.setUniqueColumnMap(map);
                popupTableModel.setUniqueDisplayColumnMap(map);

                if(!searchTxt.equals("*"))
                {
                    reportCrit = getSearchCriteria(reportCrit,attributeList,searchTxt,reportFilterTableNames);
                }

                // Runs after the search step, so the base table is added only when no searchable
                // column has contributed its table. For example, empty search text always leaves
                // just the base table here.
                if(reportFilterTableNames.size() == 0){
                    reportFilterTableNames.add(baseTableName);
                }

                Integer attributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList); 
                Properties attributeProp = ReportAttributesUtil.getAttributeProp(attributeId, attributeList);
                Hashtable multipleValuesSids= new Hashtable();

                // The multi-DC criteria for this generation, report and object are applied after
                // any search criteria.
                reportCrit = CustomReportUtil.getMultiDCReportFilterCriteria(reportCrit,(long) genId.intValue(),reportId, objectId, rb);
                // Stays empty unless the custom-report branch below sets it; the empty string and
                // an empty member map are then passed to getRows and getCountSQ.
                String isMemberOfOrMembers = "";
                HashMap memberBasedCriteriaMap = new HashMap();
                ArrayList memberbasedCritList = new ArrayList();
                Boolean isMembersBasedListPresent = false;
                if(CustomReportUtil.isCustomReport(reportId)){
                    ArrayList domainList = new ArrayList();
                    domainList.add(DomainUtil.getDomainNamefromDN(popupReqParams.getDomainName()));
                    // Loads the report's tab details for the domain named in the request's DN.
                    // dbFilterDetails holds one entry per object type, and the loop below keeps
                    // the first entry whose objectId matches.
                    JSONObject reportTabFilterDetails =  CustomReportUtil.getReportDetailsUpdatedTabList(reportId,loginId,new JSONArray(),domainList,rb);
                    JSONArray dbUpdatedFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails");
                    JSONObject dbFilterDetails = new JSONObject();
                    Boolean isReportDBFiltersAvail = false;// for checking db level filters stored at report level
                    
                    for(int j=0; j<dbUpdatedFilters.length(); j++){
                        JSONObject filterDetails = dbUpdatedFilters.getJSONObject(j);
                        if(objectId == filterDetails.getInt("objectId")){
                            dbFilterDetails = dbUpdatedFilters.getJSONObject(j);
                            break;
                        }
                    }
                    JSONArray dbFilters = dbFilterDetails.getJSONArray("filters");
                    
                    JSONArray reportDBFilters = new JSONArray();
                    JSONArray tempdbFilters = new JSONArray();
                    // Splits the filters: those with filterLevel 1 are report-level, and all
                    // others are tab-level.
                    for(int j=0;j<dbFilters.length();j++){
                        if(dbFilters.getJSONObject(j).getInt("filterLevel") == 1){
                            reportDBFilters.put(dbFilters.getJSONObject(j));
                        }else{
                            tempdbFilters.put(dbFilters.getJSONObject(j));
                        }
                    }
                    
                    // When report-level filters exist, only the tab-level ones go into the first
                    // criteria pass; otherwise the full list, which then has no report-level
                    // filters, is used.
                    if(!reportDBFilters.isEmpty()){
                        isReportDBFiltersAvail = true;
                        dbFilters = tempdbFilters;
                    }
                    HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, reportFilterTableNames, rb);
                    Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                    isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                    // Tab-level DB criteria are always ANDed onto the search and multi-DC
                    // criteria, or used alone when there were none.
                    if(reportCrit != null){
                        reportCrit = reportCrit.and(dbFilterCriteria);
                    }else{
                        reportCrit = dbFilterCriteria;
                    }
                    memberbasedCritList  = (ArrayList) dbCriteriaMap.get("memberbasedCritList");
                    isMembersBasedListPresent = (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
                    
                    if(isReportDBFiltersAvail){
                        HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, reportFilterTableNames, rb);
                        Criteria reportDBFilterCriteria = (Criteria) dbCriteriaMap1.get("dbFilterCriteria");
                        // The member-of-or-members value from the tab filters wins; the
                        // report-level value is used only when the tab filters left it empty.
                        if(isMemberOfOrMembers.equalsIgnoreCase("")){
                           isMemberOfOrMembers = (String)dbCriteriaMap1.get("isMemberOfOrMembers"); 
                           //taking the isMemberOfOrMembers value from report db filter if this value not available in above tab level filters
                        }
                        if(reportCrit != null){
                            // The first report-level filter's processMatchCriteria decides how all
                            // report-level criteria join the rest: "AND" in any case joins with
                            // AND, and every other value joins with OR. For example, with search
                            // criteria S, tab criteria T and report criteria R under OR, the
                            // result is (S AND T) OR R.
                            if(reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")){
                                reportCrit = reportCrit.and(reportDBFilterCriteria);
                            }else{
                                reportCrit =reportCrit.or(reportDBFilterCriteria);
                            }
                        }else{
                            reportCrit = reportDBFilterCriteria;
                        }
                        // Member-based criteria from both passes are kept in one list, and the
                        // presence flag stays true once either pass sets it.
                        memberbasedCritList.addAll((ArrayList) dbCriteriaMap1.get("memberbasedCritList"));
                        if(!isMembersBasedListPresent){
                            isMembersBasedListPresent = (Boolean)dbCriteriaMap1.get("isMembersBasedListPresent");
                        }
                    }
                    memberBasedCriteriaMap.put("isMembersBasedListPresent",isMembersBasedListPresent);
                    memberBasedCriteriaMap.put("memberbasedCritList",memberbasedCritList);
                }

                // Fetches one page for the object type. The filter criteria argument is null, and
                // every condition travels in reportCrit together with the member-based map.
                ArrayList resultList = listener.getRows(objectId,attributeList,
                        attributeProp, true, popupReqParams.getStartingIndex(), popupReqParams.getRange(), multipleValuesSids,
                        (Criteria) null, reportCrit,reportFilterTableNames, isMemberOfOrMembers, memberBasedCriteriaMap);
                
                listener.getCustomizedSingleValues(attributeList,resultList,loginId,rb);
                String resultTableName = (String)r.get("RESULT_TABLE_NAME");
                // The count query takes the same criteria, tables and member options, plus the
                // report's result table and the base table, but no paging, so it counts all
                // matches.
                SelectQuery countQuery = listener.getCountSQ(reportCrit, resultTableName, baseTableName, reportFilterTableNames, isMemberOfOrMembers,memberBasedCriteriaMap); 
                count = DBUtil.getCount(countQuery);

                ArrayList columns = popupTableModel.getColumnList();
                HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
                HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

                // Positional rows are built in the same layout as in setDataModel: unique value,
                // display value, then every column in order.
                ArrayList tableData = new ArrayList();
		if(resultList!=null){
                    for (int i = 0; i < resultList.size(); i++) {
                        Hashtable prop = (Hashtable)resultList.get(i);
                        ArrayList tableRow = new ArrayList();
                        Integer columnName = (Integer) uniqueColumnMap.get("COLUMN_ID");
                        tableRow.add(prop.get(columnName));
                        columnName = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                        tableRow.add(prop.get(columnName));
                        HashMap mapDetails;
                        for(int index = 0; index < columns.size(); index++) {
                            mapDetails = (HashMap) columns.get(index);
                            columnName = (Integer) mapDetails.get("COLUMN_ID");
                            tableRow.add(prop.get(columnName));
                        }
                        tableData.add(tableRow);
                    }
		}

                // Name-keyed rows are built the same way as in setDataModel, keyed by each
                // column's COLUMN_NAME.
                ArrayList tableViewData = new ArrayList();
                if (resultList != null) {
                    for (int i = 0; i < resultList.size(); i++) {
                        Hashtable prop = (Hashtable)resultList.get(i);
                        HashMap tableRow = new HashMap();
                        Integer columnID = (Integer) uniqueColumnMap.get("COLUMN_ID");
                        String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                        tableRow.put(columnName, prop.get(columnID));
                        columnID = (Integer) uniqueDisplayColumnMap.get("COLUMN_ID");
                        columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                        tableRow.put(columnName, prop.get(columnID));

                        HashMap mapDetails;
                        for(int index = 0; index < columns.size(); index++) {
                            mapDetails = (HashMap) columns.get(index);
                            columnID = (Integer) mapDetails.get("COLUMN_ID");
                            columnName = (String) mapDetails.get("COLUMN_NAME");
                            tableRow.put(columnName, prop.get(columnID));
                        }
                        tableViewData.add(tableRow);
                    }
                }
                popupTableModel.setTableViewData(tableViewData);
                popupTableModel.setTotalResultCount(count);
                popupTableModel.setTableData(tableData);
                popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
	    }
	    catch(Exception e){
		e.printStackTrace();
	    }
	}

    /**
     * Does nothing; this datasource fills only table models.
     */
    @Override
	public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {}

    /**
     * Entry point for the table popup. init runs first so that pdmObject is ready, then the report
     * id picks the builder. Exceptions thrown inside the try are printed and the model is left as
     * the builder filled it.
     */
    @Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		init(popupReqParams);
                try{
                        Integer reportId = popupReqParams.getReportId();
                        // The O365 lists are checked before the custom-report test, so a report id
                        // that matches both goes to the advanced builder.
                        if(Arrays.asList(ReportsUtil.o365Userreports).contains(reportId) || Arrays.asList(ReportsUtil.o365GroupReports).contains(reportId)){
                                setAdvancedDataModel(popupReqParams, iDataModel);
                        }
			else if(CustomReportUtil.isCustomReport(reportId)){
                            	setCustomDataModel(popupReqParams, iDataModel);
                        }
			else{	
                                setDataModel(popupReqParams, iDataModel);
                        }
                }
                catch(Exception e){
                        e.printStackTrace();
                }
	}

    /**
     * Does nothing; this datasource fills only table models.
     */
    @Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {}
    
    /**
     * Does nothing; this datasource fills only table models.
     */
    @Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {}

        /**
         * Builds one criteria that ORs the search text over every searchable CHAR column and ANDs
         * it onto the incoming criteria. It appends each searched table to the shared table list,
         * adding each table once. For example, with qualifying columns A and B and an incoming
         * criteria F, the result is F AND (A matches text OR B matches text).
         */
        private Criteria getSearchCriteria(Criteria reportColumnCrit,ArrayList attributeList, String searchTxt,ArrayList<String> reportFilterTableNames){
                try{
                        String colLdapName = null;
                        String colName = null;
                        Criteria colCrit = null;
                        Criteria crit =null;
                        Iterator itr = attributeList .iterator();
                        while(itr.hasNext()){
                                Properties attrProps = (Properties)itr.next();
                                colLdapName = (String) attrProps.get("ATTRIB_LDAP_NAME");
				if(colLdapName.equalsIgnoreCase("logonCount")) {
                                	continue;
                                }
                                colName = (String) attrProps.get("ATTRIB_COLUMN_NAME");
                                String tableName = (String) attrProps.get("TABLE_NAME");
                                // Attributes whose table has no metadata definition are skipped.
                                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                                if(tableDef != null){
                                        ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
                                        String colType = colDef.getDataType();
                                        // Only columns whose metadata data type is exactly "CHAR"
                                        // are searched.
                                        if(colType.equals("CHAR")){
                                                Integer relType = (Integer) attrProps.get("RELATIONAL_TYPE");
                                                Long dataType = (Long) attrProps.get("DATA_HANDLER_TYPE");
                                                Boolean showSearch  = Boolean.valueOf( (String) attrProps.get("SHOW_SEARCH"));

                                                // The same attribute test as getSearchJSON:
                                                // relational type other than 1, SHOW_SEARCH true,
                                                // and data handler type 3 or 1.
                                                if(relType != 1 && showSearch && (dataType ==3 || dataType == 1)) {
							// Adding the table makes the row and count queries include it; the
							// contains check keeps the list free of repeated names.
							if(!reportFilterTableNames.contains(tableName))
							{
								reportFilterTableNames.add(tableName);
							}
                                                        // Uses comparator code 2, the same code
                                                        // getSearchJSON writes as its search type, with the
                                                        // case-sensitivity flag set to false.
                                                        colCrit = new Criteria(Column.getColumn(tableName,colName), searchTxt,2,false);
							if(crit == null){crit = colCrit;}
							else{
								crit = crit.or(colCrit);
							}
                                                }
                                        }
                                }
                        }
			// With no incoming criteria the search criteria is returned alone; otherwise both must
			// hold.
			if(reportColumnCrit == null){reportColumnCrit = crit;}
			else{
				reportColumnCrit = reportColumnCrit.and(crit);
			}
                }catch(Exception e){
                        e.printStackTrace();
                }
                return reportColumnCrit;
        }

        /**
         * Fills the O365 delegation settings for this login and reports whether the login has a
         * linked O365 account mapping for the domain's tenant. It returns false when the domain
         * has no O365 account properties or when no mapping row exists. Exceptions are printed,
         * and the method then returns false.
         */
        private boolean setO365DelegationProperties(RVReqParams reqParams, String domainName, Long loginId){
                try{
                        // The incoming value is used as a key into the
                        // default-naming-context-to-domain-name map, and the domain name found
                        // there replaces it before the account lookup.
                        domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainName);
                        Properties waadAccountProps = DomainInfoCache.getInstance().getO356AccountProperties(domainName);
                        if(waadAccountProps == null){
                                return false;
                        }

                        Long waadDomainId = (Long)waadAccountProps.get("WAAD_DOMAIN_ID");
                        String waadTenantId = (String)waadAccountProps.get("O365_TENANT");
                        // Looks for a mapping row for this login with result-data type whose
                        // tenant is either the literal "All Accounts" or this domain's tenant;
                        // either one is enough to grant access.
                        Criteria crit = new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping","LOGIN_ID"),loginId,0);
			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping","TYPE_OF_DATA"),DelegationUtil.RESULT_DATA,0));
			crit = crit.and(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping","WAAD_TENANT_ID"),"All Accounts",0).or(new Criteria(Column.getColumn("ADMPUsersWAADAccountMapping","WAAD_TENANT_ID"),waadTenantId ,0)));
                        DataObject dataObj  = CommonUtil.getPersistence().get("ADMPUsersWAADAccountMapping",crit);
                        if(dataObj.isEmpty()){
                                return false;
                        }

                        // WAAD_DOMAINS lists all of the tenant's domains; the authorized list is
                        // computed for the login with argument 3.
                        ArrayList<String> allDomainsList = (ArrayList<String>) waadAccountProps.get("WAAD_DOMAINS"); 
                        ArrayList authorizedDomains = HelpdeskUtil.getAuthorizedWaadDomainList(waadDomainId,loginId,3);
                        // When the login is authorized for as many domains as the tenant has, an
                        // empty list is stored instead of the full one.
                        if ( allDomainsList != null &&  authorizedDomains.size() == allDomainsList.size() ){
                                authorizedDomains = new ArrayList(); 
                        }
                        reqParams.setDelegatedO365Domains(authorizedDomains);
                        // The OU restriction flag is looked up for this login and tenant with the
                        // "User" type.
                        reqParams.setApplyOURestriction(O365DelegationUtil.getApplyOURestriction(loginId,waadTenantId,"User"));

                }catch(Exception ex){
                        ex.printStackTrace();
                        return false;
                }
                return true;
        }
}
