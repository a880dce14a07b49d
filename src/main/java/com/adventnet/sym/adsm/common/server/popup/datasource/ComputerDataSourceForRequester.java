/*
 * Lists computers in popups for requesters, with a table fill and a search fill. Both fills use
 * the default view for computer modify requests and take the OU list and exclude-child flag from
 * the workflow requester settings. Both store that flag in a field that `getCriteria` reads when
 * it chooses how to match OUs. The table uses a "*text*" pattern and the search fill a "text*"
 * prefix. The page is fetched with the built criteria, but the total comes from a separate count
 * call given the pattern, the OU list and the flag.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupSearchDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

public class ComputerDataSourceForRequester implements FillDataModel {
	
	protected Long pdmId = (long)1;
	
	protected PopupDataModel pdmObject = null;
	
	protected PopupReqParams popupReqParams = null;
	
	/**
	 * Written by each fill method before it calls `getCriteria`. Calling `getCriteria` without a
	 * fill first leaves it at false.
	 */
	protected Boolean isExcludeChildOu = false;
	
	/**
	 * Resolves the popup selection from the singleton by popup id and login id, then the data
	 * model for the PDM id. `getCriteria` depends on both fields.
	 */
	public void init(PopupReqParams popupReqParams){
		//Getting Infos from PopupReqParams
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		//Initializing PDMObject
		pdmObject = (PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId())).getPDM(pdmId);
	}
	
	
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		
		Connection connection = null;
		DataSet dataSet = null;
		
		init(popupReqParams);
		
		try {
			ResourceBundleMgr.getInstance().getBundle();
			//getting view
			Long cvId = ColumnConfiguration.getDefaultCvId("COMPUTERMODIFYREQ");
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			for(int k=0;k<totalColumn.size();k++) {
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				// Records the columns flagged as the unique value and the unique display column,
				// taken from the full list, not only the visible columns.
				if(isUniqueColumn) {
					popupTableModel.setUniqueColumnMap(map);
				}
				
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			DataObject dataObj;
			ArrayList column = new ArrayList();
			column = popupTableModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId =  popupReqParams.getLoginId();
			
			// There is no fallback to a selected domain here, unlike in `ComputerDataSource`; the
			// request's naming context is used as given.
			String domainName = DomainUtil.getDomainName(defaultNamingContext);
			// Must be stored before `getCriteria` runs, because it decides between equality and
			// ends-with OU matching there.
			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
			ArrayList list =  new ArrayList();
			list = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
			
			// Passing false makes `getCriteria` build a "*text*" pattern from the raw search text
			// on its own.
			Criteria criteria = this.getCriteria(column, domainName, loginId,list,false);
			int count = 0;
			// This wrapped text ("pc" becomes "*pc*", empty becomes "*") feeds only the count call
			// below; the criteria were already built.
			if(!searchTxt.equals(""))
				searchTxt = "*"+searchTxt+"*";
			else 
				searchTxt = "*";
			// Refreshing comes after the criteria are built but before the fetch and the count,
			// which both read the refreshed data.
			if(this.popupReqParams.getRefreshFlag().equalsIgnoreCase("true")) {
				DomainHandler.updateDomainDatas(domainName, loginId,new String[] {"Computer"});
			}
			dataObj = ComputerMgmtHandler.getComputerListDO(defaultNamingContext, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			// The total is computed from the pattern, the OU list and the flag, not from
			// `criteria`, so both must express the same scope for paging to agree.
			count = ComputerMgmtHandler.getComputerCount(domainName, searchTxt, list,isExcludeChildOu);
			popupTableModel.setTableDataWithDO(dataObj,"ADSMComputerGeneralDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		} catch (Exception exp) {
			exp.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		
	}
	
	/**
	 * Combines the search and the OU scope with AND. `isInputSearch` picks a prefix pattern over a
	 * contains pattern, and the method returns the partial result if an exception occurs.
	 */
	protected Criteria getCriteria(ArrayList column ,String domainName, Long loginId,ArrayList ouList,Boolean isInputSearch)
	{
		Criteria crit = null;
		try{
			// For Search
			if(pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
			{
				Criteria columnSearchCriteria = null;
				String searchText = popupReqParams.getSearchTxt();
				if((searchText!=null) && (!searchText.equals("")))
				{
					HashMap mapDetails = null; 
					// For the search text "pc", input search gives "pc*", otherwise "*pc*". Each
					// view column is tested and the results are ORed.
					if(isInputSearch) {
						searchText = searchText + "*";
					}else {
						searchText = "*"+searchText+"*";
					}
					for(int index = 0; index < column.size(); index++)
					{
						mapDetails = (HashMap)column.get(index);
						if(columnSearchCriteria ==null){
							columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, 2);
						}else{
							columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText, 2) );
						}
					}
					if(crit==null)
						crit = columnSearchCriteria;
					else
						crit = crit.and(columnSearchCriteria);
				} 
			}
			
			// A null or empty OU list adds no scope condition, so only the search part, or null,
			// is returned.
			if((ouList!=null)&&(!ouList.isEmpty())){
				Criteria ouCrit = null;
				// The flag set by the fill method selects equality matching for the listed OUs
				// only, or ends-with matching that also covers child OUs.
				if(isExcludeChildOu) {
					ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", ouList);	
				}else {
					ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", ouList);
				}
				
				if(crit==null){
					crit = ouCrit;
				}else{
					crit = crit.and(ouCrit);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * Works like the table fill but for the typeahead search model. It uses prefix matching and
	 * does no refresh.
	 */
	@Override
	public void fillSearchDataModel(PopupReqParams popupReqParams,
			DataModel iDataModel) {
		PopupSearchDataModel popupSearchModel = (PopupSearchDataModel)iDataModel;
		
		Connection connection = null;
		DataSet dataSet = null;
		
		init(popupReqParams);
		
		try {
			ResourceBundleMgr.getInstance().getBundle();
			//getting view
			Long cvId = ColumnConfiguration.getDefaultCvId("COMPUTERMODIFYREQ");
			popupSearchModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			for(int k=0;k<totalColumn.size();k++) {
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn) {
					popupSearchModel.setUniqueColumnMap(map);
				}
				
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupSearchModel.setUniqueDisplayColumnMap(map);
				}
			}
			ArrayList column = new ArrayList();
			column = popupSearchModel.getColumnList();
			String searchTxt = popupReqParams.getSearchTxt();
			String defaultNamingContext = popupReqParams.getDomainName();
			Long loginId =  popupReqParams.getLoginId();
			DataObject dataObj;
			String domainName = DomainUtil.getDomainName(defaultNamingContext);
			// Stored in the field before `getCriteria`, which reads it.
			isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
			ArrayList list =  new ArrayList();
			list = WFRequesterUtil.getOUListWithExcludeChildCheck(domainName, loginId, isExcludeChildOu);
			// Passing true makes the search conditions use the "text*" prefix pattern.
			Criteria criteria = this.getCriteria(column, domainName, loginId,list,true);
			// Matches the prefix form used in the criteria: "pc" becomes "pc*" and empty becomes
			// "*", so the count and the page agree.
			if(!searchTxt.equals(""))
				searchTxt = searchTxt+"*";
			else 
				searchTxt = "*";
			dataObj = ComputerMgmtHandler.getComputerListDO(defaultNamingContext, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria);
			int count = ComputerMgmtHandler.getComputerCount(domainName, searchTxt, list,isExcludeChildOu);
			popupSearchModel.setSearchDataWithDO(dataObj,"ADSMComputerGeneralDetails");
			popupSearchModel.setTotalResultCount(count);
			popupSearchModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		} catch (Exception exp) {
			exp.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

}
