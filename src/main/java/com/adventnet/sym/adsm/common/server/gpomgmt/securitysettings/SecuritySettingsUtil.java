/*
 * Builds JSON descriptions of the UI controls for security settings, and plain-text summaries of a
 * setting's configured value, from component rows loaded into one DataObject.
 * getDataObjectForUIComponents runs a single query whose joins depend on which component types are
 * present. Its result feeds both getSecurityComponentDetails (popup mode) and
 * getSettingStateTextForUI (text mode). Both send each component row, by COMPONENT_ID, to a
 * per-type helper; helpers that take a JSONObject read its forPopup flag and either add component
 * objects to its "uiOrder" array or append to the StringBuilder under "text". Configured values
 * arrive in a map keyed "uniqId_" plus the unique component id, and account values are resolved by
 * getNames through local tables and then an LDAP search.
 */
package com.adventnet.sym.adsm.common.server.gpomgmt.securitysettings;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOConstants;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the logger is the only shared state, so each call carries its data in
 * its parameters and in the JSON and DataObject arguments it mutates.
 */
public class SecuritySettingsUtil {

    /**
     * The <code>logger</code> variable is used for logging information.
     */
    static protected Logger logger = Logger.getLogger(SecuritySettingsUtil.class.getName());
    /**
     * Walks every row of baseTableName in uiComponentsDO, in the order the DataObject returns
     * them, and appends one or more JSON component objects per row to uiOrder. When state is true
     * the configured values come from settingValues.get(settingId), a map keyed "uniqId_<unique
     * component id>"; when state is false, valueMap stays null and helpers fall back to table
     * defaults. Rows whose COMPONENT_ID matches no branch, such as 3, add nothing. An exception
     * thrown inside the loop ends it, so later rows are skipped, and it is only printed.
     */
    static void getSecurityComponentDetails(long settingId, boolean state, String baseTableName, String domainName, String osVersion, Long folderId, DataObject uiComponentsDO, DataObject alertDo, HashMap settingValues, JSONArray uiOrder, ArrayList<String> builtInIds, AdventNetResourceBundle rb) {
        try {
            Iterator settingUIRows = uiComponentsDO.getRows(baseTableName);
            // Start value for the "id" field that the helpers put on the component objects they
            // emit.
            Integer compUniqIdForUI = 1;
            HashMap valueMap = null;

            if(state) {
                // settingId is autoboxed to Long for this lookup, so settingValues must be keyed
                // by Long; a missing entry leaves valueMap null.
                valueMap = (HashMap) settingValues.get(settingId);
            }
            while (settingUIRows.hasNext()) {
                // A fresh JSON object per row carries the popup flag and the target array to the
                // helpers that take a JSONObject. Because it is per row, a helper that redirects
                // its "uiOrder" (check box lists, option buttons with nested options) cannot
                // affect the next row.
                JSONObject json = new JSONObject();
                json.put("forPopup", true);
                json.put("uiOrder", uiOrder);
                Row settingUIRow = (Row) settingUIRows.next();
                // COMPONENT_ID and UNIQUE_COMPONENT_ID must hold Integer and Long values; any
                // other type fails the unboxing cast and ends the loop through the catch.
                int compId = (int) settingUIRow.get("COMPONENT_ID");
                long uniqCompId = (long) settingUIRow.get("UNIQUE_COMPONENT_ID");
                // The text, text box, range and text area helpers receive uiOrder directly. The
                // check box, option button, account and list box helpers get it through json,
                // because they also serve the text mode of getSettingStateTextForUI.
                if (compId == 1) { //Text Component
                    getTextDetails(uniqCompId, uiComponentsDO, uiOrder, compUniqIdForUI, rb);
                } else if (compId == 2 || compId == 15) { //Text Box Component
                    getTextBoxDetails(uniqCompId, compId, uiComponentsDO, state, uiOrder, compUniqIdForUI, valueMap, rb);
                } else if (compId == 5) { //Check Box Component
                    getChkBoxDetails(uniqCompId, uiComponentsDO, state, json, compUniqIdForUI, valueMap, rb);
                } else if (compId == 6) { // Range Component
                    getRangeCompDetails(uniqCompId, uiComponentsDO, state, uiOrder, compUniqIdForUI, osVersion, valueMap, rb);
                } else if (compId == 8) { // Multi line Text comp
                    getTextAreaDetails(uniqCompId, uiComponentsDO, state, uiOrder, compUniqIdForUI, valueMap, rb);
                } else if (compId == 11) {//Option Button Component
                    getOptButtonDetails(uniqCompId, uiComponentsDO, alertDo, state, json, compUniqIdForUI, valueMap, rb);
                } else if (compId == 12) {
                    getAddUserOrGroupDetails(uniqCompId, uiComponentsDO, state, json, compUniqIdForUI, domainName, valueMap, builtInIds, rb);
                } else if (compId == 13) {
                    getListBoxDetails(uniqCompId, uiComponentsDO, alertDo, state, json, compUniqIdForUI, valueMap, rb);
                } else if (compId == 14) {
                    // The prefix handed to the security descriptor builder depends on the folder
                    // of the setting. Settings in other folders, and security option settings
                    // other than 77, 78 and 176, keep the empty prefix.
                    String sddlPrefix = "";
                    if (folderId.equals(GPOConstants.SYSTEM_SERVICES_FOLDER) ) {
                        sddlPrefix = "D:AR";
                    } else if (folderId.equals(GPOConstants.FILE_SYSTEM_FOLDER) || folderId.equals(GPOConstants.REGISTRY_FOLDER)) {
                        sddlPrefix = "D:PAR";
                    } else if(folderId.compareTo(GPOConstants.SECURITY_OPTIONS_FOLDER) == 0){
                        if(settingId == 77L || settingId == 78L || settingId == 176L){
                            sddlPrefix = "O:BAG:BAD:";
                        }
                    }
                    
					// The per-domain SID table name is passed to the descriptor builder together
					// with the domain and the chosen prefix.
					String sidTableName = CommonUtil.getSIDTableName(domainName);
                    GPOMgmtUtil.getSecurityDescriptorDetails(uniqCompId, state, uiOrder, valueMap, sddlPrefix, sidTableName, rb, domainName);
                }else if (compId == 16) { // Check box list
                    // A check box list is emitted as one wrapper object of type 16 whose
                    // chkBoxList array is filled by getChkBoxDetails. json's "uiOrder" is pointed
                    // at that inner array, so the individual boxes land inside the wrapper rather
                    // than beside it in uiOrder.
                    JSONObject compDetails = new JSONObject();
                    compDetails.put("compTypeId", 16);
                    compDetails.put("uniqCompId", uniqCompId);
                    JSONArray innerChkBoxList = new JSONArray();
                    compDetails.put("chkBoxList", innerChkBoxList);
                    uiOrder.put(compDetails);
                    json.put("uiOrder", innerChkBoxList);
                    getChkBoxDetails(uniqCompId, uiComponentsDO, state, json, compUniqIdForUI, valueMap, rb);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds and runs one query over parentUITable, left-joined to ComponentSplValuesMapping and
     * to the detail tables of each component type found among the given settings, and ordered by
     * PRIORITY. A first, separate query reads the distinct COMPONENT_ID values for those settings,
     * so only the joins that are needed get added. primaryKey names the column matched against
     * settingIDsList. On any failure the stack trace is printed and null is returned; the
     * discovery query's data set and connection are closed in every case.
     */
    public static DataObject getDataObjectForUIComponents(ArrayList settingIDsList, String primaryKey, String parentUITable) {
        DataObject uiDetails = null;
        SelectQuery sq = new SelectQueryImpl(Table.getTable(parentUITable));
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            sq.addSelectColumn(Column.getColumn(parentUITable, "*"));
            sq.addSelectColumn(Column.getColumn("ComponentSplValuesMapping", "*"));
            sq.addJoin(new Join(parentUITable, "ComponentSplValuesMapping", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN));
            // With a null or empty list the main query gets no criteria and reads every row of
            // parentUITable.
            if (settingIDsList != null && !settingIDsList.isEmpty()) {
                sq.setCriteria(new Criteria(Column.getColumn(parentUITable, primaryKey),
                    settingIDsList.toArray(), QueryConstants.IN));
            }
            sq.addSortColumn(new SortColumn(Column.getColumn(parentUITable, "PRIORITY"), true));
            // This query only discovers which component types occur; its criteria use the same
            // settings list as the main query.
            SelectQuery componentSQ = new SelectQueryImpl(Table.getTable(parentUITable));
            componentSQ.addSelectColumn(Column.getColumn(parentUITable, "COMPONENT_ID").distinct());
            componentSQ.setCriteria(new Criteria(Column.getColumn(parentUITable, primaryKey),
                settingIDsList.toArray(), QueryConstants.IN));
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection(); 
            dataSet = relationalAPI.executeQuery(componentSQ, connection);
            while (dataSet.next()) {
                // The value is read by position, and column 1 is the only selected column, the
                // distinct COMPONENT_ID.
                int componentType = (int) dataSet.getValue(1);
                //Disabled Text Box shares the tables of the Text Box
                //Check Box list shares the tables of the Check Box
                componentType = (componentType == 15) ? 2 : componentType;
                // After this mapping, 15 and 2 both arrive as 2, and 16 and 5 both arrive as 5.
                // That is why exactly those two cases check for a join already added.
                componentType = (componentType == 16) ? 5 : componentType;
                // Each case adds a component's detail table. Types with a separate config table
                // also get a second join from the mapping table by CONFIG_ID (VALUE_ID for list
                // boxes), and a PRIORITY sort is added where options must appear in order. Types
                // with no case, such as 14, add no join.
                switch (componentType) {
                    case 1://Text 
                        sq.addSelectColumn(Column.getColumn("SettingUITextDetails", "*"));
                        sq.addJoin(new Join(parentUITable, "SettingUITextDetails", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN));
                        break;
                    case 2: //TextBox
                        // Adding the SettingTextBoxDetails to the Join can introduce one row more than expected. 
                        // Duplicate the Join check has been included.
                        Join textBox = new Join(parentUITable, "SettingTextBoxDetails", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN);
                        // The check compares against the joins already added, so a mix of settings
                        // holding both 2 and 15 joins the text box table and selects its columns
                        // only once.
                        if(!sq.getJoins().contains(textBox)) {
                            sq.addSelectColumn(Column.getColumn("SettingTextBoxDetails", "*"));
                            sq.addJoin(textBox);
                        }
                        break;
                    case 5://CheckBoxes
                        Join chkBox = new Join(parentUITable, "SettingChkBoxMapping", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN);
                        // Same guard as for text boxes: 5 and 16 both reach here, and the mapping
                        // join, config join and sort are added only on the first occurrence.
                        if(!sq.getJoins().contains(chkBox)) {
                            sq.addSelectColumn(Column.getColumn("SettingChkBoxMapping", "*"));
                            sq.addSelectColumn(Column.getColumn("SettingChkBoxConfig", "*"));
                            sq.addJoin(chkBox);
                            sq.addJoin(new Join("SettingChkBoxMapping", "SettingChkBoxConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
                            sq.addSortColumn(new SortColumn(Column.getColumn("SettingChkBoxMapping", "PRIORITY"), true));
                        }
                        break;
                    case 6://RangeComp
                        sq.addSelectColumn(Column.getColumn("SettingRangeCompMapping", "*"));
                        sq.addSelectColumn(Column.getColumn("SettingRangeComponentConfig", "*"));
                        sq.addJoin(new Join(parentUITable, "SettingRangeCompMapping", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN));
                        sq.addJoin(new Join("SettingRangeCompMapping", "SettingRangeComponentConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
                        break;
                    case 8://MultiTextCompDetails
                        sq.addSelectColumn(Column.getColumn("SettingMultiTextCompDetails", "*"));
                        sq.addJoin(new Join(parentUITable, "SettingMultiTextCompDetails", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN));
                        break;
                    case 11://Option Buttons
                        sq.addSelectColumn(Column.getColumn("SettingOptButtonMapping", "*"));
                        sq.addSelectColumn(Column.getColumn("SettingOptButtonConfig", "*"));
                        sq.addJoin(new Join(parentUITable, "SettingOptButtonMapping", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN));
                        sq.addJoin(new Join("SettingOptButtonMapping", "SettingOptButtonConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
                        sq.addSortColumn(new SortColumn(Column.getColumn("SettingOptButtonMapping", "PRIORITY"), true));
                        break;
                    case 12:
                        sq.addSelectColumn(Column.getColumn("SettingUserOrGroupMapping", "*"));
                        sq.addJoin(new Join(parentUITable, "SettingUserOrGroupMapping", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN));
                        sq.addSortColumn(new SortColumn(Column.getColumn("SettingUserOrGroupMapping", "PRIORITY"), true));
                        break;
                    case 13:
                        sq.addSelectColumn(Column.getColumn("SettingListValMapping", "*"));
                        sq.addSelectColumn(Column.getColumn("SettingListValConfig", "*"));
                        sq.addJoin(new Join(parentUITable, "SettingListValMapping", new String[]{"UNIQUE_COMPONENT_ID"}, new String[]{"UNIQUE_COMPONENT_ID"}, Join.LEFT_JOIN));
                        sq.addJoin(new Join("SettingListValMapping", "SettingListValConfig", new String[]{"VALUE_ID"}, new String[]{"VALUE_ID"}, Join.LEFT_JOIN));
                        sq.addSortColumn(new SortColumn(Column.getColumn("SettingListValMapping", "PRIORITY"), true));
                }
            }
            // All rows of the joined tables come back in one DataObject, which the helpers then
            // filter per table with getRows and getRow.
            uiDetails = CommonUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // This releases only the discovery query's data set and connection; the main query
            // runs through the persistence layer.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return uiDetails;
    }
    
    /**
     * Produces a one-line summary of a setting's value for display outside the popup. settingInfo
     * must hold "settingId" as a Long and "state" as a Boolean and, when state is true, "value" as
     * the map keyed "uniqId_<id>". An undefined setting returns the localized not-defined text,
     * and a null or empty uiDetails returns an empty string. Any exception is printed, and the
     * text built up to that point is returned.
     */
    public static String getSettingStateTextForUI(HashMap settingInfo, String domainName, ArrayList<String> builtinIds, DataObject uiDetails, AdventNetResourceBundle rb){
        String text = "";
        
        try {
            long settingId = (long)settingInfo.get("settingId");
            boolean state = ((Boolean)settingInfo.get("state")).booleanValue();
            HashMap valueMap = (HashMap)settingInfo.get("value");
            if(!state){
                return rb.getString("admp.gpo_mgmt.security.i18n.state_not_defined");
            }
            
            if(uiDetails == null || uiDetails.isEmpty()){
                return text;
            }

            // Only the SettingUIDetails rows of this setting are considered, so uiDetails must
            // have been loaded with that table as parentUITable.
            Iterator itr = uiDetails.getRows("SettingUIDetails", new Criteria(Column.getColumn("SettingUIDetails", "SETTING_ID"), settingId, QueryConstants.EQUAL));
            JSONObject json = new JSONObject();
            // forPopup false switches the shared helpers to text mode: they read the StringBuilder
            // under "text" and append to it instead of adding to a uiOrder array.
            json.put("forPopup", false);
            StringBuilder textBuilder = new StringBuilder();
            json.put("text", textBuilder);
            while(itr.hasNext()){
                Row settingUiDetailsRow = (Row) itr.next();
                long uniqCompId = (long)(Long)settingUiDetailsRow.get("UNIQUE_COMPONENT_ID");
                int compId = (int)settingUiDetailsRow.get("COMPONENT_ID");
                // Plain text components carry no value and are skipped.
                if(compId == 1 ) continue;
                // Text box, range and text area values are assigned directly, and a later such
                // component overwrites an earlier one; text built by the helpers accumulates in
                // textBuilder instead.
                if(compId == 2 || compId == 15){
                    text = (String) valueMap.get("uniqId_"+uniqCompId);
                }else if(compId == 5 || compId == 16){
                    getChkBoxDetails(uniqCompId, uiDetails, state, json, null, valueMap, rb);
                }else if(compId == 6){
                    Row rangeCompRow = uiDetails.getRow("SettingRangeCompMapping", new Criteria(Column.getColumn("SettingRangeCompMapping", "UNIQUE_COMPONENT_ID"), uniqCompId, QueryConstants.EQUAL));
                    String textRight = (String)rangeCompRow.get("TEXT_RIGHT");
                    // A range value is shown with its translated right-hand label; for example, a
                    // stored "30" with a TEXT_RIGHT key resolving to "days" gives "30 days".
                    text = ((String)valueMap.get("uniqId_"+uniqCompId)) + " " + rb.getString(textRight);
                }else if(compId == 8){
                    text = (String)valueMap.get("uniqId_"+uniqCompId);
                }else if(compId == 11){
                    // alertDO is passed as null because alert rows are only read in popup mode.
                    getOptButtonDetails(uniqCompId, uiDetails,null, state, json, null, valueMap, rb);
                }else if(compId == 12){
                    getAddUserOrGroupDetails(uniqCompId, uiDetails, state, json, null, domainName, valueMap, builtinIds, rb);
                }else if(compId == 13){
                    getListBoxDetails(uniqCompId, uiDetails, null, state, json, null, valueMap, rb);
                }
            }
            // Helper output wins over a directly assigned value: when the builder holds text, the
            // result is the builder's content and the direct value is dropped.
            if(textBuilder.length() > 0){
                text = textBuilder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }
    /**
     * Emits one type-1 object per SettingUITextDetails row of the component, with TEXT_KEY
     * translated through rb. A null counter leaves the objects without an "id".
     */
    static void getTextDetails(long uniqCompIdForTable, DataObject textDO, JSONArray uiOrder, Integer compUniqIdForUI, AdventNetResourceBundle rb) {
        try {
            Iterator itr = textDO.getRows("SettingUITextDetails", new Criteria(Column.getColumn("SettingUITextDetails", "UNIQUE_COMPONENT_ID"), uniqCompIdForTable, QueryConstants.EQUAL));
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                JSONObject compDetails = new JSONObject();
                compDetails.put("compTypeId", 1);
                compDetails.put("text", rb.getString((String) r.get("TEXT_KEY")));
                if (compUniqIdForUI != null) {
                    compDetails.put("id", compUniqIdForUI++);
                }
                uiOrder.put(compDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Emits one type-8 object per SettingMultiTextCompDetails row. Commas in a configured value
     * become line breaks, so "a,b" is shown as "a\nb". An undefined setting shows DEF_TEXT,
     * translated only when it is non-empty, so a null or empty key passes through unchanged.
     */
    static void getTextAreaDetails(long uniqCompId, DataObject settingUIDO, boolean state, JSONArray uiOrder, Integer compUniqIdForUI, HashMap valueMap, AdventNetResourceBundle rb) {
        try {
            String valueFromGpt = "";
            if(valueMap != null && state){
                valueFromGpt =  (String) valueMap.get("uniqId_"+uniqCompId);
            }
            Iterator itr = settingUIDO.getRows("SettingMultiTextCompDetails", new Criteria(Column.getColumn("SettingMultiTextCompDetails", "UNIQUE_COMPONENT_ID"), uniqCompId, QueryConstants.EQUAL));
            while (itr.hasNext()){
                Row r = (Row) itr.next();
                JSONObject compDetails = new JSONObject();
                compDetails.put("compTypeId", 8);
                String defaultText = (String) r.get("DEF_TEXT");
                if(defaultText != null && !defaultText.isEmpty()){
                    defaultText = rb.getString(defaultText);
                }
                if(state){
                    compDetails.put("defaultText", valueFromGpt.replaceAll(",","\n"));
                }else{
                    compDetails.put("defaultText", defaultText);
                }
                compDetails.put("uniqCompId", uniqCompId);
                if (settingUIDO != null) {
                    compDetails.put("id", compUniqIdForUI++);
                }
                uiOrder.put(compDetails);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Emits one object per SettingTextBoxDetails row, carrying MAX_LENGTH and VALIDATION_ID from
     * the table and either the configured value or DEFAULT_TEXT. Type 15 shares this table and
     * differs only by compTypeId 15 and isDisabled true; every other type is reported as 2.
     */
    static void getTextBoxDetails(long uniqCompIdForTable, int compType, DataObject uiDetails, boolean state, JSONArray uiOrder, Integer compUniqIdForUI, HashMap valueMap, AdventNetResourceBundle rb) {
        try {
            String valueFromGpt = "";
            if(valueMap != null && state){
                valueFromGpt =  (String) valueMap.get("uniqId_"+uniqCompIdForTable);
            }
            Iterator itr = uiDetails.getRows("SettingTextBoxDetails", new Criteria(Column.getColumn("SettingTextBoxDetails", "UNIQUE_COMPONENT_ID"), uniqCompIdForTable, QueryConstants.EQUAL));
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                JSONObject compDetails = new JSONObject();
                compDetails.put("maxLength", r.get("MAX_LENGTH"));
                compDetails.put("validationId", r.get("VALIDATION_ID"));
                if(state){
                    compDetails.put("defaultText", valueFromGpt);
                }else{
                    compDetails.put("defaultText", r.get("DEFAULT_TEXT"));
                }
                compDetails.put("uniqCompId", uniqCompIdForTable);
                if(compType == 15){
                    compDetails.put("isDisabled", true);
                    compDetails.put("compTypeId", 15);
                }else{
                    compDetails.put("isDisabled", false);
                    compDetails.put("compTypeId", 2);
                }
                if (uiDetails != null) {
                    compDetails.put("id", compUniqIdForUI++);
                }
                uiOrder.put(compDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles check boxes in both modes. The configured value is a decimal bit mask parsed from
     * the value map, and each box's VALUE is a mask too. In popup mode every SettingChkBoxMapping
     * row of the component becomes a type-5 object with its text, value and isChecked flag. In
     * text mode the labels of the set boxes are joined with ", ", unless a special-value row
     * replaces them, and the result is appended to the builder. Without both check box tables in
     * uiDetails nothing is emitted.
     */
    static void getChkBoxDetails(long uniqueCompId, DataObject uiDetails, boolean state, JSONObject json, Integer compUniqId, HashMap valueMap, AdventNetResourceBundle rb) {
        try {
            Integer valueFromGPT = null;
            if(valueMap != null && state){
                // A missing map entry makes parseInt throw, which ends the call through the catch
                // below.
                valueFromGPT = Integer.parseInt((String)valueMap.get("uniqId_" + uniqueCompId));
            }
            boolean forPopup = (boolean) json.get("forPopup");
            JSONArray uiOrder = null;
            String text = "";
            StringBuilder textBuilder = null;
            if(forPopup){
                uiOrder = (JSONArray) json.get("uiOrder");
            }else{
                textBuilder = (StringBuilder) json.get("text");
            }
            boolean isSplValue = false;
            // Special values are looked up only in text mode. A ComponentSplValuesMapping row with
            // this component and exactly this configured value supplies the whole summary,
            // prefixed by UI_VALUE when SHOULD_APPEND is true, and suppresses the per-box labels
            // below.
            if(uiDetails.containsTable("ComponentSplValuesMapping") && !forPopup){
                Row splValueRow = uiDetails.getRow("ComponentSplValuesMapping", new Criteria(Column.getColumn("ComponentSplValuesMapping", "GPT_VALUE"), valueFromGPT, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ComponentSplValuesMapping", "UNIQUE_COMPONENT_ID"), uniqueCompId, QueryConstants.EQUAL)));
                if(splValueRow != null){
                    isSplValue = true;
                    if((Boolean)splValueRow.get("SHOULD_APPEND")){
                        text = (String)splValueRow.get("UI_VALUE");
                    }
                    text = text + rb.getString((String)splValueRow.get("TEXT_I18N_KEY"));
                }
            }
            if (uiDetails.containsTable("SettingChkBoxMapping") && uiDetails.containsTable("SettingChkBoxConfig")) {
                Iterator mappingItr = uiDetails.getRows("SettingChkBoxMapping", new Criteria(Column.getColumn("SettingChkBoxMapping", "UNIQUE_COMPONENT_ID"), uniqueCompId, QueryConstants.EQUAL));
                while (mappingItr.hasNext()) {
                    JSONObject compDetails = new JSONObject();
                    compDetails.put("compTypeId", 5);
                    compDetails.put("uniqCompId", uniqueCompId);

                    Row r = (Row) mappingItr.next();
                    boolean isDefaultFromTable = (boolean) r.get("IS_DEFAULT");
                    Long configId = (Long) r.get("CONFIG_ID");

                    // Get the configuration details for the checkbox
                    r = uiDetails.getRow("SettingChkBoxConfig", new Criteria(Column.getColumn("SettingChkBoxConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
                    // IS_I18N explicitly false means TEXT is literal text; null or true means TEXT
                    // is a resource key.
                    if(r.get("IS_I18N") != null && (boolean)r.get("IS_I18N") == false) {
                        compDetails.put("text", r.get("TEXT"));
                    }else{
                        compDetails.put("text", rb.getString((String)r.get("TEXT")));
                    }

                    // VALUE is stored as a string and must parse as an int, otherwise the call
                    // ends in the catch.
                    Integer valueFromTable = Integer.parseInt((String) r.get("VALUE"));
                    compDetails.put("value", valueFromTable);
                    if (forPopup) {
                        if(!state){
                            compDetails.put("isChecked", isDefaultFromTable);
                        }else{
                            // A box is checked when every bit of its value is set in the
                            // configured mask. With mask 5 (binary 101), a box of value 4 gives
                            // 5|4 = 5 and is checked, while a box of value 2 gives 5|2 = 7 and is
                            // not. A box of value 0 is checked whenever the setting is defined.
                            if((valueFromGPT | valueFromTable) == valueFromGPT){
                                compDetails.put("isChecked", true);
                            }else{
                                compDetails.put("isChecked", false);
                            }
                        }

                        if (compUniqId != null) {
                            compDetails.put("id", compUniqId++);
                        }

                        uiOrder.put(compDetails);
                    } else {
                        //If the same value is matching and spl value is not defined
                        if(!isSplValue && (valueFromGPT | valueFromTable) == valueFromGPT){
                            String temp = (r.get("IS_I18N") != null && (boolean)r.get("IS_I18N") == false) ? (String)r.get("TEXT") : rb.getString((String)r.get("TEXT"));
                            text =  text.isEmpty() ? temp  : (text + ", " + temp);
                        }
                    }
                }
                // textBuilder is set only in text mode, so this append never runs for the popup.
                if(textBuilder != null) {
                    textBuilder.append(text);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Emits a single type-6 object with bounds, spin settings, labels and the current value, which
     * is either the configured one or DEFAULT_VALUE. Unlike the other helpers it reads one config
     * row and one mapping row with getRow instead of iterating, so each component yields exactly
     * one object.
     */
    static void getRangeCompDetails(Long uniqCompIdForTable, DataObject rangeCompDO, boolean state, JSONArray uiOrder, Integer compUniqId, String OSVersion, HashMap valueMap, AdventNetResourceBundle rb) {
        try {
            String value = "";
            if(valueMap != null && state){
                value = (String) valueMap.get("uniqId_"+uniqCompIdForTable);
            }
            // maxLength starts at 1 and grows once per division by 10 while the value stays above
            // 1. MAX_VALUE 100 passes 100 and 10 and gives 3, MAX_VALUE 999 passes 999, 99 and 9
            // and gives 4, and MAX_VALUE 1 or less gives 1.
            int maxLength = 1;
            JSONObject compDetails = new JSONObject();
            compDetails.put("compTypeId", 6);

            Row rangeCompRow = rangeCompDO.getRow("SettingRangeComponentConfig", new Criteria(Column.getColumn("SettingRangeCompMapping", "UNIQUE_COMPONENT_ID"), uniqCompIdForTable, QueryConstants.EQUAL));
            long maxValue = (long) rangeCompRow.get("MAX_VALUE");
            for (long temp = maxValue; temp > 1; temp = temp / 10) {
                maxLength++;
            }
            compDetails.put("minValue", rangeCompRow.get("MIN_VALUE"));
            compDetails.put("maxValue", rangeCompRow.get("MAX_VALUE"));
            // For unique component 4 the maximum sent is replaced by 14 on every OS version string
            // other than "Windows Server 2019", compared ignoring case; OSVersion must not be null
            // when this component is reached.
            if (uniqCompIdForTable.compareTo(4L) == 0 && !OSVersion.equalsIgnoreCase("Windows Server 2019")) {
                compDetails.put("maxValue", 14);
            }
            compDetails.put("maxLength", maxLength);
            String tempValue = null;
            if(state){
                compDetails.put("defaultValue", value);
                tempValue = value;
            }else{
                compDetails.put("defaultValue", rangeCompRow.get("DEFAULT_VALUE"));
                tempValue = rangeCompRow.get("DEFAULT_VALUE").toString();
            }
            compDetails.put("isSpinVisible", rangeCompRow.get("IS_SPIN_VISIBLE"));
            compDetails.put("spinStep", rangeCompRow.get("SPIN_STEP"));
            compDetails.put("uniqCompId", uniqCompIdForTable);

            // The same variable now holds the mapping row, which supplies the labels and special
            // values.
            rangeCompRow = rangeCompDO.getRow("SettingRangeCompMapping", new Criteria(Column.getColumn("SettingRangeCompMapping", "UNIQUE_COMPONENT_ID"), uniqCompIdForTable, QueryConstants.EQUAL));

            compDetails.put("textTop", rb.getString((String) rangeCompRow.get("TEXT_TOP")));
            compDetails.put("textRight", rb.getString((String) rangeCompRow.get("TEXT_RIGHT")));
            compDetails.put("splTextTop", rb.getString((String) rangeCompRow.get("SPL_TEXT_TOP")));
            compDetails.put("splTextTopValue", rangeCompRow.get("SPL_TEXT_TOP_VALUE"));
            // The bottom special label is optional and is added only when its value column is set;
            // the top special label is always added.
            if(rangeCompRow.get("SPL_TEXT_BOTTOM_VALUE") != null){
                compDetails.put("splTextBottom", rb.getString((String) rangeCompRow.get("SPL_TEXT_BOTTOM")));
                compDetails.put("splTextBottomValue", rangeCompRow.get("SPL_TEXT_BOTTOM_VALUE"));
            }
            if (compUniqId != null) {
                compDetails.put("id", compUniqId++);
            }
            // currentTextTop uses the special top label when the current value, as text, equals
            // SPL_TEXT_TOP_VALUE ignoring case (a current "0" against SPL_TEXT_TOP_VALUE 0, for
            // example); otherwise it uses TEXT_TOP.
            if(tempValue.equalsIgnoreCase(rangeCompRow.get("SPL_TEXT_TOP_VALUE").toString())){
                compDetails.put("currentTextTop", rb.getString((String) rangeCompRow.get("SPL_TEXT_TOP")));
            }else{
                compDetails.put("currentTextTop", rb.getString((String) rangeCompRow.get("TEXT_TOP")));
            }
            uiOrder.put(compDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles option buttons in both modes. Each SettingOptButtonMapping row of the component
     * becomes a type-11 object whose isDefault marks the selected option: the configured value,
     * compared ignoring case, when state is true, or IS_DEFAULT when it is not. Options with a
     * NESTED_ID carry a nestedDetails object whose array is filled from NestedOptButtonMapping. In
     * text mode only the label of the matching option is produced.
     */
    public static void getOptButtonDetails(long uniqueCompIdFromTable, DataObject uiDetails, DataObject alertDO, boolean state, JSONObject json, Integer compUniqId, HashMap valueMap, AdventNetResourceBundle rb) {
        try {
            String valueFromGPT = "";
            if(valueMap != null && state){
                valueFromGPT =  (String) valueMap.get("uniqId_"+uniqueCompIdFromTable);
            }
            boolean forPopup = (boolean) json.get("forPopup");
            JSONArray uiOrder = null;
            String text = "";
            StringBuilder textBuilder = null;
            if(forPopup){
                uiOrder = (JSONArray) json.get("uiOrder");
            }else{
                textBuilder = (StringBuilder) json.get("text");
            }
            if (uiDetails.containsTable("SettingOptButtonMapping") && uiDetails.containsTable("SettingOptButtonConfig")) {
                // All nested option rows are loaded on every call, without criteria, and are
                // filtered by NESTED_ID later in getNestedOptButtons.
                SelectQuery nestedQuery = new SelectQueryImpl(Table.getTable("NestedOptButtonMapping"));
                nestedQuery.addSelectColumn(Column.getColumn("NestedOptButtonMapping", "*"));
                nestedQuery.addSelectColumn(Column.getColumn("SettingOptButtonConfig", "*"));
                nestedQuery.addJoin(new Join("NestedOptButtonMapping", "SettingOptButtonConfig", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
                nestedQuery.addSortColumn(new SortColumn(Column.getColumn("NestedOptButtonMapping", "PRIORITY"), true));
                DataObject nestedButtonsObject = CommonUtil.getPersistence().get(nestedQuery);
                Iterator mappingItr = uiDetails.getRows("SettingOptButtonMapping", new Criteria(Column.getColumn("SettingOptButtonMapping", "UNIQUE_COMPONENT_ID"), uniqueCompIdFromTable, QueryConstants.EQUAL));
                while (mappingItr.hasNext()) {
                    JSONObject compDetails = new JSONObject();
                    Row r = (Row) mappingItr.next();
                    boolean isDefaultFromTable = (boolean) r.get("IS_DEFAULT");
                    compDetails.put("compTypeId", 11);
                    compDetails.put("uniqCompId", uniqueCompIdFromTable);
                    Long configId = (Long) r.get("CONFIG_ID");
                    Long nestedId = (Long) r.get("NESTED_ID");
                    Long alertId = (Long) r.get("ALERT_ID");
                    compDetails.put("hasAlertMsg", false);
                    // Alert messages are resolved only for the popup, which lets
                    // getSettingStateTextForUI pass a null alertDO in text mode.
                    if (alertId != null && forPopup)  {
                        compDetails.put("hasAlertMsg", true);
                        r = alertDO.getRow("GPOAlertDetails", new Criteria(Column.getColumn("GPOAlertDetails", "ALERT_ID"), alertId, QueryConstants.EQUAL));
                        compDetails.put("alertMessage", rb.getString((String) r.get("ALERT_TEXT")));
                    }
                    r = uiDetails.getRow("SettingOptButtonConfig", new Criteria(Column.getColumn("SettingOptButtonConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
                    String valueFromTable = (String) r.get("VALUE");
                    compDetails.put("text", rb.getString((String)r.get("TEXT_I18N")));
                    compDetails.put("value", valueFromTable);
                    if(compUniqId != null){
                        compDetails.put("id", compUniqId++);
                    }
                    // In text mode a match records the label but sets no isDefault; otherwise
                    // non-matching options get false when the setting is defined and the table
                    // flag when it is not.
                    if(state && valueFromGPT.equalsIgnoreCase(valueFromTable)){
                        if (forPopup) {
                            compDetails.put("isDefault", true);
                        } else {
                            text = rb.getString((String) r.get("TEXT_I18N"));
                        }
                    } else if(state) {
                        compDetails.put("isDefault", false);
                    } else  {
                        compDetails.put("isDefault", isDefaultFromTable);
                    }

                    if (nestedId != null) {
                        JSONObject nestedDetails = new JSONObject();
                        JSONArray nestedUIOrder = new JSONArray();
                        //Nested options are collected in their own array
                        json.put("uiOrder", nestedUIOrder);

                        nestedDetails.put("nestedId", nestedId);
                        nestedDetails.put("uiOrder", nestedUIOrder);

                        // getNestedOptions reads the redirected "uiOrder" from json, so the
                        // children land in nestedUIOrder. The local uiOrder captured earlier still
                        // points at the outer array, so sibling options keep going there; json
                        // holds the last nested array afterwards.
                        getNestedOptions(nestedId, uniqueCompIdFromTable, nestedButtonsObject, alertDO, state, json, compUniqId, valueFromGPT, rb);
                        compDetails.put("nestedDetails", nestedDetails);
                        // A parent option is marked selected when any direct child is, so
                        // selecting a nested value also highlights its parent; deeper levels are
                        // not checked here. In text mode the child array stays empty and this loop
                        // does nothing.
                        int child = 0;
                        JSONObject childObj = null;
                        while(child < nestedUIOrder.length()){
                            childObj = nestedUIOrder.getJSONObject(child);
                            if(childObj.getBoolean("isDefault")){
                                compDetails.put("isDefault", true);
                                break;
                            }
                            child++;
                        }
                    }
                    if(uiOrder != null){
                        uiOrder.put(compDetails);
                    }
                }
                // The matched label is appended only while the builder is empty, so text already
                // appended by a nested option in this call, or by an earlier component of the same
                // setting, takes precedence.
                if(textBuilder != null && text != null){
                    if(textBuilder.length() == 0){
                        textBuilder.append(text);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Unpacks json into either the target array or the text builder according to forPopup and
     * forwards them; in text mode the array passed on is null.
     */
    static void getNestedOptions(Long nestedId, long uniqueCompIdFromTable, DataObject uiDetails, DataObject alertDO, boolean state, JSONObject json, Integer compUniqId, String valueFromGPT, AdventNetResourceBundle rb) {
        try {
            boolean forPopup = (boolean) json.get("forPopup");
            JSONArray uiOrder = null;
            StringBuilder textBuilder = null;
            if(forPopup){
                uiOrder = (JSONArray) json.get("uiOrder");
            }else{
                textBuilder = (StringBuilder) json.get("text");
            }
            getNestedOptButtons(nestedId, uniqueCompIdFromTable, uiDetails, alertDO, state, uiOrder, textBuilder, forPopup, compUniqId, valueFromGPT, rb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits one type-11 object per NestedOptButtonMapping row with this NESTED_ID, using the same
     * alert, text, value and isDefault rules as the top level, and also records IS_DEFAULT as
     * actualDefault whatever the state. In text mode a matching option appends its label straight
     * to the builder, so matches at different levels all append. Rows with an INNER_NESTED_ID
     * recurse with a fresh child array, and the recursion depth follows the chain of
     * INNER_NESTED_ID values in the data.
     */
    static void getNestedOptButtons(Long nestedId, long uniqueCompIdFromTable, DataObject uiDetails, DataObject alertDO, boolean state, JSONArray uiOrder, StringBuilder text, boolean forPopup, Integer compUniqId, String valueFromGPT, AdventNetResourceBundle rb) {
        try {
            Row r = null;
            Iterator nestedItr = uiDetails.getRows("NestedOptButtonMapping", new Criteria(Column.getColumn("NestedOptButtonMapping", "NESTED_ID"), nestedId, QueryConstants.EQUAL));
            while (nestedItr.hasNext()) {
                r = (Row) nestedItr.next();
                JSONObject compDetails = new JSONObject();
                boolean isDefaultFromTable = (boolean) r.get("IS_DEFAULT");
                compDetails.put("compTypeId", 11);
                compDetails.put("uniqCompId", uniqueCompIdFromTable);
                Long configId = (Long) r.get("CONFIG_ID");
                Long innerNestedId = (Long) r.get("INNER_NESTED_ID");
                Long alertId = (Long) r.get("ALERT_ID");
                compDetails.put("hasAlertMsg", false);
                if (alertId != null && forPopup)  {
                    compDetails.put("hasAlertMsg", true);
                    r = alertDO.getRow("GPOAlertDetails", new Criteria(Column.getColumn("GPOAlertDetails", "ALERT_ID"), alertId, QueryConstants.EQUAL));
                    compDetails.put("alertMessage", rb.getString((String) r.get("ALERT_TEXT")));
                }
                r = uiDetails.getRow("SettingOptButtonConfig", new Criteria(Column.getColumn("SettingOptButtonConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
                String valueFromTable = (String) r.get("VALUE");
                compDetails.put("text", rb.getString((String)r.get("TEXT_I18N")));
                compDetails.put("value", valueFromTable);

                if(compUniqId != null){
                    compDetails.put("id", compUniqId++);
                }

                if(state && valueFromGPT.equalsIgnoreCase(valueFromTable)){
                    if (forPopup) {
                        compDetails.put("isDefault", true);
                    } else {
                        text.append(rb.getString((String) r.get("TEXT_I18N")));
                    }
                } else if(state) {
                    compDetails.put("isDefault", false);
                } else  {
                    compDetails.put("isDefault", isDefaultFromTable);
                }
                // actualDefault keeps the table default even when isDefault reflects the
                // configured value.
                compDetails.put("actualDefault", isDefaultFromTable);

                if(uiOrder != null){
                    uiOrder.put(compDetails);
                }

                if (innerNestedId != null) {
                    JSONObject nestedDetails = new JSONObject();
                    JSONArray nestedUIOrder = new JSONArray();

                    // The inner options are collected in the child array, while later siblings in
                    // this loop stay in the original one.

                    nestedDetails.put("nestedId", innerNestedId);
                    nestedDetails.put("uiOrder", nestedUIOrder);
                    compDetails.put("nestedDetails", nestedDetails);
                    // compDetails is already in uiOrder, and the nestedDetails put into it just
                    // above is the same instance, so the children filled in by the recursion show
                    // up in the output.
                    getNestedOptButtons(innerNestedId, uniqueCompIdFromTable, uiDetails, alertDO, state, nestedUIOrder, text, forPopup, compUniqId, valueFromGPT, rb);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Describes an account-list component. One type-12 object is built with nonADList, adList and
     * popupDetails, all put before they are filled; the JSON containers hold these same instances,
     * so anything getNames adds later shows up in the emitted object. In popup mode the object
     * also lists the component's default accounts. In text mode the resolved names are joined with
     * commas and appended to the builder.
     */
    static void getAddUserOrGroupDetails(long uniqueCompIdFromTable, DataObject uiDetails, boolean state, JSONObject json, Integer compUniqId, String domainName, HashMap valueMap, ArrayList<String> builtinIds, AdventNetResourceBundle rb) {
        try {
            String valueFromGPT = "";
            JSONArray uiOrder = null;
            StringBuilder textBuilder = null;
            JSONObject compDetails = new JSONObject();
            JSONArray nonADList = new JSONArray();
            JSONObject popupDetails = new JSONObject();
            JSONArray adList = new JSONArray();
            if(valueMap != null && state){
                valueFromGPT =  (String) valueMap.get("uniqId_"+uniqueCompIdFromTable);
            }
            boolean forPopup = (boolean) json.get("forPopup");
            if(forPopup){
                uiOrder = (JSONArray) json.get("uiOrder");
            }else{
                textBuilder = (StringBuilder) json.get("text");
            }
            compDetails.put("compTypeId", 12);
            compDetails.put("uniqCompId", uniqueCompIdFromTable);
            if(compUniqId != null){
                compDetails.put("id", compUniqId++);
            }
            compDetails.put("nonADList", nonADList);
            compDetails.put("adList", adList);
            compDetails.put("popupDetails", popupDetails);
            
            popupDetails.put("domainName", domainName);
            // The popup id chosen here is also passed to getNames, where it decides which
            // object-type keys are used and whether computer accounts are loaded.
            String popupIdString =
  PopupSelectionConstants.USER_GROUP_COMPUTER_CUSTOM_ADD_POPUP.toString();
            // popup details starts
            JSONArray filterValues = new JSONArray();
            // The filter list offers all, users, groups and computers; labels are kept as resource
            // keys and are not translated here, and the empty value stands for all.
            JSONObject filterValue = new JSONObject();// blank filter value for i18n all
            filterValue.put("label", "admp.common.text.all");
            filterValue.put("value", "");
            filterValues.put(filterValue);
            filterValue = new JSONObject();// users filter value for i18n Users
            filterValue.put("label", "admp.common.text.users");
            filterValue.put("value", "users");
            filterValues.put(filterValue);
            filterValue = new JSONObject();// groups filter value for i18n Groups
            filterValue.put("label", "admp.common.text.groups");
            filterValue.put("value", "groups");
            filterValues.put(filterValue);
            filterValue = new JSONObject();// computers filter value for i18n computers
            filterValue.put("label", "admp.common.text.computers");
            filterValue.put("value", "computers");
            filterValues.put(filterValue);
            popupDetails.put("filterValues", filterValues);
            // selectedList is registered under MULTIPLE_AD_OBJECTS, and the same instance is
            // fetched back into popupDetails, so the SID-to-name entries that getNames adds
            // through objectTypeVsSelectedList appear in the popup's selected list.
            JSONObject selectedList = new JSONObject(); // selected list
            JSONObject objectTypeVsSelectedList = new JSONObject();
            objectTypeVsSelectedList.put(PopupSelectionConstants.MULTIPLE_AD_OBJECTS.toString(),
                        selectedList);

            popupDetails.put("popupId", popupIdString);
            popupDetails.put("objectType",
                PopupSelectionConstants.MULTIPLE_AD_OBJECTS.toString());
            popupDetails.put("selectedList",
                objectTypeVsSelectedList.getJSONObject(PopupSelectionConstants.MULTIPLE_AD_OBJECTS.toString()));
            //popup details ends
            
            String text = "";
            if(forPopup){

                JSONArray mustBePresentInSelectedList = new JSONArray();
                // Each mapping row supplies one entry of defaultAccounts with its SID, display
                // name, default and alert flags and a translated alert message; ALERT_MSG must
                // therefore be a resource key known to rb.
                Iterator itr = uiDetails.getRows("SettingUserOrGroupMapping", new Criteria(Column.getColumn("SettingUserOrGroupMapping", "UNIQUE_COMPONENT_ID"),uniqueCompIdFromTable, QueryConstants.EQUAL));
                while(itr.hasNext()){
                    Row row = (Row) itr.next();
                    JSONObject temp = new JSONObject();
                    temp.put("objectSid", row.get("OBJECT_SID"));
                    temp.put("isDefault", row.get("IS_DEFAULT"));
                    temp.put("displayName", row.get("DISPLAY_NAME"));
                    temp.put("isAlertValue", row.get("IS_ALERT_VALUE"));
                    temp.put("alertMsg", rb.getString((String) row.get("ALERT_MSG")));
                    mustBePresentInSelectedList.put(temp);
                }
                compDetails.put("defaultAccounts", mustBePresentInSelectedList);
                uiOrder.put(compDetails);
                // compDetails is already in uiOrder, so filling nonADList and adList after the put
                // still reaches the output.
                if(!valueFromGPT.isEmpty() && state){
                    getNames(valueFromGPT, nonADList, adList,popupIdString, domainName, objectTypeVsSelectedList, builtinIds);
                }
            }else{
                if(state){
                    if(!valueFromGPT.isEmpty()) {
                        getNames(valueFromGPT, nonADList, adList,popupIdString, domainName, objectTypeVsSelectedList, builtinIds);
                        textBuilder = (StringBuilder) json.get("text");
                        
                        // this iteration is to build the comma separated string of all the
                        // non AD members.
                        for(int i = 0; i < nonADList.length(); i++){
                            if(text.isEmpty()){
                                text = nonADList.getString(i);
                            }else{
                                text = text + "," + nonADList.getString(i);
                            }
                            
                        }
                        // this iteration is to build the comma separated string of all the
                        // AD members.
                        for(int i = 0; i<adList.length(); i++){
                            JSONObject adObject = adList.getJSONObject(i);
                            if(text.isEmpty()){
                                text = adObject.getString("name");
                            }else{
                                text = text + "," + adObject.getString("name");
                            }
                        }
                        
                    }
                }
            }
            // In popup mode textBuilder is null and nothing is appended; in text mode an undefined
            // setting or empty value appends an empty string.
            if(textBuilder != null){
                textBuilder.append(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Splits a comma-separated value and sorts its entries into nonADList and adList. Entries
     * starting with "*S-" are SIDs: they are looked up in the domain's user, group and computer
     * tables in that order and, when no SAM account name is found there, in Active Directory with
     * an objectSid filter. Resolved SIDs go to adList as objects with sid, sam, name, objectType
     * and isBuiltIn, and are recorded in objectTypeVsSelectedList under their type key when that
     * key exists. Other non-empty entries go to nonADList unchanged.
     */
    static void getNames(String value, JSONArray nonADList, JSONArray adList, String popupId, String domainName, JSONObject objectTypeVsSelectedList, ArrayList<String> builtInIDs) throws LocalizedException, Exception{
        // The name prefix is the domain name up to its first dot, so "abc.local" gives "abc".
        // domainName must contain a dot; otherwise indexOf returns -1 and substring throws.
        String domain = domainName.substring(0,domainName.indexOf("."));
        // All user and group rows of the domain are loaded once and then searched in memory for
        // each SID.
        DataObject userObjectsDO = CommonUtil.getPersistence().get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        DataObject groupObjectsDO = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", new Criteria(Column.getColumn("ADSMGroupGeneralDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        
        DataObject computerObjectsDO = null;
        String userObjectType = null;
        String groupObjectType = null;
        String computerObjectType = null;
        
        boolean samFound = true;
        // Only the custom add popup uses MULTIPLE_AD_OBJECTS for all three kinds and loads
        // computer rows; any other popup id uses separate user and group list types and leaves
        // computerObjectsDO null.
        if(popupId.equals(PopupSelectionConstants.USER_GROUP_COMPUTER_CUSTOM_ADD_POPUP.toString())){
            userObjectType = PopupSelectionConstants.MULTIPLE_AD_OBJECTS.toString();
            groupObjectType = PopupSelectionConstants.MULTIPLE_AD_OBJECTS.toString();
            computerObjectType = PopupSelectionConstants.MULTIPLE_AD_OBJECTS.toString();
            computerObjectsDO = CommonUtil.getPersistence().get("ADSMComputerGeneralDetails", new Criteria(Column.getColumn("ADSMComputerGeneralDetails","DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
        }else{
            userObjectType = PopupSelectionConstants.USERLIST_TYPE.toString();
            groupObjectType = PopupSelectionConstants.GROUPS_TYPE.toString();
        }
        
        
        ArrayList sidsOrNames = new ArrayList();
        value = value.trim();
        // Splitting only when a comma is present keeps a single value as one entry; each piece is
        // trimmed below, so "a, b" yields "a" and "b".
        if(value.contains(",")){
            String[] sids = value.split(",");
            sidsOrNames.addAll(Arrays.asList(sids));
        }else{
            sidsOrNames.add(value);
        }
        // Iterate through the sidsOrNames list.
        Iterator itr = sidsOrNames.iterator();
        while(itr.hasNext()){
            JSONObject adObject = new JSONObject();
            String sidOrName = (String) itr.next();
            sidOrName = sidOrName.trim();

            // If the value is a SID, then fetch the details from AD
            // and add it to adList or else add the samAccount name to
            // non ad list.
            if(sidOrName.startsWith("*S-")){
                // The leading "*" marks a SID and is dropped, so "*S-1-2-3" is looked up as
                // "S-1-2-3".
                String sid = sidOrName.substring(1);
                Row sidRow = null;
                String name = null;
                String samAccountName = null;
                // isBuiltIn is set for every SID entry, but it only reaches the output when the
                // SID ends up in adList.
                if((builtInIDs !=null) && builtInIDs.contains(sid)){
                    adObject.put("isBuiltIn", true);
                }else{
                    adObject.put("isBuiltIn", false);
                }
                // samFound is reset for each SID. A table row found without SAM_ACCOUNT_NAME
                // leaves sidRow non-null, which skips the later tables, and leaves samFound false,
                // which sends the SID to the directory search.
                samFound = false;
                //First check for the user sids
                Criteria userCrit = new Criteria(Column.getColumn("ADSMUserGeneralDetails","SID_STRING"), sid, QueryConstants.EQUAL);
                sidRow = userObjectsDO.getRow("ADSMUserGeneralDetails", userCrit);
                
                if(sidRow != null && sidRow.get("SAM_ACCOUNT_NAME") != null){
                    samAccountName = (String)sidRow.get("SAM_ACCOUNT_NAME");
                    samFound = true;
                    name = domain + "\\" + samAccountName;
                    if(objectTypeVsSelectedList.has(userObjectType)){
                        JSONObject selectedList = objectTypeVsSelectedList.getJSONObject(userObjectType);
                        selectedList.put(sid, samAccountName);
                    }
                    adObject.put("objectType", userObjectType);
                }
                
                
                //If sid row is not found from the user sids try it with group sids
                if(sidRow == null){
                    Criteria groupCrit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails","SID_STRING"), sid, QueryConstants.EQUAL);
                    sidRow = groupObjectsDO.getRow("ADSMGroupGeneralDetails", groupCrit);
                    if(sidRow != null && sidRow.get("SAM_ACCOUNT_NAME") != null){
                        samFound = true;
                        samAccountName = (String)sidRow.get("SAM_ACCOUNT_NAME");
                        name = domain + "\\" + samAccountName;
                        if(objectTypeVsSelectedList.has(groupObjectType)){
                            JSONObject selectedList = objectTypeVsSelectedList.getJSONObject(groupObjectType);
                            selectedList.put(sid, samAccountName);
                        }
                        adObject.put("objectType", groupObjectType);
                    }
                }
                
                // If sid row is not found from the user or group sids try to fetch the details from the computer sids.
                if(sidRow == null){
                    Criteria computerCrit = new Criteria(Column.getColumn("ADSMComputerGeneralDetails","SID_STRING"), sid, QueryConstants.EQUAL);
                    sidRow = computerObjectsDO.getRow("ADSMComputerGeneralDetails", computerCrit);
                    if(sidRow != null && sidRow.get("SAM_ACCOUNT_NAME") != null){
                        samFound = true;
                        samAccountName = (String)sidRow.get("SAM_ACCOUNT_NAME");
                        name = domain + "\\" + samAccountName;
                        if(objectTypeVsSelectedList.has(computerObjectType)){
                            JSONObject selectedList = objectTypeVsSelectedList.getJSONObject(computerObjectType);
                            selectedList.put(sid, samAccountName);
                        }
                        adObject.put("objectType", computerObjectType);
                    }
                }
                
                // If the SID or its SAM account name is not found in the local tables,
                // search for it in AD.
                if(sidRow == null || (sidRow != null && !samFound)){
                    logger.log(Level.INFO,"Unable to find Sid :: "+sid +" in sid table. Hence fetching from Active Directory");
                    // Only these three attributes are requested; they are enough to classify the
                    // object and name it.
                    ArrayList attributeList = new ArrayList(3);
                    ArrayList list = new ArrayList();
                    attributeList.add("objectClass");
                    attributeList.add("objectCategory");
                    attributeList.add("samAccountName");

                    // The SID is escaped before it goes into the filter, so characters such as '*'
                    // or '(' match literally; only the first search result is used.
                    String searchString = "(objectSid=" + escapeLDAPFilterValue(sid) + ")";
                    Properties domainDetails = ADHandler.getDomainDetails(domainName, CommonUtil.ADMIN_LOGIN_ID);
                    list = ADHandler.getObjectsWithOutListener(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString);

                    if (list.size() > 0) {
                        Properties p = (Properties) list.get(0);
                        String objectClass = StrUtil.getString(p, "objectClass");
                        String objectCategory = StrUtil.getString(p, "objectCategory");
                        samAccountName = StrUtil.getString(p, "samAccountName");
                        name = domain + "\\"+ samAccountName;
                        // The user test needs both conditions, so an object whose class contains
                        // "user" but whose category lacks "person" is tested against group and
                        // then computer. All comparisons are lower-cased substring checks.
                        if (objectClass.toLowerCase().contains("user") && objectCategory.toLowerCase().contains("person")) {
                            if(objectTypeVsSelectedList.has(userObjectType)){
                                JSONObject selectedList = objectTypeVsSelectedList.getJSONObject(userObjectType);
                                selectedList.put(sid, samAccountName);
                            }
                            adObject.put("objectType", userObjectType);
                        } else if (objectCategory.toLowerCase().contains("group")) {
                            if(objectTypeVsSelectedList.has(groupObjectType)){
                                JSONObject selectedList = objectTypeVsSelectedList.getJSONObject(groupObjectType);
                                selectedList.put(sid, samAccountName);
                            }
                            adObject.put("objectType", groupObjectType);
                        } else if (objectCategory.toLowerCase().contains("computer")) {
                            if(objectTypeVsSelectedList.has(computerObjectType)){
                                JSONObject selectedList = objectTypeVsSelectedList.getJSONObject(computerObjectType);
                                selectedList.put(sid, samAccountName);
                            }
                            adObject.put("objectType", computerObjectType);
                        } else {
                            logger.log(Level.INFO,"Object details fetched from AD for SID :: "+ sid +" is not a security principal. Properties :: "+p);
                        }
                    } else {
                        logger.log(Level.INFO,"Object with SID :: "+ sid +" not found in Active Directory");
                        // A SID the directory does not know is kept in nonADList in its original
                        // "*S-..." form.
                        nonADList.put(sidOrName);
                    }
                }
                // Only SIDs that were given an objectType reach adList; name is the domain prefix
                // plus the SAM account name, for example "abc\svc".
                if(adObject.has("objectType")){
                    adObject.put("sid", sid);
                    adObject.put("sam", samAccountName);
                    adObject.put("name", name);
                    adList.put(adObject);
                }
            }else{
                // Empty pieces, such as the middle one in "a,,b", are dropped.
                if(!sidOrName.isEmpty()){
                    nonADList.put(sidOrName);
                }
            }
        }
}

    // Escapes the characters that are special in an LDAP search filter value
    private static String escapeLDAPFilterValue(String value) {
        // Replaces backslash, asterisk, parentheses and NUL with a backslash and two hex digits
        // and copies every other character, so "a*(b" becomes "a\2a\28b"; an empty input gives an
        // empty result.
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Builds one option list from the component's SettingListValMapping rows, each joined to its
     * SettingListValConfig row by VALUE_ID. The option whose VALUE equals the configured value,
     * ignoring case, is marked isDefault and its label becomes the summary text; if several match,
     * the last one wins. Popup mode emits a single type-13 object holding all options. Text mode
     * appends the label, or an empty string when nothing matches.
     */
    static void getListBoxDetails(long uniqCompId, DataObject settingUIDO, DataObject alertDO, boolean state, JSONObject json, Integer compUniqIdForUI, HashMap valueMap, AdventNetResourceBundle rb) {
        try {
            String valueFromGpt = "";
            if(valueMap != null && state){
                valueFromGpt =  (String) valueMap.get("uniqId_"+uniqCompId);
            }
            boolean forPopup = json.getBoolean("forPopup");
            JSONArray uiOrder = null;
            JSONObject compDetails = new JSONObject();
            StringBuilder textBuilder = null;
            String text = "";
            JSONArray listValues = new JSONArray();
            if(forPopup){
                uiOrder = json.getJSONArray("uiOrder");
            }else{
                textBuilder = (StringBuilder) json.get("text");
            }
            
            Iterator mapItr = settingUIDO.getRows("SettingListValMapping", new Criteria(Column.getColumn("SettingListValMapping", "UNIQUE_COMPONENT_ID"), uniqCompId, QueryConstants.EQUAL));
            while(mapItr.hasNext()){
                JSONObject listVal = new JSONObject();// each list item
                Row mappingRow  = (Row) mapItr.next();
                Row configRow = settingUIDO.getRow("SettingListValConfig", new Criteria(Column.getColumn("SettingListValConfig", "VALUE_ID"), mappingRow.get("VALUE_ID"), QueryConstants.EQUAL));
                listVal.put("valText", rb.getString((String)configRow.get("VAL_TEXT")));
                listVal.put("value", configRow.get("VALUE"));
                // With the setting undefined each option keeps its table IS_DEFAULT; with it
                // defined, only matching options are true.
                if(state && valueFromGpt.equalsIgnoreCase((String)configRow.get("VALUE"))){
                    listVal.put("isDefault", true);
                    text = rb.getString((String)configRow.get("VAL_TEXT"));
                }else if(!state){
                    listVal.put("isDefault", mappingRow.get("IS_DEFAULT"));
                }else{
                    listVal.put("isDefault", false);
                }
                listVal.put("hasAlertMsg", false);
                Long alertId = (Long) mappingRow.get("ALERT_ID");
                // Alerts are looked up only in popup mode; configRow is reused for the alert row
                // because the config values have already been copied.
                if(alertId != null && forPopup)  {
                    listVal.put("hasAlertMsg", true);
                    configRow = alertDO.getRow("GPOAlertDetails", new Criteria(Column.getColumn("GPOAlertDetails", "ALERT_ID"), alertId, QueryConstants.EQUAL));
                    listVal.put("alertMessage", rb.getString((String) configRow.get("ALERT_TEXT")));
                }
                listValues.put(listVal);
            }
            if(!forPopup){
                textBuilder.append(text);
            }else{
                compDetails.put("compTypeId", 13);
                compDetails.put("values", listValues);
                // Popup callers must pass a non-null counter here, since the increment unboxes it.
                compDetails.put("id", compUniqIdForUI++);
                compDetails.put("uniqCompId", uniqCompId);
                uiOrder.put(compDetails);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
