/*
 * Serves the rows for a G Suite group picker popup. fillTableDataModel first copies per-request
 * state through init, optionally refreshes groups from the cloud, and loads the column view. It
 * then queries GAppsGroupGeneralDetails with the filter from getCriteria, sorts by GROUP_NAME and
 * cuts out the requested page. The filter always pins the configured domain id, then adds the
 * search text across the view columns and the user's delegated G Suite domains. The tree,
 * add/remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.iam.GAppsRefreshListener;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class GAppsGroupDataSource implements FillDataModel{

	/**
	 * Per-request state set by init and read by getCriteria and the paging step. Every init call
	 * overwrites it, so concurrent requests on one instance would share these fields.
	 */
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	private int startIndex;
	private int endIndex;
	
	public void init(PopupReqParams reqParams) {
		this.popupReqParams = reqParams;
		pdmId = reqParams.getPDMId();
		// Looks up the popup's data model definition for this popup, login and PDM id; its module
		// name picks the column view and its single/multiple mode is passed to the table model.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(reqParams.getPopupId(), reqParams.getLoginId()).getPDM(pdmId);
		// The subList call below treats startIndex as 1-based and endIndex as the inclusive last
		// row.
		startIndex = reqParams.getStartingIndex();
		endIndex = reqParams.getToIndex();
	}
	
	/**
	 * Builds the query filter as domain id AND (search over the view columns) AND (delegated
	 * domain match), dropping each optional part that comes out null. Call init first, because it
	 * reads popupReqParams.
	 */
	public Criteria getCriteria(String domainName,Long waadDomainId,ArrayList column) {
		
		Criteria domainCriteria = null;
		
		Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId,this.popupReqParams.getLoginId());
		// The domain id compared here comes from the stored G Suite configuration for this id and
		// login, not straight from the argument.
		domainCriteria = new Criteria(Column.getColumn("GAppsGroupGeneralDetails","WAAD_DOMAIN_ID"),gAppsConfigProp.get("WAAD_DOMAIN_ID"), 0);
		
		HashMap mapDetails = null;
		String searchText = this.popupReqParams.getSearchTxt();
		
		// Each backslash is doubled before the text goes into a pattern, so a\b becomes a\\b.
		searchText = searchText.replace("\\", "\\\\");
	    
		Criteria temp = null;
		
		if ((searchText!=null) && (!searchText.equals(""))) {
			// The text is wrapped in asterisks once, before the loop, and the same pattern is used
			// for every column.
			searchText ="*"+searchText+"*";
			// One criterion per view column, OR-ed together. With columns GROUP_NAME and
			// GROUP_EMAIL and text "dev", a row passes if either column matches *dev*. With an
			// empty column list, temp stays null and no search filter is added.
			for(int index = 0;index < column.size();index++) {
				mapDetails = (HashMap) column.get(index);
				if(temp == null) {
					temp = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")), searchText, 12);	
				} else {
					temp = temp.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"),(String)mapDetails.get("COLUMN_NAME")), searchText, 12));
				}
			}		
		}
		if(temp != null) {
			domainCriteria = domainCriteria.and(temp);
		}
		
		
		JSONObject jsonObject = this.popupReqParams.getInputParamsMap();
		
		Boolean isWorkflow= false;
		// isWorkflow defaults to false when the input params lack the key.
		if(jsonObject.has("isWorkflow")){
			isWorkflow = jsonObject.getBoolean("isWorkflow");
		}
		
		ADMPAuthObject authObject = this.popupReqParams.getAuthObject();
		ArrayList delegatedGSuiteDomains = authObject.getDelegatedIamAppDomains(domainName, new int[]{2});
		// In workflow mode the delegated list is replaced with an empty one, so no
		// delegated-domain filter is added below.
		if(isWorkflow) {
			delegatedGSuiteDomains = new ArrayList();
		}
		
		// Restrict groups to the G Suite domains delegated to the logged-in user
		Criteria domainAuthCriteria = null;
		// One GROUP_EMAIL criterion per delegated domain, OR-ed together. For example, a.com and
		// b.com give two criteria with values "@a.com" and "@b.com", and that group is then AND-ed
		// onto the filter.
		if (delegatedGSuiteDomains.size() > 0) {
			
			Iterator i = delegatedGSuiteDomains.iterator();
			while (i.hasNext()) {
				String gSuiteDomain = (String) i.next();
				if(domainAuthCriteria != null) {
					domainAuthCriteria = domainAuthCriteria.or(new Criteria(Column.getColumn("GAppsGroupGeneralDetails","GROUP_EMAIL"), "@"+gSuiteDomain, 11));
				} else {
					domainAuthCriteria = new Criteria(Column.getColumn("GAppsGroupGeneralDetails","GROUP_EMAIL"), "@"+gSuiteDomain, 11);
				}
			}
		}
		if(domainAuthCriteria != null) {
			domainCriteria = domainCriteria.and(domainAuthCriteria);
		}
		
		return domainCriteria;
	}

	@Override
	public void fillTableDataModel(PopupReqParams reqParams,
			DataModel iDataModel) {
		
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		
		Connection connection = null;
		DataSet dataSet = null;
		int totalCount = 0;
		
		init(reqParams);
		
		String domainName = this.popupReqParams.getDomainName();
		Long loginId = this.popupReqParams.getLoginId();
		String tableName = "GAppsGroupGeneralDetails";
		Long waadDomainId = reqParams.getGAppsWaadDomainId();
		
		// Only the string "true", in any case, triggers a cloud refresh before the query, and its
		// status table is attached to the model. This runs outside the try, so its exceptions
		// reach the caller.
		if("true".equalsIgnoreCase(reqParams.getRefreshFlag())) {
			Hashtable status = GAppsRefreshListener.updateGroupsFromCloud(waadDomainId,loginId);
			popupTableModel.setStatus(status);
		}
		
		try {
			
			// The column view is looked up with DelegationUtil.ADMIN_LOGIN_ID rather than the
			// requesting login.
			Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// Hands the column maps flagged as unique value or unique display to the model. Both
			// flags are unboxed directly, so every map is expected to carry them.
			for(int k =0 ;k< totalColumn.size();k++){
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if( isUniqueColumn )
				{	
					popupTableModel.setUniqueColumnMap(map);
				}
				
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN"); 
				if( isUniqueDisplayColumn ) 
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			
			// The search runs over the view column list set just above, so that list must be set
			// first.
			Criteria cri = this.getCriteria(domainName,waadDomainId,popupTableModel.getColumnList());
			DataObject dataObj = DataAccess.get(tableName, cri);
			SortColumn sortCol = new SortColumn(tableName,"GROUP_NAME", true,false);
			dataObj.sortRows(tableName,new SortColumn[]{sortCol});
			popupTableModel.setTableDataWithDO(dataObj, tableName);
			 
			// totalCount is taken from the full result before slicing, so the model reports the
			// overall match count.
			totalCount = popupTableModel.getTableData().size();
			// Clamps the page end. For start 11, to 20 and 15 rows, endIndex becomes 15 and
			// subList(10, 15) returns rows 11 to 15.
			if(endIndex>totalCount){
				endIndex = totalCount;
			}
			List tableData = popupTableModel.getTableData().subList(startIndex-1,endIndex);
			popupTableModel.setTableData(tableData); 
			
			popupTableModel.setTotalResultCount(totalCount);
			popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {
		
		
	}

}
