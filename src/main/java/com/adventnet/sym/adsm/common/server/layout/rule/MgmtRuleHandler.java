/*
 * Reads and writes layout management rules kept in the rule, rule-field, rule-input and
 * rule-to-layout tables, and builds the JSON the rule screens use for condition fields, result
 * fields, match criteria and paged rule lists. Saving takes a JSON rule list, collects every new
 * row in one data object and adds it in a single call. CSV export and import go through lookup
 * tables from getSupportedtablesCSV, built with "export" or "import", and hand each field's values
 * to a data-provider class that the field's component names, called by reflection. Most methods
 * catch their own exceptions, print them and return whatever they had built so far. The class
 * shares no mutable state.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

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
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.formats.AdvancedFormatUtil;
import com.adventnet.sym.adsm.common.server.formats.FormatUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server-side helper for layout management rules: reads and writes rules, their fields and inputs,
 * and converts rules to and from CSV rows.
 */
public class MgmtRuleHandler implements MgmtRuleConstants{

    /**
     * Shared logger, used only by the save and delete paths; the other methods print stack traces
     * instead.
     */
    private static Logger logg = Logger.getLogger("FcLogger");

    /**
     * Result field ids that rename their field group to the mail-enabled general title in
     * getMgmtRuleResultFields, when one of them is the first field seen in its group.
     */
    private static Long[] MAIL_ENABLED_EXCH_GENERAL_FIELDS = {2060l, 2560l};

    /**
     * Result field ids that rename their group to the mail-enabled e-mail address title, under the
     * same first-field rule as above.
     */
    private static Long[] MAIL_ENABLED_EXCH_ADDRESS_FIELDS = {2065l, 2565l};

    /**
     * Result field id that renames its group to the mailbox-enabled general title, under the same
     * first-field rule.
     */
    private static Long[] MAILBOX_ENABLED_EXCH_GENERAL_FIELDS = {2038l};

    /**
     * Public field ids that receive group-membership labels in getMgmtRuleResultFields: the first
     * two ids share one label key and the last two share another.
     */
    public static Long[] O365_NAME_CONFLICT_FIELDS = {22030l,22730l ,22064l,22755l};
    
	/**
	 * Returns an empty object when the rule does not exist. The priority defaults to 1 when the
	 * rule has a mapping with no priority.
	 */
	public static JSONObject getRuleDetails(Long ruleId, AdventNetResourceBundle rb) {
        JSONObject ruleDetailsObj = new JSONObject(); 
        try{
            Criteria crit = new Criteria(Column.getColumn("ADMPMgmtRules", "RULE_ID"), ruleId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRules", crit);
            // The layout mapping is read with the same criteria object, so priority comes from
            // that table's first row for the rule.
            DataObject dataObj1 = CommonUtil.getPersistence().get("FcRulesToLayoutsMapping", crit);
            if(!dataObj.isEmpty()){
                Row r = dataObj.getFirstRow("ADMPMgmtRules");
                ruleDetailsObj.put("ruleId", ruleId);
                // RULE_NAME holds a bundle key, and the translated text is what goes into the
                // result.
                ruleDetailsObj.put("ruleName", rb.getString((String)r.get("RULE_NAME")));
                ruleDetailsObj.put("domainName", r.get("DOMAIN_NAME") == null ? "" : (String)r.get("DOMAIN_NAME"));
                if(!dataObj1.isEmpty()){
                    // When the rule is mapped to more than one layout, only the first mapping row
                    // supplies the priority.
                    r = dataObj1.getFirstRow("FcRulesToLayoutsMapping");
                    ruleDetailsObj.put("priority", r.get("PRIORITY") == null ? 1L : (Long)r.get("PRIORITY"));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // After a failure the object holds only the keys set before it, so callers should not
        // assume every key is present.
        return ruleDetailsObj;
    }

    public static Long[] getAssignedRuleIds(Long layoutId) throws Exception{
        // Uses the layout mapping table, which is the one table that gets the PRIORITY sort below,
        // so rule ids come back in priority order.
        return getAssignedRuleIds(layoutId, "FcRulesToLayoutsMapping","LAYOUT_ID");
    }

    /**
     * Returns null, not an empty array, when no row matches. Only the layout mapping table is
     * ordered by priority.
     */
    public static Long[] getAssignedRuleIds(Long layoutId, String tableName, String columnName){
        Long[] ruleIds = null;
        try{
            // The caller picks both the table and the column to match against, so the same query
            // serves any table that has RULE_ID and UNIQUE_ID columns.
            Criteria crit = new Criteria(Column.getColumn(tableName, columnName), layoutId, QueryConstants.EQUAL);
            SelectQuery squery = new SelectQueryImpl(Table.getTable(tableName));
            squery.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
            squery.addSelectColumn(Column.getColumn(tableName,"RULE_ID"));
            if(tableName.equalsIgnoreCase("FcRulesToLayoutsMapping")){
                // Other tables get no sort, so their rule ids come back in whatever order the
                // store returns them.
                squery.addSortColumn(new SortColumn(new Column(tableName, "PRIORITY"), true));
            }
            squery.setCriteria(crit);
            // Reads through the cached persistence, unlike the other reads in this class, which go
            // to getPersistence.
            DataObject dataObj = CommonUtil.getCachedPersistence().get(squery);
            Iterator it = dataObj.getRows(tableName);
            ArrayList<Long> l = new ArrayList<Long>();
            while(it.hasNext()){
                Row r = (Row)it.next();
                // UNIQUE_ID is selected but only RULE_ID is collected, so two mapping rows for the
                // same rule give two copies of its id.
                l.add((Long)r.get("RULE_ID"));
            }
            if(l.size() != 0){
                // Only a non-empty list is turned into an array, so an empty result and a failed
                // query both return null.
                ruleIds = StrUtil.getLongArray(l);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ruleIds;
    }    
    
    /**
     * Returns an empty string when the rule is missing.
     */
    public static String getRuleNameFromId(Long id){
        String ruleName = "";
        try{
            Criteria crit = new Criteria(Column.getColumn("ADMPMgmtRules", "RULE_ID"), id, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRules", crit);
            if(!dataObj.isEmpty()){
                Row r = dataObj.getFirstRow("ADMPMgmtRules");
                // Unlike getRuleDetails, the stored name is returned as is, without a bundle
                // lookup.
                ruleName = (String)r.get("RULE_NAME");
            }
        }catch(Exception e){
            e.printStackTrace();;
        }
        return ruleName;
    }

    public static ArrayList<MgmtRuleField> getFieldsDetailsInRule(Long ruleId, AdventNetResourceBundle rb){
        // Passing no cross-copy properties keeps every field and every field keeps its own id.
        return getFieldsDetailsInRule(ruleId, rb, null);
    }

    /**
     * Reads a rule's fields in processing order. With cross-copy properties each field is mapped
     * to the matching field of the target template; denied fields and fields with no match are
     * left out.
     */
    public static ArrayList<MgmtRuleField> getFieldsDetailsInRule(Long ruleId, AdventNetResourceBundle rb, Hashtable crossCopyTemplateProps){
        ArrayList<MgmtRuleField> fieldsInRuleDetailsArray = new ArrayList<MgmtRuleField>();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldsInRuleDetails"));
            Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleDetails", "RULE_ID"), ruleId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("FcFieldsInRuleDetails","*"));
            query.addSortColumn(new SortColumn(Column.getColumn("FcFieldsInRuleDetails","PROCESSING_ORDER"),true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("FcFieldsInRuleDetails");
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long ruleFieldId = (Long)r.get("RULE_FIELD_ID");
                Long fieldId = (Long)r.get("FIELD_ID");
                // Placeholder that is replaced before use: a field that reaches the swap below has
                // always passed the compatibility check that sets it.
                Long newFieldId = 0L;
                
                if(crossCopyTemplateProps != null){
                      // Both tables must be present in the properties; if either is missing, the
                      // first lookup throws, the catch ends the read, and only the fields built so
                      // far are returned.
                      Hashtable fieldDetailsForCrossCopy = (Hashtable)crossCopyTemplateProps.get("fieldDetailsForCrossCopy");
                      Hashtable crossTemplateCategoryCustomFieldsHash = (Hashtable)crossCopyTemplateProps.get("crossTemplateCategoryCustomFieldsHash");
                      boolean fieldCompatible = false;
                      // The denied list comes from the implemented constants interface; a field in
                      // it is dropped from the copy entirely.
                      boolean isCrossCopyDeniedField = Arrays.stream(CROSS_COPY_DENIED_RULE_FIELDS).anyMatch(fieldId::equals);
                      if(isCrossCopyDeniedField){
                        continue;
                      }
                      // A field with no direct mapping can still match through its custom id; a
                      // custom id of 0 means none.
                      if(fieldDetailsForCrossCopy.get(fieldId) == null){
                          Long customId = FcLayoutViewHandler.getCustomIdForFieldId(fieldId); 
                          if((customId.longValue() != 0) && (crossTemplateCategoryCustomFieldsHash.get(customId) != null)){
                              fieldCompatible = true;
                              newFieldId = (Long)crossTemplateCategoryCustomFieldsHash.get(customId);
                          }
                      }else{
                          fieldCompatible = true;
                          // The direct mapping holds a Properties object for each source field,
                          // and its NEW_FIELD_ID entry gives the target field.
                          Properties newFieldProps = (Properties)fieldDetailsForCrossCopy.get(fieldId);
                          newFieldId = (Long)newFieldProps.get("NEW_FIELD_ID");
                      }
                      if(!fieldCompatible){
                          continue;
                      }                      
                }

                // A stored row with no match criteria is read as criteria 1.
                int matchCriteriaId = r.get("MATCH_CRITERIA_ID") == null?1:(Integer)r.get("MATCH_CRITERIA_ID");
                Boolean isRulingField = (Boolean)r.get("IS_RULING_FIELD");
                // The processing order is unboxed to int, so a row without one throws and ends the
                // read for the remaining fields.
                int processingOrder = (Integer)r.get("PROCESSING_ORDER");
                Integer processingLevel = (Integer)r.get("PROCESSING_LEVEL");
                // A missing processing level defaults to 1.
                if(processingLevel == null){
                    processingLevel = 1;
                }
                String processMatchCriteria = (String)r.get("PROCESS_MATCH_CRITERIA");
                // Each field's inputs come from a separate query, one per rule field.
                ArrayList<AdmpInput> admpInputList = MgmtRuleHandler.getRuleFieldValuesList(ruleFieldId, rb);
                MgmtRuleField mgmtRuleField = new MgmtRuleField(fieldId, ruleFieldId, matchCriteriaId, isRulingField, processingOrder, processingLevel ,processMatchCriteria, admpInputList);
                // The field id is swapped for the target template's id only after the field is
                // built from the source row.
                if(crossCopyTemplateProps != null){
                    mgmtRuleField.setFieldId(newFieldId);
                }
                fieldsInRuleDetailsArray.add(mgmtRuleField);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return fieldsInRuleDetailsArray;
    }

    public static Hashtable<Long,ArrayList<MgmtRuleField>> getFieldsDetailsInRule(Long[] ruleIds, AdventNetResourceBundle rb){
        // Calls the grouped variant with escaping off for the input values.
        return getFieldsDetailsInRule(ruleIds, rb, false); 
    }

    /**
     * Groups field rows by rule id. Rules with no fields get no key in the result.
     */
    public static Hashtable<Long,ArrayList<MgmtRuleField>> getFieldsDetailsInRule(Long[] ruleIds, AdventNetResourceBundle rb, boolean escapeClientValue){
        Hashtable<Long,ArrayList<MgmtRuleField>> ruleVsFields = new Hashtable<Long, ArrayList<MgmtRuleField>>();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldsInRuleDetails"));
            Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleDetails", "RULE_ID"), ruleIds, QueryConstants.IN);
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("FcFieldsInRuleDetails","*"));
            // All rows are sorted by processing order before grouping, and each row is appended in
            // read order, so every rule's list keeps its own processing order.
            query.addSortColumn(new SortColumn(Column.getColumn("FcFieldsInRuleDetails","PROCESSING_ORDER"),true));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("FcFieldsInRuleDetails");
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long ruleId = (Long)r.get("RULE_ID");
                ArrayList<MgmtRuleField> fieldsInRuleDetailsArray = null;
                // The first row seen for a rule creates its list, which is why rules without
                // fields never get a key.
                if(ruleVsFields.containsKey(ruleId)){
                    fieldsInRuleDetailsArray = ruleVsFields.get(ruleId);
                }else{
                    fieldsInRuleDetailsArray = new ArrayList<MgmtRuleField>();
                    ruleVsFields.put(ruleId, fieldsInRuleDetailsArray);
                }
                Long ruleFieldId = (Long)r.get("RULE_FIELD_ID");
                Long fieldId = (Long)r.get("FIELD_ID");
                int matchCriteriaId = r.get("MATCH_CRITERIA_ID") == null?1:(Integer)r.get("MATCH_CRITERIA_ID");
                Boolean isRulingField = (Boolean)r.get("IS_RULING_FIELD");
                int processingOrder = (Integer)r.get("PROCESSING_ORDER");
                // This variant keeps a null processing level as null, while the single-rule
                // variant turns it into 1.
                Integer processingLevel = (Integer)r.get("PROCESSING_LEVEL");
                String processMatchCriteria = (String)r.get("PROCESS_MATCH_CRITERIA");
                // The escape flag is handed to every input so all values in the result are read
                // the same way.
                ArrayList<AdmpInput> admpInputList = MgmtRuleHandler.getRuleFieldValuesList(ruleFieldId, rb, escapeClientValue);
                MgmtRuleField mgmtRuleField = new MgmtRuleField(fieldId, ruleFieldId, matchCriteriaId, isRulingField, processingOrder, processingLevel,processMatchCriteria, admpInputList);
                fieldsInRuleDetailsArray.add(mgmtRuleField);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ruleVsFields;
    }
    
    public static ArrayList<Long> getMgmtRuleFieldIds(Long layoutId, boolean isRulingField){
        // With no result container and no name list, only the field ids are gathered and no format
        // lookup runs.
        return getMgmtRuleFieldIds(layoutId, isRulingField, null, null);
    }
    
    /**
     * Collects the condition or result field ids of all rules on the layout. For result fields
     * with components 9, 24 or 25 whose stored first input is a format id, the LDAP names used by
     * that format are added to fieldLdapNamesArray.
     */
    public static ArrayList<Long> getMgmtRuleFieldIds(Long layoutId, boolean isRulingField,FcFormDataContainer resultDataContainer, ArrayList fieldLdapNamesArray){
        ArrayList<Long> mgmtRuleFields = new ArrayList<Long>();
        try{
            // When the layout has no rules this is null; the loop then throws, the error is
            // swallowed and the empty list is returned.
            Long[] assignedRulesIds = getAssignedRuleIds(layoutId);
            // Fields are read rule by rule in the layout's priority order, one query per rule.
            for(Long ruleId : assignedRulesIds){
                Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleDetails", "RULE_ID"), ruleId, QueryConstants.EQUAL);
                DataObject dataObj = CommonUtil.getPersistence().get("FcFieldsInRuleDetails", crit);
                Iterator it = dataObj.getRows("FcFieldsInRuleDetails");
                while(it.hasNext()){
                  Row r = (Row)it.next();
                  Long ruleFieldId = (Long)r.get("RULE_FIELD_ID");
                  Long fieldId = (Long)r.get("FIELD_ID");
                  Boolean actualFieldType = (Boolean)r.get("IS_RULING_FIELD");
                  // A row counts when its stored condition flag equals the requested one; a field
                  // used by several rules is added once per use.
                  if((isRulingField && actualFieldType) || (!isRulingField && !actualFieldType)){
                      mgmtRuleFields.add(fieldId);
                  }
                  boolean isResultField = (!isRulingField && !actualFieldType);
                  // The format lookup runs only for result fields, and only when the caller passed
                  // both a container and a name list and the container holds this field.
                  if(isResultField && resultDataContainer != null && fieldLdapNamesArray != null && resultDataContainer.get(fieldId) != null){
                    FcLayoutField fcLayoutField = resultDataContainer.get(fieldId);
                    if(fcLayoutField.getComponentId() == 9 || fcLayoutField.getComponentId() == 24 || fcLayoutField.getComponentId() == 25){
                          Criteria crit1 = new Criteria(Column.getColumn("FcFieldsInRuleInputDetails", "RULE_FIELD_ID"), ruleFieldId, QueryConstants.EQUAL);
                          DataObject dataObj1 = CommonUtil.getPersistence().get("FcFieldsInRuleInputDetails", crit1);
                          if(!dataObj1.isEmpty()){
                            // Only the first stored input row is read as the format id.
                            Row row = dataObj1.getFirstRow("FcFieldsInRuleInputDetails");
                            if(row.get("VALUE") != null){
                                // VALUE must be a numeric string; any other value throws, and the
                                // silent catch below ends the whole collection.
                                Long formatId = Long.parseLong((String)row.get("VALUE"));
                                String formatType = AdvancedFormatUtil.getFormatType(formatId);
                                ArrayList<String> formatList = new ArrayList();
                                // An advanced format holds several formats, and each is parsed for
                                // LDAP names.
                                if(formatType.equalsIgnoreCase("ADVANCED")){
                                  formatList = FormatUtil.getAllFormatsForId(formatId);
                                }else{
                                  formatList.add(FormatUtil.getFormatValue(formatId));
                                }
                                for(String format : formatList){
                                  // The caller's list is handed to the parser, which is how names
                                  // reach the caller; this method returns only field ids.
                                  FormatUtil.parseLdapNames(format, fieldLdapNamesArray);
                                }
                            }
                          }
                    }
                  }
                }
            }
        }catch(Exception e){

        }
        // The catch above records nothing, so a failure at any point returns the ids collected up
        // to then with no trace in the log.
        return mgmtRuleFields;
    }

    public static ArrayList<AdmpInput> getRuleFieldValuesList(Long ruleFieldId, AdventNetResourceBundle rb){
        // Escaping is off in this variant.
        return getRuleFieldValuesList(ruleFieldId, rb, false);
    }

    /**
     * Builds one input per stored input row; multiple inputs are read from the same data object.
     */
    public static ArrayList<AdmpInput> getRuleFieldValuesList(Long ruleFieldId, AdventNetResourceBundle rb, boolean escapeClientValue){
        ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
        try{
            Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleInputDetails", "RULE_FIELD_ID"), ruleFieldId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("FcFieldsInRuleInputDetails", crit);
            // An empty data object gives an empty list rather than null.
            if(!dataObj.isEmpty()){
                Iterator it = dataObj.getRows("FcFieldsInRuleInputDetails");
                while(it.hasNext()){
                    Row row = (Row)it.next();
                    AdmpInput admpInput = new AdmpInput();
                    // Each input is built from its own row plus the whole data object, the
                    // multiple-input table name and its key column, the bundle and the escape
                    // flag.
                    admpInput.init(row, dataObj, "FcFieldsInRuleMultipleInputs", "RULE_FIELD_SINGLE_INPUT_ID", rb, escapeClientValue);
                    admpInputList.add(admpInput);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return admpInputList;
    }

    /**
     * Returns the condition fields of a template category grouped by field group; each group takes
     * the app id of the first field seen in it.
     */
    public static JSONArray getMgmtRuleConditionFields(Long templateCategoryId){
        JSONArray fieldDetailsArray = new JSONArray();
        // Tracks the group ids already emitted so each group appears once in the result.
        ArrayList fieldGroupIdsArray = new ArrayList<Long>();
        JSONArray fieldGroupDetailsJsonArray = new JSONArray();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldsInRuleConditionMapping"));
            query.addSelectColumn(Column.getColumn("FcFieldsInRuleConditionMapping","*"));
            // Rows are sorted by field id, so groups appear in the order of their lowest field id,
            // and that field also decides the group's app id.
            query.addSortColumn(new SortColumn(Column.getColumn("FcFieldsInRuleConditionMapping","FIELD_ID"),true));
            Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleConditionMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            Iterator it = dataObj.getRows("FcFieldsInRuleConditionMapping");
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long fieldId = (Long)r.get("FIELD_ID");
                // The app id is unboxed to int, so a row without one throws and the catch returns
                // the groups built so far.
                int iamAppId = (Integer)r.get("IAMAPP_ID");
                // Field details arrive as a JSON string and are parsed into an object that can be
                // changed before it is added.
                String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
                JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);
                // Fields 2073 and 2573 show the account status label instead of their own.
                if((fieldId.compareTo(2073l) == 0)||(fieldId.compareTo(2573l) == 0)){
                    fieldDetailsJsonObj.put("fieldName","admp.common.attrib_disp_name.account_status");
                    fieldDetailsJsonObj.put("attribDisplayText","admp.common.attrib_disp_name.account_status");
                }
                Long fieldGroupId = fieldDetailsJsonObj.getLong("fieldGroupId");
                // getLong also accepts a numeric string, and putting the value back stores a
                // number, so later grouping compares like values.
                fieldDetailsJsonObj.put("fieldGroupId", fieldGroupId);
                if(!fieldGroupIdsArray.contains(fieldGroupId)){
                    fieldGroupIdsArray.add(fieldGroupId);
                    JSONObject fieldGroupDetailsJsonObj = FcLayoutViewHandler.getFieldGroupDetails(fieldGroupId);
                    JSONObject fieldGroupJsonObj = new JSONObject();
                    fieldGroupJsonObj.put("fieldGroupId", fieldGroupId);
                    fieldGroupJsonObj.put("iamAppId", iamAppId);
                    fieldGroupJsonObj.put("fieldGroupName", fieldGroupDetailsJsonObj.getString("fieldGroupName"));
                    fieldGroupDetailsJsonArray.put(fieldGroupJsonObj);
                }
                fieldDetailsArray.put(fieldDetailsJsonObj);
            }
            // The group array is returned, so fields reach the caller only through what
            // splitFieldsToGroup does with the two arrays.
            FcLayoutUtil.splitFieldsToGroup(fieldDetailsArray, fieldGroupDetailsJsonArray);
        }catch(Exception e){
            e.printStackTrace();;
        }
       return fieldGroupDetailsJsonArray;
    }

    /**
     * Like the condition list, but the result fields also carry prefix and suffix text and some
     * fields show labels of their own.
     */
    public static JSONArray getMgmtRuleResultFields(Long templateCategoryId){
        JSONArray fieldDetailsArray = new JSONArray();
        ArrayList fieldGroupIdsArray = new ArrayList<Long>();
        JSONArray fieldGroupDetailsJsonArray = new JSONArray();
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldsInRuleResultMapping"));
            query.addSelectColumn(Column.getColumn("FcFieldsInRuleResultMapping","*"));
            query.addSortColumn(new SortColumn(Column.getColumn("FcFieldsInRuleResultMapping","FIELD_ID"),true));
            Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleResultMapping", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
            query.setCriteria(crit);
            // Same read as the condition list but from the result mapping table, which adds prefix
            // and suffix columns.
            DataObject dataObj = CommonUtil.getPersistence().get(query);            
            Iterator it = dataObj.getRows("FcFieldsInRuleResultMapping");
            while(it.hasNext()){
                Row r = (Row)it.next();
                Long fieldId = (Long)r.get("FIELD_ID");
                String prefixText = (String)r.get("PREFIX_TEXT");
                String suffixText = (String)r.get("SUFFIX_TEXT");
                // Kept as Integer here, so a null app id does not throw as it does in the
                // condition list.
                Integer iamAppId = (Integer)r.get("IAMAPP_ID");
                String fieldDetailsStr = FcLayoutViewHandler.getFieldDetails(fieldId);
                JSONObject fieldDetailsJsonObj = new JSONObject(fieldDetailsStr);
                if((fieldId.compareTo(2073l) == 0)||(fieldId.compareTo(2573l) == 0)){
                    fieldDetailsJsonObj.put("fieldName","admp.common.attrib_disp_name.account_status");
                    fieldDetailsJsonObj.put("attribDisplayText","admp.common.attrib_disp_name.account_status");
                }
                // Only the field name changes for these ids, not the display text, unlike the
                // account status and mailbox overrides.
                if(Arrays.asList(O365_NAME_CONFLICT_FIELDS).contains(fieldId)){
                  if((fieldId.compareTo(22030l) == 0)||(fieldId.compareTo(22730l) == 0)){
                    fieldDetailsJsonObj.put("fieldName","admp.admin.custom_settgs.dis_policy.o365_group_membership");
                  }
                  if((fieldId.compareTo(22064l) == 0)||(fieldId.compareTo(22755l) == 0)){
                    fieldDetailsJsonObj.put("fieldName","admp.admin.custom_settgs.dis_policy.remove.o365_group_membership");
                  }
                }
                // Field 2038 also belongs to the mailbox-enabled group set, so it can rename its
                // group as well as its own label.
                if(fieldId.compareTo(2038l) == 0){
                  fieldDetailsJsonObj.put("fieldName","admp.mgmt.user_mgmt.cre_single_user.input_mailbox_server_and_store");
                  fieldDetailsJsonObj.put("attribDisplayText","admp.mgmt.user_mgmt.cre_single_user.input_mailbox_server_and_store");
                }
                Long fieldGroupId = fieldDetailsJsonObj.getLong("fieldGroupId");
                fieldDetailsJsonObj.put("fieldGroupId", fieldGroupId);
                // A null prefix or suffix makes the org.json put remove the key, so those fields
                // carry no prefix or suffix entry at all.
                fieldDetailsJsonObj.put("prefixText",prefixText);
                fieldDetailsJsonObj.put("suffixText",suffixText);
                if(!fieldGroupIdsArray.contains(fieldGroupId)){
                    fieldGroupIdsArray.add(fieldGroupId);
                    JSONObject fieldGroupDetailsJsonObj = FcLayoutViewHandler.getFieldGroupDetails(fieldGroupId);
                    JSONObject fieldGroupJsonObj = new JSONObject();
                    fieldGroupJsonObj.put("fieldGroupId", fieldGroupId);
                    // A group's name is chosen by its first field only, so Exchange fields
                    // override the group name only when they come first by field id.
                    if (Arrays.asList(MAIL_ENABLED_EXCH_GENERAL_FIELDS).contains(fieldId)) {
                      fieldGroupJsonObj.put("fieldGroupName","admp.mgmt.fc_layout_title.text_mail_enabled_general");
                    } else if (Arrays.asList(MAIL_ENABLED_EXCH_ADDRESS_FIELDS).contains(fieldId)) {
                      fieldGroupJsonObj.put("fieldGroupName","admp.mgmt.fc_layout_title.text_mail_enabled_email_address");
                    } else if (Arrays.asList(MAILBOX_ENABLED_EXCH_GENERAL_FIELDS).contains(fieldId)) {
                      fieldGroupJsonObj.put("fieldGroupName","admp.mgmt.fc_layout_title.text_mailbox_enabled_general");
                    } else {
                      fieldGroupJsonObj.put("fieldGroupName", fieldGroupDetailsJsonObj.getString("fieldGroupName"));
                    }
                    // A null app id likewise leaves the group with no iamAppId key.
                    fieldGroupJsonObj.put("iamAppId", iamAppId);
                    fieldGroupDetailsJsonArray.put(fieldGroupJsonObj);
                }
                fieldDetailsArray.put(fieldDetailsJsonObj);
            }
            // As in the condition list, only the group array is returned.
            FcLayoutUtil.splitFieldsToGroup(fieldDetailsArray, fieldGroupDetailsJsonArray);
        }catch(Exception e){
            e.printStackTrace();;
        }
       return fieldGroupDetailsJsonArray;
    }

    public static JSONArray getAllMatchCriterias(AdventNetResourceBundle rb){
        JSONArray matchCriteriaArray = new JSONArray();
        try{
            // A null criteria reads every row of the criteria table.
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRulesMatchCriterias", (Criteria)null);
            Iterator it = dataObj.getRows("ADMPMgmtRulesMatchCriterias");
            while(it.hasNext()){
                Row r = (Row)it.next();
                Integer matchCriteriaId = (Integer)r.get("MATCH_CRITERIA_ID");
                // A null name is returned as an empty string rather than looked up in the bundle.
                String matchCriteriaName = r.get("MATCH_CRITERIA_NAME") == null?"":rb.getString((String)r.get("MATCH_CRITERIA_NAME"));
                JSONObject matchCriteriaDetails = new JSONObject(); 
                matchCriteriaDetails.put("matchCriteriaId", matchCriteriaId);
                matchCriteriaDetails.put("matchCriteriaName", matchCriteriaName);
                matchCriteriaArray.put(matchCriteriaDetails);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return matchCriteriaArray;
    }

    /**
     * Names holding "_N_" are read under a key with "_no_of_" in its place. A missing criteria
     * leaves an empty key for the bundle lookup.
     */
    public static String getMatchCriteriaName(int matchCriteriaId, AdventNetResourceBundle rb){
        String matchCriteriaName = "";
        try{
            Criteria crit = new Criteria(Column.getColumn("ADMPMgmtRulesMatchCriterias", "MATCH_CRITERIA_ID"), Integer.valueOf(matchCriteriaId), QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADMPMgmtRulesMatchCriterias", crit);
            Row r = dataObj.getFirstRow("ADMPMgmtRulesMatchCriterias");
            matchCriteriaName = r.get("MATCH_CRITERIA_NAME") == null?"":(String)r.get("MATCH_CRITERIA_NAME");
            if(matchCriteriaName.contains("_N_")){
                // Example: a stored name such as "x_N_y" is looked up as "x_no_of_y"; replaceAll
                // treats "_N_" as a regular expression, which here matches the same literal text.
                matchCriteriaName =  matchCriteriaName.replaceAll("_N_","_no_of_");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The bundle lookup sits outside the try, so an error there reaches the caller instead of
        // being printed.
        return rb.getString(matchCriteriaName);
    }

    public static JSONArray getSupportedMatchCriteriaDetails(Long fieldId, AdventNetResourceBundle rb) {
        JSONArray supportedMatchCriteriasArray = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("FcFieldsInRuleMatchCriterias", "FIELD_ID"), fieldId, QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcFieldsInRuleMatchCriterias"));
            query.addSelectColumn(Column.getColumn("FcFieldsInRuleMatchCriterias","FIELD_ID"));
            query.addSelectColumn(Column.getColumn("FcFieldsInRuleMatchCriterias","MATCH_CRITERIA_ID"));
            query.setCriteria(crit);
            // Criteria are returned sorted by id, with their names resolved one query per criteria
            // id.
            query.addSortColumn(new SortColumn("FcFieldsInRuleMatchCriterias", "MATCH_CRITERIA_ID", true)); 
            DataObject dataObj = CommonUtil.getPersistence().get(query);

            Iterator it = dataObj.getRows("FcFieldsInRuleMatchCriterias");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Integer matchCriteriaId = (Integer) r.get("MATCH_CRITERIA_ID");
                // Each name goes through getMatchCriteriaName, so the "_N_" key rewrite applies
                // here too.
                String matchCriteriaName = getMatchCriteriaName(matchCriteriaId, rb);
                JSONObject matchCriteriaDetails = new JSONObject();
                matchCriteriaDetails.put("matchCriteriaId", matchCriteriaId);
                matchCriteriaDetails.put("matchCriteriaName", matchCriteriaName);
                supportedMatchCriteriasArray.put(matchCriteriaDetails);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return supportedMatchCriteriasArray;
    }

    public static void saveMgmtRule(String mgmtRuleDetailsJsonStr, Long layoutId, String domainName,Long templateCategoryId, String action){
        // No cross-copy properties, so rule fields keep their own ids when rows are built.
        saveMgmtRule(mgmtRuleDetailsJsonStr, layoutId, domainName, templateCategoryId, action, null);
    }

    /**
     * On "Update" every rule now assigned to the layout is deleted before the new set is built, so
     * the saved list replaces the old one rather than merging with it.
     */
    public static void saveMgmtRule(String mgmtRuleDetailsJsonStr, Long layoutId, String domainName,Long templateCategoryId, String action, Hashtable crossCopyTemplateProps){
        logg.log(Level.INFO, " Save Rule started -- action : "+action);
        UniqueValueHolder uniqueValueHolder = null;
        // Kept in step with savedRuleIndexes: the n-th saved id belongs to the JSON rule at the
        // n-th saved index, which lets rules that added no row be skipped without shifting
        // priorities.
        ArrayList ruleIdsStrArray = new ArrayList<Long>();
        ArrayList<Integer> savedRuleIndexes = new ArrayList<Integer>();
        try{
            JSONObject ruleListJsonObj = new JSONObject(mgmtRuleDetailsJsonStr);
            JSONArray ruleListJsonArray = ruleListJsonObj.getJSONArray("rulesList");
            // An empty data object that collects every rule, field and mapping row for the single
            // add at the end.
            DataObject ruleDataObj = CommonUtil.getPersistence().constructDataObject();
            if("Update".equals(action)){
                Long[] assignedRulesIds = getAssignedRuleIds(layoutId);
                if(assignedRulesIds != null){
                    // Deletion goes through deleteMgmtRules in its own call, outside the later
                    // add, so it is not undone when the build fails.
                    deleteMgmtRules(assignedRulesIds);
                }
            }
            // Labels in each multiple-input value are HTML-decoded before the rule is initialised,
            // so stored labels hold the plain text and not the escaped form sent by the client.
            for(int i = 0; i<ruleListJsonArray.length(); i++){
                JSONObject ruleJsonObj = ruleListJsonArray.getJSONObject(i);
                // Every rule must carry fieldsDetails, and every field fieldValues and
                // multipleInput; a missing key throws and aborts the save before anything is
                // added.
                JSONArray fieldDetails = ruleJsonObj.getJSONArray("fieldsDetails");
                for(int l = 0; l < fieldDetails.length(); l++){
                    JSONObject fieldDetail = fieldDetails.getJSONObject(l);
                    JSONArray fieldValues = fieldDetail.getJSONArray("fieldValues");
                    for(int j = 0; j < fieldValues.length(); j++){
                        JSONObject fieldValue = fieldValues.getJSONObject(j);
                        JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");
                        for(int k = 0; k < multipleInput.length(); k++){
                            JSONObject labelObject = multipleInput.getJSONObject(k);
                            if(labelObject.has("label") && !labelObject.isNull("label") && labelObject.get("label") instanceof String){
                                labelObject.put("label", EscapeUtil.decodeHTMLChars((String)labelObject.get("label")));
                            }
                        }
                    }
                }
                MgmtRule mgmtRule = new MgmtRule();
                mgmtRule.init(ruleJsonObj);
                // A returned id of -1 means the rule added no row; such rules get no layout
                // mapping.
                Long ruleId = mgmtRule.addRow(ruleDataObj, crossCopyTemplateProps);
                if(ruleId.compareTo(-1L) != 0){
                    ruleIdsStrArray.add(ruleId);
                    savedRuleIndexes.add(i);
                }
            }

            // Each saved rule id is paired with the JSON rule it was built from to pick up its
            // priority.
            if(ruleIdsStrArray.size() != 0){
                // Converts the saved ids to an array in the same order as the index list.
                Long[] ruleIds = StrUtil.getLongArray(ruleIdsStrArray);
                for(int i = 0; i<ruleIds.length; i++){
                    JSONObject ruleJsonObj = ruleListJsonArray.getJSONObject(savedRuleIndexes.get(i));
                    Row ruleToLayoutRow = new Row("FcRulesToLayoutsMapping");
                    ruleToLayoutRow.set("RULE_ID", ruleIds[i]);
                    ruleToLayoutRow.set("LAYOUT_ID", layoutId);
                    // A rule without a priority makes getLong throw, which aborts the save with no
                    // rows added.
                    ruleToLayoutRow.set("PRIORITY", Long.valueOf(ruleJsonObj.getLong("priority")));
                    ruleDataObj.addRow(ruleToLayoutRow);
                }

            }
            // Rules, fields and layout mappings all go to the store in this single add call; if
            // any earlier step throws, nothing is added, though the delete done for "Update" has
            // already happened.
            CommonUtil.getPersistence().add(ruleDataObj);
        }catch(Exception e){
            // Failures are printed only; the caller gets no sign that the save did not happen.
            e.printStackTrace();
        }
    }

    public static void deleteMgmtRules(Long[] ruleIds){
        try{
            // One delete covers all ids through an IN criteria on the rule table.
            Criteria cri = new Criteria(Column.getColumn("ADMPMgmtRules", "RULE_ID"), ruleIds, QueryConstants.IN);
            CommonUtil.getPersistence().delete(cri);
        }catch(Exception ex){
            logg.log(Level.INFO, "Error while deleting the following mgmtRules : "+ruleIds);
            ex.printStackTrace();
        }
    }
    
    /**
     * Counts distinct layouts that have at least one rule, leaving out default and update-only
     * layouts.
     */
    public static int getLayoutsWithRulesCount(String domainName, Long templateCategoryId, Long loginId, String searchTxt){
        return getLayoutsWithRulesCount(domainName, templateCategoryId, loginId, searchTxt,null);
    }
    
    /**
     * Same count, but can also leave one layout out.
     */
    public static int getLayoutsWithRulesCount(String domainName, Long templateCategoryId, Long loginId, String searchTxt, Long layoutId){
        int count = 0;
        try{
            // Only layouts in the given domain and template category are counted.
            Criteria crit = new Criteria(Column.getColumn("FcLayout","DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("FcLayout","TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("FcLayout","DEFAULT_VALUE") ,FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT , QueryConstants.NOT_EQUAL)); 
            crit = crit.and(new Criteria(Column.getColumn("FcLayout","DEFAULT_VALUE") ,FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_UPDATEONLY , QueryConstants.NOT_EQUAL)); 
            // Leaves the given layout out of the count.
            if(layoutId != null){
                crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), layoutId, QueryConstants.NOT_EQUAL));
            }
            // The authorized layouts for this login narrow the count to what that user may see.
            Long[] layoutIds = FcLayoutViewHandler.getAuthorizedLayoutIds(templateCategoryId, loginId);
            // A null list of authorized layouts adds no restriction.
            if(layoutIds != null){
                crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_ID"), layoutIds, QueryConstants.IN));
            }
            if(searchTxt != null && !searchTxt.equals("")){
                // The search text is wrapped in wildcards so it matches anywhere in the name,
                // case-insensitively.
                searchTxt = "*"+searchTxt+"*";
                crit = crit.and(new Criteria(Column.getColumn("FcLayout","LAYOUT_NAME"),searchTxt,QueryConstants.LIKE,false));
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
            query.setCriteria(crit);
            // The inner join keeps only layouts with at least one mapping row; counting distinct
            // layout ids means a layout with three rules gives three joined rows but adds one to
            // the count.
            query.addJoin(new Join("FcLayout","FcRulesToLayoutsMapping",new String[]{"LAYOUT_ID"},new String[]{"LAYOUT_ID"},Join.INNER_JOIN));
            Column countColumn = Column.getColumn("FcLayout","LAYOUT_ID");
            countColumn = countColumn.distinct();
            query.addSelectColumn(countColumn.count());
            // Any failure leaves the count at 0.
            count = DBUtil.getCount(query);
        }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Maps each field id to the criteria ids it supports; the key "-1" holds the union of all
     * criteria ids.
     */
    public static JSONObject getSupportedMatchCriteria(String tableName){
        JSONObject fieldIdVsMatchCriteriaId = new JSONObject();
        try{
            HashSet<Integer> allMatchCriteria = new HashSet<Integer>();
            // The caller names the table, which must have FIELD_ID and MATCH_CRITERIA_ID columns.
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext()){
                Row r = (Row)it.next();
                Integer matchCriteriaId = (Integer)r.get("MATCH_CRITERIA_ID");
                Long fieldId = (Long)r.get("FIELD_ID");
                // JSON keys are strings, so field ids are keyed by their decimal text.
                if(!fieldIdVsMatchCriteriaId.has(fieldId.toString())){
                    fieldIdVsMatchCriteriaId.put(fieldId.toString(), new JSONArray());
                }
                JSONArray matchCriteriaIds = (JSONArray)fieldIdVsMatchCriteriaId.get(fieldId.toString());
                matchCriteriaIds.put(matchCriteriaId);
                // The set keeps each criteria id once; the order of the "-1" array follows the
                // set, not the table.
                allMatchCriteria.add(matchCriteriaId);
                fieldIdVsMatchCriteriaId.put(fieldId.toString(), matchCriteriaIds);
            }
            JSONArray allMatchCriteriaIds = new JSONArray();
            for(Integer id : allMatchCriteria){
                allMatchCriteriaIds.put(id);
            }
            // The union is added after the loop, so it sits under "-1" next to the per-field
            // arrays.
            fieldIdVsMatchCriteriaId.put("-1", allMatchCriteriaIds);
        }catch(Exception e){
            e.printStackTrace();
        }
        return fieldIdVsMatchCriteriaId;
    }
    
    public static JSONObject getMatchCriteriaName(String tableName, AdventNetResourceBundle rb1){
        JSONObject matchCriteriaIdVsName = new JSONObject();
        try{
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext()){
                Row r = (Row)it.next();
                Integer matchCriteriaId = (Integer)r.get("MATCH_CRITERIA_ID");
                // Keys are criteria ids as text and values are translated names; the caller names
                // the table.
                matchCriteriaIdVsName.put(matchCriteriaId.toString(),rb1.getString((String)r.get("MATCH_CRITERIA_NAME")));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return matchCriteriaIdVsName;
    }
    
    public static JSONArray getReportConditionFields(String tableName, AdventNetResourceBundle rb1){
        JSONArray fieldArr = new JSONArray();
        try{
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext()){
                Row r = (Row)it.next();
                JSONObject fieldObj = new JSONObject();
                // Each entry carries the field id, its translated name and its multi-value flag,
                // in table order.
                fieldObj.put("fieldId", (Long)r.get("FIELD_ID"));
                fieldObj.put("fieldName",rb1.getString((String)r.get("FIELD_NAME")));
                fieldObj.put("isMultiValue", (Boolean)r.get("IS_MULTI_VALUE"));
                fieldArr.put(fieldObj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return fieldArr;
    }
    
    public static JSONObject getSupportedMatchCriteriaDetails(String tableName, String criteriaTableName, AdventNetResourceBundle rb){
        JSONObject fieldIdVsMatchCriterias = new JSONObject();
        try{
            // Names are loaded first so every row below can be labelled without another query.
            JSONObject matchCriteriaIdVsName = getMatchCriteriaName(criteriaTableName, rb);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, (Criteria)null);
            Iterator it = dataObj.getRows(tableName);
            while(it.hasNext()){
                Row r = (Row)it.next();
                Integer matchCriteriaId = (Integer)r.get("MATCH_CRITERIA_ID");
                Long fieldId = (Long)r.get("FIELD_ID");
                if(!fieldIdVsMatchCriterias.has(fieldId.toString())){
                    fieldIdVsMatchCriterias.put(fieldId.toString(), new JSONArray());
                }
                JSONArray matchCriteriaIds = (JSONArray)fieldIdVsMatchCriterias.get(fieldId.toString());
                JSONObject matchCriteria = new JSONObject();
                matchCriteria.put("value",matchCriteriaId);
                // A criteria id missing from the names table makes getString throw, which ends the
                // loop and returns the fields done so far.
                matchCriteria.put("label",matchCriteriaIdVsName.getString(matchCriteriaId.toString()));
                matchCriteriaIds.put(matchCriteria);
                fieldIdVsMatchCriterias.put(fieldId.toString(), matchCriteriaIds);
            }            
        }catch(Exception e){
            e.printStackTrace();
        }
        return fieldIdVsMatchCriterias;
        
    }
    
    /**
     * start and end are 1-based and inclusive. Example: start 11, end 20 reads indexes 10 to 19,
     * stopping early at the end of the list.
     */
    public static JSONObject getNavigatedRules(JSONObject navParams, JSONObject mgmtRuleGroup, Long loginId){
        // start, end and range are required; getInt throws when any is missing.
        Integer start = navParams.getInt("start");
        Integer end = navParams.getInt("end");
        Integer range = navParams.getInt("range");
        // isSearching and searchText are optional and default to false and empty.
        Boolean isSearching = navParams.has("isSearching")?navParams.getBoolean("isSearching"):false;
        String searchText = navParams.has("searchText")?navParams.getString("searchText"):"";
        JSONObject mgmtRuleGroupJsonObj = new JSONObject();
        JSONArray mgmtNavigatedRules = new JSONArray();
        
        // A changed page size is saved as this login's default.
        if(navParams.has("isRangeUpdated") && navParams.getBoolean("isRangeUpdated")){
              // The new range is stored before the page is cut, but this page still uses the given
              // start and end.
              NavigateRangeUtil.setDefaultRange("MgmtRules",range,loginId);    
        }
        
        JSONArray mgmtRuleArray = mgmtRuleGroup.getJSONArray("rulesList");
        int totalRuleCount = mgmtRuleArray.length();
        
        // While searching the whole list is scanned, not just the page.
        if(isSearching) {
            start = 1;
            end = totalRuleCount ;
        }
        
        // Without searching, a non-empty search text filters only the current page, not the whole
        // list.
        for(int ruleOrder = start-1; ruleOrder < end && ruleOrder < totalRuleCount ;ruleOrder++){
            JSONObject mgmtRuleObj = mgmtRuleArray.getJSONObject(ruleOrder);
            String ruleName = mgmtRuleObj.getString("ruleName");
            // The search is a case-insensitive substring match on the rule name; an empty text
            // matches every rule.
            if(ruleName.toLowerCase().contains(searchText.toLowerCase())){
                  mgmtNavigatedRules.put(mgmtRuleObj);    
            }
        }
        // The layout id is copied through so the caller can tell which layout the page belongs to.
        mgmtRuleGroupJsonObj.put("layoutId", mgmtRuleGroup.get("layoutId"));
        mgmtRuleGroupJsonObj.put("rulesList", mgmtNavigatedRules);
        return mgmtRuleGroupJsonObj;
    }

    /**
     * Keys are lowercased display names. Format rule names are added after formats, so a rule name
     * equal to a format name takes over that key.
     */
    public static Hashtable<String, Long> getFormatValuesVsId(AdventNetResourceBundle rb) {
        Hashtable<String, Long> formatValueVsId = new Hashtable();
        try {
            Criteria crit = null;
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMFormats", crit);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMFormats");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    // Display names are translated and lowercased, so lookups by CSV text are
                    // case-insensitive; two formats whose translated names match keep the later
                    // id.
                    formatValueVsId.put(rb.getString(row.get("FORMAT_DISPLAY_NAME").toString()).toLowerCase(), (Long) row.get("FORMAT_ID"));
                }
            }
            dataObj = CommonUtil.getPersistence().get("ADSMFormatRules", crit);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMFormatRules");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    // Rule names are used as stored, not translated, and lowercased like the
                    // format names.
                    formatValueVsId.put(row.get("RULE_NAME").toString().toLowerCase(), (Long) row.get("FORMAT_ID"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatValueVsId;
    }

    /**
     * Rule names are added after formats, so a format id present in both tables ends up with the
     * rule name.
     */
    public static Hashtable<Long, String> getFormatIdVsValue(AdventNetResourceBundle rb) {
        Hashtable<Long, String> formatIdVsValue = new Hashtable();
        try {
            Criteria crit = null;
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMFormats", crit);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMFormats");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    // The reverse map keeps translated names without lowercasing, as export writes
                    // them out.
                    formatIdVsValue.put((Long) row.get("FORMAT_ID"), rb.getString(row.get("FORMAT_DISPLAY_NAME").toString()));
                }
            }
            dataObj = CommonUtil.getPersistence().get("ADSMFormatRules", crit);
            if (!dataObj.isEmpty()) {
                Iterator ite = dataObj.getRows("ADSMFormatRules");
                while (ite.hasNext()) {
                    Row row = (Row) ite.next();
                    formatIdVsValue.put((Long) row.get("FORMAT_ID"), row.get("RULE_NAME").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatIdVsValue;
    }

    /**
     * Turns a layout's rule JSON into one Properties per rule field for CSV export; a field whose
     * provider reports a connected field adds a second row right after its own.
     */
    public static ArrayList getRulesArraylistForExport(JSONObject mgmtRuleJson, Long templateCategoryId, Long loginId, String domainName, AdventNetResourceBundle rb, Boolean isConditionGroupingFlow) throws Exception {

        // Export needs the field-to-LDAP-name tables, which only a non-"import" action builds.
        Hashtable supportedHashTables = getSupportedtablesCSV(templateCategoryId, "export");
        Hashtable CondFieldvsComp = (Hashtable) supportedHashTables.get("CondFieldvsComp");
        Hashtable CondFieldvsLdap = (Hashtable) supportedHashTables.get("CondFieldvsLdap");
        Hashtable ResultFieldvsComp = (Hashtable) supportedHashTables.get("ResultFieldvsComp");
        Hashtable ResultFieldvsLdap = (Hashtable) supportedHashTables.get("ResultFieldvsLdap");
        Hashtable<Long, String> formatIdVsValue = getFormatIdVsValue(rb);
        // Licence details are read once per export and shared by every field through the
        // properties.
        JSONArray waadLicenses = FcLayoutUtil.getAccountSKUDetailsList(domainName, rb, loginId);
        JSONArray rulesList = (JSONArray) mgmtRuleJson.get("rulesList");
        ArrayList<Properties> rules = new ArrayList();
        // The country list is read once and handed to every data provider instead of each one
        // querying it.
        DataObject dataObjectForCountryCode = CommonUtil.getPersistence().get("ADSMCountriesList", (Criteria) null);
        for (Object rule : rulesList) {
            JSONObject jsonRule = (JSONObject) rule;
            JSONArray fieldsDetails = (JSONArray) jsonRule.get("fieldsDetails");
            for (Object field : fieldsDetails) {
                JSONObject jsonField = (JSONObject) field;
                // fieldId and isRulingField are read as strings from the rule JSON; other types
                // fail the cast and end the export.
                Long fieldId = Long.parseLong((String) jsonField.get("fieldId"));
                boolean isCondition = Boolean.parseBoolean((String) jsonField.get("isRulingField"));
                Long defCompId = 0l;
                String ldapName = "";
                if (isCondition) {
                    // A field missing from the lookup tables gives null for both component and
                    // name.
                    defCompId = (Long) CondFieldvsComp.get(fieldId);
                    ldapName = (String) CondFieldvsLdap.get(fieldId);
                } else {
                    defCompId = (Long) ResultFieldvsComp.get(fieldId);
                    ldapName = (String) ResultFieldvsLdap.get(fieldId);
                }
                // Field 2516 always exports under "memberof", whatever its mapped LDAP name.
                if (fieldId.longValue() == 2516L) {
                    ldapName = "memberof";
                }
                // These renames map stored LDAP names to the names used in the CSV; import maps
                // some of them back.
                if (ldapName.equalsIgnoreCase("upn")) {
                    ldapName = "userprincipalname";
                }
                if (ldapName.equalsIgnoreCase("pwdLastSet")) {
                    ldapName = "useraccountstatus";
                }
                if (ldapName.equalsIgnoreCase("homedrive")) {
                    ldapName = "homedirectory";
                }
                if (ldapName.equalsIgnoreCase("primarygroupid")) {
                    ldapName = "memberof";
                }
                if (ldapName.equalsIgnoreCase("tshomedirdrive") || ldapName.equalsIgnoreCase("tsserverremotehomedir")) {
                    ldapName = "tshomedir";
                }

                // A new Properties per field keeps one field's entries from reaching the next
                // field's provider, while the shared lookup objects are the same instances each
                // time.
                Properties supportedProps = new Properties();
                supportedProps.put("dataObjectForCountryCode", dataObjectForCountryCode);
                supportedProps.put("formatIdVsValue", formatIdVsValue);
                supportedProps.put("waadLicenses", waadLicenses);
                supportedProps.put("isCondition", isCondition);
                supportedProps.put("rb", rb);
                supportedProps.put("fieldId", fieldId);
                // Each component's data provider has a static getValueForExport(JSONArray,
                // Properties) that renders the stored values as text; a missing class or method
                // throws out of the export.
                String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(defCompId);
                Class dataProviderClass = Class.forName(dataProviderClassName);
                Class[] params = new Class[2];
                params[0] = JSONArray.class;
                params[1] = Properties.class;
                JSONArray fieldValues = (JSONArray) jsonField.get("fieldValues");
                Method getValueForExport = dataProviderClass.getMethod("getValueForExport", params);
                // The method is static, so it is invoked with a null target.
                Properties rulefieldsValueProp = (Properties) getValueForExport.invoke(null, fieldValues, supportedProps);
                Properties connectedFieldProp = new Properties();
                Properties fieldProp = new Properties();
                // Rule names are stored URL-encoded and are decoded for the CSV.
                fieldProp.put("ruleName", URLDecoder.decode((String) jsonRule.get("ruleName")));
                fieldProp.put("ldapName", ldapName);
                if (isCondition) {
                    fieldProp.put("matchCriteriaId", (String) jsonField.get("matchCriteriaId"));
                    fieldProp.put("processMatchCriteria", (String) jsonField.get("processMatchCriteria"));
                } else {
                    fieldProp.put("matchCriteriaId", "");
                    fieldProp.put("processMatchCriteria", "");
                }
                fieldProp.put("isCondition", isCondition);
                // A provider may report its own LDAP name, which replaces the mapped one for this
                // row.
                if (rulefieldsValueProp.containsKey("ldapName")) {
                    fieldProp.put("ldapName", rulefieldsValueProp.get("ldapName"));
                }
                if (rulefieldsValueProp.containsKey("appendValue")) {
                    fieldProp.put("appendValue", rulefieldsValueProp.get("appendValue"));
                }
                // A connected field becomes a second row that copies the rule name, match
                // criteria, process criteria and condition flag from the main row, with its own
                // LDAP name and value and an empty append value.
                if (rulefieldsValueProp.containsKey("connectedFieldProp")) {

                    JSONObject connectedProps = (JSONObject) rulefieldsValueProp.get("connectedFieldProp");
                    connectedFieldProp.put("ruleName", fieldProp.get("ruleName"));
                    connectedFieldProp.put("ldapName", connectedProps.get("ldapName"));
                    connectedFieldProp.put("matchCriteriaId", fieldProp.get("matchCriteriaId"));
                    connectedFieldProp.put("processMatchCriteria", fieldProp.get("processMatchCriteria"));
                    connectedFieldProp.put("isCondition", fieldProp.get("isCondition"));
                    // Escaped quotes written as backslash-quote are turned back into plain quotes.
                    connectedFieldProp.put("value", connectedProps.getString("value").replaceAll(Pattern.quote("\\\""), "\""));
                    connectedFieldProp.put("appendValue", "");
                }

                // The provider must return a value; the quote unescaping matches the connected
                // row's.
                fieldProp.put("value", ((String) rulefieldsValueProp.get("value")).replaceAll(Pattern.quote("\\\""), "\""));
                if (isConditionGroupingFlow) {
                    // Processing level is written only in the grouping flow, so other exports have
                    // no such column.
                    fieldProp.put("processingLevel", (String) jsonField.get("processingLevel"));
                }
                // Condition rows and rows with no append value always export an empty append
                // value.
                if (isCondition || fieldProp.get("appendValue") == null || ((String) fieldProp.get("appendValue")).equalsIgnoreCase("")) {
                    fieldProp.put("appendValue", "");
                }
                rules.add(fieldProp);
                if (connectedFieldProp.size() > 0) {
                    // The connected row always follows its main row, keeping the pair together in
                    // the CSV.
                    rules.add(connectedFieldProp);
                }
            }
        }
        return rules;
    }


    /**
     * Builds the rule JSON that saveMgmtRule accepts from parsed CSV rows; the first column of
     * each row is the rule name, and rows with the same name are grouped into one rule in
     * first-seen order.
     */
    public static JSONObject getRulesJsonForImport(Vector headerVector, ArrayList<Vector> list, Long layoutId, String domainName,Hashtable supportedHashTables, Long loginId,AdventNetResourceBundle rb) throws Exception {
        // Starts at 1 and is bumped before each row, so the first data row is reported as line 2,
        // matching the header on line 1.
        int lineNo1 = 1;
        // Maps each rule name to the list of its row tables; ruleList keeps first-seen order
        // because Hashtable iteration order is not defined.
        Hashtable ruleListHT = new Hashtable();
        Integer totalRulesCount = 0;
        ArrayList<String> ruleList = new ArrayList();
        // A null header or no data rows gives a result with a zero count and an empty rule list.
        if (headerVector != null && !list.isEmpty()) {
            for (Vector vector : list) {
                lineNo1++;
                try {
                    Hashtable userDetails = new Hashtable();
                    userDetails.put("lineNo", lineNo1);
                    ArrayList<Hashtable> customDetail = new ArrayList<Hashtable>();
                    // Column 0 is always the rule name, and its header is never read; names are
                    // trimmed, so " A" and "A" are one rule.
                    Object rulenameobj = vector.get(0);
                    String ruleName = ((String) rulenameobj).trim();
                    if (!ruleListHT.containsKey(ruleName)) {
                        ruleList.add(ruleName);
                    }
                    // Columns from 1 on are stored under their trimmed header text, so headers
                    // must match the keys read later: isCondition, ldapName, value,
                    // matchCriteriaId, processMatchCriteria, and optionally appendValue and
                    // processingLevel.
                    for (int i = 1; i < vector.size(); i++) {
                        Object object = vector.get(i);
                        String headerObject = ((String) headerVector.get(i)).trim();
                        ArrayList objects = new ArrayList();
                        String str = ((String) object).trim();
                        userDetails.put(headerObject, str);
                    }
                    customDetail = (ArrayList) ruleListHT.get(ruleName);
                    if (customDetail == null) {
                        customDetail = new ArrayList<Hashtable>();
                    }
                    customDetail.add(userDetails);
                    ruleListHT.put(ruleName, customDetail);
                } catch (Exception e) {
                    // A row that fails here is printed and skipped, and the other rows are still
                    // read.
                    e.printStackTrace();
                }
            }
        }
        // One rule per distinct name, however many rows it has.
        totalRulesCount = ruleListHT.size();
        // These are placeholder ids for the JSON only; both are incremented before first use, so
        // the first rule gets 2 and the first field 2.
        Long ruleId = 1l;
        Long ruleFieldId = 1l;
        // These tables exist only when the lookup tables were built with the "import" action.
        Hashtable CondFieldvsComp = (Hashtable) supportedHashTables.get("CondFieldvsComp");
        Hashtable CondLdapvsField = (Hashtable) supportedHashTables.get("CondLdapvsField");
        Hashtable ResultFieldvsComp = (Hashtable) supportedHashTables.get("ResultFieldvsComp");
        Hashtable ResultLdapvsField = (Hashtable) supportedHashTables.get("ResultLdapvsField");
        Hashtable CondCompvsField = (Hashtable) supportedHashTables.get("CondCompvsField");
        Hashtable<String, Long> formatValueVsId = getFormatValuesVsId(rb);
        DataObject dataObjectForCountryCode = CommonUtil.getPersistence().get("ADSMCountriesList", (Criteria) null);
        // The criteria table is read once; the per-field check below filters this object in memory
        // by the same table name.
        DataObject matchCriteriasDataObject = CommonUtil.getPersistence().get("fcfieldsinrulematchcriterias", (Criteria) null);
        JSONArray waadLicenses = FcLayoutUtil.getAccountSKUDetailsList(domainName, rb, loginId);
        Properties supportedProps = new Properties();
        supportedProps.put("dataObjectForCountryCode", dataObjectForCountryCode);
        supportedProps.put("formatValueVsId", formatValueVsId);
        supportedProps.put("rb", rb);
        // valueProps is passed through untouched for the data providers.
        supportedProps.put("valueProps",(Hashtable) supportedHashTables.get("valueProps"));
        supportedProps.put("domainName",domainName);
        supportedProps.put("waadLicenses", waadLicenses);
        JSONObject mgmtRuleDetailsJson = new JSONObject();
        mgmtRuleDetailsJson.put("layoutId", layoutId.toString());
        mgmtRuleDetailsJson.put("totalRulesCount", totalRulesCount);
        // Priorities start at 0 and rise by one per rule.
        int priority = 0;
        JSONArray rulesList = new JSONArray();
        ArrayList<Long> resultFeildIds = new ArrayList();
        ArrayList<Long> conFeildIds = new ArrayList();
        for (String ruleName : ruleList) {
            // Only condition rows advance the order, so a result row shares the order of the next
            // condition. Example: condition, result, condition gives orders 1, 2, 2.
            Long processingOrder = 1l;

            ruleId++;
            JSONObject ruleJsonObj = new JSONObject();
            ruleJsonObj.put("ruleId", ruleId);
            ruleJsonObj.put("ruleName", ruleName);
            ruleJsonObj.put("domainName", domainName);
            ArrayList<Hashtable> fieldDetails = (ArrayList<Hashtable>) ruleListHT.get(ruleName);
            JSONArray fieldDetail = new JSONArray();
            // The duplicate-field lists are cleared for each rule, so the same field may appear in
            // different rules.
            resultFeildIds.clear();
            conFeildIds.clear();
            // The mailbox store value is taken from the rule's homeMDB row before the loop; that
            // row itself is skipped below and reaches the data providers only through this
            // property.
            supportedProps.put("mailBoxStoreDN",getMailStoreDetails(fieldDetails));
            for (Hashtable fieldDetailsObject : fieldDetails) {
                JSONObject fieldDetailJsonObj = new JSONObject();
                // Every row must have an isCondition column; any text other than "true", in any
                // case, makes the row a result row.
                String isRulingField = (String) fieldDetailsObject.get("isCondition");
                int lineNo = (int) fieldDetailsObject.get("lineNo");
                isRulingField = isRulingField.toLowerCase();
                fieldDetailJsonObj.put("processingOrder", processingOrder.toString());
                String processingLevel = "1";
                // A row without a processing level column gets "1".
                if(fieldDetailsObject.containsKey("processingLevel")){
                    processingLevel = (String) fieldDetailsObject.get("processingLevel");
                }
                fieldDetailJsonObj.put("processingLevel",processingLevel);
                // The order is written before it is bumped, which is what gives a condition and
                // the rows after it the same order.
                if(isRulingField.equalsIgnoreCase("true")){
                    processingOrder++;
                }
                JSONArray fieldValues = new JSONArray();
                JSONObject fieldValuesobj = new JSONObject();
                // The rule field id is incremented before the homeMDB skip, so skipped rows still
                // use up an id.
                ruleFieldId++;
                String ldapName = (String)fieldDetailsObject.get("ldapName");
                if(ldapName.equalsIgnoreCase("homeMDB")){
                  continue;
                }
                // CSV names that differ from the stored LDAP names are mapped back here; the
                // export side maps them the other way.
                if(ldapName.equalsIgnoreCase("useraccountstatus"))
                {
                    ldapName = "pwdLastSet";
                }
                if(ldapName.equalsIgnoreCase("groupscope"))
                {
                    ldapName = "groupType";
                }
                // The lookup tables were built with lowercased names, so the name is lowercased
                // before the lookup.
                ldapName = ldapName.toLowerCase();
                Long fieldId =  null;
                Long defCompId = null;
                // An LDAP name with no field in the table gives a null field and component, and
                // the component check below then throws out of the whole import.
                if(isRulingField.equalsIgnoreCase("true")){
                    fieldId = (Long)CondLdapvsField.get(ldapName);
                    defCompId = (Long) CondFieldvsComp.get(fieldId);
                }else{
                    fieldId = (Long)ResultLdapvsField.get(ldapName);
                    defCompId = (Long) ResultFieldvsComp.get(fieldId);
                }
                // Components 64 and 65 share one CSV column, so the value decides the field: a
                // group type word moves the row to component 65, a group scope word to component
                // 64.
                if(defCompId.equals(64l) || defCompId.equals(65l)){
                    ArrayList<String> groupType = new ArrayList(Arrays.asList("security","distribution"));
                    ArrayList<String> groupScope = new ArrayList(Arrays.asList("universal","global","domainlocal"));
                    String val = (String)fieldDetailsObject.get("value");
                    if(groupType.contains(val.toLowerCase()) && !defCompId.equals(65l)){
                        // The replacement field comes from the condition table whether this row is
                        // a condition or a result. Example: value "Global" on component 65 moves
                        // the row to component 64's field.
                        fieldId = (Long)CondCompvsField.get(65l);
                        fieldDetailJsonObj.put("fieldId",fieldId);
                        defCompId = 65l;
                    }else if(groupScope.contains(val.toLowerCase()) && !defCompId.equals(64l)){
                        fieldId = (Long)CondCompvsField.get(64l);
                        fieldDetailJsonObj.put("fieldId",fieldId);
                        defCompId = 64l;
                    }
                }
                // A field may not appear twice as a result, nor as both result and condition; a
                // condition after a result with the same field fails, and the error carries the
                // CSV line number.
                if(isRulingField.equalsIgnoreCase("true")){
                    if(resultFeildIds.contains(fieldId)){
                        throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.the_specified_confieldID_exists"),lineNo));
                    }
                    // Two condition rows with the same field are allowed; only a result repeat or
                    // a result and condition pair is refused.
                    conFeildIds.add(fieldId);
                }else{
                    if(resultFeildIds.contains(fieldId) || conFeildIds.contains(fieldId)){
                        throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.the_specified_resultfieldID_exists"),lineNo));
                    }
                    resultFeildIds.add(fieldId);
                }
                if(isRulingField.equalsIgnoreCase("true")){
                    // A condition's match criteria must be one the field supports in the criteria
                    // table; the check runs on the raw text, before the blank or "-" default below
                    // is applied.
                    Iterator it = matchCriteriasDataObject.getRows("fcfieldsinrulematchcriterias",new Criteria(Column.getColumn("fcfieldsinrulematchcriterias","FIELD_ID"),fieldId,QueryConstants.EQUAL));
                    ArrayList<Integer> matchCriterias = new ArrayList();
                    while(it.hasNext()){
                       Row row = (Row) it.next();
                       matchCriterias.add((Integer)row.get("MATCH_CRITERIA_ID"));
                    }
                    // A blank or "-" criteria is not a number here and throws, so the default of 1
                    // below only takes effect for result rows.
                    if(!matchCriterias.contains(Integer.parseInt((String)fieldDetailsObject.get("matchCriteriaId")))){
                       throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.matchcriteria_notsupported"),lineNo));
                    }
                }
                // Written again here so the field id set in the group branch and the normal lookup
                // end up under one key.
                fieldDetailJsonObj.put("fieldId", fieldId);
                fieldDetailJsonObj.put("ruleFieldId", ruleFieldId.toString());
                // A blank or "-" criteria becomes 1 and a blank or "-" process criteria becomes
                // "or".
                if (((String) fieldDetailsObject.get("matchCriteriaId")).equalsIgnoreCase("") || ((String) fieldDetailsObject.get("matchCriteriaId")).equalsIgnoreCase("-")) {
                    fieldDetailsObject.put("matchCriteriaId", "1");
                }
                if (((String) fieldDetailsObject.get("processMatchCriteria")).equalsIgnoreCase("") || ((String) fieldDetailsObject.get("processMatchCriteria")).equalsIgnoreCase("-")) {
                    fieldDetailsObject.put("processMatchCriteria", "or");
                }
                fieldDetailJsonObj.put("matchCriteriaId", (String) fieldDetailsObject.get("matchCriteriaId"));
                fieldDetailJsonObj.put("isRulingField", Boolean.parseBoolean(isRulingField));
                // The process criteria is stored in lowercase whatever the CSV case.
                fieldDetailJsonObj.put("processMatchCriteria", ((String) fieldDetailsObject.get("processMatchCriteria")).toLowerCase());

                // The shared properties are overwritten for each row, so a provider sees the
                // current row's line, LDAP name and append value.
                supportedProps.put("lineNo",lineNo);
                supportedProps.put("ldapName", ldapName);
                // Append values only apply to result fields; condition fields always get an empty
                // one.
                if((!isRulingField.equalsIgnoreCase("true"))){
                    if(fieldDetailsObject.containsKey("appendValue")){
                        supportedProps.put("appendValue",fieldDetailsObject.get("appendValue"));
                    }else{
                        supportedProps.put("appendValue","");
                    }
                }else{
                    supportedProps.put("appendValue","");
                }
                // Each component names its own data provider class, whose static
                // fillRuleValuesFormCSV(JSONObject, String, Properties) turns the CSV value into a
                // field value object; a missing class or method throws out of the import.
                String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(defCompId);
                Class dataProviderClass = Class.forName(dataProviderClassName);
                Class[] params = new Class[3];
                params[0] = JSONObject.class;
                params[1] = String.class;
                params[2] =Properties.class;
                Method fillRuleValuesFormCSV =dataProviderClass.getMethod("fillRuleValuesFormCSV", params);
                // The provider receives the field JSON already filled with order, level, ids and
                // criteria, plus the raw CSV value.
                fieldValuesobj = (JSONObject) fillRuleValuesFormCSV.invoke(null,fieldDetailJsonObj, (String) fieldDetailsObject.get("value"),supportedProps);
                // "-1" marks the value as new, with no stored single input.
                fieldValuesobj.put("singleInputId", "-1");
                fieldValues.put(fieldValuesobj);
                // Each field carries exactly one value object, which the provider built.
                fieldDetailJsonObj.put("fieldValues", fieldValues);
                fieldDetail.put(fieldDetailJsonObj);
            }
            ruleJsonObj.put("fieldsDetails", fieldDetail);
            // Priorities follow rule order from 0 upward.
            ruleJsonObj.put("priority", priority++);
            rulesList.put(ruleJsonObj);
        }
        // totalRulesCount was set earlier from distinct names, so it matches the rule list length.
        mgmtRuleDetailsJson.put("rulesList", rulesList);
        return mgmtRuleDetailsJson;
    }

    /**
     * Returns the value of the first homeMDB row in the rule, or an empty string when there is
     * none.
     */
    public static String getMailStoreDetails(ArrayList<Hashtable> fieldDetails) {
      for(Hashtable fieldDetailsObject : fieldDetails) {
        String ldapName = (String) fieldDetailsObject.get("ldapName");
        // The match ignores case, and every row must have an ldapName or this throws.
        if (ldapName.equalsIgnoreCase("homeMDB")) 
        {
          return (String) fieldDetailsObject.get("value");
        }
      }
      return "";
    }

    
    /**
     * Builds lookup tables between field ids, components and LDAP names for the condition and
     * result fields of a template category. "import" builds name-to-field tables; any other action
     * builds field-to-name tables.
     */
    public static Hashtable getSupportedtablesCSV(Long templateCategoryId,String action){
        Hashtable supportedHashTables = new Hashtable();
        // The two queries have the same shape, joining attribute, field-to-attribute, field and
        // mapping tables, and differ only in the mapping table the category filter applies to.
        Criteria condCrit = new Criteria(Column.getColumn("FcFieldsInRuleConditionMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
        SelectQuery condQuery = new SelectQueryImpl(new Table("ADSMAttributeDetails"));
        condQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
        condQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
        condQuery.addSelectColumn(Column.getColumn("FcFields","FIELD_ID"));
        condQuery.addSelectColumn(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"));
        condQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
        condQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"));
        condQuery.addSelectColumn(Column.getColumn("FcFieldsInRuleConditionMapping","TEMPLATE_CATEGORY_ID"));
        condQuery.addSelectColumn(Column.getColumn("FcFieldsInRuleConditionMapping","FIELD_ID"));
        condQuery.addSelectColumn(Column.getColumn("FcFieldsInRuleConditionMapping","IAMAPP_ID"));
        condQuery.addJoin(new Join(Table.getTable("ADSMAttributeDetails"), Table.getTable("FcFieldToAttributes"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
        condQuery.addJoin(new Join(Table.getTable("FcFieldToAttributes"), Table.getTable("FcFields"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
        condQuery.addJoin(new Join(Table.getTable("FcFields"), Table.getTable("FcFieldsInRuleConditionMapping"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
        condQuery.setCriteria(condCrit);

        Criteria RstCrit = new Criteria(Column.getColumn("FcFieldsInRuleResultMapping","TEMPLATE_CATEGORY_ID"),templateCategoryId,QueryConstants.EQUAL);
        SelectQuery RsltQuery = new SelectQueryImpl(new Table("ADSMAttributeDetails"));
        RsltQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
        RsltQuery.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
        RsltQuery.addSelectColumn(Column.getColumn("FcFields","FIELD_ID"));
        RsltQuery.addSelectColumn(Column.getColumn("FcFields","DEFAULT_COMPONENT_ID"));
        RsltQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","FIELD_ID"));
        RsltQuery.addSelectColumn(Column.getColumn("FcFieldToAttributes","ATTRIB_ID"));
        RsltQuery.addSelectColumn(Column.getColumn("FcFieldsInRuleResultMapping","TEMPLATE_CATEGORY_ID"));
        RsltQuery.addSelectColumn(Column.getColumn("FcFieldsInRuleResultMapping","FIELD_ID"));
        RsltQuery.addSelectColumn(Column.getColumn("FcFieldsInRuleResultMapping","IAMAPP_ID"));
        RsltQuery.addJoin(new Join(Table.getTable("ADSMAttributeDetails"), Table.getTable("FcFieldToAttributes"), new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, Join.INNER_JOIN));
        RsltQuery.addJoin(new Join(Table.getTable("FcFieldToAttributes"), Table.getTable("FcFields"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
        RsltQuery.addJoin(new Join(Table.getTable("FcFields"), Table.getTable("FcFieldsInRuleResultMapping"), new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, Join.INNER_JOIN));
        RsltQuery.setCriteria(RstCrit);
        // One connection serves both queries and is closed in the finally block.
        Connection connection = null;
        DataSet dataSet = null;
        DataSet dataSet2 = null;
        try{
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection  = relAPI.getConnection();
            dataSet  = relAPI.executeQuery(condQuery,connection);
            Hashtable CondFieldvsComp = new Hashtable();
            Hashtable ResultFieldvsComp = new Hashtable();
            // The action is compared case-sensitively, so only the exact text "import" builds the
            // name-to-field tables.
            if(action.equals("import")){
                Hashtable CondCompvsField = new Hashtable();
                Hashtable CondLdapvsField = new Hashtable();
                Hashtable ResultLdapvsField = new Hashtable();
                Hashtable fieldVsIamappId = new Hashtable();
                while(dataSet.next()){
                    JSONObject fieldDetailsJsonObj = new JSONObject();
                    // Indexes are 1-based and follow the select column order above: 2 is the LDAP
                    // name, 3 the field id, 4 the default component, 9 the app id.
                    String ldapName = (String) dataSet.getValue(2);
                    Long fieldId = (Long) dataSet.getValue(3);
                    Long defCompId = (Long) dataSet.getValue(4);
                    // The app id is unboxed from the select, so a null value throws and the catch
                    // returns the tables built so far.
                    int iamappId = (int)dataSet.getValue(9);
                    // Later rows overwrite earlier ones, so for a component or LDAP name mapped by
                    // several fields the last row read wins; the app id map keeps the first.
                    CondFieldvsComp.put(fieldId, defCompId);
                    CondCompvsField.put(defCompId, fieldId);
                    CondLdapvsField.put(ldapName.toLowerCase(),fieldId);
                    if(!fieldVsIamappId.containsKey(fieldId)){
                      fieldVsIamappId.put(fieldId, iamappId);
                    }
            }
                // Result rows are read after condition rows, so a field in both keeps its
                // condition app id.
                dataSet2 = relAPI.executeQuery(RsltQuery,connection);
                while(dataSet2.next()){
                    JSONObject fieldDetailsJsonObj = new JSONObject();
                    String ldapName = (String) dataSet2.getValue(2);
                    Long fieldId = (Long) dataSet2.getValue(3);
                    Long defCompId = (Long) dataSet2.getValue(4);
                    int iamappId = (int)dataSet2.getValue(9);
                    ResultFieldvsComp.put(fieldId, defCompId);
                    ResultLdapvsField.put(ldapName.toLowerCase(),fieldId);
                    if(!fieldVsIamappId.containsKey(fieldId)){
                      fieldVsIamappId.put(fieldId, iamappId);
                    }
                }
                supportedHashTables.put("ResultLdapvsField",ResultLdapvsField);
                supportedHashTables.put("CondLdapvsField",CondLdapvsField);
                supportedHashTables.put("CondCompvsField",CondCompvsField);
                supportedHashTables.put("fieldVsIamappId",fieldVsIamappId);
            }else{
               // Export maps each field to one LDAP name; a field mapped to several attributes
               // keeps the last one read.
               Hashtable CondFieldvsLdap = new Hashtable();
               Hashtable ResultFieldvsLdap = new Hashtable();
               while(dataSet.next()){
                    JSONObject fieldDetailsJsonObj = new JSONObject();
                    String ldapName = (String) dataSet.getValue(2);
                    Long fieldId = (Long) dataSet.getValue(3);
                    Long defCompId = (Long) dataSet.getValue(4);
                    CondFieldvsComp.put(fieldId, defCompId);
                    CondFieldvsLdap.put(fieldId,ldapName);
               }
               dataSet2 = relAPI.executeQuery(RsltQuery,connection);
               while(dataSet2.next()){
                    JSONObject fieldDetailsJsonObj = new JSONObject();
                    String ldapName = (String) dataSet2.getValue(2);
                    Long fieldId = (Long) dataSet2.getValue(3);
                    Long defCompId = (Long) dataSet2.getValue(4);
                    ResultFieldvsComp.put(fieldId, defCompId);
                    ResultFieldvsLdap.put(fieldId,ldapName);
                }
                supportedHashTables.put("ResultFieldvsLdap",ResultFieldvsLdap);
                supportedHashTables.put("CondFieldvsLdap",CondFieldvsLdap);
            }
            // Component tables are stored for both actions; after a failure some keys may be
            // missing and callers get null from them.
            supportedHashTables.put("CondFieldvsComp",CondFieldvsComp);
            supportedHashTables.put("ResultFieldvsComp",ResultFieldvsComp);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Each close has its own try, so a failure closing one result set does not skip
            // closing the other or the connection.
            try{
                if(dataSet != null){
                    dataSet.close();
                }
            }catch(SQLException se){se.printStackTrace();}
            try{
                if(dataSet2 != null){
                    dataSet2.close();
                }
            }catch(SQLException se){}
            try{
                if(connection != null){
                    connection.close();
                }
            }catch(SQLException se){se.printStackTrace();}
        }
        return supportedHashTables;
    }
}
