package com.adventnet.sym.adsm.common.server.gpomgmt;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerGPO;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and applies a registry-based policy setting of one GPO from a JSON payload, records its
 * new state, and writes an audit entry whether or not the update succeeds.
 */
public class GPOMgmtUtil {
    
    /**
     * settingDetails is JSON holding userGpoSettingState (1 enabled, 2 disabled, anything else not
     * configured), regSettingId, isMachineFolder and a details array. The result always holds
     * msgType, and "msg" as well when it is "error".
     */
    public static JSONObject updateGpoRegSetting(String gpoGuid, String settingDetails,String sessionId, AdventNetResourceBundle rb, Long loginId, String hostId) throws Exception {
        JSONObject result = new JSONObject();
        // Starts as "error" and becomes "success" only after every step in the try block
        // completes, so any exception leaves it as "error".
        result.put("msgType", "error");
        Properties gpoDetails = GPOMgmtUtil.getGPODetails(gpoGuid);
        String domainName = gpoDetails.getProperty("domainName");
        String gpoDN = gpoDetails.getProperty("gpoDN");
        String gpoName = gpoDetails.getProperty("displayName");
        // The audit rows are built before the try block so that failed attempts are audited too.
        // The audit object id is kept in audit_info for the status update at the end.
        DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
        Long audit_id = HDTAuditUtil.fillAuditDetails(loginId,hostId,Integer.valueOf(11002),auditDataObj,rb);
        Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,gpoName,domainName,auditDataObj);
        Hashtable audit_info = new Hashtable();
        audit_info.put("object_id",object_id);
        // Starts as the success text and is replaced by the exception message on failure. The same
        // string goes both to the audit record and to the client.
        String errorMessage = rb.getString("admp.mgmt.common.statmsg.successfully_modified"); //No I18N
        // Attribute/value pairs for the audit entry. The first entry is the setting name and its
        // new state, and the entries after it are the values written when the setting is enabled.
        ArrayList modifyAttributeList = new ArrayList();
        try {
            JSONObject settingDetailsJson = new JSONObject(settingDetails);
            int userGpoSettingState = settingDetailsJson.getInt("userGpoSettingState");
            long regSettingId = settingDetailsJson.getLong("regSettingId");
            boolean isMachineFolder = settingDetailsJson.getBoolean("isMachineFolder");
            JSONArray detailsArr = settingDetailsJson.getJSONArray("details");
                        
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GPORegSetting"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_ID"));
            sq.addSelectColumn(Column.getColumn("GPORegSetting", "REG_SETTING_I18N_KEY"));
            sq.addSelectColumn(Column.getColumn("GPORegSettingKey", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyValName", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingKeyDynaVal", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingConstValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeCompMapping", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingRangeComponentConfig", "*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValSubValConfig","*"));
            sq.addSelectColumn(Column.getColumn("RegSettingListValSubValDetails","*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValMapping","*"));
            sq.addSelectColumn(Column.getColumn("RegSettingBoolValConfig","*"));
            // Only the first join uses join type 2. All the others use type 1, so a value name
            // with no const, list, range, sub-value or bool configuration still appears in the
            // result.
            sq.addJoin(new Join("GPORegSetting", "GPORegSettingKey", new String[] {"REG_SETTING_ID"}, new String[] {"REG_SETTING_ID"}, 2));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyValName", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("GPORegSettingKey", "RegSettingKeyDynaVal", new String[] {"REG_SETTING_KEY_ID"}, new String[] {"REG_SETTING_KEY_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingConstValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingConstValMapping", "RegSettingConstValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingListValMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValConfig", new String[] {"VALUE_ID"}, new String[] {"VALUE_ID"}, 1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingRangeCompMapping", new String[] {"VAL_NAME_ID"}, new String[] {"VAL_NAME_ID"}, 1));
            sq.addJoin(new Join("RegSettingRangeCompMapping", "RegSettingRangeComponentConfig", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, 1));
            sq.addJoin(new Join("RegSettingListValMapping", "RegSettingListValSubValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"},1));
            sq.addJoin(new Join("RegSettingListValSubValConfig", "RegSettingListValSubValDetails", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"},1));
            sq.addJoin(new Join("RegSettingKeyValName", "RegSettingBoolValMapping", new String[]{"VAL_NAME_ID"}, new String[]{"VAL_NAME_ID"},1));
            sq.addJoin(new Join("RegSettingBoolValMapping", "RegSettingBoolValConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"},1));
            // Filters on a single setting id, so the DataObject holds only the configuration rows
            // of this one setting. The later getRow lookups depend on that.
            sq.setCriteria(new Criteria(Column.getColumn("GPORegSetting", "REG_SETTING_ID"), (Object) regSettingId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(sq);
            // Any state other than 1 or 2 is audited as not configured.
            String reg_setting_state = "admp.mgmt.gpo_state_not_configured";
            if(userGpoSettingState == 1) {                                
                reg_setting_state = "admp.mgmt.gpo_state_enabled";                                
            } else if(userGpoSettingState == 2) {
                reg_setting_state = "admp.mgmt.gpo_state_disabled";
            }
            
            // Assumes the setting id exists. If no row matches, r3 is null and the
            // NullPointerException is caught below and reported as an error.
            Row r3 = dataObj.getFirstRow("GPORegSetting");
            String regSettingName = (String) r3.get("REG_SETTING_I18N_KEY");
            Properties p =  new Properties();
            p.put("ATTRIB_LDAP_NAME", rb.getString(regSettingName));
            p.put("ATTRIB_VALUE", rb.getString(reg_setting_state));
            modifyAttributeList.add(p);
            
            
            ArrayList<Properties> regSettingKeyValNameProps = new ArrayList();
            ArrayList<Properties> regSettingKeyDynaValProps = new ArrayList();
            // Each detail is one setting component. Type 1 is a fixed value name of a registry
            // key, and type 2 is a list of value names built at run time from user items.
            for(int i=0; i<detailsArr.length(); i++){
                JSONObject json = (JSONObject) detailsArr.get(i);
                int type = json.getInt("type");
                if( type == 1) {                    
                    Properties prop = new Properties();
                    long valNameId = json.getLong("id");
                    int compId = json.getInt("compId");
                    prop.put("valNameId", valNameId);
                    prop.put("compId", compId);

                    // The id comes from the client. If it is not one of this setting's value
                    // names, r is null and the next line fails.
                    Row r = dataObj.getRow("RegSettingKeyValName", new Criteria(Column.getColumn("RegSettingKeyValName", "VAL_NAME_ID"), valNameId, 0));
                    Row r2 = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), r.get("REG_SETTING_KEY_ID"), 0));
                    prop.put("keyPath", r2.get("KEY_PATH"));
                    prop.put("enabledValName", r.get("ENABLED_VAL_NAME"));
                    prop.put("disabledValName", r.get("DISABLED_VAL_NAME"));
                    prop.put("enabledDataType", r.get("ENABLED_DATA_TYPE"));
                    prop.put("disabledDataType", r.get("DISABLED_DATA_TYPE"));
                    prop.put("valueType", r.get("VALUE_TYPE"));
                    prop.put("isDisabledValOnly", r.get("IS_DISABLED_VAL_ONLY"));
                        // compId selects how the value is taken. 1 and 5 use constants from the
                        // database, 3 and 4 use a configured list entry, and 2, 6, 8, 9 and 10 use
                        // the user's own input.
                        if(compId == 1) {
                            if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                                // Reads constant values from the database for both states, so the
                                // write code can choose enabledValue or disabledValue. In the
                                // not-configured state no value is set here.
                                Iterator iter= dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VAL_NAME_ID"), valNameId, 0));
                                while(iter.hasNext()) {
                                    Row row = (Row) iter.next();
                                    Row row2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), row.get("VALUE_ID"), 0));
                                    int valType = (int)row.get("VALUE_TYPE");
                                    String val = (String)row2.get("VALUE");
                                    if(valType == 1) {
                                        prop.put("enabledValue", val);
                                    } else if(valType==2) {
                                        prop.put("disabledValue", val);
                                    } else {
                                        System.out.println("invalid valType found in db for valNameId: " + valNameId);
                                    }
                                }
                            }
                        } else if((compId==3) || (compId==4)) {
                            Long userSelectedValId = null;
                            if(userGpoSettingState == 1) {
                                userSelectedValId = json.getLong("userSelectedValId");
                                Criteria regSettingListValueMappingCriteria = new Criteria(Column.getColumn("RegSettingListValMapping", "VAL_NAME_ID"), valNameId, 0);
                                regSettingListValueMappingCriteria = regSettingListValueMappingCriteria.and(new Criteria(Column.getColumn("RegSettingListValMapping", "VALUE_ID"), userSelectedValId, 0));
                                Row regSettingListValueMappingRow = dataObj.getRow("RegSettingListValMapping", regSettingListValueMappingCriteria);
                                Object overrideEnabledDataType = regSettingListValueMappingRow.get("OVERRIDE_ENABLED_DATA_TYPE");
                                // -1 means the default enabled data type is kept
                                if((int)overrideEnabledDataType!=-1) {
                                    prop.put("enabledDataType", overrideEnabledDataType);
                                }

                                Row row = dataObj.getRow("RegSettingListValConfig", new Criteria(Column.getColumn("RegSettingListValConfig", "VALUE_ID"), userSelectedValId, 0));
                                prop.put("enabledValue", row.get("VALUE"));
                                // A list entry marked as a delete item causes a "**del." value
                                // name to be sent as well, next to the value name itself.
                                boolean isDelItem = (boolean)row.get("IS_DEL_ITEM");
                                if(isDelItem) {
                                    prop.put("delItemValName", "**del."+r.get("ENABLED_VAL_NAME"));
                                }
                                 
                            } else if(userGpoSettingState == 2) {
                                // A single space is used as the disabled value, as in the other
                                // user-input components.
                                prop.put("disabledValue", " ");
                            }
                            
                            // Set to 1 only when the DataObject contains sub-value rows for this
                            // value name. The code that writes the setting then gets the extra key
                            // path maps.
                            prop.put("subValConfigExists", 0);
                            if(dataObj.containsTable("RegSettingListValSubValConfig")) {
                                Row row = dataObj.getRow("RegSettingListValSubValConfig",new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VAL_NAME_ID"), valNameId, 0));
                                if(row != null) {
                                    prop.put("subValConfigExists", 1);
                                    Properties allKeyPathValNames = new Properties();
                                    ArrayList allKeyPaths = new ArrayList();
                                    // Gathers every sub-value config of this value name, across
                                    // all list entries. This lets a state change clear value names
                                    // that belong to entries not selected.
                                    Iterator it = dataObj.getRows("RegSettingListValSubValConfig",new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VAL_NAME_ID"), valNameId, 0));
                                    ArrayList<Long> configIds = new ArrayList();
                                    while(it.hasNext()) {
                                        row = (Row) it.next();
                                        configIds.add((Long) row.get("CONFIG_ID"));
                                    }
                                    it = dataObj.getRows("RegSettingListValSubValDetails",new Criteria(Column.getColumn("RegSettingListValSubValDetails", "CONFIG_ID"), configIds.toArray(), 8));
                                    while(it.hasNext()) {
                                        row = (Row) it.next();
                                        String keyPath = (String) row.get("KEY_PATH");
                                        ArrayList valNamesOfKeyPath = (ArrayList) allKeyPathValNames.get(keyPath);
                                        if(valNamesOfKeyPath==null) {
                                            valNamesOfKeyPath = new ArrayList();
                                            allKeyPathValNames.put(keyPath, valNamesOfKeyPath);
                                            allKeyPaths.add(keyPath);
                                        }
                                        String valName = (String) row.get("VAL_NAME");
                                        // Each value name is stored once per key path, followed by
                                        // its "**del." counterpart. For example "A" gives ["A",
                                        // "**del.A"], and a name that already starts with "**del."
                                        // is not doubled.
                                        if(!valNamesOfKeyPath.contains(valName)) {
                                            valNamesOfKeyPath.add(valName);
                                            if(!valName.startsWith("**del.")) {
                                                valNamesOfKeyPath.add("**del."+valName);
                                            }
                                        }
                                    }
                                    prop.put("allKeyPathValNames", allKeyPathValNames);
                                    prop.put("allKeyPaths", allKeyPaths);
                                    // When enabled, only the sub-values of the selected list entry
                                    // are written. An entry with no sub-value config gives empty
                                    // maps.
                                    if(userGpoSettingState==1) {
                                        Properties keyPathValNameDetails = new Properties();
                                        ArrayList keyPaths = new ArrayList();
                                        Criteria cr = new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VAL_NAME_ID"), valNameId, 0);
                                        cr = cr.and(new Criteria(Column.getColumn("RegSettingListValSubValConfig", "VALUE_ID"), userSelectedValId, 0));
                                        row = dataObj.getRow("RegSettingListValSubValConfig", cr);
                                        if(row!=null) {
                                            Long configId = (Long) row.get("CONFIG_ID");
                                            it = dataObj.getRows("RegSettingListValSubValDetails",new Criteria(Column.getColumn("RegSettingListValSubValDetails", "CONFIG_ID"), configId, 0));
                                            while(it.hasNext()) {
                                                row = (Row) it.next();
                                                String keyPath = (String) row.get("KEY_PATH");
                                                ArrayList valNamesDetails = (ArrayList) keyPathValNameDetails.get(keyPath);
                                                if(valNamesDetails==null) {
                                                    valNamesDetails = new ArrayList();
                                                    keyPathValNameDetails.put(keyPath, valNamesDetails);
                                                    keyPaths.add(keyPath);
                                                }
                                                Properties curValNameDetails = new Properties();
                                                curValNameDetails.put("valName", row.get("VAL_NAME"));
                                                curValNameDetails.put("dataType", row.get("DATA_TYPE"));
                                                curValNameDetails.put("value", row.get("VALUE"));
                                                valNamesDetails.add(curValNameDetails);
                                            }
                                        }
                                        prop.put("keyPathValNameDetails", keyPathValNameDetails);
                                        prop.put("keyPaths", keyPaths);
                                    }  else if(userGpoSettingState==2) {
                                        Properties allKeyPathDelValNamesDetails = new Properties();
                                        Properties allKeyPathDelValNames = new Properties();
                                        ArrayList allDelValNamesKeyPaths = new ArrayList();
                                        it = dataObj.getRows("RegSettingListValSubValDetails",new Criteria(Column.getColumn("RegSettingListValSubValDetails", "CONFIG_ID"), configIds.toArray(), 8));
                                        while(it.hasNext()) {
                                            row = (Row) it.next();
                                            String delValName = (String) row.get("VAL_NAME");
                                            if(delValName.startsWith("**del.")) {
                                                String keyPath = (String) row.get("KEY_PATH");
                                                ArrayList delValNamesDetails = (ArrayList) allKeyPathDelValNamesDetails.get(keyPath);
                                                ArrayList delValNames = (ArrayList) allKeyPathDelValNames.get(keyPath);
                                                if(delValNames==null) {
                                                    delValNames = new ArrayList();
                                                    delValNamesDetails = new ArrayList();
                                                    allKeyPathDelValNames.put(keyPath, delValNames);
                                                    allKeyPathDelValNamesDetails.put(keyPath, delValNamesDetails);
                                                    allDelValNamesKeyPaths.add(keyPath);
                                                }
                                                if(!delValNames.contains(delValName)) {
                                                    Properties curDelValNameDetails = new Properties();
                                                    curDelValNameDetails.put("valName", delValName);
                                                    curDelValNameDetails.put("dataType", row.get("DATA_TYPE"));
                                                    curDelValNameDetails.put("value", row.get("VALUE"));
                                                    delValNamesDetails.add(curDelValNameDetails);
                                                    delValNames.add(delValName);
                                                }
                                            }
                                        }
                                        
                                        
                                        // If no "**del." rows are configured, they are made up
                                        // from the derived "**del." names in allKeyPathValNames.
                                        // Each gets dataType 1 and a value of one space.
                                        if(allDelValNamesKeyPaths.size()==0) {
                                            // add only del vals
                                            for(int j=0; j<allKeyPaths.size(); j++) {
                                                String keyPath = (String) allKeyPaths.get(j);
                                                ArrayList curPathValNames = (ArrayList) allKeyPathValNames.get(keyPath);
                                                ArrayList curDelValNames = new ArrayList();
                                                for(int z=0; z<curPathValNames.size(); z++) {
                                                    String curValName = (String)curPathValNames.get(z);
                                                    if(curValName.startsWith("**del.")) {
                                                        curDelValNames.add(curValName);
                                                    }
                                                }
                                                if(curDelValNames.size() > 0) {
                                                    allDelValNamesKeyPaths.add(keyPath);
                                                    ArrayList delValNamesDetails = new ArrayList();
                                                    for(int x=0; x<curDelValNames.size(); x++) {
                                                        String curDelValName = (String)curDelValNames.get(x);
                                                        Properties curDelValNameDetails = new Properties();
                                                        curDelValNameDetails.put("valName", curDelValName);
                                                        curDelValNameDetails.put("dataType", 1);
                                                        curDelValNameDetails.put("value", " ");
                                                        delValNamesDetails.add(curDelValNameDetails);
                                                    }
                                                    allKeyPathDelValNamesDetails.put(keyPath, delValNamesDetails);
                                                }
                                            }
                                        }
                                        prop.put("keyPathValNameDetails", allKeyPathDelValNamesDetails);
                                        prop.put("keyPaths", allDelValNamesKeyPaths);
                                    }
                                }
                            }
                        } else if(compId == 2) {
                            if(userGpoSettingState == 1) {
                                prop.put("enabledValue", json.get("userVal"));
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                        } else if((compId == 9) || (compId == 10)) {
                            if(userGpoSettingState == 1) {
                                prop.put("enabledValue", json.get("userVal"));
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                             
                        }else if(compId == 8) {
                            if(userGpoSettingState == 1) {
                                // Multi-line input is split on newline into a list. noOfChars is
                                // the input length plus 2, so "ab\ncd" (5 chars) gives 7.
                                String[] strArr = json.getString("userVal").split("\\n");
                                ArrayList strList = new ArrayList(Arrays.asList(strArr));
                                prop.put("enabledValue", strList);
                                prop.put("noOfChars", json.getString("userVal").length()+2);
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                        }  else if(compId == 6) {
                            if(userGpoSettingState == 1) {
                                prop.put("enabledValue", json.get("userVal").toString());
                            } else if(userGpoSettingState == 2) {
                                prop.put("disabledValue", " ");
                            }
                        }  else if(compId == 5) {
                                prop.put("isValidDisabledValName", "true");
                                if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                                Iterator iter= dataObj.getRows("RegSettingConstValMapping", new Criteria(Column.getColumn("RegSettingConstValMapping", "VAL_NAME_ID"), valNameId, 0));
                                while(iter.hasNext()) {
                                    Row row = (Row) iter.next();
                                    Row row2 = dataObj.getRow("RegSettingConstValConfig", new Criteria(Column.getColumn("RegSettingConstValConfig", "VALUE_ID"), row.get("VALUE_ID"), 0));
                                    int valType = (int)row.get("VALUE_TYPE");
                                    String val = (String)row2.get("VALUE");
                                    if(valType == 1) {
                                        prop.put("enabledValue", val);
                                    } else if(valType==2) {
                                        prop.put("disabledValue", val);
                                    } else {
                                        System.out.println("invalid valType found in db for valNameId: " + valNameId);
                                    }
                                }
                                if(userGpoSettingState == 1) {                                
                                    // Read only when the setting is enabled. A missing
                                    // userCheckedState makes getBoolean throw, and the whole
                                    // update fails.
                                    boolean checkBoxSettingState = json.getBoolean("userCheckedState");
                                    prop.put("checkBoxSettingState", checkBoxSettingState);
                                }
                            }
                            prop.put("subValConfigExists", 0);
                            if(dataObj.containsTable("RegSettingBoolValMapping")) {
                                // Checkbox sub-values, grouped by key path in the same way as the
                                // list sub-values above. No "**del." names are derived here.
                                Iterator otherIter = dataObj.getRows("RegSettingBoolValMapping", new Criteria(Column.getColumn("RegSettingBoolValMapping", "VAL_NAME_ID"), valNameId, 0));
                                if(otherIter.hasNext()) {
                                    prop.put("subValConfigExists", 1);
                                    Properties allKeyPathValNames = new Properties();
                                    ArrayList allKeyPaths = new ArrayList();
                                    ArrayList<Long> configIds = new ArrayList();
                                    while(otherIter.hasNext()) {
                                        Row row = (Row) otherIter.next();
                                        configIds.add((Long) row.get("CONFIG_ID"));
                                    }
                                    otherIter = dataObj.getRows("RegSettingBoolValConfig",new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configIds.toArray(), 8));
                                    while(otherIter.hasNext()) {
                                        Row row = (Row) otherIter.next();
                                        String keyPath = (String) row.get("KEY_PATH");
                                        ArrayList valNamesOfKeyPath = (ArrayList) allKeyPathValNames.get(keyPath);
                                        if(valNamesOfKeyPath==null) {
                                            valNamesOfKeyPath = new ArrayList();
                                            allKeyPathValNames.put(keyPath, valNamesOfKeyPath);
                                            allKeyPaths.add(keyPath);
                                        }
                                        String valName = (String) row.get("VAL_NAME");
                                        if(!valNamesOfKeyPath.contains(valName)) {
                                            valNamesOfKeyPath.add(valName);
                                        }
                                    }
                                    prop.put("allKeyPathValNames", allKeyPathValNames);
                                    prop.put("allKeyPaths", allKeyPaths);
                                    if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                                        // 1 selects the sub values of the checked state, 2 those of the unchecked state
                                        int trueOrFalseList = 2;
                                        // The disabled state always uses the unchecked list, and
                                        // so does an enabled setting whose box is left unchecked.
                                        if((userGpoSettingState == 1) && (json.getBoolean("userCheckedState"))) {
                                            trueOrFalseList = 1;
                                        }
                                        Properties keyPathValNameDetails = new Properties();
                                        ArrayList keyPaths = new ArrayList();
                                        // Reset so that only the configs of the chosen TYPE are
                                        // read, not all the ones gathered above.
                                        configIds = new ArrayList();
                                        Criteria cr = new Criteria(Column.getColumn("RegSettingBoolValMapping", "VAL_NAME_ID"), valNameId, 0);
                                        cr = cr.and(new Criteria(Column.getColumn("RegSettingBoolValMapping", "TYPE"), trueOrFalseList, 0));
                                        otherIter = dataObj.getRows("RegSettingBoolValMapping", cr);
                                        while(otherIter.hasNext()) {
                                            Row row = (Row) otherIter.next();
                                            configIds.add((Long) row.get("CONFIG_ID"));
                                        }
                                        otherIter = dataObj.getRows("RegSettingBoolValConfig",new Criteria(Column.getColumn("RegSettingBoolValConfig", "CONFIG_ID"), configIds.toArray(), 8));
                                        while(otherIter.hasNext()) {
                                            Row row = (Row) otherIter.next();
                                            String keyPath = (String) row.get("KEY_PATH");
                                            ArrayList valNamesDetails = (ArrayList) keyPathValNameDetails.get(keyPath);
                                            if(valNamesDetails==null) {
                                                valNamesDetails = new ArrayList();
                                                keyPathValNameDetails.put(keyPath, valNamesDetails);
                                                keyPaths.add(keyPath);
                                            }
                                            Properties curValNameDetails = new Properties();
                                            curValNameDetails.put("valName", row.get("VAL_NAME"));
                                            curValNameDetails.put("dataType", row.get("DATA_TYPE"));
                                            curValNameDetails.put("value", row.get("VALUE"));
                                            valNamesDetails.add(curValNameDetails);
                                        }
                                        prop.put("keyPathValNameDetails", keyPathValNameDetails);
                                        prop.put("keyPaths", keyPaths);
                                        // If the unchecked list writes to the main key path under
                                        // the enabled value name, that name is already set there,
                                        // so the disabled value name is marked as not to be used.
                                        if(trueOrFalseList==2) {
                                            String mainKeyPath = prop.getProperty("keyPath");
                                            String enabledValName = prop.getProperty("enabledValName");
                                            ArrayList valNamesDetails = (ArrayList) keyPathValNameDetails.get(mainKeyPath);
                                            if(valNamesDetails!=null) {
                                                for(Properties curProp:(ArrayList<Properties>) valNamesDetails) {
                                                    String curValName = (String) curProp.getProperty("valName");
                                                    if(curValName.equalsIgnoreCase(enabledValName)) {
                                                        prop.put("isValidDisabledValName", "false");
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    regSettingKeyValNameProps.add(prop);
                    // Only the enabled state adds per-value audit entries. enabledValue may be
                    // null, for example for a list of strings or an unset constant.
                    if(userGpoSettingState == 1) {
                        Properties auditprop = new Properties();
                        auditprop.put("ATTRIB_LDAP_NAME", r.get("ENABLED_VAL_NAME"));
                        auditprop.put("ATTRIB_VALUE", prop.get("enabledValue"));
                        modifyAttributeList.add(auditprop);
                    }
                } else if(type==2) {
                    Properties prop = new Properties();
                    long dynaValId = json.getLong("id");
                    int compId = json.getInt("compId");
                    prop.put("dynaValId", dynaValId);
                    prop.put("compId", compId);
                    // Dynamic-value component. TYPE sets how value names are made, and IS_ADDITIVE
                    // decides whether existing values are cleared first.
                    Row r = dataObj.getRow("RegSettingKeyDynaVal", new Criteria(Column.getColumn("RegSettingKeyDynaVal", "DYNA_VAL_ID"), dynaValId, 0));
                    long regSettingKeyId = (long) r.get("REG_SETTING_KEY_ID");
                    int popupType = (int) r.get("TYPE");
                    String valPrefix = (String) r.get("VALUE_PREFIX");
                    boolean isAdditive = (boolean) r.get("IS_ADDITIVE");
                    r = dataObj.getRow("GPORegSettingKey", new Criteria(Column.getColumn("GPORegSettingKey", "REG_SETTING_KEY_ID"), regSettingKeyId, 0));
                    String keyPath = (String) r.get("KEY_PATH");
                    prop.put("keyPath", keyPath);
                    JSONArray userDynaValItems = new JSONArray();
                    Properties objDelVal = new Properties();
                    // A "**delvals." entry placed first in the item list, so existing values under
                    // the key are cleared before new ones are written.
                    objDelVal.put("valName", "**delvals.");
                    objDelVal.put("value", " ");
                    if(userGpoSettingState == 1) {
                        userDynaValItems = json.getJSONArray("userDynaValItems");
                        // Type 3 names items with the prefix plus a 1-based index. For example,
                        // prefix "Item" with three items gives Item1, Item2, Item3.
                        if(popupType==3) {
                            for(int z=0; z<userDynaValItems.length(); z++) {
                                JSONObject curObj = (JSONObject) userDynaValItems.get(z);
                                String valName = valPrefix + ((int)z+1);
                                curObj.put("valName", valName);
                            }
                            
                        } else if(popupType==1) {
                            // Type 1 uses each item's value as its value name. For other types the
                            // client has to send valName itself, or the get below throws.
                            for(int z=0; z<userDynaValItems.length(); z++) {
                                JSONObject curObj = (JSONObject) userDynaValItems.get(z);
                                curObj.put("valName", (Object)curObj.get("value"));
                            }
                        }   
                    }
                    // When disabled, userDynaValItems stays empty, so the only item is the
                    // "**delvals." entry added below.
                    if(userGpoSettingState == 1  || userGpoSettingState == 2) {
                        ArrayList userDynaValDetailsList = new ArrayList();
                        for(int z=0; z<userDynaValItems.length(); z++) {
                            JSONObject curObj = (JSONObject) userDynaValItems.get(z);
                            Properties proper = new Properties();
                            proper.put("valName", curObj.get("valName"));
                            proper.put("value", curObj.get("value"));
                            userDynaValDetailsList.add(proper);
                            if(userGpoSettingState == 1) {
                                Properties auditprop = new Properties();
                                auditprop.put("ATTRIB_LDAP_NAME", curObj.get("valName"));
                                auditprop.put("ATTRIB_VALUE", curObj.get("value"));
                                modifyAttributeList.add(auditprop);
                            }
                        }
                        
                        // Added at index 0 so that the delete runs before the new items. It is
                        // skipped for additive enabled settings, which keeps the existing values.
                        if((userGpoSettingState == 2) || ((userGpoSettingState == 1) && !isAdditive)) {
                            userDynaValDetailsList.add(0, objDelVal);
                        }
                        prop.put("items", userDynaValDetailsList);
                    }
                    regSettingKeyDynaValProps.add(prop);
                }
            }
            
            // The GPO is written first and the stored state is recorded afterwards. If the write
            // throws, the stored state is left unchanged.
            ADHandlerGPO.updateGpoRegSetting(domainName, loginId, gpoDN ,regSettingKeyValNameProps, regSettingKeyDynaValProps, userGpoSettingState, isMachineFolder);
            updateGpoRegSettingState(userGpoSettingState, gpoGuid, sessionId,regSettingId);
            
            result.put("curState", userGpoSettingState);
            // Any state other than 2 or 3 is shown as enabled, which differs from the audit
            // mapping above.
            String curStateText = rb.getString("admp.mgmt.gpo_state_enabled");
            if(userGpoSettingState==2) {
                curStateText = rb.getString("admp.mgmt.gpo_state_disabled");
            } else if(userGpoSettingState==3) {
                curStateText = rb.getString("admp.mgmt.gpo_state_not_configured");
            }
            result.put("curStateText", curStateText);
            result.put("msgType", "success");
        } catch (LocalizedException le) {
            le.printStackTrace();
            errorMessage = le.getMessage(rb);
            result.put("msg", errorMessage);
        } catch(Exception e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            result.put("msg", errorMessage);
        }
        // Runs after success or failure, so every attempt is audited with errorMessage as its
        // outcome. Exceptions thrown here are not caught and reach the caller.
        TechAuditAPI.getInstance().auditObjectModification(loginId,rb.getString("admp.mgmt.license.license_restriction.gpo"),rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.manage_gpos") , gpoName, domainName,modifyAttributeList,new ArrayList(),new ArrayList(),new ArrayList(),new ArrayList(),errorMessage,(Long)audit_info.get("object_id"),auditDataObj,rb);
        audit_info.put("error_msg",errorMessage);
        HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
        CommonUtil.getPersistence().update(auditDataObj);
        return result;
    }

}
