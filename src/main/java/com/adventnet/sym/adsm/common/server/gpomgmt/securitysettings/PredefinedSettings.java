/*
 * Matches the rows of the GPOSetting table against key lines parsed from a GPO's security policy
 * file, and builds the JSON the UI uses to list, sort, inspect and save the predefined security
 * settings. setCurrentStateInBean fills the settingIdVsValues map inside the inherited
 * definedSecuritySettings, and optionally writes one GPOSettingState row per setting for the GPO
 * and session. getRHS reads those values and states to build the table rows and three lookup maps,
 * which getSortedResultView, updateValues and the getters then reuse on the same instance.
 * getComponentDetails copies the chosen setting's file key, header and format into inherited
 * fields that updateValues reads, so it must run before that setting is saved. updateValues writes
 * the lines through updateValuesToGPT and writeInRemoteGpt under a per-GPO lock, updates states
 * and cached values, refreshes the row text and records one audit entry.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtBean;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state of one folder view in the fields below; getRHS rebuilds them for each folder,
 * and the later calls on the same instance read and edit them.
 */
public class PredefinedSettings extends SecuritySettings{
	
	 /**
	  * Column definitions of the table, set by getRHS and handed out only as a deep copy by
	  * getColDetails.
	  */
	 private JSONArray colDetails = null;
	 /**
	  * Localized setting name to id, iterated in String order to sort the Policy column; two
	  * settings with the same localized name share one key, and the later row replaces the earlier
	  * id.
	  */
	 private TreeMap<String, Long> settingNameVsSettingId = null;
	 /**
	  * State text shown in the second column to the ids showing that text; the TreeSet keeps the
	  * ids ascending within one text, and they stay ascending even when the column is sorted
	  * descending.
	  */
	 private TreeMap<String, TreeSet<Long>> settingStateVsSettingId = null;
	 /**
	  * Id to the row JSON built by getRHS; updateValues edits these objects in place, so later
	  * sorted views show the new state text.
	  */
	 private HashMap<Long, JSONObject> settingIdVsRowDetails = null;

	@Override
	public void init(HashMap details){
		
		super.init(details);
		
		}
	
	@Override
	public void setCurrentStateInBean(HashMap details){
		
		//Adding the setting state to GPOSettingState table
		
		boolean settingDefined = false ;

		String keyValueFormat = null;
		
		ArrayList settingLines = null;
		Row settingRow = null;
		Row stateRow = null;
		
		Iterator linesIterator = null;
		
		HashMap valueMap = null;
		
		String sessionId = this.sessionId;
		
		String gpoGuid = this.gpoGuid;
		
		
		
		HashMap periodicValues = this.definedSecuritySettings;

		
		try{
			
			boolean populateSettingStateTable = true;
			
			// A null details map, as passed by updateGpoSecuritySettingState, keeps the default of
			// writing state rows; a present key must hold a Boolean or the cast throws into the
			// catch.
			if(details != null){
				populateSettingStateTable = details.containsKey("populateSettingStateTable") ?
						((Boolean)details.get("populateSettingStateTable")).booleanValue() : true;
			}
			
			Properties titleVsValues = (Properties)periodicValues.get("titleVsValues");
			
			HashMap settingIdVsValues = (HashMap)periodicValues.get("settingIdVsValues");
			
			DataObject settingStateDO = null;
			
			if(populateSettingStateTable){
				
				// State rows are scoped by GPO guid and session id, so each session keeps its own
				// defined flags.
				Criteria stateCriteria = new Criteria(Column.getColumn("GPOSettingState", "OBJECT_GUID"), gpoGuid, 0);
				
				stateCriteria = stateCriteria.and(new Criteria(Column.getColumn("GPOSettingState", "SESSION_ID"), sessionId, 0));
				
				settingStateDO = CommonUtil.getPersistence().get("GPOSettingState", stateCriteria);
			}
			//If no setting state is stored yet or no setting values are loaded
			if((settingStateDO != null && settingStateDO.isEmpty()) || settingIdVsValues.isEmpty() ){
				
				if(populateSettingStateTable){
					
					// A fresh DataObject collects the new rows so that one update call after the
					// loop persists all of them.
					settingStateDO = CommonUtil.getPersistence().constructDataObject();
				}
				
				DataObject settingsDO = CommonUtil.getPersistence().get("GPOSetting", (Criteria)null);
				
				Iterator iter = settingsDO.getRows("GPOSetting");
				
				while(iter.hasNext()){
					
					settingDefined = false;
					
					settingRow = (Row)iter.next();
					
					Long settingId = (Long)settingRow.get("SETTING_ID");
					
					String settingNameInFile = (String)settingRow.get("SETTING_KEY_IN_FILE");
					
					String settingTitleInFile = (String)settingRow.get("SETTING_HEADER_IN_FILE");
					
					keyValueFormat = (String)settingRow.get("KEY_VALUE_FORMAT");
					
					// Example: a format "%key% = %uniqId_5%" with key MinimumPasswordLength
					// becomes "MinimumPasswordLength = %uniqId_5%", whose right side names the
					// slot the line's value is stored under.
					keyValueFormat = keyValueFormat.replace("%key%", settingNameInFile);
					
				    // Only lines under the setting's own section header are searched; a setting
				    // whose header is missing from the file stays undefined.
				    if(titleVsValues.containsKey(settingTitleInFile)){
				    	
						settingLines = (ArrayList)titleVsValues.get(settingTitleInFile);
						
						linesIterator = settingLines.iterator();
						
						while(linesIterator.hasNext()){
		
							String settingLineInFile = (String)linesIterator.next();
							
							// The key must be followed by "=" (or end the line), so a longer key
							// that starts with this setting's key does not match; each match
							// overwrites the setting's value map, and the last matching line wins.
							if(settingLineInFile.startsWith(settingNameInFile)
									&& (settingLineInFile.substring(settingNameInFile.length()).trim().isEmpty()
									|| settingLineInFile.substring(settingNameInFile.length()).trim().startsWith("="))){
		
								valueMap = new HashMap();
								
								// Both sides are split on "=" and only element 1 is used, so text
								// after a second "=" in a line is dropped and a line with nothing
								// after the key yields an empty value. A format without "=" throws
								// here and ends the whole parse through the catch.
								String[] keyWords = keyValueFormat.split("=");
								
								String[] valueWords = settingLineInFile.split("=");
								
								String valueMacro = keyWords[1];
								
								String value = "";
								
								if(valueWords.length > 1){
								
								 value = valueWords[1];
								}

								valueMacro = valueMacro.trim();
								
								value = value.trim();

								// Comma-separated formats pair each macro with the value at the
								// same position; for example, right sides "%uniqId_1%,%uniqId_2%"
								// and "3,7" store uniqId_1=3 and uniqId_2=7. A line with fewer
								// values stores "" for the missing positions, and macros that do
								// not start with %uniqId_ after quote removal are skipped.
								if(valueMacro.contains(",")){
									keyWords = valueMacro.split(",");

									valueWords = value.split(",");

									// only the %uniqId_...% macros are stored

									for(int k = 0; k < keyWords.length; k++){
										keyWords[k] = removeQuotes(keyWords[k]);
										if(keyWords[k].startsWith("%uniqId_")){
											if(k < valueWords.length){
												valueMacro = keyWords[k];
												value = valueWords[k];
											}else{
												valueMacro = keyWords[k];
												value = "";
											}

											if(value != null && !value.isEmpty()){
												value = removeQuotes(value);
											}
											
											valueMacro = valueMacro.trim();
											
											value = value.trim();
											
											valueMacro = valueMacro.replaceAll("%","");
											
											// locating the exception settings
											if(settingId.equals(77L) 
													|| settingId.equals(78L) 
													|| settingId.equals(176L)
											){
												
												if(k == 1){
													valueMap.put("isPermissionDefined", true);
													
													if(settingId.equals(77L)){
														valueMap.put("uniqId_89" ,  value);
													}
													if(settingId.equals(78L)){
														valueMap.put("uniqId_93" ,  value);
													}
													if(settingId.equals(176L)){
														valueMap.put("uniqId_194" ,  value);
													}
												}else{
													valueMap.put("isPermissionDefined", false);
												}
											}
											valueMap.put(valueMacro ,  value);
										}
									}
								}else{
									// Single-macro format: after trimming and stripping "%" and
									// quotes, "%uniqId_5%" is stored as the key uniqId_5 with the
									// line's value.
									if(value != null && !value.isEmpty()){
										value = removeQuotes(value);
									}
									
									valueMacro = valueMacro.trim();
									
									value = value.trim();
									
									valueMacro = valueMacro.replaceAll("%","");
									
									valueMacro= removeQuotes(valueMacro);
									// locating the exception settings
									if(settingNameInFile.equalsIgnoreCase("LockoutDuration") && value.equals("-1") ){
										// set 0 if value is -1
										value="0";
									}
									valueMap.put(valueMacro ,  value);
								}

								// Keyed by the row's Long id; getRHS and updateValues autobox
								// their long ids, so their lookups hit the same entries.
								settingIdVsValues.put(settingRow.get("SETTING_ID"), valueMap);

								settingDefined = true;
		
							}
		
						}
				    }
 
				    // Every GPOSetting row gets a state row, true only if at least one of its
				    // lines matched.
				    if(populateSettingStateTable){

						//adding setting state to GPOSettingState table

						stateRow = new Row("GPOSettingState");

						stateRow.set("OBJECT_GUID", gpoGuid);

						stateRow.set("SESSION_ID", sessionId);

						stateRow.set("SETTING_ID", settingId);

						stateRow.set("STATE", settingDefined);

						settingStateDO.addRow(stateRow);
				    }
					
				}
				
				if(populateSettingStateTable){
					CommonUtil.getPersistence().update(settingStateDO);
				}
				
			}
			
		}catch(Exception e){			
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject getRHS(HashMap details) {
		
		// The cached rows and ids are cleared and the maps recreated, so nothing from the previous
		// folder view remains.
		colDetails = null;
		rowDetails = null;
		settingOrObjectIds = null;
		this.keyValueSplitter = "=";
		
		
        this.settingNameVsSettingId = new TreeMap<String, Long>();  
        this.settingStateVsSettingId = new TreeMap<String, TreeSet<Long>>();
        this.settingIdVsRowDetails = new HashMap<Long,JSONObject>();

		JSONArray colDetailsArray = new JSONArray();

		JSONArray rowDetailsArray = new JSONArray();

		JSONObject rhsDetails = new JSONObject();
		
		JSONArray settingOrObjectIds = new JSONArray();
		
		HashMap periodicValues = this.definedSecuritySettings;

		AdventNetResourceBundle rb = this.rb;

		boolean isSecuritySettingsDefined = this.isSecuritySettingsDefined;

		String gpoGuid = this.gpoGuid;

		String sessionId = this.sessionId;

		try{
			// folderId must be a Long; it is kept in the inherited field that getComponentDetails
			// later passes to getSecurityComponentDetails.
			Long folderId = (Long)details.get("folderId");

			this.folderId = folderId;

			HashMap definedSettings = periodicValues;

			HashMap settingIdVsValues = (HashMap)definedSettings.get("settingIdVsValues");
			
			JSONObject colDetailsJson = new JSONObject();

			colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.policy"));

			colDetailsJson.put("columnName","Policy");

			colDetailsJson.put("isSortable",true);
			
			colDetailsJson.put("isSearchable",true);
			
			colDetailsJson.put("hasSearchIcon",true);
			
			colDetailsJson.put("iconClassName","gpo-search-icon");
			
			colDetailsJson.put("placeHolder",rb.getString("admp.mgmt.gpo_mgmt.placeholder.search_settings"));
			
			colDetailsJson.put("width","50%");

			colDetailsArray.put(colDetailsJson);

			colDetailsJson = new JSONObject();

			colDetailsJson.put("colName",rb.getString("admp.gpo_mgmt.security.i18n.policy_setting"));

			colDetailsJson.put("columnName","PolicySetting");
			
			colDetailsJson.put("isSortable",true);

			colDetailsJson.put("width","40%");

			colDetailsArray.put(colDetailsJson);
			
			this.colDetails = colDetailsArray;
			
			String parentTableName = "GPOSetting";

			String rowIdPrefix = "row_sec_";
			
			DataObject settingStateDO = null;
			
			HashMap settingInfo = new HashMap();
			
			DataObject subFolderAndSettingsDO = GPOMgmtUtil.getSubFoldersAndSecuritySettingsDO(parentTableName, "FOLDER_ID", "SETTING_ID", folderId);
	        
			Iterator iter = subFolderAndSettingsDO.getRows(parentTableName);
			
			ArrayList settingIdsList = new ArrayList();
			
			while(iter.hasNext()){
				
				settingIdsList.add(((Row)iter.next()).get("SETTING_ID"));
				
			}
			
			boolean settingsDefined = isSecuritySettingsDefined;

			DataObject uiDetails = null;
			
			// When the GPO has no security settings defined, no state rows or UI details are read,
			// and every row shows the not-defined text.
			if(settingsDefined){
				
				Criteria stateCriteria = new Criteria(Column.getColumn("GPOSettingState", "OBJECT_GUID"), gpoGuid, 0);

				stateCriteria = stateCriteria.and(Column.getColumn("GPOSettingState", "SESSION_ID"), sessionId, 0);

				settingStateDO = CommonUtil.getPersistence().get("GPOSettingState", stateCriteria);
				
				uiDetails = SecuritySettingsUtil.getDataObjectForUIComponents(settingIdsList, "SETTING_ID", "SettingUIDetails");
				
			}
			
			String settingState = null;
			
			iter = subFolderAndSettingsDO.getRows(parentTableName);
			
			while(iter.hasNext()){
				
				JSONArray dataArray = new JSONArray();

				JSONObject dataJSON = new JSONObject();

				JSONObject rowDetailJSON =  new JSONObject();

				JSONObject linkJSON = new JSONObject();

				Row row = (Row)iter.next();
				
				long settingId = ((Long)row.get("SETTING_ID")).longValue();
				
				settingOrObjectIds.put(settingId);
				
				HashMap valueMap = null;
				
				String settingName = rb.getString((String)row.get("SETTING_I18N_KEY"));
				
				if(settingIdVsValues.containsKey(settingId)){
					
					valueMap = (HashMap)settingIdVsValues.get(settingId);
					
				}
				
				//Policy Column
				
			    dataJSON.put("img","icn-line-file");

				dataJSON.put("text",settingName);

				dataJSON.put("showEllipsis",true);
				
				// Names of 65 or more characters get a tooltip, because the cell cuts them off
				// with an ellipsis.
				if(settingName.length() >= 65){
					dataJSON.put("showToolTip", true);
				}

				dataArray.put(dataJSON);

				dataJSON = new JSONObject();
				
				settingState = null;
				
				// The state text is derived from the setting's id, its stored value map and its
				// STATE flag. A GPOSettingState row must exist for every listed setting; a missing
				// row throws and ends the loop through the catch.
				if(settingsDefined){
					
					settingInfo.put("settingId", settingId);
					settingInfo.put("value", valueMap);
					boolean state = ((Boolean)settingStateDO.getRow("GPOSettingState", new Criteria(Column.getColumn("GPOSettingState", "SETTING_ID"), settingId, 0)).get("STATE")).booleanValue();
					settingInfo.put("state", state);
					settingState = SecuritySettingsUtil.getSettingStateTextForUI(settingInfo,domainName,this.domainVsBuiltinObjects.get(domainName),uiDetails,rb);

				}else{
					settingState = rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
				}
				
				dataJSON.put("text",settingState);
				
				// The state cell uses a 64-character threshold rather than the 65 of the name
				// cell.
				if(settingState.length() >= 64){
					dataJSON.put("showToolTip", true);
				}

				dataJSON.put("showEllipsis",true);

				dataArray.put(dataJSON);



				//Rowdetails JSON 

				rowDetailJSON.put("data",dataArray);

				linkJSON.put("id",row.get("SETTING_ID"));

				linkJSON.put("folderType",GPOConstants.PREDEFINED_SETTINGS_FOLDER_TYPE);

				linkJSON.put("folderId",folderId);

				linkJSON.put("type","securitySetting");
				
				rowDetailJSON.put("linkDetails",linkJSON);

				// Row ids take the form row_sec_<id>, for example row_sec_42.
				rowDetailJSON.put("rowId",rowIdPrefix+row.get("SETTING_ID"));

				rowDetailsArray.put(rowDetailJSON);
				
				// Keyed by localized name, so sorting the Policy column follows the text the user
				// sees.
				this.settingNameVsSettingId.put(settingName, settingId);

				//Setting State
				TreeSet tempSet = settingStateVsSettingId.containsKey(settingState) ? settingStateVsSettingId.get(settingState) : new TreeSet();
	            tempSet.add(settingId);
				this.settingStateVsSettingId.put(settingState,tempSet);
	            
	            this.settingIdVsRowDetails.put(settingId,rowDetailJSON);

			}
			this.settingOrObjectIds = settingOrObjectIds;
			this.rowDetails = rowDetailsArray;
			// An empty id array makes getSortedResultView return every row, by ascending name, as
			// the initial view.
			rhsDetails = getSortedResultView(new JSONArray(),"Policy",true);
			rhsDetails.put("folderId",folderId);
			rhsDetails.put("folderType",GPOConstants.PREDEFINED_SETTINGS_FOLDER_TYPE);
			rhsDetails.put("colDetails",colDetailsArray);

		}catch(Exception e){
			e.printStackTrace();
		}
		return rhsDetails;

	}

	@Override
	public JSONObject getSortedResultView(JSONArray settingOrObjectIds,String colName,boolean isAscending){
		
		JSONArray rowDetailsArray = new JSONArray();

		JSONObject rhsDetails = new JSONObject();

		JSONArray settingIds = new JSONArray();
		
		try{
			rhsDetails.put("msg","success");
			rhsDetails.put("msgType","success");
			rhsDetails.put("rowDetails",rowDetailsArray);
			rhsDetails.put("settingIdsOrObjectIds", settingIds);
			
			boolean isSortFromSearch = false;
			
			if(settingOrObjectIds.length() > 0){
				isSortFromSearch = true;
				rhsDetails.put("settingIdsOrObjectIds",settingOrObjectIds);
			}
			List searchResultIds = FcJSONUtility.JSONArrayToList(settingOrObjectIds);
			
			if(colName.equalsIgnoreCase("Policy")){
								
				Set<Map.Entry<String,Long>> entries = null;
				
				if(isAscending){
					entries = this.settingNameVsSettingId.entrySet();	
				}else{
					entries = this.settingNameVsSettingId.descendingMap().entrySet();
				}
				Iterator entriesItr = entries.iterator();
				
				// In search mode the loop stops once every requested id has been placed, since
				// each match is removed from searchResultIds.
				while(entriesItr.hasNext() && ((!isSortFromSearch) || (isSortFromSearch && searchResultIds.size()>0))) {
			    
					Map.Entry e = (Map.Entry)entriesItr.next();
			    	Long value = (Long)e.getValue();
			    	
			    	// Membership is tested with the id narrowed to int, so the list entries must
			    	// compare equal to Integer values; requested ids that are not in the map are
			    	// never returned.
			    	if(isSortFromSearch && searchResultIds.contains(value.intValue())){
			    		rowDetailsArray.put((JSONObject)this.settingIdVsRowDetails.get(value));
			    		
			    		// Removing by the index from indexOf deletes the matched entry; passing
			    		// the int id straight to remove would treat it as an index.
			    		searchResultIds.remove(searchResultIds.indexOf(value.intValue()));
			    		
			    	}else if(!isSortFromSearch){
			    		rowDetailsArray.put((JSONObject)this.settingIdVsRowDetails.get(value));
			    		settingIds.put(value);
			    	}
			    }	
			}else{
				
				Set<Map.Entry<String,TreeSet<Long>>> entries = null;
				
				// Descending reverses only the order of the state texts; ids inside one text stay
				// ascending, so texts A:{3,9} and B:{4} give 4, 3, 9 when descending.
				if(isAscending){
					entries = this.settingStateVsSettingId.entrySet();	
				}else{
					entries = this.settingStateVsSettingId.descendingMap().entrySet();
				}
				Iterator entriesItr = entries.iterator();
				
				while(entriesItr.hasNext() && ((!isSortFromSearch) || (isSortFromSearch && searchResultIds.size()>0))) {
					
			    	Map.Entry e = (Map.Entry)entriesItr.next();
			    	
			    	TreeSet values = (TreeSet)e.getValue();
			    	
			    	Iterator valuesItr =  values.iterator();
			    	
			    	while(valuesItr.hasNext()){
			    		Long  value = (Long)valuesItr.next();
			    		
				    	if(isSortFromSearch && searchResultIds.contains(value.intValue())){
				    		rowDetailsArray.put((JSONObject)this.settingIdVsRowDetails.get(value));
				    		
				    		searchResultIds.remove(searchResultIds.indexOf(value.intValue()));
				    		
				    	}else if(!isSortFromSearch){
				    		rowDetailsArray.put((JSONObject)this.settingIdVsRowDetails.get(value));
				    		settingIds.put(value);
				    	}	
			    	}
			    }	
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
			
		return rhsDetails;
	}

	@Override
	public JSONObject getComponentDetails(long securitySettingId,long folderId){

		JSONObject json = new JSONObject();

		JSONObject settingsJSON = new JSONObject();

		JSONArray uiOrderArray = new JSONArray();
		
		HashMap periodicValues = this.definedSecuritySettings;

		try{
			String sessionId = this.sessionId;

			AdventNetResourceBundle rb = this.rb;

			boolean state = true; 

			json.put("msg",settingsJSON);
			
			json.put("msgType","success");
			
			json.put("settingOrObjectId",securitySettingId);
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPOSetting"));
			
			Criteria settingState = null;

			sq.addSelectColumn(Column.getColumn("GPOSetting", "*"));
			
			// Without defined settings the state join is skipped and the setting shows as not
			// defined; getDependentSettingsDetails then finds no GPOSettingState table and reports
			// every dependent as undefined.
			if(!isSecuritySettingsDefined){
				state = false;
			}else{
							
				sq.addSelectColumn(Column.getColumn("GPOSettingState", "*"));

				sq.addJoin(new Join("GPOSetting","GPOSettingState",new String[]{"SETTING_ID"},new String[]{"SETTING_ID"},1));

				settingState = new Criteria(Column.getColumn("GPOSettingState", "SESSION_ID"), sessionId, 0);

				settingState = settingState.and(new Criteria(Column.getColumn("GPOSettingState", "OBJECT_GUID"), gpoGuid, 0));

				sq.setCriteria(settingState);

			}

			DataObject settingsDO = CommonUtil.getPersistence().get(sq);
			
			Criteria settingCriteria = new Criteria(Column.getColumn("GPOSetting", "SETTING_ID"), securitySettingId,0);
			
			Row setting = settingsDO.getRow("GPOSetting",settingCriteria);
			
			String securitySettingName = rb.getString((String)setting.get("SETTING_I18N_KEY"));
			
			String helpText = rb.getString((String)setting.get("HELP_TEXT"));
			
			String subHelpText = (String)setting.get("SUB_HELP_TEXT");
			
			String subHelpIcon = (String)setting.get("SUB_HELP_ICON");
			
			Long alertId = (Long)setting.get("ALERT_ID");
			
			settingsJSON.put("hasAlertMsg", false);
			
			// All alert rows are loaded even when this setting has no alert, because the same
			// DataObject is passed to getSecurityComponentDetails below.
			DataObject alertDO = CommonUtil.getPersistence().get("GPOAlertDetails", (Criteria)null);
			if(alertId != null){
				settingsJSON.put("hasAlertMsg", true);
				Row alert = alertDO.getRow("GPOAlertDetails", new Criteria(Column.getColumn("GPOAlertDetails", "ALERT_ID"), alertId, 0));
				settingsJSON.put("alertMessage", rb.getString((String)alert.get("ALERT_TEXT")));
			}

			settingNameInFile = (String)setting.get("SETTING_KEY_IN_FILE");
			
			settingTitleInFile = (String)setting.get("SETTING_HEADER_IN_FILE");
			
			keyValueFormat = (String)setting.get("KEY_VALUE_FORMAT");
			
			boolean isDependent = ((Boolean)setting.get("IS_DEPENDENT")).booleanValue();

			JSONObject dependencies = null;

			JSONArray dependentSettingDetails = null;

			// Direct dependents come first; then each dependent's own dependents are appended when
			// they are not already listed and are not this setting, giving two levels. Example: A
			// depends on [B], and B on [A, C]; C is appended and A is skipped.
			if(isDependent){
				JSONArray childDependentSettingDetails;
				DataObject dependentDO = getDependentDetailsDataObject();
				
				dependencies = getDependentSettingsDetails(securitySettingId,settingsDO,dependentDO);
				
				dependentSettingDetails = dependencies.getJSONArray("dependencies");
				
				List tempArray = FcJSONUtility.JSONArrayToList((JSONArray)dependencies.get("arrayOfDependentIds"));
				JSONObject childDependencies;
				Iterator depenItr = tempArray.iterator();
				while(depenItr.hasNext()){
					long childId = (Long)depenItr.next();
					childDependencies = getDependentSettingsDetails(childId,settingsDO,dependentDO);
					List tempArray2 = FcJSONUtility.JSONArrayToList((JSONArray)childDependencies.get("arrayOfDependentIds"));
					childDependentSettingDetails = childDependencies.getJSONArray("dependencies");
					// The comparison is order-sensitive, so a child listing the same ids in
					// another order still goes through the per-id check, which then finds nothing
					// new to add.
					if(!Arrays.equals(tempArray.toArray(),tempArray2.toArray())){
						for(int i=0;i<tempArray2.size();i++){
							if(!tempArray.contains(tempArray2.get(i)) && !((Long)tempArray2.get(i)).equals(securitySettingId)){
								for(int j=0;j<childDependentSettingDetails.length();j++){
									JSONObject tempJSON =  childDependentSettingDetails.getJSONObject(j);
									Long tempId = tempJSON.getLong("dependentSettingId");
									if(tempId.compareTo((Long)tempArray2.get(i)) == 0){
										dependentSettingDetails.put(tempJSON);
									}
								}
							}
						}
					}
				}
			}

			HashMap definedSettings = periodicValues;

			HashMap settingIdVsValues = (HashMap)definedSettings.get("settingIdVsValues");

			// state starts as true only so that this lookup runs when settings are defined; the
			// stored STATE of the row then decides the value.
			if(state){
				
				Row stateRow = settingsDO.getRow("GPOSettingState", new Criteria(Column.getColumn("GPOSettingState", "SETTING_ID"), securitySettingId,0));
				
				state = ((Boolean)stateRow.get("STATE")).booleanValue();
			}

			settingsJSON.put("settingOrObjectId",securitySettingId);

			settingsJSON.put("securitySettingName",securitySettingName);

			if((helpText != null) && !helpText.isEmpty())
				settingsJSON.put("helpText",helpText);

			if(subHelpText != null && !subHelpText.isEmpty())
				settingsJSON.put("subHelpText",rb.getString(subHelpText));

			if(subHelpIcon != null && !subHelpIcon.isEmpty())
				settingsJSON.put("subHelpIcon",subHelpIcon);

			settingsJSON.put("isDependent",isDependent);

			settingsJSON.put("dependentDetails",dependentSettingDetails);

			settingsJSON.put("state",state);

			settingsJSON.put("folderId",folderId);

			settingsJSON.put("folderType",GPOConstants.PREDEFINED_SETTINGS_FOLDER_TYPE);

			settingsJSON.put("defineCheckBoxComp",true);

			// Example: a 95-character name becomes its first 80 characters plus "..." before the
			// localized properties suffix is added.
			if((securitySettingName.length()) > 80){
				securitySettingName = securitySettingName.substring(0, 80);
				securitySettingName = securitySettingName+"...";
			}

			settingsJSON.put("modalTitle", securitySettingName +" "+rb.getString("admp.gpo_mgmt.security.i18n.properties"));

			settingsJSON.put("defineCheckBoxComp",true);
			
			String baseTableName = "SettingUIDetails";

			ArrayList settingIds = new ArrayList();
			
			settingIds.add(Long.valueOf(securitySettingId));

			DataObject settingUIDO = SecuritySettingsUtil.getDataObjectForUIComponents(settingIds, "SETTING_ID", baseTableName);

			// uiOrderArray is passed in empty, together with the stored values, the server's
			// OPERATING_SYSTEM property and the domain's builtin objects, and is then returned as
			// uiOrder.
			SecuritySettingsUtil.getSecurityComponentDetails(securitySettingId,state,baseTableName,domainName,serverDetails.getProperty("OPERATING_SYSTEM"),this.folderId, settingUIDO, alertDO, settingIdVsValues , uiOrderArray, this.domainVsBuiltinObjects.get(domainName),this.rb);

			settingsJSON.put("uiOrder",uiOrderArray);

		}catch(Exception e){
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public JSONObject updateValues(String settingDetailsStr,long loginId,String hostId){

		JSONObject result = new JSONObject();
		
		try{
			
			result.put("msgType", "error");

			ArrayList settingsInfoList = new ArrayList();
			
			ArrayList settingIds = new ArrayList();
			
			JSONObject settingDetails = new JSONObject(settingDetailsStr);
			
			boolean hasDependent = settingDetails.getBoolean("hasDependent");

			JSONArray settings = null;
			
			if(hasDependent){
				settings = settingDetails.getJSONArray("dependentSettings");
			}else{
				settings = new JSONArray();
			}

			// The main setting is appended after the dependents, so it is processed last. It has
			// no dependent flag and so uses the key, header and format that getComponentDetails
			// stored.
			settings.put(settingDetails);
			
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, 11002, auditDataObj, rb);
			
			Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, gpoName, domainName, auditDataObj);
			
			Hashtable audit_info = new Hashtable();
			
			audit_info.put("object_id", object_id);
			
			String auditMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified");
			
			ArrayList modifyAttributeList = new ArrayList();
			
			JSONObject settingIdVsPermDetails = null;
			
			HashMap periodicValues = this.definedSecuritySettings;
			
			HashMap settingIdVsValues = (HashMap)periodicValues.get("settingIdVsValues");
			
			int size = settings.length();

			for(int i=0;i<size;i++){

				JSONObject details = (JSONObject)settings.getJSONObject(i);

				long settingId = details.getLong("settingOrObjectId");

				boolean state = details.getBoolean("isDefined");

				JSONArray componentsValues = details.getJSONArray("details");
				
				HashMap valueMap = null;
				
				String settingTitle = "";
				String valueFormat = "";
				String settingKeyInFile = "";
				// Dependent entries read their own file header, key and format from GPOSetting; an
				// id with no row is skipped entirely, leaving it out of the file write, the state
				// update and the audit.
				if(details.has("dependent") && details.getBoolean("dependent")){
					DataObject dependentSettingDO = CommonUtil.getPersistence().get("GPOSetting", new Criteria(Column.getColumn("GPOSetting", "SETTING_ID"), settingId, 0));
					Row dependentSettingRow = dependentSettingDO.getRow("GPOSetting");
					if(dependentSettingRow == null){
						continue;
					}
					settingTitle = (String)dependentSettingRow.get("SETTING_HEADER_IN_FILE");
					settingKeyInFile = (String)dependentSettingRow.get("SETTING_KEY_IN_FILE");
					valueFormat = (String)dependentSettingRow.get("KEY_VALUE_FORMAT");
				}else{
					settingTitle = settingTitleInFile;
					valueFormat = keyValueFormat;
					settingKeyInFile = settingNameInFile;
				}

				valueFormat = valueFormat.replace("%key%", settingKeyInFile);
				// Turns escaped "&quot;" entries in the format into literal double quotes before
				// the values are filled in.
				if(valueFormat.contains("&quot;")){
					valueFormat = valueFormat.replaceAll("&quot;", "\\\"");

				}

				if(settingIdVsValues.containsKey(settingId)){
					// The cached map is cloned, so the stored values are replaced only in the
					// refresh loop after the file has been written and the states persisted.
					valueMap = (HashMap)((HashMap)settingIdVsValues.get(settingId)).clone();
				}else{
					valueMap = new HashMap();
				}
				// An undefined setting clears its values and passes an empty line with state false
				// to updateValuesToGPT.
				if(state){
					valueFormat = getValuesStringForGpt(settingId, componentsValues, valueFormat, valueMap);
				}else{
					valueMap.clear();
					valueFormat = "";
				}

				HashMap settingInfo = new HashMap();

				settingInfo.put("settingId",settingId);

				settingInfo.put("state",state);

				settingInfo.put("value",valueMap);

				settingsInfoList.add(settingInfo);
				
				settingIds.add(settingId);

				// Writes go through the lock object that getSyncObject returns for this GPO, so
				// concurrent saves on the same GPO do not interleave their file updates.
				synchronized(GPOMgmtBean.getSyncObject(gpoUniqId)){
					updateValuesToGPT(settingKeyInFile, settingTitle, valueFormat, state);
				}
				
				// Only settings whose components yield permissions are recorded, keyed by the id
				// as a String for the audit step below.
				JSONArray permissions = this.getPermissionsForAudit(componentsValues);
				
				if(permissions != null){
					if(settingIdVsPermDetails == null){
						settingIdVsPermDetails = new JSONObject();
					}
					
					settingIdVsPermDetails.put(String.valueOf(settingId), permissions);
				}

			}

			synchronized(GPOMgmtBean.getSyncObject(gpoUniqId)){
				// One remote write follows the loop; the second argument is twice the number of
				// settings saved, for example 4 for a setting with one dependent.
				writeInRemoteGpt("", settings.length() * 2);
			}

			// Runs before the refresh loop below, which puts each value map back; an undefined
			// setting therefore ends with an empty map in settingIdVsValues rather than no entry.
			updateGpoSecuritySettingState(settingsInfoList);

			DataObject uiDetails = null;

			DataObject settingAndFolderDetails = null;

			// Get Setting Name and Folder name where the setting belongs for Audit
			
			SelectQuery query = new SelectQueryImpl(Table.getTable("GPOSetting"));

			query.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_ID"));

			query.addSelectColumn(Column.getColumn("GPOSetting", "SETTING_I18N_KEY"));

			query.addSelectColumn(Column.getColumn("GPOSetting", "FOLDER_ID"));

			query.addJoin(new Join("GPOSetting","GPOFolderDetails",new String[]{"FOLDER_ID"},new String[]{"FOLDER_ID"},1));
			
			query.addSelectColumn(Column.getColumn("GPOFolderDetails", "*"));

			// The setting names and folder names of all saved ids are fetched in one query for the
			// audit entries.
			query.setCriteria(new Criteria(Column.getColumn("GPOSetting", "SETTING_ID"), settingIds.toArray(), 8));

			settingAndFolderDetails = CommonUtil.getPersistence().get(query);

			uiDetails = SecuritySettingsUtil.getDataObjectForUIComponents(settingIds, "SETTING_ID", "SettingUIDetails");

			Iterator settingItr = settingsInfoList.iterator();

			JSONArray settingStateForUi = new JSONArray();

			while(settingItr.hasNext()){

				JSONObject forUI = new JSONObject();

				HashMap settingDet = (HashMap)settingItr.next();

				String settingState = SecuritySettingsUtil.getSettingStateTextForUI(settingDet,domainName,this.domainVsBuiltinObjects.get(domainName),uiDetails,rb);
				
				long settingId = ((Long)settingDet.get("settingId")).longValue();
				
				HashMap valueMap = (HashMap)settingDet.get("value");
				
				// updating the stored value of the setting
				
				settingIdVsValues.put(settingId, valueMap);

				forUI.put("settingId",settingId);

				forUI.put("policySetting",settingState);

				settingStateForUi.put(forUI);
				
				// updating the state text used for sorting and display
				
				TreeSet settingIdSet = null;
				//get all the entrys in the map and delete the setting if it is there
				for (Iterator it = this.settingStateVsSettingId.entrySet().iterator(); it.hasNext();) {
				    Map.Entry <String,TreeSet<Long>>entry = (Map.Entry) it.next();
				    settingIdSet =  (TreeSet)entry.getValue();
				    
			    	if(settingIdSet.contains(settingId)){
			    		settingIdSet.remove(settingId);
			    	}
				}
				
				// After it has been taken out of every bucket, the id sits in exactly one state
				// bucket, so sorting by the state column lists it once, under its new text.
				settingIdSet = this.settingStateVsSettingId.containsKey(settingState) ? this.settingStateVsSettingId.get(settingState) : new TreeSet();
				
				settingIdSet.add(settingId);
				
				this.settingStateVsSettingId.put(settingState,settingIdSet);
				
				// Called after each move, when the old bucket may have become empty.
				removeEntryfromMap(this.settingStateVsSettingId);
				

			    // Needs a row built by getRHS for this id on this instance; otherwise rowDetails
			    // is null and the call throws, so the save reports an error even though the file
			    // and the states were already updated.
			    JSONObject rowDetails = (JSONObject)this.settingIdVsRowDetails.get(settingId);
				// Index 1 of data is the PolicySetting cell, so the table shows the new state text
				// without a rebuild.
				JSONObject dataJSON = rowDetails.getJSONArray("data").getJSONObject(1);
				dataJSON.put("text",settingState);
				

				Properties auditprop = new Properties();
				// To audit setting belong to which folder
				Row setting = settingAndFolderDetails.getRow("GPOSetting", new Criteria(Column.getColumn("GPOSetting", "SETTING_ID"), settingId, 0));
				String settingI18N = (String)setting.get("SETTING_I18N_KEY");
				
				Long folderId =(Long)setting.get("FOLDER_ID");
				String folderI18N = (String)settingAndFolderDetails.getRow("GPOFolderDetails", new Criteria(Column.getColumn("GPOFolderDetails", "FOLDER_ID"), folderId, 0)).get("FOLDER_NAME_I18N_KEY");
				auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.module_name"));
				auditprop.put("ATTRIB_VALUE",rb.getString(folderI18N));
				
				modifyAttributeList.add(auditprop);
				
				auditprop = new Properties();

				// Every setting first gets a folder entry. A defined setting with audited
				// permissions then logs its name and its permission string as two entries; all
				// others log one entry of setting name to state text.
				if( Boolean.valueOf(settingDet.get("state").toString()).booleanValue() == true && settingIdVsPermDetails != null && settingIdVsPermDetails.has(String.valueOf(settingId))){
					
					auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.reports.gpo_reports.setting_name"));
					auditprop.put("ATTRIB_VALUE",rb.getString(settingI18N));
					
					modifyAttributeList.add(auditprop);
					
					auditprop = new Properties();
					
					auditprop.put("ATTRIB_LDAP_NAME",rb.getString("admp.mgmt.fileserver.perm_mgmt.permission"));
					auditprop.put("ATTRIB_VALUE",this.getPermissionsStringForAudit(settingIdVsPermDetails.getJSONArray(String.valueOf(settingId))));
				}else{
					auditprop.put("ATTRIB_LDAP_NAME",rb.getString(settingI18N));
					auditprop.put("ATTRIB_VALUE",settingState);
				}
				
				modifyAttributeList.add(auditprop);
				
			}
			
			// A single modification audit covers all saved settings, with the attribute list
			// collected above.
			TechAuditAPI.getInstance().auditObjectModification(loginId, rb.getString("admp.mgmt.license.license_restriction.gpo"), rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos"), gpoName, domainName, modifyAttributeList, new ArrayList(), new ArrayList(), new ArrayList(), new ArrayList(), auditMessage, (Long)audit_info.get("object_id"), auditDataObj, rb);
			
			audit_info.put("error_msg",auditMessage);
			
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
			
			CommonUtil.getPersistence().update(auditDataObj);
			
			result.put("state",settingStateForUi);

			result.put("msgType","success");

		}catch(LocalizedException le){
			le.printStackTrace();
			try{
			result.put("msg",le.getMessage(rb));
			result.put("msgType","error");
			}catch(JSONException je){
				je.printStackTrace();
			}
		}catch(Exception e){
				
            try{
				e.printStackTrace();
				result.put("msg",e.getMessage());
				result.put("msgType","error");
            }catch(Exception Ee){
            	Ee.printStackTrace();
            }
			
		}
		
		return result;

	}
	
	
	/**
	 * Persists each setting's STATE for this GPO and session and keeps settingIdVsValues in step:
	 * defined settings store their map and undefined ones lose their entry. The first save on a
	 * GPO without defined settings sets the flag and calls setCurrentStateInBean(null), which
	 * creates the state rows when none exist, because an update query changes only existing rows.
	 */
	void updateGpoSecuritySettingState(ArrayList settingInfoList){

		try{
			if(!this.isSecuritySettingsDefined){
				this.isSecuritySettingsDefined = true;
				setCurrentStateInBean(null);
			}			
			Iterator itr = settingInfoList.iterator();

			while(itr.hasNext()){

				HashMap settingInfo = (HashMap)itr.next();

				boolean state = ((Boolean)settingInfo.get("state")).booleanValue();
				
				long settingId = ((Long)settingInfo.get("settingId")).longValue();

				HashMap valueMap = (HashMap)settingInfo.get("value");
				
				UpdateQuery updateQuery = new UpdateQueryImpl("GPOSettingState");

				Criteria updateCrit = new Criteria(Column.getColumn("GPOSettingState","OBJECT_GUID"), gpoGuid, 0);

				updateCrit = updateCrit.and(new Criteria(Column.getColumn("GPOSettingState","SESSION_ID"), sessionId, 0));

				updateCrit = updateCrit.and(new Criteria(Column.getColumn("GPOSettingState","SETTING_ID"), settingId, 0));

				updateQuery.setCriteria(updateCrit);

				updateQuery.setUpdateColumn("STATE",state);

				CommonUtil.getPersistence().update(updateQuery);

				HashMap definedSettings = this.definedSecuritySettings;

				HashMap settingIdVsValues = (HashMap)definedSettings.get("settingIdVsValues");

				if(state)
					settingIdVsValues.put(settingId, valueMap);
				else{
					settingIdVsValues.remove(Long.valueOf(settingId));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns, for one setting, a dependencies array with one entry per GPODependentSettings row,
	 * and arrayOfDependentIds listing the dependent ids in the same order. Each entry combines the
	 * rule columns, the exceptional-value mappings, the dependent's file details and UI component,
	 * and its current state and value. settingsDO must hold the GPOSetting row of every dependent,
	 * and dependentsDO the dependency, mapping and UI tables read here.
	 */
	JSONObject getDependentSettingsDetails(long settingId,DataObject settingsDO,DataObject dependentsDO){

		JSONObject json = new JSONObject();

		JSONArray dependencies = new JSONArray();
		
		try{
			
			ArrayList tempDependencies = new ArrayList();

			Iterator rowsItr = dependentsDO.getRows("GPODependentSettings", new Criteria(Column.getColumn("GPODependentSettings", "SETTING_ID"), settingId, 0));

			while(rowsItr.hasNext()){
				Row r = (Row)rowsItr.next();
				long dependencyId = (Long)r.get("DEPENDENCY_ID");

				long dependentSettingId = ((Long)r.get("DEPENDENT_SETTING_ID")).longValue();
				
				Integer dependentState = (Integer)r.get("DEPENDENT_STATE");
				
				String currentUnit = (String)r.get("CURRENT_UNIT");
				
				String convertToUnit = (String)r.get("CONVERT_TO_UNIT");
				
				String dependentExceptionalValue = (String)r.get("DEPENDENT_EXCEPTIONAL_VALUE");

				Boolean dependentExceptionalValueAlter = (Boolean) r.get("DEPENDENT_EXCEPTIONAL_VALUE_ALTER");
				
				Integer ruleId = (Integer) r.get("RULE");
				
				String suggestedValue = (String) r.get("SUGGESTED_VALUE");

				
				Iterator eIter = dependentsDO.getRows("DependencyExceptionalValueMapping", new Criteria(Column.getColumn("DependencyExceptionalValueMapping", "DEPENDENCY_ID"), dependencyId, 0));
				JSONArray exceptionalValues = new JSONArray();
				while(eIter.hasNext()){
					JSONObject exceptionalValue = new JSONObject();
					r = (Row)eIter.next();
					exceptionalValue.put("exceptionalValue",r.get("EXCEPTIONAL_VALUE"));
					exceptionalValue.put("exceptionalValueSetSuggested",r.get("EXCEPTIONAL_VALUE_SET_SUGGESTED"));
					exceptionalValue.put("exceptionalValueDependentState",r.get("EXCEPTIONAL_VALUE_DEPENDENT_STATE"));
					exceptionalValue.put("exceptionalValueSuggestedValue",r.get("EXCEPTIONAL_VALUE_SUGGESTED_VALUE"));
					exceptionalValues.put(exceptionalValue);
				}
				boolean dependentSettingCurState = false;	
				// State is read only when settingsDO was loaded with the GPOSettingState join,
				// that is, when settings are defined; otherwise the dependent counts as undefined.
				if(settingsDO.getTableNames().contains("GPOSettingState")){
					r = (Row)settingsDO.getRow("GPOSettingState", new Criteria(Column.getColumn("GPOSettingState", "SETTING_ID"), dependentSettingId, 0));
					dependentSettingCurState = ((Boolean)r.get("STATE")).booleanValue();
				}
				
				String dependentSettingCurValue = null;
				String uniqCompKey = null;

				HashMap settingIdVsValues = (HashMap)this.definedSecuritySettings.get("settingIdVsValues");
				
				// The current value belongs to the first key the HashMap iterator returns, so it
				// is well defined only for a setting with one stored value; a defined dependent
				// without cached values throws here, and the returned JSON then lacks both keys.
				if(dependentSettingCurState){
					HashMap valueMap = (HashMap)settingIdVsValues.get(dependentSettingId);
					
					Set keys = valueMap.keySet();

					Iterator itr = keys.iterator();

					uniqCompKey = (String)itr.next();

					dependentSettingCurValue = (String)valueMap.get(uniqCompKey);
					
				}
				
				r = (Row)settingsDO.getRow("GPOSetting", new Criteria(Column.getColumn("GPOSetting", "SETTING_ID"), dependentSettingId, 0));
				
				JSONObject dependentSettingDetails = new JSONObject();

				dependentSettingDetails.put("settingOrObjectId",dependentSettingId);

				dependentSettingDetails.put("securitySettingName",rb.getString((String)r.get("SETTING_I18N_KEY")));

				dependentSettingDetails.put("title",r.get("SETTING_HEADER_IN_FILE"));

				dependentSettingDetails.put("key",r.get("SETTING_KEY_IN_FILE"));

				dependentSettingDetails.put("keyValueFormat",r.get("KEY_VALUE_FORMAT"));

				r = dependentsDO.getRow("SettingUIDetails", new Criteria(Column.getColumn("SettingUIDetails", "SETTING_ID"), dependentSettingId, 0));

				long dependentUniqComp = ((Long)r.get("UNIQUE_COMPONENT_ID")).longValue();

				int compType = ((Integer)r.get("COMPONENT_ID")).intValue();

				// Only spinner and option-button components carry extra display data; other
				// component types send just the ids below.
				if(compType == 6){//Spinner

					r = dependentsDO.getRow("SettingRangeCompMapping" , new Criteria(Column.getColumn("SettingRangeCompMapping","UNIQUE_COMPONENT_ID"), dependentUniqComp, 0));

					dependentSettingDetails.put("textRight",rb.getString((String)r.get("TEXT_RIGHT")));
				}else if(compType == 11){ //OptionButton

					JSONObject valueVsText = new JSONObject();

					Iterator optButtonsItr = dependentsDO.getRows("SettingOptButtonMapping", new Criteria(Column.getColumn("SettingOptButtonMapping", "UNIQUE_COMPONENT_ID"), dependentUniqComp, 0));

					while(optButtonsItr.hasNext()){

						long configId = ((Long)((Row)optButtonsItr.next()).get("CONFIG_ID")).longValue();

						r = dependentsDO.getRow("SettingOptButtonConfig",new Criteria(Column.getColumn("SettingOptButtonConfig", "CONFIG_ID"), configId, 0));

						// Option values map to localized labels; a repeated VALUE keeps the last
						// label.
						valueVsText.put((String)r.get("VALUE"),rb.getString((String)r.get("TEXT_I18N")));
					}

					dependentSettingDetails.put("valueVsText",valueVsText);
				}


				dependentSettingDetails.put("uniqId",dependentUniqComp);

				dependentSettingDetails.put("compTypeId",compType);
				
				dependentSettingDetails.put("dependent",true);


				JSONObject dependencyDetails = new JSONObject();

				dependencyDetails.put("dependencyId",dependencyId);

				dependencyDetails.put("settingId",settingId);

				tempDependencies.add(dependentSettingId);

				dependencyDetails.put("dependentSettingId",dependentSettingId);

				dependencyDetails.put("dependentState",dependentState);

				dependencyDetails.put("dependentSetting",dependentSettingDetails);
				
				dependencyDetails.put("currentUnit",currentUnit);
				
				dependencyDetails.put("convertToUnit",convertToUnit);
				
				dependencyDetails.put("dependentExceptionalValue",dependentExceptionalValue);

				dependencyDetails.put("dependentExceptionalValueAlter",dependentExceptionalValueAlter);
				
				dependencyDetails.put("ruleId",ruleId);
				
				dependencyDetails.put("suggestedValue",suggestedValue);
				
				dependencyDetails.put("exceptionalValues",exceptionalValues);
				

				dependencyDetails.put("dependentSettingCurValue",dependentSettingCurValue);

				dependencyDetails.put("dependentSettingCurState",dependentSettingCurState);
				

				dependencies.put(dependencyDetails);
			}

			json.put("dependencies",dependencies);

			// JSONObject.put turns the ArrayList into a JSON array, which getComponentDetails
			// reads back as a list of ids.
			json.put("arrayOfDependentIds",tempDependencies);

		}catch(Exception e){
			e.printStackTrace();
		}

		return json;

	}
	
	@Override
	public HashMap getIdVsRowDetails(){
		return (HashMap)this.settingIdVsRowDetails.clone();
	}
	
	@Override
	public TreeMap getNameVsId(){
		return (TreeMap)this.settingNameVsSettingId.clone(); 
	}
	
    @Override
    public JSONArray getColDetails() throws Exception{
    	
    	return new JSONArray(this.colDetails.toString());
    }
}
