package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.FcIamAppsConfiguration;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Static helpers that load layout data (field groups, fields, sub-tabs and their
 * validation and duplication details) from the persistence layer and build the
 * matching layout objects.
 */
public class FcLayoutViewHandler implements FcLayoutConstants, FcLayoutRhsConstants{
	
	public static ArrayList<FcLayoutFieldGroup> getFcRhsFieldGroupList(DataObject dataObject, Long subTabId, AdventNetResourceBundle rb, String domainName) {
		ArrayList<FcLayoutFieldGroup> fieldGroupList = new ArrayList<FcLayoutFieldGroup>();
		// Criteria type 0 is used throughout this class as an equality match on the given id.
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFieldGroups", "SUB_TAB_ID"), subTabId, 0);
		SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayoutFieldGroups"));
		query.addSelectColumn(Column.getColumn(null, "*"));
		query.setCriteria(cri);
		// The query is built and sorted but never run; rows come from the given data object in
		// whatever order getRows returns them.
		SortColumn sortByPriority = new SortColumn(Column.getColumn("FcLayoutFieldGroups", "FIELD_GROUP_SEQ"), true);
		query.addSortColumn(sortByPriority);
		try {
			// An empty data object gives an empty list, not null. Access failures are printed and
			// also leave the list partly filled or empty.
			if(!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows("FcLayoutFieldGroups", cri);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					// A null name gives ""; otherwise the stored value is a resource bundle key.
					String fieldGroupName = r.get("FIELD_GROUP_NAME") == null ?"" : rb.getString((String) r.get("FIELD_GROUP_NAME"));
					Long fieldGroupId = (Long) r.get("FIELD_GROUP_ID");
					String description = r.get("DESCRIPTION") == null ? "" : (String)r.get("DESCRIPTION");
					Integer fieldGroupSeq = (Integer) r.get("FIELD_GROUP_SEQ");
					Boolean isHidden = (Boolean) r.get("IS_HIDDEN");
					Boolean isSingleColumn =  (Boolean) r.get("IS_SINGLE_COLUMN");
					FcLayoutFieldGroup fcRhsLayoutFieldGroup = new FcLayoutFieldGroup(dataObject, fieldGroupId, subTabId, fieldGroupName, description, fieldGroupSeq, isHidden, isSingleColumn, rb, domainName);
					fieldGroupList.add(fcRhsLayoutFieldGroup);
				}
			}
		} catch (DataAccessException e1)  {
			e1.printStackTrace();
		}
		return fieldGroupList;
	}
	
	/**
	 * Builds the top-level fields of one field group. Each field's settings go into a Hashtable,
	 * which throws on null values, so the nullable columns are defaulted before they are put.
	 */
	public static ArrayList<FcLayoutField> getFcRhsFieldsList (DataObject dataObject, Long fieldGroupId, AdventNetResourceBundle rb, String domainName) {
		ArrayList<FcLayoutField> fcLayoutFieldList = new ArrayList<FcLayoutField>();
		Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_GROUP_ID"), fieldGroupId, 0);
		try {
			if(!dataObject.isEmpty()) {
				Iterator itr = dataObject.getRows("FcLayoutFields", cri);
				while(itr.hasNext()) {
					Row r = (Row) itr.next();
					Long fieldId = (Long) r.get("FIELD_ID");
					Long layoutFieldId = (Long) r.get("LAYOUT_FIELD_ID");
					Hashtable fcLayoutFieldHash = new Hashtable();
					fcLayoutFieldHash.put("layoutFieldId", layoutFieldId);
					fcLayoutFieldHash.put("fieldGroupId", (Long) r.get("FIELD_GROUP_ID"));
					fcLayoutFieldHash.put("fieldId", fieldId);
					fcLayoutFieldHash.put("componentId", (Long) r.get("COMPONENT_ID"));
					// Missing values fall back to defaults: sequence 1, position "LHS", display
					// text "Field", and empty default value.
					fcLayoutFieldHash.put("attribSeq",((Integer) r.get("ATTRIB_SEQ")==null)?1:(Integer) r.get("ATTRIB_SEQ"));
					fcLayoutFieldHash.put("isHidden", ((Boolean)r.get("IS_HIDDEN")));
					fcLayoutFieldHash.put("position",(r.get("POSITION")==null)?"LHS":(String) r.get("POSITION"));
					fcLayoutFieldHash.put("attribDisplayText", (r.get("ATTRIB_DISPLAY_TEXT")==null)?"Field":rb.getString((String) r.get("ATTRIB_DISPLAY_TEXT")));
					fcLayoutFieldHash.put("defaultValue",(r.get("DEFAULT_VALUE")==null)?"":(String) r.get("DEFAULT_VALUE"));
					fcLayoutFieldHash.put("isMandatory", (Boolean)r.get("IS_MANDATORY"));
					fcLayoutFieldHash.put("isReadOnly",(Boolean)r.get("IS_READONLY"));
					fcLayoutFieldHash.put("isClearInADIfEmpty",(Boolean)r.get("IS_CLEARIFEMPTY"));
					// Unboxing casts; a null in any of these boolean columns throws
					// NullPointerException, which the DataAccessException handler does not catch.
					boolean isAvoidDuplication = (Boolean)r.get("IS_AVOID_DUPLICATION");
					fcLayoutFieldHash.put("isAvoidDuplication",isAvoidDuplication);
					boolean isOtherDataSourceDuplication = (Boolean)r.get("IS_OTHER_DATA_SOURCE_DUPLICATION");
					fcLayoutFieldHash.put("isOtherDataSourceDuplication",isOtherDataSourceDuplication);
					// Duplication details are loaded when either flag is set, so a field that only
					// checks other data sources still gets its duplication settings.
					fcLayoutFieldHash.put("avoidDuplicationDetails", getAvoidDuplicationDetails(layoutFieldId, isOtherDataSourceDuplication || isAvoidDuplication));
					boolean isHavingValidation = (Boolean)r.get("IS_HAVING_VALIDATION");
					fcLayoutFieldHash.put("isHavingValidation",isHavingValidation);
					fcLayoutFieldHash.put("fcValidationDetails", getValidationDetails(layoutFieldId, isHavingValidation));
					boolean isImmdeiateDuplicationCheck = (Boolean)r.get("IS_IMMEDIATE_DUPLICATION_CHECK");
					fcLayoutFieldHash.put("isImmdeiateDuplicationCheck",isImmdeiateDuplicationCheck);
					Integer isEnabledForBulkModification = (Integer)r.get("IS_ENABLED_FOR_BULK_MODIFICATION");
					fcLayoutFieldHash.put("isEnabledForBulkModification",isEnabledForBulkModification);
					// Puts the same value stored a few lines above, so this overwrite changes
					// nothing.
					fcLayoutFieldHash.put("isAvoidDuplication",isAvoidDuplication);
					fcLayoutFieldHash.put("isCustomField", (Boolean)r.get("IS_CUSTOM_FIELD"));
					// minLen is always 2 for every field, whatever the stored row holds.
					fcLayoutFieldHash.put("minLen",(long)2);
					fcLayoutFieldHash.put("maxLen",(Long)r.get("MAXLEN"));
					// Both null and empty help text become "", so the resource bundle is only
					// asked for a non-empty key.
					fcLayoutFieldHash.put("helpText",(r.get("HELP_TEXT") == null || ((String)r.get("HELP_TEXT")).equals(""))?"":rb.getString((String)r.get("HELP_TEXT")));
					fcLayoutFieldHash.put("isDomainSpecificField", (Boolean)r.get("IS_DOMAIN_SPECIFIC_FIELD"));
					fcLayoutFieldHash.put("domainSpecificDataProviderClassName", r.get("DOMAIN_SPECIFIC_DP_CLASS")==null?"":(String)r.get("DOMAIN_SPECIFIC_DP_CLASS"));
					fcLayoutFieldHash.put("validationIds", r.get("VALIDATION_IDS")==null?"":(String)r.get("VALIDATION_IDS"));
					fcLayoutFieldHash.put("domainName", domainName);
					fcLayoutFieldHash.put("systemRestrictedLength", (Long)r.get("SYSTEM_RESTRICTED_LENGTH"));
					fcLayoutFieldHash.put("adDataLevel", (Integer)r.get("AD_DATA_LEVEL"));

					// The regex and error message are only copied when a custom validation row
					// exists; otherwise both stay "".
					JSONObject customValDetails = getCustomValidationDetails(layoutFieldId);
					String customValRegex = "", customValErrMsg = "";
					if(customValDetails.has("customValRegex")) { 
						customValRegex = customValDetails.getString("customValRegex");
						customValErrMsg = customValDetails.getString("customValErrMsg");
					}
					fcLayoutFieldHash.put("customValRegex", customValRegex);
					fcLayoutFieldHash.put("customValErrorMsg", customValErrMsg);
					
					Criteria criteria = new Criteria(Column.getColumn("FcTemplateCategoryToFields", "FIELD_ID"), fieldId, 0);
					// Assumes every field has a FcTemplateCategoryToFields row in the given data
					// object; a missing row gives a null row and the next line throws.
					Row row = dataObject.getRow("FcTemplateCategoryToFields", criteria);
					Integer iamAppId = (Integer) row.get("IAMAPP_ID");
					fcLayoutFieldHash.put("iamAppId", iamAppId);
					
					FcLayoutField fcLayoutField = new FcLayoutField(dataObject, fcLayoutFieldHash, rb, domainName);
					// only top-level fields (no parent, or parent id 0) of configured IAM apps are listed
					if (fcLayoutField.getParentFieldId() == null || fcLayoutField.getParentFieldId().intValue() == 0) {
						// Fields whose IAM app is not configured for this domain are skipped.
						if (FcIamAppsConfiguration.getInstance().isConfiguredIamApps(iamAppId, domainName, null)) {
							fcLayoutFieldList.add(fcLayoutField);
						}
					}
					
				}
			}
			
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return fcLayoutFieldList;
	}

	/**
	 * Looks up the custom validation row for a layout field through the uncached persistence. It
	 * returns an empty object when no row exists or the lookup fails, never null.
	 */
	public static JSONObject getCustomValidationDetails(Long layoutFieldId) {
		JSONObject jsonObj = new JSONObject();
		Criteria cri = new Criteria(Column.getColumn("fcfieldcustomvalidation", "LAYOUT_FIELD_ID"), layoutFieldId, 0);
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("fcfieldcustomvalidation", cri);
			Row r = dataObj.getRow("fcfieldcustomvalidation");
			if(r != null) {
				jsonObj.put("customValRegex", (String)r.get("CUSTOM_VAL_REGEX"));
				jsonObj.put("customValErrMsg", (String)r.get("CUSTOM_VAL_ERR_MSG"));
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Returns an empty object when the flag is false, when no row exists, or when any read fails.
	 * Callers must therefore treat every key as optional.
	 */
	public static JSONObject getAvoidDuplicationDetails(Long layoutFieldId, boolean isAvoidDuplication) {
		JSONObject jsonObj = new JSONObject();
		if(isAvoidDuplication) {
			Criteria cri = new Criteria(Column.getColumn("FcAvoidDuplicationMenuItem", "LAYOUT_FIELD_ID"), layoutFieldId, 0);
			try {
				DataObject dataObj = CommonUtil.getCachedPersistence().get("FcAvoidDuplicationMenuItem", cri);
				Row r = dataObj.getRow("FcAvoidDuplicationMenuItem");
				if(r != null) {
					jsonObj.put("duplicationLevel", (String)r.get("DUPLICATION_LEVEL"));
					jsonObj.put("isApplyNamingFormat", (Boolean)r.get("IS_APPLY_NAMING_FORMAT"));
					jsonObj.put("stopExecution", (Boolean)r.get("STOP_EXECUTION"));
					jsonObj.put("isAppendingNumber", (Boolean)r.get("IS_APPENDING_NUMBER"));
					jsonObj.put("isAppendCharsSpecified", (Boolean)r.get("IS_APPENDING_CHAR_SPECIFIED"));
					jsonObj.put("isAADDuplicationEnabled", (Boolean)r.get("IS_AAD_DUPLICATION_ENABLED"));
					jsonObj.put("isCSVDuplicationCheckEnabled", (Boolean)r.get("IS_CSV_DUPLICATION_CHECK_ENABLED"));
					jsonObj.put("appendStartIndex", (Long)r.get("APPEND_START_INDEX"));
					jsonObj.put("isIncrementSuffix", (Boolean)r.get("IS_INCREMENT_NUM_SUFFIX"));
					jsonObj.put("suffixLength", (Long)r.get("SUFFIX_LENGTH"));
					jsonObj.put("fillingChars", (String)r.get("FILLING_CHAR"));
					jsonObj.put("formatId", (Long)r.get("FORMAT_ID"));
					jsonObj.put("formatIdList", (String)r.get("FORMAT_ID_LIST"));
					jsonObj.put("forestIdList", (String)r.get("FOREST_ID_LIST"));
					jsonObj.put("isPrefixDuplicationChecked", (Boolean)r.get("CHECK_PREFIX_ONLY"));
					// EXTERNAL_DATASOURCE_LIST holds JSON text. optString yields "" for a missing
					// "mssql" or "oracle" key, and bad JSON lands in the catch, dropping every key
					// set after that point.
					JSONObject externalDataSource = r.get("EXTERNAL_DATASOURCE_LIST")!=null?new JSONObject((String)r.get("EXTERNAL_DATASOURCE_LIST")):new JSONObject();
					jsonObj.put("MSSQLConfigList", externalDataSource.optString("mssql"));
					jsonObj.put("ORACLEConfigList", externalDataSource.optString("oracle"));
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		
		}
		
		return jsonObj;
	}
	/**
	 * Returns an empty object when validation is off. When it is on but no row exists, the result
	 * is isNumbers false with an empty format array.
	 */
	public static JSONObject getValidationDetails(Long layoutFieldId, boolean isHavingValidation) {
		JSONObject jsonObj = new JSONObject();
		if(isHavingValidation) {
			try {
				Criteria validationDetailsCriteria = new Criteria(Column.getColumn("FcFieldValidationMenuItem", "LAYOUT_FIELD_ID"), layoutFieldId, 0);
				DataObject dataObj = CommonUtil.getCachedPersistence().get("FcFieldValidationMenuItem", validationDetailsCriteria);
				Row validationDetailsRow = dataObj.getRow("FcFieldValidationMenuItem");
				if(validationDetailsRow != null) {
					jsonObj.put("isNumbers", validationDetailsRow.get("IS_NUMBERS"));
					// FORMAT is stored as a bracketed, comma separated list
					String formatArray =(String) validationDetailsRow.get("FORMAT");
					// Strips the first and last character, e.g. "[a, b]" becomes "a, b", then
					// splits on commas and trims each item. A null FORMAT throws and is caught
					// below, leaving only isNumbers in the result.
					formatArray = formatArray.substring(1, formatArray.length() -1);
					JSONArray formatJsonArray = new JSONArray();
					String []formats = formatArray.split(",");
					for (String format : formats) {
						formatJsonArray.put(format.trim());
					} 
					jsonObj.put("format", formatJsonArray);
				} else {
					jsonObj.put("isNumbers", false);
					jsonObj.put("format", new JSONArray());
				}	
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return jsonObj;
	}
	
	
	
	public static ArrayList<FcSubTabGroup> getSubTabGroupList(DataObject dataObj, Long tabId, AdventNetResourceBundle rb) {
		ArrayList<FcSubTabGroup> subTabGroupList = new ArrayList<FcSubTabGroup>();
		Criteria cri = new Criteria(Column.getColumn("FcSubTabGroup", "TAB_ID"), tabId, 0);
		// These locals are reassigned for every row; the initial values never reach a sub tab
		// group.
		Long subTabGroupId = 0L;
		String subTabGroupName = "";
		Boolean isOptionTab = false;
		Boolean isCustomTab = false;
		String optionTabType = "";
		try {
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("FcSubTabGroup", cri);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					subTabGroupId = (Long) r.get("SUB_TAB_GROUP_ID");
					// A null SUB_TAB_GROUP_NAME is passed straight to the resource bundle.
					subTabGroupName = rb.getString((String) r.get("SUB_TAB_GROUP_NAME"));
					isOptionTab = (Boolean) r.get("IS_OPTION_TAB");
					isCustomTab = (Boolean) r.get("IS_CUSTOM_TAB");
					optionTabType = (String) r.get("OPTION_TAB_TYPE");
					FcSubTabGroup fcSubTabGroup = new FcSubTabGroup(dataObj, subTabGroupId, subTabGroupName, isOptionTab, isCustomTab, optionTabType, rb);
					subTabGroupList.add(fcSubTabGroup);
				}
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		return subTabGroupList;
	}
	
	public static ArrayList<FcSubTab> getSubTabList(DataObject dataObj, Long subTabGroupId, AdventNetResourceBundle rb) {
		ArrayList<FcSubTab> subTabList = new ArrayList<FcSubTab>();
		Criteria cri = new Criteria(Column.getColumn("FcSubTab", "SUB_TAB_GROUP_ID"), subTabGroupId, 0);
		String subTabName = "";
		String subTabType = "";
		String subTabDisplayName = "";
		Boolean defaultSelectedSubTab = false;
		try {
			// Unlike the other loaders, this one reads without first checking whether the data
			// object is empty.
			Iterator rowIterator = dataObj.getRows("FcSubTab", cri);
			// order the sub tabs by their id
			TreeMap map = new TreeMap();
			while(rowIterator.hasNext()){
				Row r = (Row) rowIterator.next();
				Long subTabId =(Long) r.get("SUB_TAB_ID");
				// Keying by SUB_TAB_ID sorts the sub tabs in ascending id order, whatever order
				// getRows returns them in.
				map.put(subTabId, r);
			}
			Set keys = map.keySet();
			Iterator it = keys.iterator();
			while(it.hasNext()){
				Row r = (Row) map.get(it.next());
				Long subTabId =(Long) r.get("SUB_TAB_ID");
				subTabName = rb.getString((String) r.get("SUB_TAB_NAME"));
				// SUB_TAB_TYPE and SUB_TAB_DISPLAY_NAME default to "" when null; SUB_TAB_NAME is
				// always resolved through the bundle.
				subTabType = (r.get("SUB_TAB_TYPE")==null)?"":(String) r.get("SUB_TAB_TYPE");
				defaultSelectedSubTab = (Boolean)r.get("DEFAULT_SELECTED_SUB_TAB");
				Object subTabDisplayNameObject = r.get("SUB_TAB_DISPLAY_NAME");
				subTabDisplayName = (subTabDisplayNameObject!=null) ? (String)subTabDisplayNameObject : "";
				FcSubTab fcSubTab = new FcSubTab(dataObj, subTabId, subTabName, subTabType, subTabDisplayName, defaultSelectedSubTab, rb);
				subTabList.add(fcSubTab);
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		return subTabList;
	}
	
	/**
	 * Loads the field groups of a sub tab in ascending PRIORITY order. The list is empty when the
	 * data object is empty or reading fails.
	 */
	public static ArrayList<FcFieldGroups> getFieldGroupList(DataObject dataObj, Long subTabId, AdventNetResourceBundle rb) {
		ArrayList<FcFieldGroups> fieldGroupList = new ArrayList<FcFieldGroups>();
		Criteria cri = new Criteria(Column.getColumn("FcFieldGroups", "SUB_TAB_ID"), subTabId, 0);
		Long fieldGroupId = 0L;
		String fieldGroupName = "";
		String description = "";
		Boolean isCustomAttributesFieldGroup = false;
		try {
			if(!dataObj.isEmpty()) {
				// order the field groups by priority
				TreeMap map = new TreeMap();
				Iterator rowIterator = dataObj.getRows("FcFieldGroups", cri);
				while(rowIterator.hasNext()){
					Row r = (Row) rowIterator.next();
					// A null PRIORITY makes TreeMap.put throw NullPointerException, which the
					// DataAccessException handler does not catch.
					Long priority =(Long) r.get("PRIORITY");
					// Rows with equal PRIORITY overwrite each other in the map, so only the last
					// such row read becomes a field group.
					map.put(priority, r);
				}
				Set keys = map.keySet();
				Iterator it = keys.iterator();
				while(it.hasNext()){
					Row r = (Row) map.get(it.next());
					fieldGroupId = (Long) r.get("FIELD_GROUP_ID");
					fieldGroupName = rb.getString((String) r.get("FIELD_GROUP_NAME"));
					Object descriptionObj = r.get("DESCRIPTION");
					description = (descriptionObj!=null) ? (String)descriptionObj : "";
					isCustomAttributesFieldGroup = (Boolean) r.get("IS_CUSTOM_ATTR_FIELD_GROUP");
					FcFieldGroups fcFieldGroups = new FcFieldGroups(dataObj, fieldGroupId, fieldGroupName, description, isCustomAttributesFieldGroup, rb);
					fieldGroupList.add(fcFieldGroups);
				}
			}
		} catch (DataAccessException e1) {
			e1.printStackTrace();
		}
		return fieldGroupList;
	}




}
