package com.adventnet.sym.adsm.common.server.gpomgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class GPOMgmtUtil
{
	/**
	 * Reads the registry setting data of the given folders, stores the respective state in DB
	 * and returns the result message properties
	 */
	static Properties getRegSettings(ArrayList folderIdList, String gpoGuid, String sessionId, Long loginId, AdventNetResourceBundle rb) 
	{
		// The defaults report success. Any failure replaces both keys, so the caller always gets
		// "msg" and "msgType" back and no exception is thrown.
		Properties msgProp = new Properties();
		msgProp.put("msg", "success");
		msgProp.put("msgType", "success");

		try {

			Properties gpoDetails = getGPODetails(gpoGuid);
			String domainName = gpoDetails.getProperty("domainName");
			String gpoDN = gpoDetails.getProperty("gpoDN");

			ArrayList<Properties> regSettingProps = new ArrayList<Properties> ();
			Properties allConstValDetails = new Properties();
			Properties allBoolValDetails = new Properties();
			Properties delTypeListValDetails = new Properties();
			
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
			sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
			sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"));
			sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "REG_SETTING_ID"));
			sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "KEY_PATH"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "REG_SETTING_KEY_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "ENABLED_VAL_NAME"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "DISABLED_VAL_NAME"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "VALUE_TYPE"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "REG_SETTING_KEY_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "IS_DISABLED_VAL_ONLY"));
			sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "COMPONENT_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingConstValMapping", "*"));
			sq.addSelectColumn(Column.getColumn("RegSettingConstValConfig", "*"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "VALUE_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "VALUE_ID"));
			sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "FOLDER_ID"));
			sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "IS_MACHINE_FOLDER"));
			sq.addSelectColumn(Column.getColumn("RegSettingBoolValMapping", "*"));
			sq.addSelectColumn(Column.getColumn("RegSettingBoolValConfig", "*"));

			// Settings without a key, or whose parent is not a folder, are dropped by the inner
			// joins (type 2). The left joins (type 1) keep settings that have no value names,
			// dynamic values or UI details.
			sq.addJoin(new Join("GPORegSetting", "GPORegSettingKey", new String[] {"REG_SETTING_ID"}, new String[] {"REG_SETTING_ID"}, 2));
			sq.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[] {"PARENT_ID"}, new String[] {"FOLDER_ID"}, 2));			
			sq.addJoin(new Join("GPORegSetting", "RegSettingUIDetails", new String[] {"REG_SETTING_ID"}, new String[] {"REG_SETTING_ID"}, 1));
			sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyValName", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
			sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyDynaVal", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
			sq.addJoin(new Join("RegSettingKeyValName", "RegSettingConstValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
			sq.addJoin(new Join("RegSettingConstValMapping", "RegSettingConstValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));
			sq.addJoin(new Join("RegSettingKeyValName", "RegSettingBoolValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
			sq.addJoin(new Join("RegSettingBoolValMapping", "RegSettingBoolValConfig", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1));
			sq.addJoin(new Join("RegSettingKeyValName", "RegSettingListValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
			sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));

			// Operator 8 selects settings whose PARENT_ID is in folderIdList. An empty list yields
			// no settings, so nothing is read from the directory or stored.
			Criteria crit = new Criteria(Column.getColumn("GPORegSetting", "PARENT_ID"), folderIdList.toArray(), 8);
			sq.setCriteria(crit);

			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			
			if(!dataObj.isEmpty()) {

				if (dataObj.containsTable("RegSettingKeyValName")) {
					// Sorting by VAL_NAME_ID gives allRegSettingKeys a stable ascending order,
					// because the per-setting filtered reads below return rows in table order.
					dataObj.sortRows("RegSettingKeyValName", new SortColumn[]{new SortColumn("RegSettingKeyValName", "VAL_NAME_ID", true)});
				}

				Iterator it = dataObj.getRows("GPORegSetting");
				while(it.hasNext()) {
					Row r = (Row) it.next();
					Long regSettingId = (Long) r.get("REG_SETTING_ID");
					Properties regSettingProp = new Properties();
					ArrayList allRegSettingKeys = new ArrayList();
					ArrayList allRegSettingDynaValKeys = new ArrayList();
					Properties allRegSettingProps = new Properties();
					Properties allRegSettingDynaValProps = new Properties();
					regSettingProp.put("regId", regSettingId);
					regSettingProp.put("allRegSettingKeys", allRegSettingKeys);
					regSettingProp.put("allRegSettingDynaValKeys", allRegSettingDynaValKeys);
					regSettingProp.put("allRegSettingProps", allRegSettingProps);
					regSettingProp.put("allRegSettingDynaValProps", allRegSettingDynaValProps);
					ArrayList regSettingKeys = new ArrayList();
					
					// These are the key ids of this setting alone. They scope the value-name and
					// dynamic-value lookups, because the DataObject holds rows for every setting
					// in the folders.
					Iterator regSettingKeysIter = dataObj.getRows("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_ID"), regSettingId, 0));
					while(regSettingKeysIter.hasNext()) {
						Row r3 = (Row) regSettingKeysIter.next();
						regSettingKeys.add(r3.get("REG_SETTING_KEY_ID"));
					}

					Criteria keyValNameCrit = new Criteria(Column.getColumn("RegSettingKeyValName", "REG_SETTING_KEY_ID"), regSettingKeys.toArray(), 8);
					Iterator iter = dataObj.getRows("RegSettingKeyValName", keyValNameCrit);
					while(iter.hasNext()) {
						// This reuses r, which at this point still refers to the GPORegSetting
						// row. It is safe only because regSettingId has already been read from it.
						r = (Row) iter.next();
						Long keyValNameId = (Long) r.get("VAL_NAME_ID");
						// Every value-name row has a key row through the inner join, so next() on
						// this iterator gets exactly that key.
						Iterator keyIter = dataObj.getRows("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), r.get("REG_SETTING_KEY_ID"), 0));
						Row r2 = (Row) keyIter.next();
						Properties p = new Properties();
						p.put("keyPath", r2.get("KEY_PATH"));
						p.put("enabledValName", r.get("ENABLED_VAL_NAME"));
						p.put("disabledValName", r.get("DISABLED_VAL_NAME"));
						p.put("valueType", r.get("VALUE_TYPE"));
						p.put("isDisabledValOnly", r.get("IS_DISABLED_VAL_ONLY"));
						Criteria compIdCrit = new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, 0);
						compIdCrit.and(new Criteria(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"), keyValNameId, 0));
						// A RegSettingUIDetails row must exist for this setting and value name;
						// the component id ties the registry value to its UI control.
						keyIter = dataObj.getRows("RegSettingUIDetails", compIdCrit);
						r2 = (Row) keyIter.next();
						p.put("compId", r2.get("COMPONENT_ID"));
						allRegSettingProps.put(keyValNameId, p);
						allRegSettingKeys.add(keyValNameId);
					}

					Criteria dynaValCrit = new Criteria(Column.getColumn("RegSettingKeyDynaVal", "REG_SETTING_KEY_ID"), regSettingKeys.toArray(), 8);
					iter = dataObj.getRows("RegSettingKeyDynaVal", dynaValCrit);
					while(iter.hasNext()) {
						r = (Row) iter.next();
						Long dynaValId = (Long) r.get("DYNA_VAL_ID");
						Iterator keyIter = dataObj.getRows("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), r.get("REG_SETTING_KEY_ID"), 0));
						Row r2 = (Row) keyIter.next();
						Properties p = new Properties();
						p.put("keyPath", r2.get("KEY_PATH"));
						allRegSettingDynaValProps.put(dynaValId, p);
						allRegSettingDynaValKeys.add(dynaValId);
					}

					regSettingProps.add(regSettingProp);
				}

				if (dataObj.containsTable("RegSettingConstValMapping")) {
					// VALUE_TYPE 1 rows supply the enabled constant and create the per-name entry;
					// VALUE_TYPE 2 rows, read next, add the disabled constant to it.
					it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 1, 0));
					while(it.hasNext()) {
						Row r = (Row) it.next();
						Properties prop = new Properties();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						Long valueId = (Long) r.get("VALUE_ID");
						Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
						String value = (String) r2.get("VALUE");
						prop.put("enabledValue", value);
						allConstValDetails.put(regSettingKeyValNameId, prop);
					}

					it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 2, 0));
					while(it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						Properties prop = (Properties) allConstValDetails.get(regSettingKeyValNameId);
						Long valueId = (Long) r.get("VALUE_ID");
						Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
						String value = (String) r2.get("VALUE");
						// Each disabled constant value (type 2) relies on an enabled entry (type
						// 1) for the same value name having been stored by the loop above; the
						// Properties from that entry is completed in place.
						prop.put("disabledValue", value);
					}
				}

				if (dataObj.containsTable("RegSettingBoolValMapping")) {

					it = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 1, 0));
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");

						// Only the first enabled boolean config row per value name is kept; later
						// type 1 rows for the same name are ignored.
						if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
							Properties prop = new Properties();
							Long configId = (Long) r.get("CONFIG_ID");
							Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
							String enabKeyPath = (String) r2.get("KEY_PATH");
							String enabValName = (String) r2.get("VAL_NAME");
							// DATA_TYPE is unboxed to int, so a null DATA_TYPE throws, and the
							// exception is reported through the generic catch below.
							int enabDataType = (Integer) r2.get("DATA_TYPE");
							String enabValue = (String) r2.get("VALUE");
							prop.put("enabKeyPath", enabKeyPath);
							prop.put("enabValName", enabValName);
							prop.put("enabDataType", enabDataType);
							prop.put("enabValue", enabValue);
							allBoolValDetails.put(regSettingKeyValNameId, prop);
						}
					}

					it = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 2, 0));
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						// A disabled-only boolean mapping still gets an entry, created empty here,
						// so it ends up holding only the disab* keys.
						if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
							allBoolValDetails.put(regSettingKeyValNameId, new Properties());
						}

						Properties prop = (Properties) allBoolValDetails.get(regSettingKeyValNameId);
						// As with the enabled side, only the first disabled config row per value
						// name is recorded.
						if (prop.get("disabKeyPath") == null) {
							Long configId = (Long) r.get("CONFIG_ID");
							Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
							String disabKeyPath = (String) r2.get("KEY_PATH");
							String disabValName = (String) r2.get("VAL_NAME");
							int disabDataType = (Integer) r2.get("DATA_TYPE");
							String disabValue = (String) r2.get("VALUE");
							prop.put("disabKeyPath", disabKeyPath);
							prop.put("disabValName", disabValName);
							prop.put("disabDataType", disabDataType);
							prop.put("disabValue", disabValue);
						}
					}
				}

				if (dataObj.containsTable("RegSettingListValConfig")) {
					// The inner join (type 2) limits this scan to list mappings whose config row
					// marks a delete item. The same value name may repeat, and a later row
					// overwrites the earlier entry.
					it = dataObj.getRows("RegSettingListValMapping", new Criteria(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"), true, 0), new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 2));
					while (it.hasNext()) {
						Row r = (Row) it.next();
						Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
						Row regSettingKeyValNameRow = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), regSettingKeyValNameId, 0));
						Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), 0));
						Properties prop = new Properties();
						prop.put("enabledValName", regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
						prop.put("disabledValName", regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
						prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
						delTypeListValDetails.put(regSettingKeyValNameId, prop);
					}
				}
			}

			ArrayList<Properties> regSettingsState = new ArrayList();
			if (regSettingProps.size() > 0) {
				// Only the first folder row decides machine versus user scope, so every folder in
				// folderIdList is treated as having that same scope.
				Row r2 = dataObj.getFirstRow("GPOSettingFolderDetails");
				boolean isMachineFolder = (Boolean) r2.get("IS_MACHINE_FOLDER");
				// regSettingsState is filled in place, one Properties per evaluated setting,
				// holding "regId" and "state".
				ADHandlerGPO.getRegSettingsState(domainName, loginId, gpoDN, isMachineFolder, regSettingProps, allConstValDetails, allBoolValDetails, delTypeListValDetails, regSettingsState);
				
				int regSettingsStateSz = regSettingsState.size();
				// All state rows are collected in one DataObject and written by a single add call,
				// so for this GPO and session no state is stored unless every row can be added.
				DataObject regSettingStateDo = CommonUtil.getPersistence().constructDataObject();
				for (int i = 0; i < regSettingsStateSz; i++) {
					Properties prop = (Properties) regSettingsState.get(i);
					Row r = new Row("GPOSettingsState");
					r.set("OBJECT_GUID", gpoGuid);
					r.set("SESSION_ID", sessionId);
					r.set("REG_SETTING_ID", prop.get("regId"));
					r.set("STATE", prop.get("state"));
					regSettingStateDo.addRow(r);
				}

				// Rows are only added, never replaced. Calling this again with the same session
				// and setting ids adds further rows keyed by OBJECT_GUID and SESSION_ID.
				CommonUtil.getPersistence().add(regSettingStateDo);
			}
		}
		catch(LocalizedException le) {
			le.printStackTrace();
			msgProp.put("msg", le.getMessage(rb));
			msgProp.put("msgType", "error");
		} 
		catch(Exception e) {
			e.printStackTrace();
			msgProp.put("msg", e.getMessage());
			msgProp.put("msgType", "error");
		}

		return msgProp;
	}

}
