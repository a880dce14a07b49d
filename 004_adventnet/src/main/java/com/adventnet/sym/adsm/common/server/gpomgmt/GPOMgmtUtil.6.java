package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil {

	private static Logger logger = Logger.getLogger(GPOMgmtUtil.class.getName());

	/**
	 * Builds the per-setting report JSON for a GPO. First pass gathers, from dataObj, every
	 * registry detail the native reader needs, keyed by setting id; then the native call returns
	 * each setting's state; second pass turns states and UI rows into JSON keyed "s_<id>", plus
	 * msgType "success". Both id arrays must be non-null; an empty array just adds nothing.
	 */
	public static JSONObject getAdmxSettingsFromGPO(String gpoDN,Long[] machineSettingIds,Long[] userSettingIds,Long loginId,Properties gpoDetails,DataObject dataObj,AdventNetResourceBundle rb,AdventNetResourceBundle admxRb) throws Exception{

		JSONObject curGPOProp = new JSONObject();
		String domainName = gpoDetails.getProperty("domainName");

		//Data from DB
		Properties regIdVsAllRegSettingProps = new Properties();
		Properties regIdVsAllRegSettingDynaValProps = new Properties();
		Properties regIdVsAllConstValDetails = new Properties();
		Properties regIdVsAllBoolValDetails = new Properties();
		Properties regIdVsDelTypeListValDetails = new Properties();

		Properties regIdVsAllRegSettingKeys = new Properties();
		Properties regIdVsAllRegSettingDynaValKeys = new Properties();
		Criteria settingCrit = null;
		Row regSettingKeyRow = null;
		Criteria settingKeyIdsCrit = null;

		logger.log(Level.FINE,"count of admx settings for gpo report :: "+(machineSettingIds.length+userSettingIds.length));

		long start = System.currentTimeMillis();
		// Pass 0 handles machine settings and pass 1 user settings; the second loop below uses the
		// same order so isMachineFolder lines up.
		for(int i=0;i<=1;i++){

			Long[] curArr = machineSettingIds;
			if(i==1){
				curArr = userSettingIds;
			}
			for(int j=0; j<curArr.length;j++){
				Long regSettingId = curArr[j];

				settingCrit = new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL);

				ArrayList regSettingKeyIds = new ArrayList();
				Iterator<Row> itr = dataObj.getRows("GPORegSettingKey", settingCrit);
				while(itr.hasNext()){
					regSettingKeyRow = (Row) itr.next();
					regSettingKeyIds.add(regSettingKeyRow.get("REG_SETTING_KEY_ID"));
				}
				// If the setting has no key rows this IN list is empty, and the value-name and
				// dynamic-value lookups below find nothing for it.
				settingKeyIdsCrit = new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyIds.toArray() ,QueryConstants.IN);

				Properties allRegSettingProps = new Properties();
				Properties allRegSettingDynaValProps = new Properties();
				Properties allConstValDetails = new Properties();
				Properties allBoolValDetails = new Properties();
				Properties delTypeListValDetails = new Properties();

				ArrayList allRegSettingKeys = new ArrayList();
				ArrayList allRegSettingDynaValKeys = new ArrayList();

				//Colect val name details
				Iterator<Row> doItr = dataObj.getRows("RegSettingKeyValName", settingKeyIdsCrit);
				// All four maps below are only filled when the setting has at least one value
				// name; otherwise empty maps are still stored for the setting.
				if(doItr.hasNext()){

					ArrayList settingKeyValNames = new ArrayList();

					while(doItr.hasNext()){

						Properties prop = new Properties();
						Row regSettingKeyValNameRow = doItr.next();
						regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID")
								, regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), QueryConstants.EQUAL ));

						prop.put("keyPath",regSettingKeyRow.get("KEY_PATH") );
						Long regSettingKeyValNameId = (Long) regSettingKeyValNameRow.get("VAL_NAME_ID");
						prop.put("enabledValName",regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
						prop.put("disabledValName",regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
						prop.put("enabledDataType",regSettingKeyValNameRow.get("ENABLED_DATA_TYPE"));
						prop.put("disabledDataType",regSettingKeyValNameRow.get("DISABLED_DATA_TYPE"));
						prop.put("valueType",regSettingKeyValNameRow.get("VALUE_TYPE"));
						prop.put("valNameId", regSettingKeyValNameId);
						prop.put("isDisabledValOnly",regSettingKeyValNameRow.get("IS_DISABLED_VAL_ONLY"));

						settingKeyValNames.add(regSettingKeyValNameRow.get("VAL_NAME_ID"));

						//Collect Component Details
						Criteria crit = new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL);
						crit = crit.and(new Criteria(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"), regSettingKeyValNameId, QueryConstants.EQUAL));
						// Assumes every value name has a matching UI-details row for this setting;
						// a missing row fails here with a null dereference.
						Row uiDetailsRow = dataObj.getRow("RegSettingUIDetails", crit);
						prop.put("compId",uiDetailsRow.get("COMPONENT_ID"));

						allRegSettingProps.put(regSettingKeyValNameId, prop);
						allRegSettingKeys.add(regSettingKeyValNameId);
					}

					//Colect constant value details for value names
					Criteria keyValNameCrit = new Criteria(Column.getColumn("RegSettingConstValMapping", "VAL_NAME_ID"), settingKeyValNames.toArray(), QueryConstants.IN);
					// A probe for any mapping row at all, so the two typed scans are skipped when
					// none exist.
					Row tempRow = dataObj.getRow("RegSettingConstValMapping", keyValNameCrit);
					if(tempRow!=null){
						// Value type 1 supplies the enabled value and creates the map entry; a
						// second type-1 row for the same value name replaces the first.
						doItr = dataObj.getRows("RegSettingConstValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 1, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Properties prop = new Properties();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							Long valueId = (Long) r.get("VALUE_ID");

							//Constant value fetch
							Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, QueryConstants.EQUAL));
							String value = (String)r2.get("VALUE");
							prop.put("enabledValue", value);
							allConstValDetails.put(regSettingKeyValNameId, prop);
						}

						// Value type 2 supplies the disabled value, reusing the entry from type 1
						// when there is one, so both values end up in one Properties.
						doItr = dataObj.getRows("RegSettingConstValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 2, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");

							if(allConstValDetails.get(regSettingKeyValNameId) == null){
								allConstValDetails.put(regSettingKeyValNameId, new Properties());
							}
							Properties prop = (Properties)allConstValDetails.get(regSettingKeyValNameId);

							Long valueId = (Long) r.get("VALUE_ID");
							//Constant value fetch
							Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, QueryConstants.EQUAL));
							String value = (String)r2.get("VALUE");

							prop.put("disabledValue", value);

						}
					}


					//Collect bool value details for value names
					keyValNameCrit = new Criteria(Column.getColumn("RegSettingBoolValMapping", "VAL_NAME_ID"), settingKeyValNames.toArray(), QueryConstants.IN);
					tempRow = dataObj.getRow("RegSettingBoolValMapping", keyValNameCrit);
					if(tempRow!=null){
						doItr = dataObj.getRows("RegSettingBoolValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 1, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							// Only the first type-1 row per value name is used; later ones are
							// ignored.
							if(allBoolValDetails.get(regSettingKeyValNameId) == null){
								Properties prop = new Properties();
								Long configId = (Long) r.get("CONFIG_ID");

								Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
								String enabKeyPath = (String)r2.get("KEY_PATH");
								String enabValName = (String)r2.get("VAL_NAME");
								int enabDataType = (int)r2.get("DATA_TYPE");
								String enabValue = (String)r2.get("VALUE");

								prop.put("enabKeyPath",enabKeyPath);
								prop.put("enabValName", enabValName);
								prop.put("enabDataType", enabDataType);
								prop.put("enabValue", enabValue);

								allBoolValDetails.put(regSettingKeyValNameId, prop);
							}
						}
						doItr = dataObj.getRows("RegSettingBoolValMapping", keyValNameCrit.and(new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 2, QueryConstants.EQUAL)));
						while(doItr.hasNext()){
							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							if(allBoolValDetails.get(regSettingKeyValNameId) == null){
								allBoolValDetails.put(regSettingKeyValNameId, new Properties());
							}
							Properties prop = (Properties)allBoolValDetails.get(regSettingKeyValNameId);
							// Likewise only the first type-2 row fills the disabled fields, even
							// if the entry already exists from type 1.
							if(prop.get("disabKeyPath") == null){
								Long configId = (Long) r.get("CONFIG_ID");

								Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
								String disabKeyPath = (String)r2.get("KEY_PATH");
								String disabValName = (String)r2.get("VAL_NAME");
								int disabDataType = (int)r2.get("DATA_TYPE");
								String disabValue = (String)r2.get("VALUE");

								prop.put("disabKeyPath",disabKeyPath);
								prop.put("disabValName", disabValName);
								prop.put("disabDataType", disabDataType);
								prop.put("disabValue", disabValue);
							}
						}
					}


					//Collect delete item properties
					keyValNameCrit = new Criteria(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"), settingKeyValNames.toArray(), QueryConstants.IN);
					doItr = dataObj.getRows("RegSettingListValMapping", keyValNameCrit);
					ArrayList valueIds = new ArrayList();
					while(doItr.hasNext()){
						tempRow = doItr.next();
						valueIds.add(tempRow.get("VALUE_ID"));
					}

					// Skipping an empty IN list, which would otherwise match nothing or fail
					// depending on the query layer.
					if(!valueIds.isEmpty()){
						// Joins mapping to config so only value ids flagged as delete items are
						// kept; each hit is keyed by its value name, so several hits for one name
						// collapse to one entry.
						doItr = dataObj.getRows("RegSettingListValMapping", new Criteria(Column.getColumn("RegSettingListValConfig", "VALUE_ID"), valueIds.toArray(), QueryConstants.IN)
								.and(new Criteria(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"), true, QueryConstants.EQUAL)), new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, Join.INNER_JOIN));

						while(doItr.hasNext()){

							Row r = doItr.next();
							Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
							Row regSettingKeyValNameRow = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID")
									, regSettingKeyValNameId, QueryConstants.EQUAL ));
							regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID")
									, regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), QueryConstants.EQUAL ));

							Properties prop = new Properties();
							prop.put("enabledValName",regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
							prop.put("disabledValName",regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
							prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));

							delTypeListValDetails.put(regSettingKeyValNameId, prop);
						}
					}
				}

				//Collect dynavalue details
				settingKeyIdsCrit = new Criteria(Column.getColumn("RegSettingKeyDynaVal", "REG_SETTING_KEY_ID"), regSettingKeyIds.toArray(), QueryConstants.IN);
				doItr = dataObj.getRows("RegSettingKeyDynaVal", settingKeyIdsCrit);

				// Only the first dynamic-value row for the setting's keys is recorded; any further
				// rows are not read.
				if(doItr.hasNext()){
					Properties prop = new Properties();
					Row regSettingKeyDynaValRow = doItr.next();
					regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID")
							, regSettingKeyDynaValRow.get("REG_SETTING_KEY_ID"), QueryConstants.EQUAL ));
					prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
					prop.put("dynaValId", regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
					prop.put("type", regSettingKeyDynaValRow.get("TYPE"));
					if(regSettingKeyDynaValRow.get("VALUE_PREFIX")!=null){
						prop.put("valuePrefix", regSettingKeyDynaValRow.get("VALUE_PREFIX"));
					}
					prop.put("isAdditive", regSettingKeyDynaValRow.get("IS_ADDITIVE"));

					allRegSettingDynaValProps.put(regSettingKeyDynaValRow.get("DYNA_VAL_ID"), prop);
					allRegSettingDynaValKeys.add(regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
				}
				// Every requested setting id gets an entry in each map, possibly empty, before the
				// native call.
				regIdVsAllRegSettingProps.put(regSettingId, allRegSettingProps);
				regIdVsAllRegSettingDynaValProps.put(regSettingId, allRegSettingDynaValProps);
				regIdVsAllConstValDetails.put(regSettingId, allConstValDetails);
				regIdVsAllBoolValDetails.put(regSettingId, allBoolValDetails);
				regIdVsDelTypeListValDetails.put(regSettingId, delTypeListValDetails);
				regIdVsAllRegSettingKeys.put(regSettingId, allRegSettingKeys);
				regIdVsAllRegSettingDynaValKeys.put(regSettingId, allRegSettingDynaValKeys);
			}
		}

		logger.log(Level.FINE,"time taken for admx settings UI data retrieval from DB  :: "+(System.currentTimeMillis()-start)+" millis");
		start = System.currentTimeMillis();
		// Note the user list is passed before the machine list here, the reverse of the loop
		// order.
		Properties regIdVsCurState = ADHandlerGPO.getAllRegSettingDetails(domainName, loginId, gpoDN, new ArrayList<Long>(Arrays.asList(userSettingIds)), 
				new ArrayList<Long>(Arrays.asList(machineSettingIds)), regIdVsAllRegSettingProps, regIdVsAllRegSettingDynaValProps, 
				regIdVsAllConstValDetails, regIdVsAllBoolValDetails, regIdVsDelTypeListValDetails, regIdVsAllRegSettingKeys, regIdVsAllRegSettingDynaValKeys);

		logger.log(Level.FINE,"time taken for getting admx settings from native :: "+(System.currentTimeMillis()-start)+" millis");

		for(int i=0;i<=1;i++){

			Long[] curArr = machineSettingIds;
			boolean isMachineFolder = true;
			if(i==1){
				curArr = userSettingIds;
				isMachineFolder = false;
			}
			for(int j=0; j<curArr.length;j++){
				Long regSettingId = curArr[j];

				int curState = -1;
				if(regIdVsCurState.get(regSettingId) != null){
					curState = (int) regIdVsCurState.get(regSettingId);
				}

				// -1 means the native lookup returned no state for this setting; it still gets an
				// entry, with an error text and an empty uiOrder, so the caller can show the
				// failure per setting.
				if(curState == -1){
					JSONObject settingsJson = new JSONObject();
					settingsJson.put("regSettingId", regSettingId);
					settingsJson.put("curState", curState);
					settingsJson.put("curStateText",rb.getString("admp.reports.gpo_reports.err_in_retrieving_setting_details"));
					settingsJson.put("uiOrder", new JSONArray());
					settingsJson.put("isMachineFolder",isMachineFolder);
					curGPOProp.put("s_"+regSettingId, settingsJson);
					continue;
				}
				//not configured setting values will be ignored
				if(curState == 3){
					continue;
				}

				Properties allRegSettingProps = (Properties) regIdVsAllRegSettingProps.get(regSettingId);
				Properties allRegSettingDynaValProps = (Properties)regIdVsAllRegSettingDynaValProps.get(regSettingId);

				JSONObject settingsJson = new JSONObject();
				settingsJson.put("regSettingId", regSettingId);
				settingsJson.put("curState", curState);

				// Any state other than 1 or 2 keeps the not-configured label.
				String reg_setting_state = "admp.mgmt.gpo_state_not_configured";
				if(curState == 1){
					reg_setting_state = "admp.mgmt.gpo_state_enabled";
				}
				else if(curState == 2){
					reg_setting_state = "admp.mgmt.gpo_state_disabled";
				}
				settingsJson.put("curStateText",admxRb.getString(reg_setting_state));
				
				boolean showMoreLink = false;
				JSONArray uiOrderArr = new JSONArray();
				
				Properties priorityProp = new Properties();
				// Only enabled settings carry component values; disabled ones are reported with an
				// empty uiOrder and showMoreLink false.
				if(curState == 1){
					Iterator iter = dataObj.getRows("RegSettingUIDetails", new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL));
					while(iter.hasNext()){
						Row r = (Row)iter.next();
						int compId = (int) r.get("COMPONENT_ID");
						long valNameId = (long) r.get("VAL_NAME_ID");
						JSONObject compJson = getCompDetailsForReport(allRegSettingProps, allRegSettingDynaValProps, valNameId, compId, -1, dataObj, admxRb);
						
						JSONObject curUiPart = new JSONObject();
						curUiPart.put("type", 1);
						curUiPart.put("compId", compId);
						// Component 1 contributes only its description and no value, so it alone
						// does not turn on the "show more" link.
						if(compId != 1){
							curUiPart.put("val", compJson.get("val"));
							showMoreLink = true;
						}
						if(r.get("DESCRIPTION") != null){
							curUiPart.put("desc", admxRb.getString((String) r.get("DESCRIPTION")));
						}
						else{
							curUiPart.put("desc", "");
						}
						Integer priority = (Integer) r.get("PRIORITY");
						priorityProp.put(priority, curUiPart);
					}
	
					iter = dataObj.getRows("RegSettingUIDynaValDetails", new Criteria(Column.getColumn("RegSettingUIDynaValDetails", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL));
					while(iter.hasNext()){
						Row r = (Row)iter.next();
						JSONObject curUiPart = new JSONObject();
						long dynaValId = (long) r.get("DYNA_VAL_ID");
						curUiPart.put("type", 2);
						curUiPart.put("compId", r.get("COMPONENT_ID"));
	
						if(r.get("DESCRIPTION") != null){
							curUiPart.put("desc", admxRb.getString((String) r.get("DESCRIPTION")));
						}
						else{
							curUiPart.put("desc", "");
						}
	
						Row r2 = dataObj.getRow("RegSettingKeyDynaVal", new Criteria(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"), dynaValId, QueryConstants.EQUAL));
						curUiPart.put("popupType", r2.get("TYPE"));
	
						JSONObject compJson = getCompDetailsForReport(allRegSettingProps, allRegSettingDynaValProps, dynaValId, (int) r.get("COMPONENT_ID"), (int)r2.get("TYPE"), dataObj, admxRb);
						curUiPart.put("val", compJson.get("items"));
						Integer priority = (Integer) r.get("PRIORITY");
						priorityProp.put(priority, curUiPart);
						showMoreLink = true;
					}
	
					// The criteria names the GPORegSetting table while rows are read from
					// RegSettingUITextDetails, so the match depends on how the data object
					// resolves that column.
					iter = dataObj.getRows("RegSettingUITextDetails", new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), regSettingId, QueryConstants.EQUAL));
					while(iter.hasNext()){
						Row r = (Row)iter.next();
						JSONObject curUiPart = new JSONObject();
						curUiPart.put("type", 3);
						curUiPart.put("text", admxRb.getString((String) r.get("TEXT_KEY")));
						curUiPart.put("compId", 0);
						// Text parts share the priority space with component and dynamic-value
						// parts, so a repeated priority here overwrites an earlier part in
						// priorityProp.
						Integer priority = (Integer) r.get("PRIORITY");
						priorityProp.put(priority, curUiPart);
						showMoreLink = true;
					}
					
					// The count is taken after all three tables are added, so the loop spans every
					// collected part.
					int count = priorityProp.size();
					// Entries are read back by priority 1..size, so priorities across the three UI
					// tables must form an unbroken run starting at 1; a gap or a duplicate
					// priority leaves a null slot in uiOrder and drops the highest-numbered part.
					for(int z=1;z<=count;z++){
						uiOrderArr.put(priorityProp.get(z));
					}
				}

				settingsJson.put("uiOrder",uiOrderArr);
				settingsJson.put("showMoreLink",showMoreLink); 
				settingsJson.put("isMachineFolder",isMachineFolder);

				curGPOProp.put("s_"+regSettingId, settingsJson);

			}
		}

		curGPOProp.put("msgType", "success");
		return curGPOProp;
	}

	/**
	 * Sets STATE for one setting of one GPO within one session; if no row matches, nothing
	 * changes. Failures are printed and swallowed, so callers get no signal that the update did
	 * not happen.
	 */
	public static void updateGpoRegSettingState(int curState,String gpoGuid,String sessionId,long regSettingId){

		try{
			UpdateQuery updateQuery = new UpdateQueryImpl("GPOSettingsState");
			Criteria updateCrit = new Criteria(Column.getColumn("GPOSettingsState", "OBJECT_GUID"), (Object)gpoGuid, QueryConstants.EQUAL);
			updateCrit = updateCrit.and(new Criteria(Column.getColumn("GPOSettingsState", "SESSION_ID"), (Object)sessionId, QueryConstants.EQUAL));
			updateCrit = updateCrit.and(new Criteria(Column.getColumn("GPOSettingsState", "REG_SETTING_ID"), (Object)regSettingId, QueryConstants.EQUAL));
			updateQuery.setCriteria(updateCrit);
			updateQuery.setUpdateColumn("STATE", curState);

			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

}
