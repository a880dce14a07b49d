/*
 * A form-layout field component holding a multi-valued list of delegates (send-as,
 * full-permission, Office 365 delegation, resource delegates, or by default mailbox distinguished
 * names) as a list of FcOption value/label pairs. It moves that list between UI JSON, CSV import
 * rows, a bulk-layout database table, values read from AD, and the attribute value written back to
 * AD. The LDAP name of the field's first attribute picks which database tables are searched and
 * which columns become an option's value and label. The userModifiedInUI flag is shared state
 * across these paths: it is serialized to JSON, cleared by CSV and bulk-table fills, set again by
 * a "-" marker row, and checked in mergeADValues and addRowForBulkMgmt.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.popup.datasource.UsersAndSecurityGroupsDataSource;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONObject;

public class FcSendOnBehalf extends FcMultipleSelection {
    private static final String sendAsLdapName = "sendAs";
    private static final String fullPermission = "fullPermission";
    /**
     * The three Office 365 delegation names share one path: lookup in the O365Groups and O365Users
     * tables by OBJECT_ID, and HTML-decoded labels in bulk display.
     */
    private static final String[] O365_DELEGATION_LDAP_NAME = {"exchOnlineSendAs", "exchOnlineFullPermission", "GrantSendOnBehalfTo"};
    private static final String RESOURCEDELEGATES = "ResourceDelegates";

    // If the UI modified this object, the UI value is used instead of merging AD values
    boolean userModifiedInUI = true;

    /**
     * Delegates with an empty JSON object, so the length check below fails and userModifiedInUI
     * keeps its default of true.
     */
    @Override
    public void init(FcLayoutField fcLayoutField) {
        init(fcLayoutField, new JSONObject());
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        super.init(fcLayoutField, fcComponentJsonObject);
        try {
            // The flag is read only when the JSON carries the key; otherwise the current value,
            // true by default, stays. A wrongly typed value makes getBoolean throw, which is
            // printed and also leaves the flag as it was.
            if (fcComponentJsonObject.length() != 0 && fcComponentJsonObject.has("userModifiedInUI")) {
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {
        // Same flag restore as the two-argument init, run after the parent has loaded the option
        // list from the data object and JSON.
        super.init(dataObject, fcLayoutField, fcComponentJsonObject);
        try {
            if (fcComponentJsonObject.length() != 0 && fcComponentJsonObject.has("userModifiedInUI")) {
                userModifiedInUI = fcComponentJsonObject.getBoolean("userModifiedInUI");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public JSONObject serializeToJSONObject() {
        // Starts as an empty object so that, if the parent serialization throws, an empty object
        // is returned rather than null.
        JSONObject fcMultipleSelectionJsonObject = new JSONObject();
        try {
            fcMultipleSelectionJsonObject = super.serializeToJSONObject();
            // Stores the flag next to the parent's data so the init overloads can restore it when
            // the JSON is read back.
            fcMultipleSelectionJsonObject.put("userModifiedInUI", userModifiedInUI);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fcMultipleSelectionJsonObject;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only when the user field's component id is 29 does the user's option list replace this
        // template's list; the cast on the next line expects that field's component to be this
        // class.
        if (componentId.intValue() == 29) {
            FcSendOnBehalf userC = (FcSendOnBehalf) userDataField.getIComponent();
            ArrayList<FcOption> userValue = userC.getFcOptionList();
            logg.log(Level.INFO, " User Value updated over the template value for Send On Behalf / Send AS ");
            this.setFcOptionList(userValue);
        }
    }

    @Override
    public boolean hasEmptyValue() {
        // Empty means no options selected; a null list is not handled here and would throw.
        if (this.fcOptionList.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void mergeADValues(FcLayoutField adDataField, FcLayoutField userDataField,Properties configProps) {
        try {
            if(userDataField != null){
                // When the user component was edited in the UI, its value wins and AD values are
                // not merged at all.
                FcSendOnBehalf userCom = (FcSendOnBehalf)userDataField.getIComponent();
                if(userCom.userModifiedInUI)
                {
                    return;                    
                }
            }
            
            // Appending happens only when config properties say to override the template
            // configuration and also ask to append values; without config props nothing is merged.
            boolean appendToAD = false;
            if(configProps != null){
                boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
                if(overrideTemplateConfig){
                    appendToAD = (Boolean)configProps.get("appendValues");                    
                }
            }
            
            if(appendToAD){
                FcSendOnBehalf adCom = (FcSendOnBehalf)adDataField.getIComponent();
                ArrayList<FcOption> thisValue = this.getFcOptionList();
                ArrayList<FcOption> adValue = adCom.getFcOptionList();
                // Adds each AD option not already present, in AD order, after the existing
                // options; this component's list is changed in place. For example, this list [A,
                // B] and AD list [B, C] become [A, B, C].
                for (int i = 0; i< adValue.size();i++){
                    FcOption adValueObj = adValue.get(i);                
                    if (! this.contains(thisValue, adValueObj)) {
                        thisValue.add(adValueObj);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification ) {
    	// Passes null config props, so the CSV column selection check at the end is skipped.
    	setAttributesToAD(fcLayoutField, isModification, null);
	}

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification, Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is written; the whole option list goes into it.
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // On creation an empty selection writes null. On modification an empty selection falls
        // through to the last branch and writes an empty list.
        if(!isModification && hasEmptyValue()){
            fcAttribute.setAttributeValue(null);
        }
        else if(fcLayoutField.getIsEnabledForBulkModification() == 1){
            fcAttribute.setAttributeValue(null);
        }
        else{
            ArrayList<String> tempList = new ArrayList<String>();
            for(int i = 0;i < fcOptionList.size();i++){
                FcOption option = fcOptionList.get(i);
                // Writes the trimmed values, not labels, so for send-as these are SID strings and
                // for the default case distinguished names.
                tempList.add(option.getValue().trim());
            }
            fcAttribute.setAttributeValue(tempList);
        }        
        
        if(configProps != null){            
            String ldapName = fcAttribute.getAttribLdapName();            
            ArrayList csvLdapNames = (ArrayList)configProps.get("csvLdapNames");
            ArrayList selectedLdapNames = (ArrayList)configProps.get("selectedLdapNames");
            // When the attribute came in a CSV column list but was not among the selected columns,
            // it is passed to dontUpdateAttributeInAD so the imported value is not sent.
            if(csvLdapNames.contains(ldapName) && !selectedLdapNames.contains(ldapName)){
                dontUpdateAttributeInAD(fcAttribute);
            }
        }
    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField,Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        // showInUI is computed from the CSV column list and the hidden and read-only flags but is
        // not used later in this method.
        boolean showInUI = false;
        if(prop.get("csvLdapNames") != null)
        {
            ArrayList csvLdapNames = (ArrayList)prop.get("csvLdapNames");
            if(csvLdapNames.contains(fcAttribute.getAttribLdapName())
                    && !fcLayoutField.getIsHidden() && !fcLayoutField.getIsReadOnly()){
                showInUI = true;
            }
        }
        if (!hasEmptyValue()) {
            ArrayList<String> tempList = new ArrayList<String>();
            for (int i = 0; i < fcOptionList.size(); i++) {
                FcOption option = fcOptionList.get(i);
                // Delegation attributes show HTML-decoded labels, because their values are SIDs or
                // object ids. Other attributes show the raw values, which are distinguished names.
                if ("sendAs".equals(ldapName) || "fullPermission".equals(ldapName) || Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                    tempList.add(ADMPEncoder.decodeHTML(option.getLabel()));
                } else {
                    tempList.add(option.getValue());
                }
            }
            fcAttribute.setAttributeValue(tempList);
        }
        else{
            fcAttribute.setAttributeValue(null);                
        }
    }

    @Override
    public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector,
            Vector valueVector, ArrayList filledheaders, Properties prop) throws Exception {
        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        // Scans every CSV header; a case-insensitive match with the attribute's LDAP name fills
        // the list. If several headers match, the last one's value is what remains.
        for(int i = 0;i < headerVector.size();i++){
            String headerLdapName = headerVector.get(i).toString();
            if(ldapName.equalsIgnoreCase(headerLdapName)){
                String value = valueVector.get(i).toString();
                // One CSV cell can hold several values; they are split, collected into a list and
                // then escaped for the attribute's column before the lookup.
                String[] multiValuesArray = FcLayoutUtil.getMultiValuesFromCSV(value);
                ArrayList list = new ArrayList();
                for(String string:multiValuesArray)
                {
                    list.add(string);
                }
                list = FcLayoutUtil.getEscapedList(list,fcAttribute.getAttribColumnName());
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                
                boolean containsValuesAsLabel = false;
                ArrayList<String> updatedValues = new ArrayList<String>();
                String[] tableArray;
                String[] requiredColumns;
                String tmpLabel = "";
                String tmpValue = "";
                String criteriaColumn = "";
                boolean checkIsDeleted = false;
                
                // For send-as and full-permission, CSV cells hold distinguished names that are
                // matched in the user and group detail tables. The SID becomes the option value
                // and the DN its label, and deleted objects are checked for.
                if ("sendAs".equals(ldapName) || "fullPermission".equals(ldapName)) {
                    tableArray = new String[]{"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                    requiredColumns = new String[]{"DISTINGUISHED_NAME","SID_STRING"};
                    criteriaColumn = "DISTINGUISHED_NAME";
                    containsValuesAsLabel = true;
                    checkIsDeleted = true;
                } else if (Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                       tableArray = new String[]{"O365Groups","O365Users"};
                       requiredColumns = new String[]{"DISPLAY_NAME","OBJECT_ID"};
                       criteriaColumn = "OBJECT_ID";
                       containsValuesAsLabel = true;
                       checkIsDeleted = true;
                } else {
                    // Every other attribute is matched as a mailbox DN in ADSMMailBoxObjects, with
                    // the mailbox NAME as label.
                    tableArray = new String[]{"ADSMMailBoxObjects"};
                    requiredColumns = new String[]{"NAME","DISTINGUISHED_NAME"};
                    criteriaColumn = "DISTINGUISHED_NAME";
                }
                // Options are built only from rows found in the database, in the order the lookup
                // returns them, not in CSV order.
                ArrayList dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,list,checkIsDeleted);
                for(int m = 0;m < dbValuesList.size();m++){
                    Properties dbValueProp = (Properties)dbValuesList.get(m);
                    tmpLabel = "";
                    tmpValue = "";
                    if ("sendAs".equals(ldapName) || "fullPermission".equals(ldapName)) {
                        tmpLabel = dbValueProp.getProperty("DISTINGUISHED_NAME");
                        tmpValue = dbValueProp.getProperty("SID_STRING");
                    } else if (Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                        tmpLabel = dbValueProp.getProperty("DISPLAY_NAME");
                        tmpValue = dbValueProp.getProperty("OBJECT_ID");
                        updatedValues.add(tmpValue);
                    }else{
                        tmpLabel = dbValueProp.getProperty("NAME");
                        tmpValue = dbValueProp.getProperty("DISTINGUISHED_NAME");
                        updatedValues.add(tmpValue);
                    }
                    FcOption fcOption = new FcOption(tmpValue,tmpLabel);
                    fcOptionList.add(fcOption);
                }
                // Only the mailbox path fills in unmatched CSV entries, adding each as an option
                // whose value and label are the raw entry. For example, three DNs with two
                // database matches give two named options plus one DN-only option. Unmatched
                // send-as and Office 365 entries are dropped.
                if(list.size() != updatedValues.size() && !containsValuesAsLabel){
                    addMissingFcOption(list, updatedValues, fcOptionList);
                }                
                this.setFcOptionList(fcOptionList);
                filledheaders.add(headerLdapName);
                isFilled = true;
                // A CSV-filled value counts as not edited in the UI, so a later mergeADValues may
                // append AD values to it.
                userModifiedInUI = false;
            }
        }
        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        // Whether the template category is a modify category decides below whether the UI-modified
        // marker row is written.
        boolean isModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);

        // Custom fields and attributes without a bulk-layout table write nothing here.
        if(!fcLayoutField.getIsCustomField()){
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                // Earlier rows for this object index are removed first only for the user-data and
                // AD-data index types, so re-saving replaces rather than duplicates them. Other
                // types only add rows.
                if (objectIndexType == FcExecuteActionConstants.userDataId || objectIndexType == FcExecuteActionConstants.adDataId) {
                    Criteria cri = new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_ID"), objectIndexId, 0);
                    cri = cri.and(new Criteria(Column.getColumn(bulkLayoutTableName, "OBJECT_INDEX_TYPE"), objectIndexType, 0));
                    dataObj.deleteRows(bulkLayoutTableName, cri);
                }

                // One row per selected option stores its value in the attribute's column, so a
                // list of three options becomes three rows with the same index id and type.
                if(!hasEmptyValue()){
                    Row row = null;
                    for(FcOption fcOption : this.getFcOptionList()){
                        row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        row.set(fcAttr.getAttribColumnName(), fcOption.getValue());
                        dataObj.addRow(row);
                    }
                }
                else if(hasEmptyValue() && bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                    Row row = new Row(bulkLayoutTableName);
                    row.set("OBJECT_INDEX_ID", objectIndexId);
                    row.set("OBJECT_INDEX_TYPE", objectIndexType);
                    row.set(fcAttr.getAttribColumnName(), "");
                    dataObj.addRow(row);
                }
                
                // A "-" marker row records that the value was modified in the UI
                if(isModification && (objectIndexType == FcExecuteActionConstants.userDataId && userModifiedInUI)){
                    // The extra "-" row is added after the value rows only for user data in a
                    // modify category while the flag is set; fillFromBulkLayoutTable turns it back
                    // into userModifiedInUI = true.
                    if(bulkLayoutTableName != null && !bulkLayoutTableName.equals("")){
                        Row row = new Row(bulkLayoutTableName);
                        row.set("OBJECT_INDEX_ID", objectIndexId);
                        row.set("OBJECT_INDEX_TYPE", objectIndexType);
                        row.set(fcAttr.getAttribColumnName(), "-");
                        dataObj.addRow(row);
                    }
                }
            }
        }
    }
    
    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);
        String tableName = fcAttr.getBulkLayoutTableName();
        String ldapName = fcAttr.getAttribLdapName();
        // The flag is cleared first and set again only if a "-" marker row is found, so the flag's
        // earlier value is not carried over.
        userModifiedInUI = false;
        if(tableName != null && !tableName.equals("")){
            // An empty data object or one without this table clears the list and reports no value;
            // a blank table name leaves the list untouched and returns false.
            if(!dataObj.isEmpty() && dataObj.containsTable(tableName)){
                Iterator it = dataObj.getRows(tableName);
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                
                boolean containsValuesAsLabel = false;
                ArrayList<String> updatedValues = new ArrayList<String>();
                String[] tableArray;
                ArrayList dnList = new ArrayList();
                // Every row read sets hasValue, including the "-" marker and empty-string rows, so
                // a table holding only those still returns true. The reading casts the column
                // value to String, and empty strings are skipped.
                while(it.hasNext()){
                    Row r = (Row) it.next();
                    hasValue = true;
                    if(r != null){
                        String dnStr = (String)r.get(fcAttr.getAttribColumnName());
                        if(dnStr.equals("-"))
                        {
                            // "-" marker row: the value was modified in the UI
                            userModifiedInUI = true;
                            continue;
                        }
                        if(!dnStr.equalsIgnoreCase("")){
                            dnList.add(dnStr);
                        }
                    }
                }
                String[] requiredColumns;
                String tmpLabel = "";                
                String criteriaColumn = "";
                boolean checkIsDeleted = false;
                String tmpValue = "";        
                // Unlike the CSV path, stored send-as and full-permission values are SIDs. They
                // are looked up by SID_STRING, and SAM_ACCOUNT_NAME and DOMAIN_NAME are also
                // fetched for the label and the domain filter.
                if ("sendAs".equals(ldapName) || "fullPermission".equals(ldapName)) {
                    tableArray = new String[]{"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                    requiredColumns = new String[]{"SAM_ACCOUNT_NAME","SID_STRING","DOMAIN_NAME"};
                    criteriaColumn = "SID_STRING";
                    containsValuesAsLabel = true;
                    checkIsDeleted = true;
                } else if (Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                    tableArray = new String[]{"O365Groups","O365Users"};
                    requiredColumns = new String[]{"DISPLAY_NAME","OBJECT_ID"};
                    criteriaColumn = "OBJECT_ID";
                    containsValuesAsLabel = true;
                    checkIsDeleted = true;
                } else {
                    tableArray = new String[]{"ADSMMailBoxObjects"};
                    requiredColumns = new String[]{"NAME","DISTINGUISHED_NAME"};
                    criteriaColumn = "DISTINGUISHED_NAME";
                }
                ArrayList dbValuesList = new ArrayList();
                // The table lookup runs only when at least one real value was stored; otherwise
                // the option list becomes empty.
                if(!dnList.isEmpty()){
                    dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,dnList,checkIsDeleted);
                }
                for(int i = 0;i < dbValuesList.size();i++){
                    Properties dbValueProp = (Properties)dbValuesList.get(i);
                    tmpLabel = "";
                    tmpValue = "";
                    if ("sendAs".equals(ldapName) || "fullPermission".equals(ldapName)) {
                        tmpLabel = dbValueProp.getProperty("SAM_ACCOUNT_NAME");
                        tmpValue = dbValueProp.getProperty("SID_STRING");
                        // Send-as and full-permission options are kept only when the stored
                        // object's domain equals the domainName property, compared
                        // case-insensitively. A missing property is treated as an empty string, so
                        // that no object matches unless its domain name is also empty.
                        if(prop.getProperty("domainName","").equalsIgnoreCase(dbValueProp.getProperty("DOMAIN_NAME")))
                        {
                            FcOption fcOption = new FcOption(tmpValue, tmpLabel);
                            fcOptionList.add(fcOption);
                        }
                    } else if (Arrays.asList(O365_DELEGATION_LDAP_NAME).contains(ldapName)) {
                        tmpLabel = dbValueProp.getProperty("DISPLAY_NAME");
                        tmpValue = dbValueProp.getProperty("OBJECT_ID");
                        updatedValues.add(tmpValue);
                        FcOption fcOption = new FcOption(tmpValue, tmpLabel);
                        fcOptionList.add(fcOption);
                    }else{
                        tmpLabel = dbValueProp.getProperty("NAME");
                        tmpValue = dbValueProp.getProperty("DISTINGUISHED_NAME");
                        updatedValues.add(tmpValue);
                        FcOption fcOption = new FcOption(tmpValue, tmpLabel);
                        fcOptionList.add(fcOption);
                    }
                }
                
                // As with CSV import, only mailbox DNs with no matching row are kept as raw DN
                // options; unmatched SIDs and object ids are dropped.
                if(dnList.size() != updatedValues.size() && !containsValuesAsLabel){
                    addMissingFcOption(dnList, updatedValues, fcOptionList);
                }
                
                this.setFcOptionList(fcOptionList);
                // The list is replaced even when empty; a non-empty result forces hasValue true.
                if(fcOptionList.size() > 0){
                    hasValue = true;
                }
            }
            else{
                hasValue = false;
                this.setFcOptionList(new ArrayList<FcOption>());
            }
        }
        return hasValue;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        // Passes null config props, so AD values are never appended to template values on this
        // path.
        setValuesFromAD(fcLayoutField,adDataContainer,valuesList,prop,showADValue,null);
    }
    
    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue,Properties configProps) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr_SendOnBehalf = fcAttributesList.get(0);
        // The values read from AD for this attribute are keyed by its LDAP name; a missing or
        // empty list leaves both this component and the container unchanged.
        ArrayList valueList_SendOnBehalf = (ArrayList) valuesList.get(fcAttr_SendOnBehalf.getAttribLdapName());
        String ldapName=fcAttr_SendOnBehalf.getAttribLdapName();
        
        // The append decision follows the same config rule as mergeADValues: override the template
        // configuration and append values.
        boolean appendToAD = false;
        if(configProps != null){
            boolean overrideTemplateConfig = (Boolean)configProps.get("overrideTemplateConfig");
            if(overrideTemplateConfig){
                appendToAD = (Boolean)configProps.get("appendValues");                    
            }
        }
        
        if(valueList_SendOnBehalf != null && !valueList_SendOnBehalf.isEmpty()){
            ArrayList dbValuesList = new ArrayList();
            // Send-as values from AD are SIDs, resolved against the user and group detail tables
            // for full name, DN and domain.
            if ("sendAs".equals(ldapName)) {
                String[] tableArray = new String[]{"ADSMUserGeneralDetails","ADSMGroupGeneralDetails"};
                String[] requiredColumns = new String[]{"FULL_NAME","DISTINGUISHED_NAME","SID_STRING","DOMAIN_NAME"};
                String criteriaColumn = "SID_STRING";
                dbValuesList = FcLayoutUtil.getValuesFromTable(tableArray,requiredColumns,criteriaColumn,valueList_SendOnBehalf,true,false);
            }
            else if("fullPermission".equals(ldapName))
            {
                // For full-permission the AD values are used as they are; each element must
                // already be a Properties object carrying FULL_NAME, SID_STRING and
                // DISTINGUISHED_NAME, because the loop below casts and reads them.
                dbValuesList=valueList_SendOnBehalf;
            }
            else if("ResourceDelegates".equalsIgnoreCase(ldapName))
            {
                // Resource delegates arrive as canonical names. Each is turned into a display
                // name, falling back to the canonical name itself, and into a mailbox DN within
                // the request's domain.
                for(int i = 0;i < valueList_SendOnBehalf.size();i++)
                {
                   String cn=(String) valueList_SendOnBehalf.get(i);
                   String displayName = UserMgmtUtil.getMOBDisplayNameFromCN((String)prop.get("domainName"), cn);
                   if(displayName == null ){
                       displayName = cn;
                   }
                   String dn=UserMgmtUtil.getMailboxObjectDN("CANONICAL_NAME",cn,(String)prop.get("domainName")); 
                   Properties tmpProp = new Properties();
                   tmpProp.put("DISTINGUISHED_NAME", dn);
                   tmpProp.put("NAME", displayName);
                   dbValuesList.add(tmpProp);
                }
            }
            else{
                // Any other attribute holds DNs from AD, labelled with the name taken from the DN,
                // without a database lookup.
                for(int i = 0;i < valueList_SendOnBehalf.size();i++){
                    Properties tmpProp = new Properties();
                    String tmpUserDN = (String)valueList_SendOnBehalf.get(i);
                    String tmpName = StrUtil.getNameFromDN(tmpUserDN);
                    tmpProp.put("DISTINGUISHED_NAME", tmpUserDN);
                    tmpProp.put("NAME", tmpName);
                    dbValuesList.add(tmpProp);
                }
            }

            Long loginId = (Long)prop.get("loginId");
            Long actionId = fcLayoutField.getActionId();
            ADMPAuthObject authObj = (ADMPAuthObject) prop.get("authObj") ;
            // The OU-based delegation setting is read once and passed to every authorization check
            // in the loop.
            boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
             
             
            ArrayList<FcOption> ad_Value=new ArrayList<FcOption>();
            // Builds the AD option list, dropping objects the logged-in technician is not
            // authorized for and, for send-as, well-known SIDs whose domain differs from the
            // request's domain.
            for(int i = 0;i < dbValuesList.size();i++){
                boolean isOtherDomainKnownSID = false;
                Properties dbValueProp = (Properties)dbValuesList.get(i);
                String tmpLabel = "",tmpValue = "",distinguishedName = "";
                if ("sendAs".equals(ldapName)) {
                    tmpLabel = dbValueProp.getProperty("FULL_NAME");
                    tmpValue = dbValueProp.getProperty("SID_STRING");
                    distinguishedName = dbValueProp.getProperty("DISTINGUISHED_NAME");
                    // The same well-known SID exists in every domain, so a match from another
                    // domain is excluded. This compares the domainName property directly and
                    // expects it to be set.
                    if(UsersAndSecurityGroupsDataSource.wellKnownSids.contains(tmpValue) && !prop.getProperty("domainName").equalsIgnoreCase(dbValueProp.getProperty("DOMAIN_NAME"))){
                        isOtherDomainKnownSID = true;
                    }   
                } else if ("fullPermission".equals(ldapName)) {
                    tmpLabel = dbValueProp.getProperty("FULL_NAME");
                    tmpValue = dbValueProp.getProperty("SID_STRING");
                    distinguishedName = dbValueProp.getProperty("DISTINGUISHED_NAME");
                } else {                    
                    tmpLabel = dbValueProp.getProperty("NAME");
                    tmpValue = dbValueProp.getProperty("DISTINGUISHED_NAME");
                    distinguishedName = dbValueProp.getProperty("DISTINGUISHED_NAME");
                }
                // The authorization check uses the domain derived from the object's DN, not the
                // domainName property.
                String domainName = DomainUtil.getDomainNamefromDN(distinguishedName);
                // Authorization is checked only for non-admin logins
                boolean isObjAuthorized = true;
                // The admin login skips the per-object authorization check, so it sees every value
                // read from AD.
                if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
                    isObjAuthorized = HelpdeskUtil.isAuthorizedGroup(loginId, domainName, actionId, distinguishedName, authObj, isOUDelegation);
                }
                FcOption tmpObject = new FcOption(tmpValue, tmpLabel,false);
                if(!isOtherDomainKnownSID && isObjAuthorized){
                    ad_Value.add(tmpObject);
                }
            }

            // A clone of the field holding only the authorized AD values is put in the AD
            // container under the field id, whatever the showADValue setting.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcSendOnBehalf)adField.getIComponent()).setFcOptionList(ad_Value);
            adDataContainer.put(adField.getFieldId(), adField);

            // If appending to AD is configured, combine the AD values with the template values
            ArrayList<FcOption> adAndTemplateList = new ArrayList<FcOption>();
            if(appendToAD){
                // Shallow copy, so the AD list's order comes first and shares FcOption objects
                // with ad_Value; template options are appended as new FcOption copies.
                adAndTemplateList = (ArrayList<FcOption>)ad_Value.clone();
                // Append values from template to AD List
                ArrayList<String> tmpListValues = new ArrayList<String>();
                FcOption tmpOption;
                for(Iterator iterator=adAndTemplateList.iterator();iterator.hasNext();){
                    tmpOption = (FcOption)iterator.next();
                    tmpListValues.add(tmpOption.getValue());
                }

                // Adds template options whose value is not yet in the combined list, tracking
                // values so later duplicates in the template are skipped too. For example, AD [S1,
                // S2] and template [S2, S3] give [S1, S2, S3].
                for(Iterator iterator=fcOptionList.iterator();iterator.hasNext();){
                    tmpOption = (FcOption)iterator.next();
                    if(!tmpListValues.contains(tmpOption.getValue())){
                        adAndTemplateList.add(new FcOption(tmpOption.getValue(),tmpOption.getLabel()));
                        tmpListValues.add(tmpOption.getValue());
                    }
                }
            }

            // AD values are shown only when asked. An empty current list takes the AD values; a
            // non-empty one is replaced by the combined list only when appending, and is otherwise
            // kept.
            if(showADValue){
                if(this.getFcOptionList() == null || this.getFcOptionList().size() == 0){
                    setFcOptionList(ad_Value);
                }
                else if(appendToAD){
                    setFcOptionList(adAndTemplateList);
                }
            }

        }    
    }

    /**
     * This component contributes no management rule value, so the method does nothing.
     */
    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {

    }

    /**
     * No input entries are produced for this component; callers always get a new empty list.
     */
    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        return admpInputList;
    }

    /**
     * This component never satisfies a rule condition, whatever the criteria id.
     */
    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        //if there is no selected value then call getRuleFieldListDefaultDisplayValue() method
        if(this.fcOptionList.size() == 0){
            return this.getRuleFieldListDefaultDisplayValue(rb, canAddHelpTxt);
        }

        // Joins the labels, not the values, with ", "; labels "A" and "B" give "A, B".
        String commaSeparatedValue = "";
        for(int i = 0;i < this.fcOptionList.size();i++){
            if(i != 0){
                commaSeparatedValue += ", ";
            }            
            FcOption fcOption = this.fcOptionList.get(i);
            commaSeparatedValue += fcOption.getLabel();
        }
        return commaSeparatedValue;
        
    }

    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        // Shown when no delegate is selected; the help text, added after three spaces, warns that
        // saving clears the attribute in AD.
        String returnValue = rb.getString("admp.mgmt.fc_layout.component_text.no_user_selected");
        if (canAddHelpTxt) {
            returnValue += "   " + rb.getString("admp.mgmt.fc_layout.component_text.this_will_make_attribute_empty_in_ad") ;
        }
        return returnValue;
    }

    /**
     * Adds an option for each entry of dnList missing from updatedValues, with the entry as both
     * value and label, appended after the matched options. Duplicate entries in dnList produce
     * duplicate options.
     */
    public void addMissingFcOption(ArrayList dnList, ArrayList updatedValues, ArrayList fcOptionList) {
        for(int i = 0;i < dnList.size();i++){
            String tmpDN = (String)dnList.get(i);
            if(!updatedValues.contains(tmpDN)){
                FcOption tmpObject = new FcOption(tmpDN, tmpDN,false);
                fcOptionList.add(tmpObject);
            }
        }
    }
    
}
