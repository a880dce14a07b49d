/*
 * Builds the tabs of a role permissions popup. fillTableDataModel stores the request's PDM id on
 * the model, and setTabRoles then reads the ADSMPopupActionSelMapping rows for that id in PRIORITY
 * order. Each row becomes a Hashtable of tab attributes plus a role list. setRoleListForTab
 * chooses how HelpDeskRoleUtil builds that list, based on the tab's action id and on whether the
 * model matches the one getNotificationDataModelId finds. getReqRoleIdList supplies the action ids
 * mapped to the tab. The tree, add/remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPActionDetailsHandler;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.HelpDeskRoleUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.ADMPRolePermissionsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ADMPRolePermissionsDataSource implements FillDataModel
{
	private void setTabRoles(ADMPRolePermissionsDataModel rpdm){
		try
		{
			Long dataModelId = rpdm.getPopupDataModelId();
			ArrayList tabs = new ArrayList();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMPopupActionSelMapping"));
			Criteria modelIdCri = new Criteria(Column.getColumn("ADSMPopupActionSelMapping","POPUP_DATA_MODEL_ID"),rpdm.getPopupDataModelId(),0);
			selectQuery.setCriteria(modelIdCri);
			selectQuery.addSelectColumn(Column.getColumn("ADSMPopupActionSelMapping", "*"));
			selectQuery.addSortColumn(new SortColumn("ADSMPopupActionSelMapping", "PRIORITY", true));
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			// The action details are loaded once and shared by every tab's role lookup. With no
			// mapping rows, the model gets an empty tab list.
			if(!dataObj.isEmpty()){
				DataObject actionDetailsDO = ADMPActionDetailsHandler.getActionDetailsObj();
				Iterator rows =  dataObj.getRows("ADSMPopupActionSelMapping");
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					// Hashtable rejects null values, so a null column in any row throws here. The
					// catch below then skips setTabs, and the model keeps its earlier tabs.
					Hashtable tab = new Hashtable();
					tab.put("actionTabId", (Long)row.get("POPUP_ACTION_TAB_ID"));
					tab.put("actionTabName", (String)row.get("POPUP_ACTION_TAB_NAME"));
					tab.put("priority",(Integer)row.get("PRIORITY"));
					tab.put("isDefaultSelected",(Boolean)row.get("IS_DEFAULT_SELECTED"));
					tab.put("actionTabDesc",(String)row.get("POPUP_ACTION_TAB_DESC"));
					tab.put("isCheckboxNeeded",(Boolean)row.get("IS_CHECKBOX_NEEDED"));
					tab.put("ActionId",(Long)row.get("ACTION_ID"));
					// Note the argument order: ACTION_ID is passed as tabActionId and
					// POPUP_ACTION_TAB_ID as tabId.
					tab.put("tabRolesList",setRoleListForTab(actionDetailsDO, (Long)row.get("ACTION_ID"),(Long)row.get("POPUP_ACTION_TAB_ID"),rpdm));
					tabs.add(tab);
				}
			}
			rpdm.setTabs(tabs);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Runs the notification model lookup query once for every tab it is called for. If an
	 * exception occurs, it returns the list assigned so far, which is empty if none was assigned.
	 */
	private ArrayList setRoleListForTab(DataObject dataObj,Long tabActionId,Long tabId,ADMPRolePermissionsDataModel rpdm){
		ArrayList roleList = new ArrayList();
		Long NOTIFICATION_POPUP_DATA_MODEL_ID = getNotificationDataModelId();
		try{
			ArrayList<Long> reqRoleIdList = getReqRoleIdList(tabId);
			// Tabs other than management and Office 365 use their own action id, except
			// orchestration, which uses the management action id through
			// gettingRoleListForActionIds. Management and Office 365 tabs differ in only one
			// numeric argument, chosen by whether this model is the notification model.
			if(!tabActionId.equals(DelegationUtil.MANAGEMENT_TAB_ACTION_ID) && !tabActionId.equals(DelegationUtil.OFFICE365_TAB_ACTION_ID)) {
				if(tabActionId.equals(DelegationUtil.ORCHESTRATION_TAB_ACTION_ID)){
					roleList = HelpDeskRoleUtil.gettingRoleListForActionIds(dataObj,DelegationUtil.MANAGEMENT_TAB_ACTION_ID,0,5,1,reqRoleIdList);
				} else {
					roleList = HelpDeskRoleUtil.gettingRoleList(dataObj,tabActionId,0,3,-1,reqRoleIdList);
				}
			} else {
				if(rpdm.getPopupDataModelId().equals(NOTIFICATION_POPUP_DATA_MODEL_ID)){
					roleList = HelpDeskRoleUtil.gettingRoleList(dataObj,tabActionId,0,5,1,reqRoleIdList);
				} else {
					roleList = HelpDeskRoleUtil.gettingRoleList(dataObj,tabActionId,0,4,1,reqRoleIdList);
				}
			}
		}
		catch( Exception e){
			e.printStackTrace();
		}
		return roleList;
	}
	/**
	 * Returns POPUP_DATA_MODEL_ID from the last row with tab id 5 in PRIORITY order. It returns 0
	 * when there is no such row or the query fails.
	 */
	private Long getNotificationDataModelId(){
		Long dataModelId = 0L;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSMPopupActionSelMapping"));
			Criteria modelIdCri = new Criteria(Column.getColumn("ADSMPopupActionSelMapping","POPUP_ACTION_TAB_ID"),5L,0);
			selectQuery.setCriteria(modelIdCri);
			selectQuery.addSelectColumn(Column.getColumn("ADSMPopupActionSelMapping", "*"));
			selectQuery.addSortColumn(new SortColumn("ADSMPopupActionSelMapping", "PRIORITY", true));
			DataObject dataObj = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObj.isEmpty()){
				Iterator rows =  dataObj.getRows("ADSMPopupActionSelMapping");
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					dataModelId = (Long)row.get("POPUP_DATA_MODEL_ID");
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return dataModelId;
	}
	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel idataModel)
	{
		ADMPRolePermissionsDataModel rpdm = (ADMPRolePermissionsDataModel) idataModel;
		// The model id must be set before setTabRoles, which filters the mapping rows by it.
		rpdm.setPopupDataModelId(popupreqparams.getPDMId());
		setTabRoles(rpdm);
	}
	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel)
	{
		
	}
	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idatamodel)
	{
		
	}
	/**
	 * Collects the ACTION_ID values mapped to the tab, in the order the rows are read. It returns
	 * an empty list when there are no rows or the query fails.
	 */
	public static ArrayList<Long> getReqRoleIdList(Long tabId){
		ArrayList<Long> roleIdList = new ArrayList<Long>();
		try{
				Criteria criteria = new Criteria(Column.getColumn("RolePermissionPopupToActionId", "POPUP_ACTION_TAB_ID"),tabId,0);
				DataObject dataObj = CommonUtil.getPersistence().get("RolePermissionPopupToActionId",criteria);
				if(!dataObj.isEmpty())
				{
					Iterator it = dataObj.getRows("RolePermissionPopupToActionId");
					while(it.hasNext())
					{
						Row row = (Row) it.next();
						roleIdList.add((Long)row.get("ACTION_ID"));
					}
				}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return roleIdList;
	}
	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idatamodel)
	{
		
	}
}
