/*
 * Holds one condition of a recipient filter: the field it tests, its match criterion, its
 * processing order and level, the operator joining it to earlier conditions, and its input values
 * as AdmpInput objects. It is filled either from a stored row plus its FcRecipientFilterInputs
 * rows, or from client JSON, and serializeToJsonObject turns it back into JSON. addRow writes the
 * condition and its inputs into a DataObject. getAttribValue folds this condition into a running
 * pair of filter strings, one in cmdlet syntax and one in LDAP syntax, kept in a Hashtable the
 * caller passes from condition to condition.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcRecipientFilterUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles getting value for each criteria value
 * in recipient filter condition
 */
public class FcRecipientFilterField {
    
    /**
     * Table holding this condition's input rows, linked back by FILTER_FIELD_ID; the other two
     * constants name the table for multiple-choice values and the column that links them, and both
     * are handed to AdmpInput.
     */
    private static String FILTER_INPUT_DETAILS = "FcRecipientFilterInputs";
    private static String FILTER_MULTIPLE_INPUTS = "FcRecipientFilterMulInputs";
    private static String FILTER_FIELD_SINGLE_INPUT_ID = "FILTER_FIELD_SINGLE_INPUT_ID";
    
    public AdventNetResourceBundle rb = null;
    
    /**
     * These defaults stay in place when an init call fails before reaching a field, because the
     * exception is only printed.
     */
    private Long fieldId = 1L;
    private Long filterFieldId = 1L;
    private int matchCriteriaId = -1;
    private int processingOrder = 1;
    private int processingLevel = 1;
    private String conditionOperator = "or";
    
    private Long singleInputId= 1L;
    
    /**
     * Input values of this condition; getAttribValue reads only the last entry's value.
     */
    ArrayList<AdmpInput> admpInputList = new ArrayList<>();
      
    public FcRecipientFilterField() {
        rb = ResourceBundleMgr.getInstance().getBundle();
    }
    
    // used while editing selected filter biz-rule
    public void init(Row r, FcLayoutField fcLayoutField) {
        try {
            // Each column is cast straight to its Java type, so a missing or differently typed
            // column throws and the rest of this init is skipped.
            filterFieldId = (Long) r.get("FILTER_FIELD_ID");
            fieldId = (Long) r.get("FIELD_ID");
            matchCriteriaId = (int) r.get("MATCH_CRITERIA_ID");
            processingOrder = (int) r.get("PROCESSING_ORDER");
            processingLevel = (int) r.get("PROCESSING_LEVEL");
            conditionOperator = (String) r.get("CONDITION_OPERATOR");
            
            // Selects the input rows whose FILTER_FIELD_ID equals this condition's id.
            Criteria c = new Criteria(Column.getColumn(FILTER_INPUT_DETAILS, "FILTER_FIELD_ID"), filterFieldId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(FILTER_INPUT_DETAILS, c);
            // Only the first input row is loaded, so this path adds at most one AdmpInput; its
            // multiple-choice values are read by AdmpInput from the same DataObject.
            if (!dataObj.isEmpty()) {
               Row row = dataObj.getFirstRow(FILTER_INPUT_DETAILS);
               singleInputId = (Long) row.get(FILTER_FIELD_SINGLE_INPUT_ID);
               AdmpInput admpInput = new AdmpInput();
               admpInput.init(row, dataObj, FILTER_MULTIPLE_INPUTS, FILTER_FIELD_SINGLE_INPUT_ID, rb);
               admpInputList.add(admpInput);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    // used while fetching values from client  
    public void init(JSONObject filterFieldObj) {
        try {
            // getLong and the other getters throw on a missing key, which leaves the remaining
            // fields at their earlier values.
            filterFieldId = filterFieldObj.getLong("filterFieldId");
            fieldId = filterFieldObj.getLong("fieldId");
            matchCriteriaId = filterFieldObj.getInt("matchCriteriaId");
            processingOrder = filterFieldObj.getInt("processingOrder");
            processingLevel = filterFieldObj.getInt("processingLevel");
            conditionOperator = filterFieldObj.getString("conditionOperator");
            
            // The list is replaced only when fieldValues is present; without it any earlier inputs
            // are kept.
            if (filterFieldObj.has("fieldValues")) {
                admpInputList = new ArrayList<>();
                JSONArray admpInputsArray = filterFieldObj.getJSONArray("fieldValues");
                for (int i = 0; i < admpInputsArray.length(); i++) {
                    AdmpInput admpInput = new AdmpInput(admpInputsArray.getJSONObject(i));
                    admpInputList.add(admpInput);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    // used to send data to client
    public JSONObject serializeToJsonObject() {
        JSONObject filterField = new JSONObject();
        try{
            filterField.put("filterFieldId",filterFieldId);
            filterField.put("fieldId",fieldId);
            filterField.put("matchCriteriaId", matchCriteriaId);
            filterField.put("processingOrder", processingOrder);
            filterField.put("processingLevel", processingLevel);
            filterField.put("conditionOperator", conditionOperator);
            
            JSONArray admpInputArray = new JSONArray();
            for(int i=0;i<admpInputList.size();i++) {
                AdmpInput admpInput = admpInputList.get(i);
                JSONObject admpInputJsonObject = admpInput.serializeToJsonObject();
                admpInputArray.put(admpInputJsonObject);
            }
            // fieldValues is always written, as an empty array when there are no inputs.
            filterField.put("fieldValues", admpInputArray);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return filterField;
    }
    
    /**
     * The caller supplies the row for the condition table; the row is added first and then given
     * its generated values, so that FILTER_FIELD_ID exists before the input rows refer to it.
     */
    public void addRow(Row r, DataObject dataObj) throws Exception {
        r.set("FIELD_ID", fieldId);
        r.set("MATCH_CRITERIA_ID", matchCriteriaId);
        r.set("PROCESSING_ORDER", processingOrder);
        r.set("PROCESSING_LEVEL", processingLevel);
        r.set("CONDITION_OPERATOR", conditionOperator);
        dataObj.addRow(r);
        DataAccess.generateValues(r);
        
        // This local shadows the field, so the field filterFieldId is not updated with the
        // generated id.
        Long filterFieldId = (Long) r.get("FILTER_FIELD_ID");
        //now add the entry filter field details
        for (int i = 0; i < admpInputList.size(); i++) {
            AdmpInput admpInput = admpInputList.get(i);
            // Each input gets its own row in the input table, linked by the generated id;
            // AdmpInput.addRow fills in and adds the rest.
            Row admpInputRow = new Row(FILTER_INPUT_DETAILS);
            admpInputRow.set("FILTER_FIELD_ID", filterFieldId);
            admpInput.addRow(admpInputRow, dataObj, FILTER_MULTIPLE_INPUTS, FILTER_FIELD_SINGLE_INPUT_ID);
        }
    }

    
    /**
     * Reads the running expressions under ATTRIB_VALUE and LDAP_ATTRIB_VALUE, builds this
     * condition's expressions, combines them unless this is the first condition, and writes the
     * results back into the same Hashtable that it returns.
     */
    public Hashtable getAttribValue(Hashtable attribValueHash) {
        String value = "";
        String attribValue = (String) attribValueHash.get("ATTRIB_VALUE");
        String ldapAttribValue = (String) attribValueHash.get("LDAP_ATTRIB_VALUE");
        
        // Get filter field attribute name
        ArrayList ldapNameList = FcRecipientFilterUtil.getFieldVsLdapNames(fieldId);
        // Only the first LDAP name mapped to the field is used, and the names co and c are both
        // replaced by countryCode before the cmdlet name is looked up.
        String ldapAttribName = (String) ldapNameList.get(0);
        if ((ldapAttribName.equalsIgnoreCase("co") || ldapAttribName.equalsIgnoreCase("c"))) {
            ldapAttribName = "countryCode";
        }
        String attribCmdLetName = FcRecipientFilterUtil.getAttributeCmdLetName(ldapAttribName);
        
        // Get filter field value
        for(int i=0;i<admpInputList.size();i++) {
            AdmpInput admpInput = admpInputList.get(i);
            boolean isMultiple = admpInput.getIsMultiple();
            if (isMultiple) {
                ArrayList<FcOption> filterMultipleInputList = admpInput.getMultipleInput();
                FcOption fcOption = filterMultipleInputList.get(0);
                value = fcOption.getValue();
            } else {
                value = admpInput.getValue();
            }
        }      
       
        String negationStr = "";
        // The criterion supplies the cmdlet operator and whether the match is negated.
        Hashtable matchCriteriaHash = FcRecipientFilterUtil.getMatchCriteriaDetails(matchCriteriaId, rb);
        String critCmdLetName = (String) matchCriteriaHash.get("cmdLetName");
        
        String cmdLetValue = escapeCmdLetQuotedValue(value);
        String ldapValue = escapeLdapFilterValue(value);
        // With cmdlet name A, LDAP name a, operator -eq and value O'Brien this gives (A -eq
        // 'O''Brien') and (a=O'Brien).
        String filterFieldValue = "("+attribCmdLetName+" "+critCmdLetName+" '"+cmdLetValue+"')";
        String filterFieldLdapValue = "("+ldapAttribName+"="+ldapValue+")";
        // For -like the value is wrapped in wildcards on both sides: value sales becomes (A -like
        // '*sales*') and (a=*sales*); the escaping is done before this, so the added asterisks
        // stay wildcards.
        if (critCmdLetName.equalsIgnoreCase("-like")) {
            filterFieldValue = "("+attribCmdLetName+" "+critCmdLetName+" '*"+cmdLetValue+"*')";
            filterFieldLdapValue = "("+ldapAttribName+"=*"+ldapValue+"*)";
        }
       
        boolean isNegation = (boolean) matchCriteriaHash.get("isNegation");
        // Negation wraps both forms, for example (a=x) becomes (!(a=x)).
        if (isNegation) {
            filterFieldValue = "( -not "+filterFieldValue+" )";
            filterFieldLdapValue = "(!"+filterFieldLdapValue+")";
        }
        
        // Processing order 1 starts a new expression and ignores the running value; any later
        // condition is joined to it. Any operator other than or is treated as and: running (a=x),
        // this (b=y), operator and gives (&(a=x)(b=y)), and on the cmdlet side (running -and
        // this).
        if (processingOrder != 1) {
            String cmdLetOperator = conditionOperator.equalsIgnoreCase("or") ? "or" : "and";
            filterFieldValue = "("+attribValue+" -"+cmdLetOperator+" "+filterFieldValue+")";
            if (conditionOperator.equalsIgnoreCase("or")) {
                filterFieldLdapValue = "(|"+ldapAttribValue+filterFieldLdapValue+")";
            } else {
                filterFieldLdapValue = "(&"+ldapAttribValue+filterFieldLdapValue+")";
            }
        }
       
        attribValueHash.put("ATTRIB_VALUE",filterFieldValue);
        attribValueHash.put("LDAP_ATTRIB_VALUE", filterFieldLdapValue);
        
        return attribValueHash;
    }
    
    /**
     * Inside a single-quoted cmdlet string a quote is written twice, so each straight or
     * typographic single quote is doubled: it's becomes it''s. Null is returned unchanged.
     */
    private static String escapeCmdLetQuotedValue(String v) {
        if (v == null) {
            return v;
        }
        return v.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }
    
    /**
     * Escapes the LDAP filter special characters as a backslash plus two hex digits, as in RFC
     * 4515: a*(b) becomes a\2a\28b\29, so user input cannot add wildcards or groups.
     */
    private static String escapeLdapFilterValue(String v) {
        if (v == null) {
            return v;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : v.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Adds display and data-provider details of the field to the serialized condition; if the
     * lookup or parsing fails, the serialized condition is returned without them.
     */
    public JSONObject getFieldDetails() {
        JSONObject filterFieldObj = serializeToJsonObject();
        try {
            String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
            JSONObject fieldObj = new JSONObject(fieldDetailsStr);
            
            filterFieldObj.put("attribDisplayText", fieldObj.getString("attribDisplayText"));
            filterFieldObj.put("defaultComponentId", fieldObj.getLong("defaultComponentId"));
            filterFieldObj.put("isDomainSpecificField", fieldObj.getBoolean("isDomainSpecificField"));
            filterFieldObj.put("domainSpecificDataProviderClassName", fieldObj.getString("domainSpecificDataProviderClassName"));
        } catch(Exception e) {
            e.printStackTrace();
        }
        return filterFieldObj;
    }
    
    // Check is there any user changes in this object 
    public boolean isUserChangedValue(FcRecipientFilterField filterField) {
        boolean returnValue = false;
        Long fieldId = filterField.getFieldId();
        int matchCriteriaId = filterField.getMatchCriteriaId();
        int processingOrder = filterField.getProcessingOrder();
        int processingLevel = filterField.getProcessingLevel();
        String conditionOperator = filterField.getConditionOperator();
        
        if (fieldId.equals(this.fieldId) && (matchCriteriaId == this.matchCriteriaId) 
            && (processingOrder == this.processingOrder) && (processingLevel == this.processingLevel)
            && (conditionOperator.equalsIgnoreCase(this.conditionOperator))) {
            
            ArrayList<AdmpInput> admpInputList = filterField.getAdmpInputList();
            if (admpInputList.size() != this.admpInputList.size()) {
                returnValue = true;
            } else {
                for (int i = 0;i < this.admpInputList.size();i++) {
                    AdmpInput admpInput = this.admpInputList.get(i);
                    AdmpInput clientAdmpInput = admpInputList.get(i);
                    boolean isSame = admpInput.isEquals(clientAdmpInput);
                    
                    if (!isSame) {
                        return true;
                    }
                }
            }
        } else {
            returnValue = true;
        }
        return returnValue;
    }
    
    public Long getFieldId(){
        return fieldId;
    }

    public Long getFilterFieldId(){
        return filterFieldId;
    }

    public int getMatchCriteriaId(){
        return matchCriteriaId;
    }

    public int getProcessingOrder(){
        return processingOrder;
    }

    public int getProcessingLevel(){
        return processingLevel;
    }

    public String getConditionOperator(){
        return conditionOperator;
    }

    /**
     * Returns the list itself, so changes by the caller affect this condition.
     */
    public ArrayList<AdmpInput> getAdmpInputList(){
        return admpInputList;
    }
    
    /**
     * Stores the given list as is, replacing the current one.
     */
    public void setAdmpInputList(ArrayList<AdmpInput> admpInputList){
        this.admpInputList = admpInputList;
    }


}
