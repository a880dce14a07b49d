/*
 * Holds a form field's message-approval settings: an on/off flag, a notify value, a list of
 * moderator options, and a list of options that bypass moderation. One of the init overloads fills
 * this state, either from a layout row plus its FcModeratorVals rows or from a JSON object shaped
 * like serializeToJSONObject's output. addRow writes the same state back, with IS_EXCLUDED telling
 * the two lists apart. applyTemplate copies user values over template values, isUserChangedValue
 * compares against the field sent to the client, and setAttributesToAD maps the state onto the
 * field's msExch-named attributes.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each init overload appends to the option lists without clearing them, so running init twice on
 * one instance duplicates entries.
 */
public class FcMessageApproval extends Component
{
    /**
     * Stays false until an init, applyTemplate or the setter changes it.
     */
    private boolean isMessageApprovalEnabled = false;
    /**
     * Replaced by NOTIFY_TO or "notifyTo" when init succeeds, and written out as
     * msExchModerationFlags only while approval is enabled.
     */
    private Integer notifyTo = 6;
    /**
     * Persisted as FcModeratorVals rows with IS_EXCLUDED false.
     */
    private ArrayList<FcOption> moderatorLinkList = new ArrayList<FcOption>();
    /**
     * Persisted as FcModeratorVals rows with IS_EXCLUDED true.
     */
    private ArrayList<FcOption> byPassModeratorLinkList = new ArrayList<FcOption>();
    private boolean defaultValueUserInput = false; 

    /**
     * Passes an empty JSON object, which makes the JSON overload read the settings from
     * persistence instead.
     */
    @Override
    public void init(FcLayoutField fcLayoutField){
        init(fcLayoutField, new JSONObject());
    }

    /**
     * Exceptions are printed and swallowed, so a failed load leaves the defaults or whatever was
     * set before the failure.
     */
    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
        try {
            if(dataObject != null) {
                super.init(fcLayoutField);
                // Selects this field's layout row by its LAYOUT_FIELD_ID from the supplied data
                // object rather than querying persistence.
                Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
                // The private overload returns at once if getRow yields null, so a missing row
                // leaves the defaults.
                init(dataObject.getRow(layoutDatatableName, cri), fcLayoutField);
            } else {
                init(fcLayoutField, fcComponentJsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }    
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject){
        super.init(fcLayoutField);
        // Only an empty object means "load from storage"; any non-empty object is parsed as
        // settings, even one missing required keys.
        if(fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);
                // Only the first matching row is used; any further rows for the same field id are
                // ignored.
                if(!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    init(r, fcLayoutField);
                }    
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            init(fcComponentJsonObject);
        }    
    }

    /**
     * Unboxing IS_MESSAGE_APPROVAL_ENABLED or NOTIFY_TO throws NullPointerException if the column
     * is null; every caller catches Exception, so loading simply stops.
     */
    private void init(Row r, FcLayoutField fcLayoutField){
        if(r == null) {
            return;
        }

        isMessageApprovalEnabled = (Boolean) r.get("IS_MESSAGE_APPROVAL_ENABLED");
        notifyTo = (Integer) r.get("NOTIFY_TO");

        // Moderator rows are read only when approval is enabled, matching addRow, which writes
        // them only in that case.
        if(isMessageApprovalEnabled){
            Criteria cri = new Criteria(Column.getColumn("FcModeratorVals", "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try{
                DataObject dataObject = CommonUtil.getPersistence().get("FcModeratorVals", cri);
                if(!dataObject.isEmpty()){
                    Iterator it = dataObject.getRows("FcModeratorVals");
                    while(it.hasNext()){
                        Row row = (Row) it.next();
                        // A null VALUE or LABEL becomes an empty string, so isEquals never sees a
                        // null value from this path.
                        String value = (String) row.get("VALUE") != null ? (String) row.get("VALUE") : "";
                        String label = (String) row.get("LABEL") != null ? (String) row.get("LABEL") : "";
                        // A null IS_EXCLUDED throws on unboxing and ends the loop in the catch
                        // below, keeping the options added so far.
                        boolean isExcluded = (Boolean) row.get("IS_EXCLUDED");
                        FcOption optionObject = new FcOption(value, label);
                        if(!isExcluded) {
                            moderatorLinkList.add(optionObject);
                        } else {
                            byPassModeratorLinkList.add(optionObject);
                        }
                    }
                }    
            }catch(Exception e){
                e.printStackTrace();
            }
        }    
    }

    /**
     * Every key is required; a missing one throws and is caught, keeping what was already set. For
     * example, without "ByPassModeratorVals" the flag, notifyTo and moderator list are filled, but
     * the bypass list is unchanged.
     */
    @Override
    public void init(JSONObject fcComponentJsonObject){
        try{
            isMessageApprovalEnabled = fcComponentJsonObject.getBoolean("isMessageApprovalEnabled");
            notifyTo = fcComponentJsonObject.getInt("notifyTo");

            JSONObject fcModeratorLinkJsonObject = fcComponentJsonObject.getJSONObject("ModeratorVals");
            // Each option entry must carry "value" and "label" strings; getString throws
            // otherwise.
            JSONArray fcModeratorOptionArray = fcModeratorLinkJsonObject.getJSONArray("FcOption");
            for(int i=0; i< fcModeratorOptionArray.length(); i++){
                JSONObject fcOptionJsonObj = fcModeratorOptionArray.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"));
                moderatorLinkList.add(fcOption);
            }

            JSONObject fcByPassModeratorLinkJsonObject = fcComponentJsonObject.getJSONObject("ByPassModeratorVals");
            JSONArray fcByPassModeratorOptionArray = fcByPassModeratorLinkJsonObject.getJSONArray("FcOption");
            for(int i=0; i< fcByPassModeratorOptionArray.length(); i++) {
                JSONObject fcOptionJsonObj = fcByPassModeratorOptionArray.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"));
                byPassModeratorLinkList.add(fcOption);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Produces {"isMessageApprovalEnabled", "notifyTo", "ModeratorVals":{"FcOption":[...]},
     * "ByPassModeratorVals":{"FcOption":[...]}}, the same nesting that init(JSONObject) reads.
     */
    @Override
    public JSONObject serializeToJSONObject(){
        JSONObject fcMessageApprovalJsonObject = new JSONObject();
        try{
            fcMessageApprovalJsonObject.put("isMessageApprovalEnabled", isMessageApprovalEnabled);
            // With org.json, putting a null value removes the key, so a null notifyTo leaves
            // "notifyTo" out, and init(JSONObject) would then fail at getInt.
            fcMessageApprovalJsonObject.put("notifyTo", notifyTo);

            JSONObject fcModeratorLinkJsonObject = new JSONObject();
            JSONArray fcModeratorOptionArray = new JSONArray();
            for(int i=0;i<moderatorLinkList.size();i++){
                FcOption fcOption = moderatorLinkList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcModeratorOptionArray.put(fcOptionJsonObject);
            }
            fcModeratorLinkJsonObject.put("FcOption", fcModeratorOptionArray);
            fcMessageApprovalJsonObject.put("ModeratorVals", fcModeratorLinkJsonObject);

            JSONObject fcByPassModeratorLinkJsonObject = new JSONObject();
            JSONArray fcByPassModeratorOptionArray = new JSONArray();
            for(int i=0;i<byPassModeratorLinkList.size();i++) {
                FcOption fcOption = byPassModeratorLinkList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcByPassModeratorOptionArray.put(fcOptionJsonObject);
            }
            fcByPassModeratorLinkJsonObject.put("FcOption", fcByPassModeratorOptionArray);
            fcMessageApprovalJsonObject.put("ByPassModeratorVals", fcByPassModeratorLinkJsonObject);
        } catch(JSONException e){
            e.printStackTrace();
        } 
        return fcMessageApprovalJsonObject;
    }

    /**
     * The layout row is always added, but option rows only when approval is enabled, so lists held
     * while disabled are not persisted and are gone after a reload.
     */
    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws DataAccessException {
        Row row = new Row(layoutDatatableName);
        row.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        row.set("IS_MESSAGE_APPROVAL_ENABLED", isMessageApprovalEnabled);
        row.set("NOTIFY_TO", notifyTo);
        dataObj.addRow(row);

        if(isMessageApprovalEnabled){
            for(int i=0; i < moderatorLinkList.size(); i++){
                Row r = new Row("FcModeratorVals");
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                FcOption option = moderatorLinkList.get(i);
                r.set("VALUE", option.getValue());
                r.set("LABEL", option.getLabel());
                r.set("IS_EXCLUDED", false);
                dataObj.addRow(r);
            }

            for(int i=0; i < byPassModeratorLinkList.size(); i++) {
                Row r = new Row("FcModeratorVals");
                r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
                FcOption option = byPassModeratorLinkList.get(i);
                r.set("VALUE", option.getValue());
                r.set("LABEL", option.getLabel());
                r.set("IS_EXCLUDED", true);
                dataObj.addRow(r);
            }
        }
    }

    /**
     * Reports success without changing dataObj; updates for this component go through no row edits
     * here.
     */
    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws DataAccessException {
        return true;    
    }

    /**
     * Copies the user's values over this template instance only when the user field's component id
     * is 77, and the cast then requires that component to be an FcMessageApproval.
     */
    @Override
    public void applyTemplate(FcLayoutField userDataField) { 
        logg.log(Level.INFO," Apply Template  "+userDataField.serializeToJsonObject());
        Long componentId = userDataField.getComponentId();
        if(componentId.intValue() == 77) {
            FcMessageApproval userC = (FcMessageApproval) userDataField.getIComponent();
            boolean isMessageApprovalEnabled = userC.getIsMessageApprovalEnabled();
            setIsMessageApprovalEnabled(isMessageApprovalEnabled);

            Integer notifyTo = userC.getNotifyTo();
            setNotifyTo(notifyTo);

            // The setters store the user's lists by reference, so this instance and userC share
            // the same list objects afterwards; a null list is ignored and the template's list
            // kept.
            ArrayList<FcOption> moderatorLinkList = userC.getModerationLinkList();
            setModerationLinkList(moderatorLinkList);

            ArrayList<FcOption> byPassModeratorLinkList = userC.getByPassModerationLinkList();
            setByPassModerationLinkList(byPassModeratorLinkList);
            logg.log(Level.INFO," User Value updated over the template value for Reject Messages  ");
        }    
    }

    /**
     * This function compares data to be sent to client and data which user 
     * has assigned to know whether input data has been changed by user.
     * @param toClientField field holding the data to be sent to client
     * @return true if the user changed the value
     */
    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        // Checks run in a fixed order (flag, moderator list, bypass list, notifyTo), and each
        // later check is skipped once a difference is found.
        boolean returnValue = false;
        FcMessageApproval toClientC = (FcMessageApproval) toClientField.getIComponent();

        boolean toClientValue = toClientC.getIsMessageApprovalEnabled();
        boolean fromClientValue = getIsMessageApprovalEnabled();

        // When the flags differ, the lists and notifyTo are not compared at all.
        if(toClientValue != fromClientValue) {
            returnValue = true;
        } else{
            ArrayList<FcOption> toClientOptionList = toClientC.getModerationLinkList();
            ArrayList<FcOption> fromClientOptionList = getModerationLinkList();
            if(!isEquals(fromClientOptionList, toClientOptionList)) {
                returnValue = true;
            }

            if(!returnValue) {
                toClientOptionList = toClientC.getByPassModerationLinkList();
                fromClientOptionList = getByPassModerationLinkList();
                if(!isEquals(fromClientOptionList, toClientOptionList)) {
                    returnValue = true;
                }
            }

            // notifyTo is compared even when approval is disabled on both sides, so changing only
            // it still counts as a user change.
            if(!returnValue) {
                Integer toClientNotifyTo = toClientC.getNotifyTo();
                Integer fromClientNotifyTo = getNotifyTo();
                if(!Objects.equals(toClientNotifyTo, fromClientNotifyTo)) {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    /**
     * Lists match only with equal size and equal values position by position; labels are ignored
     * and order matters, so [a,b] against [b,a] returns false.
     */
    public boolean isEquals(ArrayList<FcOption> ar1, ArrayList<FcOption> ar2) {
        if(ar1.size() != ar2.size()) {
            return false;
        }

        for(int i = 0; i < ar1.size(); i++) {
            FcOption obj1 = ar1.get(i);
            FcOption obj2 = ar2.get(i);
            if(!obj1.getValue().equals(obj2.getValue())) {
                return false;
            }
        }
            
        return true;
    }

    /**
     * Treated as empty when approval is off or no moderator is set; the bypass list is not
     * considered, so enabled with only bypass entries still counts as empty.
     */
    @Override
    public boolean hasEmptyValue() {
        if(!isMessageApprovalEnabled){
            return true;
        }

        if(moderatorLinkList.size() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Attribute names are matched case-insensitively, and each attribute can hit at most one
        // of the branches below.
        for(int j = 0; j < fcAttributesList.size(); j++){
            FcAttributes fcAttribute = fcAttributesList.get(j);
            String columnName = fcAttribute.getAttribLdapName();

            if(columnName.equalsIgnoreCase("msExchEnableModeration")) {
                // On creation with an empty value the attribute is cleared first; the next check
                // can still set it to true. For example, enabled with no moderators ends up true.
                if(!isModification && hasEmptyValue()){
                    fcAttribute.setAttributeValue(null);
                }

                // When approval is disabled on a modification, msExchEnableModeration is left as
                // it was rather than set to false.
                if(isMessageApprovalEnabled){
                    fcAttribute.setAttributeValue(isMessageApprovalEnabled);
                }
            }

            if(columnName.equalsIgnoreCase("msExchModeratedByLink")){
                if(isMessageApprovalEnabled){
                    ArrayList<String> tempList = new ArrayList<String>();
                    for(int i=0; i < moderatorLinkList.size(); i++) {
                        FcOption option = moderatorLinkList.get(i);
                        tempList.add(option.getValue());
                    }

                    // Several moderators are sent as a list of values, while a single moderator is
                    // sent as a plain string.
                    if(tempList.size() > 1) {
                        fcAttribute.setAttributeValue(tempList);
                    } else {
                        // Reached when approval is enabled with zero or one moderator; an empty
                        // moderator list clears the attribute.
                        fcAttribute.setAttributeValue(tempList.isEmpty() ? null : tempList.get(0));
                    }
                } else {
                    fcAttribute.setAttributeValue(null);
                }
            }

            if(columnName.equalsIgnoreCase("msExchBypassModerationLink")) {
                if(isMessageApprovalEnabled) {
                    ArrayList<String> tempList = new ArrayList<String>();
                    for(int i = 0; i < byPassModeratorLinkList.size(); i++) {
                        FcOption option = byPassModeratorLinkList.get(i);
                        tempList.add(option.getValue());
                    }

                    // Unlike the moderator attribute, this is always a list, even with zero or one
                    // entry.
                    fcAttribute.setAttributeValue(tempList);
                } else {
                    fcAttribute.setAttributeValue(null);
                }
            } 

            if(columnName.equalsIgnoreCase("msExchModerationFlags")) {
                if(isMessageApprovalEnabled) {
                    // When approval is disabled, msExchModerationFlags is left untouched rather
                    // than cleared.
                    fcAttribute.setAttributeValue(notifyTo);
                }
            }

            if(columnName.equalsIgnoreCase("msExchBypassModerationFromDLMembersLink")) {
                if(isMessageApprovalEnabled) {
                    // This attribute is cleared only when approval is enabled; otherwise it keeps
                    // its existing value.
                    fcAttribute.setAttributeValue(null);
                }
            }
        }
    }

    /**
     * Intentionally empty; this component adds nothing to the audit display properties.
     */
    @Override
    public void setValueForAuditDisplay(FcLayoutField fcLayoutField, Properties prop) {

    }

    /**
     * Empty, so values read from the directory are never loaded into this component.
     */
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
    }

    public void setIsMessageApprovalEnabled(boolean isMessageApprovalEnabled) {
        this.isMessageApprovalEnabled = isMessageApprovalEnabled;
    }

    public void setNotifyTo(Integer notifyTo) {
        this.notifyTo = notifyTo;
    }

    /**
     * A null argument keeps the current list; otherwise the caller's list object is stored, not a
     * copy.
     */
    public void setModerationLinkList(ArrayList<FcOption> moderatorLinkList) {
        if(moderatorLinkList != null) {
            this.moderatorLinkList = moderatorLinkList;
        }
    }

    public void setByPassModerationLinkList(ArrayList<FcOption> byPassModeratorLinkList) {
        if(byPassModeratorLinkList != null) {
            this.byPassModeratorLinkList = byPassModeratorLinkList;
        }
    }

    public boolean getIsMessageApprovalEnabled() {
        return isMessageApprovalEnabled;
    }

    public Integer getNotifyTo() {
        return notifyTo;
    }

    /**
     * Returns the live list, so a caller changing it changes this component's state and what
     * addRow persists.
     */
    public ArrayList<FcOption> getModerationLinkList() {
        return moderatorLinkList;
    }

    public ArrayList<FcOption> getByPassModerationLinkList() {
       return byPassModeratorLinkList;
    }
}
