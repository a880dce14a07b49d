/*
 * Fills the share-permission popup table for one folder. It reads the column layout from the
 * module's admin custom view and marks the unique value and display columns. It then takes the
 * location, generation id, report id and sort column from the request's input JSON. Report 951
 * gets its rows from the inherited getSharePermissions overload keyed by location and generation
 * id. Every other report reads rows cached per session in ADSMShareACLs, and setACELists first
 * loads them through ADHandler when the session holds none for that folder.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;

public class NTFSSharePermissionDatasource extends FolderSelectionDataSource
{
	/**
	 * Starts at 1 and is replaced by the request's PDM id in init, which also sets pdmObject and
	 * popupReqParams for the other methods.
	 */
	protected Long pdmId = 1L; //default PDMId
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams=null;

	@Override
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		pdmObject  = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		init(popupreqparams);
		// init and this read sit outside the try, so a failed popup lookup propagates to the
		// caller instead of being printed.
		Integer selectionType = pdmObject.getIsSingleOrMultiple();
		try
		{
			Long CVId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			Long loginId = popupReqParams.getLoginId();
			AdventNetResourceBundle rb = popupReqParams.getRb();
			popupTableModel.setEmptyDataText(rb.getString("reports.share_permissions.error.no_access_control_entries"));
			ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(CVId);
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(CVId);
			for(int k=0;k<totalColumn.size();k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				// Each column map must carry both flags: unboxing a missing one throws, and the
				// catch then ends the fill with no columns set.
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			popupTableModel.setColumnList(viewColumnList);
			popupTableModel.setIsSingleOrMultiple(selectionType);
			org.json.JSONObject obj = popupReqParams.getInputParamsMap();
			String shareName = obj.optString("SHARE_NAME", null);
			String folderLocation = obj.optString("LOCATION",null);
			String genId =  obj.optString("generationId", "0");
			Integer reportId = obj.optInt("reportId");
			// Sorting defaults to ACE_TYPE, and the direction is passed on as the string "true" or
			// "false".
			String col_name = obj.optString("COLUMN_NAME","ACE_TYPE");
			String isAsc = Boolean.toString(popupReqParams.getisAscDesc());
			// The same array names the columns written by setACELists and the columns read back,
			// so inserted and selected fields line up.
			String[] keyProps = {"FOLDER_LOCATION", "ACE_TYPE","SECURITY_PRINCIPAL","PERMISSIONS", "APPLIES_TO","SESSION_ID","INHERITED_ACE","TRUSTEE_SID"};
			ArrayList shareList = null;
			String domainDN = popupReqParams.getDomainName();
			String domainName = "";
			// When the request value does not resolve as a DN, it is taken as a plain domain name,
			// and its naming context is written back into the request for later calls.
			if(domainDN != null) {
				domainName = DomainUtil.getDomainName(domainDN);
				if(domainName == null){
					domainName = domainDN;
					domainDN = DomainUtil.getDefaultNamingContext(domainName);
					popupReqParams.setDomainName(domainDN);
				}
			}
			DataObject dataObj = null;
			String tableName = "";
			ArrayList inputList = new ArrayList();

			if( obj.has("trusteesList"))
			{
				org.json.JSONObject inputMap = (org.json.JSONObject) obj.get("trusteesList");
				// The resolved trustee DNs are used only by the cached-table branch below.
				inputList = ReportsUtil.getInputDNs(inputMap, loginId, domainName);
			}

			if(reportId.intValue() == 951)
			{
				ArrayList tableViewData = getSharePermissions(folderLocation,genId,"share",rb,domainName);
				popupTableModel.setTableViewData(tableViewData);
				popupTableModel.setTotalResultCount(tableViewData.size());
			}
			else {
				tableName = "ADSMShareACLs";
				Integer count = ADViewerUtil.getACLSDOCountForSession(tableName,"FOLDER_LOCATION",folderLocation,null, popupReqParams.getSessionId());
				// A null or zero count for this session and folder triggers one load, and later
				// calls in the same session reuse the stored rows.
				if(count == null || count.intValue() == 0){
					setACELists(domainName, folderLocation, tableName, keyProps, loginId, popupReqParams.getSessionId());
				}

				dataObj = ADViewerUtil.getACLSdataObjectForSession(tableName, "FOLDER_LOCATION", folderLocation, keyProps, col_name, isAsc, popupReqParams.getSessionId());
				ArrayList tableViewData = getSharePermissions(dataObj, keyProps, tableName, domainName, inputList);
				popupTableModel.setTableViewData(tableViewData);
				// The total comes from the full DataObject, not from the size of the built view
				// list.
				popupTableModel.setTotalResultCount(dataObj.size(tableName));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads the bundle from the popupReqParams field, so init must have run first.
	 */
	private void setACELists(String domainName, String folderLocation, String tableName ,String[] keyProps, Long loginId, String sessionId) {

			System.out.println("Acl list is Empty");
			ArrayList aclsList = new ArrayList();
			try {
				AdventNetResourceBundle rb = popupReqParams.getRb();
				aclsList = ADHandler.getSharePermissions(domainName, loginId, folderLocation);
				if(!(aclsList.isEmpty())){
					int maxRows = 1000;
					ArrayList<Properties> valuesList = new ArrayList<>();
					for(int i=0;i<aclsList.size();i++)
					{
						Properties props = (Properties) aclsList.get(i);
						Properties values = new Properties();
						values.put("SESSION_ID", sessionId);
						values.put("FOLDER_LOCATION", folderLocation);
						// aceType, inheritedAce and appliesTo are used as resource keys, so each
						// row stores localized text rather than raw values.
						values.put("ACE_TYPE", rb.getString((String)props.get("aceType")));
						values.put("SECURITY_PRINCIPAL", props.get("trustee"));
						values.put("INHERITED_ACE", rb.getString((String)props.get("inheritedAce")));
						values.put("TRUSTEE_SID", props.get("sid"));
						Object object = props.get("permission");
						values.put("PERMISSIONS", splitPermissions(object, rb));
						values.put("APPLIES_TO", rb.getString((String)props.get("appliesTo")));
						valuesList.add(values);
						// Rows are written in batches. The first write happens at i = 1001 and
						// holds rows 0 to 1001 (1002 rows). maxRows then becomes 2000, so the next
						// write is at i = 2001 with 1000 rows.
						if(i > maxRows){
							ADViewerUtil.addACLS("ADSMShareACLs", keyProps, valuesList);
							valuesList.clear();
							maxRows = maxRows+1000;;
						}
					}
					// Writes whatever is left after the last batch, for example rows 2002 to 2499
					// for 2500 entries.
					if(!(valuesList.isEmpty())){
						ADViewerUtil.addACLS("ADSMShareACLs", keyProps, valuesList);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}




}
