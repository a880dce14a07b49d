/*
 * Shows the access control entries of one directory object in a popup table, caching them per
 * session in the ADSMADExplorerACLs table. fillTableDataModel resolves the popup data model
 * through init and sets the columns and unique columns from the module's column configuration. It
 * then counts the cached rows for the DN, and when there are none it calls setACELists, which
 * reads the ACLs through ADHandler, localizes them and inserts one row per entry. The cached rows
 * are then read back sorted by ACE_TYPE, and getACLSList turns each one into Properties with an
 * onclick payload for opening the trustee's SID properties.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class ACEPreviewDatasource implements FillDataModel {
 
	protected Long pdmId = 1L;
	protected PopupDataModel pdmObject = null;
	protected PopupReqParams popupReqParams = null;

	public ACEPreviewDatasource() {
		super();
	}

	public void init(PopupReqParams popupreqparams) {
		this.popupReqParams = popupreqparams;
		this.pdmId = popupreqparams.getPDMId();
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupreqparams.getPopupId(), popupreqparams.getLoginId()).getPDM(pdmId);
	}

	@SuppressWarnings("unchecked")
	public void fillTableDataModel(PopupReqParams popupreqparams,
			DataModel idatamodel) {
		
		PopupTableDataModel popupTableModel = (PopupTableDataModel) idatamodel;
		init(popupreqparams);
		Integer selectionType = pdmObject.getIsSingleOrMultiple();
		try{
			Long moduleId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			Long loginId = popupreqparams.getLoginId();
			ArrayList viewColumnDetails = ColumnConfiguration.getViewColumnList(moduleId);
			Boolean isUniqueColumn = false;
			Boolean isUniqueDisplayColumn  = false;
			ArrayList totalColumnconfigurations = ColumnConfiguration.getTotalColumnList(moduleId);
			for (int k=0;k<totalColumnconfigurations.size();k++) {
				HashMap columnConfigMap = (HashMap) totalColumnconfigurations.get(k);
			isUniqueColumn = (Boolean)columnConfigMap.get("IS_UNIQUE_VALUE_COLUMN");
			if(isUniqueColumn) {
				popupTableModel.setUniqueColumnMap(columnConfigMap);
			}
			isUniqueDisplayColumn = (Boolean) columnConfigMap.get("IS_UNIQUE_DISPLAY_COLUMN");
			if(isUniqueDisplayColumn) {
				popupTableModel.setUniqueDisplayColumnMap(columnConfigMap);
			}
			}	
			popupTableModel.setColumnList(viewColumnDetails);
			popupTableModel.setIsSingleOrMultiple(selectionType);
			JSONObject inputParams = popupreqparams.getInputParamsMap();
			String tableName = "ADSMADExplorerACLs";
			String sortBy = "ACE_TYPE";
			String sortByType = Boolean.toString(popupreqparams.getisAscDesc());
			// These are the same column names as keyProps in setACELists, so every column written
			// there is read back here.
			String[] selectColumns = new String[] {"DISTINGUISHED_NAME","ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO","SESSION_ID", "TRUSTEE_SID"};
			String inputDn = inputParams.getString("DISTINGUISHED_NAME");
			String domainName = inputParams.getString("DOMAIN_NAME");
			
			String criteria = "DISTINGUISHED_NAME";
			// This is the number of cached rows for this DN in this session. A null result is
			// treated the same as zero.
			Integer columnIndex = ADViewerUtil.getACLSDOCount(tableName,criteria,inputDn,null,popupreqparams.getSessionId());
			// Load the ACEs from AD only when none are cached for this DN yet
			if(columnIndex == null || columnIndex == 0) {
				setACELists(domainName,inputDn,tableName,loginId,popupreqparams.getSessionId());
			}
			// The read happens after any insert, so opening an object for the first time already
			// shows the entries that were just cached.
			DataObject dataObj = ADViewerUtil.getACLSdataObject(tableName,"DISTINGUISHED_NAME",inputDn,selectColumns,sortBy,sortByType,null,popupreqparams.getSessionId());
			ArrayList tableViewData = getACLSList(dataObj, selectColumns, tableName, domainName);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// This is the message used for an object that has no access control entries.
			popupTableModel.setEmptyDataText(rb.getString("reports.security_acls.error.no_access_control_entries"));
			popupTableModel.setTableViewData(tableViewData);
			popupTableModel.setTotalResultCount(dataObj.size(tableName));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings({ "unchecked" })
	private void setACELists(String domainName, String distinguishedName,String tableName, Long loginId, String sessionId) throws Exception{

		Properties aclsProps=ADHandler.getACLsFromDN(domainName,loginId,distinguishedName);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
		ArrayList aclsList=(ArrayList)aclsProps.get("acls");
		String[] keyProps = { "DISTINGUISHED_NAME","ACE_TYPE","SECURITY_PRINCIPAL","PERMISSION","APPLIES_TO","SESSION_ID", "TRUSTEE_SID"};
		if(!aclsList.isEmpty()){
			for(int i=0;i<aclsList.size();i++){
				Properties props = (Properties)aclsList.get(i);
				if(!props.isEmpty()) {
					Properties values = new Properties();
					values.put("SESSION_ID",sessionId);
					values.put("DISTINGUISHED_NAME",distinguishedName);
					values.put("ACE_TYPE",rb.getString((String)props.get("aceType")));
					values.put("SECURITY_PRINCIPAL",props.get("trustee"));
					values.put("TRUSTEE_SID",props.get("sid"));
					Object object=props.get("permission");
					if( object instanceof List){
						ArrayList permList =(ArrayList)object;
						StringBuffer permissionsBuffer = new StringBuffer();
						// Joins the translated permissions with ", ". For example, two keys that
						// translate to "Read" and "Write" give "Read, Write".
						for(int j=0;j<permList.size();j++){
							if(j > 0) {
								permissionsBuffer.append(", ");
							}
							String temp = (String)permList.get(j);
							String objectTypeStr  = (String)props.get("objectTypeStr");
							// When an object type string is present, each key's text is used as a
							// MessageFormat pattern filled with it, and an empty key is first
							// replaced by the object type string itself before lookup.
							if(objectTypeStr != null ) {
							if (temp.equalsIgnoreCase("")) {
								temp =objectTypeStr;
							}
							temp = MessageFormat.format(rb.getString(temp),objectTypeStr);
							}
							else {
								temp =rb.getString(temp);
							}
							temp = temp.trim();
							if(temp.startsWith(" ")) {
								temp = temp.substring(1, temp.length());
							}
							permissionsBuffer.append(temp);
						}
						values.put("PERMISSION", permissionsBuffer.toString());
					} else if (object instanceof String) {
						String permString = (String)object;
						values.put("PERMISSION", rb.getString(permString));
					} else{
						// Any other value type leaves PERMISSION unset for this row, but the row
						// is still added.
						System.out.println("Not matched with any java objects listed above");
					}
					// When appliesToObject is "true" (in any case), appliesTo is inserted into a
					// pattern. Otherwise appliesTo is itself a bundle key.
					if(props.get("appliesToObject") != null && ((String)props.get("appliesToObject")).equalsIgnoreCase("true")) {
						values.put("APPLIES_TO",MessageFormat.format(rb.getString("admp.common.permissions.appliesTo_user_objects"),props.get("appliesTo")));
					} else {
						values.put("APPLIES_TO",rb.getString((String)props.get("appliesTo")));
					}
					ADViewerUtil.addACLS(tableName,keyProps,values);
				}
			}
		}
	}
	
	@SuppressWarnings({ "unchecked" })
	private ArrayList getACLSList(DataObject dataObj, String[] keyProps, String tableName, String domainName){
		ArrayList list = new ArrayList();
		try {
			Iterator it = dataObj.getRows(tableName);
			while(it.hasNext()) {
				Row row = (Row)it.next();
				Properties props = new Properties();
				for(int i=0 ; i < keyProps.length ; i++) {
					String s = keyProps[i];
					if(row.get(s) != null) {
						props.put(s, row.get(s));
					}
				}
				// The payload tells the client to open the trustee's SID properties in the given
				// domain.
				JSONObject onclickParams = new JSONObject();
				onclickParams.put("ACTION", "openSIDProperties");
				onclickParams.put("DOMAIN", domainName);
				onclickParams.put("SID", (String)props.get("TRUSTEE_SID"));
				props.put("ONCLICK_PARAMS", onclickParams);
				list.add(props);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}

	public void fillTreeDataModel(PopupReqParams popupreqparams,
			DataModel idataModel) {
		
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,
			DataModel idatamodel) {
	   
		
	}

	@Override
	public void fillSearchDataModel(PopupReqParams reqParams, DataModel idatamodel) {
		
		
	}

}
