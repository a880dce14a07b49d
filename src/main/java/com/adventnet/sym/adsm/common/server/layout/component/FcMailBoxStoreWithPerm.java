/*
 * Holds one layout field's mailbox store choice, kept as a store DN plus a display name along with
 * a list of folder permissions, and moves it between the layout tables, JSON, CSV, bulk-management
 * rows and directory attributes. init fills the state either from stored rows (the store row in
 * the layout data table and permission rows in FcPermissionVals) or from a JSON object with the
 * same keys that serializeToJSONObject writes. addRow and updateRow write the same state back into
 * a DataObject. The mail stores array is a list of server objects, each with a "mailBoxServer"
 * name and a "mailBoxStores" array, and setValuesFromAD adds to it when the directory names a
 * server or store the list lacks.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMailBoxStoreWithPerm extends Component{
	/**
	 * Starts as "" and is compared with equals in several methods (hasEmptyValue,
	 * setValueForBulkDisplay, getRuleFieldListDisplayValue), so it must not be null when those
	 * run.
	 */
	private String storeDN						= "";
	private String storeName					= "";
	/**
	 * Each entry is an object with a "mailBoxServer" string and a "mailBoxStores" array; it stays
	 * empty unless init loads it, JSON supplies it or setValuesFromAD adds to it.
	 */
	private JSONArray mailStoresjsonArr			= new JSONArray();
	/**
	 * New permissions are appended here, while setFolderPermission replaces the whole list
	 * reference.
	 */
	private ArrayList<FcPermission> folderPermissions	= new ArrayList<>();
	
	@Override
	public void init(FcLayoutField fcLayoutField){
		// An empty JSON object makes the two-argument init load from the database instead of from
		// JSON.
		init(fcLayoutField,new JSONObject());
	}
	
	@Override
	public void init(FcLayoutField fcLayoutField,JSONObject fcComponentJsonObject) {
		super.init(fcLayoutField);
		DataObject dataObject;
		if (fcComponentJsonObject.length() == 0) {
			Criteria cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), 0);
			try {
				dataObject = CommonUtil.getPersistence().get(this.layoutDatatableName, cri);
				if(!dataObject.isEmpty()){
					// Only the first matching row is used: its VALUE column holds the store DN and
					// its LABEL column holds the display name.
					Row r = (Row) dataObject.getFirstRow(this.layoutDatatableName);
					this.storeDN 	= (String) r.get("VALUE");
					this.storeName 	= (String) r.get("LABEL");
					// The store list is fetched only when the field has a non-empty domain name;
					// otherwise it keeps its current value, which is empty by default.
					if(fcLayoutField.getDomainName()!=null && !fcLayoutField.getDomainName().equals("")){
						JSONArray mailStoresjsonArr = FcLayoutUtil.getMailBoxStoreDetails(fcLayoutField.getDomainName(),fcLayoutField.getAdventNetResourceBundle());
						this.setMailStoresjsonArr(mailStoresjsonArr);
					}
				}
			} catch (Exception e) {
				// A failure here leaves the defaults in place, and the permission rows below are
				// still loaded.
				e.printStackTrace();
			}
			// Each FcPermissionVals row for this layout field becomes one FcPermission, read
			// through the cached persistence layer.
			cri = new Criteria(Column.getColumn("FcPermissionVals","LAYOUT_FIELD_ID"),fcLayoutField.getLayoutFieldId(), 0);
			try {
				dataObject = CommonUtil.getCachedPersistence().get("FcPermissionVals",cri);
				FcPermission permissionObj;
				Iterator it = dataObject.getRows("FcPermissionVals");
				while(it.hasNext()){
					Row r = (Row) it.next();
					permissionObj = new FcPermission();
					permissionObj.setValuesFromDataRow(r);
					this.folderPermissions.add(permissionObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// getString and getJSONArray throw on a missing key, which stops the remaining
				// reads; values already assigned are kept.
				this.storeDN		= fcComponentJsonObject.getString("storeDN");	
				this.storeName		= fcComponentJsonObject.getString("storeName");
				this.mailStoresjsonArr    = fcComponentJsonObject.getJSONArray("mailBoxStoresList");
				JSONArray folderPermsJSONArray = fcComponentJsonObject.getJSONArray("folderPermissions");
				for (int index =0; index<folderPermsJSONArray.length();index++) {
			   		JSONObject permissionObject = folderPermsJSONArray.getJSONObject(index);
					FcPermission permission		= new FcPermission(permissionObject);
					this.folderPermissions.add(permission);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public JSONObject serializeToJSONObject(){
		JSONObject fcMailBoxStoreJsonObject = new JSONObject();
		try {
			// These keys are the ones the JSON branch of init reads, so the output can be passed
			// back into init.
			fcMailBoxStoreJsonObject.put("storeDN", this.storeDN);
			fcMailBoxStoreJsonObject.put("storeName", this.storeName);
			fcMailBoxStoreJsonObject.put("mailBoxStoresList", this.mailStoresjsonArr);
			JSONArray folderPermsJSONArray = new JSONArray();
			FcPermission permissionObj;
			for (int index=0;index<this.folderPermissions.size();index++) {
				permissionObj = this.folderPermissions.get(index);
				folderPermsJSONArray.put(permissionObj.serializeToJSONObject());
			}
			fcMailBoxStoreJsonObject.put("folderPermissions", folderPermsJSONArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fcMailBoxStoreJsonObject;
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
		// 0L marks an ordinary add rather than a cross-copy from a template component.
		addRow(fcFieldRow, dataObj, 0L);
	}
	
	@Override
	public void addRow(Row fcFieldRow, DataObject dataObj,Long crossCopyTemplateComponentId) throws DataAccessException {
		FcPermission permissionObj;
		// An ordinary add writes the store row plus one row per folder permission; a cross-copy
		// writes only the store row, so permissions are not copied.
		if(crossCopyTemplateComponentId == 0L){
			Row r = new Row(this.layoutDatatableName);
			r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("LABEL",this.storeName);
			r.set("VALUE",this.storeDN);
			dataObj.addRow(r);
			for (int index=0;index<this.folderPermissions.size();index++) {
				permissionObj = this.folderPermissions.get(index);
				dataObj.addRow(permissionObj.getDataRow(fcFieldRow));
			}
		}else{
			Row r = new Row(this.layoutDatatableName);
			r.set("LAYOUT_FIELD_ID",fcFieldRow.get("LAYOUT_FIELD_ID"));
			r.set("LABEL",this.storeName);
			r.set("VALUE",this.storeDN);
			dataObj.addRow(r);
		}
	}
	
	@Override
	public boolean updateRow(FcLayoutField fcLayoutField,DataObject dataObj,Hashtable<Long,JSONObject> errorHandler,AdventNetResourceBundle rb) throws DataAccessException{
		// The field row is looked up by FIELD_ID to obtain its LAYOUT_FIELD_ID, which keys both
		// the store row and the permission rows.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
		try {
			Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
			if (fieldsRow == null){
				return false;
			}
			cri = new Criteria(Column.getColumn(this.layoutDatatableName, "LAYOUT_FIELD_ID"),
					(Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
			Row r = dataObj.getRow(this.layoutDatatableName, cri);
			// Returns false without touching permissions when no store row exists for the field.
			if (r == null){
				return false;
			}
			r.set("LABEL", this.storeName);
			r.set("VALUE", this.storeDN);
			dataObj.updateRow(r);
			FcPermission permissionObj;
			Long fieldId = (Long) fieldsRow.get("LAYOUT_FIELD_ID");
			cri = new Criteria(Column.getColumn("FcPermissionVals","LAYOUT_FIELD_ID"),fieldId, 0);
			// Stored permission rows are merged in first so they are present in dataObj to be
			// deleted; the current list is then added, replacing the old set instead of adding to
			// it.
			dataObj.merge(CommonUtil.getCachedPersistence().get("FcPermissionVals",cri));
			Iterator it = dataObj.getRows("FcPermissionVals", cri);
			while(it.hasNext()){
				Row pRow = (Row) it.next();
				dataObj.deleteRow(pRow);
			}
			for (int index=0;index<this.folderPermissions.size();index++) {
				permissionObj = this.folderPermissions.get(index);
				dataObj.addRow(permissionObj.getDataRow(fieldsRow));
			}
		} catch (Exception e) {
			// Row changes made to dataObj before the exception are not undone; the caller only
			// sees false.
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	@Override
	public boolean isUserChangedValue(FcLayoutField toClientField) {
		boolean returnValue = false;
		// Assumes the other field holds this same component type. Only the DN is compared, so a
		// change to the name or to permissions alone returns false.
		FcMailBoxStoreWithPerm toClientC = (FcMailBoxStoreWithPerm) toClientField.getIComponent();
		if(!toClientC.getStoreDN().equals(this.getStoreDN())){
			returnValue =true;
		}
		return returnValue;
	}
	
	@Override
	public void applyTemplate(FcLayoutField userDataField) {
		Long componentId=userDataField.getComponentId();
		// Values are copied only when the user field's component id is 49. The permission list is
		// shared by reference, not copied.
		if(componentId.intValue()==49){
			FcMailBoxStoreWithPerm userC = (FcMailBoxStoreWithPerm)userDataField.getIComponent();
			this.setStoreName(userC.getStoreName());
			this.setStoreDN(userC.getStoreDN());
			this.setFolderPermission(userC.getFolderPermission());
			logg.log(Level.INFO," Apply Template User field update over the template value "+userC.getStoreDN()+userC.getStoreName());
		}
	}
	
	@Override
	public void setAttributesToAD(FcLayoutField fcLayoutField,boolean isModification) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		// On modification the DN is always sent, even if empty; on creation an empty DN becomes a
		// null attribute value.
		if((isModification) || !hasEmptyValue()) {
			fcAttribute.setAttributeValue(getStoreDN());
		} else {
			fcAttribute.setAttributeValue(null);
		}
	}

	@Override
	public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) {
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
 		FcAttributes fcAttribute = fcAttributesList.get(0);
 		// "0" and "" both give a null attribute for bulk display.
 		if(getStoreDN().equals("0") || getStoreDN().equals("")){
 			fcAttribute.setAttributeValue(null);
 		}else{
 			fcAttribute.setAttributeValue(getStoreDN());
 		}
 	}
	
	@Override
	public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception{
		boolean isFilled = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
		FcAttributes fcAttribute = fcAttributesList.get(0);
		String ldapName = fcAttribute.getAttribLdapName();
		// Each header matching the attribute's LDAP name, ignoring case, overwrites the value, so
		// the last matching column wins. Both DN and name take the same cell because the CSV
		// carries only one value.
		for (int i=0; i<headerVector.size(); i++) {
			String headerLdapName = headerVector.get(i).toString();
			if (ldapName.equalsIgnoreCase(headerLdapName)) {
				this.storeDN = valueVector.get(i).toString();
				this.storeName = valueVector.get(i).toString();
				filledheaders.add(headerLdapName);
				isFilled =true;
			}
		}
		return isFilled;	
	}
	
	@Override
	public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId)throws  DataAccessException{
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();   		
		FcAttributes fcAttr = fcAttributesList.get(0);
		// Skipped for custom fields and for an empty or null DN. The object index row is reused if
		// dataObj already has one, otherwise it is created first, so one object gets a single row.
		if(!fcLayoutField.getIsCustomField() && this.storeDN != null && !this.storeDN.equals("")){
			String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
			if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
				Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
				if(row == null){
					row = new Row(bulkLayoutTableName);
					row.set("OBJECT_INDEX_ID", objectIndexId);
					row.set("OBJECT_INDEX_TYPE", objectIndexType);
					dataObj.addRow(row);
				}			
				row.set(fcAttr.getAttribColumnName(),this.storeDN);
				dataObj.updateRow(row);	
			}			
		}			
	}
	
	@Override
	public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj,Long templateCategoryId,Properties prop) throws DataAccessException{
		boolean hasValue = false;
		ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();   		
		FcAttributes fcAttr = fcAttributesList.get(0);
		String bulkLayoutTableName =fcAttr.getBulkLayoutTableName();
		// Only the first row of the bulk table is read. A null column gives an empty DN and a
		// false return, and the name is set to the DN.
		if (bulkLayoutTableName != null && !bulkLayoutTableName.equals("") && !dataObj.isEmpty() && dataObj.containsTable(bulkLayoutTableName)){
			Row row = dataObj.getFirstRow(bulkLayoutTableName);
			if(row != null){
						if(row.get(fcAttr.getAttribColumnName())!=null){
							hasValue = true;
						}
						this.storeDN =(row.get(fcAttr.getAttribColumnName()) == null )?"":(String)row.get(fcAttr.getAttribColumnName());
						this.storeName = this.storeDN;              
			}
		}
		return hasValue;
	}
	
	@Override
	public boolean hasEmptyValue(){
		if (this.getStoreDN().equals(""))
			return true;
		return false;
	}

	@Override
	public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList,Properties prop,boolean showADValue) {
		fcLayoutField.getFcAttributeList();
		// Each entry in valuesList is a list and only its first element is used: homeMDB gives the
		// store DN and msExchHomeServerName the server, defaulting to "" when absent.
		ArrayList valueList_storeDN = (ArrayList) valuesList.get("homeMDB");
		if(valueList_storeDN!=null){
			String tmpStoreDN = (String) valueList_storeDN.get(0);
			ArrayList valueList_serverDN = (ArrayList) valuesList.get("msExchHomeServerName");
			String tmpServerLegacyDN ="";
			if(valueList_serverDN!=null){
				tmpServerLegacyDN = (String) valueList_serverDN.get(0);
			}
			// The server entry is added before the store check so the store can be looked up and
			// added under that server.
			boolean isMailBoxServerAvailable = checkIsMailBoxServerAvailable(tmpServerLegacyDN);
			if(!isMailBoxServerAvailable){
				addMailBoxServer(tmpServerLegacyDN);
			}
			boolean isMailBoxStoreavailable = FcLayoutUtil.isMailBoxStoreAvailable(this.mailStoresjsonArr,(String)prop.get("domainName"),fcLayoutField.getAdventNetResourceBundle(),tmpServerLegacyDN,tmpStoreDN);
			if(!isMailBoxStoreavailable){
				String storeDisplayName = FcLayoutViewHandler.getMailBoxStoreName(tmpStoreDN);
				// A store is added to the list only when a display name can be derived from its
				// DN.
				if(storeDisplayName != null){
					FcLayoutUtil.addMailBoxStore(this.mailStoresjsonArr,(String)prop.get("domainName"),fcLayoutField.getAdventNetResourceBundle(),tmpServerLegacyDN,tmpStoreDN,storeDisplayName);
				}
			}
			// The directory value is placed on a clone keyed by field id in the container; this
			// component takes the value only when showADValue is true.
			FcLayoutField adField = fcLayoutField.clone();
			((FcMailBoxStoreWithPerm)adField.getIComponent()).setStoreDN(tmpStoreDN);
			((FcMailBoxStoreWithPerm)adField.getIComponent()).setStoreName(tmpStoreDN);
           	adDataContainer.put(adField.getFieldId(),adField);
           	if(showADValue){
	            this.setStoreDN(tmpStoreDN);
	            this.setStoreName(tmpStoreDN);
           	}
        }
	}

	/**
	 * Appends without checking for an existing entry, so callers check with
	 * checkIsMailBoxServerAvailable first to avoid duplicates.
	 */
	public void addMailBoxServer(String serverDN){
		try{
			/*
			 * Adding mailbox server object to mail stores json
			 */
			JSONObject mailServerObj = new JSONObject();
			mailServerObj.put("mailBoxServer",serverDN);
			/*
			 * Add empty store list to each server
			 */
			mailServerObj.put("mailBoxStores",new JSONArray());
			this.mailStoresjsonArr.put(mailServerObj);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/*
	 * Checks whether the mailbox server is already present in the mail stores list
	 */
	public boolean checkIsMailBoxServerAvailable(String serverDN){
		try{
			// Matching ignores case. A missing "mailBoxServer" key or a non-object entry throws
			// and ends in false, which makes setValuesFromAD add the server.
			for(int i=0;i<mailStoresjsonArr.length();i++){
				JSONObject mailServerObj = mailStoresjsonArr.getJSONObject(i);
				String mailServerDN = mailServerObj.getString("mailBoxServer");
				if(mailServerDN.equalsIgnoreCase(serverDN)){
					return true;
				}
			}
			return false;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj){
		try{
			if(valueObj.has("fieldValues")){
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				// Only the first fieldValues entry is read, and only when it holds multiple
				// options; the options labelled mailbox_store_dn and mailbox_store_name (ignoring
				// case) set the DN and name.
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(admpInput.getIsMultiple()){
					ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
					for(int i=0;i<fcOptionList.size();i++){
						FcOption fcOption = fcOptionList.get(i);
						if(fcOption.getLabel().equalsIgnoreCase("mailbox_store_dn")){
							this.storeDN = fcOption.getValue();
						}
						if(fcOption.getLabel().equalsIgnoreCase("mailbox_store_name")){
							this.storeName = fcOption.getValue();
						}
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
    @Override
	public ArrayList<AdmpInput> getAdmpInputList(){
    	// Returns an empty list, and isConditionSatisfied below always returns false.
    	ArrayList<AdmpInput> admpInputList = new ArrayList<>();
    	return admpInputList;
    }
    
    @Override
	public boolean isConditionSatisfied(JSONObject valueObj,int matchCriteriaId){
		return false;
    }
    
    @Override
	public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
    	// A DN of "0" is shown as the localized auto-select text instead of the raw value.
    	if(this.storeDN.equals("0"))
    		return rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
		return  this.storeDN;
    	
    }
    
    @Override
	public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb,boolean canAddHelpTxt){
    	String returnValue=rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
    	return returnValue;
    }
    
	public void setStoreDN(String storeDN){
		this.storeDN = storeDN;
	}
	public void setStoreName(String storeName){
		this.storeName = storeName;
	}
	public void setFolderPermission(ArrayList<FcPermission> userValue){
		// A null argument is ignored and the current list is kept; otherwise the caller's list
		// becomes this field's list without copying.
		if(userValue!=null){
			this.folderPermissions = userValue;
		}
	}
	public void setMailStoresjsonArr(JSONArray mailStoresjsonArr){
		this.mailStoresjsonArr = mailStoresjsonArr;
	}
	public String getStoreDN(){
		return this.storeDN;
	}
	public String getStoreName(){
		return this.storeName;
	}
	public ArrayList<FcPermission> getFolderPermission(){
		return this.folderPermissions;
	}
	public JSONArray getMailStoresjsonArr(){
		return this.mailStoresjsonArr;
	}
}
