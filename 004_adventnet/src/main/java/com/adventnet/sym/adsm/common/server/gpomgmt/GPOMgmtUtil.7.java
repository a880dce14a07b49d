package com.adventnet.sym.adsm.common.server.gpomgmt;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class GPOMgmtUtil {
    
    /**
     * Builds the JSON reply for one registry setting of a GPO: its name, help text, current state
     * and the ordered UI parts. The reply starts as "error" and becomes "success" only when the
     * whole body runs through; any exception leaves "error" with its message under "msg".
     */
    public static JSONObject getRegSettingDetails (long regSettingId, String gpoGuid, String sessionId, AdventNetResourceBundle rb, GPOMgmtBean gpoMgmtBean, Long loginId) throws Exception {
        JSONObject ret = new JSONObject();
        ret.put("msgType", "error");
        ret.put("regSettingId", regSettingId);
        try {
            Properties gpoDetails = getGPODetails(gpoGuid);
            String domainName = gpoDetails.getProperty("domainName");
            String gpoDN = gpoDetails.getProperty("gpoDN");
            // The child table name depends on the domain, so the query below selects and joins a
            // per-domain table for the setting's name.
            String gpoRegSettingChildTableName = (String) gpoMgmtBean.getGpoTableDetails(domainName).get("GPORegSetting");
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "SUPPORTED_FROM"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "HELP_TEXT"));
            sq.addSelectColumn(Column.getColumn(gpoRegSettingChildTableName, "*"));
            sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingUIDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingUIDynaValDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingUITextDetails", "*"));
            sq.addSelectColumn(Column.getColumn("GPOSettingFolderDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeCompMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeComponentConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingCheckBoxCompDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextBoxCompDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingMultiTextCompDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextOptionsDetails", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextOptionsMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingTextOptionsConfig", "*"));
            sq.addJoin(new Join("GPORegSetting", gpoRegSettingChildTableName, new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 2));
            sq.addJoin(new Join("GPORegSetting", "GPORegSettingKey", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 2));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyValName", new String[]{"REG_SETTING_KEY_ID"}, new String[]{"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyDynaVal", new String[]{"REG_SETTING_KEY_ID"}, new String[]{"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "RegSettingUIDetails", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "RegSettingUIDynaValDetails", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "RegSettingUITextDetails", new String[]{"REG_SETTING_ID"}, new String[]{"REG_SETTING_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingConstValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingConstValMapping", "RegSettingConstValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingListValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingRangeCompMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingRangeCompMapping", "RegSettingRangeComponentConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingCheckBoxCompDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingTextBoxCompDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingMultiTextCompDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("GPORegSetting", "GPOSettingFolderDetails", new String[]{"PARENT_ID"}, new String[]{"FOLDER_ID"}, 2));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingBoolValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin (new Join("RegSettingBoolValMapping", "RegSettingBoolValConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingTextOptionsDetails", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingTextOptionsMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"}, 1));
            sq.addJoin (new Join("RegSettingTextOptionsMapping", "RegSettingTextOptionsConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 1));
            // Every row fetched belongs to this one setting, so the later getFirstRow calls on
            // GPORegSetting and the child table read this setting's values.
            sq.setCriteria(new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), regSettingId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            // The folder row tells whether the setting sits under the machine side; this flag is
            // passed to the state lookup and echoed in the reply.
            Row r = dataObj.getFirstRow("GPOSettingFolderDetails");
            boolean isMachineFolder = (boolean) r.get("IS_MACHINE_FOLDER");
            
            Properties allRegSettingProps = new Properties();
            Properties allRegSettingDynaValProps = new Properties();
            Properties allConstValDetails = new Properties();
            Properties allBoolValDetails = new Properties();
            Properties delTypeListValDetails = new Properties();
            ArrayList allRegSettingKeys = new ArrayList();
            ArrayList allRegSettingDynaValKeys = new ArrayList();
            if(dataObj.containsTable("RegSettingKeyValName")) {
                // Value names are sorted by id before reading, so allRegSettingKeys is filled in
                // ascending VAL_NAME_ID order.
                dataObj.sortRows("RegSettingKeyValName", new SortColumn[]{new SortColumn("RegSettingKeyValName", "VAL_NAME_ID", true)});
                Iterator it = dataObj.getRows("RegSettingKeyValName");
                while (it.hasNext()) {
                    Properties prop = new Properties();
                    Row regSettingKeyValNameRow = (Row) it.next();
                    // Each value name points at its registry key through REG_SETTING_KEY_ID; the
                    // key path comes from that parent row.
                    Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), 0));
                    prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
                    Long regSettingKeyValNameId = (Long) regSettingKeyValNameRow.get("VAL_NAME_ID");
                    prop.put("enabledValName", regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
                    prop.put("disabledValName", regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
                    prop.put("enabledDataType", regSettingKeyValNameRow.get("ENABLED_DATA_TYPE"));
                    prop.put("disabledDataType", regSettingKeyValNameRow.get("DISABLED_DATA_TYPE"));
                    prop.put("valueType", regSettingKeyValNameRow.get("VALUE_TYPE"));
                    prop.put("valNameId", regSettingKeyValNameId);
                    prop.put("isDisabledValOnly", regSettingKeyValNameRow.get("IS_DISABLED_VAL_ONLY"));

                    // The UI row is matched on both the setting id and the value name id, because
                    // one setting can have several UI rows.
                    Criteria crit = new Criteria(Column.getColumn("RegSettingUIDetails", "REG_SETTING_ID"), regSettingId, 0);
                    crit = crit.and(new Criteria(Column.getColumn("RegSettingUIDetails", "VAL_NAME_ID"), regSettingKeyValNameId, 0));
                    Row uiDetailsRow = dataObj.getRow("RegSettingUIDetails", crit);
                    prop.put("compId", uiDetailsRow.get("COMPONENT_ID"));

                    // allRegSettingProps is keyed by value name id, and allRegSettingKeys keeps
                    // the same ids in the sorted order.
                    allRegSettingProps.put(regSettingKeyValNameId, prop);
                    allRegSettingKeys.add(regSettingKeyValNameId);
                }
                // Constant values come in two passes. VALUE_TYPE 1 rows create the entry with
                // "enabledValue". VALUE_TYPE 2 rows then add "disabledValue" to the entry created
                // for the same value name, so the first pass must run first.
                if (dataObj.containsTable("RegSettingConstValMapping")) {
                    it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 1, 0));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Properties prop = new Properties();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        Long valueId = (Long) r.get("VALUE_ID");
                        Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
                        String value = (String) r2.get("VALUE");
                        prop.put("enabledValue", value);
                        allConstValDetails.put(regSettingKeyValNameId, prop);
                    }
                    it = dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VALUE_TYPE"), 2, 0));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        Properties prop = (Properties) allConstValDetails.get(regSettingKeyValNameId);
                        Long valueId = (Long) r.get("VALUE_ID");
                        Row r2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), valueId, 0));
                        String value = (String) r2.get("VALUE");
                        prop.put("disabledValue", value);
                    }
                }
                // Boolean values keep only the first matching config per value name and side. The
                // TYPE 1 pass fills the "enab*" keys. The TYPE 2 pass fills the "disab*" keys and
                // creates an empty entry when no TYPE 1 row existed.
                if (dataObj.containsTable("RegSettingBoolValMapping")) {
                    it = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), 1, 0));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        // A later TYPE 1 row for the same value name is ignored once an entry
                        // exists.
                        if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
                            Properties prop = new Properties();
                            Long configId = (Long) r.get("CONFIG_ID");
                            Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
                            String enabKeyPath = (String) r2.get("KEY_PATH");
                            String enabValName = (String) r2.get("VAL_NAME");
                            int enabDataType = (int) r2.get("DATA_TYPE");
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
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        if (allBoolValDetails.get(regSettingKeyValNameId) == null) {
                            allBoolValDetails.put(regSettingKeyValNameId, new Properties());
                        }
                        Properties prop = (Properties) allBoolValDetails.get(regSettingKeyValNameId);
                        // Only the first TYPE 2 row per value name is kept; later ones are
                        // skipped.
                        if (prop.get("disabKeyPath") == null) {
                            Long configId = (Long) r.get("CONFIG_ID");
                            Row r2 = dataObj.getRow("RegSettingBoolValConfig", new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configId, 0));
                            String disabKeyPath = (String) r2.get("KEY_PATH");
                            String disabValName = (String) r2.get("VAL_NAME");
                            int disabDataType = (int) r2.get("DATA_TYPE");
                            String disabValue = (String) r2.get("VALUE");
                            prop.put("disabKeyPath", disabKeyPath);
                            prop.put("disabValName", disabValName);
                            prop.put("disabDataType", disabDataType);
                            prop.put("disabValue", disabValue);
                        } 
                    }
                    
                }
                // Only list mappings whose config is marked as a delete item are gathered here.
                // The inner join in getRows limits the mapping rows to those with such a config.
                if (dataObj.containsTable("RegSettingListValConfig")) {
                    it = dataObj.getRows("RegSettingListValMapping", new Criteria(Column.getColumn("RegSettingListValConfig", "IS_DEL_ITEM"), true, 0), new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, 2));
                    while (it.hasNext()) {
                        r = (Row) it.next();
                        Long regSettingKeyValNameId = (Long) r.get("VAL_NAME_ID");
                        Row regSettingKeyValNameRow = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), regSettingKeyValNameId, 0));
                        Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyValNameRow.get("REG_SETTING_KEY_ID"), 0));
                        Properties prop = new Properties();
                        prop.put("enabledValName", regSettingKeyValNameRow.get("ENABLED_VAL_NAME"));
                        prop.put("disabledValName", regSettingKeyValNameRow.get("DISABLED_VAL_NAME"));
                        prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
                        // The entry is keyed by value name id; a second delete item for the same
                        // value name replaces the first with identical key and value names.
                        delTypeListValDetails.put(regSettingKeyValNameId, prop);
                    }
                }
            }
            // Dynamic values are read independently of the value name block, so a setting with
            // only dynamic values still gets them.
            if (dataObj.containsTable("RegSettingKeyDynaVal")) {
                Iterator it = dataObj.getRows("RegSettingKeyDynaVal");
                // only the first dynamic value is read
                if (it.hasNext()) {
                    Properties prop = new Properties();
                    Row regSettingKeyDynaValRow = (Row) it.next();
                    Row regSettingKeyRow = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyDynaValRow.get("REG_SETTING_KEY_ID"), 0));
                    prop.put("keyPath", regSettingKeyRow.get("KEY_PATH"));
                    prop.put("dynaValId", regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
                    prop.put("type", regSettingKeyDynaValRow.get("TYPE"));
                    if (regSettingKeyDynaValRow.get("VALUE_PREFIX") != null) {
                        prop.put("valuePrefix", regSettingKeyDynaValRow.get("VALUE_PREFIX"));
                    }
                    prop.put("isAdditive", regSettingKeyDynaValRow.get("IS_ADDITIVE"));
                    // The same DYNA_VAL_ID is used as the key here and as the single entry in
                    // allRegSettingDynaValKeys.
                    allRegSettingDynaValProps.put(regSettingKeyDynaValRow.get("DYNA_VAL_ID"), prop);
                    allRegSettingDynaValKeys.add(regSettingKeyDynaValRow.get("DYNA_VAL_ID"));
                }
            }
            // now fetch the status of this reg setting
            int curState = ADHandlerGPO.getRegSettingDetails(domainName, loginId, gpoDN, isMachineFolder, allRegSettingProps, allRegSettingDynaValProps, allConstValDetails, allBoolValDetails, delTypeListValDetails, allRegSettingKeys, allRegSettingDynaValKeys);
            if(curState != -1) {
                ret.put("msgType", "success");
                updateGpoRegSettingState(curState, gpoGuid, sessionId, regSettingId);
            }
            JSONObject regSettingData = new JSONObject();
            String regSettingName = (String) dataObj.getFirstRow(gpoRegSettingChildTableName).get("REG_SETTING");
            regSettingData.put("regSettingId", regSettingId);
            regSettingData.put("regSettingName", regSettingName);
            // HELP_TEXT and SUPPORTED_FROM hold resource keys and are shown through the bundle,
            // not as stored.
            regSettingData.put("helpText", rb.getString((String)dataObj.getFirstRow("GPORegSetting").get("HELP_TEXT")));
            regSettingData.put("supportInfo", rb.getString((String)dataObj.getFirstRow("GPORegSetting").get("SUPPORTED_FROM")));
            regSettingData.put("curState", curState);
            // State 1 maps to enabled and 2 to disabled; every other value, including -1, shows as
            // not configured.
            String reg_setting_state = "admp.mgmt.gpo_state_not_configured";
            if(curState == 1) {
                reg_setting_state = "admp.mgmt.gpo_state_enabled";
            } else if(curState == 2) {
                reg_setting_state = "admp.mgmt.gpo_state_disabled";
            }
            regSettingData.put("curStateText", rb.getString(reg_setting_state));
            JSONObject uiJSON = new JSONObject();
            JSONArray uiOrderArr = new JSONArray();

            // now order the components according to priority
            Properties priorityProp = new Properties();
            for (Iterator iter = dataObj.getRows("RegSettingUIDetails"); iter.hasNext();) {
                r = (Row) iter.next();
                long valNameId = (long) r.get("VAL_NAME_ID");
                int compId = (int) r.get("COMPONENT_ID");
                // The -1 passed here marks a value name part, which has no dynamic value type.
                // Dynamic parts pass the TYPE of their dynamic value instead.
                JSONObject compJson = getCompDetails(curState, allRegSettingProps, allRegSettingDynaValProps, valNameId, compId, -1, dataObj, rb, gpoRegSettingChildTableName);
                JSONObject curUiPart = new JSONObject();
                curUiPart.put("id", valNameId);
                // Type 1 marks a value name part, 2 a dynamic value part and 3 a plain text part.
                // Type 3 parts carry compId 0 and no id.
                curUiPart.put("type", 1);
                curUiPart.put("compId", compId);
                curUiPart.put("compDetails", compJson);
                // A missing description gives an empty text, so every part carries a "text" key.
                if (r.get("DESCRIPTION") != null) {
                    curUiPart.put("text", rb.getString((String) r.get("DESCRIPTION")));
                }else {
                    curUiPart.put("text", "");
                }
                Row r2 = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), valNameId, 0));
                curUiPart.put("isRequired", r2.get("IS_REQUIRED"));
                Integer priority = (int) r.get("PRIORITY");
                priorityProp.put (priority, curUiPart);
            }
            for (Iterator iter = dataObj.getRows("RegSettingUIDynaValDetails"); iter.hasNext();) {
                r = (Row) iter.next();
                JSONObject curUiPart = new JSONObject();
                long dynaValId = (long) r.get("DYNA_VAL_ID");
                curUiPart.put("id", dynaValId);
                curUiPart.put("type", 2);
                curUiPart.put("compId", r.get("COMPONENT_ID"));
                if (r.get("DESCRIPTION") != null) {
                    curUiPart.put("text", rb.getString((String) r.get("DESCRIPTION")));
                }else {
                    curUiPart.put("text", "");
                }
                Row r2 = dataObj.getRow("RegSettingKeyDynaVal", new Criteria(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"), dynaValId, 0));
                curUiPart.put("popupType", r2.get("TYPE"));
                JSONObject compJson = getCompDetails(curState, allRegSettingProps, allRegSettingDynaValProps, dynaValId, (int) r.get("COMPONENT_ID"), (int) r2.get("TYPE"), dataObj, rb, gpoRegSettingChildTableName);
                curUiPart.put("compDetails", compJson);
                Integer priority = (int) r.get("PRIORITY");
                priorityProp.put (priority, curUiPart);
            }
            for (Iterator iter = dataObj.getRows("RegSettingUITextDetails"); iter.hasNext();) {
                r = (Row) iter.next();
                JSONObject curUiPart = new JSONObject();

                curUiPart.put("type", 3);
                if (r.get("TEXT_KEY") != null) {
                    curUiPart.put("text", rb.getString((String) r.get("TEXT_KEY")));
                }else {
                    curUiPart.put("text", "");
                }
                curUiPart.put("compId", 0);

                Integer priority = (int) r.get("PRIORITY");
                priorityProp.put (priority, curUiPart);
            }
            // Parts are emitted for priorities 1 through the number of distinct priorities. For
            // example, priorities 1, 2 and 4 give a count of 3. The array then holds parts 1 and 2
            // and a null at the third slot, and part 4 is left out.
            int count = priorityProp.size();
            for (int i=1; i<=count; i++) {
                uiOrderArr.put(priorityProp.get(i));
            }
            // put this as uiOrder
            regSettingData.put("uiOrder", uiOrderArr);
            regSettingData.put("isMachineFolder", isMachineFolder);
            ret.put("msg", regSettingData);
            // This is set again even when the state lookup returned -1. A fully built reply is
            // therefore marked "success" whatever the state.
            ret.put("msgType", "success");
        }catch(LocalizedException le) {
            le.printStackTrace();
            ret.put("msg", le.getMessage(rb));
        }catch(Exception e) {
            e.printStackTrace();
            ret.put("msg", e.getMessage());
        }
        return ret;
    }

}
